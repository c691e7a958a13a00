/*
 * Starts the MIDlet and follows gameState through 2 to the title at 3. It checks that loading
 * filled the player's animations, the seven slots, the sound clips and the cell types, then pauses
 * and resumes on the title.
 */
package prince;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartIT {

  @Test
  public void startsThroughLogoLoadingAndSplashToTheTitle() throws Exception {
    Game.start();
    Game.waitFor(() -> Game.state() == 2, 10000);
    Game.waitFor(() -> Game.state() == 3, 10000);
    // The assets from /d, /l and /ga are loaded.
    assertNotNull(Game.player());
    assertEquals(25, Array.getLength(Game.field(Game.player(), "animations")));
    assertEquals(7, Game.get("GameCanvas", "slotCount"));
    assertEquals(7, Array.getLength(Game.get("GameCanvas", "slotData")));
    Object clips = Game.get("GameCanvas", "soundClips");
    // Each of the first 15 clips must have loaded.
    for (int i = 0; i < 15; i++) {
      assertNotNull(Array.get(clips, i));
    }
    assertEquals(-1, Array.getByte(Game.get("GameCanvas", "cellTypes"), 0));
    assertTrue((Boolean) Game.get("GameCanvas", "loaded"));

    // Paused and resumed on the title, the game goes on where it is.
    MIDletBridge.getMIDletAccess().pauseApp();
    MIDletBridge.getMIDletAccess().startApp();
    Game.sleep(300);
    assertEquals(3, Game.state());
  }
}

package prince;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

public class StartIT {

  @Test
  public void startsThroughLogoLoadingAndSplashToTheTitle() {
    Game.start();
    Game.waitFor(() -> Game.state() == 2, 10000);
    Game.waitFor(() -> Game.state() == 3, 10000);
    // The assets from /d, /l and /ga are loaded.
    assertNotNull(Game.player());
    assertEquals(25, Array.getLength(Game.field(Game.player(), "animations")));
    assertEquals(7, Game.get("GameCanvas", "slotCount"));
    assertEquals(7, Array.getLength(Game.get("GameCanvas", "slotData")));
    Object clips = Game.get("GameCanvas", "soundClips");
    for (int i = 0; i < 15; i++) {
      assertNotNull(Array.get(clips, i));
    }
    assertEquals(-1, Array.getByte(Game.get("GameCanvas", "headerBuf"), 0));
    assertTrue((Boolean) Game.get("GameCanvas", "loaded"));
  }
}

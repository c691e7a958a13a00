package prince;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ProgressIT {

  private static final int HEART = 0xE60000, PORTRAIT = 0x782878;

  private static long time(String name) {
    return (Long) Game.get("GameCanvas", name);
  }

  private static int slot() {
    return (Integer) Game.get("GameCanvas", "currentSlot");
  }

  private static boolean menuOpen() {
    return (Boolean) Game.get("GameCanvas", "optionsOpen");
  }

  /** Opens the in-game menu and carries out the row that many steps down (up when negative). */
  private static void choose(int steps) {
    Game.tap(Game.SOFT);
    // A negative count goes up and wraps, so -1 reaches the menu's last row.
    for (int i = 0; i < Math.abs(steps); i++) {
      Game.tap(steps > 0 ? Game.DOWN : Game.UP);
    }
    Game.tap(Game.SOFT);
  }

  private static void type(int... keys) {
    Game.tap(Game.SOFT);
    for (int key : keys) {
      // The menu must stay open until the last key, which closes it.
      assertTrue(menuOpen());
      Game.tap(key);
    }
    assertFalse(menuOpen());
    Game.sleep(300);
  }

  /** From the times screen: the portrait, the closing text, then the next level or the ending. */
  private static void pastTheLevelEnd() {
    Game.tap(Game.RIGHT);
    assertEquals(9, Game.state());
    Game.tap(Game.RIGHT);
    Game.waitFor(() -> Game.state() == 7, 3000);
    Game.tap(Game.SOFT);
    Game.waitFor(() -> Game.state() == 4 || Game.state() == 16, 3000);
  }

  @Test
  public void theDoorEndsTheLevelWithItsTimesPortraitAndTextAndContinueResumesTheNext() throws Exception {
    System.setProperty("user.home", Files.createTempDirectory("prince").toString());
    Game.newGame("--rms", "file");
    // 1.2 s in the level, so its time is at least 1000 ms.
    Game.sleep(1200);
    // At the exit door's point the door opens and the level ends on the times screen.
    Game.placePrince(516, 92);
    Game.waitFor(() -> Game.state() == 13, 3000);
    long levelTime = time("levelTime");
    assertTrue(levelTime >= 1000);
    assertEquals(levelTime, time("totalTime"));
    assertEquals(levelTime, Array.getLong(Game.get("GameCanvas", "bestTimes"), 0));
    // Compared as objects, so this holds only while savedSlot is an int field; 1 is the next
    // level's slot.
    assertEquals(1, Game.get("GameCanvas", "savedSlot"));

    // A key shows the level's portrait, then its closing text; then level 2 plays.
    Game.tap(Game.RIGHT);
    assertEquals(9, Game.state());
    assertEquals(PORTRAIT, Game.pixel(48, 20));
    Game.tap(Game.RIGHT);
    Game.waitFor(() -> Game.state() == 7, 3000);
    // The same String, not just equal text.
    assertSame(Game.get("GameCanvas", "messageText"), Game.get("GameCanvas", "pageText"));
    Game.tap(Game.SOFT);
    Game.waitFor(() -> Game.state() == 4, 3000);
    assertEquals(1, slot());
    // Level 2's grid is 8 tiles wide.
    assertEquals(8, Game.intField(Game.level(), "tilesX"));

    // Exit from the in-game menu; started again, Continue resumes at level 2.
    Object midlet = MIDletBridge.getCurrentMIDlet();
    // Row 5 of the in-game menu is Exit.
    choose(5);
    Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
    Game.startToTitle("--rms", "file");
    Game.tap(Game.SOFT);
    // Row 1 of the title menu, Continue.
    Game.tap(Game.DOWN);
    Game.tap(Game.SOFT);
    Game.waitFor(() -> Game.state() == 4, 3000);
    assertEquals(1, slot());
    // The total is kept in whole seconds: 1234 ms comes back as 1000.
    assertEquals(levelTime / 1000 * 1000, time("totalTime"));
  }

  @Test
  public void theInGameMenuResumesPausesRestartsAndLeaves() {
    Game.newGame();
    Game.hold(Game.RIGHT, () -> Game.x() >= 60, 3000);
    Game.standing();
    choose(0);
    assertFalse(menuOpen());
    assertEquals(4, Game.state());

    // Pause: the paused screen with the level and total time; any key goes back to play.
    choose(2);
    assertEquals(14, Game.state());
    long paused = time("pausedLevelTime");
    assertTrue(paused > 0);
    // The paused total adds the level's time to the earlier levels' total.
    assertEquals(time("totalTime") + paused, time("pausedTotalTime"));
    Game.tap(Game.RIGHT);
    assertEquals(4, Game.state());

    // Restart puts him back at the spawn point; Main Menu goes to the title.
    assertNotEquals(24, Game.x());
    choose(-1);
    Game.standing();
    assertEquals(24, Game.x());
    assertEquals(44, Game.y());
    choose(1);
    assertEquals(3, Game.state());
  }

  @Test
  public void cheatsGiveThePrinceGodModeAndTeleportHimThroughEveryLevel() {
    Game.newGame();
    // # 4 6 3: god mode, "GOD MODE" in the strip, no hearts, and the blade no longer kills.
    type(Game.HASH, 52, 54, 51);
    assertTrue((Boolean) Game.field(Game.player(), "godMode"));
    assertSame(Game.get("GameCanvas", "godModeMessage"), Game.field(Game.level(), "currentLabel"));
    int top = Game.intField(Game.level(), "labelOffset");
    assertTrue(Game.stripShown(top, top + 12));
    assertNotEquals(HEART, Game.pixel(19, 3));
    // x 408 is where the blade catches him once god mode is off.
    Game.placePrince(408, 92);
    Game.sleep(2000);
    assertEquals(0, Game.playerState());
    assertEquals(3, Game.health());
    // Typed again, god mode is off and the blade catches him.
    type(Game.HASH, 52, 54, 51);
    Game.waitFor(() -> Game.playerState() == 24, 3000);
    Game.waitFor(() -> Game.playerState() == 0, 5000);

    // * 8 3 5: teleport on; * puts him at the door, level after level, to the ending and the title.
    type(Game.STAR, 56, 51, 53);
    assertSame(Game.get("GameCanvas", "teleportMessage"), Game.field(Game.level(), "currentLabel"));
    // Seven levels, slots 0 to 6; the last leaves him at the ending (state 16).
    for (int level = 0; level < 7; level++) {
      assertEquals(level, slot());
      Game.tap(Game.STAR);
      Game.waitFor(() -> Game.state() == 13, 3000);
      pastTheLevelEnd();
    }
    assertEquals(16, Game.state());
    // The ending's pages are tapped through, within 20 s, until the title shows.
    long end = System.currentTimeMillis() + 20000;
    while (Game.state() != 3) {
      assertTrue(System.currentTimeMillis() < end);
      Game.tap(Game.RIGHT);
      Game.sleep(500);
    }
    assertEquals(0, slot());
  }
}

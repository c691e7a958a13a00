/*
 * Walks the title's Options menu through cursor wrap, the About and Controls pages, the Sound and
 * Hint switches and Exit. It then starts the MIDlet again on the same file record store to check
 * that both switches and their row labels were kept.
 */
package prince;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuIT {

  /**
   * The field is read as a Number, so its integer width does not matter.
   */
  private static int cursor() {
    return ((Number) Game.field(canvas(), "menuCursor")).intValue();
  }

  private static Object canvas() {
    return Game.get("CMIDlet", "game");
  }

  /** The label index the Options menu (menu 0) shows at row. */
  private static int label(int row) {
    // menuActions holds one array of label indexes per menu; switching an option changes its
    // entry.
    return Array.getInt(Array.get(Game.field(canvas(), "menuActions"), 0), row);
  }

  private static boolean open() {
    return (Boolean) Game.get("GameCanvas", "optionsOpen");
  }

  private static void pageThrough(int pages) {
    for (int i = 0; i < pages; i++) {
      assertTrue(Game.state() != 3);
      Game.tap(Game.RIGHT);
    }
    Game.waitFor(() -> Game.state() == 3, 2000);
  }

  @Test
  public void pagesAboutAndControlsSwitchesSoundAndHintAndKeepsThemAfterExit() throws Exception {
    // A fresh home folder means the file record store holds no settings from earlier runs.
    System.setProperty("user.home", Files.createTempDirectory("prince").toString());
    Game.startToTitle("--rms", "file");
    Game.tap(Game.SOFT);
    assertTrue(open());
    assertEquals(0, cursor());
    // The cursor wraps at both ends: up from New Game is About, down from About is New Game.
    Game.tap(Game.UP);
    assertEquals(6, cursor());
    Game.tap(Game.DOWN);
    assertEquals(0, cursor());
    // Up once more leaves the cursor on About, which the soft key opens as state 10.
    Game.tap(Game.UP);

    Game.tap(Game.SOFT);
    assertEquals(10, Game.state());
    pageThrough(4);

    Game.tap(Game.SOFT);
    Game.tap(Game.UP);
    Game.tap(Game.UP);
    Game.tap(-7);
    assertEquals(11, Game.state());
    pageThrough(5);

    Game.tap(Game.SOFT);
    Game.tap(Game.DOWN);
    Game.tap(Game.DOWN);
    assertEquals(3, label(2));
    Game.tap(Game.SOFT);
    assertFalse((Boolean) Game.get("GameCanvas", "soundOn"));
    assertEquals(2, label(2));
    assertTrue(open());
    Game.tap(Game.DOWN);
    Game.tap(Game.SOFT);
    assertFalse((Boolean) Game.get("GameCanvas", "hintOn"));
    assertEquals(11, label(3));
    assertTrue(open());

    Object midlet = MIDletBridge.getCurrentMIDlet();
    // A different GameCanvas class after the restart shows a new class loader, so the kept
    // settings come from the record store and not from static fields.
    Class<?> firstRun = Game.type("GameCanvas");
    Game.tap(Game.DOWN);
    Game.tap(Game.SOFT);
    Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);

    Game.startToTitle("--rms", "file");
    assertTrue(Game.type("GameCanvas") != firstRun);
    assertFalse((Boolean) Game.get("GameCanvas", "soundOn"));
    assertFalse((Boolean) Game.get("GameCanvas", "hintOn"));
    Game.tap(Game.SOFT);
    assertEquals(2, label(2));
    assertEquals(11, label(3));
  }
}

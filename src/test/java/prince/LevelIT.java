/*
 * Starts a new game through the title menu and the story, then checks level 1 as loaded: the
 * prince at the spawn point with three hearts, its object counts, floor and heart pixels, the
 * camera's scroll, and the hint label, which the in-game Hint option hides while it stays current.
 */
package prince;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

public class LevelIT {

  private static final int HEART = 0xE60000;

  /**
   * Reads an int field of the level object the canvas holds at that moment.
   */
  private static int levelInt(String name) {
    return Game.intField(Game.level(), name);
  }

  private static int count(String array) {
    return Array.getLength(Game.field(Game.level(), array));
  }

  @Test
  public void newGameTellsTheStoryThenPlaysLevelOneWithItsObjectsAndHint() {
    Game.startToTitle();
    Game.tap(Game.SOFT);
    Game.tap(Game.SOFT);
    assertEquals(6, Game.state());
    Game.tap(Game.RIGHT);
    Game.waitFor(() -> Game.state() == 7, 3000);
    // A key turns the page; a soft key skips the rest of the story.
    int page = (Integer) Game.get("GameCanvas", "textResume");
    Game.tap(Game.RIGHT);
    assertTrue((Integer) Game.get("GameCanvas", "textPos") == page);
    assertEquals(7, Game.state());
    Game.tap(Game.SOFT);
    Game.waitFor(() -> Game.state() == 4, 3000);

    assertEquals(levelInt("spawnX"), Game.x());
    assertEquals(levelInt("spawnY"), Game.y());
    assertEquals(0, Game.playerState());
    assertEquals(3, Game.health());
    Game.sleep(300);
    // The floor tile under the view's right side, from the tile sheet (its solid pixels grey).
    assertEquals(0x969696, Game.pixel(90, 45 - levelInt("scrollY")));
    assertEquals(HEART, Game.pixel(19, 3));
    assertNotEquals(HEART, Game.pixel(27, 3));
    assertEquals(2, count("columns"));
    assertEquals(1, count("blades"));
    assertEquals(1, count("spikes"));
    assertEquals(1, count("grilles"));
    assertEquals(1, count("switches"));
    assertEquals(1, count("enemies"));
    assertEquals(3, count("items"));
    assertEquals(1, levelInt("labelCount"));
    assertEquals(2, count("allActors"));

    // The camera follows the prince within the level's bounds.
    assertEquals(0, levelInt("scrollX"));
    Object label = Array.get(Game.field(Game.level(), "labelTexts"), 0);
    // Holds right until the level marks the prince as over a label's area.
    Game.hold(Game.RIGHT, () -> (Boolean) Game.field(Game.level(), "hovering"), 5000);
    Game.sleep(300);
    // Past the left bound, the scroll keeps him 48 pixels in from the view's left edge.
    assertEquals(Game.x() - 48, levelInt("scrollX"));
    assertSame(label, Game.field(Game.level(), "currentLabel"));
    int top = levelInt("labelOffset");
    assertTrue(Game.stripShown(top, top + 12));

    // With Hint off, through the in-game menu, the label is not drawn.
    Game.tap(Game.SOFT);
    // Four rows down from the menu's first row is Hint; the second soft key switches it off.
    for (int i = 0; i < 4; i++) {
      Game.tap(Game.DOWN);
    }
    Game.tap(Game.SOFT);
    assertFalse((Boolean) Game.get("GameCanvas", "hintOn"));
    // Back up to the first row, whose action closes the menu and resumes play.
    for (int i = 0; i < 4; i++) {
      Game.tap(Game.UP);
    }
    Game.tap(Game.SOFT);
    assertFalse((Boolean) Game.get("GameCanvas", "optionsOpen"));
    Game.sleep(300);
    assertTrue((Boolean) Game.field(Game.level(), "hovering"));
    assertFalse(Game.stripShown(top, top + 12));
  }
}

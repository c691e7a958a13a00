package prince;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

public class TrapsIT {

  private static final int HEART = 0xE60000;

  private static Object first(String array) {
    return Array.get(Game.field(Game.level(), array), 0);
  }

  private static Object item(int index) {
    return Array.get(Game.field(Game.level(), "items"), index);
  }

  private static boolean removed(Object sprite) {
    return (Boolean) Game.field(sprite, "removed");
  }

  private static int grille() {
    return Game.intField(first("grilles"), "state");
  }

  /** In level 1: over the block and down its far side to the lower floor, which costs a heart. */
  private static void toLowerFloor() {
    Game.climbTheBlock();
    Game.stepUntil(Game.RIGHT, () -> Game.x() >= 188);
    Game.tap(Game.DOWN);
    Game.waitFor(() -> Game.playerState() == 7, 3000);
    Game.tap(Game.DOWN);
    Game.standing();
  }

  /** Steps right to x and presses 8 there. */
  private static void drinkFrom(int x) {
    Game.stepUntil(Game.RIGHT, () -> Game.x() >= x);
    Game.tap(Game.DOWN);
    Game.standing();
  }

  /** Waits for the prince to die and stand again. */
  private static void diesAndRespawns() {
    Game.waitFor(() -> Game.playerState() == 11, 3000);
    assertEquals(0, Game.health());
    Game.standing();
    assertEquals(3, Game.health());
  }

  @Test
  public void switchGrilleSpikesBladeAndCheckpoint() {
    Game.newGame();
    toLowerFloor();
    assertEquals(2, Game.health());
    // The potion below 3 hearts adds one, however long the drink's frame 3 lasts.
    Game.holdFrame(13, 3, 2);
    drinkFrom(236);
    assertEquals(3, Game.health());
    assertTrue(removed(item(1)));

    // The switch opens the grille; standing in it when it closes pushes him out to his side.
    Game.stepUntil(Game.RIGHT, () -> grille() != 0);
    // Until x + 4 reaches 312, e.g. x 308, where the grille closes.
    Game.stepUntil(Game.RIGHT, () -> Game.x() + 4 >= 312);
    Game.waitFor(() -> grille() == 0, 6000);
    Game.sleep(200);
    // Pushed back out to the left of 312.
    assertTrue(Game.x() + 4 < 312);
    // Closed, it stops him.
    Game.press(Game.RIGHT);
    Game.sleep(1000);
    Game.release(Game.RIGHT);
    Game.standing();
    assertTrue(Game.x() + 4 < 312);

    // Back off the switch; run over it and through the open grille, past the checkpoint and onto
    // the spikes: pinned, he dies and comes back at the checkpoint, the level reset.
    Game.hold(Game.LEFT, () -> Game.x() < 260, 3000);
    Game.standing();
    Game.waitFor(() -> grille() == 0, 6000);
    // Turns him back to face right.
    Game.tap(Game.RIGHT);
    Game.standing();
    Game.hold(Game.RIGHT, () -> Game.playerState() == 24, 5000);
    assertTrue((Boolean) Game.field(Game.player(), "checkpointReached"));
    // Pinned on the spikes at 376.
    assertEquals(376, Game.x());
    diesAndRespawns();
    // Back at the checkpoint, 344, not the level's spawn.
    assertEquals(344, Game.x());
    assertEquals(92, Game.y());
    // The reset brings the potion back and closes the grille.
    assertFalse(removed(item(1)));
    assertEquals(0, grille());

    // Careful steps pass the spikes; the blade's closing frames catch him and he dies.
    while (Game.x() < 408) {
      Game.tap(Game.RIGHT);
      Game.sleep(300);
    }
    Game.waitFor(() -> Game.playerState() == 24, 3000);
    assertEquals(408, Game.x());
    diesAndRespawns();
    assertEquals(344, Game.x());
  }

  @Test
  public void potionsNeedTheirFacingAndTheirHearts() {
    Game.newGame();
    // Past the potion and facing away, 8 does not drink it; facing it, it fills five hearts.
    drinkFrom(80);
    assertEquals(3, Game.health());
    Game.tap(Game.LEFT);
    Game.standing();
    Game.tap(Game.DOWN);
    Game.standing();
    assertEquals(5, Game.health());
    assertTrue(removed(item(0)));
    Game.sleep(200);
    // The fifth heart is at 3 + 4 * 8 = 35.
    assertEquals(HEART, Game.pixel(35, 3));

    // The other potion is left alone at 3 hearts or more.
    toLowerFloor();
    // The drop costs one of his five hearts.
    assertEquals(4, Game.health());
    drinkFrom(236);
    assertEquals(4, Game.health());
    assertFalse(removed(item(1)));

    // A guard on the spikes is hit by them, not the prince standing further off in his state.
    Game.placePrince(336, 92);
    Game.standing();
    Object guard = first("enemies");
    // Onto the spikes at 380, with the prince 44 px away at 336.
    Game.set(guard, "x", 380);
    Game.sleep(500);
    assertEquals(0, Game.intField(guard, "health"));
    assertEquals(0, Game.playerState());
  }
}

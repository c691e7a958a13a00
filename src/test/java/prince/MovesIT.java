package prince;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class MovesIT {

  private static int facing() {
    return Game.intField(Game.player(), "facing");
  }

  @Test
  public void runsStopsTurnsClimbsFallsDiesAndRespawns() {
    Game.newGame();
    int spawnX = Game.x(), spawnY = Game.y();
    // Run right, let go and he stops, snapped to the grid.
    Game.hold(Game.RIGHT, () -> Game.playerState() == 2 && Game.x() >= 80, 3000);
    Game.standing();
    int stopX = Game.x();
    // He stops where x % 8 is 4, e.g. x 84 or 92.
    assertEquals(4, stopX % 8);
    Game.sleep(300);
    assertEquals(stopX, Game.x());
    // Left turns him round where he stands; right turns him back.
    Game.tap(Game.LEFT);
    Game.standing();
    // 0 is facing right; anything else is facing left.
    assertNotEquals(0, facing());
    assertEquals(stopX, Game.x());
    Game.tap(Game.RIGHT);
    Game.standing();
    assertEquals(0, facing());
    // Left as he runs right turns him on the run, however long the turn's frame 3 lasts.
    Game.holdFrame(16, 3, 2);
    Game.hold(Game.RIGHT, () -> Game.playerState() == 2, 3000);
    Game.hold(Game.LEFT, () -> Game.playerState() == 14, 3000);
    Game.waitFor(() -> Game.playerState() != 14, 3000);
    assertNotEquals(0, facing());
    Game.standing();
    Game.tap(Game.RIGHT);
    Game.standing();

    // Up under the block's ledge: he climbs onto the floor above.
    Game.climbTheBlock();
    // A floor is 24 px high.
    assertEquals(spawnY - 24, Game.y());
    int topX = Game.x();
    // Down at its edge: he climbs back down and hangs; up climbs again, down twice drops him.
    Game.tap(Game.DOWN);
    Game.waitFor(() -> Game.playerState() == 7, 3000);
    Game.tap(Game.UP);
    Game.standing();
    assertEquals(topX, Game.x());
    assertEquals(spawnY - 24, Game.y());
    Game.tap(Game.DOWN);
    Game.waitFor(() -> Game.playerState() == 7, 3000);
    Game.tap(Game.DOWN);
    Game.standing();
    // Dropping one floor from the hang leaves his three hearts.
    assertEquals(spawnY, Game.y());
    assertEquals(3, Game.health());

    // Off the block's far side, three floors down: he dies, and stands again at the spawn point.
    Game.hold(Game.UP, () -> Game.playerState() == 13, 3000);
    Game.standing();
    Game.hold(Game.RIGHT, () -> Game.playerState() == -1, 3000);
    Game.waitFor(() -> Game.playerState() == 11, 3000);
    assertEquals(0, Game.health());
    Game.standing();
    assertEquals(spawnX, Game.x());
    assertEquals(spawnY, Game.y());
    assertEquals(3, Game.health());

    // Hanging from that side and dropping two floors costs one heart.
    Game.climbTheBlock();
    Game.stepUntil(Game.RIGHT, () -> Game.x() >= 188);
    // Exactly 188: his steps land there, at the block's far edge.
    assertEquals(188, Game.x());
    Game.tap(Game.DOWN);
    Game.waitFor(() -> Game.playerState() == 7, 3000);
    Game.tap(Game.DOWN);
    Game.standing();
    // Two floors down from the spawn's 44: 44 + 2 * 24 = 92.
    assertEquals(92, Game.y());
    assertEquals(2, Game.health());
  }

  @Test
  public void isDrawnFacingLeftPartlyPastThePhoneScreensRightEdge() {
    // On the phone's 96x65 screen, at the level's right end.
    Game.newGame("--resizableDevice", "96", "65");
    // Near the level's right end, so the view scrolls as far as it goes and he is drawn near the
    // screen's right side.
    Game.placePrince(540, 92);
    Game.standing();
    Game.tap(Game.LEFT);
    Game.standing();
    assertNotEquals(0, facing());
    // The hearts, drawn after him, still show.
    assertEquals(0xE60000, Game.pixel(3, 3));
  }
}

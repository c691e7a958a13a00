package prince;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class MovesIT {

  private static int facing() {
    return Game.intField(Game.player(), "facing");
  }

  private static void standing() {
    Game.waitFor(() -> Game.playerState() == 0, 3000);
    Game.sleep(150);
  }

  /** Runs to the block's wall, steps up to it and climbs onto the block. */
  private static void climbTheBlock() {
    Game.hold(Game.RIGHT, () -> Game.playerState() == 2 && Game.x() >= 140, 3000);
    standing();
    Game.tap(Game.RIGHT);
    standing();
    Game.hold(Game.UP, () -> Game.playerState() == 13, 3000);
    standing();
  }

  @Test
  public void runsStopsTurnsClimbsFallsDiesAndRespawns() {
    Game.newGame();
    int spawnX = Game.x(), spawnY = Game.y();
    // Run right, let go and he stops, snapped to the grid.
    Game.hold(Game.RIGHT, () -> Game.playerState() == 2 && Game.x() >= 80, 3000);
    standing();
    int stopX = Game.x();
    assertEquals(4, stopX % 8);
    Game.sleep(300);
    assertEquals(stopX, Game.x());
    // Left turns him round where he stands; right turns him back.
    Game.tap(Game.LEFT);
    standing();
    assertNotEquals(0, facing());
    assertEquals(stopX, Game.x());
    Game.tap(Game.RIGHT);
    standing();
    assertEquals(0, facing());

    // Up under the block's ledge: he climbs onto the floor above.
    climbTheBlock();
    assertEquals(spawnY - 24, Game.y());
    int topX = Game.x();
    // Down at its edge: he climbs back down and hangs; up climbs again, down twice drops him.
    Game.tap(Game.DOWN);
    Game.waitFor(() -> Game.playerState() == 7, 3000);
    Game.tap(Game.UP);
    standing();
    assertEquals(topX, Game.x());
    assertEquals(spawnY - 24, Game.y());
    Game.tap(Game.DOWN);
    Game.waitFor(() -> Game.playerState() == 7, 3000);
    Game.tap(Game.DOWN);
    standing();
    assertEquals(spawnY, Game.y());
    assertEquals(3, Game.health());

    // Off the block's far side, three floors down: he dies, and stands again at the spawn point.
    Game.hold(Game.UP, () -> Game.playerState() == 13, 3000);
    standing();
    Game.hold(Game.RIGHT, () -> Game.playerState() == -1, 3000);
    Game.waitFor(() -> Game.playerState() == 11, 3000);
    assertEquals(0, Game.health());
    standing();
    assertEquals(spawnX, Game.x());
    assertEquals(spawnY, Game.y());
    assertEquals(3, Game.health());

    // Hanging from that side and dropping two floors costs one heart.
    climbTheBlock();
    while (Game.x() < 188) {
      Game.tap(Game.RIGHT);
      standing();
    }
    assertEquals(188, Game.x());
    Game.tap(Game.DOWN);
    Game.waitFor(() -> Game.playerState() == 7, 3000);
    Game.tap(Game.DOWN);
    standing();
    assertEquals(92, Game.y());
    assertEquals(2, Game.health());
  }
}

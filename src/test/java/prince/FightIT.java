package prince;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class FightIT {

  /**
   * 48 and 53 are the key codes of 0 and 5: 0 draws or puts away the sword, 5 strikes.
   */
  private static final int HEART = 0xE60000, ZERO = 48, FIVE = 53;

  private static Object guard() {
    return Array.get(Game.field(Game.level(), "enemies"), 0);
  }

  private static int guardInt(String name) {
    return Game.intField(guard(), name);
  }

  /** Fights until the condition holds: parries his strikes, closes in, and strikes. */
  private static void fightUntil(BooleanSupplier until) {
    // Each pass takes about 350 ms (a 250 ms tap and 100 ms more), so 20 s allows about 57 moves.
    long end = System.currentTimeMillis() + 20000;
    while (!until.getAsBoolean()) {
      assertTrue("the fight goes on too long", System.currentTimeMillis() < end);
      assertTrue("the prince died", Game.health() > 0);
      // Only UP early in his strike (state 6) is a parry; the x test takes him to be on the
      // prince's right.
      if (guardInt("state") == 6 && guardInt("frameIndex") < 5) {
        Game.tap(Game.UP);
      } else if (guardInt("x") - Game.x() > 20) {
        Game.tap(Game.RIGHT);
      } else {
        Game.tap(FIVE);
      }
      Game.sleep(100);
    }
  }

  @Test
  public void theGuardFightsParriesHurtsAndDies() {
    Game.newGame();
    // On the guard's floor, past the gap: he sees the prince, comes on guard, and his hearts show.
    Game.placePrince(456, 92);
    Game.waitFor(() -> guardInt("livesDisplay") == 2 && guardInt("state") >= 4, 4000);
    assertEquals(HEART, Game.pixel(88, 3));
    assertEquals(HEART, Game.pixel(80, 3));

    // 0 draws the sword and the bars close in; 0 again puts it away; 0 draws it once more.
    Game.tap(ZERO);
    Game.waitFor(() -> Game.playerState() == 17, 2000);
    // The bars close in to 16 with the sword drawn, and are back to 0 once it goes.
    assertEquals(16, Game.get("GameCanvas", "barHeight"));
    Game.tap(ZERO);
    Game.standing();
    Game.tap(ZERO);
    Game.waitFor(() -> Game.playerState() == 17, 2000);

    // Without a parry his strike takes a heart; with one it does not.
    Game.waitFor(() -> Game.health() < 3, 8000);
    int health = Game.health();
    Game.waitFor(() -> guardInt("state") == 6 && guardInt("frameIndex") < 3, 8000);
    Game.tap(Game.UP);
    Game.waitFor(() -> guardInt("state") != 6, 3000);
    assertEquals(health, Game.health());

    // Strikes that land take his hearts; at none he falls away, is removed, and the sword goes.
    fightUntil(() -> guardInt("health") < 2);
    Game.sleep(200);
    assertEquals(HEART, Game.pixel(88, 3));
    assertNotEquals(HEART, Game.pixel(80, 3));
    fightUntil(() -> guardInt("health") == 0);
    Game.waitFor(() -> (Boolean) Game.field(guard(), "removed"), 5000);
    Game.standing();
    assertEquals(0, Game.get("GameCanvas", "barHeight"));
  }
}

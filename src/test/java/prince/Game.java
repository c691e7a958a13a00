package prince;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Starts the MIDlet jar in MicroEmulator without a window, presses its keys and reads the game's
 * state by reflection through the MIDlet's own class loader.
 */
final class Game {

  /**
   * Negative codes are the phone's arrow and soft keys; positive ones are characters' codes, 42
   * '*' and 35 '#'.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT = -6, STAR = 42, HASH = 35;

  private Game() {
  }

  /** Starts the MIDlet; extra arguments go before MicroEmulator's own, such as "--rms", "file". */
  static void start(String... options) {
    // The jar comes from the midlet.jar system property, which the test run must set.
    String[] args = {"--quiet", "--appclasspath", System.getProperty("midlet.jar"), "prince.CMIDlet"};
    // Options first: with "--rms", "file" the array has six entries, the MIDlet class last.
    String[] all = new String[options.length + args.length];
    System.arraycopy(options, 0, all, 0, options.length);
    System.arraycopy(args, 0, all, options.length, args.length);
    Headless.main(all);
    waitFor(() -> MIDletBridge.getCurrentMIDlet() != null, 10000);
  }

  /** Starts the game and waits for the title screen (gameState 3) with the menu ready. */
  static void startToTitle(String... options) {
    start(options);
    waitFor(() -> state() == 3 && (Boolean) get("GameCanvas", "splashReady"), 15000);
  }

  /** From the title: New Game, the story skipped, until level 1 plays (gameState 4). */
  static void newGame(String... options) {
    startToTitle(options);
    tap(SOFT);
    tap(SOFT);
    waitFor(() -> state() == 6, 2000);
    tap(RIGHT);
    waitFor(() -> state() == 7, 3000);
    tap(SOFT);
    waitFor(() -> state() == 4, 3000);
  }

  static Class<?> type(String name) {
    try {
      // Looked up on every call: each start brings a new MIDlet class loader with its own copies
      // of the classes.
      return Class.forName("prince." + name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  static Object get(String type, String name) {
    return read(type(type), null, name);
  }

  static Object field(Object object, String name) {
    return read(object.getClass(), object, name);
  }

  static int intField(Object object, String name) {
    return (Integer) field(object, name);
  }

  static void set(Object object, String name, Object value) {
    try {
      find(object.getClass(), name).set(object, value);
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }

  private static Object read(Class<?> type, Object object, String name) {
    try {
      return find(type, name).get(object);
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }

  private static Field find(Class<?> type, String name) {
    // Walks up the superclasses, so inherited fields are found; a subclass's field of the same
    // name wins.
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new AssertionError("no field " + name + " in " + type);
  }

  static int state() {
    return (Integer) get("GameCanvas", "gameState");
  }

  static Object player() {
    return get("GameCanvas", "player");
  }

  static Object level() {
    return get("GameCanvas", "level");
  }

  static int x() {
    return intField(player(), "x");
  }

  static int y() {
    return intField(player(), "y");
  }

  static int playerState() {
    return intField(player(), "state");
  }

  static int health() {
    return intField(player(), "health");
  }

  /** Waits until the prince stands still (state 0). */
  static void standing() {
    waitFor(() -> playerState() == 0, 3000);
    // 150 ms more, so the next key does not land in the frame that stopped him.
    sleep(150);
  }

  /** Taps a key, a step at a time, until the condition holds. */
  static void stepUntil(int code, BooleanSupplier until) {
    for (int steps = 0; !until.getAsBoolean(); steps++) {
      // Each step takes at least 400 ms (a 250 ms tap, 150 ms standing), so 40 steps give up after
      // some 16 s or more.
      if (steps == 40) {
        throw new AssertionError("not reached: x " + x() + ", state " + playerState());
      }
      tap(code);
      standing();
    }
  }

  /** In level 1: runs to the block's wall, steps up to it and climbs onto the block. */
  static void climbTheBlock() {
    hold(RIGHT, () -> playerState() == 2 && x() >= 140, 3000);
    standing();
    tap(RIGHT);
    standing();
    hold(UP, () -> playerState() == 13, 3000);
    standing();
  }

  /** Puts the prince at a point of the level, as a shortcut past the traps on the way there. */
  static void placePrince(int x, int y) {
    set(player(), "y", y);
    set(player(), "x", x);
  }

  /** Makes a frame of one of the prince's animations last that many ticks, as the data allows. */
  static void holdFrame(int animation, int frame, int ticks) {
    Object durations = field(Array.get(field(player(), "animations"), animation), "durations");
    Array.setShort(durations, frame, (short) ticks);
  }

  /** Holds a key until the condition holds, then lets it go. */
  static void hold(int code, BooleanSupplier until, long millis) {
    press(code);
    try {
      // The key is let go even when the wait times out, so it is not left held for later steps.
      waitFor(until, millis);
    } finally {
      release(code);
    }
  }

  /** The screen's pixel as 0xRRGGBB. */
  static int pixel(int x, int y) {
    int[] rgb = new int[1];
    ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
    // Drops the alpha byte, e.g. 0xFFE60000 becomes 0xE60000.
    return rgb[0] & 0xFFFFFF;
  }

  /** True when a glyph of the label strip (white) shows in the screen's rows y0..y1. */
  static boolean stripShown(int y0, int y1) {
    for (int y = y0; y <= y1; y++) {
      // 96 is the width of the phone's screen.
      for (int x = 0; x < 96; x++) {
        if (pixel(x, y) == 0xFFFFFF) {
          return true;
        }
      }
    }
    return false;
  }

  static void press(int code) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
  }

  static void release(int code) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
  }

  /** Presses and releases a key, then lets the game run two frames. */
  static void tap(int code) {
    press(code);
    // Held 50 ms so the game sees the press before the release.
    sleep(50);
    release(code);
    sleep(200);
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  static void waitFor(BooleanSupplier condition, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      // The condition is checked before the deadline, so a wait of 0 still gives it one look.
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      sleep(20);
    }
  }
}

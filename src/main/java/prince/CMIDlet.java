package prince;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {

  static CMIDlet instance;
  static GameCanvas game;
  static long buildStamp = 21359696L;

  public CMIDlet() {
    // The GameCanvas must exist before startApp, which calls init and starts the game thread.
    System.gc();
    instance = this;
    game = new GameCanvas();
    GameCanvas.midlet = this;
  }

  @Override public final void startApp() {
    // startApp runs again on each resume: the game is set up and its thread started only once.
    if (GameCanvas.gameState == -1) {
      game.initResources();
      (new Thread(game)).start();
    }
    Display.getDisplay(this).setCurrent(game);
  }

  @Override public final void pauseApp() {
    notifyPaused();
  }

  @Override public final void destroyApp(boolean bUnconditional) {
    Display.getDisplay(this).setCurrent(null);
    notifyDestroyed();
  }

}

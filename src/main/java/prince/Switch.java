/*
 * A plate that opens its linked grille once each time the player enters the zone just above it.
 * pressed stays set until the player leaves, so standing still neither reopens the grille nor
 * replays the sound. A pressed switch is not drawn. grille must be assigned before the first
 * press.
 */
package prince;

class Switch extends Sprite {
  boolean  pressed;
  Grille grille;
  
  Switch(boolean bLoadFromFile) {
    if (bLoadFromFile) {
       loadFromFile("switch.bin");
    } else {
       copyFrom(GameCanvas.switchTemplate);
    }        
    pressed = false;
    collidable = false;
    gravity = false;
  }

  final void update() {
    if (GameCanvas.player.isActive()) {
      boolean inRange = GameCanvas.player.y < y && GameCanvas.player.y > y - 6 && GameCanvas.player.x > x - 14
          && GameCanvas.player.x < x + 12;
      if (inRange) {
        if (!pressed) {
          pressed = true;
          GameCanvas.playSound(5);
          grille.open();
        }
      } else if (pressed) {
        pressed = false;
      }
    }
  }

  final void render(int layer) {
    if (pressed) {
      return;
    }
    super.render(layer);
  }

  final void release() {
    pressed = false;
  }
}

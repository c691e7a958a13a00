/*
 * An item that the player uses by holding jump while idle in state 0, standing beside it and
 * facing it. Types 0 and 2 start a player state, store the item as the player's potion and set
 * triggered, so later updates return at once. Type 3 instead sets checkpointReached and removes
 * itself when the player is near the level checkpoint. reset clears both flags so the item acts
 * again.
 */
package prince;

class Item extends Sprite {
  int type;
  boolean triggered;

  Item(boolean bLoadFromFile) {
    if (bLoadFromFile) {
      loadFromFile("item.bin");
    } else {
      copyFrom(GameCanvas.itemTemplate);
    }
  }

  final void update() {
    if (removed) {
      return;
    }
    if (triggered) {
      return;
    }
    super.update();
    int playerX = GameCanvas.player.x;
    int playerY = GameCanvas.player.y;
    if (GameCanvas.player.state == 11) {
      return;
    }
    //   Use the item when the idle prince stands next to it and faces it
    if (GameCanvas.player.isActive() && GameCanvas.jumpHeld && playerX >= x - 13 && playerX <= x + 13
        && playerY <= y + 2 && playerY >= y - 1 && GameCanvas.player.state == 0) {
      // Within 2 px of x either facing works; further right, facing 0 is refused, and further
      // left, any non-zero facing is refused.
      if (playerX > x + 2) {
        if (GameCanvas.player.facing == 0) {
          return;
        }
      } else if (playerX < x - 2 && GameCanvas.player.facing != 0) {
        return;
      }

      switch (type) {
        case 0:
          // Type 0 is refused at health 5; type 2 only works below health 3.
          if (GameCanvas.player.health != 5 && GameCanvas.jumpHeld) {
            GameCanvas.playSound(8);
            GameCanvas.player.setState(26, 13);
            GameCanvas.player.potion = this;
            triggered = true;
          }
          break;
        case 2:
          if (GameCanvas.player.health < 3) {
            triggered = true;
            GameCanvas.playSound(7);
            GameCanvas.player.potion = this;
            GameCanvas.player.setState(25, 13);
          }
          break;
      }
    } else {
      //   Type 3 reacts when the prince reaches the level's checkpoint
      if (type == 3) {
        int checkpointX = GameCanvas.level.checkpointX;
        int checkpointY = GameCanvas.level.checkpointY;
        if (playerX >= checkpointX - 5 && playerX <= checkpointX + 5 && playerY <= checkpointY + 16 && playerY >= checkpointY - 16) {
          // Type 3 is removed once the player comes within 5 px horizontally and 16 px vertically
          // of the checkpoint.
          GameCanvas.player.checkpointReached = true;
          removed = true;
        }
      }
    }
  }

  final void reset() {
    removed = false;
    triggered = false;
  }

}

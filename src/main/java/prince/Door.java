package prince;

/**
 * Exit door: waits in state 0 until the player reaches the level exit point, then plays its
 * animation and switches the screen mode.
 */
class Door extends Sprite {
  Door(boolean bLoadFromFile) {
    if (bLoadFromFile) {
       loadFromFile("door.bin");
    } else {
       copyFrom(GameCanvas.doorTemplate);
    }        
    setState(2, 0); 
  }
    
  final void  update() {
      
    if (state == 0) {
      if (GameCanvas.player.state != 11) {
        int pX = GameCanvas.player.x;
        int pY = GameCanvas.player.y;
        int doorX = GameCanvas.level.exitX;
        int doorY = GameCanvas.level.exitY;
        if (pX > doorX - 12 && pX < doorX + 12 && pY > doorY - 8 && pY < doorY + 8) {
          GameCanvas.player.setState(40, -1);
          setState(1, 1);
          // elapsedTime holds the level's start time, so this is the time the level took.
          GameCanvas.levelTime = System.currentTimeMillis() - GameCanvas.level.elapsedTime;
            
          return;
        }
      }
    }
    if (state == 1) {
      super.update();
      // The screen mode changes only once the final frame's duration has run out.
      if (!isAnimationDone()) return;      
      GameCanvas.gameState = 8;
    }
  }
  
}

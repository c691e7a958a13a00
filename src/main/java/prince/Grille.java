package prince;

class Grille extends Sprite {
  int  count;
  int  maxCount;
  
  Grille(boolean bLoadFromFile) {
    if (bLoadFromFile) {
       loadFromFile("grille.bin");
    } else {
       copyFrom(GameCanvas.grilleTemplate);
    }        
    collidable = false;
    gravity = false;
  }
  
  final void  update() {
    super.update();
    // Drawn behind (layer 0) when the player is to the right without the sword, otherwise in front.
    if (GameCanvas.player.x > x && !GameCanvas.player.swordDrawn) {
	    layer = 0;
    } else {
	    layer = 1;
    }
    if (state == 1) {
      if (frameIndex == 1 && frameTimer == 0) {
        GameCanvas.playSound(14);
      }
      if (isAnimationDone()) {
        count = 0;
        setState(2, 2);
        return;
      }
    }
    // Stays open for maxCount updates, then runs the closing animation; the push-out step is
    // skipped while open.
    if (state == 2) {
      count++;
      if (count >= maxCount) {
        setState(3, 3);
      }
      return;
    }
    if (state == 3 && isAnimationDone()) {
      setState(0, 0);
    }
      
    // Push actors overlapping the grille out to the side they stand on.
    // Skipped for frames whose source x lies between 8 and 20, and when off-screen.
    if (animation.sourceX[0] > 8 && animation.sourceX[0] < 20 || isOffscreen()) {
      return;
    }

    Sprite[] actors = GameCanvas.level.allActors;
    for (int i = 0; i < actors.length; i++) {
      Sprite actor = actors[i];
      int  actorY = actor.y;
      if(actorY > y - 8 && actorY < y + 3) {
        int actorLeftEdge = actor.x + (actor.facing == 0 ? -actor.animation.anchorX[0]
                       : actor.animation.anchorX[0]);
        int  actorRightEdge;
        if (actor.facing == 0) {
          actorRightEdge = actorLeftEdge + actor.animation.widths[0];
        } else {
          actorRightEdge = actorLeftEdge;
          actorLeftEdge = actorRightEdge - actor.animation.widths[0];
        }
        if (x >= actorLeftEdge && x <= actorRightEdge) {
          // Offset of the anchor from the left edge, kept so the actor's box lands flush with the
          // grille.
          int  actorCenter = actor.x - actorLeftEdge;
          int  actorNewPos;
          if (actor.x < x) {  // Actor on the left side
            // Example: grille x 50, box width 10, gives a left edge of 39, one pixel clear.
            actorNewPos = x - 1 - (actorRightEdge - actorLeftEdge);
          } else {
            actorNewPos = x + 1;
          }
          actor.x = actorNewPos + actorCenter;
        }
      }
    }
  }
  
  final void  open() {
    if (state == 0) {
      setState(1, 1);
    }
  }
  
  final void  close() {
    setState(0, 0);
    layer = 1;
  }
}

/*
 * A floor spike that rises when a living actor stands within 27 px sideways and 1 to 7 px above
 * its y. It sinks once its rise animation is done on an update with no one in range. Every
 * animation index is shifted by frameOffset. Each update also runs checkHit on living actors, and
 * a hit on the player puts the spike in state 3. State 3 returns to state 0 when its animation
 * ends; state 2 returns to state 0 on the next update. Off-screen spikes are not updated.
 */
package prince;

class Spike extends Sprite {
  int frameOffset;
    
  Spike(boolean bLoadFromFile) {
    if (bLoadFromFile) {
      loadFromFile("spike.bin");
    } else {
      copyFrom(GameCanvas.spikeTemplate);
    }
    // frameOffset is still 0 during construction; reset applies whatever offset has been set
    // since.
    setState(0, frameOffset);
    collidable = false;
    gravity = false;
  }
  
  final void  update() {
    if (isOffscreen()) return;
    super.update();
    if (state == 2 || state == 3 && isAnimationDone()) {
      setState(0, frameOffset);
      return;
    }
    boolean bPlayerHit = false;
    Sprite[] actors = GameCanvas.level.allActors;
    for (int i = 0; i < actors.length; i++) {
      Sprite actor = actors[i];
      int actorX = actor.x;
      int actorY = actor.y;
      if (actor.health <= 0) continue;
      // Index 0 is only tested outside states 0, 1 and 5 and while not playing its animation 3;
      // every other index is always tested.
      if (i != 0 || actor.state != 1 &&
              actor.animation != actor.animations[3] &&
              actor.state != 0 &&
              actor.state != 5) {
          checkHit(actor);
      }
      if (actorX > x - 28 && actorX < x + 28 && actorY > y - 8 && actorY < y) {
        if (state == 0) {
          // The first actor found in range starts the rise and ends this update.
          setState(1, 1 + frameOffset);
          return;
        }
        bPlayerHit = true;
      }
    }
    if (state == 1 && isAnimationDone() && !bPlayerHit) {
      setState(2, 2 + frameOffset);
    }
  }

  final void reset() {
    setState(0, frameOffset);
    removed = false;
    facing = 0;
  }
  
  final boolean  checkHit(Sprite victim) {
    int victimX = victim.x;
    int victimY = victim.y;
    // No hit on the player in god mode, or at all while the player is in state 24 or 11.
    if (GameCanvas.player.godMode && victim == GameCanvas.player ||
        GameCanvas.player.state == 24 || GameCanvas.player.state == 11) {
      return false;
    }
    // The sideways overlap test depends on the victim's facing and on which side of x it stands;
    // vertically the victim must be 1 to 3 px above y.
    if (victim.isActive() && (victim.facing == 0 && x < victimX && x + animation.widths[frameIndex] > victimX ||
            (victim.facing == 0 && victimX < x && victimX + 2 * victim.animation.anchorX[victim.frameIndex] > x) ||
            (victim.facing != 0 && x < victimX && x + animation.widths[frameIndex] -
            animation.anchorX[frameIndex] > victimX) ||
            (victim.facing != 0 && victimX < x &&
            victimX + 2 * victim.animation.anchorX[victim.frameIndex] > x)) &&
        victimY > y - 4 && victimY < y) {
      // The player is pinned to the spike and the spike switches to state 3; any other victim is
      // hit.
      if (victim == GameCanvas.player) {
        GameCanvas.player.setState(24, 12);
        setState(3, 3);
        GameCanvas.player.x = x;
        GameCanvas.player.y = y;
        GameCanvas.playSound(4);
      } else {
        victim.onHit();
      }
      return true;
    }
    return false;
  }

  
}

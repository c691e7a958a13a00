/*
 * Base game object that keeps a position, a facing, a state number and a current animation, and
 * plays that animation one tick per update call. Each frame has a source rectangle in the image, a
 * duration, a per-tick movement offset and an anchor column. update applies offsets through move
 * and steps frames, and render draws the frame relative to the level scroll inside a 96 by 65
 * view. Subclasses override update, startFall, onHit and isActive, and drive behaviour through
 * setState.
 */
package prince;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Sprite {

  static GameCanvas canvas = CMIDlet.game;
 
  Image image;
  
  Animation[] animations;
  Animation animation;
  
  int  frameIndex;
  int  frameTimer;
  /**
   * 0 draws frames as stored; any other value mirrors them and negates horizontal offsets in move
   * and canMove.
   */
  int  facing;

  boolean ownsImage;
  boolean removed;

  int x;
  int y;
  
  boolean collidable;
  boolean gravity;
  
  int  state;
  int prevState;

  int  layer;
  int  health;
  
  boolean moved;
  
  /**
   * Reads one record from GameCanvas.readByte in this order: image index, layer, animation count,
   * then for each animation a loop flag (1 loops), a frame count and eight bytes per frame. The
   * stream must already be positioned at the record. animation stays null, and update returns
   * early, until setState picks one.
   */
  final void  loadFromFile(String sFilename) {
    ownsImage = true;
    byte imageIndex = GameCanvas.readByte();
    layer = GameCanvas.readByte();
    image = GameCanvas.images[imageIndex];
    byte numAnims = GameCanvas.readByte();
    animations = new Animation[numAnims];
    for (int i = 0; i < numAnims; i++) {

      animations[i] = new Animation();      
      animations[i].loops = GameCanvas.readByte() == 1;
      byte numFrames = GameCanvas.readByte();
      animations[i].sourceX = new short[numFrames];
      animations[i].sourceY = new short[numFrames];
      animations[i].widths = new short[numFrames];
      animations[i].heights = new short[numFrames];
      animations[i].durations = new short[numFrames];
      animations[i].offsetX = new short[numFrames];
      animations[i].offsetY = new short[numFrames];
      animations[i].anchorX = new short[numFrames];
      
      for (int j = 0; j < numFrames; j++) {
        // Source coordinates are masked to 0..255; the other six fields are sign-extended, so
        // offsets and anchors can be negative.
        animations[i].sourceX[j] = (short)(GameCanvas.readByte() & 0xFF);
        animations[i].sourceY[j] = (short)(GameCanvas.readByte() & 0xFF);
        animations[i].widths[j] = (short)(GameCanvas.readByte());
        animations[i].heights[j] = (short)(GameCanvas.readByte());
        animations[i].durations[j] = (short)(GameCanvas.readByte());
        animations[i].offsetX[j] = (short)(GameCanvas.readByte());
        animations[i].offsetY[j] = (short)(GameCanvas.readByte());
        animations[i].anchorX[j] = (short)(GameCanvas.readByte());
      }
    }    
  }

  /**
   * The template's Animation objects are shared by reference, so every copy sees the same frame
   * data; setAnimation(0) already applies frame 0's offset to x and y.
   */
  final void  copyFrom(Sprite otherSprite) {
    layer = otherSprite.layer;
    image = otherSprite.image;
    animations = otherSprite.animations;
    ownsImage = false;
    setAnimation(0);
  }

  /**
   * For collidable sprites the leading edge of the frame box is tested. Example: facing 0, x 50,
   * anchorX 5, width 10, offsetX 4 gives edge 55 and target 59; if 59 and 58 are solid but 57 is
   * not, offsetX shrinks to 2. Grilles are checked only when the target tile is free, and y moves
   * without any check.
   */
  final void  move(int offsetX, int offsetY) {
    if (facing != 0) {
      offsetX = -offsetX;
    }
    int oldOffsetX = offsetX;
    int spriteAnchorX = x + (facing == 0 ? -animation.anchorX[frameIndex] : animation.anchorX[frameIndex]);
    if (collidable) {
      int  collisionCheckX;
      if (facing == 0) {
        if (offsetX > 0) {
          collisionCheckX = spriteAnchorX + animation.widths[frameIndex];
        } else {
          collisionCheckX = spriteAnchorX;
        }
      } else {
        if (offsetX < 0) {
          collisionCheckX = spriteAnchorX - animation.widths[frameIndex];
        } else {
          collisionCheckX = spriteAnchorX;
        }
      }
      if (GameCanvas.level.isSolid(collisionCheckX + offsetX, y, false) != -1) {
        if (offsetX > 0) {
          while (offsetX > 0 && GameCanvas.level.isSolid(collisionCheckX + offsetX, y, false) != -1) {
            offsetX--;
          }
        } else {
          while (offsetX < 0 && GameCanvas.level.isSolid(collisionCheckX + offsetX, y, false) != -1) {
            offsetX++;
          }
        }
      } else {
        Grille[] collisionList = GameCanvas.level.grilles;
        for (int i = 0; i < collisionList.length; i++) {
          Sprite collisionItem = collisionList[i];
          if (y > collisionItem.y - 10 && y < collisionItem.y + 3) {
            // Grille frames whose source x is 9..19 let actors pass; canMove and Grille.update use
            // the same test.
            if (collisionItem.animation.sourceX[collisionItem.frameIndex] > 8 && collisionItem.animation.sourceX[collisionItem.frameIndex] < 20) continue;
            boolean platformCollided = false;
            
            int  step;
            if (offsetX > 0) {
              step = 1;
            } else {
              step = -1;
            }

            int displacement;
            // Walks from the edge toward the target one pixel at a time and stops at the first
            // pixel within 3 px of the grille's x; the target pixel itself is not tested, and with
            // offsetX 0 the loop does not run.
            for (displacement = collisionCheckX; displacement != collisionCheckX + offsetX; displacement += step) {
              if (displacement >= collisionItem.x - 3 && displacement <= collisionItem.x + 3) {
                platformCollided = true;
                break;
              }
            }
            if (platformCollided) {
              // Stops one pixel short of the hit: edge 55, offsetX 4 and grille x 57 give a hit at
              // 54... only the first blocking grille in array order applies.
              offsetX = displacement - step - collisionCheckX;
              break;
            }
          }
        }
      }
    }
    x += offsetX;
    y += offsetY;
    // True exactly when collision shortened the requested horizontal offset.
    moved = oldOffsetX != offsetX;
  }
  
  private final void setFrame(int  frame) {
    frameIndex = frame;
    move(animation.offsetX[frame], animation.offsetY[frame]);
  }
  
  /**
   * prevState is overwritten on every call, even when the state does not change; an anim of -1
   * keeps the current animation.
   */
  void  setState(int newState, int anim) {
    prevState = state;
    state = newState;
    if (anim != -1) {
        setAnimation(anim);
    }
  }

  /**
   * Runs move's edge test without changing anything. It returns false if the target pixel itself
   * is solid, or if the path crosses x-2..x+1 of a blocking grille. Here a grille counts when y
   * lies in grille.y-7..grille.y+2, two pixels narrower above than in move. Non-collidable sprites
   * always get true.
   */
  final boolean  canMove(int offsetX, int offsetY) {
    if (facing != 0) {
      offsetX = -offsetX;
    }
    int  collisionCheckX;
    int  anchorX = x + (facing == 0  ? -animation.anchorX[frameIndex] : animation.anchorX[frameIndex]);
    if (collidable) {
      if (facing == 0) {
        if (offsetX > 0) {
          collisionCheckX = anchorX + animation.widths[frameIndex];
        } else {
          collisionCheckX = anchorX;
        }
      } else {
        if (offsetX < 0) {
          collisionCheckX = anchorX - animation.widths[frameIndex];
        } else {
          collisionCheckX = anchorX;
        }
      }
      if (GameCanvas.level.isSolid(collisionCheckX + offsetX, y, false) == -1) {
        Grille[] collisionList = GameCanvas.level.grilles;
        for (int i = 0; i < collisionList.length; i++) {
          Sprite collisionItem = collisionList[i];
          if (y > collisionItem.y - 8 && y < collisionItem.y + 3) {
            if (collisionItem.animation.sourceX[collisionItem.frameIndex] > 8 && collisionItem.animation.sourceX[collisionItem.frameIndex] < 20) continue;
            int  step;
            if (offsetX > 0) {
              step = 1;
            } else {
              step = -1;
            }

            boolean platformCollided = false;
            int displacement;
            for (displacement = collisionCheckX; displacement != collisionCheckX + offsetX; displacement += step) {
              if (displacement >= collisionItem.x - 2 && displacement < collisionItem.x + 2) {
                platformCollided = true;
                break;
              }
            }
            if (platformCollided) {
              return false;
            }
          }
        }
        return true;
      } else {
        return false;
      }
    } else {
        return true;
    }
  }

  /**
   * True when the frame box lies wholly outside the 96 by 65 view. The box hangs above y; for
   * non-zero facing the anchor is counted from the right edge, as in render.
   */
  final boolean  isOffscreen() {
    int  spriteX = x - GameCanvas.level.scrollX;
    int  spriteY = y - GameCanvas.level.scrollY;
    int  spriteLeftEdge;
    if (facing == 0) {
      spriteLeftEdge = spriteX - animation.anchorX[frameIndex];
    } else {
      spriteLeftEdge = spriteX - (animation.widths[frameIndex] - 1 - animation.anchorX[frameIndex]);
    }
    int  spriteTop = spriteY - animation.heights[frameIndex];
    return spriteLeftEdge >= 96 ||
        spriteTop >= 65 ||
        spriteLeftEdge + animation.widths[frameIndex] < 0 ||
        spriteTop + animation.heights[frameIndex] < 0;
  }

  /**
   * A frame of duration d applies its offset d times: once in setFrame, then on ticks 1..d-1, and
   * on tick d the next frame starts. Duration 0 freezes the frame. On the last frame of a
   * non-looping animation, frameTimer keeps counting and nothing moves. Gravity is checked even
   * while animation is null.
   */
  void  update() {
      
    if (removed) { return; }
    if (gravity) {
      // startFall runs each tick that the tile below is not solid.
      if (GameCanvas.level.isSolid(x, y + 1, true) == -1) {
        startFall();
      }
    }
    if (animation == null) return;
    if (animation.durations[frameIndex] == 0) return;
    frameTimer++;
    if (frameTimer < animation.durations[frameIndex]) {
      move(animation.offsetX[frameIndex], animation.offsetY[frameIndex]);
      return;
    }
    if (frameIndex < animation.offsetY.length - 1) {
      frameTimer = 0;
      setFrame(frameIndex + 1);
    } else if (animation.loops) {
      frameTimer = 0;
      setFrame(0);
    }
  }
      
  /**
   * Callers pass each layer in turn, and only sprites on that layer draw.
   */
  void  render(int layer) {
    if (removed) { return; }
    if (this.layer != layer) return;
    int  spriteX = x - GameCanvas.level.scrollX - (facing == 0 ? animation.anchorX[frameIndex]
                                             : (animation.widths[frameIndex] - 1 - animation.anchorX[frameIndex]));
    
    int  spriteY = y - GameCanvas.level.scrollY - animation.heights[frameIndex];
    if (image != null) {
        drawFrame(animation.sourceX[frameIndex], animation.sourceY[frameIndex],
              animation.widths[frameIndex], animation.heights[frameIndex], spriteX, spriteY, facing);
    }
  }

  /**
   * Draws a region of the image at the target position, mirrored when direction is non-zero.
   */
  private final void drawFrame(int  sourceX, int sourceY, int width, int height, int targetX, int targetY, int direction) {
    //     clip if parts of the frame are off-screen
    int  clipX = targetX;
    int  clipY = targetY;
    int  clipWidth = width;
    int  clipHeight = height;
    if (targetX < 0) {
      clipWidth += targetX;
      if (clipWidth <= 0) return;
      clipX = 0;
    }
    if (targetY < 0) {
      clipHeight += targetY;
      if (clipHeight <= 0) return;
      clipY = 0;
    }
    if (targetX >= 96) { return; }
    if (targetY >= 65) { return; }
    if (direction != 0) {
      // The sheet is drawn flipped, so the source rectangle is mirrored too: an image 64 wide with
      // sourceX 20 and width 10 gives 34.
      sourceX = image.getWidth() - sourceX - width;
    }
    // Left and top crops shift the source to match: targetX -3, width 10 and sourceX 20 give
    // clipWidth 7 and dX 23, so drawing the image at 0 - 23 puts source pixel 20 at screen x -3.
    int dX = sourceX + (width - clipWidth);
    int dY = sourceY + (height - clipHeight);
    // Then the right and bottom edges are cropped, which leaves the source where it is.
    if (clipX + clipWidth > 96) clipWidth = 96 - clipX;
    if (clipY + clipHeight > 65) clipHeight = 65 - clipY;
    Graphics g = GameCanvas.graphics;
    if (direction == 0) {
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      g.drawImage(image, clipX - dX, clipY - dY, Graphics.LEFT | Graphics.TOP);
      g.setClip(0, 0, 96, 65);
    } else {
      // Mirrored frames are built in a temporary image. The screen pixels under the clip area are
      // copied in as 4444 ARGB. The flipped sheet is drawn over them, offset so only the frame
      // falls inside, and the result goes back to the screen. A new image and pixel array are made
      // on each call.
      g.setClip(0, 0, 96, 65);
      Image nImage = Image.createImage(clipWidth, clipHeight);
      Graphics ig = nImage.getGraphics();
      final short[] pixels = new short[clipWidth * clipHeight];
      GameCanvas.directGraphics.getPixels(pixels, 0, clipWidth, clipX, clipY, clipWidth, clipHeight, 4444);
      final DirectGraphics dg = DirectUtils.getDirectGraphics(ig);
      dg.drawPixels(pixels, true, 0, clipWidth, 0, 0, clipWidth, clipHeight, 0, 4444);
    
      dg.drawImage(image, -dX, -dY, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
      g.drawImage(nImage, clipX, clipY, Graphics.LEFT | Graphics.TOP);
    }     
  }


  /**
   * Selecting the animation already playing does nothing, so it keeps its frame and timer.
   */
  private final void  setAnimation(int  animation) {
    Animation newAnim = animations[animation];
    if (this.animation == newAnim) return;
    this.animation = newAnim;
    setFrame(0);
    frameTimer = 0;
  }

  /**
   * True from the update where the last frame's timer reaches its duration; with a last duration
   * of 3, that is the third tick on that frame. A looping animation is rewound in that same
   * update, so checks made after update see false.
   */
  final boolean  isAnimationDone() {
    if (animation == null) return false;
    if (frameTimer <= animation.durations[frameIndex] - 1) return false;
    if (frameIndex < animation.durations.length - 1) return false;
    return true;
  }

  /**
   * checkHit acts on a hit by pinning the player or calling onHit, and the loop stops at the first
   * spike that hits.
   */
  final boolean  touchesSpike() {
    Spike[] spikes = GameCanvas.level.spikes;
    for (int i = 0; i < spikes.length; i++) {
        Spike spike = spikes[i];
        if (spike.checkHit(this)) return true;
    }
    return false;
  }

  
  void  startFall() {}
  void  onHit()    {}

  boolean isActive()
  {
      return true;
  }

  final void  disableCollision() {
    collidable = false;
  }

  final void  disableGravity() {
    gravity = false;
  }

  final void  enableCollision() {
    collidable = true;
  }

  final void  enableGravity() {
    gravity = true;
  }

}

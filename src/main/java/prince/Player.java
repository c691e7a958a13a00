/*
 * Drives the player character on each update. super.update runs first, then findNearbyEnemy shows
 * or hides an enemy health bar, the sword stance turns toward target, and a switch on state hands
 * off to one handler per state. Handlers read the canvas key flags and its shared actionTaken
 * flag, probe tiles through level.tileAt and level.isSolid, and change state only through
 * setState, which toggles gravity, collision, input and sword flags before delegating. Positions
 * snap to 8-pixel tiles with small offsets when moving between stance, ledges and climbs. Combat
 * runs both ways: handleStrike and handleCounter act on target, set by Enemy.canSeePlayer, while
 * the enemy calls takeHit and triggerFlinch.
 */
package prince;

import com.nokia.mid.ui.DirectGraphics;

class Player extends Sprite
{

    /**
     * Counts ticks in which applyGravity found no ground and is reset by startFall; on landing, 7
     * to 10 costs one health and 11 or more costs five.
     */
    int fallDistance;
    /**
     * Ticks spent in state 24, compared with a duration taken from canvas.spikeTemplate.
     */
    int pinnedTicks;
    /**
     * Written by Enemy.canSeePlayer and cleared by Enemy.onHit and respawn; null means no enemy is
     * in view.
     */
    Enemy target = null;
    /**
     * Cleared on jump frames 0 to 3 and when a run turns into a jump, and set again in stance,
     * sword stance and later jump frames; it is read through isActive.
     */
    boolean active;
    boolean swordDrawn;
    boolean falling;
    /**
     * Set by Enemy.onHit while the sword is drawn; chooseAction then sheathes the sword.
     */
    boolean enemyDefeated;
    boolean godMode;
    /**
     * Set when applyGravity shifts the player over a ledge edge, and cleared on each stance tick.
     */
    boolean nudged;
    /**
     * Nothing in this class sets it true; respawn reads it and clears it on a spawn-point respawn.
     */
    boolean checkpointReached;
    /**
     * Health recorded by onHit, starting at 3; a checkpoint respawn restores it only when it is
     * above 3.
     */
    int savedLives;
    /**
     * The item sprite that states 25 and 26 mark removed, so it must be set before those states
     * are entered.
     */
    Sprite potion;

    Player()
    {
        loadFromFile("prince.bin");
        collidable = true;
        gravity = true;
        godMode = false;
        checkpointReached = false;
        savedLives = 3;
    }

    // Resets the player's health, position and state
    final void respawn()
    {
        // Three health is the default, overridden only by a checkpoint respawn with more saved.
        health = 3;
        // Only a death in state 11 after the checkpoint was reached brings the player back at the
        // checkpoint; any other respawn goes to the level's spawn point and restarts the level timer.
        if(state == 11 && checkpointReached)
        {
            // A savedLives of 5 respawns with 5 health, while a savedLives of 2 or less respawns
            // with 3.
            if(savedLives > 3)
            {
                health = savedLives;
            }
            x = canvas.level.checkpointX;
            y = canvas.level.checkpointY;
        }
        else
        {
            checkpointReached = false;
            x = canvas.level.spawnX;
            y = canvas.level.spawnY;
            canvas.level.elapsedTime = System.currentTimeMillis();
        }
        facing = 0;
        canvas.inputEnabled = true;
        target = null;
        canvas.level.unload();
        // State 0 re-enables gravity, collision and input and clears the sword, defeat and falling
        // flags that the death state left behind.
        setState(0, 0);
    }

    /**
     * States 15, 16, 20 and 21 turn input off; states 0 and 17, respawn, startFall and
     * handleStrike turn it back on.
     */
    final void setState(int newState, int next)
    {
        switch(newState)
        {
            case 0:
                enableGravity();
                enableCollision();
                canvas.inputEnabled = true;
                swordDrawn = false;
                enemyDefeated = false;
                falling = false;
                break;
            case 1:
                falling = true;
                break;
            case 2:
                enableGravity();
                enableCollision();
                falling = true;
                break;
            case 3:
                falling = true;
                break;
            case 4:
                disableGravity();
                break;
            case 6:
            case 9:
                disableGravity();
                disableCollision();
                break;
            // Death (11) and spike pinning (24) freeze the body and the controls until respawn or
            // onHit.
            case 11:
            case 24:
                disableGravity();
                disableCollision();
                canvas.inputEnabled = false;
                break;
            case 15:
                canvas.playSound(9);
                enableGravity();
                canvas.inputEnabled = false;
                swordDrawn = true;
                enemyDefeated = false;
                break;
            case 16:
                canvas.inputEnabled = false;
                enemyDefeated = false;
                swordDrawn = false;
                break;
            case 17:
                canvas.inputEnabled = true;
                enableGravity();
                enableCollision();
                break;
            case 20:
            case 21:
                canvas.inputEnabled = false;
                break;
        }
        super.setState(newState, next);
    }

    final void render(int cameraX)
    {
        // For flipped facing in states 7 and 6 the sprite is drawn offset, and x and y are
        // restored right away, so only the picture moves, not the position; state 7 draws 4 pixels
        // left and 2 up.
        if(facing != 0)
        {
            if(state == 7)
            {
                x -= 4;
                y -= 2;
                super.render(cameraX);
                x += 4;
                y += 2;
            }
            else if(state == 6)
            {
                x--;
                // The 2-pixel lift in state 6 applies only from frame 3 and is undone under the
                // same test.
                if(frameIndex > 2)
                {
                    y -= 2;
                }
                super.render(cameraX);
                x++;
                if(frameIndex > 2)
                {
                    y += 2;
                }
            }
            else
            {
                super.render(cameraX);
            }
        }
        else
        {
            super.render(cameraX);
        }
    }

    final void update()
    {
        super.update();
        // Runs before the state switch on every tick, so the enemy health bar follows proximity in
        // any state.
        findNearbyEnemy();
        // With the sword drawn the player keeps turning toward target unless within 10 pixels of
        // it.
        if(swordDrawn && target != null)
        {
            faceTarget();
        }

        switch(state)
        {
            // State -1 is the fall begun by startFall; applyGravity moves the player pixel by
            // pixel instead of the gravity flag.
            case -1:
                applyGravity();
                break;
            case 0:
                handleStance();
                break;
            case 1:
                handleRunStart();
                break;
            case 2:
                handleRun();
                break;
            case 3:
                handleRunStop();
                break;
            case 4:
                handleJump();
                break;
            case 5:
                handleTurn();
                break;
            case 6:
                handleJumpToLedge();
                break;
            case 7:
                handleHang();
                break;
            case 8:
                handleFallLand();
                break;
            case 9:
                handleClimbDown();
                break;
            case 10:
                handleTurnToClimbDown();
                break;
            case 11:
                handleRespawn();
                break;
            case 13:
                handleClimbUp();
                break;
            case 14:
                // Frame 3 is the midpoint where the turn flips facing, once, on the frame's first
                // tick.
                if(frameIndex == 3 && frameTimer == 0)
                {
                    if(facing == 0)
                    {
                        facing ^= DirectGraphics.FLIP_HORIZONTAL;
                    }
                    else
                    {
                        facing = 0;
                    }
                }
                if(!isAnimationDone())
                {
                    return;
                }
                // After the turn the run resumes if the key toward the new facing is held and 8
                // pixels are free; otherwise the player stops.
                if((facing != 0 && canvas.leftHeld || facing == 0 && canvas.rightHeld) && canMove(8, 0))
                {
                    canvas.actionTaken = true;
                    setState(2, 2);
                    return;
                }
                setState(3, 3);
                break;
            case 15:
                handleDrawSword();
                break;
            case 16:
                handleSheatheSword();
                break;
            case 17:
                chooseAction();
                break;
            case 18:
                handleStepForward();
                break;
            case 19:
                handleStepBack();
                break;
            case 20:
                handleStrike();
                break;
            case 21:
                handleParry();
                break;
            case 22:
                handleCounter();
                break;
            case 23:
                if(!isAnimationDone())
                {
                    return;
                }
                setState(17, 19);
                break;
            case 24:
                pinnedTicks++;
                // With a duration of 5, the fifth pinned tick calls onHit and restarts the count.
                if(pinnedTicks >= canvas.spikeTemplate.animations[3].durations[1])
                {
                    pinnedTicks = 0;
                    onHit();
                }
                break;
            case 25:
                // States 25 and 26 consume the potion on frame 3: 25 adds one health, on the
                // frame's first tick only, and 26 sets health to exactly 5.
                if(frameIndex == 3 && frameTimer == 0)
                {
                    potion.removed = true;
                    health++;
                }
                if(!isAnimationDone())
                {
                    return;
                }
                setState(0, 0);
                break;
            case 26:
                if(frameIndex == 3)
                {
                    potion.removed = true;
                    health = 5;
                }
                if(!isAnimationDone())
                {
                    return;
                }
                setState(0, 0);
                break;
            case 28:
                // Reached from a run once actionTaken has been cleared. Up snaps x into its tile
                // before canMove, so the snap stays even if the jump is refused; x 37 becomes 36.
                if(canvas.upHeld)
                {
                    x = (x & 0xfffffff8) + 4;
                    if(canMove(16, 0))
                    {
                        setState(4, 15);
                        active = false;
                        return;
                    }
                }
                // The key against the facing starts a running turn.
                if(facing == 0 && canvas.leftHeld || facing != 0 && canvas.rightHeld)
                {
                    setState(14, 16);
                    break;
                }
                // Assigned directly, so none of setState's side effects run for this stop.
                state = 3;
                break;
        }
    }

    /**
     * Checks inputs in a fixed priority of left, right, up, jump, then guard or attack, and acts
     * on at most one per tick.
     */
    private final void handleStance()
    {
        active = true;
        nudged = false;

        if(canvas.leftHeld)
        {
            // A key against the facing turns in place (5); a key along it starts a run if 2 pixels
            // are free.
            if(facing == 0)
            {
                setState(5, 5);
            }
            else if(canMove(2, 0))
            {
                setState(1, 1);
            }
            return;
        }

        if(canvas.rightHeld)
        {
            if(facing != 0)
            {
                setState(5, 5);
            }
            else if(canMove(2, 0))
            {
                setState(1, 1);
            }
            return;
        }

        if(canvas.upHeld)
        {
            checkLedge();
            return;
        }

        if(canvas.jumpHeld)
        {
            // canStep looks for an edge tile in the facing direction and then with facing
            // reversed; x only changes when one is found.
            if(!canStep())
            {
                facing ^= DirectGraphics.FLIP_HORIZONTAL;
                if(!canStep())
                {
                    facing ^= DirectGraphics.FLIP_HORIZONTAL;
                    return;
                }
                else
                {
                    // setState runs before facing is flipped back, so the turn animation starts
                    // from the reversed facing and handleTurnToClimbDown later flips it again.
                    setState(10, 5);
                    facing ^= DirectGraphics.FLIP_HORIZONTAL;
                }
            }
            else
            {
                // Snaps into the tile at offset 4 when facing 0 and 3 otherwise before climbing
                // down; x 45 becomes 44 or 43.
                if(facing == 0)
                {
                    x = (x & 0xfffffff8) + 4;
                }
                else
                {
                    x = (x & 0xfffffff8) + 3;
                }
                setState(9, 14);
            }
            return;
        }

        if(canvas.guardHeld || canvas.attackHeld)
        {
            // Without 8 pixels of room the player first steps 5 pixels back from the facing side,
            // then draws the sword.
            if(!canMove(8, 0))
            {
                if(facing == 0)
                {
                    x -= 5;
                }
                else
                {
                    x += 5;
                }
            }
            setState(15, 17);
            return;
        }
    }

    /**
     * Probes the tile three rows above the feet at the current column, then 8 pixels to either
     * side. It looks for tile 15 when facing 0 and tile 14 otherwise, and moves x by 8 onto a
     * matching neighbor.
     */
    private final void checkLedge()
    {
        int blockType;

        if(facing != 0)
        {
            blockType = canvas.level.tileAt(x >> 3, ((y >> 3) - 3));
            if(blockType != 14)
            {
                blockType = canvas.level.tileAt((x - 8) >> 3, ((y >> 3) - 3));
                if(blockType == 14)
                {
                    x -= 8;
                }
                else
                {
                    blockType = canvas.level.tileAt((x + 8) >> 3, ((y >> 3) - 3));
                    if(blockType == 14)
                    {
                        x += 8;
                    }
                }
            }
        }
        else
        {
            blockType = canvas.level.tileAt(x >> 3, ((y >> 3) - 3));
            if(blockType != 15)
            {
                blockType = canvas.level.tileAt((x + 8) >> 3, ((y >> 3) - 3));
                if(blockType == 15)
                {
                    x += 8;
                }
                else
                {
                    blockType = canvas.level.tileAt((x - 8) >> 3, ((y >> 3) - 3));
                    if(blockType == 15)
                    {
                        x -= 8;
                    }
                }
            }
        }

        // blockType holds the last probe, so it may be the other edge type, which means a jump
        // straight up if 16 pixels are free. A matching type snaps x and jumps for the ledge:
        // facing 0 at x 20, column 2 lacks 15 and column 3 has it, so x becomes 28 and then 24.
        if(blockType == 14 || blockType == 15)
        {
            if(facing != 0 && blockType == 15 || facing == 0 && blockType == 14)
            {
                if(canMove(16, 0))
                {
                    setState(4, 4);
                }
                return;
            }
            if(facing != 0)
            {
                x = (x & 0xfffffff8) + 6;
            }
            else
            {
                x &= 0xfffffff8;
            }
            setState(6, 6);
        }
        else
        {
            // With no ledge tile overhead, up is a plain vertical jump when there is room.
            if(canMove(16, 0))
            {
                setState(4, 4);
            }
        }
    }

    /**
     * Uses the same tile probe as checkLedge while falling. A matching tile snaps x into its tile
     * and y to offset 3 in its row (y 61 becomes 59) and starts the climb up; true is returned
     * only then, which ends applyGravity for the tick.
     */
    private final boolean grabLedge()
    {
        int type;

        if(facing != 0)
        {
            type = canvas.level.tileAt(x >> 3, ((y >> 3) - 3));
            if(type != 14)
            {
                type = canvas.level.tileAt((x - 8) >> 3, ((y >> 3) - 3));
                if(type == 14)
                {
                    x -= 8;
                }
                else
                {
                    type = canvas.level.tileAt((x + 8) >> 3, ((y >> 3) - 3));
                    if(type == 14)
                    {
                        x += 8;
                    }
                }
            }
        }
        else
        {
            type = canvas.level.tileAt(x >> 3, ((y >> 3) - 3));
            if(type != 15)
            {
                type = canvas.level.tileAt((x + 8) >> 3, ((y >> 3) - 3));
                if(type == 15)
                {
                    x += 8;
                }
                else
                {
                    type = canvas.level.tileAt((x - 8) >> 3, ((y >> 3) - 3));
                    if(type == 15)
                    {
                        x -= 8;
                    }
                }
            }
        }

        if(type == 14 || type == 15)
        {
            if(facing != 0 && type == 15 || facing == 0 && type == 14)
            {
                return false;
            }
            if(facing != 0)
            {
                x = (x & 0xfffffff8) + 4;
            }
            else
            {
                x = (x & 0xfffffff8) + 3;
            }
            y = (y & 0xfffffff8) + 3;
            setState(13, 10);
            return true;
        }
        return false;
    }

    private final void handleRunStart()
    {
        if(!isAnimationDone())
        {
            return;
        }

        // The run continues only while the key along the facing is still held; actionTaken is set
        // as the run starts.
        if(facing != 0)
        {
            if(canvas.leftHeld)
            {
                canvas.actionTaken = true;
                setState(2, 2);
                return;
            }
        }
        else if(canvas.rightHeld)
        {
            canvas.actionTaken = true;
            setState(2, 2);
            return;
        }
        setState(3, 3);
    }

    private final void handleRun()
    {
        // Run checks happen on odd frames only; up snaps x and tries a running jump, clearing
        // active.
        if(canvas.upHeld && frameIndex % 2 == 1)
        {
            x = (x & 0xfffffff8) + 4;
            if(canMove(16, 0))
            {
                setState(4, 15);
                active = false;
                return;
            }
        }
        if(frameIndex % 2 == 1)
        {
            // With actionTaken cleared, the run goes to state 28 to decide; otherwise it stops
            // when fewer than 6 pixels are free.
            if(!canvas.actionTaken)
            {
                setState(28, 3);
            }
            else if(!canMove(6, 0))
            {
                setState(3, 3);
            }
        }
    }

    private final void handleRunStop()
    {
        // Up during the stop can still turn into a jump; otherwise the animation ends with x
        // snapped to offset 4 in its tile.
        if(canvas.upHeld)
        {
            x = (x & 0xfffffff8) + 4;
            if(canMove(16, 0))
            {
                setState(4, 15);
                active = false;
                return;
            }
        }

        if(isAnimationDone())
        {
            x = (x & 0xfffffff8) + 4;
            setState(0, 0);
            return;
        }
    }

    private final void handleJump()
    {
        if(frameIndex >= 0 && frameIndex <= 3)
        {
            active = false;
        }
        else
        {
            active = true;
        }

        // After frame 6, with nothing solid 3 pixels below, gravity is turned on and falling set,
        // so the jump ends in a fall.
        if(frameIndex > 6 && canvas.level.isSolid(x, y + 3, false) == -1)
        {
            enableGravity();
            falling = true;
        }

        // From frame 7, holding the key along the facing carries the jump into a run.
        if(frameIndex >= 7)
        {
            if(facing != 0)
            {
                if(canvas.leftHeld)
                {
                    canvas.actionTaken = true;
                    setState(2, 2);
                }
            }
            else
            {
                if(canvas.rightHeld)
                {
                    canvas.actionTaken = true;
                    setState(2, 2);
                }
            }
        }

        if(!isAnimationDone())
        {
            return;
        }
        // Lands in normal stance or, with the sword drawn, in sword stance 17.
        if(!swordDrawn)
        {
            setState(0, 0);
        }
        else
        {
            setState(17, 19);
        }
    }

    private final void handleTurn()
    {
        if(!isAnimationDone())
        {
            return;
        }

        // Facing flips only after the turn animation ends, so the animation plays in the old
        // facing.
        facing ^= DirectGraphics.FLIP_HORIZONTAL;
        setState(0, 0);
    }

    private final void handleJumpToLedge()
    {
        if(!isAnimationDone())
        {
            return;
        }

        // A jump toward a ledge always ends in climb-up state 13.
        setState(13, 10);
    }

    private final void handleClimbUp()
    {
        if(!isAnimationDone())
        {
            return;
        }

        // Ends on top of the ledge; x 35 becomes 40 when facing 0, or 28 otherwise.
        if(facing == 0)
        {
            x = (x & 0xfffffff8) + 8;
        }
        else
        {
            x = (x & 0xfffffff8) - 4;
        }
        setState(0, 0);
    }

    private final void handleFallLand()
    {
        if(!isAnimationDone())
        {
            return;
        }

        if(!swordDrawn)
        {
            setState(0, 0);
        }
        else
        {
            setState(17, 19);
        }
    }

    private final void handleClimbDown()
    {
        if(!isAnimationDone())
        {
            return;
        }

        // The climb-down sprite sits 4 pixels above the hang pose, so y is adjusted before the
        // hang state.
        y += 4;
        setState(7, 7);
    }

    private final void handleHang()
    {
        // While hanging, up climbs back up and jump drops after a 1-pixel shift when facing is not
        // 0.
        if(canvas.upHeld)
        {
            setState(13, 10);
            return;
        }

        if(canvas.jumpHeld)
        {
            if(facing != 0)
            {
                x--;
            }
            startFall();
            return;
        }
    }

    private final void handleTurnToClimbDown()
    {
        if(!isAnimationDone())
        {
            return;
        }

        // Undoes the facing flip made around setState(10, 5) in handleStance, then snaps as for a
        // plain climb down.
        facing ^= DirectGraphics.FLIP_HORIZONTAL;
        if(facing == 0)
        {
            x = (x & 0xfffffff8) + 4;
        }
        else
        {
            x = (x & 0xfffffff8) + 3;
        }
        setState(9, 14);
    }

    /**
     * Probes the feet row for an edge tile: 14 at x plus 2 or plus 10 when facing is not 0, and 15
     * at x or x minus 8 when facing is 0, moving x onto it. x only moves when true is returned.
     */
    private final boolean canStep()
    {
        int startX = x;
        int tileId;
        if(facing != 0)
        {
            tileId = canvas.level.tileAt((x + 2) >> 3, y >> 3);
            if(tileId != 14)
            {
                tileId = canvas.level.tileAt((x + 10) >> 3, y >> 3);
                if(tileId == 14)
                {
                    x = x + 10;
                }
            }
            else if(canvas.level.tileAt(x >> 3, y >> 3) != 14)
            {
                x += 2;
            }
        }
        else
        {
            tileId = canvas.level.tileAt(x >> 3, y >> 3);
            if(tileId != 15)
            {
                tileId = canvas.level.tileAt((x - 8) >> 3, y >> 3);
                if(tileId == 15)
                {
                    x = x - 8;
                }
            }
        }

        // True only for the edge type that matches the facing.
        if(tileId != 14 && tileId != 15)
        {
            return false;
        }
        if(facing == 0 && tileId == 14)
        {
            return false;
        }
        if(facing != 0 && tileId == 15)
        {
            return false;
        }
        return true;
    }

    private final void applyGravity()
    {
        // Drops up to 6 pixels per tick, stopping as soon as the pixel below is solid.
        for(int i = 0; i < 6; i++)
        {
            int bottomY = canvas.level.isSolid(x, y + 1, true);
            if(bottomY != -1)
            {
                break;
            }
            y++;
        }

        // While falling is set by a run or jump, the fall keeps drifting with move(2, 0).
        if(falling)
        {
            move(2, 0);
        }

        // Up can grab a ledge from the second tick of a fall, once fallDistance is above 0.
        if(canvas.upHeld && fallDistance != 0)
        {
            if(grabLedge())
            {
                return;
            }
        }

        // Falls that start from a climb up or a hang may shift the player up and over the ledge edge,
        // but only while the new spot has ground under it.
        if(prevState == 13 || prevState == 7)
        {
            // Shift up and behind when the spot at head height is free
            int leftX = canvas.level.isSolid(x - 4, y - animation.heights[frameIndex], true);
            if(leftX == -1)
            {
                if(facing != 0)
                {
                    x -= 4;
                    y -= 6;
                    nudged = true;
                    // Undo the shift when there is no ground below
                    if(canvas.level.isSolid(x, y + 1, true) == -1)
                    {
                        x += 4;
                        y += 6;
                    }
                }
            }

            // Shift up and ahead when the spot at head height is free
            leftX = canvas.level.isSolid(x + 6, y - animation.heights[frameIndex], true);
            if(leftX == -1)
            {
                if(facing == 0)
                {
                    x += 6;
                    y -= 6;
                    nudged = true;
                    // Undo the shift when there is no ground below
                    if(canvas.level.isSolid(x, y + 1, true) == -1)
                    {
                        x -= 6;
                        y += 6;
                    }
                }
            }
        }

        // Landing clears falling and lifts the player until no longer inside a solid; when
        // touchesSpike reports a spike, the landing stops here.
        int bottomY = canvas.level.isSolid(x, y + 1, true);
        if(bottomY != -1)
        {
            falling = false;
            while(canvas.level.isSolid(x, y, true) != -1)
            {
                y--;
            }
            if(touchesSpike())
            {
                return;
            }
            // A fallDistance of 8 costs one health and plays sound 6, 12 costs five, and 3 only
            // plays sound 10.
            if(fallDistance >= 7)
            {
                if(fallDistance >= 11)
                {
                    takeDamage(5);
                }
                else
                {
                    takeDamage(1);
                }
                // A fatal landing has already gone to state 11 through onHit, and the landing
                // state must not replace it.
                if(health <= 0)
                {
                    return;
                }
                canvas.playSound(6);
            }
            else
            {
                canvas.playSound(10);
            }

            // Except after a hang, x snaps to offset 4 in its tile for either facing.
            if(prevState != 7)
            {
                if(facing == 0)
                {
                    x = (x & 0xfffffff8) + 4;
                }
                else
                {
                    x = (x & 0xfffffff8) + 4;
                }
            }

            setState(8, 9);
        }
        else
        {
            // Counts ticks, not pixels, and each tick can drop up to 6 pixels.
            fallDistance++;
        }
    }

    private final void handleRespawn()
    {
        if(!isAnimationDone())
        {
            return;
        }
        respawn();
    }

    private final void handleDrawSword()
    {
        if(!isAnimationDone())
        {
            return;
        }

        // Drawing ends in sword stance 17, while sheathing below ends in plain stance.
        setState(17, 19);
    }

    private final void handleSheatheSword()
    {
        if(!isAnimationDone())
        {
            return;
        }

        setState(0, 0);
    }

    /**
     * Inputs are read only once the animation is done, in the order left, right, guard, strike,
     * parry. Each branch consumes actionTaken, so a held key acts once.
     */
    private final void chooseAction()
    {
        active = true;

        if(!isAnimationDone())
        {
            return;
        }

        if(canvas.leftHeld && !canvas.actionTaken)
        {
            canvas.actionTaken = true;
            // Left or right steps back (19) when pointing away from the facing and forward (18)
            // when pointing along it.
            if(facing == 0)
            {
                setState(19, 21);
            }
            else
            {
                setState(18, 20);
            }
            return;
        }

        if(canvas.rightHeld && !canvas.actionTaken)
        {
            canvas.actionTaken = true;
            if(facing != 0)
            {
                setState(19, 21);
            }
            else
            {
                setState(18, 20);
            }
            return;
        }

        // Guard, or an enemy defeated while the sword was drawn, sheathes the sword.
        if(canvas.guardHeld || enemyDefeated)
        {
            setState(16, 18);
            return;
        }

        if((canvas.downHeld || canvas.attackHeld) && !canvas.actionTaken)
        {
            canvas.actionTaken = true;
            // An attack only strikes when findNearbyEnemy finds one; with none found the
            // player lowers the guard.
            if(canvas.attackHeld && !findNearbyEnemy())
            {
                setState(16, 18);
            }
            else
            {
                setState(20, 22);
            }
            return;
        }

        if((canvas.actionHeld || canvas.upHeld) && !canvas.actionTaken)
        {
            canvas.actionTaken = true;
            // Against an enemy mid-attack before frame 6, a counter needs it within 23 pixels on
            // the side the player faces. Farther away nothing happens, although actionTaken is
            // consumed; in every other case the player parries.
            if(target != null)
            {
                if(target.state != 6 || target.frameIndex >= 6)
                {
                    setState(21, 23);
                }
                else if(facing != 0 && x < target.x + 23 || facing == 0 && x > target.x - 23)
                {
                    setState(22, -1);
                }
            }
            else
            {
                setState(21, 23);
            }
        }
    }

    private final void handleStepForward()
    {
        if(!isAnimationDone())
        {
            return;
        }

        // Both steps end back in sword stance 17.
        setState(17, 19);
    }

    private final void handleStepBack()
    {
        if(!isAnimationDone())
        {
            return;
        }

        setState(17, 19);
    }

    private final void handleStrike()
    {
        // Damage lands on frame 6 only: not against a parrying enemy (8), not within 10 pixels,
        // and only with the enemy up to 22 pixels ahead. loseLife ignores an enemy already
        // reacting, so later ticks of frame 6 do not stack.
        if(frameIndex == 6 && target != null && target.state != 8)
        {
            int dist = x - target.x;
            if(dist < 0)
            {
                dist = -dist;
            }
            if(dist < 10)
            {
                return;
            }

            if(facing == 0)
            {
                if(target.x <= x + 22 && target.x > x)
                {
                    target.loseLife();
                }
            }
            else if(target.x >= x - 22 && target.x < x)
            {
                target.loseLife();
            }
        }

        if(!isAnimationDone())
        {
            return;
        }
        // Input was turned off when the strike began, and it comes back here before the step
        // forward.
        canvas.inputEnabled = true;
        setState(18, 20);
    }

    private final void handleParry()
    {
        // While parrying after a counter, the player backs off until 20 pixels from the target.
        if(prevState == 22 && target != null)
        {
            if(facing == 0)
            {
                if(x > target.x - 20)
                {
                    move(-1, 0);
                }
            }
            else if(x < target.x + 20)
            {
                move(-1, 0);
            }
        }

        // On frame 2 of the parry, a strike key launches a riposte.
        if(frameIndex == 2 && (canvas.downHeld || canvas.attackHeld) && !canvas.actionTaken)
        {
            canvas.actionTaken = true;
            setState(20, 22);
            return;
        }

        if(!isAnimationDone())
        {
            return;
        }

        setState(17, 19);
    }

    private final void handleCounter()
    {
        // A counter waits in state 22 until the enemy's attack reaches frame 4. It then forces the
        // enemy into state 7 and resets its attackStartFrame, so the enemy waits 6 more counted
        // frames before attacking or parrying. If the enemy stops attacking first, the player
        // returns to sword stance.
        if(target.state != 6)
        {
            setState(17, 19);
            return;
        }
        if(target.frameIndex >= 4)
        {
            target.setState(7, 8);
            target.attackStartFrame = target.frameCount;
            setState(21, 23);
        }
    }

    /**
     * In god mode no damage is taken; reaching 0 or less health ends in onHit and a death sound.
     */
    final void takeDamage(int amount)
    {
        if(!godMode)
        {
            health -= amount;
            if(health <= 0)
            {
                onHit();
                canvas.playSound(4);
            }
        }
    }

    final void onHit()
    {
        // Health is saved before being zeroed; in god mode only this step runs and the state does
        // not change.
        savedLives = health;
        if(!godMode)
        {
            health = 0;
            setState(11, 11);
            // Every blade in the level is reset on death.
            for(int i = 0; i < canvas.level.blades.length; i++)
            {
                canvas.level.blades[i].reset();
            }
        }
    }

    final void startFall()
    {
        // Starts a fall in state -1 with gravity off, because applyGravity moves the player
        // itself, and with fallDistance counted from 0.
        canvas.inputEnabled = true;
        setState(-1, 8);
        fallDistance = 0;
        disableGravity();
    }

    final void takeHit()
    {
        // takeDamage handles death through onHit; a survivor gets the hit sound, the sword drawn
        // and hit reaction 23, which returns to sword stance.
        takeDamage(1);
        if(health <= 0)
        {
            return;
        }
        canvas.playSound(12);
        swordDrawn = true;
        enableGravity();
        setState(23, 24);
        frameTimer = -1;
    }

    final void drawLives()
    {
        if(!godMode)
        {
            // Icons run left to right from x 2, 8 pixels apart, and none are drawn in god mode.
            for(int i = 0; i < health; i++)
            {
                canvas.graphics.setClip(2 + 8 * i, 1, 7, 6);
                canvas.graphics.drawImage(canvas.images[1], -92 + 8 * i + 2, -73, 20);
            }
        }
    }

    private final void faceTarget()
    {
        int distX = x - target.x;
        if(distX < 0)
        {
            distX = -distX;
        }
        // Within 10 pixels facing is kept, so crossing the target does not flip it every tick; at
        // equal x facing 0 is used.
        if(distX < 10)
        {
            return;
        }

        if(facing == 0)
        {
            if(x > target.x)
            {
                facing = DirectGraphics.FLIP_HORIZONTAL;
            }
        }
        else if(x <= target.x)
        {
            facing = 0;
        }
    }

    final void moveToExit()
    {
        // Only the position changes; state, health and flags stay as they are.
        x = canvas.level.exitX;
        y = canvas.level.exitY;
    }

    /**
     * Checks the enemies array for the first enemy not removed, within 50 pixels across and 3 down;
     * it shows its lives and returns true. Enemies passed on the way that are the active one stop
     * showing theirs.
     */
    private final boolean findNearbyEnemy()
    {
        Enemy[] nearby = canvas.level.enemies;
        for(int i = 0; i < nearby.length; i++)
        {
            Enemy e = nearby[i];
            if(!e.removed && x < e.x + 50 && x > e.x - 50 && y < e.y + 3 && y > e.y - 3)
            {
                e.showLives();
                return true;
            }
            // Only enemies checked before a match are visited. Clearing livesDisplay lets
            // showLives blink that enemy's bar again later.
            if(canvas.activeEnemy == e)
            {
                e.livesDisplay = 0;
                canvas.activeEnemy = null;
            }
        }
        return false;
    }

    final void triggerFlinch()
    {
        // Called by an enemy that parried the player's strike; it puts the player into parry state
        // 21 with gravity back on.
        enableGravity();
        setState(21, 23);
    }

    final boolean isActive()
    {
        return active;
    }

}

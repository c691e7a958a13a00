/*
 * Runs one enemy swordsman per update call. It measures the horizontal gap to the player, may turn
 * toward them, runs the Sprite base update, then acts on its current state. It changes state only
 * through setState, which adds a sound or restores physics for a few states before delegating. It
 * shares state with Player in both directions: it claims and clears player.target and
 * canvas.activeEnemy and reads the player's state and frame, while Player calls loseLife and
 * showLives and writes attackStartFrame. Attack and parry pacing mixes millisecond cooldowns
 * against currentTime with a frame gap counted by frameCount.
 */
package prince;

import com.nokia.mid.ui.DirectGraphics;

class Enemy extends Sprite
{
    /**
     * Taken from canvas.player once, so the canvas must create its player before any enemy; update
     * dereferences it without a null check.
     */
    Player player;
    long currentTime;
    long lastParryTime;
    long lastAttackTime;
    /**
     * Absolute x gap to the player, refreshed at the start of each update; vertical distance is
     * left to canSeePlayer and inAttackRange.
     */
    int distanceToPlayer;
    /**
     * Counts only the updates that reach the end of update, because the early returns in the state
     * cases skip the increment.
     */
    int frameCount;
    /**
     * Written by Player.handleCounter with the frameCount at that moment; parries and attacks wait
     * until frameCount exceeds it by more than 6.
     */
    int attackStartFrame;
    int livesDisplay;
    long livesShownMillis;
    /**
     * The spawn position, direction and health are restored by reset; nothing in this class
     * assigns them.
     */
    int spawnX;
    int spawnY;
    int startDirection;
    int startHealth;
    /**
     * The three cooldowns are millisecond gaps compared with differences of
     * System.currentTimeMillis values; nothing in this class assigns them.
     */
    long parryCooldown;
    long parryToAttackCooldown;
    long attackCooldown;

    /**
     * The main enemy reads its data from enemy.bin and every other one copies
     * canvas.enemyTemplate, so the template must be ready before any non-main enemy is built.
     */
    Enemy(boolean main)
    {
        player = canvas.player;
        if(main)
        {
            loadFromFile("enemy.bin");
        }
        else
        {
            copyFrom(canvas.enemyTemplate);
        }
        image = canvas.images[1];
        frameCount = 0;
        attackStartFrame = 0;
        collidable = true;
        gravity = true;
        removed = false;
        currentTime = System.currentTimeMillis();
        // Starting both timestamps at now makes a new enemy wait a full cooldown before its first
        // parry or attack.
        lastParryTime = lastAttackTime = currentTime;
    }

    final void update()
    {
        // A removed enemy does nothing, not even advance frameCount.
        if(removed)
        {
            return;
        }
        currentTime = System.currentTimeMillis();

        distanceToPlayer = x - player.x;
        if(distanceToPlayer < 0)
        {
            distanceToPlayer = -distanceToPlayer;
        }
        // States 10 and 12 are the death and fall sequences chosen by onHit; there facing stays
        // fixed or, in state 10, copies the player's.
        if(state != 10 && state != 12)
        {
            // With act false it turns only when more than 14 pixels away, so close footwork does
            // not flip the enemy as the player crosses over.
            faceTowardsPlayer(false);
        }
        super.update();
        switch(state)
        {
            // Idle: on spotting the player it goes straight to guard state 4 when within 25
            // pixels, otherwise it starts advancing in state 1.
            case 0:
                if(canSeePlayer())
                {
                    if(inAttackRange())
                    {
                        setState(4, 5);
                    }
                    else
                    {
                        setState(1, 0);
                    }
                }
                break;

            // One-tick decision: stop (3) when sight is lost or when already in reach but 15 or
            // more pixels away, otherwise keep walking (2); a gap of 20 stops, while a gap of 30
            // or 12 keeps walking.
            case 1:
                if(!canSeePlayer())
                {
                    setState(3, 2);
                }
                else if(inAttackRange() && distanceToPlayer >= 15)
                {
                    setState(3, 2);
                }
                else
                {
                    setState(2, 1);
                }
                break;

            case 2:
                // When the player faces the same way within 13 pixels while pressing left or
                // right, the enemy stops walking.
                if((player.facing == facing && distanceToPlayer < 13) && (canvas.leftHeld || canvas.rightHeld))
                {
                    setState(3, 2);
                    return;
                }
                if(moved)
                {
                    setState(13, 12);
                    return;
                }
                if(!canSeePlayer())
                {
                    setState(3, 2);
                    return;
                }
                if(inAttackRange() && distanceToPlayer >= 15)
                {
                    setState(3, 2);
                }
                break;

            // Stop state: back to idle when out of reach, otherwise into guard.
            case 3:
                if(!inAttackRange())
                {
                    setState(0, 5);
                    return;
                }
                setState(4, 5);
                break;

            case 4:
                if(!canSeePlayer())
                {
                    return;
                }
                // With the player out of reach and not striking, state 5 plays through once and
                // then returns to guard.
                if(!inAttackRange() && player.state != 20)
                {
                    setState(5, 6);
                    return;
                }
                // Checked on every fourth counted frame while the player strikes within reach.
                // Facing 0 is chosen when the player is at a greater or equal x, so these offsets
                // probe behind the enemy: free space 4 pixels back and floor 16 pixels back, one
                // pixel lower, lead to state 13.
                if(player.state == 20 && inAttackRange() && frameCount % 4 == 0)
                {
                    if(canvas.level.isSolid(x + (facing == 0 ? -4 : 4), y, false) == -1 &&
                        canvas.level.isSolid(x + (facing == 0 ? -16 : 16), y + 1, false) != -1)
                    {
                        setState(13, 12);
                        return;
                    }
                    if(canMove(4, 0))
                    {
                        setState(1, 0);
                        return;
                    }
                }
                // No return follows this block, so the parry and attack checks below still run on
                // the same tick and may override the state set here. From 5 to 12 pixels state 13
                // is tried first; at 4 or fewer state 1 is tried first.
                if(distanceToPlayer < 13)
                {
                    if(distanceToPlayer > 4)
                    {
                        if(canMove(-4, 0))
                        {
                            setState(13, 12);
                        }
                        else if(canMove(8, 0))
                        {
                            setState(1, 0);
                        }
                    }
                    else
                    {
                        if(canMove(4, 0))
                        {
                            setState(1, 0);
                        }
                        else
                        {
                            setState(13, 12);
                        }
                    }
                }

                // A parry is only tried after parryCooldown since the last one and 6 or more
                // frames after the last attack start; the time updates even when the player is out
                // of reach.
                if(player.state == 20 && currentTime - lastParryTime > parryCooldown)
                {
                    // Under 11 pixels this return also skips the attack check for the tick.
                    if(distanceToPlayer < 11)
                    {
                        return;
                    }
                    faceTowardsPlayer(true);
                    // With attackStartFrame at 100, the first parry can start at frameCount 107;
                    // parry state 8 also needs the player within 24 pixels on the facing side.
                    if(frameCount > attackStartFrame + 6)
                    {
                        if(facing == 0 && player.x < x + 24 || facing != 0 && player.x > x - 24)
                        {
                            setState(8, -1);
                        }
                        lastParryTime = currentTime;
                    }
                    // Returning here means a striking player is never attacked on a tick where the
                    // parry cooldown has passed.
                    return;
                }
                // Attacks need both attackCooldown since the last attack of its own and
                // parryToAttackCooldown since the last parry, and never while the player parries.
                if(player.state != 21 && currentTime - lastAttackTime > attackCooldown &&
                    currentTime - lastParryTime > parryToAttackCooldown)
                {
                    // Under 10 pixels no attack is started.
                    if(distanceToPlayer < 10)
                    {
                        return;
                    }
                    faceTowardsPlayer(true);
                    if(frameCount > attackStartFrame + 6)
                    {
                        setState(6, 7);
                        // Unlike lastParryTime, lastAttackTime moves only when an attack really
                        // starts.
                        lastAttackTime = currentTime;
                    }
                }
                break;

            case 5:
                if(!isAnimationDone())
                {
                    return;
                }
                setState(4, 5);
                break;

            case 6:
                // Damage lands on animation frame 6 with a 24-pixel reach. takeHit leaves the
                // player in state 23 or 11, and both are excluded here, so later ticks of frame 6
                // do not hit again.
                if(frameIndex == 6 && player.state != 23 && player.state != 11 && player.state != 22)
                {
                    if(facing != 0)
                    {
                        if(player.x > x - 24)
                        {
                            player.takeHit();
                        }
                    }
                    else if(player.x < x + 24)
                    {
                        player.takeHit();
                    }
                }
                if(!isAnimationDone())
                {
                    return;
                }
                setState(4, 5);
                break;

            case 7:
                // After a parry (prevState 8) the enemy calls move(-1, 0) on each tick it is
                // within 20 pixels of the player, until the animation ends.
                if(prevState == 8)
                {
                    if(facing == 0)
                    {
                        if(x < player.x + 20)
                        {
                            move(-1, 0);
                        }
                    }
                    else if(x > player.x - 20)
                    {
                        move(-1, 0);
                    }
                }
                if(!isAnimationDone())
                {
                    return;
                }
                setState(4, 5);
                break;

            case 8:
                // Holds the parry while the player's strike lasts. Once the strike passes frame 3,
                // the enemy counters into state 7 with setState's sound, and triggerFlinch pushes
                // the player into its parry state.
                if(player.state != 20)
                {
                    setState(4, 5);
                    return;
                }
                if(player.frameIndex > 3)
                {
                    setState(7, 8);
                    player.triggerFlinch();
                }
                break;

            case 9:
                if(!isAnimationDone())
                {
                    return;
                }
                setState(4, 5);
                break;

            // Death: the enemy keeps mirroring the player's facing and is removed when the
            // animation ends.
            case 10:
                facing = player.facing;
                if(!isAnimationDone())
                {
                    return;
                }
                removed = true;
                break;

            case 12:
                if(!isAnimationDone())
                {
                    return;
                }
                // After the animation the body drops 4 pixels per tick until it is more than 78
                // pixels below scrollY. For example, 76 becomes 80, and the next tick removes it.
                if(y - canvas.level.scrollY <= 78)
                {
                    y += 4;
                }
                else
                {
                    removed = true;
                }
                break;

            case 13:
                if(!isAnimationDone())
                {
                    return;
                }
                setState(4, 5);
                break;
        }
        frameCount++;
    }

    /**
     * Adds side effects before Sprite's setState: state 0 turns back on the gravity and collision
     * that onHit turned off, and state 7 plays sound 13.
     */
    final void setState(int newState, int next)
    {
        switch(newState)
        {
            case 0:
                enableGravity();
                enableCollision();
                break;

            case 7:
                canvas.playSound(13);
                break;
        }
        super.setState(newState, next);
    }

    /**
     * Tests a strict 40-pixel horizontal and 3-pixel vertical window. It claims player.target on
     * success and releases it on failure only if this enemy holds it, so with several enemies the
     * one that last saw the player holds it.
     */
    private final boolean canSeePlayer()
    {
        if(player.x < x + 40 && player.x > x - 40 && player.y < y + 3 && player.y > y - 3)
        {
            player.target = this;
            return true;
        }
        if(player.target == this)
        {
            player.target = null;
        }
        return false;
    }

    /**
     * The 25-pixel horizontal reach is inclusive and the 3-pixel vertical band is strict; unlike
     * canSeePlayer it has no side effect.
     */
    private final boolean inAttackRange()
    {
        if(player.x <= x + 25 && player.x >= x - 25 && player.y < y + 3 && player.y > y - 3)
        {
            return true;
        }
        return false;
    }

    /**
     * Turns only while the player is seen, and with act true at any distance. A player at exactly
     * the enemy's x makes it face direction 0.
     */
    private final void faceTowardsPlayer(boolean act)
    {
        if(!canSeePlayer())
        {
            return;
        }
        if(!act && distanceToPlayer <= 14)
        {
            return;
        }

        if(facing == 0)
        {
            if(player.x < x)
            {
                facing = DirectGraphics.FLIP_HORIZONTAL;
            }
        }
        else if(player.x >= x)
        {
            facing = 0;
        }
    }

    /**
     * setState(0, 5) restores gravity and collision, and layer 0 undoes the layer 1 that onHit
     * gives a falling body.
     */
    final void reset()
    {
        setState(0, 5);
        x = spawnX;
        y = spawnY;
        facing = startDirection;
        health = startHealth;
        removed = false;
        livesDisplay = 0;
        layer = 0;
    }

    final void loseLife()
    {
        // Hits during a hit reaction or either death sequence are ignored, so one strike frame of
        // the player cannot take more than one health.
        if(state == 9 || state == 10 || state == 12)
        {
            return;
        }
        --health;
        if(health <= 0)
        {
            // The last health assigns state 9 directly, so onHit takes its fall branch. Health 2
            // goes to 1 with a hit reaction, while health 1 goes to 0 and the body falls.
            state = 9;
            onHit();
        }
        else
        {
            setState(9, 9);
            canvas.playSound(12);
            frameTimer = -1;
        }
    }

    /**
     * Plays sound 11, sets health to 0 and drops gravity and collision. It picks the death (10) or
     * fall (12) sequence by whether state is 9, and releases player.target and canvas.activeEnemy
     * so the health bar is no longer tracked.
     */
    final void onHit()
    {
        canvas.playSound(11);
        disableGravity();
        disableCollision();
        health = 0;
        if(state != 9)
        {
            facing = player.facing;
            setState(10, 11);
        }
        else
        {
            layer = 1;
            setState(12, 10);
        }
        // With the sword drawn, enemyDefeated makes Player.chooseAction sheathe it.
        if(player.swordDrawn)
        {
            player.enemyDefeated = true;
        }
        player.target = null;
        canvas.activeEnemy = null;
    }

    final void drawLives()
    {
        // Icon i clips a 7 by 7 box at x 87 - 8i, so icons grow leftward from the right edge; the
        // image shifts by the same step so each box shows the same part of images[1].
        for(int i = 0; i < health; i++)
        {
            canvas.graphics.setClip(87 - 8 * i, 0, 7, 7);
            canvas.graphics.drawImage(canvas.images[1], 2 - 8 * i, -73, 20);
        }
    }

    /**
     * State 9 is set first so that onHit chooses the fall sequence 12.
     */
    final void startFall()
    {
        setState(9, 9);
        onHit();
    }

    /**
     * Shows the lives only once; livesDisplay goes 0 to 1 (health bar blinking for 1000 ms) to 2 (bar
     * shown).
     */
    final void showLives()
    {
        if(livesDisplay != 0)
        {
            return;
        }
        livesDisplay = 1;
        canvas.activeEnemy = this;
        livesShownMillis = System.currentTimeMillis();
    }

    final void updateLivesDisplay()
    {
        // During the first second the bar is drawn on even canvas.frameCounter values only, which
        // makes it blink. After that livesDisplay becomes 2 and the bar is drawn on every call,
        // including the call that switches it.
        if(livesDisplay == 1)
        {
            if(System.currentTimeMillis() - livesShownMillis < 1000L)
            {
                if(canvas.frameCounter % 2 == 0)
                {
                    drawLives();
                }
            }
            else
            {
                livesDisplay = 2;
            }
        }
        if(livesDisplay == 2)
        {
            drawLives();
        }
    }

}

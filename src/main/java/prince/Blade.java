/*
 * Blade hazard sprite that neither collides nor falls. Each frame, while on screen and on frame 0
 * or 1, it tests every level actor against a small box around itself.
 */
package prince;

class Blade extends Sprite
{
	boolean bounced;

	Blade(boolean fromFile)
	{
		if (fromFile) {
			loadFromFile("blade.bin");
		} else {
			copyFrom(GameCanvas.bladeTemplate);
		}
		collidable = false;
		gravity = false;
	}

	final void update()
	{
		super.update();

		if (isOffscreen() || GameCanvas.player.state == 24) {
			return;
		}

		if (GameCanvas.player.state == 11) {
			layer = 0;
		} else if (GameCanvas.player.x > x) {
			layer = 0;
		} else {
			layer = 1;
		}

		if (frameIndex >= 2) {
			return;
		}

		Sprite[] sprites = GameCanvas.level.allActors;
		for (int k = 0; k < sprites.length; k++) {
			Sprite sprite = sprites[k];
			int spriteX = sprite.x;
			int spriteY = sprite.y;

			// The hit box spans x-7..x+1 and y-6..y+2. A player in god mode and dead actors are
			// skipped.
			if (!(GameCanvas.player.godMode && sprite == GameCanvas.player)
					&& sprite.health > 0 && spriteX > x - 8 && spriteX < x + 2
					&& spriteY > y - 7 && spriteY < y + 3) {
				// When the states match, which is always so for the player itself, the player goes
				// to state 24 and the blade to state 1, rather than calling onHit.
				if (sprite.state == GameCanvas.player.state) {
					GameCanvas.player.setState(24, 12);
					setState(1, 1);
					GameCanvas.playSound(4);
				} else {
					sprite.onHit();
				}
			}
		}
	}

	final void reset()
	{
		setState(0, 0);
		bounced = false;
		facing = 0;
	}
}

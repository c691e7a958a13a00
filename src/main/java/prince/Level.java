/*
 * Holds one level read from the "/l" resource: a tile grid plus the doors, hazards, switches,
 * enemies, items and text labels on it. loadLevel fills every array and must run before the other
 * methods. It calls isSolid through GameCanvas.level, so that field must already refer to this
 * instance. update steps the actors and the HUD label, render and renderOverlay draw layers 0 and
 * 1, and tileAt and isSolid answer collision queries.
 */
package prince;

import com.nokia.mid.ui.DirectGraphics;

class Level
{

	/**
	 * One byte per 16×24 pixel tile, stored row by row with tilesX per row; the value picks a tile
	 * in a sheet 8 tiles wide.
	 */
	byte[] tiles;
	int tilesX;
	int tilesY;
	Sprite[] columns;
	Door[] doors;
	Blade[] blades;
	Spike[] spikes;
	Grille[] grilles;
	Switch[] switches;
	Enemy[] enemies;
	Item[] items;
	int pixelWidth;
	int pixelHeight;
	int maxScrollX;
	int maxScrollY;
	int spawnX;
	int spawnY;
	int exitX;
	int exitY;
	int checkpointX;
	int checkpointY;
	/**
	 * The player at index 0, then each enemy; blades test hits against this array.
	 */
	Sprite[] allActors;
	String[] labelTexts;
	short[] labelXs;
	short[] labelYs;
	int labelCount;
	long elapsedTime;
	boolean hovering = false;
	int labelOffset;
	/**
	 * update compares this by reference, so the HUD strip is redrawn only when a different String
	 * object is chosen.
	 */
	String currentLabel;
	/**
	 * Top-left of the 96×65 view in pixels, as read by drawTiles.
	 */
	int scrollX;
	int scrollY;

	/**
	 * Advances one frame. While the second door, the exit, is in any state but 0, only the doors
	 * run and the rest of the level stays frozen.
	 */
	final void update()
	{
		for (int i = 0; i < 2; i++) {
			doors[i].update();
		}

		if (doors[1].state != 0) {
			return;
		}

		for (int i = 0; i < items.length; i++) {
			items[i].update();
		}

		// The player moves after items but before enemies and blades, so their checks see its
		// position from this frame.
		GameCanvas.player.update();
		
		for (int i = 0; i < enemies.length; i++) {
			enemies[i].update();
		}
		for (int i = 0; i < blades.length; i++) {
			blades[i].update();
		}
		for (int i = 0; i < spikes.length; i++) {
			spikes[i].update();
		}
		for (int i = 0; i < columns.length; i++) {
			columns[i].update();
		}
		for (int i = 0; i < grilles.length; i++) {
			grilles[i].update();
		}
		for (int i = 0; i < switches.length; i++) {
			switches[i].update();
		}

		// hovering is cleared each frame and set again only while the player is inside a label
		// box, or while the god mode or teleport message is shown.
		hovering = false;
		if (!GameCanvas.teleportOn && !GameCanvas.player.godMode) {
			for (int i = 0; i < labelCount; i++) {
				// The hover box reaches 25 pixels to either side and 10 above and below the label
				// point, bounds excluded.
				if (GameCanvas.player.x > labelXs[i] - 25
						&& GameCanvas.player.x < labelXs[i] + 25
						&& GameCanvas.player.y > labelYs[i] - 10
						&& GameCanvas.player.y < labelYs[i] + 10) {
					hovering = true;
					
					if (currentLabel == labelTexts[i]) {
						return;
					}
					currentLabel = labelTexts[i];
					drawLabel();
				}
			}
		} else {
			// God mode's message wins when both it and teleport are on.
			hovering = true;
			if (GameCanvas.player.godMode) {
				if (currentLabel == GameCanvas.godModeMessage) {
					return;
				}
				currentLabel = GameCanvas.godModeMessage;
				drawLabel();
			} else {
				if (currentLabel == GameCanvas.teleportMessage) {
					return;
				}
				currentLabel = GameCanvas.teleportMessage;
				drawLabel();
			}
		}
	}

	/**
	 * Draws currentLabel into the 96×13 HUD strip in 4×5 pixel glyphs. A one-line "HELLO" starts
	 * at (96 - 5*4)/2 = 38. For "AB\CDE" the first line starts at (96 - 2*4)/2 = 44 and the second
	 * at (96 - 3*4)/2 = 42, 6 pixels lower.
	 */
	private final void drawLabel()
	{
		int segStart = 0;
		int lineY = 1;
		int secondX = 0;
		
		GameCanvas.hudGraphics.setColor(0, 0, 0);
		GameCanvas.hudGraphics.setClip(0, 0, 96, 13);
		GameCanvas.hudGraphics.fillRect(0, 0, 96, 13);
		
		// A backslash splits the label into two centred lines
		int textX;
		if (currentLabel.indexOf("\\") != -1) {
			secondX = (96 - (
					currentLabel.length() - currentLabel.indexOf("\\") - 1) * 4)
					/ 2;
			textX = (96 - currentLabel.indexOf("\\") * 4) / 2;
			labelOffset = 52;
		} else {
			textX = (96 - currentLabel.length() * 4) / 2;
			labelOffset = 58;
		}

		GameCanvas.hudGraphics.setColor(255, 255, 255);
		for (int k = 0; k < currentLabel.length(); k++) {
			// Each backslash moves down 6 pixels and restarts at secondX, which only the first
			// backslash sets.
			if (currentLabel.charAt(k) == '\\') {
				lineY += 6;
				segStart = k + 1;
				textX = secondX;
			} else {
				// The glyph for character c sits at column (c - 32) * 4 of the font strip, so the
				// image is shifted left by that much under a 4×5 clip; anchor 20 is TOP|LEFT.
				GameCanvas.hudGraphics.setClip(textX + (k - segStart) * 4,
						lineY, 4, 5);
				GameCanvas.hudGraphics.drawImage(GameCanvas.fontImage, textX
						+ (k - segStart) * 4 - (currentLabel.charAt(k) - 32)
						* 4, lineY, 20);
			}
		}
	}

	/**
	 * Layer 0 pass: tiles first, then sprites in this order, each drawn over the ones before.
	 */
	final void render()
	{
		drawTiles();
		for (int i = 0; i < 2; i++) {
			doors[i].render(0);
		}
		for (int i = 0; i < columns.length; i++) {
			columns[i].render(0);
		}
		for (int i = 0; i < blades.length; i++) {
			blades[i].render(0);
		}
		for (int i = 0; i < grilles.length; i++) {
			grilles[i].render(0);
		}
		for (int i = 0; i < switches.length; i++) {
			switches[i].render(0);
		}
		for (int i = 0; i < spikes.length; i++) {
			spikes[i].render(0);
		}
		for (int i = 0; i < items.length; i++) {
			items[i].render(0);
		}
		for (int i = 0; i < enemies.length; i++) {
			enemies[i].render(0);
		}
	}

	final void renderOverlay()
	{
		for (int i = 0; i < blades.length; i++) {
			blades[i].render(1);
		}
		for (int i = 0; i < grilles.length; i++) {
			grilles[i].render(1);
		}
		for (int i = 0; i < columns.length; i++) {
			columns[i].render(1);
		}
		for (int i = 0; i < enemies.length; i++) {
			enemies[i].render(1);
		}
	}

	final void loadLevel(int levelIndex)
	{
		GameCanvas.levelData = null;
		System.gc();
		try {
			// The header is 1 byte plus a 2-byte entry per slotData element, so 10 entries make 21
			// bytes. Any exception while opening or skipping is swallowed, and the reads below go
			// on from resourceStream as it stands.
			GameCanvas.resourceStream = "a".getClass()
					.getResourceAsStream("/l");
			// Skip the header and all preceding levels
			GameCanvas.resourceStream
					.skip(1 + (2 * GameCanvas.slotData.length));
			// Each slotData entry is the byte length of one earlier level.
			for (int k = 0; k < levelIndex; k++) {
				GameCanvas.resourceStream.skip(GameCanvas.slotData[k]);
			}
		} catch (Exception e) {
		}
		tilesX = GameCanvas.readInt();
		tilesY = GameCanvas.readInt();
		tiles = new byte[tilesX * tilesY];
		GameCanvas.readBytes(tiles);
		// Tiles are 16×24 pixels and the view is 96×65, so a 10×4 grid gives 160×96 pixels and a
		// maximum scroll of 64 and 31.
		pixelWidth = tilesX * 16;
		pixelHeight = tilesY * 24;
		maxScrollX = (tilesX * 16) - 96;
		maxScrollY = (tilesY * 24) - 65;
		// A short that this loader reads and discards.
		GameCanvas.readShort();
		short columnCount = GameCanvas.readShort();
		columns = new Sprite[columnCount];
		for (int k = 0; k < columnCount; k++) {
			Sprite column = new Sprite();
			column.x = GameCanvas.readShort();
			column.y = GameCanvas.readShort();
			short spriteIndex = GameCanvas.readShort();
			// The short picks the template in columnTemplates whose data the column copies.
			column.copyFrom(GameCanvas.columnTemplates[spriteIndex]);
			column.frameIndex = GameCanvas.readInt();
			columns[k] = column;
		}
		spawnX = GameCanvas.readShort();
		spawnY = GameCanvas.readShort();
		exitX = GameCanvas.readShort();
		exitY = GameCanvas.readShort();
		checkpointX = GameCanvas.readShort();
		checkpointY = GameCanvas.readShort();
		// There are exactly two doors; only doors[1] is set to state 0 here, and its state gates
		// update.
		doors = new Door[2];
		doors[0] = new Door(false);
		doors[0].x = GameCanvas.readShort();
		doors[0].y = GameCanvas.readShort();
		doors[1] = new Door(false);
		doors[1].x = GameCanvas.readShort();
		doors[1].y = GameCanvas.readShort();
		doors[1].setState(0, 0);
		short bladeCount = GameCanvas.readShort();
		blades = new Blade[bladeCount];
		for (int k = 0; k < bladeCount; k++) {
			Blade blade = new Blade(false);
			blade.x = GameCanvas.readShort();
			blade.y = GameCanvas.readShort();
			blade.frameTimer = GameCanvas.readInt();
			blades[k] = blade;
		}
		short spikeCount = GameCanvas.readShort();
		spikes = new Spike[spikeCount];
		for (int k = 0; k < spikeCount; k++) {
			Spike spike = new Spike(false);
			spike.x = GameCanvas.readShort();
			spike.y = GameCanvas.readShort();
			spike.frameOffset = GameCanvas.readInt() * 3;
			spikes[k] = spike;
		}
		short grilleCount = GameCanvas.readShort();
		grilles = new Grille[grilleCount];
		for (int k = 0; k < grilleCount; k++) {
			Grille grille = new Grille(false);
			grille.x = GameCanvas.readShort();
			grille.y = GameCanvas.readShort();
			grille.maxCount = GameCanvas.readShort();
			grilles[k] = grille;
		}
		short switchCount = GameCanvas.readShort();
		switches = new Switch[switchCount];
		for (int k = 0; k < switchCount; k++) {
			Switch sw = new Switch(false);
			// The value is an index into grilles, so grilles must be read before switches.
			sw.grille = grilles[GameCanvas.readShort()];
			sw.x = GameCanvas.readShort();
			sw.y = GameCanvas.readShort();
			switches[k] = sw;
		}
		short enemyCount = GameCanvas.readShort();
		enemies = new Enemy[enemyCount];
		for (int k = 0; k < enemyCount; k++) {
			Enemy enemy = new Enemy(false);
			enemy.spawnX = GameCanvas.readShort();
			enemy.spawnY = GameCanvas.readShort();
			// Drop the spawn point down onto solid ground
			while (GameCanvas.level.isSolid(enemy.spawnX, enemy.spawnY + 1,
					true) == -1) {
				enemy.spawnY++;
			}
			// A stored 1 leaves the enemy unflipped; any other value flips it horizontally.
			if (GameCanvas.readInt() == 1) {
				enemy.startDirection = 0;
			} else {
				enemy.startDirection = DirectGraphics.FLIP_HORIZONTAL;
			}
			enemy.startHealth = GameCanvas.readInt();
			enemy.parryCooldown = GameCanvas.readShort();
			enemy.parryToAttackCooldown = GameCanvas.readShort();
			enemy.attackCooldown = GameCanvas.readShort();
			enemies[k] = enemy;
		}
		short itemCount = GameCanvas.readShort();
		items = new Item[itemCount];
		for (int k = 0; k < itemCount; k++) {
			Item item = new Item(false);
			item.type = GameCanvas.readInt();
			item.x = GameCanvas.readShort();
			item.y = GameCanvas.readShort();
			item.setState(0, item.type);
			items[k] = item;
		}
		labelCount = GameCanvas.readShort();
		this.labelTexts = new String[labelCount];
		labelXs = new short[labelCount];
		labelYs = new short[labelCount];
		for (int k = 0; k < labelCount; k++) {
			labelXs[k] = GameCanvas.readShort();
			labelYs[k] = GameCanvas.readShort();
			short textLen = GameCanvas.readShort();
			byte[] text = new byte[textLen];
			GameCanvas.readBytes(text);
			// Label bytes are decoded with the platform default encoding.
			this.labelTexts[k] = new String(text, 0, textLen);
		}
		short levelNameLen = GameCanvas.readShort();
		byte[] levelName = new byte[levelNameLen];
		GameCanvas.readBytes(levelName);
		GameCanvas.messageText = new String(levelName, 0, levelNameLen);
		allActors = new Sprite[enemies.length + 1];
		allActors[0] = GameCanvas.player;
		for (int k = 0; k < enemies.length; k++) {
			allActors[k + 1] = enemies[k];
		}
		GameCanvas.player.respawn();
	}

	/**
	 * Returns spikes, grilles, switches, enemies, items and blades to their starting states and
	 * clears GameCanvas level state. Doors and columns are left as they are, and the arrays stay
	 * in place.
	 */
	final void unload()
	{
		GameCanvas.clearLevelState();
		GameCanvas.levelCache = null;
		
		for (int i = 0; i < spikes.length; i++) {
			spikes[i].reset();
		}
		for (int i = 0; i < grilles.length; i++) {
			grilles[i].close();
		}
		for (int i = 0; i < switches.length; i++) {
			switches[i].release();
		}
		for (int i = 0; i < enemies.length; i++) {
			enemies[i].reset();
		}
		for (int i = 0; i < items.length; i++) {
			items[i].reset();
		}
		for (int i = 0; i < blades.length; i++) {
			blades[i].reset();
		}

		GameCanvas.loadProgress = 0;
	}

	/**
	 * Returns the cell type at 8-pixel cell coordinates, each tile being 2 cells wide and 3 tall;
	 * off the grid, and in cell column 0, it gives 3. At x=5, y=4 with tilesX 10 the tile index is
	 * 2 + 1*10 = 12; a byte of 9 there gives col 3 and row 4, so cellTypes[67].
	 */
	final int tileAt(int x, int y) {
		if (x >= 1 && x < tilesX * 2 && y >= 0 && y < tilesY * 3) {
			byte tile = tiles[(x / 2) + (y / 3) * tilesX];
			// A tile byte picks one of 8 tiles per row in the tile sheet. cellTypes has 16 cell
			// columns per sheet row.
			int col = (tile % 8) * 2 + x % 2;
			int row = (tile / 8) * 3 + y % 3;
			return GameCanvas.cellTypes[col + row * 16];
		}
		return 3;
	}

	/**
	 * Returns 3 off the grid, -1 where the cell type or the pixel's mask bit says empty, and the
	 * cell type otherwise.
	 */
	final int isSolid(int x, int y, boolean strict) {
		int tileValue = tileAt(x >> 3, y >> 3);
		int px = x;
		int py = y;
		if (tileValue == 3) {
			return 3;
		}

		if (tileValue == -1) {
			return -1;
		}

		byte tile = 
			this.tiles[x / 16 + y / 24 * this.tilesX];

		// The mask has 16 bytes, so 128 bits, per pixel row: 8 tiles of 16 pixels across the
		// sheet. For tile 9 and pixel x=20, bitX = 1*16 + 4 = 20, found in byte 2 of its row at
		// bit 4.
		int bitX = tile % 8 * 16 + x % 16;
		int bitY = tile / 8 * 24 + y % 24;

		// Per-pixel collision mask lookup
		if ((GameCanvas.solidMask[bitX / 8 + bitY * 16] & 1 << bitX % 8) == 0) {
			return -1; 
		}

		return tileValue;
	}

	/**
	 * Starts at the tile row and column under the scroll point, offset by the part-tile remainder,
	 * and stops past the view edge or the grid edge.
	 */
	private final void drawTiles() {
		int offY = -(this.scrollY % 24);

		for (int row = this.scrollY / 24; row < this.tilesY && offY <= 65; row++, offY += 24) {
			int offX = -(this.scrollX & 0xF);
			for (int col = this.scrollX >> 4; col < this.tilesX && offX <= 96; col++, offX += 16) {
				byte tile = this.tiles[col + row * this.tilesX];
				int srcCol = tile % 8;
				int srcRow = tile / 8;

				GameCanvas.graphics.setClip(offX, offY, 16, 24);
				// Clips to one 16×24 cell and shifts the tile sheet so that tile (srcCol, srcRow)
				// lands in it.
				GameCanvas.graphics.drawImage(GameCanvas.images[0], offX - srcCol * 16, offY - srcRow * 24, 20);
			} 
		} 
	}
}

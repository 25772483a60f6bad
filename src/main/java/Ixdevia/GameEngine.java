/*
 * Holds the world state: the tile map and script words read from /stage.txt, the Vector of Tank
 * things with the player among them, the rule tables indexed by variant, and the saved game in a
 * RecordStore. Each tick advances the clocks, reloads the stage when mode is 9, and ticks every
 * thing, passing the key only to the player. Positions are map pixels, and view[6]/[7] shift them
 * to screen pixels. Saves hold stage, round and the player's state. newGame reads them back before
 * loadStage, then puts the saved life back over the freshly placed player.
 */
package Ixdevia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

//World: map, things, rules
public class GameEngine
{
	// By hull (variant/7; the armour slot 7 is the crate's), then by weapon (variant%7).
	static short[] hullLife = { 20, 30, 40, 50, 60 };
	static short[] armourTable = { 2, 2, 3, 3, 4, 0, 0, 2 };
	static short[] variantLife = { 0, 3, 6, 9, 12, 15, 18 };
	static short[] attackTable = { 12, 14, 16, 18, 20, 22, 26 };
	static short[] reloadTime = { 6, 8, 10, 12, 14, 16, 18 };
	static final String SAVE = "Ixdevia";

	/**
	 * The canvas, kept for its animation tables and drawing helpers.
	 */
	GameCanvas toolkit;
	HudPanel player;
	Vector entities = new Vector();
	int stage, round, enemiesLeft, killCount, mode;
	boolean gameOver;
	int hudFlags;
	/**
	 * [0] counts every tick, even after a loss. [3] counts only ticks of play and is the clock for
	 * lastFire.
	 */
	int[] counters = new int[4];
	// [2] shift of a wall's kind bits, [10]/[11] tile width and height
	int[] config = { 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 16, 16 };
	// bit 0 marks a wall; the number of wall kinds
	int[] tileMasks = { 1, 16 };
	/**
	 * Rows may differ in length. A value above zero is a wall with bit 0 set and its kind in the
	 * bits above config[2]. The tests show a broken wall goes negative, and damage is kept from
	 * bit 24 up.
	 */
	int[][] tiles;
	/**
	 * [2]..[5] are the first and last visible column and row, inclusive. [6]/[7] are added to map
	 * pixels to get screen pixels.
	 */
	short[] view = new short[8];
	/**
	 * {x, y, width, height} of the play area; the bottom 27 pixels are left for the HUD.
	 */
	short[] screenRect;
	byte[][] spriteIds = new byte[2][50];
	byte[][] imageIndex = new byte[1][23];
	int[][] scripts = new int[2][];
	int[][] scriptData;
	private Random rnd = new Random();

	public GameEngine(GameCanvas canvas)
	{
		toolkit = canvas;
		screenRect = new short[] { 0, 0, GameCanvas.screenWidth, (short) (GameCanvas.screenHeight - 27) };
		// tanks by hull, hull items, weapon items, then the wreck, the repair and the crate
		for (int v = 0; v < 50; v++)
			spriteIds[1][v] = (byte) (v < 35 ? v / 7 : v < 40 ? 6 : v < 47 ? 7 : v - 39);
		for (int i = 0; i < 8; i++)
			imageIndex[0][15 + i] = (byte) i;
		newGame();
	}

	// Starts at stage 0, or where the saved game stopped, with its tank.
	void newGame()
	{
		stage = round = 0;
		player = new HudPanel(this, 10);
		player.reset();
		// -1 means no saved game was read.
		int life = -1;
		try
		{
			RecordStore store = RecordStore.openRecordStore(SAVE, false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			// getRecord has already copied the bytes, so the store can close before the fields are
			// parsed.
			store.closeRecordStore();
			stage = in.readInt();
			round = in.readInt();
			player.readState(in);
			life = player.stats[3];
		}
		catch (Exception e)
		{
		}
		// This places the player again, so the life read from the save is restored after it.
		loadStage();
		if (life >= 0)
		{
			player.stats[3] = (short) life;
			// lastFire was counted in the saved session's ticks
			player.lastFire = -1;
		}
		gameOver = false;
	}

	void loadStage()
	{
		entities.removeAllElements();
		Vector rows = new Vector(), words = new Vector();
		String text = "";
		try
		{
			// A missing resource leaves the text empty.
			InputStream in = getClass().getResourceAsStream("/stage.txt");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int b = in.read(); b >= 0; b = in.read())
				bytes.write(b);
			in.close();
			text = new String(bytes.toByteArray());
		}
		catch (Exception e)
		{
		}
		// ';' comment, '=' a word of script 1, else a map row
		for (int start = 0; start < text.length();)
		{
			int end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();
			String line = text.substring(start, end).trim();
			start = end + 1;
			if (line.startsWith("="))
				words.addElement(line.substring(1).trim());
			else if (line.length() > 0 && !line.startsWith(";"))
				rows.addElement(line);
		}
		scripts[1] = new int[words.size()];
		for (int i = 0; i < scripts[1].length; i++)
			scripts[1][i] = Integer.parseInt((String) words.elementAt(i), 16);
		scriptData = new int[][] { { 0 }, { 0 } };
		tiles = new int[rows.size()][];
		enemiesLeft = 0;
		for (int row = 0; row < tiles.length; row++)
		{
			String line = (String) rows.elementAt(row);
			tiles[row] = new int[line.length()];
			for (int col = 0; col < line.length(); col++)
			{
				char c = line.charAt(col);
				// 'a'-'o' walls of kind 0-14, 'P' the player, 'E' an enemy, else ground
				if (c >= 'a' && c <= 'o')
					tiles[row][col] = tileMasks[0] | (c - 'a') << config[2];
				else if (c == 'P')
					place(player, col, row, 0);
				else if (c == 'E')
				{
					// random(28) gives variants 0-27, so an enemy has hull 0-3 and any weapon.
					place(new Tank(this, 0, 0, random(28), false), col, row, 1);
					enemiesLeft++;
				}
			}
		}
		// killCount keeps the stage's starting enemy count, while enemiesLeft goes down with each
		// kill.
		killCount = enemiesLeft;
		scrollTo(player.stats[0], player.stats[1], false, false);
	}

	void place(Tank t, int col, int row, int script)
	{
		// Reapplies the thing's own variant from props[13] before it is put at the tile, with
		// script index `script`.
		t.setVariant(t.props[13]);
		t.init(col, row, null, 0, script, null, true, false);
		t.setState(4, 0);
		entities.addElement(t);
	}

	void tick(int key)
	{
		counters[0]++;
		// A mode of 9 reloads the stage at the start of the next tick, so the tick that set it
		// finishes on the old map.
		if (mode == 9)
		{
			mode = 0;
			loadStage();
		}
		if (gameOver)
			return;
		counters[3]++;
		// the reload bar fills as play goes on
		hudFlags |= 32;
		// A copy is iterated, so shots added or things removed during this tick do not upset the
		// loop. New shots first move on the next tick.
		Tank[] all = new Tank[entities.size()];
		entities.copyInto(all);
		for (int i = 0; i < all.length; i++)
		{
			all[i].isCovered(screenRect);
			all[i].tick(-1, all[i] == player ? key : 0);
		}
	}

	void setMode(int m, boolean now)
	{
		mode = m;
	}

	// 1: a lost game, the saved one is dropped; 2: saved at the stage reached
	void setResult(int r)
	{
		try
		{
			// The old save is always removed first, so at most one record exists, and a new
			// store's first record gets id 1, which is the id newGame reads.
			RecordStore.deleteRecordStore(SAVE);
		}
		catch (Exception e)
		{
		}
		if (r != 2)
			return;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(stage);
			out.writeInt(round);
			player.writeState(out);
			RecordStore store = RecordStore.openRecordStore(SAVE, true);
			store.addRecord(bytes.toByteArray(), 0, bytes.size());
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	int random(int n)
	{
		return n <= 0 ? 0 : rnd.nextInt(n);
	}

	short[] mapCoords(int x, int y, short[] out, boolean toTile)
	{
		if (out == null)
			out = new short[2];
		// For example, with tiles of 16, x = 200 gives column 12; with view[6] = -80 it gives
		// screen x 120.
		out[0] = (short) (toTile ? x / config[10] : x + view[6]);
		out[1] = (short) (toTile ? y / config[11] : y + view[7]);
		return out;
	}

	void tileToPixel(int col, int row, short[] dest)
	{
		// The centre of the tile: column 11 gives 11 * 16 + 8 = 184.
		dest[0] = (short) (col * config[10] + config[10] / 2);
		dest[1] = (short) (row * config[11] + config[11] / 2);
	}

	// dir 0 is +y, 1 +x, 2 -y, 3 -x
	short[] step(int x, int y, int length, int dir)
	{
		return new short[] { (short) (x + (dir == 1 ? length : dir == 3 ? -length : 0)),
				(short) (y + (dir == 0 ? length : dir == 2 ? -length : 0)) };
	}

	// self when the box leaves the map or meets a wall (its tile in self.props[14]/[15]), else the
	// first other thing it meets, else null
	Tank findTankAt(int x, int y, int w, int h, Tank self, boolean b1, boolean b2)
	{
		self.props[14] = self.props[15] = -1;
		// w and h are half-sizes around the centre (x, y), so a box touching the map's edge from
		// inside still fits.
		if (x - w < 0 || y - h < 0 || x + w > tiles[0].length * config[10] || y + h > tiles.length * config[11])
			return self;
		// The "- 1" keeps a box whose edge lies on a tile line out of the next tile. For y = 264
		// and h = 7, only row 16 (257..270) is scanned. The first wall found, row by row, is
		// reported.
		for (int row = (y - h) / config[11]; row <= (y + h - 1) / config[11]; row++)
			for (int col = (x - w) / config[10]; col <= (x + w - 1) / config[10]; col++)
				if (tiles[row][col] > 0)
				{
					self.props[14] = (byte) col;
					self.props[15] = (byte) row;
					return self;
				}
		// Things are tested against the box in screen coordinates, so it is shifted by the view
		// offset first.
		short[] c = mapCoords(x, y, null, false);
		short[] box = { (short) (c[0] - w), (short) (c[1] - h), (short) (c[0] + w), (short) (c[1] + h) };
		for (int i = 0; i < entities.size(); i++)
		{
			Tank t = (Tank) entities.elementAt(i);
			if (t != self && t.hitTest(box, 0, 0))
				return t;
		}
		return null;
	}

	// Centres the view on map pixel (x, y), kept inside the map.
	void scrollTo(int x, int y, boolean b1, boolean b2)
	{
		int w = screenRect[2], h = screenRect[3];
		// Clamped so the view never shows past the map. On a 480-pixel-wide map with a 240-pixel
		// view, x = 100 gives left 0 rather than -20.
		int left = Math.max(0, Math.min(x - w / 2, tiles[0].length * config[10] - w));
		int top = Math.max(0, Math.min(y - h / 2, tiles.length * config[11] - h));
		view[2] = (short) (left / config[10]);
		view[3] = (short) (top / config[11]);
		// Capped at the last column and row when the map is smaller than the screen.
		view[4] = (short) Math.min(tiles[0].length - 1, (left + w - 1) / config[10]);
		view[5] = (short) Math.min(tiles.length - 1, (top + h - 1) / config[11]);
		view[6] = (short) -left;
		view[7] = (short) -top;
		// Makes the next paint redraw the map.
		hudFlags |= 2;
	}

	void fire(Tank shooter)
	{
		Tank shot = new Tank(this, 0, 0, shooter.props[13], false);
		// animation set 5 is the shot's; it starts just ahead of the shooter's box, whose picking
		// height lies along its direction
		short[] at = step(shooter.stats[0], shooter.stats[1], (shooter.flags >> 24 & 0xff) + (toolkit.animFlags[5] >> 24 & 0xff) + 1, shooter.props[9]);
		shot.init(at[0], at[1], toolkit.animations[5], toolkit.animFlags[5], 0, null, false, false);
		// The shot carries its shooter's props[5].
		shot.props[5] = shooter.props[5];
		shot.setState(shooter.props[9], 1);
		entities.addElement(shot);
		// Counts play ticks only, so time spent after a loss does not count towards reloading.
		shooter.lastFire = counters[3];
	}

	int scriptParam(int value, int script, int slot, boolean write)
	{
		// Called with write false, this only reads the slot.
		if (write)
			scriptData[script][slot] = value;
		return scriptData[script][slot];
	}

	// A word is message << 24 | when << 16 | op << 8 | arg; it runs on its message when 'when' is
	// 0xff, equals own (below 0x80) or equals shared + 0x80.
	boolean runScript(int[] script, int message, int own, int shared, int[] data, Tank self)
	{
		boolean ran = false;
		for (int i = 0; i < script.length; i++)
		{
			// The message is taken with >>> 24, so a word with its top bit set is compared as
			// 0x80-0xff and not as a negative number.
			int when = script[i] >> 16 & 0xff, arg = script[i] & 0xff;
			if (script[i] >>> 24 != message || when != 0xff && when != (when < 0x80 ? own : shared + 0x80))
				continue;
			// Op 0 keeps the direction and sets the state to arg, 1 sets stats[2], 2 writes
			// data[0], and 3 writes slot 0 of script data 0. Every matching word runs, not only
			// the first.
			switch (script[i] >> 8 & 0xff)
			{
				case 0:
					self.setState(self.props[9], arg);
					break;
				case 1:
					self.stats[2] = (short) arg;
					break;
				case 2:
					data[0] = arg;
					break;
				case 3:
					scriptParam(arg, 0, 0, true);
					break;
			}
			// A matching word counts as run even when its op is not one of these.
			ran = true;
		}
		return ran;
	}
}

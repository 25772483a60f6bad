/*
 * Models one map entity of a numbered type as packed data: stats holds the pixel position and
 * life, props holds the tile position, animation, direction, state and timers, and flags packs
 * frame delay, type, step length and picking size. Calling tick with a negative message advances
 * the animation and runs the state machine (idle, moving, firing, destroyed); a non-negative
 * message runs the entity's script instead. Movement, collision and damage go through the shared
 * GameEngine world: interact applies hits to tanks or tiles, die switches to the destroyed
 * variant, and setVariant reloads frames and flags from the toolkit. Many changes set bits in
 * world.hudFlags.
 */
package Ixdevia;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class Tank
{
	protected short[] stats; /* 00:		x (pixels)
								01:		y
								02:		effect (timer)
								03:		life (current)
								04:		life (maximum)*/
	protected byte[] props;/* 00/01:	tile (current)
							02/03:	tile (original)
							05:		level
							06:		frame index
							07:		animation (-1: hidden)
							08:		script index
							09:		direction (0-3)
							10:		state: 0=normal, 1=moving, 3=firing, 5=destroyed
							11:		delay before choosing a new direction
							12:		invulnerability timer (down to 0)
							13:		variant, 14/15: hit tile (-1: none) */
	protected int flags;	/* 00-03:	frame delay
								04-09:	type
								10-15:	step length
								16-23:	picking width
								24-31:	picking height */
	protected boolean inView;
	/**
	 * Marks the player's tank: its maximum life is doubled, its reload wait is half an enemy's,
	 * the view scrolls with it and it can walk onto and collect some entity types.
	 */
	protected boolean isPlayer;
	protected GameEngine world;
	/**
	 * Animation rows indexed by props[7], each listing frame ids. When null, hit and view tests
	 * fall back to tile-sized bounds and setState keeps props[7] at -1.
	 */
	protected int[][] frames;
	/**
	 * Compared with world.counters[3] in setState to gate firing; starts at -1 and is saved and
	 * restored with the state.
	 */
	protected int lastFire;
	final static byte KIND_LONG = 0, KIND_BYTE = 1, KIND_INT = 3, KIND_SHORT = 5, KIND_CHAR = 7;
	/**
	 * Fallback script that tick runs when props[8] is 0 or below.
	 */
	static int[] keys = {273678753, 689963808, -1991245422};

	/**
	 * Falls back to 5 stats and 16 props when a count is zero or negative, so the documented
	 * indices exist; the animation starts hidden.
	 */
	public Tank(GameEngine w, int stats_, int props_, int variant, boolean isP)
	{
		isPlayer = false;
		lastFire = -1;

		world = w;
		stats = new short[stats_ > 0 ? stats_ : 5];
		props = new byte[props_ > 0 ? props_ : 16];
		props[7] = -1;
		props[13] = (byte)variant;

		isPlayer = isP;
	}

	/**
	 * Only types 1 and 8 have life. Maximum life takes the hull entry at variant/len plus the
	 * variant entry at variant%len, then scales it by (20 + level)/20. Example: 40 + 20 at level
	 * 10 gives 60*30/20 = 90, or 180 for the player. With update set and not for the player, the
	 * level is first rerolled from the stage, the round and the player's level, then multiplied by
	 * round + 1 and capped at 100.
	 */
	void updateStats(int variant, boolean forPlayer, boolean update)
	{
		if (getType() != 1 && getType() != 8) return;
		if (update && !forPlayer)
		{
			props[5] = (byte)(world.stage + 1 + world.random(world.stage + 2) + world.player.props[5]/4 + world.random(world.player.props[5]/2));
			props[5] = (byte)(props[5]*(world.round + 1) < 100 ? props[5]*(world.round + 1) : 100);			
		}
		short oldMax = stats[4];
		stats[4] = (short)((GameEngine.hullLife[variant/GameEngine.variantLife.length] + GameEngine.variantLife[variant%GameEngine.variantLife.length])*(20 + props[5])/20);
		if (forPlayer) stats[4] *= 2;
		// A full update refills life; otherwise current life keeps its ratio to the new maximum.
		// Example: 45 of 90 becomes 90 of 180.
		if (update) stats[3] = stats[4];
		else stats[3] = (short)(stats[3]*stats[4]/oldMax);
		world.hudFlags |= 0x78;
	}

	/**
	 * Treats hidden and destroyed (state 5) entities as stopped; with freeze, a raw type above 7
	 * counts as stopped too.
	 */
	boolean isStopped(boolean freeze)
	{
		if (props[7] < 0) return true;
		if (props[10] == 0x05) return true;
		if (freeze && ((flags >> 4) &0x3f) > 7) return true;
		return false;
	}

	boolean hitTest(short[] rect, int dx, int dy)
	{
		// Directions 1 and 3 swap the picking width and height. Frameless entities use half a tile
		// plus 2 in each axis, while stopped animated ones never register a hit.
		int xExt = (flags >> 16) &0xff, yExt = (flags >> 24) &0xff;
		if ((int)props[9]%2 == 1)
		{
			int yExt_ = yExt; yExt = xExt; xExt = yExt_;
		}
		if (frames == null)
		{
			xExt = (world.config[10]>>1) + 2; yExt = (world.config[11]>>1) + 2;
		}
		else if (isStopped(false)) return false;
		short[] pos = world.mapCoords((int)stats[0], (int)stats[1], null, false);
		return GameCanvas.intersects(rect, new short[]{
				(short)(pos[0] - xExt),
				(short)(pos[1] - yExt),
				(short)(pos[0] + xExt),
				(short)(pos[1] + yExt)
			});
	}

	void setState(int direction, int state)
	{
		// Ignores a fire request until the reload time has passed since lastFire. That time is
		// reloadTime for variant%7, times 100/(100 + level), doubled for non-players. Example: 30
		// at level 50 gives 30*100/150 = 20, or 40 for an enemy.
		if (state == 3 && lastFire > world.counters[3] - GameEngine.reloadTime[props[13]%7]*100/(100 + props[5])*(isPlayer ? 1 : 2)) return;
		if (direction > 3) direction = world.random(4);
		props[9] = (byte)direction;
		props[10] = (byte)state;

		if (frames == null)
			props[7] = -1;
		else
		{
			// Restarts the animation. A type 1 entity uses its direction plus 0, 4, 8 or 12 for
			// states 0, 1, 3 and 7, so any other state leaves the row unchanged. Types 2 to 5 use
			// the direction, and types 6 and 7 use row 0.
			props[6] = 0;
			switch (getType())
			{
				case 1:
					switch (state)
					{
						case 0: props[7] = (byte)direction; break;
						case 1: props[7] = (byte)(direction + 4); break;
						case 3: props[7] = (byte)(direction + 8); break;
						case 7: props[7] = (byte)(direction + 12); break;
					}
					break;
				case 2:
				case 3:
				case 4:
				case 5:
					props[7] = (byte)direction;
					break;
				case 6:
				case 7:
					props[7] = 0;
					break;
			}
		}
	}

	/**
	 * A positive aMin becomes the level directly. Otherwise the level starts at baseLevel; a
	 * nonzero aDice adds random(5) - 1, and a positive aDice adds its own value as well.
	 */
	void setLevel(int aMin, int aDice, int baseLevel)
	{
		props[5] = (byte)aMin;
		if ((int)props[5] <= 0)
		{
			props[5] = (byte)baseLevel;
			if (aDice != 0) props[5] += world.random(5) - 1;
			if (aDice > 0) props[5] += aDice;
		}
	}

	void init(int x, int y, int[][] frames_, int flagWord, int script, byte[] propArray, boolean onTile, boolean framesOnly)
	{
		if (frames_ != null)
		{
			flags = flagWord;
			frames = frames_;
			props[11] = 2;
		}
		// framesOnly swaps just the animation and flags, leaving position, script and stats alone.
		if (framesOnly) return;
		// With onTile the first two arguments are tile coordinates, otherwise pixels; both
		// sets are filled either way.
		if (onTile)
		{
			props[0] = props[2] = (byte)x; props[1] = props[3] = (byte)y;
			world.tileToPixel(props[2], props[3], stats);
		}
		else
		{
			stats[0] = (short)x; stats[1] = (short)y;
			short[] tile = world.mapCoords(x, y, null, true);
			props[0] = props[2] = (byte)tile[0]; props[1] = props[3] = (byte)tile[1];
		}

		// Resets visibility, attaches the script, hides the animation and clears the effect timer.
		// It then sets life to full, which rerolls an enemy tank's level.
		inView = false;
		props[8] = (byte)script;
		props[7] = -1;
		stats[2] = 0;
		updateStats(props[13], isPlayer, true);
	}

	/**
	 * Dimensions 0 and 1 both return the pixel y. Higher dimensions return a value that rises with
	 * the tile row and falls with the tile column. Example: tile (3, 2) with config[10] and
	 * config[11] at 24 gives 2*24*100 + 100 - 3*24 = 4828. Variant 28 derives it from its mapped
	 * pixel point instead.
	 */
	int getScreenCoord(int dimension)
	{
		short[] point = world.mapCoords((int)stats[0], (int)stats[1], null, false);
		if (props[13] == 28)
			return dimension < 2 ? (int)stats[1] : (int)(((point[1] - 12)*100 + 100) - (point[0] + 12));
		else
			return dimension < 2 ? stats[1] : (props[1]*world.config[11]*100 + 100) - props[0]*world.config[10];
	}

	boolean isCovered(short[] rect)
	{
		// Frameless entities are visible when their tile lies inside view[2..5] widened by one
		// tile. Animated ones are visible when the bounds of the current frame, offset by
		// view[6..7], meet rect; the frame index is clamped to the last frame of its row.
		boolean visible = props[7] >= 0 || frames == null;
		if (visible)
		{
			if (frames == null)
				visible = props[0] >= world.view[2] - 1 && props[0] < world.view[4] + 1 && props[1] >= world.view[3] - 1 && props[1] < world.view[5] + 1;
			else
			{
				short[] pos = new short[]{0, 0, 0, 0};
				int xPos = (int)stats[0] + world.view[6], yPos = (int)stats[1] + world.view[7];
				int[] frame = frames[(int)props[7]];
				int frameCur = (int)props[6]; if (frameCur > frame.length - 1) frameCur = frame.length - 1;
				world.toolkit.frameBounds(xPos, yPos, frame[frameCur], pos, -1);
				visible = GameCanvas.intersects(rect, pos);
			}
		}
		// On a visibility change, an entity whose animation row is above 0 is sent message 5 on
		// entering and 12 on leaving, which runs its script.
		if (inView != visible)
		{
			if ((int)props[7] > 0) tick(visible ? 0x05 : 0x0c, 0);
			world.hudFlags |= 0x04;
			inView = visible;
		}
		return visible;
	}

	/**
	 * Returns the last animation row, or null when the entity has no frames.
	 */
	int[] getLastFrame()
	{
		if (frames == null) return null;
		return frames[frames.length - 1];
	}

	void paint(Graphics g, short[] screen)
	{
		// While the invulnerability timer runs, it skips one draw in four, when the timer mod 4 is
		// 3.
		if (props[12]%4 > 2) return;
		if (props[7] < 0) return;
		int xPos = (int)stats[0] + world.view[6];
		int yPos = (int)stats[1] + world.view[7];
		world.toolkit.drawFrame(g, frames[(int)props[7]], xPos, yPos, (int)props[6] > frames[props[7]].length-1 ? frames[props[7]].length-1 : (int)props[6], -1, screen);
		// A non-player tank gets a red 2-pixel bar that is 20 pixels at full life and scales with
		// current over maximum life. Example: 45 of 90 draws 10 pixels.
		if (getType() == 1 && stats[4] > 0)
		{
			g.setColor(0xff0000);
			if (!isPlayer) g.fillRect(xPos - 12, yPos - 12, stats[3]*20/stats[4], 2);
		}
	}

	/**
	 * Hook that tick calls for states below 3, passing whether a frame advanced; empty here.
	 */
	void update(int keyCode, boolean frameAdvanced)
	{
	}

	/**
	 * Drops the entity from world.entities and sets the two lowest hudFlags bits.
	 */
	void removeSelf()
	{
		world.entities.removeElement(this);
		world.hudFlags |= 0x03;
	}

	/**
	 * Must read in exactly the order writeState writes: the stats array, the raw props bytes, the
	 * player flag and lastFire. props must already have the length it had when written.
	 */
	void readState(DataInputStream dIn) throws Exception
	{
		stats = (short[])world.toolkit.readArray(dIn, 0, 2);
		dIn.read(props);
		isPlayer = dIn.readBoolean();
		lastFire = dIn.readInt();
	}

	void writeState(DataOutputStream dOut) throws Exception
	{
		world.toolkit.writeArray(dOut, stats, 2);
		dOut.write(props);
		dOut.writeBoolean(isPlayer);
		dOut.writeInt(lastFire);
	}

	/**
	 * Projects the target ten times farther along the line from this entity and takes its tile
	 * offset from the current tile. Directions then fill in ranked order: toward the target on the
	 * dominant axis, toward it on the other axis, away on the other axis, and away on the dominant
	 * axis. Direction 0 is +y, 1 is +x, 2 is -y and 3 is -x, and ties favour x. Example: offset
	 * (3, -1) yields 1, 2, 0, 3 and returns 3.
	 */
	int findDirection(byte[] directions, int xTarget, int yTarget)
	{
		int xPos = (int)stats[0], yPos = (int)stats[1];
		short[] coords = world.mapCoords((xTarget - xPos)*10 + xPos, (yTarget - yPos)*10 + yPos, null, true);
		int distance = 0;
		xPos = coords[0] - (int)props[0];
		yPos = coords[1] - (int)props[1];

		if (Math.abs(yPos) > Math.abs(xPos))
		{
			if (yPos > 0) { directions[0] = 0; directions[3] = 2; }
			else {directions[0] = 2; directions[3] = 0; }

			if (xPos > 0) { directions[1] = 1; directions[2] = 3; }
			else { directions[1] = 3; directions[2] = 1; }
			distance = yPos;
		}
		else
		{
			if (xPos > 0) { directions[0] = 1; directions[3] = 3; }
			else { directions[0] = 3; directions[3] = 1; }

			if (yPos > 0) { directions[1] = 0; directions[2] = 2; }
			else { directions[1] = 2; directions[2] = 0; }
			distance = xPos;
		}

		return distance;
	}

	int getStat(int statCode)
	{
		//0: attack power, 1: armour
		switch (statCode)
		{
			// Attack uses the variant entry (variant % len) scaled by (15 + level)/15; armour uses
			// the hull entry (variant / len) scaled by (20 + level)/20. Example: attack 30 at
			// level 15 gives 60. Other codes return 0.
			case 0:	return GameEngine.attackTable[(int)props[13]%GameEngine.variantLife.length]*(15 + props[5])/15;
			case 1: return GameEngine.armourTable[(int)props[13]/GameEngine.variantLife.length]*(props[5] + 20)/20;
		}
		return 0;
	}

	void onCollide(int kind)
	{
	}

	void interact(Tank shot, Tank target, int xPos, int yPos)
	{
		int effect = shot.getStat(0);
		// props[14] and props[15] of the entity this is called on select a hit tile; -1 means the
		// hit lands on target instead.
		if (((int)props[14]) == -1)
		{
			switch (target.getType())
			{
				case 1:
				case 8:
					// A target with invulnerability time left takes no damage.
					if ((int)target.props[12] > 0) break;
					// Damage is attack minus armour, with a floor of 1. Example: 40 against 35
					// deals 5, while 40 against 50 still deals 1.
					effect -= target.getStat(1); if (effect <= 0) effect = 1;
					target.changeHealth(-effect, 0);
					if (target.stats[3] <= 0)
					{
						if (target.getType() == 8) target.die();
						else if (target.isPlayer)
						{
							if (world.player.milestones > 0)
							{
								// Setting the timer before die lets the destroyed state in tick
								// respawn the player as variant 10 instead of removing it.
								target.props[12] = 127;
								target.die();
								world.player.milestones--;
								world.hudFlags |= 0x40;
							}
							else
							{
								world.setResult(1);
								world.toolkit.showMessage("游戏失败", 8, 0, null, null);
								world.gameOver = true;
							}
						}
						else
						{
							// When random(10) is 0 to 3, the enemy switches to another variant
							// instead of dying. Either way the kill adds progress based on its
							// level.
							switch (world.random(10))
							{
								case 0: target.setVariant((int)target.props[13]/7 + 35); break;
								case 1: target.setVariant((int)target.props[13]%7 + 39); break;
								case 2: target.setVariant(48); break;
								case 3: target.setVariant(49); break;
								default: target.die();
							}
							world.player.addProgress(target.props[5]*2 + world.random(target.props[5]));
							world.enemiesLeft--;
							// Clearing the last enemy advances the stage. After stage 11 it wraps
							// to 0 and the round rises, which raises later enemy levels in
							// updateStats.
							if (world.enemiesLeft <= 0)
							{
								world.stage++;
								if (world.stage >= 12)
								{
									world.stage = 0;
									world.round++;
								}
								world.setResult(2);
								world.toolkit.showMessage("恭喜过关，消灭敌车辆共" + world.killCount + "辆", 8, 0, null, null);
								world.setMode(9, true);
							}
						}
					}
					break;
				case 2:
					target.die();
					break;
			}
		}
		else
		{
			// A tile hit adds the counter held in bits 24 to 30 of the tile word. The cap comes
			// from the tile kind, read from bits at config[2] and masked with tileMasks[1] - 1,
			// and that kind must be below 15. Example: counter 5 plus attack 8 gives 13, which
			// exceeds cap 10, so bit 31 is set.
			effect += (world.tiles[((int)props[15])][((int)props[14])]>>24)&0x7f;
			int cap = new int[]{
					30, 30,
					10, 10, 10, 10,
					20, 20, 20, 20,
					15,
					0,
					60,
					40, 40
				}[(world.tiles[(int)props[15]][(int)props[14]] >> world.config[2]) &(world.tileMasks[1] - 1)];
			if (effect > cap)
				world.tiles[(int)props[15]][(int)props[14]] |= 0x80000000;
			else
			{
				// Keeps bit 31 and the low 24 bits while storing the new counter.
				world.tiles[(int)props[15]][(int)props[14]] &= 0x80ffffff;
				world.tiles[(int)props[15]][(int)props[14]] |= effect<<24;
			}
		}
		// Places the shot at the impact point before it dies, so its destroyed animation plays
		// there.
		shot.stats[0] = (short)xPos;
		shot.stats[1] = (short)yPos;
		shot.die();
	}

	void die()
	{
		// Variant 47 makes tick hold state 5, so the entity is removed when that animation ends,
		// unless the player respawns.
		setVariant(47);
		setState(props[9], 0x05);
	}

	boolean inAttackRange(Tank target, int type, int range)
	{
		int x = target.stats[0] - stats[0];
		int y = target.stats[1] - stats[1];
		byte direction = props[9];
		int halfWidth = 12;
		// range is given in 24-pixel units, around a 12-pixel half width. Type 1 tests a lane
		// ahead in the facing direction, type 2 the same lane both ways, type 4 a box within 24
		// pixels of Manhattan distance, and type 5 a diamond. Example: range 3, facing 1, with a
		// target at (+60, +5), is in range since 60 is at most 84. Unknown directions return true;
		// unknown types return false.
		range *= 24;

		switch (type)
		{
			case 1:
				switch ((int)direction)
				{
					case 0: return x >= -halfWidth && x <= halfWidth && y >= 0 && y <= range + halfWidth;
					case 1: return y >= -halfWidth && y <= halfWidth && x >= 0 && x <= range + halfWidth;
					case 2: return x >= -halfWidth && x <= halfWidth && y <= 0 && y >= -range - halfWidth;
					case 3: return y >= -halfWidth && y <= halfWidth && x <= 0 && x >= -range - halfWidth;
				}
				return true;
			case 2:
				switch ((int)direction)
				{
					case 0: case 2: return x >= -halfWidth && x <= halfWidth && y >= -range - halfWidth && y <= range + halfWidth;
					case 1: case 3: return y >= -halfWidth && y <= halfWidth && x >= -range - halfWidth && x <= range + halfWidth;
				}
				return true;
			case 4:
				if (Math.abs(x) + Math.abs(y) > halfWidth*2) return false;
				return Math.abs(x) <= range + halfWidth && Math.abs(y) <= halfWidth + halfWidth;
			case 5:
				return Math.abs(x) + Math.abs(y) <= range + halfWidth;
		}
		return false;
	}

	private void chooseDirection(int type)
	{
		// Only animated, non-player type 1 entities choose a direction. Out of view they idle and
		// wait two more calls; in view they first count down props[11].
		if (frames == null || isPlayer || type != 0x01) return;
		if (!inView)
		{
			setState((int)props[9], 0);
			props[11] = 2;
			return;
		}
		else
		{
			if (props[11] > 0) { props[11]--; return; }

			byte dirs[] = {0, 0, 0, 0};
			int distance = Math.abs(findDirection(dirs, (int)world.player.stats[0], (int)world.player.stats[1]));
			int stepLength = (flags >> 10)&0x3f;
			boolean moves = world.random(3) >= 1;
			// Try the directions away from the player first
			if ((props[13]%7 == 0 || distance < GameCanvas.screenWidth/10 + 10) && moves) dirs = new byte[]{dirs[3], dirs[2], dirs[1], dirs[0]};
			// Takes the first direction whose next step is not blocked by a visible entity other
			// than the player. An order is issued there only when random(20) is 0, so most calls
			// change nothing.
			for (int i = 0; i < dirs.length; i++)
			{
				short[] pos = world.step(stats[0], stats[1], stepLength, dirs[i]);
				Tank obstacle = world.findTankAt(pos[0], pos[1], (flags >> 16)&0xff, (flags >> 24)&0xff, this, true, true);
				if (obstacle != null && obstacle != world.player && obstacle.props[7] >= 0) continue;
				if (world.random(20) == 0)
					setState(dirs[i], moves ? 0x01 : 0x03);
				break;
			}
		}
	}

	int getType()
	{
		// Values of 0 or above 8 read as 0, so switches on getType skip them, while tick and
		// isStopped read the raw field.
		int result = (flags >> 4)&0x3f;
		if (result > 0 && result <= 8) return result;
		return 0;
	}

	boolean tick(int msgType, int keyCode)
	{
		// Variant 47 forces the destroyed state on every call.
		if ((int)props[13] == 47) props[10] = 5;
		int type = (flags >> 4)&0x3f;

		// A message runs the attached script instead of advancing the animation
		if (msgType >= 0)
		{
			// Frameless entities run scripts whatever their type, but animated ones need a type
			// above 0. The script's result is returned.
			if (type <= 0 && frames != null) return false;

			if ((int)props[8] > 0)
				return world.runScript(world.scripts[(int)props[8]], msgType, world.scriptParam(-1, (int)props[8], 0, false), world.scriptParam(-1, 0, 0, false), world.scriptData[(int)props[8]], this);
			return world.runScript(keys, msgType, 1, world.scriptParam(-1, 0, 0, false), world.scriptData[0], this);
		}

		else
		{
			boolean frameAdvanced = false;
			boolean animationEnded = false;

			if (props[7] >= 0 && frames != null)
			{
				// A delay of 0 or 1 advances on every call, otherwise only when counters[0] is a
				// multiple of it. Example: a delay of 3 advances at counts 0, 3 and 6. Wrapping to
				// frame 0 marks the animation's end, which the state handlers wait for.
				int speed = flags&0xf;
				if (speed < 2 || world.counters[0]%speed == 0)
				{
					int count = frames[(int)props[7]].length;
					if ((int)props[6] + 1 < count) props[6]++;
					else
					{
						props[6] = 0;
						animationEnded = true;
					}
					world.hudFlags |= 0x01;
					frameAdvanced = true;
				}
			}

			// Type 2 entities that leave the screen are removed at once, except variant 28.
			if (type == 2 && !isCovered(world.screenRect) && ((int)props[13]) != 28) { removeSelf(); return false; }
			// The invulnerability timer pauses while destroyed, so the respawn check can still see
			// it.
			if ((int)props[12] > 0 && props[10] != 5) props[12]--;

			switch ((int)props[10])
			{
				case 0:
					if (animationEnded && type > 0) chooseDirection(type);
					break;
				case 1:
					if (frames != null)
					{
						int stepLength = (flags >> 10)&0x3f;
						short[] coords = world.step(stats[0], stats[1], stepLength, props[9]);
						short xPos = coords[0], yPos = coords[1];
						Tank impactor = world.findTankAt(xPos, yPos, (flags >> 16)&0xff, (flags >> 24)&0xff, this, true, true);
						// The move succeeds when the next box is clear. The player tank may also
						// walk onto types 3, 4, 7 and 8 and collect them: 3 and 4 set flags2 bit
						// (variant - 35), 7 heals 10 percent and 8 heals 50 points.
						if (impactor == null || (isPlayer && getType() == 1 && (impactor.getType() == 3 || impactor.getType() == 4 || impactor.getType() == 7 || impactor.getType() == 8)))
						{
							stats[0] = xPos;
							stats[1] = yPos;
							short[] coords2 = world.mapCoords((int)stats[0], (int)stats[1], null, true);
							props[0] = (byte)coords2[0];
							props[1] = (byte)coords2[1];
							if (isPlayer && getType() == 1)
							{
								world.scrollTo((int)stats[0], (int)stats[1], false, false);
								if (impactor != null)
								{
									switch (impactor.getType())
									{
										case 3:
										case 4:
											world.player.flags2 |= 1<<(impactor.props[13] - 35);
											impactor.removeSelf();
											break;
										case 7:
											changeHealth(10, 1);
											impactor.removeSelf();
											break;
										case 8:
											changeHealth(50, 0);
											impactor.removeSelf();
											break;
									}
								}
							}
							world.hudFlags |= 0x02;
						}
						else if (getType() == 2)
							interact(this, impactor, xPos, yPos);
						else if (getType() == 1 && impactor.getType() == 2)
							interact(impactor, this, (int)impactor.stats[0], (int)impactor.stats[1]);
						else if (impactor != this)
						{
							// The player tank returns true when the blocker has no frames or its
							// message-4 script returns true. An enemy instead faces the best
							// direction toward the player and requests fire, subject to reload.
							if (isPlayer && getType() == 1)
							{
								if (impactor.frames == null) return true;
								if (impactor.tick(0x04, 0)) return true;
							}
							else
							{
								byte[] defaults = new byte[]{0, 0, 0, 0};
								findDirection(defaults, (int)world.player.stats[0], (int)world.player.stats[1]);
								setState((int)defaults[0], 0x03);
							}
						}
					}
					// Skipped for the player tank, which keeps moving; others reconsider each time
					// the move animation ends.
					if (animationEnded && (!isPlayer || getType() != 1))
						chooseDirection(type);
					break;
				case 3:
					if (animationEnded)
					{
						// The shot is fired only after the firing animation finishes, then the
						// entity goes idle.
						world.fire(this);
						setState((int)props[9], 0);
					}
					break;
				case 5:
					// A respawn costs level squared in progress, floored at 0, and resets the
					// combo. It lowers the level by one but not below 1, restores full life as
					// variant 10 and sets the invulnerability timer to 30. Example: level 6 loses
					// 36 progress.
					if (animationEnded)
						if (isPlayer && (int)props[12] > 0)
						{
							setVariant(10);
							world.player.progress -= world.player.props[5]*world.player.props[5];
							if (world.player.progress < 0) world.player.progress = 0;
							world.player.combo = 0;
							if ((int)props[5] > 1) props[5]--;
							updateStats((int)world.player.props[13], true, true);
							props[12] = 30;
							setState((int)props[9], 0);
						}
						else removeSelf();
					break;
				case 7:
					if (animationEnded) setState(props[9], 0);
					break;
			}
			if (props[10] < 3) update(keyCode, frameAdvanced);
			// The effect timer counts down once per call; reaching 0 sends message 8, and a true
			// result is returned.
			if ((int)stats[2] > 0)
			{
				stats[2]--;
				if (stats[2] <= 0 && tick(0x08, 0)) return true;
			}
			return false;
		}
	}

	void setVariant(int variant)
	{
		// Looks up the sprite id in spriteIds[1]. Frames and flags change only if the toolkit has
		// that animation, then the entity idles in its current direction.
		props[13] = (byte)variant;
		byte imgId = world.spriteIds[1][(int)props[13]];
		if (world.toolkit.animations[imgId] != null) { flags = world.toolkit.animFlags[imgId]; frames = world.toolkit.animations[imgId]; }
		setState((int)props[9], 0);
	}

	void changeHealth(int amount, int type)
	{
		// Type 0 adds raw points and type 1 adds a percentage of maximum life; other types change
		// nothing but still flag the HUD. Life is clamped to 0 through the maximum. Example: type
		// 1 with 10 at a maximum of 90 adds 9.
		if (type == 0)
			stats[3] += amount;
		else if (type == 1)
			stats[3] += stats[4]*amount/100;
		if (stats[3] > stats[4]) stats[3] = stats[4];
		else if (stats[3] < 0) stats[3] = 0;
		world.hudFlags |= 0x08;
	}
}

/*
 * Acts as the player-side Tank: addProgress turns accumulated progress into level-ups in props[5],
 * update maps key codes to a direction and state, and paint draws up to four bars along the bottom
 * of the screen. The code talks to paint only through bits in world.hudFlags, which addProgress
 * and reset set to choose which panels are drawn.
 */
package Ixdevia;

import javax.microedition.lcdui.Graphics;

//GUI
public class HudPanel extends Tank
{
	/**
	 * Progress inside the current level. The level-up loop keeps it below (props[5]+1)^2 unless
	 * props[5] has reached 100.
	 */
	int progress;
	int totalProgress;
	int milestones;
	private GameCanvas sprites;
	short flags2;
	int combo;
	
	void addProgress(int current)
	{
		progress += current;
		totalProgress += current;
		
		// level up while the accumulated progress covers the next level's square cost
		while (progress >= (props[5] + 1) * (props[5] + 1) && props[5] < 100)
		{
			progress -= (props[5] + 1) * (props[5] + 1);
			props[5] += 1;
			setState(props[9], 7);
			// Every tenth level adds a milestone and sets bit 64 so the milestone panel is drawn.
			if (props[5] % 10 == 0)
			{
				milestones++;
				world.hudFlags |= 64;
			}
			updateStats(props[13], isPlayer, false);
		}
		world.hudFlags |= 16;
	}

	public HudPanel(GameEngine source, int variant)
	{
		super(source, 0, 0, variant, true);
		sprites = source.toolkit;
	}

	boolean accepts(int apples, int oranges, boolean pears)
	{
		return true;
	}

	void onPause(int a, int b)
	{
	}

	void onResume(int a, int b)
	{
	}
	boolean hasFlag(byte f)
	{
		// Tests bit f of flags2. Reset sets bits 1 and 7.
		return (flags2 >> f & 1) != 0;
	}

	void reset()
	{
		props[13] = 10;
		progress = 0;
		totalProgress = 0;
		milestones = 3;
		flags2 = 128 + 2;
		props[5] = 1;
		lastFire = -1;
		// Sets bits 8, 16, 32 and 64 so paint draws all four panels.
		world.hudFlags |= 8+16+32+64;
	}

	void update(int keyCode, boolean frameAdvanced)
	{
		// Key code 0 means no key is pressed.
		if (keyCode == 0)
		{
			if (frameAdvanced && props[10] != 0)
				setState(props[9], 0);
			return;
		}
		// map arrow keys and their numeric-pad equivalents to a direction
		int direction = -1;
		// Arrow codes -1 to -4 share a direction with digit codes 49, 57, 55 and 51. Code 53 sets
		// state 3 and hands off to onCenterKey.
		switch (keyCode)
		{
			case -1:
			case 49:
				direction = 2;
				break;
			case -2:
			case 57:
				direction = 0;
				break;
			case -3:
			case 55:
				direction = 3;
				break;
			case -4:
			case 51:
				direction = 1;
				break;
			case 53:
				setState(props[9], 3);
				sprites.onCenterKey();
				return;
		}
		if (direction >= 0)
		{
			// Pressing a new direction only turns and keeps props[10]. Pressing the same direction
			// again sets state 1 and props[6] and raises bit 1.
			if (props[9] != direction)
				setState(direction, props[10]);
			else if (props[10] != 1)
			{
				setState(direction, 1);
				props[6] = 1;
				world.hudFlags |= 1;
			}
		}
	}

	void paint(Graphics g)
	{
		short[] clip = { 0, (short) (GameCanvas.screenHeight - 27), GameCanvas.screenWidth, GameCanvas.screenHeight };
		if ((world.hudFlags & 8) != 0)
		{
			sprites.drawClipped(g, sprites.frames[world.imageIndex[0][15]][0], 0, GameCanvas.screenHeight - 27, world.counters[0], -1, clip);
			short[] clip2 = { 5, (short) (GameCanvas.screenHeight - 20), (short) (5 + stats[3] * 122 / stats[4]),
					(short) (GameCanvas.screenHeight - 12) };
			sprites.drawClipped(g, sprites.frames[world.imageIndex[0][16]][0], 5, GameCanvas.screenHeight - 20, world.counters[0], -1, clip2);
		}
		if ((world.hudFlags & 16) != 0)
		{
			sprites.drawClipped(g, sprites.frames[world.imageIndex[0][17]][0], 0, GameCanvas.screenHeight - 9, world.counters[0], -1, clip);
			short[] clip2 = {
					4,
					(short) (GameCanvas.screenHeight - 7),
					(short) (4 + progress * 124 / (props[5] + 1) / (props[5] + 1)),
					(short) (GameCanvas.screenHeight - 5) };
			sprites.drawClipped(g, sprites.frames[world.imageIndex[0][18]][0], 4, GameCanvas.screenHeight - 7, world.counters[0], -1, clip2);
		}
		if ((world.hudFlags & 32) != 0)
		{
			sprites.drawClipped(g, sprites.frames[world.imageIndex[0][19]][0], GameCanvas.screenWidth - 42, GameCanvas.screenHeight - 27, world.counters[0], -1, clip);
			short[] clip2 = {
					(short) (GameCanvas.screenWidth - 40),
					(short) (GameCanvas.screenHeight - 24),
					(short) (GameCanvas.screenWidth - 40 + (world.counters[3] - lastFire) * 34
							/ (GameEngine.reloadTime[props[13] % 7] * 100 / (100 + props[5]))),
					(short) (GameCanvas.screenHeight - 18) };
			sprites.drawClipped(g, sprites.frames[world.imageIndex[0][20]][0], GameCanvas.screenWidth - 40, GameCanvas.screenHeight - 24, world.counters[0], -1, clip2);
		}
		if ((world.hudFlags & 64) != 0)
		{
			sprites.drawClipped(g, sprites.frames[world.imageIndex[0][21]][0], GameCanvas.screenWidth - 42, GameCanvas.screenHeight - 15, world.counters[0], -1, clip);
			// Draws at most four icons, 10 px apart.
			for (int i = 0; i < milestones && i < 4; i++)
				sprites.drawClipped(g, sprites.frames[world.imageIndex[0][22]][0], GameCanvas.screenWidth - 42 + i * 10,
						GameCanvas.screenHeight - 14, world.counters[0], -1, clip);
		}
	}
}

/*
 * JUnit tests that drive the game without a screen on MicroEmulator. The class setup builds an
 * emulator context with a no-UI display and in-memory record stores. Before each test, any save is
 * dropped and a new MIDlet, canvas and engine are built, so every test starts from stage.txt. Most
 * tests use alone to clear the world down to the player and a few placed enemies. They then call
 * engine.tick directly instead of running the canvas thread, and check positions, shots, life,
 * experience, saves and script effects.
 */
package Ixdevia;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// The player starts at tile (11, 16) of stage.txt, with ground to its left and right.
public class GameTest
{
	CatMID midlet;
	GameCanvas canvas;
	GameEngine engine;
	HudPanel player;

	@BeforeClass
	public static void device()
	{
		EmulatorContext context = new EmulatorContext()
		{
			DisplayComponent display = new NoUiDisplayComponent();
			InputMethod input = new J2SEInputMethod();
			DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return display; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		// With "--rms memory", saves live only in memory for this run, so start still has to
		// delete them between tests.
		new Common(context).initParams(new ArrayList(Arrays.asList("--rms", "memory")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
	}

	@Before
	public void start() throws Exception
	{
		try
		{
			RecordStore.deleteRecordStore(GameEngine.SAVE);
		}
		catch (Exception e)
		{
		}
		midlet = new CatMID();
		canvas = new GameCanvas(midlet);
		engine = canvas.engine;
		player = engine.player;
	}

	// Leaves the player alone at its start, facing dir and reloaded, with one idle enemy without
	// script per column given.
	Tank[] alone(int dir, int[] cols, int enemyDir)
	{
		// A large play clock makes the player count as reloaded from the first tick.
		engine.counters[3] = 100;
		engine.entities.removeAllElements();
		engine.entities.addElement(player);
		player.setState(dir, 0);
		Tank[] enemies = new Tank[cols.length];
		for (int i = 0; i < cols.length; i++)
		{
			// Variant 14 is hull 2 with weapon 0. Each enemy sits on row 16, the player's row.
			enemies[i] = new Tank(engine, 0, 0, 14, false);
			engine.place(enemies[i], cols[i], 16, 0);
			enemies[i].setState(enemyDir, 0);
			// no course of its own for a long while
			enemies[i].props[11] = 127;
		}
		engine.enemiesLeft = cols.length;
		return enemies;
	}

	/**
	 * Holds the same key for all n ticks. The canvas thread's release handling is not involved.
	 */
	void ticks(int n, int key)
	{
		for (int i = 0; i < n; i++)
			engine.tick(key);
	}

	boolean saved()
	{
		try
		{
			RecordStore.openRecordStore(GameEngine.SAVE, false).closeRecordStore();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	int shots()
	{
		int n = 0;
		for (int i = 0; i < engine.entities.size(); i++)
			if (((Tank) engine.entities.elementAt(i)).getType() == 2)
				n++;
		return n;
	}

	@Test
	public void startShowsMapPlayerEnemiesAndHud()
	{
		// Stage.txt places seven enemies, and the player makes eight things.
		assertEquals(7, engine.enemiesLeft);
		assertEquals(8, engine.entities.size());
		Image screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		canvas.paint(screen.getGraphics());
		int[] pixel = new int[1];
		short[] at = engine.mapCoords(player.stats[0], player.stats[1], null, false);
		screen.getRGB(pixel, 0, 1, at[0], at[1], 1, 1);
		// Player variant 10 has hull 1 (10 / 7), whose frame colour is FRAME[1].
		assertEquals(GameCanvas.FRAME[1][2], pixel[0] & 0xffffff);
		// This pixel lies in the HUD strip below the play area, inside the life bar (frame 13).
		screen.getRGB(pixel, 0, 1, 6, GameCanvas.screenHeight - 19, 1, 1);
		assertEquals(GameCanvas.FRAME[13][2], pixel[0] & 0xffffff);
		// paint has consumed the redraw flags.
		assertEquals(0, engine.hudFlags);
	}

	@Test
	public void arrowTurnsThenDrivesUntilReleasedOrWalled()
	{
		alone(1, new int[0], 0);
		engine.tick(-1);
		// The first tick only turns the tank to direction 2; it does not move yet.
		assertEquals(2, player.props[9]);
		assertEquals(0, player.props[10]);
		ticks(3, -1);
		// The player starts at y = 16 * 16 + 8 = 264, the centre of row 16.
		assertEquals(264 - 4, player.stats[1]);
		engine.tick(0);
		assertEquals(0, player.props[10]);
		// the wall of row 14 stops it at its edge
		ticks(20, -1);
		// The wall's bottom edge is 240, and the tank stops with its half-size 7 plus one pixel
		// clear of it: 248.
		assertEquals(14 * 16 + 16 + 7 + 1, player.stats[1]);
		ticks(5, -3);
		// Driving sideways keeps the view centred on the player.
		assertEquals(player.stats[0] - engine.screenRect[2] / 2, -engine.view[6]);
	}

	@Test
	public void fiveFiresOncePerPressWhenReloaded()
	{
		alone(2, new int[0], 0);
		// 53 is the MIDP key code for '5'.
		canvas.keyPressed(53);
		engine.tick(canvas.key);
		// The tick cleared the key, so holding '5' fires only once.
		assertEquals(0, canvas.key);
		ticks(2, 0);
		assertEquals(1, shots());
		canvas.keyPressed(53);
		engine.tick(canvas.key);
		// Right after a shot, the press does nothing because the tank has not reloaded.
		assertEquals(0, player.props[10]);
		ticks(10, 0);
		canvas.keyPressed(53);
		engine.tick(canvas.key);
		assertEquals(3, player.props[10]);
	}

	@Test
	public void shotsWearEnemyDownAndKillGivesExperience()
	{
		Tank enemy = alone(1, new int[] { 15, 18 }, 2)[0];
		player.setState(1, 3);
		ticks(15, 0);
		// The damage dealt is the player's stat 0 minus the enemy's stat 1.
		assertEquals(enemy.stats[4] - (player.getStat(0) - enemy.getStat(1)), enemy.stats[3]);
		enemy.stats[3] = 1;
		// one short of level 2: the kill lifts the player over it
		player.progress = 3;
		player.setState(1, 3);
		ticks(15, 0);
		// The enemy at column 18 is left.
		assertEquals(1, engine.enemiesLeft);
		assertTrue(enemy.getType() != 1);
		assertEquals(2, player.props[5]);
		assertTrue(player.progress >= 0);
		// totalProgress runs one ahead of progress here.
		assertEquals(player.progress + 1, player.totalProgress);
	}

	@Test
	public void levelCostIsThatOfTheLevelLeft()
	{
		player.addProgress(13);
		assertEquals(3, player.props[5]);
		assertEquals(0, player.progress);
		player.props[5] = 9;
		player.addProgress(100);
		assertEquals(10, player.props[5]);
		assertEquals(4, player.milestones);
	}

	@Test
	public void wallsWearByKindUntilBroken()
	{
		// 'c' (kind 2, cap 10) breaks at once; the border 'm' (kind 12, cap 60) keeps the damage
		alone(2, new int[0], 0);
		player.setState(2, 3);
		ticks(15, 0);
		// The 'c' tile in front of the start is broken.
		assertTrue(engine.tiles[14][11] < 0);
		player.setState(1, 0);
		// Puts the player at the centre of column 22, facing the border tile in column 23.
		player.stats[0] = 22 * 16 + 8;
		engine.scrollTo(player.stats[0], player.stats[1], false, false);
		player.setState(1, 3);
		ticks(8, 0);
		// The damage kept in bits 24 and up equals one hit of the player's stat 0.
		assertEquals(player.getStat(0), engine.tiles[16][23] >> 24);
	}

	@Test
	public void shotsCancelEachOther()
	{
		// Facing each other on row 16, both tanks fire on the same ticks.
		Tank enemy = alone(1, new int[] { 16 }, 3)[0];
		player.setState(1, 3);
		enemy.setState(3, 3);
		ticks(15, 0);
		assertEquals(0, shots());
		assertEquals(player.stats[4], player.stats[3]);
		assertEquals(enemy.stats[4], enemy.stats[3]);
	}

	@Test
	public void blockedEnemyTurnsToPlayerAndFires()
	{
		// The enemy at column 14 faces +x into the enemy at column 15, so it is blocked.
		Tank enemy = alone(0, new int[] { 14, 15 }, 1)[0];
		enemy.setState(1, 1);
		ticks(3, 0);
		// After being blocked, it has turned to -x, towards the player at column 11, and is
		// firing.
		assertEquals(3, enemy.props[9]);
		assertEquals(3, enemy.props[10]);
		// the player lies ahead of it now, and behind it once it turns round; the enemy lies ahead of
		// the player on its line
		assertTrue(enemy.inAttackRange(player, 1, 5));
		enemy.setState(1, 0);
		assertFalse(enemy.inAttackRange(player, 1, 5));
		player.setState(1, 0);
		assertTrue(player.inAttackRange(enemy, 2, 5));
	}

	@Test
	public void pickUpsGiveItemRepairAndCrate()
	{
		// Things at columns 12-14 lie on the player's path along row 16.
		Tank[] things = alone(1, new int[] { 12, 13, 14 }, 0);
		// By spriteIds, 37 is a hull item, 48 a repair and 49 a crate.
		things[0].setVariant(37);
		things[1].setVariant(48);
		things[2].setVariant(49);
		player.stats[3] = 10;
		ticks(30, -4);
		// All three things were taken, so only the player is left.
		assertEquals(1, engine.entities.size());
		assertEquals(128 + 2 + 4, player.flags2);
		assertEquals(10 + player.stats[4] / 10 + 50, player.stats[3]);
	}

	@Test
	public void hitPlayerLosesLifeComesBackThenLoses() throws Exception
	{
		Tank enemy = alone(1, new int[] { 14 }, 3)[0];
		enemy.setState(3, 3);
		ticks(10, 0);
		assertEquals(player.stats[4] - (enemy.getStat(0) - player.getStat(1)), player.stats[3]);
		player.stats[3] = 1;
		// Saves now, so the later check shows a loss deletes the save.
		engine.setResult(2);
		ticks(20, 0);
		enemy.setState(3, 3);
		ticks(10, 0);
		assertEquals(2, player.milestones);
		ticks(10, 0);
		assertEquals(10, player.props[13]);
		assertTrue(player.props[12] > 0);
		player.milestones = 0;
		player.props[12] = 0;
		player.stats[3] = 1;
		ticks(20, 0);
		enemy.setState(3, 3);
		ticks(10, 0);
		// With no milestones left, the second death ends the game.
		assertTrue(engine.gameOver);
		assertFalse(saved());
		// 50 is the MIDP key code for '2'. After a loss it restarts the game instead of steering.
		canvas.keyPressed(50);
		assertFalse(engine.gameOver);
		assertEquals(3, engine.player.milestones);
	}

	@Test
	public void lastEnemyGoneLoadsNextStage()
	{
		Tank enemy = alone(1, new int[] { 15 }, 2)[0];
		enemy.stats[3] = 1;
		player.setState(1, 3);
		ticks(15, 0);
		// Killing the last enemy raised the stage; the reload waits for the next tick.
		assertEquals(1, engine.stage);
		engine.tick(0);
		assertEquals(7, engine.enemiesLeft);
		assertEquals(8, engine.entities.size());
		// A new canvas resumes at stage 1, so reaching a stage saved it.
		assertEquals(1, new GameCanvas(midlet).engine.stage);
	}

	@Test
	public void enemyScriptAnswersViewAndTimer()
	{
		Tank enemy = alone(1, new int[] { 14 }, 2)[0];
		enemy.props[8] = 1;
		engine.tick(0);
		assertEquals(1, engine.scriptParam(-1, 1, 0, false));
		// The enemy's script set its timer from the view message.
		assertEquals(29, enemy.stats[2]);
		ticks(29, 0);
		assertEquals(3, enemy.props[10]);
		assertEquals(30, enemy.stats[2]);
	}

	@Test
	public void scriptWordsRunByMessageAndCondition()
	{
		Tank t = alone(1, new int[] { 14 }, 2)[0];
		// The words decode as (message, when, op, arg): (5, any, stats[2], 9), (8, own 2, state,
		// 3), (8, shared 1, data, 7) and (0x0c, any, script slot, 5).
		int[] script = { 0x05ff0109, 0x08020003, 0x08810207, 0x0cff0305 };
		int[] own = { 0 };
		assertFalse(engine.runScript(script, 0x04, 0, 0, own, t));
		assertTrue(engine.runScript(script, 0x05, 0, 0, own, t));
		assertEquals(9, t.stats[2]);
		// Neither condition holds with own 0 and shared 0 (0x81 needs shared 1).
		assertFalse(engine.runScript(script, 0x08, 0, 0, own, t));
		// Own 2 and shared 1 run both message-8 words.
		assertTrue(engine.runScript(script, 0x08, 2, 1, own, t));
		assertEquals(3, t.props[10]);
		assertEquals(7, own[0]);
		engine.runScript(script, 0x0c, 0, 0, own, t);
		assertEquals(5, engine.scriptParam(-1, 0, 0, false));
	}

	@Test
	public void savedGameResumesWithStageAndTank()
	{
		engine.stage = 3;
		engine.round = 1;
		player.props[5] = 5;
		player.stats[3] = 20;
		engine.setResult(2);
		GameEngine resumed = new GameCanvas(midlet).engine;
		assertEquals(3, resumed.stage);
		assertEquals(1, resumed.round);
		assertEquals(5, resumed.player.props[5]);
		assertEquals(20, resumed.player.stats[3]);
		// Result 1 deletes the save, so the next game starts at stage 0.
		engine.setResult(1);
		assertEquals(0, new GameCanvas(midlet).engine.stage);
	}

	@Test
	public void exitSavesAndEndsMidlet()
	{
		engine.stage = 2;
		// Exit on a running game saves stage 2 before quitting.
		canvas.commandAction(new Command("Exit", Command.EXIT, 1), canvas);
		assertEquals(2, new GameCanvas(midlet).engine.stage);
		try
		{
			// quit has dropped the MIDlet already
			CatMID.quit();
			fail();
		}
		catch (NullPointerException e)
		{
		}
	}
}

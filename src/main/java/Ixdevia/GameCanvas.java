/*
 * Runs the game screen: it owns the loop thread, the key state and all drawing, and it turns the
 * static FRAME and SETS tables into the animation arrays the world's things use. showNotify starts
 * a thread that calls engine.tick with the current key every 80 ms, then paints synchronously.
 * Nulling the thread field stops the loop, as hideNotify and the Exit command do. Every frame is a
 * plain coloured rectangle drawn into an off-screen buffer, which is then copied to the screen in
 * one call. It also holds the short-array stream helpers and the alert helper.
 */
package Ixdevia;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//Screen: loop, keys, drawing
public class GameCanvas extends Canvas implements Runnable, CommandListener
{
	/**
	 * Read once by the constructor. GameEngine sizes its play area from these, so they must be set
	 * before the engine is built.
	 */
	static short screenWidth, screenHeight;
	// No art ships: a frame is a one-colour rectangle {width, height, colour}. Frames below HUD
	// are anchored at their centre, the HUD's at their top-left.
	static final int HUD = 12;
	static final int[][] FRAME = {
			{ 14, 14, 0x3070d0 }, { 14, 14, 0xd09030 }, { 14, 14, 0x909090 }, { 14, 14, 0xc03030 }, { 14, 14, 0x30b0b0 },
			{ 14, 14, 0xffffff },
			{ 4, 4, 0xffff40 },
			{ 10, 10, 0x20e020 }, { 10, 10, 0xe020e0 },
			{ 16, 16, 0xff7000 },
			{ 10, 10, 0xff9090 }, { 10, 10, 0xc0a000 },
			// HUD: life panel and bar, experience panel and bar, reload panel and bar, lives panel and icon
			{ 134, 18, 0x303030 }, { 122, 8, 0xe02020 }, { 134, 9, 0x202020 }, { 124, 2, 0x40c0ff },
			{ 42, 12, 0x303030 }, { 34, 6, 0xe0e0e0 }, { 42, 15, 0x202020 }, { 8, 8, 0x20c020 } };
	// Animation sets: {frame, type, step length, picking half-size, animations}. 0-4 tanks by hull,
	// 5 shot, 6 hull item, 7 weapon item, 8 wreck, 9 repair, 10 crate.
	static final int[][] SETS = {
			{ 0, 1, 2, 7, 16 }, { 1, 1, 2, 7, 16 }, { 2, 1, 2, 7, 16 }, { 3, 1, 2, 7, 16 }, { 4, 1, 2, 7, 16 },
			{ 6, 2, 5, 2, 4 }, { 7, 3, 0, 5, 4 }, { 8, 4, 0, 5, 4 }, { 9, 6, 0, 8, 1 }, { 10, 7, 0, 5, 1 }, { 11, 8, 0, 5, 16 } };

	/**
	 * Each entry holds one frame index, HUD through HUD + 7, so HUD parts can be used like
	 * one-frame animations.
	 */
	int[][] frames;
	/**
	 * Indexed by animation set, then animation, then step; each value is a FRAME index.
	 */
	int[][][] animations;
	/**
	 * Packed per set as 1 | type << 4 | step length << 10 | half-size << 16 | half-size << 24.
	 * GameEngine.fire reads the top byte back as a picking half-size, 7 for a tank and 2 for a
	 * shot.
	 */
	int[] animFlags;
	private CatMID midlet;
	GameEngine engine;
	private Image buffer;
	private Thread thread;
	/**
	 * Zero means no key held.
	 */
	int key;
	private boolean released;

	public GameCanvas(CatMID midlet)
	{
		this.midlet = midlet;
		screenWidth = (short) getWidth();
		screenHeight = (short) getHeight();
		buffer = Image.createImage(screenWidth, screenHeight);
		frames = new int[8][];
		for (int i = 0; i < 8; i++)
			frames[i] = new int[] { HUD + i };
		animations = new int[SETS.length][][];
		animFlags = new int[SETS.length];
		for (int s = 0; s < SETS.length; s++)
		{
			int[] set = SETS[s];
			// For a tank set (type 1, step 2, half-size 7), the packed value is 1 + 16 + 2048 + (7
			// << 16) + (7 << 24).
			animFlags[s] = 1 | set[1] << 4 | set[2] << 10 | set[3] << 16 | set[3] << 24;
			animations[s] = new int[set[4]][];
			for (int a = 0; a < set[4]; a++)
			{
				// A tank fires after two frames and flashes six for a level-up; a wreck burns six.
				int length = set[1] == 6 || set[1] == 1 && a >= 12 ? 6 : set[1] == 1 && a >= 8 ? 2 : 1;
				animations[s][a] = new int[length];
				for (int i = 0; i < length; i++)
					animations[s][a][i] = set[1] == 1 && a >= 12 && i % 2 == 0 ? 5 : set[0];
			}
		}
		// The engine reads screenWidth/screenHeight and the tables above, so it is built last.
		engine = new GameEngine(this);
		addCommand(new Command("Exit", Command.EXIT, 1));
		setCommandListener(this);
	}

	protected void showNotify()
	{
		thread = new Thread(this);
		thread.start();
	}

	protected void hideNotify()
	{
		thread = null;
		// a hidden canvas hears no release
		key = 0;
	}

	public void run()
	{
		Thread self = Thread.currentThread();
		// Once hideNotify or commandAction replaces the field, this thread leaves after its
		// current frame. A later showNotify starts a fresh thread.
		while (thread == self)
		{
			engine.tick(key);
			// a released key is dropped once the world has seen it, so a short press counts
			if (released)
				key = 0;
			repaint();
			serviceRepaints();
			try
			{
				Thread.sleep(80);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	protected void keyPressed(int keyCode)
	{
		// A key pressed after a loss only restarts the game and does not steer.
		if (engine.gameOver)
			engine.newGame();
		else
			key = keyCode;
		released = false;
	}

	protected void keyReleased(int keyCode)
	{
		released = true;
	}

	/**
	 * Clears the held key, so a key handled here acts once per press rather than every tick.
	 */
	void onCenterKey()
	{
		key = 0;
	}

	public void commandAction(Command c, Displayable d)
	{
		// A game still running is saved at its stage before quitting. A lost game has already had
		// its save dropped.
		if (!engine.gameOver)
			engine.setResult(2);
		thread = null;
		CatMID.quit();
	}

	protected void paint(Graphics g)
	{
		Graphics b = buffer.getGraphics();
		// The map and things are redrawn only when one of the engine's low three flag bits is set;
		// scrollTo sets bit 1. Otherwise the buffer keeps the last map, and only the HUD is drawn
		// over it.
		if ((engine.hudFlags & 7) != 0)
		{
			short[] rect = engine.screenRect;
			b.setClip(rect[0], rect[1], rect[2], rect[3]);
			b.setColor(0x284018);
			b.fillRect(rect[0], rect[1], rect[2], rect[3]);
			int tw = engine.config[10], th = engine.config[11];
			for (int row = engine.view[3]; row <= engine.view[5]; row++)
				for (int col = engine.view[2]; col <= engine.view[4]; col++)
					if (engine.tiles[row][col] > 0)
					{
						// walls are greys, one shade a kind
						b.setColor(0x404040 + ((engine.tiles[row][col] >> engine.config[2]) & (engine.tileMasks[1] - 1)) * 0x080808);
						b.fillRect(col * tw + engine.view[6], row * th + engine.view[7], tw, th);
					}
			for (int i = 0; i < engine.entities.size(); i++)
				((Tank) engine.entities.elementAt(i)).paint(b, rect);
		}
		engine.player.paint(b);
		// Clearing the flags means the next frame skips the map unless the world asks for a redraw
		// again.
		engine.hudFlags = 0;
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Writes the box as {left, top, right, bottom}, not as a width and height. Frame 0 at (100,
	 * 50) gives 93, 43, 107, 57.
	 */
	void frameBounds(int x, int y, int frame, short[] out, int flags)
	{
		int w = FRAME[frame][0], h = FRAME[frame][1];
		if (frame < HUD)
		{
			x -= w / 2;
			y -= h / 2;
		}
		out[0] = (short) x;
		out[1] = (short) y;
		out[2] = (short) (x + w);
		out[3] = (short) (y + h);
	}

	void drawClipped(Graphics g, int frame, int x, int y, int time, int flags, short[] clip)
	{
		short[] r = new short[4];
		frameBounds(x, y, frame, r, flags);
		// The clip arrives as corners and is turned into the width and height that setClip takes.
		g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
		g.setColor(FRAME[frame][2]);
		g.fillRect(r[0], r[1], r[2] - r[0], r[3] - r[1]);
	}

	void drawFrame(Graphics g, int[] anim, int x, int y, int index, int flags, short[] clip)
	{
		drawClipped(g, anim[index], x, y, engine.counters[0], flags, clip);
	}

	/**
	 * Both boxes are corner form, with the right and bottom edges excluded, so boxes that only
	 * touch do not intersect.
	 */
	static boolean intersects(short[] a, short[] b)
	{
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	// Only arrays of 2-byte elements are stored.
	void writeArray(DataOutputStream out, Object array, int size) throws IOException
	{
		// The int length is written first; readArray needs it when it is called with length 0.
		short[] a = (short[]) array;
		out.writeInt(a.length);
		for (int i = 0; i < a.length; i++)
			out.writeShort(a[i]);
	}

	Object readArray(DataInputStream in, int length, int size) throws IOException
	{
		// A non-zero length means the caller knows the count and no length prefix is read. The
		// caller must match how the data was written.
		if (length == 0)
			length = in.readInt();
		short[] a = new short[length];
		for (int i = 0; i < length; i++)
			a[i] = in.readShort();
		return a;
	}

	void showMessage(String text, int seconds, int style, Image image, AlertType type)
	{
		Alert alert = new Alert(null, text, image, type);
		alert.setTimeout(seconds * 1000);
		// After the timeout, the display returns to this canvas.
		Display.getDisplay(midlet).setCurrent(alert, this);
	}
}

/*
 * Runs the game as a MIDlet: the constructor builds a GameCanvas and stores itself statically so
 * quit can end the app, and startApp puts that canvas on the display.
 */
package Ixdevia;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet
{
	private static CatMID instance;
	private GameCanvas canvas;

	public CatMID()
	{
		canvas = new GameCanvas(this);
		instance = this;
	}

	public void startApp()
	{
		if (canvas == null) canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void pauseApp() {}
	public void destroyApp(boolean cond) {}

	public static void quit()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}

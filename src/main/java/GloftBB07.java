/*
 * Sets up the application: the constructor creates one GameCanvas, makes it the current screen,
 * and keeps the MIDlet, the canvas and the display in static fields for other code to reach.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftBB07 extends MIDlet
{
	public static GloftBB07 instance;
	public static GameCanvas gameView;
	public static volatile boolean paused = true;
	public static Display display;

	public GloftBB07()
	{
		instance = this;
		gameView = new GameCanvas();
		display = Display.getDisplay(this);
		display.setCurrent(gameView);
	}

	@Override
	public void startApp()
	{
		// Waits until the constructor has set gameView before asking it to repaint.
		while (gameView == null)
		{
			Thread.yield();
		}
		gameView.requestRepaint();
	}

	@Override
	public void pauseApp()
	{
		notifyPaused();
		paused = true;
		gameView.hideNotify();
	}

	@Override
	public void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}
}

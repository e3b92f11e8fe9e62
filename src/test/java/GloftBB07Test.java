import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/** The MIDlet started, paused, resumed and closed by MicroEmulator, headless. */
public class GloftBB07Test
{
	@Before
	public void launch()
	{
		// Static fields outlive each test, so they are reset here to show that this launch sets
		// the instance and clears paused.
		GloftBB07.instance = null;
		GloftBB07.paused = true;
		Headless.main(new String[] {"--usesystemclassloader", "GloftBB07"});
		assertNotNull(GloftBB07.instance);
	}

	@Test
	public void launchShowsTheScreenWithTheSprite() throws Exception
	{
		// The host shows the screen on its event thread.
		for (int wait = 0; wait < 100 && GloftBB07.display.getCurrent() != GloftBB07.gameView; wait++)
		{
			Thread.sleep(50);
		}
		assertSame(GloftBB07.gameView, GloftBB07.display.getCurrent());
		assertFalse(GloftBB07.paused);
		Image screen = Image.createImage(GloftBB07.gameView.getWidth(), GloftBB07.gameView.getHeight());
		GloftBB07.gameView.paint(screen.getGraphics());
		int[] pixel = new int[1];
		// paint fills the screen black first, so the centre pixel shows whether the sprite drew
		// there.
		screen.getRGB(pixel, 0, 1, screen.getWidth() / 2, screen.getHeight() / 2, 1, 1);
		assertEquals(0xFF3080C0, pixel[0]);
	}

	@Test
	public void pauseAndResume() throws Exception
	{
		// A MIDlet's lifecycle methods are protected, so they are called through the host's access
		// object.
		MIDletBridge.getMIDletAccess(GloftBB07.instance).pauseApp();
		assertTrue(GloftBB07.paused);
		MIDletBridge.getMIDletAccess(GloftBB07.instance).startApp();
		assertFalse(GloftBB07.paused);
	}

	@Test
	public void closeEndsTheMIDlet() throws Exception
	{
		MIDletBridge.getMIDletAccess(GloftBB07.instance).destroyApp(true);
		// Told that the MIDlet is destroyed, the host goes back to its launcher.
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}
}

/*
 * Loads the sprite resource whole when built, then paints every part of frame 0 centred on black;
 * requestRepaint clears GloftBB07's shared paused flag before repainting, and hideNotify sets it
 * again.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The game's screen: draws frame 0 of the game's sprite, read from the jar. */
public class GameCanvas extends Canvas
{
	public Sprite sprite = new Sprite();

	public GameCanvas()
	{
		try
		{
			InputStream in = getClass().getResourceAsStream("/sprite.bin");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) > 0; )
			{
				out.write(buffer, 0, n);
			}
			in.close();
			sprite.load(out.toByteArray(), 0);
		}
		catch (IOException ex)
		{
			throw new RuntimeException(ex.toString());
		}
	}

	public void requestRepaint()
	{
		GloftBB07.paused = false;
		repaint();
	}

	protected void hideNotify()
	{
		GloftBB07.paused = true;
	}

	protected void paint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		for (int i = 0; i < sprite.getFramePartCount(0); i++)
		{
			sprite.drawFrame(g, 0, i, getWidth() / 2, getHeight() / 2, 0, 0, 0);
		}
	}
}

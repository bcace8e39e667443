/*
 * Makes the game screen on the first startApp and starts its loop; later calls only show it again,
 * and destroyApp stops the loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet
{
	public GameScreen screen;

	public void startApp()
	{
		if(screen == null)
		{
			screen = new GameScreen(this, 0);
			screen.start();
		}
		Display.getDisplay(this).setCurrent(screen);
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		if(screen != null)
			screen.running = false;
	}
}

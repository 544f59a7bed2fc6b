/*
 * Runs the MIDlet's life cycle: the first startApp builds the game screen, shows it and runs its
 * frame loop on a new thread, and later starts only show it again. A pause stops play on screen 5,
 * and destroy saves the settings.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Application extends MIDlet
{
	public static Application midlet;
	public static boolean paused;
	private GameScreen screen;

	protected void startApp()
	{
		midlet = this;
		paused = false;
		if (screen == null)
		{
			screen = new GameScreen();
			Display.getDisplay(this).setCurrent(screen);
			new Thread(screen).start();
		}
		else
			Display.getDisplay(this).setCurrent(screen);
	}

	protected void pauseApp()
	{
		paused = true;
		if (BaseCanvas.currentScreen == 5)
			GameScreen.pause();
	}

	protected void destroyApp(boolean unconditional)
	{
		BaseCanvas.saveSettings();
	}
}

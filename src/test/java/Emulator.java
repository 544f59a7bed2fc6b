import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet in MicroEmulator, headless and in-process, and works it through its keys.
 */
public class Emulator
{
	/**
	 * The MIDP Canvas game action values, so they compare with the game's keys.
	 */
	public static final int UP = 1;
	public static final int LEFT = 2;
	public static final int RIGHT = 5;
	public static final int DOWN = 6;
	public static final int FIRE = 8;

	/** Starts the MIDlet with these app properties ("Name: value" lines, or null) and waits for the main menu. */
	public static void start(String properties, boolean fileStore) throws Exception
	{
		String jadOption = "";
		if (properties != null)
		{
			File jad = File.createTempFile("game", ".jad");
			jad.deleteOnExit();
			FileWriter out = new FileWriter(jad);
			out.write(properties);
			out.close();
			jadOption = "--propertiesjad " + jad.getPath() + " ";
		}
		// The system class loader lets tests read and set the MIDlet's own static fields.
		String[] args = ("--usesystemclassloader --rms " + (fileStore ? "file " : "memory ") + jadOption + "Application").split(" ");
		// Reset, so waitScreen(4) waits for this start's menu and not one left by an earlier test.
		BaseCanvas.currentScreen = -1;
		org.microemu.app.Headless.main(args);
		waitScreen(4);
	}

	public static void keyDown(int keyCode) throws Exception
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		// Each event gets about one 50 ms frame.
		Thread.sleep(50);
	}

	public static void keyUp(int keyCode) throws Exception
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		Thread.sleep(50);
	}

	/** Presses and releases a key as a phone's key code: game actions go in as the keypad digits. */
	public static void press(int key) throws Exception
	{
		// Digits go in for the game actions, since BaseCanvas.action maps keypad 2, 4, 6, 8 and 5;
		// -7 and other codes go in raw.
		int code = key == UP ? '2' : key == LEFT ? '4' : key == RIGHT ? '6' : key == DOWN ? '8' : key == FIRE ? '5' : key;
		keyDown(code);
		// Held over a frame, so the loop sees the press before the release.
		Thread.sleep(70);
		keyUp(code);
		Thread.sleep(70);
	}

	public static void waitScreen(int screen) throws Exception
	{
		for (long end = System.currentTimeMillis() + 10000; BaseCanvas.currentScreen != screen; Thread.sleep(20))
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("screen " + BaseCanvas.currentScreen + " instead of " + screen);
		}
		Thread.sleep(150);
	}

	/** Waits up to the given seconds for GameScreen's state. */
	public static void waitState(int state, int seconds) throws Exception
	{
		for (long end = System.currentTimeMillis() + seconds * 1000L; ((Integer) get("state")).intValue() != state; Thread.sleep(20))
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("state " + get("state") + " instead of " + state);
		}
		Thread.sleep(150);
	}

	/** A private static field of GameScreen. */
	public static Object get(String name) throws Exception
	{
		Field field = GameScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	public static void set(String name, Object value) throws Exception
	{
		Field field = GameScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** From the main menu: Play, then the mode's item; the first game's two help dialogs are passed. */
	public static void play(int mode) throws Exception
	{
		press(FIRE);
		for (int i = 0; i < mode; i++)
			press(DOWN);
		press(FIRE);
		waitScreen(5);
		// State 7 is the first game's help; its two dialogs each take one FIRE.
		if (((Integer) get("state")).intValue() == 7)
		{
			press(FIRE);
			press(FIRE);
		}
		waitState(0, 5);
	}

	/** Gives the side a point: the match stands still while the ball is put just above the other side's floor. */
	public static void point(int side) throws Exception
	{
		int[] scores = (int[]) get("scores");
		int before = scores[side];
		Application.paused = true;
		Thread.sleep(100);
		set("touches", new Integer(0));
		set("pointDelay", new Integer(2000));
		set("ballX", new Integer(side == 1 ? 4600 : 5400));
		set("ballY", new Integer(700));
		set("ballVX", new Integer(0));
		set("ballVY", new Integer(-6000));
		Application.paused = false;
		// Fails when the side gets no point within 2 seconds.
		for (long end = System.currentTimeMillis() + 2000; scores[side] == before; Thread.sleep(10))
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no point for side " + side);
		}
	}

	/** The dialog's text lines, joined by spaces. */
	public static String dialog() throws Exception
	{
		Field field = MenuHelper.class.getDeclaredField("lines");
		field.setAccessible(true);
		String[] lines = (String[]) field.get(null);
		StringBuffer text = new StringBuffer();
		// Each line is followed by a space, so the text ends in one.
		for (int i = 0; i < lines.length; i++)
			text.append(lines[i]).append(' ');
		return text.toString();
	}
}

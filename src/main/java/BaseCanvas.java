/*
 * Runs every screen except play and serves the whole game's shared helpers. A frame loop on its
 * own thread first switches to any requested screen, then hands that frame's key to the screen's
 * step, repaints and sleeps so a frame takes about 50 ms. Screen 5 goes to the subclass's update
 * and render, while the menu, score table, look chooser and dialog screens are handled here with
 * MenuHelper. Key events from the UI thread set pressedKey and the held flags that the loop reads.
 * The 57-byte settings array lives in a record store and is read as big-endian ints at fixed
 * offsets.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

public abstract class BaseCanvas extends Canvas implements Runnable
{
	/**
	 * Screen ids used here: 4 main menu, 5 play, 17 score table, 18 look chooser, 35 and 41
	 * dialogs, and 40, which raises the level and goes on to 5.
	 */
	public static int currentScreen = -1;
	/**
	 * Any code may set this, but run applies it only at the start of the next frame, so a screen
	 * never changes in the middle of a step; -1 means no change.
	 */
	public static int nextScreen = -1;
	public static int frameCount;
	public static int pressedKey;
	/**
	 * The last pressed game action, cleared only when that same action is released.
	 */
	public static int heldKey;
	public static boolean leftHeld;
	public static boolean rightHeld;
	public static boolean upHeld;
	public static int screenWidth;
	public static int screenHeight;
	public static int backgroundBottom;
	public static int spriteVariant;
	/**
	 * Their product, 2*3*4*7 = 168, is the number of looks the chooser cycles through.
	 */
	public static int[] lookCounts = {2, 3, 4, 7};
	/**
	 * Offsets used here: 0 sound flag, 1..4 the look, 7 an option cycled 0..2, 8..11 zeroed on
	 * mode 0, 12..31 and 32..51 five ints for each score page, and 52..56 a byte for each page-0
	 * row, which makes 57 bytes.
	 */
	public static byte[] settings = new byte[57];
	/**
	 * Width of the widest menu item in font 1, set by reloadMenu and used by drawMenu for the box.
	 */
	static int menuWidth;
	private static int leftSoftKey = -1;
	private static int rightSoftKey = -1;
	/**
	 * Written by keyPressed on the UI thread and taken once a frame by run.
	 */
	private static int lastKey;
	private static int look;
	private static Hashtable images = new Hashtable();
	private static Hashtable texts;
	private static Font[] fonts = {Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)};
	private static Random random = new Random();

	BaseCanvas()
	{
		setFullScreenMode(true);
		screenWidth = getWidth();
		backgroundBottom = screenHeight = getHeight();
		// Starts from zeros and then copies the stored record over it; a shorter record leaves the
		// tail at zero and a longer one is cut to 57 bytes.
		settings = new byte[settings.length];
		try
		{
			RecordStore store = RecordStore.openRecordStore("settings", true);
			if (store.getNumRecords() > 0)
			{
				byte[] data = store.getRecord(1);
				System.arraycopy(data, 0, settings, 0, Math.min(data.length, settings.length));
			}
			store.closeRecordStore();
		}
		catch (Exception e) {}
		nextScreen = 4;
	}

	public abstract void startGame();

	public abstract void update();

	public abstract void render(Graphics g);

	public void run()
	{
		// A loop ends when a new start of the MIDlet takes over.
		Application owner = Application.midlet;
		while (Application.midlet == owner)
		{
			// The sleep is 50 ms less the time the frame took, but never below 10: a 35 ms frame
			// sleeps 15 ms and a 45 ms frame sleeps 10.
			long start = System.currentTimeMillis();
			if (nextScreen >= 0)
			{
				// frameCount is reset before enterScreen and step, so a new screen's first step
				// sees frameCount 0.
				currentScreen = nextScreen;
				nextScreen = -1;
				frameCount = 0;
				enterScreen();
			}
			// The key is taken and cleared so each press reaches exactly one step, and pressedKey
			// is zero again outside step.
			pressedKey = lastKey;
			lastKey = 0;
			step();
			pressedKey = 0;
			frameCount++;
			repaint();
			// serviceRepaints waits for the paint, so each frame draws the state that its step
			// left.
			serviceRepaints();
			try
			{
				Thread.sleep(Math.max(10, 50 - (System.currentTimeMillis() - start)));
			}
			catch (InterruptedException e) {}
		}
	}

	/**
	 * One-time setup for the screen that has just become current.
	 */
	private void enterScreen()
	{
		switch (currentScreen)
		{
			case 4:
				openMenu(0);
				break;
			case 17:
				MenuHelper.page = 0;
				setSoftKeys(-1, 7);
				break;
			case 18:
				look = readInt(1);
				setSoftKeys(9, 7);
				break;
			case 35:
				// A dialog with no title and no left label, whose FIRE sends command 100 (back to
				// play) and whose -7 sends command 202.
				MenuHelper.showDialogById(-1, 72, 16, 100, 15, 202);
				break;
			case 40:
				GameScreen.level++;
				startGame();
				nextScreen = 5;
				break;
			case 41:
				// The demo build shows text 113 and the full build text 112; FIRE sends command
				// 101.
				MenuHelper.showDialogById(-1, isDemo() ? 113 : 112, 10, 101, -1, -1);
				break;
			default:
				break;
		}
	}

	private void step()
	{
		switch (currentScreen)
		{
			case 4:
				menuStep();
				break;
			case 5:
				update();
				break;
			case 17:
				// The two score pages alternate on either arrow.
				if (pressedKey == LEFT || pressedKey == RIGHT)
					MenuHelper.page = 1 - MenuHelper.page;
				else if (pressedKey == FIRE || pressedKey == -7)
					nextScreen = 4;
				break;
			case 18:
			{
				// LEFT wraps below zero: from look 0 it gives (0 + 168 - 1) % 168 = 167.
				int count = lookCounts[0] * lookCounts[1] * lookCounts[2] * lookCounts[3];
				if (pressedKey == LEFT)
					look = (look + count - 1) % count;
				else if (pressedKey == RIGHT)
					look = (look + 1) % count;
				else if (pressedKey == FIRE)
				{
					// The chosen look is stored at offset 1 and written to the record store at
					// once.
					writeInt(look, 1);
					saveSettings();
					nextScreen = 4;
				}
				else if (pressedKey == -7)
					nextScreen = 4;
				break;
			}
			case 35:
			case 41:
				MenuHelper.update();
				break;
			default:
				break;
		}
	}

	private void menuStep()
	{
		// handleInput returns the selected index only on FIRE and -1 otherwise.
		int choice = MenuHelper.handleInput();
		if (MenuHelper.depth == 1)
		{
			if (choice >= 0)
			{
				// A submenu index becomes the game mode; mode 0 also starts from level 0 and
				// zeroes the int at offset 8.
				GameScreen.mode = choice;
				if (choice == 0)
				{
					GameScreen.level = 0;
					writeInt(0, 8);
				}
				startGame();
				nextScreen = 5;
			}
			else if (pressedKey == -7)
				openMenu(0);
			return;
		}
		switch (choice)
		{
			case 0:
				openMenu(1);
				break;
			case 1:
				nextScreen = 18;
				break;
			case 2:
				// Cycles 0, 1, 2, 0, and the item's label shows text 109 plus this value.
				settings[7] = (byte) ((settings[7] + 1) % 3);
				saveSettings();
				showMenu();
				break;
			case 3:
				settings[0] = (byte) (settings[0] == 0 ? 1 : 0);
				saveSettings();
				showMenu();
				break;
			case 4:
				nextScreen = 17;
				break;
			case 5:
				// destroyApp is called by hand because notifyDestroyed does not call it, so the
				// settings get saved on exit.
				Application.midlet.destroyApp(true);
				Application.midlet.notifyDestroyed();
				break;
			default:
				break;
		}
	}

	/**
	 * Resets the selection, scrolling and cursor blink before building the items for this depth.
	 */
	private static void openMenu(int depth)
	{
		MenuHelper.depth = depth;
		MenuHelper.selection = 0;
		MenuHelper.scrollOffset = 0;
		MenuHelper.cursorTimer = 0;
		showMenu();
	}

	private static void showMenu()
	{
		if (MenuHelper.depth == 0)
			MenuHelper.items = new String[]{getText(100), getText(101), MenuHelper.formatText(getText(102), "<>", getText(109 + settings[7])),
					getText(settings[0] != 0 ? 22 : 21), getText(103), getText(104)};
		else
			MenuHelper.items = new String[]{getText(105), getText(106), getText(107), getText(108)};
		// The width is measured after the items change, because drawMenu sizes its box from it.
		reloadMenu();
		// The main menu has no right label, while the submenu shows text 7 for -7, which reopens
		// the main menu.
		setSoftKeys(9, MenuHelper.depth == 0 ? -1 : 7);
	}

	static void command(int command)
	{
		// GameScreen's commands first; 100 and 101 are the buttons of screens 35 and 41.
		if (GameScreen.handleCommand(command))
			return;
		// Anything that GameScreen did not take falls through to these two: 100 resumes play, and
		// 101 goes to the menu in the demo or to the next level otherwise.
		if (command == 100)
			nextScreen = 5;
		if (command == 101)
			nextScreen = isDemo() ? 4 : 40;
	}

	protected void paint(Graphics g)
	{
		// Play draws its whole frame in render; every other screen starts from black.
		if (currentScreen == 5)
			render(g);
		else
		{
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (currentScreen == 4)
				MenuHelper.drawMenu(g, getText(MenuHelper.depth == 0 ? 115 : 100), MenuHelper.items, MenuHelper.selection);
			else if (currentScreen == 17)
				drawHighScores(g);
			else if (currentScreen == 18)
				drawLook(g);
			else if (currentScreen == 35 || currentScreen == 41)
				MenuHelper.drawDialog(g);
		}
		// The soft key labels are drawn last, in white, over every screen.
		g.setColor(16777215);
		if (leftSoftKey >= 0)
			drawString(g, getText(leftSoftKey), 2, screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM, 0);
		if (rightSoftKey >= 0)
			drawString(g, getText(rightSoftKey), screenWidth - 2, screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM, 0);
	}

	private static void drawHighScores(Graphics g)
	{
		int rowHeight = fontHeight(1) + 4;
		// The panel holds the title plus five rows, which is six row heights and 8 px of padding.
		drawPanel(g, 4, 8, screenWidth - 8, rowHeight * 6 + 8);
		g.setColor(16776960);
		drawString(g, new StringBuffer("< ").append(getText(105 + MenuHelper.page)).append(" >").toString(), screenWidth / 2, 12,
				Graphics.HCENTER | Graphics.TOP, 1);
		g.setColor(16777215);
		for (int i = 0; i < 5; i++)
		{
			int y = 12 + rowHeight * (i + 1);
			drawString(g, new StringBuffer().append(i + 1).append('.').toString(), 10, y, Graphics.LEFT | Graphics.TOP, 1);
			// Page 0 reads its ints from offset 32 and page 1 from offset 12, four bytes a row:
			// row 2 of page 0 reads bytes 40..43.
			drawString(g, String.valueOf(readInt((MenuHelper.page == 0 ? 32 : 12) + (i << 2))), screenWidth * 5 / 8, y, Graphics.RIGHT | Graphics.TOP, 1);
			if (MenuHelper.page == 0)
				drawString(g, getText(109 + settings[52 + i]), screenWidth - 10, y, Graphics.RIGHT | Graphics.TOP, 0);
		}
	}

	private static void drawLook(Graphics g)
	{
		int width = GameScreen.getFigureWidth();
		int height = GameScreen.getFigureHeight();
		int x = screenWidth / 2;
		int top = (screenHeight - height) / 2;
		g.setColor(16776960);
		drawString(g, new StringBuffer("< ").append(getText(101)).append(" >").toString(), x, 12, Graphics.HCENTER | Graphics.TOP, 1);
		drawPanel(g, x - width / 2, top, width, height);
		// The face's top meets the box's top, so the feet stand on its bottom.
		byte[] frames = GameScreen.playerFrames;
		GameScreen.drawPlayer(g, x, top - (frames[161] & 0xff) + (frames[5] & 0xff) + (frames[3] & 0xff) / 2, look, x, 0, -1);
	}

	public static void setSoftKeys(int leftTextId, int rightTextId)
	{
		leftSoftKey = leftTextId;
		rightSoftKey = rightTextId;
	}

	protected void keyPressed(int keyCode)
	{
		// A key with no game action is kept as its raw code, which is how -7 reaches the screens;
		// -6 is already mapped to FIRE.
		int action = action(keyCode);
		lastKey = action != 0 ? action : keyCode;
		heldKey = action;
		setHeld(action, true);
	}

	protected void keyReleased(int keyCode)
	{
		int action = action(keyCode);
		// Releasing an older key leaves a newer key's hold in place.
		if (heldKey == action)
			heldKey = 0;
		setHeld(action, false);
	}

	private int action(int keyCode)
	{
		// The number keys steer as on a phone's keypad; the left soft key selects.
		switch (keyCode)
		{
			case KEY_NUM2:
				return UP;
			case KEY_NUM4:
				return LEFT;
			case KEY_NUM6:
				return RIGHT;
			case KEY_NUM8:
				return DOWN;
			case KEY_NUM5:
			case -6:
				return FIRE;
			default:
				break;
		}
		try
		{
			// getGameAction throws for a code that is no key, and such a code maps to 0.
			return getGameAction(keyCode);
		}
		catch (IllegalArgumentException e)
		{
			return 0;
		}
	}

	private static void setHeld(int action, boolean held)
	{
		if (action == LEFT)
			leftHeld = held;
		if (action == RIGHT)
			rightHeld = held;
		if (action == UP)
			upHeld = held;
	}

	protected void hideNotify()
	{
		if (currentScreen == 5)
			GameScreen.pause();
	}

	private static byte[] readResource(String name)
	{
		try
		{
			InputStream in = BaseCanvas.class.getResourceAsStream(name);
			if (in == null)
				return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int count; (count = in.read(buffer)) > 0; )
				out.write(buffer, 0, count);
			in.close();
			return out.toByteArray();
		}
		catch (Exception e)
		{
			// A missing or unreadable resource gives null.
			return null;
		}
	}

	public static byte[] loadBytes(int id)
	{
		return readResource("/data/" + id);
	}

	public static int[] loadInts(int id)
	{
		byte[] data = loadBytes(id);
		// Four bytes make one big-endian int, so 00 00 01 02 gives 258; a tail of 1 to 3 bytes is
		// dropped.
		int[] values = new int[data.length / 4];
		for (int i = 0; i < values.length; i++)
			values[i] = data[i * 4] << 24 | (data[i * 4 + 1] & 0xff) << 16 | (data[i * 4 + 2] & 0xff) << 8 | data[i * 4 + 3] & 0xff;
		return values;
	}

	public static String getText(int id)
	{
		if (texts == null)
		{
			// One text a line: its id, a space, the text.
			texts = new Hashtable();
			String all;
			try
			{
				all = new String(readResource("/texts.txt"), "UTF-8");
			}
			catch (Exception e)
			{
				all = "";
			}
			for (int start = 0, end; start < all.length(); start = end + 1)
			{
				if ((end = all.indexOf('\n', start)) < 0)
					end = all.length();
				int space = all.indexOf(' ', start);
				// The line "100 Play" maps 100 to "Play"; a line with no space, or one that starts
				// with a space, is skipped.
				if (space > start && space < end)
					texts.put(new Integer(Integer.parseInt(all.substring(start, space))), all.substring(space + 1, end));
			}
		}
		// An id that is not in the file gives null.
		return (String) texts.get(new Integer(id));
	}

	public static Image getImage(int id)
	{
		// Each sprite set has its own player frame images.
		StringBuffer name = new StringBuffer("/img/").append(id);
		// Ids from 190 up to 190 + playerFrames.length/6 - 1 get the set's suffix, so id 190 with
		// variant 2 loads "/img/190_2.png"; the key includes the suffix, so each set is cached
		// apart.
		if (id >= 190 && id - 190 < GameScreen.playerFrames.length / 6)
			name.append('_').append(spriteVariant);
		String key = name.append(".png").toString();
		Image image = (Image) images.get(key);
		if (image == null)
		{
			try
			{
				// A failed load is not cached, so it is tried again on the next call and gives
				// null meanwhile.
				images.put(key, image = Image.createImage(key));
			}
			catch (Exception e) {}
		}
		return image;
	}

	public static int imageWidth(int id)
	{
		return getImage(id).getWidth();
	}

	public static int imageHeight(int id)
	{
		return getImage(id).getHeight();
	}

	public static void drawImage(Graphics g, int id, int x, int y, int anchor)
	{
		g.drawImage(getImage(id), x, y, anchor);
	}

	public static int fontHeight(int font)
	{
		return fonts[font].getHeight();
	}

	public static int stringWidth(String s, int font)
	{
		return fonts[font].stringWidth(s);
	}

	public static void drawString(Graphics g, String s, int x, int y, int anchor, int font)
	{
		// Graphics takes no VCENTER for text: it becomes TOP half a line higher.
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= fontHeight(font) / 2;
			anchor = anchor - Graphics.VCENTER + Graphics.TOP;
		}
		g.setFont(fonts[font]);
		g.drawString(s, x, y, anchor);
	}

	public static void drawPanel(Graphics g, int x, int y, int w, int h)
	{
		g.setColor(2105456);
		g.fillRect(x, y, w, h);
		g.setColor(16777215);
		g.drawRect(x, y, w - 1, h - 1);
	}

	public static void playSound(int id)
	{
		// A zero at offset 0 means sound is off.
		if (settings[0] == 0)
			return;
		try
		{
			// Every call starts a new player, and any failure to play is ignored.
			Manager.createPlayer(BaseCanvas.class.getResourceAsStream("/snd/" + id + ".wav"), "audio/x-wav").start();
		}
		catch (Throwable e) {}
	}

	/**
	 * The angle is in 1/256 radians and the result is scaled by 256, rounded: sin(0) is 0 and
	 * cos(0) is 256.
	 */
	public static int sin(int a)
	{
		return (int) Math.floor(Math.sin(a / 256.0) * 256 + 0.5);
	}

	public static int cos(int a)
	{
		return (int) Math.floor(Math.cos(a / 256.0) * 256 + 0.5);
	}

	/**
	 * The result is in sin's units, from -804 to 804, with 402/256 close to pi/2. For (1, 1) the
	 * search stops at the first m where (m + 0.5)/256 reaches pi/4, which is 201; (-1, 1) gives
	 * 804 - 201 = 603; (1, -1) gives -201; (0, 5) gives 402; (0, 0) gives 0.
	 */
	public static int atan2(int x, int y)
	{
		// The first quadrant's angle by halving, to the nearest unit, then turned into the quadrant of (x, y).
		long ax = Math.abs((long) x);
		long ay = Math.abs((long) y);
		int low = 0;
		int high = 402;
		while (low < high)
		{
			int middle = (low + high) / 2;
			if (Math.sin((middle + 0.5) / 256.0) * ax < Math.cos((middle + 0.5) / 256.0) * ay)
				low = middle + 1;
			else
				high = middle;
		}
		if (x < 0)
			low = 804 - low;
		return y < 0 ? -low : low;
	}

	public static long sqrt(long n)
	{
		// Rounds down.
		return (long) Math.sqrt(n);
	}

	public static int isqrt(int n)
	{
		return (int) Math.sqrt(n);
	}

	public static int random(int n)
	{
		return random.nextInt(n);
	}

	public static void saveSettings()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("settings", true);
			// The first save adds record 1, and every later save overwrites it.
			if (store.getNumRecords() == 0)
				store.addRecord(settings, 0, settings.length);
			else
				store.setRecord(1, settings, 0, settings.length);
			store.closeRecordStore();
		}
		catch (Exception e) {}
	}

	public static int readInt(int offset)
	{
		// Big-endian, with the top byte keeping its sign; the offset must be at most 53.
		return settings[offset] << 24 | (settings[offset + 1] & 0xff) << 16 | (settings[offset + 2] & 0xff) << 8 | settings[offset + 3] & 0xff;
	}

	public static void writeInt(int value, int offset)
	{
		settings[offset] = (byte) (value >> 24);
		settings[offset + 1] = (byte) (value >> 16);
		settings[offset + 2] = (byte) (value >> 8);
		settings[offset + 3] = (byte) value;
	}

	public static boolean isDemo()
	{
		// Any value of the property, even an empty one, makes it the demo.
		return Application.midlet.getAppProperty(GameScreen.DEMO) != null;
	}

	public static int getPromptInterval()
	{
		return 2;
	}

	public static String[] concat(String[] a, String[] b)
	{
		String[] all = new String[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	public static void reloadMenu()
	{
		menuWidth = 0;
		for (int i = 0; i < MenuHelper.items.length; i++)
			menuWidth = Math.max(menuWidth, stringWidth(MenuHelper.items[i], 1));
	}
}

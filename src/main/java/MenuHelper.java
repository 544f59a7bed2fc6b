/*
 * Holds the shared state and drawing for the list menus and the scrolling text dialogs. For menus,
 * handleInput moves a wrapping selection and keeps it inside a window of rows() rows through
 * scrollOffset, and drawMenu draws that window. For dialogs, showDialog wraps the text into lines
 * and keeps two command ids, which update passes to BaseCanvas.command on FIRE or -7. Menus and
 * dialogs share scrollOffset, so callers reset it when they switch.
 */
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuHelper
{
	public static String[] items;
	/**
	 * Callers must fill items before the first handleInput, which divides by its length.
	 */
	public static int selection = -1;
	public static int scrollOffset;
	public static int cursorTimer;
	public static int depth;
	public static int page;
	private static String title;
	private static String[] lines;
	private static int leftCommand = -1;
	private static int rightCommand = -1;

	public static int handleInput()
	{
		cursorTimer++;
		int key = BaseCanvas.pressedKey;
		if (key == Canvas.UP || key == Canvas.DOWN)
		{
			// UP adds length - 1 to wrap backwards: with 6 items, UP from 0 gives 5.
			selection = (selection + (key == Canvas.UP ? items.length - 1 : 1)) % items.length;
			cursorTimer = 0;
			// Keeps the selection in view: with 4 rows, selecting 5 from offset 0 gives min(5,
			// max(0, 2)) = 2, which shows items 2..5, and wrapping to 0 gives offset 0.
			scrollOffset = Math.min(selection, Math.max(scrollOffset, selection - rows() + 1));
		}
		return key == Canvas.FIRE ? selection : -1;
	}

	public static void update()
	{
		int key = BaseCanvas.pressedKey;
		// FIRE is checked before -7, and a negative command leaves that key doing nothing.
		if (key == Canvas.FIRE && leftCommand >= 0)
			BaseCanvas.command(leftCommand);
		else if (key == -7 && rightCommand >= 0)
			BaseCanvas.command(rightCommand);
		else if (key == Canvas.UP && scrollOffset > 0)
			scrollOffset--;
		else if (key == Canvas.DOWN && scrollOffset < lines.length - rows())
			scrollOffset++;
	}

	public static void showDialog(String dialogTitle, String text, int leftLabel, int left, int rightLabel, int right)
	{
		title = dialogTitle;
		// The text wraps to the screen width less 28 px, in font 1, the font that drawDialog uses.
		lines = wrap(text, BaseCanvas.screenWidth - 28, 1);
		leftCommand = left;
		rightCommand = right;
		scrollOffset = 0;
		BaseCanvas.setSoftKeys(leftLabel, rightLabel);
	}

	public static void showDialogById(int titleId, int textId, int leftLabel, int left, int rightLabel, int right)
	{
		showDialog(titleId < 0 ? null : BaseCanvas.getText(titleId), BaseCanvas.getText(textId), leftLabel, left, rightLabel, right);
	}

	private static int rows()
	{
		// For example, with a 220 px screen and a 16 px font: (220 - 60) / 18 = 8 rows.
		return (BaseCanvas.screenHeight - 60) / (BaseCanvas.fontHeight(1) + 2);
	}

	private static int drawBox(Graphics g, String boxTitle, int count, int width)
	{
		// Returns the y of the first row below the title.
		int lineHeight = BaseCanvas.fontHeight(1) + 2;
		// One line for each row plus one for the title, with 6 px of padding above and below,
		// centred on the screen.
		int height = (count + (boxTitle != null ? 1 : 0)) * lineHeight + 12;
		int y = (BaseCanvas.screenHeight - height) / 2;
		BaseCanvas.drawPanel(g, (BaseCanvas.screenWidth - width) / 2, y, width, height);
		y += 6;
		if (boxTitle != null)
		{
			g.setColor(16776960);
			BaseCanvas.drawString(g, boxTitle, BaseCanvas.screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP, 1);
			y += lineHeight;
		}
		return y;
	}

	public static void drawDialog(Graphics g)
	{
		int lineHeight = BaseCanvas.fontHeight(1) + 2;
		// Near the end there can be fewer than rows() lines to show.
		int count = Math.min(lines.length - scrollOffset, rows());
		int y = drawBox(g, title, count, BaseCanvas.screenWidth - 16);
		g.setColor(16777215);
		for (int i = 0; i < count; i++)
			BaseCanvas.drawString(g, lines[scrollOffset + i], BaseCanvas.screenWidth / 2, y + i * lineHeight, Graphics.HCENTER | Graphics.TOP, 1);
	}

	public static void drawMenu(Graphics g, String menuTitle, String[] menuItems, int selected)
	{
		int lineHeight = BaseCanvas.fontHeight(1) + 2;
		int count = Math.min(menuItems.length - scrollOffset, rows());
		// This relies on reloadMenu having measured these same items.
		int width = BaseCanvas.menuWidth + 24;
		int y = drawBox(g, menuTitle, count, width);
		for (int i = 0; i < count; i++)
		{
			int item = scrollOffset + i;
			// The cursor stays lit just after a move, then blinks.
			if (item == selected && (cursorTimer < 10 || cursorTimer / 5 % 2 == 0))
			{
				g.setColor(4219072);
				g.fillRect((BaseCanvas.screenWidth - width) / 2 + 4, y + i * lineHeight, width - 8, lineHeight);
			}
			g.setColor(item == selected ? 16776960 : 16777215);
			BaseCanvas.drawString(g, menuItems[item], BaseCanvas.screenWidth / 2, y + i * lineHeight + 1, Graphics.HCENTER | Graphics.TOP, 1);
		}
	}

	public static String[] wrap(String text, int width, int font)
	{
		Vector result = new Vector();
		// The test is <= so a trailing newline gives a final empty line and empty text gives one
		// empty line.
		for (int start = 0, end; start <= text.length(); start = end + 1)
		{
			if ((end = text.indexOf('\n', start)) < 0)
				end = text.length();
			String line = text.substring(start, end);
			int lineStart = 0;
			int lastSpace = -1;
			for (int i = 0; i <= line.length(); i++)
			{
				if (i == line.length() || line.charAt(i) == ' ')
				{
					// Break at the last space when the words up to here are too wide.
					if (lastSpace > lineStart && BaseCanvas.stringWidth(line.substring(lineStart, i), font) > width)
					{
						result.addElement(line.substring(lineStart, lastSpace));
						lineStart = lastSpace + 1;
					}
					lastSpace = i;
				}
			}
			result.addElement(line.substring(lineStart));
		}
		String[] lines = new String[result.size()];
		result.copyInto(lines);
		return lines;
	}

	public static String format(String text, String key, int value)
	{
		return formatText(text, key, String.valueOf(value));
	}

	public static String formatText(String text, String key, String value)
	{
		// Only the first match is replaced, and text without the key comes back unchanged.
		int at = text.indexOf(key);
		if (at < 0)
			return text;
		return new StringBuffer(text.substring(0, at)).append(value).append(text.substring(at + key.length())).toString();
	}
}

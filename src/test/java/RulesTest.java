/*
 * Tests game rules directly against one emulator started once for the whole class. They cover
 * collision timing through reflection on a private method, fixed-point trigonometry and roots,
 * text wrapping and placeholder formatting, big-endian ints in the settings array, and key
 * mapping. Every test shares the emulator's static state, so a test that writes settings puts
 * those bytes back to zero before it ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;
import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Emulator.start(null, false);
	}

	@Test
	public void ballInsidePlayerMeetsItOnlyOnTheWayOut() throws Exception
	{
		// A weak fourth touch can leave the ball inside the player; moving out, it meets the player's edge 497 ms on.
		Method collide = GameScreen.class.getDeclaredMethod("collideEllipse", new Class[]{int[][].class, int.class, int[].class, int.class, int.class});
		// collideEllipse is private, so it is reached by reflection; setAccessible lifts the
		// access check for invoke.
		collide.setAccessible(true);
		// The same array is passed as the player and also fills slots 1 and 2 of objects.
		int[] player = {7500, 525, 0, 0, 700, 350};
		int[][] objects = {{7500, 1000, 2000, 0, 500, 500}, player, player};
		Object screen = Display.getDisplay(Application.midlet).getCurrent();
		// With a 50 ms span the result is 50, the span itself, because the meeting at 497 ms lies
		// beyond it; with a 1000 ms span it is 497.
		assertEquals(new Integer(50), collide.invoke(screen, new Object[]{objects, new Integer(0), player, new Integer(50), new Integer(1)}));
		assertEquals(new Integer(497), collide.invoke(screen, new Object[]{objects, new Integer(0), player, new Integer(1000), new Integer(1)}));
	}

	@Test
	public void fixedPointMath() throws Exception
	{
		// 1608 units a turn, results times 256.
		assertEquals(0, BaseCanvas.sin(0));
		// 402 is a quarter of 1608, so it stands for 90 degrees; 201 is 45 degrees, and 256 ×
		// 0.7071 = 181.02 rounds to 181.
		assertEquals(256, BaseCanvas.sin(402));
		assertEquals(-256, BaseCanvas.sin(-402));
		assertEquals(0, BaseCanvas.cos(402));
		assertEquals(-256, BaseCanvas.cos(804));
		assertEquals(181, BaseCanvas.cos(201));
		// The first argument plays the cosine side: atan2(1000, 1732) is the angle whose tangent
		// is 1732/1000, which is 60 degrees, and 60/360 × 1608 = 268; (-7, -7) is -135 degrees, or
		// -603.
		assertEquals(0, BaseCanvas.atan2(5, 0));
		assertEquals(402, BaseCanvas.atan2(0, 5));
		assertEquals(804, BaseCanvas.atan2(-5, 0));
		assertEquals(-402, BaseCanvas.atan2(0, -5));
		assertEquals(201, BaseCanvas.atan2(7, 7));
		assertEquals(-603, BaseCanvas.atan2(-7, -7));
		assertEquals(268, BaseCanvas.atan2(1000, 1732));
		// The argument is 9223372036000000000, near the top of the long range; its root,
		// 3037000499.97, comes back floored and without overflow.
		assertEquals(3037000499L, BaseCanvas.sqrt(Long.MAX_VALUE / 1000000000L * 1000000000L));
		assertEquals(9, BaseCanvas.isqrt(99));
		assertEquals(10, BaseCanvas.isqrt(100));
		// GameScreen's own figures, from its comments (integer roots round down).
		assertEquals(new Integer(4732), Emulator.get("jumpSpeed"));
		assertEquals(new Integer(10276), Emulator.get("hitSpeed"));
	}

	@Test
	public void wrapAndFormat()
	{
		// The line width is the pixel width of "aaa bbb" in font 1, so "ccc" has to move to the
		// next line.
		int width = BaseCanvas.stringWidth("aaa bbb", 1);
		assertArrayEquals(new String[]{"aaa bbb", "ccc"}, MenuHelper.wrap("aaa bbb ccc", width, 1));
		// Each newline ends a line, so two newlines in a row give an empty line between the words.
		assertArrayEquals(new String[]{"aaa", "", "bbb ccc"}, MenuHelper.wrap("aaa\n\nbbb ccc", width, 1));
		// The long word stays whole on its own line rather than being split.
		assertArrayEquals(new String[]{"aaaaaaaaaaaa", "b"}, MenuHelper.wrap("aaaaaaaaaaaa b", width, 1));
		assertEquals("3 in a row!", MenuHelper.format("<> in a row!", "<>", 3));
		assertEquals("You won 11:4", MenuHelper.formatText("You won <>", "<>", "11:4"));
		// When the placeholder is missing, the text comes back unchanged.
		assertEquals("Ace!", MenuHelper.formatText("Ace!", "<>", "1"));
	}

	@Test
	public void settingsIntsAreBigEndian()
	{
		// -123456 is 0xFFFE1DC0, so the high byte 0xff goes to index 8 and the low byte 0xc0 to
		// index 11.
		BaseCanvas.writeInt(-123456, 8);
		assertEquals(-123456, BaseCanvas.readInt(8));
		assertEquals((byte) 0xff, BaseCanvas.settings[8]);
		assertEquals((byte) 0xc0, BaseCanvas.settings[11]);
		BaseCanvas.writeInt(0x01020304, 12);
		assertEquals(1, BaseCanvas.settings[12]);
		assertEquals(4, BaseCanvas.settings[15]);
		// Clears both offsets so that later tests on the shared emulator don't read these values.
		BaseCanvas.writeInt(0, 8);
		BaseCanvas.writeInt(0, 12);
	}

	@Test
	public void keyMapping() throws Exception
	{
		Emulator.keyDown('4');
		assertEquals(Emulator.LEFT, BaseCanvas.heldKey);
		assertTrue(BaseCanvas.leftHeld);
		// A second key pressed while '4' is still held leaves heldKey as LEFT.
		Emulator.keyDown(-3);
		assertEquals(Emulator.LEFT, BaseCanvas.heldKey);
		Emulator.keyUp(-3);
		Emulator.keyUp('4');
		assertEquals(0, BaseCanvas.heldKey);
		assertTrue(!BaseCanvas.leftHeld);
		// The left soft key selects: Play opens the modes.
		Emulator.press(-6);
		assertEquals("Tournament", MenuHelper.items[0]);
		Emulator.press(-7);
		Emulator.play(2);
		boolean pound = ((Boolean) Emulator.get("poundToggle")).booleanValue();
		// '#' flips poundToggle, while '*' sets starToggle to 1.
		Emulator.press('#');
		assertEquals(!pound, ((Boolean) Emulator.get("poundToggle")).booleanValue());
		Emulator.press('*');
		assertEquals(new Integer(1), Emulator.get("starToggle"));
	}
}

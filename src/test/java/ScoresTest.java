/*
 * Checks how finished matches become scores: a survival match ends and ranks, the private
 * submitHighScore inserts tournament scores into a five-entry table with a difficulty byte beside
 * each entry, autoplay dresses both sides and shows a result, and a chosen player look is stored.
 * A fresh emulator is started before every test, so no test relies on state left by another.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Before;
import org.junit.Test;

public class ScoresTest
{
	@Before
	public void start() throws Exception
	{
		Emulator.start(null, false);
	}

	@Test
	public void survivalEndsAtSixthPointWithRank() throws Exception
	{
		Emulator.play(1);
		Emulator.set("scores", new int[]{4, 3});
		// 4:3 becomes 5:3 and play goes on in state 0; the next point ends the match.
		Emulator.point(0);
		assertEquals(0, ((Integer) Emulator.get("state")).intValue());
		Emulator.point(0);
		Emulator.waitState(3, 5);
		int score = BaseCanvas.readInt(12);
		assertTrue(score > 2000 && score < 3000);
		// The result must come after other text, not at the very start of the dialog.
		assertTrue(Emulator.dialog().indexOf("High score: rank 1  Score: " + score + " Play again?") > 0);
	}

	@Test
	public void highScoresShiftWithTheirDifficulties() throws Exception
	{
		// A tournament score of exactly readInt(8): no points, no play time, no birds.
		GameScreen.mode = 0;
		Emulator.set("scores", new int[2]);
		Emulator.set("playTime", new Long(0));
		Emulator.set("birdHits", new Integer(0));
		int survival = BaseCanvas.readInt(12);
		// Scores take four bytes each at offsets 32 to 48, and their difficulty bytes sit at 52 to
		// 56; i % 3 gives the difficulties 0, 1, 2, 0, 1.
		int[] table = {900, 800, 700, 600, 500};
		for (int i = 0; i < 5; i++)
		{
			BaseCanvas.writeInt(table[i], 32 + i * 4);
			BaseCanvas.settings[52 + i] = (byte) (i % 3);
		}
		Method submit = GameScreen.class.getDeclaredMethod("submitHighScore", new Class[0]);
		submit.setAccessible(true);
		// settings[7] supplies the difficulty stored beside the entry.
		BaseCanvas.settings[7] = 2;
		BaseCanvas.writeInt(750, 8);
		// 750 falls between 800 and 700, so it lands at rank 2; the table becomes 900, 800, 750,
		// 700, 600 with difficulties 0, 1, 2, 2, 0.
		assertEquals(new Integer(2), submit.invoke(null, new Object[0]));
		BaseCanvas.writeInt(500, 8);
		// 500 is below the lowest entry, 600, so the table is left alone and -1 comes back.
		assertEquals(new Integer(-1), submit.invoke(null, new Object[0]));
		BaseCanvas.settings[7] = 1;
		BaseCanvas.writeInt(1000, 8);
		// 1000 tops the table at rank 0, and each entry below shifts down together with its
		// difficulty byte, which gives the arrays checked next.
		assertEquals(new Integer(0), submit.invoke(null, new Object[0]));
		int[] now = new int[5];
		for (int i = 0; i < 5; i++)
			now[i] = BaseCanvas.readInt(32 + i * 4);
		assertArrayEquals(new int[]{1000, 900, 800, 750, 700}, now);
		assertArrayEquals(new byte[]{1, 0, 1, 2, 2}, new byte[]{BaseCanvas.settings[52], BaseCanvas.settings[53], BaseCanvas.settings[54],
				BaseCanvas.settings[55], BaseCanvas.settings[56]});
		// The survival table is another.
		assertEquals(survival, BaseCanvas.readInt(12));
	}

	@Test
	public void autoplayDressesBothSidesAndEndsWon() throws Exception
	{
		// The look stored at offset 1 becomes the first side's look in mode 3.
		BaseCanvas.writeInt(5, 1);
		Emulator.play(3);
		assertArrayEquals(new int[]{5, 237}, (int[]) Emulator.get("playerLooks"));
		Emulator.set("scores", new int[]{10, 0});
		Emulator.point(0);
		Emulator.waitState(3, 5);
		assertTrue(Emulator.dialog().startsWith("You won 11:0"));
	}

	@Test
	public void playerLookIsKept() throws Exception
	{
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.waitScreen(18);
		int look = BaseCanvas.readInt(1);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.RIGHT);
		// Three moves right and one left leave the look two steps on, and it is stored at offset 1
		// on select.
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.FIRE);
		Emulator.waitScreen(4);
		assertEquals(look + 2, BaseCanvas.readInt(1));
		Emulator.play(2);
		// In mode 2 the stored look dresses the second side.
		assertEquals(look + 2, ((int[]) Emulator.get("playerLooks"))[1]);
	}
}

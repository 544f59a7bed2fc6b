/*
 * With the app property named by GameScreen's CHEAT field set to On, checks that a mode 2 match
 * ends at two points, that FIRE on the end dialog starts a new match at 0, and that -7 goes to the
 * main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class CheatTest
{
	@Before
	public void start() throws Exception
	{
		Emulator.start(Emulator.get("CHEAT") + ": On\n", false);
	}

	@Test
	public void matchEndsAtTwoPointsThenPlayAgainOrQuit() throws Exception
	{
		Emulator.play(2);
		Emulator.waitState(3, 60);
		// The player stands still, but a serve off the head may still win a point.
		int[] scores = (int[]) Emulator.get("scores");
		assertEquals(2, Math.max(scores[0], scores[1]));
		assertTrue(Emulator.dialog().startsWith((scores[1] == 2 ? "You won " : "You lost ") + scores[1] + ":" + scores[0] + " Play again?"));
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(0, 2);
		assertEquals(0, ((int[]) Emulator.get("scores"))[0]);
		Emulator.waitState(3, 60);
		Emulator.press(-7);
		Emulator.waitScreen(4);
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class CheatTest
{
	@Before
	public void start() throws Exception
	{
		Emulator.start(Emulator.property("CHEAT") + ": On\n", false);
	}

	@Test
	public void matchEndsAtTwoPointsThenPlayAgainOrQuit() throws Exception
	{
		Emulator.play(2);
		Emulator.waitState(3, 40);
		assertEquals(2, ((int[]) Emulator.get("scores"))[0]);
		assertTrue(Emulator.dialog().startsWith("You lost 0:2 Play again?"));
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(0, 2);
		assertEquals(0, ((int[]) Emulator.get("scores"))[0]);
		Emulator.waitState(3, 40);
		Emulator.press(-7);
		Emulator.waitScreen(4);
	}
}

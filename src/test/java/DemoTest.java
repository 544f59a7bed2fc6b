/*
 * Runs with the demo property set and checks that both a finished match and quitting from the
 * pause menu lead to screen 41, whose FIRE returns to the main menu.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class DemoTest
{
	@Before
	public void start() throws Exception
	{
		Emulator.start(GameScreen.DEMO + ": 3\n", false);
	}

	@Test
	public void demoMatchEndsInPromptThenMenu() throws Exception
	{
		Emulator.play(2);
		Emulator.waitScreen(41);
		assertTrue(Emulator.dialog().startsWith("This is the demo."));
		Emulator.press(Emulator.FIRE);
		Emulator.waitScreen(4);
	}

	@Test
	public void demoQuitGoesToPrompt() throws Exception
	{
		Emulator.play(2);
		Emulator.press(-7);
		// UP wraps to the pause menu's last item, which opens the quit dialog; -7 there confirms.
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(2, 2);
		Emulator.press(-7);
		Emulator.waitScreen(41);
	}
}

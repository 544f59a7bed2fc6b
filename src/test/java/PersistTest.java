/*
 * Checks that menu choices made by key presses and a survival high score outlive a restart of the
 * emulator over the same record stores. The stored data is deleted first, so the run starts from
 * nothing. The first start changes two settings, plays a match to its end and reads the score at
 * offset 12. The second start reads the menu items and that score back, then pages through screen
 * 17.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;

public class PersistTest
{
	/**
	 * Deletes children before their directory because File.delete fails on a directory that isn't
	 * empty; listFiles gives null for a plain file or a missing path, which ends the recursion.
	 */
	private static void delete(File file)
	{
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		file.delete();
	}

	@Test
	public void settingsAndHighScoresSurviveRestart() throws Exception
	{
		// Record stores in files, under the user.home that the build gives the tests.
		delete(new File(System.getProperty("user.home"), ".microemulator"));
		Emulator.start(null, true);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.UP);
		Emulator.play(1);
		Emulator.set("scores", new int[]{5, 2});
		Emulator.point(0);
		Emulator.waitState(3, 5);
		// Kept to compare against the value read after the second start.
		int score = BaseCanvas.readInt(12);
		assertTrue(score > 0);
		Emulator.press(-7);
		Emulator.waitScreen(4);

		// The asserts below pass only if the first run wrote its settings and its score to the
		// record stores, since only those files outlive the restart.
		Emulator.start(null, true);
		assertEquals("Difficulty: Normal", MenuHelper.items[2]);
		assertEquals("Sound: on", MenuHelper.items[3]);
		assertEquals(score, BaseCanvas.readInt(12));
		// Four presses down and a select reach screen 17, whose list opens at page 0 and moves to
		// page 1 on RIGHT.
		for (int i = 0; i < 4; i++)
			Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.waitScreen(17);
		assertEquals(0, MenuHelper.page);
		Emulator.press(Emulator.RIGHT);
		assertEquals(1, MenuHelper.page);
		Emulator.press(Emulator.FIRE);
		Emulator.waitScreen(4);
	}
}

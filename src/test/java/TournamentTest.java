/*
 * Plays a tournament on hard through all seven stages by forcing scores, and checks what leaving a
 * match through command 204 does. Each stage sets the score to 0:10 and lets side 1 take the
 * deciding point. The running total is read from offset 8 after each stage, and the champion's
 * score from the first high-score slot at offset 32. A fresh emulator is started before every
 * test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class TournamentTest
{
	@Before
	public void start() throws Exception
	{
		Emulator.start(null, false);
	}

	@Test
	public void sevenStagesToChampion() throws Exception
	{
		// Difficulty: easy, then normal, then hard.
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
		assertEquals(2, BaseCanvas.settings[7]);
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.UP);
		// Starting a tournament clears the total at offset 8, so this value must not carry over.
		BaseCanvas.writeInt(12345, 8);
		Emulator.play(0);
		assertEquals(0, BaseCanvas.readInt(8));
		int total = 0;
		for (int stage = 0; stage < 7; stage++)
		{
			assertEquals(stage, GameScreen.level);
			Emulator.set("scores", new int[]{0, 10});
			Emulator.point(1);
			Emulator.waitState(6, 5);
			Emulator.press(Emulator.FIRE);
			Emulator.waitState(11, 2);
			// The last stage takes an extra select and leaves the loop before the score checks;
			// its score is checked through the high-score table instead.
			if (stage == 6)
				Emulator.press(Emulator.FIRE);
			Emulator.press(Emulator.FIRE);
			if (stage == 6)
				break;
			// An 11:0 stage on hard is worth 33000, less a point for every 100 ms of play.
			int score = BaseCanvas.readInt(8);
			// Each stage adds between 32000 and 33000 to the running total.
			assertTrue(score > total + 32000 && score < total + 33000);
			total = score;
			// After the third and the sixth stage, screen 41 shows a dialog that must be dismissed
			// before play goes on.
			if (stage == 2 || stage == 5)
			{
				Emulator.waitScreen(41);
				assertTrue(Emulator.dialog().startsWith("Well played"));
				Emulator.press(Emulator.FIRE);
			}
			// Waits up to 100 × 20 ms, or two seconds, for the level to move past this stage.
			for (int i = 0; i < 100 && GameScreen.level == stage; i++)
				Thread.sleep(20);
			Emulator.waitScreen(5);
			Emulator.waitState(0, 2);
			// The view width must match the width of image 105 plus the level's first figure.
			assertEquals(BaseCanvas.imageWidth(105 + ((int[]) Emulator.get("levelData"))[0]), ((Integer) Emulator.get("viewWidth")).intValue());
		}
		Emulator.waitState(9, 2);
		assertEquals("You have won the tournament! ", Emulator.dialog());
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(10, 2);
		assertEquals(0, MenuHelper.selection);
		Emulator.press(Emulator.FIRE);
		Emulator.waitScreen(17);
		assertEquals(0, MenuHelper.page);
		// The last stage counts once in the champion's score.
		int best = BaseCanvas.readInt(32);
		// The best score is the final total plus one stage, so the last stage was counted once.
		assertTrue(best > total + 32000 && best < total + 33000);
		// The difficulty byte beside the top entry records hard.
		assertEquals(2, BaseCanvas.settings[52]);
	}

	@Test
	public void leaveMatchAsksFirst() throws Exception
	{
		Emulator.play(2);
		GameScreen.handleCommand(204);
		Emulator.waitScreen(35);
		// Ball height is taken while the question is shown, to check that play has stopped.
		int y = ((Integer) Emulator.get("ballY")).intValue();
		assertEquals("Quit the match? ", Emulator.dialog());
		Thread.sleep(300);
		assertEquals(y, ((Integer) Emulator.get("ballY")).intValue());
		Emulator.press(Emulator.FIRE);
		Emulator.waitScreen(5);
		assertEquals(0, ((Integer) Emulator.get("state")).intValue());
		// After the answer play resumes in state 0, and the ball has moved.
		assertTrue(y != ((Integer) Emulator.get("ballY")).intValue());
		GameScreen.handleCommand(204);
		Emulator.waitScreen(35);
		// Answering with -7 instead leaves the match for screen 4.
		Emulator.press(-7);
		Emulator.waitScreen(4);
	}

	@Test
	public void leaveEndedMatchShowsResult() throws Exception
	{
		Emulator.play(2);
		Emulator.set("scores", new int[]{10, 0});
		Emulator.point(0);
		Emulator.waitState(3, 5);
		// Once the match is over, command 204 goes to state 5 on screen 5 with the result dialog,
		// without asking first.
		GameScreen.handleCommand(204);
		Emulator.waitState(5, 2);
		assertEquals(5, BaseCanvas.currentScreen);
		assertTrue(Emulator.dialog().startsWith("You lost 0:11"));
	}
}

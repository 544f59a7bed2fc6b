/*
 * Drives the game in MicroEmulator without app properties, through its menus and match play, and
 * reads and writes GameScreen's private fields by reflection. Each test starts at the main menu,
 * and most enter mode 2 through Emulator.play and then check states, scores, touch counts,
 * messages or drawn pixels. Tests that place the ball by hand hold Application.paused true while
 * they write the fields, then release it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MatchTest
{
	@Before
	public void start() throws Exception
	{
		// No properties, so the game runs as the full version with no cheat.
		Emulator.start(null, false);
	}

	private static int state() throws Exception
	{
		return ((Integer) Emulator.get("state")).intValue();
	}

	@Test
	public void startShowsMainMenu() throws Exception
	{
		assertEquals(4, BaseCanvas.currentScreen);
		assertEquals("Play", MenuHelper.items[0]);
		assertEquals("Exit", MenuHelper.items[MenuHelper.items.length - 1]);
		// FIRE on Play opens the four-item mode submenu, and -7 goes back.
		Emulator.press(Emulator.FIRE);
		assertEquals("Tournament", MenuHelper.items[0]);
		assertEquals(4, MenuHelper.items.length);
		Emulator.press(-7);
		assertEquals("Play", MenuHelper.items[0]);
	}

	@Test
	public void firstGameShowsHelpThenPlay() throws Exception
	{
		// As after a fresh start of the phone's VM.
		Emulator.set("firstGame", Boolean.TRUE);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
		Emulator.waitScreen(5);
		// A first game shows two help dialogs, in states 7 and 8, before play starts in state 0.
		Emulator.waitState(7, 2);
		assertTrue(Emulator.dialog().startsWith("Welcome"));
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(8, 2);
		assertTrue(Emulator.dialog().indexOf("three times") > 0);
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(0, 2);
	}

	@Test
	public void playerRunsAndJumpsAndFaultsScore() throws Exception
	{
		Emulator.play(2);
		// players[1] is the side the keys move; its [0] is x and its [1] is height.
		int x = ((int[][]) Emulator.get("players"))[1][0];
		Emulator.keyDown('4');
		Thread.sleep(800);
		Emulator.keyUp('4');
		// Holding left for 800 ms must move the player more than 1500 units.
		assertTrue(((int[][]) Emulator.get("players"))[1][0] < x - 1500);
		Emulator.keyDown('2');
		boolean jumped = false;
		// Polls up to 50 times, 20 ms apart, for the height to pass 525.
		for (int i = 0; i < 50 && !jumped; i++, Thread.sleep(20))
			jumped = ((int[][]) Emulator.get("players"))[1][1] > 525;
		Emulator.keyUp('2');
		assertTrue(jumped);
		// The player ran from under the serve: it falls on the floor, and the opponent scores.
		for (int i = 0; i < 500 && ((int[]) Emulator.get("scores"))[0] == 0; i++)
			Thread.sleep(20);
		assertEquals(1, ((int[]) Emulator.get("scores"))[0]);
		// The serve ended with four touches, one of them a hit.
		assertEquals(4, ((Integer) Emulator.get("touches")).intValue());
		assertEquals(1, ((Integer) Emulator.get("hitCount")).intValue());
	}

	@Test
	public void ballAndShadowDrawnWherePhysicsPutsThem() throws Exception
	{
		Emulator.play(2);
		Application.paused = true;
		Thread.sleep(100);
		// 10000 world units span the 320 pixel court; the floor line is 10 pixels above the bottom.
		int camera = ((Integer) Emulator.get("cameraX")).intValue();
		// For example, ballX 5000 gives 160 px less the camera, and ballY 1000 gives 210 - 32 =
		// 178.
		int x = ((Integer) Emulator.get("ballX")).intValue() * 320 / 10000 - camera;
		int y = 210 - ((Integer) Emulator.get("ballY")).intValue() * 320 / 10000;
		int shadowX = ((int[][]) Emulator.get("players"))[1][0] * 320 / 10000 - camera;
		// The image is 176x220, so the floor line is at y 210.
		Image image = Image.createImage(176, 220);
		((BaseCanvas) Display.getDisplay(Application.midlet).getCurrent()).paint(image.getGraphics());
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		// The ball's colour at its centre, then the shadow's colour at 19 px left of the player on
		// row 218.
		assertEquals(0xfafaf0, pixel[0] & 0xffffff);
		image.getRGB(pixel, 0, 1, shadowX - 19, 218, 1, 1);
		assertEquals(0x3c3c28, pixel[0] & 0xffffff);
		Application.paused = false;
	}

	@Test
	public void fourthTouchIsAFault() throws Exception
	{
		// The serve falls on the idle player: three touches play on, the fourth gives the point away.
		Emulator.play(2);
		int most = 0;
		// Polls every 10 ms for up to 5 s, keeping the highest touch count until the opponent
		// scores.
		for (int i = 0; i < 500 && ((int[]) Emulator.get("scores"))[0] == 0; i++, Thread.sleep(10))
			most = Math.max(most, ((Integer) Emulator.get("touches")).intValue());
		assertEquals(4, most);
		assertEquals(1, ((int[]) Emulator.get("scores"))[0]);
	}

	@Test
	public void aceAndPointsInARow() throws Exception
	{
		Emulator.play(2);
		// The player's one touch sent the ball just over the net, out of the opponent's reach.
		Emulator.set("rallyHits", new Integer(1));
		Emulator.point(1);
		assertEquals("Ace!", Emulator.get("message"));
		// The next serve clears the message.
		for (int i = 0; i < 150 && Emulator.get("message") != null; i++)
			Thread.sleep(20);
		// A second point in a row replaces Ace! with the streak message.
		Emulator.point(1);
		assertEquals(2, ((int[]) Emulator.get("scores"))[1]);
		assertEquals("2 in a row!", Emulator.get("message"));
	}

	@Test
	public void opponentStandsWhenTheBallIsOutOfReach() throws Exception
	{
		// After one touch, the ball drops on the opponent's side lower than any shot it can make.
		Emulator.play(2);
		Application.paused = true;
		Thread.sleep(100);
		Emulator.set("hitCount", new Integer(1));
		Emulator.set("touches", new Integer(0));
		Emulator.set("ballX", new Integer(4000));
		Emulator.set("ballY", new Integer(600));
		Emulator.set("ballVX", new Integer(0));
		Emulator.set("ballVY", new Integer(0));
		int x = ((int[][]) Emulator.get("players"))[0][0];
		Application.paused = false;
		for (int i = 0; i < 100 && ((int[]) Emulator.get("scores"))[1] == 0; i++)
			Thread.sleep(10);
		assertEquals(1, ((int[]) Emulator.get("scores"))[1]);
		// The opponent scored nothing and never moved from its x.
		assertEquals(x, ((int[][]) Emulator.get("players"))[0][0]);
	}

	@Test
	public void pauseMenuSoundAndQuit() throws Exception
	{
		Emulator.play(2);
		// -7 opens the pause menu in state 1; a toggle of Sound updates its label and stores 1 at
		// offset 0.
		Emulator.press(-7);
		Emulator.waitState(1, 2);
		assertEquals("Continue", MenuHelper.items[0]);
		assertEquals("Sound: off", MenuHelper.items[1]);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals("Sound: on", MenuHelper.items[1]);
		assertEquals(1, BaseCanvas.settings[0]);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(2, 2);
		// DOWN again opens the quit dialog, whose FIRE returns to the pause menu and a second FIRE
		// resumes play.
		assertEquals("Quit the match? ", Emulator.dialog());
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(1, 2);
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(0, 2);
		Emulator.press(-7);
		Emulator.waitState(1, 2);
		// UP wraps to the last item, which opens the quit dialog again, and -7 there quits to the
		// main menu.
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(2, 2);
		Emulator.press(-7);
		Emulator.waitScreen(4);
	}

	@Test
	public void pausedMidletStandsStill() throws Exception
	{
		Emulator.play(2);
		// pauseApp during play gives state 1, and the ball's height must not change for 500 ms.
		MIDletBridge.getMIDletAccess().pauseApp();
		Emulator.waitState(1, 2);
		int y = ((Integer) Emulator.get("ballY")).intValue();
		Thread.sleep(500);
		assertEquals(y, ((Integer) Emulator.get("ballY")).intValue());
		MIDletBridge.getMIDletAccess().startApp();
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(0, 2);
		// Showing another Displayable hides the canvas, and that also pauses play.
		Display.getDisplay(Application.midlet).setCurrent(new Form("call"));
		Emulator.waitState(1, 2);
	}
}

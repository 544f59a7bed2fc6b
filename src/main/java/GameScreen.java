/*
 * Runs a match of a ball game with a net in the middle of a court 10000 world units wide, covering
 * input, physics, scoring, drawing and the dialogs around a match. update runs once per frame: it
 * reads keys, steers players[0] by a shot-searching AI, and moves ball and players in sub-steps
 * that stop at each collision. It scores a point once the signed touch counter shows a fault, and
 * it flies a bird across the court that the ball can knock down. render scales world units to
 * pixels by viewWidth / worldWidth, offsets by cameraX, and overlays the panel for the current
 * state. All state is static and shared; newMatch must run before update or render, because it
 * loads levelData and creates players and scores.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends BaseCanvas
{
	private static final String CHEAT = "Glu-Cheat";
	static final String DEMO = "Glu-Demo-Time-Limit";

	/**
	 * Points a side needs to end a match outside mode 1; startGame lowers it to 2 when the cheat
	 * application property is "on".
	 */
	private static int pointsToWin = 11;
	private static int maxHeight = 4000;
	private static int ballRadius = 500;
	private static int playerWidth = 1400;
	private static int playerHeight = playerWidth / 2;
	private static int gravity;
	/**
	 * The chained assignment sets gravity and playerGravity both to -(4000 << 2) = -16000 units
	 * per second squared. Velocities are in units per second and are applied as v * elapsed / 1000
	 * per millisecond frame.
	 */
	private static int playerGravity = gravity = -maxHeight << 1 << 1;
	/**
	 * Take-off speed whose peak height is playerHeight: sqrt(2 * 700 * 16000) = sqrt(22400000),
	 * about 4730 units per second.
	 */
	private static int jumpSpeed = (int) sqrt((-(long) playerHeight << 1) * playerGravity);
	private static int runSpeed = 2500;
	/**
	 * Speed a player's hit gives the ball, enough to climb from player height (700) to maxHeight
	 * (4000): sqrt(2 * 3300 * 16000), about 10280.
	 */
	private static int hitSpeed = (int) sqrt((-((long) maxHeight - playerHeight) << 1) * gravity);
	/**
	 * Resting centre height of a player, 700 * 3 / 4 = 525; the net top is then 2000 + (525 - 350)
	 * = 2175.
	 */
	private static int floorY = playerHeight * 3 / 4;
	private static int netHeight = maxHeight / 2 + (floorY - playerHeight / 2);
	private static int viewWidth;
	private static int worldWidth;
	private static int groundY;
	/**
	 * Row of players driven by the keys; the opponent gets its look in newMatch and the AI below
	 * writes players[0].
	 */
	private static int playerSide = 1;
	private static int ballX;
	private static int ballY;
	/**
	 * Ball rotation in units where 1608 is one full turn (render splits it into 48 frames);
	 * ballSpin adds to it per second.
	 */
	private static int ballAngle;
	private static int ballVX;
	private static int ballVY;
	private static int ballSpin;
	private static int cameraX;
	/**
	 * One row per side, [x, y, vx, vy] in world units; row 0 starts at x 2500 left of the net at
	 * 5000, row 1 at 7500.
	 */
	private static int[][] players;
	private static int[] scores;
	private static int[] playerLooks = new int[2];
	public static int level;
	private static int[] opponentLooks = {237, 37, 479, 514, 1023, 592, 1654};
	private static int hitCount;
	/**
	 * Signed touch counter: each hit by side 0 adds -1 and by side 1 adds +1, resetting when the
	 * sign flips. A ball landing adds -4 on the left half and +4 on the right. Any magnitude above
	 * 3 is a fault, and the point goes to side 1 when it is negative.
	 */
	private static int touches;
	private static int birdHits;
	/**
	 * Milliseconds left before the next rally after a fault; the value 2000 marks the first
	 * faulted frame, when the point is scored once.
	 */
	private static int pointDelay;
	private static int screenTime;
	/**
	 * Scratch state of one physics sub-step: the positions at the earliest collision found so far,
	 * the touch change and the spin that collision causes.
	 */
	private static int[][] nextState;
	private static int touchDelta;
	private static int nextSpin;
	/**
	 * Four bytes per head: left eye x, right eye x, eye y and eye size, read by drawPlayer.
	 */
	private static byte[] faceData = loadBytes(25);
	public static byte[] playerFrames = loadBytes(26);
	private static int[] levelData;
	private static byte[] birdFrames;
	private static int[] birdDataIds;
	private static int[] birdImageIds;
	/**
	 * [x, y, current image id, direction +1 or -1] of the flying bird, in world units, or null
	 * when none is on screen.
	 */
	private static int[] bird;
	/**
	 * [screen x, screen y, frame, image base, direction] of the knock-down effect; its position is
	 * fixed in background pixels when the bird is hit.
	 */
	private static int[] birdEffect;
	private static byte[] birdEffectFrames;
	private static byte[] trophyLayout;
	private static int starToggle;
	private static boolean poundToggle = false;
	private static long lastTime;
	/**
	 * Milliseconds of play while no fault is pending; it lowers the score and drives the demo time
	 * limit.
	 */
	private static long playTime;
	private static int state;
	public static int mode = 0;
	private static int streak;
	private static int aceCount;
	private static int rallyHits;
	private static String message;
	private static boolean firstGame = true;

	GameScreen() {}

	public final void startGame()
	{
		// The cheat property is read twice; a missing property leaves pointsToWin as it is.
		if (Application.midlet.getAppProperty(CHEAT) != null && Application.midlet.getAppProperty(CHEAT).toLowerCase().compareTo("on") == 0)
			pointsToWin = 2;
		MenuHelper.depth = MenuHelper.page = 0;
		reloadMenu();
		newMatch();

		message = null;
		// firstGame is static, so the intro dialog (state 7) appears only for the first game of
		// level 0 in a run.
		if (firstGame && level == 0)
		{
			firstGame = false;
			setState(7);
			cameraX = 0;
		}
	}

	private static void newMatch()
	{
		// Level data is file 10 + level in mode 0 and file 10 + 6 in any other mode. Index 0 picks
		// the background image, and groups of five values after it place decorations.
		levelData = loadInts(10 + (mode == 0 ? level : 6));
		// The world is drawn at most two screens wide, so camera scrolling is bounded by the
		// background width.
		viewWidth = Math.min(imageWidth(105 + levelData[0]), 2 * screenWidth);
		worldWidth = 10000;
		groundY = screenHeight - 10;
		scores = new int[2];
		// Only mode 3 puts the human on the left; in every other mode the keys drive the right
		// side.
		playerSide = mode == 3 ? 0 : 1;
		// newRally needs worldWidth set above, since it places the ball from it; the serve goes to
		// side 1.
		newRally(1);
		lastTime = System.currentTimeMillis();
		playTime = 0L;
		hitCount = 0;
		playerLooks[1 - playerSide] = opponentLooks[level];
		state = 0;
		// The human's look is read from storage at offset 1 and overrides the opponent look when
		// both index the same slot.
		playerLooks[playerSide] = readInt(1);
		aceCount = 0;
		streak = 0;
		birdHits = 0;
		bird = null;
		birdEffect = null;
		updateSoftKeys();
		updateCamera();
	}

	private static void newRally(int serveSide)
	{
		message = null;
		rallyHits = 0;
		// Serving side 0 puts the ball at 10000 * 1 / 4 = 2500 and side 1 at 10000 * 3 / 4 = 7500,
		// above each side's starting player.
		ballX = worldWidth * (1 + serveSide * 2) / 4;
		ballY = maxHeight / 2;
		// Time to fall from maxHeight to the serve height: sqrt(-2 * 2000 * 1000000 / -16000) =
		// sqrt(250000) = 500 ms. Launching up at 16000 * 500 / 1000 = 8000 therefore makes the
		// serve peak exactly at maxHeight.
		int dropTime = (int) sqrt(-2L * (maxHeight - ballY) * 1000L * 1000L / gravity);
		ballVY = -gravity * dropTime / 1000;
		ballAngle = 0;
		touches = 0;
		ballVX = 0;
		ballSpin = 804;
		// Fresh rows each rally, so no speed or jump carries over from the previous point.
		players = new int[][]{{2500, floorY, 0, 0}, {7500, floorY, 0, 0}};
		pointDelay = 2000;
		cameraX = 0;
	}

	public final void update()
	{
		long now;
		// Frame time is capped at 130 ms, so a stall can't move objects a long way in one frame.
		int elapsed = Math.min(130, (int) ((now = System.currentTimeMillis()) - lastTime));
		lastTime = now;
		// Keys are ignored during the first frames after the screen opens.
		if (frameCount > 1)
		{
			// Horizontal speed is cleared each frame, so the player only runs while a direction is
			// held.
			players[playerSide][2] = 0;
			switch (state)
			{
				case 0:
				{
					int key;
					if ((key = heldKey) == 0)
						key = pressedKey;
					if (key == LEFT || leftHeld)
						players[playerSide][2] = -runSpeed;
					if (key == RIGHT || rightHeld)
						players[playerSide][2] = runSpeed;
					// Jumping is only allowed while standing at or below floorY.
					if ((key == UP || upHeld) && players[playerSide][1] <= floorY)
						players[playerSide][3] = jumpSpeed;
					switch (pressedKey)
					{
						case -7:
							handleCommand(201);
							break;
						case KEY_POUND:
							poundToggle = !poundToggle;
							break;
						case KEY_STAR:
							starToggle = (starToggle + 1) % 2;
							break;
						default:
							break;
					}
					break;
				}
				case 1:
					switch (MenuHelper.handleInput())
					{
						case 0:
							state = 0;
							updateSoftKeys();
							break;
						case 1:
							// Menu entry 1 flips settings[0] and relabels itself between texts 21
							// and 22 to show the new value.
							settings[0] = (byte) (settings[0] == 0 ? 1 : 0);
							MenuHelper.items[1] = getText(settings[0] != 0 ? 22 : 21);
							reloadMenu();
							break;
						case 2:
							setState(2);
							break;
						default:
							break;
					}
					if (pressedKey == -7)
						handleCommand(200);
					break;
				case 6:
					if (pressedKey == FIRE)
					{
						screenTime = 0;
						setState(11);
					}
					break;
				case 8:
					if (pressedKey == FIRE)
					{
						handleCommand(200);
						break;
					}
					MenuHelper.update();
					break;
				case 10:
					if (pressedKey == FIRE)
						nextScreen = 17;
					break;
				case 11:
					if (pressedKey == FIRE)
					{
						// On the final level the first FIRE before 3.5 s jumps the trophy screen
						// to 4000 ms, showing its last background at once; the next FIRE finishes
						// the stage.
						if (level == 6 && screenTime < 3500)
							screenTime = 4000;
						else
							handleCommand(206);
					}
					break;
				default:
					MenuHelper.update();
					break;
			}
		}
		screenTime += elapsed;
		updateSoftKeys();
		if (state == 0 && !Application.paused)
		{
			// Play only advances while no screen change is pending.
			if (nextScreen <= 0)
			{
				if (isFault() && pointDelay > 0)
				{
					int winner = touches < 0 ? 1 : 0;
					// The streak and ace messages are set only on the first faulted frame.
					// rallyHits is 1 only when the human's side touched once and the opponent
					// never did, so that point counts as an ace.
					if (pointDelay == 2000)
					{
						if (winner == playerSide)
						{
							if ((streak = Math.max(0, streak) + 1) > 1)
								message = MenuHelper.format(getText(62), "<>", streak);
							if (rallyHits == 1)
							{
								aceCount++;
								message = getText(61);
							}
						}
						else
							streak = 0;
					}
					if (pointDelay == 2000)
					{
						scores[winner]++;
						if (matchEnded())
							playSound(mode != 1 && winner != playerSide ? 5 : 4);
						else
							playSound(winner == playerSide ? 2 : 3);
						// Forcing at least 1 ms makes pointDelay drop below 2000 on this frame, so
						// the score is not added again on a frame with zero elapsed time.
						elapsed = Math.max(elapsed, 1);
					}
					if ((pointDelay -= elapsed) <= 0)
					{
						if (matchEnded())
						{
							// After a finished match, mode 0 goes to the level intro (state 6)
							// when the right side's score is not below the left's; otherwise the
							// result dialog (state 3) appears.
							if (mode == 0 && scores[playerSide] >= scores[0])
								setState(6);
							else
								setState(3);
						}
						else
							newRally(winner);
					}
				}
				for (int i = 0; i < 2; i++)
				{
					// Gravity acts on a player only while airborne or still moving vertically, so
					// a standing player stays at floorY.
					if (players[i][1] > floorY || players[i][3] != 0)
						players[i][3] += playerGravity * elapsed / 1000;
				}
				// After a fault the ball stops falling once it rests at ballRadius, while it may
				// still fall during play.
				if (ballY > ballRadius || !isFault())
					ballVY += gravity * elapsed / 1000;

				// Opponent AI: look for a shot that clears the net and run to the spot where it can be hit
				aiMove:
				{
					if (isFault())
					{
						if (players[0][1] <= floorY)
							players[0][2] = 0;
					}
					else if (ballY > ballRadius)
					{
						long netLevel = netHeight;
						// Solves y + vy*t + g*t*t/2 = net height for the later, descending root,
						// in ms. With no real root (ball never gets that low) it uses 0. targetX
						// is then where the ball crosses net height; beyond 5000 it lands on the
						// far side and the AI stands still.
						long landingTime = ballVY * ballVY - 2 * gravity * (ballY - netLevel) < 0L ? 0L : (-ballVY - sqrt(ballVY * ballVY - 2 * gravity * (ballY - netLevel))) * 1000L / gravity;
						long targetX;
						if ((targetX = ballX + ballVX * landingTime / 1000L) > 5000L)
						{
							if (players[0][1] <= floorY)
								players[0][2] = 0;
						}
						else
						{
							if (targetX < ballRadius)
							{
								// When the path reaches the left wall, the ball height at a
								// mirrored time is checked; if it stays above net + radius, the AI
								// waits instead of chasing.
								long wallTime = (-5000 + 2 * ballRadius - ballX) * 1000 / ballVX;
								if (ballY + ballVY * wallTime / 1000L + gravity * wallTime / 1000L * wallTime / 1000L / 2L >= netHeight + ballRadius)
								{
									if (players[0][1] <= floorY)
										players[0][2] = 0;
									break aiMove;
								}
							}
							// Time the AI plans to be airborne when hitting: 5/6 of the time to
							// the jump apex, about 4730 * 1000 / 16000 * 5 / 6 = 245 ms.
							long jumpPeak = -jumpSpeed * 1000 / playerGravity * 5 / 6;
							for (int jump = 1; jump >= 0; jump--)
							{
								// jump 1 plans a jumping hit and is only tried from level 2; jump
								// 0 plans a standing hit and only while on the ground. The first
								// plan that finds a shot ends the loop.
								if ((jump == 1 || players[0][1] <= floorY) && (jump == 0 || level >= 2))
								{
									boolean found = false;
									int runVelocity = 0;
									for (int attempt = 0; attempt <= 10 && !found; attempt++)
									{
										// Each attempt picks a hit direction between 0 and 804,
										// half a turn, with hitCount varying the order. The while
										// condition keeps it within 160 + 67 * level of 402,
										// straight up.
										int angle = 804 * (Math.abs(attempt + hitCount * 7) % 10) / 10;
										// Run speeds tried are +runSpeed, 0 and -runSpeed from
										// level 1, and 0 only at level 0, stepping down by
										// runSpeed after each failed try.
										runVelocity = level >= 1 ? runSpeed : 0;
										while (!found && runVelocity >= (level >= 1 ? -runSpeed : 0)
												&& Math.abs(angle - 402) <= 160 + level * 804 / 2 / 6)
										{
											long shotVX = (hitSpeed * cos(angle) >> 8) + runVelocity;
											long shotVY = hitSpeed * sin(angle) >> 8;
											// A shot going left below level 3 is aimed off the
											// left wall, mirrored to x = -5000 + 2 * ballRadius,
											// instead of at the net.
											int aimX = shotVX <= 0L && level < 3 ? -5000 + 2 * ballRadius : 5000;
											if (shotVX != 0L)
											{
												int contactAngle = atan2(playerWidth * cos(angle), playerHeight * sin(angle));
												// Height of the ball centre at contact: ball radius
												// along the hit direction, plus the point on the
												// player's ellipse facing it, plus the jump height
												// after jumpPeak when jumping.
												long hitY = (ballRadius * sin(angle) >> 8) + (playerHeight / 2 * sin(contactAngle) >> 8) + floorY
														+ jump * (jumpSpeed * jumpPeak / 1000L + playerGravity * jumpPeak / 1000L * jumpPeak / 1000L / 2L);
												if (ballVY * ballVY - 2 * gravity * (ballY - hitY) >= 0L)
												{
													landingTime = (-ballVY - sqrt(ballVY * ballVY - 2 * gravity * (ballY - hitY))) * 1000L / gravity;
													long hitX;
													// Contact points left of the left wall are reflected
													// back into the court, mirroring the ball's bounce.
													if ((hitX = ballX + ballVX * landingTime / 1000L) < ballRadius)
														hitX = 2 * ballRadius - hitX;
													targetX = hitX - (ballRadius * cos(angle) >> 8) - (playerWidth / 2 * cos(contactAngle) >> 8);
													if (mode == 0)
													{
														// In mode 0 the spot is shifted by a pseudo-random
														// error that shrinks as level and settings[7] rise.
														// For settings[7] 0, level 0 and hitCount 1: 1166 *
														// 18 / 3 / 6 = 1166, times (8 % 21 - 10) / 10, gives
														// -233 units.
														targetX += playerWidth * 10 / 12 * (6 * (3 - settings[7]) - level) / 3 / 6
																* ((hitCount << 3) % 21 - 10) / 10;
													}
													long netTime = (aimX - targetX) * 1000L / shotVX;
													long netY = hitY + shotVY * netTime / 1000L
															+ gravity * netTime / 1000L * netTime / 1000L / 2L;
													// Up to level 3 any shot passes this test. Higher
													// levels also require clearing net + radius, a spot
													// inside the own half, and a contact time not in the
													// past. The last check then needs the ball at or
													// above the net one radius before aimX.
													if (level <= 3 || netY >= netHeight + ballRadius && targetX > playerWidth / 2 && targetX < 5000 - playerWidth / 2
															&& landingTime >= 0L)
													{
														long edgeTime = (aimX - ballRadius - targetX) * 1000L / shotVX;
														if (hitY + shotVY * edgeTime / 1000L
																+ gravity * edgeTime / 1000L * edgeTime / 1000L / 2L >= netHeight)
															found = true;
													}
												}
											}
											if (!found)
												runVelocity -= runSpeed;
										}
									}
									// Without a shot, no run speed was planned.
									if (!found)
									{
										targetX -= playerWidth / 4;
										runVelocity = 0;
									}
									// Standing back by the distance covered at runVelocity, over
									// at most 500 ms before contact, makes the planned run end at
									// the contact spot.
									targetX -= runVelocity * Math.min(landingTime - elapsed, 500L) / 1000L;
									int maxStep = elapsed * runSpeed / 1000;
									players[0][2] = 0;
									if (found && jump == 1 && players[0][1] <= floorY && landingTime <= jumpPeak + elapsed)
										players[0][3] = jumpSpeed;
									// The AI runs at full speed when farther than one frame's
									// step; closer, it picks the exact speed that lands on the
									// target this frame.
									if (players[0][0] < targetX - maxStep)
										players[0][2] = runSpeed;
									else if (players[0][0] > targetX + maxStep)
										players[0][2] = -runSpeed;
									else if (elapsed != 0)
										players[0][2] = (int) (1000L * (targetX - players[0][0]) / elapsed);
									// In the last 150 ms before contact the planned run speed is
									// used, so it is added to the shot's horizontal speed.
									if (landingTime <= 150L)
										players[0][2] = runVelocity;
									if (found)
										break;
								}
							}
						}
					}
				}
				physics:
				{
					if (state != 4)
					{
						int remaining = elapsed;
						// Rows of [x, y, vx, vy, x radius, y radius]: the ball as a circle and
						// each player as an ellipse 700 by 350.
						int[][] objects = {{ballX, ballY, ballVX, ballVY, ballRadius, ballRadius},
								{players[0][0], players[0][1], players[0][2], players[0][3], playerWidth / 2, playerHeight / 2},
								{players[1][0], players[1][1], players[1][2], players[1][3], playerWidth / 2, playerHeight / 2}};
						// Advance everything up to the next collision until the frame time is used up
						while (remaining > 0)
						{
							touchDelta = 0;
							int stepTime = remaining;
							nextSpin = ballSpin;
							// Each sub-step first assumes free motion for the whole remaining
							// time. Every collision test below gets the earliest time found so far
							// and may replace nextState with an earlier state.
							nextState = advance(objects, stepTime);
							for (int obj = 0; obj < objects.length; obj++)
							{
								// The inner call tests the left wall at x 0 for leftward motion,
								// the outer one the right wall at worldWidth; the next two test
								// both faces of the net up to netHeight.
								int afterWalls = collideWall(objects, obj, worldWidth, 10000, true, collideWall(objects, obj, 0, 10000, false, stepTime));
								int afterNetLeft = collideWall(objects, obj, 5000, netHeight, false, afterWalls);
								int afterNet = collideWall(objects, obj, 5000, netHeight, true, afterNetLeft);
								// The floor test uses the resting centre height: ballRadius for
								// the ball, floorY for players.
								int floor = obj == 0 ? 0 : floorY - playerHeight / 2;
								int hitTime;
								if (objects[obj][3] == 0)
									hitTime = afterNet;
								else
								{
									int floorLevel = floor + objects[obj][5];
									if (nextState[obj][1] < floorLevel && objects[obj][1] >= floorLevel)
									{
										int landTime;
										if ((landTime = (floorLevel - objects[obj][1]) * 1000 / objects[obj][3]) >= 0 && landTime < afterNet)
										{
											int[][] moved = advance(objects, landTime);
											moved[obj][1] = floorLevel;
											if (obj == 0)
											{
												// A ball falling faster than 3200 per second
												// (gravity / 5) bounces with a third of its speed
												// and a rolling spin of vx * 256 / r. A slower ball
												// stops dead.
												if (moved[obj][3] <= gravity / 5)
												{
													moved[obj][2] /= 3;
													moved[obj][3] = -moved[obj][3] / 3;
													nextSpin = (moved[obj][2] << 8) / ballRadius;
												}
												else
												{
													moved[obj][2] = 0;
													moved[obj][3] = 0;
													nextSpin = 0;
												}
											}
											else
												moved[obj][3] = 0;
											if (obj == 0)
											{
												// A landing counts -4 on the left half and +4 on the
												// right, enough for a fault in one step.
												touchDelta = (moved[obj][0] <= 5000 ? -1 : 1) << 2;
												if (Math.abs(touches) / touchDelta >= 1)
													touchDelta = 0;
											}
											else
												touchDelta = 0;
											nextState = moved;
											hitTime = landTime;
										}
										else
											hitTime = afterNet;
									}
									else
										hitTime = afterNet;
								}
								stepTime = hitTime;
								if (obj == 0)
								{
									// The ball is tested against the net top as a point, and then
									// against each player that has not already used three touches
									// in a row.
									stepTime = collideEllipse(objects, obj, new int[]{5000, netHeight, 0, 0, 0, 0}, stepTime, -1);
									if (!isFault())
									{
										for (int side = 0; side < 2; side++)
										{
											if ((-1 + (side << 1)) * touches <= 3)
												stepTime = collideEllipse(objects, obj, objects[side + 1], stepTime, side);
										}
									}
								}
							}
							if (!isFault())
								playTime += stepTime;
							// The spin set by a collision takes effect only after this sub-step's
							// rotation is applied with the old spin.
							ballAngle += stepTime * ballSpin / 1000;
							ballSpin = nextSpin;
							remaining -= stepTime;
							if (touchDelta != 0)
								hitCount++;
							// rallyHits adds 1 for a touch by the human's side and 2 for the
							// opponent's, so it equals 1 only after a single own touch.
							if (touchDelta == 2 * playerSide - 1)
								rallyHits++;
							else if (touchDelta == 1 - 2 * playerSide)
								rallyHits += 2;
							if (!isFault())
							{
								// A touch by the other side resets the counter, so only
								// consecutive touches by one side add up.
								if (touchDelta * touches < 0)
									touches = 0;
								touches += touchDelta;
							}
							for (int i = 0; i < objects.length; i++)
							{
								// advance builds rows of four, so the copy updates position and
								// speed and leaves the radius columns as they are.
								for (int k = 0; k < nextState[i].length; k++)
									objects[i][k] = nextState[i][k];
							}
						}
						ballX = objects[0][0];
						ballY = objects[0][1];
						ballVX = objects[0][2];
						ballVY = objects[0][3];
						for (int i = 0; i < players.length; i++)
						{
							for (int k = 0; k < players[i].length; k++)
								players[i][k] = objects[i + 1][k];
						}

						// Bird crossing the court; the ball can knock it down
						if (birdEffect != null)
						{
							// The effect advances one frame each time the clock crosses a 142 ms
							// boundary and ends after its last six-byte frame.
							if ((lastTime - elapsed) / 142 != lastTime / 142)
								birdEffect[2]++;
							if (birdEffect[2] * 6 >= birdEffectFrames.length)
								birdEffect = null;
						}
						if (bird == null)
						{
							// A new bird may only appear on frames that cross a 15-second boundary
							// of the clock.
							if ((lastTime - elapsed) / 15000 == lastTime / 15000)
								break physics;
							if (levelData[0] <= 1)
							{
								if (random(2) == 0)
								{
									birdDataIds = new int[]{20, 21, 22};
									birdImageIds = new int[]{150, 158, 164};
								}
								else
								{
									birdDataIds = new int[]{23, 24};
									birdImageIds = new int[]{173, 181, 189};
								}
							}
							else
							{
								birdDataIds = new int[]{17, 18, 19};
								birdImageIds = new int[]{131, 136, 141};
							}
							if ((birdFrames = loadBytes(birdDataIds[0])) == null || birdFrames.length == 0)
								break physics;
							bird = new int[4];
							bird[3] = 1 - 2 * random(2);
							bird[0] = bird[3] > 0 ? 0 : worldWidth;
							// The bird's height range is converted from background pixels to world
							// units: from above net plus ball up to about the top of the view.
							int highest = (groundY + (birdFrames[5] & 0xff)) * worldWidth / viewWidth;
							int lowest = netHeight + ballRadius + ((birdFrames[3] & 0xff) + (birdFrames[5] & 0xff)) * worldWidth / viewWidth;
							bird[1] = lowest + random(highest - lowest);
							bird[2] = birdImageIds[0];
						}
						// The bird flies at 1000 units per second, three or six times faster after
						// being hit, and then animates at 28 instead of 7 frames per second.
						int speedX = bird[3] * 10000 / 10;
						int fps = 7;
						if (bird[2] >= birdImageIds[1])
						{
							speedX *= levelData[0] <= 1 ? 6 : 3;
							fps = 28;
						}
						bird[0] = (int) (bird[0] + speedX * elapsed / 1000L);
						int firstFrame = bird[2] >= birdImageIds[1] ? birdImageIds[1] : birdImageIds[0];
						if ((lastTime - elapsed) / (1000 / fps) != lastTime / (1000 / fps))
							bird[2] = firstFrame + (bird[2] - firstFrame + 1) % (birdFrames.length / 6);
						if (bird[2] < birdImageIds[1])
						{
							// The box shared by every animation frame is the intersection of all
							// frame rectangles; hitting it counts whatever frame is showing.
							int innerLeft = birdFrames[4] & 0xff;
							int innerRight = (birdFrames[4] & 0xff) + (birdFrames[2] & 0xff);
							int innerTop = birdFrames[5] & 0xff;
							int innerBottom = (birdFrames[5] & 0xff) + (birdFrames[3] & 0xff);
							for (int i = 6; i < birdFrames.length; i += 6)
							{
								innerLeft = Math.max(innerLeft, birdFrames[i + 4] & 0xff);
								innerRight = Math.min(innerRight, (birdFrames[i + 4] & 0xff) + (birdFrames[i + 2] & 0xff));
								innerTop = Math.max(innerTop, birdFrames[i + 5] & 0xff);
								innerBottom = Math.min(innerBottom, (birdFrames[i + 5] & 0xff) + (birdFrames[i + 3] & 0xff));
							}
							long dx = bird[0] - bird[3] * (innerRight + innerLeft) * worldWidth / viewWidth / 2 - ballX;
							long dy = bird[1] - (innerBottom + innerTop) * worldWidth / viewWidth / 2 - ballY;
							int radiusX = ballRadius + (innerRight - innerLeft) * worldWidth / viewWidth / 2;
							int radiusY = ballRadius + (innerBottom - innerTop) * worldWidth / viewWidth / 2;
							// The ball hits when its centre lies inside an ellipse whose radii are
							// the ball radius plus half the shared box, compared without division
							// to stay in long range.
							if (dx * dx * radiusY * radiusY + dy * dy * radiusX * radiusX < (long) radiusX * radiusX * radiusY * radiusY)
							{
								if (birdDataIds.length > 2)
								{
									birdEffectFrames = loadBytes(birdDataIds[2]);
									birdEffect = new int[5];
									birdEffect[4] = bird[3];
									birdEffect[2] = 1;
									birdEffect[3] = birdImageIds[2] - 1;
									birdEffect[0] = bird[0] * viewWidth / worldWidth - bird[3] * ((birdFrames[4] & 0xff) - (birdEffectFrames[4] & 0xff));
									birdEffect[1] = groundY - bird[1] * viewWidth / worldWidth + (birdFrames[5] & 0xff) - (birdEffectFrames[5] & 0xff);
								}
								birdHits++;
								// The current frame maps proportionally into the hit animation.
								// With ids {150, 158, 164}, frame 154 becomes 158 + 4 * 6 / 8 =
								// 161.
								bird[2] = birdImageIds[1] + (bird[2] - birdImageIds[0]) * (birdImageIds[2] - birdImageIds[1]) / (birdImageIds[1] - birdImageIds[0]);
								birdFrames = loadBytes(birdDataIds[1]);
							}
						}
						int screenX = bird[0] * viewWidth / worldWidth;
						int frame;
						// the bird is removed once every frame of it lies outside the background
						for (frame = 0; frame < birdFrames.length / 6 && (birdFrames[frame * 6 + 2] & 0xff) + (birdFrames[frame * 6 + 4] & 0xff)
								< (bird[3] < 0 ? -screenX : screenX - imageWidth(105 + levelData[0])); frame++) {}
						if (frame >= birdFrames.length / 6)
							bird = null;
					}
				}
				updateCamera();
				// The demo property gives a limit in seconds of play; reaching it leaves the game
				// as command 202 does.
				if (state == 0 && isDemo() && Application.midlet.getAppProperty(DEMO) != null
						&& playTime >= Integer.parseInt(Application.midlet.getAppProperty(DEMO)) * 1000)
					handleCommand(202);
			}
		}
	}

	private static void updateCamera()
	{
		// With the human on the right the ball sits a quarter screen from the left edge, and a
		// quarter from the right otherwise. For screen width 176, view 352 and ballX 7500: 264 -
		// 44 = 220, clamped to 176.
		int ballScreenX = ballX * viewWidth / worldWidth;
		int margin = screenWidth / 4;
		if (playerSide == 0)
			cameraX = ballScreenX + margin - screenWidth;
		else
			cameraX = ballScreenX - margin;
		cameraX = Math.min(Math.max(0, cameraX), viewWidth - screenWidth);
	}

	private int collideWall(int[][] objects, int index, int wallX, int maxY, boolean fromLeft, int time)
	{
		if (objects[index][2] == 0)
			return time;
		// The contact edge is the wall position moved back by the object's x radius toward the
		// side it comes from.
		int edge = wallX + (fromLeft ? -objects[index][4] : objects[index][4]);
		// Nothing happens unless this sub-step carries the object's edge across the wall, moving
		// toward it.
		if (fromLeft && (nextState[index][0] <= edge || objects[index][0] > edge) || !fromLeft && (nextState[index][0] >= edge || objects[index][0] < edge))
			return time;
		int hitTime;
		if ((hitTime = (edge - objects[index][0]) * 1000 / objects[index][2]) >= 0 && hitTime < time)
		{
			int[][] moved;
			// A contact above maxY passes over the wall, which lets the ball fly over the net.
			if ((moved = advance(objects, hitTime))[index][1] > maxY)
				return time;
			moved[index][0] = edge;
			// The ball bounces back with its vertical speed turned into spin, while a player
			// simply stops at the wall.
			moved[index][2] = index == 0 ? -moved[index][2] : 0;
			if (index == 0)
				nextSpin = (fromLeft ? 1 : -1) * (moved[index][3] << 8) / ballRadius / 2;
			touchDelta = 0;
			nextState = moved;
			return hitTime;
		}
		return time;
	}

	private int collideEllipse(int[][] objects, int index, int[] other, int time, int side)
	{
		long dx = objects[index][0] - other[0];
		long dy = objects[index][1] - other[1];
		long dvx = objects[index][2] - other[2];
		long dvy = objects[index][3] - other[3];
		long radiusX = (objects[index][4] + other[4]) / 50;
		long radiusY = (objects[index][5] + other[5]) / 50;
		// Solves when the relative motion reaches the summed radii on the ellipse. Distances and
		// radii are divided by 50 so the products fit in a long; a negative discriminant means the
		// paths never meet.
		long discriminant = radiusY * radiusY * dvx * dvx + radiusX * radiusX * dvy * dvy
				- (dy * dvx - dx * dvy) / 50 * (dy * dvx - dx * dvy) / 50;
		if (discriminant >= 0L && (dvx != 0L || dvy != 0L))
		{
			discriminant = sqrt(discriminant) * 50;
			// The minus root is the earlier contact and is checked first; the first root inside
			// [0, time) wins.
			for (int sign = -1; sign < 2; sign += 2)
			{
				long hitTime = (-radiusY * radiusY * dx * dvx - radiusX * radiusX * dy * dvy + sign * radiusX * radiusY * discriminant) * 1000L
						/ (radiusY * radiusY * dvx * dvx + radiusX * radiusX * dvy * dvy);
				// A ball already overlapping the net top reacts at once rather than at a past
				// time.
				if (side < 0 && dx * dx + dy * dy < radiusX * radiusX * 50 * 50 && hitTime < 0L)
					hitTime = 0L;
				if (hitTime >= 0L && hitTime < time)
				{
					nextState = advance(objects, (int) hitTime);
					int angle = atan2((int) (radiusY * (dx + dvx * hitTime / 1000L)), (int) (radiusX * (dy + dvy * hitTime / 1000L)));
					int normalX = (int) radiusY * cos(angle);
					int normalY = (int) radiusX * sin(angle);
					if (side >= 0)
					{
						int length = isqrt(normalX * normalX + normalY * normalY);
						// A player's hit sends the ball at hitSpeed along the contact normal plus
						// the player's run speed. A ball above the player keeps at least the
						// player's rising speed, and a fourth touch in a row loses four fifths of
						// the speed.
						nextState[index][2] = hitSpeed * normalX / length + other[2];
						nextState[index][3] = hitSpeed * normalY / length;
						if (nextState[index][1] > other[1])
							nextState[index][3] = Math.max(nextState[index][3], other[3]);
						if (Math.abs((touchDelta = side > 0 ? 1 : -1) + touches) > 3)
						{
							nextState[index][2] /= 5;
							nextState[index][3] /= 5;
						}
					}
					else
					{
						touchDelta = 0;
						boolean changed = false;
						int push = 100;
						// push the ball out of the net top
						while ((nextState[index][0] - other[0]) * (nextState[index][0] - other[0]) * radiusY * radiusY
								+ radiusX * radiusX * (nextState[index][1] - other[1]) * (nextState[index][1] - other[1]) < radiusX * radiusX * radiusY * radiusY * 50 * 50)
						{
							// Each pass moves the ball outward along the contact angle by one more
							// percent of the summed radii until it no longer overlaps.
							nextState[index][0] = other[0] + (int) (push * radiusX * 50 / 100L * cos(angle) >> 8);
							nextState[index][1] = other[1] + (int) (push * radiusY * 50 / 100L * sin(angle) >> 8);
							push++;
							changed = true;
						}
						long along;
						if ((along = dvx * normalX + dvy * normalY) <= 0L)
						{
							long tangentX = dvx - along * normalX / (normalX * normalX + normalY * normalY);
							long tangentY = dvy - along * normalY / (normalX * normalX + normalY * normalY);
							// An approaching ball keeps 90 percent of its sliding motion and
							// rebounds with 10 percent of its speed into the net top, gaining spin
							// from the sliding part.
							nextState[index][2] = (int) (tangentX * 90 - along * normalX / (normalX * normalX + normalY * normalY) * 10) / 100;
							nextState[index][3] = (int) (tangentY * 90 - along * normalY / (normalX * normalX + normalY * normalY) * 10) / 100;
							nextSpin = (int) ((-tangentY * normalX + tangentX * normalY) / sqrt(radiusX * radiusX + radiusY * radiusY) / ballRadius);
							changed = true;
						}
						if (nextState[index][2] == 0)
						{
							// A ball with no horizontal speed is nudged away from the net, and
							// vertical speed is forced upward, so it can't rest on the net top.
							nextState[index][2] = nextState[index][0] >= 5000 ? 1 : -1;
							changed = true;
						}
						if (nextState[index][3] < 1)
						{
							changed = true;
							nextState[index][3] = 1;
						}
						if (!changed)
						{
							// When the ball was neither moved nor redirected, the contact is
							// ignored and the full time is returned.
							hitTime = time;
							nextState = advance(objects, (int) hitTime);
						}
					}
					return (int) hitTime;
				}
			}
			return time;
		}
		return time;
	}

	private static int[][] advance(int[][] objects, int time)
	{
		int[][] moved = new int[objects.length][];
		for (int i = 0; i < objects.length; i++)
		{
			moved[i] = new int[4];
			moved[i][0] = objects[i][0] + objects[i][2] * time / 1000;
			// A slow ball within one radius of the net moves at least one unit per step, so
			// rounding can't leave it stuck on the net.
			if (i == 0 && objects[i][2] != 0 && time != 0 && objects[i][2] * time / 1000 == 0 && Math.abs(objects[0][0] - 5000) <= ballRadius)
				moved[i][0] = objects[i][0] + (objects[i][2] > 0 ? 1 : -1);
			moved[i][1] = objects[i][1] + objects[i][3] * time / 1000;
			moved[i][2] = objects[i][2];
			moved[i][3] = objects[i][3];
		}
		return moved;
	}

	private static boolean isFault()
	{
		return Math.abs(touches) > 3;
	}

	private static boolean matchEnded()
	{
		// Mode 1 ends when the left side has scored 6, which uses up the lives drawn by render.
		if (mode == 1)
			return scores[0] >= 6;
		return !(scores[0] < pointsToWin && scores[1] < pointsToWin);
	}

	private static int getScore()
	{
		// In mode 1 the score is 1000 per own point and 100 per bird hit, minus one per tenth of a
		// second of play. Other modes add the stored stage score and weight the point difference
		// by 1 + settings[7]. For 11:5, settings[7] 1 and 120 s: 6000 * 2 - 1200 = 10800.
		if (mode == 1)
			return scores[playerSide] * 1000 - (int) (playTime / 100L) + birdHits * 100;
		return readInt(8) + (scores[playerSide] - scores[0]) * 1000 * (1 + settings[7]) - (int) (playTime / 100L) + birdHits * 100;
	}

	public final void render(final Graphics g)
	{
		// Backgrounds above index 1 get a tiled sky image across the whole width first.
		if (levelData[0] > 1)
		{
			for (int x = 0; x < screenWidth; x += imageWidth(110))
				drawImage(g, 110, x, 0, Graphics.LEFT | Graphics.TOP);
		}
		drawImage(g, 105 + levelData[0], -cameraX, backgroundBottom, Graphics.LEFT | Graphics.BOTTOM);
		int offsetY = imageHeight(105 + levelData[0]) - backgroundBottom;
		// Each group of five level values is x, y, image offset, frame count and frame divisor. A
		// negative image offset instead draws particles with the last two values as period and
		// spread.
		for (int i = 1; i < levelData.length; i += 5)
		{
			if (levelData[i + 2] < 0)
				drawParticles(g, levelData[i] - cameraX, levelData[i + 1] - offsetY, levelData[i + 3], levelData[i + 4]);
			else
				drawImage(g, 128 + levelData[i + 2] + frameCount / levelData[i + 4] % levelData[i + 3], levelData[i] - cameraX, levelData[i + 1] - offsetY, Graphics.HCENTER | Graphics.BOTTOM);
		}
		if (bird != null)
		{
			int frame = bird[2] - (bird[2] >= birdImageIds[1] ? birdImageIds[1] : birdImageIds[0]);
			int x = bird[0] * viewWidth / worldWidth - bird[3] * (birdFrames[frame * 6 + 4] & 0xff) - cameraX;
			int y = groundY - bird[1] * viewWidth / worldWidth + (birdFrames[frame * 6 + 5] & 0xff);
			// Bird images face left, so a bird flying right is drawn mirrored, starting its frame
			// width further left.
			if (bird[3] < 0)
				drawImage(g, bird[2], x, y, Graphics.LEFT | Graphics.TOP);
			else
				drawMirrored(g, getImage(bird[2]), x - (birdFrames[frame * 6 + 2] & 0xff), y);
		}
		if (birdEffect != null)
		{
			int frame = birdEffect[2];
			int x = birdEffect[0] - birdEffect[4] * (birdEffectFrames[frame * 6 + 4] & 0xff) - cameraX;
			int y = birdEffect[1] + (birdEffectFrames[frame * 6 + 5] & 0xff);
			if (birdEffect[4] < 0)
				drawImage(g, birdEffect[2] + birdEffect[3], x, y, Graphics.LEFT | Graphics.TOP);
			else
				drawMirrored(g, getImage(birdEffect[2] + birdEffect[3]), x - (birdEffectFrames[frame * 6 + 2] & 0xff), y);
		}
		if (mode != 1)
		{
			g.setColor(16776960);
			drawString(g, new StringBuffer().append(scores[0]).append(" : ").append(scores[1]).toString(), screenWidth / 2, 1 + fontHeight(1) / 2,
					Graphics.HCENTER | Graphics.VCENTER, 1);
		}
		if (mode <= 1)
		{
			int y = mode == 1 ? 3 : fontHeight(1) + 2;
			g.setColor(16776960);
			drawString(g, new StringBuffer().append(getScore()).toString(), 1, y, Graphics.LEFT | Graphics.TOP, 1);
			int livesY = y + (fontHeight(1) + 5);
			if (mode == 1)
			{
				// One life icon is drawn for each point the left side can still score before the
				// match ends at 6.
				for (int i = 0; i < 6 - scores[0] - 1; i++)
					drawImage(g, 82, 1 + i * (imageWidth(82) + 1), livesY, Graphics.LEFT | Graphics.TOP);
			}
		}
		int shadowKind = 0;
		if (levelData[0] == 2)
			shadowKind = 1;
		if (levelData[0] > 2)
			shadowKind = 2;
		drawImage(g, shadowKind + 122, ballX * viewWidth / worldWidth - cameraX, groundY + 6, Graphics.HCENTER | Graphics.VCENTER);
		for (int i = 0; i < players.length; i++)
		{
			if (playerLooks[i] != -1)
				drawImage(g, shadowKind + 119, players[i][0] * viewWidth / worldWidth - cameraX, groundY + 6, Graphics.HCENTER | Graphics.VCENTER);
		}
		for (int i = 0; i < players.length; i++)
		{
			// The ball is drawn in the pass for the half it is in, before that half's player and
			// net piece, so those overlap it.
			if (ballX / 5000 == i)
			{
				int x = ballX * viewWidth / worldWidth - cameraX;
				int y = groundY - ballY * viewWidth / worldWidth;
				if ((ballAngle %= 1608) < 0)
					ballAngle += 1608;
				int frame;
				// A turn has 48 frames. The sprite holds the first quarter (12 frames), and the
				// other quarters reuse it rotated by 90, 180 and 270 degrees.
				if ((frame = ballAngle * 48 / 1608) < 12)
					drawImage(g, (level >= 3 ? 313 : 265) + frame, x, y, Graphics.HCENTER | Graphics.VCENTER);
				else
				{
					int transform = Sprite.TRANS_NONE;
					if (frame >= 36)
						transform = Sprite.TRANS_ROT270;
					else if (frame >= 24)
						transform = Sprite.TRANS_ROT180;
					else if (frame >= 12)
						transform = Sprite.TRANS_ROT90;
					int image = (level >= 3 ? 313 : 265) + frame % 12;
					g.drawRegion(getImage(image), 0, 0, imageWidth(image), imageHeight(image), transform, x, y, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			if (playerLooks[i] != -1)
			{
				int expression = -1;
				// Faces change only while a point is decided: the side where the ball fell and the
				// other side get different expressions depending on match point.
				if (isFault())
				{
					if (ballX / 5000 == i)
						expression = mode != 1 && scores[1 - i] < pointsToWin - 1 || mode == 1 && scores[0] >= 5 ? 3 : 6;
					else
						expression = mode != 1 && scores[i] >= pointsToWin - 1 ? 0 : 1;
				}
				drawPlayer(g, players[i][0] * viewWidth / worldWidth - cameraX, groundY - players[i][1] * viewWidth / worldWidth, playerLooks[i], ballX * viewWidth / worldWidth - cameraX, groundY - ballY * viewWidth / worldWidth, expression);
			}
			drawImage(g, i + 125, 5000 * viewWidth / worldWidth - cameraX, groundY - netHeight * viewWidth / worldWidth - 3, Graphics.HCENTER | Graphics.TOP);
		}
		if (state == 1)
		{
			MenuHelper.drawMenu(g, null, MenuHelper.items, MenuHelper.selection);
			return;
		}
		if (state == 6)
		{
			drawLevelIntro(g);
			return;
		}
		if (state == 10)
		{
			drawVictory(g);
			return;
		}
		if (state == 11)
		{
			drawTrophies(g);
			return;
		}
		if (state != 0)
		{
			MenuHelper.drawDialog(g);
			return;
		}
		if (message != null)
		{
			g.setColor(16776960);
			drawString(g, message, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER, 1);
		}
	}

	public static int getFigureWidth()
	{
		// Width of frame 38 of the figure table (38 * 6 + 2).
		return playerFrames[230] & 0xff;
	}

	public static int getFigureHeight()
	{
		// Height from frame 38's offset and height minus frame 26's y offset.
		return (playerFrames[233] & 0xff) + (playerFrames[231] & 0xff) - (playerFrames[161] & 0xff);
	}

	public static void drawPlayer(Graphics g, int x, int y, int look, int ballScreenX, int ballScreenY, int expression)
	{
		int body = 33;
		if (currentScreen == 5)
		{
			// On screen 5 the body frame cycles with x, and while above the floor it steps down
			// from 37 to the first frame that fits the height gained.
			body = 38 + (x + cameraX) % (playerFrames.length / 6 - 38);
			if (y < groundY - floorY * viewWidth / worldWidth)
			{
				int height = groundY - floorY * viewWidth / worldWidth - y + (playerFrames[233] & 0xff) + (playerFrames[231] & 0xff);
				for (body = 37; body > 33 && height < (playerFrames[body * 6 + 5] & 0xff) + (playerFrames[body * 6 + 3] & 0xff); body--) {}
			}
		}
		int left = x - (playerFrames[4] & 0xff) - (playerFrames[2] & 0xff) / 2;
		int top = y - (playerFrames[5] & 0xff) - (playerFrames[3] & 0xff) / 2;
		// The look number is split digit by digit over lookCounts into colour variant, head and
		// mood. With counts {4, 3, 4, 5}, look 50 gives variant 2, head 0 and mood 1.
		spriteVariant = look % lookCounts[0];
		drawSprite(g, body, left, top);
		drawSprite(g, 0, left, top);
		drawSprite(g, 1, left, top);
		int rest = look / lookCounts[0];
		int remainder = rest / lookCounts[1];
		int head = (rest % lookCounts[1] << 2) + remainder % lookCounts[2];
		int mood = remainder / lookCounts[2];
		drawSprite(g, (expression < 0 ? mood % lookCounts[3] : expression) + 26, left, top);
		drawSprite(g, 2 + (head << 1), left, top);
		int lookAngle = atan2(ballScreenX - (left + (faceData[head << 2] + faceData[(head << 2) + 1] + faceData[(head << 2) + 3]) / 2),
				ballScreenY - (top + faceData[(head << 2) + 2] + faceData[(head << 2) + 3] / 2));
		// pupils follow the ball
		for (int eye = 0; eye < 2; eye++)
		{
			byte eyeSize = faceData[(head << 2) + 3];
			int eyeX = left + (faceData[(head << 2) + eye] & 0xff);
			int eyeY = top + faceData[(head << 2) + 2];
			int pupilSize;
			if ((pupilSize = imageWidth(189)) < eyeSize)
			{
				// Shifts the pupil toward the ball by up to the gap between eye and pupil. For eye
				// 8 and pupil 3 the divisor is 2 + 1280 / 6 = 215, so cos 256 gives (8 + 5 - 3) /
				// 2 = 5 to touch the right edge and cos -256 gives 0.
				int divisor = Math.min(256, 2 + (eyeSize - pupilSize << 8) / (eyeSize - pupilSize + 1));
				eyeX += (eyeSize + (eyeSize - pupilSize) * cos(lookAngle) / divisor - pupilSize) / 2;
				eyeY += (eyeSize + (eyeSize - pupilSize) * sin(lookAngle) / divisor - pupilSize) / 2;
			}
			drawImage(g, 189, eyeX, eyeY, Graphics.LEFT | Graphics.TOP);
		}
		// The head's second frame is drawn over the pupils.
		drawSprite(g, 2 + (head << 1) + 1, left, top);
	}

	private static void drawSprite(Graphics g, int frameId, int left, int top)
	{
		// Figure frames have six bytes each; bytes 4 and 5 are the frame's offset inside the
		// figure, and image ids start at 190.
		drawImage(g, frameId + 190, left + (playerFrames[frameId * 6 + 4] & 0xff), top + (playerFrames[frameId * 6 + 5] & 0xff), Graphics.LEFT | Graphics.TOP);
	}

	public static void drawParticles(Graphics g, int x, int y, int period, int spread)
	{
		long now;
		// Particles spawn once per period; the loop walks back from the latest spawn time, and
		// period and spread must be positive as both are divisors.
		long spawn = (now = currentScreen == 5 ? lastTime : System.currentTimeMillis()) - now % period;
		while (true)
		{
			long age;
			// Each particle is delayed by up to three fourteenths of the period. Its age therefore
			// still grows for every earlier spawn, so the first one above the screen ends the
			// loop.
			if ((age = now - spawn - spawn / period % 7L * period / 7L / 2L) >= 0L)
			{
				int particleY;
				if ((particleY = (int) (y - age * screenHeight / 2000L)) < -6)
					return;
				int amplitude = (int) (1L + spawn % spread);
				// Horizontal drift is a zigzag of width amplitude whose speed and direction depend
				// on the spawn time.
				drawImage(g, 127,
						x - (int) Math.abs(amplitude
						- Math.abs(amplitude + age / (17L + spawn % 23L) * (spawn % 2L == 0L ? 1 : -1)) % (amplitude * 2)), particleY, Graphics.HCENTER | Graphics.VCENTER);
			}
			spawn -= period;
		}
	}

	private static void drawMirrored(Graphics g, Image image, int x, int y)
	{
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, Graphics.LEFT | Graphics.TOP);
	}

	private static void drawLevelIntro(Graphics g)
	{
		String[] lines;
		int titleLines = (lines = MenuHelper.wrap(getText(60), screenWidth - 8, 1)).length;
		String[] allLines = concat(lines, MenuHelper.wrap(getText(53 + level), screenWidth - 8, 1));
		int textHeight = fontHeight(1) * allLines.length;
		// The gap is a sixth of the free height, at most one text line, with one gap above,
		// between and below the blocks.
		int gap = Math.min(fontHeight(1), (screenHeight - 8 - textHeight) / 6);
		int boxHeight = textHeight + gap * 4;
		int maxWidth = 0;
		for (int i = 0; i < allLines.length; i++)
			maxWidth = Math.max(maxWidth, stringWidth(allLines[i], 1));
		int boxWidth = maxWidth + Math.min(screenWidth / 10, (screenWidth - 8 - maxWidth) / 4);
		int boxY = (screenHeight - boxHeight) / 2;
		drawPanel(g, (screenWidth - boxWidth) / 2, boxY, boxWidth, boxHeight);
		int y = boxY + gap;
		g.setColor(16777215);
		for (int i = 0; i < titleLines; i++)
		{
			drawString(g, allLines[i], screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP, 1);
			y += fontHeight(1);
		}
		int bodyY = y + gap;
		for (int i = titleLines; i < allLines.length; i++)
		{
			drawString(g, allLines[i], screenWidth / 2, bodyY, Graphics.HCENTER | Graphics.TOP, 1);
			bodyY += fontHeight(1);
		}
	}

	private static void drawVictory(Graphics g)
	{
		int image = 93 + settings[7];
		String[] lines;
		int titleLines = (lines = MenuHelper.wrap(getText(52), screenWidth - 8, 1)).length;
		// selection holds the high-score rank from command 206, or -1 when the score made no
		// table.
		if (MenuHelper.selection >= 0)
			lines = concat(lines, MenuHelper.wrap(MenuHelper.format(getText(97), "<>", MenuHelper.selection + 1), screenWidth - 8, 1));
		int contentHeight = fontHeight(1) * lines.length + imageHeight(image);
		int gap = Math.min(fontHeight(1), (screenHeight - 8 - contentHeight) / 6);
		int boxHeight = contentHeight + gap * 4;
		int maxWidth = 0;
		for (int i = 0; i < lines.length; i++)
			maxWidth = Math.max(maxWidth, stringWidth(lines[i], 1));
		int widest;
		int boxWidth = (widest = Math.max(maxWidth, imageWidth(image))) + Math.min(screenWidth / 10, (screenWidth - 8 - widest) / 4);
		int boxY = (screenHeight - boxHeight) / 2;
		drawPanel(g, (screenWidth - boxWidth) / 2, boxY, boxWidth, boxHeight);
		int y = boxY + gap;
		g.setColor(16777215);
		for (int i = 0; i < titleLines; i++)
		{
			drawString(g, lines[i], screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP, 1);
			y += fontHeight(1);
		}
		int imageY = y + gap;
		drawImage(g, image, screenWidth / 2, imageY, Graphics.HCENTER | Graphics.TOP);
		int textY = imageY + (imageHeight(image) + gap);
		for (int i = titleLines; i < lines.length; i++)
		{
			drawString(g, lines[i], screenWidth / 2, textY, Graphics.HCENTER | Graphics.TOP, 1);
			textY += fontHeight(1);
		}
	}

	private static void drawTrophies(Graphics g)
	{
		if (trophyLayout == null)
			trophyLayout = loadBytes(9);
		int width = 0;
		int height = 0;
		// Layout holds an (x, y) byte pair for each image from 96 on; the panel is sized to
		// contain every one of them.
		for (int i = 0; i < trophyLayout.length / 2; i++)
		{
			width = Math.max(imageWidth(i + 96) + (trophyLayout[i * 2] & 0xff), width);
			height = Math.max(imageHeight(i + 96) + (trophyLayout[i * 2 + 1] & 0xff), height);
		}
		int top = (screenHeight - height) / 2;
		int left = (screenWidth - width) / 2;
		drawPanel(g, left, top, width, height);
		int background;
		// After 3.5 s on the final level the trophy screen switches to its second background
		// image.
		if (level == 6 && screenTime >= 3500)
			background = 1;
		else
			background = 0;
		drawImage(g, background + 96, left + (trophyLayout[background * 2] & 0xff), top + (trophyLayout[background * 2 + 1] & 0xff), Graphics.LEFT | Graphics.TOP);
		// the newest trophy blinks for a while
		for (int i = 2; i <= 2 + level; i++)
		{
			// Earlier trophies always show, while the one for this level blinks every 500 ms until
			// 3 s have passed.
			if (i < 2 + level || screenTime >= 3000 || screenTime / 500 % 2 == 1)
				drawImage(g, i + 96, left + (trophyLayout[i * 2] & 0xff), top + (trophyLayout[i * 2 + 1] & 0xff), Graphics.LEFT | Graphics.TOP);
		}
	}

	public static void pause()
	{
		if (state == 0)
			handleCommand(201);
	}

	private static void updateSoftKeys()
	{
		if (state == 0)
		{
			setSoftKeys(-1, 12);
			return;
		}
		if (state == 1)
		{
			setSoftKeys(MenuHelper.selection < 0 ? -1 : 9, 7);
			return;
		}
		if (state == 6 || state == 10)
			setSoftKeys(10, -1);
	}

	/**
	 * Returns true for every command this screen handles, so a caller can tell a handled command
	 * from an unknown one.
	 */
	public static boolean handleCommand(int command)
	{
		switch (command)
		{
			case 200:
				state = 0;
				updateSoftKeys();
				return true;
			case 201:
				// The pause menu offers entries 0 to 2, matched by the input switch in update;
				// entry 1 shows the current value of settings[0].
				MenuHelper.items = new String[]{getText(25), getText(settings[0] != 0 ? 22 : 21), getText(28)};
				MenuHelper.selection = 0;
				MenuHelper.scrollOffset = 0;
				MenuHelper.cursorTimer = 0;
				state = 1;
				updateSoftKeys();
				return true;
			case 202:
				nextScreen = isDemo() ? 41 : 4;
				return true;
			case 203:
				newMatch();
				return true;
			case 204:
				// Only one leave request is taken, and none while state 5 is showing; a running
				// match asks for confirmation on screen 35.
				if (nextScreen < 0 && state != 5)
				{
					if (state != 3 && !matchEnded())
						nextScreen = 35;
					else
						setState(5);
				}
				return true;
			case 205:
				setState(8);
				return true;
			case 206:
				// settings[6] counts finished stages so screen 41 is shown after more than
				// getPromptInterval of them; screen 40 follows otherwise.
				settings[6]++;
				// The stage score is stored so the next stage's getScore builds on it; after the last
				// stage, getScore already counts it once for the high score.
				if (level < 6)
					writeInt(getScore(), 8);
				if (level >= 6)
				{
					settings[6] = 0;
					MenuHelper.selection = submitHighScore();
					setState(9);
				}
				else if (settings[6] > getPromptInterval())
				{
					settings[6] = 0;
					nextScreen = 41;
				}
				else
					nextScreen = 40;
				saveSettings();
				return true;
			case 207:
				setState(10);
				return true;
			default:
				return false;
		}
	}

	/**
	 * Shows the dialog or panel for the new state, then stores it; the order matters because the
	 * result text reads the old state.
	 */
	private static void setState(int newState)
	{
		if (newState == 2)
			MenuHelper.showDialogById(-1, 72, 16, 201, 15, 202);
		if (newState == 4)
			MenuHelper.showDialogById(-1, 91, -1, -1, 11, 202);
		if (newState == 7)
			MenuHelper.showDialogById(-1, 94, 10, 205, -1, -1);
		if (newState == 9)
			MenuHelper.showDialogById(-1, 76, 10, 207, -1, -1);
		if (newState == 8)
		{
			screenTime = 0;
			MenuHelper.showDialogById(-1, 77, 10, 200, -1, -1);
		}
		if (newState == 3 || newState == 5)
		{
			String text = new StringBuffer().append(getText(26)).append("\n\n").toString();
			// A match given up from state 4 or not yet over gets no result text, only the closing
			// question.
			if (state != 4 && matchEnded())
			{
				// A high score is offered in mode 1 and in mode 0 when the human did not lose;
				// other modes only show the score line.
				if (mode <= 1 && (mode != 0 || scores[playerSide] >= scores[1 - playerSide]))
				{
					int score = getScore();
					int rank;
					if ((rank = submitHighScore()) >= 0)
					{
						text = new StringBuffer().append(text).append(MenuHelper.format(getText(97), "<>", rank + 1)).append("\n\n")
								.toString();
					}
					text = new StringBuffer().append(text).append(MenuHelper.format(getText(87), "<>", score)).append("\n").toString();
				}
				else
				{
					String result = MenuHelper.formatText(getText(scores[playerSide] > scores[1 - playerSide] ? 85 : 86), "<>",
							new StringBuffer().append(scores[playerSide]).append(":").append(scores[1 - playerSide]).toString());
					text = new StringBuffer().append(result).append("\n").toString();
				}
			}
			MenuHelper.showDialog(null, new StringBuffer().append(text).append(getText(88)).toString(), 10, 203, 11, 202);
		}
		state = newState;
		if (newState == 6)
			updateSoftKeys();
	}

	private static int submitHighScore()
	{
		int score = getScore();
		int rank = 5;
		int tableOffset = mode == 1 ? 12 : 32;
		// The table holds five descending ints, four bytes apart. Scores {900, 700, 500, 300, 100}
		// with 600 stop at rank 2; 500 and 300 shift down and 600 is written, giving {900, 700,
		// 600, 500, 300}.
		for (; rank > 0 && score > readInt(tableOffset + (rank - 1 << 2)); rank--) {}
		if (rank < 5)
		{
			for (int i = 3; i >= rank; i--)
				writeInt(readInt(tableOffset + (i << 2)), tableOffset + (i + 1 << 2));
			writeInt(score, tableOffset + (rank << 2));
			if (mode == 0)
			{
				// In mode 0 the difficulty setting of each entry shifts along with its score in
				// settings from 52 on.
				for (int i = 3; i >= rank; i--)
					settings[i + 52 + 1] = settings[i + 52];
				settings[rank + 52] = settings[7];
			}
			saveSettings();
			return rank;
		}
		return -1;
	}
}

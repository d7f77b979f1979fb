import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that turns key presses into game actions. Its game state lives in static fields, so the
 * handlers read and change it through the class rather than through one instance.
 */
public class GameCanvas extends Canvas implements Runnable
{
	public static GameCanvas instance;
	Thread gameThread;
	private static boolean loaded = false;
	private static boolean loadingDone = false;
	public static String currentText = "";
	public static int[][] valueTable;
	public static Course course;
	public static boolean musicOn = true;
	public static short menuChoice;
	public static short savedMenuChoice;
	public static boolean paused = false;
	public static short[] buttonPressed;
	public static boolean inGameMenu = false;
	public static boolean retryPrompt = false;
	public static boolean moreGamesPrompt = false;
	public static boolean quitToMenuPrompt = false;
	public static boolean newGamePrompt = false;
	public static boolean exitPrompt = false;
	public static boolean helpOpen = false;
	public static boolean aboutOpen = false;
	public static boolean transitionReady = false;
	public static int gameState;
	public static int frameCounter;
	public static boolean confirmed;
	public static boolean needsRedraw = true;
	public static Image[] spriteImages;
	public static Image titleImage;
	public static Image[] titleImages;
	public static Image[] iconImages;
	public static Image[] splashImages;
	public static Image[] menuImages;
	public static Image backgroundImage;
	public static Image frameImage;
	public static Image[] portraitImages;
	public static Image[] hudImages;
	public static Image[] panelImages;
	public static Image urlImage;
	public static Image copyrightImage;
	public static boolean animating;
	public static Image[] backBuffers;
	public static long lastTime;
	public static int viewX;
	public static int viewY;
	public static Story story = null;
	public static Shot shot = null;
	public static long[] times;
	public static short titleFrame;
	public static short dialogIndex;
	public static short scrollOffset = -100;
	public static short fadeStep = 0;
	public static short pauseChoice;
	public static short retryChoice;
	public static short helpPage;
	public static short aboutPage;
	public static boolean inputLocked;
	public static short animFrame;
	public static short splashTimer = 0;
	public static String[] texts;
	public static short settingsFlag = 1;
	public static String[] labels;
	public static short[][] courseHoles;
	public static short[] holeMaps;
	public static short[] holePars;
	public static int[][] scoreTable;
	public static byte[][] mapData;
	public static short[][] holeLayout;
	public static int[] scores;
	public static int speakerIndex;
	public static int[] counters = {0, 0, 0};
	public static int points;
	public static int totalScore;
	public static int shownScore;
	public static short bestCourse;
	public static int bestScore;
	public static int bestStrokes;
	public static int pointsDisplay;
	public static int swingSpeed;
	public static int windAngle;
	public static short swingTimer;
	public static short powerStep;
	public static short bonusCount = 0;
	public static short bestRank = 0;
	public static boolean demoMode = false;
	public static short[] holeOrder;
	public static short[] holeFlags;
	public static String[] playerNames;
	public static short[][] startPositions = {{9, 11}, {7, 6}, {5, 9}};
	public static short[][] statTable = {{70, 70, 90}, {55, 95, 80}, {95, 50, 75}, {95, 50, 80}};
	public static short[] statOrder = {1, 0, 2, 1};
	public static boolean vibrationOn;
	public static boolean debug = false;
	boolean started = false;
	private static boolean initialized = false;
	static int tickCount;
	public static long startTime = 0L;
	public static int keyState = 0;
	public static int keyRepeat = 0;
	public static int keyDelay = 0;
	public static boolean recordsReady;
	public static short menuTimer = 0;
	public boolean paintPending;
	public boolean shown;
	public static BitmapFont textFont;
	public static BitmapFont titleFont;
	private static String checkCode = "14228";
	public static boolean cheatsEnabled = true;

	/**
	 * Handles the select key. Open overlays are checked in a fixed order before gameState is, so
	 * when several flags are set, only the first one listed reacts. Returns true when the press
	 * was consumed.
	 */
	public boolean handleSelect()
	{
		if (inGameMenu)
		{
			switch (pauseChoice)
			{
				case 0:
					inGameMenu = false;
					needsRedraw = true;
					break;
				case 1:
					openHelp();
					helpPage = 0;
					helpOpen = true;
					inGameMenu = false;
					needsRedraw = true;
					break;
				case 2:
					clearKeys();
					aboutPage = 0;
					aboutOpen = true;
					needsRedraw = true;
					inGameMenu = false;
					break;
				case 3:
					confirmed = false;
					quitToMenuPrompt = true;
					needsRedraw = true;
					inGameMenu = false;
					break;
				case 4:
					confirmed = false;
					moreGamesPrompt = true;
					needsRedraw = true;
					inGameMenu = false;
					break;
				default:
					return false;
			}
			Tools.repaintScreen();
			return true;
		}
		// Cancelling returns to the in-game menu, except on the main menu (gameState 3), where the
		// prompt just closes.
		if (moreGamesPrompt)
		{
			if (!confirmed)
			{
				if (gameState != 3)
				{
					moreGamesPrompt = false;
					inGameMenu = true;
					confirmed = false;
					Tools.collectGarbage();
				}
				else
				{
					moreGamesPrompt = false;
					confirmed = false;
					Tools.collectGarbage();
				}
			}
			else
			{
				// Both images are loaded before entering state 84, and every handler swallows keys
				// in that state.
				urlImage = Tools.loadImage("/url.png");
				copyrightImage = Tools.loadImage("/copyright.png");
				moreGamesPrompt = false;
				setState(84);
			}
			Tools.repaintScreen();
			return true;
		}
		if (quitToMenuPrompt)
		{
			if (!confirmed)
			{
				if (gameState != 3)
				{
					quitToMenuPrompt = false;
					confirmed = false;
					inGameMenu = true;
				}
			}
			else
			{
				// The game is saved before leaving. The main menu then opens with entry 1
				// highlighted.
				saveGame();
				quitToMenuPrompt = false;
				confirmed = false;
				retryPrompt = false;
				menuChoice = 1;
				setState(3);
			}
			needsRedraw = true;
			Tools.repaintScreen();
			return true;
		}
		if (newGamePrompt)
		{
			// The prompt closes on either answer. Only a confirmed answer starts a new game in
			// state 4.
			newGamePrompt = false;
			if (confirmed)
			{
				setState(4);
			}
			confirmed = false;
			needsRedraw = true;
			Tools.repaintScreen();
			return true;
		}
		if (paused)
		{
			paused = false;
			buttonPressed = null;
			Tools.repaintScreen();
			return true;
		}
		if (helpOpen)
		{
			helpOpen = false;
			closeHelp();
			helpPage = 0;
			// Help opened from the main menu returns there. Opened during play, it returns to the
			// in-game menu.
			if (gameState != 3)
			{
				inGameMenu = true;
			}
			needsRedraw = true;
			Tools.repaintScreen();
			return true;
		}
		if (aboutOpen)
		{
			aboutOpen = false;
			if (gameState != 3)
			{
				inGameMenu = true;
			}
			else
			{
				clearKeys();
				setInputMode((short) 1, true);
			}
			needsRedraw = true;
			Tools.repaintScreen();
			return true;
		}
		if (retryPrompt)
		{
			// Choice 0 retries in state 40. Any other choice copies totalScore into shownScore and
			// shows results in state 41.
			if (retryChoice == 0)
			{
				needsRedraw = true;
				setInputMode((short) 5, false);
				showRetry();
				setState(40);
			}
			else
			{
				shownScore = totalScore;
				needsRedraw = true;
				setInputMode((short) 5, false);
				showResults();
				setState(41);
			}
			retryPrompt = false;
			needsRedraw = true;
			Tools.repaintScreen();
			return true;
		}
		if (exitPrompt)
		{
			if (confirmed)
			{
				// A confirmed exit ends without a repaint.
				exitGame();
			}
			else
			{
				exitPrompt = false;
				needsRedraw = true;
				Tools.repaintScreen();
			}
			return true;
		}
		switch (gameState)
		{
			case 1:
				// The splash ignores select until splashTimer passes 60.
				if (splashTimer > 60)
				{
					if (!musicOn)
					{
						musicOn = true;
						playMusic(1);
					}
					titleFrame = 0;
					initTitleMenu();
					setState(2);
					Tools.repaintScreen();
				}
				break;
			case 3:
				savedMenuChoice = menuChoice;
				switch (menuChoice)
				{
					case 0:
						if (hasSavedGame())
						{
							setState(52);
						}
						else
						{
							// probe the free record store space before starting a new game
							try
							{
								RecordStore store = RecordStore.openRecordStore("FGolf_Size", true);
								// 350 bytes is the least free space accepted. Less goes to state
								// 58, where confirming still starts the game and cancelling
								// returns to the menu.
								if (store.getSizeAvailable() < 350)
								{
									setState(58);
								}
								else
								{
									setState(4);
								}
								store.closeRecordStore();
								store = null;
								// The store exists only for this size check, so it is deleted
								// straight away.
								RecordStore.deleteRecordStore("FGolf_Size");
							}
							catch (Exception e)
							{
								// Any failure during the check lets the new game start anyway.
								setState(4);
							}
						}
						Tools.repaintScreen();
						break;
					case 1:
						if (!hasSavedGame())
						{
							// With no saved game, continue turns into a new-game prompt whose
							// answer starts as yes.
							confirmed = true;
							newGamePrompt = true;
							needsRedraw = true;
						}
						else
						{
							clearKeys();
							loadingDone = true;
							loadGame();
							resumeGame();
						}
						Tools.repaintScreen();
						break;
					case 2:
						openHelp();
						helpPage = 0;
						helpOpen = true;
						Tools.repaintScreen();
						break;
					case 3:
						clearKeys();
						aboutPage = 0;
						aboutOpen = true;
						Tools.repaintScreen();
						break;
					case 4:
						setState(54);
						Tools.repaintScreen();
						break;
					case 5:
						confirmed = false;
						exitPrompt = true;
						Tools.repaintScreen();
						break;
					case 6:
						settingsFlag = 0;
						setState(61);
						Tools.repaintScreen();
						break;
					case 7:
						confirmed = false;
						moreGamesPrompt = true;
						Tools.repaintScreen();
						break;
					default:
						break;
				}
				break;
			case 4:
				// Title and splash images are dropped before play so their memory can be
				// reclaimed.
				titleImage = null;
				titleImages = null;
				splashImages = null;
				Tools.collectGarbage();
				loaded = true;
				clearKeys();
				setInputMode((short) 5, false);
				fadeStep = 0;
				setState(81);
				needsRedraw = true;
				Tools.repaintScreen();
				break;
			case 6:
				// dialogIndex 28 marks the end of the dialog, and case 5 sets it. After that,
				// select builds a fresh Shot and moves to state 7.
				if (dialogIndex != 28)
				{
					String line = story.lines[story.pageOffsets[dialogIndex][speakerIndex] + Story.textBase];
					// The first character of each stored line is never shown.
					String text = line.substring(1, line.length());
					switch (Story.textState)
					{
						case 1:
							{
								// The text moves beside the speaker portrait by the portrait
								// width, less textMargin, plus 5, signed by textDirection. A
								// portrait 40 wide with margin 10 and direction -1 moves textX by
								// -35.
								int width = portraitImages[0 + speakerIndex].getWidth() - Story.textMargin;
								width += 5;
								Story.textX += (short) (Story.textDirection * width);
								Story.textState = 2;
								break;
							}
						case 2:
							// reveal the text, wrapping at spaces once a line gets too wide
							while (text.length() - 1 > Story.lineEnd[Story.currentLine])
							{
								Story.lineEnd[Story.currentLine]++;
								int start = Story.lineStart[Story.currentLine];
								int end = Story.lineEnd[Story.currentLine];
								int wrap = 0;
								// The next word is measured only at a space. If the span from the
								// line start to the following space is wider than maxLineWidth,
								// the line breaks after this space.
								if (text.substring(end, end + 1).equals(" "))
								{
									int indexOf = text.indexOf(" ", end + 1);
									if (indexOf != -1)
									{
										String word = text.substring(start, indexOf);
										if (textFont.stringWidth(word) > Story.maxLineWidth)
										{
											// A page holds three lines, 0 to 2. A word that would
											// need a fourth line stops the reveal here until the
											// next press.
											if (Story.currentLine == 2)
											{
												break;
											}
											wrap = 1;
										}
									}
								}
								if (wrap != 0)
								{
									Story.currentLine++;
									// The new line starts just after the space, with one character
									// already showing.
									Story.lineStart[Story.currentLine] = end + 1;
									Story.lineEnd[Story.currentLine] = end + 2;
								}
							}
							Story.textState = 3;
							break;
						case 3:
							Story.textState = 2;
							// State 3 waits for a press. If all the text is shown, the dialog
							// ends; otherwise the next page starts.
							if (text.length() - 1 <= Story.lineEnd[Story.currentLine])
							{
								Story.textState = 4;
								endDialog();
								break;
							}
							Story.currentLine = 0;
							// The next page begins just past the last shown character. If
							// lineEnd[2] is 57, line 0 spans 58 to 59.
							Story.lineStart[0] = Story.lineEnd[2] + 1;
							Story.lineEnd[0] = Story.lineStart[0] + 1;
							break;
						case 4:
							endDialog();
							break;
						case 5:
							Story.textState = 0;
							dialogIndex = 28;
							story.lines = null;
							Tools.collectGarbage();
							clearKeys();
							break;
						default:
							break;
					}
				}
				else
				{
					// The old shot is released before garbage collection so the new Shot can reuse
					// its memory.
					shot = null;
					Tools.collectGarbage();
					setInputMode((short) 5, false);
					shot = new Shot();
					needsRedraw = true;
					setState(7);
				}
				Tools.repaintScreen();
				break;
			case 7:
				setInputMode((short) 5, false);
				fadeStep = 0;
				animating = false;
				loadingDone = true;
				setState(51);
				Tools.repaintScreen();
				break;
			case 10:
				if (Shot.phase == 5)
				{
					finishShot();
				}
				break;
			case 20:
				Tools.collectGarbage();
				animating = false;
				clearKeys();
				initHole(false);
				setState(22);
				Tools.repaintScreen();
				break;
			case 22:
				switch (Shot.driveState)
				{
					case 0:
						animating = false;
						// courseHoles maps a course and hole to an index into holeMaps.
						loadHoleMap(holeMaps[courseHoles[Story.courseIndex][Story.holeIndex]]);
						Tools.collectGarbage();
						shot = new Shot();
						Shot.driveState = 1;
						Shot.meterSpeed = Tools.speedForLevel(swingSpeed);
						swingTimer = 0;
						Audio.playTrack(0);
						Tools.repaintScreen();
						break;
					case 1:
						// While input is locked, presses do nothing but still count as consumed.
						if (inputLocked)
						{
							break;
						}
						// The meter takes three presses: one starts it, one sets power on the way
						// up, and one sets accuracy on the way back down.
						if (Shot.meterRunning)
						{
							// Once power is set, a press counts only after the meter has fallen to
							// 50 or below. Earlier presses return false.
							if (Shot.powerSet && Shot.meterValue <= 50)
							{
								Shot.accuracy = Shot.meterValue;
								Shot.pauseTicks = 18;
								if (Shot.shotType == 0)
								{
									setInputMode((short) 5, false);
								}
								else
								{
									setInputMode((short) 6, false);
								}
								Shot.driveState = 2;
								if (Shot.shotType == 0)
								{
									Shot.result = 1;
								}
								Audio.playEffect(4);
								needsRedraw = true;
								Shot.meterRunning = false;
								Tools.repaintScreen();
								break;
							}
							if (!Shot.powerSet)
							{
								Shot.power = Shot.meterValue;
								// A power of 100 or more makes the shot overpowered and switches
								// input to mode 5 instead of 6.
								if (Shot.power >= 100)
								{
									Shot.overPowered = true;
									Shot.overTimer = 0;
									setInputMode((short) 5, false);
								}
								else
								{
									setInputMode((short) 6, false);
								}
								Shot.powerSet = true;
								// Only a positive speed is negated, so the meter runs back down
								// whichever sign it had.
								Shot.meterSpeed = Shot.meterSpeed > 0 ? -Shot.meterSpeed : Shot.meterSpeed;
								break;
							}
							return false;
						}
						clearKeys();
						setInputMode((short) 7, false);
						Shot.meterRunning = true;
						Shot.powerSet = false;
						break;
					default:
						return false;
				}
				break;
			case 23:
				switch (Shot.approachState)
				{
					case 0:
						Shot.approachState = 1;
						// The meter is cleared here and again each time it is started.
						Shot.meterValue = 0;
						Shot.meterTick = 0;
						Shot.meterRunning = false;
						Shot.powerSet = false;
						Shot.meterSpeed = Tools.speedForLevel(swingSpeed);
						powerStep = 0;
						swingTimer = 0;
						Shot.showMeter = true;
						needsRedraw = true;
						animating = false;
						Tools.repaintScreen();
						Audio.playTrack(0);
						break;
					case 1:
						if (inputLocked)
						{
							break;
						}
						if (Shot.meterRunning)
						{
							if (Shot.powerSet && Shot.meterValue <= 50)
							{
								Shot.accuracy = Shot.meterValue;
								powerStep = 0;
								if (Shot.shotType == 0)
								{
									setInputMode((short) 5, false);
								}
								else
								{
									setInputMode((short) 6, false);
								}
								Shot.approachState = 2;
								Shot.meterRunning = false;
								if (Shot.shotType == 0)
								{
									Shot.result = 1;
								}
								Audio.playEffect(4);
								Tools.repaintScreen();
								break;
							}
							if (!Shot.powerSet)
							{
								Shot.power = Shot.meterValue;
								if (Shot.power >= 100)
								{
									setInputMode((short) 5, false);
									Shot.overPowered = true;
									Shot.overTimer = 0;
								}
								else
								{
									setInputMode((short) 6, false);
								}
								Shot.powerSet = true;
								Shot.meterSpeed = Shot.meterSpeed > 0 ? -Shot.meterSpeed : Shot.meterSpeed;
								break;
							}
							return false;
						}
						clearKeys();
						setInputMode((short) 7, false);
						Shot.meterValue = 0;
						Shot.meterTick = 0;
						Shot.meterRunning = true;
						Shot.powerSet = false;
						break;
					default:
						return false;
				}
				break;
			case 25:
				// In state 0 a press arms three attempts. In state 5 the first press resets the
				// aim and the next one starts the putt.
				switch (PuttGame.state)
				{
					case 0:
						clearKeys();
						PuttGame.state = 5;
						PuttGame.aim = 0;
						PuttGame.ready = true;
						PuttGame.moving = false;
						PuttGame.attempts = 3;
						PuttGame.step = 0;
						Shot.meterRunning = false;
						Shot.powerSet = false;
						needsRedraw = true;
						Tools.repaintScreen();
						break;
					case 5:
						if (PuttGame.ready)
						{
							preparePutt();
							// The putt background is drawn into backBuffers[0] before the putt
							// starts.
							Renderer.drawPuttBackground(backBuffers[0].getGraphics());
							PuttGame.target = PuttGame.aim;
							PuttGame.step = 0;
							PuttGame.state = 2;
							PuttGame.finished = false;
							tickCount = 0;
							startPutt();
							Tools.repaintScreen();
							break;
						}
						setInputMode((short) 7, false);
						PuttGame.aim = 0;
						PuttGame.ready = true;
						break;
					default:
						return false;
				}
				break;
			case 26:
				setState(27);
				Renderer.drawStateScreen(backBuffers[0].getGraphics(), 27);
				needsRedraw = true;
				Tools.repaintScreen();
				break;
			case 27:
				initEnding();
				setState(28);
				needsRedraw = true;
				Tools.repaintScreen();
				break;
			case 28:
				updateEnding();
				needsRedraw = true;
				Tools.repaintScreen();
				break;
			case 29:
				clearKeys();
				// Any course after index 0 goes straight to the next course. Course 0 passes
				// through state 60 first.
				if (Story.courseIndex > 0)
				{
					prepareNextCourse();
					fadeStep = 0;
					setState(81);
				}
				else
				{
					setState(60);
					needsRedraw = true;
				}
				Tools.repaintScreen();
				break;
			case 40:
				if (Story.retryState == 0)
				{
					updateRetry();
				}
				break;
			case 41:
				updateResults();
				Tools.repaintScreen();
				break;
			case 51:
				// The fade is left only once fadeStep reaches 4 and transitionReady is set. Both
				// are needed.
				if (fadeStep == 4 && transitionReady)
				{
					setState(20);
					setInputMode((short) 0, false);
					transitionReady = false;
					Tools.repaintScreen();
				}
				break;
			case 52:
				if (confirmed)
				{
					// The saved game is deleted first. The same space check as a fresh start then
					// runs.
					deleteSavedGame();
					try
					{
						RecordStore store = RecordStore.openRecordStore("FGolf_Size", true);
						if (store.getSizeAvailable() < 350)
						{
							setState(58);
						}
						else
						{
							setState(4);
						}
						store.closeRecordStore();
						store = null;
						RecordStore.deleteRecordStore("FGolf_Size");
					}
					catch (Exception e)
					{
						setState(4);
					}
				}
				else
				{
					// Cancelling restores the menu entry that was highlighted when select was
					// pressed.
					menuChoice = savedMenuChoice;
					setState(3);
				}
				Tools.repaintScreen();
				break;
			case 54:
				// The first select only sets recordsReady. The records are checked on the next
				// press.
				if (recordsReady)
				{
					// All four best values at zero means nothing is recorded yet, which leads to
					// state 93.
					if (bestScore == 0 && bestStrokes == 0 && bestCourse == 0 && bestRank == 0)
					{
						setState(93);
						Tools.repaintScreen();
						break;
					}
					loadRecords();
					// If currentText is still empty after loading, state 91 is used instead of 55.
					if (currentText.length() == 0)
					{
						setState(91);
					}
					else
					{
						setState(55);
					}
				}
				else
				{
					recordsReady = true;
				}
				Tools.repaintScreen();
				break;
			case 56:
				setState(3);
				Tools.repaintScreen();
				break;
			case 57:
				setState(3);
				Tools.repaintScreen();
				break;
			case 58:
				if (confirmed)
				{
					setState(4);
				}
				else
				{
					menuChoice = savedMenuChoice;
					setState(3);
				}
				Tools.repaintScreen();
				break;
			case 60:
				prepareNextCourse();
				fadeStep = 0;
				setState(81);
				Tools.repaintScreen();
				break;
			case 61:
				setState(3);
				Tools.repaintScreen();
				Tools.collectGarbage();
				break;
			case 81:
				if (fadeStep == 4 && transitionReady)
				{
					setState(6);
					transitionReady = false;
					Tools.repaintScreen();
				}
				break;
			case 84:
				break;
			case 93:
				setState(3);
				Tools.repaintScreen();
				break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * Back key. Prompts and menus that need an answer return false, and a pause is lifted. Returns
	 * true when consumed.
	 */
	public boolean handleBack()
	{
		if (moreGamesPrompt)
		{
			return false;
		}
		if (quitToMenuPrompt)
		{
			return false;
		}
		if (newGamePrompt)
		{
			return false;
		}
		if (inGameMenu)
		{
			return false;
		}
		if (aboutOpen)
		{
			return false;
		}
		if (helpOpen)
		{
			return false;
		}
		if (paused)
		{
			paused = false;
			buttonPressed = null;
			Tools.repaintScreen();
			return true;
		}
		switch (gameState)
		{
			case 22:
				switch (Shot.driveState)
				{
					case 0:
						paused = true;
						// While paused, the four button slots all start at 0.
						buttonPressed = new short[4];
						for (int i = 0; i < 4; i++)
						{
							buttonPressed[i] = 0;
						}
						Tools.repaintScreen();
						return true;
					default:
						return false;
				}
			case 23:
				switch (Shot.approachState)
				{
					case 0:
						paused = true;
						buttonPressed = new short[4];
						for (int i = 0; i < 4; i++)
						{
							buttonPressed[i] = 0;
						}
						Tools.repaintScreen();
						return true;
					default:
						return false;
				}
			case 25:
				// A skip is allowed only before the putt is armed: in state 0, or in state 5
				// before the aim is ready.
				if (PuttGame.state != 0 && (PuttGame.state != 5 || PuttGame.ready))
				{
					break;
				}
				PuttGame.skipped = true;
				skipPutt();
				PuttGame.state = 6;
				needsRedraw = true;
				Tools.repaintScreen();
				break;
			case 40:
				// Back is ignored until retryDelay runs out.
				if (Story.retryDelay > 0)
				{
					return false;
				}
				Story.retryState = 1;
				setInputMode((short) 5, false);
				showRetry();
				needsRedraw = true;
				Tools.repaintScreen();
				break;
			case 84:
				break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * Key 1 picks main menu entry 0, or turns the aim by +10 while aiming.
	 */
	public boolean handleKey1()
	{
		if (quitToMenuPrompt)
		{
			return false;
		}
		if (moreGamesPrompt)
		{
			return false;
		}
		if (newGamePrompt)
		{
			return false;
		}
		if (inGameMenu)
		{
			return false;
		}
		if (aboutOpen)
		{
			return false;
		}
		if (paused)
		{
			return false;
		}
		if (helpOpen)
		{
			return false;
		}
		switch (gameState)
		{
			case 3:
				menuChoice = 0;
				return handleSelect();
			case 22:
				if (Shot.driveState == 0 && !Tools.isBusy())
				{
					// aimAngle is changed in place and then passed through Tools.wrapAngle. The
					// cast narrows the long result of the assignment back to int.
					Shot.aimAngle = Tools.wrapAngle((int) (Shot.aimAngle += 10L));
					updateAim();
					Tools.repaintScreen();
				}
				break;
			case 23:
				if (!Tools.isBusy())
				{
					Shot.aimAngle = Tools.wrapAngle((int) (Shot.aimAngle += 10L));
					updateAim();
					Tools.repaintScreen();
				}
				break;
			case 84:
				break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * Key 2 picks menu entry 1, moves within overlays, or picks club 1 with stance 0 and spin 1
	 * while aiming.
	 */
	public boolean handleKey2()
	{
		if (quitToMenuPrompt)
		{
			return false;
		}
		if (newGamePrompt)
		{
			return false;
		}
		if (moreGamesPrompt)
		{
			return false;
		}
		if (inGameMenu)
		{
			return handleNavigate();
		}
		if (aboutOpen)
		{
			return handleNavigate();
		}
		if (paused)
		{
			return handleNavigate();
		}
		if (helpOpen)
		{
			return false;
		}
		if (retryPrompt)
		{
			return handleNavigate();
		}
		if (exitPrompt)
		{
			return false;
		}
		switch (gameState)
		{
			case 3:
				menuChoice = 1;
				return handleSelect();
			case 6:
				return handleNavigate();
			case 22:
				if (Shot.driveState != 2 && !Tools.isBusy())
				{
					Shot.club = 1;
					Shot.stance = 0;
					Shot.spin = 1;
					selectClub();
					break;
				}
				return false;
			case 23:
				if (Shot.approachState != 2 && !Tools.isBusy())
				{
					Shot.club = 1;
					Shot.stance = 0;
					Shot.spin = 1;
					selectClub();
					break;
				}
				return false;
			case 41:
				// With cheats on, key 2 on the results screen adds 10000 to totalScore. With
				// cheats off, control falls into the state 40 case and navigates.
				if (cheatsEnabled)
				{
					totalScore += 10000;
					Tools.repaintScreen();
					break;
				}
			case 40:
				if (!cheatsEnabled)
				{
					return handleNavigate();
				}
				switch (Story.retryState)
				{
					case 0:
						// Each press adds 50 points. pointsDisplay shows whole hundreds, so 150
						// points shows 1.
						points += 50;
						pointsDisplay = points / 100;
						Tools.repaintScreen();
						break;
					default:
						break;
				}
				break;
			case 56:
				return handleNavigate();
			case 84:
				break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * Key 3 mirrors key 1: menu entry 2, or an aim turn of -10.
	 */
	public boolean handleKey3()
	{
		if (quitToMenuPrompt)
		{
			return false;
		}
		if (newGamePrompt)
		{
			return false;
		}
		if (moreGamesPrompt)
		{
			return false;
		}
		if (inGameMenu)
		{
			return false;
		}
		if (aboutOpen)
		{
			return false;
		}
		if (paused)
		{
			return false;
		}
		if (helpOpen)
		{
			return false;
		}
		switch (gameState)
		{
			case 3:
				menuChoice = 2;
				return handleSelect();
			case 22:
				if (Shot.driveState == 0)
				{
					Shot.aimAngle = Tools.wrapAngle((int) (Shot.aimAngle -= 10L));
					updateAim();
					Tools.repaintScreen();
				}
				break;
			case 23:
				if (!Tools.isBusy())
				{
					Shot.aimAngle = Tools.wrapAngle((int) (Shot.aimAngle -= 10L));
					updateAim();
					Tools.repaintScreen();
				}
				break;
			case 84:
				break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * Key 4 answers yes to prompts and otherwise acts as the left soft key. It also picks menu
	 * entry 3 or club 3.
	 */
	public boolean handleKey4()
	{
		if (newGamePrompt)
		{
			confirmed = true;
			return true;
		}
		if (quitToMenuPrompt)
		{
			confirmed = true;
			return true;
		}
		if (moreGamesPrompt)
		{
			confirmed = true;
			return true;
		}
		if (inGameMenu)
		{
			return false;
		}
		if (aboutOpen)
		{
			return handleLeftSoft();
		}
		if (paused)
		{
			return handleLeftSoft();
		}
		if (helpOpen)
		{
			return handleLeftSoft();
		}
		if (retryPrompt)
		{
			return false;
		}
		if (exitPrompt)
		{
			confirmed = true;
			return true;
		}
		switch (gameState)
		{
			case 3:
				menuChoice = 3;
				return handleSelect();
			case 4:
				return handleLeftSoft();
			case 6:
				return handleLeftSoft();
			case 22:
				if (Shot.driveState != 2 && !Tools.isBusy())
				{
					Shot.club = 3;
					Shot.stance = 1;
					Shot.spin = 0;
					selectClub();
					break;
				}
				return false;
			case 23:
				if (Shot.approachState != 2 && !Tools.isBusy())
				{
					Shot.club = 3;
					Shot.stance = 1;
					Shot.spin = 0;
					selectClub();
					break;
				}
				return false;
			case 25:
				return handleLeftSoft();
			case 28:
				return handleLeftSoft();
			case 40:
				return handleLeftSoft();
			case 41:
				return handleLeftSoft();
			case 52:
				confirmed = true;
				break;
			case 56:
				return handleLeftSoft();
			case 58:
				confirmed = true;
				break;
			case 61:
				return handleLeftSoft();
			case 84:
				break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * Key 5 picks menu entry 4, or club 4 with stance 1 and spin 1. Every overlay blocks it.
	 */
	public boolean handleKey5()
	{
		if (quitToMenuPrompt)
		{
			return false;
		}
		if (newGamePrompt)
		{
			return false;
		}
		if (moreGamesPrompt)
		{
			return false;
		}
		if (inGameMenu)
		{
			return false;
		}
		if (aboutOpen)
		{
			return false;
		}
		if (paused)
		{
			return false;
		}
		if (helpOpen)
		{
			return false;
		}
		if (retryPrompt)
		{
			return false;
		}
		if (exitPrompt)
		{
			return false;
		}
		switch (gameState)
		{
			case 3:
				menuChoice = 4;
				return handleSelect();
			case 22:
				if (Shot.driveState != 2 && !Tools.isBusy())
				{
					Shot.club = 4;
					Shot.stance = 1;
					Shot.spin = 1;
					selectClub();
					break;
				}
				return false;
			case 23:
				if (Shot.approachState != 2 && !Tools.isBusy())
				{
					Shot.club = 4;
					Shot.stance = 1;
					Shot.spin = 1;
					selectClub();
					break;
				}
				return false;
			case 84:
				break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * Key 6 answers no to prompts and otherwise acts as the right soft key. It also picks menu
	 * entry 5 or club 5.
	 */
	public boolean handleKey6()
	{
		if (newGamePrompt)
		{
			confirmed = false;
			return true;
		}
		if (quitToMenuPrompt)
		{
			confirmed = false;
			return true;
		}
		if (moreGamesPrompt)
		{
			confirmed = false;
			return true;
		}
		if (inGameMenu)
		{
			return false;
		}
		if (aboutOpen)
		{
			return handleRightSoft();
		}
		if (paused)
		{
			return handleRightSoft();
		}
		if (helpOpen)
		{
			return handleRightSoft();
		}
		if (retryPrompt)
		{
			return false;
		}
		if (exitPrompt)
		{
			confirmed = false;
			return true;
		}
		switch (gameState)
		{
			case 3:
				menuChoice = 5;
				return handleSelect();
			case 4:
				return handleRightSoft();
			case 6:
				return handleRightSoft();
			case 22:
				if (Shot.driveState != 2 && !Tools.isBusy())
				{
					Shot.club = 5;
					Shot.stance = 1;
					Shot.spin = 2;
					selectClub();
					break;
				}
				return false;
			case 23:
				if (Shot.approachState != 2 && !Tools.isBusy())
				{
					Shot.club = 5;
					Shot.stance = 1;
					Shot.spin = 2;
					selectClub();
					break;
				}
				return false;
			case 25:
				return handleRightSoft();
			case 28:
				return handleRightSoft();
			case 40:
				return handleRightSoft();
			case 41:
				return handleRightSoft();
			case 52:
				confirmed = false;
				break;
			case 56:
				return handleRightSoft();
			case 58:
				confirmed = false;
				break;
			case 61:
				return handleRightSoft();
			case 84:
				break;
			default:
				return false;
		}
		return true;
	}
}

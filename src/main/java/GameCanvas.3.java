import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Canvas for every screen of the game, with most state static and shared. Each key handler checks
 * the open prompts and menus first, then the screen number.
 */
public class GameCanvas extends Canvas implements Runnable {

	public static GameCanvas instance;

	public static GolfSuperstars midlet;

	public static TextForm textForm;

	public Dialogs dialogs;

	public static boolean overlayClosed = true;

	public static String[][] texts;

	public static Resources resources;

	public static boolean soundOn = true;

	public static boolean vibrationOn = true;

	/**
	 * Arrow keys keep this in 0..7. Keys 6, 7 and 8 set it directly before selecting.
	 */
	public static short menuIndex;

	public static short savedMenuIndex;

	public static boolean debugPanel = false;

	/**
	 * While debugPanel is set this must hold at least four entries; it is nulled when the panel
	 * closes.
	 */
	public static short[] debugFlags;

	public static boolean pauseMenu = false;

	public static boolean confirmDialog = false;

	public static boolean quitPrompt = false;

	public static boolean restartPrompt = false;

	public static boolean exitPrompt = false;

	public static boolean infoPopup = false;

	public static boolean levelSelect = false;

	public static boolean optionsMenu = false;

	public static int screen;

	/**
	 * changeScreen sets only this and never screen itself.
	 */
	public static int requestedScreen;

	public static boolean choiceYes;

	public static boolean fullRedraw = true;

	public static Image splashImage;

	public static Image[] splashFrames;

	public static Image titleImage;

	public static Image[] titleParts;

	public static Image[] menuImages;

	public static Image[] numberImages;

	public static Image[] iconImages;

	public static Image urlImage;

	public static Image copyrightImage;

	public static short[] layout;

	public static long frameTime;

	public static long lastFrameTime;

	public static long elapsedTime;

	public static int frameCount;

	public static long debugValueA;

	public static long debugValueB;

	public static int subState;

	public static Golfer currentGolfer = null;

	public static long[] times;

	public static short teeChoice;

	public static short modeIndex;

	public static short returnScreen;

	/**
	 * Cycles over 0..3; strokeOffset resets to 0 on each change.
	 */
	public static short strokeTab;

	public static short strokeBase;

	public static short strokeOffset;

	public static short pauseIndex;

	public static short confirmChoice;

	public static short levelIndex;

	public static short optionsIndex;

	public static short splashTicks = 0;

	/**
	 * Cycles over 0..3 on screen 61.
	 */
	public static short bannerIndex = 1;

	public static short[] table;

	public static String[] labels;

	public static short[][] grid;

	public static int[][] scores;

	public static short[] pars;

	public static byte[][] data;

	public static int[] counters = { 0, 0, 0 };

	public static int points;

	public static int money;

	public static int savedMoney;

	public static int pointsHundreds;

	public static int holeIndex;

	public static int playerIndex;

	public static int roundCount;

	public static short cursorX;

	public static short cursorY;

	public static short[] offsets;

	public static short[][] startPositions = { { 11, 24 }, { 8, 23 }, { 8, 24 } };

	public static String[] messages;

	public static short courseIndex;

	public static boolean paused = false;

	private static boolean cheatFlag = false;

	private static boolean moneyChanged = false;

	public static int screenTicks = 0;

	static long lastTick;

	public static boolean infoLoaded;

	private static SoundVolume volume = new SoundVolume();

	public static short menuMode;

	public int swingStep = 0;

	/**
	 * Multiples of 20 within 0..100.
	 */
	public static short sliderValue = 0;

	public boolean active;

	public static boolean purchasing = false;

	public static Settings settings;

	boolean cheatUsed;

	private static String buildId = "14228";

	public static boolean splashDone = false;

	public static boolean cheatsEnabled = true;

	/**
	 * Keys 6 and 8 both skip the shot and jump to screen 26; they differ only in cheatFlag, which
	 * is false here and true there. changeScreen(26) runs setupShot immediately, and swingStep and
	 * SwingMeter.result are cleared after it.
	 */
	public boolean onQuickKey6() {
		if (exitPrompt) {
			return false;
		}
		if (restartPrompt) {
			return false;
		}
		if (quitPrompt) {
			return false;
		}
		if (pauseMenu) {
			return false;
		}
		if (optionsMenu) {
			return false;
		}
		if (debugPanel) {
			return false;
		}
		if (levelSelect) {
			return false;
		}
		if (confirmDialog) {
			return false;
		}
		if (infoPopup) {
			return false;
		}
		switch (screen) {
		case 3:
			menuIndex = 6;
			return selectMenuItem();
		case 22:
		case 23:
		case 25:
			if (cheatsEnabled) {
				log(" cheat key!!!");
				cheatUsed = true;
				cheatFlag = false;
				skipShot();
				changeScreen(26);
				swingStep = 0;
				SwingMeter.result = -1;
				if (cheatsEnabled) {
					return true;
				}
				return false;
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Key 7 acts as a down press in the pause menu, the options menu, the debug panel, the confirm
	 * dialog and on screens 6 and 56. On screens 40 and 41 it is a cheat while cheatsEnabled is
	 * set.
	 */
	public boolean onQuickKey7() {
		if (exitPrompt) {
			return false;
		}
		if (restartPrompt) {
			return false;
		}
		if (quitPrompt) {
			return false;
		}
		if (pauseMenu) {
			return onDown();
		}
		if (optionsMenu) {
			return onDown();
		}
		if (debugPanel) {
			return onDown();
		}
		if (levelSelect) {
			return false;
		}
		if (confirmDialog) {
			return onDown();
		}
		if (infoPopup) {
			return false;
		}
		switch (screen) {
		case 3:
			menuIndex = 7;
			return selectMenuItem();
		case 6:
			return onDown();
		case 22:
			// The key is ignored while the view mode is 2 or anything is busy.
			if (Golfer.viewMode != 2 && !Util.isBusy()) {
				Golfer.action = 7;
				Golfer.actionStep = 2;
				Golfer.actionFlag = 1;
				startAction();
				break;
			}
			return false;
		case 23:
			if (Golfer.altViewMode != 2 && !Util.isBusy()) {
				Golfer.action = 7;
				Golfer.actionStep = 2;
				Golfer.actionFlag = 1;
				startAction();
				break;
			}
			return false;
		case 41:
			if (cheatsEnabled) {
				// Cheat: takes 10000 money and floors at 0. For example 6500 becomes 0 and 25000
				// becomes 15000.
				if (money < 10000) {
					money = 0;
				} else {
					money -= 10000;
				}
				Util.requestRepaint();
				break;
			}
			// falls through to the handling of screen 40
		case 40:
			// Screen 41 falls through to here when cheats are off, so key 7 also acts as a down
			// press there.
			if (!cheatsEnabled) {
				return onDown();
			}
			switch (Shop.tab) {
			case 0:
				// Cheat: takes 50 points, floors at 0 and keeps pointsHundreds in step. For
				// example 230 points becomes 180, giving pointsHundreds 1.
				points -= 50;
				if (points < 0) {
					points = 0;
				}
				pointsHundreds = points / 100;
				Util.requestRepaint();
				break;
			default:
				return false;
			}
			break;
		case 56:
			return onDown();
		case 84:
			break;
		default:
			return false;
		}
		return true;
	}

	public boolean onQuickKey8() {
		if (exitPrompt) {
			return false;
		}
		if (restartPrompt) {
			return false;
		}
		if (quitPrompt) {
			return false;
		}
		if (pauseMenu) {
			return false;
		}
		if (optionsMenu) {
			return false;
		}
		if (debugPanel) {
			return false;
		}
		if (levelSelect) {
			return false;
		}
		switch (screen) {
		case 3:
			menuIndex = 8;
			return selectMenuItem();
		case 22:
		case 23:
		case 25:
			if (cheatsEnabled) {
				log(" cheat key!!!");
				cheatUsed = true;
				cheatFlag = true;
				skipShot();
				changeScreen(26);
				swingStep = 0;
				SwingMeter.result = -1;
				if (cheatsEnabled) {
					return true;
				}
				return false;
			}
			break;
		default:
			break;
		}
		return false;
	}

	private void nextCell() {
		// previous holds the cell before the move, so the cell being left is redrawn. At either
		// end of 0..7 the clamp keeps the cell where it was, and previous equals it.
		short previous = Shop.cell++;
		if (Shop.cell > 7) {
			Shop.cell = 7;
		}
		beginCellUpdate();
		refreshCell(previous);
		endCellUpdate();
		Util.requestRepaint();
	}

	private void previousCell() {
		short previous = Shop.cell--;
		if (Shop.cell < 0) {
			Shop.cell = 0;
		}
		beginCellUpdate();
		refreshCell(previous);
		endCellUpdate();
		Util.requestRepaint();
	}

	public boolean onLeft() {
		if (exitPrompt) {
			// In the yes/no prompts, left picks yes and right picks no.
			choiceYes = true;
			return true;
		}
		if (restartPrompt) {
			choiceYes = true;
			return true;
		}
		if (quitPrompt) {
			choiceYes = true;
			return true;
		}
		if (pauseMenu) {
			return false;
		}
		if (debugPanel) {
			debugValueA -= 50000L;
			debugFlags[3] = 1;
			Util.applyDebugValues();
			Util.requestRepaint();
			return true;
		}
		if (levelSelect) {
			// levelIndex wraps over 0..13.
			levelIndex = (short) (levelIndex <= 0 ? 13 : levelIndex - 1);
			Util.requestRepaint();
			return true;
		}
		if (infoPopup) {
			choiceYes = true;
			return true;
		}
		if (optionsMenu) {
			switch (optionsIndex) {
			case 0:
				soundOn = !soundOn;
				if (!soundOn) {
					stopSound();
					setSoundState(0);
					break;
				}
				setSoundState(1);
				playSound((short) 6, false);
				break;
			case 1:
				SoundVolume.decrease();
				// Lowering the volume to level 0 turns sound off, and level 5 turns it on.
				if (SoundVolume.level() == 0) {
					soundOn = false;
				} else if (SoundVolume.level() == 5) {
					soundOn = true;
				}
				playSound((short) 6, false);
				break;
			case 2:
				vibrationOn = !vibrationOn;
				if (vibrationOn) {
					midlet.display.vibrate(250);
				}
				break;
			case 3:
				sliderValue += 20;
				// Steps through 0, 20 … 100 and back to 0. onRight walks the same values the other
				// way, from 0 to 100.
				sliderValue = sliderValue > 100 ? (short) 0 : sliderValue;
				break;
			default:
				break;
			}
			// Every options change is saved at once.
			saveOptions();
			Util.requestRepaint();
			return true;
		}
		if (confirmDialog) {
			return false;
		}
		switch (screen) {
		case 4:
			courseIndex--;
			if (courseIndex < 0) {
				courseIndex = 2;
			}
			Util.requestRepaint();
			break;
		case 6:
			if (cheatsEnabled) {
				// Cells move only with cheats enabled, returnScreen 28 and a shop that is not
				// busy. Each direction moves only from certain cells.
				if (returnScreen == 28 && !Shop.busy) {
					switch (Shop.cell) {
					case 1:
					case 6:
					case 7:
						previousCell();
						break;
					case 3:
						nextCell();
						break;
					default:
						return false;
					}
					break;
				}
				return false;
			}
			return false;
		case 22:
			switch (Golfer.viewMode) {
			case 0:
				// direction is stepped by one and passed through normalizeAngle after every
				// change.
				Golfer.direction = Util.normalizeAngle((int) (Golfer.direction += 1L));
				updateAim();
				break;
			default:
				return false;
			}
			break;
		case 23:
			if (!Util.isBusy()) {
				Golfer.direction = Util.normalizeAngle((int) (Golfer.direction += 1L));
				updateAim();
				Util.requestRepaint();
			}
			break;
		case 25:
			// Aim can change only while the meter is unlocked and in state 0 or 5.
			if (SwingMeter.locked) {
				return false;
			}
			if (SwingMeter.state != 0 && SwingMeter.state != 5) {
				return false;
			}
			// the angle moves within 340..359 and 0..20, wrapping through 0
			if (0 <= SwingMeter.angle && 20 >= SwingMeter.angle) {
				// Left raises the angle. Within 0..20 it stops at 20, and within 340..359 it wraps
				// from 359 to 0. Any value outside both bands is left unchanged.
				if (20 < ++SwingMeter.angle) {
					SwingMeter.angle = 20;
				}
			} else if (359 >= SwingMeter.angle && 340 <= SwingMeter.angle && 359 < ++SwingMeter.angle) {
				SwingMeter.angle = 0;
			}
			updateSwingAngle();
			Util.requestRepaint();
			break;
		case 28:
			teeChoice = (short) (teeChoice == 0 ? 1 : 0);
			Util.requestRepaint();
			break;
		case 40:
			if (Shop.popup > 0) {
				return false;
			}
			switch (Shop.tab) {
			case 0:
				// Shop.option cycles over 0..2; onRight steps forward with % 3.
				Shop.option = (short) (Shop.option == 0 ? 2 : Shop.option - 1);
				break;
			case 2:
				Shop.toggle = (short) (1 - Shop.toggle);
				break;
			default:
				return false;
			}
			break;
		case 41:
			if (Shop.popup == 0) {
				// Changing category restarts item at 0.
				Shop.category = (short) (Shop.category <= 0 ? 2 : Shop.category - 1);
				Shop.item = 0;
				break;
			}
			// With a popup open, left answers yes.
			choiceYes = true;
			break;
		case 52:
			choiceYes = true;
			break;
		case 56:
			strokeTab = (short) (strokeTab == 0 ? 3 : strokeTab - 1);
			strokeOffset = 0;
			Util.requestRepaint();
			break;
		case 58:
			choiceYes = true;
			break;
		case 61:
			bannerIndex = (short) (bannerIndex <= 0 ? 3 : bannerIndex - 1);
			Util.requestRepaint();
			break;
		case 84:
			break;
		default:
			return false;
		}
		return true;
	}

	public boolean onRight() {
		if (exitPrompt) {
			choiceYes = false;
			return true;
		}
		if (restartPrompt) {
			choiceYes = false;
			return true;
		}
		if (quitPrompt) {
			choiceYes = false;
			return true;
		}
		if (pauseMenu) {
			return false;
		}
		if (debugPanel) {
			debugValueA += 50000L;
			Util.applyDebugValues();
			debugFlags[1] = 1;
			Util.requestRepaint();
			return true;
		}
		if (levelSelect) {
			levelIndex = (short) (levelIndex >= 13 ? 0 : levelIndex + 1);
			Util.requestRepaint();
			return true;
		}
		if (optionsMenu) {
			switch (optionsIndex) {
			case 0:
				soundOn = !soundOn;
				if (!soundOn) {
					stopSound();
					setSoundState(0);
					break;
				}
				setSoundState(1);
				playSound((short) 6, false);
				break;
			case 1:
				SoundVolume.increase();
				// Raising the volume to level 1 turns sound back on.
				if (SoundVolume.level() == 1) {
					soundOn = true;
				} else if (SoundVolume.level() == 0) {
					soundOn = false;
				}
				playSound((short) 6, false);
				break;
			case 2:
				vibrationOn = !vibrationOn;
				if (vibrationOn) {
					midlet.display.vibrate(250);
				}
				break;
			case 3:
				sliderValue -= 20;
				sliderValue = sliderValue < 0 ? (short) 100 : sliderValue;
				break;
			default:
				break;
			}
			saveOptions();
			Util.requestRepaint();
			return true;
		}
		if (infoPopup) {
			choiceYes = false;
			return true;
		}
		if (confirmDialog) {
			return false;
		}
		switch (screen) {
		case 4:
			courseIndex++;
			if (courseIndex > 2) {
				courseIndex = 0;
			}
			Util.requestRepaint();
			break;
		case 6:
			if (cheatsEnabled) {
				if (returnScreen == 28 && !Shop.busy) {
					switch (Shop.cell) {
					case 0:
					case 1:
					case 5:
					case 6:
						nextCell();
						return true;
					case 4:
						previousCell();
						return true;
					default:
						return false;
					}
				}
				return false;
			}
			return false;
		case 22:
			switch (Golfer.viewMode) {
			case 0:
				Golfer.direction = Util.normalizeAngle((int) (Golfer.direction -= 1L));
				updateAim();
				Util.requestRepaint();
				return true;
			default:
				return false;
			}
		case 23:
			if (!Util.isBusy()) {
				Golfer.direction = Util.normalizeAngle((int) (Golfer.direction -= 1L));
				updateAim();
				Util.requestRepaint();
			}
			break;
		case 25:
			if (SwingMeter.locked) {
				return false;
			}
			if (SwingMeter.state != 0 && SwingMeter.state != 5) {
				return false;
			}
			// the angle moves within 340..359 and 0..20, wrapping through 0
			if (0 <= SwingMeter.angle && 20 >= SwingMeter.angle) {
				// Right lowers the angle. Within 0..20 it wraps from 0 to 359, and within 340..359
				// it stops at 340.
				if (0 > --SwingMeter.angle) {
					SwingMeter.angle = 359;
				}
			} else if (359 >= SwingMeter.angle && 340 <= SwingMeter.angle && 340 > --SwingMeter.angle) {
				SwingMeter.angle = 340;
			}
			updateSwingAngle();
			Util.requestRepaint();
			break;
		case 28:
			teeChoice = (short) (teeChoice == 1 ? 0 : 1);
			Util.requestRepaint();
			break;
		case 40:
			if (Shop.popup > 0) {
				return false;
			}
			switch (Shop.tab) {
			case 0:
				Shop.option = (short) ((Shop.option + 1) % 3);
				break;
			case 2:
				Shop.toggle = (short) (1 - Shop.toggle);
				break;
			default:
				return false;
			}
			Util.requestRepaint();
			break;
		case 41:
			if (Shop.popup == 0) {
				Shop.category = (short) ((Shop.category + 1) % 3);
				Shop.item = 0;
			} else {
				choiceYes = false;
			}
			Util.requestRepaint();
			break;
		case 52:
			choiceYes = false;
			break;
		case 56:
			strokeTab = (short) (strokeTab >= 3 ? 0 : strokeTab + 1);
			strokeOffset = 0;
			Util.requestRepaint();
			break;
		case 58:
			choiceYes = false;
			break;
		case 61:
			bannerIndex = (short) (bannerIndex >= 3 ? 0 : bannerIndex + 1);
			Util.requestRepaint();
			break;
		case 84:
			break;
		default:
			return false;
		}
		return true;
	}

	public boolean onUp() {
		if (exitPrompt) {
			return false;
		}
		if (restartPrompt) {
			return false;
		}
		if (quitPrompt) {
			return false;
		}
		if (levelSelect) {
			return false;
		}
		if (pauseMenu) {
			pauseIndex = (short) (pauseIndex <= 0 ? 4 : pauseIndex - 1);
			Util.requestRepaint();
			return true;
		}
		if (debugPanel) {
			debugValueB -= 50000L;
			Util.applyDebugValues();
			debugFlags[0] = 1;
			Util.requestRepaint();
			return true;
		}
		if (optionsMenu) {
			optionsIndex = (short) (optionsIndex > 0 ? optionsIndex - 1 : 3);
			Util.requestRepaint();
			return true;
		}
		if (confirmDialog) {
			confirmChoice = (short) ((confirmChoice + 1) % 2);
			Util.requestRepaint();
			return true;
		}
		if (infoPopup) {
			return false;
		}
		switch (screen) {
		case 3:
			menuIndex = (short) (menuIndex > 0 ? menuIndex - 1 : 7);
			Util.requestRepaint();
			break;
		case 6:
			if (cheatsEnabled) {
				if (returnScreen == 28 && !Shop.busy) {
					switch (Shop.cell) {
					case 2:
					case 4:
						nextCell();
						break;
					default:
						return false;
					}
					break;
				}
				return false;
			}
			return false;
		case 22:
			switch (Golfer.viewMode) {
			case 0:
				previousView();
				break;
			default:
				return false;
			}
			break;
		case 23:
			switch (Golfer.altViewMode) {
			case 0:
				previousView();
				break;
			default:
				return false;
			}
			break;
		case 40:
			if (Shop.popup > 0) {
				return false;
			}
			switch (Shop.tab) {
			case 0:
				Shop.color = (short) (Shop.color <= 0 ? 2 : Shop.color - 1);
				break;
			case 1:
				Shop.level = (short) (Shop.level > 0 ? Shop.level - 1 : Shop.level);
				break;
			default:
				return false;
			}
			break;
		case 41:
			if (Shop.popup != 0) {
				return false;
			}
			Shop.item = (short) (Shop.item <= 0 ? 5 : Shop.item - 1);
			break;
		case 56:
			if (strokeOffset > 0) {
				strokeOffset--;
			}
			Util.requestRepaint();
			break;
		// onUp and onDown return true on screens not listed, while onLeft and onRight return
		// false.
		default:
			break;
		}
		return true;
	}

	public boolean onDown() {
		if (exitPrompt) {
			return false;
		}
		if (restartPrompt) {
			return false;
		}
		if (quitPrompt) {
			return false;
		}
		if (levelSelect) {
			return false;
		}
		if (pauseMenu) {
			pauseIndex = (short) ((pauseIndex + 1) % 5);
			Util.requestRepaint();
			// pauseIndex cycles over 0..4.
			return true;
		}
		if (debugPanel) {
			debugValueB += 50000L;
			debugFlags[2] = 1;
			Util.applyDebugValues();
			Util.requestRepaint();
			return true;
		}
		if (optionsMenu) {
			optionsIndex = (short) ((optionsIndex + 1) % 4);
			Util.requestRepaint();
			return true;
		}
		if (confirmDialog) {
			confirmChoice = (short) ((confirmChoice + 1) % 2);
			Util.requestRepaint();
			return true;
		}
		if (infoPopup) {
			return false;
		}
		switch (screen) {
		case 3:
			menuIndex = (short) ((menuIndex + 1) % 8);
			Util.requestRepaint();
			break;
		case 6:
			if (cheatsEnabled) {
				if (returnScreen == 28 && !Shop.busy) {
					switch (Shop.cell) {
					case 2:
					case 3:
					case 5:
						previousCell();
						break;
					default:
						return false;
					}
					break;
				}
				return false;
			}
			return false;
		case 22:
			switch (Golfer.viewMode) {
			case 0:
				nextView();
				break;
			default:
				return false;
			}
			break;
		case 23:
			switch (Golfer.altViewMode) {
			case 0:
				nextView();
				break;
			default:
				return false;
			}
			break;
		case 40:
			if (Shop.popup > 0) {
				return false;
			}
			switch (Shop.tab) {
			case 0:
				Shop.color = (short) ((Shop.color + 1) % 3);
				break;
			case 1:
				// Level is clamped to 0..2 rather than wrapped, as in onUp.
				Shop.level = (short) (Shop.level < 2 ? Shop.level + 1 : Shop.level);
				break;
			default:
				return false;
			}
			break;
		case 41:
			if (Shop.popup != 0) {
				return false;
			}
			// Six items, 0..5, wrapping forward; onUp wraps 0 back to 5.
			Shop.item = (short) ((Shop.item + 1) % (5 + 1));
			break;
		case 56:
			// strokeOffset stops once strokeBase plus strokeOffset reaches 10. For example
			// strokeBase 7 allows offsets 0 to 3.
			if (strokeOffset + strokeBase < 10) {
				strokeOffset++;
			}
			Util.requestRepaint();
			break;
		default:
			break;
		}
		return true;
	}

	public boolean onFirstTab() {
		if (exitPrompt) {
			return false;
		}
		if (restartPrompt) {
			return false;
		}
		if (quitPrompt) {
			return false;
		}
		if (pauseMenu) {
			return false;
		}
		if (optionsMenu) {
			return false;
		}
		if (debugPanel) {
			return false;
		}
		if (levelSelect) {
			return false;
		}
		switch (screen) {
		case 6:
			return false;
		case 40:
			if (Shop.popup > 0) {
				return false;
			}
			Shop.tab = 0;
			playSound((short) 5, false);
			Shop.tab = 0;
			updateTab();
			fullRedraw = true;
			Util.requestRepaint();
			break;
		case 84:
			break;
		default:
			return false;
		}
		return true;
	}

	public boolean onThirdTab() {
		if (exitPrompt) {
			return false;
		}
		if (restartPrompt) {
			return false;
		}
		if (quitPrompt) {
			return false;
		}
		if (pauseMenu) {
			return false;
		}
		if (optionsMenu) {
			return false;
		}
		if (debugPanel) {
			return false;
		}
		if (levelSelect) {
			return false;
		}
		switch (screen) {
		case 6:
			return false;
		case 40:
			if (Shop.popup > 0) {
				return false;
			}
			Shop.tab = 2;
			playSound((short) 5, false);
			updateTab();
			fullRedraw = true;
			Util.requestRepaint();
			break;
		case 84:
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Only requestedScreen is set here, so screen still names the screen being left. The first
	 * switch releases what that screen holds and the second prepares the next one, so memory is
	 * freed before new images load.
	 */
	public void changeScreen(int next) {
		// screenTicks restarts at 0 on every change.
		screenTicks = 0;
		requestedScreen = next;
		// release what the screen being left holds
		switch (screen) {
		case 1:
			splashDone = true;
			splashImage = null;
			splashFrames = null;
			Util.collectGarbage();
			break;
		case 2:
			titleParts = null;
			Util.collectGarbage();
			break;
		case 20:
			Effects.stop();
			break;
		case 51:
			releaseTitleCard();
			break;
		case 55:
			// Leaving screen 55 or 92 marks the overlay closed. Entering either opens its dialog
			// and clears the flag.
			overlayClosed = true;
			break;
		case 61:
			releaseBanner();
			break;
		case 81:
			releaseTitleCard();
			break;
		case 92:
			overlayClosed = true;
			break;
		default:
			break;
		}
		// prepare the screen being entered
		switch (next) {
		case 2:
			titleImage = Util.loadImage("/g_title.png");
			titleParts = ImageSet.load("/titleEtc");
			stopSound();
			playSound((short) 1, true);
			break;
		case 3:
			// Images left from screen 2 or an earlier visit are reused, not reloaded.
			if (titleImage == null) {
				titleImage = Util.loadImage("/g_title.png");
			}
			if (menuImages == null) {
				menuImages = ImageSet.load("/menuca");
			}
			if (numberImages == null) {
				numberImages = ImageSet.load("/cm_number");
			}
			// Menu music restarts unless menuMode is 1.
			if (menuMode != 1) {
				stopSound();
				playSound((short) 1, true);
			}
			break;
		case 4:
			loadCoursePreview();
			break;
		case 6:
			// Arriving with returnScreen 28 leaves the current music playing.
			if (returnScreen != 28) {
				stopSound();
				playSound((short) 4, true);
			}
			break;
		case 22:
			loadHole(holeIndex);
			Golfer.phase = 0;
			Effects.play(0);
			Effects.preload(1);
			Effects.preload(2);
			Effects.preload(3);
			break;
		case 23:
			loadHole(holeIndex);
			Golfer.phase = 0;
			Effects.play(0);
			Effects.preload(1);
			Effects.preload(2);
			Effects.preload(3);
			break;
		case 25:
			SwingMeter.started = false;
			SwingMeter.finished = false;
			SwingMeter.power = 0;
			Effects.reset();
			break;
		case 26:
			setupShot(Shop.selection, playerIndex);
			prepareResult();
			showResult();
			break;
		case 43:
			if (menuImages == null) {
				menuImages = ImageSet.load("/menuca");
			}
			if (numberImages == null) {
				numberImages = ImageSet.load("/cm_number");
			}
			break;
		case 51:
		case 81:
			loadTitleCard();
			break;
		case 52:
			choiceYes = false;
			break;
		case 54:
			stopSound();
			loadInfo();
			infoLoaded = false;
			break;
		case 55:
			// The dialog is opened before initOverlay, and overlayClosed is cleared only after
			// both.
			Dialogs.open(55);
			initOverlay();
			overlayClosed = false;
			break;
		case 56:
			initStrokePlay();
			break;
		case 58:
			choiceYes = false;
			break;
		case 61:
			initBanner();
			break;
		case 84:
			stopSound();
			splashDone = false;
			break;
		case 91:
			textForm = new TextForm("", 8);
			break;
		case 92:
			Dialogs.open(92);
			initOverlay();
			overlayClosed = false;
			break;
		default:
			break;
		}
	}

	public boolean onBack() {
		// Overlays are checked in this fixed order, so one press closes only the first one set.
		// Closing the pause menu returns false, unlike the others.
		if (pauseMenu) {
			pauseMenu = false;
			fullRedraw = true;
			Util.requestRepaint();
			return false;
		}
		if (quitPrompt) {
			quitPrompt = false;
			choiceYes = false;
			// On screen 3 the prompt just closes; elsewhere the pause menu opens again.
			if (screen != 3) {
				pauseMenu = true;
			}
			fullRedraw = true;
			Util.requestRepaint();
			return true;
		}
		if (restartPrompt) {
			restartPrompt = false;
			choiceYes = false;
			pauseMenu = true;
			fullRedraw = true;
			Util.requestRepaint();
			return true;
		}
		if (exitPrompt) {
			exitPrompt = false;
			choiceYes = false;
			fullRedraw = true;
			Util.requestRepaint();
			return true;
		}
		if (debugPanel) {
			debugPanel = false;
			// The panel's key handlers write debugFlags[0] to [3]. The array must be recreated
			// with at least four entries before debugPanel is set again.
			debugFlags = null;
			Util.requestRepaint();
			return true;
		}
		if (levelSelect) {
			levelSelect = false;
			// applyLevel runs before levelIndex is reset to 0, so it still sees the chosen level.
			applyLevel();
			levelIndex = 0;
			if (screen != 3) {
				pauseMenu = true;
			}
			fullRedraw = true;
			Util.requestRepaint();
			return true;
		}
		if (optionsMenu) {
			optionsMenu = false;
			if (screen != 3) {
				pauseMenu = true;
			} else {
				stopSound();
				playSound((short) 1, true);
			}
			fullRedraw = true;
			Util.requestRepaint();
			return true;
		}
		if (confirmDialog) {
			// moneyChanged is cleared after saveGame, so one change saves once. returnScreen is
			// set to 8 before the save.
			if (moneyChanged) {
				returnScreen = 8;
				saveGame();
				moneyChanged = false;
			}
			confirmDialog = false;
			fullRedraw = true;
			Util.requestRepaint();
			return true;
		}
		if (infoPopup) {
			infoPopup = false;
			fullRedraw = true;
			Util.requestRepaint();
			return true;
		}
		switch (screen) {
		case 0:
			stopSound();
			// The images used by screen 84 are loaded here, because changeScreen loads nothing for
			// 84.
			urlImage = Util.loadImage("/url.png");
			copyrightImage = Util.loadImage("/copyright.png");
			changeScreen(84);
			Util.requestRepaint();
			break;
		case 1:
			// The splash can be skipped only during its first 60 ticks. After that the key only
			// repaints.
			if (splashTicks < 60) {
				stopSound();
				urlImage = Util.loadImage("/url.png");
				copyrightImage = Util.loadImage("/copyright.png");
				changeScreen(84);
			}
			Util.requestRepaint();
			break;
		case 4:
			menuIndex = savedMenuIndex;
			changeScreen(3);
			Util.requestRepaint();
			break;
		case 6:
		case 22:
		case 23:
		case 25:
			openPauseMenu();
			break;
		case 7:
			changeScreen(6);
			Util.requestRepaint();
			break;
		case 40:
			// An open popup is closed first, and the screen stays as it is.
			if (Shop.popup > 0) {
				Shop.popup = 0;
				Util.requestRepaint();
				return false;
			}
			changeScreen(6);
			Shop.tab = 0;
			confirmDialog = true;
			confirmChoice = 0;
			fullRedraw = true;
			Util.requestRepaint();
			break;
		case 41:
			if (Shop.popup == 0) {
				// A changed balance sets moneyChanged, so closing the confirm dialog opened below
				// saves the game.
				if (savedMoney != money) {
					moneyChanged = true;
					purchasing = false;
					choiceYes = false;
				}
				purchasing = false;
				choiceYes = false;
				changeScreen(6);
				confirmDialog = true;
				confirmChoice = 1;
			} else if (Shop.popup == 1 || Shop.popup == 2 || Shop.popup == 4 || Shop.popup == 8 || Shop.popup == 16) {
				Shop.popup = 0;
				purchasing = false;
				choiceYes = false;
			}
			currentGolfer = null;
			fullRedraw = true;
			Util.requestRepaint();
			break;
		case 52:
			menuIndex = savedMenuIndex;
			changeScreen(3);
			Util.requestRepaint();
			break;
		case 54:
		case 91:
			changeScreen(3);
			Util.requestRepaint();
			break;
		case 56:
			changeScreen(3);
			Util.requestRepaint();
			break;
		case 58:
			menuIndex = savedMenuIndex;
			changeScreen(3);
			Util.requestRepaint();
			break;
		case 61:
			changeScreen(3);
			Util.requestRepaint();
			Util.collectGarbage();
			break;
		case 80:
			stopSound();
			urlImage = Util.loadImage("/url.png");
			copyrightImage = Util.loadImage("/copyright.png");
			changeScreen(84);
			Util.requestRepaint();
			break;
		case 84:
			break;
		default:
			return false;
		}
		return true;
	}
}

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Single canvas that owns the game thread and draws every screen. Most state is static and shared
 * with the other drawing and logic classes, so only one instance is expected; the constructor
 * overwrites instance each time.
 */
public class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    public static GolfSuperstars midlet;
    Thread gameThread;
    private static boolean loaded = false;
    private static boolean loadingDone = false;
    public static String currentText = "";
    public static Dialog dialog;
    public ConnectionStatus engine;
    public static double scaleFactor;
    public static boolean inputEnabled = true;
    public static boolean ballStopped = false;
    public static boolean confirmPending = false;
    public static int[][] courseData2;
    public static int[][] grid;
    public static String[][] rankNames;
    public static int[] myRanks;
    public static int[] myScoreTotals;
    public static int entryCount;
    public static Course course;
    /**
     * Kept in descending order, 160 down to 70. powerLevelIndex must stay within 0..4 to index it.
     */
    public static int[] powerLevels = {160, 140, 120, 95, 70};
    public static int powerLevelIndex;
    public static boolean musicOn = true;
    public static boolean vibrateOn = true;
    public static short lastScreen;
    public static short stageIndex;
    public static short courseIndex;
    public static boolean paused = false;
    public static short[] buttonPressed;
    public static boolean menuBusy = false;
    public static boolean aiming = false;
    public static boolean confirmOpen = false;
    public static boolean aimLocked = false;
    public static boolean exitPending = false;
    public static boolean blocked = false;
    public static boolean fadeFlag = false;
    public static boolean pendingRefresh = false;
    public static boolean abortFlag = false;
    public static short pendingScreen = 0;
    public static int screenId;
    public static int frameCounter;
    public static int scrollPos;
    public static boolean needsLayout;
    public static boolean dirty = false;
    public static boolean repaintRequested = false;
    public static boolean running = true;
    public static Image logoImage;
    public static Image[] ballImages4;
    public static Image[] clubImages2;
    public static Image backgroundImage;
    public static Image courseImage;
    public static Image[] ballImages2;
    public static Image[] dialogInfoImages;
    public static Image[] categoryIcons;
    public static Image[] cursorImages;
    public static Image titleImage;
    public static Image[] courseImages;
    public static Image[] arrowImages;
    public static Image[] loadingImages;
    public static Image[] buttonImages3;
    public static Image[] ballImages3;
    public static Image[] clubImages3;
    public static Image[] bunkerImages;
    public static Image[] numberImages;
    public static Image numberFont;
    public static Image[] buttonImages2;
    public static Image[] menuImages;
    public static Image[] pviCharImages;
    public static Image[] backgroundImages;
    public static Image dialogImage;
    public static Image cursorImage;
    public static Image[] pvpTileImages;
    public static Image[] pvpCharImages;
    public static Image background;
    public static Image arrowImage;
    public static Image flagImage;
    public static Image helpImage;
    public static Image[] statImages;
    public static Image[] clubImages4;
    public static Image[] buttonImages;
    public static Image resultImage;
    public static Image[] rvCharImages;
    public static Image[] coinImages;
    public static Image[] clubImages;
    public static boolean imagesLoaded;
    public static Image[] avatarImages;
    public static Image[] pviCharCache;
    public static Image[] ballImages;
    public static Image[] pvBallImages;
    public static Image[] gaugeImages;
    public static Image fieldImage;
    public static Image[] badgeImages;
    public static Image urlImage;
    public static Image copyrightImage;
    public static Image[] puttingZoomImages;
    public static int touchX;
    public static int touchY;
    public static boolean needsRedraw;
    public static int frameCount2;
    public static Image[] backBuffers;
    public static short[] gaugeSteps;
    public static short[] stateValues;
    public static int pathStep;
    public static int animDelay;
    public static long timeMarkA;
    public static long timeMarkB;
    public static long startTime;
    public static long aimX;
    public static long aimY;
    public static long lastTimeA;
    public static boolean ballLost = false;
    public static int[] ballXs;
    public static int[] ballYs;
    public static int frameCount3;
    public static int animFrame;
    public static long scrollX;
    public static long scrollY;
    public static long pathTargetX;
    public static long pathTargetY;
    public static int columns;
    public static int rows;
    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;
    public static Ball course2 = null;
    public static Ball3 ball3 = null;
    public static Ball2 ball = null;
    public static long[] timers;
    public static short[] shotPowers;
    public static String[] caddieNames;
    public static short[] sortedRanks;
    public static short cameraOn;
    public static short blinkPhase;
    public static short clubIndex;
    public static short aimAngle;
    public static int currentLimit;
    public static int playerNames2;
    public static short actionTimer;
    public static short tipIndex;
    public static short lastHole = -100;
    public static short lastAngle = -100;
    public static short gameState = 0;
    public static short nextArg = 0;
    public static short gaugeStep = 0;
    public static short gaugeDir = 0;
    public static short selectedIndex;
    public static short ballY;
    public static short ballZ;
    public static short frameTick;
    public static short cursorIndex;
    public static short numberPickerValue;
    public static short courseIndex2;
    public static Random random;
    public static boolean aiming2;
    public static short shotState;
    public static short lastAction;
    public static short frameCounter2 = 0;
    public static short currentPlayer = 0;
    public static long frameStartMs;
    public static String[] buttonLabels;
    public static String[] levelNames;
    public static String[] holeNames;
    public static String[][] courseNames;
    public static short playerCountOption = 1;
    public static String[] holeNames2;
    public static short[] ballSpeeds;
    public static int[] ballHeights;
    public static String[] messages;
    public static short[][] clubDistances;
    public static short[] clubIndex2;
    public static short[] greenSpeeds;
    public static String[][] helpTexts;
    public static short[][] bonusTable2;
    public static short[][] holeParData;
    public static int[][] scoreTable;
    public static short[] playerIndices;
    public static short[] deltaScores;
    public static byte[][] courseData;
    public static short[] ballData;
    public static short[][] heightMap;
    public static short[][] aimOffsets;
    public static String[] coachTips;
    public static int[] scoreBuffer;
    public static Image[] fontSprites;
    public static int difficulty;
    public static int[] counters = {0, 0, 0};
    public static int coinsAmount;
    public static int stepCount;
    public static int totalScore;
    public static int coinsAtOpen;
    public static int bestTime;
    public static short alHitCount;
    public static int bestScore3;
    public static int bonusPoints;
    public static int penaltyPoints;
    public static int clubIndex3;
    public static int clubChoice;
    public static int cameraX;
    public static int cameraY;
    public static int strokeCount;
    public static int pointsAwarded;
    public static int lastShotIndex;
    public static int roundCount;
    public static long musicPosition;
    public static long soundPosition;
    public static int directionIndex;
    public static short flagX;
    public static short cursorX;
    public static short cursorY;
    public static short bestPlacement = 0;
    public static short bestStreak = 0;
    public static boolean editMode = false;
    public static boolean confirmFlag = false;
    public static short[] completedLevels;
    public static short[] holePars;
    public static short[] pathZs;
    public static String[] dummyNames;
    public static short[] lineWidths;
    public static short[] difficultyLevels2;
    public static String[] displayNames;
    public static short[] levelSpeeds;
    public static short[] levelPars;
    public static short[] levelWidths;
    public static short[] bonusTable;
    public static String[] defaultNames;
    public static short[][] keyMapping = {{11, 24}, {8, 23}, {8, 24}};
    public static short[][] clubRanges = {{9, 11}, {7, 6}, {5, 9}};
    public static String[] fontNames;
    public static String[] currentName;
    public static short[][] colorPalette = {{70, 70, 90}, {55, 95, 80}, {95, 50, 75}, {95, 50, 80}};
    public static short focusIndex;
    public static short[] columnWeights = {1, 0, 2, 1};
    public static boolean inputLocked;
    public static short buttonSpacing;
    public static short[] difficultyLevels = {2, 1, 0, 2};
    private static boolean pauseRequested = false;
    private static boolean resumeFlag = false;
    public static boolean debugFlag = false;
    private static short savedState;
    private static boolean savedConfirm;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int bufferWidth = 320;
    public static int canvasHeight = 240;
    /**
     * Static fields start in the order they are written, so this must stay below bufferWidth and
     * screenWidth. With the defaults it is (320 - 240) / 2 = 40; moved above them, it would read
     * both as 0.
     */
    public static int centerX = (bufferWidth - screenWidth) / 2;
    public static int scrollMax = 0;
    public static int scrollCenter = 0;
    public static int bottomY;
    public static int leftX;
    public static int startX;
    public static int startY;
    public static int minX;
    public static int minY;
    public static boolean drawPending = true;
    boolean isRunning2 = false;
    boolean wasRedrawn = false;
    private static boolean initDone = false;
    private static boolean threadStarted = false;
    public static boolean loading = false;
    public static int loadCount = 0;
    public static int frameCount = 0;
    static long lastTickA;
    static long lastFrameTime;
    static long lastTickC;
    static long lastTickD;
    static int animStep;
    static long[] pathX;
    static long[] pathY;
    public static long pauseTime = 0L;
    public static long resumeTime = 0L;
    public static long clockOffset = 0L;
    public static int deltaX = 0;
    public static int club = 0;
    public static int bestScore = 0;
    public static boolean exitRequested;
    private static GameConfig config = new GameConfig();
    public static short savedScreenId;
    public static boolean pendingFlag;
    public static boolean gameRunning = true;
    public int tickCount = 0;
    public final short titleHeight;
    public static short lastCommand = 0;
    public boolean initialized;
    public boolean busy;
    public boolean interrupted;
    public static boolean suspended = false;
    private long lastActionMs;
    private long lastFrameMs;
    public short menuStep;
    public boolean animating;
    private long lastTouchMs;
    int drawCount;
    private static byte[] packedData;
    public static Vector messageQueue;
    public static Font font;
    public static Font textFont;
    boolean cheatUnlocked;
    private static String buildNumber = "14228";
    public static boolean autoSave = false;
    public static Image backBuffer;
    public static boolean soundOn = true;
    public static String appVersion = "1.0.0";

    public void showNotify() {
    }

    /**
     * Raises debugFlag only while no pause has been requested. Nothing here clears it again.
     */
    public void hideNotify() {
        if (!debugFlag && !pauseRequested) {
            debugFlag = true;
        }
    }

    /**
     * Acts only after initialisation and only while no pause is already pending, so a second
     * request cannot overwrite the first snapshot. The screen id and pending flag are copied
     * before clearPendingCommand runs, so the saved values are the ones from before the clear.
     * Passing false still takes the snapshot and clears the command.
     */
    public void setPaused(boolean paused1) {
        if (this.initialized && !pauseRequested) {
            pauseRequested = paused1;
            resumeFlag = false;
            savedState = savedScreenId;
            savedConfirm = pendingFlag;
            this.clearPendingCommand();
        }
    }

    /**
     * The thread is created here but not started. startThread must be called exactly once, because
     * Thread.start on an already started thread throws IllegalThreadStateException.
     */
    public GameCanvas(GolfSuperstars midlet1) {
        this.titleHeight = 80;
        this.initialized = false;
        this.busy = false;
        this.interrupted = false;
        this.lastActionMs = 0L;
        this.lastFrameMs = 0L;
        this.menuStep = 0;
        midlet = midlet1;
        instance = this;
        this.gameThread = new Thread(this);
        this.readAppProperties();
        this.setFullScreenMode(true);
    }

    /**
     * Order matters in this method. scrollMax must be computed before screenHeight is replaced by
     * the real canvas height.
     */
    private void initLayout() {
        this.resetState();
        frameCounter2 = 0;
        musicOn = true;
        vibrateOn = true;
        this.setNetworkState((short) 2);
        lastCommand = 0;
        this.loadSettings();
        // -2 matches none of the screen branches in paint.
        screenId = -2;
        // Uses screenHeight while it still holds the default of 320. With getHeight() = 300 this
        // gives scrollMax = 20 and scrollCenter = 10. On a second call screenHeight already equals
        // getHeight(), so both become 0.
        scrollMax = screenHeight - this.getHeight();
        scrollCenter = scrollMax >> 1;
        screenHeight = this.getHeight();
        // Bottom line sits 22 pixels above the canvas bottom. A height of 300 gives 278.
        bottomY = screenHeight - 10 - 12;
        // Centres a 230 pixel wide strip. With screenWidth = 240 this gives leftX = 5, which makes
        // minX = 4.
        leftX = (screenWidth - 230) / 2;
        startX = leftX;
        startY = bottomY;
        minX = leftX - 1;
        minY = bottomY - 1;
        this.initFonts();
        this.loadMapNames();
        this.loadStringData();
        menuStep = 0;
        // The extra tile covers a partial 12 pixel tile at the edge. 240 / 12 + 1 = 21 columns,
        // and 300 / 12 + 1 = 26 rows.
        columns = screenWidth / 12 + 1;
        rows = screenHeight / 12 + 1;
        repaintRequested = false;
        dirty = true;
        actionTimer = 0;
        this.changeScreen(80);
        gaugeStep = 0;
        MapRenderer.refresh();
        // Four panels are created, so the configure calls below may only use indices 0..3. Panels
        // 0 and 1 get +50 and panels 2 and 3 get -50.
        HudPanel.create(4);
        HudPanel.configure(0, 0, 15, 50);
        HudPanel.configure(1, 0, 15, 50);
        HudPanel.configure(2, 0, 15, -50);
        HudPanel.configure(3, 0, 15, -50);
        this.engine = new ConnectionStatus();
        // These tables share one shape: 4 rows of 10. myRanks and myScoreTotals hold one entry per
        // row, so the sizes must change together.
        courseData2 = new int[4][10];
        grid = new int[4][10];
        rankNames = new String[4][10];
        myRanks = new int[4];
        myScoreTotals = new int[4];
        course = new Course();
        savedScreenId = -1;
        pendingFlag = false;
        GameCanvas.buildBackgroundTile();
    }

    /**
     * Must not be called twice; see the constructor.
     */
    public void startThread() {
        this.gameThread.start();
    }

    /**
     * Draws nothing until initialisation has finished; that early return leaves drawPending
     * unchanged. Every other path ends by setting repaintRequested false, dirty true and
     * drawPending true and calling paintBackgroundIfEnabled. drawPending is therefore false only
     * while a paint is running.
     */
    public void paint(Graphics graphics) {
        if (!this.initialized) {
            return;
        }
        drawPending = false;
        // Stays false on the first paint and becomes true from the second paint onward.
        this.wasRedrawn |= this.isRunning2;
        this.isRunning2 = true;
        // The stored region is applied once, then reset to a zero-sized rectangle. A later paint
        // that finds no new region set clips everything away.
        graphics.setClip(clipX, clipY, clipW, clipH);
        clipX = -1;
        clipY = -1;
        clipW = 0;
        clipH = 0;
        // A pending pause takes over the whole frame: only the resume button is drawn and the
        // current screen is skipped.
        if (pauseRequested) {
            ScreenPainter.drawResumeButton(graphics);
            repaintRequested = false;
            dirty = true;
            drawPending = true;
            paintBackgroundIfEnabled(graphics);
            return;
        }
        // While paused, every button press flag is cleared on each frame, so presses made during
        // the pause are dropped.
        if (paused) {
            ScreenPainter.drawCourseBorders(graphics);
            if (buttonPressed != null) {
                for (int i1 = 0; i1 < buttonPressed.length; ++i1) {
                    GameCanvas.buttonPressed[i1] = 0;
                }
            }
            dirty = true;
            repaintRequested = false;
            drawPending = true;
            paintBackgroundIfEnabled(graphics);
            return;
        }
        // screenId follows frameCounter, and a change of screen sets running again.
        if (screenId != frameCounter) {
            screenId = frameCounter;
            running = true;
        }
        if (screenId == 84) {
            ScreenPainter.drawLogoScreen(graphics);
        } else if (screenId == 1) {
            ScreenPainter.drawSplashScreen(graphics);
        } else if (screenId == 60) {
            ScreenPainter.drawRecordsText(graphics);
        } else if (screenId == 58) {
            ScreenPainter.drawSaveDialog(graphics);
        } else if (screenId == 3 || screenId == 43) {
            ScreenPainter.drawOptionList(graphics);
        } else if (screenId == 54) {
            ScreenPainter.drawSubOptionList(graphics);
        } else if (screenId == 2) {
            ScreenPainter.drawMainMenu(graphics);
        } else if (screenId == 4) {
            ScreenPainter.drawCharacterSelect(graphics);
        } else if (screenId == 40) {
            ScreenPainter.drawModeScreen(graphics);
        } else if (screenId == 10) {
            ScreenPainter.drawGameScene(graphics);
        } else if (screenId == 25) {
            // Map modes not listed here draw nothing for this frame.
            switch (Ball2.mapMode) {
                case 0: 
                case 5: {
                    ScreenPainter.drawMiniMap(graphics);
                    break;
                }
                case 2: 
                case 4: 
                case 6: 
                case 7: {
                    ScreenPainter.drawCourseMap(graphics);
                    break;
                }
            }
        } else if (screenId == 23) {
            // Scene modes not listed here draw nothing, but running is still set and the map
            // renderer is still refreshed below.
            switch (Ball3.sceneMode) {
                case 0: {
                    ScreenPainter.drawSceneView(graphics, false);
                    break;
                }
                case 2: 
                case 1: {
                    ScreenPainter.drawSceneView(graphics, true);
                    break;
                }
            }
            running = true;
            MapRenderer.refresh();
        } else if (screenId == 22) {
            // These two scene screens refresh the map renderer and set running on every frame, not
            // only when the screen changes.
            switch (Ball3.viewMode) {
                case 0: {
                    ScreenPainter.drawSceneView(graphics, false);
                    break;
                }
                case 1: {
                    ScreenPainter.drawIntroScene(graphics);
                    break;
                }
                case 2: {
                    ScreenPainter.drawTeeOff(graphics);
                    break;
                }
            }
            running = true;
            MapRenderer.refresh();
        } else if (screenId == 20) {
            MapRenderer.draw(graphics);
        } else if (screenId == 41) {
            ScreenPainter.drawResultDialog(graphics);
        } else if (screenId == 6) {
            ScreenPainter.drawMessageBox(graphics);
        } else if (screenId == 56) {
            this.drawRankingScreen(graphics);
        } else if (screenId == 7) {
            ScreenPainter.drawStageSummary(graphics);
        } else if (screenId == 81) {
            this.drawGameStateScreen(graphics, gameState);
        } else if (screenId == 27) {
            ScreenPainter.drawMapFrame(graphics);
        } else if (screenId == 28) {
            ScreenPainter.drawItemList(graphics);
        } else if (screenId == 57) {
            ScreenPainter.drawConnectionFailed(graphics);
        } else if (screenId == 91) {
            drawInfoScreen(graphics);
        } else if (screenId == 52) {
            ScreenPainter.drawConfirmDialog(graphics);
        } else if (screenId == 29) {
            ScreenPainter.drawPlayerOnMap(graphics);
        } else if (screenId == 61) {
            ScreenPainter.drawCredits(graphics);
        } else if (screenId == 51) {
            // Screens 51 and 81 share one drawing routine, which is chosen by gameState.
            this.drawGameStateScreen(graphics, gameState);
        } else if (screenId == 55) {
            ScreenPainter.drawConnectingScreen(graphics);
        } else if (screenId == 93) {
            ScreenPainter.drawAccumulateNotice(graphics);
        } else if (screenId == 92) {
            ScreenPainter.drawRegisteringScreen(graphics);
        } else if (screenId == 26) {
            ScreenPainter.drawScoreBar(graphics);
        }
        // dialogs drawn over the current screen
        if (menuBusy) {
            ScreenPainter.drawMenuChoices(graphics);
            ScreenPainter.drawPaused(graphics);
            repaintRequested = false;
            dirty = true;
            drawPending = true;
            paintBackgroundIfEnabled(graphics);
            return;
        }
        if (confirmOpen) {
            ScreenPainter.drawExitDialog(graphics);
            // Screen 3 gets the dialog without the paused banner.
            if (screenId != 3) {
                ScreenPainter.drawPaused(graphics);
            }
            repaintRequested = false;
            dirty = true;
            drawPending = true;
            paintBackgroundIfEnabled(graphics);
            return;
        }
        if (aimLocked) {
            ScreenPainter.drawOptionDialog(graphics);
            if (screenId != 3) {
                ScreenPainter.drawPaused(graphics);
            }
            repaintRequested = false;
            dirty = true;
            drawPending = true;
            paintBackgroundIfEnabled(graphics);
            return;
        }
        if (exitPending) {
            ScreenPainter.drawQuitDialog(graphics);
            repaintRequested = false;
            dirty = true;
            drawPending = true;
            paintBackgroundIfEnabled(graphics);
            return;
        }
        if (fadeFlag) {
            ScreenPainter.drawHelpPage(graphics);
            if (screenId != 3) {
                ScreenPainter.drawPaused(graphics);
            }
            repaintRequested = false;
            dirty = true;
            drawPending = true;
            paintBackgroundIfEnabled(graphics);
            return;
        }
        if (pendingRefresh) {
            ScreenPainter.drawSettingsMenu(graphics);
            if (screenId != 3) {
                ScreenPainter.drawPaused(graphics);
            }
            repaintRequested = false;
            dirty = true;
            drawPending = true;
            paintBackgroundIfEnabled(graphics);
            return;
        }
        if (aiming) {
            ScreenPainter.drawNoteDialog(graphics);
            ScreenPainter.drawMenuHeader(graphics);
            repaintRequested = false;
            dirty = true;
            drawPending = true;
            paintBackgroundIfEnabled(graphics);
            return;
        }
        if (blocked) {
            ScreenPainter.drawAccessDialog(graphics);
            repaintRequested = false;
            dirty = true;
            drawPending = true;
            paintBackgroundIfEnabled(graphics);
            return;
        }
        // The normal path, reached when no overlay is open, ends with the same bookkeeping as the
        // overlay paths.
        repaintRequested = false;
        dirty = true;
        drawPending = true;
        paintBackgroundIfEnabled(graphics);
    }
}

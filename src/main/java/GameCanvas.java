import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Single canvas that owns the game thread and draws every screen. Most state is static and shared
 * with the other drawing and logic classes, so only one instance is expected; the constructor
 * overwrites instance each time.
 *
 * run() is the game loop, one pass per frame. Each key handler checks the open prompts and menus
 * first, then the screen number. Progress is kept in the five records of the record store "GS".
 */
public class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    public static GolfMidlet midlet;
    Thread gameThread;
    private static boolean newGamePending = false;
    private static boolean reloadImages = false;
    public static String onlineName = "";
    public static Dialog dialog;
    public ConnectionStatus onlineTask;
    public static double scaleFactor;
    public static boolean inputEnabled = true;
    public static boolean imageLoadTried = false;
    public static boolean nameTaken = false;
    public static int[][] rankPlaces;
    public static int[][] rankTotals;
    public static String[][] rankNames;
    public static int[] myRanks;
    public static int[] myScoreTotals;
    public static int entryCount;
    public static OnlineClient onlineClient;
    /**
     * Kept in descending order, 160 down to 70. Nothing reads it.
     */
    public static int[] powerLevels = {160, 140, 120, 95, 70};
    public static int nameCursor;
    public static boolean musicOn = true;
    public static boolean vibrateOn = true;

    /**
     * Main menu cursor; up and down keep it in 0..7. Keys 1 to 9 set it to 0..8 and select at once.
     */
    public static short menuChoice;
    public static short menuSlideStep;
    public static short savedMenuChoice;
    public static boolean courseView = false;

    /**
     * While courseView is set this must hold at least four entries; it is nulled when the panel
     * closes.
     */
    public static short[] buttonPressed;
    public static boolean pauseMenuOpen = false;
    public static boolean chooserOpen = false;
    public static boolean moreGamesPrompt = false;
    public static boolean quitToMenuPrompt = false;
    public static boolean newGamePrompt = false;
    public static boolean exitPrompt = false;
    public static boolean helpOpen = false;
    public static boolean optionsMenu = false;
    public static boolean savedGameLoaded = false;
    public static short tipIndex = 0;
    public static int screenId;

    /**
     * changeScreen sets only this; paint then copies it to screenId.
     */
    public static int requestedScreen;
    public static int scrollPos;
    public static boolean confirmed;
    public static boolean dirty = false;
    public static boolean repaintRequested = false;
    public static boolean fullRedraw = true;
    public static Image logoImage;
    public static Image[] ballImages4;
    public static Image[] cmEtc2Images;
    public static Image backgroundImage;
    public static Image courseImage;
    public static Image[] rankListImages;
    public static Image[] dialogInfoImages;
    public static Image[] categoryIcons;
    public static Image[] tileImages;
    public static Image titleImage;
    public static Image[] titleEtcImages;
    public static Image[] arrowImages;
    public static Image[] loadingImages;
    public static Image[] cmMenuImages;
    public static Image[] ballImages3;
    public static Image[] configImages;
    public static Image[] pvUiImages;
    public static Image[] numberImages;
    public static Image numberFont;
    public static Image[] cmEtcImages;
    public static Image[] menuImages;
    public static Image[] pvtCharImages;
    public static Image[] backgroundImages;
    public static Image dialogImage;
    public static Image cursorImage;
    public static Image[] pvpTileImages;
    public static Image[] pvpCharImages;
    public static Image background;
    public static Image arrowImage;
    public static Image flagImage;
    public static Image helpImage;
    public static Image[] wvStageImages;
    public static Image[] rolloverImages;
    public static Image[] portraitImages;
    public static Image menuCharImage;
    public static Image[] rvCharImages;
    public static Image[] rvFigureImages;
    public static Image[] rvDialogImages;
    public static boolean imagesLoaded;
    public static Image[] avatarImages;
    public static Image[] pviCharImages;
    public static Image[] themeImages;
    public static Image[] pvBallImages;
    public static Image[] pviEffectImages;
    public static Image fieldImage;
    public static Image[] pvpEffectImages;
    public static Image urlImage;
    public static Image copyrightImage;
    public static Image[] puttingZoomImages;
    public static int bufferScrollX;
    public static int bufferScrollY;
    public static boolean bufferValid;
    public static int currentBuffer;

    // Off-screen buffers; the first one is painted into directly.
    public static Image[] backBuffers;
    public static short[] terrainTiles;
    // Tile map, row-major: mapWidth tiles per row, mapHeight rows
    public static short[] overlayTiles;
    public static int mapWidth;
    public static int mapHeight;
    public static long targetX;
    public static long targetY;
    // Distance from the ball to the target, in pixels
    public static long shotDistance;
    public static long aimX;
    public static long aimY;
    public static long lastTimeA;
    public static boolean holeInOne = false;
    public static int[] pathXs;
    public static int[] pathYs;
    public static int frameCount3;
    public static int pathNodeCount;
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
    public static Tour tour = null;
    public static Ball3 ball3 = null;
    public static Ball2 ball = null;
    public static long[] angleTable;
    public static short[] rankScores;
    public static String[] sortedNames;
    public static short[] sortedRanks;

    /** Leaderboard page that contains the player (five names per page). */
    public static short rankPage;
    public static short blinkPhase;
    public static short rank;
    public static short previousRank;
    public static int prize;
    public static int seasonBonus;
    public static short titleBlink;
    public static short dialogIndex;
    public static short pendingKey = -100;
    public static short heldKey = -100;
    public static short loadStage = 0;
    public static short nextArg = 0;
    public static short startupStep = 0;
    public static short gaugeDir = 0;

    /**
     * Ranking table shown on screen 56, cycling over 0..3; listOffset resets to 0 on each change.
     */
    public static short rankTableIndex;
    public static short listVisible;
    public static short listOffset;
    public static short pauseChoice;
    public static short chooserChoice;
    public static short helpPage;
    public static short optionsIndex;
    public static Random random;
    public static boolean pointsPopup;
    public static short popupPoints;
    public static short popupFrames;
    public static short splashFrames = 0;
    public static short goodbyeFrames = 0;
    public static long frameStartMs;
    public static String[] helpPageTexts;
    public static String[] loadingTips;
    public static String[] holeNames;
    public static String[][] creditLines;

    /**
     * Cycles over 0..3 on screen 61.
     */
    public static short creditsPage = 1;
    public static String[] holeNames2;
    public static short[] ballSpeeds;
    public static int[] prizeMoney;
    public static String[] tournamentNames;

    /** Hole table index per course and hole. */
    public static short[][] courseHoles;
    public static short[] holeThemes;
    public static short[] parValues;
    public static String[][] itemNames;
    public static short[][] itemBonuses;
    public static short[][] holeParData;
    public static int[][] itemPrices;
    public static short[] placePoints;
    public static short[] deltaScores;
    public static byte[][] tileRanges;
    public static short[] playerBonus;

    /** Per golfer lower and upper bound of the random hole score. */
    public static short[][] scoreRange;
    public static short[][] difficultyBonus;
    public static String[] golferNames;
    public static int[] scoreBuffer;
    public static Image[] holeResultImages;
    public static int characterIndex;
    public static int[] skillLevels = {0, 0, 0};
    public static int experience;
    public static int stepCount;
    public static int money;
    public static int coinsAtOpen;
    public static int season;
    public static short strokesOverPar;
    public static int careerPoints;
    public static int skillPointsEarned;
    public static int skillPointsSpent;
    public static int currentClub;
    public static int lieType;
    public static int tileUnderBall;
    public static int autoClub;
    public static int strokeCount;
    public static int pointsAwarded;
    public static int sessionPoints;
    public static int lastShotIndex;
    public static int roundCount;
    public static long shotStartX;
    public static long shotStartY;
    public static int directionIndex;
    public static short flagX;
    public static short swingStage;
    public static short cursorY;
    public static short bestRound = 0;
    public static short longestShot = 0;
    public static boolean newSkillPoint = false;
    public static boolean wonTournament = false;
    public static short[] itemLevels;
    public static short[] tournamentWins;
    public static short[] finishPositions;
    public static String[] dummyNames;
    public static short[] roundScores;
    public static short[] standings;
    public static String[] displayNames;
    public static short[] rankChanges;
    public static short[] seasonPoints;
    public static short[] previousPoints;
    public static short[] bonusTable;
    public static String[] defaultNames;
    public static short[][] keyMapping = {{11, 24}, {8, 23}, {8, 24}};
    public static short[][] clubRanges = {{9, 11}, {7, 6}, {5, 9}};
    public static String[] categoryNames;
    public static String[] characterNames;
    public static short[][] colorPalette = {{70, 70, 90}, {55, 95, 80}, {95, 50, 75}, {95, 50, 80}};
    public static short characterChoice;
    public static short[] columnWeights = {1, 0, 2, 1};
    public static boolean inputLocked;
    public static short buttonSpacing;
    public static short[] difficultyLevels = {2, 1, 0, 2};
    private static boolean pauseRequested = false;
    private static boolean resumeFlag = false;
    public static boolean hidePending = false;
    private static short pausedSound;
    private static boolean pausedSoundLoops;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int bufferWidth = 320;
    public static int canvasHeight = 240;
    /**
     * Static fields start in the order they are written, so this must stay below bufferWidth and
     * screenWidth. With the defaults it is (320 - 240) / 2 = 40; moved above them, it would read
     * both as 0.
     */
    public static int sideMargin = (bufferWidth - screenWidth) / 2;
    public static int scrollMax = 0;
    public static int scrollCenter = 0;
    public static int bottomY;
    public static int leftX;
    public static int startX;
    public static int startY;
    public static int minX;
    public static int minY;
    public static boolean paintFinished = true;
    boolean paintedThisFrame = false;
    boolean wasRedrawn = false;
    private static boolean luckyShot = false;
    private static boolean moneyChanged = false;
    public static boolean loading = false;
    public static int loadCount = 0;
    public static int sendCount = 0;

    // Results of the last stepPhysics call.
    static long stepX;
    static long stepY;
    static long stepSpeed;
    static long stepSpin;

    // Precomputed putting path, replayed by updatePuttRoll.
    static int animStep;
    static long[] pathX;
    static long[] pathY;
    public static long liftSpeed = 0L;
    public static long gravityDrop = 0L;
    public static long groundSpeed = 0L;
    public static int velocityZ = 0;
    public static int velocityX = 0;
    public static int velocityY = 0;
    public static boolean recordsReady;
    private static SoundVolume config = new SoundVolume();
    public static short currentSound;
    public static boolean soundLoops;
    public static boolean gameRunning = true;
    public int tickCount = 0;
    public final short titleHeight;

    /**
     * Multiples of 20 within 0..100.
     */
    public static short frameBudget = 0;
    public boolean initialized;
    public boolean busy;
    public boolean interrupted;
    public static boolean downgradeConfirm = false;
    private long lastActionMs;
    private long lastFrameMs;
    public short menuStep;
    public boolean animating;
    private long frameSleepMs;
    int drawCount;
    private static byte[] stringTable;
    public static Vector wrappedLines;
    public static FontRenderer font;
    public static FontRenderer textFont;
    boolean simulatePending;
    private static String gameId = "14228";
    public static boolean splashDone = false;
    public static Image sideStrip;
    public static boolean cheatsEnabled = true;
    public static String appVersion = "1.0.0";

    public void showNotify() {
    }

    /**
     * Raises hidePending only while no pause has been requested. Nothing here clears it again.
     */
    public void hideNotify() {
        if (!hidePending && !pauseRequested) {
            hidePending = true;
        }
    }

    /**
     * Acts only after initialisation and only while no pause is already pending, so a second
     * request cannot overwrite the first snapshot. The screen id and pending flag are copied
     * before stopSound runs, so the saved values are the ones from before the clear.
     * Passing false still takes the snapshot and clears the command.
     */
    public void setPaused(boolean requested) {
        if (this.initialized && !pauseRequested) {
            pauseRequested = requested;
            resumeFlag = false;
            pausedSound = currentSound;
            pausedSoundLoops = soundLoops;
            this.stopSound();
        }
    }

    /**
     * The thread is created here but not started. startThread must be called exactly once, because
     * Thread.start on an already started thread throws IllegalThreadStateException.
     */
    public GameCanvas(GolfMidlet owner) {
        this.titleHeight = 80;
        this.initialized = false;
        this.busy = false;
        this.interrupted = false;
        this.lastActionMs = 0L;
        this.lastFrameMs = 0L;
        this.menuStep = 0;
        midlet = owner;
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
        this.resetGame();
        splashFrames = 0;
        musicOn = true;
        vibrateOn = true;
        this.setSoundState(2);
        frameBudget = 0;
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
        this.loadAllLabels();
        menuStep = 0;
        // The extra tile covers a partial 12 pixel tile at the edge. 240 / 12 + 1 = 21 columns,
        // and 300 / 12 + 1 = 26 rows.
        columns = screenWidth / 12 + 1;
        rows = screenHeight / 12 + 1;
        repaintRequested = false;
        dirty = true;
        titleBlink = 0;
        this.changeScreen(80);
        startupStep = 0;
        MapRenderer.invalidateView();
        // Four panels are created, so the configure calls below may only use indices 0..3. Panels
        // 0 and 1 get +50 and panels 2 and 3 get -50.
        HudPanel.create(4);
        HudPanel.configure(0, 0, 15, 50);
        HudPanel.configure(1, 0, 15, 50);
        HudPanel.configure(2, 0, 15, -50);
        HudPanel.configure(3, 0, 15, -50);
        this.onlineTask = new ConnectionStatus();
        // These tables share one shape: 4 rows of 10. myRanks and myScoreTotals hold one entry per
        // row, so the sizes must change together.
        rankPlaces = new int[4][10];
        rankTotals = new int[4][10];
        rankNames = new String[4][10];
        myRanks = new int[4];
        myScoreTotals = new int[4];
        onlineClient = new OnlineClient();
        currentSound = -1;
        soundLoops = false;
        GameCanvas.buildBackgroundTile();
    }

    /**
     * Must not be called twice; see the constructor.
     */
    public void startThread() {
        this.gameThread.start();
    }

    /**
     * Draws nothing until initialisation has finished; that early return leaves paintFinished
     * unchanged. Every other path ends by setting repaintRequested false, dirty true and
     * paintFinished true and calling paintBackgroundIfEnabled. paintFinished is therefore false only
     * while a paint is running.
     */
    public void paint(Graphics graphics) {
        if (!this.initialized) {
            return;
        }
        paintFinished = false;
        // Buffer space (bufferWidth wide, the view starting at sideMargin) is centred on the canvas.
        graphics.translate((this.getWidth() - bufferWidth) / 2 - graphics.getTranslateX(), -graphics.getTranslateY());
        // Stays false on the first paint and becomes true from the second paint onward.
        this.wasRedrawn |= this.paintedThisFrame;
        this.paintedThisFrame = true;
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
            paintFinished = true;
            paintBackgroundIfEnabled(graphics);
            return;
        }
        // While courseView is set, every button press flag is cleared on each frame, so presses made during
        // the pause are dropped.
        if (courseView) {
            ScreenPainter.drawCourseView(graphics);
            if (buttonPressed != null) {
                for (int i = 0; i < buttonPressed.length; ++i) {
                    GameCanvas.buttonPressed[i] = 0;
                }
            }
            dirty = true;
            repaintRequested = false;
            paintFinished = true;
            paintBackgroundIfEnabled(graphics);
            return;
        }
        // screenId follows requestedScreen, and a change of screen sets fullRedraw again.
        if (screenId != requestedScreen) {
            screenId = requestedScreen;
            fullRedraw = true;
        }
        if (screenId == 84) {
            ScreenPainter.drawLogoScreen(graphics);
        } else if (screenId == 1) {
            ScreenPainter.drawSplashScreen(graphics);
        } else if (screenId == 60) {
            ScreenPainter.drawRecordsText(graphics);
        } else if (screenId == 58) {
            ScreenPainter.drawLowStoragePrompt(graphics);
        } else if (screenId == 3 || screenId == 43) {
            ScreenPainter.drawMenuScreen(graphics);
        } else if (screenId == 54) {
            ScreenPainter.drawOnlineScreen(graphics);
        } else if (screenId == 2) {
            ScreenPainter.drawTitleScreen(graphics);
        } else if (screenId == 4) {
            ScreenPainter.drawCharacterSelect(graphics);
        } else if (screenId == 40) {
            ScreenPainter.drawSkillsScreen(graphics);
        } else if (screenId == 10) {
            ScreenPainter.drawBallFlight(graphics);
        } else if (screenId == 25) {
            // Map modes not listed here draw nothing for this frame.
            switch (Ball2.mapMode) {
                case 0: 
                case 5: {
                    ScreenPainter.drawPuttAim(graphics);
                    break;
                }
                case 2: 
                case 4: 
                case 6: 
                case 7: {
                    ScreenPainter.drawPuttStroke(graphics);
                    break;
                }
            }
        } else if (screenId == 23) {
            // Scene modes not listed here draw nothing, but fullRedraw is still set and the map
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
            fullRedraw = true;
            MapRenderer.invalidateView();
        } else if (screenId == 22) {
            // These two scene screens refresh the map renderer and set fullRedraw on every frame,
            // not only when the screen changes.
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
            fullRedraw = true;
            MapRenderer.invalidateView();
        } else if (screenId == 20) {
            MapRenderer.drawMap(graphics);
        } else if (screenId == 41) {
            ScreenPainter.drawShop(graphics);
        } else if (screenId == 6) {
            ScreenPainter.drawWorldMap(graphics);
        } else if (screenId == 56) {
            this.drawRankingScreen(graphics);
        } else if (screenId == 7) {
            ScreenPainter.drawStageSummary(graphics);
        } else if (screenId == 81) {
            this.drawLoadingScreen(graphics, loadStage);
        } else if (screenId == 27) {
            ScreenPainter.drawHoleCard(graphics);
        } else if (screenId == 28) {
            ScreenPainter.drawLeaderboard(graphics);
        } else if (screenId == 57) {
            ScreenPainter.drawConnectionFailed(graphics);
        } else if (screenId == 91) {
            drawRegisterScreen(graphics);
        } else if (screenId == 52) {
            ScreenPainter.drawConfirmDialog(graphics);
        } else if (screenId == 29) {
            ScreenPainter.drawTournamentResult(graphics);
        } else if (screenId == 61) {
            ScreenPainter.drawCredits(graphics);
        } else if (screenId == 51) {
            // Screens 51 and 81 share one drawing routine, which is chosen by loadStage.
            this.drawLoadingScreen(graphics, loadStage);
        } else if (screenId == 55) {
            ScreenPainter.drawConnectingScreen(graphics);
        } else if (screenId == 93) {
            ScreenPainter.drawAccumulateNotice(graphics);
        } else if (screenId == 92) {
            ScreenPainter.drawRegisteringScreen(graphics);
        } else if (screenId == 26) {
            ScreenPainter.drawHoleResult(graphics);
        }
        // dialogs drawn over the current screen
        if (pauseMenuOpen) {
            ScreenPainter.drawMenuChoices(graphics);
            ScreenPainter.drawPaused(graphics);
            repaintRequested = false;
            dirty = true;
            paintFinished = true;
            paintBackgroundIfEnabled(graphics);
            return;
        }
        if (moreGamesPrompt) {
            ScreenPainter.drawMoreGamesPrompt(graphics);
            // Screen 3 gets the dialog without the course view banner.
            if (screenId != 3) {
                ScreenPainter.drawPaused(graphics);
            }
            repaintRequested = false;
            dirty = true;
            paintFinished = true;
            paintBackgroundIfEnabled(graphics);
            return;
        }
        if (quitToMenuPrompt) {
            ScreenPainter.drawQuitToMenuPrompt(graphics);
            if (screenId != 3) {
                ScreenPainter.drawPaused(graphics);
            }
            repaintRequested = false;
            dirty = true;
            paintFinished = true;
            paintBackgroundIfEnabled(graphics);
            return;
        }
        if (newGamePrompt) {
            ScreenPainter.drawNewGamePrompt(graphics);
            repaintRequested = false;
            dirty = true;
            paintFinished = true;
            paintBackgroundIfEnabled(graphics);
            return;
        }
        if (helpOpen) {
            ScreenPainter.drawHelpPage(graphics);
            if (screenId != 3) {
                ScreenPainter.drawPaused(graphics);
            }
            repaintRequested = false;
            dirty = true;
            paintFinished = true;
            paintBackgroundIfEnabled(graphics);
            return;
        }
        if (optionsMenu) {
            ScreenPainter.drawSettingsMenu(graphics);
            if (screenId != 3) {
                ScreenPainter.drawPaused(graphics);
            }
            repaintRequested = false;
            dirty = true;
            paintFinished = true;
            paintBackgroundIfEnabled(graphics);
            return;
        }
        if (chooserOpen) {
            ScreenPainter.drawNoteDialog(graphics);
            ScreenPainter.drawMenuHeader(graphics);
            repaintRequested = false;
            dirty = true;
            paintFinished = true;
            paintBackgroundIfEnabled(graphics);
            return;
        }
        if (exitPrompt) {
            ScreenPainter.drawExitPrompt(graphics);
            repaintRequested = false;
            dirty = true;
            paintFinished = true;
            paintBackgroundIfEnabled(graphics);
            return;
        }
        // The normal path, reached when no overlay is open, ends with the same bookkeeping as the
        // overlay paths.
        repaintRequested = false;
        dirty = true;
        paintFinished = true;
        paintBackgroundIfEnabled(graphics);
    }

    public static int wins;

    /**
     * Handles the select key. Open overlays are checked in a fixed order before screenId is, so
     * when several flags are set, only the first one listed reacts. Returns true when the press
     * was consumed.
     */
    public boolean handleSelect()
    {
        if (pauseMenuOpen)
        {
            switch (pauseChoice)
            {
                case 0:
                    pauseMenuOpen = false;
                    fullRedraw = true;
                    break;
                case 1:
                    loadHelpPages();
                    helpPage = 0;
                    helpOpen = true;
                    pauseMenuOpen = false;
                    fullRedraw = true;
                    break;
                case 2:
                    stopSound();
                    optionsIndex = 0;
                    optionsMenu = true;
                    fullRedraw = true;
                    pauseMenuOpen = false;
                    break;
                case 3:
                    confirmed = false;
                    quitToMenuPrompt = true;
                    fullRedraw = true;
                    pauseMenuOpen = false;
                    break;
                case 4:
                    confirmed = false;
                    moreGamesPrompt = true;
                    fullRedraw = true;
                    pauseMenuOpen = false;
                    break;
                default:
                    return false;
            }
            MapRenderer.invalidateView();
            return true;
        }
        // Cancelling returns to the in-game menu, except on the main menu (screenId 3), where the
        // prompt just closes.
        if (moreGamesPrompt)
        {
            if (!confirmed)
            {
                if (screenId != 3)
                {
                    moreGamesPrompt = false;
                    pauseMenuOpen = true;
                    confirmed = false;
                    MapRenderer.collectGarbage();
                }
                else
                {
                    moreGamesPrompt = false;
                    confirmed = false;
                    MapRenderer.collectGarbage();
                }
            }
            else
            {
                // Both images are loaded before entering state 84, and every handler swallows keys
                // in that state.
                urlImage = MapRenderer.loadImage("/url.png");
                copyrightImage = MapRenderer.loadImage("/copyright.png");
                moreGamesPrompt = false;
                changeScreen(84);
            }
            MapRenderer.invalidateView();
            return true;
        }
        if (quitToMenuPrompt)
        {
            if (!confirmed)
            {
                if (screenId != 3)
                {
                    quitToMenuPrompt = false;
                    confirmed = false;
                    pauseMenuOpen = true;
                }
            }
            else
            {
                // The game is saved before leaving. The main menu then opens with entry 1
                // highlighted.
                saveGame();
                quitToMenuPrompt = false;
                confirmed = false;
                chooserOpen = false;
                menuChoice = 1;
                changeScreen(3);
            }
            fullRedraw = true;
            MapRenderer.invalidateView();
            return true;
        }
        if (newGamePrompt)
        {
            // The prompt closes on either answer. Only a confirmed answer starts a new game in
            // state 4.
            newGamePrompt = false;
            if (confirmed)
            {
                changeScreen(4);
            }
            confirmed = false;
            fullRedraw = true;
            MapRenderer.invalidateView();
            return true;
        }
        if (courseView)
        {
            courseView = false;
            buttonPressed = null;
            MapRenderer.invalidateView();
            return true;
        }
        if (helpOpen)
        {
            helpOpen = false;
            clearHelpPages();
            helpPage = 0;
            // Help opened from the main menu returns there. Opened during play, it returns to the
            // in-game menu.
            if (screenId != 3)
            {
                pauseMenuOpen = true;
            }
            fullRedraw = true;
            MapRenderer.invalidateView();
            return true;
        }
        if (optionsMenu)
        {
            optionsMenu = false;
            if (screenId != 3)
            {
                pauseMenuOpen = true;
            }
            else
            {
                stopSound();
                playSound((short) 1, true);
            }
            fullRedraw = true;
            MapRenderer.invalidateView();
            return true;
        }
        if (chooserOpen)
        {
            // Choice 0 opens the skills screen, 40. Any other choice copies money into
            // coinsAtOpen and opens the shop, 41.
            if (chooserChoice == 0)
            {
                fullRedraw = true;
                playSound((short) 5, false);
                initStandings();
                changeScreen(40);
            }
            else
            {
                coinsAtOpen = money;
                fullRedraw = true;
                playSound((short) 5, false);
                initShop();
                changeScreen(41);
            }
            chooserOpen = false;
            fullRedraw = true;
            MapRenderer.invalidateView();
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
                fullRedraw = true;
                MapRenderer.invalidateView();
            }
            return true;
        }
        switch (screenId)
        {
            case 1:
                // The splash ignores select until splashFrames passes 60.
                if (splashFrames > 60)
                {
                    if (!musicOn)
                    {
                        musicOn = true;
                        setSoundState(1);
                    }
                    titleBlink = 0;
                    saveSettings();
                    changeScreen(2);
                    MapRenderer.invalidateView();
                }
                break;
            case 3:
                savedMenuChoice = menuChoice;
                switch (menuChoice)
                {
                    case 0:
                        if (hasSaveData())
                        {
                            changeScreen(52);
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
                                    changeScreen(58);
                                }
                                else
                                {
                                    changeScreen(4);
                                }
                                store.closeRecordStore();
                                // The store exists only for this size check, so it is deleted
                                // straight away.
                                RecordStore.deleteRecordStore("FGolf_Size");
                            }
                            catch (Exception e)
                            {
                                // Any failure during the check lets the new game start anyway.
                                changeScreen(4);
                            }
                        }
                        MapRenderer.invalidateView();
                        break;
                    case 1:
                        if (!hasSaveData())
                        {
                            // With no saved game, continue turns into a new-game prompt whose
                            // answer starts as yes.
                            confirmed = true;
                            newGamePrompt = true;
                            fullRedraw = true;
                        }
                        else
                        {
                            stopSound();
                            reloadImages = true;
                            loadGame();
                            resumeGame();
                        }
                        MapRenderer.invalidateView();
                        break;
                    case 2:
                        loadHelpPages();
                        helpPage = 0;
                        helpOpen = true;
                        MapRenderer.invalidateView();
                        break;
                    case 3:
                        stopSound();
                        optionsIndex = 0;
                        optionsMenu = true;
                        MapRenderer.invalidateView();
                        break;
                    case 4:
                        changeScreen(54);
                        MapRenderer.invalidateView();
                        break;
                    case 5:
                        confirmed = false;
                        exitPrompt = true;
                        MapRenderer.invalidateView();
                        break;
                    case 6:
                        creditsPage = 0;
                        changeScreen(61);
                        MapRenderer.invalidateView();
                        break;
                    case 7:
                        confirmed = false;
                        moreGamesPrompt = true;
                        MapRenderer.invalidateView();
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                // Title and splash images are dropped before play so their memory can be
                // reclaimed.
                titleImage = null;
                arrowImages = null;
                ballImages3 = null;
                MapRenderer.collectGarbage();
                newGamePending = true;
                stopSound();
                playSound((short) 5, false);
                loadStage = 0;
                changeScreen(81);
                fullRedraw = true;
                MapRenderer.invalidateView();
                break;
            case 6:
                // dialogIndex 28 marks the end of the dialog, and case 5 sets it. After that,
                // select builds a fresh Ball3 and moves to state 7.
                if (dialogIndex != 28)
                {
                    String line = tour.lines[tour.pageOffsets[dialogIndex][characterIndex] + Tour.textBase];
                    // The first character of each stored line is never shown.
                    String text = line.substring(1, line.length());
                    switch (Tour.dialogState)
                    {
                        case 1:
                            {
                                // The text moves beside the speaker portrait by the portrait
                                // width, less textMargin, plus 5, signed by textDirection. A
                                // portrait 40 wide with margin 10 and direction -1 moves textX by
                                // -35.
                                int width = portraitImages[characterIndex].getWidth() - Tour.textMargin;
                                width += 5;
                                Tour.textX += (short) (Tour.textDirection * width);
                                Tour.dialogState = 2;
                                break;
                            }
                        case 2:
                            // reveal the text, wrapping at spaces once a line gets too wide
                            while (text.length() - 1 > Tour.lineEnd[Tour.currentLine])
                            {
                                Tour.lineEnd[Tour.currentLine]++;
                                int start = Tour.lineStart[Tour.currentLine];
                                int end = Tour.lineEnd[Tour.currentLine];
                                int wrap = 0;
                                // The next word is measured only at a space. If the span from the
                                // line start to the following space is wider than maxLineWidth,
                                // the line breaks after this space.
                                if (text.substring(end, end + 1).equals(" "))
                                {
                                    int nextSpace = text.indexOf(" ", end + 1);
                                    if (nextSpace != -1)
                                    {
                                        String word = text.substring(start, nextSpace);
                                        if (font.stringWidth(word) > Tour.maxLineWidth)
                                        {
                                            // A page holds three lines, 0 to 2. A word that would
                                            // need a fourth line stops the reveal here until the
                                            // next press.
                                            if (Tour.currentLine == 2)
                                            {
                                                break;
                                            }
                                            wrap = 1;
                                        }
                                    }
                                }
                                if (wrap != 0)
                                {
                                    Tour.currentLine++;
                                    // The new line starts just after the space, with one character
                                    // already showing.
                                    Tour.lineStart[Tour.currentLine] = end + 1;
                                    Tour.lineEnd[Tour.currentLine] = end + 2;
                                }
                            }
                            Tour.dialogState = 3;
                            break;
                        case 3:
                            Tour.dialogState = 2;
                            // State 3 waits for a press. If all the text is shown, the dialog
                            // ends; otherwise the next page starts.
                            if (text.length() - 1 <= Tour.lineEnd[Tour.currentLine])
                            {
                                Tour.dialogState = 4;
                                nextDialogLine();
                                break;
                            }
                            Tour.currentLine = 0;
                            // The next page begins just past the last shown character. If
                            // lineEnd[2] is 57, line 0 spans 58 to 59.
                            Tour.lineStart[0] = Tour.lineEnd[2] + 1;
                            Tour.lineEnd[0] = Tour.lineStart[0] + 1;
                            break;
                        case 4:
                            nextDialogLine();
                            break;
                        case 5:
                            Tour.dialogState = 0;
                            dialogIndex = 28;
                            tour.lines = null;
                            MapRenderer.collectGarbage();
                            stopSound();
                            break;
                        default:
                            break;
                    }
                }
                else
                {
                    // The old shot is released before garbage collection so the new Ball3 can reuse
                    // its memory.
                    ball3 = null;
                    MapRenderer.collectGarbage();
                    playSound((short) 5, false);
                    ball3 = new Ball3();
                    fullRedraw = true;
                    changeScreen(7);
                }
                MapRenderer.invalidateView();
                break;
            case 7:
                playSound((short) 5, false);
                loadStage = 0;
                bufferValid = false;
                reloadImages = true;
                changeScreen(51);
                MapRenderer.invalidateView();
                break;
            case 10:
                if (Ball3.mode == 5)
                {
                    finishShot();
                }
                break;
            case 20:
                MapRenderer.collectGarbage();
                bufferValid = false;
                stopSound();
                initHole(false);
                changeScreen(22);
                MapRenderer.invalidateView();
                break;
            case 22:
                switch (Ball3.viewMode)
                {
                    case 0:
                        bufferValid = false;
                        // courseHoles maps a course and hole to an index into holeThemes.
                        drawTheme(holeThemes[courseHoles[Tour.tournament][Tour.hole]]);
                        MapRenderer.collectGarbage();
                        ball3 = new Ball3();
                        Ball3.viewMode = 1;
                        Ball3.meterSpeed = MapRenderer.computeMeterSpeed(currentClub);
                        flagX = 0;
                        HudPanel.replay(0);
                        MapRenderer.invalidateView();
                        break;
                    case 1:
                        // While input is locked, presses do nothing but still count as consumed.
                        if (pointsPopup)
                        {
                            break;
                        }
                        // The meter takes three presses: one starts it, one sets power on the way
                        // up, and one sets accuracy on the way back down.
                        if (Ball3.meterRunning)
                        {
                            // Once power is set, a press counts only after the meter has fallen to
                            // 50 or below. Earlier presses return false.
                            if (Ball3.accuracyPhase && Ball3.meterValue <= 50)
                            {
                                Ball3.accuracyValue = Ball3.meterValue;
                                Ball3.pauseTicks = 18;
                                if (Ball3.shotType == 0)
                                {
                                    playSound((short) 5, false);
                                }
                                else
                                {
                                    playSound((short) 6, false);
                                }
                                Ball3.viewMode = 2;
                                if (Ball3.shotType == 0)
                                {
                                    Ball3.result = 1;
                                }
                                HudPanel.flash(4);
                                fullRedraw = true;
                                Ball3.meterRunning = false;
                                MapRenderer.invalidateView();
                                break;
                            }
                            if (!Ball3.accuracyPhase)
                            {
                                Ball3.powerValue = Ball3.meterValue;
                                // A power of 100 or more sets overPowered and plays sound 5
                                // instead of 6.
                                if (Ball3.powerValue >= 100)
                                {
                                    Ball3.overPowered = true;
                                    Ball3.overTimer = 0;
                                    playSound((short) 5, false);
                                }
                                else
                                {
                                    playSound((short) 6, false);
                                }
                                Ball3.accuracyPhase = true;
                                // Only a positive speed is negated, so the meter runs back down
                                // whichever sign it had.
                                Ball3.meterSpeed = Ball3.meterSpeed > 0 ? -Ball3.meterSpeed : Ball3.meterSpeed;
                                break;
                            }
                            return false;
                        }
                        stopSound();
                        playSound((short) 7, false);
                        Ball3.meterValue = 0;
                        Ball3.meterRaw = 0;
                        Ball3.overPowered = false;
                        Ball3.meterRunning = true;
                        Ball3.accuracyPhase = false;
                        break;
                    default:
                        return false;
                }
                break;
            case 23:
                switch (Ball3.sceneMode)
                {
                    case 0:
                        Ball3.sceneMode = 1;
                        // The meter is cleared here and again each time it is started.
                        Ball3.meterValue = 0;
                        Ball3.meterRaw = 0;
                        Ball3.meterRunning = false;
                        Ball3.accuracyPhase = false;
                        Ball3.meterSpeed = MapRenderer.computeMeterSpeed(currentClub);
                        swingStage = 0;
                        flagX = 0;
                        Ball3.showMeter = true;
                        fullRedraw = true;
                        bufferValid = false;
                        MapRenderer.invalidateView();
                        HudPanel.replay(0);
                        break;
                    case 1:
                        if (pointsPopup)
                        {
                            break;
                        }
                        if (Ball3.meterRunning)
                        {
                            if (Ball3.accuracyPhase && Ball3.meterValue <= 50)
                            {
                                Ball3.accuracyValue = Ball3.meterValue;
                                swingStage = 0;
                                if (Ball3.shotType == 0)
                                {
                                    playSound((short) 5, false);
                                }
                                else
                                {
                                    playSound((short) 6, false);
                                }
                                Ball3.sceneMode = 2;
                                Ball3.meterRunning = false;
                                if (Ball3.shotType == 0)
                                {
                                    Ball3.result = 1;
                                }
                                HudPanel.flash(4);
                                MapRenderer.invalidateView();
                                break;
                            }
                            if (!Ball3.accuracyPhase)
                            {
                                Ball3.powerValue = Ball3.meterValue;
                                if (Ball3.powerValue >= 100)
                                {
                                    playSound((short) 5, false);
                                    Ball3.overPowered = true;
                                    Ball3.overTimer = 0;
                                }
                                else
                                {
                                    playSound((short) 6, false);
                                }
                                Ball3.accuracyPhase = true;
                                Ball3.meterSpeed = Ball3.meterSpeed > 0 ? -Ball3.meterSpeed : Ball3.meterSpeed;
                                break;
                            }
                            return false;
                        }
                        stopSound();
                        playSound((short) 7, false);
                        Ball3.meterValue = 0;
                        Ball3.meterRaw = 0;
                        Ball3.overPowered = false;
                        Ball3.meterRunning = true;
                        Ball3.accuracyPhase = false;
                        break;
                    default:
                        return false;
                }
                break;
            case 25:
                // In state 0 a press arms three attempts. In state 5 the first press resets the
                // aim and the next one starts the putt.
                switch (Ball2.mapMode)
                {
                    case 0:
                        stopSound();
                        Ball2.mapMode = 5;
                        Ball2.aim = 0;
                        Ball2.ready = true;
                        Ball2.moving = false;
                        Ball2.tries = 3;
                        Ball2.stage = 0;
                        Ball3.meterRunning = false;
                        Ball3.accuracyPhase = false;
                        fullRedraw = true;
                        MapRenderer.invalidateView();
                        break;
                    case 5:
                        if (Ball2.ready)
                        {
                            preparePutt();
                            // The putt background is drawn into backBuffers[0] before the putt
                            // starts.
                            ScreenPainter.drawTileFill(backBuffers[0].getGraphics());
                            Ball2.startAim = Ball2.aim;
                            Ball2.stage = 0;
                            Ball2.mapMode = 2;
                            Ball2.active = false;
                            animStep = 0;
                            startPutt();
                            MapRenderer.invalidateView();
                            break;
                        }
                        playSound((short) 7, false);
                        Ball2.aim = 0;
                        Ball2.ready = true;
                        break;
                    default:
                        return false;
                }
                break;
            case 26:
                changeScreen(27);
                ScreenPainter.drawPanelByMode(backBuffers[0].getGraphics(), 27);
                fullRedraw = true;
                MapRenderer.invalidateView();
                break;
            case 27:
                updateLeaderboard();
                changeScreen(28);
                fullRedraw = true;
                MapRenderer.invalidateView();
                break;
            case 28:
                finishHole();
                fullRedraw = true;
                MapRenderer.invalidateView();
                break;
            case 29:
                stopSound();
                // Any course after index 0 goes straight to the next course. Course 0 passes
                // through state 60 first.
                if (Tour.tournament > 0)
                {
                    prepareNextCourse();
                    loadStage = 0;
                    changeScreen(81);
                }
                else
                {
                    changeScreen(60);
                    fullRedraw = true;
                }
                MapRenderer.invalidateView();
                break;
            case 40:
                if (Tour.tab == 0)
                {
                    upgradeSkill();
                }
                break;
            case 41:
                buyItem();
                MapRenderer.invalidateView();
                break;
            case 51:
                // The fade is left only once loadStage reaches 4 and savedGameLoaded is set. Both
                // are needed.
                if (loadStage == 4 && savedGameLoaded)
                {
                    changeScreen(20);
                    playSound((short) 0, false);
                    savedGameLoaded = false;
                    MapRenderer.invalidateView();
                }
                break;
            case 52:
                if (confirmed)
                {
                    // The saved game is deleted first. The same space check as a fresh start then
                    // runs.
                    clearSaveData();
                    try
                    {
                        RecordStore store = RecordStore.openRecordStore("FGolf_Size", true);
                        if (store.getSizeAvailable() < 350)
                        {
                            changeScreen(58);
                        }
                        else
                        {
                            changeScreen(4);
                        }
                        store.closeRecordStore();
                        RecordStore.deleteRecordStore("FGolf_Size");
                    }
                    catch (Exception e)
                    {
                        changeScreen(4);
                    }
                }
                else
                {
                    // Cancelling restores the menu entry that was highlighted when select was
                    // pressed.
                    menuChoice = savedMenuChoice;
                    changeScreen(3);
                }
                MapRenderer.invalidateView();
                break;
            case 54:
                // The first select only sets recordsReady. The records are checked on the next
                // press.
                if (recordsReady)
                {
                    // All four best values at zero means nothing is recorded yet, which leads to
                    // state 93.
                    if (careerPoints == 0 && wins == 0 && strokesOverPar == 0 && longestShot == 0)
                    {
                        changeScreen(93);
                        MapRenderer.invalidateView();
                        break;
                    }
                    loadName();
                    // If onlineName is still empty after loading, state 91 is used instead of 55.
                    if (onlineName.length() == 0)
                    {
                        changeScreen(91);
                    }
                    else
                    {
                        changeScreen(55);
                    }
                }
                else
                {
                    recordsReady = true;
                }
                MapRenderer.invalidateView();
                break;
            case 56:
                changeScreen(3);
                MapRenderer.invalidateView();
                break;
            case 57:
                changeScreen(3);
                MapRenderer.invalidateView();
                break;
            case 58:
                if (confirmed)
                {
                    changeScreen(4);
                }
                else
                {
                    menuChoice = savedMenuChoice;
                    changeScreen(3);
                }
                MapRenderer.invalidateView();
                break;
            case 60:
                prepareNextCourse();
                loadStage = 0;
                changeScreen(81);
                MapRenderer.invalidateView();
                break;
            case 61:
                changeScreen(3);
                MapRenderer.invalidateView();
                MapRenderer.collectGarbage();
                break;
            case 81:
                if (loadStage == 4 && savedGameLoaded)
                {
                    changeScreen(6);
                    savedGameLoaded = false;
                    MapRenderer.invalidateView();
                }
                break;
            case 84:
                break;
            case 93:
                changeScreen(3);
                MapRenderer.invalidateView();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Key 0 (m): opens the course view on screens 22 and 23, skips the putt on 25 and shows tab 1
     * on 40. Open prompts and menus return false, and an open course view closes. Returns
     * true when consumed.
     */
    public boolean handleKey0()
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
        if (pauseMenuOpen)
        {
            return false;
        }
        if (optionsMenu)
        {
            return false;
        }
        if (helpOpen)
        {
            return false;
        }
        if (courseView)
        {
            courseView = false;
            buttonPressed = null;
            MapRenderer.invalidateView();
            return true;
        }
        switch (screenId)
        {
            case 22:
                switch (Ball3.viewMode)
                {
                    case 0:
                        courseView = true;
                        // While courseView is set, the four button slots all start at 0.
                        buttonPressed = new short[4];
                        for (int i = 0; i < 4; i++)
                        {
                            buttonPressed[i] = 0;
                        }
                        MapRenderer.invalidateView();
                        return true;
                    default:
                        return false;
                }
            case 23:
                switch (Ball3.sceneMode)
                {
                    case 0:
                        courseView = true;
                        buttonPressed = new short[4];
                        for (int i = 0; i < 4; i++)
                        {
                            buttonPressed[i] = 0;
                        }
                        MapRenderer.invalidateView();
                        return true;
                    default:
                        return false;
                }
            case 25:
                // A skip is allowed only before the putt is armed: in state 0, or in state 5
                // before the aim is ready.
                if (Ball2.mapMode != 0 && (Ball2.mapMode != 5 || Ball2.ready))
                {
                    break;
                }
                Ball2.skipped = true;
                skipPutt();
                Ball2.mapMode = 6;
                fullRedraw = true;
                MapRenderer.invalidateView();
                break;
            case 40:
                // Back is ignored until Tour.popup runs out.
                if (Tour.popup > 0)
                {
                    return false;
                }
                Tour.tab = 1;
                playSound((short) 5, false);
                initStandings();
                fullRedraw = true;
                MapRenderer.invalidateView();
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
        if (pauseMenuOpen)
        {
            return false;
        }
        if (optionsMenu)
        {
            return false;
        }
        if (courseView)
        {
            return false;
        }
        if (helpOpen)
        {
            return false;
        }
        switch (screenId)
        {
            case 3:
                menuChoice = 0;
                return handleSelect();
            case 22:
                if (Ball3.viewMode == 0 && !MapRenderer.isBusy())
                {
                    // aimAngle is changed in place and then passed through
                    // MapRenderer.normalizeAngle. The cast narrows the long result of the
                    // assignment back to int.
                    Ball3.aimAngle = MapRenderer.normalizeAngle((int) (Ball3.aimAngle += 10L));
                    applyAimOffset();
                    MapRenderer.invalidateView();
                }
                break;
            case 23:
                if (!MapRenderer.isBusy())
                {
                    Ball3.aimAngle = MapRenderer.normalizeAngle((int) (Ball3.aimAngle += 10L));
                    applyAimOffset();
                    MapRenderer.invalidateView();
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
        if (pauseMenuOpen)
        {
            return onUp();
        }
        if (optionsMenu)
        {
            return onUp();
        }
        if (courseView)
        {
            return onUp();
        }
        if (helpOpen)
        {
            return false;
        }
        if (chooserOpen)
        {
            return onUp();
        }
        if (exitPrompt)
        {
            return false;
        }
        switch (screenId)
        {
            case 3:
                menuChoice = 1;
                return handleSelect();
            case 6:
                return onUp();
            case 22:
                if (Ball3.viewMode != 2 && !MapRenderer.isBusy())
                {
                    Ball3.chosenCell = 1;
                    Ball3.stance = 0;
                    Ball3.spin = 1;
                    applyImpactPoint();
                    break;
                }
                return false;
            case 23:
                if (Ball3.sceneMode != 2 && !MapRenderer.isBusy())
                {
                    Ball3.chosenCell = 1;
                    Ball3.stance = 0;
                    Ball3.spin = 1;
                    applyImpactPoint();
                    break;
                }
                return false;
            case 41:
                // With cheats on, key 2 on the shop screen adds 10000 to money. With
                // cheats off, control falls into the state 40 case and navigates.
                if (cheatsEnabled)
                {
                    money += 10000;
                    MapRenderer.invalidateView();
                    break;
                }
            case 40:
                if (!cheatsEnabled)
                {
                    return onUp();
                }
                switch (Tour.tab)
                {
                    case 0:
                        // Each press adds 50 points. skillPointsEarned shows whole hundreds, so 150
                        // points shows 1.
                        experience += 50;
                        skillPointsEarned = experience / 100;
                        MapRenderer.invalidateView();
                        break;
                    default:
                        break;
                }
                break;
            case 56:
                return onUp();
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
        if (pauseMenuOpen)
        {
            return false;
        }
        if (optionsMenu)
        {
            return false;
        }
        if (courseView)
        {
            return false;
        }
        if (helpOpen)
        {
            return false;
        }
        switch (screenId)
        {
            case 3:
                menuChoice = 2;
                return handleSelect();
            case 22:
                if (Ball3.viewMode == 0)
                {
                    Ball3.aimAngle = MapRenderer.normalizeAngle((int) (Ball3.aimAngle -= 10L));
                    applyAimOffset();
                    MapRenderer.invalidateView();
                }
                break;
            case 23:
                if (!MapRenderer.isBusy())
                {
                    Ball3.aimAngle = MapRenderer.normalizeAngle((int) (Ball3.aimAngle -= 10L));
                    applyAimOffset();
                    MapRenderer.invalidateView();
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
     * Key 4 answers yes to prompts and otherwise acts as the left arrow. It also picks menu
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
        if (pauseMenuOpen)
        {
            return false;
        }
        if (optionsMenu)
        {
            return onLeft();
        }
        if (courseView)
        {
            return onLeft();
        }
        if (helpOpen)
        {
            return onLeft();
        }
        if (chooserOpen)
        {
            return false;
        }
        if (exitPrompt)
        {
            confirmed = true;
            return true;
        }
        switch (screenId)
        {
            case 3:
                menuChoice = 3;
                return handleSelect();
            case 4:
                return onLeft();
            case 6:
                return onLeft();
            case 22:
                if (Ball3.viewMode != 2 && !MapRenderer.isBusy())
                {
                    Ball3.chosenCell = 3;
                    Ball3.stance = 1;
                    Ball3.spin = 0;
                    applyImpactPoint();
                    break;
                }
                return false;
            case 23:
                if (Ball3.sceneMode != 2 && !MapRenderer.isBusy())
                {
                    Ball3.chosenCell = 3;
                    Ball3.stance = 1;
                    Ball3.spin = 0;
                    applyImpactPoint();
                    break;
                }
                return false;
            case 25:
                return onLeft();
            case 28:
                return onLeft();
            case 40:
                return onLeft();
            case 41:
                return onLeft();
            case 52:
                confirmed = true;
                break;
            case 56:
                return onLeft();
            case 58:
                confirmed = true;
                break;
            case 61:
                return onLeft();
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
        if (pauseMenuOpen)
        {
            return false;
        }
        if (optionsMenu)
        {
            return false;
        }
        if (courseView)
        {
            return false;
        }
        if (helpOpen)
        {
            return false;
        }
        if (chooserOpen)
        {
            return false;
        }
        if (exitPrompt)
        {
            return false;
        }
        switch (screenId)
        {
            case 3:
                menuChoice = 4;
                return handleSelect();
            case 22:
                if (Ball3.viewMode != 2 && !MapRenderer.isBusy())
                {
                    Ball3.chosenCell = 4;
                    Ball3.stance = 1;
                    Ball3.spin = 1;
                    applyImpactPoint();
                    break;
                }
                return false;
            case 23:
                if (Ball3.sceneMode != 2 && !MapRenderer.isBusy())
                {
                    Ball3.chosenCell = 4;
                    Ball3.stance = 1;
                    Ball3.spin = 1;
                    applyImpactPoint();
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
     * Key 6 answers no to prompts and otherwise acts as the right arrow. It also picks menu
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
        if (pauseMenuOpen)
        {
            return false;
        }
        if (optionsMenu)
        {
            return onRight();
        }
        if (courseView)
        {
            return onRight();
        }
        if (helpOpen)
        {
            return onRight();
        }
        if (chooserOpen)
        {
            return false;
        }
        if (exitPrompt)
        {
            confirmed = false;
            return true;
        }
        switch (screenId)
        {
            case 3:
                menuChoice = 5;
                return handleSelect();
            case 4:
                return onRight();
            case 6:
                return onRight();
            case 22:
                if (Ball3.viewMode != 2 && !MapRenderer.isBusy())
                {
                    Ball3.chosenCell = 5;
                    Ball3.stance = 1;
                    Ball3.spin = 2;
                    applyImpactPoint();
                    break;
                }
                return false;
            case 23:
                if (Ball3.sceneMode != 2 && !MapRenderer.isBusy())
                {
                    Ball3.chosenCell = 5;
                    Ball3.stance = 1;
                    Ball3.spin = 2;
                    applyImpactPoint();
                    break;
                }
                return false;
            case 25:
                return onRight();
            case 28:
                return onRight();
            case 40:
                return onRight();
            case 41:
                return onRight();
            case 52:
                confirmed = false;
                break;
            case 56:
                return onRight();
            case 58:
                confirmed = false;
                break;
            case 61:
                return onRight();
            case 84:
                break;
            default:
                return false;
        }
        return true;
    }

    public static short modeIndex;

    public static int holeIndex;

    /**
     * Keys 7 and 9 both skip the shot and jump to screen 26; they differ only in luckyShot, which
     * is false here and true there. changeScreen(26) runs startResultAnimation immediately, and tickCount and
     * Ball2.holeDistance are cleared after it.
     */
    public boolean handleKey7() {
        if (newGamePrompt) {
            return false;
        }
        if (quitToMenuPrompt) {
            return false;
        }
        if (moreGamesPrompt) {
            return false;
        }
        if (pauseMenuOpen) {
            return false;
        }
        if (optionsMenu) {
            return false;
        }
        if (courseView) {
            return false;
        }
        if (helpOpen) {
            return false;
        }
        if (chooserOpen) {
            return false;
        }
        if (exitPrompt) {
            return false;
        }
        switch (screenId) {
        case 3:
            menuChoice = 6;
            return handleSelect();
        case 22:
        case 23:
        case 25:
            if (cheatsEnabled) {
                log(" cheat key!!!");
                simulatePending = true;
                luckyShot = false;
                scoreHole();
                changeScreen(26);
                tickCount = 0;
                Ball2.holeDistance = -1;
                return true;
            }
            break;
        default:
            break;
        }
        return false;
    }

    /**
     * Key 8 acts as a down press in the pause menu, the options menu, the course view, the confirm
     * dialog and on screens 6 and 56. On screens 40 and 41 it is a cheat while cheatsEnabled is
     * set.
     */
    public boolean handleKey8() {
        if (newGamePrompt) {
            return false;
        }
        if (quitToMenuPrompt) {
            return false;
        }
        if (moreGamesPrompt) {
            return false;
        }
        if (pauseMenuOpen) {
            return onDown();
        }
        if (optionsMenu) {
            return onDown();
        }
        if (courseView) {
            return onDown();
        }
        if (helpOpen) {
            return false;
        }
        if (chooserOpen) {
            return onDown();
        }
        if (exitPrompt) {
            return false;
        }
        switch (screenId) {
        case 3:
            menuChoice = 7;
            return handleSelect();
        case 6:
            return onDown();
        case 22:
            // The key is ignored while the view mode is 2 or anything is busy.
            if (Ball3.viewMode != 2 && !MapRenderer.isBusy()) {
                Ball3.chosenCell = 7;
                Ball3.stance = 2;
                Ball3.spin = 1;
                applyImpactPoint();
                break;
            }
            return false;
        case 23:
            if (Ball3.sceneMode != 2 && !MapRenderer.isBusy()) {
                Ball3.chosenCell = 7;
                Ball3.stance = 2;
                Ball3.spin = 1;
                applyImpactPoint();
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
                MapRenderer.invalidateView();
                break;
            }
            // falls through to the handling of screen 40
        case 40:
            // Screen 41 falls through to here when cheats are off, so key 8 also acts as a down
            // press there.
            if (!cheatsEnabled) {
                return onDown();
            }
            switch (Tour.tab) {
            case 0:
                // Cheat: takes 50 points, floors at 0 and keeps skillPointsEarned in step. For
                // example 230 points becomes 180, giving skillPointsEarned 1.
                experience -= 50;
                if (experience < 0) {
                    experience = 0;
                }
                skillPointsEarned = experience / 100;
                MapRenderer.invalidateView();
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

    public boolean handleKey9() {
        if (newGamePrompt) {
            return false;
        }
        if (quitToMenuPrompt) {
            return false;
        }
        if (moreGamesPrompt) {
            return false;
        }
        if (pauseMenuOpen) {
            return false;
        }
        if (optionsMenu) {
            return false;
        }
        if (courseView) {
            return false;
        }
        if (helpOpen) {
            return false;
        }
        switch (screenId) {
        case 3:
            menuChoice = 8;
            return handleSelect();
        case 22:
        case 23:
        case 25:
            if (cheatsEnabled) {
                log(" cheat key!!!");
                simulatePending = true;
                luckyShot = true;
                scoreHole();
                changeScreen(26);
                tickCount = 0;
                Ball2.holeDistance = -1;
                return true;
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
        short previous = Tour.tournament++;
        if (Tour.tournament > 7) {
            Tour.tournament = 7;
        }
        beginCellUpdate();
        initTour(previous);
        endCellUpdate();
        MapRenderer.invalidateView();
    }

    private void previousCell() {
        short previous = Tour.tournament--;
        if (Tour.tournament < 0) {
            Tour.tournament = 0;
        }
        beginCellUpdate();
        initTour(previous);
        endCellUpdate();
        MapRenderer.invalidateView();
    }

    public boolean onLeft() {
        if (newGamePrompt) {
            // In the yes/no prompts, left picks yes and right picks no.
            confirmed = true;
            return true;
        }
        if (quitToMenuPrompt) {
            confirmed = true;
            return true;
        }
        if (moreGamesPrompt) {
            confirmed = true;
            return true;
        }
        if (pauseMenuOpen) {
            return false;
        }
        if (courseView) {
            scrollX -= 50000L;
            buttonPressed[3] = 1;
            MapRenderer.clampCamera();
            MapRenderer.invalidateView();
            return true;
        }
        if (helpOpen) {
            // helpPage wraps over 0..13.
            helpPage = (short) (helpPage <= 0 ? 13 : helpPage - 1);
            MapRenderer.invalidateView();
            return true;
        }
        if (exitPrompt) {
            confirmed = true;
            return true;
        }
        if (optionsMenu) {
            switch (optionsIndex) {
            case 0:
                musicOn = !musicOn;
                if (!musicOn) {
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
                    musicOn = false;
                } else if (SoundVolume.level() == 5) {
                    musicOn = true;
                }
                playSound((short) 6, false);
                break;
            case 2:
                vibrateOn = !vibrateOn;
                if (vibrateOn) {
                    midlet.display.vibrate(250);
                }
                break;
            case 3:
                frameBudget += 20;
                // Steps through 0, 20 … 100 and back to 0. onRight walks the same values the other
                // way, from 0 to 100.
                frameBudget = frameBudget > 100 ? 0 : frameBudget;
                break;
            default:
                break;
            }
            // Every options change is saved at once.
            saveSettings();
            MapRenderer.invalidateView();
            return true;
        }
        if (chooserOpen) {
            return false;
        }
        switch (screenId) {
        case 4:
            characterChoice--;
            if (characterChoice < 0) {
                characterChoice = 2;
            }
            MapRenderer.invalidateView();
            break;
        case 6:
            if (cheatsEnabled) {
                // Cells move only with cheats enabled, dialogIndex 28 and the marker at rest
                // (not Tour.moving). Each direction moves only from certain cells.
                if (dialogIndex == 28 && !Tour.moving) {
                    switch (Tour.tournament) {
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
            switch (Ball3.viewMode) {
            case 0:
                // direction is stepped by one and passed through normalizeAngle after every
                // change.
                Ball3.aimAngle = MapRenderer.normalizeAngle((int) (Ball3.aimAngle += 1L));
                applyAimOffset();
                break;
            default:
                return false;
            }
            break;
        case 23:
            if (!MapRenderer.isBusy()) {
                Ball3.aimAngle = MapRenderer.normalizeAngle((int) (Ball3.aimAngle += 1L));
                applyAimOffset();
                MapRenderer.invalidateView();
            }
            break;
        case 25:
            // Aim can change only while the meter is unlocked and in state 0 or 5.
            if (Ball2.locked) {
                return false;
            }
            if (Ball2.mapMode != 0 && Ball2.mapMode != 5) {
                return false;
            }
            // the angle moves within 340..359 and 0..20, wrapping through 0
            if (0 <= Ball2.aim && 20 >= Ball2.aim) {
                // Left raises the angle. Within 0..20 it stops at 20, and within 340..359 it wraps
                // from 359 to 0. Any value outside both bands is left unchanged.
                if (20 < ++Ball2.aim) {
                    Ball2.aim = 20;
                }
            } else if (359 >= Ball2.aim && 340 <= Ball2.aim && 359 < ++Ball2.aim) {
                Ball2.aim = 0;
            }
            computeScreenPosition();
            MapRenderer.invalidateView();
            break;
        case 28:
            rankPage = (short) (rankPage == 0 ? 1 : 0);
            MapRenderer.invalidateView();
            break;
        case 40:
            if (Tour.popup > 0) {
                return false;
            }
            switch (Tour.tab) {
            case 0:
                // Tour.option cycles over 0..2; onRight steps forward with % 3.
                Tour.option = (short) (Tour.option == 0 ? 2 : Tour.option - 1);
                break;
            case 2:
                Tour.recordsPage = (short) (1 - Tour.recordsPage);
                break;
            default:
                return false;
            }
            break;
        case 41:
            if (Tour.popup == 0) {
                // Changing category restarts item at 0.
                Tour.category = (short) (Tour.category <= 0 ? 2 : Tour.category - 1);
                Tour.item = 0;
                break;
            }
            // With a popup open, left answers yes.
            confirmed = true;
            break;
        case 52:
            confirmed = true;
            break;
        case 56:
            rankTableIndex = (short) (rankTableIndex == 0 ? 3 : rankTableIndex - 1);
            listOffset = 0;
            MapRenderer.invalidateView();
            break;
        case 58:
            confirmed = true;
            break;
        case 61:
            creditsPage = (short) (creditsPage <= 0 ? 3 : creditsPage - 1);
            MapRenderer.invalidateView();
            break;
        case 84:
            break;
        default:
            return false;
        }
        return true;
    }

    public boolean onRight() {
        if (newGamePrompt) {
            confirmed = false;
            return true;
        }
        if (quitToMenuPrompt) {
            confirmed = false;
            return true;
        }
        if (moreGamesPrompt) {
            confirmed = false;
            return true;
        }
        if (pauseMenuOpen) {
            return false;
        }
        if (courseView) {
            scrollX += 50000L;
            MapRenderer.clampCamera();
            buttonPressed[1] = 1;
            MapRenderer.invalidateView();
            return true;
        }
        if (helpOpen) {
            helpPage = (short) (helpPage >= 13 ? 0 : helpPage + 1);
            MapRenderer.invalidateView();
            return true;
        }
        if (optionsMenu) {
            switch (optionsIndex) {
            case 0:
                musicOn = !musicOn;
                if (!musicOn) {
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
                    musicOn = true;
                } else if (SoundVolume.level() == 0) {
                    musicOn = false;
                }
                playSound((short) 6, false);
                break;
            case 2:
                vibrateOn = !vibrateOn;
                if (vibrateOn) {
                    midlet.display.vibrate(250);
                }
                break;
            case 3:
                frameBudget -= 20;
                frameBudget = frameBudget < 0 ? 100 : frameBudget;
                break;
            default:
                break;
            }
            saveSettings();
            MapRenderer.invalidateView();
            return true;
        }
        if (exitPrompt) {
            confirmed = false;
            return true;
        }
        if (chooserOpen) {
            return false;
        }
        switch (screenId) {
        case 4:
            characterChoice++;
            if (characterChoice > 2) {
                characterChoice = 0;
            }
            MapRenderer.invalidateView();
            break;
        case 6:
            if (cheatsEnabled) {
                if (dialogIndex == 28 && !Tour.moving) {
                    switch (Tour.tournament) {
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
            switch (Ball3.viewMode) {
            case 0:
                Ball3.aimAngle = MapRenderer.normalizeAngle((int) (Ball3.aimAngle -= 1L));
                applyAimOffset();
                MapRenderer.invalidateView();
                return true;
            default:
                return false;
            }
        case 23:
            if (!MapRenderer.isBusy()) {
                Ball3.aimAngle = MapRenderer.normalizeAngle((int) (Ball3.aimAngle -= 1L));
                applyAimOffset();
                MapRenderer.invalidateView();
            }
            break;
        case 25:
            if (Ball2.locked) {
                return false;
            }
            if (Ball2.mapMode != 0 && Ball2.mapMode != 5) {
                return false;
            }
            // the angle moves within 340..359 and 0..20, wrapping through 0
            if (0 <= Ball2.aim && 20 >= Ball2.aim) {
                // Right lowers the angle. Within 0..20 it wraps from 0 to 359, and within 340..359
                // it stops at 340.
                if (0 > --Ball2.aim) {
                    Ball2.aim = 359;
                }
            } else if (359 >= Ball2.aim && 340 <= Ball2.aim && 340 > --Ball2.aim) {
                Ball2.aim = 340;
            }
            computeScreenPosition();
            MapRenderer.invalidateView();
            break;
        case 28:
            rankPage = (short) (rankPage == 1 ? 0 : 1);
            MapRenderer.invalidateView();
            break;
        case 40:
            if (Tour.popup > 0) {
                return false;
            }
            switch (Tour.tab) {
            case 0:
                Tour.option = (short) ((Tour.option + 1) % 3);
                break;
            case 2:
                Tour.recordsPage = (short) (1 - Tour.recordsPage);
                break;
            default:
                return false;
            }
            MapRenderer.invalidateView();
            break;
        case 41:
            if (Tour.popup == 0) {
                Tour.category = (short) ((Tour.category + 1) % 3);
                Tour.item = 0;
            } else {
                confirmed = false;
            }
            MapRenderer.invalidateView();
            break;
        case 52:
            confirmed = false;
            break;
        case 56:
            rankTableIndex = (short) (rankTableIndex >= 3 ? 0 : rankTableIndex + 1);
            listOffset = 0;
            MapRenderer.invalidateView();
            break;
        case 58:
            confirmed = false;
            break;
        case 61:
            creditsPage = (short) (creditsPage >= 3 ? 0 : creditsPage + 1);
            MapRenderer.invalidateView();
            break;
        case 84:
            break;
        default:
            return false;
        }
        return true;
    }

    public boolean onUp() {
        if (newGamePrompt) {
            return false;
        }
        if (quitToMenuPrompt) {
            return false;
        }
        if (moreGamesPrompt) {
            return false;
        }
        if (helpOpen) {
            return false;
        }
        if (pauseMenuOpen) {
            pauseChoice = (short) (pauseChoice <= 0 ? 4 : pauseChoice - 1);
            MapRenderer.invalidateView();
            return true;
        }
        if (courseView) {
            scrollY -= 50000L;
            MapRenderer.clampCamera();
            buttonPressed[0] = 1;
            MapRenderer.invalidateView();
            return true;
        }
        if (optionsMenu) {
            optionsIndex = (short) (optionsIndex > 0 ? optionsIndex - 1 : 3);
            MapRenderer.invalidateView();
            return true;
        }
        if (chooserOpen) {
            chooserChoice = (short) ((chooserChoice + 1) % 2);
            MapRenderer.invalidateView();
            return true;
        }
        if (exitPrompt) {
            return false;
        }
        switch (screenId) {
        case 3:
            menuChoice = (short) (menuChoice > 0 ? menuChoice - 1 : 7);
            MapRenderer.invalidateView();
            break;
        case 6:
            if (cheatsEnabled) {
                if (dialogIndex == 28 && !Tour.moving) {
                    switch (Tour.tournament) {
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
            switch (Ball3.viewMode) {
            case 0:
                selectPreviousClub();
                break;
            default:
                return false;
            }
            break;
        case 23:
            switch (Ball3.sceneMode) {
            case 0:
                selectPreviousClub();
                break;
            default:
                return false;
            }
            break;
        case 40:
            if (Tour.popup > 0) {
                return false;
            }
            switch (Tour.tab) {
            case 0:
                Tour.skill = (short) (Tour.skill <= 0 ? 2 : Tour.skill - 1);
                break;
            case 1:
                Tour.standingsTop = (short) (Tour.standingsTop > 0 ? Tour.standingsTop - 1 : Tour.standingsTop);
                break;
            default:
                return false;
            }
            break;
        case 41:
            if (Tour.popup != 0) {
                return false;
            }
            Tour.item = (short) (Tour.item <= 0 ? 5 : Tour.item - 1);
            break;
        case 56:
            if (listOffset > 0) {
                listOffset--;
            }
            MapRenderer.invalidateView();
            break;
        // onUp and onDown return true on screens not listed, while onLeft and onRight return
        // false.
        default:
            break;
        }
        return true;
    }

    public boolean onDown() {
        if (newGamePrompt) {
            return false;
        }
        if (quitToMenuPrompt) {
            return false;
        }
        if (moreGamesPrompt) {
            return false;
        }
        if (helpOpen) {
            return false;
        }
        if (pauseMenuOpen) {
            pauseChoice = (short) ((pauseChoice + 1) % 5);
            MapRenderer.invalidateView();
            // pauseChoice cycles over 0..4.
            return true;
        }
        if (courseView) {
            scrollY += 50000L;
            buttonPressed[2] = 1;
            MapRenderer.clampCamera();
            MapRenderer.invalidateView();
            return true;
        }
        if (optionsMenu) {
            optionsIndex = (short) ((optionsIndex + 1) % 4);
            MapRenderer.invalidateView();
            return true;
        }
        if (chooserOpen) {
            chooserChoice = (short) ((chooserChoice + 1) % 2);
            MapRenderer.invalidateView();
            return true;
        }
        if (exitPrompt) {
            return false;
        }
        switch (screenId) {
        case 3:
            menuChoice = (short) ((menuChoice + 1) % 8);
            MapRenderer.invalidateView();
            break;
        case 6:
            if (cheatsEnabled) {
                if (dialogIndex == 28 && !Tour.moving) {
                    switch (Tour.tournament) {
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
            switch (Ball3.viewMode) {
            case 0:
                selectNextClub();
                break;
            default:
                return false;
            }
            break;
        case 23:
            switch (Ball3.sceneMode) {
            case 0:
                selectNextClub();
                break;
            default:
                return false;
            }
            break;
        case 40:
            if (Tour.popup > 0) {
                return false;
            }
            switch (Tour.tab) {
            case 0:
                Tour.skill = (short) ((Tour.skill + 1) % 3);
                break;
            case 1:
                // Level is clamped to 0..2 rather than wrapped, as in onUp.
                Tour.standingsTop = (short) (Tour.standingsTop < 2 ? Tour.standingsTop + 1 : Tour.standingsTop);
                break;
            default:
                return false;
            }
            break;
        case 41:
            if (Tour.popup != 0) {
                return false;
            }
            // Six items, 0..5, wrapping forward; onUp wraps 0 back to 5.
            Tour.item = (short) ((Tour.item + 1) % 6);
            break;
        case 56:
            // listOffset stops once listVisible plus listOffset reaches 10. For example
            // listVisible 7 allows offsets 0 to 3.
            if (listOffset + listVisible < 10) {
                listOffset++;
            }
            MapRenderer.invalidateView();
            break;
        default:
            break;
        }
        return true;
    }

    public boolean onFirstTab() {
        if (newGamePrompt) {
            return false;
        }
        if (quitToMenuPrompt) {
            return false;
        }
        if (moreGamesPrompt) {
            return false;
        }
        if (pauseMenuOpen) {
            return false;
        }
        if (optionsMenu) {
            return false;
        }
        if (courseView) {
            return false;
        }
        if (helpOpen) {
            return false;
        }
        switch (screenId) {
        case 6:
            return false;
        case 40:
            if (Tour.popup > 0) {
                return false;
            }
            Tour.tab = 0;
            playSound((short) 5, false);
            initStandings();
            fullRedraw = true;
            MapRenderer.invalidateView();
            break;
        case 84:
            break;
        default:
            return false;
        }
        return true;
    }

    public boolean onThirdTab() {
        if (newGamePrompt) {
            return false;
        }
        if (quitToMenuPrompt) {
            return false;
        }
        if (moreGamesPrompt) {
            return false;
        }
        if (pauseMenuOpen) {
            return false;
        }
        if (optionsMenu) {
            return false;
        }
        if (courseView) {
            return false;
        }
        if (helpOpen) {
            return false;
        }
        switch (screenId) {
        case 6:
            return false;
        case 40:
            if (Tour.popup > 0) {
                return false;
            }
            Tour.tab = 2;
            playSound((short) 5, false);
            initStandings();
            fullRedraw = true;
            MapRenderer.invalidateView();
            break;
        case 84:
            break;
        default:
            return false;
        }
        return true;
    }

    /**
     * Only requestedScreen is set here, so screenId still names the screen being left. The first
     * switch releases what that screen holds and the second prepares the next one, so memory is
     * freed before new images load.
     */
    public void changeScreen(int next) {
        // sendCount restarts at 0 on every change.
        sendCount = 0;
        requestedScreen = next;
        // release what the screen being left holds
        switch (screenId) {
        case 1:
            splashDone = true;
            logoImage = null;
            ballImages4 = null;
            MapRenderer.collectGarbage();
            break;
        case 2:
            titleEtcImages = null;
            MapRenderer.collectGarbage();
            break;
        case 20:
            HudPanel.stop();
            break;
        case 51:
            clearLoadingTips();
            break;
        case 55:
            // Leaving screen 55 or 92 marks the overlay closed. Entering either opens its dialog
            // and clears the flag.
            inputEnabled = true;
            break;
        case 61:
            clearCreditLines();
            break;
        case 81:
            clearLoadingTips();
            break;
        case 92:
            inputEnabled = true;
            break;
        default:
            break;
        }
        // prepare the screen being entered
        switch (next) {
        case 2:
            titleImage = MapRenderer.loadImage("/g_title.png");
            titleEtcImages = ImageLoader.loadImages("/titleEtc");
            stopSound();
            playSound((short) 1, true);
            break;
        case 3:
            // Images left from screen 2 or an earlier visit are reused, not reloaded.
            if (titleImage == null) {
                titleImage = MapRenderer.loadImage("/g_title.png");
            }
            if (menuImages == null) {
                menuImages = ImageLoader.loadImages("/menuca");
            }
            if (numberImages == null) {
                numberImages = ImageLoader.loadImages("/cm_number");
            }
            // Menu music restarts unless currentSound is 1.
            if (currentSound != 1) {
                stopSound();
                playSound((short) 1, true);
            }
            break;
        case 4:
            initCharacterMenu();
            break;
        case 6:
            // Arriving with dialogIndex 28 leaves the current music playing.
            if (dialogIndex != 28) {
                stopSound();
                playSound((short) 4, true);
            }
            break;
        case 22:
            initShotMeter(holeIndex);
            Ball3.mode = 0;
            HudPanel.play(0);
            HudPanel.slideIn(1);
            HudPanel.slideIn(2);
            HudPanel.slideIn(3);
            break;
        case 23:
            initShotMeter(holeIndex);
            Ball3.mode = 0;
            HudPanel.play(0);
            HudPanel.slideIn(1);
            HudPanel.slideIn(2);
            HudPanel.slideIn(3);
            break;
        case 25:
            Ball2.moving = false;
            Ball2.active = false;
            Ball2.power = 0;
            HudPanel.reset();
            break;
        case 26:
            startResultAnimation(Tour.selection, lastShotIndex);
            prepareResult();
            showResult();
            break;
        case 43:
            if (menuImages == null) {
                menuImages = ImageLoader.loadImages("/menuca");
            }
            if (numberImages == null) {
                numberImages = ImageLoader.loadImages("/cm_number");
            }
            break;
        case 51:
        case 81:
            loadLoadingTips();
            break;
        case 52:
            confirmed = false;
            break;
        case 54:
            stopSound();
            loadStats();
            recordsReady = false;
            break;
        case 55:
            // The dialog is opened before resetRequest, and inputEnabled is cleared only after
            // both.
            ConnectionStatus.open(55);
            resetRequest();
            inputEnabled = false;
            break;
        case 56:
            initRanking();
            break;
        case 58:
            confirmed = false;
            break;
        case 61:
            loadCreditLines();
            break;
        case 84:
            stopSound();
            splashDone = false;
            break;
        case 91:
            dialog = new Dialog("", 8);
            break;
        case 92:
            ConnectionStatus.open(92);
            resetRequest();
            inputEnabled = false;
            break;
        default:
            break;
        }
    }

    public boolean onBack() {
        // Overlays are checked in this fixed order, so one press closes only the first one set.
        // Closing the pause menu returns false, unlike the others.
        if (pauseMenuOpen) {
            pauseMenuOpen = false;
            fullRedraw = true;
            MapRenderer.invalidateView();
            return false;
        }
        if (moreGamesPrompt) {
            moreGamesPrompt = false;
            confirmed = false;
            // On screen 3 the prompt just closes; elsewhere the pause menu opens again.
            if (screenId != 3) {
                pauseMenuOpen = true;
            }
            fullRedraw = true;
            MapRenderer.invalidateView();
            return true;
        }
        if (quitToMenuPrompt) {
            quitToMenuPrompt = false;
            confirmed = false;
            pauseMenuOpen = true;
            fullRedraw = true;
            MapRenderer.invalidateView();
            return true;
        }
        if (newGamePrompt) {
            newGamePrompt = false;
            confirmed = false;
            fullRedraw = true;
            MapRenderer.invalidateView();
            return true;
        }
        if (courseView) {
            courseView = false;
            // The panel's key handlers write buttonPressed[0] to [3]. The array must be recreated
            // with at least four entries before courseView is set again.
            buttonPressed = null;
            MapRenderer.invalidateView();
            return true;
        }
        if (helpOpen) {
            helpOpen = false;
            clearHelpPages();
            helpPage = 0;
            if (screenId != 3) {
                pauseMenuOpen = true;
            }
            fullRedraw = true;
            MapRenderer.invalidateView();
            return true;
        }
        if (optionsMenu) {
            optionsMenu = false;
            if (screenId != 3) {
                pauseMenuOpen = true;
            } else {
                stopSound();
                playSound((short) 1, true);
            }
            fullRedraw = true;
            MapRenderer.invalidateView();
            return true;
        }
        if (chooserOpen) {
            // moneyChanged is cleared after saveGame, so one change saves once. dialogIndex is
            // set to 8 before the save.
            if (moneyChanged) {
                dialogIndex = 8;
                saveGame();
                // the "after shopping" dialog plays on screen 6 at once: its lines and reveal state
                resetDialog();
                moneyChanged = false;
            }
            chooserOpen = false;
            fullRedraw = true;
            MapRenderer.invalidateView();
            return true;
        }
        if (exitPrompt) {
            exitPrompt = false;
            fullRedraw = true;
            MapRenderer.invalidateView();
            return true;
        }
        switch (screenId) {
        case 0:
            stopSound();
            // The images used by screen 84 are loaded here, because changeScreen loads nothing for
            // 84.
            urlImage = MapRenderer.loadImage("/url.png");
            copyrightImage = MapRenderer.loadImage("/copyright.png");
            changeScreen(84);
            MapRenderer.invalidateView();
            break;
        case 1:
            // The splash can be skipped only during its first 60 ticks. After that the key only
            // repaints.
            if (splashFrames < 60) {
                stopSound();
                urlImage = MapRenderer.loadImage("/url.png");
                copyrightImage = MapRenderer.loadImage("/copyright.png");
                changeScreen(84);
            }
            MapRenderer.invalidateView();
            break;
        case 4:
            menuChoice = savedMenuChoice;
            changeScreen(3);
            MapRenderer.invalidateView();
            break;
        case 6:
        case 22:
        case 23:
        case 25:
            openPauseMenu();
            break;
        case 7:
            changeScreen(6);
            MapRenderer.invalidateView();
            break;
        case 40:
            // An open popup is closed first, and the screen stays as it is.
            if (Tour.popup > 0) {
                Tour.popup = 0;
                MapRenderer.invalidateView();
                return false;
            }
            changeScreen(6);
            Tour.tab = 0;
            chooserOpen = true;
            chooserChoice = 0;
            fullRedraw = true;
            MapRenderer.invalidateView();
            break;
        case 41:
            if (Tour.popup == 0) {
                // A changed balance sets moneyChanged, so closing the confirm dialog opened below
                // saves the game.
                if (coinsAtOpen != money) {
                    moneyChanged = true;
                    downgradeConfirm = false;
                    confirmed = false;
                }
                downgradeConfirm = false;
                confirmed = false;
                changeScreen(6);
                chooserOpen = true;
                chooserChoice = 1;
            } else if (Tour.popup == 1 || Tour.popup == 2 || Tour.popup == 4 || Tour.popup == 8 || Tour.popup == 16 || Tour.popup == 32) {
                Tour.popup = 0;
                downgradeConfirm = false;
                confirmed = false;
            }
            ball3 = null;
            fullRedraw = true;
            MapRenderer.invalidateView();
            break;
        case 52:
            menuChoice = savedMenuChoice;
            changeScreen(3);
            MapRenderer.invalidateView();
            break;
        case 54:
        case 91:
            changeScreen(3);
            MapRenderer.invalidateView();
            break;
        case 56:
            changeScreen(3);
            MapRenderer.invalidateView();
            break;
        case 58:
            menuChoice = savedMenuChoice;
            changeScreen(3);
            MapRenderer.invalidateView();
            break;
        case 61:
            changeScreen(3);
            MapRenderer.invalidateView();
            MapRenderer.collectGarbage();
            break;
        case 80:
            stopSound();
            urlImage = MapRenderer.loadImage("/url.png");
            copyrightImage = MapRenderer.loadImage("/copyright.png");
            changeScreen(84);
            MapRenderer.invalidateView();
            break;
        case 84:
            break;
        default:
            return false;
        }
        return true;
    }

    public boolean handleLeftSoftKey() {
        if (newGamePrompt || optionsMenu || courseView || helpOpen || quitToMenuPrompt || moreGamesPrompt) return false;
        // On screen 6 the left soft key acts like select, except at dialogIndex 28.
        if (screenId == 6 && dialogIndex != 28) return handleSelect();
        if (!pauseMenuOpen) {
            switch (screenId) {
                case -2: case 0: case 3: case 4: case 7: case 10: case 20: case 26: case 27: case 28: case 29: case 43: case 51: case 52: case 53: case 55: case 56: case 57: case 60: case 61: case 80: case 81: case 84: case 92: case 93:
                    break;
                case 1:
                    // Screen 1 ignores soft keys until splashFrames passes 60. Left turns music
                    // on and right turns it off; both save settings before moving to screen 2.
                    if (splashFrames > 60)
                    {
                        if (!musicOn) { musicOn = true; setSoundState(1); }
                        titleBlink = 0;
                        saveSettings();
                        changeScreen(2);
                        MapRenderer.invalidateView();
                    }
                    break;
                case 54: case 91:
                    return handleSelect();
                default:
                    // On screens not listed above, the first press sets pauseMenuOpen unless the
                    // renderer is busy or the course view is open. The next press, on any screen, goes
                    // through the else branch and clears it.
                    if (openPauseMenu()) { return true; }
                    break;
            }
        } else { pauseMenuOpen = false; fullRedraw = true; MapRenderer.invalidateView(); }
        return false;
    }

    public boolean handleRightSoftKey() {
        if (newGamePrompt || quitToMenuPrompt || moreGamesPrompt || pauseMenuOpen) return false;
        if (courseView) return onBack();
        // Open options, then open help, are closed first and use up the key. Closing the options
        // on screen 3 restarts the menu music instead of reopening the pause menu.
        if (optionsMenu) {
            optionsMenu = false;
            if (screenId != 3) { pauseMenuOpen = true; } else { stopSound(); playSound((short) 1, true); }
            fullRedraw = true; MapRenderer.invalidateView(); return true;
        }
        if (helpOpen) {
            helpOpen = false; clearHelpPages(); helpPage = 0;
            if (screenId != 3) { pauseMenuOpen = true; }
            fullRedraw = true; MapRenderer.invalidateView(); return true;
        }
        // At dialogIndex 28 on screen 6, the first press only arms chooserOpen and the second
        // goes back. Case 6 below is what sets dialogIndex 28.
        if (screenId == 6 && dialogIndex == 28 && !Tour.moving) {
            if (!chooserOpen) { chooserOpen = true; chooserChoice = 0; fullRedraw = true; MapRenderer.invalidateView(); return true; }
            return onBack();
        }
        if (exitPrompt) return false;
        switch (screenId) {
            case 1:
                if (splashFrames > 60)
                {
                    musicOn = false;
                    setSoundState(0);
                    titleBlink = 0;
                    saveSettings();
                    changeScreen(2);
                    MapRenderer.invalidateView();
                }
                break;
            case 4:
                menuChoice = savedMenuChoice;
                changeScreen(3);
                MapRenderer.invalidateView();
                break;
            case 6:
                dialogIndex = 28;
                stopSound();
                Tour.dialogState = 0;
                break;
            case 7:
                return onBack();
            case 22:
                switch (Ball3.viewMode) {
                    case 1:
                        // In phase 1, a ball at rest restarts the hole. A ball still rolling
                        // cancels the shot: a pending penalty costs one point and the shot fields
                        // go back to their starting values.
                        if (Ball3.meterRunning == false) { bufferValid = false; fullRedraw = true; initHole(true); updateAimPoint(); changeScreen(22); }
                        else { if (Ball3.accuracyPhase) MapRenderer.addScore(-1); Ball3.meterRunning = false; Ball3.accuracyPhase = false; Ball3.meterSpeed = MapRenderer.computeMeterSpeed(currentClub); Ball3.spin = 0; Ball3.speedScale = 10000; Ball3.height = 0; Ball3.angle = 0; fullRedraw = true; }
                        MapRenderer.invalidateView(); MapRenderer.invalidateView(); return false;
                    default:
                        return false;
                }
            case 23:
                switch (Ball3.sceneMode) {
                    case 1:
                        if (Ball3.meterRunning == false) { strokeCount--; fullRedraw = true; prepareShot(true); updateAimPoint(); changeScreen(23); }
                        else { if (Ball3.accuracyPhase) MapRenderer.addScore(-1); Ball3.meterRunning = false; Ball3.accuracyPhase = false; Ball3.meterSpeed = MapRenderer.computeMeterSpeed(currentClub); Ball3.spin = 0; Ball3.speedScale = 10000; Ball3.height = 0; Ball3.angle = 0; fullRedraw = true; }
                        MapRenderer.invalidateView(); MapRenderer.invalidateView(); return false;
                    default:
                        return false;
                }
            case 25:
                switch (Ball2.mapMode) {
                    case 5:
                        // A pending reset puts speed and spin back to 0 and tries to 3 before
                        // returning to state 0.
                        if (Ball2.resetPending) { Ball2.speed = 0; Ball2.spin = 0; Ball2.tries = 3; Ball2.resetPending = false; }
                        Ball2.mapMode = 0; fullRedraw = true; MapRenderer.invalidateView(); MapRenderer.invalidateView(); return false;
                    default:
                        return false;
                }
            case 26: case 27: case 28:
                return handleSelect();
            case 40: case 41:
                return onBack();
            case 51:
                if (loadStage == 4 && savedGameLoaded) { changeScreen(20); playSound((short) 0, false); savedGameLoaded = false; MapRenderer.invalidateView(); }
                break;
            case 54: case 91:
                return onBack();
            case 56:
                changeScreen(3);
                MapRenderer.invalidateView();
                break;
            case 61:
                changeScreen(3);
                MapRenderer.invalidateView();
                MapRenderer.collectGarbage();
                break;
            case 81:
                if (loadStage == 4 && savedGameLoaded) { changeScreen(6); savedGameLoaded = false; MapRenderer.invalidateView(); }
                break;
            default:
                break;
        }
        MapRenderer.invalidateView();
        return false;
    }

    public boolean handleKey(int keyCode) {
        // These key codes are swallowed on every screen before any other handling.
        if (keyCode == -32 || keyCode == -33) return false;
        if (keyCode == -43 || keyCode == -44) return false;
        // This confirm runs even when inputEnabled is false, because it comes before that check.
        if (screenId == 92 && nameTaken && keyCode == -5) {
            nameTaken = false;
            changeScreen(91);
        }
        if (!inputEnabled) return false;
        switch (screenId) {
            case 0:
                changeScreen(80);
                startupStep = 0;
                MapRenderer.invalidateView();
                return true;
            case 2:
                changeScreen(43);
                MapRenderer.invalidateView();
                return true;
            case 43:
                return false;
            case 91:
                int filtered = filterKey(keyCode);
                // dialog must be set while on screen 91. Result 2 accepts the text and moves to
                // screen 92; result 1 cancels, drops the dialog and returns to screen 3.
                int result = dialog.dispatchKey(filtered);
                if (result == 2) { onlineName = dialog.text(); changeScreen(92); }
                else if (result == 1) { onlineName = ""; dialog = null; changeScreen(3); }
                MapRenderer.invalidateView();
                return true;
            default:
                switch (keyCode) {
                    case -8: return onBack();
                    case -7: return handleRightSoftKey();
                    case -6: return handleLeftSoftKey();
                    case -5: return handleSelect();
                    case -4: return onRight();
                    case -3: return onLeft();
                    case -2: return onDown();
                    case -1: return onUp();
                    case 'b': return handleKey8();
                    case 'f': return handleKey4();
                    case 'g': return handleKey5();
                    case 'h': return handleKey6();
                    case 'j': return onThirdTab();
                    case 'm': return handleKey0();
                    case 'n': return handleKey9();
                    case 'r': return handleKey1();
                    case 't': return handleKey2();
                    case 'u': return onFirstTab();
                    case 'v': return handleKey7();
                    case 'y': return handleKey3();
                }
                break;
        }
        return false;
    }

    public boolean handleHeldKey(int keyCode) {
        // While courseView is set, the arrows and their letter pairs t, f, h and b repeat. Otherwise repeat
        // is limited to left and right on screens 22, 23 and 25 in the states listed.
        if (courseView) {
            switch (keyCode) {
                case -3: case 'f': return onLeft();
                case -4: case 'h': return onRight();
                case -1: case 't': return onUp();
                case -2: case 'b': return onDown();
            }
        }
        if (pauseMenuOpen) return false;
        if (optionsMenu) return false;
        if (helpOpen) return false;
        boolean allowed = false;
        switch (screenId) {
            case 23: allowed = !MapRenderer.isBusy(); break;
            case 22: allowed = Ball3.viewMode == 0; break;
            case 25: allowed = Ball2.mapMode == 0 || Ball2.mapMode == 5; break;
        }
        if (allowed) {
            switch (keyCode) {
                case -3: return onLeft();
                case -4: return onRight();
            }
        }
        return false;
    }

    protected void keyPressed(int keyCode) {
        // While pauseRequested is set, key codes are not recorded; only pausedSound, if it is in
        // 0..4, is queued as a command.
        if (pauseRequested) { resumeFlag = true; if (pausedSound >= 0 && pausedSound < 5) playSound(pausedSound, pausedSoundLoops); }
        else pendingKey = (short) keyCode;
    }

    protected void keyRepeated(int keyCode) {
        heldKey = (short) keyCode;
    }

    protected void keyReleased(int keyCode) {
        // -100 means no key. Clearing only when the same key is released keeps a held key from
        // being cancelled by the release of a different one.
        if (heldKey == keyCode) heldKey = -100;
    }

    public boolean hasSaveData() {
        RecordStore save = null;
        try {
            save = RecordStore.openRecordStore("GS", false); if (save == null) { save.closeRecordStore(); return false; }
            // A zero first byte means no save, because clearSaveData zeroes this record and
            // saveGame never writes a zero seed. Any failure while reading it also counts as no
            // save.
            try { if (save.getRecord(1)[0] == 0) { save.closeRecordStore(); return false; } } catch (Exception e) { save.closeRecordStore(); return false; }
            save.closeRecordStore();
            return true;
        } catch (Exception e) { }
        return false;
    }

    public void saveGame() {
        byte[] data = new byte[1000];
        int checksumPos; int offset = 0;
        // The seed is never zero, which is how hasSaveData tells a real save from the zeroed
        // record clearSaveData leaves. Values above 127 turn negative in the byte cast, which the
        // XOR does not mind.
        byte seed = (byte) (Math.abs(new Random().nextInt()) % 176 + 1);
        data[offset++] = seed;
        // The scramble key for index 1 is seed * 0, so this screen id byte is stored unchanged.
        data[offset++] = (byte) screenId;
        // characterIndex goes in bits 6-7, Tour.tournament in bits 3-5 and Tour.hole in bits 0-2.
        // loadGame masks them back with 3, 7 and 7, so a larger value would spill into the
        // neighbouring field.
        data[offset++] = (byte) ((characterIndex << 6) | (Tour.tournament << 3) | Tour.hole);
        // Only the low 16 bits of experience are kept; loadGame reads them back unsigned, as 0 to
        // 65535.
        data[offset++] = (byte) (experience >> 8); data[offset++] = (byte) (experience & 0xFF);
        data[offset++] = (byte) pointsAwarded;
        data[offset++] = (byte) stepCount;
        // Big-endian: i = 0 writes bits 24-31 and i = 3 writes bits 0-7.
        for (int i = 0; i < 4; i++) data[offset++] = (byte) (money >> (32 - 8 * (i + 1)) & 0xFF);
        for (int i = 0; i < skillLevels.length; i++) data[offset++] = (byte) skillLevels[i];
        for (int i = 0; i < 3; i++) data[offset++] = (byte) itemLevels[i];
        for (int i = 0; i < 8; i++) data[offset++] = (byte) tournamentWins[i];
        // The flags byte position is kept because the checksum padding is merged into it later.
        checksumPos = offset;
        data[offset++] = (byte) ((wonTournament ? 1 : 0) | (newSkillPoint ? 2 : 0));
        for (int i = 0; i < 10; i++) data[offset++] = (byte) seasonPoints[i];
        for (int i = 0; i < 10; i++) data[offset++] = (byte) previousPoints[i];
        for (int i = 0; i < 10; i++) data[offset++] = (byte) roundScores[i];
        data[offset++] = (byte) bestRound;
        data[offset++] = (byte) (longestShot >> 8 & 0xFF); data[offset++] = (byte) (longestShot & 0xFF);
        data[offset++] = (byte) skillPointsEarned;
        data[offset++] = (byte) (Tour.index2 >> 8 & 0xFF); data[offset++] = (byte) (Tour.index2 & 0xFF);
        data[offset++] = (byte) (season >> 8 & 0xFF); data[offset++] = (byte) (season & 0xFF);
        // This is a reserved zero byte; loadGame skips it with a bare offset++.
        data[offset++] = 0;
        data[offset++] = (byte) (wins >>> 8 & 0xFF); data[offset++] = (byte) (wins & 0xFF);
        data[offset++] = (byte) (strokesOverPar >>> 8 & 0xFF); data[offset++] = (byte) (strokesOverPar & 0xFF);
        data[offset++] = (byte) rank;
        for (int i = 0; i < 6; i++) data[offset++] = (byte) scoreBuffer[i];
        int sum = 0;
        // Each byte is shifted by 128 into 0..255, so the sum never goes negative. It is taken
        // before scrambling and before the padding is merged, and loadGame has to mirror both.
        for (int i = 0; i < offset; i++) sum += data[i] + 128;
        // checksum padding goes into the upper bits of the flags byte
        int pad = 16 - sum % 16;
        // pad is always 1 to 16, so after the shift it sits in bits 2 to 6 and never touches the
        // two flag bits. For example, a sum of 1000 gives 1000 % 16 = 8, so pad is 8 and the flags
        // byte gains 32.
        data[checksumPos] |= pad << 2;
        // scramble every byte after the seed
        for (int i = 1; i < offset; i++) data[i] ^= seed * (i >> 1);
        RecordStore save = null;
        try {
            save = RecordStore.openRecordStore("GS", true); if (save == null) { save.closeRecordStore(); return; }
            // With fewer than five records the store is new or incomplete, so the fixed set of
            // five records (3, 144, 3, 10 and 8 bytes) is appended. saveSettings and saveStats
            // append the same set, so any of them may create the store. The fields fill only the
            // first 76 of the 144 bytes written; the rest stay zero.
            try { if (save.getNumRecords() < 5) { byte[] rec = new byte[3]; save.addRecord(rec, 0, rec.length); save.addRecord(data, 0, 144); rec = new byte[3]; save.addRecord(rec, 0, rec.length); rec = new byte[10]; save.addRecord(rec, 0, rec.length); rec = new byte[8]; save.addRecord(rec, 0, rec.length); } else { save.setRecord(1, data, 0, 144); } } catch (Exception e) { save.closeRecordStore(); return; }
            // In prefs, byte 0 holds music in bit 0 and vibrate in bit 1, byte 1 holds the network
            // state, and byte 2 holds frameBudget, which comes back as a signed byte.
            byte[] prefs = new byte[3]; prefs[0] = (byte) ((musicOn ? 1 : 0) | (vibrateOn ? 2 : 0)); prefs[1] = (byte) getSoundState(); prefs[2] = (byte) frameBudget;
            try { save.setRecord(2, prefs, 0, prefs.length); } catch (Exception e) { save.closeRecordStore(); return; }
            save.closeRecordStore();
        } catch (Exception e) { }
        System.gc();
    }

    public boolean loadGame() {
        byte[] data; int offset = 0;
        RecordStore save = null;
        try {
            save = RecordStore.openRecordStore("GS", false); if (save == null) { save.closeRecordStore(); return false; }
            try { if (save.getNumRecords() < 5) { save.closeRecordStore(); return false; } byte[] prefs = save.getRecord(2); musicOn = (prefs[0] & 1) == 1; vibrateOn = (prefs[0] & 2) == 2; setSoundState(prefs[1]); frameBudget = (short) prefs[2]; data = save.getRecord(1); } catch (Exception e) { save.closeRecordStore(); return false; }
            save.closeRecordStore();
            // Anything shorter than 143 bytes is rejected before decoding.
            if (data.length < 143) return false;
        } catch (Exception e) { return false; }
        // The seed is stored plain, so it is read before the unscrambling loop, which starts at
        // index 1. Keys repeat per pair: with seed 5, bytes 6 and 7 are both XORed with 15.
        byte seed = data[offset++];
        // undo the scrambling applied in saveGame
        for (int i = 1; i < data.length; i++) data[i] ^= seed * (i >> 1);
        byte savedScreen = data[offset++];
        // >> on a signed byte sign-extends, so the & 3 is what keeps characterIndex in 0..3.
        characterIndex = data[offset] >> 6 & 3;
        Tour.tournament = (short) (data[offset] >> 3 & 7);
        Tour.hole = (short) (data[offset] & 7);
        offset++;
        experience = (data[offset++] & 0xFF) << 8; experience |= data[offset++] & 0xFF;
        // Single-byte fields come back signed, so only values from -128 to 127 round-trip.
        pointsAwarded = data[offset++];
        stepCount = data[offset++];
        money = 0;
        for (int i = 0; i < 4; i++) { money <<= 8; money |= data[offset++] & 0xFF; }
        skillPointsSpent = 0;
        // skillPointsSpent is not stored; it is rebuilt as the sum of the three skillLevels.
        for (int i = 0; i < 3; i++) { skillLevels[i] = data[offset++]; skillPointsSpent += skillLevels[i]; }
        for (int i = 0; i < 3; i++) itemLevels[i] = (short) data[offset++];
        for (int i = 0; i < 8; i++) tournamentWins[i] = (short) data[offset++];
        int checksumPos = offset;
        wonTournament = (data[offset] & 1) == 1;
        newSkillPoint = (data[offset] & 2) == 2;
        offset++;
        for (int i = 0; i < 10; i++) seasonPoints[i] = (short) data[offset++];
        for (int i = 0; i < 10; i++) previousPoints[i] = (short) data[offset++];
        for (int i = 0; i < 10; i++) roundScores[i] = (short) data[offset++];
        bestRound = (short) data[offset++];
        longestShot = (short) ((data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF); offset += 2;
        skillPointsEarned = (short) data[offset++];
        Tour.index2 = (short) ((data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF); offset += 2;
        // The cast to short makes a season above 32767 come back negative. wins below has
        // no such cast and stays 0..65535.
        season = (short) ((data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF); offset += 2;
        // Skips the reserved zero byte.
        offset++;
        wins = (data[offset + 1] & 0xFF | (data[offset] & 0xFF) << 8); offset += 2; System.out.println("winCount");
        strokesOverPar = (short) (data[offset + 1] & 0xFF | (data[offset] & 0xFF) << 8); offset += 2; System.out.println("alHitCount");
        rank = (short) data[offset++];
        for (int i = 0; i < 6; i++) scoreBuffer[i] = data[offset++];
        int sum = 0;
        // the flags byte counts only with its low two bits, as before the padding was added
        for (int i = 0; i < offset; i++) { byte val = data[i]; if (i == checksumPos) val &= 3; sum += val + 128; }
        // The flags byte is at most 16 << 2 | 3 = 67, so it stays non-negative and >> 2 recovers
        // pad exactly. On a mismatch the stored save is reset and nothing is resumed.
        if (16 - sum % 16 != data[checksumPos] >> 2) { resetGame(); return false; }
        // The saved screen id chooses where play resumes: 6, 40 and 41 go to screen 81 at
        // dialogIndex 4, 3 is refused, and anything else goes to screen 51 with loadStage 0.
        if (savedScreen == 6 || savedScreen == 41 || savedScreen == 40) { titleImage = null; dialogIndex = 4; changeScreen(81); }
        else {
            if (savedScreen == 3) { return false; }
            changeScreen(51);
            loadStage = 0;
        }
        titleImage = null; arrowImages = null; ballImages3 = null; courseImage = null; rankListImages = null; System.gc();
        // Tour.tournament is masked to 0..7 on load, so prizeMoney needs an entry for each of those
        // values.
        prize = prizeMoney[Tour.tournament];
        // savedGameLoaded lets the right soft key on screens 51 and 81 leave the resume screen once
        // loadStage is 4.
        savedGameLoaded = true;
        tipIndex = (short) (Math.abs(random.nextInt()) % loadingTips.length);
        MapRenderer.invalidateView();
        return true;
    }

    public void clearSaveData() {
        RecordStore save = null;
        try {
            save = RecordStore.openRecordStore("GS", false); if (save == null) { save.closeRecordStore(); return; }
            // Records 1 and 3 are zeroed rather than deleted, so the five-record layout stays
            // intact.
            byte[] empty = new byte[144]; for (int i = 0; i < empty.length; i++) empty[i] = 0;
            try { save.setRecord(1, empty, 0, empty.length);
                    empty = new byte[10]; for (int i = 0; i < 10; i++) empty[i] = 0;
                    save.setRecord(3, empty, 0, 10); } catch (Exception e) { save.closeRecordStore(); return; }
            save.closeRecordStore();
        } catch (Exception e) { }
    }

    public void saveSettings() {
        RecordStore save = null;
        try {
            save = RecordStore.openRecordStore("GS", true); if (save == null) { save.closeRecordStore(); return; }
            try {
                if (save.getNumRecords() < 5)
                {  byte[] empty = new byte[3]; save.addRecord(empty, 0, empty.length);
                   empty = new byte[144]; save.addRecord(empty, 0, empty.length);
                   empty = new byte[3]; save.addRecord(empty, 0, empty.length);
                   empty = new byte[10]; save.addRecord(empty, 0, empty.length);
                   empty = new byte[8]; save.addRecord(empty, 0, empty.length);
                }
                byte[] data = new byte[3];
                data[0] = (byte) ((musicOn ? 1 : 0) | (vibrateOn ? 2 : 0)); data[1] = (byte) getSoundState(); data[2] = (byte) frameBudget;
                save.setRecord(2, data, 0, data.length);
            } catch (Exception e) { save.closeRecordStore(); return; }
            save.closeRecordStore();
        } catch (Exception e) {}
        System.gc();
    }

    public void loadSettings() {
        RecordStore save = null;
        try {
            save = RecordStore.openRecordStore("GS", false); if (save == null) { save.closeRecordStore(); return; }
            byte[] data = null;
            try { if (save.getNumRecords() < 5) { save.closeRecordStore(); return; } data = save.getRecord(2); musicOn = (data[0] & 1) == 1; vibrateOn = (data[0] & 2) == 2; setSoundState(data[1]); frameBudget = (short) data[2]; } catch (Exception e) { save.closeRecordStore(); return; }
            save.closeRecordStore();
        } catch (Exception e) { }
        System.gc();
    }

    public void saveStats() {
        RecordStore save = null;
        try {
            save = RecordStore.openRecordStore("GS", true); if (save == null) { save.closeRecordStore(); return; }
            try {
                if (save.getNumRecords() < 5)
                {byte[] empty; empty = new byte[3]; save.addRecord(empty, 0, empty.length); empty = new byte[144]; save.addRecord(empty, 0, empty.length); empty = new byte[3]; save.addRecord(empty, 0, empty.length); empty = new byte[10]; save.addRecord(empty, 0, empty.length); empty = new byte[8]; save.addRecord(empty, 0, empty.length); }
                byte[] data = new byte[10];
                // Record 3 holds careerPoints as four big-endian bytes, then wins, strokesOverPar
                // and longestShot as two bytes each.
                data[0] = (byte) (careerPoints >>> 24 & 0xFF); data[1] = (byte) (careerPoints >>> 16 & 0xFF); data[2] = (byte) (careerPoints >>> 8 & 0xFF); data[3] = (byte) (careerPoints & 0xFF);
                data[4] = (byte) (wins >>> 8 & 0xFF); data[5] = (byte) (wins & 0xFF);
                data[6] = (byte) (strokesOverPar >>> 8 & 0xFF); data[7] = (byte) (strokesOverPar & 0xFF);
                data[8] = (byte) (longestShot >>> 8 & 0xFF); data[9] = (byte) (longestShot & 0xFF);
                save.setRecord(3, data, 0, data.length);
            } catch (Exception e) { save.closeRecordStore(); return; }
            save.closeRecordStore();
        } catch (Exception e) { }
        System.gc();
    }

    public static Image[] effectImages;
    public static Image[] stageFrames;

    public void loadStats() {
        try {
            RecordStore store = RecordStore.openRecordStore("GS", false);
            if (store == null) {
                store.closeRecordStore();
                return;
            }
            try {
                // Fewer than five records means the layout was never created, so the current
                // values are kept.
                if (store.getNumRecords() < 5) {
                    store.closeRecordStore();
                    return;
                }
                // record 3: one big-endian int followed by three big-endian shorts
                byte[] record = store.getRecord(3);
                // Each byte is masked with 0xff before shifting, so bytes of 0x80 and above are
                // not sign-extended; for example 00 00 01 2C reads as 300.
                careerPoints = (record[0] & 0xff) << 24 | (record[1] & 0xff) << 16 | (record[2] & 0xff) << 8 | record[3] & 0xff;
                // The cast to short keeps the 16 bits as a signed value before widening to int, so
                // a stored FF FF reads back as -1, not 65535.
                wins = (short) ((record[4] & 0xff) << 8 | record[5] & 0xff);
                strokesOverPar = (short) ((record[6] & 0xff) << 8 | record[7] & 0xff);
                longestShot = (short) ((record[8] & 0xff) << 8 | record[9] & 0xff);
            } catch (Exception e) {
                store.closeRecordStore();
                return;
            }
            store.closeRecordStore();
        } catch (Exception e) {}
        System.gc();
    }

    public void saveName() {
        try {
            RecordStore store = RecordStore.openRecordStore("GS", true);
            if (store == null) {
                store.closeRecordStore();
                return;
            }
            try {
                // The five fixed-size records are created in order so that record 4 exists for
                // setRecord below.
                if (store.getNumRecords() < 5) {
                    byte[] record1 = new byte[3];
                    store.addRecord(record1, 0, record1.length);
                    byte[] record2 = new byte[144];
                    store.addRecord(record2, 0, record2.length);
                    byte[] record3 = new byte[3];
                    store.addRecord(record3, 0, record3.length);
                    byte[] record4 = new byte[10];
                    store.addRecord(record4, 0, record4.length);
                    byte[] record5 = new byte[8];
                    store.addRecord(record5, 0, record5.length);
                }
                // the name is stored in record 4, padded with spaces to 8 bytes
                byte[] nameBytes = new byte[8];
                byte[] bytes = onlineName.getBytes();
                // A name longer than 8 bytes makes arraycopy throw. The inner catch then closes
                // the store without writing anything.
                System.arraycopy(bytes, 0, nameBytes, 0, bytes.length);
                for (int length = bytes.length; length < 8; length++) {
                    nameBytes[length] = 32;
                }
                store.setRecord(4, nameBytes, 0, nameBytes.length);
            } catch (Exception e) {
                store.closeRecordStore();
                return;
            }
            store.closeRecordStore();
        } catch (Exception e) {}
        System.gc();
    }

    public void loadName() {
        try {
            RecordStore store = RecordStore.openRecordStore("GS", false);
            if (store == null) {
                store.closeRecordStore();
                return;
            }
            try {
                if (store.getNumRecords() < 5) {
                    store.closeRecordStore();
                    return;
                }
                byte[] record = store.getRecord(4);
                // trim removes the space padding, so an all-blank record loads as an empty name.
                // Leading or trailing spaces in a name do not survive a save and load.
                onlineName = new String(record, 0, record.length).trim();
            } catch (Exception e) {
                store.closeRecordStore();
                return;
            }
            store.closeRecordStore();
        } catch (Exception e) {}
        System.gc();
    }

    public void loadHoleMap() {
        tour = null;
        MapRenderer.collectGarbage();
        currentClub = 0;
        MapRenderer.loadMap(Tour.tournament, Tour.hole);
        loadStage = 1;
    }

    public void initHolePath() {
        Ball3.pathIndex = 0;
        MapRenderer.initPathNodes();
        loadStage = 2;
    }

    public void enterHole() {
        scrollX = 0L;
        scrollY = 0L;
        Ball3.nextX = 0L;
        Ball3.nextY = 0L;
        // Entry Ball3.pathIndex is the tee and entry Ball3.pathIndex + 1 is the pin, so pathXs and
        // pathYs need at least Ball3.pathIndex + 2 entries.
        Ball3.nextX = MapRenderer.toFixed(pathXs[Ball3.pathIndex + 1]);
        Ball3.nextY = MapRenderer.toFixed(pathYs[Ball3.pathIndex + 1]);
        pathTargetX = MapRenderer.toFixed(pathXs[Ball3.pathIndex]);
        pathTargetY = MapRenderer.toFixed(pathYs[Ball3.pathIndex]);
        // center the camera on the start position
        scrollX = pathTargetX - MapRenderer.toFixed(screenWidth >> 1);
        scrollY = pathTargetY - MapRenderer.toFixed(screenHeight >> 1);
        MapRenderer.clampCamera();
        pointsPopup = false;
        loadStage = 3;
        MapRenderer.updateDirection();
    }

    public void beginRound() {
        MapRenderer.resetState();
        loadStage = 4;
        lastShotIndex = 0;
        saveGame();
        saveStats();
        bufferValid = false;
        MapRenderer.resetKeys();
    }

    public void initCharacterMenu() {
        if (menuCharImage == null) {
            menuCharImage = ImageLoader.loadImage("/03_tv_menu_char");
        }
        if (portraitImages == null) {
            portraitImages = ImageLoader.loadImages("/03_cm_char00");
        }
        if (backgroundImage == null) {
            backgroundImage = MapRenderer.loadImage("/p_bg.png");
        }
        characterChoice = 0;
        sendCount = 0;
    }

    public void initBackground() {
        if (backgroundImage == null) {
            backgroundImage = MapRenderer.loadImage("/p_bg.png");
        }
        sendCount = 0;
        scaleFactor = 0.0;
    }

    public void initRanking() {
        initBackground();
        loadListAssets();
        if (rankListImages == null) {
            rankListImages = ImageLoader.loadImages("/rank_list");
        }
        rankTableIndex = 0;
        listOffset = 0;
        listVisible = 10;
        listVisible = 7;
    }

    public void loadWorldImages() {
        releaseImages();
        background = MapRenderer.loadImage("/00_wv_back.png");
        rolloverImages = ImageLoader.loadImages("/01_wv_rollover");
        arrowImage = MapRenderer.loadImage("/99.png");
        flagImage = MapRenderer.loadImage("/00.png");
        portraitImages = ImageLoader.loadImages("/03_cm_char00");
        stageFrames = ImageLoader.loadImages("/04_cm_stage");
        wvStageImages = ImageLoader.loadImages("/04_wv_stage");
        ball3 = null;
        MapRenderer.collectGarbage();
    }

    public void initTour(short previousStage) {
        tour = new Tour();
        if (Tour.noteShopImages == null) {
            Tour.noteShopImages = ImageLoader.loadImages("/03_wv_noteshop");
        }
        if (dialogInfoImages == null) {
            dialogInfoImages = ImageLoader.loadImages("/02_wv_dialoginfo");
        }
        if (categoryIcons == null) {
            categoryIcons = ImageLoader.loadImages("/03_wv_category_icon");
        }
        prize = prizeMoney[Tour.tournament];
        Tour.mapX = MapRenderer.toFixed(tour.positions[Tour.tournament][0]);
        Tour.mapY = MapRenderer.toFixed(tour.positions[Tour.tournament][1]);
        Tour.moving = Tour.tournament != previousStage;
        // When the stage is unchanged, dx and dy would both be zero and so would the length
        // divided by below. The step is only computed when the stages differ.
        if (Tour.moving) {
            // move from the previous stage to the current one at a fixed speed
            Tour.mapX = MapRenderer.toFixed(tour.positions[previousStage][0]);
            Tour.mapY = MapRenderer.toFixed(tour.positions[previousStage][1]);
            Tour.targetX = MapRenderer.toFixed(tour.positions[Tour.tournament][0]);
            Tour.targetY = MapRenderer.toFixed(tour.positions[Tour.tournament][1]);
            long dx = Tour.targetX - Tour.mapX;
            long dy = Tour.targetY - Tour.mapY;
            long length = MapRenderer.sqrtFixed(MapRenderer.fixedMul(dx, dx) + MapRenderer.fixedMul(dy, dy));
            // The step is the unit direction scaled to 3 map units per update; for example dx 30
            // and dy 40 give a length of 50 and steps of 1.8 and 2.4.
            Tour.stepX = MapRenderer.fixedDiv(MapRenderer.fixedMul(dx, MapRenderer.toFixed(3L)), length);
            Tour.stepY = MapRenderer.fixedDiv(MapRenderer.fixedMul(dy, MapRenderer.toFixed(3L)), length);
        }
        pointsAwarded = 0;
        newSkillPoint = false;
        Tour.popup = 0;
    }

    public void startDialog() {
        // Saves made here use mode 6, and the caller's mode is restored afterwards.
        int savedScreen = screenId;
        screenId = 6;
        saveGame();
        saveStats();
        screenId = savedScreen;
        // At 28 the dialog has already ended, so only the line table is released.
        if (dialogIndex != 28) {
            resetDialog();
        } else {
            tour.lines = null;
            MapRenderer.collectGarbage();
        }
    }

    public void resetDialog() {
        tour.loadLines();
        Tour.dialogState = 0;
        Tour.dialogX = (short) (screenWidth - 40);
        Tour.dialogY = (short) (screenHeight - 61 - 8 - cmEtcImages[66].getHeight());
        Tour.textX = 0;
        Tour.textDirection = 1;
        Tour.textMargin = 0;
        // the first character of a line is the speaker's digit
        Tour.speaker = (short) (tour.lines[tour.pageOffsets[dialogIndex][characterIndex]].substring(0, 1).getBytes()[0] - 48);
        Tour.textSpeed = 1;
        Tour.textDelay = 30;
        Tour.textY = (short) (Tour.dialogY + 10);
        Tour.textTimer = 0;
        Tour.textBase = 0;
        Tour.blink = 0;
        Tour.maxLineWidth = screenWidth - 60;
        Tour.currentLine = 0;
        for (int i = 0; i < 3; i++) {
            Tour.lineStart[i] = 0;
            Tour.lineEnd[i] = 0;
        }
    }

    public void nextDialogLine() {
        Tour.textMargin = 0;
        Tour.textSpeed = 1;
        Tour.textDelay = 30;
        Tour.textY = (short) (Tour.dialogY + 10);
        Tour.textTimer = 0;
        Tour.textBase++;
        if (characterIndex != 2) {
            // A character's block of lines ends where the next character's block starts. For
            // character 2 it ends where character 0's block of the next event starts, so
            // pageOffsets needs a row for dialogIndex + 1.
            if (Tour.textBase + tour.pageOffsets[dialogIndex][characterIndex] == tour.pageOffsets[dialogIndex][characterIndex + 1]) {
                Tour.dialogState = 5;
            }
        } else if (Tour.textBase + tour.pageOffsets[dialogIndex][characterIndex] == tour.pageOffsets[dialogIndex + 1][0]) {
            Tour.dialogState = 5;
        }
        // Any state other than the end state restarts at 1, so the next line slides in again.
        Tour.dialogState = Tour.dialogState == 5 ? Tour.dialogState : 1;
        // The speaker digit is read only while lines remain, so the index never goes past the end
        // of the block here.
        if (Tour.dialogState != 5) {
            Tour.speaker = (short) (tour.lines[tour.pageOffsets[dialogIndex][characterIndex] + Tour.textBase].substring(0, 1).getBytes()[0] - 48);
        }
        // speakers alternate between the left and the right side
        Tour.textDirection = (short) -Tour.textDirection;
        Tour.textX = (short) (Tour.textDirection == -1 ? screenWidth - portraitImages[Tour.speaker].getWidth() : 0);
        Tour.maxLineWidth = screenWidth - 60;
        Tour.currentLine = 0;
        for (int i = 0; i < 3; i++) {
            Tour.lineStart[i] = 0;
            Tour.lineEnd[i] = 0;
        }
    }

    public void updateMapMove() {
        // The snap radius of 5 is larger than the step length of 3, so the marker comes within
        // range and lands on the target instead of stepping past it.
        if (distance(Tour.mapX, Tour.mapY, Tour.targetX, Tour.targetY) <= MapRenderer.toFixed(5L)) {
            Tour.mapX = Tour.targetX;
            Tour.mapY = Tour.targetY;
            Tour.moving = false;
        } else {
            Tour.mapX += Tour.stepX;
            Tour.mapY += Tour.stepY;
        }
    }

    public void updateDialog() {
        Tour.dialogState = Tour.dialogState == 0 ? 1 : Tour.dialogState;
        // In state 5 Tour.textBase already points one past the block, so this reads the first line
        // of the following block. That line must exist in lines.
        String line = tour.lines[tour.pageOffsets[dialogIndex][characterIndex] + Tour.textBase];
        // The text drops the leading speaker digit.
        String text = line.substring(1, line.length());
        switch (Tour.dialogState) {
            case 1:
                Tour.textMargin += 5;
                Tour.textX += Tour.textDirection * 5;
                if (Tour.textMargin - portraitImages[characterIndex].getWidth() > 5) {
                    Tour.dialogState = 2;
                }
                break;
            case 2:
                // One more character is revealed per call until Tour.lineEnd reaches
                // text.length() - 1. Then the box waits in the blinking state.
                if (text.length() - 1 <= Tour.lineEnd[Tour.currentLine]) {
                    Tour.dialogState = 3;
                    break;
                }
                Tour.lineEnd[Tour.currentLine]++;
                break;
            case 3:
                Tour.blink = (short) (1 - Tour.blink);
                break;
            case 4:
                nextDialogLine();
                break;
            case 5:
                Tour.dialogState = 0;
                // 28 marks a finished dialog. startDialog checks for it and drops the lines
                // instead of restarting the dialog.
                dialogIndex = 28;
                tour.lines = null;
                MapRenderer.collectGarbage();
                stopSound();
                break;
            default:
                break;
        }
    }

    public void selectFirstSeasonEvent() {
        if (Tour.tournament == 1 && season == 0) {
            dialogIndex = 1;
            return;
        }
        if (wonTournament) {
            dialogIndex = 2;
            return;
        }
        if (rank == 10 && Tour.tournament != 0 && season >= 0) {
            dialogIndex = 3;
            return;
        }
        if (Tour.firstRank == 1 && rank >= 5 && (Tour.eventFlags & 1) == 0) {
            dialogIndex = 5;
            Tour.eventFlags |= 1;
            return;
        }
        if (Tour.firstRank == 1 && rank < 5 && (Tour.eventFlags & 2) == 0) {
            dialogIndex = 6;
            Tour.eventFlags |= 2;
            return;
        }
        // the player leads the season (displayNames is in golfer order, so its entry 0 never was)
        if (standings[9 - characterIndex] == 1) {
            dialogIndex = 7;
            return;
        }
        if (Tour.tournament == 2) {
            dialogIndex = 9;
            return;
        }
        if (Tour.tournament == 5) {
            dialogIndex = 10;
            return;
        }
    }

    public void selectSecondSeasonEvent() {
        if (Tour.tournament == 0) {
            dialogIndex = 11;
            return;
        }
        if (wonTournament) {
            dialogIndex = 12;
            return;
        }
        if (rank == 10 && Tour.tournament != 0 && season >= 0) {
            dialogIndex = 13;
            return;
        }
        if (Tour.firstRank == 1 && rank >= 5 && (Tour.eventFlags & 1) == 0) {
            dialogIndex = 15;
            Tour.eventFlags |= 1;
            return;
        }
        if (Tour.firstRank == 1 && rank < 5 && (Tour.eventFlags & 2) == 0) {
            dialogIndex = 16;
            Tour.eventFlags |= 2;
            return;
        }
        if (standings[9 - characterIndex] == 1) {
            dialogIndex = 17;
            return;
        }
    }

    public void selectThirdSeasonEvent() {
        if (Tour.tournament == 0) {
            dialogIndex = 19;
            return;
        }
        if (wonTournament) {
            dialogIndex = 20;
            return;
        }
        if (rank == 10 && Tour.tournament != 0 && season >= 0) {
            dialogIndex = 21;
            return;
        }
        if (Tour.firstRank == 1 && rank >= 5 && (Tour.eventFlags & 1) == 0) {
            dialogIndex = 23;
            Tour.eventFlags |= 1;
            return;
        }
        if (Tour.firstRank == 1 && rank < 5 && (Tour.eventFlags & 2) == 0) {
            dialogIndex = 24;
            Tour.eventFlags |= 2;
            return;
        }
        if (standings[9 - characterIndex] == 1) {
            dialogIndex = 25;
            return;
        }
    }

    public void selectEvent() {
        switch (season) {
            case 0:
                selectFirstSeasonEvent();
                break;
            case 1:
                selectSecondSeasonEvent();
                break;
            case 2:
                selectThirdSeasonEvent();
                break;
            default:
                break;
        }
    }

    public void initShop() {
        ball3 = null;
        ball3 = new Ball3("WORLD");
        Tour.item = 0;
        Tour.category = 0;
        Tour.shopScroll = 0;
        blinkPhase = 0;
        bufferValid = false;
        MapRenderer.collectGarbage();
    }

    public void buyItem() {
        if (!confirmed) {
            // Without a pending confirmation, a press while a single message flag is showing only
            // dismisses that message.
            if (Tour.popup == 1 || Tour.popup == 2 || Tour.popup == 4 || Tour.popup == 8 || Tour.popup == 16 || Tour.popup == 32) {
                Tour.popup = 0;
                downgradeConfirm = false;
                confirmed = false;
                return;
            }
        } else if (Tour.popup == 1 || Tour.popup == 2 || Tour.popup == 8 || Tour.popup == 16 || Tour.popup == 32) {
            Tour.popup = 0;
            downgradeConfirm = false;
            confirmed = false;
            return;
        }
        // Item 5 stays locked (flag 32) until a tournament has been won.
        if (Tour.item == 5 && wins == 0) {
            Tour.popup = 32;
            return;
        }
        if (money < itemPrices[Tour.category][Tour.item]) {
            Tour.popup = 2;
            return;
        }
        // Picking the item already owned shows flag 16, but only on the first press (flags 0). An
        // owned value of 6 skips this check and the downgrade check.
        if (itemLevels[Tour.category] != 6 && itemLevels[Tour.category] == Tour.item && Tour.popup == 0) {
            Tour.popup |= 0x10;
            return;
        }
        // Purchase happens only on the second press, once flag 4 was set by the first.
        if (money >= itemPrices[Tour.category][Tour.item] && (Tour.popup & 4) == 4) {
            confirmed = true;
            // buying a lower item than the one owned needs a second confirmation
            if (itemLevels[Tour.category] != 6 && itemLevels[Tour.category] > Tour.item && !downgradeConfirm) {
                downgradeConfirm = true;
                confirmed = false;
                return;
            }
            money -= itemPrices[Tour.category][Tour.item];
            itemLevels[Tour.category] = Tour.item;
            Tour.popup |= 8;
            // After a purchase the flags go from 4 to 12 and then to 8, leaving only the
            // purchased message, which the next press clears.
            Tour.popup ^= 4;
            saveGame();
            saveStats();
            if (downgradeConfirm) {
                downgradeConfirm = false;
            }
            return;
        }
        if ((Tour.popup & 2) == 0) {
            Tour.popup |= 4;
            return;
        }
    }

    public void initStandings() {
        bufferValid = false;
        computeStandings();
        MapRenderer.collectGarbage();
        Tour.standingsPage = 0;
        Tour.skill = 0;
        Tour.standingsScroll = 0;
    }

    public static void computeStandings() {
        // per player: current place, previous place, direction of change
        short[][] places = new short[10][3];
        for (int i = 0; i < 10; i++) {
            places[i][0] = 1;
            places[i][1] = 1;
            for (int j = 0; j < 10; j++) {
                // A place is 1 plus the number of players with strictly more points, so ties share
                // a place; for example points 30, 30, 20 give places 1, 1, 3.
                places[i][0] += seasonPoints[i] < seasonPoints[j] ? 1 : 0;
                places[i][1] += previousPoints[i] < previousPoints[j] ? 1 : 0;
            }
            if (places[i][0] < places[i][1]) {
                // -1 means the player's place number dropped, that is, they moved up.
                places[i][2] = -1;
            } else if (places[i][1] < places[i][0]) {
                places[i][2] = 1;
            } else {
                places[i][2] = 0;
            }
        }
        for (int i = 0; i < 10; i++) {
            standings[i] = places[i][0];
            displayNames[i] = golferNames[i];
            rankChanges[i] = places[i][2];
            // The player's own entry in golferNames is at index 9 - characterIndex, and strings
            // are compared by content. Places 1 to 4 count as the upper half (0).
            if (displayNames[i].compareTo(golferNames[9 - characterIndex]) == 0) {
                if (standings[i] < 5) {
                    Tour.upperHalf = 0;
                } else {
                    Tour.upperHalf = 1;
                }
            }
        }
    }

    public void upgradeSkill() {
        // Any message flag means this press only dismisses it.
        if (Tour.popup > 0) {
            Tour.popup = 0;
            return;
        }
        // Points available equal earned minus spent. With none left, flag 1 is shown instead of
        // upgrading.
        if (skillPointsEarned <= skillPointsSpent && (Tour.popup & 1) == 0) {
            Tour.popup |= 1;
            return;
        }
        // Each skill is capped at level 9. At the cap, flag 2 is shown.
        if (skillLevels[Tour.skill] < 9) {
            skillLevels[Tour.skill]++;
            skillPointsSpent++;
            saveGame();
            saveStats();
        } else {
            Tour.popup |= 2;
        }
        MapRenderer.resetKeys();
    }

    public void finishHole() {
        drawTheme(holeThemes[courseHoles[Tour.tournament][Tour.hole]]);
        if (Tour.hole >= courseHoles[Tour.tournament].length - 1) {
            Tour.hole = 0;
            // The tournament counter must be advanced before finishTournament runs, because that
            // method credits tournamentWins at index Tour.tournament - 1.
            Tour.tournament++;
            resetRound();
            finishTournament();
            ScreenPainter.drawStandings(backBuffers[0].getGraphics());
            playSound((short) 2, false);
            if (Tour.tournament >= holeNames2.length) {
                int lastTournament = Tour.tournament - 1;
                int lastHole = courseHoles[lastTournament].length - 1;
                boolean[] taken = new boolean[10];
                int newPoints = 20;
                for (int i = 0; i < 10; i++) {
                    taken[i] = false;
                }
                // no bonus unless the player ends in places 1..5 of this season
                seasonBonus = 0;
                // end of season: reset points by final order and pay the season bonus
                for (int place = 0; place < 10; place++) {
                    short best = -1;
                    int bestIndex = -1;
                    for (int i = 0; i < 10; i++) {
                        if (!taken[i] && best < seasonPoints[i]) {
                            best = seasonPoints[i];
                            bestIndex = i;
                        }
                    }
                    if (bestIndex == 9 - characterIndex && place < 5) {
                        seasonBonus = 1000 * (100 - place * 20);
                    }
                    seasonPoints[bestIndex] = (short) newPoints;
                    previousPoints[bestIndex] = (short) newPoints;
                    taken[bestIndex] = true;
                    newPoints -= place == 0 ? 3 : 2;
                }
                money += seasonBonus;
                Tour.tournament = 0;
                Tour.eventFlags = 0;
                season++;
            }
            // The earned total is recomputed from experience, 100 per point; for example 450 gives
            // 4. upgradeSkill compares it against the points already spent.
            skillPointsEarned = experience / 100;
            changeScreen(29);
            int savedScreen = screenId;
            screenId = 6;
            saveGame();
            saveStats();
            screenId = savedScreen;
        } else {
            Tour.hole++;
            changeScreen(51);
            saveGame();
            saveStats();
        }
        loadStage = 0;
        MapRenderer.resetKeys();
    }

    public void finishTournament() {
        short player = (short) (9 - characterIndex);
        previousRank = rank;
        rank = 1;
        Tour.firstRank = 0;
        for (int i = 0; i < 10; i++) {
            // A lower round score is better. Rank is 1 plus the number of players with a strictly
            // lower score, so tied players share a rank; for example scores -4, -4, -2 give ranks
            // 1, 1, 3.
            rank += roundScores[i] < roundScores[player] ? 1 : 0;
        }
        bestRound = bestRound > roundScores[player] ? roundScores[player] : bestRound;
        for (int i = 0; i < 10; i++) {
            previousPoints[i] = seasonPoints[i];
            // finishPositions is 1-based, so position 1 reads placePoints[0].
            seasonPoints[i] += placePoints[finishPositions[i] - 1];
            displayNames[i] = defaultNames[i];
            rankChanges[i] = standings[i];
            standings[i] = 1;
        }
        for (int i = 0; i < 10; i++) {
            roundScores[i] = 0;
            // Points never go below zero, even when placePoints adds a negative amount.
            if (seasonPoints[i] < 0) {
                seasonPoints[i] = 0;
            }
        }
        // per player: current place, previous place, places gained or lost
        short[][] places = new short[10][3];
        for (int i = 0; i < 10; i++) {
            places[i][0] = 1;
            places[i][1] = 1;
            for (int j = 0; j < 10; j++) {
                places[i][0] += seasonPoints[i] < seasonPoints[j] ? 1 : 0;
                places[i][1] += previousPoints[i] < previousPoints[j] ? 1 : 0;
            }
            // A negative difference means the player moved up; for example going from 5th to 2nd
            // stores -3. computeStandings stores only the sign (-1, 0 or 1), so rankChanges holds
            // differently scaled values depending on which method ran last.
            places[i][2] = (short) (places[i][0] - places[i][1]);
        }
        Tour.firstRank = places[0][0];
        for (int i = 0; i < 10; i++) {
            standings[i] = places[i][0];
            displayNames[i] = golferNames[i];
            rankChanges[i] = places[i][2];
        }
        wonTournament = false;
        switch (rank) {
            case 1:
                MapRenderer.addScore(5);
                wonTournament = true;
                tournamentWins[Tour.tournament - 1]++;
                wins++;
                break;
            case 2:
                MapRenderer.addScore(3);
                // Places 2 to 5 keep 80, 60, 40 and 20 percent of the prize, and places 6 and
                // lower get nothing. For a prize of 5000 that is 4000, 3000, 2000 and 1000.
                // Multiplying before dividing keeps integer precision.
                prize = prize * 8 / 10;
                break;
            case 3:
                MapRenderer.addScore(2);
                prize = prize * 6 / 10;
                break;
            case 4:
                prize = prize * 4 / 10;
                break;
            case 5:
                prize = prize * 2 / 10;
                break;
            default:
                prize = 0;
                break;
        }
        money += prize;
        Ball3.resultFrame = 0;
        if (characterIndex == 1) {
            Ball3.resultFrame = 0;
        } else if (characterIndex == 2) {
            Ball3.resultFrame = 0;
        }
        if (rank >= 2 && rank <= 3) {
            Ball3.resultType = 0;
        } else if (rank >= 4 && rank <= 7) {
            Ball3.resultFrame += 4;
            Ball3.resultType = 1;
        } else if (rank >= 8 && rank <= 10) {
            Ball3.resultFrame += 8;
            Ball3.resultType = 2;
        }
    }

    public void scoreHole() {
        bufferValid = false;
        ball = null;
        if (ball3 == null) {
            ball3 = new Ball3();
        }
        MapRenderer.collectGarbage();
        drawTheme(holeThemes[courseHoles[Tour.tournament][Tour.hole]]);
        Ball3.resultFrame = 0;
        if (characterIndex == 1) {
            Ball3.resultFrame = 0;
        } else if (characterIndex == 2) {
            Ball3.resultFrame = 0;
        }
        stopSound();
        if (cheatsEnabled && simulatePending) {
            // a simulated hole ends one or two strokes off par
            if (luckyShot) {
                Random random = new Random();
                strokeCount = parValues[courseHoles[Tour.tournament][Tour.hole]] - (Math.abs(random.nextInt()) % 2 + 1);
            } else {
                Random random = new Random();
                strokeCount = parValues[courseHoles[Tour.tournament][Tour.hole]] + (Math.abs(random.nextInt()) % 2 + 1);
            }
            // Cleared so one request simulates only one hole.
            simulatePending = false;
        }
        // strokesOverPar accumulates strokes relative to par, so under par lowers it.
        strokesOverPar += (short) (strokeCount - parValues[courseHoles[Tour.tournament][Tour.hole]]);
        if (strokeCount < parValues[courseHoles[Tour.tournament][Tour.hole]]) {
            Ball3.resultFrame += 0;
            Ball3.resultType = 0;
            playSound((short) 8, false);
        } else if (strokeCount == parValues[courseHoles[Tour.tournament][Tour.hole]]) {
            Ball3.resultFrame += 4;
            Ball3.resultType = 1;
            playSound((short) 9, false);
        } else {
            Ball3.resultFrame += 8;
            Ball3.resultType = 2;
            playSound((short) 10, false);
        }
        short diff = (short) (strokeCount - parValues[courseHoles[Tour.tournament][Tour.hole]]);
        // A hole-in-one takes priority over the par difference. It gets the same name and award as
        // any score more than three under par.
        if (holeInOne) {
            Ball3.scoreName = 6;
            MapRenderer.addScore(20);
            return;
        }
        if (diff < -3) {
            Ball3.scoreName = 6;
            MapRenderer.addScore(20);
            return;
        }
        if (diff > 3) {
            Ball3.scoreName = 7;
            return;
        }
        switch (diff) {
            case -3:
                Ball3.scoreName = 8;
                MapRenderer.addScore(15);
                break;
            case -2:
                Ball3.scoreName = 3;
                MapRenderer.addScore(10);
                break;
            case -1:
                Ball3.scoreName = 0;
                MapRenderer.addScore(5);
                break;
            case 0:
                Ball3.scoreName = 2;
                MapRenderer.addScore(3);
                break;
            case 1:
                Ball3.scoreName = 1;
                break;
            case 2:
                Ball3.scoreName = 4;
                break;
            case 3:
                Ball3.scoreName = 5;
                break;
            default:
                break;
        }
        fullRedraw = true;
    }

    public static boolean shotStarted = false;

    public static void updateLeaderboard() {
        Random random = new Random();
        int playerSlot = 0;

        // Characters 0, 1 and 2 sit in leaderboard slots 9, 8 and 7. Any other characterIndex
        // leaves playerSlot at 0.
        switch (characterIndex) {
            case 0:
                playerSlot = 9;
                break;
            case 1:
                playerSlot = 8;
                break;
            case 2:
                playerSlot = 7;
                break;
            default:
                break;
        }

        computeStandings();

        for (int i = 0; i < 10; i++) {
            if (i == playerSlot) {
                // The player's slot adds strokes over par. Every other slot gets a random result.
                roundScores[i] += strokeCount - parValues[courseHoles[Tour.tournament][Tour.hole]];
            } else {
                // A random value from the golfer's own range, plus a per-level bonus and a
                // per-golfer bonus. standings[playerSlot] must be at least 1.
                int result = Math.abs(random.nextInt()) % (scoreRange[i][1] - scoreRange[i][0] + 1)
                        + scoreRange[i][0]
                        + (difficultyBonus[i][standings[playerSlot] - 1] + playerBonus[i]);
                // Each opponent's hole result is clamped to the range -2 to 4.
                int atLeast = result < -2 ? -2 : result;
                int clamped = atLeast > 4 ? 4 : atLeast;
                roundScores[i] += clamped;
            }
        }

        // A rank is 1 plus the number of golfers with a strictly lower score, so tied scores share
        // a rank. Scores 0, 0 and 3 rank 1, 1 and 3.
        for (int i = 0; i < 10; i++) finishPositions[i] = 1;

        for (int c = 0; c < 10; c++)
            for (int d = 0; d < 10; d++)
                if (c != d && roundScores[c] > roundScores[d]) finishPositions[c]++;

        rankScores = new short[10];
        sortedNames = new String[10];
        sortedRanks = new short[10];

        for (int i = 0; i < 10; i++) {
            rankScores[i] = roundScores[i];
            sortedNames[i] = dummyNames[i];
            sortedRanks[i] = finishPositions[i];
        }

        // Sorts by rank, ascending. Score, position and name are swapped together so the three
        // arrays stay aligned.
        for (int c = 0; c < 9; c++) {
            for (int d = c + 1; d < 10; d++) {
                if (sortedRanks[c] > sortedRanks[d]) {
                    short tmpScore = rankScores[c];
                    rankScores[c] = rankScores[d];
                    rankScores[d] = tmpScore;
                    short tmpPosition = sortedRanks[c];
                    sortedRanks[c] = sortedRanks[d];
                    sortedRanks[d] = tmpPosition;
                    String tmpName = sortedNames[c];
                    sortedNames[c] = sortedNames[d];
                    sortedNames[d] = tmpName;
                }
            }
        }

        rankPage = -1;
        for (int i = 0; i < 10; i++) {
            switch (characterIndex) {
                case 0:
                    if (sortedNames[i].compareTo(readStringAt(65)) == 0) {
                        // Five names per page, so sorted index 7 is on page 1.
                        rankPage = (short) (i / 5);
                    }
                    break;
                case 1:
                    if (sortedNames[i].compareTo(readStringAt(66)) == 0) {
                        rankPage = (short) (i / 5);
                    }
                    break;
                case 2:
                    if (sortedNames[i].compareTo(readStringAt(67)) == 0) {
                        rankPage = (short) (i / 5);
                    }
                    break;
                default:
                    break;
            }
            if (rankPage != -1) break;
        }

        // If the player's name is not found, the leaderboard opens on the first page.
        rankPage = rankPage == -1 ? 0 : rankPage;
        blinkPhase = 0;

        drawTheme(holeThemes[courseHoles[Tour.tournament][Tour.hole]]);

        ScreenPainter.drawPanelByMode(backBuffers[0].getGraphics(), 28);
    }

    public void placePuttBall() {
        Ball2.startX = MapRenderer.toFixed(Ball2.holeX);
        Ball2.startY = MapRenderer.toFixed(Ball2.holeY + Ball2.holeDistance);
        Ball2.previewX = Ball2.startX;
        Ball2.previewY = Ball2.startY;
        Ball2.posX = Ball2.startX;
        Ball2.posY = Ball2.startY;

        Ball2.speed = MapRenderer.toFixed(9L);
        Ball2.velX = MapRenderer.toFixed(0L);
        Ball2.velY = -Ball2.speed;

        Ball2.aim = 0;
        Ball2.stepCount = 0;
        Ball2.decayCountdown = 4;

        // A negative holeDistance makes the next setupNextPutt build a fresh Ball2 from the fairway
        // ball. A putt replay overwrites it with the remaining distance, and setupNextPutt(true) then
        // keeps the same Ball2.
        Ball2.holeDistance = -1;

        ScreenPainter.drawTileFill(backBuffers[0].getGraphics());
    }

    public void setupPuttRoll() {
        int powerScale = 12;

        // Power grows by 12 for every 4 units of distance, plus a base of 12. A distance of 10
        // gives 12 * 2 + 12 = 36.
        Ball2.power = powerScale * ((int) shotDistance / 4) + powerScale;

        Ball2.posX = Ball2.startX;
        Ball2.posY = Ball2.startY;

        initShotParams();

        Ball2.dirtyLeft = (short) MapRenderer.fixedToInt(Ball2.posX);
        Ball2.dirtyTop = (short) MapRenderer.fixedToInt(Ball2.posY);
        Ball2.dirtyRight = (short) (MapRenderer.fixedToInt(Ball2.posX) + 5);
        Ball2.dirtyBottom = (short) (MapRenderer.fixedToInt(Ball2.posY) + 5);

        // A negative menuStep starts a pause before input is taken.
        menuStep = -20;

        ScreenPainter.drawTileFill(backBuffers[0].getGraphics());
    }

    public void extendDirtyRect(int left, int top, int right, int bottom) {
        // Only grows the dirty rectangle to cover the given box. It never shrinks.
        Ball2.dirtyLeft = (short) (Ball2.dirtyLeft > left ? left : Ball2.dirtyLeft);
        Ball2.dirtyTop = (short) (Ball2.dirtyTop > top ? top : Ball2.dirtyTop);
        Ball2.dirtyRight = (short) (Ball2.dirtyRight < right ? right : Ball2.dirtyRight);
        Ball2.dirtyBottom = (short) (Ball2.dirtyBottom < bottom ? bottom : Ball2.dirtyBottom);
    }

    public void advanceBall() {
        stepPhysics(Ball2.posX, Ball2.posY, Ball2.holeY, Ball2.speed, Ball2.velX,
                Ball2.velY, Ball2.aim, Ball2.spin);

        Ball2.posX += stepX;
        Ball2.posY += stepY;
        Ball2.speed = stepSpeed;
        Ball2.spin = stepSpin;

        // Dirties a box 5 pixels around the ball's new position.
        extendDirtyRect(MapRenderer.fixedToInt(Ball2.posX) - 5,
                MapRenderer.fixedToInt(Ball2.posY) - 5,
                MapRenderer.fixedToInt(Ball2.posX) + 5,
                MapRenderer.fixedToInt(Ball2.posY) + 5);

        ball.trail[Ball2.trailIndex][0] = Ball2.posX;
        ball.trail[Ball2.trailIndex][1] = Ball2.posY;
        Ball2.trailIndex++;

        // The countdown runs 4, 3, 2, 1, 0 and fires when it goes to -1. So every fifth step the
        // speed drops by one unit, never below 3, and the velocity is re-aimed straight up.
        if (0 > --Ball2.decayCountdown) {
            Ball2.decayCountdown = 4;

            if (3 > MapRenderer.fixedToInt(Ball2.speed -= MapRenderer.toFixed(1L))) {
                Ball2.speed = MapRenderer.toFixed(3L);
            }

            Ball2.velX = MapRenderer.toFixed(0L);
            Ball2.velY = -Ball2.speed;
        }

        if (0 > --Ball2.stepCount) {
            Ball2.stepCount = 0;
            Ball2.mapMode = 0;
            menuStep = 0;
            Ball2.recordTrail = false;
        }

        // Stop once the ball has covered 70% of the distance from the start to the hole.
        if (distance(Ball2.startX, Ball2.startY, Ball2.posX, Ball2.posY)
                > distance(MapRenderer.toFixed(Ball2.holeX), MapRenderer.toFixed(Ball2.holeY),
                Ball2.startX, Ball2.startY) * 7L / 10L) {
            Ball2.stepCount = 0;
            Ball2.mapMode = 0;
            menuStep = 0;
            Ball2.recordTrail = false;
            fullRedraw = true;
            pause(800L);
        }

        MapRenderer.markDirtyRect(
                Ball2.dirtyLeft,
                Ball2.dirtyTop,
                Ball2.dirtyRight,
                Ball2.dirtyBottom);
    }

    public void initShotParams() {
        Ball2.spin = 0L;
        // Speed is 9% of power in whole units, with a minimum of 3. Power 36 gives 9 * 36 / 100 =
        // 3.
        Ball2.speed = MapRenderer.toFixed(9 * Ball2.power / 100);

        if (MapRenderer.toFixed(3L) > Ball2.speed)
            Ball2.speed = MapRenderer.toFixed(3L);

        Ball2.velX = MapRenderer.toFixed(0L);
        Ball2.velY = -Ball2.speed;

        Ball2.stepCount = 0;
        Ball2.decayCountdown = 4;

        // Count the steps the ball needs to cover its distance.
        short stepSize = (short) MapRenderer.fixedToInt(Ball2.speed);
        // Uses power before it is reset to 0 below, so this must stay above the reset.
        short remaining = (short) (Ball2.maxDistance * Ball2.power / 100);
        while (0 < remaining) {
            remaining -= stepSize;
            Ball2.stepCount++;

            if (0 > --Ball2.decayCountdown) {
                Ball2.decayCountdown = 4;
                stepSize--;
                if (3 > stepSize)
                    stepSize = 3;
            }
        }

        if (Ball2.recordTrail) {
            // The trail gets 5 spare rows beyond the counted steps, because advanceBall may write
            // a few more before it stops.
            ball.trail = new long[Ball2.stepCount + 5][2];
            Ball2.trailIndex = 0;
        }

        Ball2.decayCountdown = 4;

        Ball2.moving = false;
        Ball2.active = false;

        Ball2.stage = 1;
        Ball2.power = 0;
        Ball2.speedScale = 10000;
        Ball2.sampleIndex = 0;
    }

    public void loadZoomImages() {
        if (puttingZoomImages == null)
            puttingZoomImages = ImageLoader.loadImages("/puttingZoom");
    }

    public void releaseZoomImages() {
        puttingZoomImages = null;
    }

    /**
     * The radius is in fixed point and inclusive.
     */
    public boolean isNearHole(long x, long y, long radius) {
        if (distance(x, y,
                MapRenderer.toFixed(Ball2.holeX),
                MapRenderer.toFixed(Ball2.holeY)) <= radius)
            return true;

        return false;
    }

    public void updateHoleCutscene() {
        // Command 11 is queued only on the first frame. The last frame is held and the phase moves
        // to 4.
        if (Ball2.frameIndex++ == 0) {
            playSound((short) 11, false);
        }

        if (Ball2.frameIndex == Ball2.frames.length) {
            Ball2.frameIndex = Ball2.frames.length - 1;
            Ball2.mapMode = 4;
        }

        MapRenderer.markDirtyRect(Ball2.panelX, Ball2.panelY,
                Ball2.panelX + 170,
                100 + Ball2.panelY);
    }

    public void updatePuttRoll() {
        // The orbit animation runs to its last point and holds there. resumeOrbit then hands over
        // to the holed cutscene on the next call.
        if (Ball2.orbiting) {
            Ball2.orbitCount++;
            log(" PuttingInfo.orbit_cnt=" + Ball2.orbitCount);

            if (Ball2.orbitCount == Ball2.orbitPoints.length) {
                Ball2.orbitCount = Ball2.orbitPoints.length - 1;
                Ball2.orbiting = false;

                if (Ball2.resumeOrbit) {
                    Ball2.ballSettled = true;
                    Ball2.resumeOrbit = false;
                }
            }

            MapRenderer.markDirtyRect(Ball2.panelX, Ball2.panelY,
                    Ball2.panelX + 170,
                    100 + Ball2.panelY);
            return;
        }

        if (Ball2.ballSettled) {
            updateHoleCutscene();
            return;
        }

        Ball2.previewX = pathX[animStep];
        Ball2.previewY = pathY[animStep];

        short remaining = (short) MapRenderer.fixedToInt(Math.abs(distance(Ball2.previewX, Ball2.previewY,
                MapRenderer.toFixed(Ball2.holeX),
                MapRenderer.toFixed(Ball2.holeY))));

        if (202 < remaining)
            remaining = 202;

        Ball2.holeDistance = remaining;

        // Converts the green distance from pixels to the displayed distance. The 202-pixel cap
        // gives 202 * 4 / 27 = 29.
        shotDistance = Ball2.holeDistance * 4 / 27;

        Ball2.nearHole = false;

        // Within 20 units the zoom window is shown. Within 3.5 units (toFixed(7) / 2) the ball
        // counts as holed.
        if (isNearHole(Ball2.previewX, Ball2.previewY, MapRenderer.toFixed(20L))) {
            Ball2.nearHole = true;
        }

        if (isNearHole(Ball2.previewX, Ball2.previewY, MapRenderer.toFixed(7L) / 2L)) {
            Ball2.ballSettled = true;
            return;
        }

        if (Ball2.nearHole) {
            int centerX = Ball2.panelX + 85;
            int centerY = Ball2.panelY + 50;

            // The zoom window is 170 x 100, so its centre is at (85, 50). Offsets from the hole
            // are magnified 4x across and 2x down.
            Ball2.zoomBallX = centerX
                    + MapRenderer.fixedToInt((pathX[animStep] - MapRenderer.toFixed(Ball2.holeX)) * 4L);

            Ball2.zoomBallY = centerY
                    + MapRenderer.fixedToInt((pathY[animStep] - MapRenderer.toFixed(Ball2.holeY)) * 2L);
        }

        animStep++;

        // At the end of the path, a ball near the hole waits 10 frames in phase 7. Otherwise the
        // next putt starts right away.
        if (animStep == pathX.length) {
            if (Ball2.nearHole) {
                Ball2.mapMode = 7;
                Ball2.countdown = 10;
            } else {
                Ball2.mapMode = 0;
                setupNextPutt(true);

                // setupNextPutt has already counted the new stroke, and may have ended the hole at 4
                // over par.
                if (strokeCount - parValues[courseHoles[Tour.tournament][Tour.hole]] <= 3) {
                    playSound((short) 10, false);
                }

                fullRedraw = true;
            }
        }

        if (Ball2.nearHole) {
            MapRenderer.markDirtyRect(Ball2.panelX, Ball2.panelY,
                    Ball2.panelX + 170,
                    100 + Ball2.panelY);
        } else {
            MapRenderer.invalidateView();
        }
    }

    /** One ball step over the green; the slope under the ball bends its curve and slows it down. */
    public void stepPhysics(
            long x, long y, int holeY,
            long speed, long velX, long velY,
            int angle, long spin) {
        stepX = 0L;
        stepY = 0L;
        stepSpeed = 0L;

        // Each slope cell is 27 pixels. Java division truncates toward zero, so pixel offsets from
        // -26 to 26 around x = 54 all land in the base column 5.
        short column = (short) (5 + (MapRenderer.fixedToInt(x) - 53 - 1) / 27);
        short row = (short) (7 - holeY / 27 + (MapRenderer.fixedToInt(y) - 10 - 1) / 27);

        // Clamps the cell to the 15 x 15 slope grid, so a ball off the green reads the edge cell.
        if (0 > column) column = 0;
        else if (15 <= column) column = 14;

        if (0 > row) row = 0;
        else if (15 <= row) row = 14;

        long slopeX = Math.abs(MapRenderer.toFixed(ball.slope[row][column][0]));

        // A sideways slope adds half its size to spin, with the opposite sign. A slope of -2 adds
        // toFixed(1).
        if (MapRenderer.toFixed(0L) != slopeX) {
            spin += MapRenderer.fixedDiv(MapRenderer.fixedMul(0 > ball.slope[row][column][0] ?
                    slopeX : -slopeX, MapRenderer.toFixed(50L)), MapRenderer.toFixed(100L));
        }

        long slopeY = Math.abs(MapRenderer.toFixed(ball.slope[row][column][1]));

        // A forward slope takes 30% of its size from the speed, but only while the speed is above
        // 3 units. A ball at the floor speed is never slowed further here.
        if (MapRenderer.toFixed(3L) < speed) {
            speed -= MapRenderer.fixedDiv(MapRenderer.fixedMul(slopeY,
                    MapRenderer.toFixed(30L)), MapRenderer.toFixed(100L));
        }

        long sideVel = velX;
        long forwardVel = velY;

        // The step is the velocity rotated by the aim angle plus the whole part of spin. Results
        // come back through stepX, stepY, stepSpeed and stepSpin, not a return value.
        long cos = MapRenderer.cosFixed(angle + MapRenderer.fixedToInt(spin));
        long sin = MapRenderer.sinFixed(angle + MapRenderer.fixedToInt(spin));

        stepX = MapRenderer.fixedMul(forwardVel, cos) + MapRenderer.fixedMul(sideVel, sin);

        stepY = MapRenderer.fixedMul(forwardVel, sin) - MapRenderer.fixedMul(sideVel, cos);

        stepSpeed = speed;
        stepSpin = spin;
    }

    public void precalculatePath() {
        long[] xs = new long[100];
        long[] ys = new long[100];

        int savedSteps = Ball2.stepCount;
        int savedCountdown = Ball2.decayCountdown;
        long savedSpeed = Ball2.speed;
        long savedVelX = Ball2.velX;
        long savedVelY = Ball2.velY;
        long savedX = Ball2.previewX;
        long savedY = Ball2.previewY;
        long savedSpin = Ball2.spin;
        int savedDistance = Ball2.holeDistance;
        int stepIndex = 0;

        while (true) {
            stepPhysics(Ball2.previewX,
                    Ball2.previewY,
                    Ball2.holeY,
                    Ball2.speed,
                    Ball2.velX,
                    Ball2.velY,
                    Ball2.aim,
                    Ball2.spin);

            Ball2.previewX += stepX;
            Ball2.previewY += stepY;
            Ball2.speed = stepSpeed;
            Ball2.spin = stepSpin;

            xs[stepIndex] = Ball2.previewX;
            ys[stepIndex] = Ball2.previewY;

            short remaining = (short) MapRenderer.fixedToInt(
                    Math.abs(distance(Ball2.previewX,
                            Ball2.previewY,
                            MapRenderer.toFixed(Ball2.holeX),
                            MapRenderer.toFixed(Ball2.holeY))));

            // Leaving the 202-pixel range zeroes stepCount, so the stepCount check below ends the
            // path on this same step.
            if (202 < remaining) {
                remaining = 202;
                Ball2.stepCount = 0;
            }

            Ball2.holeDistance = remaining;

            shotDistance = Ball2.holeDistance * 4 / 27;

            if (0 > --Ball2.decayCountdown) {
                Ball2.decayCountdown = 4;

                if (3 > MapRenderer.fixedToInt(Ball2.speed -= MapRenderer.toFixed(1L))) {
                    Ball2.speed = MapRenderer.toFixed(3L);
                }

                Ball2.velX = 0L;
                Ball2.velY = -Ball2.speed;
            }

            if (isNearHole(Ball2.previewX,
                    Ball2.previewY,
                    MapRenderer.toFixed(7L) / 2L)) {
                break;
            }

            // The path also ends when the simulated step budget from initShotParams runs out, or
            // when the ball sinks.
            if (0 > --Ball2.stepCount) {
                Ball2.stepCount = 0;
                break;
            }

            stepIndex++;
            // The buffer holds at most 100 steps. On overflow the last slot is kept and the path
            // is cut there.
            if (stepIndex == xs.length) {
                log(" preCalc_cnt OVER!!!");
                stepIndex--;
                break;
            }
        }

        // stepIndex is the index of the last written entry, so the path has stepIndex + 1 points.
        pathX = new long[stepIndex + 1];
        pathY = new long[stepIndex + 1];

        System.arraycopy(xs, 0, pathX, 0, pathX.length);
        System.arraycopy(ys, 0, pathY, 0, pathX.length);

        // The roll's state is put back, so working the path out again gives the same path. Only
        // shotDistance keeps its simulated value.
        Ball2.stepCount = savedSteps;
        Ball2.decayCountdown = savedCountdown;
        Ball2.speed = savedSpeed;
        Ball2.velX = savedVelX;
        Ball2.velY = savedVelY;
        Ball2.spin = savedSpin;
        Ball2.previewX = savedX;
        Ball2.previewY = savedY;
        Ball2.holeDistance = savedDistance;
    }

    public void computeScreenPosition() {
        long cos = MapRenderer.cosFixed(Ball2.aim);
        long sin = MapRenderer.sinFixed(Ball2.aim);

        // Rotates the start-to-hole vector by the aim angle about the start point.
        long dx = MapRenderer.toFixed(Ball2.holeX) - Ball2.startX;
        long dy = MapRenderer.toFixed(Ball2.holeY) - Ball2.startY;

        Ball2.holeScreenX = MapRenderer.fixedToInt(
                MapRenderer.fixedMul(dy, cos) + MapRenderer.fixedMul(dx, sin) + Ball2.startX);

        Ball2.holeScreenY = MapRenderer.fixedToInt(
                MapRenderer.fixedMul(dy, sin) - MapRenderer.fixedMul(dx, cos) + Ball2.startY);
    }

    public void setupNextPutt(boolean fromPutt) {
        strokeCount++;

        // Four or more over par ends the hole.
        if (strokeCount - parValues[courseHoles[Tour.tournament][Tour.hole]] >= 4) {
            scoreHole();
            changeScreen(26);
            MapRenderer.invalidateView();
            return;
        }

        Ball3.meterRunning = false;
        Ball3.windDirection = 4;
        Ball3.windSpeed = 0;
        Ball3.windTimer = 0;
        Ball3.windFrame = 0;

        MapRenderer.collectGarbage();

        Ball2.mapMode = 0;

        long dx = targetX - Ball3.ballX;
        long dy = targetY - Ball3.ballY;

        // The fairway path measures the ball-to-pin distance in whole units. The "* 12 / 12"
        // leaves the value unchanged.
        if (Ball2.holeDistance < 0) {
            shotDistance = MapRenderer.fixedToInt(
                    MapRenderer.sqrtFixed(
                            MapRenderer.fixedMul(dx, dx) +
                                    MapRenderer.fixedMul(dy, dy))) * 12 / 12;

            ball = new Ball2();

            ball.init(parValues[courseHoles[Tour.tournament][Tour.hole]],
                    (short) strokeCount,
                    (short) shotDistance,
                    (short) 30, (short) characterIndex);
        } else {
            shotDistance = Ball2.holeDistance * 4 / 27;

            int offsetY = Ball2.holeY - MapRenderer.fixedToInt(Ball2.previewY);
            int offsetX = Ball2.holeX - MapRenderer.fixedToInt(Ball2.previewX);

            // Splits the ball-to-hole offset into four quadrants along the diagonals. When sum < 0
            // and diff > 0, no branch matches and the direction stays as it was.
            int sum = offsetY + offsetX;
            int diff = -offsetY + offsetX;

            if (sum >= 0 && diff >= 0) {
                ball.setDirection(270);
            } else if (sum >= 0 && diff <= 0) {
                ball.setDirection(180);
            } else if (sum <= 0 && diff <= 0) {
                ball.setDirection(90);
            }
        }

        // The hole is always centred horizontally on the green view.
        Ball2.holeX = screenWidth / 2;

        Ball2.holeY = (short) (226 - Ball2.holeDistance);

        if (0 > 13 - Ball2.holeDistance % 27)
            Ball2.holeY -= 27;
        // Aligns holeY to the 27-pixel grid and then lifts it by whole pairs of cells. For
        // holeDistance 40: 226 - 40 = 186, 40 % 27 = 13 so nothing is subtracted, and (186 - 10) /
        // 27 / 2 * 27 = 81, giving 105.
        Ball2.holeY -= 13 - Ball2.holeDistance % 27;
        Ball2.holeY -= (Ball2.holeY - 10) / 27 / 2 * 27;

        Ball2.holeScreenX = Ball2.holeX;
        Ball2.holeScreenY = Ball2.holeY;

        Ball2.viewOffset = 0;

        // placePuttBall reads holeX, holeY and holeDistance, so it must run after they are set. It then
        // sets holeDistance to -1.
        placePuttBall();

        Ball2.frameCount = 0;

        Ball2.markerX = MapRenderer.fixedToInt(Ball2.previewX) + ball.markerOffsets[characterIndex][0];
        Ball2.markerY = MapRenderer.fixedToInt(Ball2.previewY) + ball.markerOffsets[characterIndex][1];

        Ball2.markerFrame = 0;

        currentClub = 7;

        Ball2.moving = false;
        Ball2.active = false;

        Ball2.stage = 1;
        Ball2.power = 0;
        Ball2.speedScale = 10000;
        Ball2.sampleIndex = 0;

        MapRenderer.collectGarbage();
    }

    public void prepareShot(boolean keepAim) {
        Ball3.sceneMode = 0;

        strokeCount++;

        long dx = targetX - Ball3.ballX;
        long dy = targetY - Ball3.ballY;

        Ball3.lastBallX = Ball3.ballX;
        Ball3.lastBallY = Ball3.ballY;

        // With keepAim the previous aim point, wind and club carry over, and only the swing state
        // is reset.
        if (!keepAim) {
            shotDistance = MapRenderer.fixedToInt(MapRenderer.sqrtFixed(
                    MapRenderer.fixedMul(dx, dx) +
                            MapRenderer.fixedMul(dy, dy))) * 12 / 12;

            autoClub = currentClub = selectClub((int) shotDistance);

            aimX = Ball3.ballX + MapRenderer.fixedMul(
                    MapRenderer.fixedDiv(dx, MapRenderer.toFixed(shotDistance * 12L / 12L)),
                    MapRenderer.toFixed(getClubDistance(false) * 12 / 12));

            aimY = Ball3.ballY + MapRenderer.fixedMul(
                    MapRenderer.fixedDiv(dy, MapRenderer.toFixed(shotDistance * 12L / 12L)),
                    MapRenderer.toFixed(getClubDistance(false) * 12 / 12));

            MapRenderer.collectGarbage();

            Random random = new Random();

            Ball3.aimAngle = 0L;

            // Random wind: direction 4 means calm.
            Ball3.windDirection = Math.abs(random.nextInt()) % 9;
            Ball3.windSpeed = Math.abs(random.nextInt()) % (Tour.tournament == 0 ? 4 : 7);
            // Keeps calm consistent: speed 0 forces direction 4, and direction 4 forces speed 0.
            Ball3.windDirection = Ball3.windSpeed == 0 ? 4 : Ball3.windDirection;
            Ball3.windSpeed = Ball3.windDirection == 4 ? 0 : Ball3.windSpeed;

            Ball3.windTimer = 0;
            Ball3.windFrame = 0;

            swingStage = 0;

            Ball3.powerStep = 4;
            Ball3.powerDir = 1;
            Ball3.meterDir = 1;
            shotStarted = false;
        }

        Ball3.sceneMode = 0;
        Ball3.power = 0;
        Ball3.accuracy = 0;
        Ball3.impact = 0;

        // 10000 marks a meter position that has not been set yet.
        Ball3.powerMark = 10000;
        Ball3.accuracyMark = 10000;

        Ball3.meterRunning = false;
        Ball3.shotDone = false;

        applyAimOffset();

        MapRenderer.markDirtyRect(0, 0, screenWidth, screenHeight);

        bufferValid = false;
        scrollPos = screenId;
    }

    public void initHole(boolean keepAim) {
        ball3 = new Ball3();

        MapRenderer.collectGarbage();

        // Stroke count starts at 1 for a new hole. prepareShot and setupNextPutt add one stroke per
        // further shot.
        strokeCount = 1;

        if (!keepAim) {
            currentClub = 0;
            autoClub = 0;

            long dx = targetX - Ball3.ballX;
            long dy = targetY - Ball3.ballY;

            shotDistance = MapRenderer.fixedToInt(
                    MapRenderer.sqrtFixed(
                            MapRenderer.fixedMul(dx, dx) +
                                    MapRenderer.fixedMul(dy, dy))) * 12 / 12;

            // The opening aim uses the chosen character's own club values (clubStats with
            // skillLevels[0]), not clubTable.
            aimX = Ball3.ballX + MapRenderer.fixedMul(
                    MapRenderer.fixedDiv(dx, MapRenderer.toFixed(shotDistance * 12L / 12L)),
                    MapRenderer.toFixed(ball3.clubStats[characterIndex][skillLevels[0]][0] * 12 / 12));

            aimY = Ball3.ballY + MapRenderer.fixedMul(
                    MapRenderer.fixedDiv(dy, MapRenderer.toFixed(shotDistance * 12L / 12L)),
                    MapRenderer.toFixed(ball3.clubStats[characterIndex][skillLevels[0]][0] * 12 / 12));

            MapRenderer.collectGarbage();

            Random random = new Random();

            Ball3.aimAngle = 0L;

            Ball3.windDirection = Math.abs(random.nextInt()) % 9;
            Ball3.windSpeed = Math.abs(random.nextInt()) % (Tour.tournament == 0 ? 4 : 7);
            Ball3.windDirection = Ball3.windSpeed == 0 ? 4 : Ball3.windDirection;
            Ball3.windSpeed = Ball3.windDirection == 4 ? 0 : Ball3.windSpeed;

            Ball3.windTimer = 0;
            Ball3.windFrame = 0;

            // Tee position is kept in whole units, not fixed point.
            shotStartX = MapRenderer.fixedToInt(Ball3.ballX);
            shotStartY = MapRenderer.fixedToInt(Ball3.ballY);

            Ball3.powerStep = 4;
            Ball3.powerDir = 1;
            Ball3.meterDir = 1;
            flagX = 0;

            applyAimOffset();
        }

        Ball3.viewMode = 0;
        Ball3.power = 0;
        Ball3.accuracy = 0;
        Ball3.impact = 0;

        Ball3.powerMark = 10000;

        Ball3.meterRunning = false;
    }

    public void markMeterDirty() {
        if (ball3 != null) {
            // Dirties the 230-pixel menu line, with 2 pixels of padding above and below.
            MapRenderer.markDirtyRect(
                    leftX,
                    bottomY - 2,
                    leftX + 230,
                    bottomY + 10 + 2);
        }
    }

    public void selectPreviousClub() {
        int newClub = currentClub;
        boolean changed = false;

        // Club changes are allowed only in modes 0, 2 and 3. The aim point moves only when the
        // club really changed.
        switch (lieType) {
            case 0:
                newClub--;
                changed = true;
                if (0 > newClub) {
                    newClub = 0;
                    changed = false;
                }
                break;

            case 2:
            case 3:
                newClub--;
                changed = true;
                if (newClub < 0) {
                    newClub = 0;
                    changed = false;
                }
                break;

            default:
                break;
        }

        if (changed) {
            currentClub = newClub;
            updateAimPoint();
        }
    }

    public void selectNextClub() {
        int newClub = currentClub;
        boolean changed = false;

        switch (lieType) {
            case 0:
                newClub++;
                changed = true;
                // Mode 0 stops at club 5, and modes 2 and 3 stop at club 6.
                if (5 < newClub) {
                    newClub = 5;
                    changed = false;
                }
                break;

            case 2:
                newClub++;
                changed = true;
                if (6 < newClub) {
                    newClub = 6;
                    changed = false;
                }
                break;

            case 3:
                newClub++;
                changed = true;
                if (6 < newClub) {
                    newClub = 6;
                    changed = false;
                }
                break;

            default:
                break;
        }

        if (changed) {
            currentClub = newClub;
            updateAimPoint();
        }
    }

    /** Moves the aim point along the current aim line to the selected club's distance. */
    public void updateAimPoint() {
        long dx = aimX - Ball3.ballX;
        long dy = aimY - Ball3.ballY;

        // Length is in whole units and is converted back to fixed point before dividing, so the
        // direction is a unit vector.
        long length = MapRenderer.fixedToInt(
                MapRenderer.sqrtFixed(MapRenderer.fixedMul(dx, dx) +
                        MapRenderer.fixedMul(dy, dy)));

        if (ball3 == null)
            ball3 = new Ball3();

        // Club 0 is the character's own club. Other clubs come from the shared clubTable.
        if (currentClub == 0) {
            aimX = Ball3.ballX + MapRenderer.fixedMul(
                    MapRenderer.fixedDiv(dx, MapRenderer.toFixed(length)),
                    MapRenderer.toFixed(ball3.clubStats[characterIndex][skillLevels[0]][0] * 12 / 12));

            aimY = Ball3.ballY + MapRenderer.fixedMul(
                    MapRenderer.fixedDiv(dy, MapRenderer.toFixed(length)),
                    MapRenderer.toFixed(ball3.clubStats[characterIndex][skillLevels[0]][0] * 12 / 12));
        } else {
            aimX = Ball3.ballX + MapRenderer.fixedMul(
                    MapRenderer.fixedDiv(dx, MapRenderer.toFixed(length)),
                    MapRenderer.toFixed(ball3.clubTable[currentClub][0] * 12 / 12));

            aimY = Ball3.ballY + MapRenderer.fixedMul(
                    MapRenderer.fixedDiv(dy, MapRenderer.toFixed(length)),
                    MapRenderer.toFixed(ball3.clubTable[currentClub][0] * 12 / 12));
        }

        repaintCanvas();
    }

    /** Rotates the aim point around the ball by the pending aim angle. */
    public void applyAimOffset() {
        long cos = MapRenderer.cosFixed((int) Ball3.aimAngle);
        long sin = MapRenderer.sinFixed((int) Ball3.aimAngle);

        long dx = aimX - Ball3.ballX;
        long dy = aimY - Ball3.ballY;

        // Rotates the aim vector about the ball with the same formula as computeScreenPosition.
        aimX = MapRenderer.fixedMul(dy, cos) + MapRenderer.fixedMul(dx, sin) + Ball3.ballX;
        aimY = MapRenderer.fixedMul(dy, sin) - MapRenderer.fixedMul(dx, cos) + Ball3.ballY;

        // updateDirection gets the offset from before the rotation, because dx and dy were read
        // earlier.
        updateDirection(dx, dy, MapRenderer.toFixed(getClubDistance(false)) * 12L / 12L);

        repaintCanvas();
        // Clearing the angle makes each pending aim offset apply only once.
        Ball3.aimAngle = 0L;
    }

    public void markHudIconDirty() {
        if (ball3 != null) {
            // The area covers HUD slot 6, with its bottom edge 10 pixels above the screen bottom.
            int x = ball3.hudPositions[6][0] - 1;

            int y = screenHeight - (pvUiImages[16].getHeight() + 10);

            MapRenderer.markDirtyRect(
                    x,
                    y,
                    x + pvUiImages[16].getWidth(),
                    y + pvUiImages[16].getHeight());
        }
    }

    public void repaintCanvas() {
        MapRenderer.invalidateView();
    }

    /** Distance of the selected club plus the item bonus, never below zero. */
    public static int getClubDistance(boolean inYards) {
        short bonus = 0;

        // Item levels of 6 or more add no bonus.
        if (6 > itemLevels[0])
            bonus = itemBonuses[0][itemLevels[0]];

        short base;
        if (0 == currentClub) {
            // inYards selects the second column of the club entry.
            base = ball3.clubStats[characterIndex][skillLevels[0]][inYards ? 1 : 0];
        } else {
            base = ball3.clubTable[currentClub][inYards ? 1 : 0];
        }

        // A negative bonus larger than the base gives 0, not a negative distance.
        if (0 > base + bonus) {
            return 0;
        }
        return base + bonus;
    }

    public static long pathDistance;
    public static long pathLength;
    public static int pointerMode;

    // Derives the ball's heading from a direction vector and picks one of four facing sectors
    public void updateDirection(long dx, long dy, long mag) {
        Ball3.angle = 0;
        if (0L == dx && 0L > dy) {
            Ball3.angle = 0;
        } else if (0L < dx && 0L > dy) {
            if (dx < -dy) {
                Ball3.angle = MapRenderer.normalizeAngle(MapRenderer.angleFromSine(MapRenderer.fixedDiv(dx, mag)));
            } else {
                Ball3.angle = MapRenderer.normalizeAngle(89 - MapRenderer.angleFromSine(MapRenderer.fixedDiv(-dy, mag)));
            }
        } else if (0L > dx && 0L == dy) {
            Ball3.angle = 270;
        } else if (0L > dx && 0L > dy) {
            if (-dx > -dy) {
                Ball3.angle = MapRenderer.normalizeAngle(270 + MapRenderer.angleFromSine(MapRenderer.fixedDiv(-dy, mag)));
            } else {
                Ball3.angle = MapRenderer.normalizeAngle(359 - MapRenderer.angleFromSine(MapRenderer.fixedDiv(-dx, mag)));
            }
        } else if (0L == dx && 0L < dy) {
            Ball3.angle = 180;
        } else if (0L > dx && 0L < dy) {
            if (-dx < dy) {
                Ball3.angle = MapRenderer.normalizeAngle(180 + MapRenderer.angleFromSine(MapRenderer.fixedDiv(-dx, mag)));
            } else {
                Ball3.angle = MapRenderer.normalizeAngle(269 - MapRenderer.angleFromSine(MapRenderer.fixedDiv(dy, mag)));
            }
        } else if (0L < dx && 0L == dy) {
            Ball3.angle = 90;
        } else if (0L < dx && 0L < dy) {
            if (dx > dy) {
                Ball3.angle = MapRenderer.normalizeAngle(90 + MapRenderer.angleFromSine(MapRenderer.fixedDiv(dy, mag)));
            } else {
                Ball3.angle = MapRenderer.normalizeAngle(179 - MapRenderer.angleFromSine(MapRenderer.fixedDiv(dx, mag)));
            }
        }
        // The sectors are uneven: 1 covers 45..104, 2 covers 105..254, 3 covers 255..314, and 0
        // covers the rest, wrapping through 0. An angle of 200 gives 2.
        if (0 <= Ball3.angle && 45 > Ball3.angle) {
            directionIndex = 0;
        } else if (45 <= Ball3.angle && 105 > Ball3.angle) {
            directionIndex = 1;
        } else if (105 <= Ball3.angle && 255 > Ball3.angle) {
            directionIndex = 2;
        } else if (255 <= Ball3.angle && 315 > Ball3.angle) {
            directionIndex = 3;
        } else {
            directionIndex = 0;
        }
    }

    // Picks a club for the given distance, then limits it by the current lie
    public int selectClub(int distance) {
        int club = 6;
        // The first k from 1 to 7 whose threshold is exceeded overrides the club 0 choice. If none
        // is exceeded, the club stays 0 or 6.
        if (distance > ball3.clubStats[characterIndex][skillLevels[0]][0]) {
            club = 0;
        }
        for (int k = 1; k < 8; k++) {
            if (distance > ball3.clubTable[k][0]) {
                club = k;
                break;
            }
        }
        // 0 caps the club at 5, 1 forces 7, 2 clamps to 1..6, 3 clamps to 2..6, 4 forces 6, and
        // any other value keeps the pick. A pick of 0 with lieType 3 becomes 2.
        switch (lieType) {
            case 0:
                club = club > 5 ? 5 : club;
                break;
            case 1:
                club = 7;
                break;
            case 2:
                {
                    int clamped = club < 1 ? 1 : club;
                    club = clamped > 6 ? 6 : clamped;
                    break;
                }
            case 3:
                {
                    int clamped = club < 2 ? 2 : club;
                    club = clamped > 6 ? 6 : clamped;
                    break;
                }
            case 4:
                club = 6;
                break;
            default:
                break;
        }
        return club;
    }

    // Computes launch speed, direction and flight parameters for a new shot
    public void launchShot() {
        // The three mark slots start at -1 with state 0. Slot 0 is the obstacle mark, and slots 1
        // and 2 are filled for tile types 5 and 4 in updateBall.
        bufferValid = false;
        Ball3.flashFlags = 0;
        Ball3.slotX = new int[3];
        Ball3.slotY = new int[3];
        Ball3.flashTimers = new int[3];
        for (int j = 0; j < 3; j++) {
            Ball3.slotX[j] = -1;
            Ball3.slotY[j] = -1;
            Ball3.flashTimers[j] = 0;
        }
        // ball3 must exist before the table lookups in getLoftAngle and the others below.
        if (ball3 == null) {
            ball3 = new Ball3();
        }
        MapRenderer.collectGarbage();
        Ball3.ballHeight = 0L;
        shotStartX = Ball3.ballX;
        shotStartY = Ball3.ballY;
        int loft = getLoftAngle();
        long doubleSinCos = MapRenderer.fixedMul(MapRenderer.fixedMul(MapRenderer.toFixed(2L), MapRenderer.sinFixed(loft)),
                MapRenderer.cosFixed(loft));
        // A Ball3.aimError outside Ball3.low..Ball3.high (inclusive) halves the distance. A club
        // distance of 200 becomes 100.
        int penalty = Ball3.aimError >= Ball3.low && Ball3.aimError <= Ball3.high ? 0 : 50;
        long clubRange = MapRenderer.toFixed(getClubDistance(false) * 12 / 12 * (100 - penalty) / 100);
        // poweredRange is clubPowers percent of the distance, and range then removes getLieModifier
        // percent. For distance 200, power 80 and modifier 25, poweredRange is 160 and range is 120.
        long poweredRange = MapRenderer.fixedDiv(MapRenderer.fixedMul(MapRenderer.toFixed(ball3.clubPowers[lieType]), clubRange),
                MapRenderer.toFixed(100L));
        long range = poweredRange - MapRenderer.fixedDiv(MapRenderer.fixedMul(poweredRange, MapRenderer.toFixed(getLieModifier())),
                MapRenderer.toFixed(100L));
        // doubleSinCos is 2*sin*cos of the loft. The speed is sqrt(10 * range *
        // Ball3.powerValue/100 / doubleSinCos), the projectile range relation solved for speed. A loft of
        // 0 or 90 makes doubleSinCos zero.
        long launchSpeed = MapRenderer.sqrtFixed(MapRenderer.fixedDiv(MapRenderer.fixedMul(MapRenderer.toFixed(10L),
                MapRenderer.fixedMul(range, MapRenderer.fixedDiv(MapRenderer.toFixed(Ball3.powerValue), MapRenderer.toFixed(100L)))),
                doubleSinCos));
        Ball3.setSpeed(launchSpeed);
        Ball3.startX = Ball3.ballX;
        Ball3.startY = Ball3.ballY;
        // The aim point must differ from the ball, or the length used to normalise it is zero.
        long aimDx = aimX - Ball3.ballX;
        long aimDy = aimY - Ball3.ballY;
        long unitX = MapRenderer.fixedDiv(aimDx,
                MapRenderer.sqrtFixed(MapRenderer.fixedMul(aimDx, aimDx) + MapRenderer.fixedMul(aimDy, aimDy)));
        long unitY = MapRenderer.fixedDiv(aimDy,
                MapRenderer.sqrtFixed(MapRenderer.fixedMul(aimDx, aimDx) + MapRenderer.fixedMul(aimDy, aimDy)));
        // This rotates the aim vector by (90 - offset) degrees: an offset of 90 keeps the aim
        // direction, and 0 gives dirX = -unitY, dirY = unitX.
        Ball3.dirX = MapRenderer.fixedMul(unitX, MapRenderer.sinFixed(getAimOffset()))
                - MapRenderer.fixedMul(unitY, MapRenderer.cosFixed(getAimOffset()));
        Ball3.dirY = MapRenderer.fixedMul(unitY, MapRenderer.sinFixed(getAimOffset()))
                + MapRenderer.fixedMul(unitX, MapRenderer.cosFixed(getAimOffset()));
        if (getAimOffset() == 0) {
            MapRenderer.addScore(2);
        }
        Ball3.angle = MapRenderer.angleFromSine(Ball3.dirY);
        Ball3.angle = Ball3.angle < 0 ? Ball3.angle + 360 : Ball3.angle;
        // Loft is measured from the vertical: cos(loft) gives the vertical part and sin(loft) the
        // horizontal part along dirX/dirY.
        long vertical = MapRenderer.fixedMul(launchSpeed, MapRenderer.cosFixed(loft));
        long horizontalX = MapRenderer.fixedMul(MapRenderer.fixedMul(launchSpeed, MapRenderer.sinFixed(loft)), Ball3.dirX);
        long horizontalY = MapRenderer.fixedMul(MapRenderer.fixedMul(launchSpeed, MapRenderer.sinFixed(loft)), Ball3.dirY);
        Ball3.dispX = horizontalX;
        Ball3.dispZ = vertical;
        Ball3.dispY = horizontalY;
        // State 1 is the only state updateBall advances; it sets 5 when the shot ends.
        Ball3.mode = 1;
        Ball3.groundContact = false;
        Ball3.landed = false;
        Ball3.bumped = false;
        Ball3.arcTicks = 0L;
        int launchAngle = getLaunchAngle();
        // descentDrift is 2*|horizontal|*sin*cos of the getLaunchAngle angle over the club distance.
        // updateBall uses it as the per-tick x drift while the ball descends.
        Ball3.descentDrift = MapRenderer.fixedDiv(MapRenderer.fixedMul(MapRenderer.fixedMul(MapRenderer.fixedMul(MapRenderer.toFixed(2L),
                MapRenderer.sqrtFixed(MapRenderer.fixedMul(horizontalX, horizontalX) + MapRenderer.fixedMul(horizontalY, horizontalY))),
                MapRenderer.sinFixed(launchAngle)), MapRenderer.cosFixed(launchAngle)),
                MapRenderer.toFixed(getClubDistance(false) * 12 / 12));
        bufferValid = false;
    }

    // Returns 0 while the ball is on the map (with a 15 pixel margin), -1 otherwise
    public int checkBounds() {
        // The map is mapWidth*12 by mapHeight*12 pixels, with an inclusive 15 pixel margin. On a
        // map 20 tiles wide, x from -15 to 255 is still inside.
        if (mapWidth * 12 + 15 >= MapRenderer.fixedToInt(Ball3.ballX) && mapHeight * 12 + 15 >= MapRenderer.fixedToInt(Ball3.ballY)
                && -15 <= MapRenderer.fixedToInt(Ball3.ballX) && -15 <= MapRenderer.fixedToInt(Ball3.ballY)) {
            return 0;
        }
        return -1;
    }

    // Removes the obstacle tiles the ball hit and snaps the impact mark to the obstacle's anchor
    public void clearNeighbourTiles() {
        // Bit 1 and slot 0 hold the obstacle mark that launchShot cleared.
        Ball3.flashFlags |= 1;
        Ball3.slotX[0] = MapRenderer.fixedToInt(Ball3.ballX);
        Ball3.slotY[0] = MapRenderer.fixedToInt(Ball3.ballY);
        int col = MapRenderer.fixedToInt(Ball3.ballX) / 12;
        int row = MapRenderer.fixedToInt(Ball3.ballY) / 12;
        bufferValid = false;
        // This read is not bounds-checked, so the ball's tile must lie inside overlayTiles.
        short tile = overlayTiles[row * mapWidth + col];
        // Rows 32 to 38 of tileRanges give [first tile id, count] of one obstacle kind each. The
        // kinds clear different footprints: 33 right+down, 34 left+down, 35 right+up, 36 left+up,
        // 37 the tile below, 38 the tile above. The mark snaps to the footprint's shared corner.
        // For kind 33 at pixel (30, 40), tile (2, 3) is hit and the mark goes to (36, 48).
        if (tile >= tileRanges[32][0] && tile < tileRanges[32][0] + tileRanges[32][1]) {
            int index = row * mapWidth + col;
            if (index > 0 && index < overlayTiles.length) {
                overlayTiles[index] = 0;
            }
            Ball3.slotX[0] = (short) ((short) (Ball3.slotX[0] / 12) * 12);
            Ball3.slotY[0] = (short) ((short) (Ball3.slotY[0] / 12) * 12);
            return;
        }
        if (tile >= tileRanges[33][0] && tile < tileRanges[33][0] + tileRanges[33][1]) {
            int index = row * mapWidth + col;
            if (index > 0 && index < overlayTiles.length) {
                overlayTiles[index] = 0;
            }
            int right = row * mapWidth + (col + 1);
            if (right > 0 && right < overlayTiles.length) {
                overlayTiles[right] = 0;
            }
            int below = (row + 1) * mapWidth + col;
            if (below > 0 && below < overlayTiles.length) {
                overlayTiles[below] = 0;
            }
            int diagonal = (row + 1) * mapWidth + (col + 1);
            if (diagonal > 0 && diagonal < overlayTiles.length) {
                overlayTiles[diagonal] = 0;
            }
            Ball3.slotX[0] = (short) (((short) (Ball3.slotX[0] / 12) + 1) * 12);
            Ball3.slotY[0] = (short) (((short) (Ball3.slotY[0] / 12) + 1) * 12);
            return;
        }
        if (tile >= tileRanges[34][0] && tile < tileRanges[34][0] + tileRanges[34][1]) {
            int index = row * mapWidth + col;
            if (index > 0 && index < overlayTiles.length) {
                overlayTiles[index] = 0;
            }
            int left = row * mapWidth + (col - 1);
            if (left > 0 && left < overlayTiles.length) {
                overlayTiles[left] = 0;
            }
            int below = (row + 1) * mapWidth + col;
            if (below > 0 && below < overlayTiles.length) {
                overlayTiles[below] = 0;
            }
            int diagonal = (row + 1) * mapWidth + (col - 1);
            if (diagonal > 0 && diagonal < overlayTiles.length) {
                overlayTiles[diagonal] = 0;
            }
            Ball3.slotX[0] = (short) ((short) (Ball3.slotX[0] / 12) * 12);
            Ball3.slotY[0] = (short) (((short) (Ball3.slotY[0] / 12) + 1) * 12);
            return;
        }
        if (tile >= tileRanges[35][0] && tile < tileRanges[35][0] + tileRanges[35][1]) {
            int index = row * mapWidth + col;
            if (index > 0 && index < overlayTiles.length) {
                overlayTiles[index] = 0;
            }
            int right = row * mapWidth + (col + 1);
            if (right > 0 && right < overlayTiles.length) {
                overlayTiles[right] = 0;
            }
            int above = (row - 1) * mapWidth + col;
            if (above > 0 && above < overlayTiles.length) {
                overlayTiles[above] = 0;
            }
            int diagonal = (row - 1) * mapWidth + (col + 1);
            if (diagonal > 0 && diagonal < overlayTiles.length) {
                overlayTiles[diagonal] = 0;
            }
            Ball3.slotX[0] = (short) (((short) (Ball3.slotX[0] / 12) + 1) * 12);
            Ball3.slotY[0] = (short) ((short) (Ball3.slotY[0] / 12) * 12);
            return;
        }
        if (tile >= tileRanges[36][0] && tile < tileRanges[36][0] + tileRanges[36][1]) {
            int index = row * mapWidth + col;
            if (index > 0 && index < overlayTiles.length) {
                overlayTiles[index] = 0;
            }
            int left = row * mapWidth + (col - 1);
            if (left > 0 && left < overlayTiles.length) {
                overlayTiles[left] = 0;
            }
            int above = (row - 1) * mapWidth + col;
            if (above > 0 && above < overlayTiles.length) {
                overlayTiles[above] = 0;
            }
            int diagonal = (row - 1) * mapWidth + (col - 1);
            if (diagonal > 0 && diagonal < overlayTiles.length) {
                overlayTiles[diagonal] = 0;
            }
            Ball3.slotX[0] = (short) ((short) (Ball3.slotX[0] / 12) * 12);
            Ball3.slotY[0] = (short) ((short) (Ball3.slotY[0] / 12) * 12);
            return;
        }
        if (tile >= tileRanges[37][0] && tile < tileRanges[37][0] + tileRanges[37][1]) {
            int index = row * mapWidth + col;
            if (index > 0 && index < overlayTiles.length) {
                overlayTiles[index] = 0;
            }
            int below = (row + 1) * mapWidth + col;
            if (below > 0 && below < overlayTiles.length) {
                overlayTiles[below] = 0;
            }
            Ball3.slotX[0] = (short) ((short) (Ball3.slotX[0] / 12) * 12);
            // The mark sits half a tile, 6 pixels, below the hit tile's top edge; kind 38 puts it
            // 6 above.
            Ball3.slotY[0] = (short) ((short) (Ball3.slotY[0] / 12) * 12 + 6);
            return;
        }
        if (tile >= tileRanges[38][0] && tile < tileRanges[38][0] + tileRanges[38][1]) {
            int above = (row - 1) * mapWidth + col;
            if (above > 0 && above < overlayTiles.length) {
                overlayTiles[above] = 0;
            }
            int index = row * mapWidth + col;
            if (index > 0 && index < overlayTiles.length) {
                overlayTiles[index] = 0;
            }
            Ball3.slotX[0] = (short) ((short) (Ball3.slotX[0] / 12) * 12);
            Ball3.slotY[0] = (short) ((short) (Ball3.slotY[0] / 12) * 12 - 6);
            return;
        }
    }

    // Distance from the ball to the target point
    public void updateDistance() {
        int dx = (int) (targetX - Ball3.ballX);
        int dy = (int) (targetY - Ball3.ballY);
        shotDistance = MapRenderer.fixedToInt(MapRenderer.sqrtFixed(MapRenderer.fixedMul(dx, dx) + MapRenderer.fixedMul(dy, dy))) * 12 / 12;
    }

    // Advances the ball by one tick: flight, bounces, wind, hazards and coming to rest
    public void updateBall() {
        if (Ball3.mode == 1) {
            holeInOne = false;
            updateDistance();
            // tileUnderBall holds the tile type under the ball for this tick. Later steps reuse it
            // for result codes 8 and 9.
            tileUnderBall = MapRenderer.getTileType(MapRenderer.fixedToInt(Ball3.ballX), MapRenderer.fixedToInt(Ball3.ballY));
            // After the first ground contact (landed), each tick moves the ball by 1/20 of its
            // velocity instead of 1/10.
            int steps = Ball3.landed ? 20 : 10;
            // Leaving the map ends the shot (state 5). On a tile type above 5 this also costs a
            // stroke and returns the ball to the last recorded position, clamped to non-negative
            // coordinates.
            if (checkBounds() == -1) {
                Ball3.mode = 5;
                if (tileUnderBall > 5) {
                    strokeCount++;
                    tileUnderBall = 8;
                    Ball3.ballX = Ball3.lastBallX;
                    Ball3.ballY = Ball3.lastBallY;
                    Ball3.ballHeight = 0L;
                    if (Ball3.ballY < 0L) {
                        Ball3.ballY = 0L;
                    }
                    if (Ball3.ballX < 0L) {
                        Ball3.ballX = 0L;
                    }
                }
                return;
            }
            // Only tile types below 5 are remembered as return points, so every penalty replays
            // from such a tile.
            if (tileUnderBall < 5) {
                Ball3.lastBallX = Ball3.ballX;
                Ball3.lastBallY = Ball3.ballY;
                Ball3.lastLie = (short) tileUnderBall;
            }
            // groundContact is set at the end of this method when the height in ballHeight drops below
            // zero, so this block runs on every ground contact, not when the ball leaves the map.
            if (Ball3.groundContact) {
                long speed = Ball3.getSpeed();
                lieType = tileUnderBall;
                // A distance of 0 means the ball reached the target and the hole ends. holeInOne is
                // set only on the first stroke of a hole whose parValues entry is 3, 4 or 5.
                // finishShot treats it as ending the hole.
                if (shotDistance == 0L) {
                    Ball3.mode = 5;
                    Ball3.flashFlags = 0;
                    if (parValues[courseHoles[Tour.tournament][Tour.hole]] == 3 && strokeCount == 1
                            || parValues[courseHoles[Tour.tournament][Tour.hole]] == 4 && strokeCount == 1
                            || parValues[courseHoles[Tour.tournament][Tour.hole]] == 5 && strokeCount == 1) {
                        holeInOne = true;
                    }
                    scoreHole();
                    changeScreen(26);
                    MapRenderer.invalidateView();
                    return;
                }
                // Tile types 4 and 5 store their landing mark in slots 2 and 1. The flag bit makes
                // the command queue only on the first contact of the shot.
                if (lieType == 4) {
                    if ((Ball3.flashFlags & 4) == 0) {
                        playSound((short) 12, false);
                    }
                    Ball3.flashFlags |= 4;
                    Ball3.slotX[2] = MapRenderer.fixedToInt(Ball3.ballX);
                    Ball3.slotY[2] = MapRenderer.fixedToInt(Ball3.ballY);
                } else if (lieType == 5) {
                    if ((Ball3.flashFlags & 2) == 0) {
                        playSound((short) 13, false);
                    }
                    Ball3.flashFlags |= 2;
                    Ball3.slotX[1] = MapRenderer.fixedToInt(Ball3.ballX);
                    Ball3.slotY[1] = MapRenderer.fixedToInt(Ball3.ballY);
                } else if (vibrateOn) {
                    int strength = MapRenderer.fixedToInt(speed) * 20;
                    int intensity = strength < 100 ? strength : 100;
                    midlet.display.vibrate(250);
                }
                // The ball stops once its speed is below 1.0 and no mark flag other than bit 8 is
                // set.
                if (Ball3.getSpeed() < MapRenderer.toFixed(1L) && (Ball3.flashFlags == 0 || (Ball3.flashFlags & 8) == 8)) {
                    Ball3.mode = 5;
                    Ball3.flashFlags = 0;
                    tickCount = 0;
                    // Types 8, 9 and 5 cost a stroke. 8 and 9 also put the ball back at the last
                    // recorded position.
                    if (lieType == 8 || lieType == 9 || lieType == 5) {
                        strokeCount++;
                        if (lieType == 8 || lieType == 9) {
                            Ball3.ballX = Ball3.lastBallX;
                            Ball3.ballY = Ball3.lastBallY;
                            Ball3.ballHeight = 0L;
                            if (Ball3.ballY < 0L) {
                                Ball3.ballY = 0L;
                            }
                            if (Ball3.ballX < 0L) {
                                Ball3.ballX = 0L;
                            }
                        }
                    }
                    if (lieType == 6 || lieType == 7) {
                        tileUnderBall = MapRenderer.classifyTile(MapRenderer.fixedToInt(Ball3.ballX), MapRenderer.fixedToInt(Ball3.ballY));
                    }
                    // Within 5 pixels of the target the result is forced to 9 and scored,
                    // overriding the tile type.
                    if (shotDistance < 5L) {
                        tileUnderBall = 9;
                        MapRenderer.addScore(5);
                    }
                    // Case 2 falls through, so command 9 is queued twice for it.
                    switch (tileUnderBall) {
                        case 0:
                        case 3:
                            break;
                        case 2:
                            playSound((short) 9, false);
                            // falls through
                        case 1:
                            playSound((short) 9, false);
                            break;
                        case 9:
                            if (shotDistance < 5L) {
                                playSound((short) 8, false);
                            }
                            break;
                        default:
                            playSound((short) 10, false);
                            break;
                    }
                    return;
                }
                // Spin and roll factors act as percentages: speed*factor*10000/1000000 equals
                // speed*factor/100. A factor of 60 keeps 60% of the speed. The check keeps
                // lieType inside spinFactors; 9 skips the spin step.
                if (lieType < 9) {
                    speed = speed * (ball3.spinFactors[lieType] * 10000) / 1000000L;
                }
                groundSpeed = getRollFactor() * 10000 * speed;
                Ball3.setSpeed(groundSpeed / 1000000L);
                Ball3.groundContact = false;
                Ball3.arcTicks = 0L;
            }
            liftSpeed = Ball3.getSpeed() * MapRenderer.cosFixed(getLoftAngle()) / 10000L;
            // The integer division runs before scaling, so the drop grows in whole steps. With
            // steps 10 and arcTicks 5 it is 10*5/10 = 5, giving 50000. With steps 20 it rises
            // only every other tick.
            gravityDrop = 10L * Ball3.arcTicks / steps * 10000L;
            velocityZ = (int) (liftSpeed - gravityDrop);
            groundSpeed = Ball3.getSpeed() * MapRenderer.sinFixed(getLoftAngle()) / 10000L;
            // Horizontal velocity is scaled to 94% each tick, and the trig results are taken in
            // 1/10000 units.
            velocityX = (int) (groundSpeed * Ball3.dirX / 10000L * 9400L / 10000L);
            velocityY = (int) (groundSpeed * Ball3.dirY / 10000L * 9400L / 10000L);
            if (velocityZ < 0) {
                groundSpeed = Ball3.descentDrift * (Ball3.arcTicks * 10000L) / 10000L * 5L;
                velocityX = (int) (velocityX - groundSpeed);
            }
            // Wind: strength and one of nine directions (4 is calm)
            long windStrength = MapRenderer.toFixed(Ball3.windSpeed * 12 * 12 / 12);
            long windDivisor = MapRenderer.toFixed(5L);
            long windX;
            long windY;
            switch (Ball3.windDirection) {
                case 0:
                    windX = MapRenderer.fixedDiv(-windStrength, windDivisor);
                    windY = MapRenderer.fixedDiv(-windStrength, windDivisor);
                    break;
                case 1:
                    windX = MapRenderer.toFixed(0L);
                    windY = MapRenderer.fixedDiv(-windStrength, windDivisor);
                    break;
                case 2:
                    windX = MapRenderer.fixedDiv(windStrength, windDivisor);
                    windY = MapRenderer.fixedDiv(-windStrength, windDivisor);
                    break;
                case 3:
                    windX = MapRenderer.fixedDiv(-windStrength, windDivisor);
                    windY = MapRenderer.toFixed(0L);
                    break;
                case 4:
                    windX = MapRenderer.toFixed(0L);
                    windY = MapRenderer.toFixed(0L);
                    break;
                case 5:
                    windX = MapRenderer.fixedDiv(windStrength, windDivisor);
                    windY = MapRenderer.toFixed(0L);
                    break;
                case 6:
                    windX = MapRenderer.fixedDiv(-windStrength, windDivisor);
                    windY = MapRenderer.fixedDiv(windStrength, windDivisor);
                    break;
                case 7:
                    windX = MapRenderer.toFixed(0L);
                    windY = MapRenderer.fixedDiv(windStrength, windDivisor);
                    break;
                case 8:
                    windX = MapRenderer.fixedDiv(windStrength, windDivisor);
                    windY = MapRenderer.fixedDiv(windStrength, windDivisor);
                    break;
                default:
                    windX = MapRenderer.toFixed(0L);
                    windY = MapRenderer.toFixed(0L);
                    break;
            }
            // Wind applies only while dispZ is not positive and the ball has not touched the
            // ground.
            if (0L < Ball3.dispZ || Ball3.landed) {
                windX = MapRenderer.toFixed(0L);
                windY = MapRenderer.toFixed(0L);
            }
            velocityX = (int) (velocityX + windX);
            velocityY = (int) (velocityY + windY);
            Ball3.setVelocity(velocityX, velocityZ, velocityY);
            // Obstacle tiles deflect the ball by 45 degrees and halve its speed
            if (6 == tileUnderBall) {
                // bumped limits a shot to one deflection. Only a ball below height 5 (type 6) or
                // 10 (type 7) hits the obstacle. The rotation angle's sign follows the sign of
                // velocityX, and the speed is halved.
                if (!Ball3.bumped && MapRenderer.toFixed(5L) > Ball3.ballHeight) {
                    Ball3.bumped = true;
                    clearNeighbourTiles();
                    int deflectAngle = MapRenderer.toFixed(0L) > velocityX ? 45 : -45;
                    long oldVelX = Ball3.dirX;
                    Ball3.dirX = MapRenderer.fixedMul(Ball3.dirX, MapRenderer.sinFixed(deflectAngle))
                            - MapRenderer.fixedMul(Ball3.dirY, MapRenderer.cosFixed(deflectAngle));
                    Ball3.dirY = MapRenderer.fixedMul(oldVelX, MapRenderer.cosFixed(deflectAngle))
                            + MapRenderer.fixedMul(Ball3.dirY, MapRenderer.sinFixed(deflectAngle));
                    Ball3.setSpeed(MapRenderer.fixedDiv(Ball3.getSpeed(), MapRenderer.toFixed(2L)));
                    playSound((short) 14, false);
                }
            } else if (7 == tileUnderBall && !Ball3.bumped && MapRenderer.toFixed(10L) > Ball3.ballHeight) {
                Ball3.bumped = true;
                clearNeighbourTiles();
                int deflectAngle = MapRenderer.toFixed(0L) > velocityX ? 45 : -45;
                long oldVelX = Ball3.dirX;
                Ball3.dirX = MapRenderer.fixedMul(Ball3.dirX, MapRenderer.sinFixed(deflectAngle))
                        - MapRenderer.fixedMul(Ball3.dirY, MapRenderer.cosFixed(deflectAngle));
                Ball3.dirY = MapRenderer.fixedMul(oldVelX, MapRenderer.cosFixed(deflectAngle))
                        + MapRenderer.fixedMul(Ball3.dirY, MapRenderer.sinFixed(deflectAngle));
                Ball3.setSpeed(MapRenderer.fixedDiv(Ball3.getSpeed(), MapRenderer.toFixed(2L)));
                playSound((short) 14, false);
            }
            // Position advances by velocity divided by steps only while the height is not
            // negative. A negative height clamps it to 0 and flags the contact, which the next
            // tick handles in the block above.
            if (Ball3.ballHeight >= 0L) {
                Ball3.ballX += MapRenderer.fixedDiv(velocityX, MapRenderer.toFixed(steps));
                Ball3.ballHeight += MapRenderer.fixedDiv(velocityZ, MapRenderer.toFixed(steps));
                Ball3.ballY += MapRenderer.fixedDiv(velocityY, MapRenderer.toFixed(steps));
            } else {
                Ball3.groundContact = true;
                Ball3.landed = true;
                Ball3.ballHeight = 0L;
            }
        }
        // This counts every call, even when the ball is not in flight. launchShot and each ground
        // contact reset it to 0. It drives gravityDrop and the descent drift.
        Ball3.arcTicks += 1L;
    }

    // Maps the ball's height to a level from 0 (ground) to 12
    public static int getHeightLevel() {
        // Heights fall into two-unit bands: a ballHeight of 15.0 lies in (14, 16] and gives 9. At or
        // below the raw value 5000 the result is 0.
        int level = 12;
        if (MapRenderer.toFixed(20L) < Ball3.ballHeight) {
            level = 12;
        } else if (MapRenderer.toFixed(20L) >= Ball3.ballHeight && MapRenderer.toFixed(18L) < Ball3.ballHeight) {
            level = 11;
        } else if (MapRenderer.toFixed(18L) >= Ball3.ballHeight && MapRenderer.toFixed(16L) < Ball3.ballHeight) {
            level = 10;
        } else if (MapRenderer.toFixed(16L) >= Ball3.ballHeight && MapRenderer.toFixed(14L) < Ball3.ballHeight) {
            level = 9;
        } else if (MapRenderer.toFixed(14L) >= Ball3.ballHeight && MapRenderer.toFixed(12L) < Ball3.ballHeight) {
            level = 8;
        } else if (MapRenderer.toFixed(12L) >= Ball3.ballHeight && MapRenderer.toFixed(10L) < Ball3.ballHeight) {
            level = 7;
        } else if (MapRenderer.toFixed(10L) >= Ball3.ballHeight && MapRenderer.toFixed(8L) < Ball3.ballHeight) {
            level = 6;
        } else if (MapRenderer.toFixed(8L) >= Ball3.ballHeight && MapRenderer.toFixed(6L) < Ball3.ballHeight) {
            level = 5;
        } else if (MapRenderer.toFixed(6L) >= Ball3.ballHeight && MapRenderer.toFixed(4L) < Ball3.ballHeight) {
            level = 4;
        } else if (MapRenderer.toFixed(4L) >= Ball3.ballHeight && MapRenderer.toFixed(2L) < Ball3.ballHeight) {
            level = 3;
        } else if (MapRenderer.toFixed(2L) >= Ball3.ballHeight && MapRenderer.toFixed(1L) < Ball3.ballHeight) {
            level = 2;
        } else if (MapRenderer.toFixed(1L) >= Ball3.ballHeight && 5000L < Ball3.ballHeight) {
            level = 1;
        } else if (5000L >= Ball3.ballHeight) {
            level = 0;
        }
        return level;
    }

    // Called once the ball rests: records the longest shot and moves on to the next screen
    public void finishShot() {
        // While a hint is shown during aiming, this only redraws and the shot is not finalised.
        if (popupPoints != 0 && pointsPopup) {
            MapRenderer.invalidateView();
            return;
        }
        Ball3.ballX = Ball3.lastBallX;
        Ball3.ballY = Ball3.lastBallY;
        // The ball has just been put back at its last recorded spot, so the longest shot counts
        // only up to a tile type below 5. It is stored narrowed to short.
        long shotLength = MapRenderer.fixedToInt(distance(Ball3.startX, Ball3.startY, Ball3.ballX, Ball3.ballY)) * 12 / 12;
        longestShot = (short) (longestShot < shotLength ? shotLength : longestShot);
        lieType = Ball3.lastLie;
        if (holeInOne) {
            scoreHole();
            changeScreen(26);
            tickCount = 0;
        } else if (strokeCount - parValues[courseHoles[Tour.tournament][Tour.hole]] >= 3) {
            scoreHole();
            changeScreen(26);
            tickCount = 0;
        } else if (lieType == 1) {
            playSound((short) 3, false);
            Ball2.holeDistance = -1;
            Ball2.recordTrail = false;
            changeScreen(25);
            setupNextPutt(false);
            // At four or more over, the menu is not reopened.
            if (strokeCount - parValues[courseHoles[Tour.tournament][Tour.hole]] >= 4) {
                fullRedraw = true;
                MapRenderer.invalidateView();
                return;
            }
            Ball2.recordTrail = true;
            setupPuttRoll();
            // The guide (advanceBall, phase 5) runs over the set-up trail; 6 would replay a path
            // that does not exist yet.
            Ball2.mapMode = 5;
            fullRedraw = true;
        } else {
            prepareShot(false);
            changeScreen(23);
        }
    }

    // Moves the camera along the preview path, one waypoint at a time
    public void advanceCamera() {
        // Ball3.pathIndex starts at -1 to force loading the first waypoint. Each load reads the
        // entry after Ball3.pathIndex, so the path needs a following entry or the -1 end marker.
        if (Ball3.pathIndex >= pathXs.length) {
            bufferValid = false;
            MapRenderer.collectGarbage();
            initHole(false);
            changeScreen(22);
        } else {
            long dx = pathTargetX - Ball3.nextX;
            long dy = pathTargetY - Ball3.nextY;
            if (MapRenderer.sqrtFixed(MapRenderer.fixedMul(dx, dx) + MapRenderer.fixedMul(dy, dy)) <= MapRenderer.toFixed(10L)
                    || Ball3.pathIndex == -1) {
                Ball3.pathIndex++;
                Ball3.nextX = MapRenderer.toFixed(pathXs[Ball3.pathIndex + 1]);
                Ball3.nextY = MapRenderer.toFixed(pathYs[Ball3.pathIndex + 1]);
                pathTargetX = MapRenderer.toFixed(pathXs[Ball3.pathIndex]);
                pathTargetY = MapRenderer.toFixed(pathYs[Ball3.pathIndex]);
                // The camera centres on the path point and is then clamped. On a 240x320 screen,
                // scrollX is the point's x minus 120.
                scrollX = pathTargetX - MapRenderer.toFixed(screenWidth >> 1);
                scrollY = pathTargetY - MapRenderer.toFixed(screenHeight >> 1);
                MapRenderer.clampCamera();
                MapRenderer.updateDirection();
            }
            // A waypoint of -1 ends the path
            if (MapRenderer.fixedToInt(Ball3.nextX) == -1 || MapRenderer.fixedToInt(Ball3.nextY) == -1) {
                MapRenderer.collectGarbage();
                bufferValid = false;
                MapRenderer.collectGarbage();
                initHole(false);
                changeScreen(22);
                return;
            }
            pathTargetX += Ball3.stepX;
            pathTargetY += Ball3.stepY;
            scrollX = pathTargetX - MapRenderer.toFixed(screenWidth >> 1);
            scrollY = pathTargetY - MapRenderer.toFixed(screenHeight >> 1);
            MapRenderer.clampCamera();
        }
    }

    public int getLieModifier() {
        short bonus = 0;
        // The bonus applies only while itemLevels[2] is below 6, and the sum is floored at 0.
        // A table value of -10 with bonus 4 returns 0.
        if (6 > itemLevels[2]) {
            bonus = itemBonuses[2][itemLevels[2]];
        }
        short modifier = ball3.lieModifiers[ball3.skillRows[characterIndex][skillLevels[2]]][Ball3.impactCell];
        if (0 > modifier + bonus) {
            return 0;
        }
        return modifier + bonus;
    }

    public int getLoftAngle() {
        return ball3.loftTable[ball3.skillRows[characterIndex][skillLevels[2]]][Ball3.impactCell];
    }

    /**
     * The same skillRows row selects all these tables. This one is indexed by impactColumn, the others
     * by impactCell.
     */
    public int getLaunchAngle() {
        return ball3.launchTable[ball3.skillRows[characterIndex][skillLevels[2]]][Ball3.impactColumn];
    }

    public int getRollFactor() {
        return ball3.rollTable[ball3.skillRows[characterIndex][skillLevels[2]]][Ball3.impactCell];
    }

    static long elapsedTicks;
    public static int pendingState;

    public void playSound(short command, boolean loop) {
        currentSound = command;
        soundLoops = loop;
        // SoundVolume starts only when musicOn is set, but stopSound always
        // stops it.
        if (musicOn) {
            SoundVolume.start(command, loop);
        }
    }

    public void stopSound() {
        // -1 marks no pending command.
        currentSound = -1;
        soundLoops = false;
        SoundVolume.stop();
    }

    public static int getSoundState() {
        return SoundVolume.getState();
    }

    public void setSoundState(int state) {
        SoundVolume.setState(state);
    }

    public void pause(long millis) {
        // Yields first so other threads run even when millis is 0. An interrupt simply ends the
        // pause early.
        try {
            Thread.yield();
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    public void setMarginsForMode(int mode) {
        int marginX = 0;
        int marginY = 0;
        switch (mode) {
            case 0:
            case 1:
            case 2:
                marginX = 2;
                marginY = 24;
                break;
            case 3:
                marginX = 2;
                marginY = 18;
                break;
            case 4:
                marginX = 2;
                marginY = 14;
                break;
        }
        // Modes 0-2 give a perfect window of ±1 and an aim window of ±12, mode 3 gives ±1 and ±9,
        // and mode 4 gives ±1 and ±7. Any other mode sets all four bounds to 0.
        Ball3.minPerfect = -(marginX / 2);
        Ball3.maxPerfect = marginX / 2;
        Ball3.low = -(marginY / 2);
        Ball3.high = marginY / 2;
    }

    public void updatePowerMeter() {
        if (Ball3.meterRunning) {
            if (Ball3.accuracyPhase) {
                // This reads the value before the step below, so it captures the reading from the
                // previous frame.
                Ball3.accuracyValue = Ball3.meterValue;
                // Map the 0..100 meter onto -24..206 in fixed point
                Ball3.aimError = MapRenderer.fixedToInt(MapRenderer.fixedDiv(MapRenderer.fixedMul(MapRenderer.toFixed(Ball3.accuracyValue), MapRenderer.toFixed(230L)), MapRenderer.toFixed(100L))) - 24;
                if (Ball3.aimError >= Ball3.minPerfect && Ball3.aimError <= Ball3.maxPerfect) {
                    Ball3.aimError = 0;
                } else if (Ball3.aimError < Ball3.minPerfect) {
                    Ball3.aimError -= Ball3.minPerfect;
                } else if (Ball3.aimError > Ball3.maxPerfect) {
                    Ball3.aimError -= Ball3.maxPerfect;
                }
                // An error of exactly one step is snapped to zero half of the time.
                if (Ball3.aimError != 0) {
                    if (Ball3.aimError == 1) {
                        Ball3.aimError -= Math.abs(random.nextInt()) % 2;
                    } else if (Ball3.aimError == -1) {
                        Ball3.aimError += Math.abs(random.nextInt()) % 2;
                    }
                }
            } else {
                Ball3.powerValue = Ball3.meterValue;
            }
            // meterRaw holds the meter in hundredths; meterValue is meterRaw / 100, and the top
            // bounce pins meterRaw to 10000 so it lines up with 100.
            Ball3.meterRaw += Ball3.meterSpeed;
            Ball3.meterValue = Ball3.meterRaw / 100;
            if (Ball3.meterValue >= 100) {
                Ball3.meterValue = 100;
                Ball3.meterRaw = 10000;
                Ball3.meterSpeed = -Ball3.meterSpeed;
            } else if (Ball3.meterValue < 0) {
                Ball3.meterValue = 0;
                Ball3.meterRaw = 0;
                Ball3.meterSpeed = -Ball3.meterSpeed;
                Ball3.accuracyValue = 10000;
                Ball3.meterRunning = false;
                Ball3.powerValue = 0;
                Ball3.aimError = 10000;
                if (Ball3.accuracyPhase) {
                    MapRenderer.addScore(-1);
                    // The meter is idle again, waiting to be started.
                    Ball3.accuracyPhase = false;
                }
            }
        }
        markMeterDirty();
    }

    public void updateProgressBar() {
        if (Ball2.active) {
            // Bounces between 0 and 150. Going below zero ends the bar and resets step to 3 for
            // the next run.
            Ball2.level += Ball2.step;
            if (Ball2.level >= 150) {
                Ball2.level = 150;
                Ball2.step = -Ball2.step;
            } else if (Ball2.level < 0) {
                Ball2.level = 0;
                Ball2.step = 3;
                Ball2.active = false;
                Ball2.mapMode = 0;
                MapRenderer.invalidateView();
            }
            Ball2.shownLevel = Ball2.level;
        }
        markMeterDirty();
    }

    public void updateSwingState() {
        int maxStep = 4;
        // Set on every tick, so the path stages below are the same on odd and even ticks.
        if (characterIndex == 3) {
            maxStep = 6;
        }
        // The stage advances only on even ticks. With a perfect shot it pauses at stage 2 for
        // three even ticks, which is six frames.
        if (tickCount % 2 == 0) {
            if (Ball3.aimError == 0 && swingStage == 2 && Ball3.holdCount < 3) {
                Ball3.holdCount++;
            } else {
                Ball3.holdCount = 0;
                swingStage++;
                if (swingStage > maxStep) {
                    swingStage = (short) maxStep;
                }
                if (swingStage == 1) {
                    menuStep = 100;
                } else {
                    menuStep = 0;
                }
            }
            // This fires once, when the stage reaches 3. The command is 15 for a perfect shot, 17
            // for an error inside the aim window and 16 otherwise.
            if (swingStage == 3) {
                if (Ball3.aimError == 0) {
                    playSound((short) 15, false);
                } else if (Ball3.aimError >= Ball3.low && Ball3.aimError <= Ball3.high) {
                    playSound((short) 17, false);
                } else {
                    playSound((short) 16, false);
                }
            }
        }
        // Resets when the ball leaves the screen, when the next path entry would run past the path
        // end, or when strokeCount exceeds one. The pathIndex + 1 test keeps the path reads below
        // inside the array.
        if (Ball3.shotX < 0 || Ball3.shotY < 0 || Ball3.shotX > screenWidth || Ball3.shotY > screenHeight ||
                Ball3.pathIndex + 1 >= ball3.path.length || strokeCount > 1) {
            Ball3.pathIndex = 0;
            launchShot();
            MapRenderer.resetState();
            changeScreen(10);
            tickCount = 0;
            MapRenderer.invalidateView();
        } else {
            MapRenderer.invalidateView();
        }
        // From the last two stages the ball moves along the path. Each frame shotX shifts by the
        // spin scaled by the cosine of twice aimError, and the spin drops by one. shiftY is zero, so
        // the sine term adds nothing.
        if (swingStage >= maxStep - 1) {
            int error = Ball3.aimError;
            long cos = MapRenderer.cosFixed(error * 2);
            long sin = MapRenderer.sinFixed(error * 2);
            long shiftY = MapRenderer.toFixed(0L);
            long shift = -MapRenderer.toFixed(Ball3.spin--);
            Ball3.shotX -= MapRenderer.fixedToInt(MapRenderer.fixedMul(shift, cos) + MapRenderer.fixedMul(shiftY, sin));
            Ball3.shotY = ball3.path[Ball3.pathIndex][1];
            Ball3.shotHeight = ball3.path[Ball3.pathIndex][2];
            Ball3.pathIndex++;
        } else {
            // Before that stage the ball stays on the tee at x = 85 plus the per-characterIndex
            // offset.
            Ball3.pathIndex = 0;
            Ball3.shotX = 85 + ball3.teeOffsets[characterIndex][0];
            Ball3.shotY = ball3.path[Ball3.pathIndex][1];
        }
    }

    public void updateBlinkState() {
        // Only the lowest of bits 1, 2 and 4 is timed on each call. Bits 1 and 4 last 3 calls and
        // bit 2 lasts 7. When a bit expires it is cleared and bit 8 is set. Nothing here clears
        // bit 8.
        if (Ball3.flashFlags > 0) {
            if ((Ball3.flashFlags & 1) == 1) {
                Ball3.flashTimers[0]++;
                if (Ball3.flashTimers[0] >= 3) {
                    Ball3.flashFlags ^= 1;
                    Ball3.flashTimers[0] = 0;
                    Ball3.flashFlags |= 8;
                }
            } else if ((Ball3.flashFlags & 2) == 2) {
                Ball3.flashTimers[1]++;
                if (Ball3.flashTimers[1] >= 7) {
                    Ball3.flashFlags ^= 2;
                    Ball3.flashTimers[1] = 0;
                    Ball3.flashFlags |= 8;
                }
            } else if ((Ball3.flashFlags & 4) == 4) {
                Ball3.flashTimers[2]++;
                if (Ball3.flashTimers[2] >= 3) {
                    Ball3.flashFlags ^= 4;
                    Ball3.flashTimers[2] = 0;
                    Ball3.flashFlags |= 8;
                }
            }
        }
    }

    private void toggleBlink() {
        // Flips between 0 and 1 every third tick.
        if (tickCount % 3 == 0) {
            blinkPhase = (short) (1 - blinkPhase);
        }
        MapRenderer.invalidateView();
    }

    private void resetFlags() {
        pauseRequested = false;
        resumeFlag = false;
        hidePending = false;
    }

    public int getAimOffset() {
        short bonus = 0;
        // The level bonus applies only while itemLevels[1] is below 6.
        if (6 > itemLevels[1]) {
            bonus = itemBonuses[1][itemLevels[1]];
        }
        int clamped = getClampedAimError();
        if (0 == clamped) {
            return clamped;
        }
        // A negative offset is pulled toward zero by the bonus and capped at 0, and a positive one
        // mirrors this with a floor of 0. For example, with step 3, power 4, table entry 5 and
        // bonus 2, the offset is 12 - 5 - 2 = 5.
        if (0 > clamped) {
            // The table is indexed by |clamped| - 1, so rows of aimTable need at least |clamped|
            // entries.
            int v = -(ball3.aimStep[characterIndex] * -clamped - ball3.aimTable[skillLevels[1]][-(clamped + 1)]);
            return (0 < v + bonus) ? 0 : v + bonus;
        } else {
            int v = ball3.aimStep[characterIndex] * clamped - ball3.aimTable[skillLevels[1]][clamped - 1];
            return (0 > v - bonus) ? 0 : v - bonus;
        }
    }

    /**
     * Inputs and result are fixed-point values in MapRenderer's format.
     */
    public static long distance(long x1, long y1, long x2, long y2) {
        long dx = x2 - x1;
        long dy = y2 - y1;
        return MapRenderer.sqrtFixed(MapRenderer.fixedMul(dx, dx) + MapRenderer.fixedMul(dy, dy));
    }

    public int getClampedAimError() {
        int v = Ball3.aimError;
        // First the aim error is clamped to the aim window. It is then kept within
        // ±aimTable[0].length, and a value beyond that becomes ±(length - 1), so index |v| - 1
        // stays in range.
        v = v < Ball3.low ? Ball3.low : v;
        v = v > Ball3.high ? Ball3.high : v;
        if (v < -ball3.aimTable[0].length) {
            v = -(ball3.aimTable[0].length - 1);
        } else if (v > ball3.aimTable[0].length) {
            v = ball3.aimTable[0].length - 1;
        }
        return v;
    }

    public static void drawTheme(short theme) {
        if (themeImages == null) {
            themeImages = ImageLoader.loadImages(new StringBuffer().append("/00_pvt_theme0").append(theme).toString());
        }
        // Unknown themes get a magenta background and no decoration set.
        int bg;
        switch (theme) {
            case 0:
                bg = ImageLoader.rgb(32, 186, 51);
                break;
            case 1:
                bg = ImageLoader.rgb(32, 186, 85);
                break;
            case 2:
                bg = ImageLoader.rgb(103, 187, 66);
                break;
            case 3:
                bg = ImageLoader.rgb(57, 173, 106);
                break;
            default:
                bg = ImageLoader.rgb(255, 0, 255);
                break;
        }
        Graphics graphics = backBuffers[0].getGraphics();
        MapRenderer.fillBackground(graphics, bg);
        ImageLoader.drawImage(graphics, backgroundImages[0], 30, 110);
        ImageLoader.drawImage(graphics, backgroundImages[1], 120, 110);
        ImageLoader.drawImage(graphics, backgroundImages[2], 0, 185);
        ImageLoader.drawImage(graphics, backgroundImages[3], 81, 185);
        ImageLoader.drawImage(graphics, backgroundImages[4], 150, 185);
        // One extra tile covers any remainder. For example, a width of 240 with 50-pixel tiles
        // draws 5 tiles spanning 250.
        short repeats = (short) (screenWidth / backgroundImages[5].getWidth() + 1);
        for (int i = 0; i < repeats; i++) {
            ImageLoader.drawImage(graphics, backgroundImages[5], 0 + backgroundImages[5].getWidth() * i, 200);
        }
        switch (theme) {
            case 0:
                drawTheme0Scenery(graphics);
                break;
            case 1:
                drawTheme1Scenery(graphics);
                break;
            case 2:
                drawTheme2Scenery(graphics);
                break;
            case 3:
                drawTheme3Scenery(graphics);
                break;
        }
    }

    public static void drawTheme0Scenery(Graphics graphics) {
        ImageLoader.drawImageFrame(graphics, themeImages, 0, 0, 0);
        ImageLoader.drawImageFrame(graphics, themeImages, 14, 96, 2);
        ImageLoader.drawImageFrame(graphics, themeImages, 160, 93, 2);
        ImageLoader.drawImageFrame(graphics, themeImages, 185, 95, 2);
        ImageLoader.drawImageFrame(graphics, themeImages, 200, 99, 2);
        ImageLoader.drawImageFrame(graphics, themeImages, 6, 124, 5);
        ImageLoader.drawImageFrame(graphics, themeImages, 163, 148, 4);
        ImageLoader.drawImageFrame(graphics, themeImages, -24, 104, 1);
        ImageLoader.drawImageFrame(graphics, themeImages, 0, 122, 1);
        ImageLoader.drawImageFrame(graphics, themeImages, -20, 134, 1);
        ImageLoader.drawImageFrame(graphics, themeImages, 203, 108, 1);
        ImageLoader.drawImageFrame(graphics, themeImages, 20, 166, 6);
        ImageLoader.drawImageFrame(graphics, themeImages, 184, 136, 3);
    }

    public static void drawTheme1Scenery(Graphics graphics) {
        ImageLoader.drawImageFrame(graphics, themeImages, 0, 0, 0);
        ImageLoader.drawImageFrame(graphics, themeImages, 176, 120, 4);
        ImageLoader.drawImageFrame(graphics, themeImages, 201, 123, 3);
        ImageLoader.drawImageFrame(graphics, themeImages, 180, 143, 5);
        ImageLoader.drawImageFrame(graphics, themeImages, 0, 125, 6);
        ImageLoader.drawImageFrame(graphics, themeImages, 16, 131, 2);
        ImageLoader.drawImageFrame(graphics, themeImages, -11, 145, 1);
        ImageLoader.drawImageFrame(graphics, themeImages, 198, 138, 1);
    }

    public static void drawTheme2Scenery(Graphics graphics) {
        ImageLoader.drawImageFrame(graphics, themeImages, 0, 0, 0);
        ImageLoader.drawImageFrame(graphics, themeImages, 0, 105, 1);
        ImageLoader.drawImageFrame(graphics, themeImages, 0, 131, 2);
        ImageLoader.drawImageFrame(graphics, themeImages, 187, 130, 3);
        ImageLoader.drawImageFrame(graphics, themeImages, -8, 120, 7);
        ImageLoader.drawImageFrame(graphics, themeImages, 158, 94, 7);
        ImageLoader.drawImageFrame(graphics, themeImages, 19, 94, 6);
        ImageLoader.drawImageFrame(graphics, themeImages, 3, 142, 4);
        ImageLoader.drawImageFrame(graphics, themeImages, 207, 125, 4);
        ImageLoader.drawImageFrame(graphics, themeImages, 182, 137, 4);
        ImageLoader.drawImageFrame(graphics, themeImages, 33, 136, 5);
        ImageLoader.drawImageFrame(graphics, themeImages, 161, 143, 5);
        ImageLoader.drawImageFrame(graphics, themeImages, 43, 135, 8);
        ImageLoader.drawImageFrame(graphics, themeImages, 195, 135, 8);
    }

    public static void drawTheme3Scenery(Graphics graphics) {
        ImageLoader.drawImageFrame(graphics, themeImages, 0, 0, 0);
        ImageLoader.drawImageFrame(graphics, themeImages, 0, 150, 5);
        ImageLoader.drawImageFrame(graphics, themeImages, -1, 108, 6);
        ImageLoader.drawImageFrame(graphics, themeImages, 19, 112, 6);
        ImageLoader.drawImageFrame(graphics, themeImages, 14, 124, 6);
        ImageLoader.drawImageFrame(graphics, themeImages, 195, 102, 6);
        ImageLoader.drawImageFrame(graphics, themeImages, 222, 117, 6);
        ImageLoader.drawImageFrame(graphics, themeImages, 30, 150, 3);
        ImageLoader.drawImageFrame(graphics, themeImages, 160, 145, 4);
        ImageLoader.drawImageFrame(graphics, themeImages, 170, 155, 2);
        ImageLoader.drawImageFrame(graphics, themeImages, 25, 157, 2);
        ImageLoader.drawImageFrame(graphics, themeImages, -6, 143, 1);
        ImageLoader.drawImageFrame(graphics, themeImages, 188, 130, 1);
        ImageLoader.drawImageFrame(graphics, themeImages, 209, 143, 1);
    }

    public static void drawNumber(Graphics graphics, int x, int y, int style, int value) {
        // Each row is {glyph width, glyph height} for one digit style. The source y of a style is
        // the sum of the heights of the styles before it.
        int[][] glyphSizes = {{10, 9}, {7, 9}, {10, 10}, {7, 9}};
        int column = 0;
        int remaining = value;
        int sourceY = 0;
        if (numberFont == null) {
            numberFont = ImageLoader.loadImage("/03_pv_num");
        }
        for (int k = 0; k < style; k++) {
            sourceY += glyphSizes[k][1];
        }
        int place;
        // Finds the smallest power of ten above the value. For 407, place is 1000 and divisor
        // starts at 100, giving digits 4, 0 and 7.
        for (place = 1; place <= remaining; place *= 10) {
        }
        int divisor = place / 10;
        while (divisor > 0) {
            int digit = remaining / divisor;
            // Digits step by width - 1, so neighbouring glyphs overlap by one pixel.
            ImageLoader.drawRegion(graphics, numberFont, x + column * (glyphSizes[style][0] - 1), y, glyphSizes[style][0], glyphSizes[style][1],
                    glyphSizes[style][0] * digit, sourceY);
            remaining %= divisor;
            divisor /= 10;
            column++;
        }
        // For zero the loop above draws nothing, so the zero glyph is drawn here. A negative value
        // draws nothing at all.
        if (value == 0) {
            ImageLoader.drawRegion(graphics, numberFont, x, y, glyphSizes[style][0], glyphSizes[style][1],
                    glyphSizes[style][0] * value, sourceY);
        }
    }

    public static void drawRegisterScreen(Graphics graphics) {
        ScreenPainter.drawRegisterBackground(graphics);
        ScreenPainter.drawFooterButtons(graphics, 71, 65);
        int pad = 10;
        int topY = 10;
        int centerX = screenWidth >> 1;
        String line1 = "IN ORDER TO ACCESS THE OVERALL";
        int y1 = topY;
        font.drawString(graphics, line1, centerX, y1, 1);
        String line2 = "RANKING LIST, YOU MUST REGISTER";
        // Lines are spaced font height + 5, with a larger gap of + 20 before the prompt.
        int y2 = y1 + (font.getHeight() + pad / 2);
        font.drawString(graphics, line2, centerX, y2, 1);
        String line3 = "A USERNAME.";
        int y3 = y2 + (font.getHeight() + pad / 2);
        font.drawString(graphics, line3, centerX, y3, 1);
        String line4 = "PLEASE ENTER A USERNAME.";
        int y4 = y3 + (font.getHeight() + pad * 2);
        font.drawString(graphics, line4, centerX, y4, 1);
        String line5 = "(1-8 CHARACTERS)";
        int y5 = y4 + (font.getHeight() + pad / 2);
        font.drawString(graphics, line5, centerX, y5, 1);
        // White input box, 90x16, centred horizontally below mid-screen.
        ImageLoader.fillRect(graphics, screenWidth / 2 - 45, screenHeight / 2 + 70, 90, 16, 16777215);
        dialog.drawInputText(graphics, screenWidth / 2, screenHeight / 2 + 74, textFont.getCharWidth(), textFont.getHeight(), 1);
        dialog.drawLetterGrid(graphics, screenWidth / 2 - 63, screenHeight / 2, nameCursor);
    }

    public void drawRankingScreen(Graphics graphics) {
        ScreenPainter.drawRankingBackground(graphics);
        ScreenPainter.drawSoftKeys(graphics, 0, 65);
        int rowHeight = 19;
        int boxX = 14;
        int tableWidth = 194;
        int tableX = 24;
        int topPad = 6;
        int titleGap = 6;
        int nameGap = 3;
        int tableGap = 3;
        int bottomPad = 6;
        int myRankHeight = 20;
        // In both rows the columns total 190 pixels plus four 1-pixel dividers, which is 194 and
        // matches tableWidth.
        int[][] widths = new int[2][3];
        widths[0][0] = 32;
        widths[0][1] = 89;
        widths[0][2] = 69;
        widths[1][0] = 71;
        widths[1][1] = 50;
        widths[1][2] = 69;
        // Shows listVisible rows. The extra pixel is the closing line.
        int tableHeight = rowHeight * listVisible + 1;
        int boxW = screenWidth - 2 * boxX;
        int boxH = topPad + cmMenuImages[4].getHeight() + titleGap + rankListImages[rankTableIndex].getHeight() + nameGap + tableHeight + tableGap + myRankHeight + bottomPad;
        int frameX = boxX;
        // Centred vertically, then raised by 2 pixels.
        int frameY = screenHeight - boxH >> 1;

        frameY -= 2;
        ImageLoader.fillRoundRect(graphics, frameX - 2, frameY - 2, boxW + 4, boxH + 4, 5, 5, ImageLoader.rgb(24, 195, 239), ImageLoader.rgb(24, 195, 239));
        ImageLoader.fillRoundRect(graphics, frameX, frameY, boxW, boxH, 5, 5, ImageLoader.rgb(0, 97, 144), ImageLoader.rgb(0, 97, 144));
        int titleY = frameY + topPad;
        ImageLoader.drawImage(graphics, cmMenuImages[4], screenWidth - cmMenuImages[4].getWidth() >> 1, titleY);
        int nameY = titleY + cmMenuImages[4].getHeight() + titleGap;
        ImageLoader.drawImage(graphics, rankListImages[rankTableIndex], screenWidth - rankListImages[rankTableIndex].getWidth() >> 1, nameY);
        int arrowGap = 3;
        ImageLoader.drawImage(graphics, cmEtcImages[55], screenWidth / 2 - (rankListImages[rankTableIndex].getWidth() / 2 + arrowGap + buttonSpacing) - cmEtcImages[55].getWidth() - 1, nameY + 1);
        ImageLoader.drawImage(graphics, cmEtcImages[56], screenWidth / 2 + (rankListImages[rankTableIndex].getWidth() / 2 + arrowGap + buttonSpacing), nameY + 1);
        int tableY = nameY + rankListImages[rankTableIndex].getHeight() + nameGap;
        int rowY = tableY;
        ImageLoader.fillRect(graphics, tableX, tableY, tableWidth, tableHeight, ImageLoader.rgb(24, 195, 239));
        int lineY = tableY;
        // Draws listVisible + 1 horizontal lines but breaks before highlighting the last one.
        for (int row = 0; row < listVisible + 1; row++) {
            ImageLoader.drawLine(graphics, tableX, lineY, tableX + tableWidth - 1, lineY, ImageLoader.rgb(16, 8, 57));
            if (row == listVisible) {
                break;
            }
            int colX = tableX;
            for (int col = 0; col < 3; col++) {
                ImageLoader.drawLine(graphics, colX + 2, lineY + 1, colX + widths[0][col] - 1, lineY + 1, ImageLoader.rgb(130, 229, 255));
                // The +1 skips the 1-pixel divider.
                colX += widths[0][col] + 1;
            }
            lineY += rowHeight;
        }
        int vx = tableX;
        int vy = tableY;
        for (int col = 0; col < 3; col++) {
            ImageLoader.drawLine(graphics, vx, vy, vx, vy + tableHeight - 1, ImageLoader.rgb(16, 8, 57));
            vx += widths[0][col] + 1;
        }
        ImageLoader.drawLine(graphics, vx, vy, vx, vy + tableHeight - 1, ImageLoader.rgb(16, 8, 57));
        int myRankY = tableY + tableHeight + tableGap;
        int myRankTop = myRankY;
        ImageLoader.fillRect(graphics, tableX, myRankY, tableWidth, myRankHeight, ImageLoader.rgb(99, 134, 198));
        int footY = myRankY;
        ImageLoader.drawLine(graphics, tableX, footY, tableX + tableWidth - 1, footY, ImageLoader.rgb(16, 8, 57));
        int fx = tableX;
        for (int col = 0; col < 3; col++) {
            ImageLoader.drawLine(graphics, fx + 2, footY + 1, fx + widths[1][col] - 1, footY + 1, ImageLoader.rgb(121, 159, 201));
            ImageLoader.drawLine(graphics, fx, footY, fx, footY + myRankHeight - 1, ImageLoader.rgb(16, 8, 57));
            fx += widths[1][col] + 1;
        }
        ImageLoader.drawLine(graphics, fx, footY, fx, footY + myRankHeight - 1, ImageLoader.rgb(16, 8, 57));
        int bottomY = footY + rowHeight;
        ImageLoader.drawLine(graphics, tableX, bottomY, tableX + tableWidth - 1, bottomY, ImageLoader.rgb(16, 8, 57));
        int[] nameCols = new int[3];
        int textPad = 6;
        nameCols[0] = 51;
        nameCols[1] = 64;
        nameCols[2] = 210;
        int rowTextY = rowY;
        // Lists up to listVisible entries starting at listOffset, and stops at entryCount.
        for (int rank = listOffset; rank < listOffset + listVisible && rank < entryCount; rank++) {
            textFont.drawString(graphics, new StringBuffer().append("").append(rank + 1).toString(), nameCols[0], rowTextY + textPad, 8);
            textFont.drawString(graphics, rankNames[rankTableIndex][rank], nameCols[1], rowTextY + textPad, 4);
            textFont.drawString(graphics, new StringBuffer().append("").append(rankTotals[rankTableIndex][rank]).toString(), nameCols[2], rowTextY + textPad, 8);
            rowTextY += rowHeight;
        }
        int[] rankCols = new int[3];
        rankCols[0] = 33;
        rankCols[1] = 142;
        rankCols[2] = 210;
        int myRankTextY = myRankTop;
        textFont.drawString(graphics, "MY RANK", rankCols[0], myRankTextY + textPad, 4);
        textFont.drawString(graphics, new StringBuffer().append("").append(myRanks[rankTableIndex]).toString(), rankCols[1], myRankTextY + textPad, 8);
        textFont.drawString(graphics, new StringBuffer().append("").append(myScoreTotals[rankTableIndex]).toString(), rankCols[2], myRankTextY + textPad, 8);
        int btnX = screenWidth - cmEtcImages[75].getWidth() >> 1;
        int btnY = screenHeight - 2 - cmEtcImages[75].getHeight() * 2;
        ImageLoader.drawImage(graphics, cmEtcImages[75], btnX, btnY);
        int btnY2 = btnY + (cmEtcImages[75].getHeight() + 1);
        ImageLoader.drawImage(graphics, cmEtcImages[76], btnX, btnY2);
    }

    // Equal scores share a rank; the next different score skips the tied places
    private void buildRankTable() {
        for (int row = 0; row < 4; row++) {
            int rank = 1;
            int run = 1;
            // Equal scores must be adjacent, since only neighbours are compared. For example,
            // scores 50, 50, 60 get ranks 1, 1, 3. Each row of rankTotals and rankPlaces needs at least
            // 10 entries, because column col + 1 is read up to 9.
            for (int col = 0; col < 9; col++) {
                rankPlaces[row][col] = rank;
                if (rankTotals[row][col] == rankTotals[row][col + 1]) {
                    run++;
                } else {
                    rank += run;
                    run = 1;
                }
            }
            rankPlaces[row][9] = rank;
        }
    }

    public void drawLoadingScreen(Graphics graphics, int progress) {
        try {
            ImageLoader.fillRect(graphics, 0, 0, screenWidth + 10, screenHeight + 20, 2);
            // This one-time level setup runs on the first paint after newGamePending is set, then clears
            // the flag.
            if (newGamePending) {
                resetGame();
                characterIndex = characterChoice;
                rank = (short) (10 - characterIndex);
                previousRank = (short) (10 - characterIndex);
                dialogIndex = 0;
                newGamePending = false;
            }
            int headerX = (screenWidth - loadingImages[0].getWidth()) / 2;
            int topY;
            if (savedGameLoaded) {
                // The vertical centring also reserves space for the tip box and text whenever
                // savedGameLoaded is set.
                topY = (screenHeight - loadingImages[0].getHeight() - loadingImages[1].getHeight() - loadingImages[3].getHeight() - loadingImages[2].getHeight() - (textFont.getHeight() + 10) * 3 - 40 - 3) / 2;
            } else {
                topY = (screenHeight - loadingImages[0].getHeight() - loadingImages[1].getHeight() - 10 - 3) / 2;
            }
            ImageLoader.drawImage(graphics, headerX, topY, loadingImages[0]);
            int barY = topY + loadingImages[0].getHeight();
            int barX = (screenWidth - loadingImages[1].getWidth()) / 2;
            ImageLoader.fillRect(graphics, barX, barY, loadingImages[1].getWidth(), loadingImages[1].getHeight(), ImageLoader.rgb(255, 170, 39));
            // progress runs from 0 to 4 in quarters. Multiplying before dividing keeps precision:
            // a 120-pixel bar at progress 3 fills 90 pixels.
            ImageLoader.fillRect(graphics, barX, barY, loadingImages[1].getWidth() * (progress * 25) / 100, loadingImages[1].getHeight(), ImageLoader.rgb(3, 175, 255));
            ImageLoader.drawImage(graphics, barX, barY, loadingImages[1]);
            int textY = barY + (loadingImages[1].getHeight() + 10 + 3);
            textY += 15;
            if (savedGameLoaded) {
                // wrapText fills wrappedLines with lines that fit the screen width. The box is
                // sized to the widest line plus 8 pixels of padding on each side.
                wrapText(wrappedLines, loadingTips[tipIndex], screenWidth);
                String[] lines = new String[wrappedLines.size()];
                wrappedLines.copyInto(lines);
                int maxWidth = 0;
                for (int i = 0; i < lines.length; i++) {
                    if (maxWidth < textFont.stringWidth(lines[i])) {
                        maxWidth = textFont.stringWidth(lines[i]);
                    }
                }
                int pad = 8;
                int boxWidth = maxWidth + pad * 2;
                int boxHeight = (textFont.getHeight() + 1) * lines.length + pad;
                int boxX = screenWidth - boxWidth >> 1;
                ImageLoader.drawImage(graphics, boxX - 3, textY - 12, loadingImages[2]);
                ImageLoader.drawRoundBox(graphics, boxX, textY - 1, boxWidth, boxHeight, 5, 5, ImageLoader.rgb(255, 255, 255), ImageLoader.rgb(255, 36, 0), 1);
                for (int i = 0; i < lines.length; i++) {
                    textFont.drawString(graphics, lines[i], boxX + pad, textY + pad / 2, 0);
                    textY += textFont.getHeight() + 1;
                }
            }
            // Soft keys appear only once loading is complete.
            if (savedGameLoaded && progress == 4) {
                ScreenPainter.drawSoftKeys(graphics, 0, 68);
            }
        } catch (Exception e) {
            log(new StringBuffer().append("#LoadingImg = ").append(loadingImages.length).toString());
            log("BMP_LOADING_FLAG = 0");
            log("BMP_LOADING_FIGURE = 1");
            log("BMP_LOADING_OK = 3");
            log("BMP_LOADING_TIP = 2");
        }
    }

  static final int SCREEN_STARTUP = 80;

  static final int SCREEN_WORLD_LOADING = 81;

  static final int SCREEN_SPLASH = 1;
  static final int SCREEN_TITLE_PAGE = 2;
  static final int SCREEN_MAIN_MENU = 3;
  static final int SCREEN_HOLE_LOADING = 51;
  static final int SCREEN_WORLD_MAP = 6;
  static final int SCREEN_MENU_SLIDE_IN = 43;

  static final int SCREEN_TOURNAMENT_CARD = 7;
  static final int SCREEN_ONLINE = 53;
  static final int SCREEN_SEASON_RECORDS = 60;

  static final int SCREEN_BALL_FLIGHT = 10;
  static final int SCREEN_TEE_SHOT = 22;
  static final int SCREEN_NEXT_SHOT = 23;
  static final int SCREEN_PUTTING = 25;

  static final int SCREEN_FLYOVER = 20;

  static final int SCREEN_REGISTERING = 92;
  static final int SCREEN_NO_RECORDS = 93;
  static final int SCREEN_SKILLS = 40;

  public static long blinkInterval;
  public static int menuIndex;
  public static short menuCursor;
  public static short menuOffset;
  public static short menuScroll;
  public static int screenMode;

  /**
   * Main loop, one pass per frame until gameRunning turns false, then the midlet quits. Each pass
   * applies the pending key and runs the current screen's step unless a busy flag is set. It then
   * repaints and sleeps out the rest of the frame budget.
   */
  public void run()
  {
    // initLayout runs only once per canvas, even if run is started again.
    if (!initialized)
    {
      initLayout();
      initialized = true;
    }
    while (gameRunning)
    {
      drawCount += 1;
      frameStartMs = System.currentTimeMillis();
      if (pauseRequested)
      {
        MapRenderer.invalidateView();
        if (resumeFlag) {
          resetFlags();
        }
      }
      else
      {
        animating = false;
        // -100 means no key. A held key in heldKey wins over a single press in pendingKey. Only
        // pendingKey is cleared after each pass, so a press is handled once, while a held key
        // repeats every frame as long as heldKey holds it.
        if (heldKey != -100)
        {
          animating = handleHeldKey(heldKey);
        }
        else if (pendingKey != -100)
        {
          animating = handleKey(pendingKey);
        }
        pendingKey = -100;
        // The "+N points" popup of addScore (which zeroes popupFrames) closes after 20 frames.
        if (pointsPopup && ++popupFrames > 20) {
          pointsPopup = false;
          MapRenderer.invalidateView();
        }
        if (optionsMenu)
        {
          // While optionsMenu is set, buttonSpacing flips between 0 and 1 every frame.
          buttonSpacing = (short)(1 - buttonSpacing);
          MapRenderer.invalidateView();
        }
        if (courseView) {
          MapRenderer.invalidateView();
        }
        // Any busy flag, a screen change not yet drawn (screenId differs from requestedScreen) or a
        // key that reported animation skips the per-screen step for this frame. Only a redraw is
        // requested.
        if (courseView || pauseMenuOpen || chooserOpen || moreGamesPrompt || quitToMenuPrompt || helpOpen || optionsMenu || exitPrompt || screenId != requestedScreen || animating) {
          MapRenderer.invalidateView();
        } else {
        switch (screenId) {
        case SCREEN_SPLASH:
          splashFrames += 1;
          MapRenderer.invalidateView();
          break;
        case SCREEN_TITLE_PAGE:
          if (tickCount >= 3)
          {
            titleBlink = (short)(1 - titleBlink);
            MapRenderer.invalidateView();
            tickCount = 0;
          }
          break;
        // inputLocked is true only on ticks divisible by both 3 and 11, that is every 33rd tick (0,
        // 33, 66 and so on).
        case 4:
          if (tickCount % 3 == 0)
          {
            buttonSpacing = (short)(1 - buttonSpacing);
            if (tickCount % 11 == 0)
            {
              inputLocked = true;
            }
            else
            {
              inputLocked = false;
            }
            blinkPhase = (short)(1 - blinkPhase);
          }
          MapRenderer.invalidateView();
          break;
        case SCREEN_WORLD_MAP:
          if (tickCount >= 1)
          {
            loadStage = 0;
            Tour.blinkState = (short)(1 - Tour.blinkState);
            // resetGame sets dialogIndex to 28. In that state the ball is moved instead of the text
            // being updated, and only once Tour.moving is set.
            if (dialogIndex != 28)
            {
              updateDialog();
            } else {
              if (Tour.moving)
                updateMapMove();
            }
            MapRenderer.invalidateView();
            tickCount = 0;
          }
          break;
        case SCREEN_TOURNAMENT_CARD:
        case SCREEN_ONLINE:
          toggleBlink();
          break;
        case SCREEN_BALL_FLIGHT:
          switch (Ball3.mode) {
            case 5:
              if (tickCount >= 40) {
                finishShot();
                tickCount = 0;
              }
              MapRenderer.invalidateView();
              break;
            case 1:
              if (tickCount >= 10)
              {
                imagesLoaded = false;
                tickCount = 0;
              }
              updateBall();
              if (tickCount % 5 == 0) {
                updateBlinkState();
              }
              MapRenderer.invalidateView();
              break;
          }
          break;
        case SCREEN_FLYOVER:
          advanceCamera();
          MapRenderer.invalidateView();
          tickCount = 0;
          break;
        case SCREEN_TEE_SHOT:
          HudPanel.update();
          switch (Ball3.viewMode) {
          case 0:
            // blinkInterval acts as the blink interval in ticks here; resetGame sets it to 5.
            if (tickCount >= blinkInterval) {
              Ball3.toggle = (1 - Ball3.toggle);
              tickCount = 0;
            }
            updateProgressBar();
            break;
          case 1:
            updatePowerMeter();
            MapRenderer.invalidateView();
            break;
          case 2:
            updateSwingState();
            break;
          default:
            break;
          }
          break;
        case SCREEN_NEXT_SHOT:
          HudPanel.update();
          switch (Ball3.sceneMode) {
          case 0:
            if (tickCount >= blinkInterval) {
              Ball3.toggle = (1 - Ball3.toggle);
              tickCount = 0;
            }
            updateProgressBar();
            break;
          case 1:
            updatePowerMeter();
            MapRenderer.invalidateView();
            break;
          case 2:
            // swingStage steps 0, 1, 2 and stops at 2. When Ball3.aimError is 0, the first step waits
            // until Ball3.holdCount reaches 2, holding for two extra frames.
            if ((Ball3.aimError != 0) || (swingStage != 0) || (Ball3.holdCount >= 2)) {
              Ball3.holdCount = 0;
              swingStage = (short) (swingStage < 2 ? swingStage + 1 : swingStage);
            } else {
              Ball3.holdCount += 1;
            }

            // swingStage is 1 for a single pass, so exactly one message is queued. It is 15 for
            // aimError 0, 17 when the aimError lies within Ball3.low..Ball3.high inclusive, and 16
            // otherwise.
            if (swingStage == 1)
            {
              if ((Ball3.aimError == 0)) {
                playSound((short)15, false);
              } else if ((Ball3.aimError >= Ball3.low) && (Ball3.aimError <= Ball3.high)) {
                playSound((short)17, false);
              } else {
                playSound((short)16, false);
              }
            }

            if (swingStage >= 2)
            {
              imagesLoaded = true;
              launchShot();
              changeScreen(SCREEN_BALL_FLIGHT);
              tickCount = 0;
            }

            MapRenderer.invalidateView();
            break;
          default:
            break;
          }
          break;
        case SCREEN_PUTTING:
          HudPanel.update();
          switch (Ball2.mapMode) {
          case 0:
            if (tickCount >= blinkInterval) {
              Ball2.toggle = 1 - Ball2.toggle;
              tickCount = 0;
              MapRenderer.invalidateView();
            }
            break;
          case 2:
            Ball2.resultTimer = -1;
            // stage advances every second tick. Command 18 is queued once, on the tick stage
            // reaches 2, and the pass after that starts the roll.
            if (Ball2.stage < 2) {
              if (tickCount % 2 == 0) {
                Ball2.stage++;
                if (Ball2.stage == 2) {
                  playSound((short)18, false);
                }
              }
              MapRenderer.invalidateView();
              break;
            }
            startRoll();
            break;
          case 4:
            // Starting from -1, as phase 2 leaves it, resultTimer needs six steps of five ticks (about
            // 30 ticks) to pass 4 and move on to screen 26.
            if (tickCount % 5 == 0) {
              Ball2.resultTimer++;
              if (Ball2.resultTimer > 4) {
                scoreHole();
                changeScreen(26);
                tickCount = 0;
                Ball2.resultTimer = -1;
              }
              MapRenderer.invalidateView();
            }
            break;
          case 5:
            // Only the guide advances; an armed putt waits in phase 5 for select.
            if (Ball2.recordTrail) {
              advanceBall();
            }
            repaintRequested = true;
            break;
          case 6:
            updatePuttRoll();
            break;
          case 7:
            // countdown drops by one per frame, and meanwhile only the panel's 170 x 100 area is
            // redrawn. The shot is re-armed on the frame it reaches 0.
            Ball2.countdown--;
            MapRenderer.markDirtyRect(Ball2.panelX, Ball2.panelY, Ball2.panelX + 170, 100 + Ball2.panelY);
            if (Ball2.countdown == 0) {
              Ball2.mapMode = 0;
              setupNextPutt(true);
              // close to par: queue the matching message
              if (strokeCount - parValues[courseHoles[Tour.tournament][Tour.hole]] <= 3) {
                playSound((short)10, false);
              }
              fullRedraw = true;
              MapRenderer.invalidateView();
            }
            break;
          default:
            break;
          }
          break;
        case 26:
          if (tickCount % 3 == 0) {
            Ball3.frame = (short) ((Ball3.frame + 1) % 4);
            blinkPhase = (short) (1 - blinkPhase);
            MapRenderer.invalidateView();
          }
          break;
        case 27:
          if (tickCount % 3 == 0) {
            blinkPhase = (short) (1 - blinkPhase);
            MapRenderer.invalidateView();
          }
          break;
        case 28:
          if (tickCount % 2 == 0) {
            blinkPhase = (short) (1 - blinkPhase);
            // The blink area is 24 pixels wide, centred horizontally, rows 204 to 242. At width
            // 240 that is x 108 to 132.
            MapRenderer.markDirtyRect((screenWidth - 24) >> 1, 204, ((screenWidth - 24) >> 1) + 24, 242);
          }
          break;
        case 29:
          if (tickCount % 2 == 0) {
            blinkPhase = (short) (1 - blinkPhase);
            Ball3.frame = (short) ((Ball3.frame + 1) % 4);
            MapRenderer.invalidateView();
          }
          break;
        case SCREEN_SKILLS:
        case 41:
          if (tickCount % 3 == 0) {
            Tour.flag = (short) (1 - Tour.flag);
            Tour.blink3 = (short) (1 - Tour.blink3);
            blinkPhase = (short)(1 - blinkPhase);
            MapRenderer.invalidateView();
          }
          break;
        case SCREEN_MENU_SLIDE_IN:
          if (tickCount % 3 == 0) {
            // menuSlideStep climbs to 7, one step every third tick, then the title screen opens with
            // menuChoice 1.
            if (menuSlideStep < 7)
            {
              menuSlideStep++;
            }
            else
            {
              menuChoice = 1;
              changeScreen(SCREEN_MAIN_MENU);
            }
            MapRenderer.invalidateView();
          }
          break;
        case SCREEN_HOLE_LOADING:
          // Loading is split into one stage per frame, so the screen can redraw between loads.
          // Images are reloaded only while reloadImages is set, and it is cleared after the last
          // stage loads. Stage 0 first frees every image. The paths include characterIndex, so it
          // must hold a valid index when this screen runs.
          switch (loadStage) {
          case 0:
            if (reloadImages)
            {
              releaseImages();
              rvCharImages = ImageLoader.loadImages(new StringBuffer().append("/00_rv_char0").append(characterIndex).toString());
              rvFigureImages = ImageLoader.loadImages("/00_rv_figure");
              cmEtc2Images = ImageLoader.loadImages("/01_cm_etc2");
            }
            // themeImages is dropped on every pass through stage 0, whether or not images are
            // reloaded.
            themeImages = null;
            loadHoleMap();
            MapRenderer.invalidateView();
            break;
          case 1:
            if (reloadImages)
            {
              loadPviCharImages();
              pvtCharImages = ImageLoader.loadImages(new StringBuffer().append("/00_pvt_char0").append(characterIndex).toString());
              backgroundImages = ImageLoader.loadImages("/00_pvt_back");
              rvDialogImages = ImageLoader.loadImages("/01_rv_dialog");
            }
            initHolePath();
            MapRenderer.invalidateView();
            break;
          case 2:
            if (reloadImages)
            {
              loadPvUiImages();
              MapRenderer.loadFigureImages();
              pvpTileImages = ImageLoader.loadImages("/00_pvp_tile");
              pvpCharImages = ImageLoader.loadImages(new StringBuffer().append("/00_pvp_char0").append(characterIndex).toString());
            }
            enterHole();
            MapRenderer.invalidateView();
            break;
          case 3:
            if (reloadImages)
            {
              pviEffectImages = ImageLoader.loadImages("/01_pvi_effect");
              pvpEffectImages = ImageLoader.loadImages("/01_pvp_effect");
              holeResultImages = ImageLoader.loadImages("/holeResult");
              MapRenderer.flushCache();
              reloadImages = false;
            }
            beginRound();
            MapRenderer.invalidateView();
            break;
          case 4:
            // While savedGameLoaded is set, the loading screen does not switch on, but the view still
            // redraws.
            if (!savedGameLoaded)
            {
              changeScreen(SCREEN_FLYOVER);
              playSound((short)0, false);
            }
            MapRenderer.invalidateView();
            break;
          default:
            break;
          }
          break;
        case 55:
          // The request goes out only while sendCount is 0; later frames poll onlineTask.finished. A
          // result with code 2 leaves this screen unchanged.
          if (sendCount == 0)
          {
            onlineClient.send(onlineTask);
            sendCount += 1;
          }
          else if (onlineTask.finished)
          {
            onlineTask.finished = false;
            if (ConnectionStatus.success)
            {
              ConnectionStatus.success = false;
              changeScreen(56);
            }
            else if (ConnectionStatus.code != 2) {
              changeScreen(57);
            }
          }
          MapRenderer.invalidateView();
          break;
        case 56:
          buttonSpacing = (short) (1 - buttonSpacing);
          MapRenderer.invalidateView();
          break;
        case 57:
        case SCREEN_NO_RECORDS:
          toggleBlink();
          break;
        case SCREEN_SEASON_RECORDS:
          toggleBlink();
          break;
        case SCREEN_STARTUP:
          // Start-up loading is spread over four frames in order 0 to 3. Step 3 frees memory and
          // opens the splash screen.
          switch (startupStep) {
          case 0:
            MapRenderer.loadTileImages();
            initResources();
            loadHelpPages();
            startupStep = 1;
            MapRenderer.invalidateView();
            break;
          case 1:
            cmEtcImages = ImageLoader.loadImages("/01_cm_etc");
            numberImages = ImageLoader.loadImages("/00_cm_num");
            startupStep = 2;
            MapRenderer.invalidateView();
            break;
          case 2:
            cmMenuImages = ImageLoader.loadImages("/02_cm_menu");
            configImages = ImageLoader.loadImages("/00_mv_config");
            pvBallImages = ImageLoader.loadImages("/01_pv_ball");
            loadingImages = ImageLoader.loadImages("/loading");
            startupStep = 3;
            MapRenderer.invalidateView();
            break;
          case 3:
            splashFrames = 0;
            logoImage = MapRenderer.loadImage("/ci.png");
            MapRenderer.collectGarbage();
            changeScreen(SCREEN_SPLASH);
            MapRenderer.invalidateView();
            break;
          default:
            break;
          }
          break;
        case SCREEN_WORLD_LOADING:
          switch (loadStage) {
          case 0:
            loadWorldImages();
            loadStage = 1;
            MapRenderer.invalidateView();
            break;
          case 1:
          {
            // The hole before Tour.tournament is loaded, clamped to 0, so slots 0 and 1 both load hole
            // 0.
            short slot = (short) (Tour.tournament - 1);
            if (slot < 0) {
              slot = 0;
            }
            initTour(slot);
            loadStage = 2;
            MapRenderer.invalidateView();
            break;
          }
          case 2:
            saveAndStartDialog();
            loadStage = 3;
            MapRenderer.invalidateView();
            break;
          case 3:
            loadStage = 4;
            MapRenderer.invalidateView();
            break;
          case 4:
            if (!savedGameLoaded)
            {
              pause(100L);
              changeScreen(SCREEN_WORLD_MAP);
            }
            MapRenderer.invalidateView();
            break;
          default:
            break;
          }
          break;
        case 84:
          goodbyeFrames += 1;
          // The goodbye screen stays about 50 frames; then the more-games page is requested and
          // the game ends.
          if (goodbyeFrames > 50) {
            openMoreGames();
          }
          MapRenderer.invalidateView();
          break;
        case SCREEN_REGISTERING:
          // This uses the same send-once, then poll pattern as screen 55. On code 2,
          // nameTaken is set, and from then on the screen only blinks while it stays set. On
          // success, records are saved before moving to screen 55.
          if (sendCount == 0)
          {
            onlineClient.send(onlineTask);
            sendCount += 1;
          }
          else if (nameTaken)
          {
            toggleBlink();
          }
          else if (onlineTask.finished)
          {
            onlineTask.finished = false;
            if (ConnectionStatus.success)
            {
              ConnectionStatus.success = false;
              saveName();
              changeScreen(55);
            }
            else if (ConnectionStatus.code == 2) {
              nameTaken = true;
              log("ID EXIST");
            }
            else {
              changeScreen(57);
              log("FAILED");
            }
          }
          MapRenderer.invalidateView();
          break;
        default:
          break;
        }
      }
      }
      // A screen change not yet drawn always forces a redraw, even when the per-screen step ran.
      if (screenId != requestedScreen) {
        MapRenderer.invalidateView();
      }

      paintedThisFrame = false;
      // A repaint happens only when both repaintRequested and dirty are set; both are cleared
      // here.
      if (repaintRequested && dirty)
      {
        dirty = false;
        if ((clipW > 0) && (clipH > 0))
        {
          // repaint only the clip region when it lies fully on screen
          if ((clipX >= 0) && (clipY >= 0) && (clipX + clipW <= bufferWidth) && (clipY + clipH <= screenHeight)) {
            repaint(clipX + (getWidth() - bufferWidth) / 2, clipY, clipW, clipH);
          }
          else
          {
            repaint();
          }
        }
        else {
          repaint();
        }
        repaintRequested = false;

        // Waits in 20 ms sleeps until paintFinished is true. While it stays false, the loop does not
        // advance.
        while (!paintFinished) {
          try {
            Thread.sleep(20L);
          } catch (Exception e) {
          }
        }
      }
      if (hidePending) {
        setPaused(true);
      }

      // The target frame time is frameBudget + 60 ms. For example, with frameBudget 0 and 25 ms of
      // work, the loop sleeps 35 ms. A frame that overruns does not sleep at all.
      frameSleepMs = (frameBudget + 60 - (System.currentTimeMillis() - frameStartMs));
      if (frameSleepMs > 0L) {
        pause(frameSleepMs);
      }
      // tickCount wraps at 1000. Since 999 and 0 are both multiples of 3, every-third-tick steps
      // fire on two ticks in a row at each wrap.
      tickCount = ((tickCount + 1) % 1000);
    }
    midlet.quit();
  }

  /**
   * Builds the two back buffers and reads initSt.dat. The file is a one-byte header followed by
   * blocks, each preceded by a 4-byte length read with MapRenderer.readBigEndianInt. The first
   * block is read and discarded, the second holds the angle table, and the third holds the course
   * tables.
   */
  public void initResources()
  {
    backBuffers = null;
    backBuffers = new Image[2];
    // If an image cannot be created, the exception is swallowed and any buffer not yet created
    // stays null.
    try
    {
      backBuffers[0] = Image.createImage(bufferWidth, screenHeight);
      backBuffers[1] = Image.createImage(bufferWidth, screenHeight);
    }
    catch (Exception e)
    {
    }
    angleTable = new long[91];
    ByteArrayInputStream stream = new ByteArrayInputStream(MapRenderer.readResource("/initSt.dat"));
    byte[] header = new byte[1];
    stream.read(header, 0, header.length);
    byte[] firstSize = new byte[4];
    stream.read(firstSize, 0, firstSize.length);
    byte[] firstBlock = new byte[MapRenderer.readBigEndianInt(firstSize)];
    stream.read(firstBlock, 0, firstBlock.length);
    byte[] tableSize = new byte[4];
    stream.read(tableSize, 0, tableSize.length);
    byte[] tableBytes = new byte[MapRenderer.readBigEndianInt(tableSize)];
    stream.read(tableBytes, 0, tableBytes.length);
    // 91 little-endian 16-bit entries, one per degree 0..90
    for (int i = 0; i <= 90; i++)
    {
      // The table block needs at least 182 bytes. For example, bytes 0x10, 0x02 give 0x0210 = 528.
      angleTable[i] = tableBytes[i * 2] & 0xFF | (tableBytes[i * 2 + 1] & 0xFF) << 8;
    }
    random = new Random();
    byte[] dataSize = new byte[4];
    stream.read(dataSize, 0, dataSize.length);
    byte[] data = new byte[MapRenderer.readBigEndianInt(dataSize)];
    stream.read(data, 0, data.length);
    ByteArrayInputStream dataStream = new ByteArrayInputStream(data);
    // Records are read strictly in file order, and the skip calls consume records that are not
    // kept. Removing or reordering any call shifts every later field.
    MapRenderer.readStringArray(dataStream);
    ballSpeeds = MapRenderer.readShortArray(dataStream);
    prizeMoney = MapRenderer.readIntArray(dataStream);
    MapRenderer.readStringArray(dataStream);
    courseHoles = MapRenderer.readShortMatrix(dataStream);
    holeThemes = MapRenderer.readShortArray(dataStream);
    parValues = MapRenderer.readShortArray(dataStream);
    MapRenderer.readStringMatrix(dataStream);
    itemBonuses = MapRenderer.readShortMatrix(dataStream);
    holeParData = MapRenderer.readShortMatrix(dataStream);
    itemPrices = MapRenderer.readIntMatrix(dataStream);
    playerBonus = MapRenderer.readShortArray(dataStream);
    scoreRange = MapRenderer.readShortMatrix(dataStream);
    difficultyBonus = MapRenderer.readShortMatrix(dataStream);
    MapRenderer.readStringArray(dataStream);
    placePoints = MapRenderer.readShortArray(dataStream);
    deltaScores = MapRenderer.readShortArray(dataStream);
    tileRanges = MapRenderer.readByteMatrix(dataStream);
  }

  /**
   * Restores a new-game state: frees images and resets scores, skill levels, rankings and pending
   * input.
   */
  public void resetGame()
  {
    releaseImages();

    Tour.tournament = 0;
    Tour.hole = 0;

    initScores();

    characterIndex = -1;
    experience = 0;
    money = 10000;
    blinkInterval = 5L;
    confirmed = false;

    itemLevels = new short[3];
    for (int i = 0; i < 3; i++)
    {
      itemLevels[i] = 6;
    }
    for (int i = 0; i < 3; i++)
    {
      skillLevels[i] = 0;
    }
    skillPointsEarned = 0;
    skillPointsSpent = 0;

    tournamentWins = new short[8];
    for (int i = 0; i < 8; i++)
    {
      tournamentWins[i] = 0;
    }
    wonTournament = false;
    wins = 0;
    careerPoints = 0;
    bestRound = 0;
    longestShot = 0;
    strokesOverPar = 0;

    newSkillPoint = false;

    dummyNames = new String[10];
    finishPositions = new short[10];
    roundScores = new short[10];
    seasonPoints = new short[10];
    previousPoints = new short[10];
    defaultNames = new String[10];
    bonusTable = new short[10];
    standings = new short[10];
    displayNames = new String[10];
    rankChanges = new short[10];
    dummyNames[0] = "Tyler";finishPositions[0] = 1;
    dummyNames[1] = "Vincent";finishPositions[1] = 2;
    dummyNames[2] = "Nathan";finishPositions[2] = 3;
    dummyNames[3] = "Harold";finishPositions[3] = 4;
    dummyNames[4] = "Travis";finishPositions[4] = 5;
    dummyNames[5] = "Sally"; finishPositions[5] = 6;
    dummyNames[6] = "Bruce"; finishPositions[6] = 7;
    dummyNames[7] = "Gary";  finishPositions[7] = 8;
    dummyNames[8] = "Casey"; finishPositions[8] = 9;
    dummyNames[9] = "Cody"; finishPositions[9] = 10;
    for (int i = 0; i < 10; i++)
    {
      roundScores[i] = 0;
      // Gives 20, 17, 15, 13 and so on down to 1 for ranks 0 to 9. Rank 0 is 20; after that each
      // value is 19 - 2i. previousPoints uses the same series.
      seasonPoints[i] = ((short)((i == 0 ? 20 : 19) - i * 2));
      previousPoints[i] = ((short)((i == 0 ? 20 : 19) - i * 2));
      defaultNames[i] = dummyNames[i];
      displayNames[i] = dummyNames[i];

      bonusTable[i] = 0;
      standings[i] = ((short)(i + 1));
      rankChanges[i] = ((short)(i + 1));
    }
    dialogIndex = 28;
    Tour.distance = 0;
    Tour.index2 = 0;
    season = 0;
    // Setting both back to -100 drops any pending or held key.
    pendingKey = -100;
    heldKey = -100;
    pauseMenuOpen = false;
    chooserOpen = false;
    exitPrompt = false;
    helpOpen = false;
    courseView = false;
    optionsMenu = false;
    savedGameLoaded = false;
  }

  /**
   * Drops image references so their memory can be reclaimed; collectGarbage runs last, after every
   * reference is gone. The lazy loaders and the loading screen reload what is needed.
   */
  public void releaseImages()
  {
    titleImage = null;
    titleEtcImages = null;
    ballImages3 = null;
    arrowImages = null;
    numberFont = null;
    rankListImages = null;
    menuCharImage = null;
    backgroundImage = null;
    pvUiImages = null;
    pviCharImages = null;
    pvtCharImages = null;
    backgroundImages = null;
    pviEffectImages = null;
    avatarImages = null;
    themeImages = null;
    releaseZoomImages();
    pvpTileImages = null;
    pvpCharImages = null;
    pvpEffectImages = null;
    rvCharImages = null;
    rvFigureImages = null;
    cmEtc2Images = null;
    holeResultImages = null;

    rvDialogImages = null;
    dialogImage = null;
    cursorImage = null;
    background = null;
    helpImage = null;
    wvStageImages = null;
    rolloverImages = null;
    portraitImages = null;
    arrowImage = null;
    flagImage = null;
    menuImages = null;
    dialogInfoImages = null;
    categoryIcons = null;
    fieldImage = null;
    ballImages4 = null;
    MapRenderer.collectGarbage();
  }

  /**
   * Loads only when the array is null. After a characterIndex change, releaseImages must run first
   * or the old character images stay in use.
   */
  public void loadPviCharImages()
  {
    if (pviCharImages == null) {
      pviCharImages = ImageLoader.loadImages(new StringBuffer().append("/00_pvi_char0").append(characterIndex).toString());
    }
  }

  public void loadPvUiImages()
  {
    if (pvUiImages == null) {
      pvUiImages = ImageLoader.loadImages("/00_pv_ui");
    }
  }

  // Reads the UTF string with the given index from the offset table at the start of stringTable.
  public static String readStringAt(int index)
  {
    // The offset table starts at byte 2, with one little-endian 16-bit start offset per string. A
    // string ends where the next one starts, so entry index+1 must exist. For example, index 3
    // reads its start from bytes 8-9 and its end from bytes 10-11.
    int pos = 2 + 2 * index;
    int start = stringTable[pos] & 0xFF | (stringTable[(pos + 1)] & 0xFF) << 8 & 0xFFFF;
    int end = stringTable[(pos + 2)] & 0xFF | (stringTable[(pos + 3)] & 0xFF) << 8 & 0xFFFF;

    String result = null;

    try
    {
      int len = end - start;
      // The two-byte big-endian length placed in front lets readUTF decode the raw bytes as
      // modified UTF-8.
      byte[] raw = new byte[len + 2];
      raw[0] = ((byte)(len >> 8 & 0xFF));
      raw[1] = ((byte)(len & 0xFF));
      System.arraycopy(stringTable, start, raw, 2, len);
      ByteArrayInputStream bais = new ByteArrayInputStream(raw, 0, raw.length);
      DataInputStream dis = new DataInputStream(bais);
      result = dis.readUTF();
    }
    catch (Exception e)
    {
      // On a decode failure, the exception is printed and null is returned.
      System.out.println(e);
    }
    return result;
  }

  // Splits text into lines no wider than width; '|' forces a line break.
  public static int wrapText(Vector out, String text, int width)
  {
    // Clears out first and returns the number of lines. Text shorter than two characters adds no
    // lines. Only spaces and '|' split lines, and width is measured with textFont.
    out.removeAllElements();

    int start = 0;
    int lastSpace = 0;
    for (int end = 2; end <= text.length(); end++)
    {
      String segment = text.substring(start, end);
      if (end != text.length())
      {
        if (text.charAt(end) == '|')
        {
          // Two '|' in a row produce an empty line.
          if (start == end)
          {
            out.addElement("");
          }
          else
          {
            out.addElement(text.substring(start, end));
          }
          start = end + 1;
        }
        else if (text.charAt(end) == ' ')
        {
          // Width is checked only on reaching a space. An overlong line is cut at the previous
          // space, and end is set back so scanning resumes just after it. A first word wider
          // than width has no space before it in the line and stands on a line of its own.
          if (textFont.stringWidth(segment) > width)
          {
            end = lastSpace > start ? lastSpace : end;
            out.addElement(text.substring(start, end));
            start = end + 1;
          }
          else
          {
            lastSpace = end;
          }
        }
      }
      else if (lastSpace > start && textFont.stringWidth(text.substring(start)) > width)
      {
        out.addElement(text.substring(start, lastSpace));
        out.addElement(text.substring(lastSpace + 1));
      }
      else
      {
        out.addElement(text.substring(start));
      }
    }
    return out.size();
  }

  public void loadStringData()
  {
    // Recreating wrappedLines drops the lines of the last tip. stringTable now holds the string table
    // that readStringAt uses.
    wrappedLines = new Vector();
    stringTable = MapRenderer.readResource("/str.scr");
  }

  public void loadMapNames()
  {
    // Replaces stringTable, so readStringAt returns map names from here on until loadStringData
    // runs again.
    stringTable = MapRenderer.readResource("/mapFile.scr");

    // Exactly 48 names are read, so the file's offset table needs 49 entries.
    holeNames = new String[48];
    for (int i = 0; i < holeNames.length; i++)
    {
      holeNames[i] = readStringAt(i);
    }
  }

    private static final int     FONT_CHAR_WIDTH  = 9;
    private static final int     FONT_CHAR_HEIGHT = 11;
    private static final int     FONT_CHAR_SPACING = 4;

    private static final int     ENTRY_LIST_LENGTH_2 = 18;

    public void loadCreditLines() {
        creditLines = new String[1][7];
        creditLines[0][0] = readStringAt(115);
        creditLines[0][1] = readStringAt(116);
        creditLines[0][2] = readStringAt(117);
        creditLines[0][3] = readStringAt(118);
        creditLines[0][4] = readStringAt(119);
        // Slot 5 is copied from slot 6 after slot 6 is set, so both end up holding "".
        creditLines[0][6]= "";
        creditLines[0][5] = creditLines[0][6];
    }

    public void clearCreditLines() {
        creditLines = null;
    }
    
    public void loadLoadingTips() {
        GameCanvas.loadingTips = new String[8];
        for (int i = 0; i < GameCanvas.loadingTips.length; ++i) {
            GameCanvas.loadingTips[i] = readStringAt(21 + i);
        }
    }
    
    public void clearLoadingTips() {
        // The reference is dropped before collecting, so the array can be reclaimed.
        GameCanvas.loadingTips = null;
        MapRenderer.collectGarbage();
    }
    
    public void loadHelpPages() {
        GameCanvas.helpPageTexts = new String[15];
        // Mapping of slots to string indices: 0..5 use 2..7, 6..8 use 126..128, 9 and 10 use 12
        // and 13, and 11..14 use 8..11 (for example, 14 uses 2+14-5 = 11).
        for (int i = 0; i < GameCanvas.helpPageTexts.length; ++i) {
            if (i == 6) {
                GameCanvas.helpPageTexts[i] = readStringAt(126);
            } else if (i == 7) {
                GameCanvas.helpPageTexts[i] = readStringAt(127);
            } else if (i == 8) {
                GameCanvas.helpPageTexts[i] = readStringAt(128);
            }
            else if (i == 9) {
                GameCanvas.helpPageTexts[i] = readStringAt(12);
            }
            else if (i == 10) {
                GameCanvas.helpPageTexts[i] = readStringAt(13);
            }
            else if (i < 6) {
                GameCanvas.helpPageTexts[i] = readStringAt(2 + i);
            }
            else {
                GameCanvas.helpPageTexts[i] = readStringAt(2 + i - 5);
            }
        }
    }
    
    public void clearHelpPages() {
        GameCanvas.helpPageTexts = null;
    }

    public void loadAllLabels() {
        categoryNames = new String[3];
        for (int i = 0; i < categoryNames.length; ++i) {
            categoryNames[i] = readStringAt(69 + i);
        }
        characterNames = new String[3];
        for (int i = 0; i < characterNames.length; ++i) {
            characterNames[i] = readStringAt(65 + i);
        }
        holeNames2 = new String[8];
        for (int i = 0; i < holeNames2.length; ++i) {
            holeNames2[i] = readStringAt(21 + i);
        }
        tournamentNames = new String[8];
        for (int i = 0; i < tournamentNames.length; ++i) {
            tournamentNames[i] = readStringAt(29 + i);
        }
        itemNames = new String[3][6];
        // The 18 strings 37..54 fill a 3x6 table row by row. For example, i=7 goes to [1][1] and
        // reads string 44.
        for (int i = 0; i < ENTRY_LIST_LENGTH_2; ++i) {
            itemNames[i/6][i%6] = readStringAt(37 + i);
        }
        // Tips read strings 55..64 (0x37 onward), right after the help texts. dummyNames must
        // already hold at least 10 entries, because each tip is also stored there.
        golferNames = new String[COACH_TIPS_SIZE];
        for (int i = 0; i < golferNames.length; ++i) {
            dummyNames[i] = (golferNames[i] = readStringAt(COACH_STAR+ i));
        }
    }

    private static final int     COACH_TIPS_SIZE  = 10;
    private static final int     COACH_STAR      = 0x37;

    public void initFonts() {
        final int charWidth = FONT_CHAR_WIDTH;
        final int charHeight = FONT_CHAR_HEIGHT;
        final int spacing = FONT_CHAR_SPACING;
        final int extraWidth = 0;
        // Both fonts share one sheet. This one draws in white, and the second in colour 0.
        GameCanvas.font = new FontRenderer("/0_font.png", charWidth, charHeight, spacing, extraWidth, ImageLoader.rgb(255, 255, 255));
        GameCanvas.textFont = new FontRenderer("/0_font.png", charWidth, charHeight, spacing, extraWidth, 0);
    }

    public void initScores() {
        GameCanvas.scoreBuffer = new int[6];
    }
    
    public void setScore(final int index, final int score) {
        // initScores must run first, and index must be in 0..5.
        GameCanvas.scoreBuffer[index] = score;
    }

    public static void openMoreGames() {
        try {
            // This is cleared before the request, so it stays false even when the request throws
            // and the exception is swallowed.
            GameCanvas.gameRunning = false;
            ((MIDlet) midlet).platformRequest(new StringBuffer()
            .append("http://apps.example/moregames/index2.php?gid=")
            .append(gameId).toString());
        }
        catch (Exception ex) {}
    }

    public static void log(final String s) {
        System.out.println(s);
    }

    /**
     * Handles keys for a 48-cell grid of 12 columns by 4 rows, with nameCursor as the cursor
     * index (0..47). Any key it consumes comes back as -99, and every other code is returned
     * unchanged.
     */
    private int filterKey(int keyCode) {
        // Cells 0..25 append the letters 'A'..'Z' (65 + index). Cells 26..35 are swallowed without
        // appending. Cells 36..47 fall through and return -5 unchanged.
        if (keyCode == -5) {
            if (GameCanvas.nameCursor < 26) {
                GameCanvas.dialog.appendChar(65 + GameCanvas.nameCursor);
                keyCode = -99;
            }
            else if (GameCanvas.nameCursor < 36) {
                keyCode = -99;
            }
        }
        else if (keyCode == -3) {
            // Adding 48 before subtracting keeps the operand non-negative, so % always lands in
            // 0..47. For example, from 0 this gives (0+48-1)%48 = 47, wrapping to the last cell.
            GameCanvas.nameCursor = (GameCanvas.nameCursor + 48 - 1) % 48;
            keyCode = -99;
        }
        else if (keyCode == -4) {
            GameCanvas.nameCursor = (GameCanvas.nameCursor + 48 + 1) % 48;
            keyCode = -99;
        }
        else if (keyCode == -1) {
            // A vertical move jumps a whole row of 12. For example, from 5 this gives (5+48-12)%48
            // = 41, the same column on the bottom row.
            GameCanvas.nameCursor = (GameCanvas.nameCursor + 48 - 12) % 48;
            keyCode = -99;
        }
        else if (keyCode == -2) {
            GameCanvas.nameCursor = (GameCanvas.nameCursor + 48 + 12) % 48;
            keyCode = -99;
        }
        else if ((keyCode >= 97 && keyCode <= 122) || (keyCode >= 48 && keyCode <= 57)) {
            keyCode = -99;
        }
        return keyCode;
    }
    
    private static void paintBackgroundIfEnabled(final Graphics graphics) {
        if (GameCanvas.splashDone) {
            drawBackground(graphics);
        }
    }

    public static void drawBackgroundImage(final Graphics graphics) {
        ImageLoader.drawImage(graphics, 0, 0, GameCanvas.titleImage);
    }
    
    public static void buildBackgroundTile() {
        try {
            GameCanvas.sideStrip = Image.createImage(GameCanvas.sideMargin, GameCanvas.screenHeight);
            final Graphics graphics = GameCanvas.sideStrip.getGraphics();
            graphics.setColor(246, 255, 134);
            graphics.fillRect(0, 0, GameCanvas.sideMargin, GameCanvas.screenHeight);
            final Image image = MapRenderer.loadImage("/bg_pattern.png");
            final int width = image.getWidth();
            final int height = image.getHeight();
            int i = 0;
            // checkerboard: tiles are drawn on alternating cells
            boolean startWithTile = false;
            while (i < GameCanvas.sideMargin) {
                boolean drawTile = startWithTile;
                for (int j = 0; j < GameCanvas.screenHeight; j += height) {
                    if (drawTile) {
                        graphics.drawImage(image, i, j, 0);
                    }
                    drawTile = !drawTile;
                }
                startWithTile = !startWithTile;
                i += width;
            }
        }
        catch (Exception ex) {
            log(new StringBuffer().append("ProcessBackground() EXCEPTION : ").append(ex.toString()).toString());
        }
    }
    
    public static void drawBackground(final Graphics graphics) {
        try {
            // One copy starts at x=0 and the other ends at bufferWidth.
            graphics.drawImage(GameCanvas.sideStrip, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(GameCanvas.sideStrip, GameCanvas.bufferWidth, 0, Graphics.TOP | Graphics.RIGHT);
        }
        catch (Exception ex) {
            log(new StringBuffer().append("DrawBackground() EXCEPTION : ").append(ex.toString()).toString());
        }
    }

    /**
     * A missing Cheat_Support property makes equals() throw NullPointerException. All three values
     * then fall back together, including an appVersion that was already read.
     */
    public void readAppProperties() throws RuntimeException {
        try {
            appVersion = ((MIDlet) midlet).getAppProperty("MIDlet-Version");
            cheatsEnabled = ((MIDlet) midlet).getAppProperty("Cheat_Support").equals("ON");
            ConnectionStatus.serverUrl = ((MIDlet) midlet).getAppProperty("URL");
        }
        catch (RuntimeException ex) {
            appVersion = "1.0.0";
            cheatsEnabled = false;
            ConnectionStatus.serverUrl = "ranking.example";
        }
    }

    /** Ends the game loop; run() then calls midlet.quit(). */
    public void exitGame() {
        gameRunning = false;
    }

    /** Opens the pause menu unless the renderer is busy or the course view is open; true when it opened. */
    public boolean openPauseMenu() {
        if (MapRenderer.isBusy() || courseView) {
            return false;
        }
        pauseMenuOpen = true;
        pauseChoice = 0;
        stopSound();
        if (screenId == 41 || screenId == 40) {
            fullRedraw = true;
        }
        MapRenderer.invalidateView();
        return true;
    }

    /** Starts the result screen's animation at the given frame; nothing reads the shot index. */
    public void startResultAnimation(short frame, int shotIndex) {
        Ball3.frame = frame;
        blinkPhase = 0;
    }

    /** The result screen draws on the hole's theme; loads it when the scoring did not. */
    public void prepareResult() {
        if (themeImages == null) {
            drawTheme(holeThemes[courseHoles[Tour.tournament][Tour.hole]]);
        }
    }

    public void showResult() {
        fullRedraw = true;
        MapRenderer.invalidateView();
    }

    public void prepareNextCourse() {
        // The story event of the coming tournament is chosen from how the last one went (rank,
        // wonTournament, Tour.firstRank, Tour.tournament already advanced). When no event fits,
        // dialogIndex stays 28 and screen 6 opens without a dialog.
        selectEvent();
    }

    public void saveAndStartDialog() {
        // Saves the game as a world-map save (mode 6) and loads the dialog lines of dialogIndex;
        // at 28 the old lines are dropped instead.
        startDialog();
    }

    public void beginCellUpdate() {
        // One press walks one cell: a held arrow key is dropped, so the next move waits for a new
        // press or repeat after the marker has arrived.
        MapRenderer.resetKeys();
    }

    public void endCellUpdate() {
        // The new Tour is set up: the whole world map is drawn again for the new cell.
        fullRedraw = true;
    }

    public void resetRound() {
        // The tournament is over: its last hole's hole-in-one flag is cleared. Nothing else needs
        // clearing: initHole sets strokeCount and finishShot sets Ball2.holeDistance before they
        // are read again. roundScores, finishPositions, seasonPoints, previousPoints and standings
        // stay for finishTournament and the standings screen.
        holeInOne = false;
    }

    public void resumeGame() {
        // loadGame sets savedGameLoaded only when it resumed; it has already picked screen 81 or 51.
        if (savedGameLoaded) {
            // The standings are not saved: they are rebuilt from the saved points. Record 3 (the
            // career stats) is read too, or the next saveStats would overwrite it.
            loadStats();
            computeStandings();
            // loadGame sets loadStage 0 only for screen 51; screen 81 must also load from stage 0.
            loadStage = 0;
            return;
        }
        // The save could not be used (a corrupt save was already reset by loadGame). Anything
        // half loaded is cleared and the main menu stays, with its images and music back.
        resetGame();
        // Screen 3 is entered again to reload the menu images resetGame released and to restart
        // the menu music the caller stopped; it is the same screen, so the redraw is asked here.
        changeScreen(3);
        fullRedraw = true;
    }

    /**
     * Entering 55 and 92, after ConnectionStatus.open prepared the request. run() sends onlineTask
     * once while sendCount is 0 and then polls onlineTask.finished, so each request gets a fresh task
     * whose finished flag only its own client thread sets.
     */
    public void resetRequest() {
        onlineTask = new ConnectionStatus();
        sendCount = 0;
    }

    /**
     * initRanking: the list images drawRankingScreen shares with the other screens, the /02_cm_menu
     * title (cmMenuImages[4]) and the /01_cm_etc arrows and buttons (cmEtcImages[55], [56], [75],
     * [76]), loaded here if they are not already in memory.
     */
    public void loadListAssets() {
        if (cmMenuImages == null) {
            cmMenuImages = ImageLoader.loadImages("/02_cm_menu");
        }
        if (cmEtcImages == null) {
            cmEtcImages = ImageLoader.loadImages("/01_cm_etc");
        }
    }

    /**
     * Keys 2/4/5/6/8 on 22/23 (not swinging, not busy) after Ball3.chosenCell/stance/spin are set:
     * the impact cell becomes the column of the loft, roll and lie-penalty tables (impactCell,
     * the cell 0..8) and the impact column picks the curve of launchTable (impactColumn, 0..2).
     * The choice stays until changed; Ball3.reset() puts it back to the centre at a new hole.
     */
    public void applyImpactPoint() {
        Ball3.impactCell = Ball3.chosenCell;
        Ball3.impactColumn = Ball3.spin;
        MapRenderer.invalidateView();
    }

    /**
     * Entering 22 (tee shot) and 23 (later shots). holeIndex is never assigned (always 0); the
     * hole is Tour.tournament/Tour.hole. On 22 the lie is the tee (lieType 0: nothing else resets
     * it after the last hole ended on the green) and the swing stage starts over (swingStage and
     * the perfect-hold counter are left from the last swing). On both screens the meter windows
     * (Ball3.low/high, minPerfect/maxPerfect) follow the lie: tee, green and fairway +-12,
     * rough +-9, bunker +-7, perfect +-1.
     */
    public void initShotMeter(int holeIndex) {
        if (requestedScreen == 22) {
            lieType = 0;
            swingStage = 0;
            Ball3.holdCount = 0;
        }
        setMarginsForMode(lieType);
    }

    /**
     * Sets up the putt before it starts (select in putt phase 5 while armed, and skipPutt):
     * loads the zoom window, takes the ball-to-hole distance of the green and lets setupPuttRoll
     * give the roll its power, speed and step budget from it. The aim guide stops recording.
     */
    public void preparePutt() {
        loadZoomImages();
        Ball2.recordTrail = false;
        // On the first putt shotDistance still holds the fairway distance; use the green's.
        shotDistance = MapRenderer.fixedToInt(distance(Ball2.previewX, Ball2.previewY,
                MapRenderer.toFixed(Ball2.holeX),
                MapRenderer.toFixed(Ball2.holeY))) * 4 / 27;
        setupPuttRoll();
    }

    /** Starts the putt: the roll is worked out now along the chosen aim, the stroke is under way. */
    public void startPutt() {
        precalculatePath();
        Ball2.moving = true;
    }

    /** Putts at once with the current aim, without arming and without the stroke stages. */
    public void skipPutt() {
        preparePutt();
        Ball2.startAim = Ball2.aim;
        animStep = 0;
        precalculatePath();
        playSound((short) 18, false);
    }

    /** The stroke is done: the ball now rolls along the worked-out path (phase 6). */
    public void startRoll() {
        Ball2.moving = false;
        Ball2.mapMode = 6;
        MapRenderer.invalidateView();
    }
}

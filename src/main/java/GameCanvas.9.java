import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Canvas that also runs the game loop. Nearly all state is static, so every instance shares it.
 */
public class GameCanvas
  extends Canvas
  implements Runnable
{
  static final int INIT_VALUE = 80;

  static final int SCREEN_NUMBERS = 81;

  static final int SCREEN_SPLASH = 1;
  static final int SCREEN_GUIDE = 2;
  static final int SCREEN_TITLE = 3;
  static final int SCREEN_LOADING = 51;
  static final int GAME_SCREEN = 6;
  static final int CHAR_SELECT = 43;

  static final int SCREEN_BONUS        = 7;
  static final int SCREEN_ONLINE       = 53;
  static final int SCREEN_SETTINGS     = 60;

  static final int PANEL_CLUB_SELECT   = 10;
  static final int PANEL_AIM_DIRECTION = 22;
  static final int PANEL_POWER_GAUGE   = 23;
  static final int PANEL_SWING_FORCE   = 25;

  static final int MAP_RENDERER = 20;

  static final int REMOTE_RECORD      = 92;
  static final int REMOTE_RANK_SCREEN      = 93;
  static final int SCREEN_CHALLENGE    = 40;

  public static GolfSuperstars midlet;
  Thread thread;
  private static boolean reloadImages = false;
  public OnlineTask engine;
  public static boolean confirmPending = false;
  public static int[][] layoutGrid;
  public static OnlineClient custom;
  public static short menuChoice;
  public static short stageIndex;

  public static boolean paused = false;
  public static boolean busyFlagEc = false;
  public static boolean ballMoving = false;
  public static boolean confirmOpen = false;
  public static boolean aimLocked = false;
  public static boolean blocked = false;
  public static boolean fadeFlag = false;
  public static boolean pendingRefresh = false;
  public static boolean abortFlag = false;

  public static int screenId;
  public static int frameCounter;
  public static boolean confirmed;

  public static boolean dirty = false;
  public static boolean repaintRequested = false;
  public static boolean hudVisible = true;

  public static Image logoImage;
  public static Image[] ballImages4;
  public static Image[] backgroundImages;
  public static Image backgroundImage;
  public static Image[] ballImages2;
  public static Image[] dialogInfoImages;
  public static Image[] categoryIcons;
  public static Image titleImage;
  public static Image[] courseImages;
  public static Image[] arrowImages;
  public static Image[] loadingImages;
  public static Image[] buttonImages3;
  public static Image[] bunkerImages;
  public static Image[] clubImages3;
  public static Image[] pvUiImages;
  public static Image[] numberImages;
  public static Image numberFont;
  public static Image[] buttonImages2;
  public static Image[] menuImages;
  public static Image[] pvtCharImages;
  public static Image[] pvtBackImages;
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
  public static Image[] figureImages;
  public static Image[] clubImages;
  public static boolean loadingDone;
  public static Image[] avatarImages;
  public static Image[] pviCharImages;
  public static Image[] ballImages;
  public static Image[] pvBallImages;
  public static Image[] gaugeImages;
  public static Image fieldImage;
  public static Image[] badgeImages;
  public static Image[] backBuffers;

  public static long frameStartTime;
  public static int menuIndex;
  public static int animTick;
  public static int animTarget;
  public static int clipW;
  public static int clipH;
  public static long[] angleTable;
  public static String[] labels;
  public static short blinkPhase;
  public static short menuCursor;
  public static short actionTimer;
  public static short hole;
  public static short lastHole = -100;
  public static short lastAngle = -100;
  public static short gameState = 0;
  public static short gaugeStep = 0;
  public static short menuOffset;
  public static short menuScroll;
  public static Random random;
  public static short frameCounter2 = 0;
  public static short currentPlayer = 0;
  public static long frameStartMs;
  public static String[] holeNames;
  public static short[] holeInfo;
  public static int[] holeScores;
  public static String[] courseNames;
  public static short[][] courseHoles;
  public static short[] holeFlags;
  public static short[] parValues;
  public static short[][] holeLayouts;
  public static short[][] holeLines;
  public static int[][] holeOffsets;
  public static short[] windValues;
  public static short[] clubValues;
  public static byte[][] terrainMaps;
  public static short[] holeIndices;
  public static short[][] pinPositions;
  public static short[][] teePositions;
  public static int[] scoreTotals;
  public static Image[] fontSprites;
  public static int difficulty;
  public static int[] counters = new int [] { 0, 0, 0 };
  public static int coinsAmount;
  public static int roundCount;
  public static int totalScore;
  public static int bestTime;
  public static short alHitCount;
  public static int bestScore3;
  public static int earnedMoney;
  public static int bonusPoints;
  public static int penaltyPoints;
  public static int shotPower;
  public static int strokes;
  public static int extraScore;
  public static short aimStep;
  public static short cursorX;
  public static short bestPlacement = 0;
  public static short bestStreak = 0;
  public static boolean editMode = false;
  public static boolean confirmFlag = false;
  public static short[] completedLevels;
  public static short[] holePars;
  public static short[] pathZs;
  public static String[] playerNames;
  public static short[] lineWidths;
  public static short[] difficultyLevels2;
  public static String[] displayNames;
  public static short[] levelSpeeds;
  public static short[] levelPars;
  public static short[] levelWidths;
  public static short[] bonusTable;
  public static String[] defaultNames;
  public static short[][] characterStats = {{70, 70, 90}, {55, 95, 80}, {95, 50, 75}, {95, 50, 80}};
  public static boolean isLoaded;
  public static short cursorIndex;
  private static boolean suspended = false;
  private static boolean cmDraw = false;
  public static boolean debugFlag = false;
  public static int screenWidth = 240;
  public static int screenHeight = 320;
  public static int bufferWidth = 320;
  public static int screenMode;
  public static boolean drawPending = true;

  boolean isRunning = false;
  private static boolean hintShown = false;

  public static int frameCount = 0;
  static long lastKeyTime;
  public static long elapsedTime = 0L;
  public static int pressedKey = 0;
  public static boolean keyHeld;
  private static Settings settings = new Settings();
  public static boolean running = true;
  public int tickCount = 0;
  public static short frameBudget = 0;
  public boolean initialized;
  public boolean animating;
  private long lastTouchMs;

  int loopCount;

  private static byte[] packedData;

  public static Vector messageQueue;
  public static GameFont textFont;

  /**
   * Main loop, one pass per frame until running turns false, then the midlet quits. Each pass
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
    while (running)
    {
      loopCount += 1;
      frameStartMs = System.currentTimeMillis();
      if (suspended)
      {
        MapRenderer.invalidateView();
        if (cmDraw) {
          redrawPaused();
        }
      }
      else
      {
        animating = false;
        // -100 means no key. A held key in lastAngle wins over a single press in lastHole. Only
        // lastHole is cleared after each pass, so a press is handled once, while a held key
        // repeats every frame as long as lastAngle holds it.
        if (lastAngle != -100)
        {
          animating = handleHeldKey(lastAngle);
        }
        else if (lastHole != -100)
        {
          animating = handleKey(lastHole);
        }
        lastHole = -100;
        if (pendingRefresh)
        {
          // While pendingRefresh is set, cursorIndex flips between 0 and 1 every frame.
          cursorIndex = (short)(1 - cursorIndex);
          MapRenderer.invalidateView();
        }
        if (paused) {
          MapRenderer.invalidateView();
        }
        // Any busy flag, a screen change not yet drawn (screenId differs from frameCounter) or a
        // key that reported animation skips the per-screen step for this frame. Only a redraw is
        // requested.
        if (paused || busyFlagEc || ballMoving || confirmOpen || aimLocked || fadeFlag || pendingRefresh || blocked || screenId != frameCounter || animating) {
          MapRenderer.invalidateView();
        } else {
        switch (screenId) {
        case SCREEN_SPLASH:
          frameCounter2 += 1;
          MapRenderer.invalidateView();
          break;
        case SCREEN_GUIDE:
          if (tickCount >= 3)
          {
            actionTimer = (short)(1 - actionTimer);
            MapRenderer.invalidateView();
            tickCount = 0;
          }
          break;
        // isLoaded is true only on ticks divisible by both 3 and 11, that is every 33rd tick (0,
        // 33, 66 and so on).
        case 4:
          if (tickCount % 3 == 0)
          {
            cursorIndex = (short)(1 - cursorIndex);
            if (tickCount % 11 == 0)
            {
              isLoaded = true;
            }
            else
            {
              isLoaded = false;
            }
            blinkPhase = (short)(1 - blinkPhase);
          }
          MapRenderer.invalidateView();
          break;
        case GAME_SCREEN:
          if (tickCount >= 1)
          {
            gameState = 0;
            Ball.blinkState = (short)(1 - Ball.blinkState);
            // resetGame sets hole to 28. In that state the ball is moved instead of the text being
            // updated, and only once Ball.ready is set.
            if (hole != 28)
            {
              updateText();
            } else {
              if (Ball.ready)
                moveBall();
            }
            MapRenderer.invalidateView();
            tickCount = 0;
          }
          break;
        case SCREEN_BONUS:
        case SCREEN_ONLINE:
          toggleBlink();
          break;
        case PANEL_CLUB_SELECT:
          switch (Ball3.mode) {
            case 5:
              if (tickCount >= 40) {
                resetShot();
                tickCount = 0;
              }
              MapRenderer.invalidateView();
              break;
            case 1:
              if (tickCount >= 10)
              {
                loadingDone = false;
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
        case MAP_RENDERER:
          advanceCamera();
          MapRenderer.invalidateView();
          tickCount = 0;
          break;
        case PANEL_AIM_DIRECTION:
          HudPanel.update();
          switch (Ball3.phase) {
          case 0:
            // frameStartTime acts as the blink interval in ticks here; resetGame sets it to 5.
            if (tickCount >= frameStartTime) {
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
            finishAim();
            break;
          default:
            break;
          }
          break;
        case PANEL_POWER_GAUGE:
          HudPanel.update();
          switch (Ball3.phaseX) {
          case 0:
            if (tickCount >= frameStartTime) {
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
            // cursorX steps 0, 1, 2 and stops at 2. When Ball3.index is 0, the first step waits
            // until Ball3.count reaches 2, holding for two extra frames.
            if ((Ball3.index != 0) || (cursorX != 0) || (Ball3.count >= 2)) {
              Ball3.count = 0;
              cursorX = (short) (cursorX < 2 ? cursorX + 1 : cursorX);
            } else {
              Ball3.count += 1;
            }

            // cursorX is 1 for a single pass, so exactly one message is queued. It is 15 for index
            // 0, 17 when the index lies within Ball3.low..Ball3.high inclusive, and 16 otherwise.
            if (cursorX == 1)
            {
              if ((Ball3.index == 0)) {
                setPendingCommand((short)15, false);
              } else if ((Ball3.index >= Ball3.low) && (Ball3.index <= Ball3.high)) {
                setPendingCommand((short)17, false);
              } else {
                setPendingCommand((short)16, false);
              }
            }

            if (cursorX >= 2)
            {
              loadingDone = true;
              prepareShot();
              changeScreen(PANEL_CLUB_SELECT);
              tickCount = 0;
            }

            MapRenderer.invalidateView();
            break;
          default:
            break;
          }
          break;
        case PANEL_SWING_FORCE:
          HudPanel.update();
          switch (CaddiePanel.phase) {
          case 0:
            if (tickCount >= frameStartTime) {
              CaddiePanel.toggle = 1 - CaddiePanel.toggle;
              MapRenderer.invalidateView();
            }
            break;
          case 2:
            CaddiePanel.caddieX = -1;
            // stage advances every second tick. Command 18 is queued once, on the tick stage
            // reaches 2, and the pass after that starts the swing.
            if (CaddiePanel.stage < 2) {
              if (tickCount % 2 == 0) {
                CaddiePanel.stage++;
                if (CaddiePanel.stage == 2) {
                  setPendingCommand((short)18, false);
                }
              }
              MapRenderer.invalidateView();
              break;
            }
            startSwing();
            break;
          case 4:
            // Starting from -1, as phase 2 leaves it, caddieX needs six steps of five ticks (about
            // 30 ticks) to pass 4 and move on to screen 26.
            if (tickCount % 5 == 0) {
              CaddiePanel.caddieX++;
              if (CaddiePanel.caddieX > 4) {
                finishSwing();
                changeScreen(26);
                tickCount = 0;
                CaddiePanel.caddieX = -1;
              }
              MapRenderer.invalidateView();
            }
            break;
          case 5:
            showSwingResult();
            repaintRequested = true;
            break;
          case 6:
            updateFlight();
            break;
          case 7:
            // countdown drops by one per frame, and meanwhile only the panel's 170 x 100 area is
            // redrawn. The shot is re-armed on the frame it reaches 0.
            CaddiePanel.countdown--;
            MapRenderer.markDirtyRect(CaddiePanel.panelX, CaddiePanel.panelY, CaddiePanel.panelX + 170, 100 + CaddiePanel.panelY);
            if (CaddiePanel.countdown == 0) {
              CaddiePanel.phase = 0;
              setShotReady(true);
              // close to par: queue the matching message
              if (strokes - parValues[courseHoles[Ball.slot][Ball.sub]] <= 3) {
                setPendingCommand((short)10, false);
              }
              hudVisible = true;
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
        case SCREEN_CHALLENGE:
        case 41:
          if (tickCount % 3 == 0) {
            Ball.flag = (short) (1 - Ball.flag);
            Ball.blink3 = (short) (1 - Ball.blink3);
            blinkPhase = (short)(1 - blinkPhase);
            MapRenderer.invalidateView();
          }
          break;
        case CHAR_SELECT:
          if (tickCount % 3 == 0) {
            // stageIndex climbs to 7, one step every third tick, then the title screen opens with
            // menuChoice 1.
            if (stageIndex < 7)
            {
              stageIndex++;
            }
            else
            {
              menuChoice = 1;
              changeScreen(SCREEN_TITLE);
            }
            MapRenderer.invalidateView();
          }
          break;
        case SCREEN_LOADING:
          // Loading is split into one stage per frame, so the screen can redraw between loads.
          // Images are reloaded only while reloadImages is set, and it is cleared after the last
          // stage loads. Stage 0 first frees every image. The paths include difficulty, so it must
          // hold a valid index when this screen runs.
          switch (gameState) {
          case 0:
            if (reloadImages)
            {
              releaseImages();
              rvCharImages = ImageLoader.loadImages(new StringBuffer().append("/00_rv_char0").append(difficulty).toString());
              figureImages = ImageLoader.loadImages("/00_rv_figure");
              backgroundImages = ImageLoader.loadImages("/01_cm_etc2");
            }
            // ballImages is dropped on every pass through stage 0, whether or not images are
            // reloaded.
            ballImages = null;
            startCourse();
            MapRenderer.invalidateView();
            break;
          case 1:
            if (reloadImages)
            {
              loadPviCharImages();
              pvtCharImages = ImageLoader.loadImages(new StringBuffer().append("/00_pvt_char0").append(difficulty).toString());
              pvtBackImages = ImageLoader.loadImages("/00_pvt_back");
              clubImages = ImageLoader.loadImages("/01_rv_dialog");
            }
            initWorld();
            MapRenderer.invalidateView();
            break;
          case 2:
            if (reloadImages)
            {
              loadPvUiImages();
              loadFigureImages();
              pvpTileImages = ImageLoader.loadImages("/00_pvp_tile");
              pvpCharImages = ImageLoader.loadImages(new StringBuffer().append("/00_pvp_char0").append(difficulty).toString());
            }
            setupCamera();
            MapRenderer.invalidateView();
            break;
          case 3:
            if (reloadImages)
            {
              gaugeImages = ImageLoader.loadImages("/01_pvi_effect");
              badgeImages = ImageLoader.loadImages("/01_pvp_effect");
              fontSprites = ImageLoader.loadImages("/holeResult");
              MapRenderer.flushCache();
              reloadImages = false;
            }
            beginRound();
            MapRenderer.invalidateView();
            break;
          case 4:
            // While abortFlag is set, the loading screen does not switch on, but the view still
            // redraws.
            if (!abortFlag)
            {
              changeScreen(MAP_RENDERER);
              setPendingCommand((short)0, false);
            }
            MapRenderer.invalidateView();
            break;
          default:
            break;
          }
          break;
        case 55:
          // The request goes out only while frameCount is 0; later frames poll engine.finished. A
          // result with code 2 leaves this screen unchanged.
          if (frameCount == 0)
          {
            custom.send(engine);
            frameCount += 1;
          }
          else if (engine.finished)
          {
            engine.finished = false;
            if (OnlineTask.success)
            {
              OnlineTask.success = false;
              changeScreen(56);
            }
            else if (OnlineTask.code != 2) {
              changeScreen(57);
            }
          }
          MapRenderer.invalidateView();
          break;
        case 56:
          cursorIndex = (short) (1 - cursorIndex);
          MapRenderer.invalidateView();
          break;
        case 57:
        case REMOTE_RANK_SCREEN:
          toggleBlink();
          break;
        case SCREEN_SETTINGS:
          toggleBlink();
          break;
        case INIT_VALUE:
          // Start-up loading is spread over four frames in order 0 to 3. Step 3 frees memory and
          // opens the splash screen.
          switch (gaugeStep) {
          case 0:
            MapRenderer.loadTileImages();
            initResources();
            loadButtonLabels();
            gaugeStep = 1;
            MapRenderer.invalidateView();
            break;
          case 1:
            buttonImages2 = ImageLoader.loadImages("/01_cm_etc");
            numberImages = ImageLoader.loadImages("/00_cm_num");
            gaugeStep = 2;
            MapRenderer.invalidateView();
            break;
          case 2:
            buttonImages3 = ImageLoader.loadImages("/02_cm_menu");
            clubImages3 = ImageLoader.loadImages("/00_mv_config");
            pvBallImages = ImageLoader.loadImages("/01_pv_ball");
            loadingImages = ImageLoader.loadImages("/loading");
            gaugeStep = 3;
            MapRenderer.invalidateView();
            break;
          case 3:
            frameCounter2 = 0;
            logoImage = MapRenderer.loadImage("/ci.png");
            MapRenderer.collectGarbage();
            changeScreen(SCREEN_SPLASH);
            MapRenderer.invalidateView();
            break;
          default:
            break;
          }
          break;
        case SCREEN_NUMBERS:
          switch (gameState) {
          case 0:
            loadCourseData();
            gameState = 1;
            MapRenderer.invalidateView();
            break;
          case 1:
          {
            // The hole before Ball.slot is loaded, clamped to 0, so slots 0 and 1 both load hole
            // 0.
            short slot = (short) (Ball.slot - 1);
            if (slot < 0) {
              slot = 0;
            }
            loadHole(slot);
            gameState = 2;
            MapRenderer.invalidateView();
            break;
          }
          case 2:
            loadCourseImages();
            gameState = 3;
            MapRenderer.invalidateView();
            break;
          case 3:
            gameState = 4;
            MapRenderer.invalidateView();
            break;
          case 4:
            if (!abortFlag)
            {
              pause(100L);
              changeScreen(GAME_SCREEN);
            }
            MapRenderer.invalidateView();
            break;
          default:
            break;
          }
          break;
        case 84:
          currentPlayer += 1;
          MapRenderer.invalidateView();
          break;
        case REMOTE_RECORD:
          // This uses the same send-once, then poll pattern as screen 55. On code 2,
          // confirmPending is set, and from then on the screen only blinks while it stays set. On
          // success, records are saved before moving to screen 55.
          if (frameCount == 0)
          {
            custom.send(engine);
            frameCount += 1;
          }
          else if (confirmPending)
          {
            toggleBlink();
          }
          else if (engine.finished)
          {
            engine.finished = false;
            if (OnlineTask.success)
            {
              OnlineTask.success = false;
              saveRecords();
              changeScreen(55);
            }
            else if (OnlineTask.code == 2) {
              confirmPending = true;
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
      if (screenId != frameCounter) {
        MapRenderer.invalidateView();
      }

      isRunning = false;
      // A repaint happens only when both repaintRequested and dirty are set; both are cleared
      // here.
      if (repaintRequested && dirty)
      {
        dirty = false;
        if ((clipW > 0) && (clipH > 0))
        {
          // repaint only the clip region when it lies fully on screen
          if ((animTick >= 0) && (animTarget >= 0) && (animTick + clipW <= bufferWidth) && (animTarget + clipH <= screenHeight)) {
            repaint(animTick, animTarget, clipW, clipH);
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

        // Waits in 20 ms sleeps until drawPending is true. While it stays false, the loop does not
        // advance.
        while (!drawPending) {
          try {
            Thread.sleep(20L);
          } catch (Exception e) {
          }
        }
      }
      if (debugFlag) {
        setPaused(true);
      }

      // The target frame time is frameBudget + 60 ms. For example, with frameBudget 0 and 25 ms of
      // work, the loop sleeps 35 ms. A frame that overruns does not sleep at all.
      lastTouchMs = (frameBudget + 60 - (System.currentTimeMillis() - frameStartMs));
      if (lastTouchMs > 0L) {
        pause(lastTouchMs);
      }
      // tickCount wraps at 1000. Since 999 and 0 are both multiples of 3, every-third-tick steps
      // fire on two ticks in a row at each wrap.
      tickCount = ((tickCount + 1) % 1000);
    }
    midlet.quit();
  }

  /**
   * Builds the two back buffers and reads initSt.dat. The file is a one-byte header followed by
   * blocks, each preceded by a 4-byte length read with bytesToInt. The first block is read and
   * discarded, the second holds the angle table, and the third holds the course tables.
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
    long seed = 31415L;
    angleTable = new long[91];
    ByteArrayInputStream stream = new ByteArrayInputStream(MapRenderer.readResource("/initSt.dat"));
    byte[] header = new byte[1];
    stream.read(header, 0, header.length);
    byte[] firstSize = new byte[4];
    stream.read(firstSize, 0, firstSize.length);
    byte[] firstBlock = new byte[MapRenderer.bytesToInt(firstSize)];
    stream.read(firstBlock, 0, firstBlock.length);
    int readPos = 0;
    int readLen = 0;
    byte[] tableSize = new byte[4];
    stream.read(tableSize, 0, tableSize.length);
    byte[] tableBytes = new byte[MapRenderer.bytesToInt(tableSize)];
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
    byte[] data = new byte[MapRenderer.bytesToInt(dataSize)];
    stream.read(data, 0, data.length);
    ByteArrayInputStream dataStream = new ByteArrayInputStream(data);
    // Records are read strictly in file order, and the skip calls consume records that are not
    // kept. Removing or reordering any call shifts every later field.
    MapRenderer.skipRecord(dataStream);
    holeInfo = MapRenderer.readShortArray(dataStream);
    holeScores = MapRenderer.readIntArray(dataStream);
    MapRenderer.skipRecord(dataStream);
    courseHoles = MapRenderer.readShortMatrix(dataStream);
    holeFlags = MapRenderer.readShortArray(dataStream);
    parValues = MapRenderer.readShortArray(dataStream);
    MapRenderer.skipTable(dataStream);
    holeLayouts = MapRenderer.readShortMatrix(dataStream);
    holeLines = MapRenderer.readShortMatrix(dataStream);
    holeOffsets = MapRenderer.readIntMatrix(dataStream);
    holeIndices = MapRenderer.readShortArray(dataStream);
    pinPositions = MapRenderer.readShortMatrix(dataStream);
    teePositions = MapRenderer.readShortMatrix(dataStream);
    MapRenderer.skipRecord(dataStream);
    windValues = MapRenderer.readShortArray(dataStream);
    clubValues = MapRenderer.readShortArray(dataStream);
    terrainMaps = MapRenderer.readByteMatrix(dataStream);
  }

  /**
   * Restores a new-game state: frees images and resets scores, counters, rankings and pending
   * input.
   */
  public void resetGame()
  {
    releaseImages();

    Ball.slot = 0;
    Ball.sub = 0;

    initScores();

    difficulty = -1;
    coinsAmount = 0;
    totalScore = 10000;
    frameStartTime = 5L;
    confirmed = false;

    completedLevels = new short[3];
    for (int i = 0; i < 3; i++)
    {
      completedLevels[i] = 6;
    }
    for (int i = 0; i < 3; i++)
    {
      counters[i] = 0;
    }
    bonusPoints = 0;
    penaltyPoints = 0;

    holePars = new short[8];
    for (int i = 0; i < 8; i++)
    {
      holePars[i] = 0;
    }
    confirmFlag = false;
    earnedMoney = 0;
    bestScore3 = 0;
    bestPlacement = 0;
    bestStreak = 0;
    alHitCount = 0;

    editMode = false;

    playerNames = new String[10];
    pathZs = new short[10];
    lineWidths = new short[10];
    levelPars = new short[10];
    levelWidths = new short[10];
    defaultNames = new String[10];
    bonusTable = new short[10];
    difficultyLevels2 = new short[10];
    displayNames = new String[10];
    levelSpeeds = new short[10];
    playerNames[0] = "Tyler";pathZs[0] = 1;
    playerNames[1] = "Vincent";pathZs[1] = 2;
    playerNames[2] = "Nathan";pathZs[2] = 3;
    playerNames[3] = "Harold";pathZs[3] = 4;
    playerNames[4] = "Travis";pathZs[4] = 5;
    playerNames[5] = "Sally"; pathZs[5] = 6;
    playerNames[6] = "Bruce"; pathZs[6] = 7;
    playerNames[7] = "Gary";  pathZs[7] = 8;
    playerNames[8] = "Casey"; pathZs[8] = 9;
    playerNames[9] = "Cody"; pathZs[9] = 10;
    for (int i = 0; i < 10; i++)
    {
      lineWidths[i] = 0;
      // Gives 20, 17, 15, 13 and so on down to 1 for ranks 0 to 9. Rank 0 is 20; after that each
      // value is 19 - 2i. levelWidths uses the same series.
      levelPars[i] = ((short)((i == 0 ? 20 : 19) - i * 2));
      levelWidths[i] = ((short)((i == 0 ? 20 : 19) - i * 2));
      defaultNames[i] = playerNames[i];
      displayNames[i] = playerNames[i];

      bonusTable[i] = 0;
      difficultyLevels2[i] = ((short)(i + 1));
      levelSpeeds[i] = ((short)(i + 1));
    }
    hole = 28;
    Ball.distance = 0;
    Ball.index2 = 0;
    bestTime = 0;
    // Setting both back to -100 drops any pending or held key.
    lastHole = -100;
    lastAngle = -100;
    busyFlagEc = false;
    ballMoving = false;
    blocked = false;
    fadeFlag = false;
    paused = false;
    pendingRefresh = false;
    abortFlag = false;
  }

  /**
   * Drops image references so their memory can be reclaimed; collectGarbage runs last, after every
   * reference is gone. The lazy loaders and the loading screen reload what is needed.
   */
  public void releaseImages()
  {
    titleImage = null;
    courseImages = null;
    bunkerImages = null;
    arrowImages = null;
    numberFont = null;
    ballImages2 = null;
    resultImage = null;
    backgroundImage = null;
    pvUiImages = null;
    pviCharImages = null;
    pvtCharImages = null;
    pvtBackImages = null;
    gaugeImages = null;
    avatarImages = null;
    ballImages = null;
    releaseImages2();
    pvpTileImages = null;
    pvpCharImages = null;
    badgeImages = null;
    rvCharImages = null;
    figureImages = null;
    backgroundImages = null;
    fontSprites = null;

    clubImages = null;
    dialogImage = null;
    cursorImage = null;
    background = null;
    helpImage = null;
    statImages = null;
    clubImages4 = null;
    buttonImages = null;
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
   * Loads only when the array is null. After a difficulty change, releaseImages must run first or
   * the old character images stay in use.
   */
  public void loadPviCharImages()
  {
    if (pviCharImages == null) {
      pviCharImages = ImageLoader.loadImages(new StringBuffer().append("/00_pvi_char0").append(difficulty).toString());
    }
  }

  public void loadPvUiImages()
  {
    if (pvUiImages == null) {
      pvUiImages = ImageLoader.loadImages("/00_pv_ui");
    }
  }

  // Reads the UTF string with the given index from the offset table at the start of packedData.
  public static String readStringAt(int offset)
  {
    // The offset table starts at byte 2, with one little-endian 16-bit start offset per string. A
    // string ends where the next one starts, so entry offset+1 must exist. For example, index 3
    // reads its start from bytes 8-9 and its end from bytes 10-11.
    int pos = 2 + 2 * offset;
    int start = packedData[pos] & 0xFF | (packedData[(pos + 1)] & 0xFF) << 8 & 0xFFFF;
    int end = packedData[(pos + 2)] & 0xFF | (packedData[(pos + 3)] & 0xFF) << 8 & 0xFFFF;

    String result = null;

    try
    {
      int len = end - start;
      // The two-byte big-endian length placed in front lets readUTF decode the raw bytes as
      // modified UTF-8.
      byte[] raw = new byte[len + 2];
      raw[0] = ((byte)(len >> 8 & 0xFF));
      raw[1] = ((byte)(len & 0xFF));
      System.arraycopy(packedData, start, raw, 2, len);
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
            String nextStr = text.substring(start, end);
            out.addElement(nextStr);
          }
          start = end + 1;
        }
        else if (text.charAt(end) == ' ')
        {
          // Width is checked only on reaching a space. An overlong line is cut at the previous
          // space, and end is set back so scanning resumes just after it.
          if (textFont.stringWidth(segment) > width)
          {
            end = lastSpace;
            String line = text.substring(start, end);
            out.addElement(line);
            start = end + 1;
          }
          else
          {
            lastSpace = end;
          }
        }
      }
      else if (textFont.stringWidth(text.substring(start)) > width)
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
    // Recreating messageQueue drops any queued messages. packedData now holds the string table
    // that readStringAt uses.
    messageQueue = new Vector();
    packedData = MapRenderer.readResource("/str.scr");
  }

  public void loadMapNames()
  {
    // Replaces packedData, so readStringAt returns map names from here on until loadStringData
    // runs again.
    packedData = MapRenderer.readResource("/mapFile.scr");

    // Exactly 48 names are read, so the file's offset table needs 49 entries.
    holeNames = new String[48];
    for (int i = 0; i < holeNames.length; i++)
    {
      holeNames[i] = readStringAt(i);
    }
  }
}

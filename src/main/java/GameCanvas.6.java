import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    public static GolfSuperstars midlet;

    Thread thread;

    public static int[][] intData;

    public static String[][] textTable;

    public static Course course;

    public static short currentMode;

    public static boolean paused = false;

    public static boolean loaded = false;

    public static boolean inTransition = false;

    public static boolean shotStarted = false;

    public static int baseTimer;

    public static int level;

    public static int timer;

    public static boolean updated;

    public static boolean ready = true;

    public static Image backgroundImage;
    public static Image[] iconImages;
    public static Image[] tileImages;
    public static Image[] markerImages;
    public static Image[] hudImages;
    public static Image logoImage;
    public static Image[] playerImages;
    public static Image[] fontImages;
    public static Image[] puttingZoomImages;

    public static boolean aimLocked;

    // Off-screen buffers; the first one is painted into directly.
    public static Image[] bufferImages;

    public static long pinX;

    public static long pinY;

    public static long shotDistance;

    public static long aimX;

    public static long aimY;

    public static int keyCode;

    public static Ball3 shot = null;

    public static Ball2 ball = null;

    public static short[] rankScores;
    public static String[] rankNames;
    public static short[] rankPositions;

    /** Leaderboard page that contains the player (five names per page). */
    public static short rankPage;

    public static short blinkPhase;

    public static short scrollOffset = -100;

    public static short cursor;

    public static int[] settings;

    public static String[] labels;

    /** Hole table index per course and hole. */
    public static short[][] holeTable;

    public static short[] holeSettings;

    public static short[] holePar;

    public static short[][] itemBonus;

    public static short[][] shortTable;

    public static int[][] grid;

    public static short[] shortList;

    public static byte[][] byteData;

    public static short[] playerBonus;

    /** Per golfer lower and upper bound of the random hole score. */
    public static short[][] scoreRange;

    public static short[][] difficultyBonus;

    public static int[] intValues;

    public static int playerIndex;

    public static int[] choices = {0, 0, 0};

    public static int count;

    public static int club;

    public static int clubMode;

    public static int direction;

    public static int autoClub;

    public static int strokes;

    public static int zoom;

    public static long teeX;

    public static long teeY;

    public static short shotPhase;

    public static short powerLevel;

    public static short[] itemLevels;

    public static short[] opponentData;

    public static short[] ranks;

    public static String[] playerNames;

    public static short[] scores;

    public static short[] levels;

    public static String[] messages;

    public static short[][] characterStats = {{9, 11}, {7, 6}, {5, 9}};

    public static boolean visible;

    public static boolean finished = false;

    private static short frame;

    public static int screenWidth = 240;

    public static int screenHeight = 320;

    public static int menuY;

    public static int menuX;

    private static boolean initialized = false;

    // Results of the last stepPhysics call.
    static long stepX;
    static long stepY;
    static long stepSpeed;
    static long stepSpin;

    // Precomputed putting path, replayed by updateAimPreview.
    static int pathIndex;
    static long[] pathX;
    static long[] pathY;

    public static long lastTime = 0L;

    public static boolean fastMode;

    public short holdCounter;

    public boolean running;

    private static String buildNumber = "14228";

    public static void updateLeaderboard() {
        Random random = new Random();
        int playerSlot = 0;

        // Characters 0, 1 and 2 sit in leaderboard slots 9, 8 and 7. Any other playerIndex leaves
        // playerSlot at 0.
        switch (playerIndex) {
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

        prepareRanking();

        for (int i2 = 0; i2 < 10; i2++) {
            if (i2 == playerSlot) {
                // The player's slot adds strokes over par. Every other slot gets a random result.
                scores[i2] += strokes - holePar[holeTable[GameProgress.courseIndex][GameProgress.holeIndex]];
            } else {
                // A random value from the golfer's own range, plus a per-level bonus and a
                // per-golfer bonus. levels[playerSlot] must be at least 1.
                int result = Math.abs(random.nextInt()) % (scoreRange[i2][1] - scoreRange[i2][0] + 1)
                        + scoreRange[i2][0]
                        + (difficultyBonus[i2][levels[playerSlot] - 1] + playerBonus[i2]);
                // Each opponent's hole result is clamped to the range -2 to 4.
                int atLeast = result < -2 ? -2 : result;
                int clamped = atLeast > 4 ? 4 : atLeast;
                scores[i2] += clamped;
            }
        }

        // A rank is 1 plus the number of golfers with a strictly lower score, so tied scores share
        // a rank. Scores 0, 0 and 3 rank 1, 1 and 3.
        for (int i2 = 0; i2 < 10; i2++) ranks[i2] = 1;

        for (int c = 0; c < 10; c++)
            for (int d = 0; d < 10; d++)
                if (c != d && scores[c] > scores[d]) ranks[c]++;

        rankScores = new short[10];
        rankNames = new String[10];
        rankPositions = new short[10];

        for (int i2 = 0; i2 < 10; i2++) {
            rankScores[i2] = scores[i2];
            rankNames[i2] = playerNames[i2];
            rankPositions[i2] = ranks[i2];
        }

        // Sorts by rank, ascending. Score, position and name are swapped together so the three
        // arrays stay aligned.
        for (int c = 0; c < 9; c++) {
            for (int d = c + 1; d < 10; d++) {
                if (rankPositions[c] > rankPositions[d]) {
                    short tmpScore = rankScores[c];
                    rankScores[c] = rankScores[d];
                    rankScores[d] = tmpScore;
                    short tmpPosition = rankPositions[c];
                    rankPositions[c] = rankPositions[d];
                    rankPositions[d] = tmpPosition;
                    String tmpName = rankNames[c];
                    rankNames[c] = rankNames[d];
                    rankNames[d] = tmpName;
                }
            }
        }

        rankPage = -1;
        for (int i2 = 0; i2 < 10; i2++) {
            switch (playerIndex) {
                case 0:
                    if (rankNames[i2].compareTo(getText(65)) == 0) {
                        // Five names per page, so sorted index 7 is on page 1.
                        rankPage = (short) (i2 / 5);
                    }
                    break;
                case 1:
                    if (rankNames[i2].compareTo(getText(66)) == 0) {
                        rankPage = (short) (i2 / 5);
                    }
                    break;
                case 2:
                    if (rankNames[i2].compareTo(getText(67)) == 0) {
                        rankPage = (short) (i2 / 5);
                    }
                    break;
                default:
                    break;
            }
            if (rankPage != -1) break;
        }

        // If the player's name is not found, the leaderboard opens on the first page.
        rankPage = rankPage == -1 ? (short) 0 : rankPage;
        blinkPhase = 0;

        loadHoleSetting(holeSettings[holeTable[GameProgress.courseIndex][GameProgress.holeIndex]]);

        ScreenPainter.drawPanelByMode(bufferImages[0].getGraphics(), 28);
    }

    public void reBall() {
        Ball2.startX = MapRenderer.toFixed((long) Ball2.holeX);
        Ball2.startY = MapRenderer.toFixed((long) (Ball2.holeY + Ball2.holeDistance));
        Ball2.previewX = Ball2.startX;
        Ball2.previewY = Ball2.startY;
        Ball2.posX = Ball2.startX;
        Ball2.posY = Ball2.startY;

        Ball2.speed = MapRenderer.toFixed(9L);
        Ball2.velX = MapRenderer.toFixed(0L);
        Ball2.velY = -Ball2.speed;

        Ball2.angle = 0;
        Ball2.stepCount = 0;
        Ball2.countdown = 4;

        // A negative holeDistance makes the next startHole build a fresh Ball2 from the fairway
        // ball. A putt replay overwrites it with the remaining distance, and startHole(true) then
        // keeps the same Ball2.
        Ball2.holeDistance = -1;

        ScreenPainter.drawTileFill(bufferImages[0].getGraphics());
    }

    public void setupAimView() {
        int powerScale = 12;

        // Power grows by 12 for every 4 units of distance, plus a base of 12. A distance of 10
        // gives 12 * 2 + 12 = 36.
        Ball2.power = powerScale * ((int) shotDistance / 4) + powerScale;

        Ball2.posX = Ball2.startX;
        Ball2.posY = Ball2.startY;

        initShotParams();

        Ball2.dirtyLeft = (short) MapRenderer.toInt(Ball2.posX);
        Ball2.dirtyTop = (short) MapRenderer.toInt(Ball2.posY);
        Ball2.dirtyRight = (short) (MapRenderer.toInt(Ball2.posX) + 5);
        Ball2.dirtyBottom = (short) (MapRenderer.toInt(Ball2.posY) + 5);

        // A negative holdCounter starts a pause before input is taken.
        holdCounter = -20;

        ScreenPainter.drawTileFill(bufferImages[0].getGraphics());
    }

    public void clampBounds(int left, int top, int right, int bottom) {
        // Only grows the dirty rectangle to cover the given box. It never shrinks.
        Ball2.dirtyLeft = (short) (Ball2.dirtyLeft > left ? left : Ball2.dirtyLeft);
        Ball2.dirtyTop = (short) (Ball2.dirtyTop > top ? top : Ball2.dirtyTop);
        Ball2.dirtyRight = (short) (Ball2.dirtyRight < right ? right : Ball2.dirtyRight);
        Ball2.dirtyBottom = (short) (Ball2.dirtyBottom < bottom ? bottom : Ball2.dirtyBottom);
    }

    public void advanceBall() {
        stepPhysics(Ball2.posX, Ball2.posY, Ball2.holeY, Ball2.speed, Ball2.velX,
                Ball2.velY, Ball2.angle, Ball2.spin);

        Ball2.posX += stepX;
        Ball2.posY += stepY;
        Ball2.speed = stepSpeed;
        Ball2.spin = stepSpin;

        // Dirties a box 5 pixels around the ball's new position.
        clampBounds(MapRenderer.toInt(Ball2.posX) - 5,
                MapRenderer.toInt(Ball2.posY) - 5,
                MapRenderer.toInt(Ball2.posX) + 5,
                MapRenderer.toInt(Ball2.posY) + 5);

        ball.trail[Ball2.trailIndex][0] = Ball2.posX;
        ball.trail[Ball2.trailIndex][1] = Ball2.posY;
        Ball2.trailIndex++;

        // The countdown runs 4, 3, 2, 1, 0 and fires when it goes to -1. So every fifth step the
        // speed drops by one unit, never below 3, and the velocity is re-aimed straight up.
        if (0 > --Ball2.countdown) {
            Ball2.countdown = 4;

            if (3 > MapRenderer.toInt(Ball2.speed -= MapRenderer.toFixed(1L))) {
                Ball2.speed = MapRenderer.toFixed(3L);
            }

            Ball2.velX = MapRenderer.toFixed(0L);
            Ball2.velY = -Ball2.speed;
        }

        if (0 > --Ball2.stepCount) {
            Ball2.stepCount = 0;
            Ball2.phase = 0;
            holdCounter = 0;
            Ball2.recordTrail = false;
        }

        // Stop once the ball has covered 70% of the distance from the start to the hole.
        if (distance(Ball2.startX, Ball2.startY, Ball2.posX, Ball2.posY)
                > distance(MapRenderer.toFixed((long) Ball2.holeX), MapRenderer.toFixed((long) Ball2.holeY),
                Ball2.startX, Ball2.startY) * 7L / 10L) {
            Ball2.stepCount = 0;
            Ball2.phase = 0;
            holdCounter = 0;
            Ball2.recordTrail = false;
            ready = true;
            delay(800L);
        }

        MapRenderer.addArea(
                Ball2.dirtyLeft,
                Ball2.dirtyTop,
                Ball2.dirtyRight,
                Ball2.dirtyBottom);
    }

    public void initShotParams() {
        Ball2.spin = 0L;
        // Speed is 9% of power in whole units, with a minimum of 3. Power 36 gives 9 * 36 / 100 =
        // 3.
        Ball2.speed = MapRenderer.toFixed((long) (9 * Ball2.power / 100));

        if (MapRenderer.toFixed(3L) > Ball2.speed)
            Ball2.speed = MapRenderer.toFixed(3L);

        Ball2.velX = MapRenderer.toFixed(0L);
        Ball2.velY = -Ball2.speed;

        Ball2.stepCount = 0;
        Ball2.countdown = 4;

        // Count the steps the ball needs to cover its distance.
        short stepSize = (short) MapRenderer.toInt(Ball2.speed);
        // Uses power before it is reset to 0 below, so this must stay above the reset.
        short remaining = (short) (Ball2.maxDistance * Ball2.power / 100);
        while (0 < remaining) {
            remaining -= stepSize;
            Ball2.stepCount++;

            if (0 > --Ball2.countdown) {
                Ball2.countdown = 4;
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

        Ball2.countdown = 4;

        Ball2.swinging = false;
        Ball2.released = false;

        Ball2.stage = 1;
        Ball2.power = 0;
        Ball2.bestTiming = 10000;
        Ball2.sampleIndex = 0;
    }

    public void loadZoomImages() {
        if (puttingZoomImages == null)
            puttingZoomImages = ImageLoader.loadImage("/puttingZoom");
    }

    public void releaseZoomImages() {
        puttingZoomImages = null;
    }

    /**
     * The radius is in fixed point and inclusive.
     */
    public boolean isNearHole(long x, long y, long radius) {
        if (distance(x, y,
                MapRenderer.toFixed((long) Ball2.holeX),
                MapRenderer.toFixed((long) Ball2.holeY)) <= radius)
            return true;

        return false;
    }

    public void updateHoleCutscene() {
        // Command 11 is queued only on the first frame. The last frame is held and the phase moves
        // to 4.
        if (Ball2.frameIndex++ == 0) {
            setPendingCommand((short) 11, false);
        }

        if (Ball2.frameIndex == Ball2.frames.length) {
            Ball2.frameIndex = Ball2.frames.length - 1;
            Ball2.phase = 4;
        }

        MapRenderer.addArea(Ball2.zoomX, Ball2.zoomY,
                Ball2.zoomX + 170,
                100 + Ball2.zoomY);
    }

    public void updateAimPreview() {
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

            MapRenderer.addArea(Ball2.zoomX, Ball2.zoomY,
                    Ball2.zoomX + 170,
                    100 + Ball2.zoomY);
            return;
        }

        if (Ball2.ballSettled) {
            updateHoleCutscene();
            return;
        }

        Ball2.previewX = pathX[pathIndex];
        Ball2.previewY = pathY[pathIndex];

        short remaining = (short) MapRenderer.toInt(Math.abs(distance(Ball2.previewX, Ball2.previewY,
                MapRenderer.toFixed((long) Ball2.holeX),
                MapRenderer.toFixed((long) Ball2.holeY))));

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
            int centerX = Ball2.zoomX + 85;
            int centerY = Ball2.zoomY + 50;

            // The zoom window is 170 x 100, so its centre is at (85, 50). Offsets from the hole
            // are magnified 4x across and 2x down.
            Ball2.zoomBallX = centerX
                    + MapRenderer.toInt((pathX[pathIndex] - MapRenderer.toFixed((long) Ball2.holeX)) * 4L);

            Ball2.zoomBallY = centerY
                    + MapRenderer.toInt((pathY[pathIndex] - MapRenderer.toFixed((long) Ball2.holeY)) * 2L);
        }

        pathIndex++;

        // At the end of the path, a ball near the hole waits 10 frames in phase 7. Otherwise the
        // next putt starts right away.
        if (pathIndex == pathX.length) {
            if (Ball2.nearHole) {
                Ball2.phase = 7;
                Ball2.waitFrames = 10;
            } else {
                Ball2.phase = 0;
                startHole(true);

                // startHole has already counted the new stroke, and may have ended the hole at 4
                // over par.
                if (strokes - holePar[holeTable[GameProgress.courseIndex][GameProgress.holeIndex]] <= 3) {
                    setPendingCommand((short) 10, false);
                }

                ready = true;
            }
        }

        if (Ball2.nearHole) {
            MapRenderer.addArea(Ball2.zoomX, Ball2.zoomY,
                    Ball2.zoomX + 170,
                    100 + Ball2.zoomY);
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
        short column = (short) (5 + (MapRenderer.toInt(x) - 53 - 1) / 27);
        short row = (short) (7 - holeY / 27 + (MapRenderer.toInt(y) - 10 - 1) / 27);

        // Clamps the cell to the 15 x 15 slope grid, so a ball off the green reads the edge cell.
        if (0 > column) column = 0;
        else if (15 <= column) column = 14;

        if (0 > row) row = 0;
        else if (15 <= row) row = 14;

        long slopeX = Math.abs(MapRenderer.toFixed((long) ball.slope[row][column][0]));

        // A sideways slope adds half its size to spin, with the opposite sign. A slope of -2 adds
        // toFixed(1).
        if (MapRenderer.toFixed(0L) != slopeX) {
            spin += MapRenderer.fixedDiv(MapRenderer.fixedMul(0 > ball.slope[row][column][0] ?
                    slopeX : -slopeX, MapRenderer.toFixed(50L)), MapRenderer.toFixed(100L));
        }

        long slopeY = Math.abs(MapRenderer.toFixed((long) ball.slope[row][column][1]));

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
        long cos = MapRenderer.cosFixed(angle + MapRenderer.toInt(spin));
        long sin = MapRenderer.sinFixed(angle + MapRenderer.toInt(spin));

        stepX = MapRenderer.fixedMul(forwardVel, cos) + MapRenderer.fixedMul(sideVel, sin);

        stepY = MapRenderer.fixedMul(forwardVel, sin) - MapRenderer.fixedMul(sideVel, cos);

        stepSpeed = speed;
        stepSpin = spin;
    }

    public void precalculatePath() {
        long[] xs = new long[100];
        long[] ys = new long[100];

        int savedSteps = Ball2.stepCount;
        int savedCountdown = Ball2.countdown;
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
                    Ball2.angle,
                    Ball2.spin);

            Ball2.previewX += stepX;
            Ball2.previewY += stepY;
            Ball2.speed = stepSpeed;
            Ball2.spin = stepSpin;

            xs[stepIndex] = Ball2.previewX;
            ys[stepIndex] = Ball2.previewY;

            short remaining = (short) MapRenderer.toInt(
                    Math.abs(distance(Ball2.previewX,
                            Ball2.previewY,
                            MapRenderer.toFixed((long) Ball2.holeX),
                            MapRenderer.toFixed((long) Ball2.holeY))));

            // Leaving the 202-pixel range zeroes stepCount, so the stepCount check below ends the
            // path on this same step.
            if (202 < remaining) {
                remaining = 202;
                Ball2.stepCount = 0;
            }

            Ball2.holeDistance = remaining;

            shotDistance = Ball2.holeDistance * 4 / 27;

            if (0 > --Ball2.countdown) {
                Ball2.countdown = 4;

                if (3 > MapRenderer.toInt(Ball2.speed -= MapRenderer.toFixed(1L))) {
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

        // Only the preview position and holeDistance are put back. Speed, velocity, spin,
        // stepCount, countdown and shotDistance keep their simulated values.
        Ball2.previewX = savedX;
        Ball2.previewY = savedY;
        Ball2.holeDistance = savedDistance;
    }

    public void computeScreenPosition() {
        long cos = MapRenderer.cosFixed(Ball2.angle);
        long sin = MapRenderer.sinFixed(Ball2.angle);

        // Rotates the start-to-hole vector by the aim angle about the start point.
        long dx = MapRenderer.toFixed((long) Ball2.holeX) - Ball2.startX;
        long dy = MapRenderer.toFixed((long) Ball2.holeY) - Ball2.startY;

        Ball2.holeScreenX = MapRenderer.toInt(
                MapRenderer.fixedMul(dy, cos) + MapRenderer.fixedMul(dx, sin) + Ball2.startX);

        Ball2.holeScreenY = MapRenderer.toInt(
                MapRenderer.fixedMul(dy, sin) - MapRenderer.fixedMul(dx, cos) + Ball2.startY);
    }

    public void startHole(boolean fromPutt) {
        strokes++;

        // Four or more over par ends the hole.
        if (strokes - holePar[holeTable[GameProgress.courseIndex][GameProgress.holeIndex]] >= 4) {
            finishHole();
            changeScreen(26);
            MapRenderer.invalidateView();
            return;
        }

        Ball3.moving = false;
        Ball3.windDirection = 4;
        Ball3.windSpeed = 0;
        Ball3.windTimer = 0;
        Ball3.windFrame = 0;

        MapRenderer.collectGarbage();

        Ball2.phase = 0;

        long dx = pinX - Ball3.ballX;
        long dy = pinY - Ball3.ballY;

        // The fairway path measures the ball-to-pin distance in whole units. The "* 12 / 12"
        // leaves the value unchanged.
        if (Ball2.holeDistance < 0) {
            shotDistance = MapRenderer.toInt(
                    MapRenderer.sqrtFixed(
                            MapRenderer.fixedMul(dx, dx) +
                                    MapRenderer.fixedMul(dy, dy))) * 12 / 12;

            ball = new Ball2();

            ball.init(holePar[holeTable[GameProgress.courseIndex][GameProgress.holeIndex]],
                    (short) strokes,
                    (short) (int) shotDistance,
                    (short) 30, (short) playerIndex);
        } else {
            shotDistance = Ball2.holeDistance * 4 / 27;

            int offsetY = Ball2.holeY - MapRenderer.toInt(Ball2.previewY);
            int offsetX = Ball2.holeX - MapRenderer.toInt(Ball2.previewX);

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

        // reBall reads holeX, holeY and holeDistance, so it must run after they are set. It then
        // sets holeDistance to -1.
        reBall();

        Ball2.frameCount = 0;

        Ball2.markerX = MapRenderer.toInt(Ball2.previewX) + ball.markerOffsets[playerIndex][0];
        Ball2.markerY = MapRenderer.toInt(Ball2.previewY) + ball.markerOffsets[playerIndex][1];

        Ball2.markerFrame = 0;

        club = 7;

        Ball2.swinging = false;
        Ball2.released = false;

        Ball2.stage = 1;
        Ball2.power = 0;
        Ball2.bestTiming = 10000;
        Ball2.sampleIndex = 0;

        MapRenderer.collectGarbage();
    }

    public void prepareShot(boolean keepAim) {
        Ball3.swingState = 0;

        strokes++;

        long dx = pinX - Ball3.ballX;
        long dy = pinY - Ball3.ballY;

        Ball3.lastBallX = Ball3.ballX;
        Ball3.lastBallY = Ball3.ballY;

        // With keepAim the previous aim point, wind and club carry over, and only the swing state
        // is reset.
        if (!keepAim) {
            shotDistance = MapRenderer.toInt(MapRenderer.sqrtFixed(
                    MapRenderer.fixedMul(dx, dx) +
                            MapRenderer.fixedMul(dy, dy))) * 12 / 12;

            autoClub = club = selectClub((int) shotDistance);

            aimX = Ball3.ballX + MapRenderer.fixedMul(
                    MapRenderer.fixedDiv(dx, MapRenderer.toFixed(shotDistance * 12L / 12L)),
                    MapRenderer.toFixed((long) (getClubDistance(false) * 12 / 12)));

            aimY = Ball3.ballY + MapRenderer.fixedMul(
                    MapRenderer.fixedDiv(dy, MapRenderer.toFixed(shotDistance * 12L / 12L)),
                    MapRenderer.toFixed((long) (getClubDistance(false) * 12 / 12)));

            MapRenderer.collectGarbage();

            Random random = new Random();

            Ball3.aimAngle = 0L;

            // Random wind: direction 4 means calm.
            Ball3.windDirection = Math.abs(random.nextInt()) % 9;
            Ball3.windSpeed = Math.abs(random.nextInt()) % (GameProgress.courseIndex == 0 ? 4 : 7);
            // Keeps calm consistent: speed 0 forces direction 4, and direction 4 forces speed 0.
            Ball3.windDirection = Ball3.windSpeed == 0 ? 4 : Ball3.windDirection;
            Ball3.windSpeed = Ball3.windDirection == 4 ? 0 : Ball3.windSpeed;

            Ball3.windTimer = 0;
            Ball3.windFrame = 0;

            powerLevel = 0;

            Ball3.powerStep = 4;
            Ball3.powerDir = 1;
            Ball3.meterDir = 1;
            shotStarted = false;
        }

        Ball3.swingState = 0;
        Ball3.power = 0;
        Ball3.accuracy = 0;
        Ball3.impact = 0;

        // 10000 marks a meter position that has not been set yet.
        Ball3.powerMark = 10000;
        Ball3.accuracyMark = 10000;

        Ball3.moving = false;
        Ball3.shotDone = false;

        applyAimOffset();

        MapRenderer.addArea(0, 0, screenWidth, screenHeight);

        aimLocked = false;
        timer = baseTimer;
    }

    public void initHole(boolean keepAim) {
        shot = new Ball3();

        MapRenderer.collectGarbage();

        // Stroke count starts at 1 for a new hole. prepareShot and startHole add one stroke per
        // further shot.
        strokes = 1;

        if (!keepAim) {
            club = 0;
            autoClub = 0;

            long dx = pinX - Ball3.ballX;
            long dy = pinY - Ball3.ballY;

            shotDistance = MapRenderer.toInt(
                    MapRenderer.sqrtFixed(
                            MapRenderer.fixedMul(dx, dx) +
                                    MapRenderer.fixedMul(dy, dy))) * 12 / 12;

            // The opening aim uses the chosen character's own club values (clubStats with
            // choices[0]), not clubTable.
            aimX = Ball3.ballX + MapRenderer.fixedMul(
                    MapRenderer.fixedDiv(dx, MapRenderer.toFixed(shotDistance * 12L / 12L)),
                    MapRenderer.toFixed((long) (shot.clubStats[playerIndex][choices[0]][0] * 12 / 12)));

            aimY = Ball3.ballY + MapRenderer.fixedMul(
                    MapRenderer.fixedDiv(dy, MapRenderer.toFixed(shotDistance * 12L / 12L)),
                    MapRenderer.toFixed((long) (shot.clubStats[playerIndex][choices[0]][0] * 12 / 12)));

            MapRenderer.collectGarbage();

            Random random = new Random();

            Ball3.aimAngle = 0L;

            Ball3.windDirection = Math.abs(random.nextInt()) % 9;
            Ball3.windSpeed = Math.abs(random.nextInt()) % (GameProgress.courseIndex == 0 ? 4 : 7);
            Ball3.windDirection = Ball3.windSpeed == 0 ? 4 : Ball3.windDirection;
            Ball3.windSpeed = Ball3.windDirection == 4 ? 0 : Ball3.windSpeed;

            Ball3.windTimer = 0;
            Ball3.windFrame = 0;

            // Tee position is kept in whole units, not fixed point.
            teeX = MapRenderer.toInt(Ball3.ballX);
            teeY = MapRenderer.toInt(Ball3.ballY);

            Ball3.powerStep = 4;
            Ball3.powerDir = 1;
            Ball3.meterDir = 1;
            shotPhase = 0;

            applyAimOffset();
        }

        Ball3.swingStep = 0;
        Ball3.power = 0;
        Ball3.accuracy = 0;
        Ball3.impact = 0;

        Ball3.powerMark = 10000;

        Ball3.moving = false;
        Ball3.moving = false;
    }

    public void paintMenuFrame() {
        if (shot != null) {
            // Dirties the 230-pixel menu line, with 2 pixels of padding above and below.
            MapRenderer.addArea(
                    menuX,
                    menuY - 2,
                    menuX + 230,
                    menuY + 10 + 2);
        }
    }

    public void selectPreviousClub() {
        int newClub = club;
        boolean changed = false;

        // Club changes are allowed only in modes 0, 2 and 3. The aim point moves only when the
        // club really changed.
        switch (clubMode) {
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
            club = newClub;
            updateAimPoint();
        }
    }

    public void selectNextClub() {
        int newClub = club;
        boolean changed = false;

        switch (clubMode) {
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
            club = newClub;
            updateAimPoint();
        }
    }

    /** Moves the aim point along the current aim line to the selected club's distance. */
    public void updateAimPoint() {
        long dx = aimX - Ball3.ballX;
        long dy = aimY - Ball3.ballY;

        // Length is in whole units and is converted back to fixed point before dividing, so the
        // direction is a unit vector.
        long length = MapRenderer.toInt(
                MapRenderer.sqrtFixed(MapRenderer.fixedMul(dx, dx) +
                        MapRenderer.fixedMul(dy, dy)));

        if (shot == null)
            shot = new Ball3();

        // Club 0 is the character's own club. Other clubs come from the shared clubTable.
        if (club == 0) {
            aimX = Ball3.ballX + MapRenderer.fixedMul(
                    MapRenderer.fixedDiv(dx, MapRenderer.toFixed(length)),
                    MapRenderer.toFixed((long) (shot.clubStats[playerIndex][choices[0]][0] * 12 / 12)));

            aimY = Ball3.ballY + MapRenderer.fixedMul(
                    MapRenderer.fixedDiv(dy, MapRenderer.toFixed(length)),
                    MapRenderer.toFixed((long) (shot.clubStats[playerIndex][choices[0]][0] * 12 / 12)));
        } else {
            aimX = Ball3.ballX + MapRenderer.fixedMul(
                    MapRenderer.fixedDiv(dx, MapRenderer.toFixed(length)),
                    MapRenderer.toFixed((long) (shot.clubTable[club][0] * 12 / 12)));

            aimY = Ball3.ballY + MapRenderer.fixedMul(
                    MapRenderer.fixedDiv(dy, MapRenderer.toFixed(length)),
                    MapRenderer.toFixed((long) (shot.clubTable[club][0] * 12 / 12)));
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
        updateDirection(dx, dy, MapRenderer.toFixed((long) getClubDistance(false)) * 12L / 12L);

        repaintCanvas();
        // Clearing the angle makes each pending aim offset apply only once.
        Ball3.aimAngle = 0L;
    }

    public void drawHudIcon() {
        if (shot != null) {
            // The area covers HUD slot 6, with its bottom edge 10 pixels above the screen bottom.
            int x = shot.hudPositions[6][0] - 1;

            int y = screenHeight - (hudImages[16].getHeight() + 10);

            MapRenderer.addArea(
                    x,
                    y,
                    x + hudImages[16].getWidth(),
                    y + hudImages[16].getHeight());
        }
    }

    public void repaintFrame() {
        MapRenderer.invalidateView();
    }

    public void repaintCanvas() {
        MapRenderer.invalidateView();
    }

    /** Distance of the selected club plus the item bonus, never below zero. */
    public static int getClubDistance(boolean secondValue) {
        short bonus = 0;

        // Item levels of 6 or more add no bonus.
        if (6 > itemLevels[0])
            bonus = itemBonus[0][itemLevels[0]];

        short base;
        if (0 == club) {
            // secondValue selects the second column of the club entry.
            base = shot.clubStats[playerIndex][choices[0]][secondValue ? 1 : 0];
        } else {
            base = shot.clubTable[club][secondValue ? 1 : 0];
        }

        // A negative bonus larger than the base gives 0, not a negative distance.
        if (0 > base + bonus) {
            return 0;
        }
        return base + bonus;
    }
}

import java.util.Random;

/**
 * Putting green state of screen 25, plus the bouncing 0..150 bar of screens 22 and 23.
 * GameCanvas.setupNextPutt builds one instance per green (init) and turns it (setDirection) after a
 * missed putt; everything else is static and driven by GameCanvas.
 */
public class Ball2 {
    /** Screen-25 phase: 0 idle, 5 aiming, 2 swing, 6 roll (replay of the path), 7 wait, 4 holed. */
    public static int mapMode;
    /** The putt stroke is under way (swing stages); MapRenderer.isBusy reads it. */
    public static boolean moving;
    /** The 0..150 bar of screens 22/23 is running. */
    public static boolean active;
    /** Swing stage: 0 at putt start, counted up to 2 on screen 25, 1 after a reset. */
    public static int stage = 1;
    /** Putt power in percent of maxDistance (setupPuttRoll), 0 after initShotParams. */
    public static int power;
    public static int speedScale = 10000;
    public static int sampleIndex;
    /** Putt aim in degrees, 340..359 or 0..20 (0 = straight at the hole). */
    public static int aim;
    /** Putt attempts given when armed. */
    public static int tries = 3;
    public static boolean resetPending;
    /** Armed: the next select in phase 5 starts the putt. */
    public static boolean ready;
    /** The player skipped the arming and swing of this green. */
    public static boolean skipped;
    /** Aim copied at putt start. */
    public static int startAim;
    /** Blocks the aim keys. */
    public static boolean locked;
    /** Phase-4 timer (-1..5) before the hole result. */
    public static int resultTimer = -1;
    /** Phase-7 wait in frames. */
    public static int countdown;
    /** Top-left corner of the 170 x 100 zoom window. */
    public static int panelX;
    public static int panelY;
    /** Blink 0/1 in phase 0. */
    public static int toggle;
    /** The bouncing bar: level 0..150, step +-3, value = last level shown. */
    public static int level;
    public static int step = 3;
    public static int shownLevel;
    /** Speed decay countdown 4..0 and the step budget of a roll. */
    public static int decayCountdown = 4;
    public static int stepCount;
    /** Ball to hole in green pixels; -1 makes the next setupNextPutt build a fresh Ball2. */
    public static int holeDistance = -1;
    public static int holeX;
    public static int holeY;
    /** Hole on screen after the aim rotation. */
    public static int holeScreenX;
    public static int holeScreenY;
    /** Longest roll in green pixels (power 100). */
    public static int maxDistance;
    public static int trailIndex;
    /** Holed cut-scene frame and orbit step. */
    public static int frameIndex;
    public static int orbitCount;
    /** Ball inside the zoom window. */
    public static int zoomBallX;
    public static int zoomBallY;
    /** The golfer figure beside the ball. */
    public static int markerX;
    public static int markerY;
    public static int markerFrame;
    public static int frameCount;
    public static int viewOffset;
    /** Fixed-point positions and motion (scale 10000). */
    public static long startX;
    public static long startY;
    public static long previewX;
    public static long previewY;
    public static long posX;
    public static long posY;
    public static long speed;
    public static long spin;
    public static long velX;
    public static long velY;
    /** Dirty box of the rolling ball. */
    public static short dirtyLeft;
    public static short dirtyTop;
    public static short dirtyRight;
    public static short dirtyBottom;
    /** The next initShotParams allocates the trail. */
    public static boolean recordTrail;
    public static boolean orbiting;
    public static boolean resumeOrbit;
    /** The ball has dropped: the holed cut-scene runs. */
    public static boolean ballSettled;
    /** The ball is within 20 px of the hole: the zoom window shows. */
    public static boolean nearHole;
    /** Frames of the holed cut-scene; GameCanvas reads only the count and holds the last one. */
    public static int[] frames = new int[12];
    /** Steps of the ball circling the cup rim; GameCanvas reads only the count. */
    public static int[] orbitPoints = new int[8];

    /** Guide positions written by advanceBall. */
    public long[][] trail;
    /**
     * Slope per 27-px cell, [row][column][0 sideways, 1 forward]. The vector points downhill: a
     * sideways value bends the roll by half a degree per step and unit towards its sign, a
     * forward value slows a fast ball. The hole lies in cell [7][7].
     */
    public int[][][] slope;
    /** Golfer figure offset from the ball, per character. */
    public int[][] markerOffsets;

    public Ball2() {
        slope = new int[15][15][2];
        markerOffsets = new int[][] {
            {-24, -30}, {-24, -32}, {-22, -30}
        };
    }

    /**
     * Sets up a fresh green for a ball that came to rest on it. distance is the ball-to-hole
     * distance in fairway units; maxUnits (30) is the longest putt in the same units. The
     * slopes are laid out from the par, the stroke count and the ball-to-hole distance, so a green
     * played again reads the same only when the ball lands as far away after as many strokes.
     */
    public void init(short par, short strokes, short distance, short maxUnits, short character) {
        // 4 units make one 27-px cell of the green.
        maxDistance = maxUnits * 27 / 4;
        if (distance > maxUnits) {
            distance = maxUnits;
        }
        holeDistance = distance * 27 / 4;

        mapMode = 0;
        aim = 0;
        startAim = 0;
        ready = false;
        skipped = false;
        locked = false;
        resetPending = false;
        tries = 3;
        ballSettled = false;
        nearHole = false;
        orbiting = false;
        resumeOrbit = false;
        orbitCount = 0;
        frameIndex = 0;
        countdown = 0;
        resultTimer = -1;
        toggle = 0;
        trailIndex = 0;
        markerFrame = 0;

        // The zoom window sits centred near the bottom, below the hole row.
        panelX = (GameCanvas.screenWidth - 170) / 2;
        panelY = GameCanvas.screenHeight - 130;

        Random random = new Random(par * 7919L + strokes * 131L + distance);
        // The whole green leans to one side; a crown at crownColumn makes the far sides fall
        // away a little more. Behind the hole (rows 0..3) the green rises again.
        int tilt = random.nextInt(2) == 0 ? -1 : 1;
        int crownColumn = 5 + random.nextInt(5);
        for (int row = 0; row < 15; row++) {
            for (int column = 0; column < 15; column++) {
                int x = tilt;
                if (column - crownColumn > 2) {
                    x++;
                } else if (crownColumn - column > 2) {
                    x--;
                }
                slope[row][column][0] = x;
                slope[row][column][1] = row < 4 ? 1 : 0;
            }
        }
    }

    /**
     * Turns the green clockwise on screen by degrees (90, 180 or 270) about the hole cell, so the
     * ball, which setupNextPutt puts straight below the hole again, keeps the slopes it really lies
     * on. 90 brings what was right of the hole below it, 180 what was above, 270 what was left.
     */
    public void setDirection(int degrees) {
        for (int turn = degrees / 90; turn > 0; turn--) {
            int[][][] turned = new int[15][15][2];
            for (int row = 0; row < 15; row++) {
                for (int column = 0; column < 15; column++) {
                    // (x, y) -> (-y, x) for the cell about [7][7] and for its vector.
                    turned[column][14 - row][0] = -slope[row][column][1];
                    turned[column][14 - row][1] = slope[row][column][0];
                }
            }
            slope = turned;
        }
    }
}

/**
 * Fairway shot: aim, the three-press meter, the swing animation of screen 22 and the ball flight
 * of screen 10. The statics are the shot state; one instance (GameCanvas.ball3) holds the club,
 * aim, lie and swing tables. "fixed" is fixed point scaled by 10000 (MapRenderer.toFixed).
 */
public class Ball3 {
    // screen 22 and screen 23 phase: 0 aim, 1 meter, 2 swing; screen 10 flight: 1 flying, 5 at rest
    public static int viewMode;
    public static int sceneMode;
    public static int mode;

    // meter: running, power already set (now reading accuracy), reading 0..100 and in hundredths,
    // signed step per frame in hundredths
    public static boolean meterRunning;
    public static boolean accuracyPhase;
    public static int meterValue;
    public static int meterRaw;
    public static int meterSpeed;
    /** Power reading 0..100 and accuracy reading (10000 = not set). */
    public static int powerValue;
    public static int accuracyValue = 10000;
    /** Aim error in meter steps: 0 perfect, 10000 none. */
    public static int aimError = 10000;
    /** Aim window and perfect window of aimError, set per lie by GameCanvas.setMarginsForMode. */
    public static int low = -12;
    public static int high = 12;
    public static int minPerfect = -1;
    public static int maxPerfect = 1;
    /** Frames the perfect swing has held at stage 2. */
    public static int holdCount;

    public static boolean holed;
    /** Swing-animation curve counter (dropped by one each path frame); also the impact column. */
    public static int spin = 1;
    public static int speedScale = 10000;
    public static int height;
    /** Heading of the ball or aim in degrees 0..359. */
    public static int angle;
    public static int friction = 10000;

    // tee of the hole (from the map), then the start of the current shot; fixed
    public static long startX;
    public static long startY;
    public static long startHeight;
    /** Fly-over camera node, and on screen 22 the row of the swing path. */
    public static int pathIndex;
    public static long followX;
    public static long followY;
    public static long stepX;
    public static long stepY;
    public static int viewX;
    public static int viewY;

    public static int toggle;
    public static int frame;

    // landing marks: bits 1 obstacle, 2 water, 4 bunker (timed), 8 a mark expired
    public static int flashFlags;
    public static int[] flashTimers = new int[3];
    public static int[] slotX = new int[3];
    public static int[] slotY = new int[3];

    /** Ball on the swing animation of screen 22 (screen x, screen y, height above its shadow). */
    public static int shotX;
    public static int shotY;
    public static int shotHeight;

    /** Pending aim rotation in degrees, applied once by applyAimOffset. */
    public static long aimAngle;

    /** Impact cell on the ball, chosenCell = 3 * stance + spin (stance row 0 top..2 bottom, spin column 0 left..2 right). */
    public static int chosenCell = 4;
    public static int stance = 1;

    // ball in flight, fixed: position, last safe spot, next fly-over waypoint, last velocity
    // (x, height, y), flight drift, ticks since launch or contact, height, unit direction
    public static long ballX;
    public static long ballY;
    public static long lastBallX;
    public static long lastBallY;
    public static long nextX;
    public static long nextY;
    public static long dispX;
    public static long dispY;
    public static long dispZ;
    public static long descentDrift;
    public static long arcTicks;
    public static long ballHeight;
    public static long dirX;
    public static long dirY;
    private static long speed;

    /** Wind direction 0..8 (4 calm), strength 0..6, animation timer and frame. */
    public static int windDirection = 4;
    public static int windSpeed;
    public static int windTimer;
    public static int windFrame;
    /** Column of lieModifiers, loftTable and rollTable (the impact cell 0..8). */
    public static int impactCell = 4;
    /** Column of launchTable (the impact column 0..2). */
    public static int impactColumn = 1;
    /** Tile type of the last safe spot: the lie of the next shot. */
    public static short lastLie;
    public static boolean bumped;
    public static boolean landed;
    public static boolean groundContact;

    public static int power;
    public static int accuracy;
    public static int impact;
    public static int powerMark = 10000;
    public static int accuracyMark = 10000;
    public static int powerStep;
    public static int powerDir;
    public static int meterDir;
    public static boolean shotDone;

    public static boolean overPowered;
    public static int overTimer;
    public static int pauseTicks;
    public static int shotType;
    public static int result;
    public static boolean showMeter;

    /** Hole result picture frame (0/4/8), kind (0..2) and score name (0..8). */
    public static int resultFrame;
    public static int resultType;
    public static int scoreName;

    /** Swing animation rows {x offset, screen y, height}; row 0 is the ball on the tee. */
    public short[][] path;
    /** [character][0]: x of the teed ball relative to 85 on the swing scene. */
    public short[][] teeOffsets;
    /** [character]: degrees of aim offset per step of aim error. */
    public short[] aimStep;
    /** [skillLevels[1] 0..9][|aim error| - 1, 0..11]: degrees taken off the aim offset by the skill. */
    public short[][] aimTable;
    /** [character][skillLevels[0] 0..9][carry px, HUD yards] of club 0 (driver). */
    public short[][][] clubStats;
    /** [club 0..7][carry px, HUD yards]; row 0 unused (club 0 is in clubStats), 7 = putter. */
    public short[][] clubTable;
    /** [slot 0..6][x, y] of the HUD items on screens 22/23 (6 = swing icon). */
    public short[][] hudPositions;
    /** [lie 0 tee, 1 green, 2 fairway, 3 rough, 4 bunker]: percent of the club distance. */
    public short[] clubPowers;
    /** [tile type 0..8]: percent of speed kept at a ground contact. */
    public short[] spinFactors;
    /** [character][skillLevels[2] 0..9]: row 0..3 of lieModifiers, loftTable, rollTable, launchTable. */
    public short[][] skillRows;
    /** [row][impact cell 0..8]: percent of distance lost by an off-centre hit. */
    public short[][] lieModifiers;
    /** [row][impact cell 0..8]: launch elevation in degrees. */
    public short[][] loftTable;
    /** [row][impact cell 0..8]: percent of speed kept at a bounce (topspin rolls, backspin stops). */
    public short[][] rollTable;
    /** [row][impact column 0..2]: curve angle in degrees; positive bends the ball left (-x). */
    public short[][] launchTable;

    /** Shot state of a hole: fills the tables and puts the ball on the tee (startX, startY). */
    public Ball3() {
        fillTables();
        ballX = startX;
        ballY = startY;
        lastBallX = startX;
        lastBallY = startY;
        ballHeight = startHeight;
    }

    /** Tables only, for the world-map screens (initShop); the ball is left where it is. */
    public Ball3(String context) {
        fillTables();
    }

    private void fillTables() {
        path = new short[][] {
            {0, 285, 0}, {0, 270, 14}, {0, 256, 26}, {0, 243, 36}, {0, 231, 44},
            {0, 220, 50}, {0, 210, 54}, {0, 201, 56}, {0, 193, 56}, {0, 186, 54},
            {0, 180, 50}, {0, 175, 45}, {0, 171, 39}, {0, 168, 33}
        };
        teeOffsets = new short[][] {{0}, {3}, {-3}};
        aimStep = new short[] {1, 2, 1};

        // reduction = (|error|) * level / 12: nothing at level 0, three quarters at level 9
        aimTable = new short[10][12];
        for (int level = 0; level < 10; level++) {
            for (int i = 0; i < 12; i++) {
                aimTable[level][i] = (short) ((i + 1) * level / 12);
            }
        }

        // driver carry 205 / 220 / 195 px plus 3 px per level; yards = px * 5 / 4
        short[] driver = {205, 220, 195};
        clubStats = new short[3][10][2];
        for (int c = 0; c < 3; c++) {
            for (int level = 0; level < 10; level++) {
                int carry = driver[c] + 3 * level;
                clubStats[c][level][0] = (short) carry;
                clubStats[c][level][1] = (short) (carry * 5 / 4);
            }
        }
        clubTable = new short[][] {
            {0, 0}, {185, 231}, {165, 206}, {145, 181}, {125, 156}, {105, 131}, {80, 100}, {30, 37}
        };

        hudPositions = new short[][] {
            {4, 4}, {4, 22}, {196, 4}, {120, 4}, {4, 40}, {196, 40}, {206, 280}
        };
        clubPowers = new short[] {100, 100, 100, 85, 65};
        spinFactors = new short[] {45, 40, 45, 25, 5, 0, 40, 40, 45};

        skillRows = new short[][] {
            {0, 0, 0, 1, 1, 1, 2, 2, 2, 3},
            {0, 0, 0, 0, 1, 1, 1, 2, 2, 3},
            {1, 1, 1, 1, 2, 2, 2, 3, 3, 3}
        };
        lieModifiers = new short[][] {
            {20, 10, 20, 10, 0, 10, 20, 10, 20},
            {16, 8, 16, 8, 0, 8, 16, 8, 16},
            {12, 6, 12, 6, 0, 6, 12, 6, 12},
            {8, 4, 8, 4, 0, 4, 8, 4, 8}
        };
        loftTable = new short[][] {
            {24, 24, 24, 30, 30, 30, 36, 36, 36},
            {22, 22, 22, 30, 30, 30, 38, 38, 38},
            {20, 20, 20, 30, 30, 30, 42, 42, 42},
            {18, 18, 18, 30, 30, 30, 46, 46, 46}
        };
        rollTable = new short[][] {
            {70, 70, 70, 60, 60, 60, 50, 50, 50},
            {75, 75, 75, 60, 60, 60, 45, 45, 45},
            {80, 80, 80, 60, 60, 60, 40, 40, 40},
            {85, 85, 85, 60, 60, 60, 35, 35, 35}
        };
        launchTable = new short[][] {
            {4, 0, -4}, {5, 0, -5}, {6, 0, -6}, {8, 0, -8}
        };
    }

    /** New hole (MapRenderer.loadMap, before the tee is found): clears the shot state. */
    public static void reset() {
        mode = 0;
        viewMode = 0;
        sceneMode = 0;
        meterRunning = false;
        accuracyPhase = false;
        holed = false;
        meterValue = 0;
        meterRaw = 0;
        powerValue = 0;
        accuracyValue = 10000;
        aimError = 10000;
        holdCount = 0;
        aimAngle = 0L;
        chosenCell = 4;
        stance = 1;
        spin = 1;
        impactCell = 4;
        impactColumn = 1;
        shotX = 0;
        shotY = 0;
        shotHeight = 0;
        flashFlags = 0;
        lastLie = 0;
        bumped = false;
        landed = false;
        groundContact = false;
        ballHeight = 0L;
        arcTicks = 0L;
        speed = 0L;
        overPowered = false;
        overTimer = 0;
        result = 0;
        shotDone = false;
        powerMark = 10000;
        accuracyMark = 10000;
    }

    /** Ball speed (fixed): launch speed, cut at each contact and obstacle. */
    public static long getSpeed() {
        return speed;
    }

    public static void setSpeed(long value) {
        speed = value;
    }

    /** Velocity of the last flight tick (fixed): x, vertical (height), y. */
    public static void setVelocity(int vx, int vz, int vy) {
        dispX = vx;
        dispZ = vz;
        dispY = vy;
    }
}

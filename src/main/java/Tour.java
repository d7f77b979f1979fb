import javax.microedition.lcdui.Image;

/**
 * Tournament progress, the world-map marker, the story dialog and the cursors of the skills (40)
 * and shop (41) screens. The statics are the game state; one instance (GameCanvas.tour) holds
 * the marker positions and the dialog text while the world map is up.
 */
public class Tour {
    /** Tournament 0..7 of the season (row of courseHoles, index of prizeMoney and positions). */
    public static short tournament;
    /** Hole 0..7 inside the tournament (column of courseHoles). */
    public static short hole;
    /** Saved in record 1 and zeroed by resetGame. */
    public static short index2;
    /** Zeroed by resetGame. */
    public static short distance;

    // world-map marker: position, target and step per update, fixed point
    public static boolean moving;
    public static long mapX;
    public static long mapY;
    public static long targetX;
    public static long targetY;
    public static long stepX;
    public static long stepY;

    // blink toggles (0/1) of screen 6 and screens 40/41
    public static short blinkState;
    public static short flag;
    public static short blink3;

    // story dialog: 0 idle, 1 slide in, 2 reveal, 3 wait, 4 next line, 5 end
    public static short dialogState;
    public static short dialogX;
    public static short dialogY;
    public static short speaker;
    public static short textX;
    public static short textY;
    public static short textDirection;
    public static short textMargin;
    public static short textSpeed;
    public static short textDelay;
    public static short textTimer;
    public static short textBase;
    public static short blink;
    public static int maxLineWidth;
    /** Row 0..2 of the page being revealed and the revealed character span of each row. */
    public static short currentLine;
    public static int[] lineStart = new int[3];
    public static int[] lineEnd = new int[3];

    // place of golfer 0 in the season standings, story event bits 1 and 2, player in places 1..4
    public static short firstRank;
    public static short eventFlags;
    public static short upperHalf;

    // screens 40 (skills) and 41 (shop)
    public static short tab;
    public static short popup;
    public static short option;
    public static short skill;
    public static short standingsTop;
    public static short recordsPage;
    public static short category;
    public static short item;
    public static short selection;
    public static short shopScroll;
    public static short standingsPage;
    public static short standingsScroll;

    public static Image[] noteShopImages;

    /** Dialog text, one line per entry; the first character is the speaker's portrait frame. */
    public String[] lines;
    /** First line of the block of [event][character]; row STORY.length closes the last block. */
    public short[][] pageOffsets;
    /** World-map marker x, y per tournament. */
    public int[][] positions;

    /**
     * The story, one row per event (dialogIndex). A line starting with 3 is the coach (portrait
     * frame 3); a line starting with P is the player and gets the character's own frame 0..2.
     * Every block is the same for the three characters except for that digit. Lines are kept to
     * one row of maxLineWidth, because the timed reveal does not wrap.
     */
    private static final String[][] STORY = {
        // 0: new game, before the first tournament
        {"3Welcome to the tour!", "3I'm your coach this year.", "PLet's do this, coach!", "3Eight events. Go win one."},
        // 1: first season, before tournament 2
        {"3One event down.", "3Keep the ball in play.", "PGot it, coach."},
        // 2: won the last tournament
        {"3What a win! Well played.", "PThanks! That felt great.", "3Stay sharp for the next one."},
        // 3: finished last
        {"3Last place. Not good.", "3Spend points on skills.", "PI'll work on my game."},
        // 4: game continued from the save
        {"3Welcome back!", "PReady to play again."},
        // 5: golfer 0 leads the season, the player finished 5th or worse
        {"3The top pro leads again.", "3And you finished far back.", "PI'll catch up, coach."},
        // 6: golfer 0 leads the season, the player finished in the top 4
        {"3The top pro leads again.", "3But you finished close.", "PNext time he's mine."},
        // 7: the player leads the season
        {"3You lead the season!", "PNow I must keep it up."},
        // 8: after shopping
        {"3Nice new gear.", "PIt should help my game."},
        // 9: first season, tournament 3
        {"3This course is windy.", "3Watch the flag and aim.", "POK, I'll mind the wind."},
        // 10: first season, tournament 6
        {"3More than halfway done.", "3The greens here are fast.", "PI'll putt softly."},
        // 11: second season begins
        {"3A new season begins!", "3The field is tougher now.", "PSo am I, coach."},
        // 12: won the last tournament
        {"3Another win! Superb.", "PThis season suits me."},
        // 13: finished last
        {"3Last again? Come on.", "3Train your skills.", "PI won't give up."},
        // 14: not chosen by selectEvent
        {"3Keep at it.", "POK, coach."},
        // 15: golfer 0 leads the season, the player finished 5th or worse
        {"3The top pro is pulling away.", "PI'll close the gap."},
        // 16: golfer 0 leads the season, the player finished in the top 4
        {"3The top pro leads by a hair.", "PI'm right behind him."},
        // 17: the player leads the season
        {"3Top of the table again!", "PI like it up here."},
        // 18: not chosen by selectEvent
        {"3Keep at it.", "POK, coach."},
        // 19: third season begins
        {"3Third season. Big year.", "3Show them what you've got.", "PLet's go!"},
        // 20: won the last tournament
        {"3You won! A true champion.", "PThanks, coach!"},
        // 21: finished last
        {"3Last place? Not like you.", "PI'll bounce back."},
        // 22: not chosen by selectEvent
        {"3Keep at it.", "POK, coach."},
        // 23: golfer 0 leads the season, the player finished 5th or worse
        {"3The top pro is far ahead.", "PNot for long."},
        // 24: golfer 0 leads the season, the player finished in the top 4
        {"3You're close to the top pro.", "POne more push, then."},
        // 25: the player leads the season
        {"3Still on top. Great work!", "PI'll stay there."}
    };

    public Tour() {
        // One cell per tournament. The cheat walk on screen 6 reads this layout: 1 right of 0,
        // 2 up-right of 1, 3 above 2, 4 left of 3, 5 above 4, 6 right of 5, 7 right of 6. All
        // cells keep clear of the dialog box and soft keys at the bottom of a 240x320 screen, and
        // no two are equal (the walk divides by their distance).
        positions = new int[][] {
            {45, 215}, {120, 205}, {190, 170}, {190, 110},
            {110, 110}, {95, 55}, {150, 45}, {205, 35}
        };
    }

    /**
     * Builds the dialog lines of all events, event by event and within an event character 0, 1,
     * 2. pageOffsets gets one more row, whose offsets point at a closing line: the last block
     * ends there and the dialog reads that line once when it ends.
     */
    public void loadLines() {
        int count = 0;
        for (int e = 0; e < STORY.length; e++) {
            count += STORY[e].length * 3;
        }
        lines = new String[count + 1];
        pageOffsets = new short[STORY.length + 1][3];
        int n = 0;
        for (int e = 0; e < STORY.length; e++) {
            for (int c = 0; c < 3; c++) {
                pageOffsets[e][c] = (short) n;
                for (int i = 0; i < STORY[e].length; i++) {
                    String line = STORY[e][i];
                    if (line.charAt(0) == 'P') {
                        line = String.valueOf(c) + line.substring(1);
                    }
                    lines[n++] = line;
                }
            }
        }
        for (int c = 0; c < 3; c++) {
            pageOffsets[STORY.length][c] = (short) n;
        }
        lines[n] = "3";
    }
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable {

    public static GolfSuperstars midlet;
    public static Dialog         dialog;
    public static boolean        ballStopped = false;
    public static Course         course;
    public static int            animFrame2;
    public static boolean        aimLocked   = false;
    public static boolean        running     = true;
    public static Image          titleImage;
    public static Image[]        courseImages;
    public static int            animFrame;
    public static String[]       buttonLabels;
    public static String[]       levelNames;
    public static String[][]     courseNames;
    public static String[]       holeNames2;
    public static String[]       messages;
    public static short[][]      layoutData;
    public static String[][]     helpTexts;
    public static int[][]        scoreTable;
    public static String[]       coachTips;
    public static int[]          scoreBuffer;
    private static final int     FONT_CHAR_WIDTH  = 9;
    private static final int     FONT_CHAR_HEIGHT = 11;
    private static final int     FONT_CHAR_SPACING = 4;
    public static int[]          counters    = { 0, 0, 0 };

    public static short          alHitCount;
    public static short          cursorX;
    public static short[]        holePars;
    public static String[]       playerNames;
    public static String[]       fontNames;

    public static String[]       currentName;
    public static boolean        debugFlag       = false;
    public static int            screenHeight = 320;
    public static int            bufferWidth  = 320;
    public static int            centerX      = (bufferWidth - screenWidth) / 2;
    public static boolean        exitRequested;

    public static boolean        gameRunning     = true;

    private static final int     ENTRY_LIST_LENGTH_2 = 18;
    public static FontRenderer   font;
    public static FontRenderer   textFont;
    private static String buildNumber = "14228";

    public static boolean  autoSave      = false;
    public static Image    backBuffer;
    public static boolean  autoAim       = true;
    public static String   appVersion    = "1.0.0";

    public void loadMenuLabels() {
        courseNames = new String[1][7];
        courseNames[0][0] = readStringAt(115);
        courseNames[0][1] = readStringAt(116);
        courseNames[0][2] = readStringAt(117);
        courseNames[0][3] = readStringAt(118);
        courseNames[0][4] = readStringAt(119);
        // Slot 5 is copied from slot 6 after slot 6 is set, so both end up holding "".
        final String[] row = GameCanvas.courseNames[0];
        courseNames[0][6]= "";
        row[5] = row[6];
    }

    public void clearMenuLabels() {
        courseNames = (String[][])null;
    }
    
    public void loadPromptLabels() {
        GameCanvas.levelNames = new String[8];
        for (int i = 0; i < GameCanvas.levelNames.length; ++i) {
            GameCanvas.levelNames[i] = readStringAt(21 + i);
        }
    }
    
    public void clearPromptLabels() {
        // The reference is dropped before collecting, so the array can be reclaimed.
        GameCanvas.levelNames = null;
        MapRenderer.collectGarbage();
    }
    
    public void loadButtonLabels() {
        GameCanvas.buttonLabels = new String[15];
        // Mapping of slots to string indices: 0..5 use 2..7, 6..8 use 126..128, 9 and 10 use 12
        // and 13, and 11..14 use 8..11 (for example, 14 uses 2+14-5 = 11).
        for (int i = 0; i < GameCanvas.buttonLabels.length; ++i) {
            if (i == 6) {
                GameCanvas.buttonLabels[i] = readStringAt(126);
            } else if (i == 7) {
                GameCanvas.buttonLabels[i] = readStringAt(127);
            } else if (i == 8) {
                GameCanvas.buttonLabels[i] = readStringAt(128);
            }
            else if (i == 9) {
                GameCanvas.buttonLabels[i] = readStringAt(12);
            }
            else if (i == 10) {
                GameCanvas.buttonLabels[i] = readStringAt(13);
            }
            else if (i < 6) {
                GameCanvas.buttonLabels[i] = readStringAt(2 + i);
            }
            else {
                GameCanvas.buttonLabels[i] = readStringAt(2 + i - 5);
            }
        }
    }
    
    public void clearButtonLabels() {
        GameCanvas.buttonLabels = null;
    }

    public void loadAllLabels() {
        fontNames = new String[3];
        for (int i = 0; i < fontNames.length; ++i) {
            fontNames[i] = readStringAt(69 + i);
        }
        currentName = new String[3];
        for (int i = 0; i < currentName.length; currentName[i] = readStringAt(65 + i), ++i) {}
        holeNames2 = new String[8];
        for (int i = 0; i < holeNames2.length; ++i) {
            holeNames2[i] = readStringAt(21 + i);
        }
        messages = new String[8];
        for (int i = 0; i < messages.length; ++i) {
            messages[i] = readStringAt(29 + i);
        }
        helpTexts = new String[3][6];
        // The 18 strings 37..54 fill a 3x6 table row by row. For example, i=7 goes to [1][1] and
        // reads string 44.
        for (int i = 0; i < ENTRY_LIST_LENGTH_2; ++i) {
            helpTexts[i/6][i%6] = readStringAt(37 + i);
        }
        // Tips read strings 55..64 (0x37 onward), right after the help texts. playerNames must
        // already hold at least 10 entries, because each tip is also stored there.
        coachTips = new String[COACH_TIPS_SIZE];
        for (int i = 0; i < coachTips.length; ++i) {
            playerNames[i] = (coachTips[i] = readStringAt(COACH_STAR+ i));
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
        GameCanvas.font = new FontRenderer("/0_font.png", charWidth, charHeight, spacing, extraWidth, ImageLoader.packColor(255, 255, 255));
        GameCanvas.textFont = new FontRenderer("/0_font.png", charWidth, charHeight, spacing, extraWidth, 0);
    }

    public void initScores() {
        GameCanvas.scoreBuffer = new int[6];
    }
    
    public void setScore(final int n, final int n2) {
        // initScores must run first, and n must be in 0..5.
        GameCanvas.scoreBuffer[n] = n2;
    }

    public static void openMoreGames() {
        try {
            // This is cleared before the request, so it stays false even when the request throws
            // and the exception is swallowed.
            GameCanvas.gameRunning = false;
            ((MIDlet) midlet).platformRequest(new StringBuffer()
            .append("http://apps.example/moregames/index2.php?gid=")
            .append(buildNumber).toString());
        }
        catch (Exception ex) {}
    }

    public static void log(final String s) {
        System.out.println(s);
    }

    /**
     * Handles keys for a 48-cell grid of 12 columns by 4 rows, with animFrame2 as the cursor index
     * (0..47). Any key it consumes comes back as -99, and every other code is returned unchanged.
     */
    private int filterKey(int n) {
        // Cells 0..25 append the letters 'A'..'Z' (65 + index). Cells 26..35 are swallowed without
        // appending. Cells 36..47 fall through and return -5 unchanged.
        if (n == -5) {
            if (GameCanvas.animFrame2 < 26) {
                GameCanvas.dialog.appendChar(65 + GameCanvas.animFrame2);
                n = -99;
            }
            else if (GameCanvas.animFrame2 < 36) {
                n = -99;
            }
        }
        else if (n == -3) {
            // Adding 48 before subtracting keeps the operand non-negative, so % always lands in
            // 0..47. For example, from 0 this gives (0+48-1)%48 = 47, wrapping to the last cell.
            GameCanvas.animFrame2 = (GameCanvas.animFrame2 + 48 - 1) % 48;
            n = -99;
        }
        else if (n == -4) {
            GameCanvas.animFrame2 = (GameCanvas.animFrame2 + 48 + 1) % 48;
            n = -99;
        }
        else if (n == -1) {
            // A vertical move jumps a whole row of 12. For example, from 5 this gives (5+48-12)%48
            // = 41, the same column on the bottom row.
            GameCanvas.animFrame2 = (GameCanvas.animFrame2 + 48 - 12) % 48;
            n = -99;
        }
        else if (n == -2) {
            GameCanvas.animFrame2 = (GameCanvas.animFrame2 + 48 + 12) % 48;
            n = -99;
        }
        else if ((n >= 97 && n <= 122) || (n >= 48 && n <= 57)) {
            n = -99;
        }
        return n;
    }
    
    private static void paintBackgroundIfEnabled(final Graphics graphics) {
        if (GameCanvas.autoSave) {
            drawBackground(graphics);
        }
    }

    public static void drawBackgroundImage(final Graphics graphics) {
        ImageLoader.drawImage(graphics, 0, 0, GameCanvas.titleImage);
    }
    
    public static void buildBackgroundTile() {
        try {
            GameCanvas.backBuffer = Image.createImage(GameCanvas.centerX, GameCanvas.screenHeight);
            final Graphics graphics = GameCanvas.backBuffer.getGraphics();
            graphics.setColor(246, 255, 134);
            graphics.fillRect(0, 0, GameCanvas.centerX, GameCanvas.screenHeight);
            final Image image = MapRenderer.loadImage("/bg_pattern.png");
            final int width = image.getWidth();
            final int height = image.getHeight();
            int i = 0;
            // checkerboard: tiles are drawn on alternating cells
            boolean b = false;
            while (i < GameCanvas.centerX) {
                boolean b2 = b;
                for (int j = 0; j < GameCanvas.screenHeight; j += height) {
                    if (b2) {
                        graphics.drawImage(image, i, j, 0);
                    }
                    b2 = !b2;
                }
                b = !b;
                i += width;
            }
        }
        catch (Exception ex) {
            log(new StringBuffer().append("ProcessBackground() EXCEPTION : ").append(ex.toString()).toString());
        }
    }
    
    public static void drawBackground(final Graphics graphics) {
        try {
            // Anchor 20 is TOP|LEFT and anchor 24 is TOP|RIGHT. One copy starts at x=0 and the
            // other ends at bufferWidth.
            graphics.drawImage(GameCanvas.backBuffer, 0, 0, 20);
            graphics.drawImage(GameCanvas.backBuffer, GameCanvas.bufferWidth, 0, 24);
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
            autoAim = ((MIDlet) midlet).getAppProperty("Cheat_Support").equals("ON");
            ConnectionStatus.serverUrl = ((MIDlet) midlet).getAppProperty("URL");
        }
        catch (RuntimeException ex) {
            appVersion = "1.0.0";
            autoAim = false;
            ConnectionStatus.serverUrl = "ranking.example";
        }
    }

}

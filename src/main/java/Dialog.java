import javax.microedition.lcdui.Graphics;

/**
 * Name entry of screen 91. The cursor walks a 12 x 4 grid (GameCanvas.nameCursor, 0..47):
 * cells 0..25 are the letters A..Z and 26..35 the digits, both handled by GameCanvas.filterKey.
 * The bottom row, cells 36..47, reaches dispatchKey as -5: its left half (36..41) deletes the last
 * letter and its right half (42..47) accepts the name. The left soft key also accepts, the right
 * soft key and Back cancel.
 */
public class Dialog {
    private static final int COLUMNS = 12;
    private static final int ROWS = 4;
    private static final int DELETE_FIRST = 36;
    private static final int ACCEPT_FIRST = 42;

    private final StringBuffer text;
    private final int maxLength;

    public Dialog(String text, int maxLength) {
        this.text = new StringBuffer(text);
        this.maxLength = maxLength;
    }

    /**
     * key is what filterKey left over (-99 when it used the key). Returns 2 to accept the name, 1
     * to cancel, 0 otherwise. An empty name cannot be accepted.
     */
    public int dispatchKey(int key) {
        switch (key) {
        case -5:
            if (GameCanvas.nameCursor >= ACCEPT_FIRST) {
                return accept();
            }
            if (GameCanvas.nameCursor >= DELETE_FIRST && text.length() > 0) {
                text.setLength(text.length() - 1);
            }
            return 0;
        case -6:
            return accept();
        case -7:
        case -8:
            return 1;
        default:
            return 0;
        }
    }

    private int accept() {
        return text.length() > 0 ? 2 : 0;
    }

    public String text() {
        return text.toString();
    }

    /** Adds a letter 'A'..'Z' while the name is shorter than maxLength. */
    public void appendChar(int c) {
        if (c >= 'A' && c <= 'Z' && text.length() < maxLength) {
            text.append((char) c);
        }
    }

    /**
     * Draws the name at x, y with the given anchor and an underline caret, charW wide, after it
     * while there is room for another letter.
     */
    public void drawInputText(Graphics graphics, int x, int y, int charW, int charH, int anchor) {
        String s = text.toString();
        GameCanvas.textFont.drawString(graphics, s, x, y, anchor);
        if (text.length() < maxLength) {
            int width = GameCanvas.textFont.stringWidth(s);
            int caretX = x + 1;
            if ((anchor & Graphics.HCENTER) != 0) {
                caretX = x + width / 2 + 1;
            } else if ((anchor & Graphics.RIGHT) == 0) {
                caretX = x + width + 1;
            }
            ImageLoader.fillRect(graphics, caretX, y + charH - 4, charW, 1, 0);
        }
    }

    /**
     * Draws the letter grid with its top left corner at x, y and highlights cell. Cells are 10 x 14
     * pixels on a 10.5 x 16 pitch; the bottom row shows the DEL and OK buttons.
     */
    public void drawLetterGrid(Graphics graphics, int x, int y, int cell) {
        int cellW = 10;
        int cellH = 14;
        int pitchY = 16;
        for (int i = 0; i < DELETE_FIRST; i++) {
            int cx = x + (i % COLUMNS) * 21 / 2;
            int cy = y + (i / COLUMNS) * pitchY;
            ImageLoader.fillRect(graphics, cx, cy, cellW, cellH, i == cell ? ImageLoader.rgb(255, 170, 39) : 0xFFFFFF);
            char c = i < 26 ? (char) ('A' + i) : (char) ('0' + i - 26);
            GameCanvas.textFont.drawString(graphics, String.valueOf(c), cx + cellW / 2, cy, Graphics.HCENTER);
        }
        int rowY = y + (ROWS - 1) * pitchY;
        drawButton(graphics, x, rowY, DELETE_FIRST, ACCEPT_FIRST, cellH, cell, "DEL");
        drawButton(graphics, x, rowY, ACCEPT_FIRST, COLUMNS * ROWS, cellH, cell, "OK");
    }

    private void drawButton(Graphics graphics, int x, int y, int first, int end, int height, int cell, String label) {
        int left = x + (first % COLUMNS) * 21 / 2;
        int right = x + ((end - 1) % COLUMNS) * 21 / 2 + 10;
        boolean selected = cell >= first && cell < end;
        ImageLoader.fillRect(graphics, left, y, right - left, height, selected ? ImageLoader.rgb(255, 170, 39) : 0xFFFFFF);
        GameCanvas.textFont.drawString(graphics, label, (left + right) / 2, y, Graphics.HCENTER);
    }
}

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text drawing for the game. The bitmap sheet is placeholder art, so the text is drawn with the
 * device's small system font in the renderer's colour; the cell size is the sheet's.
 */
public class FontRenderer {
    private final Font systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final int charWidth;
    private final int charHeight;
    private final int color;

    public FontRenderer(String sheet, int charWidth, int charHeight, int spacing, int extra, int color) {
        this.charWidth = charWidth;
        this.charHeight = charHeight;
        this.color = color;
    }

    /** x, y in view coordinates (see ImageLoader); anchor: 0 or 4 left, 1 centre, 8 right; y is the top. */
    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        int horizontal = (anchor & Graphics.HCENTER) != 0 ? Graphics.HCENTER : (anchor & Graphics.RIGHT) != 0 ? Graphics.RIGHT : Graphics.LEFT;
        g.setFont(systemFont);
        g.setColor(color);
        g.drawString(text, GameCanvas.sideMargin + x, y, Graphics.TOP | horizontal);
    }

    public int stringWidth(String text) {
        return systemFont.stringWidth(text);
    }

    public int getHeight() {
        return Math.max(charHeight, systemFont.getHeight());
    }

    public int getCharWidth() {
        return charWidth;
    }
}

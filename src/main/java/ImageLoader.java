import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads the game's images and draws them. Drawing takes view coordinates: the view starts sideMargin
 * pixels into the back buffers' and the canvas's buffer space. A set of frames is stored as one PNG per frame,
 * "<base>_<i>.png" for i = 0, 1, ..., read until the first missing one; a single image is
 * "<base>.png".
 */
public class ImageLoader {

    public static Image[] loadImages(String base) {
        Vector frames = new Vector();
        while (true) {
            Image image = MapRenderer.loadImage(base + "_" + frames.size() + ".png");
            if (image == null) {
                break;
            }
            frames.addElement(image);
        }
        Image[] images = new Image[frames.size()];
        frames.copyInto(images);
        return images;
    }

    public static Image loadImage(String base) {
        return MapRenderer.loadImage(base + ".png");
    }

    /**
     * Draws nothing for a null image: frame() of a set that lacks the frame, and helpImage, which
     * nothing loads.
     */
    public static void drawImage(Graphics g, int x, int y, Image image) {
        if (image != null) {
            g.drawImage(image, GameCanvas.sideMargin + x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawImage(Graphics g, Image image, int x, int y) {
        drawImage(g, x, y, image);
    }

    /**
     * Frame i of a set, or null when the set has no such frame: loadImages stops at the first
     * missing file, and the placeholder art has one frame of several sets whose frames the screens
     * step through (menu rows, shop categories, tournament cards, swing and result poses, score
     * captions, the chooser's notes, putting and hole-card frames).
     */
    public static Image frame(Image[] frames, int i) {
        return i < frames.length ? frames[i] : null;
    }

    /** Draws one frame of a set; nothing for a frame the set does not have (see frame). */
    public static void drawImageFrame(Graphics g, Image[] frames, int x, int y, int frame) {
        drawImage(g, x, y, frame(frames, frame));
    }

    public static void drawRegion(Graphics g, Image image, int dstX, int dstY, int width, int height, int srcX, int srcY) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(GameCanvas.sideMargin + dstX, dstY, width, height);
        g.drawImage(image, GameCanvas.sideMargin + dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static void fillRect(Graphics g, int x, int y, int width, int height, int rgb) {
        g.setColor(rgb);
        g.fillRect(GameCanvas.sideMargin + x, y, width, height);
    }

    /** Fills a rounded box in the colour fill and outlines it in the colour outline. */
    public static void fillRoundRect(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight, int fill, int outline) {
        g.setColor(fill);
        g.fillRoundRect(GameCanvas.sideMargin + x, y, width, height, arcWidth, arcHeight);
        g.setColor(outline);
        g.drawRoundRect(GameCanvas.sideMargin + x, y, width - 1, height - 1, arcWidth, arcHeight);
    }

    /** A rounded box filled with fill and a border of borderWidth pixels in border. */
    public static void drawRoundBox(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight, int fill, int border, int borderWidth) {
        g.setColor(border);
        g.fillRoundRect(GameCanvas.sideMargin + x, y, width, height, arcWidth, arcHeight);
        g.setColor(fill);
        g.fillRoundRect(GameCanvas.sideMargin + x + borderWidth, y + borderWidth, width - 2 * borderWidth, height - 2 * borderWidth, arcWidth, arcHeight);
    }

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int rgb) {
        g.setColor(rgb);
        g.drawLine(GameCanvas.sideMargin + x1, y1, GameCanvas.sideMargin + x2, y2);
    }

    public static int rgb(int r, int g, int b) {
        return (r & 255) << 16 | (g & 255) << 8 | b & 255;
    }
}

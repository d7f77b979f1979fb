import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The application: shows the game canvas and starts its thread once. */
public class GolfMidlet extends MIDlet {
    public Display display;
    private GameCanvas canvas;

    protected void startApp() {
        display = Display.getDisplay(this);
        if (canvas == null) {
            canvas = new GameCanvas(this);
            display.setCurrent(canvas);
            canvas.startThread();
        } else {
            display.setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.gameRunning = false;
        SoundVolume.stop();
    }

    /** Called when the game loop ends. */
    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}

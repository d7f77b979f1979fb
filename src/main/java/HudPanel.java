/**
 * The animated HUD slots of the shot and putting screens, which ScreenPainter draws at offset(i):
 * slot 0 the swing meter, 1 the wind and impact box, 2 and 3 the two lines of the top strip.
 * Each slot slides from an offset of delta pixels to its resting place over the frames
 * first..last set by configure; update moves every slot not yet at rest one frame on. Entering
 * the shot screens starts all four (play and slideIn), the putting screen again (reset), and the
 * meter's start slot 0 alone (replay).
 */
public class HudPanel {
    private static int[] first;
    private static int[] last;
    private static int[] delta;
    private static int[] frame;
    /** Frames left of the flash started by flash(frames). */
    public static int flashFrames;

    public static void create(int count) {
        first = new int[count];
        last = new int[count];
        delta = new int[count];
        frame = new int[count];
    }

    public static void configure(int index, int firstFrame, int lastFrame, int offset) {
        first[index] = firstFrame;
        last[index] = lastFrame;
        delta[index] = offset;
        frame[index] = lastFrame;
    }

    public static void update() {
        for (int i = 0; i < frame.length; i++) {
            if (frame[i] < last[i]) {
                frame[i]++;
            }
        }
        if (flashFrames > 0) {
            flashFrames--;
        }
    }

    /** Horizontal offset of slot index in pixels: delta at the first frame, 0 at rest. */
    public static int offset(int index) {
        return delta[index] * (last[index] - frame[index]) / (last[index] - first[index]);
    }

    /** Starts slot index sliding in from its offset. */
    public static void play(int index) {
        frame[index] = first[index];
    }

    /** Sets slot index at its offset to slide in with the updates that follow, as play does. */
    public static void slideIn(int index) {
        play(index);
    }

    /** Every slot back at its offset, sliding in again. */
    public static void reset() {
        for (int i = 0; i < frame.length; i++) {
            play(i);
        }
        flashFrames = 0;
    }

    /** Every slot at its resting place, nothing in motion. */
    public static void stop() {
        for (int i = 0; i < frame.length; i++) {
            frame[i] = last[i];
        }
        flashFrames = 0;
    }

    public static void replay(int index) {
        play(index);
    }

    /** Runs a flash for the given number of frames. */
    public static void flash(int frames) {
        flashFrames = frames;
    }
}

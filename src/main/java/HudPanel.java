/**
 * The animated HUD slots of the shot and putting screens. Each slot slides between an offset of
 * delta pixels and its resting place over the frames first..last set by configure; update moves
 * every sliding slot one frame on.
 */
public class HudPanel {
    private static int[] first;
    private static int[] last;
    private static int[] delta;
    private static int[] frame;
    private static boolean[] sliding;
    private static int effectFrames;

    public static void create(int count) {
        first = new int[count];
        last = new int[count];
        delta = new int[count];
        frame = new int[count];
        sliding = new boolean[count];
    }

    public static void configure(int index, int firstFrame, int lastFrame, int offset) {
        first[index] = firstFrame;
        last[index] = lastFrame;
        delta[index] = offset;
        frame[index] = lastFrame;
    }

    public static void update() {
        for (int i = 0; i < frame.length; i++) {
            if (sliding[i]) {
                frame[i]++;
                if (frame[i] >= last[i]) {
                    sliding[i] = false;
                }
            }
        }
        if (effectFrames > 0) {
            effectFrames--;
        }
    }

    /** Starts slot index sliding in from its offset. */
    public static void play(int index) {
        frame[index] = first[index];
        sliding[index] = true;
    }

    /** Puts slot index at its offset, waiting for play. */
    public static void preload(int index) {
        frame[index] = first[index];
        sliding[index] = false;
    }

    /** Every slot at rest. */
    public static void reset() {
        for (int i = 0; i < frame.length; i++) {
            frame[i] = last[i];
            sliding[i] = false;
        }
        effectFrames = 0;
    }

    /** Every slot out of sight. */
    public static void stop() {
        for (int i = 0; i < frame.length; i++) {
            frame[i] = first[i];
            sliding[i] = false;
        }
        effectFrames = 0;
    }

    public static void playTrack(int index) {
        play(index);
    }

    /** Runs a flash for the given number of frames. */
    public static void playEffect(int frames) {
        effectFrames = frames;
    }
}

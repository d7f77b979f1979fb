import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host (one game per test JVM) and presses keys on
 * its canvas as a person would.
 */
public class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet with the shipped descriptor, changed by the given "Key: value" lines. */
    static void start(String... properties) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        StringBuilder text = new StringBuilder();
        for (String line : java.nio.file.Files.readAllLines(new File("game.jad").toPath())) {
            boolean replaced = false;
            for (String p : properties) {
                if (line.startsWith(p.substring(0, p.indexOf(':') + 1))) {
                    replaced = true;
                }
            }
            if (!replaced) {
                text.append(line).append('\n');
            }
        }
        for (String p : properties) {
            if (!p.endsWith(":")) {
                text.append(p).append('\n');
            }
        }
        try (FileWriter w = new FileWriter(jad)) {
            w.write(text.toString());
        }
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--device", "org/microemu/device/resizable/device240x320.xml", "--propertiesjad", jad.getPath(), "GolfMidlet"});
        waitUntil("game loop started", () -> GameCanvas.instance != null && GameCanvas.screenId != 0 && GameCanvas.screenId != -2);
    }

    interface Condition {
        boolean holds();
    }

    static void waitUntil(String what, Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + GameCanvas.screenId + ")");
            }
            Thread.sleep(10);
        }
    }

    static void frames(int n) throws InterruptedException {
        long start = GameCanvas.instance.drawCount;
        waitUntil(n + " frames", () -> GameCanvas.instance.drawCount - start >= n);
    }

    /** Presses and releases a key, then lets the game loop handle it. */
    static void press(int key) throws InterruptedException {
        waitUntil("the previous key to be handled", () -> GameCanvas.pendingKey == -100);
        GameCanvas.instance.keyPressed(key);
        GameCanvas.instance.keyReleased(key);
        waitUntil("key " + key + " to be handled", () -> GameCanvas.pendingKey == -100);
        frames(2);
    }

    static void press(char letter) throws InterruptedException {
        press((int) letter);
    }

    static void screen(int id) throws InterruptedException {
        waitUntil("screen " + id, () -> GameCanvas.screenId == id && GameCanvas.requestedScreen == id);
    }

    /** From the program's start to the main menu: splash (sound on), title, slide-in. */
    static void toMainMenu() throws InterruptedException {
        screen(1);
        waitUntil("the splash to accept keys", () -> GameCanvas.splashFrames > 61);
        press(FIRE);
        screen(2);
        press(FIRE);
        screen(3);
    }

    /** From the main menu: 'r' (new game), first character, F2 skips the story. */
    static void toWorldMap() throws InterruptedException {
        press('r');
        screen(4);
        press(FIRE);
        screen(6);
        press(SOFT_RIGHT);
        waitUntil("the story to end and the marker to stop", () -> GameCanvas.dialogIndex == 28 && !Tour.moving);
    }

    /** On 6 after the dialog: F2 opens the chooser, choice 0 skills (40) or 1 shop (41). */
    static void openChooser(int choice) throws InterruptedException {
        if (!GameCanvas.chooserOpen) {
            press(SOFT_RIGHT);
        }
        assertTrue(GameCanvas.chooserOpen);
        while (GameCanvas.chooserChoice != choice) {
            press(choice == 1 ? DOWN : UP);
        }
        press(FIRE);
        screen(choice == 1 ? 41 : 40);
    }

    /** On 6 after the dialog: Enter → 7, Enter → 51 → 20, Enter → 22. */
    static void toFirstShot() throws InterruptedException {
        press(FIRE);
        screen(7);
        press(FIRE);
        screen(20);
        press(FIRE);
        screen(22);
    }

    static int par() {
        return GameCanvas.parValues[GameCanvas.courseHoles[Tour.tournament][Tour.hole]];
    }

    /** From the hole's score (26): Enter → 27, Enter → 28, Enter → 51 → 20, Enter → 22 of the next hole. */
    static void toNextHole() throws InterruptedException {
        press(FIRE);
        screen(27);
        press(FIRE);
        screen(28);
        press(FIRE);
        screen(20);
        press(FIRE);
        screen(22);
    }

    /** Watches a value in the background and keeps every change. */
    static class Recorder {
        final List<Integer> seen = new ArrayList<>();
        volatile boolean running = true;

        Recorder(java.util.function.IntSupplier value) {
            Thread t = new Thread(() -> {
                while (running) {
                    int v = value.getAsInt();
                    synchronized (seen) {
                        if (seen.isEmpty() || seen.get(seen.size() - 1) != v) {
                            seen.add(v);
                        }
                    }
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            });
            t.setDaemon(true);
            t.start();
        }

        List<Integer> stop() {
            running = false;
            synchronized (seen) {
                return new ArrayList<>(seen);
            }
        }
    }

    /** Holds an arrow key for the given number of frames, as MicroEmulator repeats it. */
    static void hold(int key, int n) throws InterruptedException {
        GameCanvas.instance.keyPressed(key);
        GameCanvas.instance.keyRepeated(key);
        frames(n);
        GameCanvas.instance.keyReleased(key);
        waitUntil("the held key to be handled", () -> GameCanvas.pendingKey == -100);
        frames(2);
    }
}

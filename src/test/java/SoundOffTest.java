import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sound off at the splash, and the splash ignoring keys before it asks. */
public class SoundOffTest extends GameHarness {

    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Test
    public void rightSoftKeyTurnsSoundOffAndSavesIt() throws Exception {
        screen(1);
        press(SOFT_RIGHT);
        assertEquals("too early: the splash has not asked yet", 1, GameCanvas.screenId);
        waitUntil("the splash to accept keys", () -> GameCanvas.splashFrames > 61);
        press(SOFT_RIGHT);
        screen(2);
        assertFalse(GameCanvas.musicOn);
        assertEquals(0, GameCanvas.getSoundState());
        RecordStore store = RecordStore.openRecordStore("GS", false);
        byte[] prefs = store.getRecord(2);
        store.closeRecordStore();
        assertEquals(0, prefs[0] & 1);
        assertEquals(0, prefs[1]);
    }
}

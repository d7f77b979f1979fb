import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sound on: from the start-up screens to the main menu. */
public class StartupTest extends GameHarness {

    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Test
    public void startUpReachesMainMenuWithSoundOn() throws Exception {
        toMainMenu();
        assertEquals(1, GameCanvas.menuChoice);
        RecordStore store = RecordStore.openRecordStore("GS", false);
        assertEquals(5, store.getNumRecords());
        byte[] prefs = store.getRecord(2);
        store.closeRecordStore();
        assertEquals(1, prefs[0] & 1);
        // sound state stays 2, the default that initLayout sets
        assertEquals(2, prefs[1]);
        // menu music, looping
        assertEquals(1, GameCanvas.currentSound);
        assertTrue(GameCanvas.soundLoops);
    }

    @Test
    public void shortRecordsOfInitStTakeTheLowByteUnsigned() {
        // count 2, then 0x0180 and 0xFFFF little-endian
        short[] values = MapRenderer.readShortArray(new ByteArrayInputStream(new byte[] {2, (byte) 0x80, 1, -1, -1}));
        assertArrayEquals(new short[] {384, -1}, values);
    }
}

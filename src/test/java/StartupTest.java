import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartupTest extends GameHarness {

    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Test
    public void startUpReachesMainMenu() throws Exception {
        toMainMenu();
        assertEquals(1, GameCanvas.menuChoice);
        RecordStore store = RecordStore.openRecordStore("GS", false);
        assertEquals(5, store.getNumRecords());
        store.closeRecordStore();
        assertEquals(1, GameCanvas.savedScreenId);
        assertTrue(GameCanvas.pendingFlag);
    }
}

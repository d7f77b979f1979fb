import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cheat keys with no Cheat_Support property in the descriptor: reading it fails, and all three
 * properties fall back together, even the version and the URL the descriptor does give.
 */
public class CheatsMissingTest extends GameHarness {

    @BeforeClass
    public static void startGame() throws Exception {
        start("Cheat_Support:", "MIDlet-Version: 2.0.7");
    }

    @Test
    public void missingPropertySetsTheFallbacks() throws Exception {
        assertFalse(GameCanvas.cheatsEnabled);
        assertEquals("1.0.0", GameCanvas.appVersion);
        assertEquals("ranking.example", ConnectionStatus.serverUrl);
    }
}

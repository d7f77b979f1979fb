import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 34 with no Cheat_Support property in the descriptor: cheats are off. */
public class CheatsMissingTest extends GameHarness {

    @BeforeClass
    public static void startGame() throws Exception {
        start("Cheat_Support:");
        toMainMenu();
        toWorldMap();
    }

    @Test
    public void missingPropertyTurnsCheatsOff() throws Exception {
        assertFalse(GameCanvas.cheatsEnabled);
        press(RIGHT);
        assertEquals(0, Tour.slot);
        assertFalse(Tour.moving);
    }
}

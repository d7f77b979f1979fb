/*
 * Follows the more-games entry: 'b' opens a prompt that the right soft key leaves open, 'f' then
 * FIRE accepts it, and screen 84 appears with its images loaded and music stopped. The game thread
 * then ends on its own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The more-games prompt, its goodbye screen and the platform request that ends the game. */
public class MoreGamesTest extends GameHarness {

    @BeforeClass
    public static void startGame() throws Exception {
        start();
        toMainMenu();
    }

    @Test
    public void moreGamesShowsGoodbyeScreenThenLeaves() throws Exception {
        press('b');
        assertTrue(GameCanvas.moreGamesPrompt);
        press(SOFT_RIGHT);
        assertTrue("the right soft key does not answer the prompt", GameCanvas.moreGamesPrompt);
        press('f');
        press(FIRE);
        screen(84);
        assertNotNull(GameCanvas.urlImage);
        assertNotNull(GameCanvas.copyrightImage);
        assertEquals("music stopped", -1, GameCanvas.currentSound);
        // Waits up to 10 seconds; by then more than 50 goodbye frames have been drawn and the run
        // flag is cleared.
        GameCanvas.instance.gameThread.join(10000);
        assertTrue(GameCanvas.goodbyeFrames > 50);
        assertFalse(GameCanvas.gameRunning);
        assertFalse(GameCanvas.instance.gameThread.isAlive());
    }
}

/*
 * Drives the exit prompt from the main menu. 'h' opens it; 'h' then Enter closes it and the game
 * stays on screen 3; 'f' then Enter stops the game loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The exit prompt: "no" keeps the game, "yes" ends the MIDlet. */
public class ExitTest extends GameHarness {

    @BeforeClass
    public static void startGame() throws Exception {
        start();
        toMainMenu();
    }

    @Test
    public void exitPromptNoThenYes() throws Exception {
        press('h');
        assertTrue(GameCanvas.exitPrompt);
        press('h');
        press(FIRE);
        assertFalse(GameCanvas.exitPrompt);
        assertTrue(GameCanvas.gameRunning);
        assertEquals(3, GameCanvas.screenId);

        press('h');
        press('f');
        // Sent straight to the canvas, since press would then wait for the key to be handled and
        // for frames a stopped loop never draws.
        GameCanvas.instance.keyPressed(FIRE);
        GameCanvas.instance.gameThread.join(5000);
        assertFalse(GameCanvas.gameRunning);
        assertFalse("the game loop ended and the MIDlet quit", GameCanvas.instance.gameThread.isAlive());
    }
}

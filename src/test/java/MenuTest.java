/*
 * Drives the main menu by key presses on one running game and checks the options screen, help
 * pages, credits pages and a system interruption against GameCanvas's static fields and record 2
 * of the "GS" store. The class setup starts the game and reaches the main menu once. Before each
 * test the game must be on screen 3 with neither options nor help open, so every test has to leave
 * the menu as it found it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's options, help and credits, and an interruption. */
public class MenuTest extends GameHarness {

    @BeforeClass
    public static void startGame() throws Exception {
        start();
        toMainMenu();
    }

    @Before
    public void onMainMenu() throws Exception {
        screen(3);
        assertFalse(GameCanvas.optionsMenu || GameCanvas.helpOpen);
    }

    /**
     * Reopens the existing store each time, so every check reads what was written to record 2, not
     * cached state.
     */
    static byte[] prefs() throws Exception {
        RecordStore store = RecordStore.openRecordStore("GS", false);
        byte[] prefs = store.getRecord(2);
        store.closeRecordStore();
        return prefs;
    }

    @Test
    public void optionsChangeAndAreSavedAtOnce() throws Exception {
        press('f');
        assertTrue(GameCanvas.optionsMenu);
        // Each change is written as soon as the key is pressed: with sound off, bit 0 of byte 0
        // and byte 1 both read 0.
        press(RIGHT);
        assertFalse(GameCanvas.musicOn);
        assertEquals(0, prefs()[0] & 1);
        assertEquals(0, prefs()[1]);
        press(LEFT);
        assertTrue(GameCanvas.musicOn);
        assertEquals(1, prefs()[1]);
        assertEquals("option preview", 6, GameCanvas.currentSound);

        press(DOWN);
        // Steps the volume down one level per press to 0, which turns sound off; one more LEFT
        // wraps from 0 to 5 and turns it back on.
        for (int level = SoundVolume.level(); level > 0; level--) {
            press(LEFT);
        }
        assertFalse("volume 0 turns the sound off", GameCanvas.musicOn);
        press(LEFT);
        assertEquals(5, SoundVolume.level());
        assertTrue("volume 5 turns it on", GameCanvas.musicOn);

        press(DOWN);
        press(RIGHT);
        assertFalse(GameCanvas.vibrateOn);
        assertEquals(0, prefs()[0] & 2);
        // A second RIGHT toggles vibration back on, setting bit 1 of byte 0 again.
        press(RIGHT);
        assertEquals(2, prefs()[0] & 2);

        press(DOWN);
        press(LEFT);
        assertEquals(20, GameCanvas.frameBudget);
        assertEquals(20, prefs()[2]);
        // Traced: LEFT set 20, RIGHT lowers it to 0, and a second RIGHT wraps to 100; LEFT then
        // wraps from 100 back to 0.
        press(RIGHT);
        press(RIGHT);
        assertEquals("the slider wraps below 0 to 100", 100, prefs()[2]);
        press(LEFT);
        assertEquals(0, prefs()[2]);

        press(SOFT_RIGHT);
        assertFalse(GameCanvas.optionsMenu);
        assertEquals("menu music again", 1, GameCanvas.currentSound);
    }

    @Test
    public void helpPagesWrapAndCloseWithSelect() throws Exception {
        press('y');
        assertTrue(GameCanvas.helpOpen);
        assertNotNull(GameCanvas.helpPageTexts);
        press(LEFT);
        // LEFT on the first page wraps to page 13; two RIGHTs go 13, 0, 1.
        assertEquals(13, GameCanvas.helpPage);
        press(RIGHT);
        press(RIGHT);
        assertEquals(1, GameCanvas.helpPage);
        press(FIRE);
        assertFalse(GameCanvas.helpOpen);
        assertNull(GameCanvas.helpPageTexts);
    }

    @Test
    public void creditsPageAndReturn() throws Exception {
        press('v');
        screen(61);
        assertEquals(0, GameCanvas.creditsPage);
        assertNotNull(GameCanvas.creditLines[0][0]);
        // LEFT from page 0 wraps to page 3, and 'h' then goes from 3 back to 0.
        press(LEFT);
        assertEquals(3, GameCanvas.creditsPage);
        press('h');
        assertEquals(0, GameCanvas.creditsPage);
        press(FIRE);
        screen(3);
    }

    @Test
    public void interruptionPausesAndAKeyResumes() throws Exception {
        Display display = Display.getDisplay(GameCanvas.midlet);
        // Showing another displayable in place of the canvas acts as the interruption; the game
        // stops its sound (-1) and marks hidePending.
        display.setCurrent(new Form("call"));
        waitUntil("the system pause", () -> GameCanvas.hidePending && GameCanvas.currentSound == -1);
        display.setCurrent(GameCanvas.instance);
        // Giving the canvas back is not enough; a key press resumes the game, which replays the
        // menu music.
        GameCanvas.instance.keyPressed(FIRE);
        waitUntil("play to go on", () -> !GameCanvas.hidePending);
        assertEquals("menu music replayed", 1, GameCanvas.currentSound);
        assertEquals(3, GameCanvas.screenId);
    }
}

/*
 * Checks with the shipped descriptor that the cheat keys change no game state. On the world map
 * the arrows leave the marker at tournament 0. On the shop and skills screens 't' and 'b' only
 * move cursors. In play, 'v' and 'n' leave screen 22 and the score as they were. The tests share
 * one game and run in name order, each starting where the last ended.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** With the shipped descriptor (Cheat_Support: OFF) the cheat keys do their ordinary work or nothing. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatsOffTest extends GameHarness {
    /** Record 1 before the shop and skills visits of tests b and c. */
    static byte[] saved;

    @BeforeClass
    public static void startGame() throws Exception {
        start();
        toMainMenu();
        toWorldMap();
    }

    @Test
    public void a_arrowsDoNotWalkTheTourMap() throws Exception {
        assertFalse(GameCanvas.cheatsEnabled);
        press(RIGHT);
        press(UP);
        assertEquals(0, Tour.tournament);
        assertFalse(Tour.moving);
    }

    @Test
    public void b_moneyKeysMoveTheShopCursor() throws Exception {
        // Taken before either chooser visit, so test c can show that neither visit wrote record 1.
        saved = SaveTest.record(1);
        openChooser(1);
        int money = GameCanvas.money;
        assertEquals(0, Tour.item);
        // The keys that add and take money when cheats are on only step the shop cursor here.
        press('t');
        assertEquals(5, Tour.item);
        press('b');
        press('b');
        assertEquals(1, Tour.item);
        assertEquals(money, GameCanvas.money);
        press(SOFT_RIGHT);
        screen(6);
    }

    @Test
    public void c_pointsKeysMoveTheSkillsCursor() throws Exception {
        openChooser(0);
        assertEquals(0, Tour.tab);
        int experience = GameCanvas.experience;
        assertEquals(0, Tour.skill);
        press('t');
        assertEquals(2, Tour.skill);
        press('b');
        press('b');
        assertEquals(1, Tour.skill);
        assertEquals(experience, GameCanvas.experience);
        press(SOFT_RIGHT);
        screen(6);
        // the money did not change: the chooser just closes, saves nothing, no "after shopping" dialog
        press(SOFT_RIGHT);
        assertFalse(GameCanvas.chooserOpen);
        // 28 is the dialog index toWorldMap waits for, so no new dialog was started.
        assertEquals(28, GameCanvas.dialogIndex);
        assertArrayEquals(saved, SaveTest.record(1));
    }

    @Test
    public void d_skipKeysDoNothingInPlay() throws Exception {
        toFirstShot();
        int strokes = GameCanvas.strokeCount;
        int strokesOverPar = GameCanvas.strokesOverPar;
        press('v');
        press('n');
        // Five frames give the game loop time to act on both keys before the checks.
        frames(5);
        assertEquals(22, GameCanvas.screenId);
        assertEquals(strokes, GameCanvas.strokeCount);
        assertEquals(strokesOverPar, GameCanvas.strokesOverPar);
        assertTrue(Ball3.viewMode == 0);
    }
}

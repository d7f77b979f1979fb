/*
 * Checks with Cheat_Support: ON that the arrows walk the world-map marker from cell to cell. On
 * the shop, 't' and 'b' add and take 10000 money; on the skills tab they add and take 50
 * experience. In play, 'v' and 'n' score the hole over or under par at once. The tests run in name
 * order on one game, so each starts on screen 6 where the last left it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The cheat keys with Cheat_Support: ON. One game: the tests run in name order and go on from each other. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatsOnTest extends GameHarness {

    @BeforeClass
    public static void startGame() throws Exception {
        start("Cheat_Support: ON");
        toMainMenu();
        toWorldMap();
    }

    /**
     * One step of the walk: the key sets the tournament at once and starts the marker. The step
     * ends with the marker's fixed-point position equal to the cell's integer position in
     * positions.
     */
    private static void walk(int key, int slot) throws InterruptedException {
        press(key);
        assertEquals(slot, Tour.tournament);
        assertTrue(Tour.moving);
        // a key while the marker walks is not taken
        press(key);
        assertEquals(slot, Tour.tournament);
        waitUntil("the marker to reach cell " + slot, () -> !Tour.moving);
        assertEquals(GameCanvas.tour.positions[slot][0], MapRenderer.fixedToInt(Tour.mapX));
        assertEquals(GameCanvas.tour.positions[slot][1], MapRenderer.fixedToInt(Tour.mapY));
    }

    @Test
    public void a_arrowsWalkTheTourMapCells() throws Exception {
        assertTrue(GameCanvas.cheatsEnabled);
        assertEquals(0, Tour.tournament);
        // no cell lies left of cell 0: nothing moves
        press(LEFT);
        assertEquals(0, Tour.tournament);
        assertFalse(Tour.moving);
        // The keys follow the cell layout set in the Tour constructor: 1 and 2 right of the cell
        // before, 3 above 2, 4 left of 3, 5 above 4, 6 and 7 to the right.
        int[] forward = {RIGHT, RIGHT, UP, LEFT, UP, RIGHT, RIGHT};
        for (int i = 0; i < forward.length; i++) {
            walk(forward[i], i + 1);
        }
        // cell 7 is the last one
        press(RIGHT);
        assertEquals(7, Tour.tournament);
        assertFalse(Tour.moving);
        // back along the same cells: each arrow also walks to the cell before
        int[] back = {LEFT, LEFT, DOWN, RIGHT};
        for (int i = 0; i < back.length; i++) {
            walk(back[i], 6 - i);
        }
        assertEquals(6, GameCanvas.screenId);
    }

    @Test
    public void b_moneyKeysOnTheShop() throws Exception {
        openChooser(1);
        int money = GameCanvas.money;
        short item = Tour.item;
        press('t');
        assertEquals(money + 10000, GameCanvas.money);
        press('t');
        assertEquals(money + 20000, GameCanvas.money);
        press('b');
        assertEquals(money + 10000, GameCanvas.money);
        assertEquals(item, Tour.item);
        // taking more than there is leaves 0
        while (GameCanvas.money > 0) {
            press('b');
        }
        press('b');
        assertEquals(0, GameCanvas.money);
        // back to 6 with the chooser on the shop
        press(SOFT_RIGHT);
        screen(6);
        assertTrue(GameCanvas.chooserOpen);
        assertEquals(1, GameCanvas.chooserChoice);
    }

    @Test
    public void c_pointsKeysOnTheSkillsTab() throws Exception {
        openChooser(0);
        assertEquals(0, Tour.tab);
        int experience = GameCanvas.experience;
        press('t');
        press('t');
        press('t');
        assertEquals(experience + 150, GameCanvas.experience);
        // Skill points follow experience in hundreds: from 0, 150 experience gives 1 point, and
        // 100 after one 'b' still gives 1.
        assertEquals((experience + 150) / 100, GameCanvas.skillPointsEarned);
        press('b');
        assertEquals(experience + 100, GameCanvas.experience);
        assertEquals((experience + 100) / 100, GameCanvas.skillPointsEarned);
        // From experience 0 the count is 3: 100 falls to 50, then 0, and the third press finds 0,
        // so the check shows the value stops at 0.
        for (int i = 0; i < experience / 50 + 3; i++) {
            press('b');
        }
        assertEquals(0, GameCanvas.experience);
        assertEquals(0, GameCanvas.skillPointsEarned);
        // the other tabs have no points cheat
        press('m');
        assertEquals(1, Tour.tab);
        press('t');
        assertEquals(0, GameCanvas.experience);
        press(SOFT_RIGHT);
        screen(6);
    }

    @Test
    public void d_skipKeysScoreTheHole() throws Exception {
        // closes the chooser (after the money changed: SaveTest checks that) and skips its dialog
        press(SOFT_RIGHT);
        SaveTest.skipDialogAndWait();
        toFirstShot();
        int strokesOverPar = GameCanvas.strokesOverPar;
        int careerPoints = GameCanvas.careerPoints;
        press('v');
        screen(26);
        // 'v' ends the hole one or two strokes over par, with scoreName 1 or 4, no career points
        // and sound 10.
        int over = GameCanvas.strokeCount - par();
        assertTrue("over par by " + over, over == 1 || over == 2);
        assertEquals(strokesOverPar + over, GameCanvas.strokesOverPar);
        assertEquals(over == 1 ? 1 : 4, Ball3.scoreName);
        assertEquals(careerPoints, GameCanvas.careerPoints);
        assertEquals(10, GameCanvas.currentSound);
        toNextHole();
        assertEquals(1, Tour.hole);
        press('n');
        screen(26);
        int under = GameCanvas.strokeCount - par();
        assertTrue("under par by " + under, under == -1 || under == -2);
        assertEquals(strokesOverPar + over + under, GameCanvas.strokesOverPar);
        assertEquals(under == -1 ? 0 : 3, Ball3.scoreName);
        // Under par pays: 5 points for one under (scoreName 0), 10 for two under (scoreName 3),
        // with sound 8.
        assertEquals(careerPoints + (under == -1 ? 5 : 10), GameCanvas.careerPoints);
        assertEquals(8, GameCanvas.currentSound);
    }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Skill upgrades on one new game. Cheats are on only for 't' (+50 experience on tab 0), as a new game has
 * no skill points; the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillTest extends GameHarness {

    @BeforeClass
    public static void startGame() throws Exception {
        start("Cheat_Support: ON");
        toMainMenu();
        toWorldMap();
    }

    static void experience(int amount) throws InterruptedException {
        for (int i = 0; i < amount / 50; i++) {
            press('t');
        }
        assertEquals(GameCanvas.experience / 100, GameCanvas.skillPointsEarned);
    }

    static void assertSaved() throws Exception {
        byte[] d = SaveTest.decode(SaveTest.record(1));
        assertEquals(40, d[1]);
        for (int k = 0; k < 3; k++) {
            assertEquals(GameCanvas.skillLevels[k], d[11 + k]);
        }
        assertEquals(GameCanvas.skillPointsEarned, d[59]);
    }

    @Test
    public void a_upgradingTheChosenSkill() throws Exception {
        openChooser(0);
        assertEquals(0, Tour.tab);
        experience(200);
        assertEquals(2, GameCanvas.skillPointsEarned);
        press(DOWN);
        press(FIRE);
        assertEquals(0, Tour.popup);
        assertArrayEquals(new int[] {0, 1, 0}, GameCanvas.skillLevels);
        assertEquals(1, GameCanvas.skillPointsSpent);
        assertSaved();
    }

    @Test
    public void b_noPointsLeft() throws Exception {
        press(FIRE);
        assertEquals(2, GameCanvas.skillPointsSpent);
        byte[] saved = SaveTest.record(1);
        press(FIRE);
        assertEquals(1, Tour.popup);
        assertArrayEquals(new int[] {0, 2, 0}, GameCanvas.skillLevels);
        assertEquals(2, GameCanvas.skillPointsSpent);
        assertArrayEquals(saved, SaveTest.record(1));
        // the message holds the tab keys and the cursor; F2 closes it and stays on 40
        press('m');
        press(DOWN);
        assertEquals(0, Tour.tab);
        assertEquals(1, Tour.skill);
        press(SOFT_RIGHT);
        assertEquals(0, Tour.popup);
        assertEquals(40, GameCanvas.screenId);
    }

    @Test
    public void c_aSkillStopsAtNine() throws Exception {
        experience(800);
        for (int i = 0; i < 7; i++) {
            press(FIRE);
        }
        assertEquals(9, GameCanvas.skillLevels[1]);
        assertEquals(9, GameCanvas.skillPointsSpent);
        assertSaved();
        press(FIRE);
        assertEquals(2, Tour.popup);
        assertEquals(9, GameCanvas.skillLevels[1]);
        assertEquals(9, GameCanvas.skillPointsSpent);
        press(FIRE);
        assertEquals(0, Tour.popup);
        // the last point goes to another skill: ↑ from 1 is skill 0
        press(UP);
        press(FIRE);
        assertArrayEquals(new int[] {1, 9, 0}, GameCanvas.skillLevels);
        assertSaved();
    }

    @Test
    public void d_tabKeysAndBackToTheChooser() throws Exception {
        press(DOWN);
        assertEquals(1, Tour.skill);
        // a tab key also puts the skill cursor back on skill 0
        press('m');
        assertEquals(1, Tour.tab);
        assertEquals(0, Tour.skill);
        assertEquals(5, GameCanvas.currentSound);
        // Enter upgrades only on tab 0 (there it would show "no points")
        press(FIRE);
        assertEquals(0, Tour.popup);
        assertEquals(10, GameCanvas.skillPointsSpent);
        press('j');
        assertEquals(2, Tour.tab);
        press('u');
        assertEquals(0, Tour.tab);
        press(SOFT_RIGHT);
        screen(6);
        assertTrue(GameCanvas.chooserOpen);
        assertEquals(0, GameCanvas.chooserChoice);
    }
}

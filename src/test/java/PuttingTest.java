import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Putting and the hole end on one game: hole 1 (par 4) is putted out, scored and ranked; hole 2 (par 3), the
 * last of the first tournament, is reached in one calm tee shot and putted with skips until the
 * four-over-par end. The tests run in name order and each goes on from where the last stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuttingTest extends GameHarness {

    static int careerBefore, experienceBefore, strokesAtEnd, parOfHole;

    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    /** One fairway shot: meter, start, power at the given reading, accuracy near the line. */
    static void shot(int power) throws InterruptedException {
        press(FIRE);
        press(FIRE);
        waitUntil("power " + power, () -> Ball3.meterValue >= power);
        press(FIRE);
        waitUntil("the meter back at the line", () -> Ball3.accuracyPhase && Ball3.meterValue <= 11);
        press(FIRE);
        screen(10);
        waitUntil("the ball at rest", () -> Ball3.mode == 5);
        press(FIRE);
        waitUntil("the next screen", () -> GameCanvas.requestedScreen != 10 && GameCanvas.screenId != 10);
    }

    /** Plays fairway shots from the tee until the ball lies on the green. */
    static void playToGreen() throws InterruptedException {
        while (GameCanvas.screenId != 25) {
            assertTrue("the ball reached the green", GameCanvas.screenId == 22 || GameCanvas.screenId == 23);
            shot(GameCanvas.shotDistance > 150 ? 90 : 80);
        }
        screen(25);
    }

    @Test
    public void a_puttingFromTheGreenToTheCup() throws Exception {
        toMainMenu();
        toWorldMap();
        toFirstShot();
        assertEquals(4, par());
        careerBefore = GameCanvas.careerPoints;
        experienceBefore = GameCanvas.experience;

        Recorder arrival = new Recorder(() -> Ball2.mapMode);
        playToGreen();
        assertEquals(3, GameCanvas.currentSound);
        int strokes = GameCanvas.strokeCount;
        // The slope guide runs in phase 5 and hands over to phase 0.
        waitUntil("the guide to end", () -> Ball2.mapMode == 0);
        assertTrue(arrival.stop().contains(5));
        assertFalse(Ball2.recordTrail);
        assertEquals(strokes, GameCanvas.strokeCount);

        // Aim stops at 20 one way and at 340 the other.
        hold(LEFT, 26);
        assertEquals(20, Ball2.aim);
        hold(RIGHT, 46);
        assertEquals(340, Ball2.aim);

        // Select arms at aim 0; k0 no longer skips once armed; F2 disarms, select arms again.
        press(FIRE);
        assertEquals(5, Ball2.mapMode);
        assertEquals(0, Ball2.aim);
        assertTrue(Ball2.ready);
        press('m');
        frames(3);
        assertEquals(5, Ball2.mapMode);
        press(SOFT_RIGHT);
        assertEquals(0, Ball2.mapMode);
        press(FIRE);
        assertEquals(5, Ball2.mapMode);

        Recorder modes = new Recorder(() -> Ball2.mapMode);
        Recorder sounds = new Recorder(() -> GameCanvas.currentSound);
        Recorder distances = new Recorder(() -> Ball2.holeDistance);
        int putts = 0;
        while (GameCanvas.screenId == 25) {
            if (putts > 0) {
                press(FIRE);
            }
            press(FIRE);
            putts++;
            int before = GameCanvas.strokeCount;
            waitUntil("the putt to end", () -> GameCanvas.requestedScreen != 25
                    || (Ball2.mapMode == 0 && GameCanvas.strokeCount == before + 1));
            frames(1);
            if (GameCanvas.requestedScreen == 25) {
                assertEquals("a missed putt", 10, GameCanvas.currentSound);
            }
        }
        screen(26);
        List<Integer> m = modes.stop();
        List<Integer> s = sounds.stop();
        List<Integer> d = distances.stop();
        // The last putt: stroke (2), roll (6), cut-scene and the holed phase (4).
        assertEquals(Integer.valueOf(4), m.get(m.size() - 1));
        assertTrue(m.toString(), m.indexOf(2) < m.indexOf(6) && m.lastIndexOf(6) < m.lastIndexOf(4));
        assertTrue(s.toString(), s.contains(18) && s.contains(11));
        assertTrue(d.toString(), d.get(d.size() - 1) >= 0 && d.get(d.size() - 1) <= 3);
        if (putts > 1) {
            // A missed putt stops near the cup (7) or goes on at once (0); the stroke counts.
            assertTrue(m.toString(), m.contains(0));
        }
        assertEquals(strokes + putts - 1, GameCanvas.strokeCount);
        strokesAtEnd = GameCanvas.strokeCount;
        parOfHole = par();
    }

    @Test
    public void b_holeScoredOnce() throws Exception {
        screen(26);
        frames(3);
        int diff = strokesAtEnd - parOfHole;
        int[] names = {8, 3, 0, 2, 1, 4, 5};
        int[] points = {15, 10, 5, 3, 0, 0, 0};
        assertEquals(diff, GameCanvas.strokesOverPar);
        assertEquals(names[diff + 3], Ball3.scoreName);
        assertEquals(careerBefore + points[diff + 3], GameCanvas.careerPoints);
        assertEquals(experienceBefore + 2 * points[diff + 3], GameCanvas.experience);
        assertEquals(diff < 0 ? 8 : diff == 0 ? 9 : 10, GameCanvas.currentSound);
    }

    @Test
    public void c_holeLeaderboardThenNextHole() throws Exception {
        int careerPoints = GameCanvas.careerPoints;
        press(FIRE);
        screen(27);
        press(FIRE);
        screen(28);
        int player = 9 - GameCanvas.characterIndex;
        assertEquals(strokesAtEnd - parOfHole, GameCanvas.roundScores[player]);
        int place = 1;
        for (int i = 0; i < 10; i++) {
            if (GameCanvas.roundScores[i] < GameCanvas.roundScores[player]) {
                place++;
            }
        }
        assertEquals(place, GameCanvas.finishPositions[player]);
        int row = java.util.Arrays.asList(GameCanvas.sortedNames).indexOf(GameCanvas.dummyNames[player]);
        assertEquals(GameCanvas.finishPositions[player], GameCanvas.sortedRanks[row]);
        assertEquals(row / 5, GameCanvas.rankPage);
        press(LEFT);
        assertEquals(1 - row / 5, GameCanvas.rankPage);
        press(RIGHT);
        assertEquals(row / 5, GameCanvas.rankPage);

        press(FIRE);
        screen(20);
        assertEquals(1, Tour.hole);
        // Scored once: neither 26, 27 nor 28 scored again.
        assertEquals(strokesAtEnd - parOfHole, GameCanvas.strokesOverPar);
        assertEquals(careerPoints, GameCanvas.careerPoints);
        RecordStore store = RecordStore.openRecordStore("GS", false);
        byte[] game = store.getRecord(1);
        byte[] stats = store.getRecord(3);
        store.closeRecordStore();
        assertEquals(1, (game[2] ^ game[0]) & 7);
        assertEquals(careerPoints, ((stats[0] & 0xff) << 24) | ((stats[1] & 0xff) << 16) | ((stats[2] & 0xff) << 8) | (stats[3] & 0xff));
        assertEquals(strokesAtEnd - parOfHole, (short) (((stats[6] & 0xff) << 8) | (stats[7] & 0xff)));
    }

    @Test
    public void d_skippedPuttsEndTheHoleAtFourOverPar() throws Exception {
        press(FIRE);
        screen(22);
        assertEquals(3, par());
        int total = GameCanvas.strokesOverPar;
        int career = GameCanvas.careerPoints;
        // In calm air the tee shot at power 80 rests on the green some 45 px short of the cup. A ball
        // 30 px or more away starts the green at its longest putt, 202 px, so the green's slopes and
        // every roll below are the same in each run: five putts skipped at aim 20 all miss the cup.
        Ball3.windDirection = 4;
        Ball3.windSpeed = 0;
        shot(80);
        screen(25);
        assertEquals(2, GameCanvas.strokeCount);
        assertEquals(202, MapRenderer.fixedToInt(Ball2.startY) - Ball2.holeY);
        waitUntil("the guide to end", () -> Ball2.mapMode == 0);
        while (GameCanvas.screenId == 25) {
            hold(LEFT, 24);
            assertEquals(20, Ball2.aim);
            int before = GameCanvas.strokeCount;
            Recorder modes = new Recorder(() -> Ball2.mapMode);
            press('m');
            assertTrue(Ball2.skipped);
            waitUntil("the putt to end", () -> GameCanvas.requestedScreen != 25
                    || (Ball2.mapMode == 0 && GameCanvas.strokeCount == before + 1));
            frames(2);
            List<Integer> m = modes.stop();
            assertFalse(m.toString(), m.contains(2) || m.contains(4));
            assertTrue(m.toString(), m.contains(6));
            if (GameCanvas.requestedScreen == 25) {
                assertEquals(10, GameCanvas.currentSound);
            }
        }
        screen(26);
        assertEquals(par() + 4, GameCanvas.strokeCount);
        assertEquals(7, Ball3.scoreName);
        assertEquals(total + 4, GameCanvas.strokesOverPar);
        assertEquals(career, GameCanvas.careerPoints);
        assertEquals(10, GameCanvas.currentSound);
    }

    @Test
    public void e_lastHoleLeaderboardEndsTheTournament() throws Exception {
        press(FIRE);
        screen(27);
        press(FIRE);
        screen(28);
        assertEquals(1, Tour.hole);
        press(FIRE);
        screen(29);
        assertEquals(1, Tour.tournament);
        assertEquals(0, Tour.hole);
        assertEquals(2, GameCanvas.currentSound);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Fairway play on one game: hole 1 (map h0, par 4) is played from the tee into the bunker, the
 * water, out of bounds and the trees until par + 3 ends it; hole 2 (map h1) checks the wind.
 * Shots on hole 1 are played in calm air, so each lands where it is aimed. The tests run in name
 * order and each goes on from where the last stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FairwayTest extends GameHarness {

    static int restX, restY;
    static List<Integer> sounds;

    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    static double bx() {
        return Ball3.ballX / 1e4;
    }

    static double by() {
        return Ball3.ballY / 1e4;
    }

    /** Heading of the aim point from the ball, degrees clockwise from straight up the map. */
    static double aim() {
        return Math.toDegrees(Math.atan2(GameCanvas.aimX / 1e4 - bx(), by() - GameCanvas.aimY / 1e4));
    }

    static double aimLength() {
        return Math.hypot(GameCanvas.aimX / 1e4 - bx(), GameCanvas.aimY / 1e4 - by());
    }

    /** Turns the aim at x, y with 'y'/'r' and the arrows; returns the power that carries there. */
    static int aimAt(int x, int y, int liePercent) throws InterruptedException {
        int d = (int) Math.round((Math.toDegrees(Math.atan2(x - bx(), by() - y)) - aim() + 540) % 360 - 180);
        for (; d >= 5; d -= 10) {
            press('y');
        }
        for (; d <= -5; d += 10) {
            press('r');
        }
        for (; d != 0; d -= Integer.signum(d)) {
            press(d > 0 ? RIGHT : LEFT);
        }
        return (int) Math.min(99, 100 * Math.hypot(x - bx(), y - by()) * 100 / (aimLength() * liePercent));
    }

    /** Swings at the given power with a perfect accuracy press and waits for the ball at rest. */
    static void swing(int power, boolean calm) throws InterruptedException {
        if (calm) {
            Ball3.windDirection = 4;
            Ball3.windSpeed = 0;
        }
        // A points popup blocks the meter until it closes.
        waitUntil("no popup", () -> !GameCanvas.pointsPopup);
        press(FIRE);
        press(FIRE);
        waitUntil("power " + power, () -> Ball3.meterValue >= power);
        press(FIRE);
        waitUntil("a perfect reading", () -> Ball3.accuracyPhase && Ball3.aimError <= 0);
        Recorder r = new Recorder(() -> GameCanvas.currentSound);
        press(FIRE);
        screen(10);
        waitUntil("the ball at rest", () -> Ball3.mode == 5);
        sounds = r.stop();
        restX = (int) bx();
        restY = (int) by();
    }

    /** Enter at rest: the next screen. */
    static void next() throws InterruptedException {
        press(FIRE);
        waitUntil("the next screen", () -> GameCanvas.requestedScreen != 10 && GameCanvas.screenId != 10);
        frames(2);
    }

    @Test
    public void a_aimTurnsAboutTheBall() throws Exception {
        toMainMenu();
        toWorldMap();
        toFirstShot();
        assertEquals(0, Ball3.viewMode);
        double start = aim(), length = aimLength();
        int[] keys = {LEFT, RIGHT, RIGHT, 'r', 'y', 'y'};
        int[] turns = {-1, 1, 1, -10, 10, 10};
        for (int i = 0; i < keys.length; i++) {
            double before = aim();
            press(keys[i]);
            assertEquals(before + turns[i], aim(), 0.6);
            assertEquals(length, aimLength(), 1.5);
        }
        // Held, the arrow turns a degree each frame; the golfer keeps facing up the map.
        hold(LEFT, 5);
        assertTrue(aim() < start + 8);
        assertEquals(0, GameCanvas.directionIndex);
        while (Math.round(aim() - start) != 0) {
            press(aim() > start ? LEFT : RIGHT);
        }
    }

    @Test
    public void b_clubsStepWithinTheTeeLimits() throws Exception {
        Ball3 tables = GameCanvas.ball3;
        assertEquals(0, GameCanvas.lieType);
        assertEquals(0, GameCanvas.currentClub);
        assertEquals(tables.clubStats[GameCanvas.characterIndex][0][0], aimLength(), 1.5);
        for (int club = 1; club <= 6; club++) {
            press(DOWN);
            assertEquals(Math.min(club, 5), GameCanvas.currentClub);
            assertEquals(tables.clubTable[GameCanvas.currentClub][0], aimLength(), 1.5);
        }
        for (int i = 0; i < 6; i++) {
            press(UP);
        }
        assertEquals(0, GameCanvas.currentClub);
        assertEquals(tables.clubStats[GameCanvas.characterIndex][0][0], aimLength(), 1.5);
    }

    @Test
    public void c_impactKeysPickTheCellAndItsLoft() throws Exception {
        char[] keys = {'t', 'f', 'g', 'h', 'b'};
        int[][] cells = {{1, 0, 1}, {3, 1, 0}, {4, 1, 1}, {5, 1, 2}, {7, 2, 1}};
        int[] lofts = {24, 30, 30, 30, 36};
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            assertEquals(cells[i][0], Ball3.chosenCell);
            assertEquals(cells[i][1], Ball3.stance);
            assertEquals(cells[i][2], Ball3.spin);
            assertEquals(cells[i][0], Ball3.impactCell);
            assertEquals(cells[i][2], Ball3.impactColumn);
            assertEquals(lofts[i], GameCanvas.instance.getLoftAngle());
        }
        press('g');
    }

    @Test
    public void d_courseViewScrollsWithinTheMap() throws Exception {
        long x = GameCanvas.scrollX, y = GameCanvas.scrollY;
        press('m');
        assertTrue(GameCanvas.courseView);
        press(UP);
        press('t');
        assertEquals(y - 100000, GameCanvas.scrollY);
        // The map is as wide as the screen and the camera starts at its bottom edge.
        press(LEFT);
        press(RIGHT);
        press('b');
        press(DOWN);
        press(DOWN);
        assertEquals(x, GameCanvas.scrollX);
        assertEquals(y, GameCanvas.scrollY);
        press(FIRE);
        assertFalse(GameCanvas.courseView);
        press('m');
        press(SOFT_RIGHT);
        assertFalse(GameCanvas.courseView);
        assertEquals(0, Ball3.viewMode);
    }

    @Test
    public void e_meterRunsOutIsCancelledAndRestartsTheHole() throws Exception {
        int points = GameCanvas.careerPoints;
        press(FIRE);
        assertEquals(1, Ball3.viewMode);
        press('m');
        assertFalse(GameCanvas.courseView);
        press(FIRE);
        assertTrue(Ball3.meterRunning);
        assertEquals(7, GameCanvas.currentSound);
        waitUntil("power 50", () -> Ball3.meterValue >= 50);
        press(FIRE);
        assertTrue(Ball3.accuracyPhase);
        assertTrue(Ball3.powerValue >= 50 && Ball3.powerValue < 100);
        assertEquals(6, GameCanvas.currentSound);
        // Running out: no accuracy, no aim, one point off and its popup.
        waitUntil("the meter to run out", () -> !Ball3.meterRunning);
        assertEquals(10000, Ball3.accuracyValue);
        assertEquals(10000, Ball3.aimError);
        assertEquals(points - 1, GameCanvas.careerPoints);
        // A new game's experience of 0 does not drop below 0.
        assertEquals(0, GameCanvas.experience);
        assertTrue(GameCanvas.pointsPopup);
        press(FIRE);
        assertFalse(Ball3.meterRunning);
        // The popup closes by itself, then the meter starts again.
        frames(22);
        assertFalse(GameCanvas.pointsPopup);
        press(FIRE);
        assertTrue(Ball3.meterRunning);
        // Power set at the top is over-power (sound 5); F2 then cancels the swing.
        waitUntil("the top", () -> Ball3.meterValue >= 100);
        press(FIRE);
        assertEquals(100, Ball3.powerValue);
        assertTrue(Ball3.overPowered);
        assertEquals(5, GameCanvas.currentSound);
        press(SOFT_RIGHT);
        assertFalse(Ball3.meterRunning);
        assertEquals(points - 2, GameCanvas.careerPoints);
        // Started again, the tee meter runs from 0, not from the reading the cancel left.
        waitUntil("the popup to close", () -> !GameCanvas.pointsPopup);
        press(FIRE);
        assertTrue(Ball3.meterRunning && Ball3.meterValue < 50);
        press(SOFT_RIGHT);
        // F2 with the meter idle starts the hole again.
        press(SOFT_RIGHT);
        screen(22);
        assertEquals(0, Ball3.viewMode);
        assertEquals(1, GameCanvas.strokeCount);
    }

    @Test
    public void f_perfectTeeShotFliesIntoTheBunker() throws Exception {
        int points = GameCanvas.careerPoints;
        Recorder heights = new Recorder(() -> (int) (Ball3.ballHeight / 1000));
        Recorder ys = new Recorder(() -> (int) (Ball3.ballY / 1000));
        press('r');
        swing(95, true);
        List<Integer> h = heights.stop(), y = ys.stop();
        assertEquals(0, Ball3.aimError);
        assertEquals(points + 2, GameCanvas.careerPoints);
        assertFalse(GameCanvas.pointsPopup);
        assertTrue(sounds.toString(), sounds.contains(15) && sounds.contains(12));
        // The ball climbs, comes down and rolls a little (from the 230-px mark up the map).
        int top = h.indexOf(java.util.Collections.max(h));
        assertTrue(h.toString(), top > 5 && top < h.size() - 5);
        assertTrue(y.toString(), y.size() > 40 && y.get(y.size() - 1) < 2600);
        assertEquals(4, Ball3.lastLie);
        assertEquals(4, GameCanvas.lieType);
    }

    @Test
    public void g_nextShotFromTheBunker() throws Exception {
        long startX = Ball3.startX, startY = Ball3.startY;
        int longest = (int) Math.hypot(restX - startX / 1e4, restY - startY / 1e4);
        next();
        screen(23);
        assertEquals(2, GameCanvas.strokeCount);
        assertEquals(restX, (int) bx());
        assertEquals(restY, (int) by());
        assertEquals(longest, GameCanvas.longestShot, 1);
        // The bunker gives club 6 and no other.
        assertEquals(6, GameCanvas.currentClub);
        press(UP);
        press(DOWN);
        assertEquals(6, GameCanvas.currentClub);
        assertEquals(GameCanvas.ball3.clubTable[6][0], aimLength(), 1.5);
        assertTrue(Math.abs(aim()) < 15);
        // F2 with the meter up but idle retries the shot: the stroke is given back and counted again.
        press(FIRE);
        assertEquals(1, Ball3.sceneMode);
        press(SOFT_RIGHT);
        screen(23);
        assertEquals(0, Ball3.sceneMode);
        assertEquals(2, GameCanvas.strokeCount);
        assertEquals(restY, (int) by());
    }

    @Test
    public void h_waterCostsAStrokeAndTheBallGoesBack() throws Exception {
        swing(aimAt(120, 230, 65), true);
        next();
        assertEquals(3, GameCanvas.strokeCount);
        assertEquals(2, GameCanvas.lieType);
        swing(aimAt(186, 186, 100), true);
        assertTrue(sounds.toString(), sounds.contains(13));
        assertEquals(4, GameCanvas.strokeCount);
        next();
        assertEquals(5, GameCanvas.strokeCount);
        assertTrue(GameCanvas.lieType < 5);
        assertTrue(by() > 204 || bx() < 156);
    }

    @Test
    public void i_outOfBoundsCostsAStroke() throws Exception {
        swing(aimAt((int) bx() + 200, (int) by() - 40, 100), true);
        assertEquals(6, GameCanvas.strokeCount);
        assertTrue(bx() < 216 && Ball3.lastLie < 5);
        next();
        assertEquals(7, GameCanvas.strokeCount);
    }

    @Test
    public void j_treesDeflectThenParPlusThreeEndsTheHole() throws Exception {
        short[] tiles = GameCanvas.overlayTiles.clone();
        int percent = GameCanvas.ball3.clubPowers[GameCanvas.lieType];
        swing(aimAt(204, 360, percent), true);
        assertTrue(sounds.toString(), sounds.contains(14));
        assertTrue(Ball3.bumped);
        assertFalse(java.util.Arrays.equals(tiles, GameCanvas.overlayTiles));
        next();
        screen(26);
        assertEquals(7, GameCanvas.strokeCount);
    }

    @Test
    public void k_windPushesOnlyTheFallingBallOnHoleTwo() throws Exception {
        toNextHole();
        assertEquals(3, par());
        press(DOWN);
        press(DOWN);
        press('y');
        // Wind 3 blows towards -x at strength 5.
        Ball3.windDirection = 3;
        Ball3.windSpeed = 5;
        Recorder v = new Recorder(
                () -> (int) Ball3.dispX * 4 + (Ball3.dispZ > 0 ? 1 : 0) + (Ball3.landed ? 2 : 0));
        swing(70, false);
        List<Integer> seen = v.stop();
        java.util.Set<Integer> rising = new java.util.HashSet<>(), falling = new java.util.HashSet<>();
        for (int i : seen) {
            if ((i & 3) == 1) {
                rising.add(i >> 2);
            } else if ((i & 3) == 0 && i != 0) {
                falling.add(i >> 2);
            }
        }
        // The wind takes 12 px a tick off the x speed once the ball falls, never while it climbs.
        assertTrue(seen.toString(), falling.stream().anyMatch(f -> falling.contains(f - 120000)));
        assertFalse(seen.toString(), rising.stream().anyMatch(r -> rising.contains(r - 120000)));
        next();
        assertEquals(2, GameCanvas.strokeCount);
        assertTrue(GameCanvas.screenId == 23 || GameCanvas.screenId == 25);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tournaments and seasons progress. One career runs through the tests in
 * name order; the skip cheats ('n' par-1..2, 'v' par+1..2) shorten the holes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SeasonTest extends GameHarness {
    static final int[] SHARE = {100, 80, 60, 40, 20};
    static final int PLAYER = 9; // character 0 is golfer 9

    @BeforeClass
    public static void startGame() throws Exception {
        start("Cheat_Support: ON");
    }

    // what the last 28 → 29 step started from
    static int moneyBefore, winsBefore, slotBefore, seasonBefore, playerStrokesOverPar;
    static short[] pointsBefore, places, scores, winsPerTournament;

    /** From screen 6 (dialog or not) through both holes of a tournament to screen 29. */
    static void playTournament(char skip) throws Exception {
        screen(6);
        if (GameCanvas.dialogIndex != 28) {
            press(SOFT_RIGHT);
        }
        waitUntil("the marker to arrive", () -> !Tour.moving);
        press(FIRE);
        screen(7);
        slotBefore = Tour.tournament;
        playerStrokesOverPar = 0;
        for (int hole = 0; hole < 2; hole++) {
            press(FIRE); // 7 → 51, or 28 → 51
            screen(20);
            press(FIRE);
            screen(22);
            press(skip);
            screen(26);
            playerStrokesOverPar += GameCanvas.strokeCount - GameCanvas.parValues[GameCanvas.courseHoles[Tour.tournament][hole]];
            press(FIRE);
            screen(27);
            press(FIRE);
            screen(28);
        }
        moneyBefore = GameCanvas.money;
        winsBefore = GameCanvas.wins;
        seasonBefore = GameCanvas.season;
        pointsBefore = GameCanvas.seasonPoints.clone();
        places = GameCanvas.finishPositions.clone();
        scores = GameCanvas.roundScores.clone();
        winsPerTournament = GameCanvas.tournamentWins.clone();
        press(FIRE);
        screen(29);
    }

    /** Checks the tournament end on screen 29; returns the season bonus part of the money change. */
    static int checkTournamentEnd() throws Exception {
        assertEquals(playerStrokesOverPar, scores[PLAYER]);
        int rank = 1;
        for (int i = 0; i < 10; i++) {
            rank += scores[i] < scores[PLAYER] ? 1 : 0;
        }
        assertEquals(rank, GameCanvas.rank);
        assertEquals((slotBefore + 1) % 8, Tour.tournament);
        int prize = GameCanvas.prizeMoney[slotBefore] * (rank <= 5 ? SHARE[rank - 1] : 0) / 100;
        assertEquals(prize, GameCanvas.prize);
        assertEquals(GameCanvas.experience / 100, GameCanvas.skillPointsEarned);
        assertEquals(2, GameCanvas.currentSound);
        assertEquals(rank == 1 ? winsBefore + 1 : winsBefore, GameCanvas.wins);
        assertEquals(winsPerTournament[slotBefore] + (rank == 1 ? 1 : 0), GameCanvas.tournamentWins[slotBefore]);
        assertEquals(rank == 1, GameCanvas.wonTournament);
        if (Tour.tournament != 0) {
            for (int i = 0; i < 10; i++) {
                assertEquals(pointsBefore[i] + GameCanvas.placePoints[places[i] - 1], GameCanvas.seasonPoints[i]);
            }
        }
        byte[] r = record1();
        assertEquals(6, r[1]);
        assertEquals(Tour.tournament, (r[2] >> 3) & 7);
        assertEquals(GameCanvas.money, int4(r, 7));
        assertEquals(GameCanvas.wins, ((r[65] & 0xFF) << 8) | (r[66] & 0xFF));
        assertEquals(GameCanvas.season, ((r[62] & 0xFF) << 8) | (r[63] & 0xFF));
        assertEquals(GameCanvas.tournamentWins[slotBefore], r[17 + slotBefore]);
        return GameCanvas.money - moneyBefore - prize;
    }

    /** The story event selectEvent must pick in season 0 after a tournament (28 = none). */
    static int expectedEvent(int flags) {
        int rank = GameCanvas.rank;
        boolean golfer0Leads = Tour.firstRank == 1;
        if (Tour.tournament == 1) return 1;
        if (GameCanvas.wonTournament) return 2;
        if (rank == 10) return 3;
        if (golfer0Leads && rank >= 5 && (flags & 1) == 0) return 5;
        if (golfer0Leads && rank < 5 && (flags & 2) == 0) return 6;
        if (GameCanvas.standings[PLAYER] == 1) return 7;
        if (Tour.tournament == 2) return 9;
        if (Tour.tournament == 5) return 10;
        return 28;
    }

    /** Screen 29 → Enter → 81 → 6; checks the event of the next tournament. */
    static void nextTournament() throws Exception {
        int expected = expectedEvent(Tour.eventFlags);
        press(FIRE);
        screen(6);
        assertEquals(expected, GameCanvas.dialogIndex);
        if (expected != 28) {
            assertNotNull(GameCanvas.tour.lines);
        }
    }

    /** Record 1 of "GS", unscrambled: byte i >= 1 ^= seed * (i >> 1). */
    static byte[] record1() throws Exception {
        RecordStore store = RecordStore.openRecordStore("GS", false);
        byte[] r = store.getRecord(1);
        store.closeRecordStore();
        for (int i = 1; i < r.length; i++) {
            r[i] ^= (byte) (r[0] * (i >> 1));
        }
        return r;
    }

    static int int4(byte[] r, int at) {
        return ((r[at] & 0xFF) << 24) | ((r[at + 1] & 0xFF) << 16) | ((r[at + 2] & 0xFF) << 8) | (r[at + 3] & 0xFF);
    }

    @Test
    public void a_tournamentEndPaysPlacesAndMovesOn() throws Exception {
        toMainMenu();
        press('r');
        screen(4);
        press(FIRE);
        screen(6);
        assertEquals(0, GameCanvas.characterIndex);

        // tournament 1 under par: a win
        playTournament('n');
        assertEquals(0, checkTournamentEnd());
        assertEquals(1, GameCanvas.rank);
        // mistake: F2, which continued on 26..28, does nothing on 29
        press(SOFT_RIGHT);
        frames(3);
        assertEquals(29, GameCanvas.screenId);
        assertEquals(1, Tour.tournament);
        nextTournament();
        assertEquals(1, GameCanvas.dialogIndex);

        // tournament 2 over par: a loss, paid by place
        playTournament('v');
        assertEquals(0, checkTournamentEnd());
        assertTrue(GameCanvas.rank > 1);
        assertEquals(2, Tour.tournament);
        nextTournament();
    }

    @Test
    public void b_itemFiveStaysUnlockedAfterALaterLoss() throws Exception {
        // test a: won tournament 1, lost tournament 2
        assertEquals(1, GameCanvas.wins);
        assertFalse(GameCanvas.wonTournament);
        screen(6);
        if (GameCanvas.dialogIndex != 28) {
            press(SOFT_RIGHT);
        }
        waitUntil("the marker to arrive", () -> !Tour.moving);
        press(SOFT_RIGHT); // chooser
        press(DOWN);       // shop
        press(FIRE);
        screen(41);
        press(UP);         // item 0 → 5
        assertEquals(5, Tour.item);
        press(FIRE);
        int price = GameCanvas.itemPrices[0][5];
        assertNotEquals(32, Tour.popup);
        assertEquals(GameCanvas.money >= price ? 4 : 2, Tour.popup);
        press(FIRE);       // dismiss, nothing bought
        assertEquals(0, Tour.popup);
        press(SOFT_RIGHT); // back to 6 with the chooser
        screen(6);
        press(SOFT_RIGHT); // close the chooser
        assertTrue(!GameCanvas.chooserOpen);
    }

    @Test
    public void c_seasonEndResetsPointsAndPaysBonus() throws Exception {
        assertEquals(2, Tour.tournament);
        assertEquals(0, GameCanvas.season);
        // tournaments 3..5 under par, 6 and 7 over par (the player may lead without a win: event 7)
        for (int t = 2; t < 7; t++) {
            playTournament(t >= 5 ? 'v' : 'n');
            checkTournamentEnd();
            nextTournament();
        }
        playTournament('n');
        int bonus = checkTournamentEnd();
        // points reset to 20, 17, 15 .. 1 by the final order (standings), the player's place pays
        int[] reset = {20, 17, 15, 13, 11, 9, 7, 5, 3, 1};
        boolean[] used = new boolean[10];
        for (int i = 0; i < 10; i++) {
            int k = 0;
            while (reset[k] != GameCanvas.seasonPoints[i]) k++;
            assertTrue(!used[k]);
            used[k] = true;
            assertEquals(GameCanvas.seasonPoints[i], GameCanvas.previousPoints[i]);
            for (int j = 0; j < 10; j++) {
                if (GameCanvas.standings[i] < GameCanvas.standings[j]) {
                    assertTrue(GameCanvas.seasonPoints[i] > GameCanvas.seasonPoints[j]);
                }
            }
        }
        int place = 0;
        while (reset[place] != GameCanvas.seasonPoints[PLAYER]) place++;
        assertTrue(place < 5); // five wins out of eight
        assertEquals(1000 * (100 - place * 20), bonus);
        assertEquals(1, GameCanvas.season);
        assertEquals(0, Tour.eventFlags);
        assertEquals(0, Tour.tournament);
        press(FIRE);
        screen(60);
        press(FIRE);
        screen(6);
        assertEquals(11, GameCanvas.dialogIndex); // a new season begins
    }

    @Test
    public void d_noSeasonBonusOutsideTheTopFive() throws Exception {
        assertEquals(1, GameCanvas.season);
        // pause menu → quit to menu → new game (overwrite the save)
        press(SOFT_RIGHT); // skip the dialog
        waitUntil("the marker to arrive", () -> !Tour.moving);
        press(SOFT_LEFT);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        press('f');
        press(FIRE);
        screen(3);
        press('r');
        screen(52);
        press('f');
        press(FIRE);
        screen(4);
        press(FIRE);
        screen(6);
        assertEquals(0, GameCanvas.season);
        // cheat walk on the world map to tournament 8, then lose it
        press(SOFT_RIGHT);
        int[] walk = {RIGHT, RIGHT, UP, LEFT, UP, RIGHT, RIGHT};
        for (int key : walk) {
            waitUntil("the marker to arrive", () -> !Tour.moving);
            press(key);
        }
        assertEquals(7, Tour.tournament);
        playTournament('v');
        // the player started last with 1 point and gained at most 3 in one tournament
        assertTrue(GameCanvas.seasonPoints[PLAYER] <= 9);
        assertEquals(0, checkTournamentEnd());
        assertEquals(1, GameCanvas.season);
    }
}

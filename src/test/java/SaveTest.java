import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Pause menu, save and quit, continue, automatic saves; the records of store "GS".
 * One game runs through the tests in name order (the store lives in memory while it runs).
 * Cheats are on only for the hole-skip key 'v' (a hole end without playing it).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends GameHarness {

    /** Record 1 as saveGame wrote it when the player quit to the menu (test d). */
    static byte[] quitSave;
    /** Record 1 as saved on the world map after shopping (test c). */
    static byte[] mapSave;

    @BeforeClass
    public static void startGame() throws Exception {
        // no ranking server: URL is no address, so a request fails at once and reaches no one
        start("Cheat_Support: ON", "URL: none");
    }

    static byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("GS", false);
        byte[] data = store.getRecord(id);
        store.closeRecordStore();
        return data;
    }

    static void writeRecord(int id, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore("GS", false);
        store.setRecord(id, data, 0, data.length);
        store.closeRecordStore();
    }

    /** Record 1 unscrambled: byte i >= 1 was XORed with (byte) (seed * (i >> 1)). */
    static byte[] decode(byte[] saved) {
        byte[] d = saved.clone();
        for (int i = 1; i < d.length; i++) {
            d[i] ^= (byte) (d[0] * (i >> 1));
        }
        return d;
    }

    /** Sum of (byte + 128) over bytes 0..75, flags byte 25 with its low two bits only. */
    static boolean checksumOk(byte[] d) {
        int sum = 0;
        for (int i = 0; i < 76; i++) {
            sum += (i == 25 ? d[i] & 3 : d[i]) + 128;
        }
        return 16 - sum % 16 == d[25] >> 2;
    }

    static int money(byte[] d) {
        return (d[7] & 0xFF) << 24 | (d[8] & 0xFF) << 16 | (d[9] & 0xFF) << 8 | d[10] & 0xFF;
    }

    /** The running game as record 1 must hold it. */
    static void assertSaveMatchesGame(byte[] d, int mode) {
        assertTrue(d[0] != 0);
        assertTrue(checksumOk(d));
        assertEquals(mode, d[1]);
        assertEquals(GameCanvas.characterIndex << 6 | Tour.tournament << 3 | Tour.hole, d[2] & 0xFF);
        assertEquals(GameCanvas.money, money(d));
        for (int i = 0; i < 3; i++) {
            assertEquals(GameCanvas.skillLevels[i], d[11 + i]);
            assertEquals(GameCanvas.itemLevels[i], d[14 + i]);
        }
        for (int i = 0; i < 10; i++) {
            assertEquals(GameCanvas.seasonPoints[i], d[26 + i]);
        }
        assertEquals(GameCanvas.strokesOverPar, (short) ((d[67] & 0xFF) << 8 | d[68] & 0xFF));
        assertEquals(GameCanvas.rank, d[69]);
    }

    /** Reads the story dialog through with Enter (the finished dialog releases its lines). */
    static void readDialogAndWait() throws InterruptedException {
        for (int i = 0; i < 60 && GameCanvas.dialogIndex != 28; i++) {
            press(FIRE);
        }
        assertEquals(28, GameCanvas.dialogIndex);
        assertTrue(GameCanvas.tour.lines == null);
        waitUntil("the marker to stop", () -> !Tour.moving);
    }

    static void skipDialogAndWait() throws InterruptedException {
        press(SOFT_RIGHT);
        waitUntil("the marker to stop", () -> GameCanvas.dialogIndex == 28 && !Tour.moving);
    }

    @Test
    public void a_continueWithoutSaveOffersNewGame() throws Exception {
        toMainMenu();
        assertEquals(0, record(1)[0]);
        assertEquals(1, GameCanvas.menuChoice);
        press(FIRE);
        assertTrue(GameCanvas.newGamePrompt);
        assertTrue(GameCanvas.confirmed);
        // mistake: answer no; the prompt closes and the menu stays
        press('h');
        press(FIRE);
        assertFalse(GameCanvas.newGamePrompt);
        assertEquals(3, GameCanvas.screenId);
        press(FIRE);
        press(FIRE);
        screen(4);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        screen(6);
        assertEquals(2, GameCanvas.characterIndex);
        // entering the world map (dialog) saved the new game with mode 6
        assertSaveMatchesGame(decode(record(1)), 6);
    }

    @Test
    public void b_pauseMenu() throws Exception {
        readDialogAndWait();
        press(SOFT_LEFT);
        assertTrue(GameCanvas.pauseMenuOpen);
        assertEquals(0, GameCanvas.pauseChoice);
        press(UP);
        assertEquals(4, GameCanvas.pauseChoice);
        press(DOWN);
        press(DOWN);
        assertEquals(1, GameCanvas.pauseChoice);
        // mistake: F2 does nothing in the pause menu
        press(SOFT_RIGHT);
        assertTrue(GameCanvas.pauseMenuOpen);
        assertEquals(6, GameCanvas.screenId);
        press(FIRE);
        assertTrue(GameCanvas.helpOpen);
        assertFalse(GameCanvas.pauseMenuOpen);
        press(FIRE);
        assertFalse(GameCanvas.helpOpen);
        assertTrue(GameCanvas.pauseMenuOpen);
        press(DOWN);
        press(FIRE);
        assertTrue(GameCanvas.optionsMenu);
        press(SOFT_RIGHT);
        assertTrue(GameCanvas.pauseMenuOpen);
        press(SOFT_LEFT);
        assertFalse(GameCanvas.pauseMenuOpen);
        assertEquals(6, GameCanvas.screenId);
        // in the shop the click (5) of entering is stopped by the pause menu
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
        screen(41);
        assertEquals(5, GameCanvas.currentSound);
        press(SOFT_LEFT);
        assertTrue(GameCanvas.pauseMenuOpen);
        assertEquals(-1, GameCanvas.currentSound);
        press(FIRE);
        assertFalse(GameCanvas.pauseMenuOpen);
        assertEquals(41, GameCanvas.screenId);
    }

    @Test
    public void c_automaticSaves() throws Exception {
        // on 41: item 0 of category 0, declined first (nothing saved), then bought
        byte[] before = record(1);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        assertArrayEquals(before, record(1));
        press(FIRE);
        press(LEFT);
        press(FIRE);
        assertTrue(GameCanvas.money < 10000);
        assertEquals(0, GameCanvas.itemLevels[0]);
        assertSaveMatchesGame(decode(record(1)), 41);
        press(FIRE);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        screen(6);
        // closing the chooser after spending saved again (mode 6) and started story event 8
        assertFalse(GameCanvas.chooserOpen);
        mapSave = record(1);
        assertSaveMatchesGame(decode(mapSave), 6);
        assertEquals(8, GameCanvas.dialogIndex);
        frames(5);
        assertTrue(Tour.dialogState > 0);
        readDialogAndWait();
        press(FIRE);
        screen(7);
        press(FIRE);
        screen(20);
        // the hole load saved with mode 51
        assertSaveMatchesGame(decode(record(1)), 51);
        press(FIRE);
        screen(22);
        press('v');
        screen(26);
        press(FIRE);
        screen(27);
        press(FIRE);
        screen(28);
        press(FIRE);
        screen(51);
        // the hole end saved the next hole with mode 28
        assertEquals(1, Tour.hole);
        assertSaveMatchesGame(decode(record(1)), 28);
        byte[] stats = record(3);
        assertEquals(GameCanvas.careerPoints, (stats[0] & 0xFF) << 24 | (stats[1] & 0xFF) << 16 | (stats[2] & 0xFF) << 8 | stats[3] & 0xFF);
        assertEquals(GameCanvas.strokesOverPar, (short) ((stats[6] & 0xFF) << 8 | stats[7] & 0xFF));
        assertTrue(GameCanvas.strokesOverPar > 0);
    }

    @Test
    public void d_saveAndQuit() throws Exception {
        screen(20);
        press(FIRE);
        screen(22);
        press(SOFT_LEFT);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertTrue(GameCanvas.quitToMenuPrompt);
        // mistake: no goes back to the pause menu
        press('h');
        press(FIRE);
        assertFalse(GameCanvas.quitToMenuPrompt);
        assertTrue(GameCanvas.pauseMenuOpen);
        assertEquals(22, GameCanvas.screenId);
        press(FIRE);
        press('f');
        press(FIRE);
        screen(3);
        assertEquals(1, GameCanvas.menuChoice);
        assertEquals(1, GameCanvas.currentSound);
        quitSave = record(1);
        assertSaveMatchesGame(decode(quitSave), 22);
        byte[] prefs = record(2);
        assertEquals((GameCanvas.musicOn ? 1 : 0) | (GameCanvas.vibrateOn ? 2 : 0), prefs[0]);
        assertEquals(GameCanvas.getSoundState(), prefs[1]);
        assertEquals(GameCanvas.frameBudget, prefs[2]);
    }

    @Test
    public void e_corruptSaveIsResetAndMenuStays() throws Exception {
        // one money byte off by one: the checksum no longer fits
        byte[] bad = quitSave.clone();
        bad[9] ^= 1;
        writeRecord(1, bad);
        press(FIRE);
        frames(3);
        assertEquals(3, GameCanvas.screenId);
        assertEquals(3, GameCanvas.requestedScreen);
        assertFalse(GameCanvas.savedGameLoaded);
        assertEquals(-1, GameCanvas.characterIndex);
        assertEquals(10000, GameCanvas.money);
        assertEquals(1, GameCanvas.currentSound);
        // a cut-short record is refused the same way
        writeRecord(1, new byte[] {quitSave[0], 22, 0});
        press(FIRE);
        frames(3);
        assertEquals(3, GameCanvas.screenId);
        assertFalse(GameCanvas.savedGameLoaded);
        assertEquals(-1, GameCanvas.characterIndex);
    }

    @Test
    public void f_statsAndNameRecords() throws Exception {
        // the corrupt save reset the career stats in memory; record 3 still holds them
        byte[] stats = record(3);
        assertEquals(0, GameCanvas.strokesOverPar);
        press('g');
        screen(54);
        assertEquals((short) ((stats[6] & 0xFF) << 8 | stats[7] & 0xFF), GameCanvas.strokesOverPar);
        assertTrue(GameCanvas.strokesOverPar > 0);
        assertEquals((stats[0] & 0xFF) << 24 | (stats[1] & 0xFF) << 16 | (stats[2] & 0xFF) << 8 | stats[3] & 0xFF, GameCanvas.careerPoints);
        // record 4 is still blank: no name, so the name entry opens
        press(FIRE);
        press(FIRE);
        screen(91);
        assertEquals("", GameCanvas.onlineName);
        press(SOFT_RIGHT);
        screen(3);
        writeRecord(4, "PAR     ".getBytes("US-ASCII"));
        press('g');
        screen(54);
        press(FIRE);
        press(FIRE);
        assertEquals("PAR", GameCanvas.onlineName);
        // with a name the ranking is asked for under that name; with no server it fails (57)
        screen(57);
        assertTrue(ConnectionStatus.query, ConnectionStatus.query.startsWith("op=rank&name=PAR&"));
        press(FIRE);
        screen(3);
    }

    @Test
    public void g_continueRestoresTheTour() throws Exception {
        // settings come back from record 2: music off, vibration on, sound state 1, slider 40
        writeRecord(2, new byte[] {2, 1, 40});
        // a world-map save resumes on 81 and then the map with story event 4
        writeRecord(1, mapSave);
        // career points 95 and best streak 7 in record 3 come back with the save
        byte[] stats = record(3);
        stats[0] = stats[1] = stats[2] = stats[8] = 0;
        stats[3] = 95;
        stats[9] = 7;
        writeRecord(3, stats);
        press('t');
        screen(81);
        assertEquals(95, GameCanvas.careerPoints);
        assertEquals(7, GameCanvas.longestShot);
        assertFalse(GameCanvas.musicOn);
        assertTrue(GameCanvas.vibrateOn);
        assertEquals(1, GameCanvas.getSoundState());
        assertEquals(40, GameCanvas.frameBudget);
        waitUntil("the load to finish", () -> GameCanvas.loadStage == 4);
        press(FIRE);
        screen(6);
        assertEquals(4, GameCanvas.dialogIndex);
        assertEquals(money(decode(mapSave)), GameCanvas.money);
        assertEquals(2, GameCanvas.characterIndex);
        skipDialogAndWait();
        press(SOFT_LEFT);
        press(UP);
        press(UP);
        press(FIRE);
        press('f');
        press(FIRE);
        screen(3);
        assertSaveMatchesGame(decode(record(1)), 6);
        // the save made when the player quit on the second hole resumes on 51 with a tip
        writeRecord(1, quitSave);
        byte[] d = decode(quitSave);
        press(FIRE);
        screen(51);
        assertTrue(GameCanvas.savedGameLoaded);
        assertNotNull(GameCanvas.loadingTips[GameCanvas.tipIndex]);
        waitUntil("the load to finish", () -> GameCanvas.loadStage == 4);
        frames(5);
        assertEquals(51, GameCanvas.screenId);
        press(SOFT_RIGHT);
        screen(20);
        // the pass that entered 20 plays the music after changeScreen; paint may show 20 first
        frames(1);
        assertEquals(0, GameCanvas.currentSound);
        assertEquals(2, GameCanvas.characterIndex);
        assertEquals(0, Tour.tournament);
        assertEquals(1, Tour.hole);
        assertEquals(money(d), GameCanvas.money);
        assertEquals(0, GameCanvas.itemLevels[0]);
        assertEquals((short) ((d[67] & 0xFF) << 8 | d[68] & 0xFF), GameCanvas.strokesOverPar);
        press(FIRE);
        screen(22);
    }

    @Test
    public void h_tipWordWiderThanTheScreenStandsOnItsOwnLine() {
        java.util.Vector lines = new java.util.Vector();
        int width = GameCanvas.textFont.stringWidth("long");
        assertEquals(4, GameCanvas.wrapText(lines, "Extraordinarily long|Unbelievably wide", width));
        assertEquals("[Extraordinarily, long, Unbelievably, wide]", lines.toString());
    }
}

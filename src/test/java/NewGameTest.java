import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game from the main menu to the first hole. One game, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest extends GameHarness {

    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    static byte[] gameRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("GS", false);
        byte[] r = store.getRecord(1);
        store.closeRecordStore();
        return r;
    }

    /** Byte i of record 1 with saveGame's scramble (byte i ^= seed * (i >> 1)) undone. */
    static int saved(byte[] r, int i) {
        return (r[i] ^ (byte) (r[0] * (i >> 1))) & 0xFF;
    }

    static int savedMoney(byte[] r) {
        return saved(r, 7) << 24 | saved(r, 8) << 16 | saved(r, 9) << 8 | saved(r, 10);
    }

    /** Menu entry 0 by key 1 with no save: storage check, character choice, world map. */
    @Test
    public void a_newGameWithoutSave() throws Exception {
        toMainMenu();
        assertEquals(0, gameRecord()[0]);
        press('r');
        screen(4);
        // the free-space probe store is gone again; only the game's store is left
        assertArrayEquals(new String[] {"GS"}, RecordStore.listRecordStores());
        assertEquals(0, GameCanvas.characterChoice);
        press(LEFT);
        assertEquals(2, GameCanvas.characterChoice);
        press(RIGHT);
        press(RIGHT);
        assertEquals(1, GameCanvas.characterChoice);
        press(FIRE);
        assertEquals(5, GameCanvas.currentSound);
        screen(81);
        screen(6);
        assertEquals(1, GameCanvas.characterIndex);
        assertEquals(10000, GameCanvas.money);
        assertEquals(9, GameCanvas.rank);
        assertEquals(0, GameCanvas.dialogIndex);
        assertEquals(0, Tour.tournament);
        assertEquals(4, GameCanvas.currentSound);
        assertTrue(GameCanvas.soundLoops);
        // the world map saved the new game with mode 6
        byte[] r = gameRecord();
        assertTrue(r[0] != 0);
        assertEquals(6, r[1]);
        assertEquals(1 << 6, saved(r, 2));
        assertEquals(10000, savedMoney(r));
        assertEquals(9, saved(r, 69));
    }

    /** The story of event 0 for character 1, revealed line by line and paged with Enter/F1. */
    @Test
    public void b_storyDialog() throws Exception {
        Tour course = GameCanvas.tour;
        int first = course.pageOffsets[0][1];
        // each line slides in and is revealed without keys, then waits (state 3)
        waitUntil("line 0 revealed", () -> Tour.dialogState == 3);
        assertEquals(0, Tour.textBase);
        assertEquals("3Welcome to the tour!", course.lines[first]);
        assertEquals("Welcome to the tour!".length() - 1, Tour.lineEnd[0]);
        assertEquals(3, Tour.speaker);
        press(FIRE);
        assertEquals(1, Tour.textBase);
        // a press while the line is still sliding in or revealing shows it at once instead of
        // skipping it
        assertEquals(1, Tour.dialogState);
        press(FIRE);
        press(FIRE);
        assertEquals(1, Tour.textBase);
        assertEquals(3, Tour.dialogState);
        assertEquals("I'm your coach this year.".length() - 1, Tour.lineEnd[0]);
        press(SOFT_LEFT);
        // the player's line uses the chosen character's portrait
        assertEquals(2, Tour.textBase);
        assertEquals(1, Tour.speaker);
        assertEquals("1Let's do this, coach!", course.lines[first + 2]);
        for (int i = 0; i < 3; i++) {
            press(FIRE);
        }
        assertEquals(3, Tour.textBase);
        waitUntil("last line revealed", () -> Tour.dialogState == 3);
        press(FIRE);
        waitUntil("dialog end", () -> GameCanvas.dialogIndex == 28);
        assertNull(course.lines);
        assertEquals(-1, GameCanvas.currentSound);
        // slot 0 of a new game: the marker stands on tournament 0's cell, no walk
        assertEquals(false, Tour.moving);
        assertEquals(MapRenderer.toFixed(course.positions[0][0]), Tour.mapX);
        assertEquals(MapRenderer.toFixed(course.positions[0][1]), Tour.mapY);
    }

    /** Tournament card, hole load, fly-over to its end, aim screen. */
    @Test
    public void c_tournamentAndHoleStart() throws Exception {
        screen(6);
        press(FIRE);
        screen(7);
        // F2 on the card goes back to the map; Enter opens it again
        press(SOFT_RIGHT);
        screen(6);
        assertEquals(false, GameCanvas.chooserOpen);
        press(FIRE);
        screen(7);
        press(FIRE);
        screen(51);
        screen(20);
        // the pass that entered 20 plays the music after changeScreen; paint may show 20 first
        frames(1);
        assertEquals(0, GameCanvas.currentSound);
        // map h0 (tournament 0, hole 0): 20 x 40 tiles
        assertEquals(20, GameCanvas.mapWidth);
        assertEquals(40, GameCanvas.mapHeight);
        long teeX = MapRenderer.fixedToInt(Ball3.startX), teeY = MapRenderer.fixedToInt(Ball3.startY);
        long cupX = MapRenderer.fixedToInt(GameCanvas.targetX), cupY = MapRenderer.fixedToInt(GameCanvas.targetY);
        // the tee cell (overlay id 1) and the cup cell (overlay id 2) of h0
        assertEquals(1, GameCanvas.overlayTiles[(int) ((teeY - 12) / 12 * 20 + teeX / 12)]);
        assertEquals(2, GameCanvas.overlayTiles[(int) ((cupY - 12) / 12 * 20 + (cupX - 6) / 12)]);
        // the path starts beside the tee, ends at the cup, then -1
        assertEquals(teeX + 6, GameCanvas.pathXs[0]);
        assertEquals(teeY - 6, GameCanvas.pathYs[0]);
        int end = 1;
        while (GameCanvas.pathXs[end] != -1) {
            end++;
        }
        assertTrue(end >= 2);
        assertEquals(cupX, GameCanvas.pathXs[end - 1]);
        assertEquals(cupY, GameCanvas.pathYs[end - 1]);
        // the hole load saved the game with mode 51
        assertEquals(51, gameRecord()[1]);
        // no key: the camera follows the path node by node up to the cup
        int[] seen = new int[1];
        waitUntil("fly-over end", () -> {
            seen[0] = Math.max(seen[0], Ball3.pathIndex);
            return GameCanvas.screenId == 22;
        });
        assertEquals(end - 1, seen[0]);
        screen(22);
        assertEquals(0, Ball3.viewMode);
        assertEquals(1, GameCanvas.strokeCount);
        assertEquals(Ball3.startX, Ball3.ballX);
        assertEquals(Ball3.startY, Ball3.ballY);
        assertTrue(Ball3.windDirection >= 0 && Ball3.windDirection <= 8);
        assertTrue(Ball3.windSpeed < 4);
        assertEquals(Ball3.windDirection == 4, Ball3.windSpeed == 0);
    }

    /**
     * A new game with a save: quit to the menu from the first hole, then entry 0 asks before
     * overwriting. No keeps the save; yes clears it and the character choice follows.
     */
    @Test
    public void d_overwritePrompt() throws Exception {
        screen(22);
        press(SOFT_LEFT);
        assertTrue(GameCanvas.pauseMenuOpen);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertTrue(GameCanvas.quitToMenuPrompt);
        press('f');
        press(FIRE);
        screen(3);
        assertEquals(22, gameRecord()[1]);
        assertEquals(1, GameCanvas.menuChoice);
        press(UP);
        press(FIRE);
        screen(52);
        // answering no keeps the save and returns to the menu on entry 0
        press('h');
        press(FIRE);
        screen(3);
        assertEquals(0, GameCanvas.menuChoice);
        assertEquals(22, gameRecord()[1]);
        press(FIRE);
        screen(52);
        press('f');
        press(FIRE);
        screen(4);
        assertEquals(0, gameRecord()[0]);
        assertArrayEquals(new String[] {"GS"}, RecordStore.listRecordStores());
        // backing out of the character choice; with the save gone, Continue (key 2) offers a
        // new game instead, answer preset to yes
        press(SOFT_RIGHT);
        screen(3);
        press('t');
        assertTrue(GameCanvas.newGamePrompt);
        press(FIRE);
        screen(4);
        press('f');
        assertEquals(2, GameCanvas.characterChoice);
        press(FIRE);
        screen(6);
        assertEquals(2, GameCanvas.characterIndex);
        assertEquals(10000, GameCanvas.money);
        assertEquals(8, GameCanvas.rank);
        assertEquals(0, GameCanvas.dialogIndex);
        assertEquals(0, Tour.tournament);
        assertEquals(4, GameCanvas.currentSound);
        byte[] r = gameRecord();
        assertEquals(6, r[1]);
        assertEquals(2 << 6, saved(r, 2));
    }

    /** The story and the hole start by the short way: F2 skips the story, Enter cuts the fly-over short. */
    @Test
    public void e_skipDialogAndFlyOver() throws Exception {
        waitUntil("first line", () -> Tour.dialogState >= 2);
        press(SOFT_RIGHT);
        assertEquals(28, GameCanvas.dialogIndex);
        assertEquals(0, Tour.dialogState);
        assertEquals(-1, GameCanvas.currentSound);
        press(FIRE);
        screen(7);
        press(FIRE);
        screen(20);
        // the skipped story's lines went with the world map at the hole load
        assertNull(GameCanvas.tour);
        press(FIRE);
        screen(22);
        int cup = 1;
        while (GameCanvas.pathXs[cup + 1] != -1) {
            cup++;
        }
        assertTrue(Ball3.pathIndex < cup);
        assertEquals(0, Ball3.viewMode);
        assertEquals(Ball3.startX, Ball3.ballX);
        assertEquals(Ball3.startY, Ball3.ballY);
    }
}

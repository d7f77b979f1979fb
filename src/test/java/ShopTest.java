/*
 * Drives the shop screen (41) by key presses, starting from the world map's chooser. All four
 * tests share one game, so each test begins with the cursor, money and item levels the previous
 * one left behind. pick moves the cursor from wherever it stands, and buy answers the purchase
 * question with yes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The shop with cheats off, on one new game (money 10000): the tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest extends GameHarness {

    @BeforeClass
    public static void startGame() throws Exception {
        start();
        toMainMenu();
        toWorldMap();
    }

    /** Moves the shop cursor to a category and item from where it stands. */
    static void pick(int category, int item) throws InterruptedException {
        // The loops stop after three and six presses, so a target that is never reached fails the
        // asserts below instead of hanging.
        for (int i = 0; i < 3 && Tour.category != category; i++) {
            press(RIGHT);
        }
        for (int i = 0; i < 6 && Tour.item != item; i++) {
            press(DOWN);
        }
        assertEquals(category, Tour.category);
        assertEquals(item, Tour.item);
    }

    /** Enter (buy?), ← (yes), Enter. */
    static void buy() throws InterruptedException {
        press(FIRE);
        // Popup 4 is the yes/no question, and ← puts the answer on yes before Enter confirms.
        assertEquals(4, Tour.popup);
        press(LEFT);
        press(FIRE);
    }

    @Test
    public void a_buyingAnItem() throws Exception {
        openChooser(1);
        assertEquals(10000, GameCanvas.money);
        pick(1, 2);
        buy();
        assertEquals(10000 - GameCanvas.itemPrices[1][2], GameCanvas.money);
        // The owned level becomes the bought item's index.
        assertEquals(2, GameCanvas.itemLevels[1]);
        assertEquals(8, Tour.popup);
        press(FIRE);
        assertEquals(0, Tour.popup);
        // F2 goes back to the chooser on the shop
        press(SOFT_RIGHT);
        screen(6);
        assertTrue(GameCanvas.chooserOpen);
        // The chooser reopens on entry 1, the shop that openChooser(1) selected.
        assertEquals(1, GameCanvas.chooserChoice);
    }

    @Test
    public void b_ownedAndLockedItemsShowAMessageThatF2Closes() throws Exception {
        openChooser(1);
        int money = GameCanvas.money;
        pick(1, 2);
        press(FIRE);
        assertEquals(16, Tour.popup);
        // the message holds the item cursor
        press(DOWN);
        assertEquals(2, Tour.item);
        press(SOFT_RIGHT);
        assertEquals(0, Tour.popup);
        assertEquals(41, GameCanvas.screenId);
        // item 5 is locked until a tournament win
        press(UP);
        press(UP);
        press(UP);
        assertEquals(5, Tour.item);
        press(FIRE);
        assertEquals(32, Tour.popup);
        press(SOFT_RIGHT);
        assertEquals(0, Tour.popup);
        assertEquals(41, GameCanvas.screenId);
        assertEquals(money, GameCanvas.money);
        assertEquals(2, GameCanvas.itemLevels[1]);
    }

    @Test
    public void c_anItemMoneyDoesNotCover() throws Exception {
        pick(0, 4);
        buy();
        assertEquals(2000, GameCanvas.money);
        press(FIRE);
        pick(2, 2);
        // This snapshot of record 1 shows that the refused purchase saves nothing.
        byte[] saved = SaveTest.record(1);
        press(FIRE);
        assertEquals(2, Tour.popup);
        assertEquals(2000, GameCanvas.money);
        assertEquals(6, GameCanvas.itemLevels[2]);
        press(FIRE);
        assertEquals(0, Tour.popup);
        assertArrayEquals(saved, SaveTest.record(1));
    }

    @Test
    public void d_aLowerItemThanTheOwnedOneAsksTwice() throws Exception {
        pick(0, 1);
        buy();
        // Buying item 1 while level 4 is owned asks a second question instead of buying.
        assertTrue(GameCanvas.downgradeConfirm);
        assertEquals(4, Tour.popup);
        assertEquals(4, GameCanvas.itemLevels[0]);
        // no at the second question: nothing bought
        press(RIGHT);
        press(FIRE);
        assertEquals(0, Tour.popup);
        assertFalse(GameCanvas.downgradeConfirm);
        assertEquals(2000, GameCanvas.money);
        // Saying yes twice spends the remaining 2000 and lowers the level from 4 to 1.
        buy();
        press(LEFT);
        press(FIRE);
        assertEquals(0, GameCanvas.money);
        assertEquals(1, GameCanvas.itemLevels[0]);
        assertEquals(8, Tour.popup);
    }
}

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    Thread gameThread;
    public static String currentText = "";
    public static TextInputDialog dialog;
    public static boolean inputEnabled = true;
    public static boolean confirmPending = false;
    public static int[][] grid;
    public static boolean musicOn = true;
    public static boolean vibrateOn = true;
    public static short menuChoice;
    public static short courseIndex;
    public static boolean paused = false;
    public static boolean busyFlag = false;
    public static boolean cheatArmed = false;
    public static boolean confirmOpen = false;
    public static boolean aimLocked = false;
    public static boolean inputLocked = false;
    public static boolean blocked = false;
    public static boolean fadeFlag = false;
    public static boolean pendingRefresh = false;
    public static boolean abortFlag = false;
    public static short pendingScreen = 0;
    public static int screenId;
    public static int subState;
    public static boolean running = true;
    public static Image courseImage;
    public static Image[] ballImages2;
    public static Image titleImage;
    public static Image[] arrowImages;
    public static Image[] iconImages;
    public static Image[] ballImages3;
    public static Image[] tileImages;
    public static Image[] panelImages;
    public static Image[] spriteImages;
    public static Image backgroundImage;
    public static boolean roundOver;
    public static short[] holeCounts;
    public static long frameStart;
    public static long lastTick;
    public static int scrollOffset;
    public static int animFrame;
    public static int animTimer;
    public static Ball course2 = null;
    public static Ball2 ball = null;
    public static short cursorIndex;
    public static short clubIndex;
    public static int currentLimit;
    public static short actionTimer;
    public static short hole;
    public static short lastHole = -100;
    public static short lastAngle = -100;
    public static short gameState = 0;
    public static short optionIndex = 0;
    public static short frameTick;
    public static short cursorX;
    public static short numberPickerValue;
    public static Random random;
    public static short lastAction;
    public static short frameCounter2 = 0;
    public static String[] levelNames;
    public static String[] helpTexts;
    public static short[] ballSpeeds;
    public static int[] ballHeights;
    public static String[] menuLabels;
    public static int[][] holeLayouts;
    public static int[] scoreBuffer;
    public static int difficulty;
    public static int[] counters = {0, 0, 0};
    public static int coinsAmount;
    public static int livesLeft;
    public static int totalScore;
    public static int bestTime;
    public static short alHitCount;
    public static int bestScore3;
    public static int earnedMoney;
    public static int bonusPoints;
    public static int penaltyPoints;
    public static int clubIndex3;
    public static int strokeCount;
    public static int pointsAwarded;
    public static short aimAngle;
    public static short bestPlacement = 0;
    public static short bestStreak = 0;
    public static boolean editMode = false;
    public static boolean confirmFlag = false;
    public static short[] completedLevels;
    public static short[] holePars;
    public static short[] lineWidths;
    public static short[] levelPars;
    public static short[] levelWidths;
    public static short[] bonusTable;
    public static short[][] cellSizes = {{11, 24}, {8, 23}, {8, 24}};
    public static String[] fontNames;
    public static boolean isLoaded;
    private static boolean hintShown = false;
    private static boolean keyHeld = false;
    private static short heldKey;
    private static boolean heldRepeat;
    boolean busy = false;
    public static int comboCount = 0;
    public static int bonusCount = 0;
    public static int streakCount = 0;
    public static short frameBudget = 0;
    public boolean actionReady;

    public boolean handleLeftSoftKey() {
        if (inputLocked || pendingRefresh || paused || fadeFlag || aimLocked || confirmOpen) return false;
        // On screen 6 the left soft key acts like select, except at hole 28.
        if (screenId == 6 && hole != 28) return onPrepare();
        if (!busyFlag) {
            switch (screenId) {
                case -2: case 0: case 3: case 4: case 7: case 10: case 20: case 26: case 27: case 28: case 29: case 43: case 51: case 52: case 53: case 55: case 56: case 57: case 60: case 61: case 80: case 81: case 84: case 92: case 93:
                    break;
                case 1:
                    // Screen 1 ignores soft keys until frameCounter2 passes 60. Left turns music
                    // on and right turns it off; both save settings before moving to screen 2.
                    if (frameCounter2 > 60)
                    {
                        if (!musicOn) { musicOn = true; setNetworkState(1); }
                        actionTimer = 0;
                        saveSettings();
                        changeScreen(2);
                        MapRenderer.invalidateView();
                    }
                    break;
                case 54: case 91:
                    return onPrepare();
                default:
                    // On screens not listed above, the first press sets busyFlag unless the
                    // renderer is busy or play is paused. The next press, on any screen, goes
                    // through the else branch and clears it.
                    if (!MapRenderer.isBusy() && !paused) { busyFlag = true; frameTick = 0; clearPendingCommand(); if (screenId == 41 || screenId == 40) { running = true; } MapRenderer.invalidateView(); return true; }
                    break;
            }
        } else { busyFlag = false; running = true; MapRenderer.invalidateView(); }
        return false;
    }

    public boolean handleRightSoftKey() {
        if (inputLocked || aimLocked || confirmOpen || busyFlag) return false;
        if (paused) return handleBack();
        // A pending refresh, then a pending fade, is dismissed first and uses up the key. On
        // screen 3 a refresh instead queues command 1.
        if (pendingRefresh) {
            pendingRefresh = false;
            if (screenId != 3) { busyFlag = true; } else { clearPendingCommand(); setPendingCommand((short) 1, true); }
            running = true; MapRenderer.invalidateView(); return true;
        }
        if (fadeFlag) {
            fadeFlag = false; clearButtonLabels(); numberPickerValue = 0;
            if (screenId != 3) { busyFlag = true; }
            running = true; MapRenderer.invalidateView(); return true;
        }
        // At hole 28 on screen 6, the first press only arms cheatArmed and the second goes back.
        // Case 6 below is what sets hole 28.
        if (screenId == 6 && hole == 28 && !Ball.moving) {
            if (!cheatArmed) { cheatArmed = true; cursorX = 0; running = true; MapRenderer.invalidateView(); return true; }
            return handleBack();
        }
        if (blocked) return false;
        switch (screenId) {
            case 1:
                if (frameCounter2 > 60)
                {
                    musicOn = false;
                    setNetworkState(0);
                    actionTimer = 0;
                    saveSettings();
                    changeScreen(2);
                    MapRenderer.invalidateView();
                }
                break;
            case 4:
                menuChoice = courseIndex;
                changeScreen(3);
                MapRenderer.invalidateView();
                break;
            case 6:
                hole = 28;
                clearPendingCommand();
                Ball.state = 0;
                break;
            case 7:
                return handleBack();
            case 22:
                switch (Ball3.tournamentPhase) {
                    case 1:
                        // In phase 1, a ball at rest restarts the hole. A ball still rolling
                        // cancels the shot: a pending penalty costs one point and the shot fields
                        // go back to their starting values.
                        if (Ball3.rolling == false) { roundOver = false; running = true; initHole(true); updateAimPoint(); changeScreen(22); }
                        else { if (Ball3.penaltyPending) MapRenderer.addScore(-1); Ball3.rolling = false; Ball3.penaltyPending = false; Ball3.delay = MapRenderer.computeDelay(clubIndex3); Ball3.distance = 0; Ball3.nearest = 10000; Ball3.elapsed = 0; Ball3.bounce = 0; running = true; }
                        MapRenderer.invalidateView(); MapRenderer.invalidateView(); return false;
                    default:
                        return false;
                }
            case 23:
                switch (Ball3.puttPhase) {
                    case 1:
                        if (Ball3.rolling == false) { strokeCount--; running = true; prepareShot(true); updateAimPoint(); changeScreen(23); }
                        else { if (Ball3.penaltyPending) MapRenderer.addScore(-1); Ball3.rolling = false; Ball3.penaltyPending = false; Ball3.delay = MapRenderer.computeDelay(clubIndex3); Ball3.distance = 0; Ball3.nearest = 10000; Ball3.elapsed = 0; Ball3.bounce = 0; running = true; }
                        MapRenderer.invalidateView(); MapRenderer.invalidateView(); return false;
                    default:
                        return false;
                }
            case 25:
                switch (Ball2.state) {
                    case 5:
                        // A pending reset puts speed and spin back to 0 and tries to 3 before
                        // returning to state 0.
                        if (Ball2.resetPending) { Ball2.speed = 0; Ball2.spin = 0; Ball2.tries = 3; Ball2.resetPending = false; }
                        Ball2.state = 0; running = true; MapRenderer.invalidateView(); MapRenderer.invalidateView(); return false;
                    default:
                        return false;
                }
            case 26: case 27: case 28:
                return onPrepare();
            case 40: case 41:
                return handleBack();
            case 51:
                if (gameState == 4 && abortFlag) { changeScreen(20); setPendingCommand((short) 0, false); abortFlag = false; MapRenderer.invalidateView(); }
                break;
            case 54: case 91:
                return handleBack();
            case 56:
                changeScreen(3);
                MapRenderer.invalidateView();
                break;
            case 61:
                changeScreen(3);
                MapRenderer.invalidateView();
                MapRenderer.collectGarbage();
                break;
            case 81:
                if (gameState == 4 && abortFlag) { changeScreen(6); abortFlag = false; MapRenderer.invalidateView(); }
                break;
            default:
                break;
        }
        MapRenderer.invalidateView();
        return false;
    }

    public boolean handleKey(int keyCode) {
        // These key codes are swallowed on every screen before any other handling.
        if (keyCode == -32 || keyCode == -33) return false;
        if (keyCode == -43 || keyCode == -44) return false;
        // This confirm runs even when inputEnabled is false, because it comes before that check.
        if (screenId == 92 && confirmPending == true && keyCode == -5) {
            confirmPending = false;
            changeScreen(91);
        }
        if (!inputEnabled) return false;
        switch (screenId) {
            case 0:
                changeScreen(80);
                optionIndex = 0;
                MapRenderer.invalidateView();
                return true;
            case 2:
                changeScreen(43);
                MapRenderer.invalidateView();
                return true;
            case 43:
                return false;
            case 91:
                int filtered = filterKey(keyCode);
                // dialog must be set while on screen 91. Result 2 accepts the text and moves to
                // screen 92; result 1 cancels, drops the dialog and returns to screen 3.
                int result = dialog.dispatchKey(filtered);
                if (result == 2) { currentText = dialog.text(); changeScreen(92); }
                else if (result == 1) { currentText = ""; dialog = null; changeScreen(3); }
                MapRenderer.invalidateView();
                return true;
            default:
                switch (keyCode) {
                    case -8: return handleBack();
                    case -7: return handleRightSoftKey();
                    case -6: return handleLeftSoftKey();
                    case -5: return onPrepare();
                    case -4: return handleRightKey();
                    case -3: return handleLeftKey();
                    case -2: return handleDownKey();
                    case -1: return handleUpKey();
                    case 'b': return handleSelect();
                    case 'f': return onDirectionThree();
                    case 'g': return onDirectionFour();
                    case 'h': return onDirectionFive();
                    case 'j': return goToCourseSelect();
                    case 'm': return onDirectionTwo();
                    case 'n': return tryCheatClose();
                    case 'r': return onKeyRight();
                    case 't': return onDirectionOne();
                    case 'u': return returnToMainMenu();
                    case 'v': return tryCheatOpen();
                    case 'y': return onKeyLeft();
                }
                break;
        }
        return false;
    }

    public boolean handleHeldKey(int keyCode) {
        // While paused, the arrows and their letter pairs t, f, h and b repeat. Otherwise repeat
        // is limited to left and right on screens 22, 23 and 25 in the states listed.
        if (paused) {
            switch (keyCode) {
                case -3: case 'f': return handleLeftKey();
                case -4: case 'h': return handleRightKey();
                case -1: case 't': return handleUpKey();
                case -2: case 'b': return handleDownKey();
            }
        }
        if (busyFlag) return false;
        if (pendingRefresh) return false;
        if (fadeFlag) return false;
        boolean allowed = false;
        switch (screenId) {
            case 23: allowed = !MapRenderer.isBusy(); break;
            case 22: allowed = Ball3.tournamentPhase == 0; break;
            case 25: allowed = Ball2.state == 0 || Ball2.state == 5; break;
        }
        if (allowed) {
            switch (keyCode) {
                case -3: return handleLeftKey();
                case -4: return handleRightKey();
            }
        }
        return false;
    }

    protected void keyPressed(int keyCode) {
        // While hintShown is set, key codes are not recorded; only heldKey, if it is in 0..4, is
        // queued as a command.
        if (hintShown) { keyHeld = true; if (heldKey >= 0 && heldKey < 5) setPendingCommand(heldKey, heldRepeat); }
        else lastHole = (short) keyCode;
    }

    protected void keyRepeated(int keyCode) {
        lastAngle = (short) keyCode;
    }

    protected void keyReleased(int keyCode) {
        // -100 means no key. Clearing only when the same key is released keeps a held key from
        // being cancelled by the release of a different one.
        if (lastAngle == keyCode) lastAngle = -100;
    }

    public boolean hasSaveData() {
        RecordStore save = null;
        try {
            save = RecordStore.openRecordStore("GS", false); if (save == null) { save.closeRecordStore(); return false; }
            // A zero first byte means no save, because clearSaveData zeroes this record and
            // saveGame never writes a zero seed. Any failure while reading it also counts as no
            // save.
            try { if (save.getRecord(1)[0] == 0) { save.closeRecordStore(); return false; } } catch (Exception e) { save.closeRecordStore(); return false; }
            save.closeRecordStore();
            return true;
        } catch (Exception e) { }
        return false;
    }

    public void saveGame() {
        byte[] data = new byte[1000];
        int checksumPos; int offset = 0;
        // The seed is never zero, which is how hasSaveData tells a real save from the zeroed
        // record clearSaveData leaves. Values above 127 turn negative in the byte cast, which the
        // XOR does not mind.
        byte seed = (byte) (Math.abs(new Random().nextInt()) % 176 + 1);
        data[offset++] = seed;
        // The scramble key for index 1 is seed * 0, so this screen id byte is stored unchanged.
        data[offset++] = (byte) screenId;
        // Difficulty goes in bits 6-7, Ball.level in bits 3-5 and Ball.subLevel in bits 0-2.
        // loadGame masks them back with 3, 7 and 7, so a larger value would spill into the
        // neighbouring field.
        data[offset++] = (byte) ((difficulty << 6) | (Ball.level << 3) | Ball.subLevel);
        // Only the low 16 bits of coinsAmount are kept; loadGame reads them back unsigned, as 0 to
        // 65535.
        data[offset++] = (byte) (coinsAmount >> 8); data[offset++] = (byte) (coinsAmount & 0xFF);
        data[offset++] = (byte) pointsAwarded;
        data[offset++] = (byte) livesLeft;
        // Big-endian: i = 0 writes bits 24-31 and i = 3 writes bits 0-7.
        for (int i = 0; i < 4; i++) data[offset++] = (byte) (totalScore >> (32 - 8 * (i + 1)) & 0xFF);
        for (int i = 0; i < counters.length; i++) data[offset++] = (byte) counters[i];
        for (int i = 0; i < 3; i++) data[offset++] = (byte) completedLevels[i];
        for (int i = 0; i < 8; i++) data[offset++] = (byte) holePars[i];
        // The flags byte position is kept because the checksum padding is merged into it later.
        checksumPos = offset;
        data[offset++] = (byte) ((confirmFlag ? 1 : 0) | (editMode ? 2 : 0));
        for (int i = 0; i < 10; i++) data[offset++] = (byte) levelPars[i];
        for (int i = 0; i < 10; i++) data[offset++] = (byte) levelWidths[i];
        for (int i = 0; i < 10; i++) data[offset++] = (byte) lineWidths[i];
        data[offset++] = (byte) bestPlacement;
        data[offset++] = (byte) (bestStreak >> 8 & 0xFF); data[offset++] = (byte) (bestStreak & 0xFF);
        data[offset++] = (byte) bonusPoints;
        data[offset++] = (byte) (Ball.progress >> 8 & 0xFF); data[offset++] = (byte) (Ball.progress & 0xFF);
        data[offset++] = (byte) (bestTime >> 8 & 0xFF); data[offset++] = (byte) (bestTime & 0xFF);
        // This is a reserved zero byte; loadGame skips it with a bare offset++.
        data[offset++] = 0;
        data[offset++] = (byte) (earnedMoney >>> 8 & 0xFF); data[offset++] = (byte) (earnedMoney & 0xFF);
        data[offset++] = (byte) (alHitCount >>> 8 & 0xFF); data[offset++] = (byte) (alHitCount & 0xFF);
        data[offset++] = (byte) clubIndex;
        for (int i = 0; i < 6; i++) data[offset++] = (byte) scoreBuffer[i];
        int sum = 0;
        // Each byte is shifted by 128 into 0..255, so the sum never goes negative. It is taken
        // before scrambling and before the padding is merged, and loadGame has to mirror both.
        for (int i = 0; i < offset; i++) sum += data[i] + 128;
        // checksum padding goes into the upper bits of the flags byte
        int pad = 16 - sum % 16;
        // pad is always 1 to 16, so after the shift it sits in bits 2 to 6 and never touches the
        // two flag bits. For example, a sum of 1000 gives 1000 % 16 = 8, so pad is 8 and the flags
        // byte gains 32.
        data[checksumPos] |= pad << 2;
        // scramble every byte after the seed
        for (int i = 1; i < offset; i++) data[i] ^= seed * (i >> 1);
        RecordStore save = null;
        try {
            save = RecordStore.openRecordStore("GS", true); if (save == null) { save.closeRecordStore(); return; }
            // With fewer than five records the store is new or incomplete, so the fixed set of
            // five records (3, 144, 3, 10 and 8 bytes) is appended. saveSettings and saveStats
            // append the same set, so any of them may create the store. The fields fill only the
            // first 76 of the 144 bytes written; the rest stay zero.
            try { if (save.getNumRecords() < 5) { byte[] rec = new byte[3]; save.addRecord(rec, 0, rec.length); save.addRecord(data, 0, 144); rec = new byte[3]; save.addRecord(rec, 0, rec.length); rec = new byte[10]; save.addRecord(rec, 0, rec.length); rec = new byte[8]; save.addRecord(rec, 0, rec.length); } else { save.setRecord(1, data, 0, 144); } } catch (Exception e) { save.closeRecordStore(); return; }
            // In prefs, byte 0 holds music in bit 0 and vibrate in bit 1, byte 1 holds the network
            // state, and byte 2 holds frameBudget, which comes back as a signed byte.
            byte[] prefs = new byte[3]; prefs[0] = (byte) ((musicOn ? 1 : 0) | (vibrateOn ? 2 : 0)); prefs[1] = (byte) getNetworkState(); prefs[2] = (byte) frameBudget;
            try { save.setRecord(2, prefs, 0, prefs.length); } catch (Exception e) { save.closeRecordStore(); return; }
            save.closeRecordStore();
        } catch (Exception e) { }
        System.gc();
    }

    public boolean loadGame() {
        byte[] data; int offset = 0;
        RecordStore save = null;
        try {
            save = RecordStore.openRecordStore("GS", false); if (save == null) { save.closeRecordStore(); return false; }
            try { if (save.getNumRecords() < 5) { save.closeRecordStore(); return false; } byte[] prefs = save.getRecord(2); musicOn = (prefs[0] & 1) == 1; vibrateOn = (prefs[0] & 2) == 2; setNetworkState((int) prefs[1]); frameBudget = (short) prefs[2]; data = save.getRecord(1); } catch (Exception e) { save.closeRecordStore(); return false; }
            save.closeRecordStore();
            // Anything shorter than 143 bytes is rejected before decoding.
            if (data.length < 143) return false;
        } catch (Exception e) { return false; }
        // The seed is stored plain, so it is read before the unscrambling loop, which starts at
        // index 1. Keys repeat per pair: with seed 5, bytes 6 and 7 are both XORed with 15.
        byte seed = data[offset++];
        // undo the scrambling applied in saveGame
        for (int i = 1; i < data.length; i++) data[i] ^= seed * (i >> 1);
        byte mode = data[offset++];
        // >> on a signed byte sign-extends, so the & 3 is what keeps difficulty in 0..3.
        difficulty = data[offset] >> 6 & 3;
        Ball.level = (short) (data[offset] >> 3 & 7);
        Ball.subLevel = (short) (data[offset] & 7);
        offset++;
        coinsAmount = (data[offset++] & 0xFF) << 8; coinsAmount |= data[offset++] & 0xFF;
        // Single-byte fields come back signed, so only values from -128 to 127 round-trip.
        pointsAwarded = data[offset++];
        livesLeft = data[offset++];
        totalScore = 0;
        for (int i = 0; i < 4; i++) { totalScore <<= 8; totalScore |= data[offset++] & 0xFF; }
        penaltyPoints = 0;
        // penaltyPoints is not stored; it is rebuilt as the sum of the three counters.
        for (int i = 0; i < 3; i++) { counters[i] = data[offset++]; penaltyPoints += counters[i]; }
        for (int i = 0; i < 3; i++) completedLevels[i] = (short) data[offset++];
        for (int i = 0; i < 8; i++) holePars[i] = (short) data[offset++];
        int checksumPos = offset;
        confirmFlag = (data[offset] & 1) == 1;
        editMode = (data[offset] & 2) == 2;
        offset++;
        for (int i = 0; i < 10; i++) levelPars[i] = (short) data[offset++];
        for (int i = 0; i < 10; i++) levelWidths[i] = (short) data[offset++];
        for (int i = 0; i < 10; i++) lineWidths[i] = (short) data[offset++];
        bestPlacement = (short) data[offset++];
        bestStreak = (short) ((data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF); offset += 2;
        bonusPoints = (short) data[offset++];
        Ball.progress = (short) ((data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF); offset += 2;
        // The cast to short makes a bestTime above 32767 come back negative. earnedMoney below has
        // no such cast and stays 0..65535.
        bestTime = (short) ((data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF); offset += 2;
        // Skips the reserved zero byte.
        offset++;
        earnedMoney = (data[offset + 1] & 0xFF | (data[offset] & 0xFF) << 8); offset += 2; System.out.println("winCount");
        alHitCount = (short) (data[offset + 1] & 0xFF | (data[offset] & 0xFF) << 8); offset += 2; System.out.println("alHitCount");
        clubIndex = (short) data[offset++];
        for (int i = 0; i < 6; i++) scoreBuffer[i] = data[offset++];
        int sum = 0;
        // the flags byte counts only with its low two bits, as before the padding was added
        for (int i = 0; i < offset; i++) { byte val = data[i]; if (i == checksumPos) val &= 3; sum += val + 128; }
        // The flags byte is at most 16 << 2 | 3 = 67, so it stays non-negative and >> 2 recovers
        // pad exactly. On a mismatch the stored save is reset and nothing is resumed.
        if (16 - sum % 16 != data[checksumPos] >> 2) { resetSaveOnCorrupt(); return false; }
        // The saved screen id chooses where play resumes: 6, 40 and 41 go to screen 81 at hole 4,
        // 3 is refused, and anything else goes to screen 51 with gameState 0.
        if (mode == 6 || mode == 41 || mode == 40) { titleImage = null; hole = 4; changeScreen(81); }
        else {
            if (mode == 3) { return false; }
            changeScreen(51);
            gameState = 0;
        }
        titleImage = null; arrowImages = null; ballImages3 = null; courseImage = null; ballImages2 = null; System.gc();
        // Ball.level is masked to 0..7 on load, so ballHeights needs an entry for each of those
        // values.
        currentLimit = ballHeights[Ball.level];
        // abortFlag lets the right soft key on screens 51 and 81 leave the resume screen once
        // gameState is 4.
        abortFlag = true;
        pendingScreen = (short) (Math.abs(random.nextInt()) % levelNames.length);
        MapRenderer.invalidateView();
        return true;
    }

    public void clearSaveData() {
        RecordStore save = null;
        try {
            save = RecordStore.openRecordStore("GS", false); if (save == null) { save.closeRecordStore(); return; }
            // Records 1 and 3 are zeroed rather than deleted, so the five-record layout stays
            // intact.
            byte[] empty = new byte[144]; for (int i = 0; i < empty.length; i++) empty[i] = 0;
            try { save.setRecord(1, empty, 0, empty.length);
                    empty = new byte[10]; for (int i = 0; i < 10; i++) empty[i] = 0;
                    save.setRecord(3, empty, 0, 10); } catch (Exception e) { save.closeRecordStore(); return; }
            save.closeRecordStore();
        } catch (Exception e) { }
    }

    public void saveSettings() {
        RecordStore save = null;
        try {
            save = RecordStore.openRecordStore("GS", true); if (save == null) { save.closeRecordStore(); return; }
            try {
                if (save.getNumRecords() < 5)
                {  byte[] empty = new byte[3]; save.addRecord(empty, 0, empty.length);
                   empty = new byte[144]; save.addRecord(empty, 0, empty.length);
                   empty = new byte[3]; save.addRecord(empty, 0, empty.length);
                   empty = new byte[10]; save.addRecord(empty, 0, empty.length);
                   empty = new byte[8]; save.addRecord(empty, 0, empty.length);
                }
                byte[] data = new byte[3];
                data[0] = (byte) ((musicOn ? 1 : 0) | (vibrateOn ? 2 : 0)); data[1] = (byte) getNetworkState(); data[2] = (byte) frameBudget;
                save.setRecord(2, data, 0, data.length);
            } catch (Exception e) { save.closeRecordStore(); return; }
            save.closeRecordStore();
        } catch (Exception e) {}
        System.gc();
    }

    public void loadSettings() {
        RecordStore save = null;
        try {
            save = RecordStore.openRecordStore("GS", false); if (save == null) { save.closeRecordStore(); return; }
            byte[] data = null;
            try { if (save.getNumRecords() < 5) { save.closeRecordStore(); return; } data = save.getRecord(2); musicOn = (data[0] & 1) == 1; vibrateOn = (data[0] & 2) == 2; setNetworkState((int) data[1]); frameBudget = (short) data[2]; } catch (Exception e) { save.closeRecordStore(); return; }
            save.closeRecordStore();
        } catch (Exception e) { }
        System.gc();
    }

    public void saveStats() {
        RecordStore save = null;
        try {
            save = RecordStore.openRecordStore("GS", true); if (save == null) { save.closeRecordStore(); return; }
            try {
                if (save.getNumRecords() < 5)
                {byte[] empty; empty = new byte[3]; save.addRecord(empty, 0, empty.length); empty = new byte[144]; save.addRecord(empty, 0, empty.length); empty = new byte[3]; save.addRecord(empty, 0, empty.length); empty = new byte[10]; save.addRecord(empty, 0, empty.length); empty = new byte[8]; save.addRecord(empty, 0, empty.length); }
                byte[] data = new byte[10];
                // Record 3 holds bestScore3 as four big-endian bytes, then earnedMoney, alHitCount
                // and bestStreak as two bytes each.
                data[0] = (byte) (bestScore3 >>> 24 & 0xFF); data[1] = (byte) (bestScore3 >>> 16 & 0xFF); data[2] = (byte) (bestScore3 >>> 8 & 0xFF); data[3] = (byte) (bestScore3 & 0xFF);
                data[4] = (byte) (earnedMoney >>> 8 & 0xFF); data[5] = (byte) (earnedMoney & 0xFF);
                data[6] = (byte) (alHitCount >>> 8 & 0xFF); data[7] = (byte) (alHitCount & 0xFF);
                data[8] = (byte) (bestStreak >>> 8 & 0xFF); data[9] = (byte) (bestStreak & 0xFF);
                save.setRecord(3, data, 0, data.length);
            } catch (Exception e) { save.closeRecordStore(); return; }
            save.closeRecordStore();
        } catch (Exception e) { }
        System.gc();
    }

}

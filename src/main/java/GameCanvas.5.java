import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * This canvas holds the game state in static fields and switches screens through phase. Progress
 * is kept in the five records of the record store "GS".
 */
public class GameCanvas extends Canvas implements Runnable {
    Thread thread;
    public static String playerName = "";
    public static double progress;
    public static boolean active = true;
    public static boolean paused = false;
    public static int saveMode;
    public static boolean confirmPending;
    public static boolean needsRepaint = true;
    public static Image[] logoFrames;
    public static Image background;
    public static Image[] rankListImages;
    public static Image[] dialogInfoImages;
    public static Image[] categoryIcons;
    public static Image[] effectImages;
    public static Image[] hudImages;
    public static Image[] uiImages;
    public static Image[] stageFrames;
    public static Image backImage;
    public static Image image99;
    public static Image image00;
    public static Image[] stageImages;
    public static Image[] rolloverImages;
    public static Image[] characterFrames;
    public static Image menuCharacter;
    public static Image[] iconImages;
    public static Image[] buttonImages;
    public static boolean loaded;
    public static Image[] buffers;
    public static short[] courseData;
    public static long lastTick;
    public static boolean holeInOne = false;
    public static int[] holeX;
    public static int[] holeY;
    public static long cameraX;
    public static long cameraY;
    public static long startX;
    public static long startY;
    public static Tour tour = null;
    public static Course course = null;
    public static Overlay overlay = null;
    public static long[] timers;
    public static short worldCursor;
    public static short rank;
    public static short previousRank;
    public static int prize;
    public static int seasonBonus;
    public static short eventId;
    public static short phase = 0;
    public static short listIndex;
    public static short listVisible;
    public static short listOffset;
    public static boolean shotActive;
    public static String[] texts;
    public static String[] tournamentNames;
    public static int[] prizeMoney;
    public static short[][] tournamentHoles;
    public static short[] holeCourse;
    public static short[] holePar;
    public static int[][] itemPrices;
    public static short[] positionPoints;
    public static String[] playerNames;
    public static int characterIndex;
    public static int[] skillLevels = {0, 0, 0};
    public static int experience;
    public static int money;
    public static int season;
    public static short totalScore;
    public static int careerPoints;
    public static int wins;
    public static int skillPointsEarned;
    public static int skillPointsSpent;
    public static int menuSelection;
    public static int strokes;
    public static int dialogTimer;
    public static int frameCounter;
    public static short mode;
    public static short bestRoundScore = 0;
    public static short bestTotal = 0;
    public static boolean dialogOpen = false;
    public static boolean wonTournament = false;
    public static short[] ownedItems;
    public static short[] tournamentWins;
    public static short[] finishPositions;
    public static short[] roundScores;
    public static short[] standings;
    public static String[] rankingNames;
    public static short[] rankChanges;
    public static short[] points;
    public static short[] previousPoints;
    public static String[] roundNames;
    public static String[] messages;
    public static String[] characterNames;
    public static short[][] characterStats = {{70, 70, 90}, {55, 95, 80}, {95, 50, 75}, {95, 50, 80}};
    public static short menuCursor;
    public static short[] animSequence = {1, 0, 2, 1};
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    private static boolean luckyShot = false;
    public static int scrollY = 0;
    static long startTime;
    public static boolean fading;
    private static Effects effects = new Effects();
    public static boolean downgradeConfirm = false;
    public boolean ready;
    public static Popup popup;
    boolean simulatePending;
    public static boolean simulate = true;

    public void loadStats() {
        try {
            RecordStore store = RecordStore.openRecordStore("GS", false);
            if (store == null) {
                store.closeRecordStore();
                return;
            }
            byte[] buffer = new byte[10];
            try {
                // Fewer than five records means the layout was never created, so the current
                // values are kept.
                if (store.getNumRecords() < 5) {
                    store.closeRecordStore();
                    return;
                }
                // record 3: one big-endian int followed by three big-endian shorts
                byte[] record = store.getRecord(3);
                // Each byte is masked with 0xff before shifting, so bytes of 0x80 and above are
                // not sign-extended; for example 00 00 01 2C reads as 300.
                careerPoints = (record[0] & 0xff) << 24 | (record[1] & 0xff) << 16 | (record[2] & 0xff) << 8 | record[3] & 0xff;
                // The cast to short keeps the 16 bits as a signed value before widening to int, so
                // a stored FF FF reads back as -1, not 65535.
                wins = (short) ((record[4] & 0xff) << 8 | record[5] & 0xff);
                totalScore = (short) ((record[6] & 0xff) << 8 | record[7] & 0xff);
                bestTotal = (short) ((record[8] & 0xff) << 8 | record[9] & 0xff);
            } catch (Exception e) {
                store.closeRecordStore();
                return;
            }
            store.closeRecordStore();
        } catch (Exception e) {}
        System.gc();
    }

    public void saveName() {
        try {
            RecordStore store = RecordStore.openRecordStore("GS", true);
            if (store == null) {
                store.closeRecordStore();
                return;
            }
            try {
                // The five fixed-size records are created in order so that record 4 exists for
                // setRecord below.
                if (store.getNumRecords() < 5) {
                    byte[] record1 = new byte[3];
                    store.addRecord(record1, 0, record1.length);
                    byte[] record2 = new byte[144];
                    store.addRecord(record2, 0, record2.length);
                    byte[] record3 = new byte[3];
                    store.addRecord(record3, 0, record3.length);
                    byte[] record4 = new byte[10];
                    store.addRecord(record4, 0, record4.length);
                    byte[] record5 = new byte[8];
                    store.addRecord(record5, 0, record5.length);
                }
                // the name is stored in record 4, padded with spaces to 8 bytes
                byte[] nameBytes = new byte[8];
                byte[] bytes = playerName.getBytes();
                // A name longer than 8 bytes makes arraycopy throw. The inner catch then closes
                // the store without writing anything.
                System.arraycopy(bytes, 0, nameBytes, 0, bytes.length);
                for (int length = bytes.length; length < 8; length++) {
                    nameBytes[length] = 32;
                }
                store.setRecord(4, nameBytes, 0, nameBytes.length);
            } catch (Exception e) {
                store.closeRecordStore();
                return;
            }
            store.closeRecordStore();
        } catch (Exception e) {}
        System.gc();
    }

    public void loadName() {
        try {
            RecordStore store = RecordStore.openRecordStore("GS", false);
            if (store == null) {
                store.closeRecordStore();
                return;
            }
            byte[] buffer = new byte[8];
            try {
                if (store.getNumRecords() < 5) {
                    store.closeRecordStore();
                    return;
                }
                byte[] record = store.getRecord(4);
                // trim removes the space padding, so an all-blank record loads as an empty name.
                // Leading or trailing spaces in a name do not survive a save and load.
                playerName = new String(record, 0, record.length).trim();
            } catch (Exception e) {
                store.closeRecordStore();
                return;
            }
            store.closeRecordStore();
        } catch (Exception e) {}
        System.gc();
    }

    public void enterTour() {
        tour = null;
        Util.collectGarbage();
        menuSelection = 0;
        Util.loadTour(Tour.tournament, Tour.hole);
        phase = 1;
    }

    public void enterCourseSelect() {
        Course.holeIndex = 0;
        Util.loadCourseSelect();
        phase = 2;
    }

    public void enterHole() {
        cameraX = 0L;
        cameraY = 0L;
        Course.pinX = 0L;
        Course.pinY = 0L;
        // Entry holeIndex is the tee and entry holeIndex + 1 is the pin, so holeX and holeY need
        // at least holeIndex + 2 entries.
        Course.pinX = Util.toFixed((long) holeX[Course.holeIndex + 1]);
        Course.pinY = Util.toFixed((long) holeY[Course.holeIndex + 1]);
        startX = Util.toFixed((long) holeX[Course.holeIndex]);
        startY = Util.toFixed((long) holeY[Course.holeIndex]);
        // center the camera on the start position
        cameraX = startX - Util.toFixed((long) (screenWidth >> 1));
        cameraY = startY - Util.toFixed((long) (screenHeight >> 1));
        Util.initHole();
        shotActive = false;
        phase = 3;
        Util.startHole();
    }

    public void enterResults() {
        Util.initResults();
        phase = 4;
        frameCounter = 0;
        saveProgress();
        saveSettings();
        loaded = false;
        Util.resetKeys();
    }

    public void initCharacterMenu() {
        if (menuCharacter == null) {
            menuCharacter = Sprites.loadImage("/03_tv_menu_char");
        }
        if (characterFrames == null) {
            characterFrames = Sprites.loadFrames("/03_cm_char00");
        }
        if (background == null) {
            background = Util.loadImage("/p_bg.png");
        }
        menuCursor = 0;
        scrollY = 0;
    }

    public void initBackground() {
        if (background == null) {
            background = Util.loadImage("/p_bg.png");
        }
        scrollY = 0;
        progress = 0.0;
    }

    public void initRanking() {
        initBackground();
        loadListAssets();
        if (rankListImages == null) {
            rankListImages = Sprites.loadFrames("/rank_list");
        }
        listIndex = 0;
        listOffset = 0;
        listVisible = 10;
        listVisible = 7;
    }

    public void loadWorldImages() {
        releaseImages();
        backImage = Util.loadImage("/00_wv_back.png");
        rolloverImages = Sprites.loadFrames("/01_wv_rollover");
        image99 = Util.loadImage("/99.png");
        image00 = Util.loadImage("/00.png");
        characterFrames = Sprites.loadFrames("/03_cm_char00");
        stageFrames = Sprites.loadFrames("/04_cm_stage");
        stageImages = Sprites.loadFrames("/04_wv_stage");
        course = null;
        Util.collectGarbage();
    }

    public void initTour(short previousStage) {
        tour = new Tour();
        if (Tour.noteShopImages == null) {
            Tour.noteShopImages = Sprites.loadFrames("/03_wv_noteshop");
        }
        if (dialogInfoImages == null) {
            dialogInfoImages = Sprites.loadFrames("/02_wv_dialoginfo");
        }
        if (categoryIcons == null) {
            categoryIcons = Sprites.loadFrames("/03_wv_category_icon");
        }
        prize = prizeMoney[Tour.tournament];
        Tour.mapX = Util.toFixed((long) tour.positions[Tour.tournament][0]);
        Tour.mapY = Util.toFixed((long) tour.positions[Tour.tournament][1]);
        Tour.moving = Tour.tournament != previousStage;
        // When the stage is unchanged, dx and dy would both be zero and so would the length
        // divided by below. The step is only computed when the stages differ.
        if (Tour.moving) {
            // move from the previous stage to the current one at a fixed speed
            Tour.mapX = Util.toFixed((long) tour.positions[previousStage][0]);
            Tour.mapY = Util.toFixed((long) tour.positions[previousStage][1]);
            Tour.targetX = Util.toFixed((long) tour.positions[Tour.tournament][0]);
            Tour.targetY = Util.toFixed((long) tour.positions[Tour.tournament][1]);
            long dx = Tour.targetX - Tour.mapX;
            long dy = Tour.targetY - Tour.mapY;
            long length = Util.sqrt(Util.mul(dx, dx) + Util.mul(dy, dy));
            // The step is the unit direction scaled to 3 map units per update; for example dx 30
            // and dy 40 give a length of 50 and steps of 1.8 and 2.4.
            Tour.stepX = Util.div(Util.mul(dx, Util.toFixed(3L)), length);
            Tour.stepY = Util.div(Util.mul(dy, Util.toFixed(3L)), length);
        }
        dialogTimer = 0;
        dialogOpen = false;
        Tour.shopFlags = 0;
    }

    public void startDialog() {
        // Saves made here use mode 6, and the caller's mode is restored afterwards.
        int savedMode = saveMode;
        saveMode = 6;
        saveProgress();
        saveSettings();
        saveMode = savedMode;
        // At 28 the dialog has already ended, so only the line table is released.
        if (eventId != 28) {
            resetDialog();
        } else {
            tour.lines = null;
            Util.collectGarbage();
        }
    }

    public void resetDialog() {
        tour.loadLines();
        Tour.dialogState = 0;
        Tour.dialogX = (short) (screenWidth - 40);
        Tour.dialogY = (short) (screenHeight - 61 - 8 - uiImages[66].getHeight());
        Tour.speakerX = 0;
        Tour.speakerDirection = 1;
        Tour.slide = 0;
        // the first character of a line is the speaker's digit
        Tour.speaker = (short) (tour.lines[tour.lineStarts[eventId][characterIndex]].substring(0, 1).getBytes()[0] - 48);
        Tour.textSpeed = 1;
        Tour.textDelay = 30;
        Tour.textY = (short) (Tour.dialogY + 10);
        Tour.textTimer = 0;
        Tour.lineIndex = 0;
        Tour.blink = 0;
        Tour.textWidth = screenWidth - 60;
        Tour.row = 0;
        for (int i = 0; i < 3; i++) {
            Tour.rowStart[i] = 0;
            Tour.rowLength[i] = 0;
        }
    }

    public void nextDialogLine() {
        Tour.slide = 0;
        Tour.textSpeed = 1;
        Tour.textDelay = 30;
        Tour.textY = (short) (Tour.dialogY + 10);
        Tour.textTimer = 0;
        Tour.lineIndex++;
        if (characterIndex != 2) {
            // A character's block of lines ends where the next character's block starts. For
            // character 2 it ends where character 0's block of the next event starts, so
            // lineStarts needs a row for eventId + 1.
            if (Tour.lineIndex + tour.lineStarts[eventId][characterIndex] == tour.lineStarts[eventId][characterIndex + 1]) {
                Tour.dialogState = 5;
            }
        } else if (Tour.lineIndex + tour.lineStarts[eventId][characterIndex] == tour.lineStarts[eventId + 1][0]) {
            Tour.dialogState = 5;
        }
        // Any state other than the end state restarts at 1, so the next line slides in again.
        Tour.dialogState = Tour.dialogState == 5 ? Tour.dialogState : (short) 1;
        // The speaker digit is read only while lines remain, so the index never goes past the end
        // of the block here.
        if (Tour.dialogState != 5) {
            Tour.speaker = (short) (tour.lines[tour.lineStarts[eventId][characterIndex] + Tour.lineIndex].substring(0, 1).getBytes()[0] - 48);
        }
        // speakers alternate between the left and the right side
        Tour.speakerDirection = (short) -Tour.speakerDirection;
        Tour.speakerX = (short) (Tour.speakerDirection == -1 ? screenWidth - characterFrames[0 + Tour.speaker].getWidth() : 0);
        Tour.textWidth = screenWidth - 60;
        Tour.row = 0;
        for (int i = 0; i < 3; i++) {
            Tour.rowStart[i] = 0;
            Tour.rowLength[i] = 0;
        }
    }

    public void updateMapMove() {
        // The snap radius of 5 is larger than the step length of 3, so the marker comes within
        // range and lands on the target instead of stepping past it.
        if (distance(Tour.mapX, Tour.mapY, Tour.targetX, Tour.targetY) <= Util.toFixed(5L)) {
            Tour.mapX = Tour.targetX;
            Tour.mapY = Tour.targetY;
            Tour.moving = false;
        } else {
            Tour.mapX += Tour.stepX;
            Tour.mapY += Tour.stepY;
        }
    }

    public void updateDialog() {
        Tour.dialogState = Tour.dialogState == 0 ? (short) 1 : Tour.dialogState;
        // In state 5 lineIndex already points one past the block, so this reads the first line of
        // the following block. That line must exist in lines.
        String line = tour.lines[tour.lineStarts[eventId][characterIndex] + Tour.lineIndex];
        // The text drops the leading speaker digit.
        String text = line.substring(1, line.length());
        switch (Tour.dialogState) {
            case 1:
                Tour.slide += 5;
                Tour.speakerX += Tour.speakerDirection * 5;
                if (Tour.slide - characterFrames[0 + characterIndex].getWidth() > 5) {
                    Tour.dialogState = 2;
                }
                break;
            case 2:
                // One more character is revealed per call until rowLength reaches text.length() -
                // 1. Then the box waits in the blinking state.
                if (text.length() - 1 <= Tour.rowLength[Tour.row]) {
                    Tour.dialogState = 3;
                    break;
                }
                Tour.rowLength[Tour.row]++;
                break;
            case 3:
                Tour.blink = (short) (1 - Tour.blink);
                break;
            case 4:
                nextDialogLine();
                break;
            case 5:
                Tour.dialogState = 0;
                // 28 marks a finished dialog. startDialog checks for it and drops the lines
                // instead of restarting the dialog.
                eventId = 28;
                tour.lines = null;
                Util.collectGarbage();
                clearInput();
                break;
            default:
                break;
        }
    }

    public void selectFirstSeasonEvent() {
        if (Tour.tournament == 1 && season == 0) {
            eventId = 1;
            return;
        }
        if (wonTournament) {
            eventId = 2;
            return;
        }
        if (rank == 10 && Tour.tournament != 0 && season >= 0) {
            eventId = 3;
            return;
        }
        if (Tour.firstRank == 1 && rank >= 5 && (Tour.eventFlags & 1) == 0) {
            eventId = 5;
            Tour.eventFlags |= 1;
            return;
        }
        if (Tour.firstRank == 1 && rank < 5 && (Tour.eventFlags & 2) == 0) {
            eventId = 6;
            Tour.eventFlags |= 2;
            return;
        }
        if (rankingNames[0] == characterNames[characterIndex]) {
            eventId = 7;
            return;
        }
        if (Tour.tournament == 2) {
            eventId = 9;
            return;
        }
        if (Tour.tournament == 5) {
            eventId = 10;
            return;
        }
    }

    public void selectSecondSeasonEvent() {
        if (Tour.tournament == 0) {
            eventId = 11;
            return;
        }
        if (wonTournament) {
            eventId = 12;
            return;
        }
        if (rank == 10 && Tour.tournament != 0 && season >= 0) {
            eventId = 13;
            return;
        }
        if (Tour.firstRank == 1 && rank >= 5 && (Tour.eventFlags & 1) == 0) {
            eventId = 15;
            Tour.eventFlags |= 1;
            return;
        }
        if (Tour.firstRank == 1 && rank < 5 && (Tour.eventFlags & 2) == 0) {
            eventId = 16;
            Tour.eventFlags |= 2;
            return;
        }
        if (rankingNames[0] == characterNames[characterIndex]) {
            eventId = 17;
            return;
        }
    }

    public void selectThirdSeasonEvent() {
        if (Tour.tournament == 0) {
            eventId = 19;
            return;
        }
        if (wonTournament) {
            eventId = 20;
            return;
        }
        if (rank == 10 && Tour.tournament != 0 && season >= 0) {
            eventId = 21;
            return;
        }
        if (Tour.firstRank == 1 && rank >= 5 && (Tour.eventFlags & 1) == 0) {
            eventId = 23;
            Tour.eventFlags |= 1;
            return;
        }
        if (Tour.firstRank == 1 && rank < 5 && (Tour.eventFlags & 2) == 0) {
            eventId = 24;
            Tour.eventFlags |= 2;
            return;
        }
        if (rankingNames[0] == characterNames[characterIndex]) {
            eventId = 25;
            return;
        }
    }

    public void selectEvent() {
        switch (season) {
            case 0:
                selectFirstSeasonEvent();
                break;
            case 1:
                selectSecondSeasonEvent();
                break;
            case 2:
                selectThirdSeasonEvent();
                break;
            default:
                break;
        }
    }

    public void initWorld() {
        course = null;
        course = new Course("WORLD");
        Tour.shopItem = 0;
        Tour.shopCategory = 0;
        Tour.shopScroll = 0;
        worldCursor = 0;
        loaded = false;
        Util.collectGarbage();
    }

    public void buyItem() {
        if (!confirmPending) {
            // Without a pending confirmation, a press while a single message flag is showing only
            // dismisses that message.
            if (Tour.shopFlags == 1 || Tour.shopFlags == 2 || Tour.shopFlags == 4 || Tour.shopFlags == 8 || Tour.shopFlags == 16 || Tour.shopFlags == 32) {
                Tour.shopFlags = 0;
                downgradeConfirm = false;
                confirmPending = false;
                return;
            }
        } else if (Tour.shopFlags == 1 || Tour.shopFlags == 2 || Tour.shopFlags == 8 || Tour.shopFlags == 16 || Tour.shopFlags == 32) {
            Tour.shopFlags = 0;
            downgradeConfirm = false;
            confirmPending = false;
            return;
        }
        // Item 5 stays locked (flag 32) until a tournament has been won.
        if (Tour.shopItem == 5 && !wonTournament) {
            Tour.shopFlags = 32;
            return;
        }
        if (money < itemPrices[Tour.shopCategory][Tour.shopItem]) {
            Tour.shopFlags = 2;
            return;
        }
        // Picking the item already owned shows flag 16, but only on the first press (flags 0). An
        // owned value of 6 skips this check and the downgrade check.
        if (ownedItems[Tour.shopCategory] != 6 && ownedItems[Tour.shopCategory] == Tour.shopItem && Tour.shopFlags == 0) {
            Tour.shopFlags |= 0x10;
            return;
        }
        // Purchase happens only on the second press, once flag 4 was set by the first.
        if (money >= itemPrices[Tour.shopCategory][Tour.shopItem] && (Tour.shopFlags & 4) == 4) {
            confirmPending = true;
            if (true != false) {
                // buying a lower item than the one owned needs a second confirmation
                if (ownedItems[Tour.shopCategory] != 6 && ownedItems[Tour.shopCategory] > Tour.shopItem && !downgradeConfirm) {
                    downgradeConfirm = true;
                    confirmPending = false;
                    return;
                }
                money -= itemPrices[Tour.shopCategory][Tour.shopItem];
                ownedItems[Tour.shopCategory] = Tour.shopItem;
                Tour.shopFlags |= 8;
                // After a purchase the flags go from 4 to 12 and then to 8, leaving only the
                // purchased message, which the next press clears.
                Tour.shopFlags ^= 4;
                saveProgress();
                saveSettings();
                if (downgradeConfirm) {
                    downgradeConfirm = false;
                }
                return;
            }
        }
        if ((Tour.shopFlags & 2) == 0) {
            Tour.shopFlags |= 4;
            return;
        }
    }

    public void initStandings() {
        loaded = false;
        computeStandings();
        Util.collectGarbage();
        Tour.standingsPage = 0;
        Tour.skillIndex = 0;
        Tour.standingsScroll = 0;
    }

    public static void computeStandings() {
        // per player: current place, previous place, direction of change
        short[][] places = new short[10][3];
        for (int i = 0; i < 10; i++) {
            places[i][0] = 1;
            places[i][1] = 1;
            for (int j = 0; j < 10; j++) {
                // A place is 1 plus the number of players with strictly more points, so ties share
                // a place; for example points 30, 30, 20 give places 1, 1, 3.
                places[i][0] += points[i] < points[j] ? 1 : 0;
                places[i][1] += previousPoints[i] < previousPoints[j] ? 1 : 0;
            }
            if (places[i][0] < places[i][1]) {
                // -1 means the player's place number dropped, that is, they moved up.
                places[i][2] = -1;
            } else if (places[i][1] < places[i][0]) {
                places[i][2] = 1;
            } else {
                places[i][2] = 0;
            }
        }
        for (int i = 0; i < 10; i++) {
            standings[i] = places[i][0];
            rankingNames[i] = playerNames[i];
            rankChanges[i] = places[i][2];
            // The player's own entry in playerNames is at index 9 - characterIndex, and strings
            // are compared by content. Places 1 to 4 count as the upper half (0).
            if (rankingNames[i].compareTo(playerNames[9 - characterIndex]) == 0) {
                if (standings[i] < 5) {
                    Tour.upperHalf = 0;
                } else {
                    Tour.upperHalf = 1;
                }
            }
        }
    }

    public void upgradeSkill() {
        // Any message flag means this press only dismisses it.
        if (Tour.shopFlags > 0) {
            Tour.shopFlags = 0;
            return;
        }
        // Points available equal earned minus spent. With none left, flag 1 is shown instead of
        // upgrading.
        if (skillPointsEarned <= skillPointsSpent && (Tour.shopFlags & 1) == 0) {
            Tour.shopFlags |= 1;
            return;
        }
        // Each skill is capped at level 9. At the cap, flag 2 is shown.
        if (skillLevels[Tour.skillIndex] < 9) {
            skillLevels[Tour.skillIndex]++;
            skillPointsSpent++;
            saveProgress();
            saveSettings();
        } else {
            Tour.shopFlags |= 2;
        }
        Util.resetKeys();
    }

    public void finishHole() {
        loadCourse(holeCourse[tournamentHoles[Tour.tournament][Tour.hole]]);
        if (Tour.hole >= tournamentHoles[Tour.tournament].length - 1) {
            Tour.hole = 0;
            // The tournament counter must be advanced before finishTournament runs, because that
            // method credits tournamentWins at index Tour.tournament - 1.
            Tour.tournament++;
            resetRound();
            finishTournament();
            Painter.drawStandings(buffers[0].getGraphics());
            playSound((short) 2, false);
            if (Tour.tournament >= tournamentNames.length) {
                int lastTournament = Tour.tournament - 1;
                int lastHole = tournamentHoles[lastTournament].length - 1;
                boolean[] taken = new boolean[10];
                int count = 0;
                int index = 0;
                int newPoints = 20;
                for (int i = 0; i < 10; i++) {
                    taken[i] = false;
                }
                // end of season: reset points by final order and pay the season bonus
                for (int place = 0; place < 10; place++) {
                    short best = -1;
                    int bestIndex = -1;
                    for (int i = 0; i < 10; i++) {
                        if (!taken[i] && best < points[i]) {
                            best = points[i];
                            bestIndex = i;
                        }
                    }
                    if (bestIndex == 9 - characterIndex && place < 5) {
                        seasonBonus = 1000 * (100 - place * 20);
                    }
                    points[bestIndex] = (short) newPoints;
                    previousPoints[bestIndex] = (short) newPoints;
                    taken[bestIndex] = true;
                    newPoints -= place == 0 ? 3 : 2;
                }
                money += seasonBonus;
                Tour.tournament = 0;
                Tour.eventFlags = 0;
                season++;
            }
            // The earned total is recomputed from experience, 100 per point; for example 450 gives
            // 4. upgradeSkill compares it against the points already spent.
            skillPointsEarned = experience / 100;
            setState(29);
            int savedMode = saveMode;
            saveMode = 6;
            saveProgress();
            saveSettings();
            saveMode = savedMode;
        } else {
            Tour.hole++;
            setState(51);
            saveProgress();
            saveSettings();
        }
        phase = 0;
        Util.resetKeys();
    }

    public void finishTournament() {
        short player = (short) (9 - characterIndex);
        previousRank = rank;
        rank = 1;
        Tour.firstRank = 0;
        for (int i = 0; i < 10; i++) {
            // A lower round score is better. Rank is 1 plus the number of players with a strictly
            // lower score, so tied players share a rank; for example scores -4, -4, -2 give ranks
            // 1, 1, 3.
            rank += roundScores[i] < roundScores[player] ? 1 : 0;
        }
        bestRoundScore = bestRoundScore > roundScores[player] ? roundScores[player] : bestRoundScore;
        for (int i = 0; i < 10; i++) {
            previousPoints[i] = points[i];
            // finishPositions is 1-based, so position 1 reads positionPoints[0].
            points[i] += positionPoints[finishPositions[i] - 1];
            rankingNames[i] = roundNames[i];
            rankChanges[i] = standings[i];
            standings[i] = 1;
        }
        for (int i = 0; i < 10; i++) {
            roundScores[i] = 0;
            // Points never go below zero, even when positionPoints adds a negative amount.
            if (points[i] < 0) {
                points[i] = 0;
            }
        }
        // per player: current place, previous place, places gained or lost
        short[][] places = new short[10][3];
        for (int i = 0; i < 10; i++) {
            places[i][0] = 1;
            places[i][1] = 1;
            for (int j = 0; j < 10; j++) {
                places[i][0] += points[i] < points[j] ? 1 : 0;
                places[i][1] += previousPoints[i] < previousPoints[j] ? 1 : 0;
            }
            // A negative difference means the player moved up; for example going from 5th to 2nd
            // stores -3. computeStandings stores only the sign (-1, 0 or 1), so rankChanges holds
            // differently scaled values depending on which method ran last.
            places[i][2] = (short) (places[i][0] - places[i][1]);
        }
        Tour.firstRank = places[0][0];
        for (int i = 0; i < 10; i++) {
            standings[i] = places[i][0];
            rankingNames[i] = playerNames[i];
            rankChanges[i] = places[i][2];
        }
        wonTournament = false;
        switch (rank) {
            case 1:
                Util.award(5);
                wonTournament = true;
                tournamentWins[Tour.tournament - 1]++;
                wins++;
                break;
            case 2:
                Util.award(3);
                // Places 2 to 5 keep 80, 60, 40 and 20 percent of the prize, and places 6 and
                // lower get nothing. For a prize of 5000 that is 4000, 3000, 2000 and 1000.
                // Multiplying before dividing keeps integer precision.
                prize = prize * 8 / 10;
                break;
            case 3:
                Util.award(2);
                prize = prize * 6 / 10;
                break;
            case 4:
                prize = prize * 4 / 10;
                break;
            case 5:
                prize = prize * 2 / 10;
                break;
            default:
                prize = 0;
                break;
        }
        money += prize;
        Course.resultFrame = 0;
        if (characterIndex == 1) {
            Course.resultFrame = 0;
        } else if (characterIndex == 2) {
            Course.resultFrame = 0;
        }
        if (rank >= 2 && rank <= 3) {
            Course.resultType = 0;
        } else if (rank >= 4 && rank <= 7) {
            Course.resultFrame += 4;
            Course.resultType = 1;
        } else if (rank >= 8 && rank <= 10) {
            Course.resultFrame += 8;
            Course.resultType = 2;
        }
    }

    public void scoreHole() {
        loaded = false;
        overlay = null;
        if (course == null) {
            course = new Course();
        }
        Util.collectGarbage();
        loadCourse(holeCourse[tournamentHoles[Tour.tournament][Tour.hole]]);
        Course.resultFrame = 0;
        if (characterIndex == 1) {
            Course.resultFrame = 0;
        } else if (characterIndex == 2) {
            Course.resultFrame = 0;
        }
        clearInput();
        if (simulate && simulatePending) {
            // a simulated hole ends one or two strokes off par
            if (luckyShot) {
                Random random = new Random();
                strokes = holePar[tournamentHoles[Tour.tournament][Tour.hole]] - (Math.abs(random.nextInt()) % 2 + 1);
            } else {
                Random random = new Random();
                strokes = holePar[tournamentHoles[Tour.tournament][Tour.hole]] + (Math.abs(random.nextInt()) % 2 + 1);
            }
            // Cleared so one request simulates only one hole.
            simulatePending = false;
        }
        // totalScore accumulates strokes relative to par, so under par lowers it.
        totalScore += (short) (strokes - holePar[tournamentHoles[Tour.tournament][Tour.hole]]);
        if (strokes < holePar[tournamentHoles[Tour.tournament][Tour.hole]]) {
            Course.resultFrame += 0;
            Course.resultType = 0;
            playSound((short) 8, false);
        } else if (strokes == holePar[tournamentHoles[Tour.tournament][Tour.hole]]) {
            Course.resultFrame += 4;
            Course.resultType = 1;
            playSound((short) 9, false);
        } else {
            Course.resultFrame += 8;
            Course.resultType = 2;
            playSound((short) 10, false);
        }
        short diff = (short) (strokes - holePar[tournamentHoles[Tour.tournament][Tour.hole]]);
        // A hole-in-one takes priority over the par difference. It gets the same name and award as
        // any score more than three under par.
        if (holeInOne) {
            Course.scoreName = 6;
            Util.award(20);
            return;
        }
        if (diff < -3) {
            Course.scoreName = 6;
            Util.award(20);
            return;
        }
        if (diff > 3) {
            Course.scoreName = 7;
            return;
        }
        switch (diff) {
            case -3:
                Course.scoreName = 8;
                Util.award(15);
                break;
            case -2:
                Course.scoreName = 3;
                Util.award(10);
                break;
            case -1:
                Course.scoreName = 0;
                Util.award(5);
                break;
            case 0:
                Course.scoreName = 2;
                Util.award(3);
                break;
            case 1:
                Course.scoreName = 1;
                break;
            case 2:
                Course.scoreName = 4;
                break;
            case 3:
                Course.scoreName = 5;
                break;
            default:
                break;
        }
        needsRepaint = true;
    }
}

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    public int tickCount = 0;

    private static boolean loaded = false;

    public static Dialog dialog;
    public static int[][] courseData2;
    public static int[][] grid;
    public static GolfSuperstars midlet;
    public static String[][] playerNames;
    public static int[] myRanks;
    public static int[] myScoreTotals;
    public static int entryCount;
    public static int animFrame2;
    public static boolean netEnabled = true;
    public static boolean paused = false;
    public static boolean abortFlag = false;
    public static short pendingScreen = 0;

    private static boolean hintShown = false;
    private static boolean keyHeld = false;

    public static boolean debugFlag = false;
    public static int frameCounter;
    public static boolean running = true;
    public static Image[] ballImages2;
    public static Image[] loadingImages;
    public static Image[] buttonImages3;
    public static Image numberFont;
    public static Image[] buttonImages2;
    public static Image[] backgroundImages;

    public static Image[] ballImages;
    public static Image[] backBuffers;
    public static short[] stateValues;
    public static long startTime;
    public short bonusOffset;
    public static Ball course2 = null;
    public static Ball3 shot = null;
    public static String[] caddieNames;
    public static short blinkPhase;
    public static short clubIndex;
    public static short aimAngle;
    public static short hole;
    public static short selectedIndex;
    public static short ballY;
    public static short ballZ;
    public static Random random;
    public static String[] levelNames;
    public static short[] ballSpeeds;
    public static int[] ballHeights;
    public static short[][] bonusTable2;
    public static int difficulty;

    public static int screenWidth = 240;
    public static int screenHeight = 320;
    static long elapsedTicks;
    public static int[] counters = { 0, 0, 0 };
    public static int pendingState;
    public static int strokeCount;
    public static short launchCount;
    public static boolean pendingFlag;
    public static short cursorX;
    public static Vector messageQueue;
    public static FontRenderer font;
    public static short[] completedLevels;
    public static String[] displayNames;
    public static FontRenderer textFont;
    public static short bestScore2;
    public static short buttonSpacing;

    public void setPendingCommand(short command, boolean flag) {
        launchCount = command;
        pendingFlag = flag;
        // The network status starts only when netEnabled is set, but clearPendingCommand always
        // stops it.
        if (netEnabled) {
            ConnectionStatus.start(command, flag);
        }
    }

    public void clearPendingCommand() {
        // -1 marks no pending command.
        launchCount = -1;
        pendingFlag = false;
        ConnectionStatus.stop();
    }

    public static int queryNetworkState() {
        return ConnectionStatus.getState();
    }

    public void setNetworkState(int state) {
        ConnectionStatus.setState(state);
    }

    public void pause(long millis) {
        // Yields first so other threads run even when millis is 0. An interrupt simply ends the
        // pause early.
        try {
            Thread.yield();
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    public void setMarginsForMode(int mode) {
        int marginX = 0;
        int marginY = 0;
        switch (mode) {
            case 0:
            case 1:
            case 2:
                marginX = 2;
                marginY = 24;
                break;
            case 3:
                marginX = 2;
                marginY = 18;
                break;
            case 4:
                marginX = 2;
                marginY = 14;
                break;
        }
        Ball3 ball1 = shot;
        // Modes 0-2 give a perfect window of ±1 and an aim window of ±12, mode 3 gives ±1 and ±9,
        // and mode 4 gives ±1 and ±7. Any other mode sets all four bounds to 0.
        Ball3.minPerfect = -(marginX / 2);
        Ball3 ball2 = shot;
        Ball3.maxPerfect = marginX / 2;
        Ball3 ball3 = shot;
        Ball3.minAim = -(marginY / 2);
        Ball3 ball4 = shot;
        Ball3.maxAim = marginY / 2;
    }

    public void updatePowerMeter() {
        if (Ball3.meterActive) {
            if (Ball3.accuracyPhase) {
                // This reads the value before the step below, so it captures the reading from the
                // previous frame.
                Ball3.accuracyValue = Ball3.meterValue;
                // Map the 0..100 meter onto -24..206 in fixed point
                Ball3.aimError = MapRenderer.fixedToInt(MapRenderer.fixedDiv(MapRenderer.fixedMul(MapRenderer.toFixed((long) Ball3.accuracyValue), MapRenderer.toFixed(230L)), MapRenderer.toFixed(100L))) - 24;
                // Scales the 0..100 meter reading onto -24..206, so 0 gives -24, 10 gives -1 and
                // 100 gives 206.
                if (Ball3.aimError >= Ball3.minPerfect && Ball3.aimError <= Ball3.maxPerfect) {
                    Ball3.aimError = 0;
                } else if (Ball3.aimError < Ball3.minPerfect) {
                    Ball3.aimError -= Ball3.minPerfect;
                } else if (Ball3.aimError > Ball3.maxPerfect) {
                    Ball3.aimError -= Ball3.maxPerfect;
                }
                // An error of exactly one step is snapped to zero half of the time.
                if (Ball3.aimError != 0) {
                    if (Ball3.aimError == 1) {
                        Ball3.aimError -= Math.abs(random.nextInt()) % 2;
                    } else if (Ball3.aimError == -1) {
                        Ball3.aimError += Math.abs(random.nextInt()) % 2;
                    }
                }
            } else {
                Ball3.powerValue = Ball3.meterValue;
            }
            // meterRaw holds the meter in hundredths; meterValue is meterRaw / 100, and the top
            // bounce pins meterRaw to 10000 so it lines up with 100.
            Ball3.meterRaw += Ball3.meterSpeed;
            Ball3.meterValue = Ball3.meterRaw / 100;
            if (Ball3.meterValue >= 100) {
                Ball3.meterValue = 100;
                Ball3.meterRaw = 10000;
                Ball3.meterSpeed = -Ball3.meterSpeed;
            } else if (Ball3.meterValue < 0) {
                Ball3.meterValue = 0;
                Ball3.meterRaw = 0;
                Ball3.meterSpeed = -Ball3.meterSpeed;
                Ball3.accuracyValue = 10000;
                Ball3.meterActive = false;
                Ball3.powerValue = 0;
                Ball3.aimError = 10000;
                if (Ball3.accuracyPhase) {
                    MapRenderer.setMode(-1);
                }
            }
        }
        paintMenuFrame();
    }

    public void updateProgressBar() {
        if (Ball2.active) {
            // Bounces between 0 and 150. Going below zero ends the bar and resets step to 3 for
            // the next run.
            Ball2.level += Ball2.step;
            if (Ball2.level >= 150) {
                Ball2.level = 150;
                Ball2.step = -Ball2.step;
            } else if (Ball2.level < 0) {
                Ball2.level = 0;
                Ball2.step = 3;
                Ball2.active = false;
                Ball2.phase = 0;
                MapRenderer.refresh();
            }
            Ball2.value = Ball2.level;
        }
        paintMenuFrame();
    }

    public void updateSwingState() {
        int maxStep = 4;
        // The stage advances only on even ticks. With a perfect shot it pauses at stage 2 for
        // three even ticks, which is six frames.
        if (tickCount % 2 == 0) {
            if (Ball3.aimError == 0 && cursorX == 2 && Ball3.holdTicks < 3) {
                Ball3.holdTicks++;
            } else {
                Ball3.holdTicks = 0;
                if (difficulty == 3) {
                    maxStep = 6;
                }
                cursorX++;
                if (cursorX > maxStep) {
                    cursorX = (short) maxStep;
                }
                if (cursorX == 1) {
                    bonusOffset = 100;
                } else {
                    bonusOffset = 0;
                }
            }
            // This fires once, when the stage reaches 3. The command is 15 for a perfect shot, 17
            // for an error inside the aim window and 16 otherwise.
            if (cursorX == 3) {
                if (Ball3.aimError == 0) {
                    setPendingCommand((short) 15, false);
                } else if (Ball3.aimError >= Ball3.minAim && Ball3.aimError <= Ball3.maxAim) {
                    setPendingCommand((short) 17, false);
                } else {
                    setPendingCommand((short) 16, false);
                }
            }
        }
        // Resets when the ball leaves the screen, when the next path entry would run past the path
        // end, or when strokeCount exceeds one. The pathIndex + 1 test keeps the path reads below
        // inside the array.
        if (Ball3.shotX < 0 || Ball3.shotY < 0 || Ball3.shotX > screenWidth || Ball3.shotY > screenHeight ||
                Ball3.pathIndex + 1 >= shot.path.length || strokeCount > 1) {
            Ball3.pathIndex = 0;
            resetShot();
            MapRenderer.reset();
            changeScreen(10);
            tickCount = 0;
            MapRenderer.refresh();
        } else {
            MapRenderer.refresh();
        }
        // From the last two stages the ball moves along the path. Each frame shotX shifts by the
        // spin scaled by the cosine of twice aimError, and the spin drops by one. c1 is zero, so
        // the sine term adds nothing.
        if (cursorX >= maxStep - 1) {
            int power = Ball3.aimError;
            long g1 = MapRenderer.cosFixed(power * 2);
            long a1 = MapRenderer.sinFixed(power * 2);
            long c1 = MapRenderer.toFixed(0L);
            long l1 = -MapRenderer.toFixed(Ball3.spin--);
            Ball3.shotX -= MapRenderer.fixedToInt(MapRenderer.fixedMul(l1, g1) + MapRenderer.fixedMul(c1, a1));
            Ball3.shotY = shot.path[Ball3.pathIndex][1];
            Ball3.shotHeight = shot.path[Ball3.pathIndex][2];
            Ball3.pathIndex++;
        } else {
            // Before that stage the ball stays on the tee at x = 85 plus the per-difficulty
            // offset.
            Ball3.pathIndex = 0;
            Ball3.shotX = 85 + shot.teeOffsets[difficulty][0];
            Ball3.shotY = shot.path[Ball3.pathIndex][1];
        }
    }

    public void updateBlinkState() {
        // Only the lowest of bits 1, 2 and 4 is timed on each call. Bits 1 and 4 last 3 calls and
        // bit 2 lasts 7. When a bit expires it is cleared and bit 8 is set. Nothing here clears
        // bit 8.
        if (Ball3.flashFlags > 0) {
            if ((Ball3.flashFlags & 1) == 1) {
                Ball3.flashTimers[0]++;
                if (Ball3.flashTimers[0] >= 3) {
                    Ball3.flashFlags ^= 1;
                    Ball3.flashTimers[0] = 0;
                    Ball3.flashFlags |= 8;
                }
            } else if ((Ball3.flashFlags & 2) == 2) {
                Ball3.flashTimers[1]++;
                if (Ball3.flashTimers[1] >= 7) {
                    Ball3.flashFlags ^= 2;
                    Ball3.flashTimers[1] = 0;
                    Ball3.flashFlags |= 8;
                }
            } else if ((Ball3.flashFlags & 4) == 4) {
                Ball3.flashTimers[2]++;
                if (Ball3.flashTimers[2] >= 3) {
                    Ball3.flashFlags ^= 4;
                    Ball3.flashTimers[2] = 0;
                    Ball3.flashFlags |= 8;
                }
            }
        }
    }

    private void toggleBlink() {
        // Flips between 0 and 1 every third tick.
        if (tickCount % 3 == 0) {
            blinkPhase = (short) (1 - blinkPhase);
        }
        MapRenderer.refresh();
    }

    private void resetFlags() {
        hintShown = false;
        keyHeld = false;
        debugFlag = false;
    }

    public int getAimOffset() {
        short bonus = 0;
        // The level bonus applies only while completedLevels[1] is below 6.
        if (6 > completedLevels[1]) {
            bonus = bonusTable2[1][completedLevels[1]];
        }
        int clamped = getClampedPower();
        if (0 == clamped) {
            return clamped;
        }
        int offset = 0;
        // A negative offset is pulled toward zero by the bonus and capped at 0, and a positive one
        // mirrors this with a floor of 0. For example, with step 3, power 4, table entry 5 and
        // bonus 2, the offset is 12 - 5 - 2 = 5.
        if (0 > clamped) {
            // The table is indexed by |clamped| - 1, so rows of aimTable need at least |clamped|
            // entries.
            int v = -(shot.aimStep[difficulty] * -clamped - shot.aimTable[counters[1]][-(clamped + 1)]);
            return (0 < v + bonus) ? 0 : v + bonus;
        } else {
            int v = shot.aimStep[difficulty] * clamped - shot.aimTable[counters[1]][clamped - 1];
            return (0 > v - bonus) ? 0 : v - bonus;
        }
    }

    /**
     * Inputs and result are fixed-point values in MapRenderer's format.
     */
    public static long distance(long x1, long y1, long x2, long y2) {
        long dx = x2 - x1;
        long dy = y2 - y1;
        return MapRenderer.sqrtFixed(MapRenderer.fixedMul(dx, dx) + MapRenderer.fixedMul(dy, dy));
    }

    public int getClampedPower() {
        int v = Ball3.aimError;
        // First the aim error is clamped to the aim window. It is then kept within
        // ±aimTable[0].length, and a value beyond that becomes ±(length - 1), so index |v| - 1
        // stays in range.
        v = v < Ball3.minAim ? Ball3.minAim : v;
        v = v > Ball3.maxAim ? Ball3.maxAim : v;
        if (v < -shot.aimTable[0].length) {
            v = -(shot.aimTable[0].length - 1);
        } else if (v > shot.aimTable[0].length) {
            v = shot.aimTable[0].length - 1;
        }
        return v;
    }

    public static void drawTheme(short theme) {
        if (ballImages == null) {
            ballImages = ImageLoader.loadImageSet(new StringBuffer().append("/00_pvt_theme0").append(theme).toString());
        }
        // Unknown themes get a magenta background and no decoration set.
        int bg;
        switch (theme) {
            case 0:
                bg = ImageLoader.rgb(32, 186, 51);
                break;
            case 1:
                bg = ImageLoader.rgb(32, 186, 85);
                break;
            case 2:
                bg = ImageLoader.rgb(103, 187, 66);
                break;
            case 3:
                bg = ImageLoader.rgb(57, 173, 106);
                break;
            default:
                bg = ImageLoader.rgb(255, 0, 255);
                break;
        }
        Graphics graphics = backBuffers[0].getGraphics();
        MapRenderer.drawFrame(graphics, bg);
        ImageLoader.drawImage(graphics, backgroundImages[0], 30, 110);
        ImageLoader.drawImage(graphics, backgroundImages[1], 120, 110);
        ImageLoader.drawImage(graphics, backgroundImages[2], 0, 185);
        ImageLoader.drawImage(graphics, backgroundImages[3], 81, 185);
        ImageLoader.drawImage(graphics, backgroundImages[4], 150, 185);
        // One extra tile covers any remainder. For example, a width of 240 with 50-pixel tiles
        // draws 5 tiles spanning 250.
        short repeats = (short) (screenWidth / backgroundImages[5].getWidth() + 1);
        for (int i = 0; i < repeats; i++) {
            ImageLoader.drawImage(graphics, backgroundImages[5], 0 + backgroundImages[5].getWidth() * i, 200);
        }
        switch (theme) {
            case 0:
                drawThemeSetA(graphics);
                break;
            case 1:
                drawThemeSetB(graphics);
                break;
            case 2:
                drawThemeSetC(graphics);
                break;
            case 3:
                drawThemeSetD(graphics);
                break;
        }
    }

    public static void drawThemeSetA(Graphics graphics) {
        ImageLoader.drawImageFrame(graphics, ballImages, 0, 0, 0);
        ImageLoader.drawImageFrame(graphics, ballImages, 14, 96, 2);
        ImageLoader.drawImageFrame(graphics, ballImages, 160, 93, 2);
        ImageLoader.drawImageFrame(graphics, ballImages, 185, 95, 2);
        ImageLoader.drawImageFrame(graphics, ballImages, 200, 99, 2);
        ImageLoader.drawImageFrame(graphics, ballImages, 6, 124, 5);
        ImageLoader.drawImageFrame(graphics, ballImages, 163, 148, 4);
        ImageLoader.drawImageFrame(graphics, ballImages, -24, 104, 1);
        ImageLoader.drawImageFrame(graphics, ballImages, 0, 122, 1);
        ImageLoader.drawImageFrame(graphics, ballImages, -20, 134, 1);
        ImageLoader.drawImageFrame(graphics, ballImages, 203, 108, 1);
        ImageLoader.drawImageFrame(graphics, ballImages, 20, 166, 6);
        ImageLoader.drawImageFrame(graphics, ballImages, 184, 136, 3);
    }

    public static void drawThemeSetB(Graphics graphics) {
        ImageLoader.drawImageFrame(graphics, ballImages, 0, 0, 0);
        ImageLoader.drawImageFrame(graphics, ballImages, 176, 120, 4);
        ImageLoader.drawImageFrame(graphics, ballImages, 201, 123, 3);
        ImageLoader.drawImageFrame(graphics, ballImages, 180, 143, 5);
        ImageLoader.drawImageFrame(graphics, ballImages, 0, 125, 6);
        ImageLoader.drawImageFrame(graphics, ballImages, 16, 131, 2);
        ImageLoader.drawImageFrame(graphics, ballImages, -11, 145, 1);
        ImageLoader.drawImageFrame(graphics, ballImages, 198, 138, 1);
    }

    public static void drawThemeSetC(Graphics graphics) {
        ImageLoader.drawImageFrame(graphics, ballImages, 0, 0, 0);
        ImageLoader.drawImageFrame(graphics, ballImages, 0, 105, 1);
        ImageLoader.drawImageFrame(graphics, ballImages, 0, 131, 2);
        ImageLoader.drawImageFrame(graphics, ballImages, 187, 130, 3);
        ImageLoader.drawImageFrame(graphics, ballImages, -8, 120, 7);
        ImageLoader.drawImageFrame(graphics, ballImages, 158, 94, 7);
        ImageLoader.drawImageFrame(graphics, ballImages, 19, 94, 6);
        ImageLoader.drawImageFrame(graphics, ballImages, 3, 142, 4);
        ImageLoader.drawImageFrame(graphics, ballImages, 207, 125, 4);
        ImageLoader.drawImageFrame(graphics, ballImages, 182, 137, 4);
        ImageLoader.drawImageFrame(graphics, ballImages, 33, 136, 5);
        ImageLoader.drawImageFrame(graphics, ballImages, 161, 143, 5);
        ImageLoader.drawImageFrame(graphics, ballImages, 43, 135, 8);
        ImageLoader.drawImageFrame(graphics, ballImages, 195, 135, 8);
    }

    public static void drawThemeSetD(Graphics graphics) {
        ImageLoader.drawImageFrame(graphics, ballImages, 0, 0, 0);
        ImageLoader.drawImageFrame(graphics, ballImages, 0, 150, 5);
        ImageLoader.drawImageFrame(graphics, ballImages, -1, 108, 6);
        ImageLoader.drawImageFrame(graphics, ballImages, 19, 112, 6);
        ImageLoader.drawImageFrame(graphics, ballImages, 14, 124, 6);
        ImageLoader.drawImageFrame(graphics, ballImages, 195, 102, 6);
        ImageLoader.drawImageFrame(graphics, ballImages, 222, 117, 6);
        ImageLoader.drawImageFrame(graphics, ballImages, 30, 150, 3);
        ImageLoader.drawImageFrame(graphics, ballImages, 160, 145, 4);
        ImageLoader.drawImageFrame(graphics, ballImages, 170, 155, 2);
        ImageLoader.drawImageFrame(graphics, ballImages, 25, 157, 2);
        ImageLoader.drawImageFrame(graphics, ballImages, -6, 143, 1);
        ImageLoader.drawImageFrame(graphics, ballImages, 188, 130, 1);
        ImageLoader.drawImageFrame(graphics, ballImages, 209, 143, 1);
    }

    public static void drawNumber(Graphics graphics, int x, int y, int index, int value) {
        // Each row is {glyph width, glyph height} for one digit style. The source y of a style is
        // the sum of the heights of the styles before it.
        int[][] widths = {{10, 9}, {7, 9}, {10, 10}, {7, 9}};
        int column = 0;
        int remaining = value;
        int totalWidth = 0;
        if (numberFont == null) {
            numberFont = ImageLoader.loadImage("/03_pv_num");
        }
        for (int k = 0; k < index; k++) {
            totalWidth += widths[k][1];
        }
        int place;
        // Finds the smallest power of ten above the value. For 407, place is 1000 and divisor
        // starts at 100, giving digits 4, 0 and 7.
        for (place = 1; place <= remaining; place *= 10) {
        }
        int divisor = place / 10;
        while (divisor > 0) {
            int digit = remaining / divisor;
            // Digits step by width - 1, so neighbouring glyphs overlap by one pixel.
            ImageLoader.drawRegion(graphics, numberFont, x + column * (widths[index][0] - 1), y, widths[index][0], widths[index][1],
                    widths[index][0] * digit, totalWidth);
            remaining %= divisor;
            divisor /= 10;
            column++;
        }
        // For zero the loop above draws nothing, so the zero glyph is drawn here. A negative value
        // draws nothing at all.
        if (value == 0) {
            ImageLoader.drawRegion(graphics, numberFont, x, y, widths[index][0], widths[index][1],
                    widths[index][0] * value, totalWidth);
        }
    }

    public static void drawRegisterScreen(Graphics graphics) {
        ScreenPainter.drawRegisterBackground(graphics);
        ScreenPainter.drawFooterButtons(graphics, 71, 65);
        int lineGap = 30;
        int pad = 10;
        int gap1 = 10;
        int gap2 = 10;
        int gap3 = 10;
        int centerX = screenWidth >> 1;
        String line1 = "IN ORDER TO ACCESS THE OVERALL";
        int y1 = gap3;
        font.drawString(graphics, line1, centerX, y1, 1);
        String line2 = "RANKING LIST, YOU MUST REGISTER";
        // Lines are spaced font height + 5, with a larger gap of + 20 before the prompt.
        int y2 = y1 + (font.getHeight() + pad / 2);
        font.drawString(graphics, line2, centerX, y2, 1);
        String line3 = "A USERNAME.";
        int y3 = y2 + (font.getHeight() + pad / 2);
        font.drawString(graphics, line3, centerX, y3, 1);
        String line4 = "PLEASE ENTER A USERNAME.";
        int y4 = y3 + (font.getHeight() + pad * 2);
        font.drawString(graphics, line4, centerX, y4, 1);
        String line5 = "(1-8 CHARACTERS)";
        int y5 = y4 + (font.getHeight() + pad / 2);
        font.drawString(graphics, line5, centerX, y5, 1);
        // White input box, 90x16, centred horizontally below mid-screen.
        ImageLoader.fillRect(graphics, screenWidth / 2 - 45, screenHeight / 2 + 70, 90, 16, 16777215);
        dialog.drawInputText(graphics, screenWidth / 2, screenHeight / 2 + 74, textFont.getCharWidth(), textFont.getHeight(), 1);
        dialog.drawCursor(graphics, screenWidth / 2 - 63, screenHeight / 2, animFrame2);
    }

    public void drawRankingScreen(Graphics graphics) {
        ScreenPainter.drawRankingBackground(graphics);
        ScreenPainter.drawSoftKeys(graphics, 0, 65);
        int rowHeight = 19;
        int boxX = 14;
        int boxWidth = 194;
        int headerHeight = 24;
        int pad1 = 6;
        int pad2 = 6;
        int pad3 = 3;
        int pad4 = 3;
        int pad5 = 6;
        int pad6 = 20;
        // In both rows the columns total 190 pixels plus four 1-pixel dividers, which is 194 and
        // matches boxWidth.
        int[][] widths = new int[2][3];
        widths[0][0] = 32;
        widths[0][1] = 89;
        widths[0][2] = 69;
        widths[1][0] = 71;
        widths[1][1] = 50;
        widths[1][2] = 69;
        // Shows ballY rows. The extra pixel is the closing line.
        int tableHeight = rowHeight * ballY + 1;
        int boxTop = 0;
        int boxW = screenWidth - 2 * boxX;
        int boxH = pad1 + buttonImages3[4].getHeight() + pad2 + ballImages2[selectedIndex].getHeight() + pad3 + tableHeight + pad4 + pad6 + pad5;
        int frameX = boxX;
        // Centred vertically, then raised by 2 pixels.
        int frameY = screenHeight - boxH >> 1;

        frameY -= 2;
        ImageLoader.fillRoundRect(graphics, frameX - 2, frameY - 2, boxW + 4, boxH + 4, 5, 5, ImageLoader.rgb(24, 195, 239), ImageLoader.rgb(24, 195, 239));
        ImageLoader.fillRoundRect(graphics, frameX, frameY, boxW, boxH, 5, 5, ImageLoader.rgb(0, 97, 144), ImageLoader.rgb(0, 97, 144));
        int titleY = frameY + pad1;
        ImageLoader.drawImage(graphics, buttonImages3[4], screenWidth - buttonImages3[4].getWidth() >> 1, titleY);
        int nameY = titleY + buttonImages3[4].getHeight() + pad2;
        ImageLoader.drawImage(graphics, ballImages2[selectedIndex], screenWidth - ballImages2[selectedIndex].getWidth() >> 1, nameY);
        int arrowGap = 3;
        ImageLoader.drawImage(graphics, buttonImages2[55], screenWidth / 2 - (ballImages2[selectedIndex].getWidth() / 2 + arrowGap + buttonSpacing) - buttonImages2[55].getWidth() - 1, nameY + 1);
        ImageLoader.drawImage(graphics, buttonImages2[56], screenWidth / 2 + (ballImages2[selectedIndex].getWidth() / 2 + arrowGap + buttonSpacing), nameY + 1);
        int tableY = nameY + ballImages2[selectedIndex].getHeight() + pad3;
        int rowY = tableY;
        ImageLoader.fillRect(graphics, headerHeight, tableY, boxWidth, tableHeight, ImageLoader.rgb(24, 195, 239));
        int lineY = tableY;
        // Draws ballY + 1 horizontal lines but breaks before highlighting the last one.
        for (int row = 0; row < ballY + 1; row++) {
            ImageLoader.drawLine(graphics, headerHeight, lineY, headerHeight + boxWidth - 1, lineY, ImageLoader.rgb(16, 8, 57));
            if (row == ballY) {
                break;
            }
            int colX = headerHeight;
            for (int col = 0; col < 3; col++) {
                ImageLoader.drawLine(graphics, colX + 2, lineY + 1, colX + widths[0][col] - 1, lineY + 1, ImageLoader.rgb(130, 229, 255));
                // The +1 skips the 1-pixel divider.
                colX += widths[0][col] + 1;
            }
            lineY += rowHeight;
        }
        int vx = headerHeight;
        int vy = tableY;
        for (int col = 0; col < 3; col++) {
            ImageLoader.drawLine(graphics, vx, vy, vx, vy + tableHeight - 1, ImageLoader.rgb(16, 8, 57));
            vx += widths[0][col] + 1;
        }
        ImageLoader.drawLine(graphics, vx, vy, vx, vy + tableHeight - 1, ImageLoader.rgb(16, 8, 57));
        int myRankY = tableY + tableHeight + pad4;
        int myRankTop = myRankY;
        ImageLoader.fillRect(graphics, headerHeight, myRankY, boxWidth, pad6, ImageLoader.rgb(99, 134, 198));
        int footY = myRankY;
        ImageLoader.drawLine(graphics, headerHeight, footY, headerHeight + boxWidth - 1, footY, ImageLoader.rgb(16, 8, 57));
        int fx = headerHeight;
        for (int col = 0; col < 3; col++) {
            ImageLoader.drawLine(graphics, fx + 2, footY + 1, fx + widths[1][col] - 1, footY + 1, ImageLoader.rgb(121, 159, 201));
            ImageLoader.drawLine(graphics, fx, footY, fx, footY + pad6 - 1, ImageLoader.rgb(16, 8, 57));
            fx += widths[1][col] + 1;
        }
        ImageLoader.drawLine(graphics, fx, footY, fx, footY + pad6 - 1, ImageLoader.rgb(16, 8, 57));
        int bottomY = footY + rowHeight;
        ImageLoader.drawLine(graphics, headerHeight, bottomY, headerHeight + boxWidth - 1, bottomY, ImageLoader.rgb(16, 8, 57));
        int[] nameCols = new int[3];
        int textPad = 6;
        nameCols[0] = 51;
        nameCols[1] = 64;
        nameCols[2] = 210;
        int rowTextY = rowY;
        // Lists up to ballY entries starting at ballZ, and stops at entryCount.
        for (int rank = ballZ; rank < ballZ + ballY && rank < entryCount; rank++) {
            textFont.drawString(graphics, new StringBuffer().append("").append(rank + 1).toString(), nameCols[0], rowTextY + textPad, 8);
            textFont.drawString(graphics, playerNames[selectedIndex][rank], nameCols[1], rowTextY + textPad, 4);
            textFont.drawString(graphics, new StringBuffer().append("").append(grid[selectedIndex][rank]).toString(), nameCols[2], rowTextY + textPad, 8);
            rowTextY += rowHeight;
        }
        int[] rankCols = new int[3];
        rankCols[0] = 33;
        rankCols[1] = 142;
        rankCols[2] = 210;
        int myRankTextY = myRankTop;
        textFont.drawString(graphics, "MY RANK", rankCols[0], myRankTextY + textPad, 4);
        textFont.drawString(graphics, new StringBuffer().append("").append(myRanks[selectedIndex]).toString(), rankCols[1], myRankTextY + textPad, 8);
        textFont.drawString(graphics, new StringBuffer().append("").append(myScoreTotals[selectedIndex]).toString(), rankCols[2], myRankTextY + textPad, 8);
        int btnX = screenWidth - buttonImages2[75].getWidth() >> 1;
        int btnY = screenHeight - 2 - buttonImages2[75].getHeight() * 2;
        ImageLoader.drawImage(graphics, buttonImages2[75], btnX, btnY);
        int btnY2 = btnY + (buttonImages2[75].getHeight() + 1);
        ImageLoader.drawImage(graphics, buttonImages2[76], btnX, btnY2);
    }

    // Equal scores share a rank; the next different score skips the tied places
    private void buildRankTable() {
        for (int row = 0; row < 4; row++) {
            int rank = 1;
            int run = 1;
            // Equal scores must be adjacent, since only neighbours are compared. For example,
            // scores 50, 50, 60 get ranks 1, 1, 3. Each row of grid and courseData2 needs at least
            // 10 entries, because column col + 1 is read up to 9.
            for (int col = 0; col < 9; col++) {
                courseData2[row][col] = rank;
                if (grid[row][col] == grid[row][col + 1]) {
                    run++;
                } else {
                    rank += run;
                    run = 1;
                }
            }
            courseData2[row][9] = rank;
        }
    }

    public void drawLoadingScreen(Graphics graphics, int progress) {
        try {
            ImageLoader.fillRect(graphics, 0, 0, screenWidth + 10, screenHeight + 20, 2);
            // This one-time level setup runs on the first paint after loaded is set, then clears
            // the flag.
            if (loaded) {
                initLevel();
                difficulty = bestScore2;
                clubIndex = (short) (10 - difficulty);
                aimAngle = (short) (10 - difficulty);
                hole = 0;
                loaded = false;
            }
            int centerX = (screenWidth - loadingImages[0].getWidth()) / 2;
            int topY;
            if (abortFlag) {
                // The vertical centring also reserves space for the tip box and text whenever
                // abortFlag is set.
                topY = (screenHeight - loadingImages[0].getHeight() - loadingImages[1].getHeight() - loadingImages[3].getHeight() - loadingImages[2].getHeight() - (textFont.getHeight() + 10) * 3 - 40 - 3) / 2;
            } else {
                topY = (screenHeight - loadingImages[0].getHeight() - loadingImages[1].getHeight() - 10 - 3) / 2;
            }
            ImageLoader.drawImageAt(graphics, centerX, topY, loadingImages[0]);
            int barY = topY + loadingImages[0].getHeight();
            int barX = (screenWidth - loadingImages[1].getWidth()) / 2;
            ImageLoader.fillRect(graphics, barX, barY, loadingImages[1].getWidth(), loadingImages[1].getHeight(), ImageLoader.rgb(255, 170, 39));
            // progress runs from 0 to 4 in quarters. Multiplying before dividing keeps precision:
            // a 120-pixel bar at progress 3 fills 90 pixels.
            ImageLoader.fillRect(graphics, barX, barY, loadingImages[1].getWidth() * (progress * 25) / 100, loadingImages[1].getHeight(), ImageLoader.rgb(3, 175, 255));
            ImageLoader.drawImageAt(graphics, barX, barY, loadingImages[1]);
            int textY = barY + (loadingImages[1].getHeight() + 10 + 3);
            textY += 15;
            if (abortFlag) {
                // wrapText fills messageQueue with lines that fit the screen width. The box is
                // sized to the widest line plus 8 pixels of padding on each side.
                wrapText(messageQueue, levelNames[pendingScreen], screenWidth);
                String[] lines = new String[messageQueue.size()];
                messageQueue.copyInto(lines);
                int maxWidth = 0;
                for (int i = 0; i < lines.length; i++) {
                    if (maxWidth < textFont.getWidth(lines[i])) {
                        maxWidth = textFont.getWidth(lines[i]);
                    }
                }
                int pad = 8;
                int boxWidth = maxWidth + pad * 2;
                int boxHeight = (textFont.getHeight() + 1) * lines.length + pad;
                int boxX = screenWidth - boxWidth >> 1;
                ImageLoader.drawImageAt(graphics, boxX - 3, textY - 12, loadingImages[2]);
                ImageLoader.drawRoundBox(graphics, boxX, textY - 1, boxWidth, boxHeight, 5, 5, ImageLoader.rgb(255, 255, 255), ImageLoader.rgb(255, 36, 0), 1);
                for (int i = 0; i < lines.length; i++) {
                    textFont.drawString(graphics, lines[i], boxX + pad, textY + pad / 2, 0);
                    textY += textFont.getHeight() + 1;
                }
            }
            textY += 16;
            // Soft keys appear only once loading is complete.
            if (abortFlag && progress == 4) {
                ScreenPainter.drawSoftKeys(graphics, 0, 68);
            }
        } catch (Exception e1) {
            log(new StringBuffer().append("#LoadingImg = ").append(loadingImages.length).toString());
            log("BMP_LOADING_FLAG = 0");
            log("BMP_LOADING_FIGURE = 1");
            log("BMP_LOADING_OK = 3");
            log("BMP_LOADING_TIP = 2");
        }
    }
}

/*
 * Paints each game screen and overlay from static state held in GameCanvas, Tour, Ball2, Ball3 and
 * HudPanel, reading that state only. Most screens either clear the whole view with fill or copy
 * back buffer 0 with blitBuffer, then layer text and shapes on top. The layout helpers centre,
 * box, wrap and pairs return the y of the next free line, so a screen chains its lines downwards
 * from one returned value to the next. Direct Graphics calls are wrapped in translate(sideMargin,
 * 0) and the matching inverse translate, so the origin is unchanged for the next call. Positions
 * stored in fixed point go through toPixels before use.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws every screen and overlay that GameCanvas.paint shows. Painters only read the game state;
 * drawPanelByMode, drawTileFill and drawStandings draw into the back buffer they are given.
 * Coordinates are view coordinates, 0..screenWidth by 0..screenHeight. The art is placeholder,
 * so every screen also states its contents in text.
 */
public class ScreenPainter {

    /**
     * Palette in 0xRRGGBB. BG is the grass backdrop and DARK the strip behind HUD lines and hints.
     * BOX is the white panel fill, EDGE the blue panel border and online background, and MARK the
     * yellow highlight used by row and the markers.
     */
    private static final int BG = 0x1E5B2E;
    private static final int DARK = 0x0E2A14;
    private static final int BOX = 0xFFFFFF;
    private static final int EDGE = 0x1A3A8A;
    private static final int MARK = 0xFFD23C;

    // Colour per tile type (MapRenderer.getTileType): 1 green, 2 fairway, 3 rough, 4 bunker,
    // 5 water, 6 low obstacle, 7 high obstacle, 8 out of bounds, 9 off the map.
    private static final int[] TILE_RGB = {0x2E7D32, 0x7CD36B, 0x4CAF50, 0x2F7A36, 0xE8D8A0,
            0x3F7FE0, 0x8D6E3F, 0x1F4D1F, 0x8A8A8A, 0x555555};
    /**
     * Indexed by GameCanvas.tileUnderBall on the ball-at-rest screen, so entry 0 names the tee and
     * the rest follow the tile types above.
     */
    private static final String[] LIES = {"TEE", "GREEN", "FAIRWAY", "ROUGH", "BUNKER", "WATER",
            "TREES", "TREES", "OUT OF BOUNDS", "OUT OF BOUNDS"};
    /**
     * Row i is drawn as "i+1 name" and is highlighted when menuChoice equals i, so menuChoice must
     * stay within 0..7.
     */
    private static final String[] MAIN_MENU = {"New game", "Continue", "Help", "Options", "Online",
            "Exit", "Credits", "More games"};
    private static final String[] PAUSE_MENU = {"Resume", "Help", "Options", "Quit to menu", "More games"};
    /**
     * Indexed by GameCanvas.currentClub; index 7, the putter, is the only club drawn without a
     * reach value in the HUD.
     */
    private static final String[] CLUBS = {"DRIVER", "3 WOOD", "3 IRON", "5 IRON", "7 IRON", "9 IRON",
            "SAND WEDGE", "PUTTER"};
    private static final String[] SKILLS = {"Power", "Control", "Technique"};
    /**
     * Indexed by Ball3.scoreName; drawHoleResult swaps entry 6 for "CONDOR" unless
     * GameCanvas.holeInOne is set.
     */
    private static final String[] SCORE_NAMES = {"BIRDIE", "BOGEY", "PAR", "EAGLE", "DOUBLE BOGEY",
            "TRIPLE BOGEY", "HOLE IN ONE", "OVER PAR", "ALBATROSS"};
    /**
     * Entry i is shown while bit i of Ball3.flashFlags is set, at the matching slotX/slotY
     * position.
     */
    private static final String[] FLASHES = {"BUMP", "SPLASH", "SAND"};

    // ---- screens ----

    /** Screen 84: goodbye / more games. */
    public static void drawLogoScreen(Graphics g) {
        int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
        fill(g, 0);
        ImageLoader.drawImage(g, (w - GameCanvas.urlImage.getWidth()) / 2, h / 4, GameCanvas.urlImage);
        GameCanvas.font.drawString(g, "THANK YOU FOR PLAYING", w / 2, h / 2 - lineHeight(), Graphics.HCENTER);
        GameCanvas.font.drawString(g, "More games: apps.example", w / 2, h / 2 + 4, Graphics.HCENTER);
        Image c = GameCanvas.copyrightImage;
        ImageLoader.drawImage(g, (w - c.getWidth()) / 2, h - c.getHeight() - 10, c);
    }

    /** Screen 1: logo, then the sound question once splashFrames passes 60. */
    public static void drawSplashScreen(Graphics g) {
        int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
        fill(g, 0);
        Image logo = GameCanvas.logoImage;
        ImageLoader.drawImage(g, (w - logo.getWidth()) / 2, (h / 2 - logo.getHeight()) / 2, logo);
        // The question box is added only after splashFrames exceeds 60, so for the first frames
        // only the logo shows.
        if (GameCanvas.splashFrames > 60) {
            // box returns the first text line inside the box, and each centre call returns the
            // line below it.
            int y = box(g, h / 2, 4);
            y = centre(g, GameCanvas.textFont, "ENABLE SOUND?", y);
            y = centre(g, GameCanvas.textFont, "YES: Select / left soft key", y + 4);
            centre(g, GameCanvas.textFont, "NO: right soft key", y);
        }
    }

    /** Screen 60: the season's records after the last tournament. */
    public static void drawRecordsText(Graphics g) {
        fill(g, BG);
        // The 6 px added after the title leaves a gap above the figures. Every later line starts
        // at the y returned by the line before it.
        int y = centre(g, GameCanvas.font, join("SEASON ", GameCanvas.season, " COMPLETE"), 10) + 6;
        y = centre(g, GameCanvas.font, join("Season bonus: $", GameCanvas.seasonBonus), y);
        y = centre(g, GameCanvas.font, join("Money: $", GameCanvas.money), y);
        y = centre(g, GameCanvas.font, join("Tournament wins: ", GameCanvas.wins), y);
        // The per-tournament win list starts 6 px below the career points line.
        winsList(g, centre(g, GameCanvas.font, join("Career points: ", GameCanvas.careerPoints), y) + 6);
        blinkHint(g, "Select: next season");
    }

    /** Screen 58: low storage prompt. */
    public static void drawLowStoragePrompt(Graphics g) {
        fill(g, BG);
        // prompt marks YES while confirmed is true and NO while it is false.
        prompt(g, "Storage is low: the game may not be saved. Start anyway?", GameCanvas.confirmed);
    }

    /** Screens 3 (main menu) and 43 (menu sliding in, menuSlideStep 0..7). */
    public static void drawMenuScreen(Graphics g) {
        int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
        fill(g, BG);
        ImageLoader.drawImage(g, 0, 0, GameCanvas.titleImage);
        centre(g, GameCanvas.font, "GOLF TOUR", 12);
        // Screen 43 is the same menu while it slides in, drawn without a cursor or hint.
        boolean sliding = GameCanvas.screenId == 43;
        // The slide offset shrinks from 7/8 of the width to zero: with w 240, step 0 shifts the
        // rows by 210 px, step 3 by 120 and step 7 by 0.
        int dx = sliding ? (7 - GameCanvas.menuSlideStep) * w / 8 : 0;
        int step = lineHeight() + 6;
        // Eight rows of height step are centred on the screen middle by starting four steps above
        // h/2.
        int y = h / 2 - step * 4;
        for (int i = 0; i < MAIN_MENU.length; i++) {
            // No row is highlighted while the menu is still moving.
            boolean on = !sliding && i == GameCanvas.menuChoice;
            row(g, w / 2 + dx, y + i * step, 150, on, join(join("", i + 1, " "), MAIN_MENU[i]));
            // Each icon sits 75 px left of centre, which is the left edge of the 150-px row bar.
            ImageLoader.drawImageFrame(g, GameCanvas.menuImages, w / 2 + dx - 75, y + i * step, i);
        }
        if (!sliding) {
            hint(g, "Up/Down: choose   Select: OK");
        }
    }

    /** Screen 54: online start, the player's own records. */
    public static void drawOnlineScreen(Graphics g) {
        int w = GameCanvas.screenWidth;
        fill(g, EDGE);
        int y = centre(g, GameCanvas.font, "ONLINE RANKING", 12) + 10;
        // Until recordsReady is set, only the intro text and the key hint show and the method
        // returns early.
        if (!GameCanvas.recordsReady) {
            wrap(g, GameCanvas.font, "Compare your records with players all over the world. Press Select to see your records.",
                    w / 2, y, w - 30, Graphics.HCENTER);
            hint(g, "Select: records   Right soft key: back");
            return;
        }
        y = centre(g, GameCanvas.font, "MY RECORDS", y) + 6;
        // The labels and values are parallel arrays, and pairs draws them row by row.
        pairs(g, new String[] {"Career points", "Tournament wins", "Strokes over par", "Longest shot"},
                new int[] {GameCanvas.careerPoints, GameCanvas.wins, GameCanvas.strokesOverPar, GameCanvas.longestShot}, y);
        hint(g, "Select: send to the ranking   Right soft key: back");
    }

    /** Screen 2: title, "press any key" blinking with titleBlink. */
    public static void drawTitleScreen(Graphics g) {
        int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
        fill(g, BG);
        ImageLoader.drawImage(g, 0, 0, GameCanvas.titleImage);
        // Frame 0 of titleEtcImages is centred two thirds of the way down, and the blinking text
        // sits 4 px below it.
        Image etc = GameCanvas.titleEtcImages[0];
        ImageLoader.drawImage(g, (w - etc.getWidth()) / 2, h * 2 / 3, etc);
        centre(g, GameCanvas.font, "GOLF TOUR", h / 3);
        // The text shows only when titleBlink is 0, which makes it blink as titleBlink changes.
        if (GameCanvas.titleBlink == 0) {
            centre(g, GameCanvas.font, "PRESS ANY KEY", h * 2 / 3 + etc.getHeight() + 4);
        }
        // The version string is right-aligned 4 px from the right edge, one line above the bottom.
        GameCanvas.font.drawString(g, join("v", GameCanvas.appVersion), w - 4, h - lineHeight() - 2, Graphics.RIGHT);
    }

    /** Screen 4: character select, characterChoice 0..2. */
    public static void drawCharacterSelect(Graphics g) {
        int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
        // characterChoice indexes both portraitImages and characterNames, so it must stay within
        // 0..2.
        int d = GameCanvas.characterChoice;
        fill(g, BG);
        ImageLoader.drawImage(g, 0, 0, GameCanvas.backgroundImage);
        ImageLoader.drawImage(g, (w - GameCanvas.menuCharImage.getWidth()) / 2, 4, GameCanvas.menuCharImage);
        centre(g, GameCanvas.font, "CHOOSE YOUR GOLFER", 8);
        Image p = GameCanvas.portraitImages[d];
        ImageLoader.drawImage(g, (w - p.getWidth()) / 2, h / 2 - p.getHeight(), p);
        int y = h / 2 + 10;
        row(g, w / 2, y, 120, true, GameCanvas.characterNames[d]);
        // The choice arrows sit 75 px either side of centre and show only while blinkPhase is 0.
        if (GameCanvas.blinkPhase == 0) {
            GameCanvas.font.drawString(g, "<", w / 2 - 75, y, Graphics.HCENTER);
            GameCanvas.font.drawString(g, ">", w / 2 + 75, y, Graphics.HCENTER);
        }
        centre(g, GameCanvas.font, join("", d + 1, " / 3"), y + lineHeight() + 8);
        hint(g, "Left/Right: choose   Select: start");
    }

    /** Screen 40: skills (tab 0), season standings (tab 1), records (tab 2). */
    public static void drawSkillsScreen(Graphics g) {
        int w = GameCanvas.screenWidth;
        fill(g, BG);
        String[] tabs = {"* SKILLS", "0 STANDINGS", "# RECORDS"};
        for (int i = 0; i < 3; i++) {
            // Tab centres fall at w/6, w/2 and 5w/6, one third of the width apart, with bars 4 px
            // narrower than a third.
            row(g, w * (2 * i + 1) / 6, 4, w / 3 - 4, i == Tour.tab, tabs[i]);
        }
        int y = lineHeight() + 16;
        if (Tour.tab == 0) {
            // Skill points left are earned minus spent, clamped to 0 when spent is larger.
            int left = GameCanvas.skillPointsEarned - GameCanvas.skillPointsSpent;
            y = centre(g, GameCanvas.font, join("Skill points: ", left < 0 ? 0 : left), y);
            y = centre(g, GameCanvas.font, join("Experience: ", GameCanvas.experience), y) + 10;
            for (int k = 0; k < 3; k++) {
                row(g, w / 2, y, w - 20, k == Tour.skill, "");
                FontRenderer f = k == Tour.skill ? GameCanvas.textFont : GameCanvas.font;
                f.drawString(g, SKILLS[k], 16, y, 0);
                // Nine 9-px boxes are drawn per skill, 11 px apart from w - 110. The first
                // skillLevels[k] boxes are red, so level 4 lights boxes 0..3.
                for (int n = 0; n < 9; n++) {
                    int c = n < GameCanvas.skillLevels[k] ? 0xE04020 : 0x606060;
                    ImageLoader.fillRect(g, w - 110 + n * 11, y + 2, 9, lineHeight() - 4, c);
                }
                y += lineHeight() + 10;
            }
            centre(g, GameCanvas.font, join("< ", Tour.option + 1, " / 3 >"), y + 4);
            hint(g, "Up/Down: skill   Select: upgrade");
        } else if (Tour.tab == 1) {
            y = centre(g, GameCanvas.font, "SEASON STANDINGS", y) + 4;
            int[] order = placeOrder();
            // A window of at most eight rows starts at standingsTop and stops early at the end of
            // the placed golfers.
            for (int i = Tour.standingsTop; i < Tour.standingsTop + 8 && i < order.length; i++) {
                y = standingRow(g, order[i], y);
            }
            hint(g, "Up/Down: scroll");
        } else {
            // Page 0 shows career figures, with the season shown 1-based. Any other page lists the
            // tournament wins.
            if (Tour.recordsPage == 0) {
                pairs(g, new String[] {"Season", "Money", "Tournament wins", "Career points", "Strokes over par",
                        "Longest shot", "Best round"}, new int[] {GameCanvas.season + 1, GameCanvas.money, GameCanvas.wins,
                        GameCanvas.careerPoints, GameCanvas.strokesOverPar, GameCanvas.longestShot, GameCanvas.bestRound},
                        centre(g, GameCanvas.font, "CAREER", y) + 4);
            } else {
                winsList(g, centre(g, GameCanvas.font, "TOURNAMENT WINS", y) + 4);
            }
            hint(g, join("Left/Right: page ", Tour.recordsPage + 1, "/2"));
        }
        if (Tour.popup != 0) {
            // Bit 0 of Tour.popup selects the no-points message. Any other nonzero popup value
            // shows the top-level message.
            message(g, (Tour.popup & 1) != 0 ? "No skill points left." : "This skill is at its top level.");
        }
    }

    /** Screen 10: the ball in flight (Ball3.mode 1) or at rest (mode 5). */
    public static void drawBallFlight(Graphics g) {
        int bx = toPixels(Ball3.ballX), by = toPixels(Ball3.ballY);
        // The map is 12 px per tile. Horizontally the camera stays inside the map, and vertically
        // it may overrun by 44 px so the map ends can clear the HUD strips.
        int cx = cameraOffset(bx, GameCanvas.mapWidth * 12, GameCanvas.screenWidth, 0);
        int cy = cameraOffset(by, GameCanvas.mapHeight * 12, GameCanvas.screenHeight, 44);
        drawCourse(g, cx, cy);
        drawCup(g, toPixels(GameCanvas.targetX) - cx, toPixels(GameCanvas.targetY) - cy);
        for (int i = 0; i < 3; i++) {
            // Each set bit of flashFlags draws its label a line above the slot position, in camera
            // space.
            if ((Ball3.flashFlags & (1 << i)) != 0) {
                row(g, Ball3.slotX[i] - cx, Ball3.slotY[i] - cy - lineHeight() - 4, 60, true, FLASHES[i]);
            }
        }
        // The shadow stays at the ground position while the ball is drawn height pixels above it:
        // at height 10 the ball sits 10 px over its shadow.
        int height = toPixels(Ball3.ballHeight);
        g.setColor(0x103010);
        g.translate(GameCanvas.sideMargin, 0);
        g.fillArc(bx - cx - 3, by - cy - 1, 7, 4, 0, 360);
        g.translate(-GameCanvas.sideMargin, 0);
        drawBall(g, bx - cx, by - cy - height);
        drawHud(g);
        // Mode 5, ball at rest, names the lie from tileUnderBall. Otherwise the hint shows the
        // current height.
        if (Ball3.mode == 5) {
            row(g, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 20, 140, true, LIES[GameCanvas.tileUnderBall]);
            hint(g, "Select: next shot");
        } else {
            hint(g, join("HEIGHT ", height));
        }
    }

    /**
     * Screen 25, Ball2.mapMode 0 (idle) and 5 (armed): the green from above with the aim line.
     * The top strip is drawn first, so a cup far up the green (y 24 on long putts) stays in sight.
     */
    public static void drawPuttAim(Graphics g) {
        // Copies back buffer 0, the prepared green, as the base of the frame.
        blitBuffer(g);
        drawPuttHud(g);
        // Ball2.holeX and holeY are passed without toPixels because they are already screen
        // pixels, while previewX and previewY are fixed point.
        drawCup(g, Ball2.holeX, Ball2.holeY);
        int bx = toPixels(Ball2.previewX), by = toPixels(Ball2.previewY);
        // In armed mode a dotted aim line runs from the ball to holeScreenX/holeScreenY, which is
        // ringed by a 9-px yellow circle.
        if (Ball2.mapMode == 5) {
            dotted(g, bx, by, Ball2.holeScreenX, Ball2.holeScreenY, 0xFFFFFF);
            g.setColor(MARK);
            g.translate(GameCanvas.sideMargin, 0);
            g.drawArc(Ball2.holeScreenX - 4, Ball2.holeScreenY - 4, 9, 9, 0, 360);
            g.translate(-GameCanvas.sideMargin, 0);
        }
        // The golfer marker frame is chosen by Ball2.markerFrame and drawn at markerX/markerY.
        ImageLoader.drawImage(g, Ball2.markerX, Ball2.markerY, GameCanvas.pvpCharImages[Ball2.markerFrame]);
        drawBall(g, bx, by);
        hint(g, Ball2.mapMode == 5 ? "Left/Right: aim   Select: putt" : "Select: take the putter   0: skip");
    }

    /** Screen 25, mapMode 2 (stroke), 4 (holed), 6 (ball rolling), 7 (stopped near the cup); as drawPuttAim. */
    public static void drawPuttStroke(Graphics g) {
        int mode = Ball2.mapMode;
        blitBuffer(g);
        drawPuttHud(g);
        drawCup(g, Ball2.holeX, Ball2.holeY);
        // The stroke animation frame follows Ball2.stage in mode 2 only.
        if (mode == 2) {
            ImageLoader.drawImageFrame(g, GameCanvas.pvpCharImages, Ball2.markerX, Ball2.markerY, Ball2.stage);
        }
        // In mode 4 the ball is in the cup, so no ball is drawn on the green.
        if (mode != 4) {
            drawBall(g, toPixels(Ball2.previewX), toPixels(Ball2.previewY));
        }
        // The close-up panel is 170 by 100 px with the cup ellipse at its centre (px + 85, py +
        // 50). It opens whenever nearHole is set, or in modes 4 and 7.
        if (Ball2.nearHole || mode == 4 || mode == 7) {
            int px = Ball2.panelX, py = Ball2.panelY;
            ImageLoader.drawRoundBox(g, px, py, 170, 100, 8, 8, 0x58B548, BOX, 2);
            ImageLoader.drawImage(g, px, py, GameCanvas.puttingZoomImages[0]);
            g.setColor(0);
            g.translate(GameCanvas.sideMargin, 0);
            g.fillArc(px + 85 - 10, py + 50 - 5, 21, 11, 0, 360);
            g.translate(-GameCanvas.sideMargin, 0);
            // Mode 4 plays the effect frame Ball2.frameIndex. Otherwise the close-up ball is drawn
            // at zoomBallX/zoomBallY, with the near-miss caption in mode 7.
            if (mode == 4) {
                ImageLoader.drawImageFrame(g, GameCanvas.pvpEffectImages, px, py, Ball2.frameIndex);
                row(g, px + 85, py + 70, 150, true, "IN THE HOLE!");
            } else {
                drawBall(g, Ball2.zoomBallX, Ball2.zoomBallY);
                if (mode == 7) {
                    row(g, px + 85, py + 70, 150, true, "SO CLOSE!");
                }
            }
        }
    }

    /**
     * Screens 22 (viewMode 0) and 23: the course from above with ball, cup and aim point; with
     * meter the swing meter of screen 23 runs at the bottom.
     */
    public static void drawSceneView(Graphics g, boolean meter) {
        int bx = toPixels(Ball3.ballX), by = toPixels(Ball3.ballY), ax = toPixels(GameCanvas.aimX), ay = toPixels(GameCanvas.aimY);
        // The camera centres on the midpoint of ball and aim point, so both stay in view: a ball
        // at x 100 and aim at x 300 centre the view on x 200.
        int cx = cameraOffset((bx + ax) / 2, GameCanvas.mapWidth * 12, GameCanvas.screenWidth, 0);
        int cy = cameraOffset((by + ay) / 2, GameCanvas.mapHeight * 12, GameCanvas.screenHeight, 44);
        drawCourse(g, cx, cy);
        drawCup(g, toPixels(GameCanvas.targetX) - cx, toPixels(GameCanvas.targetY) - cy);
        dotted(g, bx - cx, by - cy, ax - cx, ay - cy, 0xFFFFFF);
        // The aim marker alternates between yellow and red as Ball3.toggle changes.
        g.setColor(Ball3.toggle == 0 ? MARK : 0xFF3030);
        g.translate(GameCanvas.sideMargin, 0);
        // The aim marker is a 12-px ring with a 16-px cross through its centre.
        g.drawArc(ax - cx - 6, ay - cy - 6, 12, 12, 0, 360);
        g.drawLine(ax - cx - 8, ay - cy, ax - cx + 8, ay - cy);
        g.drawLine(ax - cx, ay - cy - 8, ax - cx, ay - cy + 8);
        g.translate(-GameCanvas.sideMargin, 0);
        drawBall(g, bx - cx, by - cy);
        drawHud(g);
        // With the meter the bottom hint is left out, since drawMeter fills the bottom area
        // itself.
        if (meter) {
            drawMeter(g);
        } else {
            hint(g, "Select: swing  0: course view");
        }
    }

    /** Screen 22, viewMode 1: the tee shot scene and the swing meter. */
    public static void drawIntroScene(Graphics g) {
        blitBuffer(g);
        // teeX falls back to 85 when shotX is 0, and teeY is the first y of ball3.path.
        int x = teeX(), y = teeY();
        Image p = GameCanvas.pvtCharImages[0];
        // The golfer image is placed so that its bottom-right corner touches the tee point.
        ImageLoader.drawImage(g, x - p.getWidth(), y - p.getHeight(), p);
        drawBall(g, x, y);
        drawHud(g);
        drawMeter(g);
    }

    /** Screen 22, viewMode 2: the swing (stage swingStage) and the ball leaving the tee. */
    public static void drawTeeOff(Graphics g) {
        blitBuffer(g);
        int x = teeX(), y = teeY();
        Image p = ImageLoader.frame(GameCanvas.pvtCharImages, GameCanvas.swingStage);
        // The swing frame is right-aligned to x 85, the same as the default tee x. A missing frame
        // counts as width and height 0.
        ImageLoader.drawImage(g, 85 - imgW(p), y - imgH(p), p);
        // Once shotY is nonzero the ball is drawn at shotY raised by shotHeight. Before that it
        // stays on the tee.
        drawBall(g, x, Ball3.shotY != 0 ? Ball3.shotY - Ball3.shotHeight : y);
        drawHud(g);
        drawMeter(g);
    }

    /** Screen 41: the shop, 3 categories of 6 items. */
    public static void drawShop(Graphics g) {
        int w = GameCanvas.screenWidth;
        // Tour.category selects the row of itemNames, itemPrices and itemLevels, and Tour.item
        // selects the highlighted item.
        int c = Tour.category;
        fill(g, BG);
        GameCanvas.font.drawString(g, "SHOP", 6, 4, 0);
        GameCanvas.font.drawString(g, join("$", GameCanvas.money), w - 6, 4, Graphics.RIGHT);
        int y = lineHeight() + 10;
        for (int i = 0; i < 3; i++) {
            int x = w * (2 * i + 1) / 6;
            ImageLoader.drawImageFrame(g, GameCanvas.categoryIcons, x - 10, y, i);
            row(g, x, y, w / 3 - 4, i == c, GameCanvas.categoryNames[i]);
        }
        y += lineHeight() + 12;
        for (int i = 0; i < 6; i++) {
            boolean on = i == Tour.item;
            row(g, w / 2, y, w - 12, on, "");
            FontRenderer f = on ? GameCanvas.textFont : GameCanvas.font;
            f.drawString(g, GameCanvas.itemNames[c][i], 10, y, 0);
            // Labels are chosen in order: "OWNED" when itemLevels[c] equals the item index, then
            // "LOCKED" for item 5 while wins is 0, else the price. So item 5 already owned reads
            // OWNED even with no wins.
            f.drawString(g, GameCanvas.itemLevels[c] == i ? "OWNED" : i == 5 && GameCanvas.wins == 0 ? "LOCKED"
                    : join("$", GameCanvas.itemPrices[c][i]), w - 10, y, Graphics.RIGHT);
            y += lineHeight() + 8;
        }
        hint(g, "Left/Right: gear  Up/Down: item  Select: buy");
        // The popup flags are tested in the order 8, 2, 16, 32. The first set flag shows its
        // message and returns, so the bit-4 buy prompt shows only when none of them is set.
        int[] flags = {8, 2, 16, 32};
        String[] texts = {"Bought! Your new gear is in use.", "Not enough money.", "You already own this.",
                "Win a tournament to unlock this item."};
        for (int i = 0; i < 4; i++) {
            if ((Tour.popup & flags[i]) != 0) {
                message(g, texts[i]);
                return;
            }
        }
        if ((Tour.popup & 4) != 0) {
            // downgradeConfirm only changes the question text; the YES/NO marking still follows
            // confirmed.
            prompt(g, GameCanvas.downgradeConfirm ? "This is below the gear you own. Buy it anyway?" : "Buy this item?",
                    GameCanvas.confirmed);
        }
    }

    /** Screen 6: world map with the tournament marker, and the story dialog until dialogIndex 28. */
    public static void drawWorldMap(Graphics g) {
        int w = GameCanvas.screenWidth;
        fill(g, 0x3A7BD5);
        ImageLoader.drawImage(g, 0, 0, GameCanvas.background);
        Tour tour = GameCanvas.tour;
        // Each event position gets a flag and a numbered round box, and the box of the current
        // tournament is filled yellow.
        for (int i = 0; i < tour.positions.length; i++) {
            int x = tour.positions[i][0], y = tour.positions[i][1];
            ImageLoader.drawImage(g, x - 4, y - 16, GameCanvas.flagImage);
            ImageLoader.drawRoundBox(g, x - 7, y - 7, 14, 14, 4, 4, i == Tour.tournament ? MARK : BOX, EDGE, 1);
            // The number is drawn half a line above y so it sits centred in the 14-px box.
            GameCanvas.textFont.drawString(g, join("", i + 1), x, y - lineHeight() / 2, Graphics.HCENTER);
        }
        int mx = toPixels(Tour.mapX), my = toPixels(Tour.mapY);
        Image arrow = GameCanvas.arrowImage;
        // The arrow image sits on the base of the blinking triangle pointer, whose tip is at my -
        // 2 and whose base is at my - 14.
        ImageLoader.drawImage(g, mx - arrow.getWidth() / 2, my - 14 - arrow.getHeight(), arrow);
        g.setColor(Tour.blinkState == 0 ? 0xFF3030 : BOX);
        g.translate(GameCanvas.sideMargin, 0);
        g.fillTriangle(mx, my - 2, mx - 6, my - 14, mx + 6, my - 14);
        g.translate(-GameCanvas.sideMargin, 0);
        // The header strip holds two lines: the 1-based season with the event out of 8 and the
        // money, then the tournament name.
        ImageLoader.fillRect(g, 0, 0, w, 2 * lineHeight() + 4, DARK);
        GameCanvas.font.drawString(g, join("SEASON ", GameCanvas.season + 1, join("  EVENT ", Tour.tournament + 1, "/8")), 4, 1, 0);
        GameCanvas.font.drawString(g, join("$", GameCanvas.money), w - 4, 1, Graphics.RIGHT);
        GameCanvas.font.drawString(g, GameCanvas.tournamentNames[Tour.tournament], 4, lineHeight() + 3, 0);
        // dialogIndex 28 marks the story as over. Before that drawStory covers the map bottom;
        // after it the hint shows only while Tour.moving is false.
        if (GameCanvas.dialogIndex != 28) {
            drawStory(g);
        } else if (!Tour.moving) {
            hint(g, "Select: enter  Right soft key: skills/shop");
        }
    }

    /** Screen 7: the card of the tournament about to start. */
    public static void drawStageSummary(Graphics g) {
        int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
        int slot = Tour.tournament;
        fill(g, BG);
        ImageLoader.drawImage(g, 0, 0, GameCanvas.background);
        // The box has room for 8 lines, and the stage image starts at its first text line.
        int y = box(g, 40, 8);
        Image st = ImageLoader.frame(GameCanvas.wvStageImages, slot);
        ImageLoader.drawImage(g, (w - imgW(st)) / 2, y, st);
        y = centre(g, GameCanvas.textFont, join("TOURNAMENT ", slot + 1, " OF 8"), y + imgH(st)) + 4;
        y = centre(g, GameCanvas.textFont, GameCanvas.tournamentNames[slot], y) + 8;
        // The total par is the sum of parValues over the event's holes: three holes with par 4, 3
        // and 5 give 12.
        int holes = holes(), total = 0;
        for (int i = 0; i < holes; i++) {
            total += GameCanvas.parValues[GameCanvas.courseHoles[slot][i]];
        }
        y = centre(g, GameCanvas.textFont, join("Holes: ", holes, join("   Par: ", total)), y);
        y = centre(g, GameCanvas.textFont, join("Prize: $", GameCanvas.prizeMoney[slot]), y);
        centre(g, GameCanvas.textFont, join("Your wins here: ", GameCanvas.tournamentWins[slot]), y);
        // The stage frame for the slot is drawn 60 px above the bottom edge, centred on the screen
        // middle.
        ImageLoader.drawImageFrame(g, GameCanvas.stageFrames, w / 2, h - 60, slot);
        blinkHint(g, "Select: play   Right soft key: back");
    }

    /** Screen 27: the hole panel drawn by drawPanelByMode(27). */
    public static void drawHoleCard(Graphics g) {
        blitBuffer(g);
        blinkHint(g, "Select: leaderboard");
    }

    /** Screen 28: hole leaderboard, five golfers of page rankPage over drawPanelByMode(28). */
    public static void drawLeaderboard(Graphics g) {
        int w = GameCanvas.screenWidth;
        blitBuffer(g);
        // The first row starts below the title and column header that drawPanelByMode(28) put in
        // the buffer.
        int y = 3 * lineHeight() + 56;
        // Golfer tables are indexed by slot, and the player's slot is 9 - characterIndex, so
        // characterIndex 0 means slot 9.
        int player = 9 - GameCanvas.characterIndex;
        // Page p lists sorted entries 5p to 5p + 4, so the two pages cover entries 0..9.
        for (int i = GameCanvas.rankPage * 5; i < GameCanvas.rankPage * 5 + 5; i++) {
            String name = GameCanvas.sortedNames[i];
            // The player's row is found by name, comparing each sorted name with dummyNames of the
            // player's slot.
            boolean me = name.equals(GameCanvas.dummyNames[player]);
            row(g, w / 2, y, w - 40, me, "");
            FontRenderer f = me ? GameCanvas.textFont : GameCanvas.font;
            // Rank, name and score use the same x positions as the header drawn by drawPanelByMode
            // (40 right, 52 left, w - 28 right).
            f.drawString(g, join("", GameCanvas.sortedRanks[i]), 40, y, Graphics.RIGHT);
            f.drawString(g, name, 52, y, 0);
            f.drawString(g, score(GameCanvas.rankScores[i]), w - 28, y, Graphics.RIGHT);
            y += lineHeight() + 6;
        }
        centre(g, GameCanvas.font, join("< ", GameCanvas.rankPage + 1, " / 2 >"), y);
        hint(g, "Left/Right: page   Select: continue");
    }

    /** Screen 57: the online request failed. */
    public static void drawConnectionFailed(Graphics g) {
        fill(g, EDGE);
        int y = box(g, GameCanvas.screenHeight / 3, 4);
        y = centre(g, GameCanvas.textFont, "CONNECTION FAILED", y) + 6;
        wrap(g, GameCanvas.textFont, "The ranking server could not be reached. Please try again later.",
                GameCanvas.screenWidth / 2, y, GameCanvas.screenWidth - 40, Graphics.HCENTER);
        blinkHint(g, "Select: main menu");
    }

    /** Screen 52: overwrite the saved game? */
    public static void drawConfirmDialog(Graphics g) {
        fill(g, BG);
        prompt(g, "A saved game exists. Start a new game and delete it?", GameCanvas.confirmed);
    }

    /** Screen 29: tournament result over the season standings that drawStandings drew. */
    public static void drawTournamentResult(Graphics g) {
        int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
        blitBuffer(g);
        // The result pose frame is resultFrame plus the animation frame Ball3.frame. A missing
        // frame is treated as size 0.
        int d = Ball3.resultFrame + Ball3.frame;
        Image c = ImageLoader.frame(GameCanvas.rvCharImages, d);
        ImageLoader.drawImage(g, w - imgW(c) - 4, h - imgH(c) - 40, c);
        int y = h - 3 * lineHeight() - 30;
        ImageLoader.fillRect(g, 0, y - 4, w, 2 * lineHeight() + 8, DARK);
        y = centre(g, GameCanvas.font, join("You finished #", GameCanvas.rank, join("  Prize: $", GameCanvas.prize)), y);
        // Tour.tournament is read here as the next event: 0 prints the season-over line, and any
        // other value prints its 1-based number.
        centre(g, GameCanvas.font, Tour.tournament == 0 ? "The season is over!" : join("Next: tournament ", Tour.tournament + 1), y);
        blinkHint(g, "Select: continue");
    }

    /** Screen 61: credits, page creditsPage 0..3. */
    public static void drawCredits(Graphics g) {
        int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
        fill(g, 0);
        // Only creditLines[0] is used: entry 0 is the heading and entry creditsPage + 1 is the
        // page body, so creditsPage 0..3 reads entries 1..4.
        String[] lines = GameCanvas.creditLines[0];
        centre(g, GameCanvas.font, lines[0], h / 4);
        wrap(g, GameCanvas.font, lines[GameCanvas.creditsPage + 1], w / 2, h / 2 - lineHeight(), w - 30, Graphics.HCENTER);
        centre(g, GameCanvas.font, join("< ", GameCanvas.creditsPage + 1, " / 4 >"), h * 3 / 4);
        hint(g, "Left/Right: page   Select: back");
    }

    /** Screen 55: waiting for the ranking server. */
    public static void drawConnectingScreen(Graphics g) {
        fill(g, EDGE);
        // The dot count advances every 5 ticks and wraps after 3: ticks 0-4 give no dots, 5-9 one
        // dot, 15-19 three dots, and tick 20 starts again at none.
        int dots = GameCanvas.instance.tickCount / 5 % 4;
        String text = "CONNECTING";
        for (int i = 0; i < dots; i++) {
            text = join(text, ".");
        }
        int y = centre(g, GameCanvas.font, text, GameCanvas.screenHeight / 2 - lineHeight());
        centre(g, GameCanvas.font, ConnectionStatus.serverUrl, y + 4);
    }

    /** Screen 93: no records to send yet. */
    public static void drawAccumulateNotice(Graphics g) {
        fill(g, EDGE);
        int y = box(g, GameCanvas.screenHeight / 3, 4);
        y = centre(g, GameCanvas.textFont, "NO RECORDS YET", y) + 6;
        wrap(g, GameCanvas.textFont, "Play a tournament first, then come back to join the ranking.",
                GameCanvas.screenWidth / 2, y, GameCanvas.screenWidth - 40, Graphics.HCENTER);
        blinkHint(g, "Select: main menu");
    }

    /** Screen 92: registering the name; nameTaken means the name is taken. */
    public static void drawRegisteringScreen(Graphics g) {
        fill(g, EDGE);
        // The name shown is the current text of the name entry dialog.
        String name = GameCanvas.dialog.text();
        int y = centre(g, GameCanvas.font, "REGISTERING", GameCanvas.screenHeight / 3);
        y = centre(g, GameCanvas.font, name, y + 6) + 10;
        // While nameTaken is set, the warning blinks with blinkPhase and the hint offers another
        // name. Otherwise a wait line is shown.
        if (GameCanvas.nameTaken) {
            if (GameCanvas.blinkPhase == 0) {
                centre(g, GameCanvas.font, "THIS NAME IS ALREADY TAKEN", y);
            }
            hint(g, "Select: choose another name");
        } else {
            centre(g, GameCanvas.font, "Please wait...", y);
        }
    }

    /** Screen 26: the hole result over the theme scenery. */
    public static void drawHoleResult(Graphics g) {
        int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
        blitBuffer(g);
        Image c = ImageLoader.frame(GameCanvas.rvCharImages, Ball3.resultFrame + Ball3.frame);
        ImageLoader.drawImage(g, (w - imgW(c)) / 2, h / 2 - 20 - imgH(c), c);
        Image caption = ImageLoader.frame(GameCanvas.holeResultImages, Ball3.scoreName);
        ImageLoader.drawImage(g, (w - imgW(caption)) / 2, 30, caption);
        int n = Ball3.scoreName;
        // Entry 6 reads "CONDOR" unless GameCanvas.holeInOne is true, when it stays "HOLE IN ONE".
        String name = n == 6 && !GameCanvas.holeInOne ? "CONDOR" : SCORE_NAMES[n];
        int y = box(g, h / 2 - 10, 5);
        y = centre(g, GameCanvas.textFont, name, y) + 4;
        y = centre(g, GameCanvas.textFont, join("Hole ", Tour.hole + 1, join("   Par ", par())), y);
        // Strokes are shown with the difference to par: 5 strokes on a par 4 read "Strokes 5
        // (+1)", and 4 on a par 4 read "(E)".
        y = centre(g, GameCanvas.textFont, join(join("Strokes ", GameCanvas.strokeCount, "  ("), join(score(GameCanvas.strokeCount - par()), ")")), y);
        centre(g, GameCanvas.textFont, join("Points this tournament: ", GameCanvas.pointsAwarded), y);
        blinkHint(g, "Select: continue");
    }

    // ---- overlays ----

    /** System pause (pauseRequested): the whole frame. */
    public static void drawResumeButton(Graphics g) {
        int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
        // This overlay clears the whole view, so nothing of the screen below it stays visible.
        fill(g, 0);
        centre(g, GameCanvas.font, "GAME PAUSED", h / 3);
        row(g, w / 2, h / 2, 120, true, "RESUME");
        centre(g, GameCanvas.font, "Press any key", h / 2 + lineHeight() + 12);
    }

    /** Course view (courseView): the course at scrollX/scrollY, moved by the arrows. */
    public static void drawCourseView(Graphics g) {
        int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
        // scrollX and scrollY are the camera's top-left corner in fixed point, used directly with
        // no centring or clamping.
        int cx = toPixels(GameCanvas.scrollX), cy = toPixels(GameCanvas.scrollY);
        drawCourse(g, cx, cy);
        drawCup(g, toPixels(GameCanvas.targetX) - cx, toPixels(GameCanvas.targetY) - cy);
        drawBall(g, toPixels(Ball3.ballX) - cx, toPixels(Ball3.ballY) - cy);
        g.setColor(MARK);
        g.translate(GameCanvas.sideMargin, 0);
        // Two nested rectangles give a 2-px yellow frame round the view.
        g.drawRect(0, 0, w - 1, h - 1);
        g.drawRect(1, 1, w - 3, h - 3);
        g.translate(-GameCanvas.sideMargin, 0);
        short[] p = GameCanvas.buttonPressed;
        // Each entry is tip x, tip y and a unit direction from the tip to the base, in the order
        // top, right, bottom, left. For the top entry the tip is at y 4 and the 20-px base is 10
        // px below it, so the arrow points up.
        int[][] arrows = {{w / 2, 4, 0, 1}, {w - 4, h / 2, -1, 0}, {w / 2, h - 4, 0, -1}, {4, h / 2, 1, 0}};
        for (int i = 0; i < 4; i++) {
            int x = arrows[i][0], y = arrows[i][1], dx = arrows[i][2] * 10, dy = arrows[i][3] * 10;
            // buttonPressed entry i turns its arrow red while nonzero, using the same top, right,
            // bottom, left order.
            g.setColor(p[i] != 0 ? 0xFF3030 : BOX);
            g.translate(GameCanvas.sideMargin, 0);
            g.fillTriangle(x, y, x + dx + dy, y + dy + dx, x + dx - dy, y + dy - dx);
            g.translate(-GameCanvas.sideMargin, 0);
        }
        centre(g, GameCanvas.font, "COURSE VIEW", 14);
        hint(g, "Arrows: look around   Select: close");
    }

    /** Pause menu (pauseMenuOpen), cursor pauseChoice. */
    public static void drawMenuChoices(Graphics g) {
        int w = GameCanvas.screenWidth;
        // The box opens about three rows above the middle, with room for 7 lines.
        int y = box(g, GameCanvas.screenHeight / 2 - 3 * (lineHeight() + 8), 7);
        for (int i = 0; i < PAUSE_MENU.length; i++) {
            // Rows not chosen use textFont because they sit on the white box.
            row(g, w / 2, y, w - 60, i == GameCanvas.pauseChoice, PAUSE_MENU[i], GameCanvas.textFont);
            y += lineHeight() + 8;
        }
    }

    /** "PAUSED" banner over the in-game menus and prompts. */
    public static void drawPaused(Graphics g) {
        ImageLoader.fillRect(g, 0, 0, GameCanvas.screenWidth, lineHeight() + 4, MARK);
        GameCanvas.textFont.drawString(g, "PAUSED", GameCanvas.screenWidth / 2, 2, Graphics.HCENTER);
    }

    /** More-games prompt (moreGamesPrompt). */
    public static void drawMoreGamesPrompt(Graphics g) {
        prompt(g, "Leave the game to see more games?", GameCanvas.confirmed);
    }

    /** Quit-to-menu prompt (quitToMenuPrompt). */
    public static void drawQuitToMenuPrompt(Graphics g) {
        prompt(g, "Save and quit to the main menu?", GameCanvas.confirmed);
    }

    /** No saved game on Continue (newGamePrompt). */
    public static void drawNewGamePrompt(Graphics g) {
        prompt(g, "There is no saved game. Start a new game?", GameCanvas.confirmed);
    }

    /** Help (helpOpen), page helpPage 0..13 of helpPageTexts; the last page also shows entry 14. */
    public static void drawHelpPage(Graphics g) {
        int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
        int page = GameCanvas.helpPage;
        ImageLoader.drawRoundBox(g, 8, 24, w - 16, h - 48, 10, 10, BOX, EDGE, 2);
        ImageLoader.drawImage(g, 12, 28, GameCanvas.helpImage);
        // The counter shows page + 1 out of 14.
        int y = centre(g, GameCanvas.textFont, join("HELP  ", page + 1, " / 14"), 32) + 8;
        y = wrap(g, GameCanvas.textFont, GameCanvas.helpPageTexts[page], 18, y, w - 36, 0) + 6;
        // On page 13 the extra entry 14 follows the page text, wrapped in the same column.
        if (page == 13) {
            wrap(g, GameCanvas.textFont, GameCanvas.helpPageTexts[14], 18, y, w - 36, 0);
        }
        GameCanvas.textFont.drawString(g, "< Left/Right: page >  Select: close", w / 2, h - 44, Graphics.HCENTER);
    }

    /** Options (optionsMenu), cursor optionsIndex. */
    public static void drawSettingsMenu(Graphics g) {
        int w = GameCanvas.screenWidth;
        int y = box(g, GameCanvas.screenHeight / 2 - 4 * (lineHeight() + 4), 8);
        y = centre(g, GameCanvas.textFont, "OPTIONS", y) + 8;
        String[] names = {"Sound", "Volume", "Vibration", "Frame delay"};
        String[] values = {GameCanvas.musicOn ? "ON" : "OFF", join("", SoundVolume.level(), "/5"),
                GameCanvas.vibrateOn ? "ON" : "OFF", join("", GameCanvas.frameBudget + 60, " ms")};
        for (int i = 0; i < 4; i++) {
            boolean on = i == GameCanvas.optionsIndex;
            row(g, w / 2, y, w - 40, on, "");
            GameCanvas.textFont.drawString(g, names[i], 28, y, 0);
            // The selected option's value is wrapped in "< >" to show that Left/Right change it.
            GameCanvas.textFont.drawString(g, on ? join(join("< ", values[i]), " >") : values[i], w - 28, y, Graphics.RIGHT);
            y += lineHeight() + 10;
        }
        GameCanvas.textFont.drawString(g, "Left/Right: change  Select: close", w / 2, y, Graphics.HCENTER);
    }

    /** Skills-or-shop chooser on the world map (chooserOpen), cursor chooserChoice. */
    public static void drawNoteDialog(Graphics g) {
        int w = GameCanvas.screenWidth;
        int y = box(g, GameCanvas.screenHeight / 2 - 2 * lineHeight() - 20, 5);
        // The note image follows the cursor, so its frame changes as chooserChoice moves.
        Image note = ImageLoader.frame(Tour.noteShopImages, GameCanvas.chooserChoice);
        ImageLoader.drawImage(g, (w - imgW(note)) / 2, y, note);
        y += imgH(note);
        String[] items = {"Skills and standings", "Shop"};
        for (int i = 0; i < 2; i++) {
            row(g, w / 2, y, w - 60, i == GameCanvas.chooserChoice, items[i], GameCanvas.textFont);
            y += lineHeight() + 8;
        }
        GameCanvas.textFont.drawString(g, "Select: open  Right soft key: close", w / 2, y + 2, Graphics.HCENTER);
    }

    /** Header of the chooser: money and skill points. */
    public static void drawMenuHeader(Graphics g) {
        int w = GameCanvas.screenWidth;
        ImageLoader.fillRect(g, 0, 0, w, lineHeight() + 4, DARK);
        GameCanvas.font.drawString(g, join("$", GameCanvas.money), 4, 2, 0);
        // The same clamp as on the skills tab keeps the count from showing below 0.
        int left = GameCanvas.skillPointsEarned - GameCanvas.skillPointsSpent;
        GameCanvas.font.drawString(g, join("Skill points ", left < 0 ? 0 : left), w - 4, 2, Graphics.RIGHT);
    }

    /** Exit prompt on the main menu (exitPrompt). */
    public static void drawExitPrompt(Graphics g) {
        prompt(g, "Exit the game?", GameCanvas.confirmed);
    }

    // ---- parts that GameCanvas's own drawing code calls, and panels drawn into back buffers ----

    /** Background of the name entry screen 91. */
    public static void drawRegisterBackground(Graphics g) {
        fill(g, EDGE);
        ImageLoader.drawImage(g, 0, 0, GameCanvas.backgroundImage);
    }

    /** Background of the ranking screen 56. */
    public static void drawRankingBackground(Graphics g) {
        drawRegisterBackground(g);
    }

    /** A footer strip with the soft keys left and right (cmEtcImages frames; see drawSoftKeys). */
    public static void drawFooterButtons(Graphics g, int left, int right) {
        // The strip is one line plus 6 px tall at the bottom edge. drawSoftKeys then draws both
        // buttons into it.
        ImageLoader.fillRect(g, 0, GameCanvas.screenHeight - lineHeight() - 6, GameCanvas.screenWidth, lineHeight() + 6, DARK);
        drawSoftKeys(g, left, right);
    }

    /**
     * Soft key buttons: cmEtcImages frame left at the bottom left and frame right at the bottom
     * right, with their labels; 0 means no button.
     */
    public static void drawSoftKeys(Graphics g, int left, int right) {
        int w = GameCanvas.screenWidth, y = GameCanvas.screenHeight - lineHeight() - 3;
        // An id of 0 or below draws no button. The label is drawn over the button image, 2 px
        // further in from the edge.
        if (left > 0) {
            ImageLoader.drawImage(g, 2, y, GameCanvas.cmEtcImages[left]);
            GameCanvas.font.drawString(g, softKey(left), 4, y, 0);
        }
        if (right > 0) {
            Image r = GameCanvas.cmEtcImages[right];
            ImageLoader.drawImage(g, w - r.getWidth() - 2, y, r);
            GameCanvas.font.drawString(g, softKey(right), w - 4, y, Graphics.RIGHT);
        }
    }

    /** Static panel of screen 27 (hole card) or 28 (leaderboard frame), drawn into a back buffer. */
    public static void drawPanelByMode(Graphics g, int screen) {
        int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
        ImageLoader.drawRoundBox(g, 10, 26, w - 20, h - 70, 10, 10, DARK, BOX, 2);
        // Frame 0 of rvDialogImages heads the hole card and frame 1 the leaderboard.
        ImageLoader.drawImageFrame(g, GameCanvas.rvDialogImages, 14, 30, screen == 27 ? 0 : 1);
        int y = centre(g, GameCanvas.font, GameCanvas.tournamentNames[Tour.tournament], 34);
        if (screen == 27) {
            // The hole difference is strokes minus par, and the round total adds it to roundScores
            // of the player's slot. With a stored round score of +2, 5 strokes on a par 4 give +1
            // for the hole and +3 overall.
            int p = par(), diff = GameCanvas.strokeCount - p;
            int player = 9 - GameCanvas.characterIndex;
            int total = GameCanvas.roundScores[player] + diff;
            y = centre(g, GameCanvas.font, join("HOLE ", Tour.hole + 1, join(" OF ", holes())), y + 6) + 10;
            String[] names = {"Par", "Strokes", "This hole", "Round total", "Tournament points"};
            String[] values = {join("", p), join("", GameCanvas.strokeCount), score(diff), score(total),
                    join("", GameCanvas.pointsAwarded)};
            for (int i = 0; i < names.length; i++) {
                GameCanvas.font.drawString(g, names[i], 24, y, 0);
                GameCanvas.font.drawString(g, values[i], w - 24, y, Graphics.RIGHT);
                y += lineHeight() + 8;
            }
        } else {
            // The column headings sit at the x positions drawLeaderboard uses for its rows.
            y = centre(g, GameCanvas.font, join("LEADERBOARD AFTER HOLE ", Tour.hole + 1), y + 4) + 4;
            GameCanvas.font.drawString(g, "POS", 40, y, Graphics.RIGHT);
            GameCanvas.font.drawString(g, "NAME", 52, y, 0);
            GameCanvas.font.drawString(g, "SCORE", w - 28, y, Graphics.RIGHT);
        }
    }

    /** Green of screen 25 into a back buffer: grass, putting tiles and the slope of each 27-px cell. */
    public static void drawTileFill(Graphics g) {
        // The fill covers bufferWidth, not screenWidth, so the whole back buffer is painted green.
        ImageLoader.fillRect(g, 0, 0, GameCanvas.bufferWidth, GameCanvas.screenHeight, 0x58B548);
        Image tile = GameCanvas.pvpTileImages[0];
        // The first putting tile is repeated across the buffer in steps of its own size.
        for (int x = 0; x < GameCanvas.bufferWidth; x += tile.getWidth()) {
            for (int y = 0; y < GameCanvas.screenHeight; y += tile.getHeight()) {
                ImageLoader.drawImage(g, x, y, tile);
            }
        }
        Ball2 green = GameCanvas.ball;
        // Cell (row, col) as GameCanvas.stepPhysics finds it for a ball at x, y.
        int top = 11 + 27 * (Ball2.holeY / 27 - 7);
        for (int r = 0; r < green.slope.length; r++) {
            for (int c = 0; c < green.slope[r].length; c++) {
                // Cells are 27 px with 1-px grid lines on their top and left edges. Column 0
                // starts 81 px, three cells, left of the buffer origin.
                int x = 27 * c - 81, y = top + 27 * r;
                ImageLoader.drawLine(g, x, y, x + 26, y, 0x4A9E3C);
                ImageLoader.drawLine(g, x, y, x, y + 26, 0x4A9E3C);
                // The slope vector is scaled by 4 from the cell centre (x + 13, y + 13): slope (1,
                // -2) draws a line to (+4, -8) with a 3-px square at its end, and a zero slope
                // draws nothing.
                int sx = green.slope[r][c][0] * 4, sy = green.slope[r][c][1] * 4;
                if (sx != 0 || sy != 0) {
                    ImageLoader.drawLine(g, x + 13, y + 13, x + 13 + sx, y + 13 + sy, 0x2E6B25);
                    ImageLoader.fillRect(g, x + 12 + sx, y + 12 + sy, 3, 3, 0x2E6B25);
                }
            }
        }
    }

    /** Season standings after a tournament into a back buffer (shown by screen 29). */
    public static void drawStandings(Graphics g) {
        int w = GameCanvas.screenWidth;
        // The box is sized for twelve rows, the title plus the golfer rows.
        ImageLoader.drawRoundBox(g, 8, 6, w - 16, 12 * (lineHeight() + 2) + 10, 10, 10, DARK, BOX, 2);
        int y = centre(g, GameCanvas.font, "SEASON STANDINGS", 10) + 4;
        int[] order = placeOrder();
        for (int i = 0; i < order.length; i++) {
            y = standingRow(g, order[i], y);
        }
    }

    // ---- helpers ----

    /** The story dialog box of screen 6: portrait of the speaker and the revealed part of 3 rows. */
    private static void drawStory(Graphics g) {
        int w = GameCanvas.screenWidth;
        Tour tour = GameCanvas.tour;
        // The text row is pageOffsets of the current dialog entry for the chosen character, plus
        // textBase. Its first character is dropped before display.
        int line = tour.pageOffsets[GameCanvas.dialogIndex][GameCanvas.characterIndex] + Tour.textBase;
        String text = tour.lines[line].substring(1);
        int y = Tour.dialogY;
        Image p = GameCanvas.portraitImages[Tour.speaker];
        // The speaker's portrait stands on top of the dialog box at Tour.textX.
        ImageLoader.drawImage(g, Tour.textX, y - p.getHeight(), p);
        ImageLoader.drawRoundBox(g, 10, y, w - 20, 61, 8, 8, BOX, EDGE, 2);
        ImageLoader.drawImage(g, 14, y + 4, GameCanvas.dialogInfoImages[0]);
        int ty = Tour.textY;
        // Rows 0..currentLine are drawn, each from lineStart up to and including lineEnd, one font
        // height plus 1 px apart.
        for (int i = 0; i <= Tour.currentLine; i++) {
            // A row or page opened by select starts one character in (lineEnd = lineStart + 1),
            // which can reach the end of the text.
            int end = Math.min(Tour.lineEnd[i] + 1, text.length());
            GameCanvas.textFont.drawString(g, text.substring(Tour.lineStart[i], end), 30, ty, 0);
            ty += GameCanvas.textFont.getHeight() + 1;
        }
        // A "v" marks that more text follows, while dialogState is 3 and Tour.blink is 1.
        if (Tour.dialogState == 3 && Tour.blink == 1) {
            GameCanvas.textFont.drawString(g, "v", w - 20, y + 61 - lineHeight() - 2, Graphics.RIGHT);
        }
        hint(g, "Select: next   Right soft key: skip");
    }

    /** Tiles of the course seen from camX, camY, coloured by tile type under the tile images. */
    private static void drawCourse(Graphics g, int camX, int camY) {
        int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
        int cols = GameCanvas.mapWidth, rows = GameCanvas.mapHeight;
        short[] terrain = GameCanvas.terrainTiles, overlay = GameCanvas.overlayTiles;
        fill(g, TILE_RGB[9]);
        // Only the tiles in view are visited. Java division truncates toward zero, so camY -44
        // gives -3, which max clamps to row 0; the bounds also stop at the map size.
        for (int r = Math.max(0, camY / 12); r <= (camY + h) / 12 && r < rows; r++) {
            for (int c = Math.max(0, camX / 12); c <= (camX + w) / 12 && c < cols; c++) {
                int x = c * 12 - camX, y = r * 12 - camY, i = r * cols + c;
                // The tile type is read at the tile's centre pixel, 6 px into a 12-px tile.
                int type = MapRenderer.getTileType(c * 12 + 6, r * 12 + 6);
                ImageLoader.fillRect(g, x, y, 12, 12, TILE_RGB[type]);
                // Terrain and overlay values of 0 draw nothing. Value v draws tileImages[v - 1],
                // terrain first and overlay on top.
                if (terrain[i] > 0) {
                    ImageLoader.drawImage(g, x, y, GameCanvas.tileImages[terrain[i] - 1]);
                }
                if (overlay[i] > 0) {
                    ImageLoader.drawImage(g, x, y, GameCanvas.tileImages[overlay[i] - 1]);
                }
            }
        }
    }

    /**
     * Top strip of the shot screens: hole, par, stroke (HUD slot 2), club and reach, distance to
     * the pin (slot 3), wind and the chosen impact (slot 1): a ball with a dot at the impact cell,
     * Ball3.impactCell 0..8 read as three rows of three.
     */
    private static void drawHud(Graphics g) {
        int w = GameCanvas.screenWidth, lineHeight = lineHeight();
        FontRenderer f = GameCanvas.font;
        ImageLoader.fillRect(g, 0, 0, w, 2 * lineHeight + 4, DARK);
        // HudPanel.offset shifts each HUD slot horizontally (slot 2 here, slot 3 for the second
        // line, slot 1 for wind), so the slots can move independently.
        f.drawString(g, join("HOLE ", Tour.hole + 1, join("/", holes(), join("  PAR ", par(), join("  STROKE ", GameCanvas.strokeCount)))), 4 + HudPanel.offset(2), 1, 0);
        int club = GameCanvas.currentClub;
        StringBuffer b = new StringBuffer(CLUBS[club]);
        // The reach is left out for the putter.
        if (club < 7) {
            b.append(' ').append(GameCanvas.getClubDistance(false));
        }
        // The pin distance is the fixed-point distance from ball to target, converted to whole
        // units.
        b.append("  PIN ").append(MapRenderer.fixedToInt(GameCanvas.distance(Ball3.ballX, Ball3.ballY,
                GameCanvas.targetX, GameCanvas.targetY)));
        f.drawString(g, b.toString(), 4 + HudPanel.offset(3), lineHeight + 3, 0);
        int dir = Ball3.windDirection, x = w - 12 + HudPanel.offset(1), y = lineHeight + 3 + lineHeight / 2;
        g.setColor(BOX);
        // The 13-px ball icon is centred near x - 24. The impact dot moves 4 px per cell from that
        // centre: cell 0 is up-left, cell 4 the centre, cell 8 down-right.
        g.fillArc(GameCanvas.sideMargin + x - 30, y - 6, 13, 13, 0, 360);
        ImageLoader.fillRect(g, x - 25 + (Ball3.impactCell % 3 - 1) * 4, y - 1 + (Ball3.impactCell / 3 - 1) * 4, 3, 3, 0xFF3030);
        // Direction 4 is the centre of the 3x3 grid and has no arrow, so it shows CALM like zero
        // wind speed.
        if (dir == 4 || Ball3.windSpeed == 0) {
            f.drawString(g, "CALM", x + 8, 1, Graphics.RIGHT);
        } else {
            f.drawString(g, join("WIND ", Ball3.windSpeed), x + 8, 1, Graphics.RIGHT);
            // The direction is read as a 3x3 grid cell: dir 2 gives dx +7 and dy -7, a line from
            // lower left to upper right with the red head at the upper right.
            int dx = (dir % 3 - 1) * 7, dy = (dir / 3 - 1) * 7;
            ImageLoader.drawLine(g, x - dx, y - dy, x + dx, y + dy, BOX);
            ImageLoader.fillRect(g, x + dx - 2, y + dy - 2, 5, 5, 0xFF3030);
        }
        // The points popup shows only while pointsPopup is set and popupPoints is nonzero.
        // Positive values get a leading "+"; join prints the minus sign of negative values itself.
        if (GameCanvas.pointsPopup && GameCanvas.popupPoints != 0) {
            String pts = GameCanvas.popupPoints > 0 ? join("+", GameCanvas.popupPoints, " POINTS") : join("", GameCanvas.popupPoints, " POINT");
            row(g, w / 2, 3 * lineHeight + 12, 120, true, pts);
        }
    }

    /** Top strip of the putting screen. */
    private static void drawPuttHud(Graphics g) {
        int w = GameCanvas.screenWidth, lineHeight = lineHeight();
        ImageLoader.fillRect(g, 0, 0, w, 2 * lineHeight + 4, DARK);
        GameCanvas.font.drawString(g, join("PUTT  HOLE ", Tour.hole + 1, join("  PAR ", par(), join("  STROKE ", GameCanvas.strokeCount))), 4 + HudPanel.offset(2), 1, 0);
        // The aim angle is brought into -180..180 for display, so 350 reads -10 and 180 stays 180.
        int aim = Ball2.aim > 180 ? Ball2.aim - 360 : Ball2.aim;
        GameCanvas.font.drawString(g, join("DISTANCE ", (int) GameCanvas.shotDistance, join("  AIM ", aim)), 4 + HudPanel.offset(3), lineHeight + 3, 0);
    }

    /**
     * Swing meter on the 230-px line at leftX, bottomY. A meter reading m sits at m * 230 / 100,
     * which updatePowerMeter turns into aim error px - 24, so the aim window low..high and the
     * perfect window minPerfect..maxPerfect are drawn at 24 + their error values. The meter is
     * HUD slot 0; while HudPanel's flash (flashFrames) lasts the bar is drawn white.
     */
    private static void drawMeter(Graphics g) {
        int x = GameCanvas.leftX + HudPanel.offset(0), y = GameCanvas.bottomY, w = 230, lineHeight = lineHeight();
        // Strips are cleared behind the meter at the bottom and behind its status line below the
        // HUD.
        ImageLoader.fillRect(g, 0, y - 3, GameCanvas.screenWidth, GameCanvas.screenHeight - y + 3, DARK);
        ImageLoader.fillRect(g, 0, 2 * lineHeight + 4, GameCanvas.screenWidth, lineHeight + 2, DARK);
        ImageLoader.fillRect(g, x, y, w, 10, HudPanel.flashFrames > 0 ? BOX : 0x303030);
        int lo = 24 + Ball3.low + Ball3.minPerfect, hi = 24 + Ball3.high + Ball3.maxPerfect;
        // The blue aim window spans low + minPerfect to high + maxPerfect, and the white perfect
        // window is drawn over it. The fill is 1 px wider than the difference so both ends are
        // included.
        ImageLoader.fillRect(g, x + lo, y, hi - lo + 1, 10, 0x3F7FE0);
        ImageLoader.fillRect(g, x + 24 + Ball3.minPerfect, y, Ball3.maxPerfect - Ball3.minPerfect + 1, 10, BOX);
        // The moving fill is meterValue * 230 / 100 px long, so 50 gives 115 px. It turns red
        // while overPowered.
        ImageLoader.fillRect(g, x, y + 3, Ball3.meterValue * w / 100, 4, Ball3.overPowered ? 0xFF3030 : MARK);
        // The locked power mark is drawn only in the accuracy phase, and the accuracy mark only
        // while accuracyValue is within 0..100.
        if (Ball3.accuracyPhase) {
            ImageLoader.fillRect(g, x + Ball3.powerValue * w / 100 - 1, y - 2, 3, 14, 0xFF3030);
        }
        if (Ball3.accuracyValue >= 0 && Ball3.accuracyValue <= 100) {
            ImageLoader.fillRect(g, x + Ball3.accuracyValue * w / 100 - 1, y - 2, 3, 14, 0x20E020);
        }
        String state;
        // The status is chosen in order: idle asks to start; a running meter asks for power or
        // accuracy; a stopped meter grades aimError 0 as perfect and low..high as good.
        if (!Ball3.meterRunning && !Ball3.accuracyPhase) {
            state = "SELECT: START";
        } else if (Ball3.meterRunning) {
            state = Ball3.accuracyPhase ? "SELECT IN THE BLUE ZONE" : "SELECT: POWER";
        } else if (Ball3.aimError == 0) {
            state = "PERFECT!";
        } else {
            state = Ball3.aimError >= Ball3.low && Ball3.aimError <= Ball3.high ? "GOOD" : "MISS";
        }
        // During the accuracy phase the number shows the locked powerValue instead of the running
        // meter.
        int power = Ball3.accuracyPhase ? Ball3.powerValue : Ball3.meterValue;
        GameCanvas.font.drawString(g, join("POWER ", power), x, 2 * lineHeight + 5, 0);
        GameCanvas.font.drawString(g, state, x + w, 2 * lineHeight + 5, Graphics.RIGHT);
    }

    private static int teeX() {
        // A shotX of 0 counts as unset and falls back to the default tee x of 85.
        return Ball3.shotX != 0 ? Ball3.shotX : 85;
    }

    private static int teeY() {
        return GameCanvas.ball3.path[0][1];
    }

    /** Rows of name (left) and value (right); returns the y below them. */
    private static int pairs(Graphics g, String[] names, int[] values, int y) {
        // Values are right-aligned 16 px from the right edge and rows are one line plus 3 px
        // apart. The returned y is the line below the last row.
        for (int i = 0; i < names.length; i++) {
            GameCanvas.font.drawString(g, names[i], 16, y, 0);
            GameCanvas.font.drawString(g, join("", values[i]), GameCanvas.screenWidth - 16, y, Graphics.RIGHT);
            y += lineHeight() + 3;
        }
        return y;
    }

    /** Wins per tournament of the season, one row each. */
    private static void winsList(Graphics g, int y) {
        // Row i pairs tournamentNames[i] with tournamentWins[i], so the win list is as long as
        // tournamentWins.
        for (int i = 0; i < GameCanvas.tournamentWins.length; i++) {
            GameCanvas.font.drawString(g, GameCanvas.tournamentNames[i], 16, y, 0);
            GameCanvas.font.drawString(g, join("x", GameCanvas.tournamentWins[i]), GameCanvas.screenWidth - 16, y, Graphics.RIGHT);
            y += lineHeight() + 1;
        }
    }

    /** One line of the standings: place, name, points, move since the last tournament. */
    private static int standingRow(Graphics g, int i, int y) {
        int w = GameCanvas.screenWidth;
        // The player's own row is highlighted and drawn in textFont.
        boolean me = i == 9 - GameCanvas.characterIndex;
        row(g, w / 2, y, w - 30, me, "");
        FontRenderer f = me ? GameCanvas.textFont : GameCanvas.font;
        f.drawString(g, join("", GameCanvas.standings[i]), 36, y, Graphics.RIGHT);
        f.drawString(g, GameCanvas.displayNames[i], 44, y, 0);
        int move = GameCanvas.rankChanges[i];
        f.drawString(g, join("", GameCanvas.seasonPoints[i]), w - 40, y, Graphics.RIGHT);
        // A negative rank change prints "+", a positive one "-", and zero "=". So -2 shows "+".
        f.drawString(g, move < 0 ? "+" : move > 0 ? "-" : "=", w - 24, y, 0);
        return y + lineHeight() + 2;
    }

    /** Golfer indices ordered by place in standings, ties by index. */
    private static int[] placeOrder() {
        int[] order = new int[10];
        int n = 0;
        // Places 1 to 10 are scanned in turn, and golfers sharing a place come out by index. A
        // standing outside 1..10 is skipped, so the result can be shorter than 10: standings 2, 1,
        // 1 for golfers 0..2 give the order 1, 2, 0.
        for (int place = 1; place <= 10; place++) {
            for (int i = 0; i < 10; i++) {
                if (GameCanvas.standings[i] == place) {
                    order[n++] = i;
                }
            }
        }
        // The array is trimmed to the number of golfers actually placed.
        int[] out = new int[n];
        System.arraycopy(order, 0, out, 0, n);
        return out;
    }

    private static int par() {
        // Par of the current hole is looked up through the event's hole list, and holes below is
        // that list's length.
        return GameCanvas.parValues[GameCanvas.courseHoles[Tour.tournament][Tour.hole]];
    }

    private static int holes() {
        return GameCanvas.courseHoles[Tour.tournament].length;
    }

    /**
     * Camera offset that centres centre in view, kept inside the map widened by margin on both
     * sides (vertically the HUD strips cover the screen edges, so the ends of the map may scroll
     * clear of them).
     */
    private static int cameraOffset(int centre, int mapSize, int view, int margin) {
        // The offset is clamped to the range -margin to mapSize - view + margin. With view 240,
        // map 480 and margin 0, centre 100 gives 0 and centre 450 gives 240.
        int c = Math.min(centre - view / 2, mapSize - view + margin);
        return c < -margin ? -margin : c;
    }

    private static void drawCup(Graphics g, int x, int y) {
        // The cup is drawn as a black 7 by 4 hole, a 16-px white pole from it, and a red pennant
        // at the pole top.
        g.setColor(0);
        g.translate(GameCanvas.sideMargin, 0);
        g.fillArc(x - 3, y - 2, 7, 4, 0, 360);
        g.translate(-GameCanvas.sideMargin, 0);
        g.setColor(BOX);
        g.translate(GameCanvas.sideMargin, 0);
        g.drawLine(x, y, x, y - 16);
        g.translate(-GameCanvas.sideMargin, 0);
        g.setColor(0xE02020);
        g.translate(GameCanvas.sideMargin, 0);
        g.fillTriangle(x, y - 16, x + 8, y - 13, x, y - 10);
        g.translate(-GameCanvas.sideMargin, 0);
    }

    private static void drawBall(Graphics g, int x, int y) {
        // The ball image is drawn first, then a white disc and a black outline over it centred on
        // x, y.
        ImageLoader.drawImage(g, x - 2, y - 2, GameCanvas.pvBallImages[0]);
        g.setColor(BOX);
        g.translate(GameCanvas.sideMargin, 0);
        g.fillArc(x - 2, y - 2, 5, 5, 0, 360);
        g.translate(-GameCanvas.sideMargin, 0);
        g.setColor(0);
        g.translate(GameCanvas.sideMargin, 0);
        g.drawArc(x - 3, y - 3, 6, 6, 0, 360);
        g.translate(-GameCanvas.sideMargin, 0);
    }

    private static void dotted(Graphics g, int x1, int y1, int x2, int y2, int rgb) {
        g.setColor(rgb);
        // Dots are spaced about 6 px along the longer axis, and both end points are left out. A
        // 30-px line gets 4 dots, and anything under 12 px gets none.
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / 6;
        for (int i = 1; i < steps; i++) {
            g.translate(GameCanvas.sideMargin, 0);
            g.fillRect(x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps, 2, 2);
            g.translate(-GameCanvas.sideMargin, 0);
        }
    }

    private static void blitBuffer(Graphics g) {
        // The buffer is drawn at -sideMargin, which cancels the margin offset so the buffer's left
        // edge meets the view's.
        ImageLoader.drawImage(g, -GameCanvas.sideMargin, 0, GameCanvas.backBuffers[0]);
    }

    private static void fill(Graphics g, int rgb) {
        ImageLoader.fillRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, rgb);
    }

    /** A white box across the screen from y, tall enough for lines text lines; returns its text top. */
    private static int box(Graphics g, int y, int lines) {
        // The box is 12 px in from both sides and lines * (line height + 4) + 16 px tall. Text
        // starts 8 px below its top.
        ImageLoader.drawRoundBox(g, 12, y, GameCanvas.screenWidth - 24, lines * (lineHeight() + 4) + 16, 10, 10, BOX, EDGE, 2);
        return y + 8;
    }

    /** A row label centred on x; the chosen row is drawn black on a yellow bar. */
    private static void row(Graphics g, int x, int y, int width, boolean on, String text) {
        row(g, x, y, width, on, text, GameCanvas.font);
    }

    /** As row, with the font of the rows not chosen (textFont on white boxes). */
    private static void row(Graphics g, int x, int y, int width, boolean on, String text, FontRenderer off) {
        if (on) {
            // The bar starts 3 px above the text top and is 6 px taller than a line, centred on x.
            ImageLoader.drawRoundBox(g, x - width / 2, y - 3, width, lineHeight() + 6, 6, 6, MARK, 0, 1);
        }
        (on ? GameCanvas.textFont : off).drawString(g, text, x, y, Graphics.HCENTER);
    }

    /** A yes/no question in a box; the chosen answer is marked. */
    private static void prompt(Graphics g, String question, boolean yes) {
        int w = GameCanvas.screenWidth;
        int y = box(g, GameCanvas.screenHeight / 2 - 2 * lineHeight() - 10, 4);
        y = wrap(g, GameCanvas.textFont, question, w / 2, y, w - 48, Graphics.HCENTER) + 8;
        // YES and NO sit 45 px either side of centre, each in a 60-px bar, with the key hint one
        // line below.
        row(g, w / 2 - 45, y, 60, yes, "YES", GameCanvas.textFont);
        row(g, w / 2 + 45, y, 60, !yes, "NO", GameCanvas.textFont);
        GameCanvas.textFont.drawString(g, "Left: yes  Right: no  Select: OK", w / 2, y + lineHeight() + 6, Graphics.HCENTER);
    }

    /** A popup message box with a dismiss hint. */
    private static void message(Graphics g, String text) {
        int w = GameCanvas.screenWidth;
        int y = box(g, GameCanvas.screenHeight / 2 - lineHeight() - 10, 3);
        y = wrap(g, GameCanvas.textFont, text, w / 2, y, w - 48, Graphics.HCENTER) + 4;
        GameCanvas.textFont.drawString(g, "Select: OK", w / 2, y, Graphics.HCENTER);
    }

    private static void hint(Graphics g, String text) {
        int h = GameCanvas.screenHeight;
        // The hint strip is always drawn, so an empty text still covers the bottom line in DARK.
        ImageLoader.fillRect(g, 0, h - lineHeight() - 4, GameCanvas.screenWidth, lineHeight() + 4, DARK);
        GameCanvas.font.drawString(g, text, GameCanvas.screenWidth / 2, h - lineHeight() - 2, Graphics.HCENTER);
    }

    private static void blinkHint(Graphics g, String text) {
        // On the off phase the text is blank but the strip stays, so the line blinks without the
        // strip flickering.
        hint(g, GameCanvas.blinkPhase == 0 ? text : "");
    }

    private static int centre(Graphics g, FontRenderer f, String text, int y) {
        f.drawString(g, text, GameCanvas.screenWidth / 2, y, Graphics.HCENTER);
        // The next line starts 2 px below this one, using the height of the font just drawn.
        return y + f.getHeight() + 2;
    }

    /** Draws text broken at spaces into lines no wider than width; returns the y below it. */
    private static int wrap(Graphics g, FontRenderer f, String text, int x, int y, int width, int anchor) {
        int start = 0;
        while (start < text.length()) {
            int end = text.length();
            // While a line is too wide, it is cut at the last space before end. With no space
            // after start it drops one character at a time, but never below one character, so an
            // unbreakable word still advances.
            while (end > start + 1 && f.stringWidth(text.substring(start, end)) > width) {
                int space = text.lastIndexOf(' ', end - 1);
                end = space > start ? space : end - 1;
            }
            f.drawString(g, text.substring(start, end), x, y, anchor);
            y += f.getHeight() + 1;
            start = end;
            // Spaces at the break are skipped so the next line does not start with one.
            while (start < text.length() && text.charAt(start) == ' ') {
                start++;
            }
        }
        return y;
    }

    private static String softKey(int id) {
        // Only ids 65, 68 and 71 have labels; any other id draws its image with an empty label.
        return id == 65 ? "BACK" : id == 68 ? "CONTINUE" : id == 71 ? "OK" : "";
    }

    /** Score against par: E, +n or -n. */
    private static String score(int diff) {
        // 0 gives "E", 2 gives "+2" and -1 gives "-1".
        return diff == 0 ? "E" : diff > 0 ? join("+", diff) : join("", diff);
    }

    private static int lineHeight() {
        return GameCanvas.font.getHeight();
    }

    private static int toPixels(long fixed) {
        return MapRenderer.fixedToInt(fixed);
    }

    /** Width of an image from ImageLoader.frame, 0 for a missing frame; imgH likewise. */
    private static int imgW(Image image) {
        // ImageLoader.frame can yield null for a missing frame, which then measures 0 so layout
        // still works.
        return image != null ? image.getWidth() : 0;
    }

    private static int imgH(Image image) {
        return image != null ? image.getHeight() : 0;
    }

    private static String join(String a, int n) {
        return join(a, n, "");
    }

    private static String join(String a, int n, String b) {
        return new StringBuffer(a).append(n).append(b).toString();
    }

    private static String join(String a, String b) {
        return new StringBuffer(a).append(b).toString();
    }
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public static GolfSuperstars midlet;
    Thread gameThread;
    public static boolean ballStopped = false;
    public static boolean confirmPending = false;
    public static Course course;
    public static boolean vibrateOn = true;
    public static boolean ballMoving = false;
    public static boolean aimLocked = false;
    public static int clubPower;
    public static boolean cameraLocked = true;
    public static Image[] ballImages;
    public static Image[] buttonImages;
    public static boolean needsRedraw;
    // Tile map, row-major: animFrame3 tiles per row, animDelay rows
    public static short[] stateValues;
    public static int animFrame3;
    public static int animDelay;
    public static long targetX;
    public static long targetY;
    // Distance from the ball to the target, in pixels
    public static long startTime;
    public static long aimX;
    public static long aimY;
    public static long pathDistance;
    public static long pathLength;
    public static long pathOffset;
    public static boolean ballLost = false;
    public static int[] ballXs;
    public static int[] ballYs;
    public static long scrollX;
    public static long scrollY;
    public static long pathTargetX;
    public static long pathTargetY;
    public static Ball3 activeDialog = null;
    public static short lastHole = -100;
    public static boolean aiming;
    public static short hint;
    public static short lastAction;
    public static String[] holeNames;
    public static int[] ballHeights;
    public static short[][] clubDistances;
    public static short[] greenSpeeds;
    public static short[][] bonusTable2;
    public static byte[][] courseData;
    public static short[][] heightMap;
    public static int difficulty;
    public static int[] counters = {0, 0, 0};
    public static int clubChoice;
    public static int cameraPanY;
    public static int strokeCount;
    public static int pointerMode;
    public static long soundPosition;
    public static long musicPosition;
    public static int directionIndex;
    public static short cursorY;
    public static short bestPlacement = 0;
    public static short bestStreak = 0;
    public static boolean editMode = false;
    public static boolean confirmFlag = false;
    public static short[] completedLevels;
    public static boolean isLoaded;
    public static boolean debugFlag = false;
    private static short spareShort;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int bottomY;
    public static int leftX;
    public static long liftSpeed = 0L;
    public static long gravityDrop = 0L;
    public static long groundSpeed = 0L;
    public static int velocityZ = 0;
    public static int velocityX = 0;
    public static int velocityY = 0;
    public static boolean idleFlag;
    public int tickCount = 0;

    // Derives the ball's heading from a direction vector and picks one of four facing sectors
    public void updateDirection(long fixed1, long fixed2, long mag) {
        Ball3.angle = 0;
        if (0L == fixed1 && 0L > fixed2) {
            Ball3.angle = 0;
        } else if (0L < fixed1 && 0L > fixed2) {
            if (fixed1 < -fixed2) {
                Ball3.angle = MapRenderer.normalizeAngle(MapRenderer.angleFromSine(MapRenderer.fixedDiv(fixed1, mag)));
            } else {
                Ball3.angle = MapRenderer.normalizeAngle(89 - MapRenderer.angleFromSine(MapRenderer.fixedDiv(-fixed2, mag)));
            }
        } else if (0L > fixed1 && 0L == fixed2) {
            Ball3.angle = 270;
        } else if (0L > fixed1 && 0L > fixed2) {
            if (-fixed1 > -fixed2) {
                Ball3.angle = MapRenderer.normalizeAngle(270 + MapRenderer.angleFromSine(MapRenderer.fixedDiv(-fixed2, mag)));
            } else {
                Ball3.angle = MapRenderer.normalizeAngle(359 - MapRenderer.angleFromSine(MapRenderer.fixedDiv(-fixed1, mag)));
            }
        } else if (0L == fixed1 && 0L < fixed2) {
            Ball3.angle = 180;
        } else if (0L > fixed1 && 0L < fixed2) {
            if (-fixed1 < fixed2) {
                Ball3.angle = MapRenderer.normalizeAngle(180 + MapRenderer.angleFromSine(MapRenderer.fixedDiv(-fixed1, mag)));
            } else {
                Ball3.angle = MapRenderer.normalizeAngle(269 - MapRenderer.angleFromSine(MapRenderer.fixedDiv(fixed2, mag)));
            }
        } else if (0L < fixed1 && 0L == fixed2) {
            Ball3.angle = 90;
        } else if (0L < fixed1 && 0L < fixed2) {
            if (fixed1 > fixed2) {
                Ball3.angle = MapRenderer.normalizeAngle(90 + MapRenderer.angleFromSine(MapRenderer.fixedDiv(fixed2, mag)));
            } else {
                Ball3.angle = MapRenderer.normalizeAngle(179 - MapRenderer.angleFromSine(MapRenderer.fixedDiv(fixed1, mag)));
            }
        }
        // The sectors are uneven: 1 covers 45..104, 2 covers 105..254, 3 covers 255..314, and 0
        // covers the rest, wrapping through 0. An angle of 200 gives 2.
        if (0 <= Ball3.angle && 45 > Ball3.angle) {
            directionIndex = 0;
        } else if (45 <= Ball3.angle && 105 > Ball3.angle) {
            directionIndex = 1;
        } else if (105 <= Ball3.angle && 255 > Ball3.angle) {
            directionIndex = 2;
        } else if (255 <= Ball3.angle && 315 > Ball3.angle) {
            directionIndex = 3;
        } else {
            directionIndex = 0;
        }
    }

    // Picks a club for the given distance, then limits it by the current lie
    public int selectClub(int distance) {
        int club = 6;
        // The first k from 1 to 7 whose threshold is exceeded overrides the club 0 choice. If none
        // is exceeded, the club stays 0 or 6.
        if (distance > activeDialog.moduleAData[difficulty][counters[0]][0]) {
            club = 0;
        }
        for (int k = 1; k < 8; k++) {
            if (distance > activeDialog.moduleBData[k][0]) {
                club = k;
                break;
            }
        }
        // 0 caps the club at 5, 1 forces 7, 2 clamps to 1..6, 3 clamps to 2..6, 4 forces 6, and
        // any other value keeps the pick. A pick of 0 with clubChoice 3 becomes 2.
        switch (clubChoice) {
            case 0:
                club = club > 5 ? 5 : club;
                break;
            case 1:
                club = 7;
                break;
            case 2:
                {
                    int clamped = club < 1 ? 1 : club;
                    club = clamped > 6 ? 6 : clamped;
                    break;
                }
            case 3:
                {
                    int clamped = club < 2 ? 2 : club;
                    club = clamped > 6 ? 6 : clamped;
                    break;
                }
            case 4:
                club = 6;
                break;
            default:
                break;
        }
        return club;
    }

    // Computes launch speed, direction and flight parameters for a new shot
    public void resetShot() {
        // The three mark slots start at -1 with state 0. Slot 0 is the obstacle mark, and slots 1
        // and 2 are filled for tile types 5 and 4 in updateBall.
        needsRedraw = false;
        Ball3.flags = 0;
        Ball3.slotX = new int[3];
        Ball3.slotY = new int[3];
        Ball3.slotState = new int[3];
        for (int j = 0; j < 3; j++) {
            Ball3.slotX[j] = -1;
            Ball3.slotY[j] = -1;
            Ball3.slotState[j] = 0;
        }
        // activeDialog must exist before the table lookups in getLoftAngle and the others below.
        if (activeDialog == null) {
            activeDialog = new Ball3();
        }
        MapRenderer.collectGarbage();
        Ball3.timeLeft = 0L;
        soundPosition = Ball3.posX;
        musicPosition = Ball3.posY;
        int loft = getLoftAngle();
        long temp1 = MapRenderer.fixedMul(MapRenderer.fixedMul(MapRenderer.toFixed(2L), MapRenderer.sinFixed(loft)),
                MapRenderer.cosFixed(loft));
        // A zone outside zoneMin..zoneMax (inclusive) halves the distance. A club distance of 200
        // becomes 100.
        int penalty = Ball3.zone >= Ball3.zoneMin && Ball3.zone <= Ball3.zoneMax ? 0 : 50;
        long temp5 = MapRenderer.toFixed((long) (getClubDistance(false) * 12 / 12 * (100 - penalty) / 100));
        // temp6 is clubPowers percent of the distance, and temp2 then removes getLieModifier
        // percent. For distance 200, power 80 and modifier 25, temp6 is 160 and temp2 is 120.
        long temp6 = MapRenderer.fixedDiv(MapRenderer.fixedMul(MapRenderer.toFixed((long) activeDialog.clubPowers[clubChoice]), temp5),
                MapRenderer.toFixed(100L));
        long temp2 = temp6 - MapRenderer.fixedDiv(MapRenderer.fixedMul(temp6, MapRenderer.toFixed((long) getLieModifier())),
                MapRenderer.toFixed(100L));
        // temp1 is 2*sin*cos of the loft. The speed is sqrt(10 * range * wind/100 / temp1), the
        // projectile range relation solved for speed. A loft of 0 or 90 makes temp1 zero.
        long temp3 = MapRenderer.fixedSqrt(MapRenderer.fixedDiv(MapRenderer.fixedMul(MapRenderer.toFixed(10L),
                MapRenderer.fixedMul(temp2, MapRenderer.fixedDiv(MapRenderer.toFixed((long) Ball3.wind), MapRenderer.toFixed(100L)))),
                temp1));
        Ball3.setSpeed(temp3);
        Ball3.startX = Ball3.posX;
        Ball3.startY = Ball3.posY;
        // The aim point must differ from the ball, or the length used to normalise it is zero.
        long temp8 = aimX - Ball3.posX;
        long temp9 = aimY - Ball3.posY;
        long unitX = MapRenderer.fixedDiv(temp8,
                MapRenderer.fixedSqrt(MapRenderer.fixedMul(temp8, temp8) + MapRenderer.fixedMul(temp9, temp9)));
        long unitY = MapRenderer.fixedDiv(temp9,
                MapRenderer.fixedSqrt(MapRenderer.fixedMul(temp8, temp8) + MapRenderer.fixedMul(temp9, temp9)));
        // This rotates the aim vector by (90 - offset) degrees: an offset of 90 keeps the aim
        // direction, and 0 gives velX = -unitY, velY = unitX.
        Ball3.velX = MapRenderer.fixedMul(unitX, MapRenderer.sinFixed(getAimOffset()))
                - MapRenderer.fixedMul(unitY, MapRenderer.cosFixed(getAimOffset()));
        Ball3.velY = MapRenderer.fixedMul(unitY, MapRenderer.sinFixed(getAimOffset()))
                + MapRenderer.fixedMul(unitX, MapRenderer.cosFixed(getAimOffset()));
        if (getAimOffset() == 0) {
            MapRenderer.addScore(2);
        }
        Ball3.angle = MapRenderer.angleFromSine(Ball3.velY);
        Ball3.angle = Ball3.angle < 0 ? Ball3.angle + 360 : Ball3.angle;
        // Loft is measured from the vertical: cos(loft) gives the vertical part and sin(loft) the
        // horizontal part along velX/velY.
        long vertical = MapRenderer.fixedMul(temp3, MapRenderer.cosFixed(loft));
        long horizontalX = MapRenderer.fixedMul(MapRenderer.fixedMul(temp3, MapRenderer.sinFixed(loft)), Ball3.velX);
        long horizontalY = MapRenderer.fixedMul(MapRenderer.fixedMul(temp3, MapRenderer.sinFixed(loft)), Ball3.velY);
        Ball3.dispX = horizontalX;
        Ball3.speedBase = vertical;
        Ball3.dispY = horizontalY;
        // State 1 is the only state updateBall advances; it sets 5 when the shot ends.
        Ball3.state = 1;
        Ball3.outOfBounds = false;
        Ball3.fellOff = false;
        Ball3.bumped = false;
        Ball3.swingTicks = 0L;
        int launchAngle = getClubPower();
        // flightTime is 2*|horizontal|*sin*cos of the getClubPower angle over the club distance.
        // updateBall uses it as the per-tick x drift while the ball descends.
        Ball3.flightTime = MapRenderer.fixedDiv(MapRenderer.fixedMul(MapRenderer.fixedMul(MapRenderer.fixedMul(MapRenderer.toFixed(2L),
                MapRenderer.fixedSqrt(MapRenderer.fixedMul(horizontalX, horizontalX) + MapRenderer.fixedMul(horizontalY, horizontalY))),
                MapRenderer.sinFixed(launchAngle)), MapRenderer.cosFixed(launchAngle)),
                MapRenderer.toFixed((long) (getClubDistance(false) * 12 / 12)));
        needsRedraw = false;
    }

    // Returns 0 while the ball is on the map (with a 15 pixel margin), -1 otherwise
    public int checkBounds() {
        // The map is animFrame3*12 by animDelay*12 pixels, with an inclusive 15 pixel margin. On a
        // map 20 tiles wide, x from -15 to 255 is still inside.
        if (animFrame3 * 12 + 15 >= MapRenderer.fixedToInt(Ball3.posX) && animDelay * 12 + 15 >= MapRenderer.fixedToInt(Ball3.posY)
                && -15 <= MapRenderer.fixedToInt(Ball3.posX) && -15 <= MapRenderer.fixedToInt(Ball3.posY)) {
            return 0;
        }
        return -1;
    }

    // Removes the obstacle tiles the ball hit and snaps the impact mark to the obstacle's anchor
    public void clearNeighbourTiles() {
        // Bit 1 and slot 0 hold the obstacle mark that resetShot cleared.
        Ball3.flags |= 1;
        Ball3.slotX[0] = MapRenderer.fixedToInt(Ball3.posX);
        Ball3.slotY[0] = MapRenderer.fixedToInt(Ball3.posY);
        int a = MapRenderer.fixedToInt(Ball3.posX) / 12;
        int b = MapRenderer.fixedToInt(Ball3.posY) / 12;
        needsRedraw = false;
        // This read is not bounds-checked, so the ball's tile must lie inside stateValues.
        short tile = stateValues[b * animFrame3 + a];
        int spare = 0;
        // Rows 32 to 38 of courseData give [first tile id, count] of one obstacle kind each. The
        // kinds clear different footprints: 33 right+down, 34 left+down, 35 right+up, 36 left+up,
        // 37 the tile below, 38 the tile above. The mark snaps to the footprint's shared corner.
        // For kind 33 at pixel (30, 40), tile (2, 3) is hit and the mark goes to (36, 48).
        if (tile >= courseData[32][0] && tile < courseData[32][0] + courseData[32][1]) {
            int index = b * animFrame3 + a;
            if (index > 0 && index < stateValues.length) {
                stateValues[index] = 0;
            }
            Ball3.slotX[0] = (short) ((short) (Ball3.slotX[0] / 12) * 12);
            Ball3.slotY[0] = (short) ((short) (Ball3.slotY[0] / 12) * 12);
            return;
        }
        if (tile >= courseData[33][0] && tile < courseData[33][0] + courseData[33][1]) {
            int index = b * animFrame3 + a;
            if (index > 0 && index < stateValues.length) {
                stateValues[index] = 0;
            }
            int right = b * animFrame3 + (a + 1);
            if (right > 0 && right < stateValues.length) {
                stateValues[right] = 0;
            }
            int below = (b + 1) * animFrame3 + a;
            if (below > 0 && below < stateValues.length) {
                stateValues[below] = 0;
            }
            int diagonal = (b + 1) * animFrame3 + (a + 1);
            if (diagonal > 0 && diagonal < stateValues.length) {
                stateValues[diagonal] = 0;
            }
            Ball3.slotX[0] = (short) (((short) (Ball3.slotX[0] / 12) + 1) * 12);
            Ball3.slotY[0] = (short) (((short) (Ball3.slotY[0] / 12) + 1) * 12);
            return;
        }
        if (tile >= courseData[34][0] && tile < courseData[34][0] + courseData[34][1]) {
            int index = b * animFrame3 + a;
            if (index > 0 && index < stateValues.length) {
                stateValues[index] = 0;
            }
            int left = b * animFrame3 + (a - 1);
            if (left > 0 && left < stateValues.length) {
                stateValues[left] = 0;
            }
            int below = (b + 1) * animFrame3 + a;
            if (below > 0 && below < stateValues.length) {
                stateValues[below] = 0;
            }
            int diagonal = (b + 1) * animFrame3 + (a - 1);
            if (diagonal > 0 && diagonal < stateValues.length) {
                stateValues[diagonal] = 0;
            }
            Ball3.slotX[0] = (short) ((short) (Ball3.slotX[0] / 12) * 12);
            Ball3.slotY[0] = (short) (((short) (Ball3.slotY[0] / 12) + 1) * 12);
            return;
        }
        if (tile >= courseData[35][0] && tile < courseData[35][0] + courseData[35][1]) {
            int index = b * animFrame3 + a;
            if (index > 0 && index < stateValues.length) {
                stateValues[index] = 0;
            }
            int right = b * animFrame3 + (a + 1);
            if (right > 0 && right < stateValues.length) {
                stateValues[right] = 0;
            }
            int above = (b - 1) * animFrame3 + a;
            if (above > 0 && above < stateValues.length) {
                stateValues[above] = 0;
            }
            int diagonal = (b - 1) * animFrame3 + (a + 1);
            if (diagonal > 0 && diagonal < stateValues.length) {
                stateValues[diagonal] = 0;
            }
            Ball3.slotX[0] = (short) (((short) (Ball3.slotX[0] / 12) + 1) * 12);
            Ball3.slotY[0] = (short) ((short) (Ball3.slotY[0] / 12) * 12);
            return;
        }
        if (tile >= courseData[36][0] && tile < courseData[36][0] + courseData[36][1]) {
            int index = b * animFrame3 + a;
            if (index > 0 && index < stateValues.length) {
                stateValues[index] = 0;
            }
            int left = b * animFrame3 + (a - 1);
            if (left > 0 && left < stateValues.length) {
                stateValues[left] = 0;
            }
            int above = (b - 1) * animFrame3 + a;
            if (above > 0 && above < stateValues.length) {
                stateValues[above] = 0;
            }
            int diagonal = (b - 1) * animFrame3 + (a - 1);
            if (diagonal > 0 && diagonal < stateValues.length) {
                stateValues[diagonal] = 0;
            }
            Ball3.slotX[0] = (short) ((short) (Ball3.slotX[0] / 12) * 12);
            Ball3.slotY[0] = (short) ((short) (Ball3.slotY[0] / 12) * 12);
            return;
        }
        if (tile >= courseData[37][0] && tile < courseData[37][0] + courseData[37][1]) {
            int index = b * animFrame3 + a;
            if (index > 0 && index < stateValues.length) {
                stateValues[index] = 0;
            }
            int below = (b + 1) * animFrame3 + a;
            if (below > 0 && below < stateValues.length) {
                stateValues[below] = 0;
            }
            Ball3.slotX[0] = (short) ((short) (Ball3.slotX[0] / 12) * 12);
            // The mark sits half a tile, 6 pixels, below the hit tile's top edge; kind 38 puts it
            // 6 above.
            Ball3.slotY[0] = (short) ((short) (Ball3.slotY[0] / 12) * 12 + 6);
            return;
        }
        if (tile >= courseData[38][0] && tile < courseData[38][0] + courseData[38][1]) {
            int above = (b - 1) * animFrame3 + a;
            if (above > 0 && above < stateValues.length) {
                stateValues[above] = 0;
            }
            int index = b * animFrame3 + a;
            if (index > 0 && index < stateValues.length) {
                stateValues[index] = 0;
            }
            Ball3.slotX[0] = (short) ((short) (Ball3.slotX[0] / 12) * 12);
            Ball3.slotY[0] = (short) ((short) (Ball3.slotY[0] / 12) * 12 - 6);
            return;
        }
    }

    // Distance from the ball to the target point
    public void updateDistance() {
        int t = (int) (targetX - Ball3.posX);
        int t1 = (int) (targetY - Ball3.posY);
        startTime = MapRenderer.fixedToInt(MapRenderer.fixedSqrt(MapRenderer.fixedMul(t, t) + MapRenderer.fixedMul(t1, t1))) * 12 / 12;
    }

    // Advances the ball by one tick: flight, bounces, wind, hazards and coming to rest
    public void updateBall() {
        if (Ball3.state == 1) {
            ballLost = false;
            updateDistance();
            // cameraPanY holds the tile type under the ball for this tick. Later steps reuse it
            // for result codes 8 and 9.
            cameraPanY = MapRenderer.getTileType(MapRenderer.fixedToInt(Ball3.posX), MapRenderer.fixedToInt(Ball3.posY));
            // After the first ground contact (fellOff), each tick moves the ball by 1/20 of its
            // velocity instead of 1/10.
            int steps = Ball3.fellOff ? 20 : 10;
            // Leaving the map ends the shot (state 5). On a tile type above 5 this also costs a
            // stroke and returns the ball to the last recorded position, clamped to non-negative
            // coordinates.
            if (checkBounds() == -1) {
                Ball3.state = 5;
                if (cameraPanY > 5) {
                    strokeCount++;
                    cameraPanY = 8;
                    Ball3.posX = Ball3.lastPosX;
                    Ball3.posY = Ball3.lastPosY;
                    Ball3.timeLeft = 0L;
                    if (Ball3.posY < 0L) {
                        Ball3.posY = 0L;
                    }
                    if (Ball3.posX < 0L) {
                        Ball3.posX = 0L;
                    }
                }
                return;
            }
            // Only tile types below 5 are remembered as return points, so every penalty replays
            // from such a tile.
            if (cameraPanY < 5) {
                Ball3.lastPosX = Ball3.posX;
                Ball3.lastPosY = Ball3.posY;
                Ball3.lastBand = (short) cameraPanY;
            }
            // outOfBounds is set at the end of this method when the height in timeLeft drops below
            // zero, so this block runs on every ground contact, not when the ball leaves the map.
            if (Ball3.outOfBounds) {
                long speed = Ball3.getSpeed();
                clubChoice = cameraPanY;
                // A distance of 0 means the ball reached the target and the hole ends. ballLost is
                // set only on the first stroke of a hole whose greenSpeeds entry is 3, 4 or 5.
                // finishShot treats it as ending the hole.
                if (startTime == 0L) {
                    Ball3.state = 5;
                    Ball3.flags = 0;
                    if (greenSpeeds[clubDistances[Tour.course][Tour.hole]] == 3 && strokeCount == 1
                            || greenSpeeds[clubDistances[Tour.course][Tour.hole]] == 4 && strokeCount == 1
                            || greenSpeeds[clubDistances[Tour.course][Tour.hole]] == 5 && strokeCount == 1) {
                        ballLost = true;
                    }
                    completeHole();
                    changeScreen(26);
                    MapRenderer.invalidateView();
                    return;
                }
                int flags = 0;
                // Tile types 4 and 5 store their landing mark in slots 2 and 1. The flag bit makes
                // the command queue only on the first contact of the shot.
                if (clubChoice == 4) {
                    if ((Ball3.flags & 4) == 0) {
                        setPendingCommand((short) 12, false);
                    }
                    Ball3.flags |= 4;
                    Ball3.slotX[2] = MapRenderer.fixedToInt(Ball3.posX);
                    Ball3.slotY[2] = MapRenderer.fixedToInt(Ball3.posY);
                } else if (clubChoice == 5) {
                    if ((Ball3.flags & 2) == 0) {
                        setPendingCommand((short) 13, false);
                    }
                    Ball3.flags |= 2;
                    Ball3.slotX[1] = MapRenderer.fixedToInt(Ball3.posX);
                    Ball3.slotY[1] = MapRenderer.fixedToInt(Ball3.posY);
                } else if (vibrateOn) {
                    int strength = MapRenderer.fixedToInt(speed) * 20;
                    int intensity = strength < 100 ? strength : 100;
                    midlet.display.vibrate(250);
                }
                // The ball stops once its speed is below 1.0 and no mark flag other than bit 8 is
                // set.
                if (Ball3.getSpeed() < MapRenderer.toFixed(1L) && (Ball3.flags == 0 || (Ball3.flags & 8) == 8)) {
                    Ball3.state = 5;
                    Ball3.flags = 0;
                    tickCount = 0;
                    // Types 8, 9 and 5 cost a stroke. 8 and 9 also put the ball back at the last
                    // recorded position.
                    if (clubChoice == 8 || clubChoice == 9 || clubChoice == 5) {
                        strokeCount++;
                        if (clubChoice == 8 || clubChoice == 9) {
                            Ball3.posX = Ball3.lastPosX;
                            Ball3.posY = Ball3.lastPosY;
                            Ball3.timeLeft = 0L;
                            if (Ball3.posY < 0L) {
                                Ball3.posY = 0L;
                            }
                            if (Ball3.posX < 0L) {
                                Ball3.posX = 0L;
                            }
                        }
                    }
                    if (clubChoice == 6 || clubChoice == 7) {
                        cameraPanY = MapRenderer.classifyTile((long) MapRenderer.fixedToInt(Ball3.posX), (long) MapRenderer.fixedToInt(Ball3.posY));
                    }
                    // Within 5 pixels of the target the result is forced to 9 and scored,
                    // overriding the tile type.
                    if (startTime < 5L) {
                        cameraPanY = 9;
                        MapRenderer.addScore(5);
                    }
                    // Case 2 falls through, so command 9 is queued twice for it.
                    switch (cameraPanY) {
                        case 0:
                        case 3:
                            break;
                        case 2:
                            setPendingCommand((short) 9, false);
                            // falls through
                        case 1:
                            setPendingCommand((short) 9, false);
                            break;
                        case 9:
                            if (startTime < 5L) {
                                setPendingCommand((short) 8, false);
                            }
                            break;
                        default:
                            setPendingCommand((short) 10, false);
                            break;
                    }
                    return;
                }
                // Spin and roll factors act as percentages: speed*factor*10000/1000000 equals
                // speed*factor/100. A factor of 60 keeps 60% of the speed. The check keeps
                // clubChoice inside spinFactors; 9 skips the spin step.
                if (clubChoice < 9) {
                    speed = speed * (activeDialog.spinFactors[clubChoice] * 10000) / 1000000L;
                }
                groundSpeed = getRollFactor() * 10000 * speed;
                Ball3.setSpeed(groundSpeed / 1000000L);
                Ball3.outOfBounds = false;
                Ball3.swingTicks = 0L;
            }
            liftSpeed = Ball3.getSpeed() * MapRenderer.cosFixed(getLoftAngle()) / 10000L;
            // The integer division runs before scaling, so the drop grows in whole steps. With
            // steps 10 and swingTicks 5 it is 10*5/10 = 5, giving 50000. With steps 20 it rises
            // only every other tick.
            gravityDrop = 10L * Ball3.swingTicks / steps * 10000L;
            velocityZ = (int) (liftSpeed - gravityDrop);
            groundSpeed = Ball3.getSpeed() * MapRenderer.sinFixed(getLoftAngle()) / 10000L;
            // Horizontal velocity is scaled to 94% each tick, and the trig results are taken in
            // 1/10000 units.
            velocityX = (int) (groundSpeed * Ball3.velX / 10000L * 9400L / 10000L);
            velocityY = (int) (groundSpeed * Ball3.velY / 10000L * 9400L / 10000L);
            if (velocityZ < 0) {
                groundSpeed = Ball3.flightTime * (Ball3.swingTicks * 10000L) / 10000L * 5L;
                velocityX = (int) (velocityX - groundSpeed);
            }
            // Wind: strength and one of nine directions (4 is calm)
            long windStrength = MapRenderer.toFixed((long) (Ball3.powerLevel * 12 * 12 / 12));
            long windDivisor = MapRenderer.toFixed(5L);
            long windX;
            long windY;
            switch (Ball3.spinType) {
                case 0:
                    windX = MapRenderer.fixedDiv(-windStrength, windDivisor);
                    windY = MapRenderer.fixedDiv(-windStrength, windDivisor);
                    break;
                case 1:
                    windX = MapRenderer.toFixed(0L);
                    windY = MapRenderer.fixedDiv(-windStrength, windDivisor);
                    break;
                case 2:
                    windX = MapRenderer.fixedDiv(windStrength, windDivisor);
                    windY = MapRenderer.fixedDiv(-windStrength, windDivisor);
                    break;
                case 3:
                    windX = MapRenderer.fixedDiv(-windStrength, windDivisor);
                    windY = MapRenderer.toFixed(0L);
                    break;
                case 4:
                    windX = MapRenderer.toFixed(0L);
                    windY = MapRenderer.toFixed(0L);
                    break;
                case 5:
                    windX = MapRenderer.fixedDiv(windStrength, windDivisor);
                    windY = MapRenderer.toFixed(0L);
                    break;
                case 6:
                    windX = MapRenderer.fixedDiv(-windStrength, windDivisor);
                    windY = MapRenderer.fixedDiv(windStrength, windDivisor);
                    break;
                case 7:
                    windX = MapRenderer.toFixed(0L);
                    windY = MapRenderer.fixedDiv(windStrength, windDivisor);
                    break;
                case 8:
                    windX = MapRenderer.fixedDiv(windStrength, windDivisor);
                    windY = MapRenderer.fixedDiv(windStrength, windDivisor);
                    break;
                default:
                    windX = MapRenderer.toFixed(0L);
                    windY = MapRenderer.toFixed(0L);
                    break;
            }
            // Wind applies only while speedBase is not positive and the ball has not touched the
            // ground.
            if (0L < Ball3.speedBase || Ball3.fellOff) {
                windX = MapRenderer.toFixed(0L);
                windY = MapRenderer.toFixed(0L);
            }
            velocityX = (int) (velocityX + windX);
            velocityY = (int) (velocityY + windY);
            Ball3.setVelocity(velocityX, velocityZ, velocityY);
            // Obstacle tiles deflect the ball by 45 degrees and halve its speed
            if (6 == cameraPanY) {
                // bumped limits a shot to one deflection. Only a ball below height 5 (type 6) or
                // 10 (type 7) hits the obstacle. The rotation angle's sign follows the sign of
                // velocityX, and the speed is halved.
                if (!Ball3.bumped && MapRenderer.toFixed(5L) > Ball3.timeLeft) {
                    Ball3.bumped = true;
                    clearNeighbourTiles();
                    int swingVal = MapRenderer.toFixed(0L) > velocityX ? 45 : -45;
                    long oldVelX = Ball3.velX;
                    Ball3.velX = MapRenderer.fixedMul(Ball3.velX, MapRenderer.sinFixed(swingVal))
                            - MapRenderer.fixedMul(Ball3.velY, MapRenderer.cosFixed(swingVal));
                    Ball3.velY = MapRenderer.fixedMul(oldVelX, MapRenderer.cosFixed(swingVal))
                            + MapRenderer.fixedMul(Ball3.velY, MapRenderer.sinFixed(swingVal));
                    Ball3.setSpeed(MapRenderer.fixedDiv(Ball3.getSpeed(), MapRenderer.toFixed(2L)));
                    setPendingCommand((short) 14, false);
                }
            } else if (7 == cameraPanY && !Ball3.bumped && MapRenderer.toFixed(10L) > Ball3.timeLeft) {
                Ball3.bumped = true;
                clearNeighbourTiles();
                int swingVal = MapRenderer.toFixed(0L) > velocityX ? 45 : -45;
                long oldVelX = Ball3.velX;
                Ball3.velX = MapRenderer.fixedMul(Ball3.velX, MapRenderer.sinFixed(swingVal))
                        - MapRenderer.fixedMul(Ball3.velY, MapRenderer.cosFixed(swingVal));
                Ball3.velY = MapRenderer.fixedMul(oldVelX, MapRenderer.cosFixed(swingVal))
                        + MapRenderer.fixedMul(Ball3.velY, MapRenderer.sinFixed(swingVal));
                Ball3.setSpeed(MapRenderer.fixedDiv(Ball3.getSpeed(), MapRenderer.toFixed(2L)));
                setPendingCommand((short) 14, false);
            }
            // Position advances by velocity divided by steps only while the height is not
            // negative. A negative height clamps it to 0 and flags the contact, which the next
            // tick handles in the block above.
            if (Ball3.timeLeft >= 0L) {
                Ball3.posX += MapRenderer.fixedDiv(velocityX, MapRenderer.toFixed((long) steps));
                Ball3.timeLeft += MapRenderer.fixedDiv(velocityZ, MapRenderer.toFixed((long) steps));
                Ball3.posY += MapRenderer.fixedDiv(velocityY, MapRenderer.toFixed((long) steps));
            } else {
                Ball3.outOfBounds = true;
                Ball3.fellOff = true;
                Ball3.timeLeft = 0L;
            }
        }
        // This counts every call, even when the ball is not in flight. resetShot and each ground
        // contact reset it to 0. It drives gravityDrop and the descent drift.
        Ball3.swingTicks += 1L;
    }

    // Maps the ball's height to a level from 0 (ground) to 12
    public static int getSpeedLevel() {
        // Heights fall into two-unit bands: a timeLeft of 15.0 lies in (14, 16] and gives 9. At or
        // below the raw value 5000 the result is 0.
        int ret = 12;
        if (MapRenderer.toFixed(20L) < Ball3.timeLeft) {
            ret = 12;
        } else if (MapRenderer.toFixed(20L) >= Ball3.timeLeft && MapRenderer.toFixed(18L) < Ball3.timeLeft) {
            ret = 11;
        } else if (MapRenderer.toFixed(18L) >= Ball3.timeLeft && MapRenderer.toFixed(16L) < Ball3.timeLeft) {
            ret = 10;
        } else if (MapRenderer.toFixed(16L) >= Ball3.timeLeft && MapRenderer.toFixed(14L) < Ball3.timeLeft) {
            ret = 9;
        } else if (MapRenderer.toFixed(14L) >= Ball3.timeLeft && MapRenderer.toFixed(12L) < Ball3.timeLeft) {
            ret = 8;
        } else if (MapRenderer.toFixed(12L) >= Ball3.timeLeft && MapRenderer.toFixed(10L) < Ball3.timeLeft) {
            ret = 7;
        } else if (MapRenderer.toFixed(10L) >= Ball3.timeLeft && MapRenderer.toFixed(8L) < Ball3.timeLeft) {
            ret = 6;
        } else if (MapRenderer.toFixed(8L) >= Ball3.timeLeft && MapRenderer.toFixed(6L) < Ball3.timeLeft) {
            ret = 5;
        } else if (MapRenderer.toFixed(6L) >= Ball3.timeLeft && MapRenderer.toFixed(4L) < Ball3.timeLeft) {
            ret = 4;
        } else if (MapRenderer.toFixed(4L) >= Ball3.timeLeft && MapRenderer.toFixed(2L) < Ball3.timeLeft) {
            ret = 3;
        } else if (MapRenderer.toFixed(2L) >= Ball3.timeLeft && MapRenderer.toFixed(1L) < Ball3.timeLeft) {
            ret = 2;
        } else if (MapRenderer.toFixed(1L) >= Ball3.timeLeft && 5000L < Ball3.timeLeft) {
            ret = 1;
        } else if (5000L >= Ball3.timeLeft) {
            ret = 0;
        }
        return ret;
    }

    // Called once the ball rests: records the longest shot and moves on to the next screen
    public void finishShot() {
        // While a hint is shown during aiming, this only redraws and the shot is not finalised.
        if (hint != 0 && aiming) {
            MapRenderer.invalidateView();
            return;
        }
        Ball3.posX = Ball3.lastPosX;
        Ball3.posY = Ball3.lastPosY;
        // The ball has just been put back at its last recorded spot, so the longest shot counts
        // only up to a tile type below 5. It is stored narrowed to short.
        long score = MapRenderer.fixedToInt(distance(Ball3.startX, Ball3.startY, Ball3.posX, Ball3.posY)) * 12 / 12;
        bestStreak = (short) (int) (bestStreak < score ? score : bestStreak);
        clubChoice = Ball3.lastBand;
        if (ballLost) {
            completeHole();
            changeScreen(26);
            tickCount = 0;
        } else if (strokeCount - greenSpeeds[clubDistances[Tour.course][Tour.hole]] >= 3) {
            completeHole();
            changeScreen(26);
            tickCount = 0;
        } else if (clubChoice == 1) {
            setPendingCommand((short) 3, false);
            Menu.selection = -1;
            Menu.visible = false;
            changeScreen(25);
            setupRetry(false);
            // At four or more over, the menu is not reopened.
            if (strokeCount - greenSpeeds[clubDistances[Tour.course][Tour.hole]] >= 4) {
                cameraLocked = true;
                MapRenderer.invalidateView();
                return;
            }
            Menu.visible = true;
            openMenu();
            Menu.page = 6;
            cameraLocked = true;
        } else {
            setupNextShot(false);
            changeScreen(23);
        }
    }

    // Moves the camera along the preview path, one waypoint at a time
    public void advanceCamera() {
        // ballIndex starts at -1 to force loading the first waypoint. Each load reads the entry
        // after ballIndex, so the path needs a following entry or the -1 end marker.
        if (Ball3.ballIndex >= ballXs.length) {
            needsRedraw = false;
            MapRenderer.collectGarbage();
            initHole(false);
            changeScreen(22);
        } else {
            long temp3 = pathTargetX - Ball3.nextX;
            long temp2 = pathTargetY - Ball3.nextY;
            if (MapRenderer.fixedSqrt(MapRenderer.fixedMul(temp3, temp3) + MapRenderer.fixedMul(temp2, temp2)) <= MapRenderer.toFixed(10L)
                    || Ball3.ballIndex == -1) {
                Ball3.ballIndex++;
                Ball3.nextX = MapRenderer.toFixed((long) ballXs[Ball3.ballIndex + 1]);
                Ball3.nextY = MapRenderer.toFixed((long) ballYs[Ball3.ballIndex + 1]);
                pathTargetX = MapRenderer.toFixed((long) ballXs[Ball3.ballIndex]);
                pathTargetY = MapRenderer.toFixed((long) ballYs[Ball3.ballIndex]);
                // The camera centres on the path point and is then clamped. On a 240x320 screen,
                // scrollX is the point's x minus 120.
                scrollX = pathTargetX - MapRenderer.toFixed((long) (screenWidth >> 1));
                scrollY = pathTargetY - MapRenderer.toFixed((long) (screenHeight >> 1));
                MapRenderer.clampCamera();
                MapRenderer.updateDirection();
            }
            // A waypoint of -1 ends the path
            if (MapRenderer.fixedToInt(Ball3.nextX) == -1 || MapRenderer.fixedToInt(Ball3.nextY) == -1) {
                MapRenderer.collectGarbage();
                needsRedraw = false;
                MapRenderer.collectGarbage();
                initHole(false);
                changeScreen(22);
                return;
            }
            pathTargetX += Ball3.stepX;
            pathTargetY += Ball3.stepY;
            long tempX = scrollX;
            long tempY = scrollY;
            scrollX = pathTargetX - MapRenderer.toFixed((long) (screenWidth >> 1));
            scrollY = pathTargetY - MapRenderer.toFixed((long) (screenHeight >> 1));
            MapRenderer.clampCamera();
        }
    }

    public int getLieModifier() {
        short t = 0;
        // The bonus applies only while completedLevels[2] is below 6, and the sum is floored at 0.
        // A table value of -10 with bonus 4 returns 0.
        if (6 > completedLevels[2]) {
            t = bonusTable2[2][completedLevels[2]];
        }
        int spare = 0;
        short tt = activeDialog.lieModifiers[activeDialog.courseMap[difficulty][counters[2]]][Ball3.courseIndex];
        if (0 > tt + t) {
            return 0;
        }
        return tt + t;
    }

    public int getLoftAngle() {
        return activeDialog.loftTable[activeDialog.courseMap[difficulty][counters[2]]][Ball3.courseIndex];
    }

    /**
     * The same courseMap row selects all these tables. This one is indexed by lieIndex, the others
     * by courseIndex.
     */
    public int getClubPower() {
        return activeDialog.clubTable[activeDialog.courseMap[difficulty][counters[2]]][Ball3.lieIndex];
    }

    public int getRollFactor() {
        return activeDialog.rollTable[activeDialog.courseMap[difficulty][counters[2]]][Ball3.courseIndex];
    }
}

// a kart on the loaded track: index 0 is the player's, 1..3 the computer's
public final class Kart {
    // top speed in pixels a tick, by speed level 1 (fastest) .. 4
    public static int[] speedTable = new int[] {0, 14, 13, 12, 11};
    public static int[][] obstacleBounds = new int[4][4];
    // sine of the 16 headings (0 north, 4 east, 8 south, 12 west) in hundredths
    private static final int[] SIN = new int[] {0, 38, 71, 92, 100, 92, 71, 38, 0, -38, -71, -92, -100, -92, -71, -38};

    public int x;
    public int y;
    public int camX;
    public int camY;
    public int lapsDone;
    public int[] lapCounts = new int[3];
    public int[] targetTimes = new int[3];
    public int taskKind;
    public int targetEggs;
    public int eggCount;
    public boolean inRace;
    public int coal;
    public int maxCoal;
    public int speedClass;
    public int speedLevel;
    public int speedScale;
    public int currentSpeed;
    public int characterId;
    public int shadowSpriteId;
    public int itemSprite;
    public int place;
    public int points;
    public boolean skipCheckpoint;
    public boolean wrongDirection;
    public boolean showLapSplit;
    public boolean computerControlled;
    public boolean collisionEnabled;
    public boolean canSteer;
    public int effectTimer;
    public boolean jumping;
    public boolean bouncing;
    public boolean slipping;
    public int pendingItem;
    public int pendingEffect;
    public int state;
    public int messageType;
    public String[] messageLines;

    private final int index;
    private int track;
    /**
     * Position in hundredths of a pixel; x and y are these divided by 100, which lets movement
     * smaller than a pixel build up over ticks.
     */
    private int fx;
    private int fy;
    /**
     * One of 16 directions, 0..15, clockwise from north.
     */
    private int heading;
    private int speed;
    private int accelTimer;
    private int drainTimer;
    private int bounceTimer;
    private int splitTimer;
    private int wrongTimer;
    private int lastDistSq;
    /**
     * Gates passed on the current lap, from 0 to 20; lookups use nextGate % 20.
     */
    private int nextGate;
    /**
     * gateX[g] and gateY[g] hold the two end points of gate g.
     */
    private int[][] gateX;
    private int[][] gateY;

    public Kart(int index) {
        this.index = index;
        reset(index);
    }

    // a fresh race: laps, times and effects cleared; points stay
    public void reset(int index) {
        // Position, coal, speed settings, drainTimer and accelTimer are left as they are;
        // computerControlled follows the index argument.
        lapsDone = 0;
        for (int i = 0; i < 3; i++) {
            lapCounts[i] = 0;
        }
        eggCount = 0;
        inRace = true;
        skipCheckpoint = false;
        wrongDirection = false;
        showLapSplit = false;
        computerControlled = index != 0;
        collisionEnabled = true;
        canSteer = true;
        effectTimer = 0;
        jumping = false;
        bouncing = false;
        slipping = false;
        pendingItem = 0;
        pendingEffect = 0;
        state = 0;
        speed = 0;
        currentSpeed = 0;
        splitTimer = 0;
        bounceTimer = 0;
        wrongTimer = 0;
        nextGate = 0;
    }

    // on the start grid of the loaded map (across gate 0, facing gate 1), with the track's course, objects and task
    public void setKart(int track) {
        // track must be set before follow() and the terrain probes use it, and reset comes before
        // the gates are loaded.
        this.track = track;
        reset(index);
        gateX = RaceScreen.getTrackMap(true, index);
        gateY = RaceScreen.getTrackMap(false, index);
        GameAssets.buildHitBoxes(track, 1, 0, 0);
        // The start slot sits index/3 of the way across gate 0. With ends at 100 and 160, kart 2
        // starts at 100 + 60 * 2 / 3 = 140.
        x = gateX[0][0] + (gateX[0][1] - gateX[0][0]) * index / 3;
        y = gateY[0][0] + (gateY[0][1] - gateY[0][0]) * index / 3;
        fx = x * 100;
        fy = y * 100;
        heading = headingTo(middle(gateX[1]) - middle(gateX[0]), middle(gateY[1]) - middle(gateY[0]));
        // Starting distance for the wrong-way check in course().
        lastDistSq = getDistSq();
        follow();
        targetTimes[1] = 0;
        targetTimes[2] = 0;
        targetEggs = 0;
        // Task by track % 4, with limits in ticks. Case 1 sets a limit for each lap, cases 2 and 3
        // set an egg target, and the rest (tracks 0, 4, 8, 12, 16) use taskKind 2, which a hazard
        // hit ends.
        switch (track % 4) {
        case 1:
            taskKind = 0;
            targetTimes[0] = 500;
            targetTimes[1] = 450;
            targetTimes[2] = 450;
            break;
        case 2:
            taskKind = 1;
            targetEggs = 20;
            targetTimes[0] = 650;
            break;
        case 3:
            taskKind = 1;
            targetEggs = 30;
            targetTimes[0] = 800;
            break;
        default:
            taskKind = 2;
            targetTimes[0] = track == 16 ? 650 : 500;
            break;
        }
    }

    // one race tick
    public void update(int[][] bounds, boolean collisionEnabled) {
        if (state == 4) {
            // the tutorial's controls message: the kart waits for a key
            if (RaceScreen.upPressed || RaceScreen.actionPressed) {
                state = 0;
            }
            return;
        }
        if (lapsDone < 3) {
            // Counts ticks into the current lap; after three laps nothing more is counted.
            lapCounts[lapsDone]++;
        }
        drive(bounds, collisionEnabled, true);
        if (RaceScreen.gameMode == 2 && index == 0) {
            // In task mode, for the player only. With taskKind 0 each lap is checked against its
            // own limit; for example 451 ticks on lap 2 is over its 450. Other tasks check only
            // lapCounts[0] against targetTimes[0], and only during the first lap.
            int lap = taskKind == 0 ? lapsDone : 0;
            if (lapsDone < (taskKind == 0 ? 3 : 1) && lapCounts[lap] > targetTimes[lap]) {
                inRace = false;
            }
        }
    }

    // one tick after the finish: drives on by the course, no timing
    public void step() {
        drive(null, false, false);
    }

    private void drive(int[][] bounds, boolean collide, boolean timing) {
        // The timers count down before steering, so a timer set to n lasts n ticks.
        if (effectTimer > 0) {
            effectTimer--;
        }
        if (bounceTimer > 0) {
            bounceTimer--;
        }
        // The pending item is cleared when its countdown hits 0, so the coal pickup's item 32
        // shows for 5 ticks.
        if (pendingEffect > 0 && --pendingEffect == 0) {
            pendingItem = 0;
        }
        if (splitTimer > 0) {
            splitTimer--;
        }

        if (computerControlled) {
            autopilot();
        } else {
            steer();
        }
        // The player burns one unit of coal for every 15 ticks spent moving, forward or in
        // reverse.
        if (index == 0 && speed != 0 && ++drainTimer >= 15) {
            drainTimer = 0;
            if (coal > 0) {
                coal--;
            }
        }
        move(bounds, collide);
        if (timing) {
            course();
        }
        // These flags are worked out after moving, so they describe this tick.
        jumping = effectTimer > 0;
        bouncing = bounceTimer > 0;
        showLapSplit = splitTimer > 0;
        // For example, speed 14 or -14 gives 126.
        currentSpeed = (speed < 0 ? -speed : speed) * 9;
        follow();
    }

    // the keys: up accelerates, down brakes, left and right turn
    private void steer() {
        if (RaceScreen.leftPressed) {
            // Adding 15 modulo 16 turns one step anticlockwise without going below 0.
            heading = (heading + 15) % 16;
        }
        if (RaceScreen.rightPressed) {
            heading = (heading + 1) % 16;
        }
        if (RaceScreen.upPressed) {
            // accelTimer must go above speedClass, so with speedClass 2 the speed rises by 1 every
            // 3 ticks that up is held.
            if (++accelTimer > speedClass) {
                accelTimer = 0;
                speed++;
            }
        } else if (RaceScreen.downPressed) {
            // Braking takes 2 off each tick and stops at -3 in reverse.
            speed = speed - 2 < -3 ? -3 : speed - 2;
        } else if (speed > 0) {
            speed--;
        } else if (speed < 0) {
            speed++;
        }
        // With no coal, forward speed is capped at 2; the cap does not limit reverse.
        int top = coal > 0 ? speedScale : 2;
        if (speed > top) {
            speed = top;
        }
    }

    // heads for its lane of the next gate
    private void autopilot() {
        int gate = nextGate % 20;
        // Each kart aims at its own lane, (index + 1)/5 of the way across the gate, so karts 0..3
        // spread from 1/5 to 4/5.
        int tx = gateX[gate][0] + (gateX[gate][1] - gateX[gate][0]) * (index + 1) / 5;
        int ty = gateY[gate][0] + (gateY[gate][1] - gateY[gate][0]) * (index + 1) / 5;
        int want = headingTo(tx - x, ty - y);
        // A turn of 1..8 steps goes clockwise and 9..15 anticlockwise. The kart turns one step a
        // tick, and while turning its top speed drops by a third.
        int turn = (want - heading + 16) % 16;
        // Computer karts use 3/4 of the table, so level 1 gives 14 * 3 / 4 = 10. Above the top,
        // speed drops straight to it.
        int top = index == 0 ? speedScale : speedTable[speedLevel] * 3 / 4;
        if (turn != 0) {
            heading = (heading + (turn <= 8 ? 1 : 15)) % 16;
            top = top * 2 / 3;
        }
        speed = speed < top ? speed + 1 : top;
    }

    private void move(int[][] bounds, boolean collide) {
        int oldX = x;
        int oldY = y;
        // x moves by speed times the sine and y by minus the cosine, since north is -y. Heading 4
        // at speed 10 adds 1000 to fx, which is 10 pixels east.
        fx += speed * SIN[heading];
        fy -= speed * SIN[(heading + 4) % 16];
        x = fx / 100;
        y = fy / 100;
        int ahead = speed < 0 ? -10 : 10;
        // The terrain is probed 10 pixels ahead, or 10 behind when reversing.
        int frontX = x + ahead * SIN[heading] / 100;
        int frontY = y - ahead * SIN[(heading + 4) % 16] / 100;
        // Cleared so that course() sees only what this tick's probe stores.
        GameAssets.scratchResult[index] = 0;
        int wall = GameAssets.probeTerrain(track, frontX, frontY, x - oldX, y - oldY, index);
        // Each axis is blocked on its own (1 x, 2 y, 3 both), so a kart hitting a wall at an angle
        // slides along it.
        if (wall == 1 || wall == 3) {
            x = oldX;
        }
        if (wall == 2 || wall == 3) {
            y = oldY;
        }
        if (wall != 0) {
            speed /= 2;
            bounceTimer = 3;
        }
        if (collide && bounds != null) {
            for (int i = 0; i < bounds.length; i++) {
                int[] b = bounds[i];
                // A kart is blocked only when it moves into an overlap it was not already in, so
                // karts that already overlap can pull apart. Karts that are jumping or slipping
                // are not blocked against.
                if (i != index && b != null && overlaps(b, x, y) && !overlaps(b, oldX, oldY)
                        && !RaceScreen.isKartJumping(i) && !RaceScreen.isKartSlipping(i)) {
                    x = oldX;
                    y = oldY;
                    speed /= 2;
                }
            }
        }
        // The fraction below a pixel is kept when x or y was put back: x reverted to 50 with fx
        // 5137 gives 5037.
        fx = x * 100 + fx % 100;
        fy = y * 100 + fy % 100;

        canSteer = true;
        // Code 40 adds an egg, and 43 refills the player's coal. Codes 44..46 stop the kart for 10
        // ticks unless an effect is already running, and in the hazard task any hit ends the run.
        switch (GameAssets.checkHitCollision(x, y, characterId, heading, index, index)) {
        case 40:
            eggCount++;
            break;
        case 43:
            if (index == 0) {
                coal = maxCoal;
                pendingItem = 32;
                pendingEffect = 5;
            }
            break;
        case 44:
        case 45:
        case 46:
            if (RaceScreen.gameMode == 2 && taskKind == 2) {
                inRace = false;
            }
            if (effectTimer == 0) {
                effectTimer = 10;
                speed = 0;
            }
            break;
        }
    }

    // gates in order, then the finish line (terrain 99) counts a lap
    private void course() {
        for (int g = 0; g < 20; g++) {
            // Each gate's box is widened by 16 pixels. Passing gate nextGate moves on to the next;
            // reaching a later gate only sets skipCheckpoint, and earlier gates are ignored.
            if (x >= min(gateX[g]) - 16 && x <= max(gateX[g]) + 16 && y >= min(gateY[g]) - 16 && y <= max(gateY[g]) + 16) {
                if (g == nextGate) {
                    nextGate++;
                    skipCheckpoint = false;
                    lastDistSq = getDistSq();
                    wrongTimer = 0;
                } else if (g > nextGate) {
                    skipCheckpoint = true;
                }
            }
        }
        // A lap counts only when all 20 gates have been passed and this tick's probe reported
        // terrain 99. nextGate still resets once three laps are done.
        if (GameAssets.scratchResult[index] == 99 && nextGate == 20) {
            if (lapsDone < 3) {
                lapsDone++;
                splitTimer = 30;
            }
            nextGate = 0;
        }
        int d = getDistSq();
        // The counter rises while the kart moves but gets further from its next gate and resets
        // when it gets closer. It only shows for the player, after more than 15 ticks.
        if (speed != 0 && d > lastDistSq) {
            wrongTimer++;
        } else if (d < lastDistSq) {
            wrongTimer = 0;
        }
        lastDistSq = d;
        wrongDirection = !computerControlled && wrongTimer > 15;
    }

    private void follow() {
        // With 24-pixel tiles the camera is kept between 72 and the map size minus a margin, and
        // it centres the kart on the 240x320 screen. For example, x 300 gives camX 180.
        int maxX = GameAssets.mapCols[track] * 24 - 360;
        int maxY = GameAssets.mapRows[track] * 24 - 408;
        camX = x - 120 < 72 ? 72 : (x - 120 > maxX ? maxX : x - 120);
        camY = y - 160 < 72 ? 72 : (y - 160 > maxY ? maxY : y - 160);
    }

    public void draw(Graphics g, int camX, int camY) {
        GameAssets.drawSprite(g, shadowSpriteId, 0, x - camX, y - camY, 0);
        GameAssets.drawSprite(g, characterId, heading, x - camX, y - camY, 0);
        GameAssets.drawSprite(g, itemSprite, 0, x - camX, y - camY, 0);
    }

    public int[] getBounds() {
        // A 20x20 box around the kart's centre, the same size overlaps() tests.
        return new int[] {x - 10, y - 10, x + 10, y + 10};
    }

    public int getProgressOffset() {
        // Gates passed on the current lap, from 0 to 20.
        return nextGate;
    }

    public int getDistSq() {
        int gate = nextGate % 20;
        int dx = middle(gateX[gate]) - x;
        int dy = middle(gateY[gate]) - y;
        return dx * dx + dy * dy;
    }

    private static int headingTo(int dx, int dy) {
        // Picks the heading whose direction (sin, -cos) gives the largest dot product with (dx,
        // dy). On a tie the lower heading wins, and (0, 0) gives 0. For example, dx 0, dy -5
        // scores 500 for heading 0, north.
        int best = 0;
        for (int h = 1; h < 16; h++) {
            if (SIN[h] * dx - SIN[(h + 4) % 16] * dy > SIN[best] * dx - SIN[(best + 4) % 16] * dy) {
                best = h;
            }
        }
        return best;
    }

    private static boolean overlaps(int[] b, int x, int y) {
        // The tests are strict, so boxes that only touch at their edges do not overlap.
        return x - 10 < b[2] && b[0] < x + 10 && y - 10 < b[3] && b[1] < y + 10;
    }

    private static int middle(int[] ends) {
        return (ends[0] + ends[1]) / 2;
    }

    private static int min(int[] ends) {
        return ends[0] < ends[1] ? ends[0] : ends[1];
    }

    private static int max(int[] ends) {
        return ends[0] > ends[1] ? ends[0] : ends[1];
    }
}

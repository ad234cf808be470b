/*
 * Runs the racing screen as a state machine. tick() advances the field state through kart choice,
 * track and task choice, loading, countdown, racing, finish, retry, results, track clear and
 * credits, and paint(g) draws whichever state is current. handleKey and cancelPending only set or
 * clear static key flags; each update method reads the flags it needs and clears them before
 * returning, so one press acts on a single tick. The static karts array and the static progress
 * arrays (trackCleared, bestTimes, taskDone, unlockedKarts) are shared by the instance methods and
 * the static helpers. gameMode picks a four-kart points series (0), a four-kart timed race (1) or
 * a one-kart task run (2), and trackId 0 is the tutorial.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Only the per-screen counters and text live in instance fields. The karts, key flags, backdrop
 * offsets and progress tables are static, which lets static helpers such as drawKartMarker,
 * setTrackSlots and isKartJumping use them without an instance.
 */
public final class RaceScreen implements GameScreen {
    private GameDisplay host;
    private Assets resources;
    private BitmapFont largeFont;
    private BitmapFont scoreFont;
    private BitmapFont timeFont;
    private BitmapFont smallFont;
    private BitmapFont mediumFont;
    /**
     * Counts tutorial ticks. On tick 10 the control help message is shown; the count is reset when
     * the tutorial lap ends.
     */
    public int tutorialFrames;
    /**
     * Ticks since the countdown began. updateCountdown ends the countdown once this passes 20.
     */
    public int countdownFrames;
    /**
     * Sprite for the start banner: 218 during most of the countdown, 217 for the last few ticks;
     * renderStart blinks only 218.
     */
    public int bannerSprite;
    public boolean blinkOn;
    /**
     * Drives blinkOn in a cycle of six shown ticks and two hidden ticks.
     */
    public int blinkCounter;
    /**
     * One icon sprite per kart slot, chosen from the kart's place by setPlaceIcon (place 0..3 maps
     * to sprites 210..213).
     */
    private int[] placeIcons = new int[4];
    /**
     * Row index 0..3 on the track list. It is kept in step with trackId by up/down, so trackId = 1
     * + 4 * introIndex; it also picks trackNames, trackIntros and the row preview.
     */
    private int introIndex;
    /**
     * Ticks spent in the finish state; after 40 the screen moves to results.
     */
    private int endFrames;
    /**
     * Ticks spent in the wait state (9); after 20 the state jumps to nextState.
     */
    public int resultFrames;
    /**
     * The backdrop origin starts at -10,-10 and drifts one pixel per drawBackground call.
     */
    public static int bgOffsetX = -10;
    public static int bgOffsetY = -10;
    /**
     * Number of drift steps since the last reset of the backdrop offsets; it wraps at 20.
     */
    public static int bgTileCounter;
    /**
     * Slide of the selected row on the track list, grown by 3 per paint up to 15; reset when the
     * row changes.
     */
    private int menuSlide;
    /**
     * Slide-in of the player's row on the scoreboard, grown by 3 per paint up to 18.
     */
    private int loadSlide;
    public static int gameMode;
    /**
     * Current screen state 0..12, dispatched by both tick and paint.
     */
    public int state;
    /**
     * Key flags set by handleKey and cleared by cancelPending or by the update method that
     * consumes them.
     */
    public static boolean selectPressed;
    public static boolean backPressed;
    public static boolean upPressed;
    public static boolean leftPressed;
    public static boolean actionPressed;
    public static boolean rightPressed;
    public static boolean downPressed;
    /**
     * Chosen kart, 0..7. It indexes coalTable, speedTable, widthTable, levelTable,
     * kartDescriptions and unlockedKarts.
     */
    private int kartIndex;
    private int kartCount = 8;
    /**
     * Coal per kart. The kart starts with coalTable * 10 as both maxCoal and coal (6 gives 60),
     * and the select screen shows half the value as bars.
     */
    private int[] coalTable = new int[] {4, 6, 6, 8, 8, 10, 6, 8};
    /**
     * Copied into Kart.speedClass; the select screen draws 5 minus this value as bars.
     */
    private int[] speedTable = new int[] {2, 3, 4, 3, 2, 2, 1, 0};
    /**
     * Only drawn, as half the value in bars, on the kart select screen.
     */
    private int[] widthTable = new int[] {4, 5, 5, 7, 7, 9, 4, 7};
    /**
     * Copied into Kart.speedLevel, which indexes Kart.speedTable to get speedScale; drawn as 5
     * minus the value.
     */
    private int[] levelTable = new int[] {3, 4, 4, 4, 3, 3, 2, 1};
    /**
     * 0 is the tutorial; 1..16 are the tracks in four groups of four (1-4, 5-8, 9-12, 13-16). On
     * the track list it always holds the first track of the highlighted row: 1, 5, 9 or 13.
     */
    private static int trackId;
    /**
     * Track picked in the 2x2 grid: the row's first track plus the grid column plus twice the grid
     * row, so row start 5 gives 5, 6, 7 and 8.
     */
    private int selectedTrack;
    /**
     * Size of the per-track progress arrays. Moving down the list stops at trackCount - 4 = 13,
     * the first track of the last row.
     */
    private int trackCount = 17;
    /**
     * Ticks since the kart choice last changed. renderKartSelect draws at most this many filled
     * bars per row, so the bars fill in one per tick.
     */
    public int frameTick;
    /**
     * Y of the row highlight on the track list: 62 for the first row, plus 31 per row below.
     */
    private int listY;
    /**
     * Top-left of the grid highlight. X is 127 or 177 and y is 89 or 139, giving a step of 50 in
     * each direction.
     */
    private int highlightX;
    private int highlightY;
    /**
     * Slot 0 is always the player. Slots 1..3 exist only in gameMode 0 and 1, as computer
     * opponents.
     */
    public static Kart[] karts = new Kart[4];
    /**
     * Bounds of each kart as read on the current race tick. At the start of the next tick they are
     * copied into Kart.obstacleBounds, so that table always holds the previous tick's bounds.
     */
    int[][] positionTable = new int[4][4];
    /**
     * Choice on the retry dialog, toggled by left and right.
     */
    public boolean yesSelected;
    /**
     * panelX and panelY are the horizontal centres of the upper and lower halves of a sliding
     * banner. They start at 0 and 240 and move 30 per tick until both are 120; the != 120 tests
     * stop there only because both start values differ from 120 by a multiple of 30.
     */
    public int panelX = 0;
    public int panelY = 240;
    /**
     * Set on the results screen when the series points meet the track's target. It selects the
     * success banner and decides whether the next track follows.
     */
    public boolean trackUnlocked = false;
    /**
     * State entered after the loading state (11) or the wait state (9) finishes.
     */
    public byte nextState;
    /**
     * Loop counter for setTrackRange's walk over the sprite block.
     */
    public int loopIndex = 0;
    /**
     * First and last sprite ids, inclusive, of the current track group's block, set by
     * setTrackRange.
     */
    public int trackStart;
    public int trackEnd;
    /**
     * Progress indexed by kart or track number. A track can be chosen only while its trackCleared
     * entry is true. A bestTimes entry of 0 means no time is stored. taskDone marks tasks passed
     * in gameMode 2.
     */
    public static boolean[] unlockedKarts = new boolean[8];
    public static boolean[] trackCleared = new boolean[17];
    public static int[] bestTimes = new int[17];
    public static boolean[] taskDone = new boolean[17];
    /**
     * Whether the last task run met its targets; it picks the success banner and text in the wait
     * and scoreboard states.
     */
    public boolean taskAccomplished;
    public String[] scoreLines;
    public String[] resultLines;
    public String[] taskLines;
    public String[] tipLines;
    public String[] kartInfoLines;
    /**
     * Name of a kart unlocked during the last check. It is cleared on every race tick and, when
     * several karts unlock at once, the last check in unlockKarts wins.
     */
    public String unlockMessage = new String();
    /**
     * Rebuilt on every results tick. Entry 0 becomes "Tracks are" only when a new track is
     * actually unlocked.
     */
    public String[] statusLines = new String[] {
        "No new track is",
        ""
    };
    /**
     * Credits text, wrapped when the final track is cleared, and the y of its first line, which
     * starts at 160 and scrolls up.
     */
    public String[] endingLines;
    public int endingY;
    /**
     * Indexed by introIndex, one name per row of the track list.
     */
    public static final String[] trackNames = new String[] {
        "FOREST",
        "COAST",
        "DESERT",
        "VOLCANO"
    };
    /**
     * Picked by position within a group through (selectedTrack - 1) % 4: track 6 gives index 1,
     * the second task. Index 4 is used only for track 16.
     */
    public static final String[] taskDescriptions = new String[] {
        "Task 1: Finish\nLap 1 in 50 seconds\nLap 2 in 45 seconds\nLap 3 in 45 seconds",
        "Task 2:\nGet 20 eggs and\nfinish the lap in 65\nseconds",
        "Task 3:\nGet 30 eggs and\nfinish the lap in 80\nseconds",
        "Task 4:\nFinish the lap in 50\nseconds\nNo crash into any trap!",
        "Task 4:\nFinish the lap in 65\nseconds\nNo crash into any trap!"
    };
    /**
     * Indexed by introIndex and wrapped to 120 pixels for the track list.
     */
    public static final String[] trackIntros = new String[] {
        "Start in the forest!\n",
        "Start along the coast!\n",
        "Start in the desert!\n",
        "Start close to the island of volcanoes where magmas and bones can be found"
    };
    /**
     * Indexed by kartIndex and wrapped to 160 pixels for the kart select screen.
     */
    public static final String[] kartDescriptions = new String[] {
        "Shield-\nIt is made of stone\nwith a mezzo speed\nand low coal level",
        "Axe-\nIt is made of stone\nwith slow speed\nand mezzo coal level",
        "Armour-\nIt is made of wood\nwith the slowest speed\nand mezzo coal level",
        "Bow-\nIt is made of wood\nwith slow speed\nand high coal level",
        "Spear-\nIt is made of stone\nwith mezzo speed\nand high coal level",
        "Scraper-\nIt is made of stone\nwith a mezzo speed\nand the highest coal level",
        "Awl-\nIt is made of volcanic rock\nwith high speed\nand a mezzo coal level",
        "Flint-\nIt is made of volcanic rock\nwith the highest speed\nand high coal level"
    };
    /**
     * Row labels on the track list, one per group of four tracks.
     */
    public static final String[] rockNames = new String[] {
        "Diorite",
        "Scoria",
        "Breccia",
        "Agate"
    };
    /**
     * Indexed by lap 0..2, which is why drawLapTime only takes laps 0 to 2.
     */
    public static final String[] lapLabels = new String[] {
        "LAP1",
        "LAP2",
        "LAP3"
    };
    /**
     * Series points by place: first (0) earns 10 and last (3) earns 4.
     */
    public static final int[] pointsPerPlace = new int[] {
        10,
        8,
        6,
        4
    };
    
    /**
     * Only keeps the host and the assets; fonts and race data are built later, in start.
     */
    public RaceScreen(GameDisplay host, Assets resources) {
        this.host = host;
        this.resources = resources;
    }
    
    /**
     * Builds the five bitmap fonts from Assets tables on every call, then acts on the host's lock
     * mode.
     */
    public final void start() {
        this.largeFont = new BitmapFont((short)230, Assets.largeFontWidths, (byte)11, Assets.largeFontPixels);
        this.scoreFont = new BitmapFont((short)231, Assets.scoreFontWidths, (byte)12, Assets.scoreFontPixels);
        this.timeFont = new BitmapFont((short)232, Assets.timeFontWidths, (byte)8, Assets.timeFontPixels);
        this.smallFont = new BitmapFont((short)233, Assets.smallFontWidths, (byte)10, Assets.smallFontPixels);
        this.mediumFont = new BitmapFont((short)234, Assets.mediumFontWidths, (byte)13, Assets.mediumFontPixels);
        // Lock mode 0 starts a fresh race setup. Mode 2 only clears the lock mode and keeps the
        // current race state, so play resumes where it stopped. Any other mode does nothing beyond
        // building the fonts.
        switch(this.host.getLockMode()) {
            case 0:
                gameMode = MenuScreen.gameMode;
                this.initRace();
                break;
            case 2:
                this.host.setLockMode((byte)0);
                return;
        }
    }
    
    public final void flushGraphics() {
    }
    
    /**
     * Stops sound, locks the host and switches to screen 6, the same exit the back key takes
     * mid-race.
     */
    public final void stopAudio() {
        SoundManager.stop();
        this.host.setLockMode((byte)1);
        this.host.setScreen((byte)6);
    }
    
    /**
     * Resets hit state and prepares either the tutorial or the menus for a new session, then
     * resets every counter and layout position shared by both paths.
     */
    private void initRace() {
        GameAssets.resetHitState();
        // The tutorial fixes kart 7 on track 0 in task mode, loads the map and applies the kart's
        // stats directly, then jumps to the countdown without any menu.
        if(Assets.tutorialMode) {
            trackId = 0;
            kartIndex = 7;
            gameMode = 2;
            karts[0] = new Kart(0);
            // These stats are applied the same way as in updateKartSelect, so the tutorial kart
            // matches the menu's kart 7.
            karts[0].characterId = this.kartIndex + 57;
            karts[0].itemSprite = this.kartIndex + 0;
            karts[0].shadowSpriteId = this.kartIndex + 14;
            karts[0].speedClass = this.speedTable[this.kartIndex];
            karts[0].maxCoal = this.coalTable[this.kartIndex] * 10;
            karts[0].coal = this.coalTable[this.kartIndex] * 10;
            karts[0].speedLevel = this.levelTable[this.kartIndex];
            karts[0].speedScale = Kart.speedTable[karts[0].speedLevel];
            GameAssets.loadMapData(trackId, true, true);
            karts[0].setKart(trackId);
            this.resultLines = this.largeFont.wrapText("Congratulations!\nTutorial Ended!\nStart a new game now!".toCharArray(), 140);
            // The results text for the tutorial is wrapped now because renderScoreboard draws
            // resultLines when trackId is 0.
            this.state = 3;
        } else {
            // Normal start: plays sound 1, highlights the first row of tracks and the first kart,
            // and pre-wraps the texts the kart and track screens draw.
            SoundManager.play(1, false);
            trackId = 1;
            this.kartIndex = 0;
            this.kartInfoLines = this.largeFont.wrapText(kartDescriptions[this.kartIndex].toCharArray(), 160);
            this.tipLines = this.largeFont.wrapText(trackIntros[this.kartIndex].toCharArray(), 120);
            this.taskLines = this.largeFont.wrapText(taskDescriptions[this.kartIndex].toCharArray(), 120);
            this.state = 0;
            // Modes 0 and 1 need four karts, player plus three opponents; task mode needs only the
            // player kart.
            switch(gameMode) {
                case 0:
                    for(int i = 0; i < 4; ++i) {
                        karts[i] = new Kart(i);
                    }
                    break;
                case 1:
                    for(int i = 0; i < 4; ++i) {
                        karts[i] = new Kart(i);
                    }
                    break;
                case 2:
                    karts[0] = new Kart(0);
                    this.taskAccomplished = false;
            }
        }
        // Counters and layout positions are reset here so a new session never inherits animation
        // or highlight positions from a previous one.
        this.placeIcons[0] = 213;
        this.introIndex = 0;
        this.tutorialFrames = 0;
        this.countdownFrames = 0;
        this.blinkCounter = 0;
        this.bannerSprite = 218;
        this.endFrames = 0;
        this.resultFrames = 0;
        this.menuSlide = 0;
        this.loadSlide = 0;
        bgOffsetX = -10;
        bgOffsetY = -10;
        bgTileCounter = 0;
        this.frameTick = 0;
        // These are the positions of the first row and of the top-left grid cell.
        this.listY = 62;
        this.highlightX = 127;
        this.highlightY = 89;
        this.yesSelected = true;
        this.endingY = 160;
    }
    
    /**
     * Each tick runs exactly one update method, chosen by state. State 11 runs startTrack, which
     * loads the track and moves on in the same tick.
     */
    public final void tick() {
        switch(this.state) {
            case 0:
                this.updateKartSelect();
                return;
            case 1:
                this.updateTrackSelect();
                return;
            case 2:
                this.updateCupSelect();
                return;
            case 3:
                this.updateCountdown();
                return;
            case 4:
                this.updateRace();
                return;
            case 5:
                this.updateFinish();
                return;
            case 6:
                this.updateRetry();
                return;
            case 7:
                this.updateResults();
                return;
            case 8:
                this.updateTrackClear();
                return;
            case 9:
                this.updateWait();
                return;
            case 10:
                this.updateTutorial();
                return;
            case 11:
                this.startTrack();
                return;
            case 12:
                this.updateCredits();
            default:
        }
    }
    
    /**
     * Up and down cycle through all eight karts and wrap at the ends (up from 0 gives 7).
     * Confirming is accepted only for an unlocked kart and copies its stats into karts[0] before
     * moving to the track list.
     */
    private void updateKartSelect() {
        ++this.frameTick;
        if(upPressed) {
            this.kartIndex = this.kartIndex != 0 ? this.kartIndex - 1 : this.kartCount - 1;
            // Restarting frameTick makes the attribute bars fill in again for the new kart.
            this.frameTick = 0;
            this.kartInfoLines = this.largeFont.wrapText(kartDescriptions[this.kartIndex].toCharArray(), 160);
        } else if(downPressed) {
            this.kartIndex = this.kartIndex != this.kartCount - 1 ? this.kartIndex + 1 : 0;
            this.frameTick = 0;
            this.kartInfoLines = this.largeFont.wrapText(kartDescriptions[this.kartIndex].toCharArray(), 160);
        } else if((selectPressed || actionPressed) && unlockedKarts[this.kartIndex]) {
            this.frameTick = 0;
            karts[0].characterId = this.kartIndex + 57;
            karts[0].itemSprite = this.kartIndex + 0;
            karts[0].shadowSpriteId = this.kartIndex + 14;
            karts[0].speedClass = this.speedTable[this.kartIndex];
            karts[0].maxCoal = this.coalTable[this.kartIndex] * 10;
            karts[0].coal = this.coalTable[this.kartIndex] * 10;
            karts[0].speedLevel = this.levelTable[this.kartIndex];
            karts[0].speedScale = Kart.speedTable[karts[0].speedLevel];
            this.state = 1;
        } else if(backPressed) {
            this.frameTick = 0;
            this.host.setScreen((byte)3);
        }
        // All flags this screen reads are cleared, whether or not they were used, so a press
        // cannot carry into the next state.
        selectPressed = false;
        backPressed = false;
        upPressed = false;
        actionPressed = false;
        downPressed = false;
    }
    
    /**
     * Moves the row highlight in steps of four tracks between 1 and 13 and keeps introIndex, listY
     * and tipLines in step with it.
     */
    private void updateTrackSelect() {
        if(upPressed) {
            if(trackId != 1) {
                --this.introIndex;
                this.menuSlide = 0;
                trackId -= 4;
                this.listY -= 31;
                this.tipLines = this.largeFont.wrapText(trackIntros[this.introIndex].toCharArray(), 120);
            }
        } else if(downPressed) {
            if(trackId != this.trackCount - 4) {
                ++this.introIndex;
                this.menuSlide = 0;
                trackId += 4;
                this.listY += 31;
                this.tipLines = this.largeFont.wrapText(trackIntros[this.introIndex].toCharArray(), 120);
            }
        } else if((selectPressed || actionPressed) && trackCleared[trackId]) {
            // The points series starts at the row's first track through the loading state, with
            // the countdown next. Timed and task modes open the 2x2 grid, starting from the row's
            // first track.
            switch(gameMode) {
                case 0:
                    this.introIndex = 0;
                    this.nextState = 3;
                    this.state = 11;
                    break;
                case 1:
                case 2:
                    this.selectedTrack = trackId;
                    this.state = 2;
            }
        } else if(backPressed) {
            this.state = 0;
        }
        selectPressed = false;
        backPressed = false;
        upPressed = false;
        actionPressed = false;
        downPressed = false;
    }
    
    /**
     * Moves the 2x2 highlight and selectedTrack together. Up and down move two tracks, left and
     * right move one, and the text switches to the task for the new position. Example: from 5 at
     * the top-left, right gives 6 and down gives 8.
     */
    private void updateCupSelect() {
        if(upPressed && this.highlightY > 89) {
            this.highlightY -= 50;
            this.selectedTrack -= 2;
            this.taskLines = this.largeFont.wrapText(taskDescriptions[(this.selectedTrack - 1) % 4].toCharArray(), 120);
        } else if(leftPressed && this.highlightX > 127) {
            this.highlightX -= 50;
            --this.selectedTrack;
            this.taskLines = this.largeFont.wrapText(taskDescriptions[(this.selectedTrack - 1) % 4].toCharArray(), 120);
        } else if(rightPressed && this.highlightX < 177) {
            this.highlightX += 50;
            ++this.selectedTrack;
            // The last track of the last group has its own task text, index 4, instead of the
            // shared fourth task.
            if(this.selectedTrack == 16) {
                this.taskLines = this.largeFont.wrapText(taskDescriptions[4].toCharArray(), 120);
            } else {
                this.taskLines = this.largeFont.wrapText(taskDescriptions[(this.selectedTrack - 1) % 4].toCharArray(), 120);
            }
        } else if(downPressed && this.highlightY < 139) {
            this.highlightY += 50;
            this.selectedTrack += 2;
            if(this.selectedTrack == 16) {
                this.taskLines = this.largeFont.wrapText(taskDescriptions[4].toCharArray(), 120);
            } else {
                this.taskLines = this.largeFont.wrapText(taskDescriptions[(this.selectedTrack - 1) % 4].toCharArray(), 120);
            }
        } else if((actionPressed || selectPressed) && trackCleared[this.selectedTrack]) {
            trackId = this.selectedTrack;
            this.nextState = 3;
            this.state = 11;
        } else if(backPressed) {
            this.taskLines = this.largeFont.wrapText(taskDescriptions[0].toCharArray(), 94);
            this.highlightX = 127;
            this.highlightY = 89;
            this.state = 1;
        }
        upPressed = false;
        backPressed = false;
        rightPressed = false;
        leftPressed = false;
        downPressed = false;
        actionPressed = false;
        selectPressed = false;
    }
    
    /**
     * The countdown lasts 21 ticks: ticks 1-16 show banner 218, ticks 17-20 show 217, and on tick
     * 21 both counters reset and play begins. The tutorial track (0) goes to the tutorial state
     * instead of the race.
     */
    private void updateCountdown() {
        ++this.countdownFrames;
        ++this.blinkCounter;
        if(this.countdownFrames > 20) {
            this.countdownFrames = 0;
            this.blinkCounter = 0;
            if(trackId == 0) {
                this.state = 10;
            } else {
                this.state = 4;
            }
        } else if(this.countdownFrames > 16) {
            this.bannerSprite = 217;
        } else {
            this.bannerSprite = 218;
        }
        // The blink trace is: counter 1-6 sets on, 7 sets off, and 8 resets the counter while
        // blinkOn stays false, so the next tick at 1 turns it back on. This gives six shown ticks
        // and two hidden ones.
        if(this.blinkCounter < 7) {
            this.blinkOn = true;
        } else if(this.blinkCounter == 7) {
            this.blinkOn = false;
        } else {
            this.blinkCounter = 0;
        }
    }
    
    /**
     * One race tick. Last tick's bounds are published, fresh bounds and places are taken, every
     * active kart is updated, and then the code tests for a failed task, a finished race and the
     * pause or exit keys.
     */
    private void updateRace() {
        this.unlockMessage = "";
        // The copy must run before positionTable is refreshed below; that is what makes
        // obstacleBounds hold the previous tick's positions.
        for(int row = 0; row < 4; ++row) {
            for(int col = 0; col < 4; ++col) {
                Kart.obstacleBounds[row][col] = this.positionTable[row][col];
            }
        }
        // Task mode refreshes only row 0, so rows 1..3 keep whatever they last held. Modes 0 and 1
        // refresh all four rows and then rank the karts.
        if(gameMode != 0 && gameMode != 1) {
            this.positionTable[0] = karts[0].getBounds();
        } else {
            for(int i = 0; i < 4; ++i) {
                this.positionTable[i] = karts[i].getBounds();
            }
            this.rankKarts();
        }
        switch(gameMode) {
            case 0:
                for(int i = 0; i < 4; ++i) {
                    karts[i].update(this.positionTable, karts[0].collisionEnabled);
                }
                break;
            case 1:
                for(int i = 0; i < 4; ++i) {
                    karts[i].update(this.positionTable, karts[0].collisionEnabled);
                }
                break;
            case 2:
                karts[0].update(this.positionTable, karts[0].collisionEnabled);
        }
        // A task kart that is no longer in the race opens the retry dialog.
        if(gameMode == 2 && !karts[0].inRace) {
            karts[0].effectTimer = 0;
            this.taskAccomplished = false;
            this.state = 6;
        }
        // The race ends after three laps in modes 0 and 1 and for task kind 0, or after one lap
        // for task kinds 1 and 2. Because this test runs after the retry test, a finish on the
        // same tick overrides the retry state.
        if(karts[0].lapsDone == 3 && (gameMode == 1 || gameMode == 0 || karts[0].taskKind == 0) || gameMode == 2 && karts[0].lapsDone == 1 && (karts[0].taskKind == 1 || karts[0].taskKind == 2)) {
            // From here on the player's kart is driven by the computer while the finish banner
            // slides in.
            karts[0].computerControlled = true;
            SoundManager.play(5, false);
            if(gameMode == 2) {
                this.checkTaskResult();
            }
            this.state = 5;
        }
        // Select pauses by locking the host and switching to screen 15; back leaves through screen
        // 6. Each flag is cleared first so the key does not repeat after returning.
        if(selectPressed) {
            selectPressed = false;
            this.host.setLockMode((byte)1);
            this.host.setScreen((byte)15);
        }
        if(backPressed) {
            backPressed = false;
            this.host.setLockMode((byte)1);
            this.host.setScreen((byte)6);
        }
    }
    
    /**
     * Grades a task by the track's position within its group. First tracks need all three lap
     * counts within their targets, second and third tracks need enough eggs plus lap 1 within
     * target, and fourth tracks need only lap 1 within target. The kart unlock check follows.
     */
    private void checkTaskResult() {
        switch(trackId) {
            case 1:
            case 5:
            case 9:
            case 13:
                // Lap counts and targets share units: the screens divide both by 10 to show
                // seconds.
                if(karts[0].lapCounts[0] <= karts[0].targetTimes[0] && karts[0].lapCounts[1] <= karts[0].targetTimes[1] && karts[0].lapCounts[2] <= karts[0].targetTimes[2]) {
                    taskDone[trackId] = true;
                    this.taskAccomplished = true;
                }
                break;
            case 2:
            case 3:
            case 6:
            case 7:
            case 10:
            case 11:
            case 14:
            case 15:
                if(karts[0].eggCount >= karts[0].targetEggs && karts[0].lapCounts[0] <= karts[0].targetTimes[0]) {
                    taskDone[trackId] = true;
                    this.taskAccomplished = true;
                }
                break;
            case 4:
            case 8:
            case 12:
            case 16:
                if(karts[0].lapCounts[0] <= karts[0].targetTimes[0]) {
                    taskDone[trackId] = true;
                    this.taskAccomplished = true;
                }
        }
        // Runs even when the task failed, so an earlier pass can still trigger an unlock.
        this.unlockKarts();
    }
    
    /**
     * Unlocks a kart for each complete set of cleared tracks or done tasks. The message is set
     * only the first time a kart unlocks, and later matches overwrite earlier ones, so with
     * several new unlocks only the last is named.
     */
    private void unlockKarts() {
        if(trackCleared[1] && trackCleared[2] && trackCleared[3] && trackCleared[4] && trackCleared[5] && trackCleared[6] && trackCleared[7] && trackCleared[8]) {
            if(!unlockedKarts[4]) {
                this.unlockMessage = "Kart Spear";
            }
            unlockedKarts[4] = true;
        }
        if(trackCleared[9] && trackCleared[10] && trackCleared[11] && trackCleared[12] && trackCleared[13] && trackCleared[14] && trackCleared[15] && trackCleared[16]) {
            if(!unlockedKarts[5]) {
                this.unlockMessage = "Kart Scraper";
            }
            unlockedKarts[5] = true;
        }
        if(taskDone[1] && taskDone[2] && taskDone[3] && taskDone[4]) {
            if(!unlockedKarts[1]) {
                this.unlockMessage = "Kart Axe Unlocked!";
            }
            unlockedKarts[1] = true;
        }
        if(taskDone[5] && taskDone[6] && taskDone[7] && taskDone[8]) {
            if(!unlockedKarts[3]) {
                this.unlockMessage = "Kart Bow Unlocked!";
            }
            unlockedKarts[3] = true;
        }
        if(taskDone[9] && taskDone[10] && taskDone[11] && taskDone[12]) {
            if(!unlockedKarts[6]) {
                this.unlockMessage = "Kart Awl Unlocked!";
            }
            unlockedKarts[6] = true;
        }
        if(taskDone[13] && taskDone[14] && taskDone[15] && taskDone[16]) {
            if(!unlockedKarts[7]) {
                this.unlockMessage = "Kart Flint Unlocked!";
            }
            unlockedKarts[7] = true;
        }
    }
    
    /**
     * Place starts at 3 (last) and drops by one for each other kart this kart beats, so beating
     * all three gives 0.
     */
    private void rankKarts() {
        int place = 3;
        for(int i = 0; i < 4; ++i) {
            for(int other = 0; other < 4; ++other) {
                // A kart beats another on more laps. With equal laps it beats it on a larger
                // progress offset, and with equal offsets on a smaller getDistSq. Exact ties beat
                // neither kart, so both share a place.
                if(other != i && (karts[i].lapsDone > karts[other].lapsDone || karts[i].lapsDone == karts[other].lapsDone && (karts[i].getProgressOffset() > karts[other].getProgressOffset() || karts[i].getProgressOffset() == karts[other].getProgressOffset() && karts[i].getDistSq() < karts[other].getDistSq()))) {
                    --place;
                }
            }
            karts[i].place = place;
            // A kart flagged with skipCheckpoint is forced to last place whatever it beat.
            if(karts[i].skipCheckpoint) {
                karts[i].place = 3;
            }
            this.setPlaceIcon(karts[i].place, i);
            // place is reset so each kart is counted from 3 again.
            place = 3;
        }
    }
    
    /**
     * Maps a place to its icon for a kart slot; a place outside 0..3 leaves the old icon.
     */
    private void setPlaceIcon(int place, int slot) {
        switch(place) {
            case 0:
                this.placeIcons[slot] = 210;
                return;
            case 1:
                this.placeIcons[slot] = 211;
                return;
            case 2:
                this.placeIcons[slot] = 212;
                return;
            case 3:
                this.placeIcons[slot] = 213;
            default:
        }
    }
    
    /**
     * Keeps stepping the karts while both banner halves slide in 30 pixels per tick, reaching
     * centre on tick 4. After 41 ticks the banner resets, series points are paid out and the
     * results screen follows.
     */
    private void updateFinish() {
        switch(gameMode) {
            case 0:
                for(int i = 0; i < 4; ++i) {
                    karts[i].step();
                }
                break;
            case 1:
                for(int i = 0; i < 4; ++i) {
                    karts[i].step();
                }
                break;
            case 2:
                karts[0].step();
        }
        ++this.endFrames;
        if(this.panelX != 120) {
            this.panelX += 30;
        }
        if(this.panelY != 120) {
            this.panelY -= 30;
        }
        if(this.endFrames > 40) {
            this.endFrames = 0;
            this.panelX = 0;
            this.panelY = 240;
            if(gameMode == 0) {
                for(int i = 0; i < 4; ++i) {
                    // Example: a kart in place 1 gains pointsPerPlace[1] = 8.
                    karts[i].points += pointsPerPlace[karts[i].place];
                }
            }
            SoundManager.play(3, false);
            this.state = 7;
        }
    }
    
    /**
     * Slides the retry dialog in, then takes left and right to choose and action to confirm. Yes
     * restores the player's kart and goes back to the countdown on the same track; No goes to
     * results.
     */
    private void updateRetry() {
        // Both halves move together, so while either is off centre neither key is read.
        if(this.panelX != 120 && this.panelY != 120) {
            if(this.panelX != 120) {
                this.panelX += 30;
            }
            if(this.panelY != 120) {
                this.panelY -= 30;
            }
        } else if(leftPressed) {
            this.yesSelected = true;
        } else if(rightPressed) {
            this.yesSelected = false;
        } else if(actionPressed) {
            karts[0].pendingEffect = 0;
            this.panelX = 0;
            this.panelY = 240;
            if(this.yesSelected) {
                this.yesSelected = true;
                // reset(0) alone is not enough; coal, speed level and speed scale are restored
                // from the chosen kart's tables right after it.
                karts[0].reset(0);
                karts[0].coal = this.coalTable[this.kartIndex] * 10;
                karts[0].speedLevel = this.levelTable[this.kartIndex];
                karts[0].speedScale = Kart.speedTable[karts[0].speedLevel];
                GameAssets.resetHitState();
                this.bannerSprite = 218;
                karts[0].setKart(trackId);
                this.taskAccomplished = false;
                this.state = 3;
            } else {
                this.state = 7;
            }
        }
        leftPressed = false;
        actionPressed = false;
        rightPressed = false;
    }
    
    /**
     * Checks the points target, then waits for confirm. Series targets are 4, 12 and 22 in the
     * first two groups and 8, 16 and 26 in the last two; each fourth track needs points at least
     * equal to every opponent's. Example: 1st then 3rd gives 10 + 6 = 16, which meets 12 on track
     * 2.
     */
    private void updateResults() {
        this.statusLines[0] = "No new track is";
        this.statusLines[1] = "";
        if(gameMode == 0) {
            if((trackId == 1 || trackId == 5) && karts[0].points >= 4) {
                this.trackUnlocked = true;
            }
            if((trackId == 2 || trackId == 6) && karts[0].points >= 12) {
                this.trackUnlocked = true;
            }
            if((trackId == 3 || trackId == 7) && karts[0].points >= 22) {
                this.trackUnlocked = true;
            }
            if((trackId == 9 || trackId == 13) && karts[0].points >= 8) {
                this.trackUnlocked = true;
            }
            if((trackId == 10 || trackId == 14) && karts[0].points >= 16) {
                this.trackUnlocked = true;
            }
            if((trackId == 11 || trackId == 15) && karts[0].points >= 26) {
                this.trackUnlocked = true;
            }
            if((trackId == 4 || trackId == 8 || trackId == 12 || trackId == 16) && karts[0].points >= karts[1].points && karts[0].points >= karts[2].points && karts[0].points >= karts[3].points) {
                this.trackUnlocked = true;
            }
            // The status line announces a new track only if this track was not already marked
            // cleared.
            if(this.trackUnlocked && !trackCleared[trackId]) {
                this.statusLines[0] = "Tracks are";
            }
        }
        if(actionPressed || selectPressed) {
            // Finishing the tutorial clears the tutorial flag, saves and leaves this screen
            // through screen 3.
            if(trackId == 0) {
                Assets.tutorialMode = false;
                Assets.saveProgress();
                this.host.setScreen((byte)3);
            } else {
                switch(gameMode) {
                    case 0:
                        // On success this track is marked cleared. Finishing track 4 with track 8
                        // already cleared (or 8 with 4) also opens track 9, and finishing track 12
                        // opens track 13. The new best time is kept and progress saved.
                        if(this.trackUnlocked) {
                            trackCleared[trackId] = true;
                            if(trackId == 4 && trackCleared[8] || trackId == 8 && trackCleared[4]) {
                                trackCleared[9] = true;
                            }
                            if(trackId == 12) {
                                trackCleared[trackId + 1] = true;
                            }
                            this.unlockKarts();
                            // The total of the three lap counts replaces the stored best when it
                            // is smaller or when no best exists (0).
                            if(karts[0].lapCounts[0] + karts[0].lapCounts[1] + karts[0].lapCounts[2] < bestTimes[trackId] || bestTimes[trackId] == 0) {
                                bestTimes[trackId] = karts[0].lapCounts[0] + karts[0].lapCounts[1] + karts[0].lapCounts[2];
                            }
                            Assets.saveProgress();
                        }
                        // rank by accumulated points; ties go to the lower slot
                        for(int i = 0; i < 4; ++i) {
                            karts[i].place = 3;
                            for(int other = 0; other < 4; ++other) {
                                // Example: points 20, 20, 14, 24 give slot 0 a place of 1. It
                                // beats slot 1 on the tie and slot 2 on points, but loses to slot
                                // 3.
                                if(i != other && (karts[i].points > karts[other].points || karts[i].points == karts[other].points && i < other)) {
                                    --karts[i].place;
                                }
                            }
                        }
                        // The wait state shows the banner first, then the track-clear scoreboard
                        // (state 8).
                        this.nextState = 8;
                        this.state = 9;
                        break;
                    // A timed race keeps its best time, restores all karts, frees the track
                    // group's sprites and returns directly to the first row of the track list.
                    case 1:
                        if(karts[0].lapCounts[0] + karts[0].lapCounts[1] + karts[0].lapCounts[2] < bestTimes[trackId] || bestTimes[trackId] == 0) {
                            bestTimes[trackId] = karts[0].lapCounts[0] + karts[0].lapCounts[1] + karts[0].lapCounts[2];
                        }
                        Assets.saveProgress();
                        for(int i = 0; i < 4; ++i) {
                            karts[i].reset(i);
                        }
                        karts[0].coal = this.coalTable[this.kartIndex] * 10;
                        karts[0].speedLevel = this.levelTable[this.kartIndex];
                        karts[0].speedScale = Kart.speedTable[karts[0].speedLevel];
                        GameAssets.resetHitState();
                        this.bannerSprite = 218;
                        this.placeIcons[0] = 213;
                        this.introIndex = 0;
                        this.tipLines = this.largeFont.wrapText(trackIntros[this.introIndex].toCharArray(), 120);
                        // Sprites are freed before trackId is reset because setTrackRange chooses
                        // the block from the track number.
                        this.setTrackRange(false, trackId);
                        trackId = 1;
                        this.loadSlide = 0;
                        this.listY = 62;
                        this.highlightX = 127;
                        this.highlightY = 89;
                        this.state = 1;
                        break;
                    // A task run saves, restores the player kart and frees the sprites, then
                    // returns through the wait state to the track list.
                    case 2:
                        Assets.saveProgress();
                        this.yesSelected = true;
                        karts[0].coal = this.coalTable[this.kartIndex] * 10;
                        karts[0].speedLevel = this.levelTable[this.kartIndex];
                        karts[0].speedScale = Kart.speedTable[karts[0].speedLevel];
                        GameAssets.resetHitState();
                        this.bannerSprite = 218;
                        this.placeIcons[0] = 213;
                        this.setTrackRange(false, trackId);
                        // The list resets to the first track of the played track's row, keeping it
                        // in step with introIndex and listY. Example: selectedTrack 7 gives (6 /
                        // 4) * 4 + 1 = 5.
                        trackId = (this.selectedTrack - 1) / 4 * 4 + 1;
                        this.taskLines = this.largeFont.wrapText(taskDescriptions[0].toCharArray(), 120);
                        this.highlightX = 127;
                        this.highlightY = 89;
                        this.nextState = 1;
                        this.state = 9;
                }
            }
        }
        actionPressed = false;
        selectPressed = false;
    }
    
    /**
     * On confirm every kart is restored. After an unlock on tracks other than 4, 8, 12 and 16, the
     * next track in the group loads straight into the countdown. Otherwise the series ends: points
     * are zeroed and the list returns to track 1, with credits after track 16.
     */
    private void updateTrackClear() {
        if(actionPressed || selectPressed) {
            for(int i = 0; i < 4; ++i) {
                karts[i].reset(i);
            }
            karts[0].coal = this.coalTable[this.kartIndex] * 10;
            karts[0].speedLevel = this.levelTable[this.kartIndex];
            karts[0].speedScale = Kart.speedTable[karts[0].speedLevel];
            this.tipLines = this.largeFont.wrapText(trackIntros[0].toCharArray(), 120);
            GameAssets.resetHitState();
            this.bannerSprite = 218;
            this.placeIcons[0] = 213;
            this.loadSlide = 0;
            if(this.trackUnlocked) {
                this.trackUnlocked = false;
                // Moving to the next track stays inside the same group, so the sprite block loaded
                // for the previous track still covers it.
                if(trackId != 4 && trackId != 8 && trackId != 12 && trackId != 16) {
                    ++trackId;
                    this.nextState = 3;
                    this.state = 11;
                } else {
                    this.state = 1;
                    // Clearing track 16 plays sound 4 and wraps the credits text to 150 pixels,
                    // then enters the credits state rather than the list.
                    if(trackId == 16) {
                        SoundManager.play(4, false);
                        this.endingLines = this.smallFont.wrapText("Congratulations!\n\nYou are the best\nkart driver in\nStone Age!\n\nWe look forward to \nseeing you in\nthe Age of Metals!\n\nThanks for playing!\n\n\n\nPublisher & Developer: Pebble Studio\n\nGame Development:\nAlex Chan, Ben Yip, Carl Fung\n\nGraphic Design:\nDana Lee, Eva Ho\n\nMusic:\nFrank Tse\n\nScript:\nGrace Ng\n\nThank you for playing.\nPebble Studio ( c ) 2007.".toCharArray(), 150);
                        this.state = 12;
                    }
                    this.listY = 62;
                    // The finished group's sprites are freed before trackId is reset to 1.
                    this.setTrackRange(false, trackId);
                    trackId = 1;
                    for(int i = 0; i < 4; ++i) {
                        karts[i].points = 0;
                    }
                }
            } else {
                this.listY = 62;
                this.setTrackRange(false, trackId);
                trackId = 1;
                for(int i = 0; i < 4; ++i) {
                    karts[i].points = 0;
                }
                this.state = 1;
            }
        } else if(backPressed) {
            this.host.setScreen((byte)3);
        }
        actionPressed = false;
        selectPressed = false;
        backPressed = false;
    }
    
    /**
     * Slides the banner halves in, holds them, and after 21 ticks resets the banner, clears
     * taskAccomplished and enters nextState. In task mode the player kart is also reset here.
     */
    private void updateWait() {
        ++this.resultFrames;
        if(this.panelX != 120) {
            this.panelX += 30;
        }
        if(this.panelY != 120) {
            this.panelY -= 30;
        }
        if(this.resultFrames > 20) {
            if(gameMode == 2) {
                karts[0].reset(0);
            }
            this.panelX = 0;
            this.panelY = 240;
            this.resultFrames = 0;
            this.taskAccomplished = false;
            this.state = this.nextState;
        }
    }
    
    // loads or frees the sprite block belonging to the track's group
    private void setTrackRange(boolean load, int track) {
        // Tracks 0..4 share one block, and each later group of four has its own. A track number
        // outside 0..16 keeps the previous range.
        if(track >= 0 && track <= 4) {
            this.trackStart = 63;
            this.trackEnd = 90;
        } else if(track >= 5 && track <= 8) {
            this.trackStart = 91;
            this.trackEnd = 134;
        } else if(track >= 9 && track <= 12) {
            this.trackStart = 135;
            this.trackEnd = 167;
        } else if(track >= 13 && track <= 16) {
            this.trackStart = 168;
            this.trackEnd = 199;
        }
        Graphics g = this.host.getGraphics();
        this.loopIndex = this.trackStart;
        // Walks the range inclusively, loading each sprite when load is true and freeing it
        // otherwise.
        while(this.loopIndex <= this.trackEnd) {
            if(load) {
                g.loadSprite(this.loopIndex);
            } else {
                g.freeSprite(this.loopIndex);
            }
            ++this.loopIndex;
        }
    }
    
    /**
     * Static read-only access to a kart's jump and slip flags for code without a RaceScreen
     * instance.
     */
    public static boolean isKartJumping(int index) {
        return karts[index].jumping;
    }
    
    public static boolean isKartSlipping(int index) {
        return karts[index].slipping;
    }
    
    /**
     * Runs the tutorial lap with only the player's kart. Its bounds go in a fresh table whose
     * other rows are zero.
     */
    private void updateTutorial() {
        int[][] bounds = new int[4][4];
        bounds[0] = karts[0].getBounds();
        karts[0].update(bounds, karts[0].collisionEnabled);
        ++this.tutorialFrames;
        // On tick 10 the kart is put into message state 4 with the controls text, which paint
        // shows while that state lasts.
        if(this.tutorialFrames == 10) {
            karts[0].state = 4;
            karts[0].messageType = 9;
            karts[0].messageLines = this.largeFont.wrapText("2/Up: Accelerate\n4/Left: Turn Left\n6/Right: Turn Right\n8/Down: Decelerate".toCharArray(), 120);
        }
        // One lap ends the tutorial. Setting task kind 2 and the computer flag leads into the same
        // finish state as a race.
        if(karts[0].lapsDone == 1) {
            karts[0].computerControlled = true;
            karts[0].taskKind = 2;
            this.tutorialFrames = 0;
            this.state = 5;
        }
        if(selectPressed) {
            selectPressed = false;
            this.host.setLockMode((byte)1);
            this.host.setScreen((byte)15);
        }
        if(backPressed) {
            backPressed = false;
            this.host.setLockMode((byte)1);
            this.host.setScreen((byte)6);
        }
    }
    
    /**
     * Loads the sprite block and map for trackId and places the karts, setting opponent stats
     * outside task mode, then plays sound 2 and enters nextState. The loading screen is what paint
     * shows for state 11 until this tick runs.
     */
    private void startTrack() {
        this.setTrackRange(true, trackId);
        GameAssets.loadMapData(trackId, true, true);
        if(gameMode == 2) {
            // Here trackId already equals selectedTrack, because the grid confirm copied it.
            karts[0].setKart(this.selectedTrack);
        } else {
            for(int i = 0; i < 4; ++i) {
                karts[i].setKart(trackId);
            }
            setTrackSlots();
        }
        SoundManager.play(2, false);
        this.state = this.nextState;
    }
    
    private void updateCredits() {
        --this.endingY;
        if(this.endingY + this.endingLines.length * (this.smallFont.getHeight() + 3) < 0) {
            this.endingY = 160;
            this.state = 1;
        }
    }
    
    /**
     * Sets each opponent's sprites, speed level and coal by track group; tracks 1..8 share one
     * line-up. Track numbers outside 1..16 leave the opponents unchanged.
     */
    private static void setTrackSlots() {
        if(trackId >= 1 && trackId <= 8) {
            karts[1].characterId = 58;
            karts[1].itemSprite = 1;
            karts[1].shadowSpriteId = 15;
            karts[1].speedLevel = 3;
            karts[1].maxCoal = 50;
            karts[1].coal = 50;
            karts[2].characterId = 59;
            karts[2].itemSprite = 2;
            karts[2].shadowSpriteId = 16;
            karts[2].speedLevel = 3;
            karts[2].maxCoal = 50;
            karts[2].coal = 50;
            karts[3].characterId = 60;
            karts[3].itemSprite = 3;
            karts[3].shadowSpriteId = 17;
            karts[3].speedLevel = 4;
            karts[3].maxCoal = 40;
            karts[3].coal = 40;
        } else if(trackId >= 9 && trackId <= 12) {
            karts[1].characterId = 63;
            karts[1].itemSprite = 6;
            karts[1].shadowSpriteId = 20;
            karts[1].speedLevel = 3;
            karts[1].maxCoal = 60;
            karts[1].coal = 60;
            karts[2].characterId = 62;
            karts[2].itemSprite = 5;
            karts[2].shadowSpriteId = 19;
            karts[2].speedLevel = 3;
            karts[2].maxCoal = 60;
            karts[2].coal = 60;
            karts[3].characterId = 60;
            karts[3].itemSprite = 3;
            karts[3].shadowSpriteId = 17;
            karts[3].speedLevel = 4;
            karts[3].maxCoal = 50;
            karts[3].coal = 50;
        } else if(trackId >= 13 && trackId <= 16) {
            karts[1].characterId = 64;
            karts[1].itemSprite = 7;
            karts[1].shadowSpriteId = 21;
            karts[1].speedLevel = 2;
            karts[1].maxCoal = 70;
            karts[1].coal = 70;
            karts[2].characterId = 62;
            karts[2].itemSprite = 5;
            karts[2].shadowSpriteId = 19;
            karts[2].speedLevel = 2;
            karts[2].maxCoal = 60;
            karts[2].coal = 60;
            karts[3].characterId = 61;
            karts[3].itemSprite = 4;
            karts[3].shadowSpriteId = 18;
            karts[3].speedLevel = 3;
            karts[3].maxCoal = 50;
            karts[3].coal = 50;
        }
    }
    
    /**
     * Picks the hint for the target the series must reach before the next track: 12 after tracks 1
     * and 5, 16 after 9 and 13, 22 after 2 and 6, 26 after 10 and 14. Third tracks ask for the
     * highest score, and any other track gets an empty line.
     */
    private void buildScoreLines() {
        if(trackId != 1 && trackId != 5) {
            if(trackId != 9 && trackId != 13) {
                if(trackId != 2 && trackId != 6) {
                    if(trackId != 10 && trackId != 14) {
                        if(trackId != 3 && trackId != 7 && trackId != 11 && trackId != 15) {
                            this.scoreLines = new String[] {""};
                        } else {
                            this.scoreLines = this.largeFont.wrapText("You must attain the highest score!".toCharArray(), 100);
                        }
                    } else {
                        this.scoreLines = this.largeFont.wrapText("Clearance score for next track: 26".toCharArray(), 100);
                    }
                } else {
                    this.scoreLines = this.largeFont.wrapText("Clearance score for next track: 22".toCharArray(), 100);
                }
            } else {
                this.scoreLines = this.largeFont.wrapText("Clearance score for next track: 16".toCharArray(), 100);
            }
        } else {
            this.scoreLines = this.largeFont.wrapText("Clearance score for next track: 12".toCharArray(), 100);
        }
    }
    
    /**
     * Delegates to GameAssets.computeHitPoints for the current trackId with fixed arguments 4, 0
     * and 0, passing horizontal through.
     */
    public static int[][] getTrackMap(boolean horizontal, int index) {
        return GameAssets.computeHitPoints(trackId, 4, horizontal, 0, 0);
    }
    
    /**
     * Draws the current state. Menu states share renderers, and race states layer banners and
     * dialogs on top of the HUD renderers.
     */
    public final void paint(Graphics g) {
        switch(this.state) {
            case 0:
                this.renderKartSelect(g);
                return;
            case 1:
            case 2:
                this.renderTrackSelect(g);
                return;
            case 3:
                this.renderStart(g);
                return;
            case 4:
                this.renderRaceHud(g);
                return;
            case 5:
                // The finish state keeps drawing the race view under the banner, using the
                // tutorial HUD on track 0.
                if(trackId == 0) {
                    this.renderTutorialHud(g);
                } else {
                    this.renderRaceHud(g);
                }
                // The banner background appears only once both halves have reached centre.
                if(this.panelX == 120 && this.panelY == 120) {
                    GameAssets.drawObjects(g, 110, 44, 95);
                }
                // The upper half is centred on panelX and the lower half on panelY - 3, directly
                // below it. Both move horizontally, from the left and right edges.
                GameAssets.flushFrame(g, 223, this.panelX - GameAssets.spriteWidths[223] / 2, 123);
                GameAssets.flushFrame(g, 224, this.panelY - 3 - GameAssets.spriteWidths[224] / 2, 123 + GameAssets.spriteHeights[223]);
                return;
            case 6:
                this.renderRaceHud(g);
                this.renderResult(g);
                return;
            case 7:
            case 8:
                this.renderScoreboard(g);
                GameAssets.drawFrame(g, 347, 120 - GameAssets.frameWidths[347] / 2, 12, 0);
                return;
            case 9:
                this.renderScoreboard(g);
                GameAssets.drawFrame(g, 347, 120 - GameAssets.frameWidths[347] / 2, 12, 0);
                // The wait state shows one banner pair on success (unlock or task done) and
                // another otherwise.
                if(this.trackUnlocked || this.taskAccomplished) {
                    GameAssets.flushFrame(g, 219, this.panelX - GameAssets.spriteWidths[219] / 2, 123);
                    GameAssets.flushFrame(g, 220, this.panelY - 2 - GameAssets.spriteWidths[220] / 2, 123 + GameAssets.spriteHeights[219]);
                    return;
                }
                GameAssets.flushFrame(g, 221, this.panelX - GameAssets.spriteWidths[221] / 2, 123);
                GameAssets.flushFrame(g, 222, this.panelY - 2 - GameAssets.spriteWidths[222] / 2, 123 + GameAssets.spriteHeights[221]);
                return;
            case 10:
                this.renderTutorialHud(g);
                // The tutorial help box is drawn only while the kart stays in message state 4.
                if(karts[0].state == 4) {
                    GameAssets.drawObjects(g, 110, 44, 200);
                    int line = 0;
                    while(line < karts[0].messageLines.length) {
                        this.largeFont.drawString(g, 120, 215 + line * (this.largeFont.getHeight() + 1), karts[0].messageLines[line], (byte)1);
                        ++line;
                    }
                }
                break;
            case 11:
                this.renderLoading(g);
                return;
            case 12:
                this.renderCredits(g);
            default:
        }
    }
    
    /**
     * Draws the scrolling backdrop and kart panel. For an unlocked kart it adds its picture, four
     * attribute bars and description; for a locked one it shows a locked picture and empty bars.
     */
    private void renderKartSelect(Graphics g) {
        // Four copies of object 105 are drawn 60 pixels apart across the 240-pixel width before
        // the backdrop.
        for(int i = 0; i < 4; ++i) {
            GameAssets.drawObjects(g, 105, i * 60, 0);
        }
        drawBackground(g);
        GameAssets.drawObjects(g, 116, 0, 0);
        GameAssets.drawFrame(g, 346, 120 - GameAssets.frameWidths[346] / 2, 12, 0);
        GameAssets.drawFrame(g, 17, 135, 90, 0);
        GameAssets.drawFrame(g, 18, 135, 108, 0);
        GameAssets.drawFrame(g, 19, 135, 124, 0);
        GameAssets.drawFrame(g, 20, 135, 140, 0);
        GameAssets.drawFrame(g, 143, 56, 60, 0);
        GameAssets.drawFrame(g, 142, 56, 168, 0);
        if(unlockedKarts[this.kartIndex]) {
            GameAssets.drawFrame(g, 21 + this.kartIndex, 60 - GameAssets.frameWidths[21 + this.kartIndex] / 2, 117 - GameAssets.frameHeights[21 + this.kartIndex] / 2, 0);

            // Bar counts per row are coal / 2, 5 - speed, width / 2 and 5 - level. Example: kart 7
            // has coal 8, speed 0, width 7 and level 1, giving 4, 5, 3 and 4 bars.
            int kartAttrib = 0;
            for (int row = 0; row < 4; row++) {
               switch (row) 
               {
                   case 0:
                      kartAttrib = this.coalTable[this.kartIndex] / 2;
                      break;
                   case 1:
                      kartAttrib = 5 - this.speedTable[this.kartIndex];
                      break;
                   case 2:
                      kartAttrib = this.widthTable[this.kartIndex] / 2;
                      break;
                   case 3:
                      kartAttrib = 5 - this.levelTable[this.kartIndex];
                      break;
                   default:
                      break;
               }
               // Five empty bars are drawn first, then filled ones are drawn over them.
               for(int bar = 0; bar < 5; ++bar) {
                  GameAssets.flushFrame(g, 205, 177 + bar * 6, 87 + row * 17);
               }
               // bars fill up one per frame after the selection changes
               for(int bar = 0; bar < this.frameTick; ++bar) {
                  if(bar < kartAttrib) {
                     GameAssets.flushFrame(g, 206, 177 + bar * 6, 87 + row * 17);
                  }
               }
            }
            int line = 0;
            while(line < this.kartInfoLines.length) {
               this.largeFont.drawString(g, 121, 209 + line * (this.largeFont.getHeight() + 2), this.kartInfoLines[line], (byte)1);
               ++line;
            }
        } else {
            GameAssets.drawFrame(g, 29, 60 - GameAssets.frameWidths[29] / 2, 117 - GameAssets.frameHeights[29] / 2, 0);
            GameAssets.flushFrame(g, 229, 55, 107);
            for(int row = 0; row < 4; ++row) {
               for(int bar = 0; bar < 4; ++bar) {
                  GameAssets.flushFrame(g, 204, 177 + bar * 7, 90 + row * 17);
               }
            }
        }
        this.drawSoftKeys(g, "Select", "Back");
    }
    
    /**
     * Draws the track list with the row labels, the current row's preview and text, and its four
     * track thumbnails. In the grid state (2) the grid highlight is added.
     */
    private void renderTrackSelect(Graphics g) {
        int i;
        for(i = 0; i < 4; ++i) {
            GameAssets.drawObjects(g, 105, i * 60, 0);
        }
        drawBackground(g);
        GameAssets.drawObjects(g, 114, 0, 0);
        GameAssets.drawFrame(g, 348, 120 - GameAssets.frameWidths[348] / 2, 12, 0);
        // The slide grows by 3 per paint and is capped at 15, so it stops after five frames.
        if(this.menuSlide < 15) {
            this.menuSlide += 3;
        }
        if(this.menuSlide > 15) {
            this.menuSlide = 15;
        }
        // trackId / 4 turns the row start into a row number: 1, 5, 9 and 13 give 0, 1, 2 and 3.
        GameAssets.drawObjects(g, 112, 0 + this.menuSlide, 62 + 31 * (trackId / 4));
        GameAssets.drawObjects(g, this.introIndex + 16, 19, 198);
        this.mediumFont.drawString(g, 125, 195, trackNames[this.introIndex]);
        GameAssets.drawFrame(g, 140, 0, this.listY, 0);
        if(this.state == 2) {
            GameAssets.drawFrame(g, 140, this.highlightX, this.highlightY, 0);
            GameAssets.drawFrame(g, 141, this.highlightX + 49, this.highlightY, 0);
        }
        i = 0;
        while(i < 4) {
            if(i == trackId / 4) {
                this.smallFont.drawString(g, 30 + this.menuSlide, 68 + 31 * i, rockNames[i]);
            } else {
                this.smallFont.drawString(g, 30, 68 + 31 * i, rockNames[i]);
            }
            ++i;
        }
        // The task text replaces the intro only while choosing a task in gameMode 2.
        if(this.state == 2 && gameMode == 2) {
            i = 0;
            while(i < this.taskLines.length) {
                this.largeFont.drawString(g, 114, 226 + i * (this.largeFont.getHeight() + 1), this.taskLines[i]);
                ++i;
            }
        } else {
            i = 0;
            while(i < this.tipLines.length) {
                this.largeFont.drawString(g, 114, 226 + i * (this.largeFont.getHeight() + 1), this.tipLines[i]);
                ++i;
            }
        }
        // The row's four tracks sit in a 2x2 layout that matches the grid highlight cells. Each is
        // drawn only if cleared, with a done mark in task mode or its best time otherwise.
        if(trackCleared[trackId]) {
            GameAssets.drawFrame(g, 0 + trackId, 157 - GameAssets.frameWidths[0 + trackId] / 2, 95 - GameAssets.frameHeights[0 + trackId] / 2, 0);
            if(gameMode == 2) {
                if(taskDone[trackId]) {
                    GameAssets.flushFrame(g, 228, 143, 108);
                }
            } else {
                this.drawTrackTime(g, trackId, 142, 108);
            }
        }
        if(trackCleared[trackId + 1]) {
            GameAssets.drawFrame(g, 0 + trackId + 1, 207 - GameAssets.frameWidths[0 + trackId + 1] / 2, 95 - GameAssets.frameHeights[0 + trackId + 1] / 2, 0);
            if(gameMode == 2) {
                if(taskDone[trackId + 1]) {
                    GameAssets.flushFrame(g, 228, 193, 108);
                }
            } else {
                this.drawTrackTime(g, trackId + 1, 192, 108);
            }
        }
        if(trackCleared[trackId + 2]) {
            GameAssets.drawFrame(g, 0 + trackId + 2, 157 - GameAssets.frameWidths[0 + trackId + 2] / 2, 145 - GameAssets.frameHeights[0 + trackId + 2] / 2, 0);
            if(gameMode == 2) {
                if(taskDone[trackId + 2]) {
                    GameAssets.flushFrame(g, 228, 143, 158);
                }
            } else {
                this.drawTrackTime(g, trackId + 2, 142, 158);
            }
        }
        if(trackCleared[trackId + 3]) {
            GameAssets.drawFrame(g, 0 + trackId + 3, 207 - GameAssets.frameWidths[0 + trackId + 3] / 2, 145 - GameAssets.frameHeights[0 + trackId + 3] / 2, 0);
            if(gameMode == 2) {
                if(taskDone[trackId + 3]) {
                    GameAssets.flushFrame(g, 228, 193, 158);
                }
            } else {
                this.drawTrackTime(g, trackId + 3, 192, 158);
            }
        }
        this.drawSoftKeys(g, "Select", "Back");
    }
    
    /**
     * The countdown is drawn over the race or tutorial view, and task runs add the target panel.
     */
    private void renderStart(Graphics g) {
        if(trackId == 0) {
            this.renderTutorialHud(g);
        } else {
            this.renderRaceHud(g);
        }
        // Banner 218 blinks with blinkOn, while any other banner stays solid.
        if(this.bannerSprite != 218 || this.blinkOn) {
            GameAssets.flushFrame(g, this.bannerSprite, 120 - GameAssets.spriteWidths[this.bannerSprite] / 2, 100);
        }
        if(gameMode == 2 && trackId != 0) {
            this.renderTargetInfo(g);
        }
    }
    
    /**
     * Lists the task targets by task kind: three lap times, an egg count with one lap time, or one
     * lap time with a no-trap note. Times are shown in seconds by dividing by 10.
     */
    private void renderTargetInfo(Graphics g) {
        GameAssets.drawObjects(g, 111, 8, 240);
        this.smallFont.drawString(g, 30, 250, "Target:");
        if(karts[0].taskKind == 0) {
            this.smallFont.drawString(g, 50, 265, (new StringBuffer()).append("Lap  1 : ").append(karts[0].targetTimes[0] / 10).append("s").toString());
            this.smallFont.drawString(g, 50, 280, (new StringBuffer()).append("Lap 2 : ").append(karts[0].targetTimes[1] / 10).append("s").toString());
            this.smallFont.drawString(g, 50, 295, (new StringBuffer()).append("Lap 3 : ").append(karts[0].targetTimes[2] / 10).append("s").toString());
        } else if(karts[0].taskKind == 1) {
            GameAssets.flushFrame(g, 39, 50, 265);
            this.smallFont.drawString(g, 75, 279, (new StringBuffer()).append("x  ").append(karts[0].targetEggs).toString());
            this.smallFont.drawString(g, 50, 295, (new StringBuffer()).append("Lap 1 : ").append(karts[0].targetTimes[0] / 10).append("s").toString());
        } else if(karts[0].taskKind == 2) {
            this.smallFont.drawString(g, 50, 265, (new StringBuffer()).append("Lap 1 : ").append(karts[0].targetTimes[0] / 10).append("s").toString());
            this.smallFont.drawString(g, 50, 280, "No crash into");
            this.smallFont.drawString(g, 50, 295, "any trap");
        }
    }
    
    /**
     * Draws three track layers scrolled by the player's camera, the HUD frame, coal bar, time,
     * speed, notices, minimap and the player's overlays.
     */
    private void renderRaceHud(Graphics g) {
        // The layers are drawn in the order 3, 1, 2, so each later one lies over the earlier.
        GameAssets.drawTrackLayer(g, trackId, 3, -karts[0].camX, -karts[0].camY);
        GameAssets.drawTrackLayer(g, trackId, 1, -karts[0].camX, -karts[0].camY);
        GameAssets.drawTrackLayer(g, trackId, 2, -karts[0].camX, -karts[0].camY);
        GameAssets.drawObjects(g, 102, 0, 0);
        // Bar length is coal scaled to 98 pixels of the kart's full coal. Example: 40 of 80 gives
        // 49.
        g.paintRegion(209, 43, 9, karts[0].coal * 98 / (this.coalTable[this.kartIndex] * 10), 7, 0, 0);
        g.clipRect(0, 0, 240, 320);
        // Task mode shows the remaining time for the current lap, target minus lap count, divided
        // by 10. Once the final lap is done (three for kind 0, one for the others) the index stays
        // on that last lap.
        if(gameMode != 0 && gameMode != 1) {
            this.smallFont.drawString(g, 174, 8, "TIME");
            if(karts[0].taskKind == 0) {
                if(karts[0].lapsDone == 3) {
                    this.smallFont.drawString(g, 204, 8, (new StringBuffer()).append(": ").append((karts[0].targetTimes[karts[0].lapsDone - 1] - karts[0].lapCounts[karts[0].lapsDone - 1]) / 10).toString());
                } else {
                    this.smallFont.drawString(g, 204, 8, (new StringBuffer()).append(": ").append((karts[0].targetTimes[karts[0].lapsDone] - karts[0].lapCounts[karts[0].lapsDone]) / 10).toString());
                }
            } else if(karts[0].lapsDone == 1) {
                this.smallFont.drawString(g, 204, 8, (new StringBuffer()).append(": ").append((karts[0].targetTimes[karts[0].lapsDone - 1] - karts[0].lapCounts[karts[0].lapsDone - 1]) / 10).toString());
            } else {
                this.smallFont.drawString(g, 204, 8, (new StringBuffer()).append(": ").append((karts[0].targetTimes[karts[0].lapsDone] - karts[0].lapCounts[karts[0].lapsDone]) / 10).toString());
            }
        } else if(karts[0].lapsDone == 3) {
            this.drawLapTime(g, karts[0].lapsDone - 1, 170, 9);
        } else {
            this.drawLapTime(g, karts[0].lapsDone, 170, 9);
        }
        this.scoreFont.drawString(g, 75, 40, (new StringBuffer()).append(karts[0].currentSpeed).append("km").toString());
        // After lap 1 or 2, while showLapSplit is set, a black strip shows the lap just finished;
        // task kinds 1 and 2 skip it.
        if(karts[0].showLapSplit && (karts[0].lapsDone == 1 || karts[0].lapsDone == 2) && (gameMode != 2 || karts[0].taskKind == 0)) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 90, 240, 12);
            this.drawLapTime(g, karts[0].lapsDone - 1, 88, 92);
        }
        // The red warning strip uses the same band as the split, so it covers the split when both
        // are active.
        if(karts[0].wrongDirection) {
            g.setColor(255, 0, 0);
            g.fillRect(0, 90, 240, 12);
            this.smallFont.drawString(g, 120, 91, "Wrong Direction", (byte)1);
        }
        drawKartMarker(g);
        if(gameMode == 0 || gameMode == 1) {
            GameAssets.flushFrame(g, this.placeIcons[0], 7, 33);
        }
        if(gameMode == 2 && karts[0].taskKind == 1) {
            GameAssets.flushFrame(g, 39, 170 + GameAssets.nextFlag, 25 + GameAssets.currentFlag);
            this.smallFont.drawString(g, 196, 37, (new StringBuffer()).append("x  ").append(karts[0].eggCount).toString());
        }
        GameAssets.flushFrame(g, 252, karts[0].x - karts[0].camX - 5, karts[0].y - karts[0].camY - 23);
        // Items 32 and 33 and the jump or bounce states add an animated frame over the kart.
        if(karts[0].pendingItem == 32 || karts[0].pendingItem == 33) {
            GameAssets.drawCurrentFrame(g, 13, karts[0].x - karts[0].camX, karts[0].y - karts[0].camY, 0);
        }
        if(karts[0].jumping || karts[0].bouncing) {
            GameAssets.drawCurrentFrame(g, 12, karts[0].x - karts[0].camX, karts[0].y - karts[0].camY, 0);
        }
    }
    
    /**
     * Shows the Yes/No retry box once both halves are centred, outlining the current choice in
     * red, and always draws the sliding halves.
     */
    private void renderResult(Graphics g) {
        if(this.panelX == 120 && this.panelY == 120) {
            this.smallFont.drawString(g, 120, 180, "Retry", (byte)1);
            this.smallFont.drawString(g, 60, 195, "YES");
            this.smallFont.drawString(g, 160, 195, "NO");
            g.setColor(255, 0, 0);
            if(this.yesSelected) {
                g.drawRect(58, 193, 25, 12);
            } else {
                g.drawRect(158, 193, 20, 12);
            }
            GameAssets.drawObjects(g, 110, 44, 95);
        }
        GameAssets.flushFrame(g, 225, this.panelX - GameAssets.spriteWidths[225] / 2, 123);
        GameAssets.flushFrame(g, 226, this.panelY - 3 - GameAssets.spriteWidths[226] / 2, 123 + GameAssets.spriteHeights[225]);
    }
    
    /**
     * Shows the results. Task and tutorial runs get the kart picture with task results or the
     * tutorial text. Series and timed races get all four karts in rows ordered by place, with lap
     * times in state 7 and scores in state 8.
     */
    private void renderScoreboard(Graphics g) {
        int i;
        for(i = 0; i < 4; ++i) {
            GameAssets.drawObjects(g, 105, i * 60, 0);
        }
        drawBackground(g);
        if(gameMode == 2) {
            GameAssets.drawObjects(g, 118, 0, 0);
            this.mediumFont.drawString(g, 154, 93, "RECORD");
        } else if(this.state == 7) {
            GameAssets.drawObjects(g, 103, -40, 0);
            this.mediumFont.drawString(g, 154, 93, "RECORD");
        } else {
            GameAssets.drawObjects(g, 117, -40, 0);
        }
        // Any mode other than 0 and 1 takes the single-kart layout.
        if(gameMode != 0 && gameMode != 1) {
            GameAssets.drawFrame(g, 21 + this.kartIndex, 60 - GameAssets.frameWidths[21 + this.kartIndex] / 2, 117 - GameAssets.frameHeights[21 + this.kartIndex] / 2, 0);
            this.renderTaskInfo(g);
            if(trackId != 0) {
                if(this.taskAccomplished) {
                    this.largeFont.drawString(g, 85, 245, "Task Accomplished!", (byte)1);
                } else {
                    this.largeFont.drawString(g, 85, 245, "Task Failed!", (byte)1);
                }
                this.largeFont.drawString(g, 85, 245 + this.largeFont.getHeight(), this.unlockMessage, (byte)1);
            } else {
                i = 0;
                while(i < this.resultLines.length) {
                    this.largeFont.drawString(g, 30, 245 + i * this.largeFont.getHeight(), this.resultLines[i]);
                    ++i;
                }
            }
        } else {
            // Only the player's row slides in, 3 pixels per frame up to 18.
            if(this.loadSlide < 18) {
                this.loadSlide += 3;
            }
            // Each row sits 40 pixels below the one above by place: y = 60 + 40 * place.
            GameAssets.drawObjects(g, 113, -40 + this.loadSlide, 60 + 40 * karts[0].place);
            GameAssets.drawFrame(g, 140, 0, 60 + 40 * karts[0].place + 3, 0);
            this.setPlaceIcon(karts[0].place, 0);
            GameAssets.flushFrame(g, this.placeIcons[0], 0 + this.loadSlide, 60 + 40 * karts[0].place + 2);
            this.mediumFont.drawString(g, 75 + this.loadSlide, 60 + 40 * karts[0].place + 7, "YOU");
            GameAssets.drawSprite(g, karts[0].characterId, 9, 53 + this.loadSlide, 60 + 40 * karts[0].place + 10, 0);
            // Opponent icons are refreshed from their current places before being drawn, so they
            // match the re-ranking done on the results screen.
            for(i = 1; i < 4; ++i) {
                this.setPlaceIcon(karts[i].place, i);
                GameAssets.flushFrame(g, this.placeIcons[i], 0, 60 + 40 * karts[i].place + 2);
                this.mediumFont.drawString(g, 73, 60 + 40 * karts[i].place + 7, "COM");
                GameAssets.drawSprite(g, karts[i].characterId, 9, 57, 60 + 40 * karts[i].place + 10, 0);
            }
            int line;
            // The hint under "Track Completed!" is rebuilt on each paint from the current trackId.
            if(this.state == 7) {
                for(line = 0; line < 3; ++line) {
                    this.drawLapTime(g, line, 152, 100 + 15 * (line + 1));
                }
                this.largeFont.drawString(g, 84, 245, "Track Completed!", (byte)1);
                if(gameMode == 0) {
                    this.buildScoreLines();
                    for(line = 0; line < this.scoreLines.length; ++line) {
                        this.largeFont.drawString(g, 86, 260 + line * this.largeFont.getHeight(), this.scoreLines[line], (byte)1);
                    }
                }
            }
            if(this.state == 8) {
                for(line = 0; line < 4; ++line) {
                    if(line == 0) {
                        this.mediumFont.drawString(g, 120 + this.loadSlide, 60 + 40 * karts[0].place, "score");
                        // Adding 100 and dropping the first character pads the score to two
                        // digits: 7 becomes "107", then "07".
                        this.scoreFont.drawString(g, 133 + this.loadSlide, 60 + 40 * karts[0].place + 13, (new StringBuffer()).append("").append(karts[0].points + 100).toString().substring(1));
                    } else {
                        this.mediumFont.drawString(g, 120, 60 + 40 * karts[line].place, "score");
                        this.scoreFont.drawString(g, 133, 60 + 40 * karts[line].place + 13, (new StringBuffer()).append("").append(karts[line].points + 100).toString().substring(1));
                    }
                }
                this.largeFont.drawString(g, 85, 245, this.statusLines[0], (byte)1);
                this.largeFont.drawString(g, 85, 245 + this.largeFont.getHeight(), this.unlockMessage, (byte)1);
                this.mediumFont.drawString(g, 85, 270, " Unlocked!", (byte)1);
            }
        }
        this.drawSoftKeys(g, "   OK", null);
    }
    
    /**
     * Shows the lap times relevant to the task kind. Kinds 1 and 2 show only lap 0, since lap is
     * still 0 on those paths.
     */
    private void renderTaskInfo(Graphics g) {
        int lap = 0;
        if(karts[0].taskKind == 0) {
            lap = 0;
            while(lap < 3) {
                this.drawLapTime(g, lap, 152, 100 + 15 * (lap + 1));
                ++lap;
            }
        } else if(karts[0].taskKind == 1) {
            GameAssets.flushFrame(g, 39, 160, 115);
            this.smallFont.drawString(g, 185, 129, (new StringBuffer()).append("x  ").append(karts[0].eggCount).toString());
            this.drawLapTime(g, lap, 152, 145);
        } else if(karts[0].taskKind == 2) {
            this.drawLapTime(g, lap, 152, 130);
        }
    }
    
    /**
     * Formats a best time, held in tenths, as mm:ss, using +100 and the last two characters to
     * pad. Example: 754 gives 75 s, so minutes 101 becomes "01" and seconds 115 becomes "15",
     * drawn as 01:15.
     */
    private void drawTrackTime(Graphics g, int track, int x, int y) {
        String minutes = (new StringBuffer()).append(bestTimes[track] / 10 / 60 + 100).append("").toString();
        minutes = minutes.substring(minutes.length() - 2);
        String seconds = (new StringBuffer()).append(bestTimes[track] / 10 % 60 + 100).append("").toString();
        seconds = seconds.substring(seconds.length() - 2);
        this.smallFont.drawString(g, x, y, (new StringBuffer()).append(minutes).append(":").append(seconds).toString());
    }
    
    /**
     * Same mm:ss formatting as drawTrackTime, applied to the player's lap count with its LAP label
     * in front.
     */
    private void drawLapTime(Graphics g, int lap, int x, int y) {
        String minutes = (new StringBuffer()).append(karts[0].lapCounts[lap] / 10 / 60 + 100).append("").toString();
        minutes = minutes.substring(minutes.length() - 2);
        String seconds = (new StringBuffer()).append(karts[0].lapCounts[lap] / 10 % 60 + 100).append("").toString();
        seconds = seconds.substring(seconds.length() - 2);
        this.timeFont.drawString(g, x, y, (new StringBuffer()).append(lapLabels[lap]).append("  ").append(minutes).append(":").append(seconds).toString());
    }
    
    // scrolling tiled backdrop; every other row is shifted by half a tile
    public static void drawBackground(Graphics g) {
        boolean evenRow = true;
        for(int row = 0; row < 17; ++row) {
            for(int col = 0; col < 7; ++col) {
                if(evenRow) {
                    g.drawImage(203, bgOffsetX + col * 40, bgOffsetY + row * 20);
                } else {
                    g.drawImage(203, bgOffsetX + 20 + col * 40, bgOffsetY + row * 20);
                }
            }
            evenRow = !evenRow;
        }
        // Each call moves the tiles one pixel right and one up. After 20 calls the rows have moved
        // exactly one row up and half a tile right, which matches the alternating row shift, so
        // resetting to -10,-10 continues the pattern without a jump.
        ++bgOffsetX;
        --bgOffsetY;
        ++bgTileCounter;
        if(bgTileCounter == 20) {
            bgTileCounter = 0;
            bgOffsetX = -10;
            bgOffsetY = -10;
        }
    }
    
    /**
     * Draws the minimap 10 pixels inside the bottom-right corner, sized by the track's sprite 235
     * + trackId. Kart positions are divided by 39 for their markers, with opponents shown only in
     * modes 0 and 1 and the player drawn last, on top.
     */
    private static void drawKartMarker(Graphics g) {
        GameAssets.drawCurrentFrame(g, 74 + trackId, 240 - g.spriteWidth(235 + trackId) - 10, 320 - g.spriteHeight(235 + trackId) - 10, 0);
        if(gameMode == 0 || gameMode == 1) {
            GameAssets.flushFrame(g, 253, 240 - g.spriteWidth(235 + trackId) - 10 + karts[1].x / 39 - 5, 320 - g.spriteHeight(235 + trackId) - 10 + karts[1].y / 39 - 5);
            GameAssets.flushFrame(g, 254, 240 - g.spriteWidth(235 + trackId) - 10 + karts[2].x / 39 - 5, 320 - g.spriteHeight(235 + trackId) - 10 + karts[2].y / 39 - 5);
            GameAssets.flushFrame(g, 255, 240 - g.spriteWidth(235 + trackId) - 10 + karts[3].x / 39 - 5, 320 - g.spriteHeight(235 + trackId) - 10 + karts[3].y / 39 - 5);
        }
        GameAssets.flushFrame(g, 252, 240 - g.spriteWidth(235 + trackId) - 10 + karts[0].x / 39 - 6, 320 - g.spriteHeight(235 + trackId) - 10 + karts[0].y / 39 - 5);
    }
    
    /**
     * A null label skips that side. Both labels sit 5 pixels above the bottom, at x 20 on the left
     * and x 220 on the right.
     */
    private void drawSoftKeys(Graphics g, String left, String right) {
        if(left != null) {
            this.smallFont.drawString(g, 20, 320 - this.smallFont.getHeight() - 5, left);
        }
        if(right != null) {
            this.smallFont.drawString(g, 220, 320 - this.smallFont.getHeight() - 5, right, (byte)2);
        }
    }
    
    /**
     * Same view as renderRaceHud but with only the lap time, speed, wrong-direction notice and
     * minimap. The time holds lap 1 once the single lap is done.
     */
    private void renderTutorialHud(Graphics g) {
        GameAssets.drawTrackLayer(g, trackId, 3, -karts[0].camX, -karts[0].camY);
        GameAssets.drawTrackLayer(g, trackId, 1, -karts[0].camX, -karts[0].camY);
        GameAssets.drawTrackLayer(g, trackId, 2, -karts[0].camX, -karts[0].camY);
        GameAssets.drawObjects(g, 102, 0, 0);
        g.paintRegion(209, 43, 9, karts[0].coal * 98 / (this.coalTable[this.kartIndex] * 10), 7, 0, 0);
        g.clipRect(0, 0, 240, 320);
        if(karts[0].lapsDone == 1) {
            this.drawLapTime(g, karts[0].lapsDone - 1, 170, 9);
        } else {
            this.drawLapTime(g, karts[0].lapsDone, 170, 9);
        }
        this.scoreFont.drawString(g, 75, 40, (new StringBuffer()).append(karts[0].currentSpeed).append("km").toString());
        if(karts[0].wrongDirection) {
            g.setColor(255, 0, 0);
            g.fillRect(0, 90, 240, 12);
            this.smallFont.drawString(g, 120, 91, "Wrong Direction", (byte)1);
        }
        drawKartMarker(g);
    }
    
    /**
     * Plain screen shown for state 11 until startTrack runs on the next tick.
     */
    private void renderLoading(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 240, 320);
        this.smallFont.drawString(g, 120, 140, "Loading... ", (byte)1);
    }
    
    private void renderCredits(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 240, 320);
        for(int line = 0; line < this.endingLines.length; ++line) {
            this.smallFont.drawString(g, 120, this.endingY + line * (this.smallFont.getHeight() + 3), this.endingLines[line], (byte)1);
        }
    }
    
    /**
     * Clears the flag for a released key. The negative codes and number keys 2, 4, 5, 6 and 8 map
     * to the same flags as in handleKey; keys 0, 1, 3, 7 and all others are ignored.
     */
    public final void cancelPending(int keyCode) {
        switch(keyCode) {
            case -7:
                backPressed = false;
                return;
            case -6:
                selectPressed = false;
                return;
            case -5:
            case Canvas.KEY_NUM5:
                actionPressed = false;
                return;
            case -4:
            case Canvas.KEY_NUM6:
                rightPressed = false;
                return;
            case -3:
            case Canvas.KEY_NUM4:
                leftPressed = false;
                return;
            case -2:
            case Canvas.KEY_NUM8:
                downPressed = false;
                return;
            case -1:
            case Canvas.KEY_NUM2:
                upPressed = false;
                return;
            case Canvas.KEY_NUM0:
                return;
            case Canvas.KEY_NUM1:
                return;
            case Canvas.KEY_NUM3:
                return;
            case Canvas.KEY_NUM7:
                return;
            default:
                return;
        }
    }
    
    /**
     * Sets the flag for a pressed key. The update methods clear it after reading, so holding a key
     * does not repeat it unless the host sends the event again.
     */
    public final void handleKey(int keyCode) {
        switch(keyCode) {
            case -7:
                backPressed = true;
                return;
            case -6:
                selectPressed = true;
                return;
            case -5:
            case Canvas.KEY_NUM5:
                actionPressed = true;
                return;
            case -4:
            case Canvas.KEY_NUM6:
                rightPressed = true;
                return;
            case -3:
            case Canvas.KEY_NUM4:
                leftPressed = true;
                return;
            case -2:
            case Canvas.KEY_NUM8:
                downPressed = true;
                return;
            case -1:
            case Canvas.KEY_NUM2:
                upPressed = true;
                return;
            case Canvas.KEY_NUM0:
                return;
            case Canvas.KEY_NUM1:
                return;
            case Canvas.KEY_NUM3:
                return;
            case Canvas.KEY_NUM7:
                return;
            default:
                return;
        }
    }
}

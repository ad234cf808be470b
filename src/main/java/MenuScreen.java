/*
 * Implements the game's non-race screens as one GameScreen whose behaviour is chosen by the
 * display's current screen number. start builds the item strings for that number, tick advances
 * timers, paint draws, and handleKey routes key codes to a per-screen handler. setScreen creates a
 * fresh instance for each switch unless lock mode is 2, so selection, cursor and timer fields
 * begin at zero on every screen. Handlers change screens only through setScreen and use the
 * display's lock mode as a flag. Back to Title from the pause menu sets 1, which makes the title
 * menu offer Resume Game and the mode menu ask before overwriting; resuming sets 2 so setScreen
 * reuses the object already in slot 13. The static gameMode and the RaceScreen key flags are
 * shared with the race code.
 */
import javax.microedition.lcdui.Canvas;

public final class MenuScreen
        implements GameScreen {
    private Assets state;
    private GameDisplay display;
    private String title;
    private String[] items;
    /**
     * Row of the highlight among the three drawn rows (0 to 2) on the title and mode menus;
     * selected minus cursorRow is the first item drawn.
     */
    public int cursorRow = 0;
    /**
     * Index of the highlighted item in items; on the instructions and about screens it is instead
     * the first wrapped line shown.
     */
    public int selected = 0;
    /**
     * Tick counter: counts up to drive the splash fade and the switch away from it, and cycles 0
     * to 9 on the press-any-key screen to blink the prompt.
     */
    private int elapsed = 0;
    /**
     * Last key passed to handleKey, replayed by tick on the scroll screens; -9999 marks that
     * nothing should be replayed.
     */
    private int pendingKey;
    /**
     * Ticks left before that replay; handleKey resets it to 5 on every key.
     */
    private int countdown;
    /**
     * Screen 16 is a two-step dialog: true while the erase question is shown, false while the
     * tutorial question is shown.
     */
    public boolean confirming = true;
    private BitmapFont menuFont;
    private BitmapFont textFont;

    /**
     * Set on the mode menu: 0 for Championship, 1 for Free Mode, 2 for Task Mode. Being static, it
     * outlives the menu instance that set it.
     */
    public static int gameMode = 0;

    public MenuScreen(GameDisplay display, Assets gameRef) {
        this.display = display;
        state = gameRef;
    }

    /**
     * Runs once per switch to this screen. It builds both fonts, then fills items, and title for
     * some screens, for the current screen number. Screens with no case here leave items null, so
     * their paint and key paths must not read it.
     */
    public final void start() {
        // menuFont draws the dialogs and scrolled text; textFont draws menu rows, soft keys and
        // prompts.
        menuFont = new BitmapFont((short) 230, Assets.largeFontWidths,
                                  (byte) 11, Assets.largeFontPixels);
        textFont = new BitmapFont((short) 233, Assets.smallFontWidths,
                                  (byte) 10, Assets.smallFontPixels);
        switch (display.getCurrentScreen()) {
        case 15:
            // Lock mode 1 is set by Back to Title on the pause menu, and in that case Resume Game
            // is listed first.
            if (display.getLockMode() == 1) {
                items = new String[] {
                        "Resume Game", "New Game", "Continue", "Clear Record",
                        "Settings", "Instructions", "About"};
            } else {
                items = new String[] {
                        "New Game", "Continue", "Clear Record", "Settings",
                        "Instructions", "About"};
            }

            break;

        case 3:
            items = new String[] {
                    "Championship", "Task Mode", "Free Mode"};
            break;

        // Screen 16 opens on the erase question; handleConfirmKey later rewrites these three
        // strings in place.
        case 16:
            items = new String[] {
                    "This will erase all", "saved game records",
                    "Are you sure?"};
            break;

        case 17:
            items = new String[] {
                    "This will erase the", "current saved game",
                    "Are you sure?"};
            break;

        case 10:
            items = new String[] {
                    "This will erase the ", "saved time record",
                    "Are you sure?", ""};
            break;

        case 4:
        case 5:
            // Settings reached from the title (4) and from the pause menu (5) share these items.
            // The On or Off word at the end of each string is the pending value that
            // handleSettingsKey edits and later applies.
            items = new String[2];
            items[0] = "Sound";
            if (SoundManager.isSoundOn()) {
                // handleSettingsKey writes back identical strings when toggling, so this padding
                // and the one there must stay the same.
                items[0] += "                  On";
            } else {
                items[0] += "                  Off";
            }
            items[1] = "Vibration";
            if (SoundManager.isVibrationOn()) {
                items[1] += "         On";
            } else {
                items[1] += "         Off";
            }
            title = "Settings";
            break;
        case 6:
            items = new String[] {
                    "Resume Game", "Settings", "Back to Title"};
            title = "Paused";
            break;
        case 8:
            // wrapText turns the text into the line array that paintScrollList shows, using
            // textWidth as the width limit.
            items = menuFont.wrapText(
                    ("Descriptions:\n" +
                     "Crash and hit the track in the\nmost fast-paced and exciting\n" +
                     "adventure in the Prehistoric Times!\nStone Age Racing blends\n" +
                     "luscious graphics and\nincredible gameplay with\nfurious tracks and more\nfun than the classic\n" +
                     "kart-racing titles.\nStrive for this Prehistoric championship!\n" +
                     "is Stone Age Racing Game.\n\n" +
                     "How to play:\n" +
                     "Your aim is to finish the lap in\nthe best time and score for the\nhighest. Try your best to score\nthe best lap time for stage\nclearance.\n\n" +
                     "Keypad control:\n" +
                     "2/Up: Accelerate\n4/Left: Turn Left\n6/Right: Turn Right\n8/Down: Decelerate\n" +
                     "Left Softkey : Back to Title\n" +
                     "Right Softkey : Paused" ).
                    toCharArray(), textWidth);
            title = "Instructions";
            break;
        case 9:
            StringBuffer sText = new StringBuffer();
            sText.append("Pebble Studio\nStone Age Racing\nV.1.0.0\n");
            sText.
                    append(getVersionString() + "\n");
            sText.
                    append("Program by Pebble Studio.\n(c) Pebble Studio 2007.\nAll Rights Reserved.\nhttp://www.pebblestudio.example");
            items = menuFont.wrapText(sText.toString().toCharArray(),
                                      textWidth);
            title = "About";
            break;

        case 1:
            //logo
            display.getGraphics().blendSprite(23, 23, 100 * (10 - elapsed) / 10, 0xFF, 0xFF, 0xFF);
            break;
        case 14:
            break;
        default:
            break;
        }
    }

    public final void flushGraphics() {
        display.getGraphics().flush();
    }

    public final void stopAudio() {
        SoundManager.stop();
    }

    /**
     * Per-frame update for the screens that animate or wait; screens with no case do nothing.
     */
    public final void tick() {
        switch (display.getCurrentScreen()) {
	        case 0:
	        	break;
        case 14:
            updateLoading();
            break;
        case 1:
            // Splash timing: ticks 1 to 10 lower the blend from 90 to 0 in steps of 10 (tick 1
            // gives (10 - 1) * 100 / 10 = 90), ticks 11 to 20 hold, and tick 21 moves on to screen
            // 2.
            elapsed++;
            if (elapsed > 20) {
                display.setScreen((byte) 2);
            } else if (elapsed <= 10) {
                display.getGraphics().blendSprite(23, 23, (10 - elapsed) * 100 / 10, 0xFF, 0xFF, 0xFF);
            }
            break;
        case 2:
            elapsed++;
            // Wraps to 0..9; paintPressAnyKey shows the prompt for values 0 to 6, so it is visible
            // for 7 ticks out of every 10.
            elapsed %= 10;
            break;
        case 8:
        case 9:
            // Key repeat for scrolling. handleKey stores the key and sets countdown to 5, each
            // tick here counts down, and at zero handleKey runs again and re-arms the countdown. A
            // held key therefore scrolls one line every 5 ticks until cancelPending stores -9999.
            // The initial pendingKey of 0 causes no replay because countdown starts at 0.
            if (pendingKey != -9999 && countdown > 0) {
                if (--countdown == 0) {
                    handleKey(pendingKey);
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Dispatches on the current screen number; numbers without a case draw nothing here.
     */
    public final void paint(Graphics g) {
        switch (display.getCurrentScreen()) {
        case 0:
        	paintSoundPrompt(g);
        	break;
        case 14:
            paintLoading(g);
            break;
        case 1:
            paintSplash(g);
            break;
        case 2:
            paintPressAnyKey(g);
            break;

        case 15:
            paintMenuList(g);
            break;

        case 3:
            paintModeMenu(g);
            break;

        case 16:
            paintConfirm(g);
            break;

        case 17:
            paintConfirm(g);
            break;

        case 10:
            paintConfirmDialog(g);
            break;
        case 4:
        case 5:
            paintSettings(g);
            break;
        case 6:
            paintPauseMenu(g);
            break;
        case 8:
            paintInstructions(g);
            break;
        case 9:
            paintAbout(g);
            break;
        }
    }

    /**
     * Returns "V." plus the MIDlet-Version application property only when it is non-blank and its
     * second character is a dot. For example, "1.0.0" gives "V.1.0.0", while "10.1" or a missing
     * property gives no text.
     */
    private String getVersionString() {
        String kVersionString = "";

        String sV = display.getAppProperty("MIDlet-Version");
        if((sV != null) && (!sV.trim().equals("")) && (sV.length() >= 2) && (sV.charAt(1) == '.')) {
            kVersionString = "V." + sV;
        }

        return kVersionString;
    }

    private static void paintSplash(Graphics g) {
        g.setColor(255, 255, 255);
        // Clears the fixed 240 by 320 area that the layout numbers in this class are built around.
        g.fillRect(0, 0, 240, 320);
        // Centres sprite 23 by halving the spare width and height with a shift; for example, a
        // 100-pixel-wide sprite lands at x = (240 - 100) >> 1 = 70.
        g.drawImage(23,
                    (240 -
                     g.spriteWidth(23)) >>
                    1,
                    (320 -
                     g.spriteHeight(23)) >>
                    1);
    }

    private void paintPressAnyKey(Graphics g) {
        g.drawImage(24, 0, 0);

        if (elapsed <= 6) {
            textFont.
                    drawString(g, 120, 240,
                             "Press Any Key", (byte) 1);
        }

    }

    private void paintMenuList(Graphics g) {
        g.drawImage(24, 0, 0);
        GameAssets.drawObjects(g, 101, 0, 216);
        // The list scrolls so that the highlighted item sits at cursorRow; for example, selected 4
        // with cursorRow 2 draws items 2, 3 and 4.
        int i = selected - cursorRow;
        for (int itemCount = 0;
                     itemCount < 3 && i < items.length; i++, itemCount++) {
            textFont.
                    drawString(g, 120, 234 + itemCount * 15,
                             items[i], (byte) 1);
        }
        // The two marker frames flank the highlighted row. They move 15 pixels per row to match
        // the item spacing and sit 6 pixels above that row's text y.
        GameAssets.drawFrame(g, 140, 44, 228 + 15 * cursorRow, 0);
        GameAssets.drawFrame(g, 141, 183, 228 + 15 * cursorRow, 0);
        paintSoftKeys(g, "Select", "Exit");
    }

    /**
     * Screens 16 and 17 share the dialog layout and differ only in their items.
     */
    private void paintConfirm(Graphics g) {

        paintConfirmDialog(g);

    }

    /**
     * Same layout and scrolling as paintMenuList, with Back instead of Exit as the right label.
     */
    private void paintModeMenu(Graphics g) {
        g.drawImage(24, 0, 0);
        GameAssets.drawObjects(g, 101, 0, 216);
        int i = selected - cursorRow;
        for (int itemCount = 0;
                     itemCount < 3 && i < items.length; i++, itemCount++) {
            textFont.
                    drawString(g, 120, 234 + itemCount * 15,
                             items[i], (byte) 1);
        }
        GameAssets.drawFrame(g, 140, 44, 228 + 15 * cursorRow, 0);
        GameAssets.drawFrame(g, 141, 183, 228 + 15 * cursorRow, 0);
        paintSoftKeys(g, "Select", "Back");
    }

    /**
     * Draws only items 0 to 2, so the fourth string given for screen 10 is not shown. Every screen
     * routed here needs at least three items.
     */
    private void paintConfirmDialog(Graphics g) {
        g.drawImage(24, 0, 0);
        GameAssets.drawObjects(g, 121, 0, 216);
        menuFont.
                drawString(g, 120, 234, items[0],
                         (byte) 1);
        menuFont.
                drawString(g, 120, 249, items[1],
                         (byte) 1);
        menuFont.
                drawString(g, 120, 264, items[2],
                         (byte) 1);
        paintSoftKeys(g, "YES", "NO");
    }

    /**
     * Draws object 105 at x 0, 60, 120 and 180 across the 240-pixel width, then the shared race
     * background and a panel.
     */
    private void paintSettings(Graphics g) {
        for (int i = 0; i < 4; i++) {
            GameAssets.drawObjects(g, 105, i * 60, 0);
        }
        RaceScreen.drawBackground(g);
        GameAssets.drawObjects(g, 119, 0, 0);

        for (int i = 0; i < 2; i++) {
            textFont.
                    drawString(g, 120, 113 + i * 25,
                             items[i], (byte) 1);
        }

        // Settings rows are 25 pixels apart and the two-item list never scrolls, so the markers
        // follow selected directly.
        GameAssets.drawFrame(g, 140, 32, 107 + selected * 25, 0);
        GameAssets.drawFrame(g, 141, 196, 107 + selected * 25, 0);
        paintSoftKeys(g, "Select", "Confirm");
        // Centres frame 345 by subtracting half its width from the screen centre at x 120.
        GameAssets.drawFrame(g, 345, 120 - GameAssets.frameWidths[345] / 2, 9, 0);
    }

    private void paintPauseMenu(Graphics g) {
        for (int i = 0; i < 4; i++) {
            GameAssets.drawObjects(g, 105, i * 60, 0);
        }
        RaceScreen.drawBackground(g);
        GameAssets.drawObjects(g, 119, 0, 0);

        // Pause rows are 15 pixels apart, unlike the 25 used by settings; the markers below use
        // the same step.
        for (int i = 0; i < 3; i++) {
            textFont.
                    drawString(g, 120, 113 + i * 15,
                             items[i], (byte) 1);
        }

        GameAssets.drawFrame(g, 140, 32, 107 + selected * 15, 0);
        GameAssets.drawFrame(g, 141, 196, 107 + selected * 15, 0);
        // No right label is drawn, matching handlePauseKey, which has no case for that key.
        paintSoftKeys(g, "Select", null);
        textFont.
                drawString(g, 120, 17, title, (byte) 1);
    }

    /**
     * Layout for the wrapped-text screens: textWidth is the wrap limit, itemX and itemY place the
     * first visible line, and visibleRows is how many lines show at once.
     */
    public static int textWidth = 160;
    public static int titleY = 50;
    public static int itemX = 44;
    public static int itemY = 105;
    public static int visibleRows = 6;

    private void paintInstructions(Graphics g) {
        for (int i = 0; i < 4; i++) {
            GameAssets.drawObjects(g, 105, i * 60, 0);
        }
        RaceScreen.drawBackground(g);
        GameAssets.drawObjects(g, 120, 0, 0);
        paintScrollList(g, itemX, itemY);
        paintSoftKeys(g, null, "Back");
        // paintAbout reuses this method, and this check keeps the instructions heading frame off
        // the about screen.
        if(display.getCurrentScreen() == 8) {
        	GameAssets.drawFrame(g, 344, 120 - GameAssets.frameWidths[344] / 2, 10, 0);
        }
    }

    private void paintAbout(Graphics g) {
        // Uses the instructions layout and adds its own centred heading frame 343.
        paintInstructions(g);
        GameAssets.drawFrame(g, 343, 120 - GameAssets.frameWidths[343] / 2, 11, 0);
    }

    private void paintScrollList(Graphics g, int x, int y) {
        // Line pitch is the large font's height plus 2 pixels.
        int fontHeight = menuFont.getHeight() + 2;
        for (int i = selected; i < selected + visibleRows && i < items.length;
                                i++) {
            menuFont.drawString(g, x,
                             y + (i - selected) * fontHeight,
                             items[i]);
        }
        // Scroll arrows appear only when the text is longer than the window. The lower arrow hides
        // once selected reaches items.length - visibleRows, the same limit handleScrollKey stops
        // at.
        if (items.length > visibleRows) {
            if (selected != 0) {
                GameAssets.drawFrame(g, 143, 110, 76, 0);
            }
            if (selected != items.length - visibleRows) {
                GameAssets.drawFrame(g, 142, 110, 197, 0);
            }
        }
    }

    /**
     * Draws the left label at x 20 and the right label at x 220 with alignment flag 2, both 5
     * pixels above the bottom edge; passing null omits a label.
     */
    private void paintSoftKeys(Graphics g, String lsk,
                               String rsk) {
        if (lsk != null) {
            textFont.
                    drawString(g, 20, 320 - textFont.getHeight() - 5, lsk);
        }
        if (rsk != null) {
            textFont.
                    drawString(g, 230 - 10, 320 - textFont.getHeight() - 5,
                            rsk, (byte) 2);
        }
    }

    /**
     * Stops the tick-driven repeat; the key code is not consulted, so any release ends it.
     */
    public final void cancelPending(int keyCode) {
        pendingKey = -9999;
    }

    /**
     * Every key is recorded for the scroll-screen repeat before dispatch, including keys on
     * screens that never replay it. Screens without a case ignore keys.
     */
    public final void handleKey(int keyCode) {
        pendingKey = keyCode;
        countdown = 5;
        switch (display.getCurrentScreen()) {
        case 15:
            handleMenuKey(keyCode);
            break;

        case 10:
            handleResetKey(keyCode);
            break;

        case 17:
            handleEraseKey(keyCode);
            break;

        case 3:
            handleModeKey(keyCode);
            break;

        case 16:
            handleConfirmKey(keyCode);
            break;
        case 0:
        	handleSoundPromptKey(keyCode);
        	break;
        case 4:
        case 5:
            handleSettingsKey(keyCode);
            break;
        case 6:
            handlePauseKey(keyCode);
            break;
        case 2:
            // Any key code leaves the press-any-key screen; sound 0 is started as the title menu
            // opens.
            SoundManager.play(0,false);
            display.setScreen((byte) 15);
            break;
        case 8:
        case 9:
            handleScrollKey(keyCode);
            break;
        }
    }

    /**
     * From the erase question, -6 calls tutorialStart and switches to the tutorial question, while
     * -7 returns to the title menu. From the tutorial question, -6 starts a race with lock mode 0,
     * while -7 clears the save flag and data and opens the mode menu. Both second-step keys set
     * confirming back to true.
     */
    private void handleConfirmKey(int keyCode) {
        switch (keyCode) {
        case -6:
            if (confirming) {
            	state.tutorialStart();
            	confirming = false;
            } else {
                confirming = true;
                display.setLockMode((byte) 0);
                display.setScreen(
                    (byte) 13);
            }
            break;
        case -7:
            if (confirming) {
                display.setScreen(
                    (byte) 15);
            } else {
                confirming = true;
                Assets.hasSave = false;
                Assets.clearSaveData();
                display.setScreen(
                    (byte) 3);
            }
            break;
        }
        // Rewrites items after the key so the next paint shows the question that matches the new
        // confirming value.
        if(confirming)
        {
        	items[0] = "This will erase all";
        	items[1] = "saved game records";
        	items[2] = "Are you sure?";
        }
        else
        {
        	items[0] = "Do you want to";
        	items[1] = "start the tutorial?";
        	items[2] = "";
        }
    }
    
    /**
     * Only -6 and -7 answer the prompt; any other key returns without leaving screen 0. -6 turns
     * sound on, -7 turns it off, and then the loading screen (14) starts.
     */
    private void handleSoundPromptKey(int keyCode) {
    	boolean soundOn;
    	switch(keyCode) {
		case -6: soundOn = true; break;
		case -7: soundOn = false; break;
		default: return;
		}
    	
		SoundManager.setSoundOn(soundOn);
		display.setScreen((byte) 14);
	}
    
    private void paintSoundPrompt(Graphics g) {
    	g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);
    	// Centres vertically using the large font's height while drawing with the small font.
    	textFont.drawString(g, 240 >> 1, (320 - menuFont.getHeight()) >> 1, "Enable Sound?", (byte) 1);
    	paintSoftKeys(g, "YES", "NO");
    }

    /**
     * -7 goes back to the mode menu. -6 frees sprites 63 to 199 and clears lock mode before
     * starting a race. With lock mode 0, setScreen creates a new RaceScreen in slot 13 instead of
     * reusing one.
     */
    private void handleEraseKey(int keyCode) {
        switch (keyCode) {
        case -7:
            display.setScreen((byte) 3);
            break;
        case -6:
        	Graphics g = display.getGraphics();
        	for(int i=63; i<=199; ++i) {
        		g.freeSprite(i);
        	}
            display.setLockMode((byte) 0);
            display.setScreen(
                (byte) 13);
            break;
        }
    }

    /**
     * -2 and 8 move down, and -1 and 2 move up. selected is clamped to the items and cursorRow to
     * 0..2, so the highlight stays within the three drawn rows. For example, pressing down four
     * times on a 6-item list gives selected 4 and cursorRow 2, so items 2 to 4 are shown.
     */
    private void handleMenuKey(int keyCode) {
        switch (keyCode) {
        case -2:
        case Canvas.KEY_NUM8:
            if (selected < items.length - 1) {
                selected++;
            }
            if (cursorRow < 2) {
                cursorRow++;
            }
            break;
        case -1:
        case Canvas.KEY_NUM2:
            if (selected > 0) {
                selected--;
            }
            if (cursorRow > 0) {
                cursorRow--;
            }
            break;
        case -6:
        case -5:
        case Canvas.KEY_NUM5:
            // Resets the shared RaceScreen direction flags before any choice, so a race entered
            // from here starts with no direction held.
            RaceScreen.leftPressed = false;
            RaceScreen.rightPressed = false;
            RaceScreen.upPressed = false;
            RaceScreen.downPressed = false;
            // Choices are matched by their text, so renaming an item in start needs the same
            // change here.
            String choice = items[selected];
            if (choice.equals("New Game")) {
                display.setScreen(
                    (byte) 16);

            } else if (choice.equals("Continue")) {
                // Continue without a save falls back to the mode menu instead of starting the
                // race.
                if (Assets.hasSave) {
                    display.setLockMode((byte) 0);
                    display.setScreen(
                        (byte) 13);
                } else {
                    display.setScreen(
                        (byte) 3);
                }

            } else if (choice.equals("Clear Record")) {
                display.setScreen(
                    (byte) 10);
            } else if (choice.equals("Settings")) {
                display.setScreen(
                    (byte) 4);
            } else if (choice.equals("Instructions")) {
                display.setScreen(
                    (byte) 8);
            } else if (choice.equals("About")) {
                display.setScreen(
                    (byte) 9);
            } else if (choice.equals("Resume Game")) {
                // Lock mode 2 makes setScreen start the object already in slot 13 rather than
                // creating a new one.
                display.setLockMode((byte) 2);
                display.setScreen(
                    (byte) 13);
            }
            break;
        case -7:
            display.exitGame();
            break;
        default:
            break;
        }
    }

    /**
     * -6 zeroes every best time and clears the save data, then falls through into the -7 case, so
     * both keys return to the title menu.
     */
    private void handleResetKey(int keyCode) {
        switch (keyCode) {
        case -6:
            int i;
            for (i = 0; i < RaceScreen.bestTimes.length; i++) {
                RaceScreen.bestTimes[i] = 0;
            }
            Assets.clearSaveData();
        case -7:
            display.setScreen((byte) 15);
            break;
        }
    }

    /**
     * Movement works as in handleMenuKey. Each mode sets gameMode; under lock mode 1 it then asks
     * before overwriting (screen 17), and otherwise it starts a race with lock mode 0. The
     * gameMode values do not follow list order: Task Mode, listed second, is 2.
     */
    private void handleModeKey(int keyCode) {
        switch (keyCode) {
        case -2:
        case Canvas.KEY_NUM8:
            if (selected < items.length - 1) {
                selected++;
            }
            if (cursorRow < 2) {
                cursorRow++;
            }
            break;
        case -1:
        case Canvas.KEY_NUM2:
            if (selected > 0) {
                selected--;
            }
            if (cursorRow > 0) {
                cursorRow--;
            }
            break;
        case -6:
        case -5:
        case Canvas.KEY_NUM5:
            RaceScreen.leftPressed = false;
            RaceScreen.rightPressed = false;
            RaceScreen.upPressed = false;
            RaceScreen.downPressed = false;
            String choice = items[selected];
            if (choice.equals("Championship")) {
                gameMode = 0;
                if (display.getLockMode() ==
                    1) {
                    display.setScreen(
                        (byte) 17);
                } else {
                    display.setLockMode((byte) 0);
                    display.setScreen(
                        (byte) 13);
                }

            } else if (choice.equals("Free Mode")) {
                gameMode = 1;
                if (display.getLockMode() ==
                    1) {
                    display.setScreen(
                        (byte) 17);
                } else {
                    display.setLockMode((byte) 0);
                    display.setScreen(
                        (byte) 13);
                }
            } else if (choice.equals("Task Mode")) {
                gameMode = 2;
                if (display.getLockMode() ==
                    1) {
                    display.setScreen(
                        (byte) 17);
                } else {
                    display.setLockMode((byte) 0);
                    display.setScreen(
                        (byte) 13);
                }
            }

            break;
        case -7:
            display.setScreen((byte) 15);
            break;
        default:
            break;
        }
    }

    /**
     * The select keys only flip the On or Off suffix shown in items. Nothing takes effect until
     * -7, which compares each suffix with the SoundManager state and changes only what differs.
     * Switching vibration to On in the list vibrates once straight away.
     */
    private void handleSettingsKey(int keyCode) {
        switch (keyCode) {
        case -2:
        case Canvas.KEY_NUM8:
            if (selected < items.length - 1) {
                selected++;
            }
            break;

        case -1:
        case Canvas.KEY_NUM2:
            if (selected > 0) {
                selected--;
            }
            break;

        case -6:
        case -5:
        case Canvas.KEY_NUM5:
            if(selected == 0) {
            	// Toggles by testing the current suffix, so each string must end exactly in On or
            	// Off.
            	if(items[0].endsWith("Off")) {
            		items[0] = "Sound                  On";
            	} else {
            		items[0] = "Sound                  Off";
            	}
            } else if(selected == 1) {
            	if(items[1].endsWith("Off")) {
            		items[1] = "Vibration         On";
            		SoundManager.vibrate();
            	} else {
            		items[1] = "Vibration         Off";
            	}
            }
            break;

        case -7:
        	// soundOn holds the state from before the change, which lets the screen 4 branch below
        	// detect that sound was just enabled and start sound 0.
        	boolean soundOn = SoundManager.isSoundOn();
            if((!soundOn) && items[0].endsWith("On")) {
            	SoundManager.setSoundOn(true);
            } else if(soundOn && items[0].endsWith("Off")) {
            	// Turning sound off both stops playback and clears the setting.
            	SoundManager.stop();
            	SoundManager.setSoundOn(false);
            }
        	boolean vibrationOn = SoundManager.isVibrationOn();
            if((!vibrationOn) && items[1].endsWith("On")) {
            	SoundManager.setVibrationOn(true);
            } else if(vibrationOn && items[1].endsWith("Off")) {
            	SoundManager.setVibrationOn(false);
            }

            // Returns to wherever settings was opened from: screen 4 goes back to the title menu
            // and screen 5 to the pause menu.
            switch(display.getCurrentScreen()) {

	            case 4:
	            	if((!soundOn) && items[0].endsWith("On")) {
		            	SoundManager.play(0,false);
		            }
            		display.setScreen((byte) 15);
            		break;

	            case 5:
            		display.setScreen((byte) 6);
            		break;

            }
            break;

        }
    }

    /**
     * Up and down move selected within the three items. Resume Game sets lock mode 2 so the object
     * in slot 13 is reused. Back to Title sets lock mode 1, which the title and mode menus read,
     * and starts sound 0.
     */
    private void handlePauseKey(int keyCode) {
        switch (keyCode) {
        case -2:
        case Canvas.KEY_NUM8:
            if (selected < items.length - 1) {
                selected++;
            }
            break;

        case -1:
        case Canvas.KEY_NUM2:
            if (selected > 0) {
                selected--;
            }
            break;

        case -6:
        case -5:
        case Canvas.KEY_NUM5:
            RaceScreen.leftPressed = false;
            RaceScreen.rightPressed = false;
            RaceScreen.upPressed = false;
            RaceScreen.downPressed = false;
            String choice = items[selected];
            if (choice.equals("Resume Game")) {
                display.setLockMode((byte) 2);
                display.setScreen(
                    (byte) 13);
            } else if (choice.equals("Settings")) {
                display.setScreen(
                    (byte) 5);
            } else if (choice.equals("Back to Title")) {
                display.setLockMode((byte) 1);
                SoundManager.play(0,false);
                display.setScreen(
                    (byte) 15);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Scrolls the wrapped text one line per key and keeps selected between 0 and items.length -
     * visibleRows, so the window stays full; -7 returns to the title menu. When the text fits in
     * one window the down test always fails and the text never scrolls.
     */
    private void handleScrollKey(int keyCode) {
        switch (keyCode) {
        case -7:
            display.setScreen((byte) 15);
            break;
        case -2:
        case Canvas.KEY_NUM8:
            if (selected < items.length - visibleRows) {
                selected++;
            }
            break;

        case -1:
        case Canvas.KEY_NUM2:
            if (selected > 0) {
                selected--;
            }
            break;

        }
    }

    /**
     * Next sprite number updateLoading will load, from 0 to 256; 256 means loading is finished.
     */
    public int loadIndex = 0;
    /**
     * Sprites loaded so far, the numerator of loadPercent.
     */
    public int loadedCount = 0;
    /**
     * Shown percentage and bar width in pixels, 0 to 100.
     */
    public int loadPercent;
    
    /**
     * Loads sprites for about 100 ms per tick, so the loading screen keeps repainting between
     * batches.
     */
    private void updateLoading() {
    	// After the last sprite, the next tick resets both counters and moves to the splash screen
    	// (1).
    	if(loadIndex == 256) {
    		loadedCount = 0;
			loadIndex = 0;
    		display.setScreen((byte) 1);
    		return;
    	} else if(loadIndex >= 63 && loadIndex <= 199) {
    		loadIndex = 200;
    		return;
    	}
    	long loadTime = System.currentTimeMillis();
    	Graphics g = display.getGraphics();
    	while(System.currentTimeMillis() - loadTime < 100 && loadIndex < 256) {
    		int i;
	    	// Loads up to five sprites per pass and stops at 255; loadIndex then holds the first
	    	// number not yet loaded. For example, starting from 253 a pass loads 253 to 255 and
	    	// leaves loadIndex at 256.
	    	for(i=loadIndex; i<loadIndex+5 && i<256; ++i) {
	    		++loadedCount;
	    		g.loadSprite(i);
	    	}
	    	loadIndex = i;
    	}
    	// Scaled against 120 sprites and capped at 100, so 60 loaded gives 50 and the bar is full
    	// once 120 have loaded.
    	loadPercent = (loadedCount * 100) / 120;
    	if(loadPercent > 100) {
    		loadPercent = 100;
    	}
    }
    
    private void paintLoading(Graphics g) {
    	g.setColor(0, 0, 0);
        g.fillRect(0, 0, 240, 320);
        
        g.setColor(255, 255, 255);
        // The outline is 100 pixels wide, so loadPercent can serve directly as the fill width.
        g.drawRect(70, 160, 100, 15);
        g.fillRect(70, 160, loadPercent, 15);
        
        textFont.drawString(g, 120, 140, "Loading... " + loadPercent + "%", (byte) 1);
    }
}

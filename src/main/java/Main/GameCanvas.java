package Main;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.FontManager;
import unnamed.MidiPlayer;
import unnamed.KeyInput;
import unnamed.LayoutTable;
import unnamed.ScrollMenu;
import unnamed.Sprite;
import unnamed.ResourceLines;

/**
 * Implements Runnable so startLoop can run the loop on its own thread; the key callbacks and paint
 * are called by the platform, and all three share the static fields below.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    // indices into the {x, y, width, height} bounds arrays
    private int xIndex;
    private int yIndex;
    private int widthIndex;
    private int heightIndex;
    
    /**
     * Start-up delay in ms: state 1 loads settings after a quarter of it (250 ms) and leaves after
     * the whole of it, both measured from stateStartTime.
     */
    private static int initialDelay;
    
    /**
     * Key tracker written by keyPressed and keyReleased on the platform's event thread and read by
     * the loop thread through its pressed and held queries.
     */
    private static KeyInput keys;
    
    /**
     * Number of GameData.stageConfigs rows, fixed when the class loads.
     */
    public static final int itemCount;
    
    /**
     * Screen size and centre, set once by the constructor after full-screen mode is on; every
     * layout below is derived from them.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    private static int centerY;
    
    /**
     * State in force before the latest changeState call; changeState uses it to pick which
     * resources to free.
     */
    public static int previousState;
    
    /**
     * Top-level state read by run and paint; 0 is the loading state that steps toward nextState,
     * and 6 saves settings and ends the loop.
     */
    private static int state;
    private static int nextState;
    /**
     * Sub-screen that setScreen replaced; the grid's back key returns to it, and the in-menu
     * language screen sets it to -1 on confirm.
     */
    private static int previousSubState;
    /**
     * Screen shown while state is 4; changed by setScreen, and once directly by the in-menu
     * language screen.
     */
    private static int subState;
    
    /**
     * Time the previous pass ended; 0 until the first pass, so the first pass never sleeps.
     */
    private long lastFrameTime = 0L;
    
    /**
     * Shared menu list; its menuType is -1 after every changeState until an update tick selects a
     * list, and paint skips the menu screens until then.
     */
    public static ScrollMenu menuCursor;
    
    /**
     * Both stay -1 until state 3's first paint measures the wrapped prompt text.
     */
    private static int titleHeight;
    private static int titleWidth;
    
    /**
     * Stored as the third settings byte and toggled from the main menu.
     */
    public static boolean musicEnabled;
    
    public static MidiPlayer musicPlayer;
    
    private static boolean initialized;
    
    /**
     * Stored as the second settings byte; within this class only persistSettings reads and writes
     * it.
     */
    private static boolean hintsEnabled;
    
    /**
     * Filled by run with ids 0 and 2; languageIndex points into it and is -1 until a stored or
     * chosen index replaces it.
     */
    public static int[] languageIds;
    private static int languageIndex;
    
    /**
     * Text for the current language; null before the first language load, when getText yields an
     * empty string.
     */
    public static ResourceLines textResource;
    
    public static FontManager font;
    
    /**
     * One row per GameData.stageConfigs row: the first two values copied, the third a bit mask
     * with one time bit added by loadGridData.
     */
    private static int[][] allRecipes;
    /**
     * Rows whose mask shares a bit with filterMask, plus a fourth column holding the row's index
     * in allRecipes; null means updateGridSelection must rebuild it.
     */
    public static int[][] filteredItems;
    
    /**
     * Images are loaded per screen and set to null when a screen or state is left; the draw
     * helpers paint a small square wherever an image is null.
     */
    public static Image backgroundImage;
    public static Image bottomBarImage;
    public static Image selectorOnImage;
    public static Image selectorOffImage;
    public static Image softKeyBarImage;
    public static Image titleImage;
    private static Image platesImage;
    public static Image scrollImage;
    private static Image categoriesImage;
    
    /**
     * Set when the sub-list opens or its selection moves; the next sub-list tick turns it into a
     * listScrollSpeed and clears it.
     */
    private static boolean needsRefresh;
    
    /**
     * Animated plate sprites shown in the detail panel; created by setScreen(3) and released by
     * setScreen flag 8.
     */
    private static Sprite leftPlate;
    private static Sprite rightPlate;
    public static Sprite chefSprite;
    /**
     * Detail data for the chosen entry, built in loading step 0 before state 5 and cleared when
     * state 5 is left.
     */
    public static RecipeView recipeInfo;
    /**
     * Clock sampled at the start of each pass and again before sleeping; paint and the timers read
     * this value rather than the system clock.
     */
    public static long currentTime;
    /**
     * Start of the current timed phase, reset by loading step 3 for state 1 and by state 3's first
     * paint.
     */
    public static long stateStartTime;
    /**
     * Soft-key geometry, computed once in state 1 from the soft-key bar image; the values stay -1
     * until then.
     */
    private boolean softKeysReady;
    private int softKeyY;
    private int softKeyTextY;
    private int leftSoftKeyX;
    private int rightSoftKeyX;
    private int softKeyWidth;
    private int softKeyHeight;
    /**
     * When true, the next tick of the main menu or of state 5 starts looping music and clears it.
     */
    public static boolean musicStartPending;
    /**
     * Horizontal offset into the main menu's scrolling strip, advanced one pixel per paint and
     * wrapped at the image width.
     */
    private int scrollOffset;
    private int scrollY;
    /**
     * Size of one icon on the category sheet, set by the category page's first paint; the sub-list
     * panel height uses arrowHeight, so that page must have painted first.
     */
    private int arrowWidth;
    private int arrowHeight;
    /**
     * Category cursor as {row, column}; cursorMap turns it into an index 0 to 3, so {1, 0} gives
     * 2.
     */
    private int[] cursorPos;
    private int[][] cursorMap;
    private int cursorIndex;
    /**
     * Bounds {x, y, width, height} of the category area, null until its first paint.
     */
    private int[] rowPositions;
    /**
     * Mask tested against the third column of allRecipes; a row is listed when the AND is above
     * zero.
     */
    private int filterMask;
    private String menuTitle;
    /**
     * Sub-list layout, computed once while panelBounds is null; setScreen(2) nulls panelBounds so
     * each entry to the sub-list recomputes it.
     */
    private static int[] panelBounds;
    private static int panelPadding;
    private static int[] innerBounds;
    private static int titleY;
    private static int[] dialogBounds;
    /**
     * Speed argument for ScrollMenu.drawAnimated, chosen by the last sub-list move.
     */
    private static int listScrollSpeed;
    /**
     * First visible grid row; the grid shows two rows of three starting at item listScrollIndex *
     * 3.
     */
    private int listScrollIndex;
    /**
     * Total grid rows for the current filter, counted by updateGridSelection.
     */
    private int rowCount;
    /**
     * Grid geometry, -1 until the first updateGridSelection derives it from the plates image;
     * nothing resets it afterwards, so later visits reuse it.
     */
    private static int cellWidth;
    private static int cellHeight;
    private static int gridX;
    private static int gridY;
    private static int bottomY;
    private static int cellGap;
    /**
     * Grid cursor as {column, row} inside the visible two-row window.
     */
    private static int[] gridSelection;
    /**
     * Index into filteredItems of the highlighted cell, set by the grid's paint and read by the
     * detail panel and by loading step 0.
     */
    static int selectedIndex;
    /**
     * Detail panel bounds and its text clip area, computed on first use and kept afterwards.
     */
    private int[] listBounds;
    private int[] listClipBounds;
    /**
     * Detail text animation: measured height, current vertical offset, bounce direction and time
     * of the last step.
     */
    private int textHeight;
    /**
     * Set when the highlighted entry changes; drawListPanel then remeasures the text, restarts its
     * bounce and picks new plate animations.
     */
    private static boolean needsRedraw;
    private int textScroll;
    private boolean scrollingDown;
    private long lastScrollTime;
    /**
     * Offset the right plate may reach before it stops updating, derived from the entry's first
     * column.
     */
    private int maxScroll;
    /**
     * -1 forces the info text to be measured again on its next paint.
     */
    private int infoTextHeight;
    private int infoTextY;
    private int urlWidth;
    /**
     * Set by loading step 3 for state 5; state 5's first tick resets its layouts and clears it,
     * and paint draws nothing while it is set.
     */
    static boolean reloadRequested;
    /**
     * State 5 mode: 0 shows the name list, 1 the numbered text tabs.
     */
    private static int menuMode;
    /**
     * Name-list layout for state 5: bounds, per-name heights, their sum, the lowest scroll offset
     * and the current offset, which stays between minScroll and 0.
     */
    private int[] menuBounds;
    private int[] itemHeights;
    private int listTotalHeight;
    private int minScroll;
    private int menuScroll;
    /**
     * Tab count taken from the detail texts; columnWidth and fitColumns record the tab width and
     * whether tabs were widened to minColumnWidth and must overlap.
     */
    private int columnCount;
    /**
     * Index of the tab being shown.
     */
    private int selectedItem;
    private int columnWidth;
    private int minColumnWidth;
    private boolean fitColumns;
    private int itemTextHeight;
    /**
     * Text area of the tab view, plus per-tab text heights (0 until measured) and lowest scroll
     * offsets.
     */
    private int[] gridBounds;
    private int[] itemTextHeights;
    private int[] itemTextOffsets;
    private int gridScroll;
    /**
     * Digit shortcut state: time of the last digit press and that digit's tab index, which is
     * cleared again within the same tick.
     */
    private long lastTapTime;
    private int pendingItem;
    /**
     * Frame growth used by highlight drawing, swinging between -pulseAmplitude and pulseAmplitude
     * in steps of one.
     */
    public static int pulse;
    private static int pulseAmplitude;
    private static long lastPulseTime;
    private static boolean pulseUp;
    /**
     * Marquee on the category page: text, font, current x, baseline offset, band height and text
     * width.
     */
    private static String labelText;
    private static int labelFontIndex;
    private static int labelX;
    private static int labelY;
    private static int labelHeight;
    private static int labelWidth;
    /**
     * True until state 1 has loaded settings and built the entry table once.
     */
    private static boolean started;
    
    static
    {
        GameCanvas.initialDelay = 1000;
        GameCanvas.keys = new KeyInput();
        itemCount = GameData.stageConfigs.length;
        new Random();
        GameCanvas.menuCursor = new ScrollMenu();
        GameCanvas.titleHeight = -1;
        GameCanvas.titleWidth = -1;
        GameCanvas.initialized = false;
        GameCanvas.font = new FontManager(1);
        GameCanvas.needsRefresh = false;
        GameCanvas.musicStartPending = false;
        // Space between the sub-list panel's edge and its title text.
        GameCanvas.panelPadding = 4;
        GameCanvas.cellWidth = -1;
        GameCanvas.cellHeight = -1;
        GameCanvas.gridX = -1;
        GameCanvas.gridY = -1;
        GameCanvas.bottomY = -1;
        GameCanvas.cellGap = -1;
        GameCanvas.selectedIndex = -1;
        final int[] colorsA = { 14748941, 14763021, 10157880, 14763021, 14748941 };
        final int[] colorsB = { 10157880, -1, 10157880, 14748941, -1 };
        final int[] colorsC = { 16760576, 16751616, 16766976 };
        final int[] colorsD = { 1966335, 9437439, 13369599 };
        final int[] colorsE = { 9737364, 10993089, 10996432, 10993089, 9737364 };
        GameCanvas.pulse = 0;
        GameCanvas.pulseAmplitude = 2;
        GameCanvas.pulseUp = true;
        GameCanvas.labelFontIndex = 0;
        GameCanvas.labelX = 0;
        GameCanvas.labelY = 0;
        GameCanvas.labelHeight = 0;
        GameCanvas.labelWidth = 0;
    }
    
    /**
     * Puts the canvas in full-screen mode before reading its size, so screenWidth and screenHeight
     * cover the whole display, and marks every lazy layout value with -1 or null.
     */
    public GameCanvas() {
        this.xIndex = 0;
        this.yIndex = 1;
        this.widthIndex = 2;
        this.heightIndex = 3;
        this.softKeysReady = false;
        this.softKeyY = -1;
        this.softKeyTextY = -1;
        this.leftSoftKeyX = -1;
        this.rightSoftKeyX = -1;
        this.softKeyWidth = -1;
        this.softKeyHeight = -1;
        this.scrollOffset = 0;
        this.scrollY = -1;
        this.arrowWidth = -1;
        this.arrowHeight = -1;
        this.cursorPos = new int[] { 0, 0 };
        this.cursorMap = new int[][] { { 0, 1 }, { 2, 3 } };
        this.rowPositions = null;
        this.infoTextHeight = -1;
        this.urlWidth = -1;
        // Tabs in the recipe view are never narrower than twice LayoutTable.baseSizes[2].
        this.minColumnWidth = LayoutTable.baseSizes[2] << 1;
        this.fitColumns = false;
        this.setFullScreenMode(true);
        GameCanvas.screenWidth = this.getWidth();
        GameCanvas.screenHeight = this.getHeight();
        GameCanvas.centerX = GameCanvas.screenWidth >> 1;
        GameCanvas.centerY = GameCanvas.screenHeight >> 1;
    }
    
    /**
     * Turns the negative scroll offsets into positive positions and ranges for drawScrollBar.
     */
    public static int abs(final int value) {
        return (value < 0) ? (-value) : value;
    }
    
    /**
     * Starts run on a new thread; run drives everything until state 6, so one call is expected.
     */
    public final void startLoop() {
        final Thread thread = new Thread(this);
        thread.start();
    }
    
    /**
     * Restores the full-screen clip after a helper or panel has narrowed it to a region.
     */
    public static void resetClip(final Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
    
    /**
     * Maps the current language id to the two-letter prefix of the text and image file names; an
     * id outside 0 to 7 gives an empty prefix, and languageIndex must already point into
     * languageIds.
     */
    public static String getLanguageCode() {
        String code = "";
        switch (GameCanvas.languageIds[GameCanvas.languageIndex]) {
            case 0: {
                code += "EN";
                break;
            }
            case 1: {
                code += "DE";
                break;
            }
            case 2: {
                code += "ES";
                break;
            }
            case 3: {
                code += "FR";
                break;
            }
            case 4: {
                code += "IT";
                break;
            }
            case 5: {
                code += "PT";
                break;
            }
            case 6: {
                code += "PO";
                break;
            }
            case 7: {
                code += "RU";
                break;
            }
        }
        return code;
    }
    
    /**
     * Called on the platform's event thread; the press is only recorded here and acted on by the
     * next loop pass.
     */
    protected final void keyPressed(final int keyCode) {
        GameCanvas.keys.pressKey(keyCode);
    }
    
    protected final void keyReleased(final int keyCode) {
        GameCanvas.keys.releaseKey(keyCode);
    }
    
    /**
     * Game loop: boots into state 1 through the loading state, then repeats update, repaint and
     * pacing until state 6 clears running, after which the midlet is destroyed.
     */
    @Override
    public final void run() {
        // Non-zero keeps the loop going; only state 6 sets it to 0.
        int running = 1;
        final GameCanvas gameCanvas = this;
        // Nothing is loaded yet, so the first switch frees nothing; loading step 3 then restarts
        // stateStartTime for state 1.
        changeState(1, false);
        // -1 marks no language yet; persistSettings may replace it with the stored index.
        GameCanvas.languageIndex = -1;
        GameCanvas.started = true;
        // Two selectable languages, ids 0 and 2, which getLanguageCode maps to EN and ES.
        GameCanvas.languageIds = new int[2];
        GameCanvas.languageIds[0] = 0;
        GameCanvas.languageIds[1] = 2;
        GameCanvas.musicPlayer = new MidiPlayer();
        while (running != 0) {
            GameCanvas.currentTime = System.currentTimeMillis();
            switch (GameCanvas.state) {
                case 1: {
                    // With the 1000 ms delay this fires once at 250 ms: settings are read, which
                    // may set languageIndex, and the entry table for the grid is built.
                    if (GameCanvas.started && GameCanvas.currentTime - GameCanvas.stateStartTime >= GameCanvas.initialDelay >> 2) {
                        persistSettings(false);
                        GameCanvas.started = false;
                        loadGridData();
                    }
                    // After 100 ms the soft-key layout is derived from the bar image, a sheet of
                    // two columns and two rows of equal tiles.
                    if (!gameCanvas.softKeysReady && GameCanvas.currentTime - GameCanvas.stateStartTime >= 100L) {
                        gameCanvas.softKeysReady = true;
                        GameCanvas.softKeyBarImage = loadImage("/softKeyBar.png");
                        FontManager.setFont(0);
                        gameCanvas.softKeyWidth = GameCanvas.softKeyBarImage.getWidth() >> 1;
                        gameCanvas.softKeyHeight = GameCanvas.softKeyBarImage.getHeight() >> 1;
                        // The bar hugs the bottom edge, and the label y puts the text's baseline
                        // offset at the bar's middle.
                        gameCanvas.softKeyY = GameCanvas.screenHeight - gameCanvas.softKeyHeight;
                        gameCanvas.softKeyTextY = gameCanvas.softKeyY + (gameCanvas.softKeyHeight >> 1) - FontManager.getBaseline();
                        // Label centres sit midway through each half outside the centre piece:
                        // with centerX 88 and softKeyWidth 20, left is (88 - 10) >> 1 = 39 and
                        // right is 88 + 10 + 39 = 137.
                        gameCanvas.leftSoftKeyX = (GameCanvas.centerX - (gameCanvas.softKeyWidth >> 1) >> 1);
                        gameCanvas.rightSoftKeyX = GameCanvas.centerX + (gameCanvas.softKeyWidth >> 1) + gameCanvas.leftSoftKeyX;
                        // Only the numbers are kept; drawSoftKeys returns at once while
                        // softKeyBarImage is null, so the image has to be loaded again before soft
                        // keys appear.
                        FontManager.unload(0);
                        GameCanvas.softKeyBarImage = null;
                    }
                    // After the full delay: with no stored language and more than one on offer,
                    // index 0's text is loaded for the language menu; otherwise the stored or
                    // default index goes straight to the title.
                    if (GameCanvas.currentTime - GameCanvas.stateStartTime >= GameCanvas.initialDelay) {
                        if (GameCanvas.languageIndex == -1 && GameCanvas.languageIds.length > 1) {
                            GameCanvas.languageIndex = 0;
                            GameCanvas.textResource = new ResourceLines("/" + getLanguageCode() + "_main.txt");
                            changeState(2, true);
                            break;
                        }
                        if (GameCanvas.languageIndex == -1) {
                            GameCanvas.languageIndex = 0;
                        }
                        GameCanvas.textResource = new ResourceLines("/" + getLanguageCode() + "_main.txt");
                        changeState(3, true);
                    }
                    break;
                }
                case 2: {
                    // The first tick after a state change only selects the menu list; input
                    // is handled from then on.
                    if (GameCanvas.menuCursor.menuType == -1) {
                        GameCanvas.menuCursor.setMenu(0);
                    }
                    // Up and down are tested before anyKeyPressed, so they move the choice instead
                    // of confirming it.
                    if (KeyInput.upPressed()) {
                        GameCanvas.menuCursor.moveSelection(0);
                        break;
                    }
                    if (KeyInput.downPressed()) {
                        GameCanvas.menuCursor.moveSelection(1);
                        break;
                    }
                    if (GameCanvas.keys.rightSoftPressed() || KeyInput.anyKeyPressed()) {
                        // Confirm takes the highlighted entry as the language, reloads the text
                        // and saves settings before the title screen.
                        applyLanguage();
                        changeState(3, true);
                        break;
                    }
                    break;
                }
                // One loading step per tick, so paint can draw the progress bar between steps;
                // steps 0 to 5 run in order and the switch to nextState happens on the tick after
                // step 5.
                case 0: {
                    if (LoadingScreen.step >= 6) {
                        GameCanvas.state = GameCanvas.nextState;
                        break;
                    }
                    final int nextState = GameCanvas.nextState;
                    switch (LoadingScreen.step) {
                        case 0: {
                            switch (nextState) {
                                case 5: {
                                    // The detail view is built from the allRecipes row index held
                                    // in column 3 of the entry the grid highlighted.
                                    GameCanvas.recipeInfo = new RecipeView(GameCanvas.filteredItems[GameCanvas.selectedIndex][3]);
                                    break;
                                }
                            }
                            break;
                        }
                        case 1: {
                            // Image loading happens at step 1 and music loading at step 4, both
                            // for the target state.
                            LoadingScreen.loadImages(nextState);
                            break;
                        }
                        case 4: {
                            LoadingScreen.loadMusic(nextState);
                            break;
                        }
                        case 3: {
                            switch (nextState) {
                                case 2: {
                                    FontManager.setFont(2);
                                    break;
                                }
                                case 3: {
                                    FontManager.setFont(0);
                                    break;
                                }
                                case 1: {
                                    // Restarting the timer here makes state 1's 100, 250 and 1000
                                    // ms waits count from the end of loading.
                                    GameCanvas.stateStartTime = GameCanvas.currentTime;
                                    break;
                                }
                                case 5: {
                                    FontManager.setFont(0);
                                    FontManager.load(1);
                                    // State 5's first tick sees this flag and resets its layouts;
                                    // its paint waits until then.
                                    GameCanvas.reloadRequested = true;
                                    break;
                                }
                                case 4: {
                                    FontManager.setFont(2);
                                    // Loads the main menu's images during loading so the menu is
                                    // ready on arrival, and adds the index text file to the
                                    // current text.
                                    setScreen(0, 0);
                                    GameCanvas.textResource.load("/" + getLanguageCode() + "_index.txt", false);
                                    break;
                                }
                            }
                            // Steps 2 and 3 both request a garbage collection after the per-state
                            // setup.
                            System.gc();
                            break;
                        }
                        case 2: {
                            try {
                                System.gc();
                                break;
                            }
                            catch (Exception ex) {
                                break;
                            }
                        }
                    }
                    ++LoadingScreen.step;
                    break;
                }
                case 3: {
                    // Any key leaves the title for the menus.
                    if (KeyInput.anyKeyPressed()) {
                        changeState(4, true);
                        break;
                    }
                    break;
                }
                case 6: {
                    // Exit: settings are saved and the loop ends after this pass.
                    persistSettings(true);
                    running = 0;
                    break;
                }
                case 4: {
                    switch (GameCanvas.subState) {
                        case 0: {
                            // Entry tick of the main menu: select menu list 1 and skip input
                            // this tick.
                            if (GameCanvas.menuCursor.menuType == -1) {
                                GameCanvas.menuCursor.setMenu(1);
                                break;
                            }
                            // Looping track 0 starts on the first menu tick after a pending
                            // request.
                            if (GameCanvas.musicStartPending) {
                                GameCanvas.musicStartPending = false;
                                GameCanvas.musicPlayer.play(0, true);
                            }
                            if (KeyInput.upPressed()) {
                                GameCanvas.menuCursor.moveSelection(0);
                                break;
                            }
                            if (KeyInput.downPressed()) {
                                GameCanvas.menuCursor.moveSelection(1);
                                break;
                            }
                            // Selected item ids 10 to 15 each open a screen or toggle music; any
                            // other id does nothing.
                            if (GameCanvas.keys.rightSoftPressed() || GameCanvas.keys.firePressed()) {
                                switch (GameCanvas.menuCursor.getSelectedItem()) {
                                    case 10: {
                                        // Integer.MAX_VALUE >> 16 is 32767, bits 0 to 14, so every
                                        // row carrying any of the filter bits is listed; text 12
                                        // becomes the grid title.
                                        gameCanvas.filterMask = Integer.MAX_VALUE >> 16;
                                        gameCanvas.menuTitle = getText(12);
                                        setScreen(3, 1);
                                        break;
                                    }
                                    case 11: {
                                        // Flag 1 frees the main menu's selector and strip images
                                        // and font 2 before the category page.
                                        setScreen(1, 1);
                                        break;
                                    }
                                    case 12: {
                                        // Toggles both the setting and the playback at once;
                                        // refreshLabels then rebuilds the menu labels after the
                                        // change.
                                        running = 1;
                                        if (GameCanvas.musicEnabled) {
                                            GameCanvas.musicEnabled = false;
                                            MidiPlayer.stopAll();
                                        }
                                        else {
                                            GameCanvas.musicEnabled = true;
                                            GameCanvas.musicPlayer.play(0, true);
                                        }
                                        GameCanvas.menuCursor.refreshLabels();
                                        break;
                                    }
                                    case 13: {
                                        // Sub-screens 5, 4 and 6 are entered with no flags, so
                                        // nothing is freed.
                                        setScreen(5, 0);
                                        break;
                                    }
                                    case 14: {
                                        setScreen(4, 0);
                                        break;
                                    }
                                    case 15: {
                                        setScreen(6, 0);
                                        break;
                                    }
                                }
                                break;
                            }
                            if (GameCanvas.keys.leftSoftPressed()) {
                                // Sets the state directly instead of calling changeState, so
                                // nothing is freed and no loading runs; the next pass saves and
                                // exits.
                                GameCanvas.state = 6;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (KeyInput.upPressed() || KeyInput.downPressed()) {
                                // The 2x2 cursor flips its row on up or down and its column on
                                // left or right, so both directions wrap; the marquee shows text
                                // 24 plus the new index, for example 26 for {1, 0}.
                                gameCanvas.cursorPos[0] = ((gameCanvas.cursorPos[0] == 0) ? 1 : 0);
                                gameCanvas.cursorIndex = gameCanvas.cursorMap[gameCanvas.cursorPos[0]][gameCanvas.cursorPos[1]];
                                final int label = 24 + gameCanvas.cursorIndex;
                                showLabel(label, GameCanvas.labelFontIndex);
                            }
                            if (KeyInput.leftPressed() || KeyInput.rightPressed()) {
                                gameCanvas.cursorPos[1] = ((gameCanvas.cursorPos[1] == 0) ? 1 : 0);
                                gameCanvas.cursorIndex = gameCanvas.cursorMap[gameCanvas.cursorPos[0]][gameCanvas.cursorPos[1]];
                                final int label = 24 + gameCanvas.cursorIndex;
                                showLabel(label, GameCanvas.labelFontIndex);
                            }
                            if (GameCanvas.keys.leftSoftPressed()) {
                                // Back to the main menu; flag 2 drops the category sheet and title
                                // image, and setScreen(0) reloads the title.
                                GameCanvas.menuCursor.setMenu(1);
                                setScreen(0, 2);
                            }
                            if (GameCanvas.keys.rightSoftPressed() || GameCanvas.keys.firePressed()) {
                                // Menu lists 2 to 5 belong to the four categories in cursor order.
                                GameCanvas.menuCursor.setMenu(2 + gameCanvas.cursorIndex);
                                setScreen(2, 0);
                                break;
                            }
                            break;
                        }
                        case 2: {
                            boolean wrapped = false;
                            if (KeyInput.upPressed()) {
                                wrapped = GameCanvas.menuCursor.moveSelection(0);
                                GameCanvas.needsRefresh = true;
                            }
                            else if (KeyInput.downPressed()) {
                                wrapped = GameCanvas.menuCursor.moveSelection(1);
                                GameCanvas.needsRefresh = true;
                            }
                            // Passes 20 to drawAnimated after a press that wrapped the selection and 5
                            // after one that did not.
                            if (GameCanvas.needsRefresh) {
                                if (wrapped) {
                                    GameCanvas.listScrollSpeed = 20;
                                }
                                else {
                                    GameCanvas.listScrollSpeed = 5;
                                }
                                GameCanvas.needsRefresh = false;
                            }
                            if (GameCanvas.keys.rightSoftPressed() || GameCanvas.keys.firePressed()) {
                                // Each selectable item id maps to one filter bit: 26 to 28 give 1,
                                // 2 and 4; 29 and 30 give 8 and 16; 19 to 25 give 32 to 2048; 31
                                // to 33 give the time bits 4096 to 16384; 10 gives all. Any other
                                // id gives 0, which matches no row.
                                gameCanvas.filterMask = GameCanvas.menuCursor.getSelectedItem();
                                switch (gameCanvas.filterMask) {
                                    case 29: {
                                        gameCanvas.filterMask = 8;
                                        break;
                                    }
                                    case 30: {
                                        gameCanvas.filterMask = 16;
                                        break;
                                    }
                                    case 26: {
                                        gameCanvas.filterMask = 1;
                                        break;
                                    }
                                    case 27: {
                                        gameCanvas.filterMask = 2;
                                        break;
                                    }
                                    case 28: {
                                        gameCanvas.filterMask = 4;
                                        break;
                                    }
                                    case 19: {
                                        gameCanvas.filterMask = 32;
                                        break;
                                    }
                                    case 20: {
                                        gameCanvas.filterMask = 64;
                                        break;
                                    }
                                    case 21: {
                                        gameCanvas.filterMask = 128;
                                        break;
                                    }
                                    case 22: {
                                        gameCanvas.filterMask = 256;
                                        break;
                                    }
                                    case 23: {
                                        gameCanvas.filterMask = 512;
                                        break;
                                    }
                                    case 24: {
                                        gameCanvas.filterMask = 1024;
                                        break;
                                    }
                                    case 25: {
                                        gameCanvas.filterMask = 2048;
                                        break;
                                    }
                                    case 31: {
                                        gameCanvas.filterMask = 4096;
                                        break;
                                    }
                                    case 32: {
                                        gameCanvas.filterMask = 8192;
                                        break;
                                    }
                                    case 33: {
                                        gameCanvas.filterMask = 16384;
                                        break;
                                    }
                                    case 10: {
                                        gameCanvas.filterMask = Integer.MAX_VALUE >> 16;
                                        break;
                                    }
                                    default: {
                                        gameCanvas.filterMask = 0;
                                        break;
                                    }
                                }
                                // The grid title is the chosen item's label; flags 2 and 4 free
                                // the category sheet, the title image and fonts 1 and 2.
                                gameCanvas.menuTitle = ScrollMenu.getItemLabel(GameCanvas.menuCursor.getSelectedItem());
                                setScreen(3, 6);
                            }
                            if (GameCanvas.keys.leftSoftPressed()) {
                                // Fonts are freed here, and setScreen(1) reloads the category
                                // sheet.
                                FontManager.unload(1);
                                FontManager.unload(2);
                                setScreen(1, 0);
                                break;
                            }
                            break;
                        }
                        case 3: {
                            // Grid input and list building live in updateGridSelection; the cell
                            // under the cursor is resolved by paint.
                            gameCanvas.updateGridSelection();
                            break;
                        }
                        case 5: {
                            if (GameCanvas.keys.leftSoftPressed()) {
                                // Clearing the measured height makes the info text remeasure on
                                // its next visit.
                                gameCanvas.infoTextHeight = -1;
                                setScreen(0, 0);
                                break;
                            }
                            if (GameCanvas.keys.rightSoftPressed() || GameCanvas.keys.firePressed()) {
                                // Confirm hands the address to the platform and exits through
                                // state 6.
                                openWebsite();
                                break;
                            }
                            break;
                        }
                        case 4: {
                            if (GameCanvas.keys.leftSoftPressed()) {
                                gameCanvas.infoTextHeight = -1;
                                setScreen(0, 0);
                                break;
                            }
                            break;
                        }
                        case 6: {
                            if (KeyInput.upPressed()) {
                                GameCanvas.menuCursor.moveSelection(0);
                                break;
                            }
                            if (KeyInput.downPressed()) {
                                GameCanvas.menuCursor.moveSelection(1);
                                break;
                            }
                            if (GameCanvas.keys.rightSoftPressed() || GameCanvas.keys.firePressed()) {
                                // Applies the language, reloads the title image for it and returns
                                // to the main list without setScreen, so the loaded menu images
                                // are reused.
                                applyLanguage();
                                loadTitleImage();
                                GameCanvas.menuCursor.setMenu(1);
                                GameCanvas.previousSubState = -1;
                                GameCanvas.subState = 0;
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 5: {
                    // First tick after loading: forget the list layout, remeasure the panel text
                    // and start in list mode.
                    if (GameCanvas.reloadRequested) {
                        gameCanvas.menuBounds = null;
                        gameCanvas.itemHeights = null;
                        GameCanvas.reloadRequested = false;
                        GameCanvas.needsRedraw = true;
                        gameCanvas.setMenuMode(0);
                    }
                    if (GameCanvas.musicStartPending) {
                        GameCanvas.musicStartPending = false;
                        // Track 1 loops in this state.
                        GameCanvas.musicPlayer.play(1, true);
                    }
                    switch (GameCanvas.menuMode) {
                        case 0: {
                            // The layout is built by paint, so input waits for the first paint.
                            if (gameCanvas.menuBounds == null) {
                                break;
                            }
                            if (gameCanvas.listTotalHeight > gameCanvas.menuBounds[gameCanvas.heightIndex]) {
                                // Scrolls only when the names overflow the area, 5 px per tick
                                // while held, kept between minScroll and 0.
                                if (GameCanvas.keys.upHeld()) {
                                    gameCanvas.menuScroll += 5;
                                    if (gameCanvas.menuScroll > 0) {
                                        gameCanvas.menuScroll = 0;
                                    }
                                }
                                else if (GameCanvas.keys.downHeld()) {
                                    gameCanvas.menuScroll -= 5;
                                    if (gameCanvas.menuScroll < gameCanvas.minScroll) {
                                        gameCanvas.menuScroll = gameCanvas.minScroll;
                                    }
                                }
                            }
                            if (GameCanvas.keys.rightSoftPressed() || GameCanvas.keys.firePressed()) {
                                // Confirm switches to the tab view.
                                gameCanvas.setMenuMode(1);
                            }
                            if (GameCanvas.keys.leftSoftPressed()) {
                                // Back clears both layouts so the next entry rebuilds them, then
                                // returns to the menus through loading, whose step 3 reopens the
                                // main menu.
                                gameCanvas.clearMenuData();
                                changeState(4, true);
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (gameCanvas.gridBounds == null) {
                                break;
                            }
                            if (GameCanvas.keys.leftSoftPressed()) {
                                // Left steps back one tab, or to the name list from the first;
                                // right or fire steps forward, or leaves for the menus from the
                                // last.
                                if (gameCanvas.selectedItem == 0) {
                                    gameCanvas.setMenuMode(0);
                                }
                                else {
                                    gameCanvas.selectItem(gameCanvas.selectedItem - 1);
                                }
                            }
                            else if (GameCanvas.keys.rightSoftPressed() || GameCanvas.keys.firePressed()) {
                                if (gameCanvas.selectedItem == gameCanvas.columnCount - 1) {
                                    gameCanvas.clearMenuData();
                                    changeState(4, true);
                                    break;
                                }
                                gameCanvas.selectItem(gameCanvas.selectedItem + 1);
                            }
                            else {
                                // A digit d selects tab d - 1; a second digit within 500 ms
                                // selects index d + 9 if it exists, so 1 then 3 ends on index 12,
                                // the tab labelled 13, or stays on index 0 when there are fewer
                                // tabs.
                                final int digit = KeyInput.numberPressed();
                                if (digit != -1) {
                                    gameCanvas.pendingItem = digit - 1;
                                    if (GameCanvas.currentTime - gameCanvas.lastTapTime < 500L) {
                                        gameCanvas.selectItem(gameCanvas.pendingItem + 10);
                                        gameCanvas.pendingItem = -1;
                                    }
                                    else {
                                        gameCanvas.selectItem(gameCanvas.pendingItem);
                                    }
                                    gameCanvas.lastTapTime = GameCanvas.currentTime;
                                }
                                // Within 500 ms of the last digit pendingItem is cleared, which
                                // includes the tick of the press itself.
                                if (GameCanvas.currentTime - gameCanvas.lastTapTime < 500L) {
                                    gameCanvas.pendingItem = -1;
                                }
                            }
                            // The tab text scrolls only when taller than its area; a height of 0
                            // before the first paint blocks scrolling, and the offset stays
                            // between the tab's lowest offset and 0.
                            if (gameCanvas.itemTextHeights[gameCanvas.selectedItem] > gameCanvas.gridBounds[gameCanvas.heightIndex]) {
                                if (GameCanvas.keys.upHeld()) {
                                    gameCanvas.gridScroll += 5;
                                    if (gameCanvas.gridScroll > 0) {
                                        gameCanvas.gridScroll = 0;
                                    }
                                }
                                else if (GameCanvas.keys.downHeld()) {
                                    gameCanvas.gridScroll -= 5;
                                    if (gameCanvas.gridScroll < gameCanvas.itemTextOffsets[gameCanvas.selectedItem]) {
                                        gameCanvas.gridScroll = gameCanvas.itemTextOffsets[gameCanvas.selectedItem];
                                    }
                                }
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
            }
            // Per-pass updates run after the state logic has read this tick's presses.
            FontManager.update();
            KeyInput.update();
            MidiPlayer.update();
            // serviceRepaints blocks until paint finishes, so update and paint do not run at the
            // same time.
            repaint();
            serviceRepaints();
            try {
                GameCanvas.currentTime = System.currentTimeMillis();
                // Pads each pass to 90 ms: if this pass ended 30 ms after the previous one, it
                // sleeps 60 ms.
                if (gameCanvas.lastFrameTime > 0L && GameCanvas.currentTime < gameCanvas.lastFrameTime + 90L) {
                    Thread.sleep(90L - (GameCanvas.currentTime - gameCanvas.lastFrameTime));
                }
                gameCanvas.lastFrameTime = GameCanvas.currentTime;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (running == 0) {
            SaboresMidlet.gameMidlet.notifyDestroyed();
        }
    }
    
    /**
     * Draws the current state and, as side effects, builds lazy layouts, advances animations and
     * in the grid updates the selection, so all of these move at the paint rate.
     */
    public final void paint(final Graphics graphics) {
        // Clip is reset first because helpers and panels leave narrower clips behind.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        switch (GameCanvas.state) {
            case 0: {
                boolean showProgress;
                // The progress bar is drawn only for targets 1 to 5; other targets get nothing
                // drawn.
                switch (GameCanvas.nextState) {
                    case 1:
                    case 2:
                    case 3: {
                        showProgress = true;
                        break;
                    }
                    case 4:
                    case 5: {
                        showProgress = true;
                        break;
                    }
                    default: {
                        showProgress = false;
                        break;
                    }
                }
                if (showProgress) {
                    drawBackground(graphics);
                    final int barWidth = GameCanvas.screenWidth >> 1;
                    final int barX = GameCanvas.centerX >> 1;
                    final int barY = GameCanvas.screenHeight - 20;
                    graphics.setColor(16777215);
                    graphics.fillRect(barX, barY, barWidth, 8);
                    graphics.setColor(6980315);
                    graphics.fillRect(barX + 1, barY + 1, barWidth - 2, 6);
                    // Fill width follows the step: with barWidth 88 at step 3 it is 88 * 50 / 100
                    // = 44, drawn 4 px narrower inside the frame; at step 0 the width is negative
                    // and fillRect draws nothing.
                    final int fillWidth = barWidth * (LoadingScreen.step * 100 / 6) / 100;
                    graphics.setColor(12437485);
                    graphics.fillRect(barX + 2, barY + 2, fillWidth - 4, 4);
                }
                break;
            }
            // Fills the screen, then centres the background image, or draws the placeholder at the
            // corner when it is absent.
            case 1: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                final Image image = GameCanvas.backgroundImage;
                if (image == null) {
                    drawMissingImage(graphics, 0, 0);
                    break;
                }
                drawImage(graphics, image, (GameCanvas.screenWidth >> 1) - (image.getWidth() >> 1), (GameCanvas.screenHeight >> 1) - (image.getHeight() >> 1), 0);
                break;
            }
            case 2: {
                this.drawLanguageMenu(graphics);
                break;
            }
            case 3: {
                // First paint measures the prompt once and restarts stateStartTime.
                if (GameCanvas.titleHeight == -1) {
                    FontManager.setFont(0);
                    GameCanvas.titleHeight = GameCanvas.font.measureWrapped(getText(10), GameCanvas.screenWidth - 10, 0);
                    GameCanvas.titleWidth = FontManager.measureWrapped2(getText(10), GameCanvas.screenWidth - 10);
                    GameCanvas.stateStartTime = GameCanvas.currentTime;
                }
                drawImage(graphics, GameCanvas.titleImage, 0, 0, 0);
                drawImage(graphics, GameCanvas.bottomBarImage, 0, GameCanvas.titleImage.getHeight(), 0);
                FontManager.setFont(0);
                // Box and prompt sit 10 px above the bottom edge, centred on the measured width
                // with 2 px to spare on each side.
                drawHighlightedBox(graphics, 12437485, 6980315, GameCanvas.centerX - (GameCanvas.titleWidth >> 1) - 2, GameCanvas.screenHeight - GameCanvas.titleHeight - 10, GameCanvas.titleWidth + 4, GameCanvas.titleHeight, true);
                GameCanvas.font.drawPromptText(graphics, getText(10), GameCanvas.centerX, GameCanvas.screenHeight - GameCanvas.titleHeight - 10, 1, GameCanvas.screenWidth - 10, 0);
                break;
            }
            case 4: {
                // Every state 4 screen starts from the gradient background.
                drawBackground(graphics);
                switch (GameCanvas.subState) {
                    case 0: {
                        if (GameCanvas.menuCursor.menuType == -1) {
                            break;
                        }
                        drawImage(graphics, GameCanvas.titleImage, 0, 0, 0);
                        // The strip sits just above the soft keys, computed once.
                        if (this.scrollY == -1) {
                            this.scrollY = GameCanvas.screenHeight - this.softKeyHeight - GameCanvas.scrollImage.getHeight();
                        }
                        // Two pieces make the strip wrap: with offset 30 the image from x 30
                        // onwards is drawn at the left edge and its first 30 px at screenWidth -
                        // 30.
                        drawImageClip(graphics, GameCanvas.scrollImage, this.scrollOffset, 0, GameCanvas.scrollImage.getWidth() - this.scrollOffset, GameCanvas.scrollImage.getHeight(), 0, this.scrollY, 0, 0);
                        drawImageClip(graphics, GameCanvas.scrollImage, 0, 0, this.scrollOffset, GameCanvas.scrollImage.getHeight(), GameCanvas.screenWidth - this.scrollOffset, this.scrollY, 0, 0);
                        ++this.scrollOffset;
                        if (this.scrollOffset >= GameCanvas.scrollImage.getWidth()) {
                            this.scrollOffset = 0;
                        }
                        // The menu is centred between the title and the strip; the shift applies
                        // to the difference, so title 60 and strip at 150 give 60 + 45 = 105.
                        GameCanvas.menuCursor.drawItems(graphics, GameCanvas.selectorOnImage, GameCanvas.selectorOffImage, GameCanvas.centerX, GameCanvas.titleImage.getHeight() + (this.scrollY - GameCanvas.titleImage.getHeight() >> 1), 10, 2, -1);
                        this.drawSoftKeys(graphics, getText(14), getText(20));
                        break;
                    }
                    case 1: {
                        if (GameCanvas.menuCursor.menuType == -1) {
                            break;
                        }
                        if (this.rowPositions == null) {
                            // The category sheet holds four icons side by side.
                            this.arrowWidth = GameCanvas.categoriesImage.getWidth() >> 2;
                            this.arrowHeight = GameCanvas.categoriesImage.getHeight();
                            this.rowPositions = new int[4];
                            this.rowPositions[0] = 0;
                            this.rowPositions[this.yIndex] = GameCanvas.titleImage.getHeight();
                            this.rowPositions[this.widthIndex] = GameCanvas.screenWidth;
                            FontManager.setFont(GameCanvas.labelFontIndex);
                            // The area leaves room below for the soft keys and one marquee line.
                            this.rowPositions[this.heightIndex] = GameCanvas.screenHeight - this.rowPositions[this.yIndex] - this.softKeyHeight - FontManager.getHeight();
                        }
                        drawImage(graphics, GameCanvas.titleImage, 0, 0, 0);
                        // Icons centre on the quarter and three-quarter heights of the area, at x
                        // 20 on the left and 20 px from the right edge; an area at y 60 of height
                        // 80 centres its rows at 80 and 120.
                        int iconY = this.rowPositions[this.yIndex] + (this.rowPositions[this.heightIndex] >> 2) - (this.arrowHeight >> 1);
                        // The button drawn under each icon is highlighted when the cursor maps to
                        // it.
                        drawButton(graphics, 20, iconY, this.arrowWidth, this.arrowHeight, this.cursorMap[this.cursorPos[0]][this.cursorPos[1]] == 0);
                        drawImageClip(graphics, GameCanvas.categoriesImage, 0 * this.arrowWidth, 0, this.arrowWidth, this.arrowHeight, 20, iconY, 0, 0);
                        int rightX = GameCanvas.screenWidth - this.arrowWidth - 20;
                        int rightY = this.rowPositions[this.yIndex] + (this.rowPositions[this.heightIndex] >> 2) - (this.arrowHeight >> 1);
                        drawButton(graphics, rightX, rightY, this.arrowWidth, this.arrowHeight, this.cursorMap[this.cursorPos[0]][this.cursorPos[1]] == 1);
                        drawImageClip(graphics, GameCanvas.categoriesImage, 1 * this.arrowWidth, 0, this.arrowWidth, this.arrowHeight, rightX, rightY, 0, 0);
                        iconY = this.rowPositions[this.yIndex] + (this.rowPositions[this.heightIndex] >> 1) + (this.rowPositions[this.heightIndex] >> 2) - (this.arrowHeight >> 1);
                        drawButton(graphics, 20, iconY, this.arrowWidth, this.arrowHeight, this.cursorMap[this.cursorPos[0]][this.cursorPos[1]] == 2);
                        drawImageClip(graphics, GameCanvas.categoriesImage, 2 * this.arrowWidth, 0, this.arrowWidth, this.arrowHeight, 20, iconY, 0, 0);
                        rightX = GameCanvas.screenWidth - this.arrowWidth - 20;
                        rightY = this.rowPositions[this.yIndex] + (this.rowPositions[this.heightIndex] >> 1) + (this.rowPositions[this.heightIndex] >> 2) - (this.arrowHeight >> 1);
                        drawButton(graphics, rightX, rightY, this.arrowWidth, this.arrowHeight, this.cursorMap[this.cursorPos[0]][this.cursorPos[1]] == 3);
                        drawImageClip(graphics, GameCanvas.categoriesImage, 3 * this.arrowWidth, 0, this.arrowWidth, this.arrowHeight, rightX, rightY, 0, 0);
                        // Marquee band above the soft keys, a 2 px border band around an inner
                        // fill.
                        final int labelTop = GameCanvas.screenHeight - this.softKeyHeight - GameCanvas.labelHeight;
                        graphics.setColor(5980086);
                        graphics.fillRect(0, labelTop, GameCanvas.screenWidth, GameCanvas.labelHeight);
                        graphics.setColor(11113944);
                        graphics.fillRect(0, labelTop + 2, GameCanvas.screenWidth, GameCanvas.labelHeight - 4);
                        FontManager.setFont(GameCanvas.labelFontIndex);
                        GameCanvas.font.drawText(graphics, GameCanvas.labelText, GameCanvas.labelX, labelTop + GameCanvas.labelY, 0);
                        // Text moves 3 px left per paint and restarts at the right edge once fully
                        // off screen.
                        GameCanvas.labelX -= 3;
                        if (GameCanvas.labelX + GameCanvas.labelWidth < 0) {
                            GameCanvas.labelX = GameCanvas.screenWidth;
                        }
                        this.drawSoftKeys(graphics, getText(15), getText(20));
                        break;
                    }
                    case 2: {
                        if (GameCanvas.menuCursor.menuType == -1) {
                            break;
                        }
                        graphics.setColor(15063551);
                        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        FontManager.setFont(1);
                        // Built once per visit: a panel just tall enough for one icon plus
                        // padding, with inner bounds inset by panelPadding.
                        if (GameCanvas.panelBounds == null) {
                            (GameCanvas.panelBounds = new int[4])[0] = 3;
                            GameCanvas.panelBounds[this.yIndex] = 3;
                            GameCanvas.panelBounds[this.widthIndex] = GameCanvas.screenWidth - 6;
                            GameCanvas.panelBounds[this.heightIndex] = this.arrowHeight + (GameCanvas.panelPadding << 1);
                            (GameCanvas.innerBounds = new int[4])[0] = GameCanvas.panelBounds[0] + GameCanvas.panelPadding;
                            GameCanvas.innerBounds[this.yIndex] = GameCanvas.panelBounds[this.yIndex] + GameCanvas.panelPadding;
                            GameCanvas.innerBounds[this.widthIndex] = GameCanvas.panelBounds[this.widthIndex] - (GameCanvas.panelPadding << 1);
                            GameCanvas.innerBounds[this.heightIndex] = GameCanvas.panelBounds[this.heightIndex] - (GameCanvas.panelPadding << 1);
                            final int label = 24 + this.cursorIndex;
                            // Centres the category title vertically in the inner area using its
                            // wrapped height.
                            GameCanvas.titleY = GameCanvas.innerBounds[this.yIndex] + GameCanvas.innerBounds[this.heightIndex] / 2 - (GameCanvas.font.measureWrapped(getText(label), GameCanvas.innerBounds[this.widthIndex], 0) >> 1);
                            GameCanvas.dialogBounds = new int[4];
                            // Language id 7 gets a box starting at x 2 and 116 px wide, other
                            // languages one at x 15 and 98 px wide; both end 10 px above the soft
                            // keys.
                            if (GameCanvas.languageIds[GameCanvas.languageIndex] == 7) {
                                GameCanvas.dialogBounds[0] = 2;
                                GameCanvas.dialogBounds[this.yIndex] = GameCanvas.panelBounds[this.yIndex] + GameCanvas.panelBounds[this.heightIndex] + 10;
                                GameCanvas.dialogBounds[this.widthIndex] = 116;
                                GameCanvas.dialogBounds[this.heightIndex] = GameCanvas.screenHeight - this.softKeyHeight - GameCanvas.dialogBounds[this.yIndex] - 10;
                            }
                            else {
                                GameCanvas.dialogBounds[0] = 15;
                                GameCanvas.dialogBounds[this.yIndex] = GameCanvas.panelBounds[this.yIndex] + GameCanvas.panelBounds[this.heightIndex] + 10;
                                GameCanvas.dialogBounds[this.widthIndex] = 98;
                                GameCanvas.dialogBounds[this.heightIndex] = GameCanvas.screenHeight - this.softKeyHeight - GameCanvas.dialogBounds[this.yIndex] - 10;
                            }
                        }
                        drawHighlightedBox(graphics, 10258632, 13943295, GameCanvas.panelBounds[0], GameCanvas.panelBounds[this.yIndex], GameCanvas.panelBounds[this.widthIndex], GameCanvas.panelBounds[this.heightIndex], true);
                        GameCanvas.font.drawWrappedText(graphics, getText(24 + this.cursorIndex), GameCanvas.innerBounds[0] + (GameCanvas.innerBounds[this.widthIndex] >> 1), GameCanvas.titleY, 1, GameCanvas.innerBounds[this.widthIndex], 0);
                        graphics.setColor(0);
                        drawHighlightedBox(graphics, 9987590, 11892480, GameCanvas.dialogBounds[0], GameCanvas.dialogBounds[this.yIndex], GameCanvas.dialogBounds[this.widthIndex], GameCanvas.dialogBounds[this.heightIndex], true);
                        fillGradient(graphics, 13935429, 15059087, 6, 20, GameCanvas.dialogBounds[0] + 5, GameCanvas.dialogBounds[this.yIndex] + 5, GameCanvas.dialogBounds[this.widthIndex] - 10, GameCanvas.dialogBounds[this.heightIndex] - 10);
                        graphics.setColor(12826353);
                        graphics.drawRect(GameCanvas.dialogBounds[0] + 5, GameCanvas.dialogBounds[this.yIndex] + 5, GameCanvas.dialogBounds[this.widthIndex] - 10, GameCanvas.dialogBounds[this.heightIndex] - 10);
                        // The list is drawn inside the gradient with a 10 px inset, animated at
                        // listScrollSpeed.
                        GameCanvas.menuCursor.drawAnimated(graphics, GameCanvas.dialogBounds[0] + 10, GameCanvas.dialogBounds[this.yIndex] + 10, GameCanvas.dialogBounds[this.widthIndex] - 20, 8, 2, 1, GameCanvas.listScrollSpeed);
                        this.drawSoftKeys(graphics, getText(16), getText(20));
                        break;
                    }
                    case 3: {
                        if (GameCanvas.filteredItems == null) {
                            break;
                        }
                        // The first item shown skips three items per scrolled row.
                        int itemIndex = this.listScrollIndex * 3;
                        FontManager.setFont(0);
                        drawHighlightedBox(graphics, 16777215, 12437485, 0, GameCanvas.bottomY, GameCanvas.screenWidth, FontManager.getHeight() + 5, false);
                        GameCanvas.font.drawText(graphics, this.menuTitle, GameCanvas.centerX, GameCanvas.bottomY, 1);
                        fillGradient(graphics, 12437485, 6980315, 4, 10, 0, GameCanvas.gridY, GameCanvas.screenWidth, GameCanvas.screenHeight - GameCanvas.gridY);
                        int cellX = GameCanvas.gridX;
                        int cellY = GameCanvas.gridY + GameCanvas.cellGap;
                        boolean found = false;
                        int selectedX = 0;
                        int selectedY = 0;
                        // Fills at most two rows of three, stopping at the list end; the cell
                        // matching gridSelection records its position and sets selectedIndex.
                        for (int row = 0; row < 2 && itemIndex < GameCanvas.filteredItems.length; ++row) {
                            for (int column = 0; column < 3 && itemIndex < GameCanvas.filteredItems.length; ++column) {
                                if (column == GameCanvas.gridSelection[0] && row == GameCanvas.gridSelection[1]) {
                                    found = true;
                                    selectedX = cellX;
                                    selectedY = cellY;
                                    GameCanvas.selectedIndex = itemIndex;
                                }
                                // Column 1 picks a tile on the 5x2 plates sheet: values 0 to 4 sit
                                // on row 0 and 5 to 9 on row 1, so 7 is column 2 of row 1.
                                final int plateColumn = (GameCanvas.filteredItems[itemIndex][1] < 5) ? GameCanvas.filteredItems[itemIndex][1] : (GameCanvas.filteredItems[itemIndex][1] - 5);
                                final int plateRow = (GameCanvas.filteredItems[itemIndex][1] < 5) ? 0 : 1;
                                drawImageClip(graphics, GameCanvas.platesImage, GameCanvas.cellWidth * plateColumn, GameCanvas.cellHeight * plateRow, GameCanvas.cellWidth, GameCanvas.cellHeight, cellX, cellY, 0, 0);
                                cellX += GameCanvas.cellWidth + GameCanvas.cellGap;
                                ++itemIndex;
                            }
                            cellX = GameCanvas.gridX;
                            cellY += GameCanvas.cellHeight + GameCanvas.cellGap;
                        }
                        // The bar appears only with more than two rows. It shows the current row
                        // out of rowCount.
                        if (this.rowCount > 2) {
                            // The bar sits just right of the three cells, spans the two rows, and
                            // takes the absolute row as its position.
                            drawScrollBar(graphics, GameCanvas.gridX + 3 * GameCanvas.cellWidth + 4 * 3 + 4, GameCanvas.gridY + 4, 2 * GameCanvas.cellHeight + 8 - 4, GameCanvas.gridSelection[1] + this.listScrollIndex, this.rowCount);
                        }
                        if (found) {
                            graphics.setColor(16749882);
                            // Three rounded frames, two grown and one shrunk by pulse, draw the
                            // highlight.
                            graphics.drawRoundRect(selectedX - GameCanvas.pulse, selectedY - GameCanvas.pulse, GameCanvas.cellWidth + (GameCanvas.pulse << 1), GameCanvas.cellHeight + (GameCanvas.pulse << 1), 5, 5);
                            graphics.drawRoundRect(selectedX - GameCanvas.pulse - 1, selectedY - GameCanvas.pulse - 1, GameCanvas.cellWidth + (GameCanvas.pulse << 1) + 2, GameCanvas.cellHeight + (GameCanvas.pulse << 1) + 2, 5, 5);
                            graphics.drawRoundRect(selectedX + GameCanvas.pulse, selectedY + GameCanvas.pulse, GameCanvas.cellWidth - (GameCanvas.pulse << 1), GameCanvas.cellHeight - (GameCanvas.pulse << 1), 5, 5);
                        }
                        else if (GameCanvas.gridSelection[0] > 0) {
                            // When the cursor rests past the list end it moves one cell left, or
                            // up from column 0, per paint; with 7 items scrolled one row, row 1
                            // holds only item 6, so a cursor at column 2 reaches column 0 in two
                            // paints.
                            --GameCanvas.gridSelection[0];
                        }
                        else {
                            --GameCanvas.gridSelection[1];
                        }
                        // An empty list has no recipe to show.
                        if (GameCanvas.filteredItems.length > 0) {
                            this.drawListPanel(graphics);
                        }
                        // On an empty cell the panel was measured for the previous recipe; the
                        // cell the cursor lands on is measured next frame.
                        GameCanvas.needsRedraw = !found;
                        this.drawSoftKeys(graphics, getText(16), getText(20));
                        break;
                    }
                    case 4: {
                        FontManager.setFont(2);
                        if (this.infoTextHeight == -1) {
                            // Measured once per visit; clearing infoTextHeight forces a new
                            // measure.
                            this.infoTextHeight = GameCanvas.font.measureWrapped(getText(23), GameCanvas.screenWidth - 20, 0);
                            // The text is centred between title and soft keys, where shift
                            // binds looser than minus.
                            this.infoTextY = GameCanvas.titleImage.getHeight() + (GameCanvas.screenHeight - GameCanvas.titleImage.getHeight() - this.softKeyHeight >> 1) - (this.infoTextHeight >> 1);
                        }
                        drawImage(graphics, GameCanvas.titleImage, 0, 0, 0);
                        GameCanvas.font.drawWrappedText(graphics, getText(23), GameCanvas.centerX, this.infoTextY, 1, GameCanvas.screenWidth - 20, 0);
                        this.drawSoftKeys(graphics, getText(15), null);
                        break;
                    }
                    case 5: {
                        FontManager.setFont(2);
                        if (this.urlWidth == -1) {
                            // The address text's width is measured once to size the box around it.
                            this.urlWidth = FontManager.measureText("wap.publisher.example");
                        }
                        drawImage(graphics, GameCanvas.titleImage, 0, 0, 0);
                        // Box and text are centred horizontally, the box 5 px wider than the text
                        // on each side.
                        drawHighlightedBox(graphics, 12437485, 6980315, GameCanvas.centerX - (this.urlWidth >> 1) - 5, GameCanvas.centerY, this.urlWidth + 10, FontManager.getHeight(), true);
                        GameCanvas.font.drawText(graphics, "wap.publisher.example", GameCanvas.centerX, GameCanvas.centerY, 1);
                        this.drawSoftKeys(graphics, getText(15), getText(20));
                        break;
                    }
                    case 6: {
                        this.drawLanguageMenu(graphics);
                        this.drawSoftKeys(graphics, null, getText(20));
                        break;
                    }
                }
                // Only this branch of paint calls updatePulse.
                updatePulse();
                break;
            }
            case 5: {
                // Nothing is drawn until the first update tick has reset the layouts.
                if (GameCanvas.reloadRequested) {
                    break;
                }
                graphics.setColor(16766125);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // The detail panel is shared with the grid; its bottom plus 5 px is where the list
                // or tabs start.
                final int panelBottom = this.drawListPanel(graphics) + 5;
                switch (GameCanvas.menuMode) {
                    case 0: {
                        FontManager.setFont(0);
                        FontManager.setFont(1);
                        // List bounds fill the rest of the screen down to 10 px above the soft
                        // keys, with 6 px side margins, and scrolling restarts at the top.
                        if (this.menuBounds == null) {
                            this.menuBounds = new int[4];
                            this.menuBounds[0] = 6;
                            this.menuBounds[this.yIndex] = panelBottom + 6;
                            this.menuBounds[this.widthIndex] = GameCanvas.screenWidth - 12;
                            this.menuBounds[this.heightIndex] = GameCanvas.screenHeight - this.menuBounds[this.yIndex] - this.softKeyHeight - 10;
                            this.menuScroll = 0;
                        }
                        // Each name's height is its wrapped height plus 2 px for the separator
                        // line.
                        if (this.itemHeights == null) {
                            final int wrapWidth = this.menuBounds[this.widthIndex] - 8;
                            final int savedFont = FontManager.getFont();
                            this.itemHeights = new int[GameCanvas.recipeInfo.receiptNames.length];
                            FontManager.setFont(savedFont);
                            this.listTotalHeight = 0;
                            for (int i = 0; i < this.itemHeights.length; ++i) {
                                this.itemHeights[i] = GameCanvas.font.measureWrapped(GameCanvas.recipeInfo.receiptNames[i], wrapWidth, 0) + 2;
                                this.listTotalHeight += this.itemHeights[i];
                            }
                            // The list may scroll until its end is half-way up the area: 300 px of
                            // names in a 120 px area give -240.
                            this.minScroll = -(this.listTotalHeight - (this.menuBounds[this.heightIndex] >> 1));
                        }
                        FontManager.setFont(0);
                        drawHighlightedBox(graphics, 16777215, 12826353, this.menuBounds[0], this.menuBounds[this.yIndex], this.menuBounds[this.widthIndex], this.menuBounds[this.heightIndex], false);
                        int rowY = this.menuScroll + this.menuBounds[this.yIndex] + 4;
                        // Names are clipped inside the box's border.
                        graphics.setClip(this.menuBounds[0] + 2, this.menuBounds[this.yIndex] + 4, this.menuBounds[this.widthIndex] - 4, this.menuBounds[this.heightIndex] - 8);
                        FontManager.setFont(1);
                        for (int i = 0; i < GameCanvas.recipeInfo.receiptNames.length; ++i) {
                            graphics.setColor(16777215);
                            graphics.drawLine(this.menuBounds[0], rowY, this.menuBounds[0] + this.menuBounds[this.widthIndex], rowY);
                            // Rows of type 0 get their own colour; other rows alternate by index
                            // parity.
                            if (GameCanvas.recipeInfo.receiptTypes[i] == 0) {
                                graphics.setColor(16761281);
                            }
                            else if (i % 2 == 0) {
                                graphics.setColor(12437485);
                            }
                            else {
                                graphics.setColor(12826353);
                            }
                            graphics.fillRect(this.menuBounds[0], rowY + 1, this.menuBounds[this.widthIndex], this.itemHeights[i]);
                            GameCanvas.font.drawWrappedText(graphics, GameCanvas.recipeInfo.receiptNames[i], this.menuBounds[0] + 4, rowY + 1, 0, this.menuBounds[this.widthIndex] - 8, 0);
                            rowY += this.itemHeights[i];
                        }
                        resetClip(graphics);
                        // Bar only when the names overflow; position and range are the magnitudes
                        // of the offset and its limit.
                        if (this.listTotalHeight > this.menuBounds[this.heightIndex]) {
                            drawScrollBar(graphics, this.menuBounds[0] + this.menuBounds[this.widthIndex], this.menuBounds[this.yIndex], this.menuBounds[this.heightIndex], abs(this.menuScroll), abs(this.minScroll));
                        }
                        this.drawSoftKeys(graphics, getText(15), getText(46));
                        break;
                    }
                    case 1: {
                        FontManager.setFont(0);
                        // Tab layout is built once per entry into tab view, and the first tab is
                        // selected.
                        if (this.gridBounds == null) {
                            this.columnCount = GameCanvas.recipeInfo.receiptTexts.length;
                            // Tabs share the screen width; below minColumnWidth they are widened
                            // and fitColumns makes them overlap.
                            this.columnWidth = GameCanvas.screenWidth / this.columnCount;
                            if (this.columnWidth < this.minColumnWidth) {
                                this.columnWidth = this.minColumnWidth;
                                this.fitColumns = true;
                            }
                            else {
                                this.fitColumns = false;
                            }
                            // The tab strip sits above the text area: one font line plus 4 px,
                            // with 4 px gaps.
                            this.itemTextHeight = FontManager.getHeight() + 4;
                            this.gridBounds = new int[4];
                            this.gridBounds[0] = 4;
                            this.gridBounds[this.yIndex] = panelBottom + 4 + this.itemTextHeight + 4;
                            this.gridBounds[this.widthIndex] = GameCanvas.screenWidth - 8;
                            this.gridBounds[this.heightIndex] = GameCanvas.screenHeight - this.gridBounds[this.yIndex] - this.softKeyHeight - 4;
                            this.itemTextHeights = new int[GameCanvas.recipeInfo.receiptTexts.length];
                            this.itemTextOffsets = new int[GameCanvas.recipeInfo.receiptTexts.length];
                            this.selectItem(0);
                        }
                        int overlap;
                        int lastTabX;
                        if (this.fitColumns) {
                            // With 12 tabs on 176 px and a minimum of 24, a tab is 24 wide and
                            // overlaps by 24 - 14 = 10, so each sits 14 px left of the next; the
                            // last sits at 152 and the first at -2. Without overlap the last sits
                            // at columnWidth * (count - 1).
                            overlap = this.columnWidth - GameCanvas.screenWidth / this.columnCount;
                            lastTabX = GameCanvas.screenWidth - this.columnWidth;
                        }
                        else {
                            overlap = 0;
                            lastTabX = this.columnWidth * this.columnCount - this.columnWidth;
                        }
                        final int tabY = this.gridBounds[this.yIndex] - this.itemTextHeight - 4;
                        int tabX = lastTabX;
                        // Unselected tabs are drawn from last to first so each tab covers the one
                        // to its right; the selected tab follows the separator line, 2 px higher
                        // and taller, so it sits on top.
                        for (int tab = this.columnCount - 1; tab >= 0; --tab) {
                            if (tab != this.selectedItem) {
                                drawHighlightedBox(graphics, 16777215, (tab % 2 > 0) ? 12437485 : 12826353, tabX, tabY, this.columnWidth + 4, this.itemTextHeight + 5, false);
                                GameCanvas.font.drawText(graphics, "" + (tab + 1), tabX + (this.columnWidth >> 1) + 2, tabY + 2, 1);
                            }
                            tabX -= this.columnWidth - overlap;
                        }
                        graphics.setColor(16777215);
                        graphics.fillRect(0, this.gridBounds[this.yIndex] - 4 - 2, GameCanvas.screenWidth, 2);
                        int selectedTabX = lastTabX;
                        for (int tab = this.columnCount - 1; tab >= 0; --tab) {
                            if (tab == this.selectedItem) {
                                drawHighlightedBox(graphics, 16777215, (tab % 2 > 0) ? 12437485 : 12826353, selectedTabX, tabY - 2, this.columnWidth + 4, this.itemTextHeight + 8, false);
                                GameCanvas.font.drawText(graphics, "" + (tab + 1), selectedTabX + (this.columnWidth >> 1) + 2, tabY + 2, 1);
                            }
                            selectedTabX -= this.columnWidth - overlap;
                        }
                        // The text area is filled in the selected tab's colour, joining it to the
                        // tab.
                        graphics.setColor((this.selectedItem % 2 > 0) ? 12437485 : 12826353);
                        graphics.fillRect(0, this.gridBounds[this.yIndex] - 4, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        FontManager.setFont(1);
                        if (this.itemTextHeights[this.selectedItem] == 0) {
                            this.itemTextHeights[this.selectedItem] = GameCanvas.font.measureWrapped(GameCanvas.recipeInfo.receiptTexts[this.selectedItem], this.gridBounds[this.widthIndex], 0);
                            // The text may scroll until its end is half-way up the area, so 400 px
                            // of text in a 160 px area gives -320. A height of 0 means not
                            // measured yet.
                            this.itemTextOffsets[this.selectedItem] = -(this.itemTextHeights[this.selectedItem] - (this.gridBounds[this.heightIndex] >> 1));
                        }
                        graphics.setClip(this.gridBounds[0], this.gridBounds[this.yIndex], this.gridBounds[this.widthIndex], this.gridBounds[this.heightIndex]);
                        // Text is drawn gridScroll px relative to the area top, clipped to the
                        // area.
                        GameCanvas.font.drawWrappedText(graphics, GameCanvas.recipeInfo.receiptTexts[this.selectedItem], this.gridBounds[0], this.gridBounds[this.yIndex] + this.gridScroll, 0, this.gridBounds[this.widthIndex], 0);
                        resetClip(graphics);
                        if (this.itemTextHeights[this.selectedItem] > this.gridBounds[this.heightIndex]) {
                            drawScrollBar(graphics, this.gridBounds[0] + this.gridBounds[this.widthIndex], this.gridBounds[this.yIndex], this.gridBounds[this.heightIndex], abs(this.gridScroll), abs(this.itemTextOffsets[this.selectedItem]));
                        }
                        // Soft-key labels mirror the update logic: the first tab's left key goes
                        // back to the list and the last tab's right key leaves.
                        this.drawSoftKeys(graphics, (this.selectedItem == 0) ? getText(45) : getText(47), (this.selectedItem == this.columnCount - 1) ? getText(15) : getText(48));
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Enters the loading state toward nextState and restarts its steps; with releaseResources,
     * fonts are released and the images, menu data, music or detail view owned by the previous
     * state are dropped before a collection.
     */
    private static void changeState(final int nextState, final boolean releaseResources) {
        GameCanvas.previousState = GameCanvas.state;
        GameCanvas.state = 0;
        GameCanvas.nextState = nextState;
        LoadingScreen.step = 0;
        if (releaseResources) {
            final int previousState = GameCanvas.previousState;
            // Fonts are released on every releasing switch, whatever the previous state.
            FontManager.release();
            switch (previousState) {
                case 1: {
                    GameCanvas.backgroundImage = null;
                    break;
                }
                case 2: {
                    GameCanvas.selectorOffImage = null;
                    GameCanvas.selectorOnImage = null;
                    break;
                }
                case 3: {
                    GameCanvas.bottomBarImage = null;
                    GameCanvas.titleImage = null;
                    break;
                }
                case 4: {
                    GameCanvas.selectorOffImage = null;
                    GameCanvas.selectorOnImage = null;
                    GameCanvas.scrollImage = null;
                    GameCanvas.titleImage = null;
                    // Leaving the menus also clears the menu's item data, so the next use
                    // starts from empty lists.
                    GameCanvas.menuCursor.reset();
                    // Music stops when the menus or the detail state are left.
                    GameCanvas.musicPlayer.stop();
                    break;
                }
                case 5: {
                    GameCanvas.musicPlayer.stop();
                    GameCanvas.recipeInfo.clear();
                    GameCanvas.recipeInfo = null;
                    break;
                }
            }
            System.gc();
        }
        // The next screen's first tick sees -1 and selects its own menu list.
        GameCanvas.menuCursor.menuType = -1;
        GameCanvas.menuCursor.selectedIndex = -1;
    }
    
    /**
     * Draws the two-half soft-key bar with labels, restoring the caller's font; a null label hides
     * that side's text and its pressed look.
     */
    private void drawSoftKeys(final Graphics graphics, final String leftLabel, final String rightLabel) {
        final int savedFont = FontManager.getFont();
        FontManager.setFont(0);
        if (GameCanvas.softKeyBarImage == null) {
            FontManager.setFont(savedFont);
            return;
        }
        final int softKeyY = this.softKeyY;
        final boolean leftPressed = GameCanvas.keys.leftSoftHeld() && leftLabel != null;
        int x = 0;
        // Tiles the left half; the last tile may run past the centre and is then covered by the
        // right half's tiles.
        while (x < GameCanvas.centerX) {
            drawImageClip(graphics, GameCanvas.softKeyBarImage, 0, leftPressed ? this.softKeyHeight : 0, this.softKeyWidth, this.softKeyHeight, x, softKeyY, 0, 0);
            x += this.softKeyWidth;
        }
        if (leftLabel != null) {
            GameCanvas.font.drawText(graphics, leftLabel, this.leftSoftKeyX, this.softKeyTextY, 1);
        }
        // Fire also shows the right key pressed, matching the update logic that accepts either.
        final boolean rightPressed = (GameCanvas.keys.rightSoftHeld() || GameCanvas.keys.fireHeld()) && rightLabel != null;
        int x2 = GameCanvas.centerX;
        while (x2 < GameCanvas.screenWidth) {
            drawImageClip(graphics, GameCanvas.softKeyBarImage, 0, rightPressed ? this.softKeyHeight : 0, this.softKeyWidth, this.softKeyHeight, x2, softKeyY, 0, 0);
            x2 += this.softKeyWidth;
        }
        if (rightLabel != null) {
            GameCanvas.font.drawText(graphics, rightLabel, this.rightSoftKeyX, this.softKeyTextY, 1);
        }
        // Centre piece, column 1 of the sheet's top row, drawn over the seam between the halves.
        drawImageClip(graphics, GameCanvas.softKeyBarImage, this.softKeyWidth, 0, this.softKeyWidth, this.softKeyHeight, GameCanvas.centerX - (this.softKeyWidth >> 1), softKeyY, 0, 0);
        FontManager.setFont(savedFont);
    }
    
    /**
     * Applies the menu's pending entry as the language index, so it must be a valid index
     * into languageIds. It then reloads both text files and saves the settings.
     */
    private static void applyLanguage() {
        GameCanvas.languageIndex = GameCanvas.menuCursor.selectedIndex;
        GameCanvas.textResource = new ResourceLines("/" + getLanguageCode() + "_main.txt");
        GameCanvas.menuCursor.refreshLabels();
        GameCanvas.textResource.load("/" + getLanguageCode() + "_index.txt", false);
        persistSettings(true);
    }
    
    /**
     * Shared by state 2 and the in-menu language screen; draws nothing until a menu list has been
     * selected.
     */
    private void drawLanguageMenu(final Graphics graphics) {
        if (GameCanvas.menuCursor.menuType == -1) {
            return;
        }
        drawBackground(graphics);
        GameCanvas.menuCursor.drawItems(graphics, GameCanvas.selectorOnImage, GameCanvas.selectorOffImage, GameCanvas.centerX, GameCanvas.centerY, 10, 2, -1);
        this.drawSoftKeys(graphics, null, getText(20));
    }
    
    /**
     * Fills the screen with bands screenHeight / 64 px tall, each blended 2 percent further from
     * one constant colour toward the other, from 4 percent; a 208 px screen gives 71 bands of 3
     * px, the last at 144 percent, where blendColor extrapolates and limits each channel.
     */
    private static void drawBackground(final Graphics graphics) {
        final int bandHeight = GameCanvas.screenHeight >> 6;
        final int colorA = 14006723;
        final int colorB = 16766125;
        int percent = 2;
        int color = 0;
        int band = 0;
        while (band * bandHeight < GameCanvas.screenHeight + bandHeight) {
            percent += 2;
            color = blendColor(colorB, colorA, percent);
            graphics.setColor(color);
            graphics.fillRect(0, band * bandHeight, GameCanvas.screenWidth, bandHeight);
            ++band;
        }
        graphics.setColor(0);
    }
    
    /**
     * Ids 0, 1 and 3 to 6 share one title image, ids 2 and 7 have their own, and any other id
     * keeps the previous image.
     */
    public static void loadTitleImage() {
        switch (GameCanvas.languageIds[GameCanvas.languageIndex]) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
            case 6: {
                GameCanvas.titleImage = loadImage("/titulo_menu_EN.png");
                break;
            }
            case 2: {
                GameCanvas.titleImage = loadImage("/titulo_menu_ES.png");
                break;
            }
            case 7: {
                GameCanvas.titleImage = loadImage("/titulo_menu_RU.png");
                break;
            }
        }
    }
    
    /**
     * Asks the platform to open the address and exits through state 6; if the request throws, the
     * screen stays as it was.
     */
    private static void openWebsite() {
        try {
            SaboresMidlet.gameMidlet.platformRequest("http://wap.publisher.example");
            changeState(6, true);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Changes state 4's sub-screen. releaseFlags frees resources first: 1 the main menu images and
     * font 2, 2 the category sheet and title, 4 fonts 1 and 2 and the category sheet, 8 the plates
     * image, both sprites and font 1. The new sub-screen then loads what it draws, and -1 loads
     * nothing.
     */
    public static void setScreen(final int subState, final int releaseFlags) {
        if (hasFlag(1, releaseFlags)) {
            FontManager.unload(2);
            GameCanvas.scrollImage = null;
            GameCanvas.selectorOffImage = null;
            GameCanvas.selectorOnImage = null;
        }
        if (hasFlag(2, releaseFlags)) {
            GameCanvas.categoriesImage = null;
            GameCanvas.titleImage = null;
        }
        if (hasFlag(4, releaseFlags)) {
            FontManager.unload(1);
            FontManager.unload(2);
            GameCanvas.categoriesImage = null;
        }
        if (hasFlag(8, releaseFlags)) {
            FontManager.unload(1);
            GameCanvas.platesImage = null;
            if (GameCanvas.leftPlate != null) {
                GameCanvas.leftPlate.release();
                GameCanvas.leftPlate = null;
            }
            if (GameCanvas.rightPlate != null) {
                GameCanvas.rightPlate.release();
                GameCanvas.rightPlate = null;
            }
        }
        // The old sub-screen is remembered so the grid's back key can return to it.
        GameCanvas.previousSubState = GameCanvas.subState;
        GameCanvas.subState = subState;
        switch (subState) {
            case 0: {
                loadTitleImage();
                GameCanvas.menuCursor.setMenu(1);
                if (GameCanvas.selectorOnImage == null) {
                    GameCanvas.selectorOnImage = loadImage("/selector_on.png");
                }
                if (GameCanvas.selectorOffImage == null) {
                    GameCanvas.selectorOffImage = loadImage("/selector_off.png");
                }
                loadImage("/menuArrows_up.png");
                GameCanvas.scrollImage = loadImage("/scrollDishes.png");
                break;
            }
            case 2: {
                // Clearing filteredItems and panelBounds makes the grid and the sub-list rebuild
                // on their next use.
                GameCanvas.filteredItems = null;
                GameCanvas.panelBounds = null;
                loadTitleImage();
                FontManager.setFont(1);
                if (GameCanvas.categoriesImage == null) {
                    GameCanvas.categoriesImage = loadImage("/categories.png");
                }
                // The first sub-list tick turns this into a scroll speed.
                GameCanvas.needsRefresh = true;
                break;
            }
            case 1: {
                GameCanvas.filteredItems = null;
                GameCanvas.categoriesImage = loadImage("/categories.png");
                // The marquee starts with text 24 in font 0.
                showLabel(24, 0);
                break;
            }
            case 3: {
                GameCanvas.filteredItems = null;
                GameCanvas.platesImage = loadImage("/plates.png");
                // The plate sprites loaded here are kept through state 5, where the detail panel
                // draws them again.
                GameCanvas.leftPlate = new Sprite(1, GameData.menuSpritePaths[1], GameData.spriteDataPaths[1], GameData.menuSpriteCount);
                GameCanvas.rightPlate = new Sprite(2, GameData.menuSpritePaths[2], GameData.spriteDataPaths[2], GameData.menuSpriteCount);
                GameCanvas.leftPlate.load();
                GameCanvas.rightPlate.load();
                // Forces the detail panel to measure the first highlighted entry.
                GameCanvas.needsRedraw = true;
                break;
            }
            case 6: {
                GameCanvas.menuCursor.setMenu(0);
                break;
            }
        }
    }
    
    /**
     * Draws the frame behind an icon: a shadow offset 4 px and a frame 2 px larger on each side
     * that grows by pulse when selected.
     */
    private static void drawButton(final Graphics graphics, final int x, final int y, final int width, final int height, final boolean selected) {
        graphics.setColor(11507070);
        graphics.fillRoundRect(x + 4, y + 4, width, height, 15, 15);
        if (selected) {
            graphics.setColor(16749882);
            graphics.fillRoundRect(x - 2 - GameCanvas.pulse, y - 2 - GameCanvas.pulse, width + 4 + (GameCanvas.pulse << 1), height + 4 + (GameCanvas.pulse << 1), 15, 15);
        }
        else {
            graphics.setColor(6980315);
            graphics.fillRoundRect(x - 2, y - 2, width + 4, height + 4, 15, 15);
        }
    }
    
    /**
     * Grid logic for one tick: rebuilds the filtered list when needed, derives cell geometry once,
     * moves the cursor and scroll row, and opens the detail state or goes back.
     */
    private void updateGridSelection() {
        if (GameCanvas.filteredItems == null) {
            // A rebuilt list always starts with the cursor in the top-left cell and no scrolling.
            GameCanvas.gridSelection = new int[2];
            this.listScrollIndex = 0;
            final int filterMask = this.filterMask;
            int matchCount = 0;
            // Counting first sizes the array exactly; the second pass then copies matching rows in
            // their original order.
            for (int i = 0; i < GameCanvas.allRecipes.length; ++i) {
                if ((GameCanvas.allRecipes[i][2] & filterMask) > 0) {
                    ++matchCount;
                }
            }
            GameCanvas.filteredItems = new int[matchCount][4];
            int target = 0;
            for (int j = 0; j < GameCanvas.allRecipes.length; ++j) {
                if ((GameCanvas.allRecipes[j][2] & filterMask) > 0) {
                    GameCanvas.filteredItems[target][0] = GameCanvas.allRecipes[j][0];
                    GameCanvas.filteredItems[target][1] = GameCanvas.allRecipes[j][1];
                    GameCanvas.filteredItems[target][2] = GameCanvas.allRecipes[j][2];
                    // The source row index lets the detail view and the text lookup find the entry
                    // later.
                    GameCanvas.filteredItems[target][3] = j;
                    ++target;
                }
            }
            // Rows of three, rounded up. 7 items give 3 rows, and an empty filter gives 0.
            int rows = 0;
            int column = 0;
            for (int i = 0; i < GameCanvas.filteredItems.length; ++i) {
                ++column;
                if (column == 3) {
                    column = 0;
                    ++rows;
                }
            }
            if (column > 0) {
                ++rows;
            }
            this.rowCount = rows;
        }
        if (GameCanvas.cellWidth == -1) {
            // A cell is one tile of the 5x2 plates sheet.
            GameCanvas.cellWidth = GameCanvas.platesImage.getWidth() / 5;
            GameCanvas.cellHeight = GameCanvas.platesImage.getHeight() / 2;
            GameCanvas.cellGap = 4;
            // Three cells and two gaps centred: with cells 30 wide, gap 4 and centerX 88, gridX is
            // 88 - 45 - 4 = 39 and the cells span 39 to 137.
            GameCanvas.gridX = GameCanvas.centerX - (GameCanvas.cellWidth * 3 >> 1) - (GameCanvas.cellGap << 1 >> 1);
            // Two rows and three gaps end at the soft keys: a 208 px screen with 30 px cells and
            // 20 px keys gives 208 - 60 - 12 - 20 = 116.
            GameCanvas.gridY = GameCanvas.screenHeight - (GameCanvas.cellHeight << 1) - GameCanvas.cellGap * 3 - this.softKeyHeight;
            FontManager.setFont(0);
            // The title bar takes one font line above the grid.
            GameCanvas.bottomY = GameCanvas.gridY - FontManager.getHeight();
        }
        if (KeyInput.upPressed()) {
            // Up and down move within the two visible rows and scroll the window only at its
            // edges, and only with more than two rows.
            if (GameCanvas.gridSelection[1] > 0) {
                --GameCanvas.gridSelection[1];
            }
            else if (this.rowCount > 2 && this.listScrollIndex > 0) {
                --this.listScrollIndex;
            }
            GameCanvas.needsRedraw = true;
        }
        else if (KeyInput.downPressed()) {
            if (GameCanvas.gridSelection[1] < 1) {
                ++GameCanvas.gridSelection[1];
            }
            else if (this.rowCount > 2 && this.listScrollIndex < this.rowCount - 2) {
                ++this.listScrollIndex;
            }
            GameCanvas.needsRedraw = true;
        }
        else if (KeyInput.leftPressed()) {
            // Left and right wrap over three columns; paint pulls the cursor back if it lands on
            // an empty cell.
            --GameCanvas.gridSelection[0];
            if (GameCanvas.gridSelection[0] < 0) {
                GameCanvas.gridSelection[0] = 2;
            }
            GameCanvas.needsRedraw = true;
        }
        else if (KeyInput.rightPressed()) {
            ++GameCanvas.gridSelection[0];
            if (GameCanvas.gridSelection[0] >= 3) {
                GameCanvas.gridSelection[0] = 0;
            }
            GameCanvas.needsRedraw = true;
        }
        // Confirm needs at least one entry: flags 1, 2 and 4 free the menu resources while the
        // plates and sprites stay for the detail panel, and state 5 is entered through loading.
        if (GameCanvas.filteredItems.length > 0 && (GameCanvas.keys.rightSoftPressed() || GameCanvas.keys.firePressed())) {
            setScreen(-1, 7);
            changeState(5, true);
        }
        if (GameCanvas.keys.leftSoftPressed()) {
            // Back returns to the sub-screen before the grid, freeing the plates and sprites with
            // flag 8.
            setScreen(GameCanvas.previousSubState, 8);
        }
    }
    
    /**
     * Draws the detail panel for the highlighted entry: plate tile, clipped bouncing text and both
     * sprites. Returns the panel's bottom y so callers can lay out below it.
     */
    private int drawListPanel(final Graphics graphics) {
        FontManager.setFont(1);
        // Sized from bottomY and cellHeight, so the grid geometry must exist first; the text area
        // lies below the plate tile with 5 px margins.
        if (this.listBounds == null || this.listClipBounds == null) {
            (this.listBounds = new int[4])[this.widthIndex] = GameCanvas.screenWidth - 10;
            this.listBounds[this.heightIndex] = GameCanvas.bottomY - 10;
            this.listBounds[0] = GameCanvas.centerX - (this.listBounds[this.widthIndex] >> 1);
            this.listBounds[this.yIndex] = 5;
            this.listClipBounds = new int[4];
            this.listClipBounds[0] = this.listBounds[0] + 5;
            this.listClipBounds[this.yIndex] = this.listBounds[this.yIndex] + 5 + GameCanvas.cellHeight + 5;
            this.listClipBounds[this.widthIndex] = this.listBounds[this.widthIndex] - 10;
            this.listClipBounds[this.heightIndex] = this.listBounds[this.heightIndex] - 5 - GameCanvas.cellHeight - 5 - 5;
        }
        // Sprites are placed once at LayoutTable offsets from the panel corner.
        if (!GameCanvas.leftPlate.positioned) {
            GameCanvas.leftPlate.setPosition(this.listBounds[0] + LayoutTable.leftPlateOffset[0], this.listBounds[this.yIndex] + LayoutTable.leftPlateOffset[this.yIndex]);
            GameCanvas.rightPlate.setPosition(this.listBounds[0] + LayoutTable.rightPlateOffset[0], this.listBounds[this.yIndex] + LayoutTable.rightPlateOffset[this.yIndex]);
        }
        if (GameCanvas.needsRedraw) {
            this.textHeight = GameCanvas.font.measureWrapped(GameCanvas.textResource.getIndexEntry(GameCanvas.filteredItems[GameCanvas.selectedIndex][3]), this.listClipBounds[this.widthIndex], 0);
            // Text starts centred: 100 px of text in a 60 px area starts at -20, and the bounce
            // then runs it between -41 and 0.
            this.textScroll = (this.listClipBounds[this.heightIndex] >> 1) - (this.textHeight >> 1);
            this.scrollingDown = true;
            this.lastScrollTime = GameCanvas.currentTime;
            GameCanvas.needsRedraw = false;
            // Bits 0x20, 0x40 and 0x80 are the filter bits 32, 64 and 128 from menu ids 19-21.
            // Each picks a two-frame range of the left plate. An item with none of them keeps the
            // previous range.
            if ((GameCanvas.filteredItems[GameCanvas.selectedIndex][2] & 0x20) > 0) {
                GameCanvas.leftPlate.setAnimation(0);
                GameCanvas.leftPlate.setNextAnimation(1);
            }
            else if ((GameCanvas.filteredItems[GameCanvas.selectedIndex][2] & 0x40) > 0) {
                GameCanvas.leftPlate.setAnimation(2);
                GameCanvas.leftPlate.setNextAnimation(3);
            }
            else if ((GameCanvas.filteredItems[GameCanvas.selectedIndex][2] & 0x80) > 0) {
                GameCanvas.leftPlate.setAnimation(4);
                GameCanvas.leftPlate.setNextAnimation(5);
            }
            GameCanvas.rightPlate.setAnimation(0);
            // The first column divided by 8 sets how far the right plate animates: 45 gives 5, 0
            // to 7 give 1, and 80 gives 10 then 12; the result is capped at frameCount - 2.
            this.maxScroll = GameCanvas.filteredItems[GameCanvas.selectedIndex][0] / 8;
            if (this.maxScroll == 0) {
                this.maxScroll = 1;
            }
            else if (this.maxScroll >= 9) {
                this.maxScroll += 2;
            }
            if (this.maxScroll >= GameCanvas.rightPlate.frameCount) {
                this.maxScroll = GameCanvas.rightPlate.frameCount - 2;
            }
        }
        drawHighlightedBox(graphics, 16777215, 12826353, this.listBounds[0], this.listBounds[this.yIndex], this.listBounds[this.widthIndex], this.listBounds[this.heightIndex], true);
        final int plateColumn = (GameCanvas.filteredItems[GameCanvas.selectedIndex][1] < 5) ? GameCanvas.filteredItems[GameCanvas.selectedIndex][1] : (GameCanvas.filteredItems[GameCanvas.selectedIndex][1] - 5);
        final int plateRow = (GameCanvas.filteredItems[GameCanvas.selectedIndex][1] < 5) ? 0 : 1;
        drawImageClip(graphics, GameCanvas.platesImage, GameCanvas.cellWidth * plateColumn, GameCanvas.cellHeight * plateRow, GameCanvas.cellWidth, GameCanvas.cellHeight, this.listBounds[0] + 5, this.listBounds[this.yIndex] + 5, 0, 0);
        FontManager.setFont(1);
        final int clipX = this.listClipBounds[0];
        final int clipY = this.listClipBounds[this.yIndex];
        final int clipWidth = this.listClipBounds[this.widthIndex];
        final int clipHeight = this.listClipBounds[this.heightIndex];
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        GameCanvas.font.drawWrappedText(graphics, GameCanvas.textResource.getIndexEntry(GameCanvas.filteredItems[GameCanvas.selectedIndex][3]), this.listClipBounds[0] + (this.listClipBounds[this.widthIndex] >> 1), this.listClipBounds[this.yIndex] + this.textScroll, 1, this.listClipBounds[this.widthIndex], 0);
        resetClip(graphics);
        FontManager.setFont(0);
        // Sprites are drawn after the clip reset so they are not cut to the text area.
        GameCanvas.leftPlate.draw(graphics);
        GameCanvas.rightPlate.draw(graphics);
        // text taller than the box bounces up and down
        if (this.textHeight > this.listClipBounds[this.heightIndex] && GameCanvas.currentTime - this.lastScrollTime > 100L) {
            this.lastScrollTime = GameCanvas.currentTime;
            // One pixel per step, moving up until the text's end is inside the area, then back
            // down until the offset is 0.
            if (this.scrollingDown) {
                --this.textScroll;
                if (this.textHeight + this.textScroll < this.listClipBounds[this.heightIndex]) {
                    this.scrollingDown = false;
                }
            }
            else {
                ++this.textScroll;
                if (this.textScroll == 0) {
                    this.scrollingDown = true;
                }
            }
        }
        GameCanvas.leftPlate.update();
        // The right plate animates only until it has moved past maxScroll.
        if (GameCanvas.rightPlate.getOffset() <= this.maxScroll) {
            GameCanvas.rightPlate.update();
        }
        return this.listBounds[this.yIndex] + this.listBounds[this.heightIndex];
    }
    
    /**
     * Draws a 4 px track of the given height and a thumb placed at position / range along it; the
     * callers pass a range above zero.
     */
    private static void drawScrollBar(final Graphics graphics, final int x, final int y, final int height, final int position, final int range) {
        int thumbHeight;
        // Thumb height is the larger of height and range divided by the smaller, at least 10:
        // height 100 and range 240 give 2, raised to 10.
        if ((thumbHeight = ((height > range) ? (height / range) : (range / height))) < 10) {
            thumbHeight = 10;
        }
        graphics.setColor(16777215);
        graphics.fillRoundRect(x, y, 4, height, 0, 0);
        graphics.setColor(12437485);
        graphics.fillRoundRect(x + 1, y + 1, 2, height - 2, 0, 0);
        final int thumbX = x + 1;
        int thumbY;
        // Thumb top scales position by height / range and is pulled back so the thumb ends at the
        // track end; position 120 of 240 on 100 px gives y + 51.
        if ((thumbY = y + 1 + position * height / range) + thumbHeight > y + height) {
            thumbY = y + height - thumbHeight;
        }
        graphics.setColor(6980315);
        graphics.fillRoundRect(thumbX, thumbY, 2, thumbHeight - 2, 0, 0);
        graphics.setColor(12826353);
        graphics.fillRoundRect(thumbX + 1, thumbY + 1, 0, thumbHeight - 4, 0, 0);
    }
    
    /**
     * Copies three columns of every GameData.stageConfigs row and adds one time bit from the first
     * column: up to 30 gives 4096, 31 to 60 gives 8192, above 60 gives 16384, the bits that menu
     * items 31 to 33 filter on.
     */
    private static void loadGridData() {
        GameCanvas.allRecipes = new int[GameData.stageConfigs.length][3];
        for (int i = 0; i < GameCanvas.allRecipes.length; ++i) {
            GameCanvas.allRecipes[i][0] = GameData.stageConfigs[i][0];
            GameCanvas.allRecipes[i][1] = GameData.stageConfigs[i][1];
            GameCanvas.allRecipes[i][2] = GameData.stageConfigs[i][2];
            int timeFlag = 0;
            if (GameData.stageConfigs[i][0] <= 30) {
                timeFlag = 4096;
            }
            else if (GameData.stageConfigs[i][0] <= 60) {
                timeFlag = 8192;
            }
            else if (GameData.stageConfigs[i][0] > 60) {
                timeFlag = 16384;
            }
            GameCanvas.allRecipes[i][2] |= timeFlag;
        }
    }
    
    /**
     * Switches state 5 between list and tabs, resetting the scroll of the mode entered and, for
     * tabs, selecting the first; other values are ignored.
     */
    private void setMenuMode(final int mode) {
        switch (mode) {
            case 0: {
                this.menuScroll = 0;
                GameCanvas.menuMode = 0;
                break;
            }
            case 1: {
                GameCanvas.menuMode = 1;
                this.gridScroll = 0;
                this.selectedItem = 0;
                break;
            }
        }
    }
    
    /**
     * Drops state 5's layouts so the next visit rebuilds them for the new entry.
     */
    private void clearMenuData() {
        this.menuBounds = null;
        this.itemHeights = null;
        this.gridBounds = null;
        this.itemTextHeights = null;
    }
    
    /**
     * Out-of-range tabs are ignored, so digit shortcuts past the last tab leave the selection as
     * it is; a valid choice also resets the text scroll.
     */
    private void selectItem(final int item) {
        if (item >= 0 && item < this.columnCount) {
            this.gridScroll = 0;
            this.selectedItem = item;
        }
    }
    
    /**
     * True when flags shares a set bit with flag; the callers pass the single bits 1, 2, 4 and 8.
     */
    private static boolean hasFlag(final int flag, final int flags) {
        return (flag & flags) > 0;
    }
    
    /**
     * Yields an empty string before any text is loaded, so early paints draw blank labels.
     */
    public static String getText(final int id) {
        if (GameCanvas.textResource == null) {
            return "";
        }
        return GameCanvas.textResource.getString(id);
    }
    
    /**
     * Draws the whole image through drawRegion with the given transform and anchor, or the
     * placeholder when the image is null.
     */
    public static void drawImage(final Graphics graphics, final Image image, final int x, final int y, final int transform, final int anchor) {
        if (image == null) {
            drawMissingImage(graphics, x, y);
            return;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
    
    /**
     * Copies a sub-rectangle of the image, untransformed, to x, y, or draws the placeholder there
     * for a null image.
     */
    private static void drawImageClip(final Graphics graphics, final Image image, final int srcX, final int srcY, final int width, final int height, final int x, final int y, final int transform, final int anchor) {
        if (image == null) {
            drawMissingImage(graphics, x, y);
            return;
        }
        graphics.drawRegion(image, srcX, srcY, width, height, 0, x, y, 0);
    }
    
    /**
     * Draws the image with its top-left corner at x, y.
     */
    public static void drawImage(final Graphics graphics, final Image image, final int x, final int y, final int anchor) {
        if (image == null) {
            drawMissingImage(graphics, x, y);
            return;
        }
        drawImage(graphics, image, x, y, 0, 0);
    }
    
    /**
     * Placeholder for a missing image: a 20 px square at the intended position.
     */
    private static void drawMissingImage(final Graphics graphics, final int x, final int y) {
        graphics.setColor(16711680);
        graphics.fillRect(x, y, 20, 20);
    }
    
    /**
     * Rounded box: an optional shadow offset 3 px, a border 1 px outside the rectangle and a fill
     * 1 px inside it, leaving a 2 px border band.
     */
    private static void drawHighlightedBox(final Graphics graphics, final int borderColor, final int fillColor, final int x, final int y, final int width, final int height, final boolean shadow) {
        if (shadow) {
            graphics.setColor(3684408);
            graphics.fillRoundRect(x + 3, y + 3, width, height, 15, 15);
        }
        graphics.setColor(borderColor);
        graphics.fillRoundRect(x - 1, y - 1, width + 2, height + 2, 15, 15);
        graphics.setColor(fillColor);
        graphics.fillRoundRect(x + 1, y + 1, width - 2, height - 2, 15, 15);
    }
    
    /**
     * After more than 100 ms pulse moves one step; at each end one step flips direction without
     * moving, so from 0 it runs 1, 2, 2, 1, 0, -1, -2, -2, -1, 0.
     */
    public static void updatePulse() {
        if (GameCanvas.currentTime - GameCanvas.lastPulseTime > 100L) {
            GameCanvas.lastPulseTime = GameCanvas.currentTime;
            if (GameCanvas.pulseUp) {
                if (GameCanvas.pulse < GameCanvas.pulseAmplitude) {
                    ++GameCanvas.pulse;
                }
                else {
                    GameCanvas.pulseUp = false;
                }
            }
            else if (GameCanvas.pulse > -GameCanvas.pulseAmplitude) {
                --GameCanvas.pulse;
            }
            else {
                GameCanvas.pulseUp = true;
            }
        }
    }
    
    /**
     * Returns null when the image cannot be read, so screens fall back to the placeholder.
     */
    public static Image loadImage(final String path) {
        try {
            return Image.createImage(path);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Clips to the rectangle and fills it with bands height / bands px tall, each blended step
     * percent further, the first at twice step: step 6 gives 12, 18, 24 and so on. The last colour
     * used is returned.
     */
    private static int fillGradient(final Graphics graphics, final int colorFrom, final int colorTo, final int step, final int bands, final int x, final int y, final int width, final int height) {
        graphics.setClip(x, y, width, height);
        int percent = step;
        int color = 0;
        final int bandHeight = height / bands;
        for (int bandY = y; bandY < y + height; bandY += bandHeight) {
            percent += step;
            color = blendColor(colorFrom, colorTo, percent);
            graphics.setColor(color);
            graphics.fillRect(x, bandY, width, bandHeight);
        }
        resetClip(graphics);
        graphics.setColor(0);
        return color;
    }
    
    /**
     * Mixes each channel from the first colour toward the second: red 200 and 100 at 25 percent
     * give (200 * 75 + 100 * 25) / 100 = 175. A channel below 0 or above 255 comes out as 255.
     */
    private static int blendColor(final int colorFrom, final int colorTo, final int percent) {
        final int redFrom = colorFrom >> 16 & 0xFF;
        final int greenFrom = colorFrom >> 8 & 0xFF;
        final int blueFrom = colorFrom & 0xFF;
        final int redTo = colorTo >> 16 & 0xFF;
        final int greenTo = colorTo >> 8 & 0xFF;
        final int blueTo = colorTo & 0xFF;
        final int red = (redFrom * (100 - percent) + redTo * percent) / 100;
        final int green = (greenFrom * (100 - percent) + greenTo * percent) / 100;
        final int blue = (blueFrom * (100 - percent) + blueTo * percent) / 100;
        final int redChecked = (red < 0) ? 255 : red;
        final int greenChecked = (green < 0) ? 255 : green;
        final int blueChecked = (blue < 0) ? 255 : blue;
        return ((redChecked > 255) ? 255 : redChecked) << 16 | ((greenChecked > 255) ? 255 : greenChecked) << 8 | ((blueChecked > 255) ? 255 : blueChecked);
    }
    
    /**
     * Starts the marquee with the given text and font at the screen centre, storing its band
     * height, baseline offset and width for the wrap test.
     */
    private static void showLabel(final int textId, final int fontIndex) {
        GameCanvas.labelText = getText(textId);
        GameCanvas.labelFontIndex = fontIndex;
        FontManager.setFont(fontIndex);
        GameCanvas.labelHeight = FontManager.getHeight() + 6;
        GameCanvas.labelY = (GameCanvas.labelHeight >> 1) - FontManager.getBaseline();
        GameCanvas.labelX = GameCanvas.centerX;
        GameCanvas.labelWidth = FontManager.measureText(GameCanvas.labelText);
    }
    
    /**
     * Keeps settings as one three-byte record: language index, hint flag, music flag. Saving
     * overwrites the first record or adds one; loading reads the first record and returns true
     * when it succeeds.
     */
    private static boolean persistSettings(final boolean save) {
        RecordStore openRecordStore = null;
        RecordEnumeration enumerateRecords = null;
        boolean success = true;
        try {
            final byte[] array = new byte[3];
            openRecordStore = RecordStore.openRecordStore("sabores_config", true);
            // Only the first enumerated record is used.
            enumerateRecords = openRecordStore.enumerateRecords(null, null, false);
            if (save) {
                // languageIndex is stored as a byte; a -1 saved before any choice reads back as -1
                // and sends start-up to the language menu.
                array[0] = (byte)GameCanvas.languageIndex;
                array[1] = (byte)(GameCanvas.hintsEnabled ? 1 : 0);
                array[2] = (byte)(GameCanvas.musicEnabled ? 1 : 0);
                if (enumerateRecords.hasNextElement()) {
                    openRecordStore.setRecord(enumerateRecords.nextRecordId(), array, 0, array.length);
                }
                else {
                    openRecordStore.addRecord(array, 0, array.length);
                }
            }
            else {
                try {
                    // With no records nextRecordId throws, which lands in the handler below.
                    final byte[] record = openRecordStore.getRecord(enumerateRecords.nextRecordId());
                    GameCanvas.languageIndex = record[0];
                    GameCanvas.hintsEnabled = (record[1] != 0);
                    GameCanvas.musicEnabled = (record[2] != 0);
                }
                catch (Exception ex) {
                    // no readable settings yet: close the store and write the current ones
                    enumerateRecords.reset();
                    if (enumerateRecords != null) {
                        enumerateRecords.destroy();
                        enumerateRecords = null;
                    }
                    if (openRecordStore != null) {
                        try {
                            openRecordStore.closeRecordStore();
                        }
                        catch (RecordStoreException ex2) {}
                        openRecordStore = null;
                    }
                    // The recursive call reopens the store and writes the current values; the
                    // handles here are already closed and nulled, so the finally block does not
                    // close them again.
                    persistSettings(true);
                    // A load that had to write the record reports false.
                    success = false;
                }
            }
        }
        catch (RecordStoreException ex) {
            success = false;
        }
        finally {
            // Releases whatever is still open on every path, including after a failed open.
            if (enumerateRecords != null) {
                enumerateRecords.destroy();
            }
            if (openRecordStore != null) {
                try {
                    openRecordStore.closeRecordStore();
                }
                catch (RecordStoreException ex) {}
            }
            System.gc();
        }
        return success;
    }
}

/*
 * Runs the game loop on its own thread and switches on the static state value each frame. States
 * are 0 transition loader, 1 splash, 2 language menu, 3 title, 4 menus (chosen by subState), 5
 * recipe view and 6 save and quit. changeState never enters a target state directly: it parks it
 * in pendingState and sets state 0, so StartupLoader runs its steps first. Each frame the update
 * method for the state reads input from KeyInput, then repaint and serviceRepaints run the
 * matching draw method, which measures its layout into shared fields on first use. Inside state 4,
 * setSubState frees resource groups chosen by a bit mask and loads what the next menu needs.
 * Settings are stored as a three-byte record.
 */
package unnamed;

import Main.GameData;
import Main.RecipeView;
import Main.SaboresMidlet;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The main screen of the game.
 */
public final class SaboresCanvas extends Canvas implements Runnable {

    
    /**
     * Offsets into the four-element bounds arrays used below (layoutBounds, panelBounds,
     * itemBounds, detailBounds, bodyBounds, listBounds, ingredientBounds, ingredientPanel): x, y,
     * width, height in that order.
     */
    public int idxX = 0;
    public int idxY = 1;    
    public int idxWidth = 2;
    public int idxHeight = 3;
    
    /**
     * Milliseconds the splash waits before loading text and leaving; updateSplash also restores
     * the settings at a quarter of this value, so with 1000 that happens at 250 ms.
     */
    public static int splashDelay = 1000;
    
    /**
     * keyPressed and keyReleased feed this object from the UI thread; the loop thread reads it
     * through both instance queries (soft keys and fire held or pressed) and static KeyInput
     * queries.
     */
    public static KeyInput inputHandler = new KeyInput();

    /**
     * The total number of recipes.
     */
    public static final int recipeCount = GameData.stageConfigs.length;
    
    /**
     * The game screen height and width.
     */
    public static int screenWidth;
    /**
     * Set once in the constructor from the full-screen canvas size; centerX and centerY are their
     * halves and most layout is computed from these.
     */
    public static int screenHeight;
    
    public static int centerX;
    public static int centerY;
    
    /**
     * Shared generator for randomInRange, which keeps its last draw in randomResult.
     */
    private static Random random = new Random();
    private static int randomResult;

    /**
     * previousState is copied from state on every changeState; state picks the update and draw
     * methods; pendingState is the target while state is 0.
     */
    public static int previousState;
    public static int state;
    public static int pendingState;
    /**
     * previousSubState holds the sub-state that was left, so the recipe browser's back key returns
     * to whichever menu opened it.
     */
    public static int previousSubState;
    public static int subState; 
    /**
     * System time when limitFrameRate last ran; 0 means no frame has run yet, so the first frame
     * never sleeps.
     */
    public long lastFrameTime = 0;
    /**
     * The menu on screen: languages, the main menu and the category lists.
     */
    public static ScrollMenu menuCursor = new ScrollMenu();

    /**
     * Size of the title prompt text; -1 makes drawTitle measure it on its first paint and keep the
     * result.
     */
    public static int textHeight = -1;
    public static int textWidth = -1;

    /**
     * Released and cleared by freeResource.
     */
    public static kCanvasResource currentResource;

    public static boolean musicOn;

    /**
     * Used to play sounds
     */
    public static MidiPlayer soundPlayer;
    /**
     * When true, the next updateTitle starts looping track 0 once and clears the flag.
     */
    public static boolean pendingSfx = false;

    /**
     * Stored with the saved settings.
     */
    public static boolean hintsOn;

    /**
     * languageCodes maps language menu positions to codes that languageCode turns into file
     * prefixes; languageIndex indexes it and -1 means no language chosen yet.
     */
    public static int[] languageCodes; 
    public static int languageIndex;
    
    /**
     * Source of every getText lookup; while it is null getText returns an empty string.
     */
    public static ResourceLines textBundle;

    /**
     * The main font used in the game 
     */
    public static FontManager font = new FontManager(1);

    /**
     * A list of every available recipe.
     * <br><br>
     * Each entry contains in this order: the catalog's first value, plate image index, 
     * category flags (including a flag derived from the first value)
     */
    public static int[][] allRecipes; 
    /**
     * Same first three columns as allRecipes, plus each entry's index into it.
     */
    public static int[][] visibleRecipes; 

    /**
     * Images and sprites are loaded and dropped per menu by setSubState and loadSoftKeys; the draw
     * helpers draw a red placeholder for any that is null.
     */
    public static Image backgroundImage; 
    public static Image subtitleImage; 
    public static Image selectorOn; 
    public static Image selectorOff; 
    public static Image softKeyBar; 
    public static Image titleImage; 
    public static Image platesImage; 
    public static Image scrollDishes;
    public static Image categoriesImage; 
    public static Sprite chefSprite; 
    /**
     * Set when the recipe list cursor moves or the list is entered, so updateRecipeList syncs the
     * chef frame and list scroll speed once.
     */
    public static boolean selectionChanged = false; 
    public static Sprite leftPlate; 
    public static Sprite rightPlate; 

    /**
     * Animation ids passed to the chef sprite; updateCategory compares the sprite's frame index
     * with modeIdle before starting modeNext or modePrevious.
     */
    public static int modeIdle = 0;
    public static int modeNext = 1;
    public static int modePrevious = 2;
    public static int modeAll = 4;
    /**
     * Recipe loaded for state 5: its receiptNames and receiptTypes feed the ingredient list,
     * receiptTexts and receiptIndices the steps, and stepImage holds the current step picture.
     */
    public static RecipeView recipeInfo;
    /**
     * Sampled at the start of each loop pass and again inside limitFrameRate; every timer in this
     * class compares against it.
     */
    public static long frameTime; 
    /**
     * Set when a transition finishes and again when the title prompt is first measured; the splash
     * timeline counts from it.
     */
    public static long stateStartTime; 

    // True once the soft key layout has been measured
    public boolean softKeysReady = false;
    /**
     * Soft key layout from loadSoftKeys, all -1 until then: the bar's top, the label baseline, the
     * x of each label and the size of one bar cell.
     */
    public int softKeyY = -1;
    public int softTextY = -1;
    public int leftSoftX = -1;
    public int rightSoftX = -1; 
    public int softKeyWidth = -1;
    public int softKeyHeight = -1;
    /**
     * When true, the next main menu or recipe view update starts music (track 0 or track 1) once.
     */
    public static boolean musicStartPending = false;
    /**
     * Pixel offset into the dishes strip on the main menu; it advances one pixel per paint and
     * wraps at the strip width.
     */
    public int scrollOffsetX = 0;
    /**
     * Top of the dishes strip; -1 until the first main menu paint places it just above the soft
     * keys.
     */
    public int scrollY = -1;
    /**
     * Size of one category icon: the categories image is four icons wide in a single row.
     */
    public int cellWidth = -1; 
    public int cellHeight = -1;
    /**
     * Category chosen on the category screen, 0 to 3, read from cellGrid at selection.
     */
    public int selectedCell; 
    /**
     * Category bits matched against allRecipes[i][2] when the browser builds its list.
     */
    public int filterMask;
    /**
     * Row and column into cellGrid; each direction key flips one of them between 0 and 1.
     */
    public int[] selection = { 0, 0 };
    /**
     * Maps the 2x2 grid position to a category index: row-major, so row 1 column 0 is category 2.
     */
    public int[][] cellGrid = {
        { 0, 1 }, 
        { 2, 3 } 
    };
    /**
     * Area between the title image and the message bar on the category screen; null until
     * initLayout runs.
     */
    public int[] layoutBounds = null; 
    /**
     * Header shown over the recipe browser grid.
     */
    public String titleText; 
    /**
     * Layout of the recipe list screen; setSubState(2) clears panelBounds so drawRecipeList
     * recomputes all three for the chosen category.
     */
    public static int[] panelBounds;
    /**
     * Gap in pixels between a panel's edge and its icon or text.
     */
    public static int padding =  4;
    public static int[] itemBounds; 
    public static int labelY; 
    public static int[] detailBounds; 
    /**
     * Speed passed to the animated list draw: 20 after a wrapping move, 5 after a plain move.
     */
    public static int listScrollSpeed;
    /**
     * Index of the first visible row of the four-wide recipe grid; the first visible recipe is
     * listOffset * 4.
     */
    public int listOffset;
    /**
     * Number of grid rows the filtered list needs, four recipes per row.
     */
    public int rowCount;
    /**
     * Plate icon metrics measured once by updateRecipeBrowse (-1 until then); the plates image is
     * five icons wide and two high.
     */
    public static int iconWidth = -1;
    public static int iconHeight = -1;  
    public static int iconsStartX = -1; 
    public static int iconsStartY = -1; 
    /**
     * Baseline of the browser title bar, one font line above the icons; drawDetailPanel also sizes
     * its body from it.
     */
    public static int headerY = -1; 
    public static int iconSpacing = -1; 
    /**
     * Cursor in the visible grid: column 0 to 3 and visible row 0 to 2.
     */
    public static int[] navPosition;
    /**
     * Index into visibleRecipes of the recipe under the cursor, used by the detail panel in both
     * the browser and the recipe view.
     */
    public static int selectedIndex = -1;
    /**
     * bodyBounds is the detail panel and listBounds the text area inside it below the plate icon.
     */
    public int[] bodyBounds; 
    public int[] listBounds; 
    /**
     * Wrapped height of the selected recipe's text and its current vertical offset in the text
     * area.
     */
    public int nameHeight; 
    /**
     * Set when the selected recipe may have changed, so drawDetailPanel remeasures the text and
     * restarts the plate animations.
     */
    public static boolean layoutDirty;
    public int nameOffset;  
    /**
     * Direction of the text's auto-scroll and the time of its last one-pixel step.
     */
    public boolean scrollDown;
    public long nameScrollTime;
    /**
     * Frame offset up to which the right plate keeps animating, derived from the recipe's first
     * value.
     */
    public int fillLevel; 
    /**
     * Wrapped height of the credits text; -1 forces a remeasure and is reset when leaving the
     * about or link screens.
     */
    public int creditsHeight = -1;
    public int creditsY;
    /**
     * Width of the link text; -1 until first measured.
     */
    public int linkWidth = -1;
    /**
     * While true the recipe view draws nothing; the next updateRecipeView clears its layout and
     * switches to the ingredient list.
     */
    public static boolean loading;  
    /**
     * 0 shows the ingredient list, 1 shows the numbered steps.
     */
    public static int viewMode;   
    /**
     * Ingredient list box, built on the first draw; null makes updateIngredientList ignore input.
     */
    public int[] ingredientBounds; 
    /**
     * Wrapped height of each ingredient row plus 2, and their sum.
     */
    public int[] rowHeights; 
    public int totalRowsHeight; 
    /**
     * Lowest scrollOffset allowed; scrollOffset runs from 0 down to it.
     */
    public int minScroll; 
    public int scrollOffset;
    /**
     * Number of steps in the recipe view.
     */
    public int ingredientCount; 
    public int selectedIngredient;
    /**
     * Width of one step tab; forced up to minColumnWidth (twice LayoutTable.baseSizes[2]) when
     * many steps share the screen, which sets compactMode.
     */
    public int columnWidth;
    public int minColumnWidth = LayoutTable.baseSizes[2] << 1;
    public boolean compactMode = false;
    /**
     * Height of a step tab label.
     */
    public int labelHeight; 
    /**
     * Text area for the current step, built on the first steps draw.
     */
    public int[] ingredientPanel; 
    /**
     * Per-step wrapped text height (0 means not measured yet) and the matching lowest scroll
     * offset.
     */
    public int[] ingredientContentHeights; 
    public int[] maxScrolls; 
    /**
     * Vertical scroll of the current step's text, from 0 down to maxScrolls for that step.
     */
    public int ingredientScroll; 
    /**
     * Time of the last number key in the steps view; a second digit within 500 ms selects a step
     * numbered 10 or higher.
     */
    public long lastInputTime;
    public int pendingIngredient;

    /**
     * Pulse in pixels applied to highlight frames; updateWobble swings it between -maxWobble and
     * maxWobble.
     */
    public static int wobbleAmount = 0; 
    public static int maxWobble = 2; 
    public static long lastWobbleTime; 
    private static boolean wobbleGrowing = true; 

    /**
     * Message bar state from prepareMessage: text, font, marquee x, baseline offset, bar height
     * and text width.
     */
    public static String labelText;   
    public static int messageFont = 0; 
    public static int marqueeX = 0; 
    public static int textBaselineY = 0; 
    public static int barHeight = 0;  
    public static int marqueeWidth = 0; 
    /**
     * True until the splash has restored the settings and built the recipe table.
     */
    public static boolean needsInit; 

    static {
        // Color tables that are set up but never used
        int[] categoryColors = { 0xE10D0D, 0xE1440D, 0x9AFF38, 0xE1440D, 0xE10D0D };
        int[] recipeColors = { 0x9AFF38, -1, 0x9AFF38, 0xE10D0D, -1 };
        int[] colors = { 0xFFBF00, 0xFF9C00, 0xFFD800 };
        int[] shadowColors = { 0x1E00FF, 0x9000FF, 0xCC00FF };
        int[] progressColors = { 0x949494, 0xA7BDC1, 0xA7CAD0, 0xA7BDC1, 0x949494 };
    }
     
    /**
     * Full-screen mode is switched on first, so the sizes read next cover the whole display; a
     * 240x320 display gives a centre of 120,160.
     */
    public SaboresCanvas(){
        this.setFullScreenMode( true );
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
    }

    /**
     * Turns the negative scroll offsets used by the ingredient and step lists into positive
     * scrollbar positions.
     */
    public static int abs( int number ) {
        if ( number >= 0 ) {
            return number;
        } else {
            return -( number );
        }
    }

    /**
     * Creates a pseudo-random integer within an interval. 
     * 
     * @param min The lower bound of the interval (inclusive).
     * @param max The upper bound of the interval (inclusive).
     * @return The pseudo-random number.
     */
    private static int randomInRange( int min, int max ) {
        // nextInt() % (max + 1) falls in -max..max, and draws below min are retried, so the result
        // lies in min..max; with 0 and 200 every negative draw is repeated.
        do {
            randomResult = random.nextInt() % ( max + 1 );
        } while( randomResult < min );
        return randomResult;
    }

    /**
     * Starts the main loop thread.
     */
    public final void startLoop(){
            // run executes on the new thread, so the caller returns at once while the loop keeps
            // going until state 6.
            Thread mainLoop;
            mainLoop = new Thread( this );
            mainLoop.start();
    }

    /**
     * Starts the splash screen, sets up the languages and creates the sound player.
     */
    private void initGame(){

        // The splash is entered through the transition state so its resources load first;
        // languageIndex -1 marks no language yet and needsInit makes updateSplash restore the
        // saved settings.
        changeState( 1, false );

        languageIndex = -1;
        needsInit = true;
        
        initLanguages();
        soundPlayer = new MidiPlayer();
    }

    /**
     * Constrains a Graphics object's drawing operations to a rectangular area.
     * 
     * @param graphics The target Graphics object.
     * @param x The top left corner's x coordinate.
     * @param y The top left corner's y coordinate.
     * @param width The rectangle width.
     * @param height The rectangle height.
     */
    private static void setClipRect( Graphics graphics, int x, int y, int width, int height ) {
        // Callers pair this with resetClip once the clipped text is drawn.
        graphics.setClip( x, y, width, height );
    }
    
    /**
     * Resets a Graphics object's clipping area to the full screen size. 
     * @param graphics
     */
    public static void resetClip( Graphics graphics ) {
        graphics.setClip( 0, 0, screenWidth, screenHeight  );
    }

    /**
     * Defines the languages to use in the game.
     */
    private static void initLanguages(){  

        // Two languages: menu position 0 maps to code 0 (EN) and position 1 to code 2 (ES).
        languageCodes = new int[2]; 
        languageCodes[ 0 ] =  0; // en
        languageCodes[ 1 ] =  2; // es
    } 

    /**
     * Creates the language code using the current language index.
     * @return The language code.
     */
    public static String languageCode(){
        String langCode = "";
        // Needs languageIndex to be a valid index; codes outside 0 to 7 leave the result empty.
        switch ( languageCodes[ languageIndex ] ) {
                case 0:
                        langCode += "EN";
                        break;
                case 1:
                        langCode += "DE";
                        break;
                case 2:
                        langCode += "ES";
                        break;
                case 3:
                        langCode += "FR";
                        break;
                case 4:
                        langCode += "IT";
                        break;
                case 5:
                        langCode += "PT";
                        break;
                case 6:
                        langCode += "PO";
                        break;
                case 7:
                        langCode += "RU";
                        break;
        }
        return langCode;
    }   

    public final void keyPressed( int keyCode ) {      
        // Key events arrive on the UI thread and are only recorded here; the loop reads them
        // during its next update.
        inputHandler.pressKey( keyCode );       
    }

    public final void keyReleased( int keyCode ) {
        inputHandler.releaseKey( keyCode );            
    }
        
    /**
     * Locks the frame rate using the system clock.
     */
        private void limitFrameRate() { 
                // Spaces loop passes at least 90 ms apart: if the last pass was stamped at 1000
                // and this one at 1030, it sleeps 60 ms. The pre-sleep time is stored, so later
                // gaps are measured from that moment.
                try {     
                        // Keeps at least 90 ms between frames
                       frameTime = System.currentTimeMillis();
                        if( ( lastFrameTime > 0 ) && ( frameTime < lastFrameTime + 90 ) ) {
                                Thread.sleep( 90 - ( frameTime - lastFrameTime ) );
                        }
                        lastFrameTime = frameTime;
                } catch( Exception e ) { 
                        e.printStackTrace(); 
                } 
        }
    
       public final void run() { 
            // Each pass updates the current state, advances fonts, keys and music, paints and then
            // paces the frame; state 6 saves the settings and ends the loop, after which the
            // MIDlet is told it is destroyed.
            boolean alive = true; 
            initGame(); 
            while( alive ) {
                frameTime = System.currentTimeMillis();
                switch ( state ) {  
                case 0:
                    updateTransition();
                    break;
                case 1:
                    updateSplash();
                    break;
                case 2:
                    updateLanguageMenu();
                    break;
                case 3:
                    updateTitle();
                    break;
                case 4:
                    updateSubState();
                    break;
                case 5:
                    updateRecipeView();
                    break;
                case 6:
                    // Settings are written before leaving so the language and music choice survive
                    // a restart.
                    persistSettings( true );
                    alive = false;
                    break;
                default:
                    break;
                    }
                FontManager.update();
                KeyInput.update();
                MidiPlayer.update();
                // serviceRepaints blocks until paint has returned, so drawing and the next update
                // never run at once on these shared static fields.
                repaint();
                serviceRepaints();
                limitFrameRate();
            }
            if( !alive ){
                SaboresMidlet.gameMidlet.notifyDestroyed();
            }
        }

       
       /*** CANVAS DRAWING METHODS ***/
       
    /**
     * Draws the game over the canvas/screen.
     */
        public final void paint( Graphics graphics ) { 
                // Clip reset at the start of each paint because helpers such as setClipRect and
                // fillGradientClip change it; state 6 draws nothing.
                graphics.setClip( 0, 0, screenWidth, screenHeight );
                switch ( state ) {
                        case 0:
                                drawTransition( graphics );
                                break;
                        case 1:
                                drawBackground( graphics );
                                break;
                        case 2:
                                drawLanguageMenu( graphics );
                                break;
                        case 3:
                                drawTitle( graphics );
                                break;
                        case 4:
                                drawSubState( graphics );
                                break;
                        case 5:
                                drawRecipeView( graphics );
                                break;   
                }
        }
    
    /**
     * Starts the transition to the next state.
     * 
     * @param nextState The state to move to.
     * @param isDisplaying True if the loader should also prepare its display.
     */
    private static void changeState( int nextState, boolean isDisplaying ) {
        // State 0 makes run call updateTransition, which runs loader steps for pendingState until
        // they finish. Resetting menuType to -1 makes the next menu update call setMenu again.
        previousState = state;
        state = 0;
        pendingState = nextState;
        StartupLoader.reset();
        // When isDisplaying is set the loader also unloads what the current screen holds.
        if ( isDisplaying ) {
            StartupLoader.unloadCurrent();   
        }
        menuCursor.menuType = -1;
        menuCursor.selectedIndex = -1; 
    }

    
    /**
     * Releases the current resource if there is one, clears the field and asks for garbage
     * collection.
     */
    public static void freeResource() {
        if ( currentResource != null ) {
            currentResource.release();
        }
        currentResource = null;
        System.gc();
    }

    /*** MAIN SCREEN METHODS ***/
    
    /**
     * Loads soft keys related resources.
     */
    private void loadSoftKeys() {

        // Marked ready first so updateSplash calls this only once. The bar image holds 2x2 cells:
        // column 0 is the bar tile (row 0 normal, row 1 pressed) and column 1 row 0 is the centre
        // piece.
        softKeysReady = true;
        softKeyBar = loadImage( "/softKeyBar.png" );

        FontManager.setFont( 0 );

        // Example: a 40x32 image gives 20x16 cells; on a 240x320 screen the bar top is 304, the
        // left label x is (120 - 10) >> 1 = 55 and the right label x is 120 + 10 + 55 = 185.
        softKeyWidth = softKeyBar.getWidth() >> 1;
        softKeyHeight = softKeyBar.getHeight() >> 1;

        softKeyY = screenHeight - softKeyHeight;
        softTextY = softKeyY + ( softKeyHeight >> 1 )
                        - FontManager.getBaseline(); 

        leftSoftX = ( ( centerX - ( softKeyWidth >> 1 ) ) >> 1 );
        rightSoftX = centerX + ( softKeyWidth >> 1 ) + leftSoftX;

        FontManager.unload( 0 );

        // Only the measurements are kept; while softKeyBar is null drawSoftKeys draws nothing.
        softKeyBar = null;
    }

    /**
     * Draws the soft keys at their usual position.
     * <br>
     * The strings are split among the left and right areas of the canvas.
     * @param graphics The graphics object used for drawing.
     * @param softLeftText The left key string.
     * @param softRightText The right key string.
     */
    private void drawSoftKeys( Graphics graphics, String softLeftText, String softRightText ) {

        // Labels use font 0; the caller's font is saved here and restored on both exit paths.
        int fontMode = FontManager.getFont( );
        FontManager.setFont( 0 );
        if ( softKeyBar == null ) {
            FontManager.setFont( fontMode );
            return;
        }

        int yIndx = 0;
        int yCoord = softKeyY;
        // The pressed row is used only when the key is held and has a label, so an unlabelled key
        // never looks pressed.
        if ( inputHandler.leftSoftHeld() && softLeftText != null ) {
            yIndx = softKeyHeight;
        }
        
        // Tiles fill the left half from x 0 in cell-width steps; a tile crossing centerX is
        // covered by the right half's tiles.
        for ( int x = 0; x < centerX; x += softKeyWidth ) {
            drawImageRegion( graphics, softKeyBar, 0, yIndx, softKeyWidth
                            , softKeyHeight, x, yCoord, 0, 0 );
        }
        if ( softLeftText != null ) {
            font.drawText( graphics, softLeftText, leftSoftX, softTextY, 1 );
        }

        yIndx = 0;
        // Fire also shows the right key as pressed, matching the update methods that accept fire
        // as confirm.
        if ( ( inputHandler.rightSoftHeld() || inputHandler.fireHeld() )
                        && softRightText != null ) {
            yIndx = softKeyHeight;
        }

        for ( int x = centerX; x < screenWidth; x += softKeyWidth ) {
            drawImageRegion( graphics, softKeyBar, 0, yIndx
                    , softKeyWidth, softKeyHeight, x, yCoord, 0, 0 );
        }
        
        if ( softRightText != null ) {
            font.drawText( graphics, softRightText, rightSoftX, softTextY, 1 );
        }
        
        // Centre piece drawn last, straddling centerX, so it covers the seam between the two
        // halves.
        drawImageRegion( graphics, softKeyBar, softKeyWidth, 0
                        , softKeyWidth, softKeyHeight, ( centerX - ( softKeyWidth >> 1 ) )
                        , yCoord, 0, 0 );

        FontManager.setFont( fontMode );
    }

    /**
     * Runs the loader for the pending state and switches to it once done.
     */
    private static void updateTransition() {
        // Once the loader reports it is finished the pending state takes over; otherwise one more
        // loader step runs this frame.
        if ( StartupLoader.isFinished() ) {
            state = pendingState;
            // The splash times its steps from here.
            stateStartTime = frameTime;
        } else {
            StartupLoader.runStep( pendingState );
        }
    }

    /**
     * Draws the background and the loader while the next state is being prepared.
     * @param graphics The target Graphics object.
     */
    private void drawTransition( Graphics graphics ) {
        // Background and progress drawn only while the loader has a valid step for the pending
        // state.
        if ( StartupLoader.isValidStep( pendingState ) ) {
            drawWallpaper( graphics );
            StartupLoader.drawProgress( graphics );
        }
    }

    /**
     * Restores the settings and loads the main language file once the 
     * specified amount of time (defined in splashDelay) has passed.
     */
    private void updateSplash() {
        // Timeline from stateStartTime with splashDelay 1000: at 100 ms the soft keys are
        // measured, at 250 ms the settings are restored and the recipe table built, and at 1000 ms
        // the text file loads and the state changes.
        if ( needsInit ) {
            if ( frameTime - stateStartTime  >= splashDelay >> 2 ) {
                //restore config
                persistSettings( false );
                needsInit = false;
                buildRecipeTable();
            }
        }
        if ( !softKeysReady ) {
            if ( frameTime - stateStartTime  >= 100 ) {
                loadSoftKeys();
            }
        }
        // changeState sets state 0, so this branch runs once and updateSplash is not called again.
        if ( ( frameTime - stateStartTime ) >= splashDelay ) {
            //if language is not set, show language selection
            if ( languageIndex == -1 && languageCodes.length > 1 ) {
                languageIndex = 0;
                String mainLangFile = "/" + languageCode() + "_main.txt";   
                textBundle = new ResourceLines( mainLangFile );  
                changeState( 2, true );
            } else {
                // A single language is chosen without asking.
                if ( languageIndex == -1 ) {
                    languageIndex = 0;
                }
                String mainLangFile = "/" + languageCode() + "_main.txt";   
                textBundle = new ResourceLines( mainLangFile );  
                changeState( 3, true );
            }
        }
    }

    /**
     * Draws the splash background.
     * @param graphics Target graphics object.
     */
    private static void drawBackground( Graphics graphics ) {
        // White first so any area the centred image leaves uncovered stays white.
        graphics.setColor( 0xFFFFFF );
        graphics.fillRect( 0,0 , screenWidth, screenHeight );
        drawImageCentered( graphics, backgroundImage, 0, 0, screenWidth, screenHeight  );
    }

    /**
     * Handles the language selection menu.
     */
        private void updateLanguageMenu() {
                // changeState left menuType at -1, so the first update sets up menu 0.
                if( menuCursor.menuType == -1 ){
                        menuCursor.setMenu( 0 );
                }
                //Navigates the menu using the side keys
                if( KeyInput.upPressed() ) {
                        menuCursor.moveSelection( 0 );
                } else if( KeyInput.downPressed() ) {
                        menuCursor.moveSelection( 1 );
                } else if( inputHandler.rightSoftPressed() || KeyInput.anyKeyPressed() ) {  
                    applyLanguage();
                    changeState( 3, true );
                }
        }
    private static void applyLanguage() {

        // The menu position becomes the language index. The text bundle is replaced before
        // refreshLabels so labels pick up the new language; the index file is loaded into the same
        // bundle, and the choice is saved.
        languageIndex = menuCursor.selectedIndex;
        String mainLangFile = "/" + languageCode() + "_main.txt";   
        textBundle = new ResourceLines(mainLangFile);  
        menuCursor.refreshLabels();
        textBundle.load( "/" + languageCode() + "_index.txt", false );
        persistSettings( true );
        
    }

    /**
     * Draws the current menu items and Select softkey when no resource is being loaded.
     * @param graphics The target Graphics object.
     */
    private void drawLanguageMenu( Graphics graphics ) {
        // Nothing is drawn until the update has set the menu.
        if( menuCursor.menuType == -1 ) {
            return;
        }
        drawWallpaper( graphics );
        menuCursor.drawItems( graphics
                , selectorOn, selectorOff, centerX, centerY 
                , 10, 2, -1 ); 
        drawSoftKeys( graphics, null, getText( 20 ) );
    }

    /**
     * Draws a full screen gradient background.
     * 
     * @param graphics The target graphics object.
     */
    private static void drawWallpaper( Graphics graphics ) {
        // Bands are screenHeight / 64 pixels high: 5 pixels on a 320-pixel screen, blending 2
        // percent more towards the second colour per band.
        fillGradient( graphics, 0xFFD4AD , 0xD5B9C3 , 2 , screenHeight >> 6 );
    }
    
    /**
     * Waits until a key is pressed.
     */
    private static void updateTitle() {
        // Starts the title music once when pendingSfx is set; any key then opens the menus.
        if ( pendingSfx ) {
            soundPlayer.play( 0, true );
            pendingSfx = false;
        }
        if ( KeyInput.anyKeyPressed() )  {
            changeState( 4,  true );
        }
    }

    public static void loadTitleImage() {
        // Codes 2 and 7 have their own title image; every other listed code uses the EN one.
        switch ( languageCodes[ languageIndex ] ) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
                titleImage = loadImage( "/titulo_menu_EN.png" );
                break;
            case 2:
                titleImage = loadImage( "/titulo_menu_ES.png" );
                break;
            case 7:
                titleImage = loadImage( "/titulo_menu_RU.png" );
                break;
        } 
    }

    /**
     * Draws the title screen and its prompt text.
     * 
     * @param graphics The target graphics object.
     */
    private static void drawTitle( Graphics graphics ) { 
        // Measured once: wrapped height and width of the prompt at screen width minus 10. The
        // timer restarts here as well.
        if ( textHeight == -1 ) {
            FontManager.setFont( 0 ); 
            textHeight = font.measureWrapped( getText( 10 ),
                    screenWidth - 10, 0 ); 
            textWidth = FontManager.measureWrapped2( getText( 10 ) , screenWidth - 10);
            stateStartTime = frameTime;
        }
        // Title at the top-left corner with the subtitle directly below it; the prompt panel sits
        // 10 pixels above the bottom edge, 2 pixels wider on each side than the text.
        drawImageAnchored( graphics, titleImage, 0, 0, 0 );
        drawImageAnchored( graphics, subtitleImage, 0, titleImage.getHeight(), 0 );
        FontManager.setFont( 0 );
        drawRoundedPanel( graphics, 0xD2DCFF , 0x6A82DB 
                , centerX - ( textWidth >> 1 ) - 2
                , screenHeight - textHeight - 10, 
                textWidth + 4, textHeight, true );
        font.drawPromptText( graphics, getText( 10 )
                , centerX, screenHeight - textHeight - 10, 
                1, screenWidth - 10, 0 ); 
    }

    private static void toggleMute( boolean startMusic ) {
        // Turning music off stops all playback; turning it on plays track 0 only when startMusic
        // is set. The saved value changes only on the next persistSettings(true).
        if ( musicOn ) {              		
            musicOn = false;
            MidiPlayer.stopAll();  
        } else {
            musicOn = true;
            if ( startMusic ) { 
                soundPlayer.play( 0, true );
            }
        } 
        // Menu labels are rebuilt after the music flag changes.
        menuCursor.refreshLabels();
    }

    private static void openWebsite() {
        // On success the game moves to state 6, which saves and quits; an exception from the
        // request is ignored and the screen stays as it was.
        try {
            SaboresMidlet.gameMidlet.platformRequest( "http://wap.publisher.example" ); 
            changeState( 6, true );
        } catch ( Exception e ) {
        }
    }

    private void updateSubState() {
        // Dispatches on subState; a value outside 0 to 6, such as the -1 set on entering the
        // recipe view, does nothing.
        switch ( subState ) {
            case 0: 
                updateMainMenu();
                break;
            case 1:
                updateCategory();
                break;
            case 2:
                updateRecipeList();
                break;
            case 3:
                updateRecipeBrowse();
                break;
            case 4:
                updateAbout();
                break;
            case 5:
                updateWebLink();
                break;
            case 6: 
                updateLanguageChoice();
                break;
        }
    }

    /**
     * Draws a wallpaper and the currently loaded menu.
     * @param graphics The target graphics object.
     */
    private void drawSubState( Graphics graphics ) { 
        // updateWobble runs inside paint, so the highlight pulse advances on every menu screen.
        drawWallpaper( graphics );
        switch ( subState ) {
            case 0: 
                drawMainMenu( graphics );
                break;
            case 1:
                drawCategoryScreen( graphics );
                break;
            case 2:
                drawRecipeList( graphics );
                break;   
            case 3:
                drawRecipeBrowse( graphics );
                break;   
            case 4:
                drawAbout( graphics );
                break;   
            case 5:
                drawWebLink( graphics );
                break;   
            case 6: 
                drawLanguageChoice( graphics );
                break;   
        }
        updateWobble();
    }

    /**
     * Frees the resources selected by the mask and loads those necessary for the menu.
     * 
     * @param newSubState The ID of the menu to be loaded.
     * @param unloadMask Flags of the resource groups to free.
     */
    public static void setSubState( int newSubState, int unloadMask ) {
        // Unload bits: 1 drops font 2, the dishes strip and the selectors; 2 drops the categories
        // and title images; 4 drops fonts 3 and 2, the categories image and the chef sprite; 8
        // drops font 1 and the plates. For example 6 is 2 plus 4.
        if ( hasFlag( 1, unloadMask ) ) {
            FontManager.unload( 2 );
            scrollDishes = null;
            selectorOff = null;
            selectorOn = null;
        }
        if ( hasFlag( 2, unloadMask ) ) {
            categoriesImage = null;
            titleImage = null;
        }
        if ( hasFlag( 4, unloadMask ) ) {
            FontManager.unload( 3 );
            FontManager.unload( 2 ); 
            categoriesImage = null;
            if ( chefSprite != null ) {
                chefSprite.release();
                chefSprite = null;
            }
        }
        if ( hasFlag( 8, unloadMask ) ) {
            FontManager.unload( 1 );
            platesImage = null;
            if ( leftPlate != null ) {
                leftPlate.release();
                leftPlate = null;
            }
            if ( rightPlate != null ) {
                rightPlate.release();
                rightPlate = null;
            }
        }

        // The old sub-state is kept first so the recipe browser can go back to it.
        previousSubState = subState;
        subState = newSubState;
        switch ( subState ) {
            case 0: //loads main menu
                loadTitleImage();
                menuCursor.setMenu( 1 );
                if ( selectorOn == null ) {
                    selectorOn = loadImage( "/selector_on.png" );
                }
                if ( selectorOff == null ) {
                    selectorOff = loadImage( "/selector_off.png" );
                }
                // Loaded only for its side effects; the result is not kept.
                loadImage( "/menuArrows_up.png" );
                scrollDishes = loadImage( "/scrollDishes.png" );
                // The chef sprite is created and loaded once and reused until unload bit 4
                // releases it.
                if ( chefSprite == null ) {
                    chefSprite = new Sprite( 0,
                            GameData.menuSpritePaths[ 0 ] , GameData.spriteDataPaths[ 0 ] ,
                                    170, 180, GameData.menuSpriteCount ); 
                chefSprite.setAnimation( modeIdle );
                chefSprite.load();
                }
                chefSprite.setPosition( 170, 180 );
                break;
            case 1: //loads category menu
                // Clearing the filtered list makes the browser rebuild it on its next entry.
                visibleRecipes = null;
                categoriesImage = loadImage( "/categories.png" );
                chefSprite.setPosition( 78,  110 );
                chefSprite.setAnimation( modeIdle );
                // Starts the message bar with the first category's text in font 0.
                prepareMessage( 24, 0 );
                break;
            case 2: //loads recipe menu, shows filtered recipe list
                visibleRecipes = null;
                // Cleared so drawRecipeList lays out the header again for the chosen category.
                panelBounds = null;
                loadTitleImage();
                FontManager.setFont( 3 );
                if ( categoriesImage == null ) {
                    categoriesImage = loadImage( "/categories.png" );
                }
                if ( chefSprite == null ) {
                    chefSprite = new Sprite( 0,
                            GameData.menuSpritePaths[ 0 ] , GameData.spriteDataPaths[ 0 ] ,
                                    170, 180, GameData.menuSpriteCount ); 
                    chefSprite.setAnimation( modeIdle );
                    chefSprite.load();
                }
                chefSprite.setPosition( 150, 100 );
                // The list screen shows one chef frame per item; selectionChanged makes the next
                // update pick the frame.
                chefSprite.setAnimation( modeAll );
                selectionChanged = true;
                break;
            case 3: //loads the recipe browser for the current filter
                visibleRecipes = null;
                // The plate sprites and image stay loaded into the recipe view, because exits from
                // the browser to it use a mask without bit 8.
                platesImage = loadImage( "/plates.png" );
                leftPlate = new Sprite( 1,
                        GameData.menuSpritePaths[1], GameData.spriteDataPaths[ 1 ] , 
                                GameData.menuSpriteCount );
                rightPlate = new Sprite( 2
                        , GameData.menuSpritePaths[ 2 ] , GameData.spriteDataPaths[ 2 ] 
                                , GameData.menuSpriteCount );
                leftPlate.load();
                rightPlate.load();
                // Forces the detail panel to measure the first selected recipe.
                layoutDirty = true;
                break;
            case 6:
                // Language menu inside the menus; menuType is set here directly, so
                // updateLanguageChoice needs no -1 check.
                menuCursor.setMenu( 0 );
                break;
        }
    }

    /**
     * Updates the selected main menu item and handles soft key and direction key input
     */
    private void updateMainMenu() {

        // Returns for one frame after setting the menu, so no input is read on that frame.
        if ( menuCursor.menuType == -1 ) {
            menuCursor.setMenu( 1 );
            return;
        }
        if ( musicStartPending ) {  
            musicStartPending = false;
            soundPlayer.play( 0,  true );
        }
        //Browse menu items using the directional keys
        if ( KeyInput.upPressed() ) {
            menuCursor.moveSelection( 0 );
        } else if ( KeyInput.downPressed() ) {
            menuCursor.moveSelection( 1 );
        } else if ( inputHandler.rightSoftPressed() || inputHandler.firePressed() ) {
            // Item ids come from the menu: 10 browse all, 11 categories, 12 music, 13 link, 14
            // about, 15 language.
            switch ( menuCursor.getSelectedItem() ) {
                case 10:
                    // 0x7fff covers bits 0 to 14, which includes every category bit and the three
                    // bits buildRecipeTable adds.
                    filterMask = 0x7fff;
                    titleText = getText( 12 );
                    setSubState( 3, 1 );
                    break;
                case 11:
                    setSubState( 1, 1 ); 
                    break;
                case 12:
                    toggleMute( true );
                    break;
                case 13:
                    setSubState( 5, 0 );
                    break;
                case 14:
                    setSubState( 4, 0 );
                    break;
                case 15:
                    setSubState( 6, 0 );
                    break;
            }
        } else if ( inputHandler.leftSoftPressed() ) {
            // State 6 is set directly, not through changeState, so the next pass saves the
            // settings and quits without a transition.
            state = 6;
        }
    }

    /**
     * Draws the main menu with the scrolling dishes strip.
     * @param graphics 
     */
    private void drawMainMenu( Graphics graphics ) {

        // Skipped until the update has set the menu.
        if ( menuCursor.menuType == -1 ) {
            return;
        }

        drawImageAnchored( graphics, titleImage, 0, 0, 0 );

        // Computed once so the strip sits just above the soft keys.
        if ( scrollY == -1 ) {
            scrollY = screenHeight - softKeyHeight - scrollDishes.getHeight();
        }

        // Two blits give a wrapping strip: with a 240-pixel strip on a 240-pixel screen and offset
        // 30, strip pixels 30 to 240 go to x 0 to 210 and pixels 0 to 30 go to x 210 to 240.
        drawImageRegion( graphics, scrollDishes, this.scrollOffsetX , 0
                , scrollDishes.getWidth() - this.scrollOffsetX
                , scrollDishes.getHeight() , 0 , this.scrollY , 0, 0 );
        drawImageRegion( graphics, scrollDishes, 0 , 0
                , this.scrollOffsetX , scrollDishes.getHeight() 
                , screenWidth - this.scrollOffsetX , this.scrollY , 0, 0 );
        this.scrollOffsetX += 1;
        if ( this.scrollOffsetX >= scrollDishes.getWidth() ) {  
            this.scrollOffsetX = 0;
        }

        // Subtraction binds before the shift, so the menu is centred between the title's bottom
        // and the strip: title 100 high and strip at 260 give 180.
        menuCursor.drawItems( graphics, selectorOn, selectorOff
                , centerX, titleImage.getHeight() 
                        + ( scrollY - titleImage.getHeight() >> 1 ),10, 2, -1 );

        // Drawn before update so each frame shows the current frame and then advances.
        chefSprite.draw( graphics );
        chefSprite.update();

        drawSoftKeys( graphics, getText( 14 ), getText( 20 ) );
    }

    private void updateCategory() {

        // Up or down flips the row and left or right flips the column; from selection {1, 0} the
        // cell is cellGrid[1][0] = 2 and the message becomes text 26.
        if ( KeyInput.upPressed() || KeyInput.downPressed() ) {
            selection[ 0 ] = ( selection[ 0 ] == 0 ? 1 : 0 );
            selectedCell = cellGrid[ selection[ 0 ] ][ selection[ 1 ] ];
            setMessage( 24 + selectedCell );
        }
        if ( KeyInput.leftPressed() || KeyInput.rightPressed() ) {
            selection[ 1 ] = ( selection[ 1 ] == 0 ? 1 : 0 );
            selectedCell = cellGrid[ selection[ 0 ] ][ selection[ 1 ] ];
            setMessage( 24 + selectedCell );
        }
        if ( inputHandler.leftSoftPressed() ) {
            // Mask 2 drops the categories and title images; setSubState(0) reloads the title.
            menuCursor.setMenu( 1 );
            setSubState( 0, 2 );
        }
        if ( inputHandler.rightSoftPressed() ||  inputHandler.firePressed() ) {
            // Menu 2 plus the cell is that category's recipe list; mask 0 keeps the icons and chef
            // for the list screen.
            menuCursor.setMenu(  2 + selectedCell );
            setSubState( 2, 0 );
        }

        // Each frame while the chef's frame index equals modeIdle, a draw of 2 queues modePrevious
        // and a draw of 1 queues modeNext; the local named state hides the static field only
        // inside this method.
        int rand = randomInRange( 0, 200 );
        int state;
        if ( ( state = chefSprite.getFrameIndex() ) == modeIdle && rand == modePrevious ) {
            chefSprite.setNextAnimation(  modePrevious );
            return;
        }
        if ( state == modeIdle && rand == modeNext ) {
            chefSprite.setNextAnimation(  modeNext );
        }
    }

    private void initLayout() {
        // Init cell sizes from image size
        cellWidth = categoriesImage.getWidth() >> 2; 
        // The categories image is four icons in one row, so an icon is a quarter of its width.
        cellHeight = categoriesImage.getHeight(); 
        //layout
        layoutBounds = new int[ 4 ];
        layoutBounds[ idxX ] = 0;
        layoutBounds[ idxY ] = titleImage.getHeight();
        layoutBounds[ idxWidth ] = screenWidth;
        FontManager.setFont( messageFont );
        // Leaves room for the soft keys and a line in the message font, so the grid sits between
        // the title and the message bar.
        layoutBounds[ idxHeight  ] = screenHeight - layoutBounds[ idxY ] - softKeyHeight
                        - FontManager.getHeight(); 
    }
    
    private void drawCategoryScreen( Graphics graphics ) {
        
        // Skipped until a menu is set; the layout is computed on the first drawn frame.
        if( menuCursor.menuType == -1 ) {
            return;
        }
        
        if ( layoutBounds == null ){
            initLayout();
        }
        //draw category icons
        drawImageAnchored( graphics, titleImage
                , 0, 0, 0 );
        chefSprite.draw( graphics );
        chefSprite.update();
        
        int idx = 0;
        int x = 20;
        // Rows are centred at a quarter and three quarters of the layout height, columns 20 pixels
        // from each side: a layout at y 100, 160 high with 40-pixel icons puts rows at 120 and
        // 200.
        int y = layoutBounds[ idxY ] + ( layoutBounds[ idxHeight ] >> 2 ) - ( cellHeight >> 1 );
        drawSelectorBox( graphics, x, y, cellWidth, cellHeight 
                        , cellGrid[ selection[ 0 ] ][ selection[ 1 ] ] == idx );  
        drawImageRegion( graphics, categoriesImage, idx * cellWidth , 0, cellWidth , cellHeight , x , y, 0, 0 ); 
        idx = 1;
        x = screenWidth - cellWidth - 20;
        y = layoutBounds[ idxY ] + ( layoutBounds[ idxHeight ] >> 2 ) - ( cellHeight >> 1 ); 
        
        drawSelectorBox( graphics, x, y, cellWidth, cellHeight 
                        , cellGrid[ selection[ 0 ] ][ selection[ 1 ] ] == idx ); 
        
        drawImageRegion( graphics, categoriesImage, idx * cellWidth , 0, cellWidth , cellHeight , x, y, 0, 0 ); 
        idx = 2;
        x = 20;
        y = layoutBounds[ idxY ] + ( layoutBounds[ idxHeight ] >> 1 ) 
                        + ( layoutBounds[ idxHeight ] >> 2 ) - ( cellHeight >> 1 );
        
        drawSelectorBox( graphics, x, y, cellWidth, cellHeight 
                        , cellGrid[ selection[ 0 ] ][ selection[ 1 ] ] == idx ); 
        drawImageRegion( graphics, categoriesImage, idx * cellWidth , 0, cellWidth , cellHeight , x, y, 0, 0 ); 
        
        idx = 3;
        x = screenWidth - cellWidth - 20;
        y = layoutBounds[ idxY ] + ( layoutBounds[ idxHeight ] >> 1 ) 
                        + ( layoutBounds[ idxHeight ] >> 2 ) - ( cellHeight >> 1 );
        drawSelectorBox( graphics, x, y, cellWidth, cellHeight 
                        , cellGrid[ selection[ 0 ] ][ selection[ 1 ] ] == idx ); 
        drawImageRegion( graphics, categoriesImage, idx * cellWidth , 0, cellWidth , cellHeight , x, y, 0, 0 ); 
        // Draw message bar
        drawMessageBar( graphics, screenHeight - softKeyHeight - barHeight ); 
        drawSoftKeys( graphics, getText( 15 ), getText( 20 ) ); 
    }
    
    private static void drawSelectorBox( Graphics graphics, int x, int y, int width, int height, boolean selected ) {
        // Shadow 4 pixels down-right, then a frame 2 pixels larger on every side; the selected
        // frame grows and shrinks by wobbleAmount, so a wobble of 2 makes it 8 pixels wider than
        // the icon.
        graphics.setColor( 0xAF957E );
        graphics.fillRoundRect( x + 4, y + 4, width, height, 15, 15 ); 
        if ( selected ) {
            graphics.setColor( 0xFF953A );    
            graphics.fillRoundRect( x - 2 - wobbleAmount, y - 2 - wobbleAmount, width + 4 + ( wobbleAmount << 1 ), height + 4 + ( wobbleAmount << 1 ), 15, 15 ); 
        } else {
            graphics.setColor( 0x6A82DB ); 
            graphics.fillRoundRect( x - 2, y - 2, width + 4, height + 4, 15, 15 ); 
        }
    }
    
    private void updateRecipeList() {

        // The value returned by moveSelection decides the list scroll speed.
        boolean wrapped = false;
        if ( KeyInput.upPressed() ) {
            wrapped = menuCursor.moveSelection( 0 ); // up
            selectionChanged = true;
        } else if ( KeyInput.downPressed() ){
            wrapped = menuCursor.moveSelection( 1 ); //down
            selectionChanged = true;
        }
        
        if ( selectionChanged ) { 
            int index = menuCursor.selectedIndex;
            // Items beyond the chef's frames all show the last frame.
            if ( index >= chefSprite.frameCount ) {
                index = ( chefSprite.frameCount - 1 );
            }

            chefSprite.setFrame( index );
            // The list scrolls at 20 after a wrap and at 5 after a plain move.
            if ( wrapped ) {
                listScrollSpeed = 20;
            } else { 
                listScrollSpeed = 5;
            }
            selectionChanged = false;
        } 
        if ( inputHandler.rightSoftPressed() || inputHandler.firePressed() ) { 
            // Converts the chosen item to a category bit and titles the browser with the item's
            // label; mask 6 drops the categories, title and chef resources, which the browser does
            // not draw.
            filterMask = toFilterMask( menuCursor.getSelectedItem() );
            titleText = ScrollMenu.getItemLabel( menuCursor.getSelectedItem() );
            setSubState( 3, 6 );
        } 
        if ( inputHandler.leftSoftPressed() ) {
            // Fonts 3 and 2 are dropped before going back to the category screen.
            FontManager.unload( 3 );
            FontManager.unload( 2 );
            setSubState( 1, 0 );
        }
    }

    /**
     * Draws the selected category with its icon and name, the panels and 
     * the list of recipes. 
     * 
     * @param graphics The target graphics object.
     */
    private void drawRecipeList( Graphics graphics ) {
        if( menuCursor.menuType == -1 ) {
            return;
        }  
        graphics.setColor( 0xE5D9FF );
        graphics.fillRect( 0, 0, screenWidth , screenHeight );
        FontManager.setFont( 3 );
        
        // First-paint layout: header panel 3 pixels from the edges and as tall as an icon plus
        // padding (40 plus 8 is 48). The label area is right of the icon, and labelY centres the
        // wrapped label vertically in it.
        if ( panelBounds == null ) {
            //layout of the category header and the list panel
            panelBounds = new int[ 4 ];
            panelBounds[ idxX ] = 3;
            panelBounds[ idxY ] = 3;
            panelBounds[ idxWidth ] = screenWidth - 6;
            panelBounds[ idxHeight ] = ( cellHeight + ( padding << 1 ) ); 

            itemBounds = new int[ 4 ];
            itemBounds[ idxX ] = panelBounds[ idxX ] + padding + cellWidth + padding;
            itemBounds[ idxY ] = panelBounds[ idxY ] + padding;
            itemBounds[ idxWidth ] = panelBounds[ idxWidth ] - cellWidth - ( padding * 3 );
            itemBounds[ idxHeight ] = panelBounds[ idxHeight ] - ( padding << 1 );
            labelY = itemBounds[ idxY ] + ( itemBounds[ idxHeight ] / 2 )  
                            - ( font.measureWrapped( getText( 24 + selectedCell ), itemBounds[ idxWidth ], 0 ) >> 1 );

            detailBounds = new int[ 4 ];
            // Code 7 gets a detail panel 168 wide starting at x 2, others 150 wide at x 10; both
            // fill down to 10 pixels above the soft keys.
            if ( languageCodes[ languageIndex ] == 7 ) {
                detailBounds[ idxX ] = 2;
                detailBounds[ idxY ] = panelBounds[ idxY ] + panelBounds[ idxHeight ] + 10;
                detailBounds[ idxWidth ] = 168; 
                detailBounds[ idxHeight ] = screenHeight - softKeyHeight 
                                - detailBounds[ idxY ]-  10;
            } else {
                detailBounds[ idxX ] = 10;
                detailBounds[ idxY ] = panelBounds[ idxY ] + panelBounds[ idxHeight ] + 10;
                detailBounds[ idxWidth ] = 150; 
                detailBounds[ idxHeight ] = screenHeight - softKeyHeight 
                                - detailBounds[ idxY ]-  10;
            } 
        }
        
        drawRoundedPanel( graphics, 0x9C88C8 , 0xD4C1FF 
                       , panelBounds[ idxX ], panelBounds[ idxY ], 
                       panelBounds[ idxWidth ], panelBounds[ idxHeight ], true );
        // The header icon is cut from the categories strip at the chosen cell.
        drawImageRegion( graphics, categoriesImage, selectedCell * cellWidth 
                , 0, cellWidth , cellHeight 
                , panelBounds[ idxX ] + padding, panelBounds[ idxY ] + padding, 0, 0 );
        font.drawWrappedText( graphics, getText( 24 + selectedCell )
                , itemBounds[ idxX ] + ( itemBounds[ idxWidth ] >> 1 )
                , labelY, 1, itemBounds[ idxWidth ], 0 );
        graphics.setColor( 0 );
        //text detail
        drawRoundedPanel( graphics, 0x986606, 0xB57700 , detailBounds[ idxX ]
                , detailBounds[ idxY ], detailBounds[ idxWidth ]
                        , detailBounds[ idxHeight ], true );

        // The inner area gets 20 gradient bands, then a light outline 5 pixels inside the panel.
        fillGradientClip( graphics, 0xD4A345 , 0xE5C88F , 6 , 20 
            , detailBounds[ idxX ] + 5
            , detailBounds[ idxY ] + 5
            , detailBounds[ idxWidth ] - 10
            , detailBounds[ idxHeight ] - 10 ); 
        graphics.setColor( 0xD0C4FF );
        graphics.drawRect( detailBounds[ idxX ] + 5
            , detailBounds[ idxY ] + 5
            , detailBounds[ idxWidth ] - 10
            ,detailBounds[ idxHeight ] - 10 );
        // The list is drawn 10 pixels inside the panel, scrolling at listScrollSpeed.
        menuCursor.drawAnimated( graphics
                , detailBounds[ idxX ] + 10, detailBounds[ idxY ] + 10
                , detailBounds[ idxWidth ] - 20, 10, 2, 1, listScrollSpeed ); 
        chefSprite.draw( graphics );
        drawSoftKeys( graphics, getText( 16 ), getText( 20 ) );
    } 
    
    /**
     * Maps a menu item id to a category bit of allRecipes[i][2]. The filterMask field is also
     * overwritten with the item id, but the caller then stores the returned mask in it.
     */
    private int toFilterMask( int item ) {
        filterMask = item;
        // Items 19 to 25 give bits 0x20 to 0x800, 26 to 30 give 0x1 to 0x10, and 31 to 33 give the
        // bits buildRecipeTable derives from each recipe's first value; any other item gives 0,
        // which matches no recipe.
        switch ( filterMask ) {
            case 10:
                return 0x7fff;
            case 19:
                return 0x20;
            case 20:
                return 0x40;
            case 21:
                return 0x80;
            case 22:
                return 0x100;
            case 23:
                return 0x200;
            case 24:
                return 0x400;
            case 25:
                return 0x800;
            case 26:
                return 0x1;
            case 27:
                return 0x2;
            case 28:
                return 0x4;
            case 29:
                return 0x8;
            case 30:
                return 0x10;
            case 31:
                return 0x1000;
            case 32:
                return 0x2000;
            case 33:
                return 0x4000;
        }
        return 0;
    }

    private void updateRecipeBrowse() {
        // Built once per entry: the cursor and scroll reset, the list is filtered, and rowCount is
        // computed.
        if ( visibleRecipes == null ) {
            navPosition = new int[ 2 ];
            listOffset = 0;
            buildVisibleRecipes( filterMask );
            int pCount = 0;
            int pIndx = 0;
            // Rows of four icons, rounded up: 10 recipes give 3. At most 3 rows
            // are visible at once.
            for ( int i = 0; i < visibleRecipes.length; i++ ) {
                // A row closes every fourth recipe and a partial row adds one more, so 8 recipes
                // give exactly 2 rows.
                pIndx++;
                if ( pIndx == 4 ) {
                    pIndx = 0;
                    pCount++;
                }
            }
            if ( pIndx > 0 ) {
                pCount++;
            }
            rowCount = pCount;
        }
        if ( iconWidth == -1 ) {
            // Measured once, as these fields are static. With 40x40 icons, 5-pixel gaps and centre
            // 120, icons start at 120 - 80 - 7 = 33; three rows and four gaps sit above the soft
            // keys.
            iconWidth = ( platesImage.getWidth() / 5 );
            iconHeight = platesImage.getHeight() >> 1;
            iconSpacing = 5;
            iconsStartX = ( centerX - ( (  (iconWidth << 2 ) >> 1 ) ) - ( ( iconSpacing * 3 ) >> 1  ) );
            iconsStartY = ( screenHeight - ( ( iconHeight * 3 ) ) - ( iconSpacing << 2 ) - softKeyHeight  );
            FontManager.setFont( 0 );
            headerY = iconsStartY - FontManager.getHeight();
        }
        if ( KeyInput.upPressed() ) {
            // Up moves the cursor within the three visible rows; on the top row it scrolls the
            // list instead, and only when there are more than three rows.
            if ( navPosition[ 1 ] > 0 ) {
                navPosition[ 1 ]--; 
            } else {
                if ( rowCount > 3 ) { 
                    if ( listOffset > 0 ) {
                        listOffset--;
                    }
                }
            }
            layoutDirty = true;
        } else if ( KeyInput.downPressed() ) {
            // Down can move the cursor onto rows past the end of a short list; drawRecipeBrowse
            // then walks it back to a filled cell.
            if ( navPosition[ 1 ] < 2 ) {
                navPosition[ 1 ]++;
            } else {
                if ( rowCount > 3 ) {
                    if ( listOffset < rowCount - 3 ) {
                        listOffset++;
                    }
                }
            }
            layoutDirty = true;
        } else if ( KeyInput.leftPressed() ) {
            // Left and right wrap around the four columns.
            navPosition[ 0 ]--;
            if ( navPosition[ 0 ] < 0 ) {
                navPosition[ 0 ] = 3;
            }
            layoutDirty = true;
        } else if ( KeyInput.rightPressed() ) {
            navPosition[ 0 ]++;
            if ( navPosition[ 0 ] >= 4 ) {
                navPosition[ 0 ] = 0;
            }
            layoutDirty = true;
        }
        // Confirm needs a non-empty list. Mask 7 frees everything except the plates, which the
        // recipe view's detail panel still draws, and subState becomes -1 while the recipe view
        // loads.
        if ( visibleRecipes.length > 0 && ( inputHandler.rightSoftPressed() ||  inputHandler.firePressed() ) ) {
            setSubState( -1, 7 );
            changeState( 5, true ); 
        }
        if ( inputHandler.leftSoftPressed() ) {
            // Back with mask 8 frees the plates and returns to the main menu or the recipe list,
            // whichever opened the browser.
            setSubState( previousSubState, 8 );
        }
    }

    private static void buildVisibleRecipes( int mask ) {
        // Two passes, counting and then filling, so the array is exactly the size of the match; a
        // mask of 0 gives an empty array.
        int count = 0;
        for ( int i = 0; i < allRecipes.length; i++ ) {
            // The masks in use stay within bits 0 to 14, so any shared bit makes the AND positive.
            if ( ( allRecipes[ i ][ 2 ] & mask ) > 0 ) {
                count++;
            }
        }
        visibleRecipes = new int[ count ][ 4 ];
        int curIx = 0;
        for ( int i = 0; i < allRecipes.length; i++ ) {
            if ( ( allRecipes[ i ][ 2 ] & mask ) > 0 ) {
                visibleRecipes[ curIx ][ 0 ] = allRecipes[ i ][ 0 ];
                visibleRecipes[ curIx ][ 1 ] = allRecipes[ i ][ 1 ];
                visibleRecipes[ curIx ][ 2 ] = allRecipes[ i ][ 2 ];
                // Column 3 keeps the recipe's position in allRecipes, which matches the
                // catalog order and is used to look up its text.
                visibleRecipes[ curIx ][ 3 ] = i;
                curIx++;
            }
        }
    }

    private void drawRecipeBrowse( Graphics graphics ) {
        if ( visibleRecipes == null ) {
            return;
        }
        int x;
        int y;
        // First recipe of the first visible row: listOffset 2 starts at recipe 8.
        int startIndex = listOffset << 2; 
        FontManager.setFont( 0 );
        drawRoundedPanel( graphics, 0xFFFFFF , 0xD2DCFF , 0, headerY 
                        , screenWidth, FontManager.getHeight() + 5, false );
        font.drawText( graphics, titleText, centerX, headerY, 1 );
        fillGradientClip( graphics, 0xD2DCFF , 0x6A82DB
                , 4, 10 , 0, iconsStartY , screenWidth 
                , screenHeight - iconsStartY );
        y = iconsStartY + iconSpacing;
        x = iconsStartX;
        int selW = 0;
        int selH = 0;
        boolean selectFound = false;
        // At most 3 rows of 4 icons, stopping early at the end of the list.
        for ( int i = 0; i < 3 && startIndex < visibleRecipes.length; i++ ) {
            for ( int j = 0; j < 4 && startIndex < visibleRecipes.length; j++ ) {
                if ( j == navPosition[ 0 ] && i == navPosition[ 1 ]  ) {
                    selectFound = true;
                    selW = x;
                    selH = y;
                    selectedIndex = startIndex;
                }
                // Plate ids 0 to 4 are the top row of the plates image and 5 to 9 the bottom row:
                // id 7 is column 2 of row 1.
                int col = visibleRecipes[ startIndex ][ 1 ] < 5 ? 
                                visibleRecipes[ startIndex ][ 1 ] : ( visibleRecipes[ startIndex ][ 1 ] - 5 );
                int row = visibleRecipes[ startIndex ][ 1 ] < 5 ? 0:1;       
                drawImageRegion( graphics, platesImage
                                , iconWidth * col, iconHeight * row
                                , iconWidth, iconHeight, x , y , 0, 0 ); 
                x += iconWidth + iconSpacing;
                startIndex++;
            }
            x = iconsStartX ;
            y += iconHeight + iconSpacing;
        }
        if ( rowCount > 3 ) {
            drawPageBar( graphics );
        }
        // Three outlines: two grow outward with the wobble and the inner one shrinks, so the frame
        // pulses around the icon.
        if ( selectFound ) {
            graphics.setColor( 0xFF953A );    
            graphics.drawRoundRect( selW - wobbleAmount
                    , selH - wobbleAmount
                    , iconWidth + ( wobbleAmount << 1 )
                    , iconHeight + ( wobbleAmount << 1 )
                    , 5, 5 );
            graphics.drawRoundRect( selW - wobbleAmount - 1
                    , selH - wobbleAmount -1 
                    , iconWidth + ( wobbleAmount << 1 ) + 2
                    , iconHeight + ( wobbleAmount << 1 ) + 2, 5, 5 );
            graphics.drawRoundRect( selW + wobbleAmount
                    , selH + wobbleAmount, iconWidth 
                            - ( wobbleAmount << 1 ), iconHeight - ( wobbleAmount << 1 ), 5, 5 );

        } else {
            // On an empty cell the cursor steps left, or up a row from column 0, once per frame
            // until it lands on a recipe: with 10 recipes, cell (3, 2) moves to (2, 2) and then to
            // (1, 2), which holds recipe 9.
            if ( navPosition[ 0 ] > 0 ) {
                navPosition[ 0 ]--;
            } else {
                navPosition[ 1 ]--;
            } 
        }
        // An empty list has no recipe to show.
        if ( visibleRecipes.length > 0 ) {
            // selectedIndex keeps its earlier value on a frame where the cursor is on an empty
            // cell.
            drawDetailPanel( graphics );
        }
        // On an empty cell the panel was measured for the previous recipe; the cell the cursor
        // lands on is measured next frame.
        layoutDirty = !selectFound;
        drawSoftKeys( graphics, getText( 16 ), getText( 20 ) );
    }
    
    private int drawDetailPanel( Graphics graphics ) {
        // Shared by the browser and the recipe view; returns the panel's bottom edge so the recipe
        // view stacks its content below it.
        FontManager.setFont( 1 );
        
        // Sized once from headerY and the icon height and kept afterwards: the panel runs from y 5
        // to 10 pixels above the header, and the text area sits below the plate icon.
        if ( bodyBounds == null || listBounds == null ) { 
            bodyBounds = new int[ 4 ];
            bodyBounds[ idxWidth ] = screenWidth - 10;
            bodyBounds[ idxHeight ] = headerY - 10;
            bodyBounds[ idxX ] = centerX - ( bodyBounds[ idxWidth ] >> 1 );
            bodyBounds[ idxY ] = 5;
            listBounds = new int[ 4 ];
            listBounds[ idxX ] = bodyBounds[ idxX ] + 5;
            listBounds[ idxY ] = bodyBounds[ idxY ] + 5 + iconHeight + 5; 
            listBounds[ idxWidth ]  = bodyBounds[ idxWidth ] - 10;
            listBounds[ idxHeight ] = bodyBounds[ idxHeight ] - 5 - iconHeight - 5 - 5;
        }
        // Plates are placed once, at LayoutTable offsets relative to the panel.
        if ( !leftPlate.positioned ) {    
            leftPlate.setPosition( bodyBounds[ idxX ] + LayoutTable.leftPlateOffset[ idxX ]
                    , bodyBounds[ idxY ] + LayoutTable.leftPlateOffset[ idxY ] ); 
            rightPlate.setPosition( bodyBounds[ idxX ] + LayoutTable.rightPlateOffset[ idxX ]
                    , bodyBounds[ idxY ] + LayoutTable.rightPlateOffset[ idxY ] );
        }
        // Runs once per new selection. The left plate animation comes from the first of bits 0x20,
        // 0x40 and 0x80 that is set, checked in that order; with none set it keeps its current
        // animation.
        if ( layoutDirty ) {
            // The text starts vertically centred in the list area, which gives a negative offset
            // when it is taller than the area.
            nameHeight = font.measureWrapped( textBundle.getIndexEntry( visibleRecipes[ selectedIndex ][ 3 ] )
                            , listBounds[ idxWidth ], 0 );
            nameOffset = ( listBounds[ idxHeight ] >> 1 ) - ( nameHeight >> 1 ); 
            scrollDown = true;
            nameScrollTime = frameTime;
            layoutDirty = false;
            if ( ( visibleRecipes[ selectedIndex ][ 2 ] & 0x20 ) > 0 ) {
                leftPlate.setAnimation( 0 );
                leftPlate.setNextAnimation(  1 );
            } else if ( ( visibleRecipes[ selectedIndex ][ 2 ] & 0x40 ) > 0 ) {
                leftPlate.setAnimation( 2 );
                leftPlate.setNextAnimation(  3 );
            } else if ( ( visibleRecipes[ selectedIndex ][ 2 ] & 0x80 ) > 0 ) {
                leftPlate.setAnimation( 4 );
                leftPlate.setNextAnimation(  5 ); 
            }
            rightPlate.setAnimation( 0 ); 

            // First value 30 gives 3, values below 8 give 1, and 80 gives 10 plus 2 = 12; the
            // result is then capped to the right plate's frame count minus 2.
            fillLevel = visibleRecipes[ selectedIndex ][ 0 ] / 8;
            if ( fillLevel == 0 ) {
                fillLevel = 1;
            } else if ( fillLevel >= 9 ) {
                fillLevel += 2;
            }
            if ( fillLevel >= rightPlate.frameCount  ) {
                fillLevel = rightPlate.frameCount - 2;
            }
        }
        drawRoundedPanel( graphics, 0xFFFFFF , 0xD0C4FF , bodyBounds[ idxX ]
                , bodyBounds[ idxY ], bodyBounds[ idxWidth ], bodyBounds[ idxHeight ]
                        , true );
        int col = visibleRecipes[ selectedIndex ][ 1 ] < 5 ? 
                        visibleRecipes[ selectedIndex ][ 1 ] : ( visibleRecipes[ selectedIndex ][ 1 ] - 5 );
        int row = visibleRecipes[ selectedIndex ][ 1 ] < 5 ? 0:1;       
        drawImageRegion( graphics, platesImage
                        , iconWidth * col, iconHeight * row
                        , iconWidth, iconHeight, bodyBounds[ idxX ] + 5, bodyBounds[ idxY ] + 5, 0, 0 ); 
          
        FontManager.setFont( 1 );

        // Clipped to the text area so scrolled lines outside it stay hidden.
        setClipRect( graphics, listBounds[ idxX ], listBounds[ idxY ]
                                          , listBounds[ idxWidth ], listBounds[ idxHeight ] );    
        font.drawWrappedText( graphics, textBundle.getIndexEntry( visibleRecipes[ selectedIndex ][ 3 ] )
                         , listBounds[ idxX ] + ( listBounds[ idxWidth ] >> 1 )
                         , listBounds[ idxY ] + nameOffset
                         , 1, listBounds[ idxWidth ], 0 );     
        resetClip( graphics );
        FontManager.setFont( 0 );
        font.drawText( graphics, getText( 43 )
                                , bodyBounds[ idxX ] + LayoutTable.leftLabelOffset[ idxX ]
                                , bodyBounds[ idxY ] + LayoutTable.leftLabelOffset[ idxY ]
                                , 2 );
        leftPlate.draw( graphics );  
        font.drawText( graphics, getText( 44 )
                        , bodyBounds[ idxX ] + LayoutTable.rightLabelOffset[ idxX ]
                        , bodyBounds[ idxY ] + LayoutTable.rightLabelOffset[ idxY ]
                        , 2 );
        rightPlate.draw( graphics );

        // Scrolls the recipe text up and down when it does not fit
        if ( nameHeight > listBounds[ idxHeight ] ) {
            if ( ( frameTime - nameScrollTime ) > 100 ) {
                nameScrollTime = frameTime;
                if ( scrollDown ) {
                    nameOffset--;
                    if ( nameHeight + nameOffset < listBounds[ idxHeight ] ) {
                        scrollDown = false;
                    }
                } else {
                    nameOffset++;
                    if ( nameOffset == 0 ) {
                        scrollDown = true;
                    }
                }
            }
        } 
        // The left plate animates every frame; the right plate advances only while its offset is
        // at most fillLevel, so it stops near that level.
        leftPlate.update();
        if ( rightPlate.getOffset() <=  fillLevel ) {
            rightPlate.update();
        }
        return bodyBounds[ idxY ] + bodyBounds[ idxHeight ];
    }


    private void drawPageBar( Graphics graphics ) {
        
        // Bar 5 pixels right of the icon grid, at the cursor's absolute row out of rowCount rows.
        drawScrollbar( graphics, iconsStartX + ( ( 4 * iconWidth ) + ( iconSpacing << 2 )  ) + 5
                , iconsStartY + 5, ( iconHeight * 3 ) + ( iconSpacing << 1 )
                        + ( iconSpacing ) - 5, navPosition[ 1 ] + listOffset, rowCount );
    }

    private static void drawScrollbar( Graphics graphics, int x, int y, int height, int pos, int total ) {
        // Defines slider dimensions
        int sliderHeight;                                                                                                                            
        // Slider height is height / total, or total / height once total reaches height, but never
        // below 15. Example: height 150, total 5, pos 2 gives a 30-pixel slider at y + 1 + 60.
        if( height > total ) {                                                                                           
            sliderHeight = height / total;
        } else {
            sliderHeight =  total / height;
        }
        if( sliderHeight < 15 ){
            sliderHeight = 15;
        }

        // Draws scroll container
        graphics.setColor( 0xFFFFFF );
        graphics.fillRoundRect( x, y, 6 + 2, height, 4, 4 );
        graphics.setColor( 0xD2DCFF );
        graphics.fillRoundRect( x + 1, y + 1, 6, height - 2, 4, 4 );

        // Draws slider
        int sliderX = x + 1;
        int sliderY = y + 1 + ( ( pos * height ) / total );
        // Keeps the slider from running past the track's bottom.
        if ( sliderY + sliderHeight > y + height ) {
            sliderY = y + height - sliderHeight;
        }
        graphics.setColor( 0x6A82DB );
        graphics.fillRoundRect( sliderX, sliderY, 6, sliderHeight - 2, 4, 4 );
        graphics.setColor( 0xD0C4FF );
        graphics.fillRoundRect( sliderX + 1, sliderY + 1, 4, sliderHeight - 4, 4, 4 ); 
    }

    private void updateAbout() {
        // Clearing creditsHeight makes the credits remeasure on the next visit, for example after
        // a language change.
        if ( inputHandler.leftSoftPressed() ) {
            creditsHeight = -1;
            setSubState( 0, 0  );
        }  
    }

    private void drawAbout( Graphics graphics ) {
        // Measured once at screen width minus 20. With a 100-pixel title, 320 screen, 16-pixel
        // soft keys and 80-pixel text it starts at 100 + 102 - 40 = 162.
        FontManager.setFont( 2 );
        if ( creditsHeight == -1 ) {
            // The text is centred between the title and the soft keys.
            creditsHeight = font.measureWrapped( getText( 23 ),
                    screenWidth - 20, 0 );
            creditsY = titleImage.getHeight() 
                    + ( ( ( screenHeight - titleImage.getHeight() - softKeyHeight ) >> 1 ) 
                            - ( creditsHeight >> 1 ) );
        }
        drawImageAnchored( graphics, titleImage, 0, 0, 0 );
        font.drawWrappedText( graphics, getText( 23 )
                , centerX, creditsY, 1
                , screenWidth - 20, 0 );
        drawSoftKeys( graphics, getText( 15 ), null );
    }
    private void updateWebLink() {
        // Back returns to the main menu; confirm opens the site and quits.
        if ( inputHandler.leftSoftPressed() ) {
            creditsHeight = -1;
            setSubState( 0 , 0 );
            return;
        } else if ( inputHandler.rightSoftPressed() || inputHandler.firePressed() ) {
            openWebsite();
        }
    }
    private void drawWebLink( Graphics graphics ) {
        String destAddress = "wap.publisher.example"; 
        // The width is measured once; the panel adds 5 pixels each side and is drawn at the
        // screen's vertical centre.
        FontManager.setFont( 2 );
        if ( linkWidth == -1 ) {
            linkWidth = FontManager.measureText( destAddress );
        }
        drawImageAnchored( graphics, titleImage, 0, 0, 0 ); 
        drawRoundedPanel( graphics, 0xD2DCFF , 0x6A82DB
                , centerX - ( linkWidth >> 1 ) - 5
                , centerY
                , linkWidth + 10 
                , FontManager.getHeight() , true );
        font.drawText( graphics, destAddress, centerX, centerY, 1 );
        drawSoftKeys( graphics, getText( 15 ), getText( 20 ) );
    }
    private void updateLanguageChoice() {
        // Confirm applies and saves the language, reloads the title image in it and sets subState
        // to 0 directly, so setSubState frees and loads nothing.
        if ( KeyInput.upPressed() ) {
            menuCursor.moveSelection( 0 );
        } else if ( KeyInput.downPressed() ) {
            menuCursor.moveSelection( 1 );
        } else if ( inputHandler.rightSoftPressed() || inputHandler.firePressed() ) {  
            applyLanguage();
            loadTitleImage();
            menuCursor.setMenu( 1 );
            previousSubState = -1;
            subState = 0;
        }
    }
    private void drawLanguageChoice( Graphics graphics ) {
        drawLanguageMenu( graphics );
        drawSoftKeys( graphics, null, getText( 20 ) );
    }

    private static void buildRecipeTable() {
        // Copies three columns per recipe and adds one band bit from the first value: up to 30
        // gives 0x1000, 31 to 60 gives 0x2000 and above 60 gives 0x4000, so 45 gets 0x2000.
        allRecipes = new int[GameData.stageConfigs.length][3];
        for ( int i = 0; i < allRecipes.length; i++ ) {
            allRecipes[ i ][ 0 ] = GameData.stageConfigs[ i ][ 0 ];
            allRecipes[ i ][ 1 ] = GameData.stageConfigs[ i ][ 1 ];
            allRecipes[ i ][ 2 ] = GameData.stageConfigs[ i ][ 2 ];
            int mask = 0; 
            if ( GameData.stageConfigs[ i ][ 0 ] <= 30 ) {
                mask = 0x1000;
            } else if ( GameData.stageConfigs[ i ][ 0 ] <= 60 ) {
                mask = 0x2000;
            } else if ( GameData.stageConfigs[ i ][ 0 ] > 60 ) {
                mask = 0x4000;
            }
            allRecipes[ i ][ 2 ] |= mask;
        }
    }
    
    private void updateRecipeView() {

        // Runs once per recipe while loading is set: clears the ingredient layout, marks the
        // detail panel dirty and opens the ingredient list.
        if ( loading ) {
            ingredientBounds = null;
            rowHeights = null;
            loading = false;
            layoutDirty = true;
            setViewMode( 0 );
        }
        if ( musicStartPending ) {
            musicStartPending = false;
            // The recipe view plays track 1 where the menus play track 0.
            soundPlayer.play( 1, true );
        }
        switch ( viewMode ) {
            case 0:
                updateIngredientList();
                break;
            case 1:
                updateSteps();
                break;
        }
    }
    
    private void drawRecipeView( Graphics graphics ) {   
        // Nothing is drawn until the update has cleared the loading flag.
        if ( loading ) {
            return;
        }
        graphics.setColor( 0xFFD4AD );
        graphics.fillRect( 0, 0, screenWidth, screenHeight );
       
        // The ingredient list or steps start 5 pixels below the detail panel.
        int y = drawDetailPanel( graphics );
        y += 5;
        switch ( viewMode )
        {
            case 0:
                drawIngredientList( graphics, y );
                break;
            case 1:
                drawSteps( graphics, y ); 
                break;
        }
    }
    
    private void setViewMode( int mode ) {
        // Mode 0 resets the ingredient scroll; mode 1 resets the step scroll and goes back to the
        // first step.
        switch ( mode ) {
            case 0:
                scrollOffset = 0;
                viewMode = 0;
                break;
            case 1:
                viewMode = 1;                       
                ingredientScroll = 0;
                selectedIngredient = 0;
                break;
        }
    }
    
    private void clearRecipeData() {
        // Cleared so the next recipe view rebuilds every layout for its recipe.
        ingredientBounds = null;
        rowHeights = null;
        ingredientPanel = null;
        ingredientContentHeights = null;
    }
    
    private void buildRowHeights( int width, int type ) {

        // Each row is its wrapped height plus 2. minScroll lets the list scroll until its end sits
        // halfway down the box: rows totalling 300 in a 200-high box give -200.
        rowHeights = new int[ recipeInfo.receiptNames.length ];
        FontManager.setFont( type );
        totalRowsHeight = 0;
        for ( int i = 0; i < rowHeights.length; i++ ) {
            rowHeights[ i ] = font.measureWrapped( recipeInfo.receiptNames[ i ], width, 0 ) + 2;
            totalRowsHeight += rowHeights[ i ];
        }
        minScroll = -( totalRowsHeight - ( ( ingredientBounds[ idxHeight ] >> 1 ) ) );
    }
    
    private void updateIngredientList() {

        // Input is ignored until the first draw has built the box.
        if ( ingredientBounds == null ) {
            return;
        }
        // Holding up or down scrolls 5 pixels a frame, only when the rows are taller than the box.
        if( totalRowsHeight > ingredientBounds[ idxHeight ] ){
            if( inputHandler.upHeld() ) {
                scrollOffset += 5;
                if ( scrollOffset > 0 ) {
                    scrollOffset = 0;
                }
            } else if ( inputHandler.downHeld() ) {
                scrollOffset -= 5;
                if ( scrollOffset < minScroll ) {
                    scrollOffset = minScroll;
                }    
            }
        }
        if ( inputHandler.rightSoftPressed() ||  inputHandler.firePressed() ) {
            setViewMode( 1 );
        }
        // Back drops the recipe layout and returns to the menus through a transition.
        if ( inputHandler.leftSoftPressed() ) {  
            clearRecipeData();
            changeState(  4, true );
        } 
    }
    
    private void drawIngredientList( Graphics graphics, int y ) {
        
        // The header line uses font 0's height plus 5; font 1 is left current so the row heights
        // below are measured in it.
        FontManager.setFont( 0 );
        int lineHeight = FontManager.getHeight() + 5;
        FontManager.setFont( 1 );
        
        // Built once per recipe view: the box starts 10 pixels below the header bar and ends 10
        // pixels above the soft keys.
        if ( ingredientBounds == null ) {
            ingredientBounds = new int[ 4 ];
            ingredientBounds[ idxX ] = 10;
            ingredientBounds[ idxY ] = y + lineHeight + 10; 
            ingredientBounds[ idxWidth ] = screenWidth - 20;
            ingredientBounds[ idxHeight ] = screenHeight - ingredientBounds[ idxY ] 
                    - softKeyHeight - 10;
            scrollOffset = 0;
        }
        
        if ( rowHeights == null ) {
            buildRowHeights( ingredientBounds[ idxWidth ] - 20, FontManager.getFont() );
        }
        FontManager.setFont( 0 );
        drawRoundedPanel( graphics, 0xFFFFFF, 0x6A82DB, 
                ingredientBounds[ idxX ], y,
                ingredientBounds[ idxWidth ], lineHeight, false );
        font.drawText( graphics, getText( 45 )
                        ,centerX, y + 2, 1 ); 
        drawRoundedPanel( graphics, 0xFFFFFF , 0xD0C4FF , ingredientBounds[ idxX ], ingredientBounds[ idxY ]
                , ingredientBounds[ idxWidth ], ingredientBounds[ idxHeight ], false );
        // Rows start 10 pixels inside the box, shifted by the scroll offset.
        y = scrollOffset + ingredientBounds[ idxY ] + 10;
        setClipRect( graphics, ingredientBounds[ idxX ] + 2, ingredientBounds[ idxY ] + 4
                        , ingredientBounds[ idxWidth ] - 4, ingredientBounds[ idxHeight  ] - 8 );
        FontManager.setFont( 1 );
        for ( int i = 0; i < recipeInfo.receiptNames.length; i++ ) {
            graphics.setColor( 0xFFFFFF );
            graphics.drawLine( ingredientBounds[ idxX ], y
                    ,ingredientBounds[ idxX ] + ingredientBounds[ idxWidth ], y );
            // Type 0 rows get their own colour; the others alternate two colours by index.
            if( recipeInfo.receiptTypes[ i ] == 0 ) {
                graphics.setColor( 0xFFC1C1 );
            } else if ( i % 2 == 0 ) {
                graphics.setColor( 0xD2DCFF );
            } else {
                graphics.setColor( 0xD0C4FF );
            }
            graphics.fillRect( ingredientBounds[ idxX ], y + 1, ingredientBounds[ idxWidth ], rowHeights[ i ] );
            font.drawWrappedText( graphics, recipeInfo.receiptNames[ i ], ingredientBounds[ idxX ] + 10
                            , y + 1, 0, ingredientBounds[ idxWidth ] - 20, 0 );
            y += rowHeights[ i ]; 
        }
        resetClip( graphics );
        // The scrollbar is drawn only when the rows do not fit.
        if ( totalRowsHeight > ingredientBounds[ idxHeight ] ) {
            drawScrollbar( graphics, ingredientBounds[ idxX ] + ingredientBounds[ idxWidth ], ingredientBounds[idxY]
                            , ingredientBounds[ idxHeight ], abs( scrollOffset )
                            , abs( minScroll ) );
        }
        drawSoftKeys( graphics, getText( 15 ), getText( 46 ) );
    }
    
    private void updateSteps() {

        // Input is ignored until the first steps draw has built the panel.
        if ( ingredientPanel == null ) {
            return;
        }
        if ( inputHandler.leftSoftPressed() ) {
            // Left goes back one step, or back to the ingredient list from the first step; confirm
            // on the last step leaves the recipe.
            if ( selectedIngredient == 0 ) {
                setViewMode( 0 );
            } else {
                selectStep( selectedIngredient - 1 );
            }
        } else if ( inputHandler.rightSoftPressed() ||  inputHandler.firePressed() ) {
            if ( selectedIngredient == ingredientCount - 1 ) {
                clearRecipeData();
                changeState(  4, true );
                return;
            } else {
                selectStep( selectedIngredient + 1 );
            }
        } else {
            int idx;
            // A digit d selects step d - 1; a second digit within 500 ms of the previous one
            // selects its own index plus 10, so 1 then 2 quickly shows step 1 and then the step
            // labelled 12. selectStep ignores indices out of range.
            if  ( ( idx = KeyInput.numberPressed() ) != -1  ) {
                pendingIngredient = idx - 1;
                if ( ( frameTime - lastInputTime ) < 500 ) {
                    selectStep( pendingIngredient + 10 );
                    pendingIngredient = -1;
                } else {
                    selectStep( pendingIngredient );
                }
                lastInputTime = frameTime;
            }
            if ( ( frameTime - lastInputTime ) < 500 ) {
                pendingIngredient = -1;
            }
        } 
        // The step text scrolls 5 pixels a frame only when it is taller than the panel.
        if ( ingredientContentHeights[ selectedIngredient ] > ingredientPanel[ idxHeight ] ) {
            if ( inputHandler.upHeld() ) {
                ingredientScroll += 5;
                if ( ingredientScroll > 0 ) {
                    ingredientScroll = 0;
                }
            } else if ( inputHandler.downHeld() ) {
                ingredientScroll -= 5;
                if ( ingredientScroll < maxScrolls[ selectedIngredient ] ) {
                    ingredientScroll = maxScrolls[ selectedIngredient ];
                } 
            }
        }
    }
    
    private void selectStep( int idx ) {
        // Out-of-range indices leave the step, scroll and image unchanged.
        if ( idx > -1 && idx < ingredientCount ) {
            ingredientScroll = 0;
            selectedIngredient = idx;
            // An id of -1 means the step has no picture. Otherwise the id indexes
            // GameData.tilePaths and replaces the previously loaded step image.
            if ( recipeInfo.receiptIndices[ selectedIngredient ] != -1 ) {
                recipeInfo.stepImage = loadImage(  GameData.tilePaths[ recipeInfo.receiptIndices[ selectedIngredient ] ] );
            } else {
                recipeInfo.stepImage = null;
            }
        }
    }
    
    private void drawSteps( Graphics graphics, int y ) {

        FontManager.setFont( 0 );
        int lineHeight = FontManager.getHeight() + 5;
        // First draw: tabs split the screen width, 240 / 6 giving 40 each; below minColumnWidth
        // they are widened and compactMode makes them overlap.
        if ( ingredientPanel == null ) {
            
            ingredientCount = recipeInfo.receiptTexts.length;
            columnWidth = screenWidth / ingredientCount;
            if ( columnWidth < minColumnWidth ) {
                columnWidth = minColumnWidth;
                compactMode = true;
            } else {
                compactMode = false;
            }

            labelHeight = FontManager.getHeight() + 4;              
            ingredientPanel = new int[ 4 ];
            ingredientPanel[ idxX ] = 10;
            ingredientPanel[ idxY ] = y + lineHeight + 10 + labelHeight + 10;
            ingredientPanel[ idxWidth ] = screenWidth - 20;
            ingredientPanel[ idxHeight ] = screenHeight - ingredientPanel[ idxY ] 
                    - softKeyHeight - 10;
            ingredientContentHeights = new int[ recipeInfo.receiptTexts.length ]; 
            maxScrolls = new int[ recipeInfo.receiptTexts.length ];
            // Selects step 0 so its picture is loaded before the first draw uses it.
            selectStep( 0 );
        }
        
        // A step picture replaces the detail panel, centred in a framed panel of the same size.
        if ( recipeInfo.stepImage != null ) {
            drawRoundedPanel( graphics, 0xFFFFFF , 0xD0C4FF 
                    ,  bodyBounds[ idxX ] , bodyBounds[ idxY ]
                    , bodyBounds[ idxWidth ], bodyBounds[ idxHeight ] , true );
            drawRoundedPanel( graphics, 0xFFFFFF, 0xD2DCFF, bodyBounds[ idxX ] 
                  + ( bodyBounds[ idxWidth ] >> 1 ) - ( recipeInfo.stepImage.getWidth() >> 1 )
                  - 5,  bodyBounds[ idxY ] + ( bodyBounds[ idxHeight ] >> 1 )
                 - ( recipeInfo.stepImage.getHeight() >> 1 ) - 5
                 , recipeInfo.stepImage.getWidth() + 10
                 , recipeInfo.stepImage.getHeight() + 10, false );
            drawImageCentered( graphics, recipeInfo.stepImage
                    , bodyBounds[ idxX ], bodyBounds[ idxY ]
                         , bodyBounds[ idxWidth ], bodyBounds[ idxHeight ] );
                   
        }
        
        drawRoundedPanel( graphics, 0xFFFFFF, 0x6A82DB, ingredientPanel[ idxX ], y,
                                ingredientPanel[ idxWidth ],  lineHeight, false );
                font.drawText( graphics, getText( 46 )
                                , centerX, y + 2, 1 );
        
        // Tabs are placed from right to left. Normally the last is at (count - 1) * width and each
        // step left is one width; compact mode puts the last at the right edge and steps by
        // screenWidth / count. With 240 pixels, 10 steps and width 32: 208, 184 and so on, each 24
        // pixels.
        int oX = 0;
        int eX = 0;
        if (compactMode) {
            oX = columnWidth - ( screenWidth / ingredientCount );
            eX = screenWidth - columnWidth;
        } else {
            oX = 0;
            eX = ( columnWidth * ingredientCount ) - columnWidth;
        } 
         
        int yP = ingredientPanel[ idxY ] - labelHeight - 10;
        int x = eX;
        // Unselected tabs are drawn right to left so each overlaps the one on its right; the
        // selected tab comes after the divider line, 3 pixels taller, so it joins the text panel.
        for( int i = ingredientCount - 1; i>=0; i-- ) {
            if ( i != selectedIngredient ) {
                drawRoundedPanel( graphics, 0xFFFFFF , ( i % 2 > 0 ? 0xD2DCFF : 0xD0C4FF )
                                , x, yP, columnWidth + 4, labelHeight + 5, false );
                font.drawText( graphics,   "" + ( i + 1 )
                                , x + ( columnWidth >> 1 ) + 2, yP + 2, 1 );
            }  
            x-=columnWidth - oX;
        }
        graphics.setColor( 0xFFFFFF );
        graphics.fillRect( 0, ( ingredientPanel[ idxY ] - 10 ) - 2 
                        , screenWidth, 2 );

        x = eX;
        for( int i = ingredientCount - 1; i >= 0; i-- ) {
            if ( i == selectedIngredient ) {
                drawRoundedPanel( graphics, 0xFFFFFF , ( i % 2 > 0 ? 0xD2DCFF : 0xD0C4FF )
                                , x,  ( yP  ) - 2, columnWidth + 4, labelHeight + 8, false );
                font.drawText( graphics, "" + ( i + 1 )
                                  , x + ( columnWidth >> 1 ) + 2, yP + 2, 1 );
            }  
            x -= columnWidth - oX;
        }
 
        // The panel background takes the selected tab's colour and fills to the bottom of the
        // screen.
        graphics.setColor( ( selectedIngredient % 2 > 0 ? 0xD2DCFF : 0xD0C4FF ) );
        graphics.fillRect( 0,  ( ingredientPanel[ idxY ]  ) - 10
                        , screenWidth, screenHeight );
 
        FontManager.setFont( 1 );
        // Each step's text is measured on first display; its lowest scroll lets the end reach half
        // the panel height.
        if ( ingredientContentHeights[ selectedIngredient ] == 0 ) {
             ingredientContentHeights[ selectedIngredient ] = font.measureWrapped( recipeInfo.receiptTexts[ selectedIngredient ] 
                   , ingredientPanel[ idxWidth ], 0 );
          maxScrolls[ selectedIngredient ] = -( ingredientContentHeights[ selectedIngredient ] 
                                               - ( ingredientPanel[ idxHeight ] >> 1 ) );
        }
 
        setClipRect( graphics, ingredientPanel[ idxX ], ingredientPanel[ idxY ]
                                  , ingredientPanel[ idxWidth ], ingredientPanel[ idxHeight ] );
        font.drawWrappedText( graphics, recipeInfo.receiptTexts[ selectedIngredient ] 
                                  , ingredientPanel[ idxX ], ingredientPanel[ idxY ]
                                  + ingredientScroll, 0
                                  , ingredientPanel[ idxWidth ], 0 );
 
        resetClip( graphics );
        if ( ingredientContentHeights[ selectedIngredient ] > ingredientPanel[ idxHeight ] ) { 
            drawScrollbar( graphics, ingredientPanel[ idxX ] + ingredientPanel[ idxWidth ]
                 , ingredientPanel[ idxY ], ingredientPanel[ idxHeight ]
                 , abs( ingredientScroll ), abs( maxScrolls[ selectedIngredient ] ) );
        } 
 
        // Labels change at the ends: the first step offers a way back to the ingredient list and
        // the last step an exit.
        drawSoftKeys( graphics, ( selectedIngredient == 0 ? getText( 45 )
                                                  : getText( 47 ) ), ( selectedIngredient == ingredientCount - 1
                                                  ? getText( 15 ) : getText( 48 ) ) );
    }
    
    /**
     * Checks whether a mask contains a flag.
     * @param flag The mask to check for.
     * @param mask The mask holding the possible flag.
     * @return true if the flag exists, false otherwise.
     */
    private static boolean hasFlag( int flag, int mask ){
        // True when the two values share any bit.
        if( ( flag & mask ) > 0 ){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets a loaded string with text in the current language.
     * @param index The text string index.
     * @return The string that was requested.
     */
    public static String getText( int index ){
        // Returns an empty string while no text bundle is loaded.
        if ( textBundle == null ) {
            return "";
        }
        return textBundle.getString( index );
    }

    /**
     * Draws a whole image with a transform and an anchor.
     * @param graphics The target graphics object.
     * @param source The image to be drawn.
     * @param x left border X coordinate.
     * @param y upper border Y coordinate.
     * @param transform The transform applied to the image.
     * @param anchor The anchor point.
     */
    public static void drawImageSized( Graphics graphics,
            Image source, int x, int y, int transform, int anchor ){

        // Draws the whole image through drawRegion so a transform can be applied, or a placeholder
        // when the image is null.
        if ( source == null ) {
            drawPlaceholder( graphics, x, y );
            return;
        }
        graphics.drawRegion( source, 0, 0, source.getWidth(),
                source.getHeight(), transform, x, y, anchor );
    }

    /**
     * Draws a region of an image.
     * <br><br>Can be used to draw sprites and other sliced images.
     * @param graphics The target graphics object.
     * @param source The image to be drawn.
     * @param sourceX The region's left border in the image.
     * @param sourceY The region's upper border in the image.
     * @param width The region width.
     * @param height The region height.
     * @param destinationX left border X coordinate.
     * @param destinationY upper border Y coordinate.
     * @param type The transform applied to the region.
     * @param anchor The anchor point.
     */
    public static void drawImageRegion( Graphics graphics,
            Image source, int sourceX, int sourceY, int width, int height, int destinationX, int destinationY, int type, int anchor ) {
        // A null image gives a placeholder at the destination, so a missing resource shows as a
        // red square instead of failing the paint.
        if( source == null ){
            drawPlaceholder( graphics, destinationX, destinationY );
            return;
        }

        graphics.drawRegion( source, sourceX
                , sourceY, width
                , height, type, destinationX , destinationY, anchor );

    }

    /**
     * Draws an image at a point using the given anchor.
     *
     * @param graphics The target graphics object.
     * @param source The image to be drawn.
     * @param x left border X coordinate.
     * @param y upper border Y coordinate.
     * @param anchor The anchor point.
     */
    public static void drawImageAnchored( Graphics graphics,
                    Image source, int x, int y, int anchor ) {
        if( source == null ){
            drawPlaceholder( graphics, x, y );
            return;
        }
        drawImageSized( graphics, source, x, y, 0, anchor );
    }

    /**
     * Draws an image at the center of a rectangular area.
     * @param graphics The target graphics object.
     * @param source The image to be drawn.
     * @param x upper-left corner X coordinate.
     * @param y upper-left corner Y coordinate.
     * @param width The rectangle's width.
     * @param height The rectangle's height.
     */
    private static void drawImageCentered( Graphics graphics,
                    Image source, int x, int y, int width, int height ) {
        // Example: a 40-pixel image in a 240-pixel area at x 0 lands at 120 - 20 = 100.
        if( source == null ){
            drawPlaceholder( graphics, x, y );
            return;
        }
        drawImageAnchored(graphics, source,
                ( ( x + ( ( width >> 1 ) ) ) - ( source.getWidth() >> 1 ) )
                , ( y + ( ( height >> 1 ) ) - ( source.getHeight() >> 1 ) ), 0 );
    }
    /**
     * Draws a red rectangle used in case there is no image to draw.
     * @param graphics The target graphics object.
     * @param x left border X coordinate.
     * @param y upper border Y coordinate.
     */
    private static void drawPlaceholder( Graphics graphics, int x, int y ){
        // 20x20 red square marking where a missing image would go.
        graphics.setColor( 0xFF0000 );
        graphics.fillRect( x, y, 20, 20 );
    }

    /**
     * Draws a rounded filled rectangle with an outline.
     * @param graphics The target graphics object.
     * @param color1 The outer color
     * @param color2 The inner color.
     * @param x upper-left corner X coordinate.
     * @param y upper-left corner Y coordinate.
     * @param width The rectangle width.
     * @param height The rectangle height.
     * @param withShadow True if a shadow should be drawn.
     */
    private static void drawRoundedPanel( Graphics graphics, int color1,
            int color2, int x, int y, int width, int height, boolean withShadow ){
        // Optional dark shadow 3 pixels down-right, then an outer rectangle 1 pixel larger and an
        // inner one 1 pixel smaller, leaving a 2-pixel border in color1.
        if ( withShadow ) {
            graphics.setColor( 0x383838 );
            graphics.fillRoundRect( x + 3, y + 3, width , height , 15, 15 );
        }
        graphics.setColor( color1 );
        graphics.fillRoundRect( x - 1, y - 1, width + 2, height + 2 , 15, 15 );
        graphics.setColor( color2 );
        graphics.fillRoundRect( x + 1, y + 1, width - 2, height - 2 , 15, 15 );
    }

    /**
     * Creates a wobble effect with the currently selected item.
     */
    public static void updateWobble() {

        // One step every 100 ms. At each limit one step only flips the direction, so with
        // maxWobble 2 the values run 1, 2, 2, 1, 0, -1, -2, -2, -1 and so on, an 800 ms cycle.
        if ( ( frameTime - lastWobbleTime ) > 100 ) {
            lastWobbleTime = frameTime;
            if ( wobbleGrowing ) {
                if ( wobbleAmount < maxWobble ) {
                    wobbleAmount++;
                } else {
                    wobbleGrowing = false;
                }
            } else {
                if ( wobbleAmount > -maxWobble ) {
                    wobbleAmount--;
                } else {
                    wobbleGrowing = true;
                }
            }
        }
    }
   /**
    * Loads an image or prints an error when the resource can't be accessed.
    * @param filename The image path inside the JAR.
    * @return The image object.
    */
    public static Image loadImage( String filename )  {
                // Returns null when the resource cannot be read; every draw helper turns null into
                // a placeholder.
                try{
                        return Image.createImage( filename );
                } catch ( IOException e ) {
                        e.printStackTrace();
                        return null;
                }

    }

    /**
     * Fills the full screen with horizontal gradient bands.
     * @param graphics The target graphics object.
     * @param color1 The gradient's start color.
     * @param color2 The gradient's end color.
     * @param xStep The blend percentage added per band.
     * @param yStep The height of each band.
     * @return The last color used.
     */
    private static int fillGradient( Graphics graphics, int color1, int color2, int xStep, int yStep ) {

        // The weight starts at xStep and grows by xStep before each band, so the first band
        // already uses 2 * xStep. Bands run one past the screen height: 5-pixel bands on 320
        // pixels give 65 bands with a last weight of 132, and blendColor clamps channels past the
        // second colour.
        int fading = xStep;
        int startColor = color1;
        int endColor = color2;
        int color = 0;
        int startLine = 0;
        for ( startLine = 0; ( startLine * yStep ) < screenHeight + yStep ; startLine++  ) {
            fading += xStep;
            color = blendColor( startColor, endColor, fading );
            graphics.setColor( color );
            graphics.fillRect( 0, ( startLine * yStep ), screenWidth , yStep );
        }
        // Leaves the colour black for the next drawing call.
        graphics.setColor( 0 );
        return color;
    }

    /**
     * Fills a rectangle with horizontal gradient bands.
     * @param graphics The target graphics object.
     * @param color1 The gradient's start color.
     * @param color2 The gradient's end color.
     * @param xStep The blend percentage added per band.
     * @param yStep The number of bands.
     * @return The last color used.
     */
    private static int fillGradientClip( Graphics graphics, int color1, int color2,
                    int xStep, int yStep, int x, int y, int width, int height )
    {
        // The band count becomes a band height: 100 pixels in 20 bands gives 5-pixel bands; the
        // last band is clipped to the rectangle.
        graphics.setClip( x, y, width, height );
        int fading = xStep;
        int startColor = color1;
        int endColor = color2;
        int color = 0;
        int startY = y;
        yStep = height / yStep;
        for ( startY = y; startY  < y + height ; startY += yStep  ) {
            fading += xStep;
            color = blendColor( startColor, endColor, fading ); 
            graphics.setColor( color );
            graphics.fillRect( x, startY, width , yStep );
        }
        // The clip is reset to the full screen afterwards.
        resetClip( graphics );
        graphics.setColor( 0 );
        return color;
    }

    /**
     * Blends two RGB colors using an interpolation weight.
     * @param color1 The first color
     * @param color2 The second color.
     * @param fading The interpolation value between 0% and 100%.
     * @return The blended color.
     */
    private static int blendColor( int color1,  int color2, int fading ) {
        // Each channel is interpolated in percent: 0xFF0000 to 0x0000FF at 25 gives red 191 and
        // blue 63, so 0xBF003F. A negative channel becomes 0xFF and one above 0xFF is capped.
        int j = fading;

        int red1 = ( color1 & 0xFF0000 ) >> 16;
        int green1 = ( color1 & 0xFF00 ) >> 8;
        int blue1 = color1 & 0xFF;

        int red2 = ( color2 & 0xFF0000 ) >> 16;
        int green2 = ( color2 & 0xFF00 ) >> 8;        
        int blue2 = color2 & 0xFF;

        int red = ( ( ( ( red1 ) * ( 100 - j ) ) + ( red2 * j) ) / 100 );
        int green = ( ( ( ( green1 ) * ( 100 - j ) ) + ( green2 * j ) ) / 100 );
        int blue = ( ( ( ( blue1 ) * ( 100 - j ) ) + ( blue2 * j ) ) / 100 );

        red = red < 0 ? 0xFF : red;
        green = green < 0 ? 0xFF : green;
        blue = blue < 0 ? 0xFF : blue;

        red = red > 0xFF ? 0xFF : red;
        green = green > 0xFF ? 0xFF : green;
        blue = blue > 0xFF ? 0xFF : blue;

        return ( red << 16 ) | ( green << 8 ) | blue;
    }
    
    /**
     * Prepares a message for the message bar using the current font.
     * 
     * @param messageId The text index of the message.
     */
    private static void setMessage( int messageId ) { 
        // Keeps the font already chosen for the message bar.
        prepareMessage( messageId, messageFont );  
    }
    
    /**
     * Prepares a message for the message bar and measures it.
     * 
     * @param messageId The text index of the message.
     * @param fontNumber The font to be used in the message.
     */
    private static void prepareMessage( int messageId, int fontNumber  ) {
        // Bar height is the font height plus 6 (14 gives 20); the text starts at the screen centre
        // and its width decides when the marquee wraps.
        labelText = getText( messageId );
        messageFont = fontNumber;
        FontManager.setFont( messageFont );
        barHeight =  FontManager.getHeight() +  6;
        textBaselineY = ( barHeight >> 1 ) - FontManager.getBaseline();   
        marqueeX = centerX;
        marqueeWidth = FontManager.measureText( labelText );   
    }

    /**
     * Draws a scrolling message bar.
     * 
     * @param graphics The target graphics object.
     * @param y Defines the vertical offset where the message bar should be drawn.
     */
    private static void drawMessageBar( Graphics graphics, int y ) {
        // 2-pixel dark strips frame a lighter bar; the text moves 3 pixels left per paint and
        // restarts at the right edge once fully off the left.
        graphics.setColor( 0x5B3FB6 );
        graphics.fillRect( 0, y, screenWidth, barHeight );
        graphics.setColor( 0xA995D8 );
        graphics.fillRect( 0, y + 2, screenWidth, barHeight - 4 );
        FontManager.setFont( messageFont );
        font.drawText( graphics, labelText, marqueeX
                , y + textBaselineY, 0 );
        marqueeX -= 3;
        if ( marqueeX + marqueeWidth < 0 ) {
            marqueeX = screenWidth;
        }
    }
    
    private static boolean persistSettings( boolean save ) {
        // One three-byte record holds the settings. Saving overwrites the first record or adds
        // one; loading reads the first record, and any failure writes the current values as
        // defaults. A languageIndex of -1 is stored as a byte and reads back as -1.
        RecordStore configStore = null;
        RecordEnumeration iterator = null;
        try{
            String rms_config = "sabores_config";
            byte[] configData = new byte[ 3 ];
            // The store is created if it does not exist yet.
            configStore = RecordStore.openRecordStore( rms_config, true );
            iterator = configStore.enumerateRecords( null, null, false );
            if ( save ) {
                // Record layout: byte 0 is languageIndex, byte 1 is hintsOn and byte 2 is musicOn,
                // each flag stored as 0 or 1.
                configData[ 0 ] = ( byte ) languageIndex;
                configData[ 1 ] = ( byte ) ( hintsOn ? 1 : 0 );
                configData[ 2 ] = ( byte ) ( musicOn ? 1 : 0 );
                if ( iterator.hasNextElement() ) {
                    configStore.setRecord( iterator.nextRecordId(), configData, 0, configData.length );
                } else {
                    configStore.addRecord( configData, 0, configData.length );
                }
            } else {
                try {
                    // On an empty store nextRecordId throws, which sends control to the
                    // default-saving branch.
                    configData = configStore.getRecord( iterator.nextRecordId() );
                    languageIndex = configData[ 0 ];
                    hintsOn = configData[ 1 ] == 0 ? false : true;
                    musicOn = configData[ 2 ] == 0 ? false : true;
                    return true;
                } catch (Exception e) {
                    iterator.reset();
                    if ( iterator != null ) {
                        iterator.destroy();
                        iterator = null;
                    }
                    // The store is closed and both references cleared before the recursive save
                    // opens it again, so the finally block does not close them a second time.
                    if( configStore != null ) {
                        try {
                            configStore.closeRecordStore();  
                        } catch ( RecordStoreException e1 ) {}
                        configStore = null; 
                    }
                    // No valid settings yet, store the defaults
                    persistSettings( true );
                    return false;  
                }   
            }
            return true;
        }catch(RecordStoreException e){
            return false;
        } finally {
            // Runs on every path: the enumeration is destroyed and the store closed, so each call
            // leaves nothing open.
            if ( iterator != null ) {
                iterator.destroy();
            }
            if ( configStore != null ) {
                try {
                    configStore.closeRecordStore();  
                } catch ( RecordStoreException e ) {
                    
                }
            }
            
             
            System.gc();
        }
    }
     
    
}

/*
 * Loads the resources for one screen state a step at a time and shows progress while doing so.
 * Each runStep call picks its work from the shared step counter, passes the state number to the
 * chosen loader, and then advances the counter. Callers call reset first, then call runStep until
 * isFinished holds, and may draw progress with drawProgress between calls. Every loaded object is
 * stored in static SaboresCanvas fields. unloadCurrent later clears the fields that belong to
 * previousState.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import Main.GameData;
import Main.RecipeView;

/**
 * Step-wise resource loader for a state.
 * Each call to runStep performs one loading step.
 */
public final class StartupLoader {

    /**
     * Shared by runStep, isFinished and drawProgress. Steps 0 to 4 do work, step 5 does nothing,
     * and reaching 6 marks the sequence finished.
     */
    public static int step;

    /**
     * If reset is skipped, a previous run leaves step at 6 or more, so isFinished reports done at
     * once and every runStep hits the default case.
     */
    public static void reset() {
        step = 0;
    }

    public static void runStep(int state) {
        // Any pending currentResource is freed before each step runs, whatever that step is.
        if (SaboresCanvas.currentResource != null) {
            SaboresCanvas.freeResource();
        }

        // The steps run in this order: recipe, images, chef sprite, fonts and texts, music. Step 5
        // and any later value fall to default, so the sixth call only advances the counter that
        // isFinished needs.
        switch (step) {
            case 0: loadRecipe(state);        break;
            case 1: loadImages(state);        break;
            case 2: loadChefSprite(state);    break;
            case 3: loadFontsAndTexts(state); break;
            case 4: loadMusic(state);         break;
            default:                          break;
        }
        // The counter advances even when a step did nothing or a loader swallowed an exception, so
        // a failing step never stalls the sequence.
        step++;
    }

    public static boolean isFinished() {
        // Starting from reset, this becomes true after exactly six runStep calls, covering steps 0
        // through 5.
        return step >= 6;
    }

    // ===================================================================
    // Images
    // ===================================================================

    private static void loadImages(int state) {
        // Exceptions are swallowed, so a failed image load leaves the earlier field values in
        // place and skips the gc call.
        try {
            switch (state) {
                case 1:
                    SaboresCanvas.backgroundImage = Image.createImage("/kitmaker.png");
                    break;

                case 2:
                    SaboresCanvas.selectorOn  = SaboresCanvas.loadImage("/selector_on.png");
                    SaboresCanvas.selectorOff = SaboresCanvas.loadImage("/selector_off.png");
                    SaboresCanvas.softKeyBar  = SaboresCanvas.loadImage("/softKeyBar.png");
                    break;

                case 3:
                    SaboresCanvas.subtitleImage = SaboresCanvas.loadImage("/splash.png");
                    SaboresCanvas.loadTitleImage();
                    break;

                case 4:
                    SaboresCanvas.selectorOn  = SaboresCanvas.loadImage("/selector_on.png");
                    SaboresCanvas.selectorOff = SaboresCanvas.loadImage("/selector_off.png");
                    SaboresCanvas.loadTitleImage();
                    SaboresCanvas.softKeyBar  = SaboresCanvas.loadImage("/softKeyBar.png");
                    break;
            }

            System.gc();
        } catch (Exception e) {
        }
    }

    // ===================================================================
    // Data setup
    // ===================================================================

    private static void loadRecipe(int state) {
        // Only state 5 builds a RecipeView, from column 3 of the selected visible recipe, so
        // selectedIndex must be a valid row.
        switch (state) {
            case 5:
                SaboresCanvas.recipeInfo = new RecipeView(
                        SaboresCanvas.visibleRecipes[SaboresCanvas.selectedIndex][3]);
                break;
        }
    }

    private static void loadChefSprite(int state) {
        try {
            switch (state) {
                case 4:
                    SaboresCanvas.chefSprite = new Sprite(0,
                            GameData.menuSpritePaths[0],
                            GameData.spriteDataPaths[0], 170, 180,
                            GameData.menuSpriteCount);
                    SaboresCanvas.chefSprite.setAnimation(SaboresCanvas.modeIdle);
                    SaboresCanvas.chefSprite.load();
                    break;
            }

            System.gc();
        } catch (Exception e) {
        }
    }

    private static void loadMusic(int state) {
        try {
            // States 1 to 4 acquire player 0, state 5 acquires player 1, and any other state
            // acquires none.
            switch (state) {
                case 1:
                case 2:
                case 3:
                    SaboresCanvas.soundPlayer.acquirePlayer(0);
                    break;

                // Cases 4 and 5 set musicStartPending before starting playback.
                case 4:
                    SaboresCanvas.musicStartPending = true;
                    SaboresCanvas.soundPlayer.acquirePlayer(0);
                    break;

                case 5:
                    SaboresCanvas.musicStartPending = true;
                    SaboresCanvas.soundPlayer.acquirePlayer(1);
                    break;
            }

            System.gc();
        } catch (Exception e) {
        }
    }

    // ===================================================================
    // Fonts, text & timers (per-state)
    // ===================================================================

    private static void loadFontsAndTexts(int state) {
        switch (state) {
            case 1:
                // State 1 records the current frameTime as its start time when this fourth step
                // runs.
                SaboresCanvas.stateStartTime = SaboresCanvas.frameTime;
                break;

            case 2:
                FontManager.setFont(2);
                break;

            case 3:
                FontManager.setFont(0);
                break;

            case 4:
                FontManager.setFont(2);
                SaboresCanvas.setSubState(0, 0);
                // The language code is placed into the path, so a code of xx gives
                // "/xx_index.txt".
                SaboresCanvas.textBundle.load("/" + SaboresCanvas.languageCode()
                        + "_index.txt", false);
                break;

            case 5:
                FontManager.setFont(0);
                FontManager.load(1);
                SaboresCanvas.loading = true;
                break;
        }

        // This loader has no try block, unlike the others, so an exception from FontManager or
        // textBundle reaches the caller of runStep before step is incremented.
        System.gc();
    }

    // ===================================================================
    // Validation
    // ===================================================================

    public static boolean isValidStep(int state) {
        // Accepts exactly the states 1 to 5 that the loading steps handle.
        switch (state) {
            case 1:
            case 2:
            case 3:
                return true;

            case 4:
            case 5:
                return true;

            default:
                return false;
        }
    }

    // ===================================================================
    // Progress bar
    // ===================================================================

    public static void drawProgress(Graphics g) {
        // For a screen 240 wide with centerX 120, halfWidth is 120 and barX is 60, so the bar
        // spans 60 to 180. The bar sits 20 pixels above the bottom edge.
        int halfWidth = SaboresCanvas.screenWidth >> 1;
        int barX = SaboresCanvas.centerX >> 1;
        int barY = SaboresCanvas.screenHeight - 20;

        // The white 8-pixel rectangle forms a 1-pixel border around the blue 6-pixel interior.
        g.setColor(0xFFFFFF);
        g.fillRect(barX, barY, halfWidth, 8);
        g.setColor(0x6A82DB);
        g.fillRect(barX + 1, barY + 1, halfWidth - 2, 6);

        // The percentage is computed first with integer division. At step 3, 300 / 6 gives 50, and
        // 120 * 50 / 100 gives a filled width of 60. At step 6 it gives 120, so the fill is 116
        // pixels wide.
        int filled = (halfWidth * ((step * 100) / 6)) / 100;
        g.setColor(0xD2DCFF);
        g.fillRect(barX + 2, barY + 2, filled - 4, 4);
    }

    // ===================================================================
    // Unloading (per-state)
    // ===================================================================

    public static void unloadCurrent() {
        // Unloads by previousState: the state being left frees what was loaded for it.
        unloadStage(SaboresCanvas.previousState);
    }

    private static void unloadStage(int state) {
        // Fonts are released for every state, including states that match no case below.
        FontManager.release();

        switch (state) {
            case 1:
                SaboresCanvas.backgroundImage = null;
                break;

            case 2:
                SaboresCanvas.selectorOff = null;
                SaboresCanvas.selectorOn  = null;
                break;

            case 3:
                SaboresCanvas.subtitleImage = null;
                SaboresCanvas.titleImage    = null;
                break;

            // Leaving state 4 also resets the menu cursor and stops the sound, along with clearing
            // its images.
            case 4:
                SaboresCanvas.selectorOff  = null;
                SaboresCanvas.selectorOn   = null;
                SaboresCanvas.scrollDishes = null;
                SaboresCanvas.titleImage   = null;
                SaboresCanvas.menuCursor.reset();
                SaboresCanvas.soundPlayer.stop();
                break;

            case 5:
                // Sound is stopped before the recipe view is cleared and dropped.
                SaboresCanvas.soundPlayer.stop();
                // Assumes recipeInfo was created by loadRecipe for state 5; it is cleared before
                // the reference is dropped.
                SaboresCanvas.recipeInfo.clear();
                SaboresCanvas.recipeInfo = null;
                break;
        }

        // Collection is requested after the references are nulled, so the released images and
        // views can be reclaimed.
        System.gc();
    }
}

/*
 * Checks the recipe browsing screens reached from the main menu by pressing keys and reading the
 * canvas's fields through Phone. These are the All recipes grid under sub state 3, the categories
 * grid under sub state 1, and a category's item list under sub state 2. The last test skips the
 * keys and calls the canvas's filter methods directly for every list item. It compares the grid
 * with a filter it computes itself from the catalog's stage configs.
 */
package sabores;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** All recipes, the categories, a category's list and the grid it filters. */
public class BrowseTest {
    /** The catalog positions of the recipes the grid holds now. */
    private static List<Integer> gridRecipes(Phone phone) {
        // Element 3 of each visibleRecipes row is taken as the recipe's catalog position, so the
        // lists compared below hold catalog indices, not grid cells.
        List<Integer> recipes = new ArrayList<>();
        for (int[] recipe : (int[][]) phone.canvas("visibleRecipes")) {
            recipes.add(recipe[3]);
        }
        return recipes;
    }

    @Test
    public void allRecipesGridMovesThePanelAndGoesBack() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.openMenuItem(10);
        phone.waitForScreen(4, 3);
        assertEquals("All recipes", phone.canvasObject("titleText"));
        assertEquals(27, gridRecipes(phone).size());
        // 27 recipes in 7 rows means 4 columns, and the moves below bear this out: right from 0
        // gives 1, and each down adds 4.
        assertEquals(7, phone.canvasObject("rowCount"));

        // The first recipe's index text is taller than its box, so it bounces up and back down.
        int[] box = (int[]) phone.canvasObject("listBounds");
        assertTrue((Integer) phone.canvasObject("nameHeight") > box[3]);
        // Samples the offset 40 times, 100 ms apart. A rise counts as coming back only when an
        // earlier sample was lower than the one just before it.
        int lowest = 0, last = (Integer) phone.canvasObject("nameOffset");
        boolean cameBack = false;
        for (int i = 0; i < 40; i++) {
            Thread.sleep(100);
            int offset = (Integer) phone.canvasObject("nameOffset");
            lowest = Math.min(lowest, offset);
            cameBack |= offset > last && lowest < last;
            last = offset;
        }
        // The lowest offset must lift the text's bottom to the box's bottom or above, that is
        // lowest + height <= box height. So a text 50 high in a box 40 high needs an offset of -10
        // or less.
        assertTrue(lowest + (Integer) phone.canvasObject("nameHeight") < box[3] + 1);
        assertTrue(cameBack);

        phone.press(Phone.RIGHT);
        assertEquals(1, phone.canvas("selectedIndex"));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        assertEquals(9, phone.canvas("selectedIndex"));
        // Past the third row the rows page by one.
        phone.press(Phone.DOWN);
        assertEquals(1, phone.canvasObject("listOffset"));
        assertEquals(13, phone.canvas("selectedIndex"));
        // Recipe 13 is easy (0x20) and takes 15 minutes: the easy pair, and one clock step.
        assertEquals(0, (Integer) Phone.call(phone.canvas("leftPlate"), "getFrameIndex") / 2);
        assertEquals(1, phone.canvasObject("fillLevel"));
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        // Left from the first column wraps to the last.
        assertEquals(15, phone.canvas("selectedIndex"));
        // Down from recipe 23 lands on an empty cell, and the cursor steps left to recipe 26,
        // an easy one of 10 minutes: the panel follows it.
        phone.press(Phone.DOWN);
        // From 15 each down adds 4, giving 19 and then 23. The next one, 27, is past the last
        // recipe, 26.
        phone.press(Phone.DOWN);
        assertEquals(23, phone.canvas("selectedIndex"));
        phone.press(Phone.DOWN);
        assertEquals(26, phone.canvas("selectedIndex"));
        assertEquals(0, (Integer) Phone.call(phone.canvas("leftPlate"), "getFrameIndex") / 2);
        assertEquals(1, phone.canvasObject("fillLevel"));

        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(4, 0);
    }

    @Test
    public void categoriesListAndFilteredGrid() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.openMenuItem(11);
        phone.waitForScreen(4, 1);
        assertEquals(phone.text(24), phone.canvas("labelText"));
        phone.press(Phone.RIGHT);
        // Here right adds 1 and down adds 2, so the categories grid has two columns: down from
        // cell 1 is cell 3, then left gives 2 and up gives 0.
        assertEquals(1, phone.canvasObject("selectedCell"));
        assertEquals(phone.text(25), phone.canvas("labelText"));
        phone.press(Phone.DOWN);
        assertEquals(3, phone.canvasObject("selectedCell"));
        phone.press(Phone.LEFT);
        phone.press(Phone.UP);
        assertEquals(0, phone.canvasObject("selectedCell"));
        int x = (Integer) phone.canvas("marqueeX");
        Thread.sleep(300);
        assertTrue("the message bar scrolls", (Integer) phone.canvas("marqueeX") != x);
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(4, 0);

        // The difficulty group's list, with its header font and the chef showing the item.
        phone.openMenuItem(11);
        phone.waitForScreen(4, 1);
        // Fire on cell 0 opens the difficulty group's list.
        phone.press(Phone.FIRE);
        phone.waitForScreen(4, 2);
        assertArrayEquals(new String[] { "Easy", "Medium", "Hard" }, phone.labels());
        assertNotNull(((Object[]) phone.get("unnamed.FontManager", "fonts"))[3]);
        phone.press(Phone.DOWN);
        Object chef = phone.canvas("chefSprite");
        assertEquals(4, Phone.call(chef, "getFrameIndex"));
        assertEquals(1, Phone.call(chef, "getOffset"));
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(4, 1);
        phone.press(Phone.FIRE);
        phone.waitForScreen(4, 2);
        phone.press(Phone.DOWN);

        // Medium recipes only, titled by the item; back returns to the list.
        phone.press(Phone.FIRE);
        phone.waitForScreen(4, 3);
        assertEquals("Medium", phone.canvasObject("titleText"));
        int[][] configs = (int[][]) phone.get("Main.GameData", "stageConfigs");
        for (int recipe : gridRecipes(phone)) {
            assertTrue((configs[recipe][2] & 0x40) != 0);
        }
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(4, 2);
        // Back keeps the list's menu type, so fire reopens the same Medium grid, and fire on a
        // grid cell then opens the recipe view, state 5.
        assertEquals(2, Phone.field(phone.canvas("menuCursor"), "menuType"));
        phone.press(Phone.FIRE);
        phone.waitForScreen(4, 3);
        phone.press(Phone.FIRE);
        phone.waitForScreen(5, 0);
    }

    @Test
    public void eachListItemFiltersTheRecipesCarryingItsBit() throws Exception {
        Phone phone = Phone.toMainMenu();
        int[][] configs = (int[][]) phone.get("Main.GameData", "stageConfigs");
        Object canvas = phone.get("Main.SaboresMidlet", "game_Canvas");
        // Items 19 to 30 take these bits in order, so item 19 is 0x20 (Easy) and item 20 is 0x40
        // (Medium). Items 31 to 33 filter by minutes instead.
        int[] flagBits = { 0x20, 0x40, 0x80, 0x100, 0x200, 0x400, 0x800, 0x1, 0x2, 0x4, 0x8, 0x10 };
        for (int item = 19; item <= 33; item++) {
            List<Integer> expected = new ArrayList<>();
            for (int i = 0; i < configs.length; i++) {
                int minutes = configs[i][0];
                boolean carries = item < 31 ? (configs[i][2] & flagBits[item - 19]) != 0
                        : item == 31 ? minutes <= 30 : item == 32 ? minutes > 30 && minutes <= 60 : minutes > 60;
                if (carries) {
                    expected.add(i);
                }
            }
            // toFilterMask is called on the canvas instance, and buildVisibleRecipes statically;
            // the latter fills the visibleRecipes field that gridRecipes reads.
            int mask = (Integer) phone.invoke("unnamed.SaboresCanvas", canvas, "toFilterMask", new Class<?>[] { int.class }, item);
            phone.invoke("unnamed.SaboresCanvas", null, "buildVisibleRecipes", new Class<?>[] { int.class }, mask);
            assertEquals("item " + item, expected, gridRecipes(phone));
        }
    }
}

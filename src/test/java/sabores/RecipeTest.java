/*
 * Opens the first recipe through Phone and walks its ingredient list and numbered steps with held,
 * pressed and tapped keys. It then checks that RecipeView builds its four arrays from each English
 * recipe file the same way as a reference parse, written in the test, of that file.
 */
package sabores;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The recipe view, and how RecipeView reads a recipe file. */
public class RecipeTest {
    /**
     * Key codes 49 and 51 are the characters 1 and 3, which KeyInput maps to digit bits 0 and 2.
     */
    private static final int KEY_1 = 49, KEY_3 = 51;

    private static int viewMode(Phone phone) {
        return (Integer) phone.canvas("viewMode");
    }

    private static int step(Phone phone) {
        return (Integer) phone.canvasObject("selectedIngredient");
    }

    @Test
    public void ingredientsThenNumberedSteps() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.openFirstRecipe();
        Object recipe = phone.canvas("recipeInfo");
        assertEquals(13, ((String[]) Phone.field(recipe, "receiptNames")).length);
        assertEquals(0, viewMode(phone));

        // The list is taller than its box: held keys scroll it, no further than its ends.
        phone.hold(Phone.DOWN, 600);
        assertTrue((Integer) phone.canvasObject("scrollOffset") < 0);
        phone.hold(Phone.UP, 1500);
        assertEquals(0, phone.canvasObject("scrollOffset"));

        phone.press(Phone.FIRE);
        assertEquals(1, viewMode(phone));
        assertEquals(0, step(phone));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, step(phone));
        // Two digits within half a second pick tab 11, the last; a digit alone picks its tab.
        phone.tap(KEY_1);
        phone.tap(KEY_1);
        assertEquals(10, step(phone));
        // Waiting past the half second keeps the next digit from joining the last two.
        Thread.sleep(600);
        phone.tap(KEY_3);
        assertEquals(2, step(phone));
        int[] pictures = (int[]) Phone.field(recipe, "receiptIndices");
        // Steps back from tab 3 to tab 1, checking at each one that a picture is loaded just when
        // its index is not -1. The third soft left leaves step 0 for the ingredients view.
        for (int i = 2; i >= 0; i--) {
            assertEquals(pictures[i] != -1, Phone.field(recipe, "stepImage") != null);
            phone.press(Phone.SOFT_LEFT);
        }
        assertEquals(0, viewMode(phone));
        phone.press(Phone.SOFT_RIGHT);
        phone.tap(KEY_1);
        phone.tap(KEY_1);
        // Fire on the last tab leaves the recipe, cleared, for the main menu.
        phone.press(Phone.FIRE);
        phone.waitForScreen(4, 0);
        assertNull(phone.canvas("recipeInfo"));
        // The view object kept from before has had its arrays dropped as well.
        assertNull(Phone.field(recipe, "receiptNames"));

        // Soft left from the ingredients view also goes straight back to the main menu.
        phone.openFirstRecipe();
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(4, 0);
    }

    @Test
    public void recipeViewReadsRowsTypesAndPictures() throws Exception {
        Phone phone = Phone.toMainMenu();
        Class<?> view = phone.midlet.getClass().getClassLoader().loadClass("Main.RecipeView");
        for (int n = 0; n < 27; n++) {
            List<String> names = new ArrayList<>(), steps = new ArrayList<>();
            List<Integer> types = new ArrayList<>(), pictures = new ArrayList<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    RecipeTest.class.getResourceAsStream("/EN_" + n + "_receip.txt"), "UTF-8"))) {
                // The first line is skipped. A row such as "*b Stir" is step text "Stir" with
                // picture 1, and a letter outside a to z gives -1. Other rows are names, type 0
                // after '+' and 1 otherwise.
                in.readLine();
                for (String row; (row = in.readLine()) != null;) {
                    char tag = row.charAt(0);
                    if (tag == '*') {
                        char letter = row.charAt(1);
                        pictures.add(letter >= 'a' && letter <= 'z' ? letter - 'a' : -1);
                        steps.add(row.substring(3));
                    } else {
                        types.add(tag == '+' ? 0 : 1);
                        names.add(row.substring(1));
                    }
                }
            }
            Object read = view.getConstructor(int.class).newInstance(n);
            assertArrayEquals(names.toArray(), (String[]) Phone.field(read, "receiptNames"));
            assertArrayEquals(types.stream().mapToInt(i -> i).toArray(), (int[]) Phone.field(read, "receiptTypes"));
            assertArrayEquals(steps.toArray(), (String[]) Phone.field(read, "receiptTexts"));
            assertArrayEquals(pictures.stream().mapToInt(i -> i).toArray(), (int[]) Phone.field(read, "receiptIndices"));
        }
        // With no file for the index, the list is empty.
        assertEquals(0, ((String[]) Phone.field(view.getConstructor(int.class).newInstance(27), "receiptNames")).length);
    }
}

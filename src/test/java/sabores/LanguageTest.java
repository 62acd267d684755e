package sabores;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Choosing the language, on the first start and from the main menu, and the saved settings. */
public class LanguageTest {
    private static final int EN_TITLE = 0x7040B0, ES_TITLE = 0xC04848;

    /** The colour of the title image the canvas holds now. */
    private static int titleColour(Phone phone) {
        int[] pixel = new int[1];
        ((Image) phone.canvas("titleImage")).getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    @Test
    public void firstStartPicksSpanishAndSavesIt() throws Exception {
        Phone.wipeRecordStores();
        Phone phone = Phone.start();
        phone.waitForScreen(2, 0);
        // An empty store gets the defaults: no language yet, no hints, no music.
        assertArrayEquals(new byte[] { -1, 0, 0 }, Phone.savedSettings());
        phone.press(Phone.DOWN);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(3, 0);
        assertEquals("Pulsa una tecla", phone.text(10));
        assertEquals(ES_TITLE, titleColour(phone));
        assertArrayEquals(new byte[] { 1, 0, 0 }, Phone.savedSettings());
        // The index texts of the language are loaded too.
        Object texts = phone.canvas("textBundle");
        assertTrue(((String) phone.invoke("unnamed.ResourceLines", texts, "getIndexEntry", new Class<?>[] { int.class }, 0)).startsWith("Musaca"));
    }

    @Test
    public void languageItemOfTheMainMenuSwitchesTheTexts() throws Exception {
        Phone phone = Phone.toMainMenu();
        assertEquals(EN_TITLE, titleColour(phone));
        // Up from the first item wraps to the last one, Language.
        phone.press(Phone.UP);
        assertEquals(15, phone.selectedItem());
        phone.press(Phone.FIRE);
        phone.waitForScreen(4, 6);
        assertArrayEquals(new String[] { "English", "Español" }, phone.labels());
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForScreen(4, 0);
        assertArrayEquals(new String[] { "Recetario", "Categorías", "Música: No", "Acerca de", "Más recetas", "Idioma" }, phone.labels());
        assertEquals(ES_TITLE, titleColour(phone));
        assertEquals(1, Phone.savedSettings()[0]);
    }

    @Test
    public void aSecondStartGoesStraightToTheTitleWithTheSavedSettings() throws Exception {
        Phone.wipeRecordStores();
        Phone first = Phone.start();
        first.waitForScreen(2, 0);
        first.press(Phone.DOWN);
        first.press(Phone.FIRE);
        first.waitForScreen(3, 0);
        first.press(Phone.FIRE);
        first.waitForScreen(4, 0);
        // Music on, then the left soft key leaves, saving the settings.
        first.openMenuItem(12);
        first.press(Phone.SOFT_LEFT);
        first.waitFor("the MIDlet to end", first::ended);
        assertArrayEquals(new byte[] { 1, 0, 1 }, Phone.savedSettings());

        Phone second = Phone.start();
        Set<Integer> states = new HashSet<>();
        second.waitFor("the title", () -> {
            states.add(second.state());
            return second.state() == 3;
        });
        assertFalse("the language menu showed again", states.contains(2));
        assertEquals(1, second.canvas("languageIndex"));
        assertEquals(Boolean.TRUE, second.canvas("musicOn"));
        assertEquals("Pulsa una tecla", second.text(10));
        assertEquals(ES_TITLE, titleColour(second));
    }
}

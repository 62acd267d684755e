package sabores;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The start job: splash, language menu, title, main menu. */
public class StartTest {
    @Test
    public void firstStartGoesFromTheSplashThroughTheLanguageMenuToTheMainMenu() throws Exception {
        Phone.wipeRecordStores();
        Phone phone = Phone.start();
        phone.waitForScreen(1, 0);
        // The language menu lists the offered languages by their names.
        phone.waitForScreen(2, 0);
        assertArrayEquals(new String[] { "English", "Español" }, phone.labels());
        phone.press(Phone.FIRE);
        phone.waitForScreen(3, 0);
        assertEquals("Press any key", phone.text(10));
        phone.press(Phone.FIRE);
        phone.waitForScreen(4, 0);
        assertArrayEquals(new String[] { "All recipes", "Categories", "Music: Off", "About", "More recipes", "Language" }, phone.labels());
        phone.press(Phone.DOWN);
        assertEquals(11, phone.selectedItem());
    }
}

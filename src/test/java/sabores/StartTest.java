package sabores;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start job: splash, language menu, title, main menu. */
public class StartTest {
    @Test
    public void firstStartGoesFromTheSplashThroughTheLanguageMenuToTheMainMenu() throws Exception {
        Phone.wipeRecordStores();
        Phone phone = Phone.start();
        // The splash stays for splashDelay.
        phone.waitFor("the splash", () -> phone.state() == 1);
        long shown = System.currentTimeMillis();
        phone.waitFor("the end of the splash", () -> phone.state() != 1);
        assertTrue(System.currentTimeMillis() - shown >= (Integer) phone.canvas("splashDelay") - 50);
        // The language menu lists the offered languages by their names.
        phone.waitForScreen(2, 0);
        assertArrayEquals(new String[] { "English", "Español" }, phone.labels());
        phone.press(Phone.FIRE);
        phone.waitForScreen(3, 0);
        assertEquals("Press any key", phone.text(10));
        phone.press(Phone.FIRE);
        phone.waitForScreen(4, 0);
        assertArrayEquals(new String[] { "All recipes", "Categories", "Music: Off", "About", "More recipes", "Language" }, phone.labels());
        // The star key has no action here.
        phone.press('*');
        assertEquals(4, phone.state());
        assertEquals(10, phone.selectedItem());
        phone.press(Phone.DOWN);
        assertEquals(11, phone.selectedItem());
    }
}

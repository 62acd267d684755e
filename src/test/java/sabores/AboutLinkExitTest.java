/*
 * Drives the about screen, the web link screen and the main menu's left soft key through Phone. It
 * checks which sub state of state 4 each one opens, that leaving ends the MIDlet, and what
 * settings record is saved on the way out.
 */
package sabores;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** About, the web link and leaving the MIDlet. */
public class AboutLinkExitTest {
    @Test
    public void aboutShowsItsTextAndGoesBack() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.openMenuItem(14);
        phone.waitForScreen(4, 4);
        phone.waitFor("the about text measured", () -> (Integer) phone.canvasObject("creditsHeight") > 0);
        assertTrue(phone.text(23).startsWith("Sabores"));
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(4, 0);
    }

    @Test
    public void webLinkAsksThePhoneToOpenTheAddressThenEnds() throws Exception {
        List<String> messages = new CopyOnWriteArrayList<>();
        // The emulator's messages reach the listener while the test waits, and a copy-on-write
        // list lets the stream at the end iterate over it while the listener may still be adding.
        Message.addListener((level, title, text, error) -> messages.add(text));
        Phone phone = Phone.toMainMenu();
        phone.openMenuItem(12);
        // Item 12 turns music on first, so the saved record checked at the end has 1 in its last
        // byte.
        phone.openMenuItem(13);
        phone.waitForScreen(4, 5);
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(4, 0);
        phone.openMenuItem(13);
        phone.waitForScreen(4, 5);
        phone.press(Phone.FIRE);
        phone.waitFor("the MIDlet to end", phone::ended);
        phone.waitFor("the request", () -> messages.stream().anyMatch(m -> m.endsWith("http://wap.publisher.example")));
        // Leaving saved the music flag that was turned on.
        assertArrayEquals(new byte[] { 0, 0, 1 }, Phone.savedSettings());
    }

    @Test
    public void leftSoftKeyOnTheMainMenuSavesAndEnds() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.openMenuItem(12);
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor("the MIDlet to end", phone::ended);
        assertArrayEquals(new byte[] { 0, 0, 1 }, Phone.savedSettings());
    }
}

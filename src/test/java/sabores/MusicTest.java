package sabores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Music on and off from the main menu, and the tunes of the menus and of a recipe. */
public class MusicTest {
    /** The audio ids of the players that are playing now. */
    private static String playing(Phone phone) {
        Player[] players = (Player[]) phone.get("unnamed.MidiPlayer", "players");
        int[] ids = (int[]) phone.get("unnamed.MidiPlayer", "playerIds");
        StringBuilder started = new StringBuilder();
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null && players[i].getState() == Player.STARTED) {
                started.append(ids[i]);
            }
        }
        return started.toString();
    }

    @Test
    public void musicItemTogglesTheMenuTuneAndARecipeHasItsOwn() throws Exception {
        Phone phone = Phone.toMainMenu();
        assertEquals("Music: Off", phone.labels()[2]);
        assertEquals("", playing(phone));

        // Down to the fifth item and back: the window follows only past its edges.
        for (int key : new int[] { Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.UP, Phone.DOWN }) {
            phone.press(key);
        }
        Object menu = phone.canvas("menuCursor");
        assertEquals(2, Phone.field(menu, "firstVisible"));
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        assertEquals(12, phone.selectedItem());
        // Toggled with the third item on top, the new labels are measured again.
        phone.press(Phone.FIRE);
        assertEquals("Music: On", phone.labels()[2]);
        assertTrue((Integer) Phone.field(menu, "totalHeight") > 0);
        phone.waitFor("the menu tune", () -> playing(phone).equals("0"));

        phone.press(Phone.FIRE);
        assertEquals("Music: Off", phone.labels()[2]);
        phone.waitFor("silence", () -> playing(phone).equals(""));

        // Off, a recipe plays nothing.
        phone.openFirstRecipe();
        Thread.sleep(500);
        assertEquals("", playing(phone));
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(4, 0);

        // On, the recipe plays its own tune instead of the menu's.
        phone.openMenuItem(12);
        phone.waitFor("the menu tune", () -> playing(phone).equals("0"));
        phone.openFirstRecipe();
        phone.waitFor("the recipe tune", () -> playing(phone).equals("1"));
    }
}

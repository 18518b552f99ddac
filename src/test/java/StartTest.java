import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The game starts, shows its title and, on a key, the main menu with the descriptor's link item; it
 * starts the same when its resources are read in pieces.
 */
@RunWith(Emu.class)
public class StartTest {
    @Test
    public void reachesTheMainMenu() {
        assertEquals("http://localhost:8080/", MIDletMM.m_MIDlet.getAppProperty("GameUrl"));
        Play.toMainMenu();
        // GameLinkEnabled is TRUE in the descriptor: the root menu with the link item.
        assertEquals(9, GameController.currentMenu.typeIndex);
        assertEquals("GAME PAGE", new String(GameController.currentMenu.lines[6]).trim());

        String loaded = resources();
        Emu.shortReads = true;
        try {
            Play.restart();
        } finally {
            Emu.shortReads = false;
        }
        assertEquals(loaded, resources());
    }

    /** The texts, a font's glyph widths and the menu picture's size, as the start loaded them. */
    static String resources() {
        StringBuilder all = new StringBuilder(Arrays.toString(GameController.textFont.advances));
        for (int i = 0; i < 262; i++) {
            all.append('|').append(GameController.stringTable.getText(i));
        }
        return all.append(MenuItem.background.getWidth()).append(MenuItem.background.getHeight()).toString();
    }
}

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The game starts, shows its title and, on a key, the main menu with the descriptor's link item. */
@RunWith(Emu.class)
public class StartTest {
    @Test
    public void reachesTheMainMenu() {
        assertEquals("http://localhost:8080/", MIDletMM.m_MIDlet.getAppProperty("GameUrl"));
        Play.toMainMenu();
        // GameLinkEnabled is TRUE in the descriptor: the root menu with the link item.
        assertEquals(9, GameController.currentMenu.typeIndex);
        assertEquals("GAME PAGE", new String(GameController.currentMenu.lines[6]).trim());
    }
}

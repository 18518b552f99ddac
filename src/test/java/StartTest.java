import static org.junit.Assert.assertEquals;

import javax.microedition.midlet.MIDlet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The game starts, shows its title and, on a key, the main menu with the descriptor's link item. */
@RunWith(Emu.class)
public class StartTest {
    static MIDlet midlet;

    @BeforeClass
    public static void start() {
        midlet = Emu.start();
    }

    @AfterClass
    public static void stop() {
        Emu.stop();
    }

    @Test
    public void reachesTheMainMenu() {
        assertEquals("http://localhost:8080/", midlet.getAppProperty("GameUrl"));
        Emu.waitFor("the title screen", 20000, () -> GameController.currentState() == 7);
        assertEquals(240, Emu.screen().getWidth());
        Emu.tap(Emu.FIRE);
        Emu.waitFor("the main menu", 5000, () -> GameController.currentState() == 4);
        // GameLinkEnabled is TRUE in the descriptor: the root menu with the link item.
        assertEquals(9, GameController.currentMenu.typeIndex);
        assertEquals("GAME PAGE", new String(GameController.currentMenu.lines[6]).trim());
    }
}

import static org.junit.Assert.assertEquals;

import javax.microedition.midlet.MIDlet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The game starts on the emulator, reads the JAD's attributes and paints a 240x320 frame. */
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
    public void startsAndPaints() {
        assertEquals("http://localhost:8080/", midlet.getAppProperty("GameUrl"));
        Emu.waitFor("a first frame", 10000, () -> Emu.screen() != null);
        assertEquals(240, Emu.screen().getWidth());
        assertEquals(320, Emu.screen().getHeight());
    }
}

/*
 * Drives the game with simulated key taps from the main menu and checks the static state the
 * game's classes expose afterwards: menu selection, option levels, the typed name and look, help
 * screens, credits, profile reset, the game link and exit. Tests run in name order, so t2a and t2c
 * come between t2 and t3, and each relies on the previous one having left the main menu showing.
 * Play.restart reruns the program's start with the record stores kept, which lets a test tell
 * saved values apart from in-memory ones. Exit comes last because it closes the one program every
 * test shares.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.io.ConnectionNotFoundException;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.ui.Message;

/**
 * With keys from the main menu: menus, options, the player's name and look, help,
 * credits, reset profile, the game link and, last, exit. Each test starts and ends in the main menu.
 */
@RunWith(Emu.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    @BeforeClass
    public static void start() {
        // Runs after Emu's classBlock has started the MIDlet, so the first test finds the main
        // menu already showing.
        Play.toMainMenu();
    }

    /**
     * Game text lives in char arrays, whose equals compares references, so assertions compare
     * Strings made from them.
     */
    static String text(char[] c) {
        return new String(c);
    }

    /**
     * Looks a text up in the game's string table by id, for comparing screens against the table
     * rather than fixed wording.
     */
    static String text(int id) {
        return text(GameController.stringTable.getText(id));
    }

    @Test
    public void t1MainMenuMovesOpensAndClosesEachSubmenu() {
        // Kept so that assertSame can check that backing out returns the same menu object, not
        // merely one of the same type.
        MenuItem root = GameController.currentMenu;
        // Row 0, then 1, 2 and back to 1.
        Emu.tap(Emu.DOWN, Emu.DOWN, Emu.UP);
        assertEquals(1, root.selectedIndex);
        // Each path holds the rows to pick in turn and, last, the expected menu typeIndex; {4, 2,
        // 19} picks row 4, then row 2, and expects type 19.
        int[][] rowsToTypes = {{2, 20}, {3, 13}, {4, 18}, {4, 2, 19}, {3, 4, 17}};
        for (int[] path : rowsToTypes) {
            for (int i = 0; i < path.length - 1; i++) {
                Play.pick(path[i]);
            }
            assertEquals(path[path.length - 1], GameController.currentMenu.typeIndex);
            // One SOFT2 for each level opened by the picks.
            for (int i = 0; i < path.length - 1; i++) {
                Emu.tap(Emu.SOFT2); // back
            }
            assertSame(root, GameController.currentMenu);
        }
        // The background is drawn at the top and the effect moves on.
        assertNotEquals(0, Emu.screen().getRGB(120, 60) & 0xffffff);
        // The wait ends only once the menu effect updates animStartTime by itself, with no key
        // pressed.
        long step = MenuItem.animStartTime;
        Emu.waitFor("the next step of the effect", 3000, () -> MenuItem.animStartTime != step);
    }

    @Test
    public void t2OptionsChangeApplySaveAndComeBack() {
        Play.pick(3, 0, 2); // options, game speed: fast
        assertEquals(2, MenuItem.typeLevels[0]);
        // The speed level takes effect on the engine at once, not only when the options are saved.
        assertEquals(0, GameEngine.pace);
        Play.pick(4, 1); // game set-up, buy-in
        Emu.tap(Emu.UP);
        assertEquals("$2,000", text(MenuItem.valueLabels[4]));
        Emu.tap(Emu.FIRE);
        assertEquals(2000, GameOptions.quickGameBuyIn);
        Emu.tap(Emu.SOFT2, Emu.SOFT2);
        // Set back by hand so that pace 0 after the restart can only come from the saved settings.
        GameEngine.pace = 1;
        Play.restart();
        assertEquals(2, MenuItem.typeLevels[0]);
        assertEquals(0, GameEngine.pace);
        // 22 is the level that UP reached and that shows $2,000; the default is 21, as t2c shows.
        assertEquals(22, MenuItem.typeLevels[4]);
        assertEquals(2000, GameOptions.quickGameBuyIn);
    }

    /** Levels step by one, skip the multiples of 10 of the buy-in, and stop at the ends. */
    @Test
    public void t2aOptionLevelsStepWithinTheirLimits() {
        // Worked steps: UP from 39 skips 40 and lands on 41, the top; the next UP stays at 41 and
        // DOWN skips 40 again, back to 39.
        MenuItem.typeLevels[4] = 39;
        Play.pick(3, 4, 1);
        Emu.tap(Emu.UP);
        assertEquals(41, MenuItem.typeLevels[4]); // $100,000, the most
        Emu.tap(Emu.UP, Emu.DOWN);
        assertEquals(39, MenuItem.typeLevels[4]);
        Emu.tap(Emu.FIRE);
        MenuItem.typeLevels[7] = 2;
        Play.pick(4);
        Emu.tap(Emu.DOWN, Emu.DOWN);
        assertEquals("1", text(MenuItem.valueLabels[7]));
        Emu.tap(Emu.FIRE);
        assertEquals(2, GameEngine.blindsUpEvery);
        Emu.tap(Emu.SOFT2, Emu.SOFT2);
    }

    @Test
    public void t2cDamagedSettingsAreDeletedAndDefaultsUsed() {
        MenuItem.typeLevels[0] = 2;
        // Set so that the damaged record carries a name flag; the last assertion shows none of it
        // survived.
        GameController.nameSet = true;
        GameController.saveSettings();
        // Only the first 20 bytes of the record are written back, so the restart meets a record
        // that is too short. It deletes that record and uses the defaults asserted below.
        byte[] cut = new byte[20];
        System.arraycopy(RecordStorage.readRecord("SETTINGS", 1), 0, cut, 0, cut.length);
        RecordStorage.writeRecord("SETTINGS", 1, cut);
        Play.restart();
        assertNull(RecordStorage.readRecord("SETTINGS", 1));
        assertEquals(0, MenuItem.typeLevels[0]);
        assertEquals(21, MenuItem.typeLevels[4]);
        assertEquals(1, GameEngine.pace);
        assertTrue(!GameController.nameSet && GameController.playerName == null);
    }

    @Test
    public void t3PlayerNameAndLookAreTypedShownAndSaved() {
        Play.pick(1); // quick game
        Emu.waitFor("the name entry", 5000, () -> GameController.currentState() == 14);
        Play.pick(0);
        // Six LEFT taps erase the six letters of the default name.
        Emu.tap(Emu.LEFT, Emu.LEFT, Emu.LEFT, Emu.LEFT, Emu.LEFT, Emu.LEFT); // PLAYER erased
        Emu.tap('5', '5', '2', -8, '6', Emu.FIRE); // J K, A, cleared, M
        assertEquals("KM", GameController.playerLabel);
        // Sampled before the look changes, so the later comparison shows the look is drawn at this
        // pixel.
        int look = Emu.screen().getRGB(80, 290);
        Play.pick(1, 1); // her
        assertEquals(1, MenuItem.typeLevels[8]);
        assertNotEquals(look, Emu.screen().getRGB(80, 290));
        Play.pick(2); // start: the first quick game sets up the table
        Emu.waitFor("the game set-up", 5000, () -> GameController.currentState() == 15);
        Play.pick(5);
        // The first quick game goes through the set-up screen (state 15) before the table.
        assertTrue(GameController.setupDone);
        Emu.waitFor("the table", 10000, () -> GameEngine.seats != null);
        assertEquals("KM", text(GameEngine.seats[0].nameChars));
        Play.quitTable();
        // The career's story names the player and her look.
        Play.pick(0);
        Emu.waitFor("the intro", 10000, () -> GameState.state == 5 && GameState.isPauseRequested());
        // The story text substitutes the typed name.
        assertTrue(SceneOverlay.texts.getString(2).startsWith("\"KM, IT'S ME, YOUR SISTER."));
        // Cleared to mimic a close during the story; the restart must bring the flag back from
        // what was stored.
        GameController.nameSet = false; // closed during the story
        Play.restart();
        assertEquals("KM", GameController.playerLabel);
        assertTrue(GameController.nameSet && GameController.setupDone);
    }

    @Test
    public void t4HelpShowsControlsRankingsRulesAndInfo() {
        Play.pick(4, 0); // controls: keys beside their actions
        Emu.waitFor("the controls", 5000, () -> GameController.currentState() == 11);
        // Each controls line begins with its action's text from the table.
        assertTrue(text(GameController.lines[0]).startsWith(text(189)));
        assertTrue(text(GameController.lines[1]).startsWith(text(200)));
        Emu.tap(Emu.FIRE);
        Emu.waitFor("the main menu", 5000, () -> GameController.currentState() == 4);
        Play.pick(4, 1); // hand rankings: rows of cards with their names
        Emu.waitFor("the hand rankings", 5000, () -> GameController.currentState() == 12);
        // The grid shown is the rankings array itself, not a copy.
        assertSame(GameController.handRankingCards, GameController.cells);
        assertEquals("ROYAL FLUSH", text(GameController.cellLabels[0]));
        // Scrolling down moves the content up, so scrollY shrinks.
        int top = GameController.scrollY;
        Emu.tap(Emu.DOWN);
        assertTrue(GameController.scrollY < top);
        Emu.tap(Emu.FIRE);
        // FIRE leaves the rankings for the help menu, type 18, so the next pick is relative to
        // help, not the main menu.
        assertEquals(18, GameController.currentMenu.typeIndex);
        Play.pick(2, 0); // rules: how to play, scrolling
        Emu.waitFor("the rules", 5000, () -> GameController.currentState() == 11);
        assertEquals(text(210), text(GameController.lines[0]));
        Emu.tap(Emu.DOWN);
        assertTrue(GameController.scrollY < GameController.scrollBase);
        Emu.tap(Emu.FIRE);
        Emu.waitFor("the main menu", 5000, () -> GameController.currentState() == 4);
        Play.pick(4, 2, 1); // the game type's info sheet
        Emu.waitFor("the info sheet", 5000, () -> GameController.currentState() == 11);
        assertTrue(text(GameController.lines[0]).startsWith("SEATS\n6\n"));
        Emu.tap(Emu.FIRE);
        Emu.waitFor("the main menu", 5000, () -> GameController.currentState() == 4);
    }

    /** Texts wrap around a word wider than the line and into many lines; '%' and codes expand. */
    @Test(timeout = 20000)
    public void t4aTextsWrapExpandAndDecode() {
        // At width 40 the alphabet is wider than a line, yet it still gets a line of its own
        // rather than being cut: 3 lines.
        BitmapFont font = GameController.textFont;
        String word = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        char[][] lines = font.splitLines("A " + word + " B", 40);
        assertEquals(3, lines.length);
        assertEquals(word, text(lines[1]));
        char[] wrapped = ("A " + word + " B").toCharArray();
        // Works in place, turning the breaking spaces into '\n'.
        font.wrapText(wrapped, 40);
        assertEquals("A\n" + word + "\nB", text(wrapped));
        // Twenty words at width 20 give twenty lines, one word each.
        assertEquals(20, font.splitLines("AB AB AB AB AB AB AB AB AB AB AB AB AB AB AB AB AB AB AB AB", 20).length);

        // Saved and restored so later tests see entry 34 unchanged; %PLAYER% expands, while a lone
        // '%' stays as it is.
        char[] old = GameController.stringTable.getText(34);
        GameController.stringTable.setText(34, "%PLAYER% WINS 50%".toCharArray());
        assertEquals(GameController.playerLabel + " WINS 50%", text(34));
        GameController.stringTable.setText(34, "%PLAYER%!".toCharArray());
        assertEquals(GameController.playerLabel + "!", text(34));
        GameController.stringTable.setText(34, old);
        // A backslash, U and four hex digits become a single char.
        assertEquals("A\u9a6cB", text(TextBuffer.unescape("A\\U9A6CB")));
    }

    @Test
    public void t5CreditsScrollToTheirEndOrStopOnBack() throws Exception {
        Play.pick(5);
        Emu.waitFor("the credits", 5000, () -> GameController.currentState() == 10);
        // Read through reflection because the field is private.
        java.lang.reflect.Field f = GameController.class.getDeclaredField("cachedLines");
        f.setAccessible(true);
        assertTrue(text((char[]) f.get(null)).contains("VERSION: 1.0.0\n"));
        // SOFT2 stops the credits early; the second run must come back to the menu on its own
        // within 20 s.
        Emu.tap(Emu.SOFT2);
        Emu.waitFor("the main menu", 5000, () -> GameController.currentState() == 4);
        Play.pick(5);
        Emu.waitFor("the credits", 5000, () -> GameController.currentState() == 10);
        Emu.waitFor("the end of the credits", 20000, () -> GameController.currentState() == 4);
    }

    @Test
    public void t6ResetProfileAsksThenClearsEverything() {
        String[] stores = {"USER_STATS", "SETTINGS", "CAREER", GameState.slotName(0), GameState.slotName(2)};
        GameController.playerLabel = "KM";
        GameEngine.humanPlayer.handsWon = 3;
        // Together with saveSettings, this writes the first two stores; the loop below writes
        // one-byte records to the rest.
        Racer.saveStats(GameEngine.humanPlayer);
        MenuItem.typeLevels[0] = 2;
        GameController.saveSettings();
        for (int i = 2; i < stores.length; i++) {
            RecordStorage.writeRecord(stores[i], 1, new byte[] {1});
        }
        Play.pick(3, 3);
        // Answering no must leave all five records in place.
        Emu.tap(Emu.SOFT2); // no
        Emu.waitFor("the main menu", 5000, () -> GameController.currentState() == 4);
        for (String s : stores) {
            assertNotNull(s, RecordStorage.readRecord(s, 1));
        }
        Play.pick(3, 3);
        // Yes removes every record and also resets the in-memory stats, options, flags and name.
        Emu.tap(Emu.FIRE); // yes
        Emu.waitFor("the main menu", 5000, () -> GameController.currentState() == 4);
        for (String s : stores) {
            assertNull(s, RecordStorage.readRecord(s, 1));
        }
        assertEquals(0, GameEngine.humanPlayer.handsWon);
        assertEquals(0, MenuItem.typeLevels[0]);
        assertTrue(!GameController.nameSet && !GameController.setupDone);
        assertEquals("PLAYER", GameController.playerLabel);
    }

    @Test
    public void t7GameLinkOpensTheUrlOrShowsIt() {
        List<String> said = new ArrayList<>();
        // The emulator reports the requested address through Message, which is how the test sees
        // the link was opened.
        Message.addListener((level, title, text, e) -> said.add(text));
        Play.pick(6);
        Emu.tap(Emu.FIRE); // the emulator stands in for the browser
        Emu.waitFor("the request", 5000, () -> said.toString().contains("URL: http://localhost:8080/"));
        Emu.waitFor("the main menu", 5000, () -> GameController.currentState() == 4);
        MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        // A proxy stands in for the emulator: platformRequest throws ConnectionNotFoundException
        // and every other call goes through, so the game falls back to showing the address on a
        // text screen.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (p, m, a) -> {
                    if (m.getName().equals("platformRequest")) {
                        throw new ConnectionNotFoundException();
                    }
                    return m.invoke(emulator, a);
                }));
        try {
            Play.pick(6);
            Emu.tap(Emu.FIRE);
            Emu.waitFor("the address", 5000, () -> GameController.currentState() == 11
                    && text(GameController.lines[0]).endsWith("http://localhost:8080/"));
        } finally {
            // Restored in finally, so later emulator calls reach the real emulator even if the
            // wait fails.
            MIDletBridge.setMicroEmulator(emulator);
        }
        Emu.tap(Emu.FIRE);
        Emu.waitFor("the main menu", 5000, () -> GameController.currentState() == 4);
    }

    @Test
    public void t8ExitAsksThenClosesTheProgram() {
        Play.pick(7);
        Emu.tap(Emu.SOFT2); // no
        Emu.waitFor("the main menu", 5000, () -> GameController.currentState() == 4);
        Object game = MIDletBridge.getCurrentMIDlet();
        Play.pick(7);
        Emu.tap(Emu.FIRE); // yes
        // Once the program closes, the emulator's current MIDlet is no longer the game.
        Emu.waitFor("the program to close", 5000, () -> MIDletBridge.getCurrentMIDlet() != game);
    }
}

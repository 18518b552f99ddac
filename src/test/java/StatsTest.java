/*
 * Drives a quick game with keys in the emulator and checks the statistics page, the best-hands
 * screen and the USER_STATS record against the counters on the player's Racer. The tests run in
 * name order and share one game session: t1 leaves the match open at the pause menu, t2 continues
 * it from there to the end of the match, and t3 saves and reloads the profile that t2 left.
 * statsPage expects the statistics screen to be opening, and it closes that screen itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** A quick game's statistics and best hands, on screen and in USER_STATS. */
@RunWith(Emu.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StatsTest {
    /**
     * Names of public int fields on Racer, used by reflection in t3; field i gets the value i + 1,
     * so "gamesPlayed" gets 2.
     */
    static final String[] COUNTERS = {"handsPlayed", "gamesPlayed", "handsWon", "showdowns", "showdownsWon",
        "folds", "checks", "calls", "bets", "raises", "reraises", "preflopFolds", "flopFolds", "turnFolds",
        "riverFolds", "actions", "allIns", "tournamentsWon", "bestWinStreak", "worstLosingStreak"};

    @BeforeClass
    public static void start() {
        Play.toMainMenu();
    }

    /**
     * The player's turn: table state 7 with an action menu open, the same test that Play.waitTurn
     * waits for.
     */
    static boolean turn() {
        return GameEngine.tableState == 7 && GameState.menuHead != null;
    }

    /** The open statistics page as label to value, after checking that both columns line up. */
    static Map<String, String> statsPage() {
        Emu.waitFor("the statistics", 5000, () -> GameController.currentState() == 11);
        // Both columns hold the same rows, each row ending in a blank line, so splitting on "\n
        // \n" pairs each label with the value at the same index; the length check catches a row
        // missing from one column.
        String[] labels = new String(GameController.lines[0]).split("\n \n");
        String[] values = new String(GameController.lines[1]).split("\n \n");
        assertEquals(labels.length, values.length);
        Map<String, String> page = new HashMap<>();
        for (int i = 0; i < labels.length; i++) {
            page.put(labels[i].trim(), values[i].trim());
        }
        // Reading the page also closes it, so callers return to whichever menu opened it.
        Emu.tap(Emu.FIRE);
        Emu.waitFor("the menu", 5000, () -> GameController.currentState() != 11);
        return page;
    }

    @Test
    public void t1StatisticsShowTheCountsAndRatesOfThePlay() {
        GameEngine.humanPlayer = null; // no profile
        assertEquals(new String(GameController.stringTable.getText(43)), new String(GameController.buildStatsPages()[0]));
        Play.restart();
        // Main menu row 2, then row 0, opens the statistics page that statsPage waits for.
        Play.pick(2, 0);
        Map<String, String> page = statsPage();
        assertEquals("0", page.get("HANDS DEALT"));
        assertEquals("0%", page.get("SHOWDOWNS"));
        Play.pick(1); // quick game
        Emu.waitFor("the name entry", 5000, () -> GameController.currentState() == 14);
        Play.pick(2);
        Emu.waitFor("the game set-up", 5000, () -> GameController.currentState() == 15);
        Play.pick(5);
        GameEngine.pace = 0;
        Racer me = GameEngine.humanPlayer;
        int acted = 0;
        long end = System.currentTimeMillis() + 90000;
        // Plays on until at least three hands have been dealt and it is the player's turn again,
        // so the test ends at a turn rather than mid-hand.
        while (GameEngine.handsDealt < 3 || !turn()) {
            assertTrue("stuck at " + GameEngine.tableState, System.currentTimeMillis() < end);
            if (turn()) { // check, or else fold: a few blinds at most are lost
                // When offeredActions[1] is 1, RIGHT moves off the first action before FIRE;
                // otherwise FIRE takes the first action. Each press is then waited on until
                // me.actions reaches the new count, so acted matches the actions taken.
                if (Racer.offeredActions[1] == 1) {
                    Emu.tap(Emu.RIGHT);
                }
                Emu.tap(Emu.FIRE);
                int done = ++acted;
                Emu.waitFor("the action", 5000, () -> me.actions == done);
            } else if (GameEngine.tableState == 8 && GameState.isPauseRequested()) {
                Emu.tap(Emu.FIRE);
            }
            Emu.pause(20);
        }
        assertEquals(acted, me.checks + me.folds);
        Emu.tap(Emu.SOFT2); // pause: the statistics are written
        Emu.waitFor("the pause menu", 5000, () -> GameController.currentState() == 6);
        byte[] saved = RecordStorage.readRecord("USER_STATS", 1);
        // The first two bytes hold the hand count, high byte first; masking the low byte stops
        // sign extension, so bytes 0x01 and 0xC8 read as 456.
        assertEquals(GameEngine.handsDealt, saved[0] << 8 | saved[1] & 0xff);
        Play.pick(2, 0);
        page = statsPage();
        int n = GameEngine.handsDealt;
        assertEquals(GameController.playerLabel, page.get("PLAYER"));
        assertEquals("" + n, page.get("HANDS DEALT"));
        // Rates are whole percentages rounded down: 2 hands won of 7 dealt gives 200 / 7 = 28%.
        // CHECKS and FOLDS divide by the player's actions, the others by hands dealt.
        assertEquals(me.handsWon * 100 / n + "%", page.get("HANDS WON"));
        assertEquals(me.showdowns * 100 / n + "%", page.get("SHOWDOWNS"));
        assertEquals(me.handsPlayed * 100 / n + "%", page.get("SAW THE FLOP"));
        assertEquals(me.checks * 100 / acted + "%", page.get("CHECKS"));
        assertEquals(me.folds * 100 / acted + "%", page.get("FOLDS"));
        assertEquals(me.preflopFolds * 100 / n + "%", page.get("PRE-FLOP"));
        assertEquals(new String(GameEngine.formatMoney(me.chipBalance)), page.get("CHIP BALANCE"));
    }

    @Test
    public void t2BestHandsShowTheCardsBestFirst() {
        Emu.waitFor("the pause menu", 5000, () -> GameController.currentState() == 6);
        // Relies on t1 having left the match at the pause menu.
        Play.pick(0); // continue, and win every showdown with everyone all-in
        GameEngine.allInHands = 10000;
        GameEngine.alwaysWin = true;
        long end = System.currentTimeMillis() + 90000;
        while (GameController.currentState() == 5 && System.currentTimeMillis() < end) {
            if (turn()) {
                Emu.tap(Emu.RIGHT, Emu.FIRE);
            } else if (GameEngine.tableState == 8 && GameState.isPauseRequested()) {
                Emu.tap(Emu.FIRE);
            }
            Emu.pause(20);
        }
        // Leaving the table loop means the match has ended, which opens the statistics page.
        assertEquals("1", statsPage().get("TABLES WON")); // the end of the match
        Emu.waitFor("the main menu", 5000, () -> GameController.currentState() == 4);
        Play.pick(2, 1);
        Emu.waitFor("the best hands", 5000, () -> GameController.currentState() == 12);
        Hand[] best = GameEngine.humanPlayer.bestHands;
        assertNotNull(best[0]);
        // Best hands fill the array from index 0, strongest first, and stop at the first null;
        // each row's label is text 54 minus its hand type, so hand type 3 shows text 51.
        for (int i = 0; i < best.length && best[i] != null; i++) {
            assertTrue(i == 0 || best[i - 1].compareHands(best[i]) >= 0);
            assertEquals(new String(GameController.stringTable.getText(54 - best[i].handType)),
                    new String(GameController.cellLabels[i]));
            for (int c = 0; c < 5; c++) {
                assertEquals(best[i].heldCards[c].rank, GameController.cells[i][c].rank);
                assertEquals(best[i].heldCards[c].suit, GameController.cells[i][c].suit);
            }
        }
        // Ten pixels below the scroll offset at the screen's middle column there must be a white
        // card face.
        assertEquals(0xffffff, Emu.screen().getRGB(120, GameController.scrollY + 10) & 0xffffff); // a card
        Emu.tap(Emu.FIRE);
    }

    @Test
    public void t3StatsAndBestHandsSurviveARestart() throws Exception {
        Racer played = GameEngine.humanPlayer;
        // A distinct value in each field, so that swapped fields show.
        for (int i = 0; i < COUNTERS.length; i++) {
            Racer.class.getField(COUNTERS[i]).setInt(played, i + 1);
        }
        // A balance outside the int range, so only a full long survives the record.
        played.chipBalance = -12345678901L;
        played.biggestWin = 600000; // chips above 32,767
        // The hand count is saved with the profile and read back after the restart.
        GameEngine.handsDealt = 77;
        Racer.saveStats(played);
        Play.restart();
        Racer back = GameEngine.humanPlayer;
        assertNotSame(played, back);
        assertEquals(77, GameEngine.handsDealt);
        for (int i = 0; i < COUNTERS.length; i++) {
            assertEquals(COUNTERS[i], i + 1, Racer.class.getField(COUNTERS[i]).getInt(back));
        }
        assertEquals(-12345678901L, back.chipBalance);
        assertEquals(600000, back.biggestWin);
        assertEquals(played.bestHands[0].handType, back.bestHands[0].handType);
        assertEquals(played.bestHands[0].heldCards[4].rank, back.bestHands[0].heldCards[4].rank);
        assertEquals(5, back.bestHands[0].heldCount); // compareHands orders new best hands by it
    }
}

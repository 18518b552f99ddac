import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Pausing a quick game, leaving it, and continuing it later from its save. */
@RunWith(Emu.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseSaveTest {
    @BeforeClass
    public static void start() {
        Play.toMainMenu();
    }

    /**
     * Main menu → quick game, through the save menu when there is a save (continue or new game).
     * Returns the seats as the table was set, before its first hand ends.
     */
    static String quickGame(int... saveMenuKeys) {
        Racer[] old = GameEngine.seats;
        Emu.tap(Emu.DOWN, Emu.FIRE);
        Emu.waitFor("the name entry or save menu", 5000, () -> GameController.currentState() != 4);
        if (GameController.currentState() == 14) {
            Emu.tap(Emu.DOWN, Emu.DOWN, Emu.FIRE);
        }
        Emu.tap(saveMenuKeys);
        if (GameController.currentState() == 15 || GameController.nextState == 15) {
            Emu.waitFor("the game set-up", 5000, () -> GameController.currentState() == 15);
            Emu.tap(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        }
        Emu.waitFor("the table", 20000, () -> GameEngine.seats != old && GameEngine.seats[5] != null && GameState.state == 1);
        Emu.pause(100);
        String seats = seats();
        Play.waitTurn(20000);
        GameEngine.pace = 0;
        return seats;
    }

    static String seats() {
        StringBuffer b = new StringBuffer();
        for (Racer r : GameEngine.seats) {
            b.append(r.label).append(r.active ? r.chipStack.amount + r.handBet : 0).append(' ');
        }
        return b.toString();
    }

    @Test
    public void t1PauseMenuResumesTheTable() {
        quickGame();
        // The options open from the pause menu and close again, then the table resumes.
        Emu.tap(Emu.SOFT2);
        Emu.waitFor("the pause menu", 5000, () -> GameController.currentState() == 6);
        assertTrue(GameEngine.matchPaused);
        Emu.tap(Emu.DOWN, Emu.FIRE);
        Emu.waitFor("the options", 5000, () -> GameController.currentMenu.typeIndex == 13);
        Emu.tap(Emu.SOFT2);
        Emu.waitFor("the pause menu again", 5000, () -> GameController.currentMenu.typeIndex == 11);
        Emu.tap(Emu.UP, Emu.FIRE);
        Emu.waitFor("the table", 5000, () -> GameController.currentState() == 5 && !GameEngine.matchPaused);
        assertEquals(7, GameEngine.tableState);
        Play.quitTable();
        assertNull(GameState.menuHead);
    }

    /** At the player's turn: folds with no chip left and closes the hand. */
    static void bust() {
        GameEngine.seats[0].chipStack.setAmount(0);
        Emu.tap(Emu.FIRE); // fold
        Emu.waitFor("the end of the hand", 10000, () -> GameEngine.tableState == 8 && GameState.isPauseRequested());
        Emu.tap(Emu.FIRE);
    }

    @Test
    public void t2ALeftMatchContinuesFromItsSave() {
        // A damaged save starts a fresh table; new game deletes the save.
        RecordStorage.writeRecord("GAME_QUICK", 1, new byte[] {2, 6, 0});
        String fresh = quickGame(Emu.FIRE);
        StringBuffer buyIns = new StringBuffer();
        for (Racer r : GameEngine.seats) {
            buyIns.append(r.label).append(1000).append(' ');
        }
        assertEquals(buyIns.toString(), fresh);
        Play.quitTable();
        GameEngine.rebuysAllowed = 1; // option REBUYS
        assertFalse(fresh.equals(quickGame(Emu.DOWN, Emu.FIRE, Emu.FIRE)));
        bust(); // the rebuy is used
        Play.waitTurn(10000); // the second hand
        assertEquals(1000, GameEngine.seats[0].chipStack.amount + GameEngine.seats[0].handBet);
        // A phone call saves the match during the hand; then the table is left.
        MIDletBridge.getMIDletAccess(MIDletMM.m_MIDlet).pauseApp();
        Emu.waitFor("the pause menu", 5000, () -> GameController.currentState() == 6);
        String saved = seats();
        int dealer = GameEngine.dealerSeat;
        String status = new String(GameEngine.getStatusText()); // blinds and hand number
        Play.quitTable();

        // Continue: the same opponents with the chips they had when the hand was dealt, the same
        // dealer and hand number, and no rebuy left.
        assertEquals(saved, quickGame(Emu.FIRE));
        assertEquals(dealer, GameEngine.dealerSeat);
        assertEquals(status, new String(GameEngine.getStatusText()));
        bust();
        Emu.waitFor("the end of the match", 10000, () -> GameEngine.tableState == 20);
    }
}

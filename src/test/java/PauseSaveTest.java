import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
        Racer[] old = GameEngine.lanes;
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
        Emu.waitFor("the table", 20000, () -> GameEngine.lanes != old && GameEngine.lanes[5] != null && GameState.state == 1);
        Emu.pause(100);
        String seats = seats();
        Play.waitTurn(20000);
        GameEngine.msgCount = 0;
        return seats;
    }

    static void quitToMenu() {
        Emu.tap(Emu.SOFT2);
        Emu.waitFor("the pause menu", 5000, () -> GameController.currentState() == 6);
        Emu.pause(300);
        Emu.tap(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE, Emu.FIRE); // quit to menu, sure
        Emu.waitFor("the main menu", 5000, () -> GameController.currentState() == 4);
    }

    static String seats() {
        StringBuffer b = new StringBuffer();
        for (Racer r : GameEngine.lanes) {
            b.append(r.label).append(r.active ? r.gauge.amount + r.handBet : 0).append(' ');
        }
        return b.toString();
    }

    @Test
    public void t1PauseMenuResumesTheTableAndAPhoneCallPausesIt() {
        quickGame();
        // The options open from the pause menu and close again, then the table resumes.
        Emu.tap(Emu.SOFT2);
        Emu.waitFor("the pause menu", 5000, () -> GameController.currentState() == 6);
        assertTrue(GameEngine.recording);
        Emu.tap(Emu.DOWN, Emu.FIRE);
        Emu.waitFor("the options", 5000, () -> GameController.currentMenu.typeIndex == 13);
        Emu.tap(Emu.SOFT2);
        Emu.waitFor("the pause menu again", 5000, () -> GameController.currentMenu.typeIndex == 11);
        Emu.tap(Emu.UP, Emu.FIRE);
        Emu.waitFor("the table", 5000, () -> GameController.currentState() == 5 && !GameEngine.recording);
        assertEquals(7, GameEngine.screenState);
        // A phone call: the MIDlet is paused, the match is saved and the pause menu waits.
        RecordStorage.deleteStore("GAME_QUICK");
        MIDletBridge.getMIDletAccess(MIDletMM.m_MIDlet).pauseApp();
        Emu.waitFor("the pause menu", 5000, () -> GameController.currentState() == 6);
        assertNotNull(RecordStorage.readRecord("GAME_QUICK", 1));
        quitToMenu();
        assertNull(GameState.overlayHead);
    }

    @Test
    public void t2ALeftMatchContinuesFromItsSave() {
        quickGame(Emu.DOWN, Emu.FIRE, Emu.FIRE); // new game
        // Play on to the second hand, which is saved as it is dealt; then leave the table.
        while (GameEngine.screenState != 8) {
            if (GameEngine.screenState == 7 && GameState.overlayHead != null) {
                Emu.tap(Emu.FIRE); // fold
            }
            Emu.pause(20);
        }
        Emu.tap(Emu.FIRE);
        Play.waitTurn(10000); // the second hand
        String saved = seats();
        quitToMenu();

        // Continue: the same opponents with the chips they had when the hand was dealt.
        assertEquals(saved, quickGame(Emu.FIRE));
        quitToMenu();

        // New game deletes the save; a damaged save also starts a fresh table.
        assertFalse(saved.equals(quickGame(Emu.DOWN, Emu.FIRE, Emu.FIRE)));
        quitToMenu();
        RecordStorage.writeRecord("GAME_QUICK", 1, new byte[] {1, 6, 0});
        String fresh = quickGame(Emu.FIRE);
        StringBuffer buyIns = new StringBuffer();
        for (Racer r : GameEngine.lanes) {
            buyIns.append(r.label).append(1000).append(' ');
        }
        assertEquals(buyIns.toString(), fresh);
    }
}

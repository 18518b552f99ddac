import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** A quick game from the main menu to the end of the match, played with keys; then the cheats. */
@RunWith(Emu.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickGameTest {
    static int chipsOnTable() {
        int sum = GameEngine.pot.amount;
        for (Racer r : GameEngine.seats) {
            sum += r.chipStack.amount;
        }
        return sum;
    }

    @Test
    public void playsAMatchFromTheDealToAWinner() {
        Play.toMainMenu();
        Emu.tap(Emu.DOWN, Emu.FIRE); // quick game: name entry
        Emu.waitFor("the name entry", 5000, () -> GameController.currentState() == 14);
        Emu.tap(Emu.DOWN, Emu.DOWN, Emu.FIRE); // start
        Emu.waitFor("the game set-up", 5000, () -> GameController.currentState() == 15);
        Emu.tap(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        Play.waitTurn(30000);
        GameEngine.pace = 0; // the fast pace of option 0
        assertEquals(6000, chipsOnTable()); // six seats with the default buy-in of $1,000
        assertEquals(1000, GameOptions.quickGameBuyIn);

        // A raise of one step over the smallest one.
        Racer me = GameEngine.seats[0];
        int toCall = GameEngine.currentBet - me.roundBet;
        int paid = me.handBet;
        Emu.tap(Emu.RIGHT, Emu.RIGHT, Emu.FIRE);
        Emu.waitFor("the amount line", 5000, () -> GameEngine.amountDialog != null);
        Emu.tap(Emu.DOWN, Emu.UP, Emu.FIRE); // never below the smallest raise
        Emu.waitFor("the raise", 5000, () -> me.actions == 1);
        assertEquals(toCall + 2 * GameEngine.minBet, me.handBet - paid);
        assertEquals(1, me.raises + me.allIns);

        // Then every opponent goes all-in (cheat 0*66# then 2); the player calls or checks.
        Emu.tap('0', Emu.STAR, '6', '6', Emu.POUND, '2');
        assertEquals(10000, GameEngine.allInHands);
        boolean showdown = false;
        Play.waitTurn(30000);
        Emu.tap(Emu.FIRE); // fold
        Emu.waitFor("the fold", 5000, () -> me.folds == 1 && !me.inHand);
        long end = System.currentTimeMillis() + 90000;
        while (GameController.currentState() == 5 && System.currentTimeMillis() < end) {
            if (GameEngine.tableState == 7 && GameState.menuHead != null) {
                Emu.tap(Emu.RIGHT, Emu.FIRE);
            } else if (GameEngine.tableState == 8 && GameState.isPauseRequested()) {
                assertEquals(6000, chipsOnTable());
                for (int s = 1; s < 6; s++) { // busted opponents leave
                    assertFalse(GameEngine.seats[s].active && GameEngine.seats[s].chipStack.amount == 0);
                }
                if (GameState.messageLines[2] != null && !new String(GameState.messageLines[2]).startsWith("YOU")) {
                    showdown = true; // the hand that won, e.g. "ONE PAIR: KINGS,A,9,5"
                    String name = new String(GameEngine.activePlayer.nameChars) + " WINS";
                    assertEquals(name, new String(GameState.messageLines[0]));
                }
                Emu.tap(Emu.FIRE);
            } else if (GameEngine.tableState == 20) {
                Emu.tap(Emu.FIRE); // no practice hand
            }
            Emu.pause(20);
        }
        assertTrue(showdown);
        // The match is over: the statistics, then the main menu.
        Emu.waitFor("the statistics", 5000, () -> GameController.currentState() == 11);
        assertTrue(GameEngine.humanPlayer.gamesPlayed == 1 && GameEngine.humanPlayer.showdowns > 0);
        Emu.tap(Emu.FIRE);
        Emu.waitFor("the main menu", 5000, () -> GameController.currentState() == 4);
    }

    /** White pixels in the row of the opponents' cards: white faces, not backs. */
    static long faces() {
        int[] row = Emu.screen().getRGB(0, GameEngine.seatY(1) + 96, 240, 30, null, 0, 240);
        return Arrays.stream(row).filter(c -> (c & 0xffffff) == 0xffffff).count();
    }

    @Test
    public void showAllHandsCheatTurnsOnAndOff() {
        PauseSaveTest.quickGame();
        long hidden = faces();
        Emu.tap('0', Emu.STAR, '6', '6', Emu.POUND, '5');
        assertTrue(GameEngine.showAllHands);
        assertTrue(faces() > hidden + 500);
        Emu.tap('0', Emu.STAR, '6', '6', Emu.POUND, '5');
        assertFalse(GameEngine.showAllHands);
        assertEquals(hidden, faces());
    }
}

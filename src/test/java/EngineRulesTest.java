import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The table's rules: offered actions, the AI's pre-flop reading, hand order and the pot split. */
@RunWith(Emu.class)
public class EngineRulesTest {
    @BeforeClass
    public static void start() {
        Play.toMainMenu(); // the string tables are loaded
    }

    /** A card as the deck makes it: suit 0-3 and rank 0-12. */
    static Card card(int suit, int value, boolean board) {
        Card c = new Card(suit, value);
        c.selected = true;
        c.onBoard = board;
        return c;
    }

    static Racer seat(int chips, Card... hole) {
        Racer r = new Racer(1, -1, 0, 0, true);
        r.chipStack.setAmount(chips);
        for (Card c : hole) {
            r.hand.addCard(c);
        }
        return r;
    }

    static byte[] options(Racer r) {
        r.computeOptions();
        return Racer.offeredActions.clone();
    }

    @Test
    public void offersFoldCheckBetCallAndRaiseWithinTheLimits() {
        Racer r = seat(500);
        GameEngine.playerCount = 3;
        GameEngine.othersUnableToAct = 0;
        GameEngine.betCount = 0;
        assertArrayEquals(new byte[] {2, 1, 0}, options(r)); // fold, check, bet
        GameEngine.betCount = 1;
        GameEngine.raisesThisRound = 0;
        GameEngine.currentBet = 40;
        assertArrayEquals(new byte[] {2, 3, 4}, options(r)); // fold, call, raise
        r.roundBet = 40;
        assertArrayEquals(new byte[] {2, 1, 4}, options(r)); // the big blind's option
        r.roundBet = 0;
        GameEngine.raisesThisRound = 3;
        assertArrayEquals(new byte[] {2, 3, 6}, options(r)); // no fourth raise
        GameEngine.raisesThisRound = 0;
        GameEngine.othersUnableToAct = 2;
        assertArrayEquals(new byte[] {2, 3, 6}, options(r)); // nobody left to raise
        GameEngine.othersUnableToAct = 0;
        r.chipStack.setAmount(40);
        assertArrayEquals(new byte[] {2, 3, 6}, options(r)); // the call takes every chip
    }

    @Test
    public void aiKeepsAPairOfAcesAndFoldsSevenTwoToARaise() {
        GameEngine.round = 0;
        GameEngine.boardHand.reset();
        GameEngine.blind = 10;
        GameEngine.minBet = 20;
        GameEngine.betCount = 2;
        GameEngine.raisesThisRound = 1;
        GameEngine.currentBet = 300;
        GameEngine.othersUnableToAct = 0;
        GameEngine.playerCount = 3;
        GameEngine.forceAllIn = 0;
        for (int i = 0; i < 20; i++) {
            Racer aces = seat(1000, card(0, 12, false), card(2, 12, false));
            GameEngine.activePlayer = aces;
            aces.computeOptions();
            aces.takeTurn(1);
            assertTrue(aces.chosenAction == 3 || aces.chosenAction == 4);
            Racer junk = seat(1000, card(3, 5, false), card(1, 0, false));
            GameEngine.activePlayer = junk;
            junk.computeOptions();
            junk.takeTurn(1);
            assertEquals(2, junk.chosenAction);
        }
    }

    static Hand rate(Card[] board, Card a, Card b) {
        Hand h = new Hand(2);
        h.addCard(a);
        h.addCard(b);
        h.computeOdds(board, 0, 45, false);
        return h;
    }

    @Test
    public void ranksTheBestFiveOfSevenCards() {
        Card[] board = {card(2, 11, true), card(2, 7, true), card(2, 4, true), card(1, 0, true), card(3, 0, true)};
        Hand aceFlush = rate(board, card(2, 12, false), card(2, 1, false));
        Hand queenFlush = rate(board, card(2, 10, false), card(2, 9, false));
        Hand fullHouse = rate(board, card(0, 0, false), card(1, 11, false));
        Hand twoPair = rate(board, card(0, 11, false), card(0, 3, false));
        assertEquals("FLUSH", new String(GameController.stringTable.getText(54 - aceFlush.handType)));
        assertEquals("FULL HOUSE", new String(GameController.stringTable.getText(54 - fullHouse.handType)));
        assertEquals(1, fullHouse.compareHands(aceFlush));
        assertEquals(1, aceFlush.compareHands(queenFlush));
        assertEquals(-1, twoPair.compareHands(queenFlush));
        // Threes full of jacks against sevens full of threes: the three of a kind decides first.
        Card[] threes = {card(0, 1, true), card(0, 9, true), card(0, 5, true), card(1, 2, true), card(1, 1, true)};
        Hand threesFull = rate(threes, card(2, 1, false), card(2, 9, false));
        assertEquals(-1, threesFull.compareHands(rate(threes, card(1, 5, false), card(2, 5, false))));
        // A straight made with both hole cards.
        Card[] low = {card(0, 3, true), card(3, 4, true), card(1, 5, true), card(2, 11, true), card(3, 0, true)};
        Hand straight = rate(low, card(0, 6, false), card(0, 7, false));
        assertEquals("STRAIGHT", new String(GameController.stringTable.getText(54 - straight.handType)));
        assertEquals(0, straight.compareHands(rate(low, card(2, 6, false), card(1, 7, false))));
        // A straight flush holds the cards of its own group, not a card of the same value before it.
        Card[] run = {card(0, 7, true), card(2, 7, true), card(2, 6, true), card(2, 5, true), card(2, 4, true)};
        Hand straightFlush = rate(run, card(2, 3, false), card(1, 0, false));
        assertEquals(8, straightFlush.handType);
        for (Card c : straightFlush.heldCards) {
            assertEquals(2, c.suit);
        }
    }

    @Test
    public void splitsMainAndSidePots() {
        // Seat 2 is all-in for 50 with the best hand; seat 3 folded after putting in 100.
        boolean[] live = {true, true, true, false};
        assertArrayEquals(new int[] {150, 0, 200, 0},
                GameEngine.splitPot(new int[] {100, 100, 50, 100}, live, new int[] {1, 2, 0, 0}, 0));
        // A tie shares the pot; the odd chip goes to the first winner after the dealer.
        boolean[] all = {true, true, true};
        assertArrayEquals(new int[] {22, 23, 0}, GameEngine.splitPot(new int[] {15, 15, 15}, all, new int[] {0, 0, 1}, 0));
        // Chips of a folded seat above the last live bet go to the last pot.
        assertArrayEquals(new int[] {0, 180, 0},
                GameEngine.splitPot(new int[] {100, 40, 40}, new boolean[] {false, true, true}, new int[] {0, 0, 1}, 0));
    }

    @Test
    public void chipsThatNobodyCalledGoBackToTheirOwnerAsNoWin() {
        // River: seat 0 is all-in for 3,000 with two pair, seat 1 for 1,000 with a flush.
        Racer pair = seat(0, card(0, 11, false), card(0, 3, false));
        Racer flush = new Racer(1, -1, 0, 0, false); // seated as the table does
        flush.hand.addCard(card(2, 12, false));
        flush.hand.addCard(card(2, 1, false));
        pair.handBet = 3000;
        flush.handBet = 1000;
        GameEngine.seats[0] = pair;
        GameEngine.seats[1] = flush;
        GameEngine.boardHand.reset();
        for (Card c : new Card[] {card(2, 11, true), card(2, 7, true), card(2, 4, true), card(1, 0, true), card(3, 0, true)}) {
            GameEngine.boardHand.addCard(c);
        }
        GameEngine.round = 3;
        GameEngine.tableState = 5;
        GameEngine.tick();
        assertEquals(2000, pair.chipStack.amount);
        assertEquals(2000, flush.chipStack.amount);
        assertEquals(0, pair.handsWon + pair.winStreak);
        assertEquals(1, flush.handsWon);
        assertEquals(new String(flush.nameChars) + " WINS", new String(GameState.messageLines[0]));
        assertEquals("$2,000", new String(GameState.messageLines[1]));
    }
}

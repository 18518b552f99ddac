/*
 * Builds a deck of 52 Card objects held in a Vector, ordered suit by suit with ranks 0 to 12.
 * Callers can draw from the front, remove a card that matches a given one, or shuffle. count
 * tracks the vector's size and drops by one on every removal. shuffle rebuilds the vector by
 * taking cards from random positions using the shared static Random.
 */
import java.util.Random;
import java.util.Vector;

public final class Deck {
    public Vector cards;
    public int count;
    public int initialCount;
    /**
     * One generator shared by every Deck, so shuffles of different decks draw from the same
     * sequence.
     */
    public static Random random = new Random();

    public Deck() {
        fill();
        // Always 52 here, because fill sets count before this copy is taken.
        this.initialCount = this.count;
    }

    private void fill() {
        this.cards = new Vector(52);
        this.count = 52;
        int suit = 0;
        int rank = 0;
        // Rank wraps after 12 and advances the suit, so i = 13 gives suit 1, rank 0 and i = 51
        // gives suit 3, rank 12.
        for (int i = 0; i != this.count; i++) {
            Card card = new Card(suit, rank);
            this.cards.addElement(card);
            rank++;
            if (rank > 12) {
                rank = 0;
                suit++;
            }
        }
    }

    /**
     * Takes the card at index 0 as the top of the deck. count drops together with the vector so
     * the bound used by indexOf stays in range.
     */
    public final Card draw() {
        Card card = (Card)this.cards.elementAt(0);
        this.cards.removeElementAt(0);
        this.count--;
        return card;
    }

    public final void remove(Card card) {
        int index = indexOf(card);
        // A card with no match in the deck is ignored, and count is left unchanged.
        if (index == -1) {
            return;
        }
        this.cards.removeElementAt(index);
        this.count--;
    }

    private int indexOf(Card card) {
        for (int i = 0; i != this.count; i++) {
            if (((Card)this.cards.elementAt(i)).sameAs(card)) {
                return i;
            }
        }
        return -1;
    }

    public final void shuffle() {
        Vector shuffled = new Vector(this.count);
        // Each pass shrinks cards by one, so the random index is always taken modulo the cards
        // still left.
        for (int i = 0; i != this.count; i++) {
            // The remainder is taken before Math.abs, so even Integer.MIN_VALUE gives an index.
            int index = Math.abs(random.nextInt() % this.cards.size());
            Object card = this.cards.elementAt(index);
            this.cards.removeElementAt(index);
            shuffled.addElement(card);
        }
        this.cards = shuffled;
    }
}

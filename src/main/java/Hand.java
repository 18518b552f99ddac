/*
 * Holds one player's cards and rates them against poker-style patterns, from a single high card up
 * to a top straight flush. computeOdds merges the card vector with extra cards into allCards,
 * counts the unseen copies of each value, then tries every pattern from weakest to strongest. For
 * each pattern, probability asks pickCards how many cards are missing within the face-up and
 * face-down limits. When nothing is missing, assignHeld fills heldCards; it must run right after
 * that pickCards call, because it reads the static counts pickCards left behind. The strongest
 * complete pattern, its values, a weighted score and a label are kept and copied into the saved
 * fields, which restoreDefaults copies back.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Hand
{
    /**
     * Pattern ids in the order computeOdds tries them; a later complete pattern overwrites an
     * earlier one, so the order runs from weakest to strongest.
     */
    public static final byte[] handTypeIds = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9
    };
    /**
     * Indexed by handType; describeHand starts listing held cards from this index. For example, a
     * pair (type 1, code 2) lists heldCards[2] to [4] after its value, while a full house (code 5)
     * lists none.
     */
    public static final byte[] handTypeCodes = {
        1, 2, 4, 3, 1, 1, 5, 4, 1, 1
    };
    /**
     * Score steps set by computeOdds from GameEngine.gamePhase: baseWeight is added per candidate
     * value tried and extraWeight between patterns, so the running weight only grows and every
     * pattern scores above every weaker one.
     */
    public static int baseWeight = 0, extraWeight = 0;
    /**
     * Per-phase choices: phases 0 and 1 both use index 0, and phase p above 0 uses index p-1; for
     * example, phase 2 gives baseWeight 9 and extraWeight 302.
     */
    public static short[] baseWeights = {
        5, 9, 13
    };
    public static short[] extraWeights = {
        300, 302, 305
    };
    /**
     * Scratch shared by every instance, parallel to allCards: assignHeld marks here the positions
     * chosen as filler cards.
     */
    private static boolean[] pickedExtra;
    /**
     * Marks the allCards positions that form the pattern itself; assignHeld lists these before the
     * filler cards.
     */
    private static boolean[] pickedFirst;
    /**
     * Per pattern slot (0-4 matched by value, 5 by the four-valued group), how many face-up [0]
     * and face-down [1] cards pickCards took; assignHeld reads them back.
     */
    private static byte[][] pickCounts;
    /**
     * Face-up cards claimed by the latest pickCards call, capped at 2; assignHeld keeps counting
     * from here when it adds filler.
     */
    private static int basePicked;
    /**
     * Face-down cards claimed so far, capped at GameEngine.SPEED_LIMITS for the current stage.
     */
    private static int extraPicked;
    /**
     * The group that the latest pickCards call counted values in (a straight flush), or -1 for
     * any group; assignHeld then takes the pattern cards from that group only.
     */
    private static int pickGroup;
    /**
     * Copies of each of the 13 values not in allCards (4 minus those seen); set by computeOdds and
     * read by probability.
     */
    private static byte[] rankRemaining = new byte[13];
    /**
     * Cards of each of the 4 groups not in allCards (13 minus those seen).
     */
    private static byte[] suitRemaining = new byte[4];
    /**
     * cardCount mirrors cards.size(): addCard, removeCard and clearCards update both, and setCard
     * changes neither.
     */
    public Vector cards;
    public int cardCount;
    /**
     * The player's cards plus the extra cards, sorted by computeOdds; null until computeOdds runs.
     */
    public Card[] allCards;
    /**
     * Score from computeOdds: the weight of the latest complete pattern times 32, plus weight
     * times scaled chance for each stronger, incomplete pattern tried after it.
     */
    public long outcomeWeight;
    public byte primaryRank;
    public byte secondaryRank;
    /**
     * Index of the card that paintCards shifts by highlightOffset; -1 for none.
     */
    public byte highlightIndex;
    public byte highlightOffset;
    /**
     * Cards of the best pattern, pattern cards first and then fillers. After initDefaults this is
     * the same array as savedCards, so assignHeld writes into both.
     */
    public Card[] heldCards;
    public byte heldCount;
    public Card[] savedCards;
    public byte savedCount;
    /**
     * -1 after reset; otherwise an index into handTypeCodes.
     */
    public byte handType;
    public byte savedType;
    public String handName;
    public String savedName;
    
    static
    {
        pickCounts = new byte[6][2];
    }
    
    /**
     * Leaves cards null, so the card-vector methods need readState first.
     */
    public Hand()
    {
        initDefaults();
    }
    
    /**
     * Copies into fresh arrays (allCards, heldCards, savedCards) but shares the cards vector and
     * the Card objects. The source must already have run computeOdds, since a null allCards makes
     * the length read throw. heldCards and savedCards end up as separate arrays here, and
     * savedCount takes the source's heldCount.
     */
    public Hand(final Hand source) {
        cards = source.cards;
        cardCount = source.cardCount;
        allCards = new Card[source.allCards.length];
        System.arraycopy(source.allCards, 0, allCards, 0, allCards.length);
        outcomeWeight = source.outcomeWeight;
        primaryRank = source.primaryRank;
        secondaryRank = source.secondaryRank;
        highlightIndex = source.highlightIndex;
        highlightOffset = source.highlightOffset;
        heldCards = new Card[source.heldCards.length];
        System.arraycopy(source.heldCards, 0, heldCards, 0, heldCards.length);
        heldCount = source.heldCount;
        savedCards = new Card[source.savedCards.length];
        System.arraycopy(source.savedCards, 0, savedCards, 0, savedCards.length);
        savedCount = source.heldCount;
        handType = source.handType;
        savedType = source.savedType;
        handName = source.handName;
        savedName = source.savedName;
    }
    
    public Hand(final int n) {
        cardCount = 0;
        cards = new Vector(n);
        initDefaults();
    }
    
    /**
     * Adds the given cards in order; capacity only sizes the vector.
     */
    public Hand(final Card[] array, final int capacity) {
        cardCount = array.length;
        cards = new Vector(capacity);
        for (int i = 0; i != cardCount; ++i) {
            cards.addElement(array[i]);
        }
        initDefaults();
    }
    
    /**
     * Sets the -1 sentinels and a fresh five-slot savedCards. restoreDefaults then makes heldCards
     * that same array and copies savedType, which is still 0 on a new object, over handType.
     */
    private void initDefaults() {
        handType = -1;
        primaryRank = -1;
        secondaryRank = -1;
        savedCards = new Card[5];
        highlightIndex = -1;
        restoreDefaults();
    }
    
    /**
     * Sets pose 0 on every allCards card that appears among the five heldCards slots and pose 1 on
     * the rest, whatever heldCount is. It needs allCards, so computeOdds must run first.
     */
    public final void markHeldCards() {
        for (int i = 0; i < allCards.length; ++i) {
            boolean b = false;
            for (int j = 0; j < 5; ++j) {
                if (allCards[i] == heldCards[j]) {
                    b = true;
                    break;
                }
            }
            if (b) {
                allCards[i].pose = 0;
            }
            else {
                allCards[i].pose = 1;
            }
        }
    }
    
    /**
     * Among non-null heldCards, a card with pose 0 gets pose n and any other pose becomes 4; after
     * markHeldCards every held card has pose 0, so all take n.
     */
    public final void markRemaining(final int n) {
        for (int i = 0; i < 5; ++i) {
            if (heldCards[i] != null) {
                if (heldCards[i].pose != 0) {
                    heldCards[i].pose = 4;
                }
                else {
                    heldCards[i].pose = (byte)n;
                }
            }
        }
    }
    
    /**
     * Resets pose to 0 on every card in the vector and every non-null savedCards slot.
     */
    public final void clearMarks() {
        for (int i = 0; i < cardCount; ++i) {
            ((Card)cards.elementAt(i)).pose = 0;
        }
        for (int j = 0; j < 5; ++j) {
            if (savedCards[j] != null) {
                savedCards[j].pose = 0;
            }
        }
    }
    
    /**
     * Selects every card, but only while GameEngine.stageIndex is 0; other stages leave the
     * selection unchanged.
     */
    public final void selectAll() {
        switch (GameEngine.stageIndex) {
            case 0: {
                for (int i = 0; i < cardCount; ++i) {
                    getCard(i).selected = true;
                }
            }
        }
    }
    
    /**
     * Rates the hand. array holds the extra cards, n is how many cards are still to be drawn, n2
     * is how many unseen cards they come from, and b limits the player's cards to as many as are
     * selected. Results land in handType, primaryRank, secondaryRank, heldCards, heldCount,
     * outcomeWeight and handName, and are then copied to the saved fields.
     */
    public final void computeOdds(final Card[] array, final int n, final int n2, final boolean b) {
        // A local count shadows the field, so the b branch can shrink it without changing
        // cardCount.
        int cardCount = this.cardCount;
        if (GameEngine.gamePhase == 0) {
            baseWeight = baseWeights[0];
            extraWeight = extraWeights[0];
        }
        else {
            baseWeight = baseWeights[GameEngine.gamePhase - 1];
            extraWeight = extraWeights[GameEngine.gamePhase - 1];
        }
        outcomeWeight = 0;
        // The first cardCount vector cards are taken, where cardCount is the number selected; for
        // example, 2 selected out of 5 takes positions 0 and 1.
        if (b) {
            cardCount = 0;
            for (int i = 0; i < this.cardCount; ++i) {
                if (((Card)cards.elementAt(i)).selected) {
                    ++cardCount;
                }
            }
        }
        pickedFirst = new boolean[cardCount + array.length];
        pickedExtra = new boolean[cardCount + array.length];
        heldCount = 0;
        allCards = new Card[cardCount + array.length];
        for (int j = 0; j < cardCount; ++j) {
            allCards[j] = (Card)cards.elementAt(j);
        }
        for (int k = 0; k < array.length; ++k) {
            allCards[k + cardCount] = array[k];
        }
        // Bubble sort by the rank, highest first; assignHeld and the filler step
        // rely on this order to take the highest cards first.
        for (int l = 0; l < allCards.length; ++l) {
            for (int n3 = 0; n3 < allCards.length - 1; ++n3) {
                if (allCards[n3].rank < allCards[n3 + 1].rank) {
                    final Card card = allCards[n3];
                    allCards[n3] = allCards[n3 + 1];
                    allCards[n3 + 1] = card;
                }
            }
        }
        // countRanks fills array2 with face-up and array3 with face-down counts per value; the
        // arrays are new, so no zeroing is needed.
        int[] array2 = new int[13];
        int[] array3 = new int[13];
        countRanks(array2, array3, false, false, -1);
        for (int n5 = 0; n5 < 13; ++n5) {
            rankRemaining[n5] = (byte)(4 - array2[n5] - array3[n5]);
        }
        // Same count by the suit; zeroing is requested because the arrays still
        // hold the value counts.
        countRanks(array2, array3, true, true, -1);
        for (int n6 = 0; n6 < 4; ++n6) {
            suitRemaining[n6] = (byte)(13 - array2[n6] - array3[n6]);
        }
        long n7 = 0;
        final byte[] array4 = new byte[6];
        final byte[] array5 = new byte[6];
        // n9 = n2*(n2-1)*...*(n2-n+1), the number of ordered draws; for example, n=2 and n2=46
        // give 2070. It stays 1 when n is 0.
        int n8 = n2;
        int n9 = 1;
        for (int n10 = 0; n10 != n; ++n10) {
            n9 *= n8;
            --n8;
        }
        // n11 and n12 record that some flush or some straight had a nonzero chance, and straight
        // flushes are tried only if both did. n13 records that a straight, flush or straight flush
        // was completed.
        int n11 = 0;
        int n12 = 0;
        int n13 = 0;
        final byte[] handTypeIds2 = Hand.handTypeIds;
        // n7 is the running weight, carried from one pattern to the next.
        for (int n14 = 0; n14 < handTypeIds2.length; ++n14) {
            final byte b2 = handTypeIds2[n14];
            byte b3 = 0;
            byte b4 = 0;
            for (int n15 = 0; n15 != 6; ++n15) {
                array5[n15] = 0;
                array4[n15] = 0;
            }
            // High card never fails: it settles on the highest value pickCards can supply at once,
            // or b5 ends at -1 when none can.
            if (b2 == 0) {
                array4[0] = 1;
                // highest single card that is already available
                byte b5 = 12;
                while (true) {
                    if (b5 < 0) {
                        break;
                    }
                    array5[0] = (byte)b5;
                    if (pickCards(array4, array5, new byte[6], false) == 0) {
                        break;
                    }
                    --b5;
                }
                assignHeld(array4, array5);
                // If b5 is 12 and baseWeight is 5, n7 becomes 65 and outcomeWeight becomes 2080.
                n7 += (b5 + 1) * baseWeight;
                outcomeWeight = n7 * 32L;
                handType = 0;
                primaryRank = b5;
                secondaryRank = -1;
            }
            else if (b2 == 1) {
                array4[0] = 2;
                // Tries each pair value from lowest up. A completed pattern resets outcomeWeight
                // to its certain score, while an incomplete one adds its weight times its chance
                // out of 32.
                while (b3 <= 12) {
                    array5[0] = b3;
                    int n16;
                    if ((n16 = probability(array4, array5, n, n2, n9, false)) == 32) {
                        assignHeld(array4, array5);
                        handType = 1;
                        primaryRank = b3;
                        secondaryRank = -1;
                        this.outcomeWeight = n7 * 32L;
                    }
                    else {
                        this.outcomeWeight += n7 * n16;
                    }
                    ++b3;
                    n7 += baseWeight;
                }
            }
            else if (b2 == 2) {
                array4[0] = 2;
                array4[1] = 2;
                // b3 is the higher pair and b4 the lower one; b4 counts up from 0 and breaks once
                // it passes b3, so each unordered pair of values is tried once.
                while (b3 <= 12) {
                    while (b4 <= 12) {
                        if (b4 != b3) {
                            if (b4 > b3) {
                                break;
                            }
                            array5[0] = b3;
                            array5[1] = b4;
                            int n17;
                            if ((n17 = probability(array4, array5, n, n2, n9, false)) == 32) {
                                assignHeld(array4, array5);
                                handType = 2;
                                primaryRank = b3;
                                secondaryRank = b4;
                                this.outcomeWeight = n7 * 32L;
                            }
                            else {
                                this.outcomeWeight += n7 * n17;
                            }
                        }
                        ++b4;
                        n7 += baseWeight;
                    }
                    b4 = 0;
                    ++b3;
                }
            }
            else if (b2 == 3) {
                array4[0] = 3;
                while (b3 <= 12) {
                    array5[0] = b3;
                    int n18;
                    if ((n18 = probability(array4, array5, n, n2, n9, false)) == 32) {
                        assignHeld(array4, array5);
                        handType = 3;
                        primaryRank = b3;
                        secondaryRank = -1;
                        this.outcomeWeight = n7 * 32L;
                    }
                    else {
                        this.outcomeWeight += n7 * n18;
                    }
                    ++b3;
                    n7 += baseWeight;
                }
            }
            else if (b2 == 4) {
                for (int n19 = 0; n19 < 5; ++n19) {
                    array4[n19] = 1;
                }
                // b6 is the top of five consecutive values; for b6 = 3 the first slot holds 12, so
                // the run 12,0,1,2,3 counts.
                for (byte b6 = 3; b6 <= 12; ++b6, n7 += baseWeight) {
                    int n20 = b6;
                    for (int n21 = 4; n21 >= 0; --n21) {
                        array5[n21] = (byte)n20;
                        --n20;
                    }
                    // lowest straight uses the ace as its first card
                    if (b6 == 3) {
                        array5[0] = 12;
                    }
                    int n22;
                    if ((n22 = probability(array4, array5, n, n2, n9, false)) == 32) {
                        assignHeld(array4, array5);
                        handType = 4;
                        primaryRank = b6;
                        secondaryRank = -1;
                        // For that low run the sort puts the 12 card first; moving it to the end
                        // gives the order 3,2,1,0,12, so the 12 counts as lowest.
                        if (heldCards[0].rank == 12 && heldCards[4].rank == 0) {
                            final Card card2 = heldCards[0];
                            for (int n23 = 1; n23 < 5; ++n23) {
                                heldCards[n23 - 1] = heldCards[n23];
                            }
                            heldCards[4] = card2;
                        }
                        this.outcomeWeight = n7 * 32L;
                        n13 = 1;
                    }
                    else {
                        this.outcomeWeight += n7 * n22;
                    }
                    // Any straight chance above zero allows straight flushes to be tried later.
                    if (n22 > 0) {
                        n12 = 1;
                    }
                }
            }
            else if (b2 == 5) {
                // Flush uses only slot 5, which needs five cards of one 4-valued group b3. n7 does
                // not grow inside this loop, so every group gets the same weight.
                array4[5] = 5;
                while (b3 < 4) {
                    array5[5] = b3;
                    int n24;
                    if ((n24 = probability(array4, array5, n, n2, n9, false)) == 32) {
                        assignHeld(array4, array5);
                        handType = 5;
                        // This is the highest 13-valued card of the flush, because held cards
                        // follow the descending sort.
                        primaryRank = heldCards[0].rank;
                        secondaryRank = -1;
                        this.outcomeWeight = n7 * 32L;
                        n13 = 1;
                    }
                    else {
                        this.outcomeWeight += n7 * n24;
                    }
                    if (n24 > 0) {
                        n11 = 1;
                    }
                    ++b3;
                }
            }
            else if (b2 == 6) {
                // Three of b3 and two of b7 for every distinct pair of values; n7 grows for every
                // b7, even when b7 equals b3.
                array4[0] = 3;
                array4[1] = 2;
                while (b3 <= 12) {
                    for (byte b7 = 0; b7 <= 12; ++b7) {
                        if (b7 != b3) {
                            array5[0] = b3;
                            array5[1] = b7;
                            int n25;
                            if ((n25 = probability(array4, array5, n, n2, n9, false)) == 32) {
                                assignHeld(array4, array5);
                                handType = 6;
                                primaryRank = b3;
                                secondaryRank = b7;
                                this.outcomeWeight = n7 * 32L;
                            }
                            else {
                                this.outcomeWeight += n7 * n25;
                            }
                        }
                        n7 += baseWeight;
                    }
                    ++b3;
                }
            }
            else if (b2 == 7) {
                array4[0] = 4;
                while (b3 <= 12) {
                    array5[0] = b3;
                    int n26;
                    if ((n26 = probability(array4, array5, n, n2, n9, false)) == 32) {
                        assignHeld(array4, array5);
                        handType = 7;
                        primaryRank = b3;
                        secondaryRank = -1;
                        this.outcomeWeight = n7 * 32L;
                    }
                    else {
                        this.outcomeWeight += n7 * n26;
                    }
                    ++b3;
                    n7 += baseWeight;
                }
            }
            else if (b2 == 8) {
                // straight flush is only possible when both a flush and a straight can be made
                if (n11 != 0 && n12 != 0) {
                    for (int n27 = 0; n27 < 5; ++n27) {
                        array4[n27] = 1;
                    }
                    for (byte b8 = 3; b8 <= 12; ++b8) {
                        int n28 = b8;
                        for (int n29 = 4; n29 >= 0; --n29) {
                            array5[n29] = (byte)n28;
                            --n28;
                        }
                        if (b8 == 3) {
                            array5[0] = 12;
                        }
                        // Each group is tried in turn. Slot 5 carries the group as a filter for
                        // pickCards (its required count stays 0), and probability counts one exact
                        // card per slot.
                        for (int n30 = 0; n30 != 4; ++n30) {
                            array5[5] = (byte)n30;
                            int n31;
                            if ((n31 = probability(array4, array5, n, n2, n9, true)) == 32) {
                                assignHeld(array4, array5);
                                // Moves a leading 12 card to the end, as for a plain straight.
                                if (heldCards[0].rank == 12 && heldCards[4].rank == 0) {
                                    final Card card3 = heldCards[0];
                                    for (int n32 = 1; n32 < 5; ++n32) {
                                        heldCards[n32 - 1] = heldCards[n32];
                                    }
                                    heldCards[4] = card3;
                                }
                                handType = 8;
                                primaryRank = b8;
                                secondaryRank = -1;
                                // A run topped by value 12 becomes type 9.
                                if (primaryRank == 12) {
                                    handType = 9;
                                }
                                this.outcomeWeight = n7 * 32L;
                                n13 = 1;
                            }
                            else {
                                this.outcomeWeight += n7 * n31;
                            }
                        }
                        n7 += baseWeight;
                    }
                }
            }
            // Moves n7 past this pattern's range; the baseWeight taken back for most patterns
            // offsets the last step of their loop. For example, with weights 5 and 300, n7 goes
            // from 65 to 365 after high card and from 430 to 725 after pairs.
            n7 += extraWeight;
            if (b2 > 0 && b2 != 5) {
                n7 -= baseWeight;
            }
        }
        // A name is made only when at least five cards were considered, five are held and a value
        // was found. The flag passed to describeHand is false for high card and whenever a
        // straight, flush or straight flush was completed.
        if (cardCount + array.length >= 5 && heldCount == 5 && primaryRank >= 0) {
            handName = describeHand(handTypeCodes[handType], primaryRank, secondaryRank, n13 == 0 && handType != 0);
        }
        // Snapshot for restoreDefaults. heldCards needs no copy when it is already the savedCards
        // array, as it is after initDefaults.
        savedCount = heldCount;
        savedType = handType;
        savedName = handName;
    }
    
    /**
     * Builds the label, comma separated: Card.getRankChars text for the primary value, then for
     * the secondary value if it is not -1, then for the rank of each held card from index n
     * on. For example, a pair (n = 2) adds heldCards[2], [3] and [4].
     */
    private String describeHand(final int n, final int n2, final int n3, final boolean b) {
        final StringBuffer sb = new StringBuffer();
        sb.insert(0, Card.getRankChars(n2, true, b));
        if (n3 >= 0) {
            sb.append(",");
            sb.append(Card.getRankChars(n3, true, b));
        }
        if (heldCards.length > 2) {
            for (int i = n; i < heldCards.length; ++i) {
                sb.append(",");
                sb.append(Card.getRankChars(heldCards[i].rank, false, false));
            }
        }
        return sb.toString();
    }
    
    /**
     * Turns the counts that the last pickCards call left in pickCounts into actual cards: first
     * the pattern cards, then filler cards up to five in total, written into heldCards with
     * heldCount set. It must follow a pickCards call for the same pattern, since it also continues
     * from basePicked and extraPicked.
     */
    private void assignHeld(final byte[] array, final byte[] array2) {
        for (int i = 0; i < pickedFirst.length; ++i) {
            pickedFirst[i] = false;
            pickedExtra[i] = false;
        }
        // Slots 0-4 match the rank and slot 5 the suit; scanning in
        // sorted order takes the highest matching cards first.
        for (int j = 0; j <= 5; ++j) {
            final byte b = array2[j];
            final byte b2 = pickCounts[j][0];
            final byte b3 = pickCounts[j][1];
            int i = 0;
            int n = 0;
            for (int k = 0; k < allCards.length; ++k) {
                final Card card = allCards[k];
                byte b4;
                if (j < 5) {
                    b4 = card.rank;
                }
                else {
                    b4 = card.suit;
                }
                if (b4 == b && (pickGroup < 0 || card.suit == pickGroup)) {
                    // A face-up match is taken while this slot's face-up quota lasts; otherwise a
                    // face-down match is taken while its face-down quota lasts.
                    if (i < b2 && !card.faceDown) {
                        pickedFirst[k] = true;
                        ++i;
                    }
                    else if (n < b3 && card.faceDown) {
                        pickedFirst[k] = true;
                        ++n;
                    }
                }
            }
        }
        // fill up to five cards with the remaining ones
        for (int l = 0; basePicked + extraPicked < 5 && l < allCards.length; ++l) {
            if (!pickedFirst[l]) {
                final Card card2 = allCards[l];
                if (!card2.faceDown) {
                    // Filler keeps the pattern's limits: at most 2 face-up cards and at most the
                    // stage's SPEED_LIMITS face-down cards, counting those the pattern already
                    // used.
                    if (basePicked >= 2) {
                        continue;
                    }
                    pickedExtra[l] = true;
                    ++basePicked;
                }
                else {
                    if (extraPicked >= GameEngine.SPEED_LIMITS[GameEngine.stageIndex]) {
                        continue;
                    }
                    pickedExtra[l] = true;
                    ++extraPicked;
                }
            }
        }
        // Pattern cards go first and fillers after, each group in sorted order; compareHands
        // relies on this layout.
        int n2 = 0;
        for (int n3 = 0; n3 < pickedFirst.length; ++n3) {
            if (pickedFirst[n3]) {
                heldCards[n2++] = allCards[n3];
            }
        }
        for (int n4 = 0; n4 < pickedExtra.length; ++n4) {
            if (pickedExtra[n4]) {
                heldCards[n2++] = allCards[n4];
            }
        }
        heldCount = (byte)n2;
    }
    
    /**
     * Tallies allCards by the rank (b false) or the suit (b true),
     * face-up cards into array and face-down cards into array2. b2 zeroes the first 13 or 4
     * entries first; otherwise counts add to what is there. A non-negative n keeps only cards
     * whose suit (or rank) equals n; for example, b false with n 2 counts ranks among cards whose
     * suit is 2.
     */
    private void countRanks(final int[] array, final int[] array2, final boolean b, final boolean b2, final int n) {
        final int n2 = b ? 4 : 13;
        if (b2) {
            for (int i = 0; i < n2; ++i) {
                array2[i] = (array[i] = 0);
            }
        }
        for (int j = 0; j < allCards.length; ++j) {
            final byte b3 = b ? allCards[j].suit : allCards[j].rank;
            int[] array3;
            if (n < 0) {
                if (allCards[j].faceDown) {
                    array3 = array2;
                }
                else {
                    array3 = array;
                }
            }
            else {
                if (n != (b ? allCards[j].rank : allCards[j].suit)) {
                    continue;
                }
                if (allCards[j].faceDown) {
                    array3 = array2;
                }
                else {
                    array3 = array;
                }
            }
            final int[] array4 = array3;
            final int n3 = b3;
            ++array4[n3];
        }
    }
    
    // Returns how many cards of the pattern are still missing.
    private int pickCards(final byte[] array, final byte[] array2, final byte[] array3, final boolean b) {
        // Matches the pattern against allCards, spending the face-up allowance (2) and the
        // face-down allowance (stage limit). array3 receives how many cards each slot still lacks,
        // and pickCounts how many of each kind were taken. With b set, values are counted only
        // among cards whose suit equals array2[5].
        int n = 0;
        basePicked = 0;
        extraPicked = 0;
        pickGroup = b ? array2[5] : -1;
        final byte b2 = GameEngine.SPEED_LIMITS[GameEngine.stageIndex];
        final int[] array4 = new int[13];
        final int[] array5 = new int[13];
        countRanks(array4, array5, false, b, b ? array2[5] : -1);
        // Orders slots 0-4: values found only face-down first, then only face-up, then both, then
        // neither. Slots with a single source therefore claim it before slots with a choice use up
        // the shared allowances.
        final int[] array6 = new int[5];
        int n2 = 0;
        for (int i = 0; i < 5; ++i) {
            final byte b3 = array2[i];
            if (array5[b3] >= 1 && array4[b3] == 0) {
                array6[n2++] = i;
            }
        }
        for (int j = 0; j < 5; ++j) {
            final byte b4 = array2[j];
            if (array5[b4] == 0 && array4[b4] >= 1) {
                array6[n2++] = j;
            }
        }
        for (int k = 0; k < 5; ++k) {
            final byte b5 = array2[k];
            if (array5[b5] >= 1 && array4[b5] >= 1) {
                array6[n2++] = k;
            }
        }
        for (int l = 0; l < 5; ++l) {
            final byte b6 = array2[l];
            if (array5[b6] == 0 && array4[b6] == 0) {
                array6[n2++] = l;
            }
        }
        // Slot 5 is handled last because it recounts array4 and array5 by group, which overwrites
        // the value counts the other slots need.
        for (int n3 = 0; n3 <= 5; ++n3) {
            int n4 = n3;
            if (n3 < 5) {
                n4 = array6[n3];
            }
            int n5 = array[n4];
            final byte b7 = array2[n4];
            pickCounts[n4][1] = (pickCounts[n4][0] = 0);
            int n6 = 0;
            int n7 = 0;
            if (n5 > 0) {
                if (n4 == 5) {
                    if (b) {
                        continue;
                    }
                    countRanks(array4, array5, true, true, -1);
                }
                final int n8 = array4[b7] + array5[b7];
                if (n8 > 0) {
                    // Face-down cards are spent before face-up ones; the counts are decremented so
                    // a later slot with the same value cannot reuse them.
                    while (n5 > 0 && array5[b7] > 0 && extraPicked < b2) {
                        --array5[b7];
                        ++n7;
                        ++extraPicked;
                        --n5;
                    }
                    while (n5 > 0 && array4[b7] > 0 && basePicked < 2) {
                        --array4[b7];
                        ++n6;
                        ++basePicked;
                        --n5;
                    }
                    pickCounts[n4][0] = (byte)n6;
                    pickCounts[n4][1] = (byte)n7;
                }
                if (n5 < 0) {
                    n5 = 0;
                }
                // Whatever the allowances could not cover counts as missing; for example, a pair
                // of value 7 with one face-up 7 and no face-down 7 adds 1.
                n += n5;
            }
            array3[n4] = (byte)n5;
        }
        return n;
    }
    
    // Scaled chance of completing the pattern; 32 means it is already complete.
    private int probability(final byte[] array, final byte[] array2, final int n, final int n2, final long n3, final boolean b) {
        // Returns the chance of completing the pattern in n draws from n2 unseen cards, scaled so
        // that 32 is certain. It counts ordered draws: ways to supply the missing cards, times
        // C(n, missing) positions for them, times ways to fill the other draws, divided by n3.
        final byte[] array3 = new byte[6];
        final int pickCards;
        if ((pickCards = pickCards(array, array2, array3, b)) == 0) {
            return 32;
        }
        // More cards missing than draws left makes the pattern impossible.
        if (n < pickCards) {
            return 0;
        }
        final int combinations = combinations(n, pickCards);
        long n4 = 1;
        int n6 = 0;
        // For each slot still lacking cards, multiplies the falling product of its unseen copies;
        // with b set (straight flush) each slot counts exactly one card and slot 5 is skipped. n6
        // collects the copies involved, which are removed from the pool for the other draws.
        for (int j = 0; j != 6; ++j) {
            if (array3[j] != 0) {
                int n7;
                if (b) {
                    if (j == 5) {
                        continue;
                    }
                    n7 = 1;
                }
                else {
                    n7 = ((j == 5) ? suitRemaining : rankRemaining)[array2[j]];
                }
                n6 += n7;
                for (int k = 0; k < array3[j]; ++k) {
                    n4 *= n7;
                    --n7;
                    if (n7 == 0) {
                        break;
                    }
                }
            }
        }
        // The remaining draws come from the n2 - n6 cards that do not help the pattern.
        if (n > pickCards) {
            int n8 = n2 - n6;
            for (int l = pickCards; l < n; ++l) {
                n4 *= n8;
                --n8;
                if (n8 == 0) {
                    break;
                }
            }
        }
        // For example, with one card missing, 2 copies unseen, n=2 and n2=46: n4 = 2*44 = 88,
        // C(2,1) = 2 and n3 = 2070, so 88*2*32/2070 gives 2.
        return (int)(n4 * combinations * 32L / n3);
    }
    
    /**
     * Binomial coefficient from int factorials; 13! exceeds int, so n must stay at 12 or below.
     */
    private int combinations(final int n, final int n2) {
        return factorial(n) / (factorial(n - n2) * factorial(n2));
    }
    
    private static int factorial(final int n) {
        int n2 = 1;
        for (int i = n; i > 1; --i) {
            n2 *= i;
        }
        return n2;
    }
    
    /**
     * Counts the selected cards, then returns them in vector order.
     */
    public final Card[] getSelectedCards() {
        int n = 0;
        for (int i = 0; i != cardCount; ++i) {
            if (((Card)cards.elementAt(i)).selected) {
                ++n;
            }
        }
        final Card[] array = new Card[n];
        for (int j = 0, k = 0; j != cardCount; ++j) {
            if (((Card)cards.elementAt(j)).selected) {
                array[k++] = (Card)cards.elementAt(j);
            }
        }
        return array;
    }
    
    public final Card getCard(final int n) {
        return (Card)cards.elementAt(n);
    }
    
    /**
     * Replaces the card at n; the size and cardCount stay the same.
     */
    public final void setCard(final int n, final Card card) {
        cards.removeElementAt(n);
        cards.insertElementAt(card, n);
    }
    
    /**
     * Appends the card and keeps cardCount in step.
     */
    public final void addCard(final Card card) {
        cards.addElement(card);
        ++cardCount;
    }
    
    /**
     * Sets the rating fields to -1 or null and empties the vector; heldCards, savedCards and
     * outcomeWeight keep their contents.
     */
    public final void reset() {
        savedType = -1;
        handType = -1;
        savedName = null;
        handName = null;
        primaryRank = -1;
        secondaryRank = -1;
        highlightIndex = -1;
        clearCards();
    }
    
    private void clearCards() {
        while (cards.size() > 0) {
            cards.removeElementAt(0);
        }
        cardCount = 0;
    }
    
    public final void removeCard(final int n) {
        cards.removeElementAt(n);
        --cardCount;
    }
    
    /**
     * Draws cards left to right from x = n at y = n2 and returns the x after the last drawn card.
     * Only selected cards are drawn unless b2 is set. The highlighted card is shifted vertically
     * by highlightOffset, and drawing stops early when Card.draw returns false.
     */
    public final int paintCards(final Graphics graphics, int n, final int n2, final boolean b, final boolean b2) {
        for (int i = 0; i < cardCount; ++i) {
            byte b3;
            if (i == highlightIndex) {
                b3 = highlightOffset;
            }
            else {
                b3 = 0;
            }
            final Card card;
            if ((card = (Card)cards.elementAt(i)).selected || b2) {
                // With b set, every card but the last overlaps the next, because the step from
                // Card.getBackFrame(true) is reduced by 2.
                final boolean b4 = (b && i < cardCount - 1);
                final int n3 = Card.getBackFrame(b4) - (b4 ? 2 : 0);
                if (!card.draw(graphics, n, n2 + b3, true)) {
                    break;
                }
                n += n3;
            }
        }
        return n;
    }
    
    /**
     * Makes heldCards the savedCards array itself, with no copy, and restores the count, type and
     * name from the snapshot computeOdds took.
     */
    public final void restoreDefaults() {
        heldCards = savedCards;
        heldCount = savedCount;
        handType = savedType;
        handName = savedName;
    }
    
    /**
     * True when five cards are held and handType is not 10.
     */
    public final boolean isFiveCardHand() {
        return handType != 10 && heldCount == 5;
    }
    
    /**
     * Returns 1 when this hand beats the other, -1 when it loses and 0 on a tie. handType decides
     * first; then held cards are compared position by position by the rank. Since
     * pattern cards come first, two pairs compare their pair values before the fillers.
     */
    public final int compareHands(final Hand other) {
        if (other.handType > handType) {
            return -1;
        }
        if (other.handType < handType) {
            return 1;
        }
        // This object's heldCount is used for both hands, so the other hand must hold at least as
        // many cards.
        for (int i = 0; i < heldCount; ++i) {
            final byte suit = heldCards[i].rank;
            final byte suit2 = other.heldCards[i].rank;
            if (suit > suit2) {
                return 1;
            }
            if (suit < suit2) {
                return -1;
            }
        }
        return 0;
    }
    
    /**
     * Writes the held-card count, each held card, outcomeWeight, handType, primaryRank and
     * secondaryRank. An error is passed on to the caller, which then keeps no partial record.
     */
    public final void writeState(final DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeByte(heldCount);
            for (int i = 0; i != heldCount; ++i) {
                heldCards[i].save(dataOutputStream);
            }
            dataOutputStream.writeLong(outcomeWeight);
            dataOutputStream.writeByte(handType);
            dataOutputStream.writeByte(primaryRank);
            dataOutputStream.writeByte(secondaryRank);
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
    }
    
    /**
     * Reads the record in writeState's field order. The cards become both the new card vector and
     * the first heldCards slots, so heldCards must already be long enough (five after
     * initDefaults). An error, such as a truncated record, is passed on to the caller.
     */
    public final void readState(final DataInputStream dataInputStream) {
        try {
            cardCount = dataInputStream.readByte();
            cards = new Vector(cardCount);
            for (int i = 0; i != cardCount; ++i) {
                final Card card;
                (card = new Card()).load(dataInputStream);
                cards.addElement(card);
                heldCards[i] = card;
            }
            heldCount = (byte)cardCount;
            outcomeWeight = dataInputStream.readLong();
            handType = dataInputStream.readByte();
            primaryRank = dataInputStream.readByte();
            secondaryRank = dataInputStream.readByte();
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
    }
}

/*
 * Holds one player's cards and rates them against poker-style patterns, from a single high card up
 * to a top straight flush. computeOdds merges the card vector with extra cards into allCards,
 * counts the unseen copies of each value, then tries every pattern from weakest to strongest. For
 * each pattern, probability asks pickCards how many cards are missing within the hole and
 * board limits. When nothing is missing, assignHeld fills heldCards; it must run right after
 * that pickCards call, because it reads the static counts pickCards left behind. The strongest
 * complete pattern, its values, a weighted score and a label are kept and copied into the saved
 * fields, which restoreSaved copies back.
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
    public static final byte[] labelStart = {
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
    private static boolean[] pickedFiller;
    /**
     * Marks the allCards positions that form the pattern itself; assignHeld lists these before the
     * filler cards.
     */
    private static boolean[] pickedPattern;
    /**
     * Per pattern slot (0-4 matched by value, 5 by the four-valued group), how many hole [0]
     * and board [1] cards pickCards took; assignHeld reads them back.
     */
    private static byte[][] pickCounts;
    /**
     * Hole cards claimed by the latest pickCards call, capped at 2; assignHeld keeps counting
     * from here when it adds filler.
     */
    private static int holePicked;
    /**
     * Board cards claimed so far, capped at GameEngine.BOARD_CARD_LIMITS for the current game type.
     */
    private static int boardPicked;
    /**
     * The group that the latest pickCards call counted values in (a straight flush), or -1 for
     * any group; assignHeld then takes the pattern cards from that group only.
     */
    private static int pickSuit;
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
     * -1 after reset; otherwise an index into labelStart.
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
    
    public Hand(final int capacity) {
        cardCount = 0;
        cards = new Vector(capacity);
        initDefaults();
    }
    
    /**
     * Adds the given cards in order; capacity only sizes the vector.
     */
    public Hand(final Card[] initialCards, final int capacity) {
        cardCount = initialCards.length;
        cards = new Vector(capacity);
        for (int i = 0; i != cardCount; ++i) {
            cards.addElement(initialCards[i]);
        }
        initDefaults();
    }
    
    /**
     * Sets the -1 sentinels and a fresh five-slot savedCards. restoreSaved then makes heldCards
     * that same array and copies savedType, which is still 0 on a new object, over handType.
     */
    private void initDefaults() {
        handType = -1;
        primaryRank = -1;
        secondaryRank = -1;
        savedCards = new Card[5];
        highlightIndex = -1;
        restoreSaved();
    }
    
    /**
     * Sets pose 0 on every allCards card that appears among the five heldCards slots and pose 1 on
     * the rest, whatever heldCount is. It needs allCards, so computeOdds must run first.
     */
    public final void markHeldCards() {
        for (int i = 0; i < allCards.length; ++i) {
            boolean held = false;
            for (int j = 0; j < 5; ++j) {
                if (allCards[i] == heldCards[j]) {
                    held = true;
                    break;
                }
            }
            if (held) {
                allCards[i].pose = 0;
            }
            else {
                allCards[i].pose = 1;
            }
        }
    }
    
    /**
     * Among non-null heldCards, a card with pose 0 gets pose newPose and any other pose becomes 4;
     * after markHeldCards every held card has pose 0, so all take newPose.
     */
    public final void markRemaining(final int newPose) {
        for (int i = 0; i < 5; ++i) {
            if (heldCards[i] != null) {
                if (heldCards[i].pose != 0) {
                    heldCards[i].pose = 4;
                }
                else {
                    heldCards[i].pose = (byte)newPose;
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
     * Selects every card, but only while GameEngine.gameType is 0; other game types leave the
     * selection unchanged.
     */
    public final void selectAll() {
        switch (GameEngine.gameType) {
            case 0: {
                for (int i = 0; i < cardCount; ++i) {
                    getCard(i).selected = true;
                }
            }
        }
    }
    
    /**
     * Rates the hand. extraCards holds the extra cards, drawsLeft is how many cards are still to be
     * drawn, unseen is how many unseen cards they come from, and selectedOnly limits the player's
     * cards to as many as are selected. Results land in handType, primaryRank, secondaryRank,
     * heldCards, heldCount, outcomeWeight and handName, and are then copied to the saved fields.
     */
    public final void computeOdds(final Card[] extraCards, final int drawsLeft, final int unseen, final boolean selectedOnly) {
        // A local count shadows the field, so the selectedOnly branch can shrink it without
        // changing cardCount.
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
        if (selectedOnly) {
            cardCount = 0;
            for (int i = 0; i < this.cardCount; ++i) {
                if (((Card)cards.elementAt(i)).selected) {
                    ++cardCount;
                }
            }
        }
        pickedPattern = new boolean[cardCount + extraCards.length];
        pickedFiller = new boolean[cardCount + extraCards.length];
        heldCount = 0;
        allCards = new Card[cardCount + extraCards.length];
        for (int j = 0; j < cardCount; ++j) {
            allCards[j] = (Card)cards.elementAt(j);
        }
        for (int k = 0; k < extraCards.length; ++k) {
            allCards[k + cardCount] = extraCards[k];
        }
        // Bubble sort by the rank, highest first; assignHeld and the filler step
        // rely on this order to take the highest cards first.
        for (int pass = 0; pass < allCards.length; ++pass) {
            for (int index = 0; index < allCards.length - 1; ++index) {
                if (allCards[index].rank < allCards[index + 1].rank) {
                    final Card card = allCards[index];
                    allCards[index] = allCards[index + 1];
                    allCards[index + 1] = card;
                }
            }
        }
        // countCards fills holeCounts and boardCounts with the counts per value;
        // the arrays are new, so no zeroing is needed.
        int[] holeCounts = new int[13];
        int[] boardCounts = new int[13];
        countCards(holeCounts, boardCounts, false, false, -1);
        for (int rank = 0; rank < 13; ++rank) {
            rankRemaining[rank] = (byte)(4 - holeCounts[rank] - boardCounts[rank]);
        }
        // Same count by the suit; zeroing is requested because the arrays still
        // hold the value counts.
        countCards(holeCounts, boardCounts, true, true, -1);
        for (int suit = 0; suit < 4; ++suit) {
            suitRemaining[suit] = (byte)(13 - holeCounts[suit] - boardCounts[suit]);
        }
        long weight = 0;
        final byte[] needed = new byte[6];
        final byte[] values = new byte[6];
        // orderedDraws = unseen*(unseen-1)*...*(unseen-drawsLeft+1), the number of ordered draws;
        // for example, drawsLeft=2 and unseen=46 give 2070. It stays 1 when drawsLeft is 0.
        int pool = unseen;
        int orderedDraws = 1;
        for (int draw = 0; draw != drawsLeft; ++draw) {
            orderedDraws *= pool;
            --pool;
        }
        // flushChance and straightChance record that some flush or some straight had a nonzero
        // chance, and straight flushes are tried only if both did. straightOrFlushMade records that
        // a straight, flush or straight flush was completed.
        int flushChance = 0;
        int straightChance = 0;
        int straightOrFlushMade = 0;
        final byte[] typeIds = Hand.handTypeIds;
        // weight is the running weight, carried from one pattern to the next.
        for (int typeIndex = 0; typeIndex < typeIds.length; ++typeIndex) {
            final byte type = typeIds[typeIndex];
            byte value = 0;
            byte lowerValue = 0;
            for (int slot = 0; slot != 6; ++slot) {
                values[slot] = 0;
                needed[slot] = 0;
            }
            // High card never fails: it settles on the highest value pickCards can supply at once,
            // or highRank ends at -1 when none can.
            if (type == 0) {
                needed[0] = 1;
                // highest single card that is already available
                byte highRank = 12;
                while (true) {
                    if (highRank < 0) {
                        break;
                    }
                    values[0] = (byte)highRank;
                    if (pickCards(needed, values, new byte[6], false) == 0) {
                        break;
                    }
                    --highRank;
                }
                assignHeld(needed, values);
                // If highRank is 12 and baseWeight is 5, weight becomes 65 and outcomeWeight
                // becomes 2080.
                weight += (highRank + 1) * baseWeight;
                outcomeWeight = weight * 32L;
                handType = 0;
                primaryRank = highRank;
                secondaryRank = -1;
            }
            else if (type == 1) {
                needed[0] = 2;
                // Tries each pair value from lowest up. A completed pattern resets outcomeWeight
                // to its certain score, while an incomplete one adds its weight times its chance
                // out of 32.
                while (value <= 12) {
                    values[0] = value;
                    int chance;
                    if ((chance = probability(needed, values, drawsLeft, unseen, orderedDraws, false)) == 32) {
                        assignHeld(needed, values);
                        handType = 1;
                        primaryRank = value;
                        secondaryRank = -1;
                        this.outcomeWeight = weight * 32L;
                    }
                    else {
                        this.outcomeWeight += weight * chance;
                    }
                    ++value;
                    weight += baseWeight;
                }
            }
            else if (type == 2) {
                needed[0] = 2;
                needed[1] = 2;
                // value is the higher pair and lowerValue the lower one; lowerValue counts up from 0
                // and breaks once it passes value, so each unordered pair of values is tried once.
                while (value <= 12) {
                    while (lowerValue <= 12) {
                        if (lowerValue != value) {
                            if (lowerValue > value) {
                                break;
                            }
                            values[0] = value;
                            values[1] = lowerValue;
                            int chance;
                            if ((chance = probability(needed, values, drawsLeft, unseen, orderedDraws, false)) == 32) {
                                assignHeld(needed, values);
                                handType = 2;
                                primaryRank = value;
                                secondaryRank = lowerValue;
                                this.outcomeWeight = weight * 32L;
                            }
                            else {
                                this.outcomeWeight += weight * chance;
                            }
                        }
                        ++lowerValue;
                        weight += baseWeight;
                    }
                    lowerValue = 0;
                    ++value;
                }
            }
            else if (type == 3) {
                needed[0] = 3;
                while (value <= 12) {
                    values[0] = value;
                    int chance;
                    if ((chance = probability(needed, values, drawsLeft, unseen, orderedDraws, false)) == 32) {
                        assignHeld(needed, values);
                        handType = 3;
                        primaryRank = value;
                        secondaryRank = -1;
                        this.outcomeWeight = weight * 32L;
                    }
                    else {
                        this.outcomeWeight += weight * chance;
                    }
                    ++value;
                    weight += baseWeight;
                }
            }
            else if (type == 4) {
                for (int slot = 0; slot < 5; ++slot) {
                    needed[slot] = 1;
                }
                // topRank is the top of five consecutive values; for topRank = 3 the first slot holds
                // 12, so the run 12,0,1,2,3 counts.
                for (byte topRank = 3; topRank <= 12; ++topRank, weight += baseWeight) {
                    int runRank = topRank;
                    for (int slot = 4; slot >= 0; --slot) {
                        values[slot] = (byte)runRank;
                        --runRank;
                    }
                    // lowest straight uses the ace as its first card
                    if (topRank == 3) {
                        values[0] = 12;
                    }
                    int chance;
                    if ((chance = probability(needed, values, drawsLeft, unseen, orderedDraws, false)) == 32) {
                        assignHeld(needed, values);
                        handType = 4;
                        primaryRank = topRank;
                        secondaryRank = -1;
                        // For that low run the sort puts the 12 card first; moving it to the end
                        // gives the order 3,2,1,0,12, so the 12 counts as lowest.
                        if (heldCards[0].rank == 12 && heldCards[4].rank == 0) {
                            final Card ace = heldCards[0];
                            for (int i = 1; i < 5; ++i) {
                                heldCards[i - 1] = heldCards[i];
                            }
                            heldCards[4] = ace;
                        }
                        this.outcomeWeight = weight * 32L;
                        straightOrFlushMade = 1;
                    }
                    else {
                        this.outcomeWeight += weight * chance;
                    }
                    // Any straight chance above zero allows straight flushes to be tried later.
                    if (chance > 0) {
                        straightChance = 1;
                    }
                }
            }
            else if (type == 5) {
                // Flush uses only slot 5, which needs five cards of one 4-valued group value. weight
                // does not grow inside this loop, so every group gets the same weight.
                needed[5] = 5;
                while (value < 4) {
                    values[5] = value;
                    int chance;
                    if ((chance = probability(needed, values, drawsLeft, unseen, orderedDraws, false)) == 32) {
                        assignHeld(needed, values);
                        handType = 5;
                        // This is the highest 13-valued card of the flush, because held cards
                        // follow the descending sort.
                        primaryRank = heldCards[0].rank;
                        secondaryRank = -1;
                        this.outcomeWeight = weight * 32L;
                        straightOrFlushMade = 1;
                    }
                    else {
                        this.outcomeWeight += weight * chance;
                    }
                    if (chance > 0) {
                        flushChance = 1;
                    }
                    ++value;
                }
            }
            else if (type == 6) {
                // Three of value and two of pairRank for every distinct pair of values; weight grows
                // for every pairRank, even when pairRank equals value.
                needed[0] = 3;
                needed[1] = 2;
                while (value <= 12) {
                    for (byte pairRank = 0; pairRank <= 12; ++pairRank) {
                        if (pairRank != value) {
                            values[0] = value;
                            values[1] = pairRank;
                            int chance;
                            if ((chance = probability(needed, values, drawsLeft, unseen, orderedDraws, false)) == 32) {
                                assignHeld(needed, values);
                                // A pair above the three sorts first; moving it to the end puts
                                // the three first, so compareHands ranks by the three, then the pair.
                                if (pairRank > value) {
                                    final Card first = heldCards[0];
                                    final Card second = heldCards[1];
                                    for (int i = 2; i < 5; ++i) {
                                        heldCards[i - 2] = heldCards[i];
                                    }
                                    heldCards[3] = first;
                                    heldCards[4] = second;
                                }
                                handType = 6;
                                primaryRank = value;
                                secondaryRank = pairRank;
                                this.outcomeWeight = weight * 32L;
                            }
                            else {
                                this.outcomeWeight += weight * chance;
                            }
                        }
                        weight += baseWeight;
                    }
                    ++value;
                }
            }
            else if (type == 7) {
                needed[0] = 4;
                while (value <= 12) {
                    values[0] = value;
                    int chance;
                    if ((chance = probability(needed, values, drawsLeft, unseen, orderedDraws, false)) == 32) {
                        assignHeld(needed, values);
                        handType = 7;
                        primaryRank = value;
                        secondaryRank = -1;
                        this.outcomeWeight = weight * 32L;
                    }
                    else {
                        this.outcomeWeight += weight * chance;
                    }
                    ++value;
                    weight += baseWeight;
                }
            }
            else if (type == 8) {
                // straight flush is only possible when both a flush and a straight can be made
                if (flushChance != 0 && straightChance != 0) {
                    for (int slot = 0; slot < 5; ++slot) {
                        needed[slot] = 1;
                    }
                    for (byte topRank = 3; topRank <= 12; ++topRank) {
                        int runRank = topRank;
                        for (int slot = 4; slot >= 0; --slot) {
                            values[slot] = (byte)runRank;
                            --runRank;
                        }
                        if (topRank == 3) {
                            values[0] = 12;
                        }
                        // Each group is tried in turn. Slot 5 carries the group as a filter for
                        // pickCards (its required count stays 0), and probability counts one exact
                        // card per slot.
                        for (int suit = 0; suit != 4; ++suit) {
                            values[5] = (byte)suit;
                            int chance;
                            if ((chance = probability(needed, values, drawsLeft, unseen, orderedDraws, true)) == 32) {
                                assignHeld(needed, values);
                                // Moves a leading 12 card to the end, as for a plain straight.
                                if (heldCards[0].rank == 12 && heldCards[4].rank == 0) {
                                    final Card ace = heldCards[0];
                                    for (int i = 1; i < 5; ++i) {
                                        heldCards[i - 1] = heldCards[i];
                                    }
                                    heldCards[4] = ace;
                                }
                                handType = 8;
                                primaryRank = topRank;
                                secondaryRank = -1;
                                // A run topped by value 12 becomes type 9.
                                if (primaryRank == 12) {
                                    handType = 9;
                                }
                                this.outcomeWeight = weight * 32L;
                                straightOrFlushMade = 1;
                            }
                            else {
                                this.outcomeWeight += weight * chance;
                            }
                        }
                        weight += baseWeight;
                    }
                }
            }
            // Moves weight past this pattern's range; the baseWeight taken back for most patterns
            // offsets the last step of their loop. For example, with weights 5 and 300, weight goes
            // from 65 to 365 after high card and from 430 to 725 after pairs.
            weight += extraWeight;
            if (type > 0 && type != 5) {
                weight -= baseWeight;
            }
        }
        // A name is made only when at least five cards were considered, five are held and a value
        // was found. The flag passed to describeHand is false for high card and whenever a
        // straight, flush or straight flush was completed.
        if (cardCount + extraCards.length >= 5 && heldCount == 5 && primaryRank >= 0) {
            handName = describeHand(labelStart[handType], primaryRank, secondaryRank, straightOrFlushMade == 0 && handType != 0);
        }
        // Snapshot for restoreSaved. heldCards needs no copy when it is already the savedCards
        // array, as it is after initDefaults.
        savedCount = heldCount;
        savedType = handType;
        savedName = handName;
    }
    
    /**
     * Builds the label, comma separated: Card.getRankChars text for the primary value, then for
     * the secondary value if it is not -1, then for the rank of each held card from index listFrom
     * on. For example, a pair (listFrom = 2) adds heldCards[2], [3] and [4].
     */
    private String describeHand(final int listFrom, final int primary, final int secondary, final boolean longForm) {
        final StringBuffer sb = new StringBuffer();
        sb.insert(0, Card.getRankChars(primary, true, longForm));
        if (secondary >= 0) {
            sb.append(",");
            sb.append(Card.getRankChars(secondary, true, longForm));
        }
        if (heldCards.length > 2) {
            for (int i = listFrom; i < heldCards.length; ++i) {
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
     * from holePicked and boardPicked.
     */
    private void assignHeld(final byte[] needed, final byte[] values) {
        for (int i = 0; i < pickedPattern.length; ++i) {
            pickedPattern[i] = false;
            pickedFiller[i] = false;
        }
        // Slots 0-4 match the rank and slot 5 the suit; scanning in
        // sorted order takes the highest matching cards first.
        for (int slot = 0; slot <= 5; ++slot) {
            final byte value = values[slot];
            final byte holeQuota = pickCounts[slot][0];
            final byte boardQuota = pickCounts[slot][1];
            int holeTaken = 0;
            int boardTaken = 0;
            for (int k = 0; k < allCards.length; ++k) {
                final Card card = allCards[k];
                byte cardValue;
                if (slot < 5) {
                    cardValue = card.rank;
                }
                else {
                    cardValue = card.suit;
                }
                if (cardValue == value && (pickSuit < 0 || card.suit == pickSuit)) {
                    // A hole match is taken while this slot's hole quota lasts; otherwise a
                    // board match is taken while its board quota lasts.
                    if (holeTaken < holeQuota && !card.onBoard) {
                        pickedPattern[k] = true;
                        ++holeTaken;
                    }
                    else if (boardTaken < boardQuota && card.onBoard) {
                        pickedPattern[k] = true;
                        ++boardTaken;
                    }
                }
            }
        }
        // fill up to five cards with the remaining ones
        for (int l = 0; holePicked + boardPicked < 5 && l < allCards.length; ++l) {
            if (!pickedPattern[l]) {
                final Card card = allCards[l];
                if (!card.onBoard) {
                    // Filler keeps the pattern's limits: at most 2 hole cards and at most the
                    // game type's BOARD_CARD_LIMITS board cards, counting those the pattern already
                    // used.
                    if (holePicked >= 2) {
                        continue;
                    }
                    pickedFiller[l] = true;
                    ++holePicked;
                }
                else {
                    if (boardPicked >= GameEngine.BOARD_CARD_LIMITS[GameEngine.gameType]) {
                        continue;
                    }
                    pickedFiller[l] = true;
                    ++boardPicked;
                }
            }
        }
        // Pattern cards go first and fillers after, each group in sorted order; compareHands
        // relies on this layout.
        int count = 0;
        for (int index = 0; index < pickedPattern.length; ++index) {
            if (pickedPattern[index]) {
                heldCards[count++] = allCards[index];
            }
        }
        for (int index = 0; index < pickedFiller.length; ++index) {
            if (pickedFiller[index]) {
                heldCards[count++] = allCards[index];
            }
        }
        heldCount = (byte)count;
    }
    
    /**
     * Tallies allCards by the rank (bySuit false) or the suit (bySuit true),
     * hole cards into holeCounts and board cards into boardCounts. clear zeroes the first 13
     * or 4 entries first; otherwise counts add to what is there. A non-negative filter keeps only
     * cards whose suit (or rank) equals filter; for example, bySuit false with filter 2 counts ranks
     * among cards whose suit is 2.
     */
    private void countCards(final int[] holeCounts, final int[] boardCounts, final boolean bySuit, final boolean clear, final int filter) {
        final int size = bySuit ? 4 : 13;
        if (clear) {
            for (int i = 0; i < size; ++i) {
                boardCounts[i] = (holeCounts[i] = 0);
            }
        }
        for (int j = 0; j < allCards.length; ++j) {
            final byte key = bySuit ? allCards[j].suit : allCards[j].rank;
            int[] counts;
            if (filter < 0) {
                if (allCards[j].onBoard) {
                    counts = boardCounts;
                }
                else {
                    counts = holeCounts;
                }
            }
            else {
                if (filter != (bySuit ? allCards[j].rank : allCards[j].suit)) {
                    continue;
                }
                if (allCards[j].onBoard) {
                    counts = boardCounts;
                }
                else {
                    counts = holeCounts;
                }
            }
            ++counts[key];
        }
    }
    
    // Returns how many cards of the pattern are still missing.
    private int pickCards(final byte[] needed, final byte[] values, final byte[] lacking, final boolean straightFlush) {
        // Matches the pattern against allCards, spending the hole allowance (2) and the
        // board allowance (game type limit). lacking receives how many cards each slot still lacks,
        // and pickCounts how many of each kind were taken. With straightFlush set, values are
        // counted only among cards whose suit equals values[5].
        int missing = 0;
        holePicked = 0;
        boardPicked = 0;
        pickSuit = straightFlush ? values[5] : -1;
        final byte boardLimit = GameEngine.BOARD_CARD_LIMITS[GameEngine.gameType];
        final int[] holeCounts = new int[13];
        final int[] boardCounts = new int[13];
        countCards(holeCounts, boardCounts, false, straightFlush, straightFlush ? values[5] : -1);
        // Orders slots 0-4: values found only on the board first, then only in the hole, then both, then
        // neither. Slots with a single source therefore claim it before slots with a choice use up
        // the shared allowances.
        final int[] order = new int[5];
        int ordered = 0;
        for (int i = 0; i < 5; ++i) {
            final byte value = values[i];
            if (boardCounts[value] >= 1 && holeCounts[value] == 0) {
                order[ordered++] = i;
            }
        }
        for (int j = 0; j < 5; ++j) {
            final byte value = values[j];
            if (boardCounts[value] == 0 && holeCounts[value] >= 1) {
                order[ordered++] = j;
            }
        }
        for (int k = 0; k < 5; ++k) {
            final byte value = values[k];
            if (boardCounts[value] >= 1 && holeCounts[value] >= 1) {
                order[ordered++] = k;
            }
        }
        for (int l = 0; l < 5; ++l) {
            final byte value = values[l];
            if (boardCounts[value] == 0 && holeCounts[value] == 0) {
                order[ordered++] = l;
            }
        }
        // Slot 5 is handled last because it recounts holeCounts and boardCounts by group, which
        // overwrites the value counts the other slots need.
        for (int step = 0; step <= 5; ++step) {
            int slot = step;
            if (step < 5) {
                slot = order[step];
            }
            int stillMissing = needed[slot];
            final byte value = values[slot];
            pickCounts[slot][1] = (pickCounts[slot][0] = 0);
            int holeTaken = 0;
            int boardTaken = 0;
            if (stillMissing > 0) {
                if (slot == 5) {
                    if (straightFlush) {
                        continue;
                    }
                    countCards(holeCounts, boardCounts, true, true, -1);
                }
                final int available = holeCounts[value] + boardCounts[value];
                if (available > 0) {
                    // Board cards are spent before hole ones; the counts are decremented so
                    // a later slot with the same value cannot reuse them.
                    while (stillMissing > 0 && boardCounts[value] > 0 && boardPicked < boardLimit) {
                        --boardCounts[value];
                        ++boardTaken;
                        ++boardPicked;
                        --stillMissing;
                    }
                    while (stillMissing > 0 && holeCounts[value] > 0 && holePicked < 2) {
                        --holeCounts[value];
                        ++holeTaken;
                        ++holePicked;
                        --stillMissing;
                    }
                    pickCounts[slot][0] = (byte)holeTaken;
                    pickCounts[slot][1] = (byte)boardTaken;
                }
                if (stillMissing < 0) {
                    stillMissing = 0;
                }
                // Whatever the allowances could not cover counts as missing; for example, a pair
                // of value 7 with one hole 7 and no board 7 adds 1.
                missing += stillMissing;
            }
            lacking[slot] = (byte)stillMissing;
        }
        return missing;
    }
    
    // Scaled chance of completing the pattern; 32 means it is already complete.
    private int probability(final byte[] needed, final byte[] values, final int drawsLeft, final int unseen, final long orderedDraws, final boolean straightFlush) {
        // Returns the chance of completing the pattern in drawsLeft draws from unseen cards, scaled
        // so that 32 is certain. It counts ordered draws: ways to supply the missing cards, times
        // C(drawsLeft, missing) positions for them, times ways to fill the other draws, divided by
        // orderedDraws.
        final byte[] lacking = new byte[6];
        final int missing;
        if ((missing = pickCards(needed, values, lacking, straightFlush)) == 0) {
            return 32;
        }
        // More cards missing than draws left makes the pattern impossible.
        if (drawsLeft < missing) {
            return 0;
        }
        final int positions = combinations(drawsLeft, missing);
        long ways = 1;
        int useful = 0;
        // For each slot still lacking cards, multiplies the falling product of its unseen copies;
        // with straightFlush set each slot counts exactly one card and slot 5 is skipped. useful
        // collects the copies involved, which are removed from the pool for the other draws.
        for (int j = 0; j != 6; ++j) {
            if (lacking[j] != 0) {
                int copies;
                if (straightFlush) {
                    if (j == 5) {
                        continue;
                    }
                    copies = 1;
                }
                else {
                    copies = ((j == 5) ? suitRemaining : rankRemaining)[values[j]];
                }
                useful += copies;
                for (int k = 0; k < lacking[j]; ++k) {
                    ways *= copies;
                    --copies;
                    if (copies == 0) {
                        break;
                    }
                }
            }
        }
        // The remaining draws come from the unseen - useful cards that do not help the pattern.
        if (drawsLeft > missing) {
            int others = unseen - useful;
            for (int l = missing; l < drawsLeft; ++l) {
                ways *= others;
                --others;
                if (others == 0) {
                    break;
                }
            }
        }
        // For example, with one card missing, 2 copies unseen, drawsLeft=2 and unseen=46:
        // ways = 2*44 = 88, C(2,1) = 2 and orderedDraws = 2070, so 88*2*32/2070 gives 2.
        return (int)(ways * positions * 32L / orderedDraws);
    }
    
    /**
     * Binomial coefficient from int factorials; 13! exceeds int, so n must stay at 12 or below.
     */
    private int combinations(final int n, final int k) {
        return factorial(n) / (factorial(n - k) * factorial(k));
    }
    
    private static int factorial(final int n) {
        int result = 1;
        for (int i = n; i > 1; --i) {
            result *= i;
        }
        return result;
    }
    
    /**
     * Counts the selected cards, then returns them in vector order.
     */
    public final Card[] getSelectedCards() {
        int count = 0;
        for (int i = 0; i != cardCount; ++i) {
            if (((Card)cards.elementAt(i)).selected) {
                ++count;
            }
        }
        final Card[] selected = new Card[count];
        for (int j = 0, k = 0; j != cardCount; ++j) {
            if (((Card)cards.elementAt(j)).selected) {
                selected[k++] = (Card)cards.elementAt(j);
            }
        }
        return selected;
    }
    
    public final Card getCard(final int index) {
        return (Card)cards.elementAt(index);
    }
    
    /**
     * Replaces the card at index; the size and cardCount stay the same.
     */
    public final void setCard(final int index, final Card card) {
        cards.removeElementAt(index);
        cards.insertElementAt(card, index);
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
    
    public final void removeCard(final int index) {
        cards.removeElementAt(index);
        --cardCount;
    }
    
    /**
     * Draws cards left to right from x at y and returns the x after the last drawn card.
     * Only selected cards are drawn unless drawAll is set. The highlighted card is shifted vertically
     * by highlightOffset, and drawing stops early when Card.draw returns false.
     */
    public final int paintCards(final Graphics graphics, int x, final int y, final boolean overlap, final boolean drawAll) {
        for (int i = 0; i < cardCount; ++i) {
            byte shift;
            if (i == highlightIndex) {
                shift = highlightOffset;
            }
            else {
                shift = 0;
            }
            final Card card;
            if ((card = (Card)cards.elementAt(i)).selected || drawAll) {
                // With overlap set, every card but the last overlaps the next, because the step from
                // Card.getCardWidth(true) is reduced by 2.
                final boolean overlapped = (overlap && i < cardCount - 1);
                final int step = Card.getCardWidth(overlapped) - (overlapped ? 2 : 0);
                if (!card.draw(graphics, x, y + shift, true)) {
                    break;
                }
                x += step;
            }
        }
        return x;
    }
    
    /**
     * Makes heldCards the savedCards array itself, with no copy, and restores the count, type and
     * name from the snapshot computeOdds took.
     */
    public final void restoreSaved() {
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
            final byte rank = heldCards[i].rank;
            final byte otherRank = other.heldCards[i].rank;
            if (rank > otherRank) {
                return 1;
            }
            if (rank < otherRank) {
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

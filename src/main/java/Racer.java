/*
 * Models one seat at a poker table, either the human player or an AI opponent, with its chips,
 * per-round and per-hand contributions, lifetime statistics, and the portrait, name and speech
 * bubble shown at the seat. On an AI turn, computeOptions fills the shared offeredActions table
 * and the canCheck and canBet flags. takeTurn then calls decide, which rates the hand into a
 * strength and a potential and asks decideBet for a chip amount, then maps that amount to bet,
 * check, fold, call or raise, each paying through placeChips and reporting to GameEngine.doAction.
 * Portrait art lives in static tables shared by all seats: reference-counted images, per-entry
 * reserved and ready flags, and taken and busy flags for generic portraits, released through
 * leaveTable, unload and releaseAll. Statistics persist in the USER_STATS record, and write and
 * read save and restore one seat in a fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One seat at the table: the player (type 0) or an AI opponent (type 1), with its chips, hand,
 * betting personality, portrait animation, speech bubble and saved statistics.
 */
public final class Racer {
    public String label;
    /**
     * Character copy of label, rebuilt wherever label is assigned, because paintLabel draws from
     * it rather than from the String.
     */
    public char[] nameChars;
    public Hand hand;
    /**
     * 0 for the player and 1 for an AI opponent; only type 1 runs decide, speaks through
     * reactionText and gets its bubble prefixed with its name.
     */
    public int type;
    public int roundBet;          // chips put in during the current betting round
    public int handBet;           // chips put in during the whole hand
    /**
     * Read by raise before it is incremented: zero sends that raise to the raises counter,
     * anything higher to reraises.
     */
    public int raisesMade;
    public int seatX;
    public int seatY;
    /**
     * Built as Config(1) for the player and Config(2) for opponents; placeChips takes from it,
     * decide reads its amount, and paintChips and paintLabel draw it.
     */
    public Config chipStack;
    /**
     * Set true on construction and false by leaveTable; paintLabel draws an out-of-hand marker
     * while it is false.
     */
    public boolean inHand;
    public boolean active;
    /**
     * decide turns this into a percentage of GameEngine.handScoreBase, so 100 means equal to the
     * base and 285 or more forces the top strength.
     */
    public long handScore;
    /**
     * Rated the same way against GameEngine.drawScoreBase to give the draw potential used by
     * decideBet.
     */
    public long drawScore;

    // ---- Saved statistics ----
    public int handsPlayed;
    /**
     * The counters from here on are written by saveStats and read by loadStats; the constructor
     * zeroes most of them when no saved record was loaded.
     */
    public int gamesPlayed;
    public int handsWon;
    public int showdowns;
    public int showdownsWon;
    public int folds;
    public int checks;
    public int calls;
    public int bets;
    public int raises;
    public int reraises;
    public int actions;
    public int preflopFolds;
    public int flopFolds;
    public int turnFolds;
    public int riverFolds;
    public int biggestWin;
    public int allIns;
    /**
     * Lowered by every chip placeChips takes and saved as a long, so it can fall far below zero
     * without wrapping.
     */
    public long chipBalance;
    public int tournamentsWon;
    /**
     * updateStreaks keeps the current win and losing streaks and raises the best and worst
     * records; only the two records are saved.
     */
    public int bestWinStreak;
    public int winStreak;
    public int worstLosingStreak;
    public int losingStreak;
    /**
     * Counted in takeTurn when the bet amount exceeds a fifth of the stack, or an eighth in pot
     * limit; it is reset by the constructor but not saved.
     */
    public int bigBets;
    /**
     * Up to five hands kept in the order recordHand inserts them; saveStats writes only the
     * non-null prefix.
     */
    public Hand[] bestHands = new Hand[5];

    // ---- Betting personality ----
    public boolean veryLoose;
    /**
     * setupPersonality clears all four looseness flags and then sets the one matching tier 0 to 3;
     * decide picks its percentage thresholds from the first set flag, checking veryTight, tight,
     * loose, then veryLoose.
     */
    public boolean loose;
    public boolean tight;
    public boolean veryTight;
    /**
     * These five flags come from temperament 0 to 5 in setupPersonality and can combine, as
     * temperament 0 sets timid with cautious and 5 sets trapper, reckless and aggressive.
     */
    public boolean trapper;
    public boolean cautious;
    public boolean aggressive;
    public boolean reckless;
    public boolean timid;
    public byte chosenAction;             // chosen action: 0 bet, 1 check, 2 fold, 3 call, 4 raise
    /**
     * decide copies chosenAction here before choosing, and the scripted replay path reads it to
     * see whether this seat has already acted.
     */
    public byte previousAction;
    public static byte[] offeredActions = new byte[3];   // actions offered this turn
    /**
     * Only computeOptions sets canCheck and canBet from offeredActions, and decide and decideBet
     * read them, so computeOptions has to run before takeTurn on an AI turn.
     */
    public static boolean canCheck;
    public static boolean canBet;
    /**
     * Both flags make decide subtract roundBet from its wanted amount once, flooring at zero, and
     * then clear themselves; deductBetOnce is tested first, so when both are set only it is
     * consumed on that turn.
     */
    public boolean deductBetOnce;
    public boolean deductBetNext;

    // ---- Shared portrait resources ----
    public static SpriteSheet[] rosterSheets;
    /**
     * Indexed through rosterImageIndex rather than by roster entry, so several roster entries can
     * share one loaded image.
     */
    public static Image[] rosterImages;
    /**
     * Number of loaded roster entries bound to each shared image; unload drops the image when its
     * count reaches zero.
     */
    public static byte[] refCounts;
    /**
     * Eleven sheets filled by loadGenericSheets; setupGenericPortrait uses indices 0 to 5 for
     * group 0 and 6 to 10 for group 1.
     */
    public static SpriteSheet[] genericSheets;
    /**
     * Holds a roster entry 0 to 12 when named, generic portrait flags 0 to 15 when not named, and
     * a negative value before a portrait has been chosen.
     */
    public int rosterIndex;
    public Animation portrait;
    /**
     * Sheet painted under the portrait for generic opponents; spawnSprite never sets it, so it
     * stays null for named ones.
     */
    public SpriteSheet overlay;
    /**
     * Chooses between the roster tables and random rolls in rollTier, rollTemperament and
     * reactionText, and between freeing reserved or taken and busy in leaveTable.
     */
    public boolean named;
    public int tier;
    public int temperament;
    /**
     * Third text line under the seat; setActionText sets it together with actionTextUntil, and
     * paintLabel shows it until that time passes.
     */
    public char[] actionText;
    public long actionTextUntil;
    public byte actionTextType;
    /**
     * Per roster entry: reserved marks an entry claimed by a seat, ready marks one whose sheet has
     * its shared image bound by load.
     */
    public static boolean[] reserved;
    public static boolean[] ready;
    /**
     * Indexed by the generic portrait flags 0 to 15 so two seats never show the same generic
     * combination.
     */
    public static boolean[] taken;
    /**
     * Maps each of the 13 roster entries to the shared image that load binds; entries 3, 4 and 12
     * all map to image 4, so refCounts counts them together.
     */
    public static final byte[] rosterImageIndex = {1, 1, 0, 4, 4, 2, 3, 7, 5, 8, 9, 6, 4};
    public static final String[] ROSTER_NAMES = {"LACROIX", "ALEX", "AMBRA", "EROL", "ARKADIY", "YURI", "MORETTI",
            "CPT. KEMAL", "BABRAK", "BADASU", "CHEN", "TULTUK", "THE WOLF"};
    /** Per named opponent: tier, temperament, name pool flag, portrait y offset. */
    public static final byte[][] ROSTER_STATS = {{1, 4, 0, 5}, {3, 5, 0, 5}, {2, 1, 1, 3}, {2, 0, 0, 0},
            {3, 3, 0, 0}, {1, 1, 0, 0}, {1, 3, 0, 0}, {2, 1, 0, 0}, {2, 5, 0, 0}, {2, 3, 0, 0}, {2, 4, 0, 10},
            {0, 2, 0, 0}, {2, 1, 0, 0}};
    /**
     * Current speech bubble; tick and paintMessage drop it once its timeLeft reaches zero.
     */
    public TextBox bubble;
    public static TextBuffer firstNames;
    public static TextBuffer lastNames;
    /**
     * Every name handed out by pickName or restored by read, so no two seats get the same random
     * name until trimNames clears it.
     */
    public static Hashtable usedNames = new Hashtable(16);
    /**
     * Single value stored for every name; only whether the key is present matters.
     */
    private static Object marker = new Object();
    /**
     * Static, so one expiry covers the most recent bubble from any seat; isMessageShowing compares
     * it with the clock.
     */
    public static long messageExpiry;
    /**
     * While above zero, paintPortrait draws a moving chip and isAnimating reports true;
     * chipTargetY is where the slide ends.
     */
    public short chipY;
    public short chipTargetY;
    /**
     * Eight flags indexed by busyIndex, which keeps only the group bit and the two variant bits,
     * so generic portraits differing just in overlay bit share an entry.
     */
    public static boolean[] busy = new boolean[8];
    /**
     * Set by playAction to three, six, nine or twelve seconds ahead, depending on randomInt(4).
     */
    public long nextActionAt;

    /** Updates win and losing streaks of every seat; 'winners' lists the winning seat numbers. */
    public static void updateStreaks(Racer[] racers, byte[] winners) {
        // Every seat first gets its win streak reset and its losing streak raised, then a seat
        // found in winners undoes that: a seat on a 2-hand win streak that wins again goes to 3
        // and its losing streak to 0.
        for (int seat = 0; seat < racers.length; seat++) {
            int previous = racers[seat].winStreak;
            racers[seat].winStreak = 0;
            racers[seat].losingStreak++;
            for (int w = 0; w < winners.length; w++) {
                if (winners[w] == seat) {
                    racers[seat].losingStreak = 0;
                    racers[seat].winStreak = previous + 1;
                    if (racers[seat].winStreak > racers[seat].bestWinStreak) {
                        racers[seat].bestWinStreak = racers[seat].winStreak;
                    }
                    // A seat listed more than once in winners still counts a single win for this
                    // hand.
                    break;
                }
            }
            // Checked after the winner loop, so a winning seat, now at zero, never raises its
            // worst losing streak.
            if (racers[seat].losingStreak > racers[seat].worstLosingStreak) {
                racers[seat].worstLosingStreak = racers[seat].losingStreak;
            }
        }
    }

    /** Inserts a copy of the current hand into the sorted list of best hands. */
    public static void recordHand(Racer racer) {
        // The first empty slot takes a copy of the hand; otherwise the hand goes in front of the
        // first stored hand whose compareHands with it returns zero or less.
        for (int slot = 0; slot < racer.bestHands.length; slot++) {
            if (racer.bestHands[slot] == null) {
                racer.bestHands[slot] = new Hand(racer.hand);
                return;
            }
            if (racer.bestHands[slot].compareHands(racer.hand) <= 0) {
                // Shifts later entries down one slot from the end, so the hand in the last slot
                // falls off when all five are full.
                for (int k = racer.bestHands.length - 1; k > slot; k--) {
                    racer.bestHands[k] = racer.bestHands[k - 1];
                }
                // A copy is stored because this.hand is replaced by newHand and keeps changing as
                // cards are dealt.
                racer.bestHands[slot] = new Hand(racer.hand);
                return;
            }
        }
    }

    /**
     * Creates an empty seat with only a fresh hand; everything else keeps Java defaults until read
     * fills it.
     */
    public Racer() {
        newHand();
    }

    /**
     * restoring tells an unnamed AI seat to skip choosing a portrait because read will rebuild it
     * from the saved flags.
     */
    public Racer(int type, int rosterIndex, int x, int y, boolean restoring) {
        boolean statsLoaded = false;
        this.type = type;
        this.seatX = x;
        this.seatY = y;
        newHand();
        switch (type) {
            case 0:
                label = GameController.playerLabel;
                this.rosterIndex = rosterIndex;
                previousAction = -1;
                chipStack = new Config(1);
                // When the USER_STATS record loads, its counters survive the reset below.
                statsLoaded = loadStats(this);
                break;
            case 1:
                if (rosterIndex < 0) {
                    this.rosterIndex = rosterIndex;
                    if (!restoring) {
                        // Picks either a free roster entry or generic flags into rosterIndex, so
                        // setupPersonality below sees the chosen index.
                        assignPortrait();
                    }
                    setupPersonality(this.rosterIndex);
                } else {
                    // named must be true before setupPersonality, because rollTier and
                    // rollTemperament use it to read the roster tables instead of rolling.
                    named = true;
                    setupPersonality(rosterIndex);
                    if (GameEngine.gameMode == 1) {
                        label = ROSTER_NAMES[rosterIndex];
                    } else {
                        // Column 2 of ROSTER_STATS picks the pool: 0 draws from firstNames, any
                        // other value from lastNames.
                        label = pickName(ROSTER_STATS[rosterIndex][2] == 0);
                    }
                    spawnSprite(rosterIndex);
                }
                chipStack = new Config(2);
                break;
            default:
                break;
        }
        if (label != null) {
            nameChars = label.toCharArray();
        }
        active = true;
        inHand = true;
        previousAction = -1;
        chosenAction = -1;
        // The reset leaves chipBalance, gamesPlayed, tournamentsWon and the streak records at
        // their current values.
        if (type != 0 || !statsLoaded) {
            handsPlayed = 0;
            handsWon = 0;
            showdowns = 0;
            showdownsWon = 0;
            folds = 0;
            checks = 0;
            calls = 0;
            bets = 0;
            raises = 0;
            reraises = 0;
            preflopFolds = 0;
            flopFolds = 0;
            turnFolds = 0;
            riverFolds = 0;
            biggestWin = 0;
            actions = 0;
            allIns = 0;
            bigBets = 0;
        }
    }

    /**
     * rosterIndex is assigned first because rollTier and rollTemperament read it, and all flags
     * are cleared so a reused seat keeps none of its old personality.
     */
    private void setupPersonality(int index) {
        rosterIndex = index;
        veryTight = false;
        tight = false;
        loose = false;
        veryLoose = false;
        timid = false;
        reckless = false;
        aggressive = false;
        cautious = false;
        trapper = false;
        // A named opponent takes tier and temperament from ROSTER_STATS; otherwise both are
        // random.
        tier = rollTier();
        switch (tier) {
            case 0:
                veryLoose = true;
                break;
            case 1:
                loose = true;
                break;
            case 2:
                tight = true;
                break;
            case 3:
                veryTight = true;
                break;
            default:
                break;
        }
        temperament = rollTemperament();
        switch (temperament) {
            case 0:
                timid = true;
                cautious = true;
                break;
            case 1:
                cautious = true;
                break;
            case 2:
                trapper = true;
                break;
            case 3:
                aggressive = true;
                break;
            case 4:
                reckless = true;
                break;
            case 5:
                trapper = true;
                reckless = true;
                aggressive = true;
                break;
            default:
                break;
        }
    }

    /**
     * A new Hand sized by GameEngine.handCapacity replaces the old one, so anything still
     * referring to the old hand keeps its cards.
     */
    private void newHand() {
        hand = new Hand(GameEngine.handCapacity);
    }

    /**
     * Must run before load, reserveSlot or pickRosterEntry; it also replaces genericSheets with
     * empty slots, so loadGenericSheets has to follow before any generic portrait is set up.
     */
    public static void initSlots(int count) {
        rosterImages = new Image[count];
        reserved = new boolean[count];
        ready = new boolean[count];
        refCounts = new byte[count];
        taken = new boolean[16];
        genericSheets = new SpriteSheet[11];
    }

    /** Sometimes picks a free named opponent; returns -1 when none was picked. */
    public static int pickRosterEntry() {
        int slot;
        // Only draws below 13 name a roster entry, and the entry must not be reserved, its
        // busyIndex slot must be free, and it must not be entry 6; any other draw returns -1 and
        // the caller falls back to a generic portrait.
        if ((slot = GameEngine.randomInt(29)) < 13 && !reserved[slot] && !busy[busyIndex(slot)] && slot != 6) {
            reserved[slot] = true;
            return slot;
        }
        return -1;
    }

    public static boolean reserveSlot(int entry) {
        if (!ready[entry]) {
            // Loads and binds the entry's sheet and image only when it is not ready yet, so
            // reserving an already loaded entry costs nothing.
            load(entry, "R3.PAK", "R5.PAK", true);
        }
        reserved[entry] = true;
        return true;
    }

    /**
     * The sheet is kept even when 'bindImage' is false, but only a load with 'bindImage' binds the
     * shared image and marks the slot ready.
     */
    public static void load(int entry, String setName, String imagePack, boolean bindImage) {
        if (ready[entry]) {
            return;
        }
        // loadPack may already have parsed this sheet; loadFrames runs only for a missing one.
        if (rosterSheets[entry] == null) {
            rosterSheets[entry] = new SpriteSheet();
            rosterSheets[entry].loadFrames(MIDletMM.m_MIDlet, setName, entry);
        }
        // Palette images are shared across roster entries through 'rosterImageIndex' and freed when
        // their count falls to 0.
        if (bindImage) {
            byte imgIdx = rosterImageIndex[entry];
            // palette images are shared and reference counted
            if (rosterImages[imgIdx] == null) {
                rosterImages[imgIdx] = ResourceLoader.loadImage(imagePack, imgIdx, MIDletMM.m_MIDlet);
            }
            // The sheet points at the shared image, which is why unload adjusts refCounts rather
            // than simply dropping the image.
            rosterSheets[entry].image = rosterImages[imgIdx];
            refCounts[imgIdx]++;
            // Binding clears reserved and sets ready, so a bound entry is tracked by ready from
            // then on.
            reserved[entry] = false;
            ready[entry] = true;
        }
    }

    public static void loadPack() {
        try {
            // Reads one byte block per roster entry, in roster order, from the start of the pack.
            InputStream stream = ResourceLoader.openStream("R3.PAK", 0, MIDletMM.m_MIDlet);
            SpriteSheet[] sheets = new SpriteSheet[rosterImageIndex.length];
            for (int i = 0; i < rosterImageIndex.length; i++) {
                byte[] data;
                // A null block leaves that entry's sheet null, and load will build it later
                // through loadFrames.
                if ((data = ResourceLoader.readBytes(stream)) != null) {
                    sheets[i] = new SpriteSheet();
                    sheets[i].parse(data);
                }
            }
            stream.close();
            // The table is swapped in only after the whole stream is read; any exception leaves
            // the previous rosterSheets in place.
            rosterSheets = sheets;
        } catch (Exception e) {
        }
    }

    /**
     * Clears both flags and releases the sheet so the next load rebuilds it from scratch.
     */
    public static void unload(int entry) {
        ready[entry] = false;
        reserved[entry] = false;
        if (rosterSheets[entry] != null) {
            rosterSheets[entry].releaseImage();
            rosterSheets[entry] = null;
        }
        byte imgIdx = rosterImageIndex[entry];
        // Counts never go below zero, so unloading an entry that was never bound still clears the
        // shared image when no one holds it.
        if (refCounts[imgIdx] > 0) {
            refCounts[imgIdx]--;
        }
        if (refCounts[imgIdx] <= 0) {
            rosterImages[imgIdx] = null;
            refCounts[imgIdx] = 0;
        }
        // Collection is requested right after the references are dropped so the image memory can
        // be reused on small devices.
        System.gc();
        Thread.yield();
    }

    public static void loadGenericSheets(String setName) {
        genericSheets = new SpriteSheet[11];
        for (int i = 0; i < 11; i++) {
            genericSheets[i] = new SpriteSheet();
            // Sheet i takes its frames from entry 2i of setName and remembers entry 2i+1 as the
            // image that setupGenericPortrait loads from R6.PAK on demand.
            genericSheets[i].loadFrames(MIDletMM.m_MIDlet, setName, i << 1);
            genericSheets[i].imageEntry = (byte) ((i << 1) + 1);
        }
    }

    /**
     * Normalises random flags to a valid generic combination: bit 3 is the group, bit 2 the
     * overlay and bits 0 to 1 the variant. For example 11 (binary 1011) has group 1 with variant
     * 3, which becomes variant 0, giving 8.
     */
    private static int remapFlags(int flags) {
        int group = flags >> 3 & 1;
        int overlayBit = flags >> 2 & 1;
        int variant = flags & 3;
        if (group == 1 && variant >= 3) {
            variant = 0;
        }
        // In game mode 1 while GameState.state is 4, every generic portrait is forced into group
        // 0.
        if (GameEngine.gameMode == 1 && GameState.state == 4) {
            group = 0;
        }
        return group << 3 | overlayBit << 2 | variant;
    }

    public static void releaseGenericSheets() {
        for (int i = 0; i < 11; i++) {
            genericSheets[i].releaseImage();
        }
        System.gc();
        Thread.yield();
    }

    /**
     * Packs the group bit and the two variant bits into 0 to 7; flags 13 (group 1, overlay 1,
     * variant 1) gives 5.
     */
    private static int busyIndex(int flags) {
        return (flags >> 3 & 1) << 2 | flags & 3;
    }

    public static void clearBusy() {
        for (int i = 0; i < busy.length; i++) {
            busy[i] = false;
        }
    }

    /**
     * Flags are split into group, variant and overlay bit. Group 0 uses sheets 2 to 5 for the face
     * and 0 or 1 for the overlay; group 1 uses 8 to 10 and 6 or 7. Flags 13, for example, selects
     * face sheet 9 and overlay sheet 7.
     */
    private void setupGenericPortrait(int flags, boolean skip) {
        named = false;
        if (skip) {
            return;
        }
        int group = flags >> 3 & 1;
        int variant = flags & 3;
        int overlayBit = flags >> 2 & 1;
        if (!skip) {
            int base = group == 0 ? 0 : 6;
            // Group 1 has only three face sheets, so variant 3 falls back to variant 0, as
            // remapFlags also does.
            if (group == 1 && variant >= 3) {
                variant = 0;
            }
            // Images are loaded lazily on first use and then shared by every seat using the same
            // sheet.
            if (genericSheets[base + 2 + variant].image == null) {
                genericSheets[base + 2 + variant].loadImage(MIDletMM.m_MIDlet, "R6.PAK", genericSheets[base + 2 + variant].imageEntry);
            }
            portrait = new Animation(genericSheets[base + 2 + variant]);
            if (genericSheets[base + 0 + overlayBit].image == null) {
                genericSheets[base + 0 + overlayBit].loadImage(MIDletMM.m_MIDlet, "R6.PAK", genericSheets[base + 0 + overlayBit].imageEntry);
            }
            overlay = genericSheets[base + 0 + overlayBit];
            playAction(0);
            portrait.y = seatY - (named ? ROSTER_STATS[rosterIndex][3] : 0);
        }
        // Group 0 draws from firstNames and group 1 from lastNames.
        label = pickName(group == 0);
        nameChars = label.toCharArray();
        // Marks the combination as used so assignPortrait avoids it until leaveTable clears it.
        taken[flags] = true;
    }

    private static String pickName(boolean first) {
        int index;
        String name;
        do {
            // Keeps drawing random indexes until registerName accepts one, so the returned name is
            // unique among names handed out since the last trimNames.
            index = GameEngine.randomInt(76);
        } while (!registerName(name = (first ? firstNames : lastNames).getString(index)));
        return name;
    }

    public final void assignPortrait() {
        // Outside game mode 1 a free roster entry may be chosen; pickRosterEntry returns -1 for
        // most draws.
        if (rosterIndex < 0 && GameEngine.gameMode != 1) {
            rosterIndex = pickRosterEntry();
            if (rosterIndex < 13) {
                named = true;
            }
        }
        if (rosterIndex < 0) {
            // no named opponent: random generic portrait, retried while taken
            int tries = 100;
            do {
                rosterIndex = remapFlags(GameEngine.randomInt(16));
                tries--;
            } while ((taken[rosterIndex] || busy[busyIndex(rosterIndex)]) && tries > 0);
            setupGenericPortrait(rosterIndex, false);
            return;
        }
        if (!named) {
            setupGenericPortrait(rosterIndex, false);
            return;
        }
        // The named path reserves and loads the roster art before spawnSprite builds the animation
        // from rosterSheets.
        reserveSlot(rosterIndex);
        spawnSprite(rosterIndex);
        label = pickName(ROSTER_STATS[rosterIndex][2] == 0);
        nameChars = label.toCharArray();
    }

    private int rollTier() {
        if (named) {
            // In game mode 1, roster entry 10 drops to tier 1 once GameState.secondQuestDone is
            // set.
            if (GameEngine.gameMode == 1 && rosterIndex == 10 && GameState.secondQuestDone) {
                return 1;
            }
            return ROSTER_STATS[rosterIndex][0];
        }
        return GameEngine.randomInt(4);
    }

    private int rollTemperament() {
        if (named) {
            if (GameEngine.gameMode == 1) {
                // In game mode 1, entry 9 becomes temperament 5 when questFlags[5] is 1; otherwise
                // questFlags[2] shifts every named temperament up one and questFlags[3] down one,
                // clamped to 0 to 5, so bias 4 becomes 5 and bias 0 stays 0.
                if (rosterIndex == 9 && GameState.questFlags[5] == 1) {
                    return 5;
                }
                byte bias = ROSTER_STATS[rosterIndex][1];
                if (GameState.questFlags[2] == 1) {
                    if (bias < 5) {
                        return bias + 1;
                    }
                    return bias;
                }
                if (GameState.questFlags[3] == 1) {
                    if (bias > 0) {
                        return bias - 1;
                    }
                    return bias;
                }
            }
            return ROSTER_STATS[rosterIndex][1];
        }
        return GameEngine.randomInt(6);
    }

    /**
     * Returns false for a name already registered, which makes pickName draw again.
     */
    public static boolean registerName(String name) {
        if (usedNames.containsKey(name)) {
            return false;
        }
        usedNames.put(name, marker);
        return true;
    }

    /** Clears 'usedNames' when it holds more than 'max' names; returns true when it was cleared. */
    public static boolean trimNames(int max) {
        if (usedNames.size() > max) {
            usedNames.clear();
            return true;
        }
        return false;
    }

    /**
     * Releases whatever the seat held: a named entry frees its reservation, a generic one frees
     * its flags in taken and busy so another seat can reuse them.
     */
    public final void leaveTable() {
        if (rosterIndex >= 0) {
            if (named) {
                reserved[rosterIndex] = false;
            } else {
                taken[rosterIndex] = false;
                busy[busyIndex(rosterIndex)] = false;
            }
        }
        active = false;
        inHand = false;
    }

    /**
     * Forwards to setActionText, so the text appears as the third label line rather than in a
     * bubble.
     */
    public final void showMessage(String text, long duration, int bubbleType, int flags) {
        setActionText(text.toCharArray(), duration, bubbleType);
    }

    /** Sets the extra label line; a negative duration keeps it until replaced. */
    public final void setActionText(char[] text, long duration, int bubbleType) {
        this.actionText = text;
        this.actionTextType = (byte) bubbleType;
        // The end time is stored as an absolute clock value, which paintLabel compares with
        // currentTimeMillis; -1 keeps the text until it is replaced.
        if (duration >= 0L) {
            this.actionTextUntil = System.currentTimeMillis() + duration;
        } else {
            this.actionTextUntil = -1L;
        }
    }

    public static boolean isMessageShowing() {
        return messageExpiry > System.currentTimeMillis();
    }

    /** Returns the line an AI opponent says for an event; a negative event picks a random roster line. */
    public final char[] reactionText(int event) {
        // The player has no lines; a null return is ignored by showText.
        if (type == 0) {
            return null;
        }
        int line;
        if (event < 0) {
            if (!named || GameEngine.gameMode != 1) {
                return null;
            }
            // Random remarks exist only for named opponents in game mode 1: row rosterIndex of 15
            // lines starting at 63, plus randomInt(6).
            line = 63 + rosterIndex * 15 + GameEngine.randomInt(6);
        } else {
            int base;
            int row;
            int rowLength;
            // Named opponents in game mode 1 use 15-line rows starting at 54; everyone else uses
            // 9-line rows per temperament starting at 0.
            if (named && GameEngine.gameMode == 1) {
                base = 54;
                row = rosterIndex;
                rowLength = 15;
            } else {
                base = 0;
                row = temperament;
                rowLength = 9;
            }
            line = base + row * rowLength + event;
            if (event == 5) {
                line += coinFlip() ? 0 : 1;
            } else if (event == 3) {
                line += coinFlip() ? 0 : 1;
            }
        }
        return GameEngine.aiTexts.getText(line);
    }

    /**
     * Unloads all 13 roster entries and frees every generic flag, but leaves busy and usedNames as
     * they are.
     */
    public static void releaseAll() {
        for (int i = 0; i < 13; i++) {
            unload(i);
            reserved[i] = false;
        }
        for (int i = 0; i < 16; i++) {
            taken[i] = false;
        }
        for (int i = 0; i < 11; i++) {
            genericSheets[i].releaseImage();
        }
    }

    /**
     * Uses the amount chipStack.take returns, so handBet, roundBet and chipBalance move by what
     * was actually taken rather than what was asked.
     */
    public final int placeChips(int amount) {
        playAction(3);
        int paid = chipStack.take(amount);
        handBet += paid;
        roundBet += paid;
        chipBalance -= paid;
        return paid;
    }

    private void bet() {
        // Places GameEngine.betAmount; a bet that empties the stack is counted as an all-in
        // instead of a bet.
        GameEngine.doAction(0, placeChips(GameEngine.betAmount));
        if (chipStack.amount == 0) {
            allIns++;
            return;
        }
        bets++;
    }

    public final void call() {
        // Pays only the difference between the table's current bet and what this seat already put
        // in this round.
        GameEngine.doAction(3, placeChips(GameEngine.currentBet - roundBet));
        // raise calls this with chosenAction 4, so the call part of a raise is not counted as a
        // call.
        if (chosenAction != 4) {
            calls++;
        }
    }

    /**
     * GameEngine.betAmount is the whole amount for the action, call included: with 500 chips, a 40
     * call leaves 460, so a betAmount of 100 places the remaining 60 as the raise.
     */
    private void raise() {
        int before = chipStack.amount;
        call();
        GameEngine.doAction(4, placeChips(GameEngine.betAmount - (before - chipStack.amount)));
        if (chipStack.amount == 0) {
            allIns++;
        } else if (raisesMade == 0) {
            raises++;
        } else {
            reraises++;
        }
        raisesMade++;
    }

    /**
     * The fold is also counted by betting round: 0 preflop, 1 flop, 2 turn, 3 river.
     */
    private void fold() {
        playAction(1);
        GameEngine.doAction(2, 666);
        folds++;
        int round;
        if ((round = GameEngine.round) == 0) {
            preflopFolds++;
            return;
        }
        if (round == 1) {
            flopFolds++;
            return;
        }
        if (round == 2) {
            turnFolds++;
            return;
        }
        if (round == 3) {
            riverFolds++;
        }
    }

    public final void check() {
        GameEngine.doAction(1, 666);
        playAction(2);
        checks++;
    }

    /** Fills 'pattern' with the actions offered this turn. */
    public final void computeOptions() {
        // Codes follow chosenAction (0 bet, 1 check, 2 fold, 3 call, 4 raise). Fold is always the
        // first option; with no bet yet the choices are fold, check, bet.
        if (GameEngine.betCount == 0) {
            offeredActions[0] = 2;
            offeredActions[1] = 1;
            offeredActions[2] = 0;
        } else if (GameEngine.raisesThisRound >= 3) {
            offeredActions[0] = 2;
            offeredActions[1] = 3;
            offeredActions[2] = 6;
        } else {
            int toCall;
            if ((toCall = GameEngine.currentBet - roundBet) == 0) {
                offeredActions[0] = 2;
                offeredActions[1] = 1;
                if (chipStack.amount <= 0) {
                    offeredActions[2] = 6;
                } else if (GameEngine.othersUnableToAct == GameEngine.playerCount - 1) {
                    offeredActions[2] = 6;
                } else {
                    offeredActions[2] = 4;
                }
            } else if (toCall >= chipStack.amount || GameEngine.othersUnableToAct == GameEngine.playerCount - 1) {
                offeredActions[0] = 2;
                offeredActions[1] = 3;
                offeredActions[2] = 6;
            } else {
                offeredActions[0] = 2;
                offeredActions[1] = 3;
                offeredActions[2] = 4;
            }
        }
        canCheck = false;
        canBet = false;
        // The flags are rebuilt from the table on every call, so stale values from an earlier turn
        // never remain.
        for (int k = 0; k != offeredActions.length; k++) {
            if (offeredActions[k] == 1) {
                canCheck = true;
            } else if (offeredActions[k] == 0) {
                canBet = true;
            }
        }
    }

    public final void takeTurn(int seat) {
        if (type == 1) {
            decide();
            // An AI that would fold when checking is free checks instead.
            if (chosenAction == 2 && offeredActions[1] == 1) {
                chosenAction = 1;
            }
            if (GameEngine.isReplay) {
                // scripted moves
                boolean lastToAct = GameEngine.nextSeat(GameEngine.lastRaiser, GameEngine.dealerSeat) == GameEngine.dealerSeat;
                switch (GameEngine.round) {
                    case 0:
                        if (offeredActions[1] == 1) {
                            chosenAction = 1;
                        } else if (lastToAct && previousAction >= 0) {
                            chosenAction = 2;
                        } else {
                            chosenAction = 3;
                        }
                        break;
                    case 1:
                        if (GameEngine.tutorialStep < 0) {
                            chosenAction = 1;
                        } else if (GameEngine.tutorialStep == 0) {
                            chosenAction = lastToAct ? (byte) 2 : (byte) 3;
                        }
                        break;
                    case 2:
                        if (GameEngine.tutorialStep < 0) {
                            switch (GameEngine.tutorialChoice) {
                                case 0:
                                    chosenAction = 1;
                                    break;
                                case 1:
                                    chosenAction = 0;
                                    // The scripted bet is twice the blind.
                                    GameEngine.betAmount = GameEngine.blind << 1;
                                    break;
                                default:
                                    chosenAction = 2;
                                    break;
                            }
                        } else {
                            chosenAction = 2;
                        }
                        break;
                    case 3:
                        chosenAction = 1;
                        break;
                    default:
                        break;
                }
            }
        }
        int divisor;
        if (GameEngine.isPotLimit()) {
            divisor = 8;
        } else {
            divisor = 5;
        }
        // With 500 chips the limit is 100, or 62 in pot limit; the check runs whatever action was
        // chosen, using the shared GameEngine.betAmount.
        int bigBetLimit = chipStack.amount / divisor;
        if (GameEngine.betAmount > bigBetLimit) {
            bigBets++;
        }
        // chosenAction -1, or a value outside 0 to 4, plays no action but still counts toward
        // actions.
        if (chosenAction == 0) {
            bet();
        } else if (chosenAction == 1) {
            check();
        } else if (chosenAction == 4) {
            raise();
        } else if (chosenAction == 2) {
            fold();
        } else if (chosenAction == 3) {
            call();
        }
        actions++;
    }

    /** Chooses how many chips to put in for the given hand strength and draw potential. */
    private int decideBet(int toCall, int chips, int strength, int potential) {
        // Returns either a proposal at least toCall, meaning bet, raise or call, or the amount to
        // call, or 0 to check or fold. Bet sizes grow by round: preflop low 1 and high 2 minimum
        // bets, then 2 and 3, 3 and 4, and 5 and 4 at the river (high 5, low 4).
        int percent = toCall * 100 / chips;
        boolean overChips = toCall > chips;
        int unit = GameEngine.minBet;
        // A stack of at most four blinds counts as short and usually pushes everything in.
        boolean shortStack = chips <= GameEngine.blind << 2;
        boolean nothingToCall = toCall == 0;
        int result = 0;
        int amount;
        if (GameEngine.round == 0) {
            int high = unit * 2;
            int low = unit;
            if (strength >= 3) {
                // Strong preflop hands propose the whole stack when short, high when aggressive,
                // otherwise high after two heads in a row and low otherwise.
                if ((result = shortStack ? chips : aggressive ? high : coinFlip() && coinFlip() ? high : low) >= toCall) {
                    return result;
                }
                amount = toCall;
            } else if (strength == 2) {
                if ((result = shortStack && coinFlip() ? chips
                        : aggressive && coinFlip() ? high : coinFlip() && coinFlip() && coinFlip() ? high : low) >= toCall) {
                    return result;
                }
                // When the own proposal was positive and the call is no more than high, the hand
                // just calls.
                if (result > 0 && toCall <= high) {
                    amount = toCall;
                } else if (overChips) {
                    // Facing more than the whole stack, only a reckless player calls, and only
                    // after two heads.
                    amount = reckless && coinFlip() && coinFlip() ? toCall : 0;
                } else if (percent < 30 && potential >= 3) {
                    amount = toCall;
                } else if (percent <= 15 || reckless) {
                    if (reckless && coinFlip()) {
                        amount = toCall;
                    } else if ((!cautious || timid || !coinFlip()) && (!coinFlip() || !coinFlip())) {
                        amount = toCall;
                    } else {
                        amount = 0;
                    }
                } else {
                    amount = 0;
                }
            } else if (strength == 1) {
                int offer;
                // A weak hand opens small only when it cannot check, is not short and not
                // cautious.
                if (!canCheck && !shortStack && !cautious) {
                    if (reckless) {
                        offer = low;
                    } else if (coinFlip()) {
                        offer = low;
                    } else {
                        offer = 0;
                    }
                } else {
                    offer = 0;
                }
                result = offer;
                if (offer >= toCall) {
                    return result;
                }
                amount = result > 0 && toCall <= high ? toCall : 0;
            } else {
                // Strength 4 is covered by the strength >= 3 branch above, so only a negative
                // strength reaches here and returns 0.
                if (strength != 0) {
                    return result;
                }
                amount = 0;
            }
        } else if (GameEngine.round == 1) {
            int high = unit * 3;
            int low = unit * 2;
            if (strength == 4) {
                result = high;
                if (high >= toCall) {
                    return result;
                }
                amount = toCall;
            } else if (strength == 3) {
                // With a strong hand on the flop a trapper, or anyone after two heads, may check
                // when nothing is owed; short or sometimes reckless players go all in.
                if ((result = !shortStack && (!reckless || !coinFlip())
                        ? trapper && nothingToCall && coinFlip() ? 0
                        : nothingToCall && coinFlip() && coinFlip() ? 0 : aggressive ? high : coinFlip() && coinFlip() ? high : low
                        : chips) >= toCall) {
                    return result;
                }
                amount = toCall;
            } else if (strength == 2) {
                if ((result = shortStack && coinFlip() ? chips
                        : nothingToCall && coinFlip() && coinFlip() ? 0
                        : aggressive && coinFlip() ? high : coinFlip() && coinFlip() && coinFlip() ? high : low) >= toCall) {
                    return result;
                }
                if (result > 0 && toCall <= high) {
                    amount = toCall;
                } else if (overChips) {
                    amount = reckless && coinFlip() && coinFlip() ? toCall : 0;
                } else if (percent < 50 && potential >= 3) {
                    amount = toCall;
                } else if (percent <= 15) {
                    if (reckless && coinFlip()) {
                        amount = toCall;
                    } else if ((!cautious || !coinFlip()) && (!coinFlip() || !coinFlip())) {
                        amount = toCall;
                    } else {
                        amount = 0;
                    }
                } else {
                    amount = 0;
                }
            } else if (strength == 1) {
                int offer;
                if (!shortStack && !cautious) {
                    if (reckless) {
                        offer = low;
                    } else if (coinFlip() && coinFlip()) {
                        offer = low;
                    } else {
                        offer = 0;
                    }
                } else {
                    offer = 0;
                }
                result = offer;
                if (offer >= toCall) {
                    return result;
                }
                amount = result > 0 && toCall <= high ? toCall : 0;
            } else {
                if (strength != 0) {
                    return result;
                }
                amount = 0;
            }
        } else if (GameEngine.round == 2) {
            int high = unit * 4;
            int low = unit * 3;
            if (strength == 4) {
                int offer;
                // With the top strength on the turn, aggressive players shove; others shove after
                // two heads, or bet about half the stack in whole units (1000 chips and unit 20
                // give 25 * 20 = 500), or five units.
                if (!aggressive && (!reckless || !coinFlip())) {
                    if (coinFlip() && coinFlip()) {
                        offer = chips;
                    } else {
                        int units;
                        int perUnit;
                        if (coinFlip() && coinFlip()) {
                            units = chips / unit >> 1;
                            perUnit = unit;
                        } else {
                            units = unit;
                            perUnit = 5;
                        }
                        offer = units * perUnit;
                    }
                } else {
                    offer = chips;
                }
                result = offer;
                if (offer >= toCall) {
                    return result;
                }
                amount = toCall;
            } else if (strength == 3) {
                if ((result = shortStack ? chips
                        : trapper && nothingToCall && coinFlip() && coinFlip() ? 0
                        : nothingToCall && coinFlip() && coinFlip() && coinFlip() ? 0
                        : reckless && coinFlip() && coinFlip() ? chips : aggressive ? high : coinFlip() && coinFlip() ? high : low) >= toCall) {
                    return result;
                }
                amount = toCall;
            } else if (strength == 2) {
                if ((result = shortStack && coinFlip() ? chips
                        : nothingToCall && coinFlip() && coinFlip() ? 0
                        : reckless && coinFlip() && coinFlip() && coinFlip() ? chips
                        : aggressive && coinFlip() ? high : coinFlip() && coinFlip() && coinFlip() ? high : low) >= toCall) {
                    return result;
                }
                if (result > 0 && toCall <= high) {
                    amount = toCall;
                } else if (overChips) {
                    amount = reckless && coinFlip() && coinFlip() ? toCall : 0;
                } else if (percent < 50 && potential >= 3) {
                    amount = toCall;
                } else if (percent <= 30) {
                    if (reckless && coinFlip()) {
                        amount = toCall;
                    } else if ((!cautious || !coinFlip()) && (!coinFlip() || !coinFlip())) {
                        amount = toCall;
                    } else {
                        amount = 0;
                    }
                } else {
                    amount = 0;
                }
            } else if (strength == 1) {
                int offer;
                if (!shortStack && !cautious) {
                    if (reckless && coinFlip()) {
                        offer = low;
                    } else if (coinFlip() && coinFlip() && coinFlip()) {
                        offer = low;
                    } else {
                        offer = 0;
                    }
                } else {
                    offer = 0;
                }
                result = offer;
                if (offer >= toCall) {
                    return result;
                }
                amount = result > 0 && toCall <= high ? toCall : 0;
            } else {
                if (strength != 0) {
                    return result;
                }
                amount = 0;
            }
        } else {
            // Any round other than 0 to 3 proposes nothing.
            if (GameEngine.round != 3) {
                return result;
            }
            int high = unit * 5;
            int low = unit * 4;
            if (strength == 4) {
                // On the river a non-aggressive, non-reckless top hand proposes the stack or about
                // twice it in whole units; decide caps anything above chips.
                if ((result = !aggressive && !reckless ? coinFlip() ? chips : (chips / unit << 1) * unit : chips) >= toCall) {
                    return result;
                }
                amount = toCall;
            } else if (strength == 3) {
                if ((result = shortStack ? chips
                        : trapper && nothingToCall && coinFlip() && coinFlip() ? 0
                        : nothingToCall && coinFlip() && coinFlip() && coinFlip() ? 0
                        : reckless ? chips : aggressive ? high : coinFlip() && coinFlip() ? high : low) >= toCall) {
                    return result;
                }
                amount = toCall;
            } else if (strength == 2) {
                if ((result = shortStack && coinFlip() ? chips
                        : nothingToCall && coinFlip() && coinFlip() ? 0
                        : reckless && coinFlip() && coinFlip() ? chips
                        : aggressive && coinFlip() ? high : coinFlip() && coinFlip() && coinFlip() ? high : low) >= toCall) {
                    return result;
                }
                if (result > 0 && toCall <= high) {
                    amount = toCall;
                } else if (overChips) {
                    amount = reckless && coinFlip() ? toCall : 0;
                } else if (percent <= 30) {
                    if (reckless && coinFlip()) {
                        amount = toCall;
                    } else if ((!cautious || !coinFlip()) && (!coinFlip() || !coinFlip())) {
                        amount = toCall;
                    } else {
                        amount = 0;
                    }
                } else {
                    amount = 0;
                }
            } else if (strength == 1) {
                int offer;
                if (!shortStack && !cautious) {
                    if (reckless && coinFlip()) {
                        offer = low;
                    } else if (coinFlip() && coinFlip() && coinFlip()) {
                        offer = low;
                    } else {
                        offer = 0;
                    }
                } else {
                    offer = 0;
                }
                result = offer;
                if (offer >= toCall) {
                    return result;
                }
                amount = result > 0 && toCall <= high ? toCall : 0;
            } else {
                if (strength != 0) {
                    return result;
                }
                amount = 0;
            }
        }
        result = amount;
        return result;
    }

    /** Rates the hand and sets 'mode' and the bet amount for this AI turn. */
    private void decide() {
        this.previousAction = this.chosenAction;
        this.chosenAction = -1;
        int potential = -1;
        int strength = -1;
        long scoreBase = GameEngine.handScoreBase;
        long drawBase = GameEngine.drawScoreBase;
        byte boardType = GameEngine.boardHand.handType;
        byte boardRank = GameEngine.boardHand.primaryRank;
        boolean exactAverage = false;
        if (GameEngine.round > 0) {
            // With a base of 1000 and a hand score of 2000 the hand rates 200 percent; every tier
            // treats 285 or more as the top strength 4.
            int handPercent = (int) (handScore * 100L / scoreBase);
            int drawPercent = (int) (drawScore * 100L / drawBase);
            if (handPercent >= 285) {
                strength = 4;
                potential = 3;
            } else if (veryTight) {
                // Tighter tiers need higher percentages: very tight gives 0 up to 30, 1 up to 95,
                // 2 below 190 and 3 from 190, while very loose moves those cuts to 15, 75 and 150.
                strength = handPercent > 95 ? handPercent >= 190 ? 3 : 2 : handPercent <= 30 ? 0 : 1;
                potential = drawPercent > 95 ? drawPercent >= 190 ? 3 : 2 : drawPercent <= 30 ? 0 : 1;
            } else if (tight) {
                strength = handPercent > 90 ? handPercent >= 180 ? 3 : 2 : handPercent <= 25 ? 0 : 1;
                potential = drawPercent > 90 ? drawPercent >= 180 ? 3 : 2 : drawPercent <= 25 ? 0 : 1;
            } else if (loose) {
                strength = handPercent > 80 ? handPercent >= 170 ? 3 : 2 : handPercent <= 20 ? 0 : 1;
                potential = drawPercent > 80 ? drawPercent >= 170 ? 3 : 2 : drawPercent <= 20 ? 0 : 1;
            } else if (veryLoose) {
                strength = handPercent > 75 ? handPercent >= 150 ? 3 : 2 : handPercent <= 15 ? 0 : 1;
                potential = drawPercent > 75 ? drawPercent >= 150 ? 3 : 2 : drawPercent <= 15 ? 0 : 1;
            }
            // A hand and draw both exactly at the base make decide just call.
            if (handPercent == 100 && drawPercent == 100) {
                exactAverage = true;
            }
        } else {
            // before the flop: rate the hole cards
            boolean suited = true;
            boolean paired = true;
            boolean highCard = false;
            // Each card is compared with the one before it, so suited and paired mean all hole
            // cards share a suit or rank.
            byte suit = hand.getCard(0).suit;
            byte rank = hand.getCard(0).rank;
            byte lowest = 20;
            byte highest = -1;
            for (int c = 0; c < hand.cards.size(); c++) {
                if (hand.getCard(c).rank >= 9) {
                    highCard = true;
                }
                if (hand.getCard(c).suit != suit) {
                    suited = false;
                }
                if (hand.getCard(c).rank != rank) {
                    paired = false;
                }
                suit = hand.getCard(c).suit;
                if ((rank = hand.getCard(c).rank) < lowest) {
                    lowest = rank;
                }
                if (rank > highest) {
                    highest = rank;
                }
            }
            // Paired hole cards rate 3 from rank 9 (6 when very loose), else 2; with a card of
            // rank 9 or more, high 11 and low 9 rate 3, so ranks 12 and 10 give 3; other hands
            // rate 1 if suited or at most 4 ranks apart, else 0 unless very loose.
            strength = paired ? veryLoose ? rank >= 6 ? 3 : 2 : rank >= 9 ? 3 : 2
                    : highCard ? highest >= 11 ? lowest >= 9 ? 3 : 2 : lowest >= 7 ? 2 : 1
                    : suited ? 1 : Math.abs(hand.getCard(0).rank - hand.getCard(1).rank) <= 4 ? 1 : veryLoose ? 1 : 0;
        }
        int chips = chipStack.amount;
        int currentBet;
        int toCall;
        // The owed amount is capped at the stack, so a short stack is treated as able to call all
        // in.
        if ((toCall = (currentBet = GameEngine.currentBet) - roundBet) > chips) {
            toCall = chips;
        }
        boolean lateRound = GameEngine.round != 0 && GameEngine.round != 1;
        // From the turn on, a hand of type 1 on a board of type 0 with a primary rank below both
        // the board's and 9 loses one strength step, never below 0.
        if (lateRound && hand.handType == 1 && boardType == 0 && hand.primaryRank < boardRank && hand.primaryRank < 9
                && --strength < 0) {
            strength = 0;
        }
        int wanted = decideBet(toCall, chips, strength, potential);
        // forceAllIn and exactAverage override the rating; exactAverage is applied last, so it
        // wins when both hold.
        if (GameEngine.forceAllIn > 0) {
            wanted = chips;
        }
        if (exactAverage) {
            wanted = toCall;
        }
        if (deductBetOnce) {
            if (wanted > 0 && (wanted -= roundBet) < 0) {
                wanted = 0;
            }
            deductBetOnce = false;
        } else if (deductBetNext) {
            if (wanted > 0 && (wanted -= roundBet) < 0) {
                wanted = 0;
            }
            deductBetNext = false;
        }
        if (wanted > chips) {
            wanted = chips;
        }
        // In pot limit the amount is capped at maxRaise, which is the amount to call plus the pot.
        if (GameEngine.isPotLimit()) {
            int limit = maxRaise();
            if (wanted > limit) {
                wanted = limit;
            }
        }
        int amount = wanted;
        // After three raises the amount is cut back to a call whenever it would exceed the current
        // bet.
        if (GameEngine.raisesThisRound >= 3 && roundBet + amount > currentBet) {
            amount = currentBet - roundBet;
        }
        int total = roundBet + amount;
        // With currentBet 100, roundBet 40 and amount 160, total 200 exceeds the bet, so the seat
        // raises when it cannot bet; raise then calls 60 and adds 100.
        if (amount == 0) {
            if (canCheck) {
                chosenAction = 1;
            } else {
                chosenAction = 2;
            }
        } else if (total == currentBet) {
            chosenAction = 3;
        } else if (total < currentBet) {
            chosenAction = 3;
        } else if (canBet) {
            chosenAction = 0;
        } else {
            chosenAction = 4;
        }
        // The chosen amount goes into the shared betAmount, which bet and raise read when takeTurn
        // dispatches.
        GameEngine.betAmount = amount;
    }

    /**
     * Example: current bet 100, own round bet 40 and a pot of 300 allow 360.
     */
    public final int maxRaise() {
        return GameEngine.currentBet - roundBet + GameEngine.pot.amount;
    }

    private static boolean coinFlip() {
        return GameEngine.randomInt(2) == 0;
    }

    public static void saveStats(Racer racer) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // The field order here must match 'loadStats'; counters are stored as shorts, so
            // values above 32767 read back negative; biggestWin holds chips and is a whole int.
            out.writeShort(GameEngine.handsDealt);
            out.writeShort(racer.handsPlayed);
            out.writeShort(racer.gamesPlayed);
            out.writeShort(racer.handsWon);
            out.writeShort(racer.showdowns);
            out.writeShort(racer.showdownsWon);
            out.writeShort(racer.folds);
            out.writeShort(racer.checks);
            out.writeShort(racer.calls);
            out.writeShort(racer.bets);
            out.writeShort(racer.raises);
            out.writeShort(racer.reraises);
            out.writeShort(racer.preflopFolds);
            out.writeShort(racer.flopFolds);
            out.writeShort(racer.turnFolds);
            out.writeShort(racer.riverFolds);
            out.writeInt(racer.biggestWin);
            out.writeShort(racer.actions);
            out.writeShort(racer.allIns);
            out.writeLong(racer.chipBalance);
            out.writeInt(racer.tournamentsWon);
            out.writeInt(racer.bestWinStreak);
            out.writeInt(racer.worstLosingStreak);
            int count = 0;
            // Counts only the leading non-null hands, matching how recordHand fills slots from the
            // front.
            for (int i = 0; i < racer.bestHands.length && racer.bestHands[i] != null; i++) {
                count++;
            }
            out.writeByte(count);
            for (int i = 0; i < count; i++) {
                racer.bestHands[i].writeState(out);
            }
            // The record is built from the byte array before the streams are closed;
            // DataOutputStream writes straight through to the ByteArrayOutputStream, so nothing is
            // left unflushed.
            RecordStorage.writeRecord("USER_STATS", 1, bytes.toByteArray());
            out.close();
            bytes.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the USER_STATS record in the same order saveStats writes it; a missing record or any
     * read error returns false, which makes the constructor reset the counters.
     */
    private static boolean loadStats(Racer racer) {
        byte[] data;
        if ((data = RecordStorage.readRecord("USER_STATS", 1)) == null) {
            return false;
        }
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytes);
        try {
            GameEngine.handsDealt = in.readShort();
            racer.handsPlayed = in.readShort();
            racer.gamesPlayed = in.readShort();
            racer.handsWon = in.readShort();
            racer.showdowns = in.readShort();
            racer.showdownsWon = in.readShort();
            racer.folds = in.readShort();
            racer.checks = in.readShort();
            racer.calls = in.readShort();
            racer.bets = in.readShort();
            racer.raises = in.readShort();
            racer.reraises = in.readShort();
            racer.preflopFolds = in.readShort();
            racer.flopFolds = in.readShort();
            racer.turnFolds = in.readShort();
            racer.riverFolds = in.readShort();
            racer.biggestWin = in.readInt();
            racer.actions = in.readShort();
            racer.allIns = in.readShort();
            racer.chipBalance = in.readLong();
            racer.tournamentsWon = in.readInt();
            racer.bestWinStreak = in.readInt();
            racer.worstLosingStreak = in.readInt();
            byte count = in.readByte();
            // Each saved hand is rebuilt from an empty Hand through readState, filling bestHands
            // from the front as recordHand does.
            for (int i = 0; i < count; i++) {
                racer.bestHands[i] = new Hand();
                racer.bestHands[i].readState(in);
            }
            in.close();
            bytes.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void write(DataOutputStream stream) {
        try {
            stream.writeBoolean(active);
            stream.writeByte(type);
            stream.writeByte(rosterIndex);
            stream.writeBoolean(named);
            chipStack.save(stream);
            // Label and seat position are written only for the player or a seat with a portrait
            // index, and read checks the same condition to stay aligned with this layout.
            if (rosterIndex >= 0 || type == 0) {
                stream.writeUTF(label);
                stream.writeShort(seatX);
                stream.writeShort(seatY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void read(DataInputStream stream) {
        try {
            active = stream.readBoolean();
            this.type = stream.readByte();
            rosterIndex = stream.readByte();
            named = stream.readBoolean();
            // The portrait is rebuilt before the label is read: a named entry has its flags
            // cleared so reserveSlot loads and binds it again, while generic flags go back through
            // setupGenericPortrait, which also draws a random name that the saved label then
            // replaces.
            if (rosterIndex >= 0) {
                setupPersonality(rosterIndex);
                if (named) {
                    reserved[rosterIndex] = false;
                    ready[rosterIndex] = false;
                    reserveSlot(rosterIndex);
                    spawnSprite(rosterIndex);
                } else {
                    setupGenericPortrait(rosterIndex, false);
                }
            }
            // A fresh stack is built before loading, using the same kind as the constructor: 1 for
            // the player, 2 for an opponent.
            chipStack = new Config(this.type == 0 ? 1 : 2);
            chipStack.load(stream);
            if (rosterIndex >= 0 || this.type == 0) {
                label = stream.readUTF();
                this.nameChars = label.toCharArray();
                // The restored name is registered so pickName will not give it to another seat.
                registerName(label);
                seatX = stream.readShort();
                seatY = stream.readShort();
                if (portrait != null) {
                    // The portrait was placed using the seat position that existed before reading,
                    // so it is placed again now that seatY is known.
                    portrait.y = seatY - spriteOffset();
                }
            }
            chosenAction = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * rosterSheets[entry] must already hold a sheet, from loadPack or load, before the animation
     * is built on it.
     */
    private void spawnSprite(int entry) {
        portrait = new Animation(rosterSheets[entry]);
        playAction(0);
        portrait.y = seatY - spriteOffset();
    }

    /**
     * The offset comes from the sheet's step duration for sequence 0, frame 0, minus 91, and is
     * subtracted from seatY to place the portrait.
     */
    private int spriteOffset() {
        return portrait.sprite.stepDuration(0, 0) - 91;
    }

    public final int spriteWidth() {
        return portrait.sprite.maxWidth;
    }

    /** Shows a speech bubble; AI opponents prefix it with their name. */
    public final void showText(char[] text, int duration) {
        if (text == null) {
            return;
        }
        // During replay only bubbles with a duration of zero or less are shown; fast-forward hides
        // every bubble.
        if (GameEngine.isReplay && duration > 0) {
            return;
        }
        if (GameEngine.fastForward) {
            return;
        }
        if (type == 1) {
            // Outside replay, opponent chat setting 2 mutes every opponent and setting 1 mutes
            // them outside game mode 1.
            if (!GameEngine.isReplay && GameEngine.opponentChat == 2) {
                return;
            }
            if (!GameEngine.isReplay && GameEngine.opponentChat == 1 && GameEngine.gameMode != 1) {
                return;
            }
        }
        String message;
        if (type == 1) {
            playAction(4);
            StringBuffer buffer;
            // Opponent lines read as "label :  text".
            TextBuffer.appendString(buffer = new StringBuffer(label), " :  ");
            TextBuffer.appendChars(buffer, text);
            message = buffer.toString();
        } else {
            message = String.valueOf(text);
        }
        bubble = new TextBox(message, null, 180, -1, GameController.menuFont, duration, 16777118, -1, 257);
        // Also sets the shared expiry, so isMessageShowing reports any seat's bubble.
        messageExpiry = System.currentTimeMillis() + duration;
    }

    public final void clearBubble() {
        bubble = null;
        messageExpiry = 0L;
    }

    public final void tick() {
        if (portrait != null) {
            portrait.update();
            // When no animation is playing, the pose is forced to 6.
            if (!portrait.playing) {
                portrait.setFrame(6);
            }
        }
        // A bubble that has run out is dropped here even when it is not painted.
        if (bubble != null && bubble.timeLeft <= 0) {
            bubble = null;
        }
    }

    /**
     * A chip still sliding counts as animating before the portrait state is consulted, and a seat
     * without a portrait is idle.
     */
    public final boolean isAnimating() {
        if (chipY > 0) {
            return true;
        }
        if (portrait != null) {
            return portrait.playing;
        }
        return false;
    }

    /** Plays the portrait animation for an action; 7, 8 and 9 play several loops. */
    public final void playAction(int action) {
        // Fast-forward skips the animation and also leaves nextActionAt unchanged; action 5 and
        // any value outside the switch play nothing.
        if (portrait != null && !GameEngine.fastForward) {
            int anim = -1;
            int loops = 0;
            switch (action) {
                case 0:
                    anim = 1;
                    break;
                case 1:
                    anim = 7;
                    break;
                case 2:
                    anim = 4;
                    break;
                case 3:
                    anim = 5;
                    break;
                case 4:
                    anim = 8;
                    break;
                case 6:
                    anim = 0;
                    break;
                case 7:
                    anim = 2;
                    loops = 30;
                    break;
                case 8:
                    anim = 3;
                    loops = 30;
                    break;
                case 9:
                    anim = 1;
                    loops = 25;
                    break;
                default:
                    break;
            }
            if (anim >= 0) {
                // Actions without a loop count just switch the sequence; 7, 8 and 9 go through
                // play with their loop counts.
                if (loops == 0) {
                    portrait.setSequence(anim);
                } else {
                    portrait.play(anim, loops);
                }
                nextActionAt = System.currentTimeMillis() + 3000 * (GameEngine.randomInt(4) + 1);
            }
        }
    }

    public final void paintMessage(Graphics g, int scroll) {
        int x = seatX - scroll;
        // A bubble whose time is up is dropped instead of painted, the same check tick makes.
        if (bubble != null) {
            if (bubble.timeLeft > 0) {
                bubble.paint(g, x, seatY);
                return;
            }
            bubble = null;
        }
    }

    public final void paintSprite(Graphics g, int frameNumber, int scroll) {
        if (portrait != null) {
            int x = seatX - scroll;
            (overlay == null ? portrait.sprite : overlay).paintFrame(g, 0 + frameNumber - 1, x, portrait.y, 0);
        }
    }

    public final void paintPortrait(Graphics g, int scroll) {
        int x = seatX - scroll;
        if (chipY > 0) {
            int top = seatY + 118;
            // Slides the chip toward x 160 in 8-bit fixed point as 'chipY' moves from the seat
            // top toward 'chipTargetY'.
            int offset = (160 - x) * ((chipY - top << 8) / (chipTargetY - top)) >> 8;
            GameState.buttonSprite.paintFrame(g, 27, x + offset, chipY, Graphics.TOP | Graphics.LEFT);
        }
        // The portrait's x is set on every paint so scrolling moves it together with the seat.
        portrait.x = x;
        if (overlay != null) {
            int overlayFrame;
            if (portrait.playing) {
                // While the portrait plays, the overlay shows the frame its sequence group matches
                // to the current sequence and frame; at rest it shows frame 5.
                overlayFrame = overlay.sequenceGroup(portrait.sequence, portrait.frameIndex);
            } else {
                overlayFrame = 5;
            }
            overlay.paintFrame(g, overlayFrame, x, portrait.y, 0);
        }
        portrait.paint(g, 0);
    }

    public final void paintChips(Graphics g, int seat, int scroll) {
        int x = seatX - scroll;
        chipStack.paint(g, x - 25, seatY + 135);
        // The dealer button is drawn beside the stack of whichever seat GameEngine.dealerSeat
        // names.
        if (seat == GameEngine.dealerSeat) {
            GameState.buttonSprite.paintFrame(g, 51, x - 25, seatY + 130, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void paintLabel(Graphics g, int visible, int scroll, boolean highlight) {
        if (visible > 0) {
            int x = seatX - scroll;
            // Lines are stacked from seatY + 64: name, chip text, then action text, each one line
            // spacing minus 2 below the last.
            int y = seatY + 100 - 36;
            int spacing = GameController.textFont.lineSpacing - 2;
            GameEngine.drawText(g, nameChars, x, y, highlight ? 12599360 : -1, Graphics.TOP | Graphics.HCENTER);
            GameEngine.drawText(g, chipStack.text, x, y + spacing, -1, Graphics.TOP | Graphics.HCENTER);
            if (actionText != null && (actionTextUntil < 0L || System.currentTimeMillis() < actionTextUntil)) {
                GameEngine.drawText(g, actionText, x, y + (spacing << 1), -1, Graphics.TOP | Graphics.HCENTER);
            }
            // The out-of-hand marker waits while sequence 7, which fold plays through
            // playAction(1), is still within its first six frames.
            if (!inHand && (!portrait.playing || portrait.sequence != 7 || portrait.frameIndex > 5)) {
                GameState.buttonSprite.paintFrame(g, 18, x - 5, seatY + 118, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}

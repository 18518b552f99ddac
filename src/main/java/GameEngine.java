import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The poker table: seats the players from a stage layout, deals Texas Hold'em hands, runs the
 * four betting rounds, settles the pot at the showdown and paints the table. Every member is
 * static, in the style of GameState; tick() runs one frame and screenState tells GameState where
 * the table stands (7 the human is asked, 8 a hand is over, 2 the match is over).
 */
public final class GameEngine
{
    /** Board cards usable in the best five, per game type: any five of seven in hold'em. */
    public static final byte[] SPEED_LIMITS = { 5 };
    public static Racer activeLane;
    public static boolean autoSend;
    public static int averageScore;
    public static int betAmount;
    public static int betCount;
    /** The small blind; the big blind, minBet, is twice as much. */
    public static int blind;
    public static Hand boardHand = new Hand(5);
    public static int bonusFlags;
    public static int currentBet;
    public static boolean demoMode;
    public static MenuItem dialog;
    public static long drawScoreBase = 1;
    /** Option 2: rebuys of a fresh buy-in when the player runs out of chips. */
    public static int failCount;
    public static int foldedCount;
    public static int forceAllIn;
    public static byte gameMode;
    public static int gamePhase;
    public static int handCapacity = 2;
    public static long handScoreBase = 1;
    public static Racer homeLane;
    /** The most players at the table, shown on the game type's info sheet. */
    public static int[] hudLabels = { 6 };
    public static boolean isFocused;
    public static boolean isHovered;
    public static boolean isReplay;
    public static Racer[] lanes;
    public static int lastLevel;
    public static int lastRaiser;
    public static boolean loaded;
    public static int minBet;
    /** Option 0, the pace of the table: waits are multiplied by it (0 fast, 1 normal, 2 slow). */
    public static int msgCount = 1;
    public static int msgSet;
    /** Option 5: pot limit instead of no limit. */
    public static boolean paused;
    public static int pendingIndex;
    public static boolean pendingSwap;
    public static int playerCount;
    public static Config pot = new Config(0);
    public static int raisesThisRound;
    public static boolean recording;
    public static boolean resumed;
    public static int round;
    /** Hands the profile has been dealt; kept in USER_STATS. */
    public static int roundsPlayed;
    public static int screenState;
    public static short shieldTimer;
    public static Image stageBackground;
    public static byte stageIndex;
    public static SpriteSheet stageSprite;
    public static int startLane;
    public static int sumDelay;
    public static TextBuffer textRenderer;
    public static int tutorialChoice;
    public static int tutorialStep;
    /** Hands between two raises of the blinds. */
    public static int unlockedCount = 11;
    public static boolean victory;

    private static final Random random = new Random();

    static
    {
        // Empty seats until a match is dealt, so the cheats always find a table.
        lanes = new Racer[6];
        for (int i = 0; i < lanes.length; i++)
        {
            lanes[i] = new Racer();
            lanes[i].gauge = new Config(2);
        }
    }
    private static final int SEAT_SPACING = 64;
    private static int seatCount = 6;
    private static Deck deck;
    private static boolean[] acted = new boolean[6];
    private static int actingSeat;
    private static int handNumber;
    private static int buyIn;
    private static int rebuys;
    private static int handsAtBlind;
    private static int dealtFrom;
    private static int handsWonInMatch;
    private static int showdownsInMatch;
    private static int showdownsWonInMatch;
    private static boolean handInProgress;
    private static boolean showdown;
    private static boolean matchOver;
    private static boolean dialogOpen;
    private static int minAmount;
    private static int maxAmount;
    private static long waitUntil;
    private static int scroll;
    private static char[] statusText;
    private static int tutorialShown;

    /** Texts of the main string table: action names 55-60, table words 61-73, hand names 45-54. */
    private static char[] text(int id)
    {
        return GameController.stringTable.getText(id);
    }

    public static int randomInt(int n)
    {
        return (random.nextInt() & 0x7fffffff) % n;
    }

    public static int valueForLevel(int level)
    {
        // Level d*10+u is u times 10 to the power d+1, so 21 is 1000; multiples of 10 are skipped.
        int value = level % 10;
        for (int i = level / 10; i >= 0; i--)
        {
            value *= 10;
        }
        return value;
    }

    public static char[] formatCoins(int level)
    {
        return formatMoney(valueForLevel(level));
    }

    public static char[] formatMoney(long value)
    {
        StringBuffer money = new StringBuffer();
        money.append(value < 0 ? -value : value);
        for (int i = money.length() - 3; i > 0; i -= 3)
        {
            money.insert(i, ',');
        }
        money.insert(0, value < 0 ? "-$" : "$");
        return TextBuffer.toCharArray(money);
    }

    public static boolean isPotLimit()
    {
        return paused;
    }

    public static int laneX(int seat)
    {
        if (seat == 0)
        {
            return GameScreen.screenWidth >> 1;
        }
        int field = (seatCount - 1) * SEAT_SPACING;
        int left = field < GameScreen.screenWidth ? (GameScreen.screenWidth - field) >> 1 : 0;
        return left + (SEAT_SPACING >> 1) + (seat - 1) * SEAT_SPACING;
    }

    public static int laneY(int seat)
    {
        return seat == 0 ? GameScreen.screenHeight - 110 : 14;
    }

    /**
     * The next seat after 'seat' that is still in the hand and has chips to act with, or
     * 'fallback' when there is none.
     */
    public static int nextSeat(int seat, int fallback)
    {
        for (int i = 1; i < seatCount; i++)
        {
            int s = (seat + i) % seatCount;
            if (canAct(s))
            {
                return s;
            }
        }
        return fallback;
    }

    private static boolean canAct(int s)
    {
        return lanes[s].active && lanes[s].inHand && lanes[s].gauge.amount > 0;
    }

    private static int nextActive(int seat)
    {
        do
        {
            seat = (seat + 1) % seatCount;
        }
        while (!lanes[seat].active);
        return seat;
    }

    private static int countInHand()
    {
        int count = 0;
        for (int s = 0; s < seatCount; s++)
        {
            if (lanes[s].active && lanes[s].inHand)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Seats the players. Layout bytes: [2] seats, [3] game type, [4] stake tier, [5..8] roster
     * opponents for seats 1-4 or -1. A match that may resume takes the saved one when there is one.
     */
    public static void startMatch(boolean mayResume, byte[] layout)
    {
        isReplay = gameMode == 2;
        resumed = false;
        stageIndex = gameMode == 1 ? layout[3] : GameController.level;
        // The tutorial plays the scripted heads-up deal of GameState.stateViewScripts.
        seatCount = isReplay ? 2 : layout[2];
        tutorialStep = -1;
        tutorialChoice = 1;
        tutorialShown = -1;
        sumDelay = seatCount;
        Racer.trimNames(40);
        Racer.clearBusy();
        buyIn = gameMode == 0 ? GameOptions.levelValue : GameState.betLimits[layout[4]];
        rebuys = isReplay ? 0 : failCount;
        lanes = new Racer[6];
        if (!(mayResume && !isReplay && GameState.loadCareer()))
        {
            homeLane.gauge.setAmount(buyIn);
            lanes[0] = homeLane;
            for (int i = 1; i < seatCount; i++)
            {
                int roster = i < 5 ? layout[4 + i] : -1;
                if (roster >= 0)
                {
                    Racer.reserveSlot(roster);
                }
                lanes[i] = new Racer(1, roster, laneX(i), laneY(i), false);
                lanes[i].gauge.setAmount(buyIn);
            }
            blind = buyIn / 100 > 0 ? buyIn / 100 : 1;
            handsAtBlind = 0;
            handNumber = 0;
            startLane = isReplay ? 1 : randomInt(seatCount);
            handsWonInMatch = showdownsInMatch = showdownsWonInMatch = 0;
        }
        // Seats beyond the layout stay empty and are never dealt in.
        for (int i = seatCount; i < lanes.length; i++)
        {
            lanes[i] = new Racer();
            lanes[i].gauge = new Config(2);
        }
        homeLane.baseY = laneX(0);
        homeLane.posY = laneY(0);
        matchOver = false;
        victory = false;
        activeLane = homeLane;
    }

    /** Clears the table for the first deal; the second flag is unused. */
    public static void resetMatch(boolean clearTable, boolean unused)
    {
        if (clearTable)
        {
            pot.setAmount(0);
            boardHand.reset();
            for (int s = 0; s < seatCount; s++)
            {
                lanes[s].hand.reset();
                lanes[s].setBubble(null, -1L, 0);
            }
        }
        dialog = null;
        dialogOpen = false;
        handInProgress = false;
        screenState = 1;
        waitUntil = System.currentTimeMillis() + 500;
    }

    public static void setState(int state)
    {
        screenState = state;
    }

    public static void saveState(DataOutputStream out)
    {
        try
        {
            // A save taken during a hand keeps the counts as they stood at its deal, which a
            // continue deals again.
            int dealt = handInProgress ? 1 : 0;
            out.writeByte(2);
            out.writeByte(seatCount);
            out.writeInt(blind);
            out.writeInt(handsAtBlind - dealt);
            out.writeInt(handNumber - dealt);
            out.writeByte(handInProgress ? dealtFrom : startLane);
            out.writeByte(rebuys);
            out.writeInt(handsWonInMatch);
            out.writeInt(showdownsInMatch);
            out.writeInt(showdownsWonInMatch);
            for (int s = 0; s < seatCount; s++)
            {
                // Chips in the pot of an unfinished hand go back to their owners.
                int chips = lanes[s].gauge.amount;
                if (handInProgress)
                {
                    lanes[s].gauge.setAmount(chips + lanes[s].handBet);
                }
                lanes[s].write(out);
                lanes[s].gauge.setAmount(chips);
            }
        }
        catch (Exception ex)
        {
        }
    }

    public static boolean loadState(DataInputStream in)
    {
        try
        {
            if (in.readByte() != 2 || in.readByte() != seatCount)
            {
                return false;
            }
            blind = in.readInt();
            handsAtBlind = in.readInt();
            handNumber = in.readInt();
            startLane = in.readByte();
            rebuys = in.readByte();
            handsWonInMatch = in.readInt();
            showdownsInMatch = in.readInt();
            showdownsWonInMatch = in.readInt();
            homeLane.read(in);
            lanes[0] = homeLane;
            for (int s = 1; s < seatCount; s++)
            {
                lanes[s] = new Racer(1, -1, laneX(s), laneY(s), true);
                lanes[s].read(in);
                if (lanes[s].gauge.amount == 0)
                {
                    lanes[s].stopRunning();
                }
            }
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /** One frame of the table. */
    public static void tick()
    {
        GameController.overlayShown = false;
        long now = System.currentTimeMillis();
        for (int s = 0; s < seatCount; s++)
        {
            Racer r = lanes[s];
            r.tick();
            if (r.barValue > 0 && (loaded || (r.barValue += 8) >= r.barMax))
            {
                r.barValue = 0;
            }
            // Named opponents of the career chatter now and then.
            if (r.active && r.actor != null && r.nextActionAt < now && !loaded)
            {
                if (randomInt(4) == 0)
                {
                    r.showText(r.reactionText(-1), 2500);
                }
                r.playAction(6);
            }
        }
        if (GameState.isPauseRequested() || (!loaded && now < waitUntil))
        {
            return;
        }
        switch (screenState)
        {
            case 1:
                if (matchOver)
                {
                    screenState = 2;
                }
                else
                {
                    deal();
                }
                break;
            case 3:
                nextTurn();
                break;
            case 6:
                askHuman();
                break;
            case 7:
                humanTurn();
                break;
            case 5:
                nextRound();
                break;
            case 8:
                endHand();
                break;
            default:
                break;
        }
    }

    private static void delay(int ms)
    {
        waitUntil = System.currentTimeMillis() + ms * msgCount;
    }

    private static void deal()
    {
        if (!isReplay)
        {
            GameState.saveCareer();
        }
        // After unlockedCount - 1 hands at the same blinds they double.
        if (handsAtBlind + 1 >= unlockedCount)
        {
            blind <<= 1;
            handsAtBlind = 0;
        }
        handsAtBlind++;
        handNumber++;
        minBet = blind << 1;
        Config.setUnit(minBet);
        forceAllIn = shieldTimer > 0 ? 1 : 0;
        if (shieldTimer > 0)
        {
            shieldTimer--;
        }
        deck = new Deck();
        deck.shuffle();
        if (isReplay)
        {
            // Hole cards in dealing order, then the board.
            byte[][] script = GameState.stateViewScripts[0];
            int[] order = { 0, 0, 1, 0, 0, 2, 1, 2, 2, 0, 2, 2, 2, 4, 2, 6, 2, 8 };
            for (int k = 0; k < 9; k++)
            {
                byte[] cards = script[order[k << 1]];
                Card card = new Card(cards[order[(k << 1) + 1]], cards[order[(k << 1) + 1] + 1]);
                deck.remove(card);
                deck.cards.insertElementAt(card, k);
                deck.count++;
            }
        }
        pot.setAmount(0);
        boardHand.reset();
        playerCount = 0;
        for (int s = 0; s < seatCount; s++)
        {
            Racer r = lanes[s];
            r.hand.reset();
            r.handBet = r.roundBet = r.raisesMade = 0;
            r.inHand = r.active;
            r.mode = r.prevMode = -1;
            r.setBubble(null, -1L, 0);
            acted[s] = false;
            if (r.active)
            {
                playerCount++;
            }
        }
        for (int c = 0; c < 2; c++)
        {
            for (int s = 0; s < seatCount; s++)
            {
                if (lanes[s].active)
                {
                    Card card = deck.draw();
                    card.selected = true;
                    lanes[s].hand.addCard(card);
                }
            }
        }
        if (lanes[0].active)
        {
            roundsPlayed++;
        }
        dealtFrom = startLane;
        startLane = nextActive(startLane);
        // Heads-up the dealer posts the small blind.
        int small = playerCount == 2 ? startLane : nextActive(startLane);
        int big = nextActive(small);
        postBlind(small, blind);
        postBlind(big, minBet);
        currentBet = minBet;
        betCount = 1;
        raisesThisRound = 0;
        lastRaiser = big;
        round = gamePhase = 0;
        handInProgress = true;
        showdown = false;
        buildStatus();
        actingSeat = big;
        screenState = 3;
        delay(600);
        if (isReplay)
        {
            explain(74, 75);
        }
    }

    /** A tutorial explanation that waits for a key. */
    private static void explain(int first, int second)
    {
        GameState.setMessage(text(first), text(second), -1L);
        GameState.pushMessage();
    }

    private static void postBlind(int seat, int amount)
    {
        Racer r = lanes[seat];
        pot.setAmount(pot.amount + r.placeChips(amount));
        r.deductBetOnce = true;
    }

    private static void buildStatus()
    {
        StringBuffer status = new StringBuffer();
        status.append(text(62)).append(' ').append(formatMoney(blind)).append('/').append(formatMoney(minBet));
        status.append("  ").append(text(64)).append(' ').append(handNumber);
        statusText = TextBuffer.toCharArray(status);
    }

    /** Finds the next seat to act, or ends the round or the hand. */
    private static void nextTurn()
    {
        if (countInHand() < 2)
        {
            settle();
            return;
        }
        for (int i = 1; i <= seatCount; i++)
        {
            int s = (actingSeat + i) % seatCount;
            // A lone player with chips left only acts when a bet is still to be called.
            if (canAct(s) && (lanes[s].roundBet < currentBet || (!acted[s] && nextSeat(s, s) != s)))
            {
                actingSeat = s;
                takeTurn(s);
                return;
            }
        }
        screenState = 5;
    }

    private static void takeTurn(int s)
    {
        Racer r = lanes[s];
        activeLane = r;
        foldedCount = 0;
        for (int i = 0; i < seatCount; i++)
        {
            if (i != s && lanes[i].active && (!lanes[i].inHand || lanes[i].gauge.amount == 0))
            {
                foldedCount++;
            }
        }
        r.computeOptions();
        if (s == 0)
        {
            screenState = 6;
            return;
        }
        r.takeTurn(s);
        acted[s] = true;
        if (isReplay && round == 2)
        {
            // After its scripted bet on the turn the opponent folds to a raise.
            tutorialStep = 0;
        }
        if (randomInt(3) == 0)
        {
            int event = r.mode == 2 ? 0 : r.mode == 1 ? 1 : r.mode == 3 ? 2 : r.mode == 0 ? 3 : 5;
            r.showText(r.reactionText(event), 2500);
        }
        delay(700 + randomInt(500));
    }

    /**
     * The player's turn. In the tutorial each round is explained first; on the turn the player is
     * asked whether to raise, and advanceDialog queues the keys of the answer.
     */
    private static void askHuman()
    {
        if (isReplay && tutorialShown != round)
        {
            tutorialShown = round;
            if (round == 2)
            {
                GameState.setMessage(text(78), text(79), -1L);
                GameState.showPrompt(2, 2, 0, 9);
                screenState = 18;
                return;
            }
            explain(round == 0 ? 76 : round == 1 ? 77 : 80, 86);
            return;
        }
        showActions();
        if (isReplay && round == 0)
        {
            // Call now, and check on the flop.
            GameState.queueSoundCues(1);
        }
    }

    /** Answer 0 (raise) comes after setState(19), -1 (call) otherwise. */
    public static void advanceDialog(int answer)
    {
        lanes[0].computeOptions();
        showActions();
        // A call, then a check on the river; or a raise by the smallest amount.
        GameState.queueSoundCues(answer == 0 ? 3 : 2);
        if (answer == 0)
        {
            GameState.queueSoundCues(0);
        }
    }

    private static void showActions()
    {
        Racer r = lanes[0];
        char[][] lines = new char[3][];
        for (int k = 0; k < 3; k++)
        {
            int option = Racer.pattern[k];
            if (option != 6)
            {
                StringBuffer line = new StringBuffer().append(actionName(option));
                int toCall = currentBet - r.roundBet;
                if (option == 3)
                {
                    line.append(' ').append(formatMoney(toCall < r.gauge.amount ? toCall : r.gauge.amount));
                }
                lines[k] = TextBuffer.toCharArray(line);
            }
        }
        pendingIndex = -1;
        pendingSwap = false;
        dialogOpen = false;
        GameState.showLines(lines, 2);
        GameState.showMessage(-1, text(71), null);
        screenState = 7;
    }

    private static char[] actionName(int mode)
    {
        // Modes 0 bet, 1 check, 2 fold, 3 call, 4 raise; texts 55 fold to 59 raise.
        return text(new int[] { 58, 56, 55, 57, 59 }[mode]);
    }

    private static void humanTurn()
    {
        Racer r = lanes[0];
        if (dialogOpen)
        {
            if (pendingSwap)
            {
                pendingSwap = false;
                act(r, Racer.pattern[2]);
            }
            else if (dialog == null)
            {
                dialogOpen = false;
                pendingIndex = -1;
            }
            return;
        }
        if (pendingIndex == 0 || pendingIndex == 1)
        {
            act(r, Racer.pattern[pendingIndex]);
        }
        else if (pendingIndex == 2 && Racer.pattern[2] != 6)
        {
            // A bet or raise asks for the amount: at least one big blind more than the call.
            int toCall = currentBet - r.roundBet;
            maxAmount = r.gauge.amount;
            if (isPotLimit() && r.maxRaise() < maxAmount)
            {
                maxAmount = r.maxRaise();
            }
            minAmount = toCall + minBet < maxAmount ? toCall + minBet : maxAmount;
            betAmount = minAmount;
            dialogOpen = true;
            dialog = GameState.showLine(amountText(), 3);
        }
    }

    private static char[] amountText()
    {
        return TextBuffer.concatChars(text(72), formatMoney(betAmount));
    }

    /** Steps the amount of the open bet dialog; returns the new line or null when unchanged. */
    public static char[] buildHudLabel(int keys)
    {
        int amount = betAmount;
        if ((keys & 0x9004) != 0)
        {
            amount += minBet;
        }
        else if ((keys & 0x6100) != 0)
        {
            amount -= minBet;
        }
        GameScreen.releaseKey(0xf104);
        amount = amount > maxAmount ? maxAmount : amount < minAmount ? minAmount : amount;
        if (amount == betAmount)
        {
            return null;
        }
        betAmount = amount;
        return amountText();
    }

    private static void act(Racer r, int mode)
    {
        GameState.clearMessage();
        r.computeOptions();
        r.mode = (byte)mode;
        r.takeTurn(0);
        acted[0] = true;
        pendingIndex = -1;
        dialog = null;
        dialogOpen = false;
        screenState = 3;
        if (!r.inHand && countInHand() > 1)
        {
            GameState.showLine(text(73), 0);
        }
        delay(300);
    }

    /**
     * Moves the chips of an action into the pot and keeps the round's betting state. The actor is
     * activeLane; codes 0 bet, 1 check, 2 fold, 3 call, 4 the raise beyond the call.
     */
    public static void doAction(int action, int chips)
    {
        Racer r = activeLane;
        int seat = actingSeat;
        if (action == 0 || action == 3 || action == 4)
        {
            pot.setAmount(pot.amount + chips);
            if (r.roundBet > currentBet)
            {
                if (action == 4)
                {
                    raisesThisRound++;
                }
                currentBet = r.roundBet;
                betCount++;
                lastRaiser = seat;
                for (int s = 0; s < seatCount; s++)
                {
                    acted[s] = false;
                }
            }
        }
        else if (action == 2)
        {
            r.inHand = false;
        }
        StringBuffer bubble = new StringBuffer().append(r.gauge.amount == 0 && r.inHand ? text(60) : actionName(action == 4 ? 4 : action));
        if (action != 1 && action != 2)
        {
            bubble.append(' ').append(formatMoney(r.roundBet));
        }
        r.setBubble(TextBuffer.toCharArray(bubble), -1L, 0);
        if (chips > 0 && chips != 666 && r.actor != null && !loaded)
        {
            r.barMax = (short)(GameScreen.screenHeight - 126);
            r.barValue = (short)(r.posY + 119);
        }
    }

    /** Ends a betting round: the next board cards, or the showdown after the river. */
    private static void nextRound()
    {
        for (int s = 0; s < seatCount; s++)
        {
            lanes[s].roundBet = 0;
            lanes[s].mode = -1;
            acted[s] = false;
        }
        if (round == 0 && lanes[0].inHand)
        {
            lanes[0].handsPlayed++;
        }
        currentBet = betCount = raisesThisRound = 0;
        if (round == 3)
        {
            settle();
            return;
        }
        round++;
        gamePhase = round;
        for (int cards = round == 1 ? 3 : 1; cards > 0; cards--)
        {
            dealBoardCard();
        }
        boardHand.computeOdds(new Card[0], 0, 52 - boardHand.cardCount, false);
        rateHands();
        actingSeat = startLane;
        lastRaiser = startLane;
        screenState = 3;
        delay(800);
    }

    private static void dealBoardCard()
    {
        Card card = deck.draw();
        card.selected = true;
        card.faceDown = true;
        boardHand.addCard(card);
    }

    /** The AI's hand and draw scores, against the average of the seats in the hand. */
    private static void rateHands()
    {
        Card[] board = boardCards();
        int unseen = 50 - board.length;
        long hands = 0;
        long draws = 0;
        int rated = 0;
        for (int s = 0; s < seatCount; s++)
        {
            Racer r = lanes[s];
            if (r.active && r.inHand)
            {
                r.hand.computeOdds(board, 5 - board.length, unseen, false);
                r.drawScore = r.hand.outcomeWeight;
                r.hand.computeOdds(board, 0, unseen, false);
                r.handScore = r.hand.outcomeWeight;
                hands += r.handScore;
                draws += r.drawScore;
                rated++;
            }
        }
        int percent = averageScore > 0 ? averageScore : 100;
        handScoreBase = hands * percent / (100L * rated) + 1;
        drawScoreBase = draws * percent / (100L * rated) + 1;
    }

    private static Card[] boardCards()
    {
        Card[] board = new Card[boardHand.cardCount];
        for (int i = 0; i < board.length; i++)
        {
            board[i] = boardHand.getCard(i);
        }
        return board;
    }

    /**
     * Settles the hand: the board is dealt out when more than one player is left, every hand is
     * rated, and each side pot goes to the best hand among the players who paid into it.
     */
    private static void settle()
    {
        int live = countInHand();
        showdown = live > 1;
        while (showdown && boardHand.cardCount < 5)
        {
            dealBoardCard();
        }
        Card[] board = boardCards();
        int[] bets = new int[seatCount];
        boolean[] inHand = new boolean[seatCount];
        int biggestBettor = 0;
        for (int s = 0; s < seatCount; s++)
        {
            Racer r = lanes[s];
            bets[s] = r.handBet;
            inHand[s] = r.active && r.inHand;
            if (inHand[s] && showdown)
            {
                r.hand.computeOdds(board, 0, 45, false);
                r.hand.markHeldCards();
            }
            biggestBettor = bets[s] > bets[biggestBettor] ? s : biggestBettor;
        }
        // The part of the biggest bet that no other seat matched goes back to its owner: no win.
        int called = 0;
        for (int s = 0; s < seatCount; s++)
        {
            called = s != biggestBettor && bets[s] > called ? bets[s] : called;
        }
        lanes[biggestBettor].gauge.setAmount(lanes[biggestBettor].gauge.amount + bets[biggestBettor] - called);
        lanes[biggestBettor].chipBalance += bets[biggestBettor] - called;
        bets[biggestBettor] = called;
        int[] won = splitPot(bets, inHand, rankHands(inHand), startLane);
        byte[] winners = new byte[seatCount];
        int winnerCount = 0;
        int best = -1;
        for (int s = 0; s < seatCount; s++)
        {
            if (won[s] > 0)
            {
                Racer r = lanes[s];
                r.gauge.setAmount(r.gauge.amount + won[s]);
                r.chipBalance += won[s];
                r.handsWon++;
                if (won[s] > r.biggestWin)
                {
                    r.biggestWin = won[s];
                }
                if (showdown)
                {
                    r.showdownsWon++;
                }
                winners[winnerCount++] = (byte)s;
                if (best < 0 || won[s] > won[best])
                {
                    best = s;
                }
            }
            if (showdown && inHand[s])
            {
                lanes[s].showdowns++;
            }
        }
        byte[] list = new byte[winnerCount];
        System.arraycopy(winners, 0, list, 0, winnerCount);
        Racer.updateStreaks(lanes, list);
        Racer human = lanes[0];
        if (won[0] > 0)
        {
            handsWonInMatch++;
        }
        if (showdown && inHand[0])
        {
            showdownsInMatch++;
            showdownsWonInMatch += won[0] > 0 ? 1 : 0;
            if (human.hand.isFiveCardHand())
            {
                Racer.recordHand(human);
            }
        }
        pot.setAmount(0);
        handInProgress = false;
        for (int s = 0; s < seatCount; s++)
        {
            Racer r = lanes[s];
            if (r.active && s > 0 && r.gauge.amount > 0)
            {
                r.playAction(won[s] > 0 ? 7 : 8);
            }
        }
        if (human.gauge.amount == 0 && rebuys > 0)
        {
            rebuys--;
            human.gauge.setAmount(buyIn);
        }
        // Players without chips leave the table.
        int opponentsLeft = 0;
        for (int s = 1; s < seatCount; s++)
        {
            if (lanes[s].active && lanes[s].gauge.amount == 0)
            {
                lanes[s].stopRunning();
            }
            opponentsLeft += lanes[s].active ? 1 : 0;
        }
        // The tutorial is a single hand.
        matchOver = human.gauge.amount == 0 || opponentsLeft == 0 || isReplay;
        victory = matchOver && human.gauge.amount > 0;
        showResult(best, won[best], showdown);
        Racer.saveStats(human);
        screenState = 8;
        GameState.pushMessage();
    }

    /**
     * Orders the seats in the hand from the best hand down: rank[s] is 0 for the best; equal hands
     * share a rank. The always-win cheat puts the player first.
     */
    private static int[] rankHands(boolean[] inHand)
    {
        int[] rank = new int[seatCount];
        for (int s = 0; s < seatCount; s++)
        {
            for (int other = 0; other < seatCount; other++)
            {
                if (inHand[s] && inHand[other] && other != s && showdown && beats(other, s))
                {
                    rank[s]++;
                }
            }
        }
        return rank;
    }

    private static boolean beats(int other, int s)
    {
        if (autoSend && (other == 0 || s == 0))
        {
            return other == 0;
        }
        return lanes[other].hand.compareHands(lanes[s].hand) > 0;
    }

    /**
     * Splits the chips of a hand. bets are the chips each seat put in, live marks the seats still
     * in the hand and rank their order (0 best, equal ranks tie). Each side pot, cut at the bets of
     * the live seats, goes to the best live seats that paid up to it; an odd chip goes to the first
     * of them after the dealer.
     */
    static int[] splitPot(int[] bets, boolean[] live, int[] rank, int dealer)
    {
        int seats = bets.length;
        int[] won = new int[seats];
        int paid = 0;
        while (true)
        {
            int level = Integer.MAX_VALUE;
            for (int s = 0; s < seats; s++)
            {
                if (live[s] && bets[s] > paid && bets[s] < level)
                {
                    level = bets[s];
                }
            }
            if (level == Integer.MAX_VALUE)
            {
                break;
            }
            int chips = 0;
            int top = Integer.MAX_VALUE;
            for (int s = 0; s < seats; s++)
            {
                chips += Math.min(bets[s], level) - Math.min(bets[s], paid);
                if (live[s] && bets[s] >= level && rank[s] < top)
                {
                    top = rank[s];
                }
            }
            paid = level;
            boolean last = true;
            for (int s = 0; s < seats; s++)
            {
                if (live[s] && bets[s] > level)
                {
                    last = false;
                }
            }
            // Chips of folded seats above the last live bet go to the last pot.
            for (int s = 0; last && s < seats; s++)
            {
                chips += Math.max(bets[s] - level, 0);
            }
            int count = 0;
            for (int s = 0; s < seats; s++)
            {
                if (live[s] && bets[s] >= level && rank[s] == top)
                {
                    count++;
                }
            }
            for (int i = 1; i <= seats; i++)
            {
                int s = (dealer + i) % seats;
                if (live[s] && bets[s] >= level && rank[s] == top)
                {
                    won[s] += chips / count + chips % count;
                    chips -= chips % count;
                }
            }
        }
        return won;
    }

    private static void showResult(int seat, int amount, boolean atShowdown)
    {
        Racer r = lanes[seat];
        char[][] lines = new char[(atShowdown ? 3 : 2) + (matchOver ? 1 : 0)][];
        lines[0] = TextBuffer.concatChars(TextBuffer.concatChars(r.text, TextBuffer.space), text(63));
        lines[1] = formatMoney(amount);
        if (atShowdown)
        {
            StringBuffer handLine = new StringBuffer().append(text(54 - r.hand.handType));
            if (r.hand.handName != null)
            {
                handLine.append(": ").append(r.hand.handName);
            }
            lines[2] = TextBuffer.toCharArray(handLine);
        }
        if (matchOver)
        {
            lines[lines.length - 1] = text(isReplay ? 82 : victory ? 68 : 67);
        }
        GameState.setMessageLines(lines, null, -1L);
        if (atShowdown)
        {
            r.hand.markHeldCards();
        }
        activeLane = r;
        if (seat > 0)
        {
            r.showText(r.reactionText(7), 2500);
        }
    }

    /** After the results: the next hand, or the end of the match. */
    private static void endHand()
    {
        GameState.clearMessage();
        if (!matchOver)
        {
            screenState = 1;
            return;
        }
        Racer human = lanes[0];
        human.gamesPlayed++;
        if (victory)
        {
            human.tournamentsWon++;
        }
        Racer.saveStats(human);
        if (!isReplay)
        {
            GameState.deleteSave(false);
        }
        // A side quest taken on this career level is done when its match is won.
        byte quest = gameMode == 1 ? GameState.scriptToQuest[GameState.level - 1] : -1;
        if (victory && quest >= 0 && GameState.questFlags[quest] == 1)
        {
            GameState.questFlags[quest] = 2;
        }
        int hands = handNumber > 0 ? handNumber : 1;
        GameState.wins = handsWonInMatch * 100 / hands;
        GameState.chips = showdownsInMatch > 0 ? showdownsWonInMatch * 100 / showdownsInMatch : 0;
        if (!victory && gameMode == 0)
        {
            // Out of chips: the player may learn the game in the tutorial and come back.
            activeLane = human;
            GameState.setMessage(text(85), null, -1L);
            GameState.showTextOverlay(3, 2);
            screenState = 20;
            return;
        }
        screenState = 2;
    }

    public static char[] getStatusText()
    {
        return statusText;
    }

    public static void clearDeadline()
    {
        waitUntil = 0;
    }

    public static void drawText(Graphics g, char[] text, int x, int y, int color, int anchor)
    {
        if (text == null)
        {
            return;
        }
        if (color != -1)
        {
            g.setColor(color);
            int w = GameController.textFont.measureWidth(text, 0, text.length);
            g.fillRect(x - (w >> 1) - 2, y, w + 4, GameController.textFont.lineSpacing);
        }
        GameController.textFont.drawText(g, text, x, y, anchor);
    }

    public static void drawNumber(Graphics g, int value, int x, int y, int color, int anchor)
    {
        drawText(g, formatMoney(value), x, y, color, anchor);
    }

    /** The table, the seats with their portraits, cards and chips, the board and the pot. */
    public static void render(Graphics g)
    {
        int w = GameScreen.screenWidth;
        int h = GameScreen.screenHeight;
        g.setClip(0, 0, w, h);
        g.setColor(0x0b5a2a);
        g.fillRect(0, 0, w, h);
        if (stageBackground != null)
        {
            g.drawImage(stageBackground, w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (lanes == null)
        {
            return;
        }
        // The view follows the seat that acts when the opponents do not fit on the screen.
        int left = laneX(1) - (SEAT_SPACING >> 1);
        int right = laneX(seatCount - 1) + (SEAT_SPACING >> 1);
        int target = activeLane == null || activeLane == lanes[0] ? scroll : activeLane.baseY - (w >> 1);
        target = right - left <= w ? 0 : Math.max(left, Math.min(target, right - w));
        scroll += target > scroll ? Math.min(8, target - scroll) : Math.max(-8, target - scroll);
        int cardW = Card.getBackFrame(true) - 2;
        for (int s = 1; s < seatCount; s++)
        {
            Racer r = lanes[s];
            if (!r.active)
            {
                continue;
            }
            int x = r.baseY - scroll;
            if (r.actor != null)
            {
                r.paintRacer(g, scroll);
            }
            r.paintName(g, s, scroll);
            if (r.inHand)
            {
                if (isHovered || (showdown && screenState == 8))
                {
                    r.hand.paintCards(g, x - cardW, r.posY + 96, true, true);
                }
                else
                {
                    for (int c = 0; c < r.hand.cardCount; c++)
                    {
                        Card.sheet.paintFrame(g, 20, x - cardW + c * cardW, r.posY + 96, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        int boardY = h - 164;
        boardHand.paintCards(g, (w - 5 * Card.getBackFrame(false)) >> 1, boardY, false, true);
        int potY = h - 116;
        pot.paint(g, (w >> 1) + 44, potY);
        drawText(g, TextBuffer.concatChars(TextBuffer.concatChars(text(61), TextBuffer.space), pot.text), (w >> 1) - 8, potY - 12, -1, Graphics.TOP | Graphics.HCENTER);
        Racer human = lanes[0];
        if (human.inHand)
        {
            human.hand.paintCards(g, (w >> 1) - Card.getBackFrame(false), h - 96, false, true);
        }
        if (startLane == 0)
        {
            GameState.buttonSprite.paintFrame(g, 51, (w >> 1) + Card.getBackFrame(false) + 4, h - 90, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The names, chips and last actions of the seats, their speech bubbles and the AI info cheat. */
    public static void drawField(Graphics g)
    {
        if (lanes == null)
        {
            return;
        }
        for (int s = 1; s < seatCount; s++)
        {
            Racer r = lanes[s];
            if (r.active)
            {
                r.paintLabel(g, 1, scroll, r == activeLane && screenState != 8);
                if (isFocused)
                {
                    StringBuffer info = new StringBuffer().append(r.tier).append('/').append(r.temperament).append(' ');
                    info.append(r.handScore * 100 / handScoreBase).append('/').append(r.drawScore * 100 / drawScoreBase);
                    drawText(g, TextBuffer.toCharArray(info), r.baseY - scroll, r.posY + 128, -1, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        Racer human = lanes[0];
        int y = GameScreen.screenHeight - 64;
        drawText(g, human.text, GameScreen.screenWidth >> 1, y, activeLane == human && screenState == 7 ? 12599360 : -1, Graphics.TOP | Graphics.HCENTER);
        drawText(g, human.bubbleText, GameScreen.screenWidth >> 1, y + GameController.textFont.lineSpacing, -1, Graphics.TOP | Graphics.HCENTER);
        for (int s = 1; s < seatCount; s++)
        {
            lanes[s].paintMessage(g, scroll);
        }
    }
}

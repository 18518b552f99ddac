import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The poker table: seats the players from a stage layout, deals Texas Hold'em hands, runs the
 * four betting rounds, settles the pot at the showdown and paints the table. Every member is
 * static, in the style of GameState; tick() runs one frame and tableState tells GameState where
 * the table stands (7 the human is asked, 8 a hand is over, 2 the match is over).
 */
public final class GameEngine
{
    /** Board cards usable in the best five, per game type: any five of seven in hold'em. */
    public static final byte[] BOARD_CARD_LIMITS = { 5 };
    public static Racer activePlayer;
    public static boolean alwaysWin;
    public static int scoreBasePercent;
    public static int betAmount;
    public static int betCount;
    /** The small blind; the big blind, minBet, is twice as much. */
    public static int blind;
    public static Hand boardHand = new Hand(5);
    public static int styleFlags;
    public static int currentBet;
    public static boolean demoMode;
    public static MenuItem amountDialog;
    public static long drawScoreBase = 1;
    /** Option 2: rebuys of a fresh buy-in when the player runs out of chips. */
    public static int rebuysAllowed;
    public static int othersUnableToAct;
    public static int forceAllIn;
    public static byte gameMode;
    public static int gamePhase;
    public static int handCapacity = 2;
    public static long handScoreBase = 1;
    public static Racer humanPlayer;
    /** The most players at the table, shown on the game type's info sheet. */
    public static int[] maxPlayers = { 6 };
    public static boolean showAiInfo;
    public static boolean showAllHands;
    public static boolean isReplay;
    public static Racer[] seats;
    public static int opponentChat;
    public static int lastRaiser;
    public static boolean fastForward;
    public static int minBet;
    /** Option 0, the pace of the table: waits are multiplied by it (0 fast, 1 normal, 2 slow). */
    public static int pace = 1;
    public static int promptAnswerIndex;
    /** Option 5: pot limit instead of no limit. */
    public static boolean potLimit;
    public static int chosenActionLine;
    public static boolean amountConfirmed;
    public static int playerCount;
    public static Config pot = new Config(0);
    public static int raisesThisRound;
    public static boolean matchPaused;
    public static boolean practicePending;
    public static int round;
    /** Hands the profile has been dealt; kept in USER_STATS. */
    public static int handsDealt;
    public static int tableState;
    public static short allInHands;
    public static Image stageBackground;
    public static byte gameType;
    public static SpriteSheet stageSprite;
    public static int dealerSeat;
    public static int tablePlayers;
    public static TextBuffer aiTexts;
    public static int tutorialChoice;
    public static int tutorialStep;
    /** Hands between two raises of the blinds. */
    public static int blindsUpEvery = 11;
    public static boolean victory;

    private static final Random random = new Random();

    static
    {
        // Empty seats until a match is dealt, so the cheats always find a table.
        seats = new Racer[6];
        for (int i = 0; i < seats.length; i++)
        {
            seats[i] = new Racer();
            seats[i].chipStack = new Config(2);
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

    public static char[] formatLevelValue(int level)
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
        return potLimit;
    }

    public static int seatX(int seat)
    {
        if (seat == 0)
        {
            return GameScreen.screenWidth >> 1;
        }
        int field = (seatCount - 1) * SEAT_SPACING;
        int left = field < GameScreen.screenWidth ? (GameScreen.screenWidth - field) >> 1 : 0;
        return left + (SEAT_SPACING >> 1) + (seat - 1) * SEAT_SPACING;
    }

    public static int seatY(int seat)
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
        return seats[s].active && seats[s].inHand && seats[s].chipStack.amount > 0;
    }

    private static int nextActive(int seat)
    {
        do
        {
            seat = (seat + 1) % seatCount;
        }
        while (!seats[seat].active);
        return seat;
    }

    private static int countInHand()
    {
        int count = 0;
        for (int s = 0; s < seatCount; s++)
        {
            if (seats[s].active && seats[s].inHand)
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
        practicePending = false;
        gameType = gameMode == 1 ? layout[3] : GameController.quickGameType;
        // The tutorial plays the scripted heads-up deal of GameState.tutorialDeals.
        seatCount = isReplay ? 2 : layout[2];
        tutorialStep = -1;
        tutorialChoice = 1;
        tutorialShown = -1;
        tablePlayers = seatCount;
        Racer.trimNames(40);
        Racer.clearBusy();
        buyIn = gameMode == 0 ? GameOptions.quickGameBuyIn : GameState.betLimits[layout[4]];
        rebuys = isReplay ? 0 : rebuysAllowed;
        seats = new Racer[6];
        if (!(mayResume && !isReplay && GameState.loadMatch()))
        {
            humanPlayer.chipStack.setAmount(buyIn);
            seats[0] = humanPlayer;
            for (int i = 1; i < seatCount; i++)
            {
                int roster = i < 5 ? layout[4 + i] : -1;
                if (roster >= 0)
                {
                    Racer.reserveSlot(roster);
                }
                seats[i] = new Racer(1, roster, seatX(i), seatY(i), false);
                seats[i].chipStack.setAmount(buyIn);
            }
            blind = buyIn / 100 > 0 ? buyIn / 100 : 1;
            handsAtBlind = 0;
            handNumber = 0;
            dealerSeat = isReplay ? 1 : randomInt(seatCount);
            handsWonInMatch = showdownsInMatch = showdownsWonInMatch = 0;
        }
        // Seats beyond the layout stay empty and are never dealt in.
        for (int i = seatCount; i < seats.length; i++)
        {
            seats[i] = new Racer();
            seats[i].chipStack = new Config(2);
        }
        humanPlayer.seatX = seatX(0);
        humanPlayer.seatY = seatY(0);
        matchOver = false;
        victory = false;
        activePlayer = humanPlayer;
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
                seats[s].hand.reset();
                seats[s].setActionText(null, -1L, 0);
            }
        }
        amountDialog = null;
        dialogOpen = false;
        handInProgress = false;
        tableState = 1;
        waitUntil = System.currentTimeMillis() + 500;
    }

    public static void setTableState(int state)
    {
        tableState = state;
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
            out.writeByte(handInProgress ? dealtFrom : dealerSeat);
            out.writeByte(rebuys);
            out.writeInt(handsWonInMatch);
            out.writeInt(showdownsInMatch);
            out.writeInt(showdownsWonInMatch);
            for (int s = 0; s < seatCount; s++)
            {
                // Chips in the pot of an unfinished hand go back to their owners.
                int chips = seats[s].chipStack.amount;
                if (handInProgress)
                {
                    seats[s].chipStack.setAmount(chips + seats[s].handBet);
                }
                seats[s].write(out);
                seats[s].chipStack.setAmount(chips);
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
            dealerSeat = in.readByte();
            rebuys = in.readByte();
            handsWonInMatch = in.readInt();
            showdownsInMatch = in.readInt();
            showdownsWonInMatch = in.readInt();
            humanPlayer.read(in);
            seats[0] = humanPlayer;
            for (int s = 1; s < seatCount; s++)
            {
                seats[s] = new Racer(1, -1, seatX(s), seatY(s), true);
                seats[s].read(in);
                if (seats[s].chipStack.amount == 0)
                {
                    seats[s].leaveTable();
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
        GameController.loadingScreenShown = false;
        long now = System.currentTimeMillis();
        for (int s = 0; s < seatCount; s++)
        {
            Racer r = seats[s];
            r.tick();
            if (r.chipY > 0 && (fastForward || (r.chipY += 8) >= r.chipTargetY))
            {
                r.chipY = 0;
            }
            // Named opponents of the career chatter now and then.
            if (r.active && r.portrait != null && r.nextActionAt < now && !fastForward)
            {
                if (randomInt(4) == 0)
                {
                    r.showText(r.reactionText(-1), 2500);
                }
                r.playAction(6);
            }
        }
        if (GameState.isPauseRequested() || (!fastForward && now < waitUntil))
        {
            return;
        }
        switch (tableState)
        {
            case 1:
                if (matchOver)
                {
                    tableState = 2;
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
        waitUntil = System.currentTimeMillis() + ms * pace;
    }

    private static void deal()
    {
        if (!isReplay)
        {
            GameState.saveMatch();
        }
        // After blindsUpEvery - 1 hands at the same blinds they double.
        if (handsAtBlind + 1 >= blindsUpEvery)
        {
            blind <<= 1;
            handsAtBlind = 0;
        }
        handsAtBlind++;
        handNumber++;
        minBet = blind << 1;
        Config.setBetUnit(minBet);
        forceAllIn = allInHands > 0 ? 1 : 0;
        if (allInHands > 0)
        {
            allInHands--;
        }
        deck = new Deck();
        deck.shuffle();
        if (isReplay)
        {
            // Hole cards in dealing order, then the board.
            byte[][] script = GameState.tutorialDeals[0];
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
            Racer r = seats[s];
            r.hand.reset();
            r.handBet = r.roundBet = r.raisesMade = 0;
            r.inHand = r.active;
            r.chosenAction = r.previousAction = -1;
            r.setActionText(null, -1L, 0);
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
                if (seats[s].active)
                {
                    Card card = deck.draw();
                    card.selected = true;
                    seats[s].hand.addCard(card);
                }
            }
        }
        if (seats[0].active)
        {
            handsDealt++;
        }
        dealtFrom = dealerSeat;
        dealerSeat = nextActive(dealerSeat);
        // Heads-up the dealer posts the small blind.
        int small = playerCount == 2 ? dealerSeat : nextActive(dealerSeat);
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
        tableState = 3;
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
        GameState.promptForKey();
    }

    private static void postBlind(int seat, int amount)
    {
        Racer r = seats[seat];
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
            if (canAct(s) && (seats[s].roundBet < currentBet || (!acted[s] && nextSeat(s, s) != s)))
            {
                actingSeat = s;
                takeTurn(s);
                return;
            }
        }
        tableState = 5;
    }

    private static void takeTurn(int s)
    {
        Racer r = seats[s];
        activePlayer = r;
        othersUnableToAct = 0;
        for (int i = 0; i < seatCount; i++)
        {
            if (i != s && seats[i].active && (!seats[i].inHand || seats[i].chipStack.amount == 0))
            {
                othersUnableToAct++;
            }
        }
        r.computeOptions();
        if (s == 0)
        {
            tableState = 6;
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
            int event = r.chosenAction == 2 ? 0 : r.chosenAction == 1 ? 1 : r.chosenAction == 3 ? 2 : r.chosenAction == 0 ? 3 : 5;
            r.showText(r.reactionText(event), 2500);
        }
        delay(700 + randomInt(500));
    }

    /**
     * The player's turn. In the tutorial each round is explained first; on the turn the player is
     * asked whether to raise, and playTutorialAnswer queues the keys of the answer.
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
                tableState = 18;
                return;
            }
            explain(round == 0 ? 76 : round == 1 ? 77 : 80, 86);
            return;
        }
        showActions();
        if (isReplay && round == 0)
        {
            // Call now, and check on the flop.
            GameState.queueReplaySequence(1);
        }
    }

    /** Answer 0 (raise) comes after setTableState(19), -1 (call) otherwise. */
    public static void playTutorialAnswer(int answer)
    {
        seats[0].computeOptions();
        showActions();
        // A call, then a check on the river; or a raise by the smallest amount.
        GameState.queueReplaySequence(answer == 0 ? 3 : 2);
        if (answer == 0)
        {
            GameState.queueReplaySequence(0);
        }
    }

    private static void showActions()
    {
        Racer r = seats[0];
        char[][] lines = new char[3][];
        for (int k = 0; k < 3; k++)
        {
            int option = Racer.offeredActions[k];
            if (option != 6)
            {
                StringBuffer line = new StringBuffer().append(actionName(option));
                int toCall = currentBet - r.roundBet;
                if (option == 3)
                {
                    line.append(' ').append(formatMoney(toCall < r.chipStack.amount ? toCall : r.chipStack.amount));
                }
                lines[k] = TextBuffer.toCharArray(line);
            }
        }
        chosenActionLine = -1;
        amountConfirmed = false;
        dialogOpen = false;
        GameState.showLines(lines, 2);
        GameState.showMessage(-1, text(71), null);
        tableState = 7;
    }

    private static char[] actionName(int mode)
    {
        // Modes 0 bet, 1 check, 2 fold, 3 call, 4 raise; texts 55 fold to 59 raise.
        return text(new int[] { 58, 56, 55, 57, 59 }[mode]);
    }

    private static void humanTurn()
    {
        Racer r = seats[0];
        if (dialogOpen)
        {
            if (amountConfirmed)
            {
                amountConfirmed = false;
                act(r, Racer.offeredActions[2]);
            }
            else if (amountDialog == null)
            {
                dialogOpen = false;
                chosenActionLine = -1;
            }
            return;
        }
        if (chosenActionLine == 0 || chosenActionLine == 1)
        {
            act(r, Racer.offeredActions[chosenActionLine]);
        }
        else if (chosenActionLine == 2 && Racer.offeredActions[2] != 6)
        {
            // A bet or raise asks for the amount: at least one big blind more than the call.
            int toCall = currentBet - r.roundBet;
            maxAmount = r.chipStack.amount;
            if (isPotLimit() && r.maxRaise() < maxAmount)
            {
                maxAmount = r.maxRaise();
            }
            minAmount = toCall + minBet < maxAmount ? toCall + minBet : maxAmount;
            betAmount = minAmount;
            dialogOpen = true;
            amountDialog = GameState.showLine(amountText(), 3);
        }
    }

    private static char[] amountText()
    {
        return TextBuffer.concatChars(text(72), formatMoney(betAmount));
    }

    /** Steps the amount of the open bet dialog; returns the new line or null when unchanged. */
    public static char[] stepBetAmount(int keys)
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
        r.chosenAction = (byte)mode;
        r.takeTurn(0);
        acted[0] = true;
        chosenActionLine = -1;
        amountDialog = null;
        dialogOpen = false;
        tableState = 3;
        if (!r.inHand && countInHand() > 1)
        {
            GameState.showLine(text(73), 0);
        }
        delay(300);
    }

    /**
     * Moves the chips of an action into the pot and keeps the round's betting state. The actor is
     * activePlayer; codes 0 bet, 1 check, 2 fold, 3 call, 4 the raise beyond the call.
     */
    public static void doAction(int action, int chips)
    {
        Racer r = activePlayer;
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
        StringBuffer bubble = new StringBuffer().append(r.chipStack.amount == 0 && r.inHand ? text(60) : actionName(action == 4 ? 4 : action));
        if (action != 1 && action != 2)
        {
            bubble.append(' ').append(formatMoney(r.roundBet));
        }
        r.setActionText(TextBuffer.toCharArray(bubble), -1L, 0);
        if (chips > 0 && chips != 666 && r.portrait != null && !fastForward)
        {
            r.chipTargetY = (short)(GameScreen.screenHeight - 126);
            r.chipY = (short)(r.seatY + 119);
        }
    }

    /** Ends a betting round: the next board cards, or the showdown after the river. */
    private static void nextRound()
    {
        for (int s = 0; s < seatCount; s++)
        {
            seats[s].roundBet = 0;
            seats[s].chosenAction = -1;
            acted[s] = false;
        }
        if (round == 0 && seats[0].inHand)
        {
            seats[0].handsPlayed++;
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
        actingSeat = dealerSeat;
        lastRaiser = dealerSeat;
        tableState = 3;
        delay(800);
    }

    private static void dealBoardCard()
    {
        Card card = deck.draw();
        card.selected = true;
        card.onBoard = true;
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
            Racer r = seats[s];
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
        int percent = scoreBasePercent > 0 ? scoreBasePercent : 100;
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
            Racer r = seats[s];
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
        seats[biggestBettor].chipStack.setAmount(seats[biggestBettor].chipStack.amount + bets[biggestBettor] - called);
        seats[biggestBettor].chipBalance += bets[biggestBettor] - called;
        bets[biggestBettor] = called;
        int[] won = splitPot(bets, inHand, rankHands(inHand), dealerSeat);
        byte[] winners = new byte[seatCount];
        int winnerCount = 0;
        int best = -1;
        for (int s = 0; s < seatCount; s++)
        {
            if (won[s] > 0)
            {
                Racer r = seats[s];
                r.chipStack.setAmount(r.chipStack.amount + won[s]);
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
                seats[s].showdowns++;
            }
        }
        byte[] list = new byte[winnerCount];
        System.arraycopy(winners, 0, list, 0, winnerCount);
        Racer.updateStreaks(seats, list);
        Racer human = seats[0];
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
            Racer r = seats[s];
            if (r.active && s > 0 && r.chipStack.amount > 0)
            {
                r.playAction(won[s] > 0 ? 7 : 8);
            }
        }
        if (human.chipStack.amount == 0 && rebuys > 0)
        {
            rebuys--;
            human.chipStack.setAmount(buyIn);
        }
        // Players without chips leave the table.
        int opponentsLeft = 0;
        for (int s = 1; s < seatCount; s++)
        {
            if (seats[s].active && seats[s].chipStack.amount == 0)
            {
                seats[s].leaveTable();
            }
            opponentsLeft += seats[s].active ? 1 : 0;
        }
        // The tutorial is a single hand.
        matchOver = human.chipStack.amount == 0 || opponentsLeft == 0 || isReplay;
        victory = matchOver && human.chipStack.amount > 0;
        showResult(best, won[best], showdown);
        Racer.saveStats(human);
        tableState = 8;
        GameState.promptForKey();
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
        if (alwaysWin && (other == 0 || s == 0))
        {
            return other == 0;
        }
        return seats[other].hand.compareHands(seats[s].hand) > 0;
    }

    /**
     * Splits the chips of a hand. bets are the chips each seat put in, live marks the seats still
     * in the hand and rank their order (0 best, equal ranks tie). Each side pot, cut at the bets of
     * the live seats, goes to the best live seats that paid up to it; an odd chip goes to the first
     * of them after the dealer.
     */
    static int[] splitPot(int[] bets, boolean[] live, int[] rank, int dealer)
    {
        int seatTotal = bets.length;
        int[] won = new int[seatTotal];
        int paid = 0;
        while (true)
        {
            int level = Integer.MAX_VALUE;
            for (int s = 0; s < seatTotal; s++)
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
            for (int s = 0; s < seatTotal; s++)
            {
                chips += Math.min(bets[s], level) - Math.min(bets[s], paid);
                if (live[s] && bets[s] >= level && rank[s] < top)
                {
                    top = rank[s];
                }
            }
            paid = level;
            boolean last = true;
            for (int s = 0; s < seatTotal; s++)
            {
                if (live[s] && bets[s] > level)
                {
                    last = false;
                }
            }
            // Chips of folded seats above the last live bet go to the last pot.
            for (int s = 0; last && s < seatTotal; s++)
            {
                chips += Math.max(bets[s] - level, 0);
            }
            int count = 0;
            for (int s = 0; s < seatTotal; s++)
            {
                if (live[s] && bets[s] >= level && rank[s] == top)
                {
                    count++;
                }
            }
            for (int i = 1; i <= seatTotal; i++)
            {
                int s = (dealer + i) % seatTotal;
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
        Racer r = seats[seat];
        char[][] lines = new char[(atShowdown ? 3 : 2) + (matchOver ? 1 : 0)][];
        lines[0] = TextBuffer.concatChars(TextBuffer.concatChars(r.nameChars, TextBuffer.space), text(63));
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
        activePlayer = r;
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
            tableState = 1;
            return;
        }
        Racer human = seats[0];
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
        byte quest = gameMode == 1 ? GameState.levelQuests[GameState.level - 1] : -1;
        if (victory && quest >= 0 && GameState.questFlags[quest] == 1)
        {
            GameState.questFlags[quest] = 2;
        }
        int hands = handNumber > 0 ? handNumber : 1;
        GameState.handWinPercent = handsWonInMatch * 100 / hands;
        GameState.showdownWinPercent = showdownsInMatch > 0 ? showdownsWonInMatch * 100 / showdownsInMatch : 0;
        if (!victory && gameMode == 0)
        {
            // Out of chips: the player may learn the game in the tutorial and come back.
            activePlayer = human;
            GameState.setMessage(text(85), null, -1L);
            GameState.showMenu(3, 2);
            tableState = 20;
            return;
        }
        tableState = 2;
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

    public static void drawMoney(Graphics g, int value, int x, int y, int color, int anchor)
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
        if (seats == null)
        {
            return;
        }
        // The view follows the seat that acts when the opponents do not fit on the screen.
        int left = seatX(1) - (SEAT_SPACING >> 1);
        int right = seatX(seatCount - 1) + (SEAT_SPACING >> 1);
        int target = activePlayer == null || activePlayer == seats[0] ? scroll : activePlayer.seatX - (w >> 1);
        target = right - left <= w ? 0 : Math.max(left, Math.min(target, right - w));
        scroll += target > scroll ? Math.min(8, target - scroll) : Math.max(-8, target - scroll);
        int cardW = Card.getCardWidth(true) - 2;
        for (int s = 1; s < seatCount; s++)
        {
            Racer r = seats[s];
            if (!r.active)
            {
                continue;
            }
            int x = r.seatX - scroll;
            if (r.portrait != null)
            {
                r.paintPortrait(g, scroll);
            }
            r.paintChips(g, s, scroll);
            if (r.inHand)
            {
                if (showAllHands || (showdown && tableState == 8))
                {
                    r.hand.paintCards(g, x - cardW, r.seatY + 96, true, true);
                }
                else
                {
                    for (int c = 0; c < r.hand.cardCount; c++)
                    {
                        Card.sheet.paintFrame(g, 20, x - cardW + c * cardW, r.seatY + 96, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        int boardY = h - 164;
        boardHand.paintCards(g, (w - 5 * Card.getCardWidth(false)) >> 1, boardY, false, true);
        int potY = h - 116;
        pot.paint(g, (w >> 1) + 44, potY);
        drawText(g, TextBuffer.concatChars(TextBuffer.concatChars(text(61), TextBuffer.space), pot.text), (w >> 1) - 8, potY - 12, -1, Graphics.TOP | Graphics.HCENTER);
        Racer human = seats[0];
        if (human.inHand)
        {
            human.hand.paintCards(g, (w >> 1) - Card.getCardWidth(false), h - 96, false, true);
        }
        if (dealerSeat == 0)
        {
            GameState.buttonSprite.paintFrame(g, 51, (w >> 1) + Card.getCardWidth(false) + 4, h - 90, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The names, chips and last actions of the seats, their speech bubbles and the AI info cheat. */
    public static void drawSeatLabels(Graphics g)
    {
        if (seats == null)
        {
            return;
        }
        for (int s = 1; s < seatCount; s++)
        {
            Racer r = seats[s];
            if (r.active)
            {
                r.paintLabel(g, 1, scroll, r == activePlayer && tableState != 8);
                if (showAiInfo)
                {
                    StringBuffer info = new StringBuffer().append(r.tier).append('/').append(r.temperament).append(' ');
                    info.append(r.handScore * 100 / handScoreBase).append('/').append(r.drawScore * 100 / drawScoreBase);
                    drawText(g, TextBuffer.toCharArray(info), r.seatX - scroll, r.seatY + 128, -1, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        Racer human = seats[0];
        int y = GameScreen.screenHeight - 64;
        drawText(g, human.nameChars, GameScreen.screenWidth >> 1, y, activePlayer == human && tableState == 7 ? 12599360 : -1, Graphics.TOP | Graphics.HCENTER);
        drawText(g, human.actionText, GameScreen.screenWidth >> 1, y + GameController.textFont.lineSpacing, -1, Graphics.TOP | Graphics.HCENTER);
        for (int s = 1; s < seatCount; s++)
        {
            seats[s].paintMessage(g, scroll);
        }
    }
}

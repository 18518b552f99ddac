import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState
{

    /**
     * Resumes a saved career if one exists, otherwise starts the intro script
     * of a new career.
     */
    public static void start()
    {
        SceneOverlay.init();
        GameState.layoutPanelsFull();
        if (GameState.readCareerFile())
        {
            GameState.careerSaveDue = false;
            GameState.state = 5;
            GameState.startLevel(GameState.level);
            return;
        }

        GameController.loadingScreenShown = false;
        GameState.level = 0;
        GameState.questFlags = new byte[6];
        GameState.savedScriptPos = -1;
        GameState.careerSaveDue = true;
        GameState.loadScript(GameState.sceneFiles[0], GameState.sceneTextCounts[0][0]);
        GameState.sceneStep = 1;
        GameState.state = 5;
    }

    /**
     * Starts a match with the default stage layout.
     */
    public static void startDefaultMatch()
    {
        GameState.setScene((byte[]) null);
    }

    /**
     * Hands the loaded level art to the engine and starts a match.
     *
     * @param layout
     *            The stage layout, or null for the default one.
     */
    private static void setScene(byte[] layout)
    {
        if (layout == null)
        {
            layout = GameState.defaultLayout;
        }

        GameState.clearMessage();
        // A table left from the pause menu (for Help's practice hand) may still show its action line.
        GameState.clearMenus();
        GameEngine.stageSprite = GameState.levelSprite;
        GameEngine.stageBackground = GameState.backgroundImage;
        SceneOverlay.levelVisible = false;

        // A running career is saved before its match begins
        boolean mayResume = (GameEngine.gameMode != 1 || !GameState.careerSaveDue) && !GameEngine.practicePending;
        if (!mayResume)
        {
            GameState.writeCareerFile(GameState.scriptPos - 1);
        }

        GameEngine.startMatch(mayResume, layout);
        GameEngine.resetMatch(true, false);
        GameState.sceneReady = false;
        GameEngine.matchPaused = false;
        GameState.state = 1;
        GameController.selectSoftKeys(1);
    }

    public static void unpause()
    {
        GameEngine.matchPaused = false;
        GameState.state = 1;
    }

    /**
     * Runs one frame of input handling and game logic.
     *
     * @return The current state.
     */
    public static int update()
    {
        // Listen for a cheat code
        if (GameState.cheatIndex < GameState.cheatCode.length)
        {
            if (GameScreen.consumeKey(GameState.cheatCode[GameState.cheatIndex]))
            {
                GameState.cheatIndex++;
            }
        }
        else if (GameScreen.anyKeyHeld())
        {
            GameState.handleCheats();
        }

        int keys = GameScreen.getKeys();

        switch (GameState.state)
        {
            case 1:
            {
                if (GameState.messageActive)
                {
                    GameState.updateBlink();
                }

                if (GameEngine.tableState == 2)
                {
                    if (GameEngine.gameMode == 1)
                    {
                        if (!GameEngine.victory && GameState.level < 6)
                        {
                            GameState.state = 3;
                            break;
                        }

                        // Back to the career script
                        GameState.careerSaveDue = true;
                        GameState.state = 5;
                        GameState.update();
                        break;
                    }

                    GameState.state = 3;
                    GameState.clearMenus();
                    System.gc();
                    break;
                }

                if (GameEngine.tableState == 8 && GameState.menuHead != null)
                {
                    GameState.menuHead = null;
                }

                if (GameState.pauseRequested && !GameState.waitingForChoice && GameScreen.consumeKey(196640))
                {
                    GameState.dismissMessage();
                }

                GameState.sceneReady = true;

                if (GameState.menuHead != null)
                {
                    if (GameEngine.isReplay)
                    {
                        if (GameState.waitingForChoice)
                        {
                            if (GameScreen.consumeKey(196640))
                            {
                                final int selectedIndex = GameState.menuHead.selectedIndex;
                                GameState.menuHead = null;
                                GameController.selectSoftKeys(1);
                                GameScreen.clearKeys();
                                GameState.handleChoice(selectedIndex);
                                return GameState.state;
                            }
                            GameState.menuHead.navigate(16400, 32832, keys);
                        }
                        else
                        {
                            if (!GameScreen.isKeyHeld(262144))
                            {
                                GameScreen.clearKeys();
                            }

                            // Replays feed queued key presses and delays
                            int event;
                            if (GameState.deadlineReached() && (event = GameState.pollPendingEvent()) > 0)
                            {
                                if ((event & 0x10000000) != 0)
                                {
                                    GameScreen.setKeys(event & 0xfffffff);
                                }
                                else
                                {
                                    GameState.setDeadline(event);
                                }
                            }
                            keys = GameScreen.getKeys();
                        }
                    }

                    if (GameEngine.tableState == 20)
                    {
                        if (GameScreen.consumeKey(196640))
                        {
                            final int selectedIndex = GameState.menuHead.selectedIndex;
                            GameState.menuHead = null;

                            if (GameState.handleRetryChoice(selectedIndex))
                            {
                                GameState.state = 8;
                                break;
                            }
                            GameEngine.seats[0].clearBubble();
                            GameEngine.setTableState(1);
                        }
                        else
                        {
                            GameState.menuHead.navigate(16400, 32832, keys);
                        }
                    }
                    else if (GameEngine.tableState == 9)
                    {
                        if ((keys & 0xc050) != 0)
                        {
                            // Move the card highlight
                            GameEngine.seats[0].hand.getCard(GameState.menuHead.selectedIndex).selected = false;
                            GameState.menuHead.navigate(16400, 32832, keys);
                            GameEngine.seats[0].hand.getCard(GameState.menuHead.selectedIndex).selected = true;
                            GameEngine.seats[0].hand.highlightIndex = (byte) GameState.menuHead.selectedIndex;
                            GameEngine.seats[0].hand.highlightOffset = 0;
                        }
                        else if (GameScreen.consumeKey(196640))
                        {
                            // Remove the selected card
                            GameEngine.seats[0].hand.removeCard(GameState.menuHead.selectedIndex);
                            GameState.menuHead = null;
                            GameEngine.seats[0].hand.highlightIndex = -2;
                        }
                        else if (GameEngine.seats[0].hand.highlightOffset < 16)
                        {
                            GameEngine.seats[0].hand.highlightOffset += 4;
                        }
                    }
                    else if (!GameEngine.seats[0].inHand && !GameEngine.fastForward)
                    {
                        if ((keys & 0x32120) != 0)
                        {
                            GameScreen.clearKeys();

                            // Run the engine until it reaches a waiting state
                            GameEngine.fastForward = true;
                            GameState.waitFrames = 0;
                            GameState.menuHead = null;

                            while (GameEngine.tableState != 8 && GameEngine.tableState != 7)
                            {
                                Thread.yield();
                                GameEngine.tick();
                                GameState.waitFrames++;
                            }

                            GameEngine.fastForward = false;
                        }
                    }
                    else if (GameEngine.amountDialog != null)
                    {
                        if (GameController.confirmPressed())
                        {
                            GameEngine.amountConfirmed = true;
                            GameEngine.amountDialog = null;

                            do
                            {
                                GameState.menuHead = GameState.menuHead.dismiss();
                            }
                            while (GameState.menuHead != null);

                            GameController.selectSoftKeys(1);
                            GameState.clearMessage();
                        }
                        else if (GameController.backPressed())
                        {
                            GameEngine.amountDialog = null;
                            GameState.menuHead = GameState.menuHead.dismiss();
                            GameController.selectSoftKeys(2);
                            GameState.clearMessage();
                        }
                        else
                        {
                            char[] label;
                            if ((label = GameEngine.stepBetAmount(keys)) != null)
                            {
                                GameEngine.amountDialog.setLine(0, label);
                            }
                        }
                    }
                    else
                    {
                        GameState.menuHead.navigate(16400, 32832, keys);

                        if (GameController.confirmPressed())
                        {
                            GameScreen.clearKeys();
                            GameEngine.chosenActionLine = GameState.menuHead.selectedIndex;

                            if (GameEngine.chosenActionLine < 2)
                            {
                                GameState.menuHead = GameState.menuHead.dismiss();
                                GameController.selectSoftKeys(1);
                            }
                        }
                    }
                }

                if (GameState.sceneReady && GameScreen.consumeKey(262144))
                {
                    Racer.saveStats(GameEngine.seats[0]);
                    GameState.state = 2;
                    GameState.returnSoftKeyRow = GameController.softKeyRow;
                    GameScreen.clearKeys();
                    GameEngine.matchPaused = true;
                }

                if (!GameEngine.matchPaused)
                {
                    GameEngine.tick();
                }

                break;
            }

            case 3:
            {
                if (!GameEngine.isReplay)
                {
                    GameState.resetLevel();
                    GameController.showPages(GameController.stringTable.getText(229), GameController.buildStatsPages(), 3,
                            (byte) 4, (byte) -1, GameController.dialogTop, GameController.statsColumnXs,
                            GameController.statsAnchors);
                    break;
                }

                if (GameState.pendingGameMode < 0)
                {
                    GameState.state = 0;
                    break;
                }

                GameState.state = 8;
                GameEngine.gameMode = GameState.pendingGameMode;
                GameState.pendingGameMode = -1;
                GameController.softKeyRow = -1;
                GameController.showText(null, GameController.stringTable.getText(38), 0, (byte) 5, (byte) -1,
                        GameScreen.screenHeight >> 1, GameScreen.screenWidth >> 1, 1);
                break;
            }

            case 4:
            {
                if (GameScreen.consumeKey(196640))
                {
                    GameState.state = 0;
                }
                break;
            }

            case 5:
            {
                // Level skip cheat
                if (GameState.levelSkipEnabled && GameState.level < GameState.stageLayouts.length && GameScreen.consumeKey(1))
                {
                    GameState.pauseRequested = false;
                    GameState.menuHead = null;
                    GameState.startLevel(GameState.level + 1);
                    return GameState.state;
                }

                if (GameState.sceneStep == 1)
                {
                    SceneOverlay.decay();

                    if (GameState.menuHead != null)
                    {
                        GameState.menuHead.navigate(16400, 32832, keys);
                        GameState.choiceNumber = (byte) (GameState.menuHead.selectedIndex + 1);

                        if (!GameScreen.consumeKey(196640))
                        {
                            return GameState.state;
                        }
                        GameScreen.clearKeys();
                        GameState.pauseRequested = false;
                        GameState.menuHead = null;

                        // Choosing the second option starts the level's side quest
                        byte questIndex;
                        if (GameState.choiceNumber - 1 == 1 && (questIndex = GameState.levelQuests[GameState.level - 1]) >= 0)
                        {
                            GameState.questFlags[questIndex] = 1;
                        }
                    }

                    if (GameScreen.consumeKey(196640) && GameState.pauseRequested)
                    {
                        GameState.pauseRequested = false;
                    }

                    if (GameScreen.consumeKey(32832))
                    {
                        GameState.deadline = -1L;
                    }

                    if (GameState.pauseRequested)
                    {
                        return GameState.state;
                    }

                    if (GameState.scriptPos >= 0)
                    {
                        if (GameState.runScript())
                        {
                            SceneOverlay.decayCommands(GameState.clipPanel);
                        }
                        else
                        {
                            if (GameState.level > GameState.stageLayouts.length)
                            {
                                GameState.state = 3;
                                return GameState.state;
                            }
                            GameState.level++;

                            if (GameState.level <= GameState.stageLayouts.length)
                            {
                                GameState.startLevel(GameState.level);
                            }
                            else
                            {
                                GameState.sceneStep = 0;
                                GameState.level += GameEngine.victory ? 0 : 1;
                            }
                        }
                    }
                    break;
                }

                if (GameState.sceneStep == 0)
                {
                    // Unload the previous opponents and load the next script
                    Racer.releaseAll();
                    SceneOverlay.release();
                    for (int i = 12; i >= 0; i--)
                    {
                        Racer.unload(i);
                    }
                    System.gc();
                    Thread.yield();

                    if (GameState.level <= GameState.stageLayouts.length)
                    {
                        final byte[] layout = GameState.stageLayouts[GameState.level - 1];
                        byte playerId;
                        for (int i = 0; i < 4 && (playerId = layout[5 + i]) >= 0; i++)
                        {
                            Racer.load(playerId, "R3.PAK", "R5.PAK", true);
                        }
                    }
                    else
                    {
                        GameState.unloadLevelArt();
                    }

                    System.gc();
                    Thread.yield();
                    GameState.loadScript(GameState.sceneFiles[GameState.level], GameState.sceneTextCounts[GameState.level][0]);
                    GameState.sceneStep = 2;
                    break;
                }

                if (GameState.sceneStep == 2 && GameState.deadlineReached())
                {
                    GameState.sceneStep = 1;
                }
                break;
            }

            default:
                break;
        }

        return GameState.state;
    }

    /**
     * Dismisses every open menu item.
     */
    public static void clearMenus()
    {
        if (GameState.menuHead != null)
        {
            do
            {
                GameState.menuHead = GameState.menuHead.dismiss();
            }
            while (GameState.menuHead != null);
        }
    }

    /**
     * Removes and returns the oldest queued replay event.
     *
     * @return The event, or -1 if the queue is empty.
     */
    private static int pollPendingEvent()
    {
        int event = -1;

        if (GameState.pendingEvents.size() > 0)
        {
            event = ((Integer) GameState.pendingEvents.firstElement()).intValue();
            GameState.pendingEvents.removeElementAt(0);
        }

        return event;
    }

    private static void queueEvent(int event)
    {
        GameState.pendingEvents.addElement(new Integer(event));
    }

    /**
     * Queues a sequence of delays and key presses.
     *
     * @param index
     *            Index of the sequence.
     */
    public static void queueReplaySequence(int index)
    {
        int[] events = GameState.replaySequences[index];

        for (int j = 0; j < events.length; j++)
        {
            GameState.queueEvent(events[j]);
        }
    }

    /**
     * Sets the deadline to the given delay from now.
     *
     * @param delay
     *            Delay in milliseconds.
     */
    private static void setDeadline(int delay)
    {
        GameState.deadline = System.currentTimeMillis() + delay;
    }

    /**
     * Determines whether the deadline has elapsed, clearing it if so.
     *
     * @return Whether the action can proceed.
     */
    private static boolean deadlineReached()
    {
        // No delay has been set.
        if (GameState.deadline >= 0L)
        {
            long timestamp = System.currentTimeMillis();

            if (timestamp >= GameState.deadline)
            {
                GameState.deadline = -1L;
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Frees the level art, the opponents and the overlay resources.
     */
    public static void resetLevel()
    {
        GameState.unloadLevelArt();
        Racer.releaseAll();
        SceneOverlay.release();

        for (int i = 12; i >= 0; i--)
        {
            Racer.unload(i);
        }
    }

    /**
     * Loads the background and sprite of a level.
     *
     * @param stage
     *            The level number, starting at 1.
     */
    public static void loadLevelArt(int stage)
    {
        stage--;

        Image[] levelImages = new Image[GameState.levelImageIds[stage].length];

        for (int i = 0; i < GameState.levelImageIds[stage].length; i++)
        {
            levelImages[i] = ResourceLoader.loadImage("R1.PAK", GameState.levelImageIds[stage][i], MIDletMM.m_MIDlet);
        }

        GameState.backgroundImage = levelImages[1];
        GameState.levelSprite = new SpriteSheet();
        GameState.levelSprite.loadFrames(MIDletMM.m_MIDlet, "R1.PAK", GameState.levelSpriteIds[stage]);
        GameState.levelSprite.image = levelImages[0];
        SceneOverlay.levelVisible = true;
    }

    private static void unloadLevelArt()
    {
        GameState.backgroundImage = null;

        if (GameState.levelSprite != null)
        {
            GameState.levelSprite.release();
            GameState.levelSprite = null;
        }

        System.gc();
        Thread.yield();
    }

    /**
     * Shows the title page of a career level.
     *
     * @param stage
     *            The level number, starting at 1.
     */
    private static void startLevel(int stage)
    {
        GameState.unloadLevelArt();
        GameState.level = (byte) stage;

        GameState.layoutPanelsHalf();
        GameState.loadLevelArt(stage);
        GameState.titleLines[0] = GameController.stringTable.getText(160 + (GameState.level << 1));
        GameState.titleLines[1] = GameController.stringTable.getText(161 + (GameState.level << 1));
        GameState.titleLines[2] = GameController.stringTable.getText(98 + GameState.stageLayouts[GameState.level - 1][3]);

        if (GameController.lookImages == null)
        {
            GameController.lookImages = ResourceLoader.loadImages("R0.PAK", 4, 2, MIDletMM.m_MIDlet);
        }

        if (GameState.level == 4)
        {
            GameState.questFlags[2] = 2;
            GameState.questFlags[3] = 2;
        }

        GameController.loadingScreenShown = false;
        GameState.sceneStep = 0;
        GameState.setDeadline(6000);
    }

    /**
     * Loads a scene script with its images and texts.
     *
     * @param fileName
     *            Name of the resource file.
     * @param textCount
     *            The number of texts to load.
     */
    private static void loadScript(String fileName, int textCount)
    {
        SceneOverlay.release();
        GameState.script = ResourceLoader.loadBytes(fileName, 0, MIDletMM.m_MIDlet);
        final int imageCount = DataReader.readInt(GameState.script, 0);

        if (GameState.script[8] == 1)
        {
            GameState.scriptMode = GameState.script[9];
            SceneOverlay.images = ResourceLoader.loadImages(fileName, 1, imageCount, MIDletMM.m_MIDlet);

            final int textOffset = 1 + GameController.settingsSlot + imageCount;
            SceneOverlay.texts = TextBuffer.load(MIDletMM.m_MIDlet, fileName, textOffset, textCount);

            // Resume a saved script position
            if (GameState.savedScriptPos > 0)
            {
                GameState.scriptPos = GameState.savedScriptPos;
                GameState.savedScriptPos = 0;
            }
            else
            {
                GameState.scriptPos = 10;
            }

            GameState.scriptPanel = 0;
        }
    }

    /**
     * Interprets script commands until a wait or the end of the script.
     *
     * @return Whether the script is still running.
     */
    private static boolean runScript()
    {
        if (!GameState.deadlineReached())
        {
            return true;
        }

        while (GameState.scriptPos < GameState.script.length)
        {
            switch (GameState.script[GameState.scriptPos++])
            {
                // Panel layout
                case 1:
                {
                    GameState.scriptMode = GameState.script[GameState.scriptPos++];

                    if (GameState.scriptMode == 1)
                    {
                        GameState.layoutPanelsHalf();
                    }
                    else
                    {
                        GameState.layoutPanelsFull();
                    }
                    continue;
                }

                case 2:
                {
                    GameState.scriptPanel = GameState.script[GameState.scriptPos++];

                    final int color = DataReader.readInt(GameState.script, GameState.scriptPos);
                    GameState.scriptPos += 4;

                    final byte effect = GameState.script[GameState.scriptPos++];

                    if (!GameState.scriptSkip)
                    {
                        SceneOverlay.startEffect(GameState.scriptPanel, color, effect);
                    }
                    continue;
                }

                case 3:
                {
                    final byte textId = GameState.script[GameState.scriptPos++];

                    final short x = DataReader.readShort(GameState.script, GameState.scriptPos);
                    GameState.scriptPos += 2;

                    final short y = DataReader.readShort(GameState.script, GameState.scriptPos);
                    GameState.scriptPos += 2;

                    byte style = GameState.script[GameState.scriptPos++];

                    // Bit 7 of the style asks for a fixed-width text box
                    boolean fixedBox = false;

                    if ((style & 0x80) == 128)
                    {
                        fixedBox = true;
                        style &= 0x7f;
                    }

                    byte forChoice;
                    if ((forChoice = GameState.script[GameState.scriptPos++]) == 2)
                    {
                        GameState.showMenu(2, 0);
                    }

                    if (!GameState.scriptSkip && GameState.skipping == 0)
                    {
                        SceneOverlay.addCommand(2, GameState.scriptPanel, textId, x, y, style, (byte) 0, forChoice,
                                fixedBox);
                    }
                    continue;
                }

                case 4:
                {
                    SceneOverlay.imageClipMark = GameState.script[GameState.scriptPos++];
                    GameState.scriptPos++;
                    GameState.scriptPos++;
                    GameState.clipPanel = (byte) GameState.scriptPanel;
                    continue;
                }

                case 5:
                {
                    final byte type = GameState.script[GameState.scriptPos++];

                    final byte imageId = GameState.script[GameState.scriptPos++];

                    final short x = DataReader.readShort(GameState.script, GameState.scriptPos);
                    GameState.scriptPos += 2;

                    final short y = DataReader.readShort(GameState.script, GameState.scriptPos);
                    GameState.scriptPos += 2;

                    byte align = GameState.script[GameState.scriptPos++];

                    if (!GameState.scriptSkip && GameState.skipping == 0)
                    {
                        if (type == 1)
                        {
                            SceneOverlay.levelVisible = true;
                            continue;
                        }

                        int commandType = 0;

                        if (type == 2)
                        {
                            commandType = 1;
                            align |= 4;
                        }
                        else if (type == 3)
                        {
                            commandType = 3;
                            align |= 4;
                        }

                        SceneOverlay.addCommand(commandType, GameState.scriptPanel, imageId, x, y, (byte) 0, align,
                                (byte) 0, false);

                        if (GameState.scriptPanel == 1)
                        {
                            SceneOverlay.levelVisible = false;
                        }
                    }
                    continue;
                }

                // Wait
                case 6:
                {
                    final short delay = DataReader.readShort(GameState.script, GameState.scriptPos);
                    GameState.scriptPos += 2;

                    if (!GameState.scriptSkip && GameState.skipping == 0)
                    {
                        GameState.setDeadline(delay);
                    }
                    return true;
                }

                case 7:
                {
                    GameState.scriptPos++;
                    continue;
                }

                // Condition on the last choice or on a side quest
                case 10:
                {
                    byte condition;
                    if ((condition = GameState.script[GameState.scriptPos++]) == 0)
                    {
                        GameState.choiceNumber = 0;
                        GameState.resetScriptState();
                        continue;
                    }

                    if (GameState.choiceNumber > 0)
                    {
                        if (GameState.choiceNumber != condition)
                        {
                            GameState.skipping = 1;
                            continue;
                        }
                        GameState.resetScriptState();
                        continue;
                    }

                    if (condition >= 100)
                    {
                        final int questIndex = condition - 100;

                        if (GameState.questFlags[questIndex] == 2 && questIndex <= 1)
                        {
                            switch (questIndex)
                            {
                                case 0:
                                    GameState.sideQuestFlag = 1;
                                    break;
                                case 1:
                                    GameState.secondQuestDone = true;
                                    break;
                                default:
                                    break;
                            }
                            GameState.resetScriptState();
                            continue;
                        }

                        if (questIndex >= 2)
                        {
                            boolean questMet = false;

                            switch (questIndex)
                            {
                                case 2:
                                    if (GameState.handWinPercent >= 25)
                                    {
                                        questMet = true;
                                        GameState.questFlags[2] = 1;
                                    }
                                    break;
                                case 3:
                                    if (GameState.handWinPercent < 25)
                                    {
                                        questMet = true;
                                        GameState.questFlags[3] = 1;
                                    }
                                    break;
                                case 4:
                                    if (GameState.showdownWinPercent >= 50)
                                    {
                                        questMet = true;
                                        GameState.questFlags[4] = 1;
                                    }
                                    break;
                                case 5:
                                    if (GameState.showdownWinPercent < 50)
                                    {
                                        questMet = true;
                                        GameState.questFlags[5] = 1;
                                    }
                                    break;
                                default:
                                    break;
                            }

                            if (questMet)
                            {
                                GameState.resetScriptState();
                                continue;
                            }
                            GameState.skipping = 1;
                            continue;
                        }

                        GameState.skipping = 1;
                    }
                    continue;
                }

                case 11:
                {
                    SceneOverlay.imageClipMark = -1;
                    continue;
                }

                // Start the match of the current level
                case 12:
                {
                    GameState.scriptSkip = false;
                    GameScreen.collectGarbage();
                    Thread.yield();
                    GameState.setScene(GameState.stageLayouts[GameState.level - 1]);
                    return true;
                }

                case 13:
                {
                    if (GameState.skipping > 0)
                    {
                        GameState.skipping--;
                        return true;
                    }
                    GameState.scriptSkip = false;
                    GameState.pauseRequested = true;
                    return true;
                }

                case 14:
                {
                    GameState.scriptSkip = false;
                    GameController.loadingScreenShown = false;
                    continue;
                }

                default:
                    continue;
            }
        }

        return false;
    }

    private static void resetScriptState()
    {
        SceneOverlay.imageClipMark = -1;
        GameState.scriptPanel = 0;
        SceneOverlay.commandCount = 0;
        SceneOverlay.reset();
    }

    /**
     * Opens a menu item from the text table.
     *
     * @param variant
     *            The type of menu item.
     * @param navIndex
     *            The controller mode to set, if positive.
     * @return The new head menu item.
     */
    public static MenuItem showMenu(int variant, int navIndex)
    {
        if (navIndex > 0)
        {
            GameController.selectSoftKeys(navIndex);
        }

        GameState.menuHead = MenuItem.create(GameController.stringTable, variant, MenuItem.promptTable[variant],
                GameState.menuHead);
        return GameState.menuHead;
    }

    /**
     * Opens a menu item with the given lines.
     *
     * @param menuLines
     *            The lines of the menu item.
     * @param navIndex
     *            The controller mode to set, if positive.
     * @return The new head menu item.
     */
    public static MenuItem showLines(char[][] menuLines, int navIndex)
    {
        if (navIndex > 0)
        {
            GameController.selectSoftKeys(navIndex);
        }

        GameState.menuHead = MenuItem.fromLines(menuLines, GameState.menuHead, 1);
        return GameState.menuHead;
    }

    public static MenuItem showLine(char[] line, int navIndex)
    {
        if (navIndex > 0)
        {
            GameController.selectSoftKeys(navIndex);
        }

        GameState.menuHead = MenuItem.fromLines((char[][]) null, GameState.menuHead, 0);
        GameState.menuHead.setLine(0, line);

        return GameState.menuHead;
    }

    /**
     * Shows a status message with an icon until it is cleared.
     *
     * @param messageId
     *            The icon of the message.
     * @param line1
     *            The first line.
     * @param line2
     *            The second line.
     */
    public static void showMessage(int messageId, char[] line1, char[] line2)
    {
        GameState.messageIcon = (byte) messageId;
        GameState.setMessage(line1, line2, -1L);
    }

    private static void showCheatMessage(String line1, String line2, long timeout)
    {
        char[] first = null;
        char[] second = null;

        if (line1 != null)
        {
            first = line1.toCharArray();
        }

        if (line2 != null)
        {
            second = line2.toCharArray();
        }

        GameState.setMessage(first, second, timeout);
    }

    /**
     * Activates the status message.
     *
     * @param timeout
     *            Display time in milliseconds, or not positive to keep it.
     */
    private static void setMessageTimeout(long timeout)
    {
        GameState.messageActive = true;
        GameState.messageExpiry = timeout > 0L ? System.currentTimeMillis() + timeout : -1L;
    }

    /**
     * Shows a one or two line status message.
     *
     * @param line1
     *            The first line.
     * @param line2
     *            The second line, or null.
     * @param timeout
     *            Display time in milliseconds, or -1 to keep it.
     */
    public static void setMessage(char[] line1, char[] line2, long timeout)
    {
        if (GameState.messageCount > 0)
        {
            GameState.clearMessage();
        }

        GameState.messageLines[0] = line1;
        GameState.messageLines[1] = line2;
        GameState.messageCount = (byte) (line2 != null ? 2 : 1);

        GameState.setMessageTimeout(timeout);
    }

    /**
     * Shows a styled multi-line status message.
     *
     * @param lines
     *            The lines.
     * @param styles
     *            The text style of each line.
     * @param timeout
     *            Display time in milliseconds, or -1 to keep it.
     */
    public static void setMessageLines(char[][] lines, byte[] styles, long timeout)
    {
        if (GameState.messageCount > 0)
        {
            GameState.clearMessage();
        }

        GameState.messageStyles = styles;

        int i;
        for (i = 0; i < lines.length; i++)
        {
            GameState.messageLines[i] = lines[i];
        }

        GameState.messageCount = (byte) i;

        GameState.setMessageTimeout(timeout);
    }

    /**
     * Removes the status message.
     */
    public static void clearMessage()
    {
        GameState.messageIcon = -1;

        for (int i = 0; i < GameState.messageLines.length; i++)
        {
            GameState.messageLines[i] = null;
        }

        GameState.messageCount = 0;
        GameState.messageActive = false;
        GameState.blinkCount = 0;
        GameState.messageStyles = null;
    }

    /**
     * Advances the blinking of the highlighted line and expires the message.
     */
    private static void updateBlink()
    {
        long now = System.currentTimeMillis();

        if (GameState.blinkCount > 0 && now >= GameState.blinkTime)
        {
            GameState.blinkCount--;

            GameState.blinkTime = now + ((GameState.blinkCount & 1) == 1 ? 50L : 150L);
        }

        if (GameState.messageExpiry >= 0L && GameState.messageExpiry < now)
        {
            GameState.clearMessage();
        }
    }

    /**
     * Adds a "press key" line to the status message and pauses until it is
     * dismissed.
     */
    public static void promptForKey()
    {
        if (GameState.pauseRequested)
        {
            return;
        }

        // Messages with an icon keep the prompt below the third line
        if (GameState.messageIcon >= 0)
        {
            while (GameState.messageCount < 3)
            {
                GameState.messageCount++;
            }
        }

        // Replays blink the prompt line
        if (GameEngine.isReplay)
        {
            GameState.blinkCount = 6;

            GameState.messageHighlight = GameState.messageCount;
            GameState.blinkTime = System.currentTimeMillis() + 3000L;
        }

        GameState.messageLines[GameState.messageCount++] = GameController.stringTable.getText(33);
        GameState.setMessageTimeout(-1L);
        GameState.pauseRequested = true;
    }

    private static void dismissMessage()
    {
        GameScreen.clearKeys();
        GameState.pauseRequested = false;
        GameState.clearMessage();

        if (GameEngine.isReplay)
        {
            GameEngine.clearDeadline();
        }
    }

    /**
     * @return Whether a pause has been requested.
     */
    public static boolean isPauseRequested()
    {
        return GameState.pauseRequested;
    }

    /**
     * Opens a menu item that waits for a choice.
     *
     * @param variant
     *            The type of menu item.
     * @param navIndex
     *            The controller mode to set, if positive.
     * @param firstArg
     *            First value kept for the choice.
     * @param secondArg
     *            Second value kept for the choice.
     */
    public static void showPrompt(int variant, int navIndex, int firstArg, int secondArg)
    {
        GameState.promptArgs[0] = (byte) firstArg;
        GameState.promptArgs[1] = (byte) secondArg;

        GameState.showMenu(variant, navIndex);
        GameState.waitingForChoice = true;
        GameState.pauseRequested = true;
    }

    /**
     * Applies the answer to a prompt opened by showPrompt.
     *
     * @param choice
     *            The selected index.
     */
    private static void handleChoice(int choice)
    {
        GameState.pauseRequested = false;
        GameState.waitingForChoice = false;

        GameEngine.activePlayer.clearBubble();

        int answer = -1;

        if (choice == 1)
        {
            GameEngine.promptAnswerIndex = GameState.promptArgs[1];
            byte action;

            if ((action = GameState.answerStates[GameEngine.promptAnswerIndex]) >= 0)
            {
                GameEngine.setTableState(action);
            }
            answer = 0;
        }

        GameEngine.playTutorialAnswer(answer);
    }

    /**
     * Handles the answer to the retry menu.
     *
     * @param choice
     *            The selected index.
     * @return Whether a retry was started.
     */
    private static boolean handleRetryChoice(int choice)
    {
        GameEngine.activePlayer.clearBubble();
        if (choice == 0)
        {
            GameController.quickGameType = GameEngine.gameType;
            GameState.pendingGameMode = GameEngine.gameMode;
            GameEngine.setTableState(2);
            GameEngine.practicePending = true;
            GameEngine.gameMode = 2;
            GameController.softKeyRow = -1;

            GameController.showText(null, GameController.stringTable.getText(39), 0, (byte) 5, (byte) -1,
                    GameScreen.screenHeight >> 1, GameScreen.screenWidth >> 1, 1);
            System.gc();
            return true;
        }
        return false;
    }

    /**
     * Splits the screen into three panels of equal height.
     */
    private static void layoutPanelsFull()
    {
        final int width = GameScreen.screenWidth - 8;
        final int height = (GameScreen.screenHeight - 12) / 3;

        GameState.panelHeight = height;
        SceneOverlay.setBounds(0, 4, 3, width, height); // Header
        final int bodyY = 3 + (height + 3);
        SceneOverlay.setBounds(1, 4, bodyY, width, height); // Body
        SceneOverlay.setBounds(2, 4, bodyY + (height + 3), width, height); // Footer
    }

    /**
     * Splits the screen into a large middle panel between two small ones.
     */
    private static void layoutPanelsHalf()
    {
        final int width = GameScreen.screenWidth - 8;

        final int bodyHeight = GameScreen.screenHeight - 12 >> 1;
        final int edgeHeight = bodyHeight >> 1;

        GameState.panelHeight = bodyHeight;
        SceneOverlay.setBounds(0, 4, 3, width, edgeHeight); // Header
        final int bodyY = 3 + (edgeHeight + 3);
        SceneOverlay.setBounds(1, 4, bodyY, width, bodyHeight); // Body
        SceneOverlay.setBounds(2, 4, bodyY + (bodyHeight + 3), width, edgeHeight); // Footer
    }

    /**
     * Clears the screen to black and paints the overlay panels.
     */
    private static void drawBackground(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        SceneOverlay.paintAll(g);
    }

    /**
     * Paints the level art in the middle panel.
     */
    public static void drawLevel(Graphics g)
    {
        if (GameState.levelSprite == null)
        {
            return;
        }

        SceneOverlay.clipToPanel(g, 1);
        GameState.levelSprite.paintFrame(g, 0, SceneOverlay.getBoundX(1), SceneOverlay.getBoundY(1), Graphics.TOP | Graphics.LEFT);
        GameState.levelSprite.paintFrame(g, 1, SceneOverlay.getBoundX(1), SceneOverlay.getBoundY(1), Graphics.TOP | Graphics.LEFT);

        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Paints the level title page.
     */
    private static void drawLabels(Graphics g)
    {
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        GameState.drawLevel(g);

        GameController.menuFont.selectPage(1);
        GameController.menuFont.drawTextClipped(g, GameState.titleLines[0], SceneOverlay.getBoundX(0),
                SceneOverlay.getBoundY(0) + (GameState.panelHeight >> 1) - GameController.menuFont.lineSpacing - 3);
        GameController.menuFont.drawTextClipped(g, GameState.titleLines[1], SceneOverlay.getBoundX(2),
                SceneOverlay.getBoundY(2));
        GameController.menuFont.drawTextClipped(g, GameState.titleLines[2], SceneOverlay.getBoundX(2),
                SceneOverlay.getBoundY(2) + GameController.menuFont.lineSpacing);
    }

    /**
     * Renders the current state.
     *
     * @param g
     *            The graphics instance with which to draw.
     */
    public static void draw(Graphics g)
    {
        switch (GameState.state)
        {
            case 1:
            {
                GameEngine.render(g);
                GameState.drawHud(g);
                GameEngine.drawSeatLabels(g);

                if (GameState.menuHead != null)
                {
                    GameState.menuHead.paintLine(g, GameController.textFont, GameScreen.centerX,
                            GameScreen.screenHeight - GameController.textFont.lineSpacing, Graphics.TOP | Graphics.HCENTER);
                    return;
                }
                break;
            }

            case 5:
            {
                if (GameState.sceneIndex >= 0)
                {
                    switch (GameState.sceneStep)
                    {
                        case 0:
                        case 2:
                        {
                            GameState.drawLabels(g);
                            break;
                        }

                        case 1:
                        {
                            GameState.drawBackground(g);
                            SceneOverlay.paintCommands(g);

                            if (GameState.pauseRequested && GameState.menuHead == null)
                            {
                                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                                GameController.textFont.drawTextClipped(g, GameController.stringTable.getText(33), 0,
                                        GameScreen.screenHeight - GameController.textFont.lineSpacing);
                            }

                            if (GameState.menuHead != null)
                            {
                                GameState.menuHead.paintLine(g, GameController.textFont, GameScreen.centerX,
                                        GameScreen.screenHeight - GameController.textFont.lineSpacing, Graphics.TOP | Graphics.HCENTER);
                                return;
                            }
                            break;
                        }

                        default:
                            break;
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Draws the chip count and the status message.
     *
     * @param g
     *            The graphics instance with which to draw.
     */
    private static void drawHud(Graphics g)
    {
        final int labelY = GameScreen.screenHeight - GameController.textFont.lineSpacing - 2;

        int navFrame = GameController.softKeyFrame(0);
        int navHeight = 0;

        if (navFrame > -1)
        {
            navHeight = GameState.buttonSprite.partHeight(navFrame, GameState.buttonSprite.getPartCount(navFrame) - 1)
                    + 5 - GameController.softKeySlide[0];
        }
        else
        {
            GameState.buttonSprite.paintFrame(g, 12, 0, GameScreen.screenHeight - 1 - 0, Graphics.BOTTOM | Graphics.LEFT);
        }

        GameController.drawSoftKeys(g);
        GameEngine.drawMoney(g, GameEngine.seats[0].chipStack.amount, 8, labelY - navHeight, -1, Graphics.TOP | Graphics.LEFT);
        GameEngine.seats[0].chipStack.paint(g, 5, labelY - navHeight);

        if (GameState.messageActive)
        {
            // The highlighted line is hidden on odd blink steps
            final boolean highlightShown = (GameState.blinkCount & 1) == 0;

            int textX = 10;
            int anchor = Graphics.TOP | Graphics.LEFT;

            if (GameState.messageIcon >= 0)
            {
                final int iconFrame = GameState.messageIcon + 3;
                GameState.buttonSprite.paintFrame(g, iconFrame, 0, 0, Graphics.TOP | Graphics.LEFT);
                textX = GameState.buttonSprite.frameWidth(iconFrame) + 0;
            }

            int lineHeight = GameController.textFont.lineSpacing;

            if (GameState.messageLines[0] != null && (0 != GameState.messageHighlight || highlightShown))
            {
                if (GameState.messageStyles != null)
                {
                    GameController.textFont.selectPage(GameState.messageStyles[0]);
                }
                GameController.textFont.drawText(g, GameState.messageLines[0], textX, 0, Graphics.TOP | Graphics.LEFT);
            }

            if (GameState.messageLines[1] != null && (1 != GameState.messageHighlight || highlightShown))
            {
                if (GameState.messageStyles != null)
                {
                    GameController.textFont.selectPage(GameState.messageStyles[1]);
                }
                GameController.textFont.drawText(g, GameState.messageLines[1], textX, lineHeight, Graphics.TOP | Graphics.LEFT);
            }

            // With an icon, the further lines are right-aligned
            if (textX > 10)
            {
                textX = GameScreen.screenWidth - 1;
                anchor = Graphics.TOP | Graphics.RIGHT;
            }

            for (int i = 2; i < GameState.messageCount; i++)
            {
                if (GameState.messageLines[i] != null && (i != GameState.messageHighlight || highlightShown))
                {
                    if (GameState.messageStyles != null)
                    {
                        int styleIdx = 0;

                        if (i < GameState.messageStyles.length)
                        {
                            styleIdx = i;
                        }

                        GameController.textFont.selectPage(GameState.messageStyles[styleIdx]);
                    }

                    GameController.textFont.drawText(g, GameState.messageLines[i], textX, i * lineHeight, anchor);
                }
            }

            GameController.textFont.selectPage(0);
            return;
        }

        char[] status;
        if (!GameEngine.isReplay && (status = GameEngine.getStatusText()) != null)
        {
            GameController.textFont.drawText(g, status, 10, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * @param mode
     *            The game mode.
     * @return The record store name for the game mode.
     */
    public static String slotName(int mode)
    {
        return GameState.saveSlotNames[mode];
    }

    /**
     * Saves the current match of the current game mode.
     */
    public static void saveMatch()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GameEngine.saveState(new DataOutputStream(baos));

        RecordStorage.writeRecord(GameState.slotName(GameEngine.gameMode), 1, baos.toByteArray());
    }

    /**
     * Loads the saved match of the current game mode.
     *
     * @return Whether loading was successful.
     */
    public static boolean loadMatch()
    {
        byte[] record;
        if ((record = RecordStorage.readRecord(GameState.slotName(GameEngine.gameMode), 1)) == null)
        {
            return false;
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(record);
        return GameEngine.loadState(new DataInputStream(bais));
    }

    /**
     * Checks whether a save exists for the current game mode.
     *
     * @param mode
     *            When 1, a career save also counts.
     * @return Whether a save exists.
     */
    public static boolean hasSave(int mode, boolean unused)
    {
        boolean slotOccupied;

        slotOccupied = RecordStorage.exists(GameState.slotName(GameEngine.gameMode));

        if (mode == 1 && !slotOccupied)
        {
            slotOccupied = RecordStorage.exists("CAREER");
        }

        return slotOccupied;
    }

    /**
     * Deletes the save of the current game mode.
     *
     * @param withCareer
     *            Whether to also delete the career progress in career mode.
     */
    public static void deleteSave(boolean withCareer)
    {
        RecordStorage.deleteStore(GameState.slotName(GameEngine.gameMode));

        if (GameEngine.gameMode == 1 && withCareer)
        {
            RecordStorage.deleteStore("CAREER");
        }
    }

    /**
     * Writes the career progress.
     *
     * @param resumePos
     *            The script position to resume at.
     */
    private static void writeCareerFile(int resumePos)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try
        {
            dos.writeByte(42);
            dos.writeByte(GameState.level);
            dos.writeInt(resumePos);

            for (int i = 0; i < 6; i++)
            {
                dos.writeByte(GameState.questFlags[i]);
            }

            dos.writeByte(GameState.sideQuestFlag);
            dos.writeByte(GameState.showdownWinPercent);
            dos.writeByte(GameState.handWinPercent);
        }
        catch (Exception e)
        {
        }

        RecordStorage.writeRecord("CAREER", 1, baos.toByteArray());
    }

    /**
     * Reads the career progress.
     *
     * @return Whether a career in progress was loaded.
     */
    private static boolean readCareerFile()
    {
        byte[] record;
        if ((record = RecordStorage.readRecord("CAREER", 1)) == null)
        {
            return false;
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(record);
        DataInputStream dis = new DataInputStream(bais);

        try
        {
            if (dis.readByte() != '*')
            {
                return false;
            }

            GameState.level = dis.readByte();
            GameState.savedScriptPos = dis.readInt();

            for (int i = 0; i < 6; i++)
            {
                GameState.questFlags[i] = dis.readByte();
            }

            GameState.sideQuestFlag = dis.readByte();
            GameState.showdownWinPercent = dis.readByte();
            GameState.handWinPercent = dis.readByte();
        }
        catch (Exception e)
        {
            return false;
        }

        return GameState.level > 0;
    }

    /**
     * Applies the cheat selected by the held key after the cheat code.
     */
    private static void handleCheats()
    {
        String hint;
        String label;

        if (GameScreen.isKeyHeld(GameState.KEY_CHEAT_SKIP))
        {
            GameState.levelSkipEnabled = !GameState.levelSkipEnabled;
            hint = new StringBuffer().append("CHEAT ").append(GameState.levelSkipEnabled ? "ENABLED" : "DISABLED")
                    .toString();
            label = "LEVEL SKIP";
            GameState.showCheatMessage(hint, label, 3000L);
        }
        else if (GameScreen.isKeyHeld(GameState.KEY_CHEAT_ALL_IN_ROUND))
        {
            GameState.showCheatMessage("CHEAT (THIS ROUND):", "PLAYERS ALL-IN", 3000L);
            GameEngine.allInHands = 1;
        }
        else if (GameScreen.isKeyHeld(GameState.KEY_CHEAT_ALL_IN))
        {
            GameEngine.allInHands = GameEngine.allInHands > 0 ? (short) 0 : (short) 10000;
            hint = new StringBuffer().append("CHEAT ").append(GameEngine.allInHands > 0 ? "ENABLED" : "DISABLED")
                    .toString();
            label = "PLAYERS ALL-IN";
            GameState.showCheatMessage(hint, label, 3000L);
        }
        else if (GameScreen.isKeyHeld(GameState.KEY_CHEAT_ALWAYS_WIN))
        {
            GameEngine.alwaysWin = !GameEngine.alwaysWin;
            hint = new StringBuffer().append("CHEAT ").append(GameEngine.alwaysWin ? "ENABLED" : "DISABLED").toString();
            label = "ALWAYS WIN";
            GameState.showCheatMessage(hint, label, 3000L);
        }
        else if (GameScreen.isKeyHeld(GameState.KEY_CHEAT_REVEAL_PROFILE))
        {
            GameEngine.showAiInfo = !GameEngine.showAiInfo;
            hint = new StringBuffer().append("CHEAT ").append(GameEngine.showAiInfo ? "ENABLED" : "DISABLED")
                    .toString();
            label = "VIEW PLAYER AI INFO";
            GameState.showCheatMessage(hint, label, 3000L);
        }
        else if (GameScreen.isKeyHeld(GameState.KEY_CHEAT_REVEAL_HANDS))
        {
            GameEngine.showAllHands = !GameEngine.showAllHands;
            hint = new StringBuffer().append("CHEAT ").append(GameEngine.showAllHands ? "ENABLED" : "DISABLED")
                    .toString();
            label = "SHOW ALL HANDS";
            GameState.showCheatMessage(hint, label, 3000L);
        }
        else if (GameScreen.isKeyHeld(GameState.KEY_CHEAT_LOW_CHIPS))
        {
            GameEngine.seats[0].chipStack.setAmount(100);
            hint = "CHEAT ENABLED";
            label = "LOW CHIPS";
            GameState.showCheatMessage(hint, label, 3000L);
        }
        else if (GameScreen.isKeyHeld(GameState.KEY_CHEAT_SIDE_QUESTS))
        {
            GameState.questFlags[0] = 2;
            GameState.questFlags[1] = 2;
            hint = "CHEAT ENABLED";
            label = "ALL SIDE QUESTS COMPLETE";
            GameState.showCheatMessage(hint, label, 3000L);
        }
        else if (GameScreen.isKeyHeld(GameState.KEY_CHEAT_CUSTOM))
        {
            GameState.questFlags[4] = 1;
            GameState.questFlags[2] = 1;
            GameEngine.scoreBasePercent = 80;
            GameEngine.seats[4].chipStack.setAmount(100000);
            hint = "CHEAT ENABLED";
            label = "CUSTOM";
            GameState.showCheatMessage(hint, label, 3000L);
        }

        GameScreen.clearKeys();
        GameState.cheatIndex = 0;
    }

    public static int cheatIndex = 0;
    public static boolean levelSkipEnabled = false;
    public static byte state = 0;

    public static char[][] messageLines = new char[5][];
    public static byte[] messageStyles;
    public static long messageExpiry;
    public static boolean messageActive;
    public static byte messageCount;
    public static byte messageIcon;
    public static byte blinkCount;
    public static byte messageHighlight;
    public static long blinkTime;

    private static long deadline;

    public static final int KEY_CHEAT_SKIP = 1;
    public static final int KEY_CHEAT_ALL_IN_ROUND = 2;
    public static final int KEY_CHEAT_ALL_IN = 4;
    public static final int KEY_CHEAT_ALWAYS_WIN = 8;
    public static final int KEY_CHEAT_REVEAL_PROFILE = 16;
    public static final int KEY_CHEAT_REVEAL_HANDS = 32;
    public static final int KEY_CHEAT_LOW_CHIPS = 64;
    public static final int KEY_CHEAT_SIDE_QUESTS = 128;
    public static final int KEY_CHEAT_CUSTOM = 256;

    /** Key sequence that unlocks the cheats. */
    public static final char[] cheatCode = { '\u0001', '\u0800', '@', '@', '\u0400' };

    /** Replay sequences of delays and key presses flagged with 0x10000000. */
    public static final int[][] replaySequences = {
            { 1000, 268500992 },
            { 500, 268468224, 1000, 268500992, 500, 268468224, 1000, 268500992 },
            { 500, 268468224, 1000, 268500992, 500, 268468224, 1000, 268500992 },
            { 1000, 268468224, 500, 268468224, 1000, 268500992 } };

    public static final String[] sceneFiles = { "RCS0.PAK", "RCS1.PAK", "RCS2.PAK", "RCS4.PAK", "RCS5.PAK", "RCS6.PAK", "RCS7.PAK", "RCS8W.PAK", "RCS8L.PAK" };

    public static final int[][] sceneTextCounts = { { 12 }, { 11 }, { 27 }, { 22 }, { 22 }, { 16 }, { 16 }, { 4 }, { 4 } };

    public static final int[] betLimits = { 1000, 10000, 50000, 100000, 500000, 1000000 };

    public static final int[][] levelImageIds = { { 5, 6 }, { 7, 6 }, { 8, 9 }, { 10, 9 }, { 11, 9 }, { 11, 9 } };

    public static final int[] levelSpriteIds = { 0, 1, 2, 3, 4, 4 };

    public static final String[] saveSlotNames = { "GAME_QUICK", "GAME_TOURN", "GAME_CAREER" };

    public static MenuItem menuHead;

    public static int waitFrames;

    public static byte returnSoftKeyRow;

    public static SpriteSheet boxImages;
    public static SpriteSheet buttonSprite;

    public static byte level;

    public static int sceneStep;
    public static int sceneIndex;

    public static char[][] titleLines = new char[3][];

    public static byte[] script;
    public static int scriptPos;
    public static boolean scriptSkip = false;
    public static byte choiceNumber;
    public static byte skipping;
    public static int scriptPanel;
    public static byte scriptMode;
    public static byte clipPanel;
    public static int savedScriptPos;

    public static byte sideQuestFlag;
    public static boolean secondQuestDone;

    /** Side quest of each career level, or -1. */
    public static final byte[] levelQuests = { -1, 0, 1, -1, -1, -1 };

    public static byte[] questFlags = new byte[6];

    public static int showdownWinPercent = 0;
    public static int handWinPercent = 0;

    public static int panelHeight;

    public static boolean pauseRequested;

    public static byte[] promptArgs = new byte[2];

    public static boolean waitingForChoice;

    /** Game mode to return to after a retry, or -1. */
    public static byte pendingGameMode = -1;

    public static Vector pendingEvents = new Vector(8);

    /** Stage layout of each career level. */
    public static final byte[][] stageLayouts = {
            { 0, 0, 6, 0, 0, 0, -1, -1, 2 },
            { 0, 0, 6, 0, 1, 2, 6, 5, -1 },
            { 0, 0, 6, 0, 2, 8, 3, 11, -1 },
            { 0, 0, 6, 0, 2, 7, 4, 3, -1 },
            { 0, 0, 6, 0, 5, 12, 10, 9, -1 },
            { 0, 0, 2, 0, 5, 1, -1, -1, -1 } };

    public static final byte[] defaultLayout = { 0, 0, 6, 0, 0, -1, -1, -1, -1 };

    public static Image backgroundImage;

    public static SpriteSheet levelSprite;

    public static boolean sceneReady;

    public static boolean careerSaveDue;

    public static final byte[][][] tutorialDeals = { { { 2, 3, 0, 1 }, { 2, 12, 0, 0 }, { 2, 10, 0, 6, 1, 0, 3, 3, 3, 9 } } };

    public static byte[][] stateGroups = { { 13, 17 }, { 14, 15, 16, 17 } };

    /** Engine state for each dialog answer, or -1. */
    public static byte[] answerStates = { -1, -1, -1, -1, -1, -1, -1, 17, 17, 19, 17, 17, 17 };

    public static final short[][][] textGroups = { { { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }, { 10, 11 },
            { 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25 }, { 35, 36, 37, 38, 46, 47, 48, 49, 26 },
            { 27, 28, 29 }, { 30 }, { 31, 50 }, { 51, 52 }, { 39, 40, 41, 42, 43 }, { 44 }, { 45 }, { 32, 33, 34 }, { 53, 54 },
            { 55, 56, 57, 58, 59, 60 }, { 61, 62, 63, 64, 65 }, { 66, 67, 68, 69, 70, 71, 72 } } };
}

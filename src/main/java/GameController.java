/*
 * Runs the application's screen flow as a static state machine. A byte state code picks both the
 * per-tick update in tickState and the painter in drawScreen. requestState only records a target,
 * and applyPendingState commits it, after running that state's entry routine, at the start of the
 * next tickState. Startup goes through states 1, 2 and 3 to load images, fonts, sprite sheets,
 * string tables and the saved settings, then reaches the title screen (7) and the main menu (4).
 * The menus, dialogs (11), card grids (12), name entry (14), game setup (15) and the saved-game
 * menu (20) share the currentMenu stack, the soft-key row with its slide offsets, and the dialog
 * and scroll fields, so each entry routine sets these before its update and draw methods read
 * them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameController
{
  /**
   * Set by applyGameMode when a game starts. While it is true, drawScreen paints only the black
   * loading screen, whatever the state.
   */
  public static boolean loadingScreenShown = false;
  /**
   * Set by the save menu's continue item. drawScreen then paints black fade frames, counting them
   * in fadeFrames.
   */
  public static boolean fadingOut = false;
  /**
   * State that applyPendingState has committed; tickState and drawScreen switch on it. For code 0,
   * and for any code tickState does not know, tickState returns true.
   */
  public static byte currentState = 0;
  /**
   * Requested state, written by requestState and read by applyPendingState. A negative value is
   * never committed. Resuming a game and leaving a grid write it together with currentState, which
   * skips the entry routine.
   */
  public static byte nextState;
  public static BitmapFont menuFont;
  public static BitmapFont textFont;
  public static TextBuffer stringTable;
  public static Image backgroundImage;
  public static Image logoImage;
  public static Image titleImage;

  static
  {
    Fixed.parse("0.042");
    Fixed.parse("0.333");
  }

  /**
   * Fraction of the screen height at which the title prompt sits; enterTitleScreen turns it into
   * promptY, e.g. 0.850 of 320 px is about 272 px.
   */
  public static final Fixed fixedPromptY = Fixed.parse("0.850");
  /**
   * Set once the name being typed has been erased to nothing. It blocks leaving edit mode and
   * accepting the name, and makes popMenu choose soft-key row 0, which has no labels.
   */
  public static boolean nameEmpty = false;
  public static boolean quitRequested = false;
  public static MenuItem currentMenu;
  /**
   * splashStep counts loading progress from 0 to 2 and splashDrawn holds the last step painted, so
   * drawSplash paints each step only once.
   */
  public static byte splashStep;
  public static byte splashDrawn;
  /**
   * Game type taken from option 3; the loading screen shows string 98 plus this value.
   */
  public static byte quickGameType;
  /**
   * Each row holds the sprite frames of the left and right soft-key labels (-1 for none) and a
   * flag whose bit 0 lets changed labels slide in. Through softKeyRole, frames 2 and 39 give the
   * role that backPressed reads and frame 40 the role that confirmPressed reads.
   */
  public static final byte[][] softKeyRows = {{-1, -1, 0}, {-1, 0, 0}, {40, 0, 1}, {2, 0, 1}, {40, -1, 0}, {40, 39, 0}, {-1, 39, 0}};
  /**
   * Eight-char name buffer, padded with spaces, while a custom name exists. resetSettings sets it
   * to null, and saveSettings then stores no name.
   */
  public static char[] playerName;
  /**
   * Trimmed string form of the name. It is shown in the menu and written to the settings record.
   */
  public static String playerLabel = "YOU";
  public static boolean soundOn = true;
  /**
   * Index into softKeyRows of the labels now shown. selectSoftKeys compares the new row against it
   * to decide which labels slide.
   */
  public static byte softKeyRow = 0;
  /**
   * Pixel offset per side that pushes a label below its resting place. decayScrollOffsets shrinks
   * it by 4 per call, so the label rises into view.
   */
  public static short[] softKeySlide = new short[2];
  /**
   * Saved profile flags: chooseNextState skips game setup once setupDone is set, and
   * updateNameEntry skips name entry once nameSet is set.
   */
  public static boolean nameSet = false;
  public static boolean setupDone = false;
  /**
   * Set to 0 by loadMenuAssets before it is passed to readAppProperties, so the link name and URL
   * properties are both read.
   */
  public static byte settingsSlot = 0;
  /**
   * True while menus come from the in-game pause menu. A cancelled two-button dialog then goes
   * back to state 6 instead of its cancelState.
   */
  public static boolean pauseMenuOpen = false;
  /**
   * One extra boolean, saved after the option levels and reset to false by resetSettings.
   */
  public static boolean[] flags = new boolean[1];
  public static int fadeFrames = 0;

  /**
   * String ids of the credits in display order. Each id adds one line and each -1 an empty line,
   * so 179, 180, -1, -1 gives two lines and then two blank ones.
   */
  public static final short[] creditsTextIds = {178, -1, -1, 179, 180, -1, -1, 181, 182, -1, -1, 183, 184, -1, -1, 185, -1, -1, 186, -1, -1, 187};
  /**
   * Built on the first visit to the credits and reused afterwards, even if the string table
   * changes.
   */
  private static char[] cachedLines;

  /**
   * Asks for state 1, whose first tick loads the startup images and fonts. It always returns true.
   */
  public static boolean startIntro()
  {
    requestState((byte)1);
    return true;
  }

  /**
   * Only records the target. Nothing changes until applyPendingState runs at the start of the next
   * tickState, so of several requests in one tick only the last one counts.
   */
  public static void requestState(byte state)
  {
    nextState = state;
  }

  public static int currentState()
  {
 return currentState;
}
  /**
   * Commits nextState after running its entry routine; for example, a request for 10 builds the
   * credits text before state 10 goes live. A request equal to the current state or negative is
   * ignored. Codes with no case (8, 9, 16, 19 and anything above 21) are never committed, and the
   * old state keeps running.
   */
  public static void applyPendingState() {
    if (currentState == nextState) return;
    if (nextState < 0) return;
    switch (nextState) {
    case 4:
      enterMainMenu();
      break;
    case 5:
      startGameMode();
      break;
    case 6:
      enterPauseMenu();
      break;
    case 7:
      enterTitleScreen();
      break;
    case 10:
      enterCredits();
      break;
    case 14:
      enterNameEntry();
      break;
    case 15:
      enterGameSetup();
      break;
    case 13:
      launchUrl();
      break;
    case 17:
      resetProfile();
      break;
    case 20:
      enterSaveMenu();
      break;
    case 0:
    case 1:
    case 2:
    case 3:
    case 11:
    case 12:
    case 18:
    case 21:
      break;
    default:
      return;
    }
    // Reads nextState again instead of the value switched on. If the entry routine made a new
    // request, that request is committed without its own entry routine, e.g. launchUrl's request
    // for 0 or its dialog's request for 11.
    currentState = nextState;
  }

  /**
   * Runs one frame: it commits any pending state and then calls the current state's update. It
   * returns true only for state 0 or an unknown code; state 18 does nothing. Loading states 2 and
   * 3 wait until GameScreen.loadingTicks passes 5 and 10 before doing their loads.
   */
  public static boolean tickState() {
    applyPendingState();
    switch (currentState) {
    case 1:
      // initAssets requests state 2 itself, so this call happens on one tick only.
      initAssets();
      break;
    case 2:
      if (GameScreen.loadingTicks > 5) loadGameAssets();
      break;
    case 3:
      if (GameScreen.loadingTicks > 10) loadMenuAssets(); break;
    case 4:
      handleMenuItem();
      break;
    case 5:
      updateGame();
      // Every game tick is followed at once by a forced repaint.
      repaintScreen();
      break;
    case 6:
      updatePauseMenu();
      break;
    case 7:
      updateTitleScreen();
      break;
    case 10:
      updateCredits();
      break;
    case 11:
      updateDialog();
      break;
    case 12:
      updateGrid();
      break;
    case 13:
      // State 13 is only still current when launchUrl neither asked to exit nor failed. In that
      // case exitToMenu returns to the main menu.
      exitToMenu();
      break;
    case 15:
      updateGameSetup();
      break;
    case 17:
      goToMenu();
      break;
    case 14:
      updateNameEntry();
      break;
    case 20:
      updateSaveMenu();
      break;
    case 21:
      discardSaveAndStart();
      break;
    case 0:
      return true;
    case 18:
      break;
    default:
      return true;
    }
    return false;
  }

  /**
   * Paints the current state. While loadingScreenShown is set, only a black screen with two strings is
   * drawn and the state's own painter is skipped.
   */
  public static void drawScreen(Graphics g, int width, int height)
  {
    // Strings 41 or 42, chosen by GameEngine.practicePending, go bottom-left, and string 98 +
    // quickGameType goes top-left; for example, quickGameType 2 shows string 100.
    if (loadingScreenShown) {
      g.setColor(0);
      g.fillRect(0, 0, width, height);
      drawFont.drawText(g, stringTable
        .getText(GameEngine.practicePending ? 42 : 41), 2, GameScreen.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
      drawFont.drawText(g, stringTable
        .getText(98 + quickGameType), 2, 2, Graphics.TOP | Graphics.LEFT);
      return;
    }
    // A black frame is painted for up to 51 repaints after fadingOut is set; fadeFrames starts
    // again from 0 for the next fade.
    if (fadingOut) {
      g.setColor(0);
      g.fillRect(0, 0, width, height);
      fadeFrames += 1;
      if (fadeFrames > 50) {
        fadingOut = false;
        fadeFrames = 0;
      }
    }
    // The switch still runs after a fade frame, so the state's painter draws over the black fill.
    switch (currentState)
    {
    case 1:
      drawLogo(g);
      break;
    case 2:
      drawSplash(g);
      break;
    case 3:
      drawBlank(g);
      break;
    case 11:
      drawDialog(g);
      break;
    case 12:
      drawGrid(g, cells, cellLabels);
      break;
    case 4:
      drawMenuLayer(g);
      break;
    case 10:
      drawCredits(g);
      break;
    case 6:
      drawPauseMenu(g);
      break;
    case 7:
      drawTitleScreen(g);
      break;
    case 5:
      drawGame(g, width, height);
      break;
    case 15:
    case 19:
      drawGameSetup(g, width, height);
      break;
    case 14:
      drawNameEntry(g, width, height);
      break;
    case 20:
      drawSaveMenu(g, width, height);
    // Case 20 has no break and runs into these cases, which paint nothing.
    case 8:
    case 9:
    case 13:
    case 16:
    case 17:
    case 18:
    }
  }

  // A soft-key label that changes slides in from below the screen edge.
  public static void selectSoftKeys(int index)
  {
    // Example: moving from row 4 {40,-1} to row 2 {40,0}, whose flag is 1. Side 0 keeps frame 40,
    // so its offset is 0. Side 1 changes from -1 to frame 0 and starts at that frame's full
    // height. Rows whose flag bit is clear (all rows except 2 and 3) set both offsets to 0, so
    // their labels appear in place.
    for (int side = 0; side <= 1; side++) {
      byte frame = softKeyRows[index][side];
      // A row of -1 (set before some notices) means no previous labels, so both slide in.
      if ((frame > -1) && (softKeyRow < 0 || frame != softKeyRows[softKeyRow][side]) && ((softKeyRows[index][2] & 0x1) != 0))
        softKeySlide[side] = (short)GameState.buttonSprite.computeMaxHeight(frame);
      else
        softKeySlide[side] = 0;
    }

    // Stored after the loop because the loop compares against the previous row.
    softKeyRow = (byte)index;
  }

  /**
   * Called by the menu, game, dialog, setup, name-entry and save-menu updates. An offset of 10
   * becomes 6, then 2, then 0 on the third call, where the step is clamped so it never goes
   * negative.
   */
  private static void decayScrollOffsets()
  {
    for (int side = 0; side <= 1; side++)
      if (softKeySlide[side] > 0) {
        softKeySlide[side] = (short)(softKeySlide[side] - 4);
        if (softKeySlide[side] < 0) softKeySlide[side] = 0; 
      }
  }

  /**
   * Takes the key of a side whose label has role 1 (frame 2 or 39): mask 131072 for side 0 and
   * 262144 for side 1. Because of short-circuiting, a side with another label leaves its key
   * untouched for confirmPressed.
   */
  public static boolean backPressed() {
    if (((softKeyRole(0) == 1) && (GameScreen.consumeKey(131072))) || ((softKeyRole(1) == 1) && (GameScreen.consumeKey(262144))))
    {
      return true;
    }return false;
  }

  /**
   * True for the mask 65568 or for a side whose label maps to direction 0. Checked after
   * backPressed by callers, so a key already taken there is not seen again.
   */
  public static boolean confirmPressed() {
    if ((GameScreen.consumeKey(65568)) || ((softKeyRole(1) == 0) && (GameScreen.consumeKey(262144))) || ((softKeyRole(0) == 0) && (GameScreen.consumeKey(131072))))
    {
      return true;
    }return false;
  }

  public static int softKeyFrame(int side) {
    return softKeyRows[softKeyRow][side];
  }

  /**
   * Maps a label frame to a role code. 40 gives 0, which confirmPressed reads. 2 and 39 give 1,
   * which backPressed reads. 0 gives 2, which neither of them reads. Any other frame, including
   * -1, gives -1.
   */
  private static int softKeyRole(int side) {
    switch (softKeyFrame(side))
    {
    case 0:
      return 2;
    case 2:
    case 39:
      return 1;
    case 40:
      return 0;
    case -1:
      return -1;
    case 1: } return -1;
  }

  public static void drawSoftKeys(Graphics g)
  {
    if (softKeyRows[softKeyRow] == null) return;
    // Labels are anchored one pixel above the bottom edge. A positive slide offset moves them
    // down, partly or fully off screen.
    int y = GameScreen.screenHeight - 1;

    int frame = softKeyRows[softKeyRow][0];
    if (frame > -1)
    {
      GameState.buttonSprite.paintFrame(g, frame, 1, y + softKeySlide[0], Graphics.BOTTOM | Graphics.LEFT);
    }

    frame = softKeyRows[softKeyRow][1];
    if (frame > -1)
    {
      GameState.buttonSprite.paintFrame(g, frame, GameScreen.screenWidth - 1, y + softKeySlide[1], Graphics.BOTTOM | Graphics.RIGHT);
    }
  }

  /**
   * Height kept free for the soft keys: the taller of the two current labels. It is 0 when neither
   * side has a label or the button sheet is not loaded yet.
   */
  private static int navMaxHeight()
  {
    if (GameState.buttonSprite == null) return 0;
    int height = 0;
    int frame0 = softKeyRows[softKeyRow][0];
    if (frame0 > -1) height = GameState.buttonSprite.computeMaxHeight(frame0);
    int frame1 = softKeyRows[softKeyRow][1];
    if ((frame1 > -1) && (height < GameState.buttonSprite.computeMaxHeight(frame1))) height = GameState.buttonSprite.computeMaxHeight(frame1);
    return height;
  }

  public static void repaintScreen()
  {
    GameScreen.instance.repaint();
    GameScreen.instance.serviceRepaints();
  }

  /**
   * Layout of SETTINGS record 1: a byte that is non-zero when a name follows, the label as
   * modified UTF-8 (which carries its own length), nameSet, setupDone, 22 option levels as ints,
   * and one flag. loadSettings reads the fields in exactly this order. An exception while writing
   * is swallowed, and whatever was written before it is still stored.
   */
  public static void saveSettings()
  {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream dataStream = new DataOutputStream(byteStream);
    try {
      // After resetSettings, playerName is null, so only a 0 byte is written and the default label
      // is not stored.
      if (playerName != null) {
        dataStream.writeByte(playerLabel.length());
        dataStream.writeUTF(playerLabel);
      } else {
        dataStream.writeByte(0);
      }
      dataStream.writeBoolean(nameSet);
      dataStream.writeBoolean(setupDone);
      // All 22 levels of MenuItem.typeLevels are written, although resetSettings resets only the
      // first nine.
      for (int i = 0; i < 22; i++)
        dataStream.writeInt(MenuItem.typeLevels[i]);
      for (int i = 0; i < 1; i++)
        dataStream.writeBoolean(flags[0]);
    } catch (Exception e) {}
    byte[] data = byteStream.toByteArray();
    RecordStorage.writeRecord("SETTINGS", 1, data);
  }

  /**
   * Returns false when there is no record or it is short or malformed. The fields read before the
   * failure stay set, so callers reset defaults again after a failure; a full record is applied.
   */
  private static boolean loadSettings()
  {
    byte[] data = RecordStorage.readRecord("SETTINGS", 1);
    if (data == null) return false;
    ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
    DataInputStream dataStream = new DataInputStream(byteStream);
    try {
      byte length = dataStream.readByte();
      // The byte only marks that a name follows; readUTF takes the length from the string itself.
      // A label longer than 8 chars makes getChars throw, which is caught below and counts as a
      // failed load.
      if (length > 0) {
        playerLabel = dataStream.readUTF();
        playerName = new char[8];
        for (int i = 0; i < 8; i++) playerName[i] = ' ';
        playerLabel.getChars(0, playerLabel.length(), playerName, 0);
      }
      nameSet = dataStream.readBoolean();
      setupDone = dataStream.readBoolean();
      for (int i = 0; i < 22; i++) {
        MenuItem.typeLevels[i] = dataStream.readInt();
      }
      for (int i = 0; i < 1; i++)
        flags[0] = dataStream.readBoolean();
    } catch (Exception e) {
      return false;
    }
    // Only options 0 to 7 are applied. Level 8, which drawNameEntry uses to pick the look image,
    // is just stored.
    for (int i = 0; i < 8; i++) applyOption(i);
    return true;
  }

  /**
   * First loading step (state 1). It loads images 0 to 3 of R0.PAK, the menu font with a second
   * colour page, and the text font. computeLayout must come after textFont is created, because it
   * copies textFont into drawFont, which the loading screens draw with.
   */
  private static void initAssets()
  {
    Image[] images = ResourceLoader.loadImages("R0.PAK", 0, 4, MIDletMM.m_MIDlet);
    logoImage = images[0];
    backgroundImage = images[1];
    titleImage = images[2];
    MenuItem.background = images[3];
    menuFont = new BitmapFont(MIDletMM.m_MIDlet, "R0.PAK", 6, 7);
    menuFont.addPage(1, new int[][] { { -16777216, -1 } });
    textFont = new BitmapFont(MIDletMM.m_MIDlet, "R0.PAK", 8, 9);
    computeLayout();
    Racer.initSlots(13);
    splashStep = 0;
    splashDrawn = 0;
    requestState((byte)2);
  }

  /**
   * Painter for state 1. It fills the screen with colour 16777215 and centres the logo, or paints
   * nothing while the logo is not loaded.
   */
  private static void drawLogo(Graphics g) {
    if (logoImage != null) {
      g.setColor(16777215);
      g.fillRect(0, 0, GameScreen.instance.getWidth(), GameScreen.instance.getHeight());
      g.drawImage(logoImage, GameScreen.centerX, GameScreen.centerY, Graphics.HCENTER | Graphics.VCENTER);
    }
  }

  /**
   * Second loading step (state 2). splashStep moves to 1 before the loads and to 2 after them, so
   * drawSplash shows the background first and the loading text once everything here is in place.
   * playerName and playerLabel are set to string 66 here, and resetSettings in the next step sets
   * them again.
   */
  private static void loadGameAssets() {
    splashStep = (byte)(splashStep + 1);
    System.gc();
    Thread.yield();

    stringTable = TextBuffer.load(MIDletMM.m_MIDlet, "R7.PAK", 2, 262);
    GameEngine.aiTexts = TextBuffer.load(MIDletMM.m_MIDlet, "R7.PAK", 3, 250);
    Racer.firstNames = TextBuffer.load(MIDletMM.m_MIDlet, "R2.PAK", 2, 76);
    Racer.lastNames = TextBuffer.load(MIDletMM.m_MIDlet, "R2.PAK", 3, 76);
    // One image from R7.PAK backs three sheets. Each sheet loads only its own frame table and then
    // takes this image, while the menu effects sheet loads its own image.
    Image shared = ResourceLoader.loadImage("R7.PAK", 0, MIDletMM.m_MIDlet);

    Card.sheet = new SpriteSheet();
    Card.sheet.loadFrames(MIDletMM.m_MIDlet, "R2.PAK", 4);
    Card.sheet.image = shared;

    GameState.buttonSprite = new SpriteSheet();
    GameState.buttonSprite.loadFrames(MIDletMM.m_MIDlet, "R7.PAK", 1);
    GameState.buttonSprite.image = shared;

    GameState.boxImages = new SpriteSheet();
    GameState.boxImages.loadFrames(MIDletMM.m_MIDlet, "R2.PAK", 5);
    GameState.boxImages.image = shared;

    MenuItem.effects = new SpriteSheet();
    MenuItem.effects.loadImage(MIDletMM.m_MIDlet, "R2.PAK", 6);
    MenuItem.effects.loadFrames(MIDletMM.m_MIDlet, "R2.PAK", 7);

    playerName = stringTable.getText(66);
    playerLabel = String.valueOf(playerName);

    System.gc();
    splashStep = (byte)(splashStep + 1);
    requestState((byte)3);
  }

  /**
   * Paints only when splashStep has moved past splashDrawn, so each step is painted once. Here
   * splashStep can also move from 0 to 1 when loadingTicks is exactly 10. Step 2 reads
   * stringTable, which exists by then, because loadGameAssets sets step 2 only after loading it.
   */
  private static void drawSplash(Graphics g)
  {
    if ((GameScreen.loadingTicks == 10) && (splashStep == 0)) splashStep = (byte)(splashStep + 1);
    if (splashDrawn < splashStep) {
      switch (splashStep)
      {
      case 1:
        if (backgroundImage != null) {
          g.setColor(11193036);
          g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
          g.drawImage(backgroundImage, GameScreen.centerX, GameScreen.centerY, Graphics.HCENTER | Graphics.VCENTER);
        }
        break;
      case 2:
        g.setColor(0);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        drawFont.drawText(g, stringTable.getText(GameEngine.practicePending ? 42 : 41), 2, GameScreen.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
      }

      splashDrawn = splashStep;
    }
  }

  /**
   * Defaults are applied before loading so a missing or bad record still leaves valid settings; a
   * bad record is then deleted so it is not read again, and the defaults are set once more.
   */
  private static void loadMenuAssets() {
    Racer.loadGenericSheets("R6.PAK");
    Racer.loadPack();
    resetSettings();
    settingsSlot = 0;
    if (!loadSettings()) {
      RecordStorage.deleteStore("SETTINGS");
      resetSettings();
    }
    // settingsSlot is 0 here, so readAppProperties reads both the link name and the game URL.
    readAppProperties(settingsSlot);
    requestState((byte)7);
  }

  /**
   * Painter for state 3. It shows the same loading text as step 2 of drawSplash while
   * loadMenuAssets waits for its tick threshold.
   */
  private static void drawBlank(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    drawFont.drawText(g, stringTable.getText(GameEngine.practicePending ? 42 : 41), 2, GameScreen.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
  }

  public static int promptY;
  /**
   * Computes promptY on every entry from the current screen height, e.g. 0.850 × 320 gives about
   * 272 px.
   */
  private static void enterTitleScreen()
  {
    MenuItem.state = -1;
    MenuItem.setState((byte)-1);
    promptY = Fixed.multiply(Fixed.fromInt(GameScreen.screenHeight), fixedPromptY).toInt();
  }

  private static void updateTitleScreen()
  {
    // Mask 196640 is the same confirm mask that the dialogs use. Dropping the three startup images
    // makes drawTitleScreen return early afterwards, because titleImage is then null.
    if (GameScreen.isKeyHeld(196640)) {
      requestState((byte)4);
      GameScreen.releaseKey(196640);
      titleImage = null;
      backgroundImage = null;
      logoImage = null;
      System.gc();
    }
    MenuItem.tick();
  }

  private static void drawTitleScreen(Graphics g)
  {
    MenuItem.drawBackground(g);
    if (titleImage == null) return;
    SpriteSheet.drawImageRegion(g, titleImage, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 0, 0, titleImage.getWidth(), titleImage.getHeight(), Graphics.HCENTER | Graphics.VCENTER, 0);

    textFont.drawText(g, stringTable.getText(33), GameScreen.screenWidth >> 1, promptY, Graphics.TOP | Graphics.HCENTER);
    textFont.drawText(g, stringTable.getText(182), 2, GameScreen.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
  }

  /**
   * Entry for state 4. The menu background and effects sheet are reloaded when they are null. Any
   * menu stack is popped and cleared, table menus and pause flags are reset, and menu type 9 or 10
   * is opened depending on GameScreen.gameLinkEnabled. Each entry replaces GameEngine.humanPlayer
   * with a new Racer at seat 0, and the stats screens and name entry later read that player.
   */
  private static void enterMainMenu()
  {
    if (MenuItem.background == null) {
      MenuItem.background = ResourceLoader.loadImage("R0.PAK", 3, MIDletMM.m_MIDlet);
    }
    if (MenuItem.effects == null) {
      MenuItem.effects = new SpriteSheet();
      MenuItem.effects.loadImage(MIDletMM.m_MIDlet, "R2.PAK", 6);
      MenuItem.effects.loadFrames(MIDletMM.m_MIDlet, "R2.PAK", 7);
    }
    popMenu();
    currentMenu = null;
    pauseMenuOpen = false;
    GameState.resetLevel();
    // A table left from the pause menu may still show its action menu or wait for a key.
    GameState.clearMenus();
    GameState.pauseRequested = false;
    MenuItem.resetAnimation();
    openMenu(GameScreen.gameLinkEnabled ? 9 : 10);
    GameEngine.humanPlayer = new Racer(0, -1, GameEngine.seatX(0), GameEngine.seatY(0), false);
  }

  /**
   * Runs one tick of the current menu and returns the chosen item value when it is not handled
   * here, or -1. Callers such as updateGameSetup and updateNameEntry use that return to react to
   * their own items.
   */
  private static int handleMenuItem() {
    // Cleared on every tick; updateDialog checks it when a two-button dialog is confirmed.
    quitRequested = false;
    int keys = GameScreen.getKeys();
    decayScrollOffsets();
    MenuItem.tick();
    // 0x3104 is the union of the two navigation masks 4100 (0x1004) and 8448 (0x2100). navigate is
    // tried first. When it returns false, the same key steps the selected item's value through
    // applyItem, and all keys are cleared.
    if ((keys & 0x3104) != 0)
    {
      if (currentMenu.navigate(4100, 8448, keys)) {
      }
      else {
        applyItem(currentMenu, keys);
        GameScreen.clearKeys();
      }
    }
    if (backPressed())
    {
      popMenu();
    }
    else if (confirmPressed()) {
      int value = currentMenu.getCurrentValue();

      // applyLevel returning true means the menu edits an option level. The level is applied,
      // marked as shown, saved, and the menu closes.
      if (currentMenu.applyLevel()) {
        applyOption(currentMenu.typeIndex);
        MenuItem.shownOnce[currentMenu.typeIndex] = true;
        saveSettings();
        popMenu();
      } else {
        int next = -1;
        // Bit 0x1000 marks a link to a submenu whose type is in the low 12 bits; for example,
        // 0x1009 opens type 9 as a child of the current menu.
        if ((value & 0x1000) != 0) {
          openMenu(value & 0xFFF);
        }
        else
        {
          System.out.println("item:" + value);
          switch (value)
          {
          case 87:
            // Two-button dialog with string 34: confirm goes to state 4 and cancel to 6.
            showText(null, stringTable.getText(34), 1, (byte)4, (byte)6, GameScreen.screenHeight >> 1, GameScreen.screenWidth >> 1, Graphics.HCENTER);
            break;
          case 95:
            next = 10;
            break;
          case 96:
            // Confirming enters state 13, whose entry routine is launchUrl. Cancelling returns to
            // the current state.
            showText(null, stringTable.getText(256), 1, (byte)13, currentState, GameScreen.screenHeight >> 1, GameScreen.screenWidth >> 1, Graphics.HCENTER);
            break;
          case 97:
            // Confirming requests state 0, for which tickState returns true.
            showText(null, stringTable.getText(89), 1, (byte)0, (byte)4, GameScreen.screenHeight >> 1, GameScreen.screenWidth >> 1, Graphics.HCENTER);
            break;
          case 98:
          {
            // Mode 0 dialog. buildAboutText gives the title, and headings 212 to 217 paired with
            // these six values give the body.
            char[] info = buildInfoText(GameEngine.maxPlayers[0], stringTable.getText(2), stringTable.getText(218), stringTable.getText(222), stringTable.getText(226), stringTable.getText(224));
            showText(buildAboutText(), info, 0, currentState, (byte)-1, dialogTop, margin, Graphics.LEFT);
            break;
          }
          // Resumes the paused game. Both state fields are set to 5 directly, so applyPendingState
          // does not run startGameMode, which would start a new match. The soft-key row saved by
          // GameState is restored, or the row saved by GameScreen when the screen was hidden.
          case 100:
            currentMenu = null;
            GameState.unpause();
            selectSoftKeys(GameState.returnSoftKeyRow);
            nextState = 5;
            currentState = 5;
            pauseMenuOpen = false;
            if (GameScreen.hidden) {
              softKeyRow = GameScreen.hiddenSoftKeyRow;
              GameScreen.hidden = false;
            }
            break;
          // Joins strings 34 and 37 on two lines in the shared TextBuffer for a two-button dialog:
          // confirm goes to 4, cancel to 6.
          case 104:
            TextBuffer.clearBuffer();
            TextBuffer.buffer.insert(0, stringTable.getText(34));
            TextBuffer.buffer.append('\n');
            TextBuffer.buffer.append(stringTable.getText(37));
            showText(null, TextBuffer.toCharArray(TextBuffer.buffer), 1, (byte)4, (byte)6, GameScreen.screenHeight >> 1, GameScreen.screenWidth >> 1, Graphics.HCENTER);
            break;
          // Confirming enters state 17, where resetProfile erases the stored data. Cancelling
          // returns to the main menu.
          case 110:
          {
            TextBuffer.clearBuffer();
            TextBuffer.buffer.insert(0, stringTable.getText(34));
            TextBuffer.buffer.append('\n');
            TextBuffer.buffer.append(stringTable.getText(40));
            char[] message = TextBuffer.toCharArray(TextBuffer.buffer);
            textFont.wrapText(message, GameScreen.screenWidth - 40);
            showText(stringTable.getText(110), message, 1, (byte)17, (byte)4, GameScreen.screenHeight >> 1, GameScreen.screenWidth >> 1, Graphics.HCENTER);
            break;
          }
          // Items 125 and 140 select game mode 0 or 1 and go to name entry. Once a name is set,
          // name entry passes straight on to the save menu.
          case 125:
            GameEngine.gameMode = 0;
            next = 14;
            break;
          case 140:
            GameEngine.gameMode = 1;
            next = 14;
            break;
          case 142:
            showPages(stringTable.getText(142), buildHelpPages(), 0, currentState, (byte)-1, dialogTop, helpColumnXs, helpAnchors);
            break;
          case 143:
            enterGridScreen((byte)0, currentState);
            break;
          case 145:
            showText(stringTable.getText(145), stringTable.getText(210), 3, currentState, (byte)-1, dialogTop, margin, Graphics.LEFT);
            break;
          // Quick game: mode 2 with practicePending set, started directly in state 5 behind a
          // fade. quickGameType is set to 0 so the loading screen shows string 98.
          case 146:
            quickGameType = 0;
            GameEngine.practicePending = true;
            GameEngine.gameMode = 2;
            next = 5;
            MIDletMM.m_CanvasMM.startFadeOut();
            break;
          // Item 229 always shows the two stats pages. Item 230 shows the best-hands grid when a
          // human player exists and falls back to the pages otherwise.
          case 229:
            showPages(stringTable.getText(229), buildStatsPages(), 3, currentState, (byte)-1, dialogTop, statsColumnXs, statsAnchors);
            break;
          case 230:
            if (GameEngine.humanPlayer == null) {
              showPages(stringTable.getText(230), buildStatsPages(), 3, currentState, (byte)-1, dialogTop, statsColumnXs, statsAnchors);
              break;
            }
            enterStatsGrid(currentState);
            break;
          // Values this switch does not know are handed back to the caller. The handled cases end
          // by returning -1.
          default:
            return value;
          }
          // Only the items that set next change state here. The dialogs and the grid request their
          // states themselves.
          if (next > -1) requestState((byte)next);
        }
      }
    }return -1;
  }

  /**
   * Formats a menu value for display and stores the level into typeLevels[type]. For type 4,
   * stepping onto a multiple of 10 (10 or more) skips one more step in the same direction, so 9 to
   * 10 becomes 11 and 11 to 10 becomes 9. Type 7 falls through; other types return null and store
   * nothing.
   */
  public static char[] formatValue(int type, int level, boolean forward, boolean backward) {
    char[] result = null;

    switch (type)
    {
    case 4:
      if ((forward) || (backward)) {
        if ((level >= 10) && (level % 10 == 0)) {
          level += (forward ? 1 : -1);
        }
      }
      result = GameEngine.formatLevelValue(level);
      break;
    case 7:
      result = TextBuffer.intToChars(level);
    case 0:
    case 1:
    case 2:
    case 3:
    case 5:
    case 6:
    }
    if (result != null) {
      MenuItem.typeLevels[type] = level;
    }
    return result;
  }

  /**
   * Steps an option level by one: up for mask 0x1004 while below descriptor[1], down for 0x2100
   * while above descriptor[2]. It then stores and measures the formatted label. With keys 0, as
   * openMenu passes, the level is only formatted. Example for type 4 with level 9 and a maximum of
   * 12: forward gives 10, which formatValue turns into 11.
   */
  private static void applyItem(MenuItem item, int keys) {
    char[] text = null;
    boolean forward = false; boolean backward = false;
    int level = MenuItem.typeLevels[item.typeIndex];
    if ((keys & 0x1004) != 0) {
      forward = true;
      if (level < item.descriptor[1])
        level++;
    } else if ((keys & 0x2100) != 0) {
      backward = true;
      if (level > item.descriptor[2]) level--;
    }

    text = formatValue(item.typeIndex, level, forward, backward);
    MenuItem.valueLabels[item.typeIndex] = text;
    item.measureText(textFont, text);
  }

  /**
   * Pushes one option level into the game settings. A negative level means unset; it is replaced
   * by column 3 of the item's typeTable row, and that value is stored.
   */
  private static void applyOption(int itemType)
  {
    int value = MenuItem.typeLevels[itemType];
    if (value < 0) {
      value = MenuItem.typeTable[itemType][3];
      MenuItem.typeLevels[itemType] = value;
    }
    switch (itemType) {
    case 0:
      // For options 0 and 1, a level outside 0 to 2 leaves the previous setting unchanged. Option
      // 0 maps levels 0, 1 and 2 to pace 1, 2 and 0.
      switch (value) {
      case 0:
        GameEngine.pace = 1;
        break;
      case 1:
        GameEngine.pace = 2;
        break;
      case 2:
        GameEngine.pace = 0;
      }
      break;
    case 1:
      switch (value) {
      case 0:
        GameEngine.opponentChat = 0;
        break;
      case 1:
        GameEngine.opponentChat = 1;
        break;
      case 2:
        GameEngine.opponentChat = 2;
      }
      break;
    case 4:
      GameOptions.quickGameBuyIn = GameEngine.valueForLevel(value);
      break;
    case 5:
      GameEngine.potLimit = (value == 1);
      break;
    case 2:
      // Option 2 uses the level as the rebuy count, except that level 3 gives 4.
      if (value == 3) GameEngine.rebuysAllowed = 4; else
        GameEngine.rebuysAllowed = value;
      break;
    case 6:
      // Option 6 chooses one of three style flag sets. Any level other than 0 or 1 clears all
      // flags.
      switch (value)
      {
      case 0:
        GameEngine.styleFlags = 8207;
        break;
      case 1:
        GameEngine.styleFlags = 4106;
        break;
      default:
        GameEngine.styleFlags = 0;
      }
      break;
    case 7:
      // The blind interval is the level plus one, so level 5 gives 6.
      GameEngine.blindsUpEvery = (value + 1);
      break;
    case 3:
      // The game type that a quick game is played with.
      quickGameType = (byte)value;
    }
  }

  /**
   * Sets each option to its default level, applies it and clears the profile fields. Called before
   * loadSettings, so a failed load still leaves a full set of defaults.
   */
  private static void resetSettings()
  {
    // Options whose typeTable flags have bit 0x4000 start at -1, which the applyOption loop below
    // turns into their default. All others start at level 0. The method reads stringTable, so it
    // can only run after loadGameAssets.
    for (int i = 0; i < 9; i++) MenuItem.typeLevels[i] = (MenuItem.typeTable[i][0] & 0x4000) != 0 ? -1 : 0;
    for (int i = 0; i < 8; i++) applyOption(i);
    playerName = null;
    playerLabel = String.valueOf(stringTable.getText(66));
    nameSet = false;
    setupDone = false;
    for (int i = 0; i < 1; i++) flags[0] = false;
  }

  /**
   * Pushes a menu of the given type with the current menu as its parent, and builds an option
   * menu's value label at once. A child gets row 5 (labels 40 and 39) and a root gets row 4 (label
   * 40 only), so a root menu shows no back label.
   */
  private static MenuItem openMenu(int type) {
    currentMenu = MenuItem.create(stringTable, type, MenuItem.typeTable[type], currentMenu);
    if (currentMenu.levelRange) applyItem(currentMenu, 0);
    selectSoftKeys(currentMenu.parent != null ? 5 : 4);
    return currentMenu;
  }

  /**
   * Dismisses the top menu and returns the one below it, or null when none is left. The root, and
   * any menu during name entry, gets row 4, or row 0 while the name is empty; deeper menus get row
   * 5.
   */
  private static MenuItem popMenu() {
    if (currentMenu == null) return null;

    currentMenu = currentMenu.dismiss();
    if (currentMenu == null) return null;

    selectSoftKeys((currentMenu.parent == null) || (currentState == 14) ? (nameEmpty ? 0 : 4) : 5);

    return currentMenu;
  }

  /**
   * Paints the menu. When the top menu is locked, its parent is painted first and the child is
   * placed to the right, at most at mid-screen plus valueColumnOffset, and moved up so it does not run under
   * the soft keys.
   */
  private static boolean drawMenuLayer(Graphics g)
  {
    if (currentMenu == null) return false;
    boolean result = currentMenu.paint(g);
    // The menu lines are drawn only when paint returns true. The same result is returned, so
    // drawNameEntry adds its own parts only then.
    if ((result) && (currentMenu != null)) {
      int y = MenuItem.menuY; int x = MenuItem.menuX;
      boolean framed = false;

      if (currentMenu.besideParent) {
        y = currentMenu.parent.paintMenu(g, textFont, x, y, Graphics.LEFT, false);
        int maxX = (GameScreen.screenWidth >> 1) + MenuItem.valueColumnOffset;
        int rightAlignedX = GameScreen.screenWidth - currentMenu.maxWidth;
        // Example: on a 240 px screen with an offset of 20 and a 90 px child, the right-aligned x
        // of 150 exceeds the cap of 140, so x becomes 140, and the child is drawn 6 px left of
        // that.
        x = rightAlignedX > maxX ? maxX : rightAlignedX;
        framed = true;

        int navHeight = navMaxHeight();
        // Example: on a 320 px screen with 20 px labels and a 100 px child starting at y 250, the
        // child would end at 350, which reaches 300, so y moves up to 200.
        if (y + currentMenu.textHeight >= GameScreen.screenHeight - navHeight) y = GameScreen.screenHeight - navHeight - currentMenu.textHeight;
      }

      currentMenu.paintMenu(g, textFont, x - 6, y, Graphics.LEFT, framed);
    }

    drawSoftKeys(g);

    return result;
  }

  private static void updatePauseMenu() {
    handleMenuItem();
  }

  /**
   * Entry for state 6. It builds a new menu of type 11 with no parent, so popping it leaves no
   * menu. pauseMenuOpen makes cancelled two-button dialogs return here.
   */
  private static void enterPauseMenu()
  {
    if (GameEngine.demoMode) {}
    currentMenu = MenuItem.create(stringTable, 11, MenuItem.typeTable[11], null);
    pauseMenuOpen = true;

    selectSoftKeys(4);
  }

  private static void drawPauseMenu(Graphics g)
  {
    if ((currentMenu != null) && (currentMenu.paint(g))) {
      currentMenu.paintMenu(g, textFont, MenuItem.menuX, MenuItem.menuY, Graphics.LEFT, false);
    }
    drawSoftKeys(g);
  }

  /**
   * Reads application properties. GameLinkEnabled must be exactly "TRUE" to turn the link on; any
   * other value turns it off and stops here, and a missing property leaves the flag as it was. For
   * appMode 4 or less, GameLinkName (upper-cased, then unescaped) replaces string 96, and GameUrl
   * is kept for launchUrl.
   */
  private static void readAppProperties(int appMode)
  {
    String property = MIDletMM.m_MIDlet.getAppProperty("GameLinkEnabled");
    if (property != null) {
      GameScreen.gameLinkEnabled = property.equals("TRUE");
      if (!GameScreen.gameLinkEnabled) return;
      TextBuffer.clearBuffer();

      if (appMode <= 4) {
        property = MIDletMM.m_MIDlet.getAppProperty("GameLinkName");
        if (property != null)
        {
          stringTable.setText(96, TextBuffer.unescape(property.toUpperCase()));
        }
        GameScreen.gameUrl = MIDletMM.m_MIDlet.getAppProperty("GameUrl");
      }
    }
  }

  /**
   * Start of the credits scroll as a fraction of the screen height, 1/16; for example, 20 px on a
   * 320 px screen.
   */
  public static final Fixed fixedCreditsTop = Fixed.parse("0.0625");

  /**
   * Builds the scrolling credits text once and caches it. In creditsTextIds, -1 adds a blank line and
   * 186 is replaced with the title chars.
   */
  private static void enterCredits() {
    // creditsY is reset on every visit, even when the text is cached, so the scroll always starts
    // from the top.
    creditsY = Fixed.multiply(Fixed.fromInt(GameScreen.screenHeight), fixedCreditsTop).toInt();
    currentMenu = popMenu();
    MenuItem.setState((byte)-1);
    selectSoftKeys(6);
    if (cachedLines != null) return;
    TextBuffer stringsRef = stringTable;
    TextBuffer.clearBuffer();
    TextBuffer.buffer.insert(0, stringsRef.getText(creditsTextIds[0]));
    TextBuffer.buffer.append('\n');

    for (int i = 1; i < creditsTextIds.length; i++)
    {
      if (creditsTextIds[i] == -1)
        TextBuffer.buffer.append('\n');
      else
      {
        if (creditsTextIds[i] == 186) {
          TextBuffer.buffer.append(GameScreen.versionChars);
        }
        else
        {
          TextBuffer.buffer.append(stringsRef.getText(creditsTextIds[i]));
        }

        TextBuffer.buffer.append('\n');
      }
    }
    cachedLines = TextBuffer.toCharArray(TextBuffer.buffer);
    creditsHeight = textFont.measureHeight(cachedLines, 0, cachedLines.length);
  }

  /**
   * Scrolls one pixel per tick. It leaves on mask 1310720 or once the end of the text has passed
   * the top edge. With 400 px of text starting at 20, creditsY + 400 first drops below 0 at -401,
   * after 421 ticks.
   */
  private static void updateCredits() {
    MenuItem.tick();
    creditsY--;
    if ((GameScreen.isKeyHeld(1310720)) || (creditsY + creditsHeight < 0))
    {
      GameScreen.clearKeys();
      requestState((byte)4);
    }
  }

  private static int creditsY;
  private static int creditsHeight;

  private static void drawCredits(Graphics g)
  {
    MenuItem.drawBackground(g);
    textFont.drawText(g, cachedLines, GameScreen.screenWidth >> 1, creditsY, Graphics.TOP | Graphics.HCENTER);
    drawSoftKeys(g);
  }

  public static int titleY;
  public static int titleX;
  private static BitmapFont drawFont;
  /**
   * Turns the fixed-point fractions into pixel positions for the screen size. On a 240 px wide
   * screen, for example, margin is about 13, the help columns start at about 13 and 133, and the
   * right stats column ends at about 227. It is called only from initAssets.
   */
  private static void computeLayout()
  {
    drawFont = textFont;

    titleY = Fixed.multiply(fixedTitleOffset, Fixed.fromInt(GameScreen.screenHeight)).toInt();

    titleX = Fixed.multiply(MenuItem.FIXED_TITLE_X, Fixed.fromInt(GameScreen.screenWidth)).toInt();

    dialogTop = Fixed.multiply(fixedDialogTop, Fixed.fromInt(GameScreen.screenHeight)).toInt();
    margin = Fixed.multiply(fixedMargin, Fixed.fromInt(GameScreen.screenWidth)).toInt();
    helpColumnXs = new int[2];
    helpColumnXs[0] = margin;
    helpColumnXs[1] = (margin + (GameScreen.screenWidth >> 1));
    int[] centeredXs = { margin, (GameScreen.screenWidth >> 1) - (margin >> 1) };
    statsColumnXs = new int[2];
    statsColumnXs[0] = margin;
    // The second stats column is right-anchored through statsAnchors, so this x is where the
    // values end.
    statsColumnXs[1] = (GameScreen.screenWidth - margin);
  }

  /**
   * A result of 0 from GameState.update resets the level and returns to the main menu, and 2 opens
   * the pause menu. Any other result keeps the game in state 5.
   */
  private static void updateGame() {
    decayScrollOffsets();
    byte state;
    switch (GameState.update())
    {
    case 0:
      GameState.resetLevel();
      state = 4;
      break;
    case 2:
      state = 6;
      break;
    default:
      return;
    }
    requestState(state);
  }

  private static void drawGame(Graphics g, int width, int height)
  {
    GameState.draw(g);
  }

  /**
   * Entry for state 5. The settings for the game mode are applied before the start. Mode 1 starts
   * through GameState.start; other modes set GameState.state to 1 and start the default match.
   */
  private static void startGameMode() {
    MenuItem.releaseResources();
    currentMenu = null;
    applyGameMode();
    if (GameEngine.gameMode == 1) GameState.start(); else {
      GameState.state = 1;
      GameState.startDefaultMatch();
    }
    System.gc();
    Thread.yield();
  }

  /**
   * Mode 0 applies options 3 to 7 again from the saved levels. Mode 1 forces the style flags that
   * option 6 gives at level 0. Mode 2 sets blinds up every 6 hands, as option 7 does at level 5.
   * Each known mode starts the canvas fade and turns on the loading screen; any other mode returns
   * without doing either.
   */
  private static void applyGameMode() {
    switch (GameEngine.gameMode)
    {
    case 0:
      for (int i = 3; i < 8; i++)
        applyOption(i);
      MIDletMM.m_CanvasMM.startFadeOut();
      break;
    case 1:
      GameEngine.styleFlags = 8207;
      MIDletMM.m_CanvasMM.startFadeOut();
      break;
    case 2:
      GameEngine.blindsUpEvery = 6;
      MIDletMM.m_CanvasMM.startFadeOut();
      break;
    default:
      return;
    }
    loadingScreenShown = true;
  }

  /**
   * Mode 1 has confirm (mask 196640) and cancel (mask 1310720). Modes 0, 2, 3 and 4 close on
   * confirm only; mode 3 also scrolls and mode 4 flips pages.
   */
  public static int dialogMode;
  public static byte pageIndex;
  /**
   * returnState is the target on confirm; cancelState is the target on cancel in mode 1.
   */
  public static byte returnState;
  public static byte cancelState;
  /**
   * scrollBase is the top of the visible text band, and the band ends the same distance above the
   * bottom. scrollY is where the text starts, and scrolling never takes it below scrollBase.
   */
  public static int scrollBase;
  public static int scrollY;
  public static char[] title;
  /**
   * Up to three text blocks. In mode 4 each block is a page; in other modes they are columns drawn
   * from the same y, each with its own x and anchor in lineX and lineAnchors.
   */
  public static char[][] lines = new char[3][];
  /**
   * When set, closing a dialog clears MenuItem.activeType and refreshes the current menu.
   */
  public static boolean resetMenuOnClose;

  public static int[] lineX = new int[lines.length];
  public static int[] lineAnchors = new int[lines.length];

  private static void updateDialog()
  {
    MenuItem.tick();
    decayScrollOffsets();
    switch (dialogMode) {
    case 0:
    case 2:
    case 3:
    case 4:
      if (GameScreen.consumeKey(196640)) {
        requestState(returnState);
        if (resetMenuOnClose) {
          MenuItem.activeType = -1;
          if (currentMenu != null) MenuItem.refresh(currentMenu);
        }
      }
      // Mode 3 scrolls one font line per tick while a key is held. Down (8448) works only while
      // the text still ends below the band; up (4100) stops at scrollBase. Example: with a band
      // from 50 to 270 on a 320 px screen and 400 px of text, scrolling down stops at the first
      // scrollY at or below -130.
      if (dialogMode == 3) {
        int height = drawFont.measureHeight(lines[0], 0, lines[0].length);

        if (GameScreen.isKeyHeld(8448)) {
          if (scrollY + height > GameScreen.screenHeight - scrollBase) scrollY -= drawFont.lineSpacing;
          GameScreen.clearKeys();
        } else if (GameScreen.isKeyHeld(4100)) {
          scrollY += drawFont.lineSpacing;
          if (scrollY > scrollBase) scrollY = scrollBase;
        }
      }
      else if ((dialogMode == 4)) {
        // Mode 4 moves pageIndex with the up and down keys, within the three slots of lines.
        if ((GameScreen.consumeKey(4100)) && (pageIndex > 0))
          pageIndex = (byte)(pageIndex - 1);
        else if ((GameScreen.consumeKey(8448)) && (pageIndex < lines.length - 1))
          pageIndex = (byte)(pageIndex + 1); 
      }
      break;
    // Cancel is checked first, so when both keys are pending, cancel wins. From the pause menu,
    // cancel always returns to state 6.
    case 1:
      if (GameScreen.consumeKey(1310720)) {
        requestState(pauseMenuOpen ? 6 : cancelState);
        if (resetMenuOnClose) {
          MenuItem.activeType = -1;
          if (currentMenu != null) MenuItem.refresh(currentMenu); 
        }
      }
      else if (GameScreen.consumeKey(196640)) {
        requestState(returnState);
        if (resetMenuOnClose) {
          MenuItem.activeType = -1;
          if (currentMenu != null) MenuItem.refresh(currentMenu); 
        }
        if (quitRequested) MIDletMM.m_MIDlet.destroyApp(true);
      }
      break;
    }
  }

  private static void drawDialog(Graphics g)
  {
    MenuItem.drawBackground(g);
    MenuItem.drawUnderlinedText(g, title, titleX, titleY, Graphics.TOP | Graphics.LEFT);
    // The clip is saved so the scroll band can be clipped in mode 3 and the full clip restored
    // afterwards for the prompt and the soft keys.
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    if (dialogMode == 3) g.setClip(0, scrollBase, GameScreen.screenWidth, GameScreen.screenHeight - (scrollBase << 1));
    if (dialogMode == 4)
      drawFont.drawText(g, lines[pageIndex], lineX[pageIndex], scrollY, Graphics.TOP | lineAnchors[pageIndex]);
    else {
      // Outside mode 4, every non-null block is drawn from the same scrollY. This lays out the
      // stats labels and values as two columns whose rows line up.
      for (int i = 0; i < lines.length; i++)
        if (lines[i] != null) drawFont.drawText(g, lines[i], lineX[i], scrollY, Graphics.TOP | lineAnchors[i]);
    }
    if ((dialogMode == 3) || (dialogMode == 4)) {
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      // String 188 sits just below the band and is drawn after the clip is restored, so it is not
      // cut off.
      drawFont.drawText(g, stringTable.getText(188), GameScreen.screenWidth >> 1, GameScreen.screenHeight - scrollBase, Graphics.TOP | Graphics.HCENTER);
    }
    drawSoftKeys(g);
  }

  /**
   * Opens a one-page dialog in state 11. A null text does nothing. Saves the soft-key row in
   * savedSoftKeyRow so it can be restored later.
   */
  public static void showText(char[] itemTitle, char[] text, int mode, byte returnTo, byte cancelTo, int top, int x, int anchor)
  {
    if (text == null) return;
    title = itemTitle;
    lines[0] = text;
    // Wrapped to the screen width less twice the margin, e.g. 240 - 2 × 13 = 214 px.
    drawFont.wrapText(lines[0], GameScreen.screenWidth - (margin << 1));
    for (int i = 1; i < lines.length; i++)
      lines[i] = null;
    dialogMode = mode;
    returnState = returnTo;
    cancelState = cancelTo;
    savedSoftKeyRow = softKeyRow;
    scrollY = top;
    scrollBase = top;
    lineX[0] = x;
    lineAnchors[0] = anchor;
    MenuItem.setState((byte)-1);
    requestState((byte)11);
    // Mode 1 gets row 5 with both labels; the other modes get row 4 with only label 40.
    selectSoftKeys(dialogMode == 1 ? 5 : 4);
  }

  /**
   * Opens a dialog with several blocks. It refuses more than three pages, x values or anchors, and
   * xs and anchors must each have an entry per page. Blocks are wrapped to the screen width less
   * 20 px, unused slots are cleared, and pageIndex starts at 0.
   */
  public static void showPages(char[] itemTitle, char[][] pages, int mode, byte returnTo, byte cancelTo, int top, int[] xs, int[] anchors)
  {
    if ((pages == null) || (pages.length > lines.length) || (xs.length > lines.length) || (anchors.length > lines.length)) return;

    title = itemTitle;
    for (int i = 0; i < pages.length; i++) {
      lines[i] = pages[i];
      lineX[i] = xs[i];
      lineAnchors[i] = anchors[i];
      drawFont.wrapText(lines[i], GameScreen.screenWidth - 20);
    }
    for (int i = pages.length; i < lines.length; i++) {
      lines[i] = null;
    }
    dialogMode = mode;
    pageIndex = 0;
    returnState = returnTo;
    cancelState = cancelTo;
    savedSoftKeyRow = softKeyRow;
    scrollY = top;
    scrollBase = top;
    MenuItem.setState((byte)-1);
    requestState((byte)11);
    selectSoftKeys(dialogMode == 1 ? 5 : 4);
  }

  /**
   * Screen fractions used by computeLayout: dialog text starts 0.155 of the height down, and the
   * side margins are 0.055 of the width.
   */
  public static final Fixed fixedDialogTop = Fixed.parse("0.155");
  public static final Fixed fixedMargin = Fixed.parse("0.055");
  public static int margin;
  public static int dialogTop;
  public static int[] helpColumnXs;
  public static int[] statsColumnXs;
  public static final int[] helpAnchors = { Graphics.LEFT, Graphics.LEFT };
  public static final int[] statsAnchors = { Graphics.LEFT, Graphics.RIGHT };

  /**
   * Builds two help pages in the shared TextBuffer. Each is a heading followed by paragraphs
   * separated by blank lines: page 0 uses strings 189 to 198, and page 1 uses 200, 199, 201 and
   * then 202 to 209. Each page is copied out before the buffer is cleared for the next.
   */
  private static char[][] buildHelpPages()
  {
    char[][] pages = new char[2][];

    TextBuffer.clearBuffer();
    TextBuffer.buffer.insert(0, stringTable.getText(189));
    for (int i = 190; i < 199; i++) {
      TextBuffer.buffer.append("\n\n");
      TextBuffer.buffer.append(stringTable.getText(i));
    }
    pages[0] = TextBuffer.toCharArray(TextBuffer.buffer);
    TextBuffer.clearBuffer();
    TextBuffer.buffer.insert(0, stringTable.getText(200));
    TextBuffer.buffer.append("\n\n");
    TextBuffer.buffer.append(stringTable.getText(199));
    TextBuffer.buffer.append("\n\n");
    TextBuffer.buffer.append(stringTable.getText(201));
    for (int i = 202; i < 210; i++) {
      TextBuffer.buffer.append("\n\n");
      TextBuffer.buffer.append(stringTable.getText(i));
    }
    pages[1] = TextBuffer.toCharArray(TextBuffer.buffer);
    return pages;
  }

  /**
   * Gives the title of the info dialog opened by menu item 98.
   */
  private static char[] buildAboutText()
  {
    return stringTable.getText(211);
  }

  /**
   * Builds six heading and value pairs: string 212 above the number, then strings 213 to 217 above
   * the five texts in order. A line holding one space separates the pairs.
   */
  private static char[] buildInfoText(int number, char[] first, char[] second, char[] third, char[] fourth, char[] fifth) {
    TextBuffer.clearBuffer();
    TextBuffer.buffer.insert(0, stringTable.getText(212));
    TextBuffer.buffer.append("\n");
    TextBuffer.buffer.append(number);
    TextBuffer.buffer.append("\n \n");

    TextBuffer.buffer.append(stringTable.getText(213));
    TextBuffer.buffer.append("\n");
    TextBuffer.buffer.append(first);
    TextBuffer.buffer.append("\n \n");

    TextBuffer.buffer.append(stringTable.getText(214));
    TextBuffer.buffer.append("\n");
    TextBuffer.buffer.append(second);
    TextBuffer.buffer.append("\n \n");

    TextBuffer.buffer.append(stringTable.getText(215));
    TextBuffer.buffer.append("\n");
    TextBuffer.buffer.append(third);
    TextBuffer.buffer.append("\n \n");

    TextBuffer.buffer.append(stringTable.getText(216));
    TextBuffer.buffer.append("\n");
    TextBuffer.buffer.append(fourth);
    TextBuffer.buffer.append("\n \n");

    TextBuffer.buffer.append(stringTable.getText(217));
    TextBuffer.buffer.append("\n");
    TextBuffer.buffer.append(fifth);
    return TextBuffer.toCharArray(TextBuffer.buffer);
  }

  /**
   * Builds the two stats columns for showPages. Page 0 holds 25 labels (strings 231 to 255) and
   * page 1 the 25 matching values, both separated by " \n \n", so row n of one column lines up
   * with row n of the other. Two value rows are blank spacers, so adding or removing a label needs
   * a value at the same position. Without a human player, page 0 is string 43 and page 1 is empty.
   */
  public static char[][] buildStatsPages()
  {
    char[][] pages = new char[2][];
    TextBuffer.clearBuffer();
    if (GameEngine.humanPlayer == null) {
      TextBuffer.buffer.insert(0, stringTable.getText(43));
      pages[0] = TextBuffer.toCharArray(TextBuffer.buffer);
      TextBuffer.clearBuffer();
      pages[1] = TextBuffer.toCharArray(TextBuffer.buffer);
      return pages;
    }
    TextBuffer.buffer.insert(0, stringTable.getText(231));
    TextBuffer.buffer.append(" \n \n");
    for (int i = 232; i < 256; i++) {
      TextBuffer.buffer.append(stringTable.getText(i));
      TextBuffer.buffer.append(" \n \n");
    }
    pages[0] = TextBuffer.toCharArray(TextBuffer.buffer);

    Racer career = GameEngine.humanPlayer;

    // rounds, showdowns and actions are replaced by 1 when zero, so the rates read 0% instead of
    // dividing by zero.
    int rounds = GameEngine.handsDealt;

    int skipCount = 0;

    int showdowns = career.showdowns; int actions = career.actions;

    // avoid division by zero in the percentages below
    if (rounds == 0) rounds = 1;
    if (showdowns == 0) showdowns = 1;
    if (actions == 0) actions = 1;

    char[] balanceText = GameEngine.formatMoney(career.chipBalance);
    char[] biggestWinText = GameEngine.formatMoney(career.biggestWin);

    TextBuffer.clearBuffer();
    if (playerLabel == null) {
      TextBuffer.buffer.insert(0, " ");
      TextBuffer.buffer.append(" \n \n");
    } else {
      TextBuffer.buffer.insert(0, playerLabel);
      TextBuffer.buffer.append(" \n \n");
    }

    TextBuffer.buffer.append(GameEngine.handsDealt);
    TextBuffer.buffer.append(" \n \n");

    // Example: 7 hands won out of 20 dealt gives 7 * 100 / 20 = 35. Integer division drops any
    // fraction.
    TextBuffer.buffer.append(career.handsWon * 100 / rounds);
    TextBuffer.buffer.append("% \n \n");

    TextBuffer.buffer.append(career.gamesPlayed);
    TextBuffer.buffer.append(" \n \n");

    TextBuffer.buffer.append(career.tournamentsWon);
    TextBuffer.buffer.append(" \n \n");

    TextBuffer.buffer.append(career.showdowns * 100 / rounds);
    TextBuffer.buffer.append("% \n \n");

    TextBuffer.buffer.append(career.showdownsWon * 100 / showdowns);
    TextBuffer.buffer.append("% \n \n");

    TextBuffer.buffer.append(balanceText);
    TextBuffer.buffer.append(" \n \n");

    TextBuffer.buffer.append(biggestWinText);
    TextBuffer.buffer.append(" \n \n");

    TextBuffer.buffer.append(career.bestWinStreak);
    TextBuffer.buffer.append(" \n \n");

    TextBuffer.buffer.append(career.worstLosingStreak);
    TextBuffer.buffer.append(" \n \n");

    TextBuffer.buffer.append(" \n \n");

    // The action rates divide by the player's own action count; the fold rates by street below
    // divide by hands dealt.
    TextBuffer.buffer.append(career.folds * 100 / actions);
    TextBuffer.buffer.append("% \n \n");

    TextBuffer.buffer.append(career.checks * 100 / actions);
    TextBuffer.buffer.append("% \n \n");

    TextBuffer.buffer.append(career.calls * 100 / actions);
    TextBuffer.buffer.append("% \n \n");

    TextBuffer.buffer.append(career.bets * 100 / actions);
    TextBuffer.buffer.append("% \n \n");

    TextBuffer.buffer.append(career.raises * 100 / actions);
    TextBuffer.buffer.append("% \n \n");

    TextBuffer.buffer.append(career.reraises * 100 / actions);
    TextBuffer.buffer.append("% \n \n");

    TextBuffer.buffer.append(career.allIns * 100 / actions);
    TextBuffer.buffer.append("% \n \n");

    int preflopFoldRate = career.preflopFolds * 100 / rounds;
    int flopFoldRate = career.flopFolds * 100 / rounds;
    int turnFoldRate = career.turnFolds * 100 / rounds;
    int riverFoldRate = career.riverFolds * 100 / rounds;
    int handsPlayedRate = career.handsPlayed * 100 / rounds;

    TextBuffer.buffer.append(" \n \n");

    TextBuffer.buffer.append(preflopFoldRate);
    TextBuffer.buffer.append("% \n \n");

    TextBuffer.buffer.append(flopFoldRate);
    TextBuffer.buffer.append("% \n \n");

    TextBuffer.buffer.append(turnFoldRate);
    TextBuffer.buffer.append("% \n \n");

    TextBuffer.buffer.append(riverFoldRate);
    TextBuffer.buffer.append("% \n \n");

    TextBuffer.buffer.append(handsPlayedRate);
    TextBuffer.buffer.append("% \n \n");

    pages[1] = TextBuffer.toCharArray(TextBuffer.buffer);
    return pages;
  }

  /**
   * Entry for state 13; it asks the platform to open GameScreen.gameUrl. platformRequest returning
   * true means the MIDlet must exit first, so state 0 is requested and notifyDestroyed is called.
   * Since this runs inside applyPendingState, state 0 is committed at once. On false it waits one
   * second, stays in 13, and tickState's exitToMenu returns to the menu. Any exception shows
   * string 257 and the URL in a mode 0 dialog.
   */
  private static void launchUrl()
  {
    try {
      if (MIDletMM.m_MIDlet.platformRequest(GameScreen.gameUrl)) {
        requestState((byte)0);
        MIDletMM.m_MIDlet.notifyDestroyed();
        GameScreen.clearKeys();
        GameScreen.clearKeyRepeat();
      } else {
        Thread.sleep(1000L);
        GameScreen.clearKeys();
        GameScreen.clearKeyRepeat();
      }
    }
    catch (Exception e) {
      TextBuffer.clearBuffer();
      TextBuffer.buffer.insert(0, stringTable.getText(257));
      TextBuffer.buffer.append('\n');
      TextBuffer.buffer.append(GameScreen.gameUrl);
      GameScreen.clearKeys();
      GameScreen.clearKeyRepeat();

      showText(null, TextBuffer.toCharArray(TextBuffer.buffer), 0, (byte)4, (byte)-1, GameScreen.screenHeight >> 1, GameScreen.screenWidth >> 1, Graphics.HCENTER);
    }
  }

  /**
   * Returns to the main menu with no menu stack, restores the soft keys saved when the last dialog
   * or grid opened, and clears pending and repeating keys.
   */
  private static void exitToMenu()
  {
    currentMenu = null;
    requestState((byte)4);
    MenuItem.setState((byte)0);
    selectSoftKeys(savedSoftKeyRow);
    GameScreen.clearKeys();
    GameScreen.clearKeyRepeat();
  }

  /**
   * Row saved by showText, showPages and the grid screens; exitToMenu and updateGrid restore it.
   */
  public static int savedSoftKeyRow;
  /**
   * Title y as a fraction of the screen height, about 30 px on a 320 px screen.
   */
  public static final Fixed fixedTitleOffset = Fixed.parse("0.094");
  /**
   * String ids of ten hand names, one per row of handRankingCards. enterStatsGrid reads them at 9
   * - handType, so handType 9 gives id 45 and handType 0 gives id 54.
   */
  public static final int[] handNameIds = { 45, 46, 47, 48, 49, 50, 51, 52, 53, 54 };

  /**
   * Opens the card grid (state 12). Only list type 0 fills the tables, with the ten sample hands
   * and their names; any other type reuses what cellTextIds and cells already hold. contentHeight
   * adds a card height for each row plus each label's height and a line gap, and updateGrid uses
   * it to bound scrolling.
   */
  private static void enterGridScreen(byte listType, byte returnTo)
  {
    switch (listType) {
    case 0:
      cellTextIds = handNameIds;
      cells = handRankingCards;
      title = stringTable.getText(228);
    }

    cellLabels = new char[cellTextIds.length][];
    for (int i = 0; i < cellLabels.length; i++) {
      cellLabels[i] = (cellTextIds[i] == -1 ? null : stringTable.getText(cellTextIds[i]));
    }
    returnState = returnTo;
    requestState((byte)12);
    savedSoftKeyRow = softKeyRow;
    // Grid content starts 0.175 of the screen height down, e.g. 56 px on 320, and the same value
    // is the edge of the band.
    scrollY = (scrollBase = Fixed.multiply(fixedGridTop, Fixed.fromInt(GameScreen.screenHeight)).toInt());
    MenuItem.setState((byte)-1);
    selectSoftKeys(4);
    contentHeight = 0;
    for (int i = 0; i < cells.length; i++) {
      contentHeight += Card.getCardHeight();
      if (cellTextIds[i] != -1)
        contentHeight += drawFont.measureHeight(cellLabels[i], 0, cellLabels[i].length) + drawFont.lineSpacing;
    }
  }

  /**
   * Shows up to five of the human player's best hands as rows of five copied cards, each with its
   * hand name. Rows are filled until the first empty bestHands entry; later rows stay null, and
   * drawGrid stops there. contentHeight still counts a card height for all five rows, so the
   * scroll range includes the empty rows.
   */
  private static void enterStatsGrid(byte returnTo)
  {
    if (GameEngine.humanPlayer == null) return;
    Racer career = GameEngine.humanPlayer;
    title = stringTable.getText(230);
    cells = new Card[5][5];
    cellLabels = new char[5][];
    for (int row = 0; (row < cells.length) && (career.bestHands[row] != null); row++) {
      for (int col = 0; col < cells[row].length; col++) {
        cells[row][col] = new Card(career.bestHands[row].heldCards[col].suit, career.bestHands[row].heldCards[col].rank);
      }
      cellLabels[row] = stringTable.getText(handNameIds[9 - career.bestHands[row].handType]);
    }
    returnState = returnTo;
    scrollY = (scrollBase = Fixed.multiply(fixedGridTop, Fixed.fromInt(GameScreen.screenHeight)).toInt());
    MenuItem.setState((byte)-1);
    savedSoftKeyRow = softKeyRow;
    selectSoftKeys(4);
    requestState((byte)12);
    contentHeight = 0;
    for (int row = 0; row < cells.length; row++) {
      contentHeight += Card.getCardHeight();
      if (cellLabels[row] != null) contentHeight += drawFont.measureHeight(cellLabels[row], 0, cellLabels[row].length) + drawFont.lineSpacing;
    }
  }

  /**
   * Confirm writes returnState into both state fields, so that state's entry routine
   * (enterMainMenu, for instance) does not run again and the menu underneath stays as it was.
   * Scrolling works as in dialog mode 3, bounded by contentHeight.
   */
  private static void updateGrid() {
    MenuItem.tick();
    if (GameScreen.consumeKey(196640)) {
      selectSoftKeys(savedSoftKeyRow);
      currentState = (nextState = returnState);
      MenuItem.activeType = -1;
      MenuItem.refresh(currentMenu);
    }
    if (GameScreen.isKeyHeld(8448)) {
      if (scrollY + contentHeight > GameScreen.screenHeight - scrollBase) scrollY -= drawFont.lineSpacing;
      GameScreen.clearKeys();
    } else if (GameScreen.isKeyHeld(4100)) {
      scrollY += drawFont.lineSpacing;
      if (scrollY > scrollBase) scrollY = scrollBase; 
    }
  }

  private static void drawGrid(Graphics g, Card[][] cards, char[][] labels)
  {
    MenuItem.drawBackground(g);
    MenuItem.drawUnderlinedText(g, title, titleX, titleY, Graphics.TOP | Graphics.LEFT);

    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();

    g.setClip(0, scrollBase, GameScreen.screenWidth, GameScreen.screenHeight - (scrollBase << 1));

    int y = scrollY;
    // Rows are centred on the width of the first row; for example, a 240 px screen with 30 px
    // cards gives x = 120 - 75 = 45.
    int x = (GameScreen.screenWidth >> 1) - ((Card.getCardWidth(false) * cards[0].length) >> 1);
    if (cards != null) {
      // Stops at the first null row, and within a row at the first null card.
      for (int i = 0; (i < cards.length) && (cards[i] != null); i++) {
        int cardX = x;
        for (int j = 0; (j < cards[i].length) && (cards[i][j] != null); j++) {
          cards[i][j].draw(g, cardX, y, true);
          cardX += Card.getCardWidth(false);
        }
        y += Card.getCardHeight();
        if (labels[i] != null) {
          drawFont.drawText(g, labels[i], GameScreen.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
          y += drawFont.measureHeight(labels[i], 0, labels[i].length) + drawFont.lineSpacing;
        }
      }
    }
    g.setClip(clipX, clipY, clipWidth, clipHeight);
    drawFont.drawText(g, stringTable.getText(188), GameScreen.screenWidth >> 1, GameScreen.screenHeight - scrollBase, Graphics.TOP | Graphics.HCENTER);

    drawSoftKeys(g);
  }

  /**
   * Ten sample hands of five cards each, one row per name in handNameIds. Each Card takes its
   * arguments in the same order as the suit and rank that enterStatsGrid passes.
   */
  public static final Card[][] handRankingCards = {
    { new Card(0, 8), new Card(0, 9), new Card(0, 10), new Card(0, 11), new Card(0, 12) },
    { new Card(3, 2), new Card(3, 3), new Card(3, 4), new Card(3, 5), new Card(3, 6) },
    { new Card(1, 11), new Card(3, 11), new Card(0, 11), new Card(2, 11), new Card(2, 1) },
    { new Card(1, 8), new Card(0, 8), new Card(2, 8), new Card(3, 12), new Card(2, 12) },
    { new Card(2, 8), new Card(2, 11), new Card(2, 0), new Card(2, 4), new Card(2, 5) },
    { new Card(3, 5), new Card(2, 6), new Card(1, 7), new Card(2, 8), new Card(0, 9) },
    { new Card(3, 3), new Card(0, 3), new Card(2, 3), new Card(1, 9), new Card(0, 12) },
    { new Card(1, 12), new Card(0, 12), new Card(3, 1), new Card(2, 1), new Card(3, 9) },
    { new Card(1, 10), new Card(0, 10), new Card(0, 0), new Card(2, 6), new Card(3, 7) },
    { new Card(2, 12), new Card(3, 1), new Card(1, 2), new Card(3, 3), new Card(0, 4) } };

  static
  {
    Card[][] rankedHands = {
      { new Card(3, 3), new Card(3, 2), new Card(3, 1), new Card(3, 0), new Card(3, 12) },
      { new Card(1, 3), new Card(3, 2), new Card(0, 1), new Card(2, 0), new Card(2, 12) },
      { new Card(1, 4), new Card(3, 2), new Card(0, 1), new Card(2, 0), new Card(2, 12) },
      { new Card(1, 4), new Card(3, 3), new Card(0, 1), new Card(2, 0), new Card(2, 12) },
      { new Card(1, 4), new Card(3, 3), new Card(0, 2), new Card(2, 0), new Card(2, 12) },
      { new Card(1, 4), new Card(3, 3), new Card(0, 2), new Card(2, 1), new Card(2, 12) },
      { new Card(1, 4), new Card(3, 3), new Card(0, 2), new Card(2, 1), new Card(2, 0) },
      { new Card(1, 5), new Card(3, 2), new Card(0, 1), new Card(2, 0), new Card(2, 12) },
      { new Card(1, 5), new Card(3, 3), new Card(0, 1), new Card(2, 0), new Card(2, 12) },
      { new Card(1, 5), new Card(3, 3), new Card(0, 2), new Card(2, 0), new Card(2, 12) },
      { new Card(1, 5), new Card(3, 3), new Card(0, 2), new Card(2, 1), new Card(2, 12) },
      { new Card(1, 5), new Card(3, 3), new Card(0, 2), new Card(2, 1), new Card(2, 0) } };
    (new String[1][])[0] = new String[] { "R2.PAK", "R6.PAK" };
  }

  /**
   * Entry for state 15: a root setup menu of type 16 with row 4.
   */
  private static void enterGameSetup()
  {
    currentMenu = MenuItem.create(stringTable, 16, MenuItem.typeTable[16], null);
    selectSoftKeys(4);
  }

  /**
   * decayScrollOffsets also runs inside handleMenuItem, so the offsets shrink by 8 per tick here.
   * Item 148 ends setup: setupDone is saved, so later mode 0 games skip this menu, and the game
   * starts.
   */
  private static void updateGameSetup() {
    decayScrollOffsets();

    if (handleMenuItem() == 148) {
      popMenu();
      setupDone = true;
      saveSettings();
      requestState((byte)5);
    }
  }

  private static void drawGameSetup(Graphics g, int w, int h)
  {
    drawMenuLayer(g);
  }

  /**
   * Chooses where to go after name entry or the save menu: game setup (15) for mode 0 until
   * setupDone is set, otherwise straight into the game (5).
   */
  private static void chooseNextState() {
    byte state;
    if ((GameEngine.gameMode == 0) && (!setupDone)) {
      state = 15;
    } else {
      if ((GameEngine.gameMode == 1) && (!GameState.hasSave(GameEngine.gameMode, false)))
      {
      }
      state = 5;
    }
    requestState(state);
  }

  /**
   * Entry for state 14. When a name is already set, nothing is built and updateNameEntry moves on
   * to the save menu. Otherwise it pushes menu type 15, loads two look images starting at index 4
   * of R0.PAK, and, when no name exists, fills playerName from string 66, padded with spaces or
   * cut to 8 chars.
   */
  private static void enterNameEntry() {
    if (!nameSet)
    {
      currentMenu = MenuItem.create(stringTable, 15, MenuItem.typeTable[15], currentMenu);
      nameMode = 0;
      lookImages = ResourceLoader.loadImages("R0.PAK", 4, 2, MIDletMM.m_MIDlet);
      if (playerName == null) {
        playerName = new char[8];
        char[] preset = stringTable.getText(66);
        for (int i = 0; i < 8; i++) {
          playerName[i] = (i < preset.length ? preset[i] : ' ');
        }
        playerLabel = String.valueOf(playerName).trim();
      }
      selectSoftKeys(4);
    }
  }

  private static void updateNameEntry() {
    decayScrollOffsets();
    if (nameSet) {
      requestState((byte)20);
      return;
    }
    switch (nameMode)
    {
    case 0:
      int action = handleMenuItem();
      // Item 147 switches to edit mode with the cursor on the last char before the first space.
      // "YOU" followed by spaces gives i = 3 and charPos 2; an all-space name gives -1.
      if (action == 147) {
        nameMode = 1;
        GameScreen.resetChar();
        int i;
        for (i = 0; (i < playerName.length) && (playerName[i] != ' '); i++);
        GameScreen.charPos = (byte)(i - 1);
        return;
      }
      // Item 148 accepts a name that is not empty. The label goes to the human player created by
      // enterMainMenu, the settings are saved, the setup menu is built, and chooseNextState picks
      // setup or the game.
      if ((action == 148) && (!nameEmpty)) {
        popMenu();
        nameSet = true;
        GameEngine.humanPlayer.nameChars = (GameEngine.humanPlayer.label = playerLabel).toCharArray();
        saveSettings();

        currentMenu = MenuItem.create(stringTable, 16, MenuItem.typeTable[16], null);
        chooseNextState();
        return;
      }
      break;
    case 1:
      decayScrollOffsets();
      MenuItem.tick();
      // Any key in mask 1023 is passed to GameScreen.typeChar, which edits playerName.
      if (GameScreen.isKeyHeld(1023)) {
        GameScreen.typeChar(playerName);
        GameScreen.clearKeys();
        return;
      }
      // Confirm leaves edit mode and refreshes the trimmed label, but not while the name is empty.
      if (GameScreen.consumeKey(196640)) {
        if (!nameEmpty) {
          nameMode = 0;
          playerLabel = String.valueOf(playerName).trim();
        }
        return;
      }
      // Either erase key (16384 or 524288) blanks the char at charPos and moves back one place.
      // Only when this empties the name does control reach the lines after the if.
      if ((GameScreen.consumeKey(16384)) && (GameScreen.charPos >= 0)) {
        playerName[GameScreen.charPos] = ' ';
        GameScreen.charPos = (byte)(GameScreen.charPos - 1);
        if (GameScreen.charPos > -1) break;
      } else {
        if ((!GameScreen.consumeKey(524288)) || (GameScreen.charPos < 0)) break;
        playerName[GameScreen.charPos] = ' ';
        GameScreen.charPos = (byte)(GameScreen.charPos - 1);
        if (GameScreen.charPos > -1) break;
      }
      // the whole name has been erased
      GameScreen.charPos = -1;
      // Row 0 is set directly rather than through selectSoftKeys, so no labels are shown and none
      // slide.
      softKeyRow = 0;
      nameEmpty = true;
      break;
    }
  }

  public static Image[] lookImages;
  public static byte nameMode;

  /**
   * Draws the menu and, only when the menu was painted, the look image chosen by option level 8
   * and the name beside the menu at mid-screen plus valueColumnOffset. In edit mode the raw 8-char
   * buffer is drawn in a boxed field 90 px wide; otherwise the trimmed label is drawn, on a
   * highlight bar when item 147 is selected.
   */
  private static void drawNameEntry(Graphics g, int w, int h)
  {
    if ((currentMenu == null) || (nameSet)) return;

    int y = MenuItem.menuY;
    int x = (GameScreen.screenWidth >> 1) + MenuItem.valueColumnOffset;

    int lineH = drawFont.lineSpacing - 2;
    int boxY = y + 4;
    if (drawMenuLayer(g)) {
      int lookIndex = MenuItem.typeLevels[8];
      if (lookImages != null) g.drawImage(lookImages[lookIndex], 56, GameScreen.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
      if (nameMode == 1) {
        g.setColor(0);
        g.fillRect(x - 2, boxY, 90, lineH);
        g.setColor(16777215);
        g.drawRect(x - 2, boxY, 90, lineH);
        drawFont.drawText(g, playerName, x, y, Graphics.TOP | Graphics.LEFT);
      } else {
        if (currentMenu.getCurrentValue() == 147) {
          g.setColor(12368951);
          g.fillRect(x, boxY, GameScreen.screenWidth - x, lineH);
        }
        drawFont.drawString(g, playerLabel, x, y, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * Entry for state 17, reached by confirming the reset dialog. It zeroes hands dealt, resets the
   * settings to their defaults, and deletes the user stats, career and three save-slot stores. The
   * settings are saved and then the SETTINGS store is deleted as well, so no record remains until
   * the next save. A new human player replaces the old one.
   */
  private static void resetProfile() {
    GameEngine.handsDealt = 0;
    RecordStorage.deleteStore("USER_STATS");
    resetSettings();
    saveSettings();

    RecordStorage.deleteStore("SETTINGS");
    RecordStorage.deleteStore("CAREER");
    for (int i = 0; i < 3; i++) {
      RecordStorage.deleteStore(GameState.slotName(i));
    }
    GameEngine.humanPlayer = new Racer(0, -1, GameEngine.seatX(0), GameEngine.seatY(0), false);
  }

  /**
   * Runs on the tick after resetProfile and moves on to the main menu.
   */
  private static void goToMenu() {
    requestState((byte)4);
  }

  public static int[] cellTextIds;
  public static Card[][] cells;
  public static char[][] cellLabels;
  public static final Fixed fixedGridTop = Fixed.parse("0.175");
  public static int contentHeight;
  private static boolean hasSave;
  /**
   * Save-menu titles by game mode. They are the same strings as menu items 125 and 140, which
   * chose the mode.
   */
  private static final int[] modeTitleIds = { 125, 140 };

  /**
   * Entry for state 20. It checks whether the current mode has a save. Only if it does, it pushes
   * menu 14 (mode 0) or 21 (other modes) as a child with row 5 and the mode's title; without a
   * save, updateSaveMenu moves on at once.
   */
  private static void enterSaveMenu() {
    hasSave = GameState.hasSave(GameEngine.gameMode, false);

    if (hasSave) {
      currentMenu = MenuItem.create(stringTable, GameEngine.gameMode == 0 ? 14 : 21, MenuItem.typeTable[(GameEngine.gameMode == 0 ? 14 : 21)], currentMenu);
      selectSoftKeys(5);
      currentMenu.title = stringTable.getText(modeTitleIds[GameEngine.gameMode]);
    }
  }

  private static void updateSaveMenu() {
    if (!hasSave) {
      chooseNextState();
    } else {
      // The save menu handles its own keys: navigation only, back to the main menu, item 100 to
      // continue and item 101 to ask before discarding the save. Submenus opened from it go
      // through handleMenuItem.
      if ((currentMenu.typeIndex == 14) || (currentMenu.typeIndex == 21))
      {
        decayScrollOffsets();
        int keys = GameScreen.getKeys();

        decayScrollOffsets();
        MenuItem.tick();
        if ((keys & 0x3104) != 0)
        {
          currentMenu.navigate(4100, 8448, keys);
        }
        if (!backPressed()) {
          if (confirmPressed()) {
            int value = currentMenu.getCurrentValue();
            if ((value & 0x1000) != 0) { openMenu(value & 0xFFF);
            } else {
              switch (value)
              {
              case 100:
                // The first fade frame is painted at once, before popMenu and chooseNextState move
                // on.
                fadingOut = true;
                repaintScreen();
                popMenu();
                chooseNextState();
                break;
              case 101:
                popMenu();
                TextBuffer.clearBuffer();
                TextBuffer.buffer.insert(0, stringTable.getText(34));
                TextBuffer.buffer.append('\n');
                TextBuffer.buffer.append(stringTable.getText(40));
                char[] message = TextBuffer.toCharArray(TextBuffer.buffer);
                textFont.wrapText(message, GameScreen.screenWidth - 40);
                // Confirming goes to state 21, which deletes the save and starts fresh. Cancelling
                // returns to state 20, whose entry routine builds this menu again.
                showText(null, message, 1, (byte)21, (byte)20, GameScreen.screenHeight >> 1, GameScreen.screenWidth >> 1, Graphics.HCENTER);
              }
            }
          }

          return;
        }
        popMenu();
        requestState((byte)4);
      }
      else {
        handleMenuItem();
      }
    }
  }

  private static void drawSaveMenu(Graphics g, int width, int height) {
    drawMenuLayer(g);
  }

  /**
   * Deletes the save and then goes on as a new game would, to setup or to the game.
   */
  private static void discardSaveAndStart() {
    GameState.deleteSave(true);
    chooseNextState();
  }
}

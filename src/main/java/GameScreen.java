/*
 * Full-screen canvas that drives the game. The constructor records the version text, starts the
 * intro, and launches a loading-repaint thread and the main loop thread. About every 33 ms the
 * main loop fires key repeats, advances GameController.tickState and repaints through an
 * off-screen buffer filled by GameController.drawScreen; a true result from the tick ends the
 * MIDlet. Key events are folded into the static keyBits mask, which game code reads with getKeys,
 * isKeyHeld and consumeKey. typeChar turns digit presses into multi-tap characters. Hiding or
 * pausing saves a running match through GameState.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends Canvas implements Runnable {
    /**
     * Off-screen image the size of the canvas, created by initScreen on the loop thread. paint
     * draws into it and then copies it to the screen.
     */
    private static Image buffer;
    public static Random random;
    public static boolean paused;
    public static short screenWidth;
    public static short screenHeight;
    public static short centerX;
    public static short centerY;
    public static GameScreen instance;
    /**
     * Raised every 200 ms by the loading thread while GameController.currentState() is below 4.
     */
    public static short loadingTicks = 0;
    /**
     * Time in ms at which repeatKey is pressed again. 0 means no repeat is armed.
     */
    private static long keyRepeatDeadline;
    private static int repeatKey;
    public static char[] versionChars;
    public static String gameUrl;
    public static boolean dirty;
    public static byte hiddenSoftKeyRow;
    public static boolean gameLinkEnabled;
    public static boolean hidden;
    /**
     * Bit mask of keys as mapped by keyToBit. keyPressed replaces it, and game code reads and
     * clears bits in it.
     */
    private static int keyBits;
    private static long lastCharTime;
    public static byte keyDigit;
    public static byte lastKeyDigit;
    /**
     * Position in the array edited by typeChar. It is -1 after resetChar, before the first
     * character.
     */
    public static byte charPos;
    // Multi-tap characters for the digit keys 0-9
    private static final char[][] keyChars = {
        new char[] {' ', '0'},
        new char[] {'-', '.', '?', '!', '[', ']', '1'},
        new char[] {'A', 'B', 'C', '2'},
        new char[] {'D', 'E', 'F', '3'},
        new char[] {'G', 'H', 'I', '4'},
        new char[] {'J', 'K', 'L', '5'},
        new char[] {'M', 'N', 'O', '6'},
        new char[] {'P', 'Q', 'R', 'S', '7'},
        new char[] {'T', 'U', 'V', '8'},
        new char[] {'W', 'X', 'Y', 'Z', '9'}
    };

    public GameScreen() {
        instance = this;
        setFullScreenMode(true);
        // Builds "VERSION: " plus the MIDlet-Version property in the shared TextBuffer and copies
        // it into versionChars, so the text survives later reuse of that buffer.
        String version = ((MIDlet)MIDletMM.m_MIDlet).getAppProperty("MIDlet-Version");
        TextBuffer.clearBuffer();
        TextBuffer.buffer.insert(0, "VERSION: ");
        TextBuffer.buffer.append(version);
        versionChars = new char[TextBuffer.buffer.length()];
        TextBuffer.buffer.getChars(0, TextBuffer.buffer.length(), versionChars, 0);
        GameController.startIntro();
        random = new Random(System.currentTimeMillis());
        // Repaints five times a second while the controller state is below 4, then asks for
        // garbage collection and ends. Any exception, including an interrupt during sleep, ends
        // the thread early.
        new Thread(new Runnable() {
            private final GameScreen screen;

            {
                screen = GameScreen.this;
            }

            public final void run() {
                try {
                    while (GameController.currentState() < 4) {
                        GameScreen.loadingTicks++;
                        screen.repaint();
                        Thread.sleep(200L);
                    }
                    System.gc();
                } catch (Exception ex) {
                    return;
                }
            }
        }).start();
        new Thread(this).start();
    }

    private void initScreen() {
        // Screen size is read once when the loop thread starts. The centre is half of each side,
        // e.g. a width of 240 gives centerX 120.
        screenHeight = (short)getHeight();
        screenWidth = (short)getWidth();
        centerX = (short)(screenWidth >> 1);
        centerY = (short)(screenHeight >> 1);
        Display.getDisplay(MIDletMM.m_MIDlet);
        buffer = Image.createImage(screenWidth, screenHeight);
    }

    public final void resume() {
        unpause();
    }

    public final void pause() {
        autoSave();
    }

    public static void collectGarbage() {
        System.gc();
        Thread.yield();
    }

    public final void showNotify() {
        unpause();
    }

    /**
     * Soft-key row and the hidden flag are recorded before the save is attempted. Neither is
     * cleared anywhere in this class.
     */
    public final void hideNotify() {
        try {
            Thread.sleep(80L);
        } catch (Exception ignored) {
        }
        // Only soft-key rows 2 and 3 are kept for return after the screen is hidden.
        if (GameController.softKeyRow == 2 || GameController.softKeyRow == 3) {
            hiddenSoftKeyRow = GameController.softKeyRow;
        }
        hidden = true;
        autoSave();
    }

    private static void unpause() {
        System.gc();
        paused = false;
    }

    /**
     * Acts only while GameState.state is 1 and the scene is ready. It requests controller state 6
     * before saving the match.
     */
    private static void autoSave() {
        if (GameState.state == 1 && GameState.sceneReady) {
            GameController.requestState((byte)6);
            GameState.saveMatch();
        }
    }

    public final void run() {
        // Any exception or OutOfMemoryError leaves the loop silently, which stops ticking and
        // repainting for good.
        try {
            initScreen();
            while (true) {
                // While paused, the loop only yields. Each pass may save a running match and drops
                // held keys, and no tick or paint runs until unpause clears the flag.
                if (paused) {
                    if (GameState.state == 1 && GameState.sceneReady) {
                        GameController.requestState((byte)6);
                        GameState.saveMatch();
                    }
                    GameScreen.clearKeys();
                    Thread.yield();
                    continue;
                }
                long frameStart = System.currentTimeMillis();
                System.currentTimeMillis();
                // Simulates auto-repeat: a held key fires again once its deadline has passed. The
                // check and the press are one step for keyReleased, so a release is never undone.
                synchronized (this) {
                    if (keyRepeatDeadline > 0L && frameStart > keyRepeatDeadline) {
                        keyPressed(repeatKey);
                    }
                }
                // A true result from tickState ends the application: the MIDlet is destroyed and
                // this thread returns.
                if (GameController.tickState()) {
                    MIDletMM.m_MIDlet.destroyApp(true);
                    return;
                }
                repaint();
                serviceRepaints();
                // Cap the loop at roughly 30 frames per second
                while (System.currentTimeMillis() - frameStart < 33L) {
                    Thread.yield();
                }
            }
        } catch (Exception ignored) {
        } catch (OutOfMemoryError ignored) {
        }
    }

    /**
     * serviceRepaints blocks until the paint has run, so the first faded frame is drawn before the
     * caller continues.
     */
    public final void startFadeOut() {
        GameController.fadingOut = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        // Until initScreen has created the buffer, drawing goes straight to the screen's Graphics.
        Graphics target = buffer == null ? g : buffer.getGraphics();
        GameController.drawScreen(target, screenWidth, screenHeight);
        if (buffer != null) {
            // The clip is reset to the whole screen so the full buffer is copied whatever area the
            // repaint asked for.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void keyPressed(int keyCode) {
        // keyBits is cleared first, so only the latest key counts. For example, pressing 5 (bit
        // 32) while 2 (bit 4) is held leaves 32.
        keyBits = 0;
        int bits = keyToBit(keyCode);
        if (bits != 0) {
            keyBits |= bits;
        }
        // Replay mode arms no repeat. Otherwise the first press sets a deadline 500 ms ahead, and
        // every later press while a deadline is armed uses 250 ms. This includes the repeats fired
        // by run, so a held key repeats about four times a second after the first half second.
        if (!GameEngine.isReplay) {
            repeatKey = keyCode;
            long delay = 500L;
            if (keyRepeatDeadline == 0L) {
                delay = 500L;
                keyRepeatDeadline = System.currentTimeMillis() + delay;
            } else {
                delay = 250L;
                keyRepeatDeadline = System.currentTimeMillis() + delay;
            }
        }
        // Codes -6 and -7 are released at once. Their bit stays set in keyBits, but the repeat
        // armed above is cancelled.
        if (keyCode == -6 || keyCode == -7) {
            keyReleased(keyCode);
        }
    }

    /**
     * Synchronized on the canvas, matching the block in run, so a release can't land between the
     * deadline check and the repeated press.
     */
    public final synchronized void keyReleased(int keyCode) {
        if (keyCode == -6 || keyCode == -7) {
            clearKeyRepeat();
        } else {
            releaseKey(keyToBit(keyCode));
            clearKeyRepeat();
        }
    }

    public static void clearKeyRepeat() {
        keyRepeatDeadline = 0L;
    }

    /**
     * Digit keys 0 to 9 map to bits 1 to 512, # maps to 1024, * to 2048, and codes -1 to -8 to
     * bits 4096 to 524288. Any other code gives 0.
     */
    private static int keyToBit(int keyCode) {
        // keyDigit is set only for digit keys 0-9 and is -1 for all others.
        keyDigit = -1;
        switch (keyCode) {
            case -1: return 4096;
            case -2: return 8192;
            case -3: return 16384;
            case -4: return 32768;
            case -5: return 65536;
            case -6: return 131072;
            case -7: return 262144;
            case -8: return 524288;
            case Canvas.KEY_POUND: return 1024;
            case Canvas.KEY_STAR: return 2048;
            case Canvas.KEY_NUM0: keyDigit = 0; return 1;
            case Canvas.KEY_NUM1: keyDigit = 1; return 2;
            case Canvas.KEY_NUM2: keyDigit = 2; return 4;
            case Canvas.KEY_NUM3: keyDigit = 3; return 8;
            case Canvas.KEY_NUM4: keyDigit = 4; return 16;
            case Canvas.KEY_NUM5: keyDigit = 5; return 32;
            case Canvas.KEY_NUM6: keyDigit = 6; return 64;
            case Canvas.KEY_NUM7: keyDigit = 7; return 128;
            case Canvas.KEY_NUM8: keyDigit = 8; return 256;
            case Canvas.KEY_NUM9: keyDigit = 9; return 512;
            default: return 0;
        }
    }

    public static int getKeys() {
        return keyBits;
    }

    public static void clearKeys() {
        keyBits = 0;
    }

    public static void releaseKey(int keyMask) {
        keyBits &= ~keyMask;
    }

    public static boolean isKeyHeld(int keyMask) {
        if ((keyBits & keyMask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean anyKeyHeld() {
        if (keyBits != 0) {
            return true;
        }
        return false;
    }

    /**
     * Reports a press once: the bits are cleared as they are reported. With a multi-bit mask,
     * every bit of the mask is cleared if any of them is set.
     */
    public static boolean consumeKey(int keyMask) {
        if (isKeyHeld(keyMask)) {
            releaseKey(keyMask);
            return true;
        }
        return false;
    }

    /**
     * ORs bits in without clearing the ones already held, unlike keyPressed.
     */
    public static void setKeys(int keys) {
        keyBits |= keys;
    }

    /**
     * Returns the character after current in the digit's list, wrapping to the first; a character
     * not in the list also gives the first. For example, key 2 turns 'C' into '2' and '2' into
     * 'A'. Returns 0 when the last key was not a digit.
     */
    private static char nextChar(int current) {
        if (keyDigit == -1) {
            return 0;
        }
        for (int i = 0; i < keyChars[keyDigit].length; i++) {
            if (current == keyChars[keyDigit][i]) {
                int next = i + 1;
                if (next >= keyChars[keyDigit].length) {
                    next = 0;
                }
                return keyChars[keyDigit][next];
            }
        }
        return keyChars[keyDigit][0];
    }

    public static void resetChar() {
        charPos = -1;
        lastKeyDigit = -1;
    }

    /**
     * A different digit, or any digit after a one-second pause, moves to the next position, except
     * at the last slot, where that slot keeps cycling. For example, after resetChar with a space
     * at position 0, pressing 2 moves to 0 and stores 'A', and pressing 2 again within a second
     * stores 'B'.
     */
    public static void typeChar(char[] chars) {
        // After a second without input the next press starts a new character
        if (System.currentTimeMillis() > lastCharTime + 1000L) {
            lastKeyDigit = -1;
        }
        // Stops writing when charPos is already at or beyond the array end.
        if (charPos >= chars.length) {
            return;
        }
        if (lastKeyDigit != keyDigit && charPos < chars.length - 1) {
            charPos++;
        }
        // charPos stays -1 when a non-digit key is the first press after resetChar, because
        // keyDigit and lastKeyDigit are both -1, so nothing is written.
        if (charPos >= 0) {
            chars[charPos] = nextChar(chars[charPos]);
            lastKeyDigit = keyDigit;
            lastCharTime = System.currentTimeMillis();
            GameController.softKeyRow = 4;
            GameController.nameEmpty = false;
        }
    }
}

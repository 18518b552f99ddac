/*
 * Builds and draws on-screen menus from compact short-array descriptors, and runs the shared menu
 * backdrop: a background image, a title and a looping sprite effect. create decodes a descriptor's
 * flags and text indexes into line strings, sizes and a starting selection; fromLines wraps plain
 * strings without a descriptor. All menus share static state: typeLevels holds each type's chosen
 * level, valueLabels holds the level-range labels, and the layout and animation fields are set by
 * refresh, setState and resetAnimation. Callers move the selection with navigate, commit it with
 * applyLevel, draw with paintMenu or paintLine plus paint, call tick each frame, and call dismiss
 * to go back to the parent menu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem {

    // Flags in the first word of a descriptor; the low 12 bits hold a text or table index.
    private static final int FLAG_PRESELECTED = 0x8000;
    private static final short FLAG_LEVEL_RANGE = 0x4000;
    private static final short FLAG_SETTING = 0x2000;
    private static final short FLAG_SUBMENU_REF = 0x1000;
    private static final short INDEX_MASK = 0x0FFF;

    /**
     * Fraction of screen width added to the half-width point to place the value column, so 0.040
     * of a 240-pixel screen is about 9.6 pixels before conversion to int.
     */
    public static final Fixed FIXED_VALUE_COLUMN_OFFSET = Fixed.parse("0.040");

    public static final Fixed FIXED_BACKGROUND_Y = Fixed.parse("0.000");
    /**
     * FIXED_* values are fractions of screen width (X) or height (Y) that refresh turns into pixel
     * positions.
     */
    public static Fixed FIXED_TITLE_X = Fixed.parse("0.113");
    public static final Fixed FIXED_TITLE_Y = Fixed.parse("0.450");
    public static final Fixed FIXED_MENU_Y = Fixed.parse("0.530");
    public static final Fixed FIXED_MENU_X = Fixed.parse("0.067");

    /**
     * Current level of each menu type, indexed like typeTable; level-range types start at -1 until
     * create seeds them.
     */
    public static int[] typeLevels = new int[22];
    public static boolean[] shownOnce = new boolean[9];
    /**
     * Value text for level-range types and for submenu rows whose formatted value is cached by
     * create, indexed by type id.
     */
    public static char[][] valueLabels = new char[9][];

    /**
     * Each row is a descriptor: word 0 is the header (flags plus title text index) and the rest
     * are rows. For example 8304 is 0x2070, so row 0 is a setting whose title is text 112 and
     * whose options are texts 113 to 115.
     */
    public static final short[][] typeTable = new short[][]{{8304, 113, 114, 115}, {8308, 117, 118, 119}, {8312, 121, 122, 123, 124}, {8322, 98},
            {24707, 41, 1, 21}, {8324, 133, 134}, {8327, 136, 137, 138}, {24715, 999, 1, 10}, {8341, 150, 151},
            {90, 140, 125, 4116, 4109, 4114, 95, 96, 97}, {90, 140, 125, 4116, 4109, 4114, 95, 97},
            {99, 100, 4109, 4116, 4114, 104}, {99, 100, 4109, 4116, 4114, 87}, {105, 4096, 4097, 4098, 110, 4113},
            {125, 100, 101, 4113}, {127, 147, 4104, 148}, {129, 4099, 4100, 4101, 4102, 4103, 148},
            {129, 4099, 4100, 4101, 4102, 4103}, {141, 142, 143, 4115, 146}, {144, 145, 98}, {92, 229, 230},
            {140, 100, 101}};
    /**
     * Prompt descriptors use FLAG_PRESELECTED: -32767 is 0x8001, so create preselects row 1, while
     * -32768 preselects row 0.
     */
    public static final short[][] promptTable = new short[][]{{-32768, 152, 153, 154}, {-32768, 155}, {-32767, 157, 156}, {-32767, 159, 158}};

    public MenuItem parent;
    /**
     * True for FLAG_SETTING menus; refresh ignores them, so opening such a menu leaves the shared
     * layout and backdrop untouched.
     */
    public boolean besideParent;
    /**
     * Row of typeTable this menu was built for; fromLines leaves it at 0.
     */
    public int typeIndex;
    /**
     * For level-range menus this holds the level value rather than a row number.
     */
    public int selectedIndex;
    public int lineCount;
    public char[][] lines;

    public short[] descriptor;
    /**
     * Sum of line heights in create, used as the frame height in paintMenu.
     */
    public int textHeight;
    public int maxWidth;
    public boolean levelRange;
    public TextBuffer strings;
    public char[] title;

    private MenuItem(MenuItem parent) {
        this.parent = parent;
        this.besideParent = false;
        this.typeIndex = 0;
        this.title = null;
        this.selectedIndex = 0;
        this.textHeight = 0;
        this.maxWidth = 0;
    }

    /**
     * Returns null on a null buffer or descriptor. For typeTable[0] ({8304, 113, 114, 115}) this
     * gives a besideParent menu titled with text 112, three lines, lineCount 3 and selection 0,
     * and the final refresh returns early.
     */
    public static MenuItem create(TextBuffer textBuffer, int typeIndex, short[] descriptor, MenuItem parent) {
        if (textBuffer == null) {
            return null;
        }
        if (descriptor == null) {
            return null;
        }
        MenuItem item;
        item = new MenuItem(parent);
        item.typeIndex = typeIndex;
        short header = descriptor[0];
        if ((header & FLAG_SETTING) != 0) {
            item.besideParent = true;
        }
        item.title = textBuffer.getText(header & INDEX_MASK);
        // Sized for every row word even on level-range menus, where the entries stay null but
        // still set lineCount.
        item.lines = new char[descriptor.length - 1][];
        // Level-range menus keep no line strings. Their single visible row comes from
        // valueLabels, and their value lives in typeLevels.
        if ((header & FLAG_LEVEL_RANGE) != 0) {
            item.levelRange = true;
            // Seeds the level from descriptor word 3 only the first time, so row 4 of typeTable
            // starts at 21 and later visits keep the stored level.
            if (typeLevels[typeIndex] < 0) {
                typeLevels[typeIndex] = descriptor[3];
            }
        } else {
            for (int i = 1; i < descriptor.length; i++) {
                char[] lineText;
                short word = descriptor[i];
                // A submenu row shows the referenced type's title text and caches that type's
                // current value label; a null formatted value keeps the previous label.
                if ((word & FLAG_SUBMENU_REF) != 0) {
                    int id = word & INDEX_MASK;
                    lineText = textBuffer.getText(typeTable[id][0] & INDEX_MASK);
                    char[] valueText = GameController.formatValue(id, typeLevels[id], false, false);
                    if (valueText != null) {
                        valueLabels[id] = valueText;
                    }
                } else {
                    lineText = textBuffer.getText(word);
                }
                item.lines[i - 1] = lineText;
                // Width is metrics[0] and height metrics[2]; the widest line sets maxWidth and the
                // heights add up into textHeight.
                int[] textMetrics = GameController.textFont.getTextMetrics(lineText, 0, lineText.length);
                if (textMetrics[0] > item.maxWidth) {
                    item.maxWidth = textMetrics[0];
                }
                item.textHeight += textMetrics[2];
            }
        }
        item.strings = textBuffer;
        item.descriptor = descriptor;
        int selected = 0;
        if (item.levelRange) {
            selected = typeLevels[item.typeIndex];
        } else if ((header & FLAG_PRESELECTED) != 0) {
            selected = header & INDEX_MASK;
        }
        item.selectedIndex = selected;
        item.lineCount = item.lines.length;
        refresh(item);
        return item;
    }

    /**
     * Bit 1 of mode adds arrows so the lines read as a sideways chooser: lines A, B, C become "A
     * >", "< B >" and "< C". A null array gives a single space line. No descriptor or sizes are
     * set, so measureText must run before paintMenu draws a frame.
     */
    public static MenuItem fromLines(char[][] lines, MenuItem parent, int mode) {
        MenuItem menuItem;
        menuItem = new MenuItem(parent);
        // Counted separately because the copy loop below stops early; count - 1 marks the last row
        // that gets no right arrow.
        int count = 0;
        if (lines == null) {
            menuItem.lines = new char[1][];
            menuItem.lines[0] = new char[]{' '};
        } else {
            for (int i = 0; i < lines.length; i++) {
                if (lines[i] != null) {
                    count++;
                }
            }
            menuItem.lines = new char[count][];
            StringBuffer stringBuffer = new StringBuffer();
            // Stops at the first missing line.
            for (int row = 0; row < lines.length && lines[row] != null; row++) {
                if ((mode & 1) != 0) {
                    TextBuffer.clear(stringBuffer);
                    TextBuffer.appendChars(stringBuffer, lines[row]);
                    if (row > 0) {
                        TextBuffer.prependString("< ", stringBuffer);
                    }
                    if (row < count - 1) {
                        TextBuffer.appendString(stringBuffer, " >");
                    }
                    menuItem.lines[row] = TextBuffer.toCharArray(stringBuffer);
                } else {
                    menuItem.lines[row] = lines[row];
                }
            }
        }
        menuItem.descriptor = null;
        menuItem.lineCount = menuItem.lines.length;
        return menuItem;
    }

    /**
     * Drops this menu's data and re-applies the parent's layout; at the root it clears activeType
     * so the next refresh of any type restarts the slide. Returns the parent so the caller can
     * keep it as the current menu.
     */
    public MenuItem dismiss() {
        this.lines = (char[][]) null;
        this.descriptor = null;
        if (this.parent != null) {
            refresh(this.parent);
        } else {
            activeType = -1;
        }
        return this.parent;
    }

    /**
     * Out-of-range rows and null text are ignored without error.
     */
    public void setLine(int i, char[] chars) {
        if (lines == null) {
            return;
        }
        if (chars == null) {
            return;
        }
        if (i >= 0 && i < lines.length) {
            lines[i] = chars;
        } else {
            return;
        }
    }

    /**
     * Ignores indexes outside the current lines, so a cleared menu keeps its selection.
     */
    public void setSelected(int i) {
        if (lines == null) {
            return;
        }
        if (i >= 0 && i < lines.length) {
            selectedIndex = i;
        } else {
            return;
        }
    }

    /**
     * Only types whose table header has FLAG_SETTING store the selection as their level.
     * Level-range types keep the level they already hold.
     */
    public boolean applyLevel() {
        if ((typeTable[typeIndex][0] & FLAG_SETTING) != 0) {
            if (!levelRange) {
                typeLevels[typeIndex] = selectedIndex;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the descriptor word of the selected row (a text index or a submenu reference), the
     * stored level for level-range menus, or -1 for menus from fromLines or after dismiss.
     */
    public int getCurrentValue() {
        if (descriptor == null) {
            return -1;
        }
        if (levelRange) {
            return typeLevels[typeIndex];
        }
        return descriptor[selectedIndex + 1];
    }

    /**
     * Previous takes priority over next when both keys are held; the selection is clamped to 0 and
     * lineCount - 1 instead of wrapping. Level-range menus report false so their value is changed
     * elsewhere.
     */
    public boolean navigate(int prevKey, int nextKey, int keysHeld) {
        if (descriptor != null && (descriptor[0] & FLAG_LEVEL_RANGE) != 0) {
            return false;
        }
        if ((keysHeld & prevKey) != 0) {
            selectedIndex = selectedIndex <= 0 ? 0 : selectedIndex - 1;
            GameScreen.releaseKey(prevKey);
            return true;
        }
        if ((keysHeld & nextKey) != 0) {
            selectedIndex = selectedIndex >= lineCount - 1 ? selectedIndex : selectedIndex + 1;
            GameScreen.releaseKey(nextKey);
            return true;
        }
        return false;
    }

    /**
     * Unlike create, this replaces textHeight with the height of the one given text rather than
     * adding to it.
     */
    public void measureText(BitmapFont bitmapFont, char[] chars) {
        int[] textMetrics = bitmapFont.getTextMetrics(chars, 0, chars.length);
        if (textMetrics[0] > maxWidth) {
            maxWidth = textMetrics[0];
        }
        textHeight = textMetrics[2];
    }

    /**
     * Returns the y of the selected row (highlightY - 4), or -5 when no drawn row matches
     * selectedIndex; returns -1 on null arguments or a dismissed menu.
     */
    public int paintMenu(Graphics g, BitmapFont bitmapFont, int textX, int y, int anchor, boolean drawFrame) {
        if (g == null) {
            return -1;
        }
        if (bitmapFont == null) {
            return -1;
        }
        if (lines == null) {
            return -1;
        }
        // Black box with a white outline around all rows, 4 pixels wider than the text on each
        // side.
        if (drawFrame) {
            g.setColor(0);
            g.fillRect(textX - 4, y + 2, maxWidth + 8, textHeight);
            g.setColor(16777215);
            g.drawRect(textX - 4, y + 2, maxWidth + 8, textHeight);
        }
        int lineHeight = bitmapFont.lineSpacing - 2;
        int rowY = y;
        int highlightY = -1;
        int i = 0;
        // A level-range menu draws one row holding its value label.
        int count = levelRange ? 1 : lines.length;
        while (i < count) {
            if (i == selectedIndex) {
                g.setColor(12368951);
                int inset = drawFrame ? 3 : 4;
                // The bar is maxWidth plus the inset on both sides plus one, so maxWidth 60 with
                // inset 4 gives 69. Left anchors start it at textX - 4, right anchors make it end
                // at textX + 4, and centred anchors centre it on textX + 4.
                int highlightWidth = maxWidth + (inset << 1) + 1;
                highlightY = rowY + 4;
                g.fillRect((anchor & Graphics.RIGHT) == Graphics.RIGHT ? (textX - highlightWidth) + inset : (anchor & Graphics.HCENTER) == Graphics.HCENTER ? (textX - (highlightWidth >> 1)) + inset : textX - inset, highlightY, highlightWidth, lineHeight);
            }
            // A menu built from lines has no descriptor, so its rows are plain text.
            short word = descriptor != null ? descriptor[i + 1] : 0;
            if ((word & FLAG_SUBMENU_REF) != 0) {
                int id = word & INDEX_MASK;
                short header = typeTable[id][0];
                // Only setting types show a value column: a level-range label, or the option text
                // for the stored level, shifted by one past the header word.
                if ((header & FLAG_SETTING) != 0) {
                    char[] chars;
                    if ((header & FLAG_LEVEL_RANGE) != 0) {
                        chars = valueLabels[id];
                    } else {
                        int level = typeLevels[id] + 1;
                        chars = strings.getText(typeTable[id][level]);
                    }
                    int valueX = (GameScreen.screenWidth >> 1) + valueColumnOffset;
                    // Extends the highlight, still in the bar colour, from the text's right edge
                    // to the screen edge so it also covers the value.
                    if (i == selectedIndex) {
                        g.fillRect(textX + maxWidth, highlightY, GameScreen.screenWidth - (textX + maxWidth), lineHeight);
                    }
                    bitmapFont.drawText(g, chars, valueX - 5, rowY, anchor);
                }
            }
            bitmapFont.drawText(g, levelRange ? valueLabels[typeIndex] : lines[i], textX, rowY, anchor);
            rowY += bitmapFont.lineSpacing;
            i++;
        }
        return highlightY - 4;
    }

    /**
     * Draws only the selected line. An out-of-range selection is reset to 0 and nothing is drawn
     * on that call.
     */
    public void paintLine(Graphics g, BitmapFont bitmapFont, int x, int y, int anchor) {
        if (g == null) {
            return;
        }
        if (bitmapFont == null) {
            return;
        }
        if (lines == null) {
            return;
        }
        if (selectedIndex >= lines.length) {
            selectedIndex = 0;
        } else {
            bitmapFont.drawText(g, lines[selectedIndex], x, y, anchor);
        }
    }

    static {
        (new char[1])[0] = '>';
        // Runs once per type: level-range types start at -1 with a "---" label so create seeds
        // them, and all others start at level 0.
        for (int i = 0; i < typeLevels.length; i++) {
            if (i < 8) {
                shownOnce[i] = false;
            }
            if ((typeTable[i][0] & FLAG_LEVEL_RANGE) != 0) {
                typeLevels[i] = -1;
                valueLabels[i] = "---".toCharArray();
            } else {
                typeLevels[i] = 0;
            }
        }
    }

    private static final int STATE_INACTIVE = -1;
    private static final int STATE_SLIDING = 0;

    public static int backgroundY;
    public static int activeType = -1;
    public static int titleY;
    public static int valueColumnOffset;
    public static int titleX;
    public static Image background;
    public static int menuY;
    public static int menuX;
    public static long animStartTime;
    public static SpriteSheet effects;
    public static byte state = STATE_INACTIVE;
    public static int animType;
    public static int animFrame;
    public static int animX;
    public static int animY;

    /**
     * Entering the inactive state picks a new effect; any other state resets the background
     * offset.
     */
    public static void setState(byte newState) {
        state = newState;
        if (newState == STATE_INACTIVE) {
            resetAnimation();
        } else {
            backgroundY = Fixed.multiply(Fixed.fromInt(GameScreen.screenHeight), FIXED_BACKGROUND_Y).toInt();
        }
    }

    /**
     * valueColumnOffset is recomputed on every call. The slide restarts only when the type changes and a
     * background image is loaded.
     */
    public static void refresh(MenuItem menuItem) {
        // valueColumnOffset is still recomputed for other menus before the type check.
        if (menuItem.besideParent) {
            return;
        }
        valueColumnOffset = Fixed.multiply(FIXED_VALUE_COLUMN_OFFSET, Fixed.fromInt(GameScreen.screenWidth)).toInt();
        if (menuItem.typeIndex == activeType) {
            return;
        }
        // With no background loaded or a negative type, nothing changes, so activeType stays as it
        // was and the next call tries again.
        if (background != null && menuItem.typeIndex >= 0) {
            activeType = menuItem.typeIndex;
            state = STATE_SLIDING;
            backgroundY = Fixed.multiply(Fixed.fromInt(GameScreen.screenHeight), FIXED_BACKGROUND_Y).toInt();
            // For example, on a 320-pixel-high screen titleY is 0.45 * 320 = 144.
            titleY = Fixed.multiply(Fixed.fromInt(GameScreen.screenHeight), FIXED_TITLE_Y).toInt();
            titleX = Fixed.multiply(Fixed.fromInt(GameScreen.screenWidth), FIXED_TITLE_X).toInt();
            menuY = Fixed.multiply(Fixed.fromInt(GameScreen.screenHeight), FIXED_MENU_Y).toInt();
            menuX = Fixed.multiply(Fixed.fromInt(GameScreen.screenWidth), FIXED_MENU_X).toInt();
        }
    }

    /**
     * Drops the background and effect sheet and asks the VM to collect, so effects and backgrounds
     * stop drawing until they are loaded again.
     */
    public static void releaseResources() {
        background = null;
        if (effects != null) {
            effects.release();
        }
        effects = null;
        System.gc();
        Thread.yield();
    }

    public static void resetAnimation() {
        if (effects == null) {
            return;
        }
        int baseY;
        // Inactive: one of 16 effects (group 0, 4, 8 or 12 plus 0 to 3); otherwise one of effects
        // 16 to 19.
        animType = state < 0 ? Math.abs(GameScreen.random.nextInt()) % 4 * 4 : 16;
        animType += Math.abs(GameScreen.random.nextInt()) % 4;
        // Frame -1 draws nothing until updateAnimation first advances it.
        animFrame = -1;
        if (state < 0) {
            // Random centre kept half the effect's height from both edges: screen 320 and height
            // 40 give 20 to 299.
            baseY = Math.abs(GameScreen.random.nextInt()) % (GameScreen.screenHeight - effects.computeMaxHeight(animType));
            baseY += effects.computeMaxHeight(animType) >> 1;
        } else {
            // Keep the effect above the background image.
            baseY = GameScreen.screenHeight - background.getHeight();
            // The effect is placed in the band between the background's bottom edge and the screen
            // bottom. With screen 320, background 200 and effect height 40, the offset is 20 to
            // 99, giving animY 220 to 299.
            animY = Math.abs(GameScreen.random.nextInt()) % (baseY - effects.computeMaxHeight(animType));
            animY += effects.computeMaxHeight(animType) >> 1;
            baseY = animY;
            baseY += background.getHeight();
        }
        animY = baseY;
        animX = Math.abs(GameScreen.random.nextInt()) % (GameScreen.screenWidth - effects.computeMaxWidth(animType));
        animX += effects.computeMaxWidth(animType) >> 1;
        animStartTime = System.currentTimeMillis();
    }

    /**
     * Shows one more part every 600 ms; after the last part it holds for 1.5 s and then starts a
     * new random effect.
     */
    private static void updateAnimation() {
        if (effects == null) {
            return;
        }
        if (animFrame >= effects.getPartCount(animType)) {
            if (System.currentTimeMillis() - animStartTime > 1500) {
                resetAnimation();
            }
        } else if (System.currentTimeMillis() - animStartTime > 600) {
            animFrame++;
            animStartTime = System.currentTimeMillis();
        }
    }

    private static void drawAnimation(Graphics g) {
        if (effects == null) {
            return;
        }
        if (animType < 0) {
            return;
        }
        // Parts build up at one spot: every part up to the current frame is redrawn, capped at the
        // last part while holding.
        int endFrame = animFrame >= effects.getPartCount(animType) ? effects.getPartCount(animType) - 1 : animFrame;
        for (int i = 0; i <= endFrame; i++) {
            effects.paintFrameAt(g, animType, i, animX, animY, Graphics.TOP | Graphics.LEFT, effects.getFlags(animType));
        }
    }

    /**
     * Clears to black and draws the background right-aligned at backgroundY only while a menu type
     * is active; the effect draws in either state.
     */
    public static void drawBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (background == null) {
            return;
        }
        if (state >= 0) {
            SpriteSheet.drawImageRegion(g, background, GameScreen.screenWidth, backgroundY, 0, 0, background.getWidth(), background.getHeight(), Graphics.TOP | Graphics.RIGHT, 0);
        }
        drawAnimation(g);
    }

    /**
     * The underline runs 1 text height below y. Left-anchored text is underlined from the screen's
     * left edge to its end; any other anchor is treated as right-aligned and underlined from its
     * start to the screen's right edge.
     */
    public static void drawUnderlinedText(Graphics g, char[] chars, int x, int y, int anchor) {
        if (chars == null) {
            return;
        }
        GameController.textFont.drawText(g, chars, x, y, anchor);
        int lineY = y + GameController.textFont.maxHeight;
        int endX;
        int startX;
        if ((anchor & Graphics.LEFT) == Graphics.LEFT) {
            startX = 0;
            endX = x + GameController.textFont.measureWidth(chars, 0, chars.length);
        } else {
            startX = x - GameController.textFont.measureWidth(chars, 0, chars.length);
            endX = GameScreen.screenWidth;
        }
        g.setColor(16777215);
        g.drawLine(startX, lineY, endX, lineY);
    }

    /**
     * Call once per frame to advance the effect's timing.
     */
    public static void tick() {
        updateAnimation();
    }

    /**
     * Draws only the backdrop and title; rows come from paintMenu. Always returns true.
     */
    public boolean paint(Graphics g) {
        drawBackground(g);
        drawUnderlinedText(g, title, titleX, titleY, Graphics.LEFT);
        return true;
    }
}

/*
 * Keeps three fixed panels, each a rectangle with a fill colour and effect flags, plus a queue of
 * up to 32 draw commands placed relative to those panels. setBounds and startEffect configure a
 * panel, decay lowers each active panel's value once per call, and computeLayout turns flags plus
 * an amount into a clip rectangle and a content offset, so content slides or is wiped as the
 * amount falls to zero. addCommand picks the drawable and stores its placement, and paintCommands
 * replays the rows in order. init must run first, because every static method indexes panels
 * directly.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SceneOverlay
{
    /**
     * Indexed by the panel argument everywhere, so valid panels are 0 to 2.
     */
    public static SceneOverlay[] panels = new SceneOverlay[3];
    /**
     * x, y, width, height as given to setBounds; clip uses the same layout and is rewritten by
     * computeLayout.
     */
    public short[] bounds = new short[4];
    public short[] clip = new short[4];
    public short[] offset = new short[2];
    public int color;
    /**
     * Effect amount: startEffect starts it at the panel width and decay lowers it toward zero.
     */
    public short effectAmount;
    /**
     * Effect flags read by computeLayout (0x1, 0x2, 0x10) and by paintCommands (0x4).
     */
    public byte effectFlags;
    /**
     * Row layout: 0 panel, 1 type, 2 id, 3 x, 4 y, 5 font page, 6 variant (-1 unless type 0), 7
     * align flags, 8 remaining effect amount, 9 press number for text; commandCount rows are in
     * use.
     */
    public static short[][] commands = new short[32][10];
    /**
     * Drawable for the command row with the same index: a text box, Image or sprite sheet
     * depending on the row's type.
     */
    public static Object[] commandTargets = new Object[32];
    public static short commandCount;
    public static Image[] images;
    public static TextBuffer texts;
    public static boolean levelVisible;
    public static byte imageClipMark;
    
    private SceneOverlay() {
    }
    
    public static void init() {
        for (int i = 0; i < 3; ++i) {
            SceneOverlay.panels[i] = new SceneOverlay();
        }
    }
    
    /**
     * Each value is truncated to short.
     */
    public static void setBounds(final int panel, final int x, final int y, final int w, final int h) {
        SceneOverlay.panels[panel].bounds[0] = (short)x;
        SceneOverlay.panels[panel].bounds[1] = (short)y;
        SceneOverlay.panels[panel].bounds[2] = (short)w;
        SceneOverlay.panels[panel].bounds[3] = (short)h;
    }
    
    /**
     * value restarts at the full width, e.g. width 120 gives value 120, which decay brings to 0
     * after 12 calls.
     */
    public static void startEffect(final int panel, final int color, final byte flags) {
        SceneOverlay.panels[panel].color = color;
        SceneOverlay.panels[panel].effectFlags = flags;
        SceneOverlay.panels[panel].effectAmount = SceneOverlay.panels[panel].bounds[2];
    }
    
    /**
     * Bounds are kept; only colour, flags and amount are cleared.
     */
    public static void reset() {
        for (int i = 0; i < 3; ++i) {
            SceneOverlay.panels[i].color = 0;
            SceneOverlay.panels[i].effectFlags = 0;
            SceneOverlay.panels[i].effectAmount = 0;
        }
    }
    
    public static int getBoundX(final int panel) {
        return SceneOverlay.panels[panel].bounds[0];
    }
    
    public static int getBoundY(final int panel) {
        return SceneOverlay.panels[panel].bounds[1];
    }
    
    /**
     * Only panels with nonzero flags and a positive value change; the value is clamped at 0, e.g.
     * 25 becomes 15, 5, then 0.
     */
    public static void decay() {
        for (int i = 0; i < 3; ++i) {
            if (SceneOverlay.panels[i].effectFlags != 0 && SceneOverlay.panels[i].effectAmount > 0) {
                SceneOverlay.panels[i].effectAmount -= 10;
                if (SceneOverlay.panels[i].effectAmount < 0) {
                    SceneOverlay.panels[i].effectAmount = 0;
                }
            }
        }
    }
    
    public static void clipToPanel(final Graphics g, final int panel) {
        // The offset computed here is not read, so a slide flag on the panel has no visible effect
        // through this path; only the clip is applied.
        SceneOverlay.panels[panel].computeLayout(SceneOverlay.panels[panel].effectFlags, SceneOverlay.panels[panel].effectAmount);
        SceneOverlay.panels[panel].applyClip(g);
    }
    
    private void applyClip(final Graphics g) {
        g.setClip(this.clip[0], this.clip[1], this.clip[2], this.clip[3]);
    }
    
    // Flag 0x2 slides the content horizontally, flag 0x1 shrinks the clip width;
    // flag 0x10 selects the positive direction.
    private void computeLayout(final int flags, final int amount) {
        // Slide (0x2) wins over wipe (0x1). Example with bounds x 10, width 100 and amount 30:
        // wipe with 0x10 gives clip x 40, width 70; wipe without 0x10 gives x 10, width 70, so the
        // right edge recedes; slide keeps the clip equal to bounds and sets offset x to +30 or
        // -30.
        int w = this.bounds[2];
        int offsetX = 0;
        int inset = 0;
        if ((flags & 0x2) != 0x0) {
            offsetX = (((flags & 0x10) != 0x0) ? amount : (-amount));
        }
        else if ((flags & 0x1) != 0x0) {
            w -= amount;
            inset = (((flags & 0x10) != 0x0) ? amount : 0);
        }
        this.clip[0] = (short)((inset > 0) ? (this.bounds[0] + inset) : this.bounds[0]);
        this.clip[1] = this.bounds[1];
        this.clip[2] = (short)w;
        this.clip[3] = this.bounds[3];
        this.offset[0] = (short)offsetX;
        this.offset[1] = 0;
    }
    
    /**
     * ox and oy are relative to the panel origin and are stored as absolute screen coordinates; w
     * defaults to the panel width remaining to the right of ox.
     */
    public static void addCommand(final int type, final int panel, final byte id, final short ox, final short oy, final byte fontPage, final byte align, final byte pressNumber, final boolean force) {
        final int bx = getBoundX(panel);
        final int by = getBoundY(panel);
        int w = SceneOverlay.panels[panel].bounds[2] - ox;
        // Type 2 wraps text entry id in a text box; in script mode 1, or when forced, it gets a
        // fixed width of 147 and explicit colours, otherwise -1 is passed for both.
        if (type == 2) {
            int textColor = -1;
            int background = -1;
            if (GameState.scriptMode == 1 || force) {
                textColor = ((panel == 2) ? 16777215 : 16777118);
                background = 0;
                w = 147;
            }
            SceneOverlay.commandTargets[SceneOverlay.commandCount] = new TextBox(SceneOverlay.texts.getString(id), null, w, -1, GameController.menuFont, 0, textColor, background, 1024);
        }
        else if (type == 0) {
            SceneOverlay.commandTargets[SceneOverlay.commandCount] = SceneOverlay.images[id];
        }
        else if (type == 1) {
            // Type 1 loads the roster portrait on first use, so later commands with the same id reuse
            // it.
            if (!Racer.ready[id]) {
                Racer.load(id, "R3.PAK", "R5.PAK", true);
            }
            SceneOverlay.commandTargets[SceneOverlay.commandCount] = Racer.rosterSheets[id];
        }
        else if (type == 3) {
            // Type 3 chooses one of two variants by typeLevels[8] == 0: id 0 uses lookImages, other ids
            // read images[id + side], so images needs both neighbours.
            final int side = (MenuItem.typeLevels[8] == 0) ? 0 : 1;
            if (id == 0) {
                SceneOverlay.commandTargets[SceneOverlay.commandCount] = GameController.lookImages[side];
            }
            else {
                SceneOverlay.commandTargets[SceneOverlay.commandCount] = SceneOverlay.images[id + side];
            }
        }
        SceneOverlay.commands[SceneOverlay.commandCount][0] = (short)panel;
        SceneOverlay.commands[SceneOverlay.commandCount][1] = (short)type;
        SceneOverlay.commands[SceneOverlay.commandCount][2] = id;
        SceneOverlay.commands[SceneOverlay.commandCount][3] = (short)(ox + bx);
        SceneOverlay.commands[SceneOverlay.commandCount][4] = (short)(oy + by);
        SceneOverlay.commands[SceneOverlay.commandCount][5] = fontPage;
        // Only plain images get a non-negative variant, which later makes paintCommands clip them
        // to the script side's panel.
        SceneOverlay.commands[SceneOverlay.commandCount][6] = ((type == 0) ? ((short)SceneOverlay.imageClipMark) : -1);
        SceneOverlay.commands[SceneOverlay.commandCount][7] = align;
        // The effect amount is stored only when align asks for a wipe or slide, starting at the
        // width w.
        SceneOverlay.commands[SceneOverlay.commandCount][8] = (short)(((align & 0x3) != 0x0) ? w : 0);
        SceneOverlay.commands[SceneOverlay.commandCount][9] = pressNumber;
        ++SceneOverlay.commandCount;
    }
    
    /**
     * Each call lowers every row's effect amount by 10, clamped at 0, so the wipe or slide in
     * paintCommands shrinks frame by frame.
     */
    public static void decayCommands(final int delta) {
        for (int i = 0; i < SceneOverlay.commandCount; ++i) {
            final short[] row = SceneOverlay.commands[i];
            int remaining = row[8];
            remaining -= 10;
            if (remaining < 0) {
                remaining = 0;
            }
            row[8] = (short)remaining;
        }
    }
    
    /**
     * Drops images, all 32 targets and the text table and empties the queue; images and texts must
     * be set again before addCommand uses them.
     */
    public static void release() {
        if (SceneOverlay.images != null) {
            for (int i = SceneOverlay.images.length - 1; i >= 0; --i) {
                SceneOverlay.images[i] = null;
            }
            SceneOverlay.images = null;
        }
        if (SceneOverlay.commandTargets != null) {
            for (int i = 31; i >= 0; --i) {
                SceneOverlay.commandTargets[i] = null;
            }
        }
        SceneOverlay.commandCount = 0;
        TextBuffer.release(SceneOverlay.texts);
        SceneOverlay.texts = null;
        System.gc();
        Thread.yield();
    }
    
    /**
     * Rows are drawn in insertion order, so later commands paint over earlier ones.
     */
    public static void paintCommands(final Graphics g) {
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (SceneOverlay.levelVisible) {
            GameState.drawLevel(g);
        }
        for (int i = 0; i < SceneOverlay.commandCount; ++i) {
            final short type = SceneOverlay.commands[i][1];
            final short id = SceneOverlay.commands[i][2];
            int x = SceneOverlay.commands[i][3];
            int y = SceneOverlay.commands[i][4];
            final short page = SceneOverlay.commands[i][5];
            final short panel = SceneOverlay.commands[i][0];
            final short align = SceneOverlay.commands[i][7];
            final short amount = SceneOverlay.commands[i][8];
            final short pressNumber = SceneOverlay.commands[i][9];
            if (type == 2) {
                // Text with pressNumber 0 always draws; a positive pressNumber draws only when
                // choiceNumber equals it (pressNumber 2 shows on the second press only); a negative
                // pressNumber never draws.
                if (pressNumber != 0 && (pressNumber <= 0 || GameState.choiceNumber != pressNumber)) {
                    continue;
                }
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                GameController.menuFont.selectPage(page);
                // Only the fourth row showing text id 5 is moved 20 pixels down.
                if (i == 3 && id == 5) {
                    y += 20;
                }
                ((TextBox)SceneOverlay.commandTargets[i]).paint(g, x, y);
            }
            else {
                // Rows with a variant are clipped to the panel chosen by clipPanel, not to their
                // own panel.
                if (SceneOverlay.commands[i][6] >= 0) {
                    clipToPanel(g, GameState.clipPanel);
                }
                else if (align != 0 && amount > 0) {
                    // This overwrites the panel's shared clip and offset with the row's own
                    // amount; slide shifts the position, wipe applies the clip.
                    SceneOverlay.panels[panel].computeLayout(align, amount);
                    if ((align & 0x2) != 0x0) {
                        x += SceneOverlay.panels[panel].offset[0];
                        y += SceneOverlay.panels[panel].offset[1];
                    }
                    else {
                        SceneOverlay.panels[panel].applyClip(g);
                    }
                }
                else if (((align | SceneOverlay.panels[panel].effectFlags) & 0x4) != 0x0) {
                    clipToPanel(g, panel);
                }
                else {
                    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                }
                switch (type) {
                    case 0: {
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                        g.drawImage((Image)SceneOverlay.commandTargets[i], x, y, Graphics.TOP | Graphics.LEFT);
                        continue;
                    }
                    case 1: {
                        // Sprites always use the panel's last computed clip, replacing whatever
                        // the branch above set.
                        SceneOverlay.panels[panel].applyClip(g);
                        ((SpriteSheet)SceneOverlay.commandTargets[i]).paintFrame(g, 5, x, y, 0);
                        continue;
                    }
                    case 3: {
                        final Image img = (Image)SceneOverlay.commandTargets[i];
                        // Type 3 is clipped to its own image rectangle, ignoring panel effects.
                        g.setClip(x, y, img.getWidth(), img.getHeight());
                        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
                        continue;
                    }
                }
            }
        }
        // Resets the font page so later text does not inherit the last row's page.
        GameController.menuFont.selectPage(0);
    }
    
    /**
     * Each panel is filled with its colour over its current clip rectangle, drawn within its full
     * bounds.
     */
    public static void paintAll(final Graphics g) {
        for (int i = 0; i < 3; ++i) {
            SceneOverlay.panels[i].paintSelf(g);
        }
    }
    
    private void paintSelf(final Graphics g) {
        this.computeLayout(this.effectFlags, this.effectAmount);
        g.setClip(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
        g.setColor(this.color);
        g.fillRect(this.clip[0], this.clip[1], this.clip[2], this.clip[3]);
    }
}

/*
 * Holds a money amount, splits it into counts per denomination, formats it as text and picks a
 * size level that selects a button sprite frame. Every mutator ends in refresh, so digits,
 * nonZeroCount, text and level always match amount. save and load persist only the amount and
 * rebuild the rest.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class Config
{
    /**
     * Ascending denominations, set by the static block to the row {10, 50, 250, 1250}.
     */
    public static final short[] denominations;
    public static int scale;
    public static int betUnit;
    public int amount;
    public byte[] chipCounts;
    public int nonZeroCount;
    public byte kind;
    public char[] text;
    public byte level;
    
    public static void setBetUnit(final int value) {
        Config.betUnit = value;
    }
    
    public Config(final int kind) {
        this.chipCounts = new byte[Config.denominations.length];
        this.reset();
        this.kind = (byte)kind;
    }
    
    public final void setAmount(final int amount) {
        this.amount = amount;
        this.refresh();
    }
    
    /**
     * Returns the amount actually removed: with amount 30, take(50) leaves 0 and returns 30.
     */
    public final int take(int delta) {
        this.amount -= delta;
        if (this.amount < 0) {
            delta += this.amount;
            this.amount = 0;
        }
        this.refresh();
        return delta;
    }
    
    private void reset() {
        this.amount = 0;
        for (int i = 0; i != this.chipCounts.length; ++i) {
            this.chipCounts[i] = 0;
        }
        this.refresh();
    }
    
    public final void refresh() {
        // Greedy split from the largest denomination, each count capped at 5. Example 1400: 1250
        // gives 1 (rest 150), 250 gives 0, 50 gives 3 (rest 0), 10 gives 0; nonZeroCount is 2.
        int rem = this.amount;
        this.nonZeroCount = 0;
        for (int i = this.chipCounts.length - 1; i >= 0; --i) {
            final short denom = Config.denominations[i];
            if (rem == 0) {
                this.chipCounts[i] = 0;
            }
            else {
                int cnt = rem / denom;
                if (cnt > 5) {
                    cnt = 5;
                }
                if (cnt > 0) {
                    ++this.nonZeroCount;
                }
                rem -= cnt * denom;
                this.chipCounts[i] = (byte)cnt;
            }
        }
        this.text = GameEngine.formatMoney(this.amount);
        this.level = 0;
        // Levels by multiples of unit: above 256 units 5, above 64 units 4, above 8 units 3, above
        // 2 units 2, at least 1 unit 1, otherwise 0.
        if (this.amount > Config.betUnit << 8) {
            this.level = 5;
        }
        else if (this.amount > Config.betUnit << 6) {
            this.level = 4;
        }
        else if (this.amount > Config.betUnit << 3) {
            this.level = 3;
        }
        else if (this.amount > Config.betUnit << 1) {
            this.level = 2;
        }
        else if (this.amount >= Config.betUnit) {
            this.level = 1;
        }
    }
    
    public final void paint(final Graphics g, final int x, final int y) {
        // Zero money draws nothing; otherwise the frame is the kind's base frame plus level.
        if (this.amount == 0) {
            return;
        }
        int anchor = Graphics.BOTTOM | Graphics.LEFT;
        int baseFrame;
        switch (this.kind) {
            case 0: {
                baseFrame = 21;
                break;
            }
            case 1: {
                baseFrame = 33;
                break;
            }
            default: {
                baseFrame = 27;
                anchor = Graphics.BOTTOM | Graphics.HCENTER;
                break;
            }
        }
        final int frame = baseFrame + this.level;
        GameState.buttonSprite.paintFrame(g, frame, x, y, anchor);
    }
    
    public final void save(final DataOutputStream dos) {
        // Write and read errors are printed, not thrown, so callers never see a failure.
        try {
            dos.writeInt(this.amount);
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void load(final DataInputStream dis) {
        try {
            this.amount = dis.readInt();
            this.refresh();
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }
    
    static {
        final short[][] denominationRows = { { 1, 5, 25, 125 }, { 5, 25, 125, 625 }, { 10, 50, 250, 1250 }, { 25, 125, 625, 3125 }, { 50, 250, 1250, 6250 }, { 100, 500, 2500, 12500 } };
        denominations = denominationRows[2];
        Config.scale = 1000;
    }
}

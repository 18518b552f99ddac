// A word-wrapped text box (speech bubble or script caption) that counts its own display time down.
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextBox
{
    private static final int PAD = 3;
    private static final Timer clock = new Timer();
    // The last recoloured font page, shared by boxes of the same font and colour.
    private static Image cachedPage;
    private static BitmapFont cachedFont;
    private static int cachedColor;

    /**
     * Milliseconds left, counted down by a timer from the duration; a duration of 0 or less keeps
     * the box up for good.
     */
    public volatile int timeLeft;
    private final char[][] lines;
    private final BitmapFont font;
    private final Image page;
    private final int width;
    private final int height;
    private final int bg;
    private final int flags;

    /**
     * lines may hold text that is already wrapped; when null, text is wrapped to the width.
     * color -1 draws with the font's current page, bg -1 draws no box. Flag bit
     * Graphics.HCENTER centres the box on x.
     */
    public TextBox(String text, char[][] lines, int width, int height, BitmapFont font, int duration, int color, int bg, int flags)
    {
        this.lines = lines != null ? lines : font.splitLines(text, width - (PAD << 1));
        this.font = font;
        this.width = width;
        this.height = height >= 0 ? height : this.lines.length * font.lineSpacing + (PAD << 1);
        this.bg = bg;
        this.flags = flags;
        if (color == -1) {
            page = null;
        }
        else {
            if (cachedFont != font || cachedColor != color || cachedPage == null) {
                cachedPage = SpriteSheet.remapColors(font.pages[0], new int[][] { { -16777216, 0xFF000000 | color } }, true);
                cachedFont = font;
                cachedColor = color;
            }
            page = cachedPage;
        }
        if (duration > 0) {
            timeLeft = duration;
            clock.schedule(new TimerTask() {
                public final void run() {
                    if ((timeLeft -= 100) <= 0) {
                        cancel();
                    }
                }
            }, 100L, 100L);
        }
        else {
            timeLeft = Integer.MAX_VALUE;
        }
    }

    public final void paint(Graphics g, int x, int y)
    {
        if ((flags & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        }
        if (bg != -1) {
            g.setColor(bg);
            g.fillRect(x, y, width, height);
        }
        Image old = font.sheet.image;
        if (page != null) {
            font.sheet.image = page;
        }
        for (int i = 0; i < lines.length; i++) {
            font.drawText(g, lines[i], x + PAD, y + PAD + i * font.lineSpacing, Graphics.TOP | Graphics.LEFT);
        }
        font.sheet.image = old;
    }
}

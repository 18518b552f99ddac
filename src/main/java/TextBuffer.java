/*
 * Loads a table of strings from a resource, one entry per '|'-terminated run, and returns entries
 * with %NAME% placeholders filled from game state. The static helpers share one StringBuffer,
 * which load and unescape clear and reuse, so their results are copied into new char arrays before
 * returning.
 */
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public final class TextBuffer
{
    public static final char[] space = { ' ' };
    public static StringBuffer buffer;
    private char[][] strings;
    
    public static void clearBuffer() {
        TextBuffer.buffer.delete(0, TextBuffer.buffer.length());
    }
    
    /**
     * Reads exactly count entries, one character per read() byte; the first character of an entry
     * is stored before the '|' check, so every entry has at least one character.
     */
    public static TextBuffer load(final MIDlet owner, final String name, final int index, final int count) {
        try {
            final InputStream in = ResourceLoader.openStream(name, index, owner);
            DataReader.readInt(in);
            if (in != null) {
                final TextBuffer buf = new TextBuffer();
                buf.strings = new char[count][];
                TextBuffer.buffer.delete(0, TextBuffer.buffer.length());
                // Each entry is terminated by '|'
                for (int entry = 0; entry < count; ++entry) {
                    final char first = (char)in.read();
                    TextBuffer.buffer.insert(0, first);
                    char c = (char)in.read();
                    while (c != '|') {
                        TextBuffer.buffer.append(c);
                        c = (char)in.read();
                    }
                    buf.strings[entry] = new char[TextBuffer.buffer.length()];
                    TextBuffer.buffer.getChars(0, TextBuffer.buffer.length(), buf.strings[entry], 0);
                    // Each entry is remapped for BitmapFont after copying.
                    BitmapFont.remapChars(buf.strings[entry], 0, buf.strings[entry].length);
                    TextBuffer.buffer.delete(0, TextBuffer.buffer.length());
                }
                in.close();
                return buf;
            }
            in.close();
            return null;
        }
        catch (final Exception ex) {
            return null;
        }
    }
    
    /**
     * Clears the entries but keeps the array, so the same buffer cannot be read afterwards.
     */
    public static void release(final TextBuffer buf) {
        if (buf == null || buf.strings == null) {
            return;
        }
        for (int i = 0; i < buf.strings.length; ++i) {
            buf.strings[i] = null;
        }
    }
    
    /**
     * Returns src itself unless it holds at least two '%'. Each '%' pair delimits a token: known
     * names become game values, other tokens take the next element of values, or stay as written.
     * Example "%PLAYER% wins" becomes playerLabel followed by " wins".
     */
    private static char[] expandPlaceholders(final char[] src, final char[][] values) {
        int valueIndex = 0;
        int start = -1;
        for (int i = 0; i < src.length; ++i) {
            if (src[i] == '%') {
                start = i;
                break;
            }
        }
        if (start < 0) {
            return src;
        }
        final String s = String.valueOf(src);
        if (s.indexOf(37, start + 1) < 0) {
            return src;
        }
        final StringBuffer out = new StringBuffer();
        int pos = 0;
        do {
            if (start - pos > 0) {
                out.append(s.substring(pos, start));
            }
            pos = s.indexOf(37, start + 1);
            final String token = s.substring(start, pos + 1);
            if (token.compareTo("%GAMETYPE%") == 0) {
                out.append(GameController.stringTable.getText(98 + GameEngine.gameType));
            }
            else if (token.compareTo("%PLAYER%") == 0) {
                out.append(GameController.playerLabel);
            }
            else if (token.compareTo("%SIBLING%") == 0) {
                out.append(GameController.stringTable.getText((MenuItem.typeLevels[8] == 0) ? 259 : 260));
            }
            else if (token.compareTo("%TPLAYERS%") == 0) {
                out.append(GameEngine.tablePlayers);
            }
            else if (values != null && valueIndex < values.length) {
                out.append(values[valueIndex++]);
            }
            else {
                out.append(token);
            }
        } while ((start = s.indexOf(37, ++pos)) >= 0 && s.indexOf(37, start + 1) >= 0);
        // The rest is copied as written, with a '%' that has no partner after it.
        if (pos < s.length()) {
            out.append(s.substring(pos, s.length()));
        }
        return toCharArray(out);
    }
    
    public final char[] getText(final int idx) {
        // Returns either the stored array itself or a new expanded copy.
        return expandPlaceholders(this.strings[idx], null);
    }
    
    /**
     * Null values and out-of-range indices are ignored.
     */
    public final void setText(final int index, final char[] value) {
        if (value != null) {
            if (this.strings != null && index >= 0 && index < this.strings.length) {
                this.strings[index] = value;
            }
        }
    }
    
    public final String getString(final int idx) {
        return new String(expandPlaceholders(this.strings[idx], null));
    }
    
    public static void clear(final StringBuffer b) {
        b.delete(0, b.length());
    }
    
    public static StringBuffer replaceWith(final StringBuffer b, final char[] chars) {
        clear(b);
        b.insert(0, chars);
        return b;
    }
    
    public static StringBuffer appendString(final StringBuffer b, final String s) {
        b.append(s);
        return b;
    }
    
    public static StringBuffer appendChars(final StringBuffer b, final char[] chars) {
        b.append(chars);
        return b;
    }
    
    public static StringBuffer appendLong(final StringBuffer b, final long value) {
        b.append(value);
        return b;
    }
    
    public static StringBuffer prependString(final String s, final StringBuffer b) {
        b.insert(0, s);
        return b;
    }
    
    public static char[] toCharArray(final StringBuffer b) {
        final char[] arr = new char[b.length()];
        b.getChars(0, b.length(), arr, 0);
        return arr;
    }
    
    public static char[] intToChars(final int value) {
        final StringBuffer b = new StringBuffer();
        b.insert(0, value);
        return toCharArray(b);
    }
    
    public static char[] concatChars(final char[] s1, final char[] s2) {
        final StringBuffer b = new StringBuffer();
        b.insert(0, s1);
        b.append(s2);
        return toCharArray(b);
    }
    
    // Replaces each "\Uxxxx" sequence with the character of that hex code.
    public static final char[] unescape(final String str) {
        // Copies the text between escapes and appends each decoded character; start stays at -2
        // when no escape exists, so the whole string is copied. Example "a\U0041b": "a" is copied,
        // 0041 becomes 'A', then "b", giving "aAb".
        clearBuffer();
        TextBuffer.buffer.setLength(0);
        if (str != null) {
            int start = -2;
            int end = str.indexOf("\\U");
            while (end < str.length() && end >= 0) {
                if (end > 0) {
                    TextBuffer.buffer.append(str.substring((start >= 0) ? (start + 6) : 0, end));
                }
                start = end;
                TextBuffer.buffer.append(parseHexChar(str.substring(start + 2, start + 6)));
                end = str.indexOf("\\U", start + 1);
            }
            if (start >= 0) {
                TextBuffer.buffer.append(str.substring(start + 6));
            }
            else if (start == -2) {
                TextBuffer.buffer.append(str);
            }
        }
        return toCharArray(TextBuffer.buffer);
    }
    
    private static final char parseHexChar(final String s) {
        // Exactly four hex digits, so every code from 0000 to FFFF.
        return (char)Integer.parseInt(s.trim(), 16);
    }
    
    static {
        final char[] dashSpace = { ' ', '-', ' ' };
        final char[] colonSpace = { ':', ' ' };
        TextBuffer.buffer = new StringBuffer();
    }
}

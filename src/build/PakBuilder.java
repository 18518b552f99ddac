/*
 * Builds the game's PAK containers from text sources, with Java2D drawing the pictures as PNG and
 * the sprite-sheet layouts serialised as binary. main creates each entry as a byte array, and pak
 * writes a container as an entry count followed by length-prefixed entries. Atlas packs images
 * into one shared picture and hands back the rectangles that Sheet records, which is how the card
 * and HUD sheets point into a single image. table and script compile text files into a '|'-joined
 * string table and command bytes. in and out must be set by main before pak, table or script run.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes every R*.PAK and RCS*.PAK from the texts in src/main/pak (args: source dir, output dir).
 * Tables: "index TEXT" lines. Scenes (RCS*.txt): script commands (see script()) plus their table.
 * Sheet layouts are built here; pictures are plain placeholders except fonts, cards and HUD labels.
 * All numbers are big-endian.
 */
public class PakBuilder {
    static Path in, out;
    static final int ARGB = BufferedImage.TYPE_INT_ARGB;

    public static void main(String[] a) throws Exception {
        in = Paths.get(a[0]);
        out = Paths.get(a[1]);
        Files.createDirectories(out);
        // px is a 1x1 transparent PNG used as an empty entry; face is a one-rect 40x60 sheet with
        // 6 groups and 9 anchor lists.
        byte[] px = png(new BufferedImage(1, 1, ARGB)), face = simple(40, 60, 6, 9), pic = fill(40, 60, 0xFF607080);

        Font f = font("DejaVuSans-Bold", 11);
        // The four glyphs entries are picture and sheet for black text, then for white, because
        // argb -1 is opaque 0xFFFFFFFF.
        pak("R0", fill(96, 48, 0xFF204060), fill(120, 120, 0xFF335566), fill(160, 100, 0xFF1E5A32),
            fill(240, 120, 0xFF0F3D24), fill(48, 64, 0xFF665544), fill(48, 64, 0xFF446655),
            glyphs(f, 0xFF000000, 0), glyphs(f, 0xFF000000, 1), glyphs(f, -1, 0), glyphs(f, -1, 1));

        byte[] lv = simple(232, 154, 2, 1), art = fill(232, 154, 0xFF0B3D20);
        pak("R1", lv, lv, lv, lv, lv, art, fill(240, 320, 0xFF0B5D2E), art, art, fill(240, 320, 0xFF2E1B4D), art, art);

        // Cards (R2:4) and the soft-key/HUD sheet (R7:1 = R2:5) share the atlas R7:0. Card groups:
        // pose*4+suit faces, 20 back, 21-27 empty, 28/29 the 13 values in black/red at (2,2).
        Atlas at = new Atlas();
        Sheet cs = new Sheet(), ms = new Sheet();
        int[] pose = {0xFFFFFF, 0x9A9A9A, 0xFFF2A0, 0xB8D8FF, 0xC0F0C0};
        // For i below 20 the colour is pose[i / 4] and the suit is i % 4, so i = 9 gives colour
        // 0xFFF2A0 and suit 1, a club; i = 20 is the back. Each group adds exactly one rect, so
        // group and rect indices stay equal, 0-20.
        for (int i = 0; i < 21; i++) cs.group(cs.rect(at.put(card(i < 20 ? pose[i / 4] : 0x2040A0, i < 20 ? i % 4 : -1))), 0, 0);
        // The blank 1x1 image becomes rect 21, which groups 21-27 and every unused HUD slot show.
        int[] blank = at.put(new BufferedImage(1, 1, ARGB));
        cs.rect(blank);
        for (int i = 21; i < 28; i++) cs.group(21, 0, 0);
        Font vf = font("DejaVuSansCondensed-Bold", 10);
        for (int red = 0; red < 2; red++) {
            int[] parts = new int[39];
            for (int v = 0; v < 13; v++) {
                // Value labels are 9 pixels high with the baseline 2 above the bottom; every part
                // sits at offset (2,2).
                parts[v * 3] = cs.rect(at.put(text("2 3 4 5 6 7 8 9 10 J Q K A".split(" ")[v], vf, red > 0 ? 0xFFD00000 : 0xFF000000, 9, 2, true)));
                parts[v * 3 + 1] = parts[v * 3 + 2] = 2;
            }
            cs.group(parts);
        }
        // HUD group i = rect i: soft keys 0/2/39/40, icons 3-10, corner 12, fold 18, chips 21-38, dealer 51.
        for (int i = 0; i < 52; i++) {
            // Chips use (i - 21) / 6 as colour and (i - 21) % 6 as level, so i = 29 gives kind 1
            // (red) with 3 discs. Any index not listed yields null.
            BufferedImage im = i == 0 ? label("MENU", f, 0x303030) : i == 2 || i == 39 ? label("BACK", f, 0x303030)
                : i == 40 ? label("OK", f, 0x303030) : i == 18 ? label("FOLD", f, 0x707070)
                : i > 2 && i < 11 || i == 12 ? box(12, 12, i == 12 ? 0xFF202020 : 0xFF808080)
                : i > 20 && i < 39 ? chips((i - 21) / 6, (i - 21) % 6) : i == 51 ? dealer(f) : null;
            // ms rects are coordinates in the same atlas as the cards, so both sheets only work
            // with the atlas picture written as R7:0.
            ms.group(ms.rect(im == null ? blank : at.put(im)), 0, 0);
        }
        byte[] menu = ms.bytes(1);

        Sheet fx = new Sheet();
        // fx has a single 4x4 rect; each of its 20 groups shows it three times in a row at x 0, 5
        // and 10.
        fx.rect(0, 0, 4, 4);
        for (int i = 0; i < 20; i++) fx.group(0, 0, 0, 0, 5, 0, 0, 10, 0);
        pak("R2", px, px, table("names_a.txt", 76), table("names_b.txt", 76), cs.bytes(1), menu,
            fill(4, 4, 0xFFFFF0A0), fx.bytes(1));

        byte[][] r3 = new byte[13][], r5 = new byte[10][], r6 = new byte[22][];
        Arrays.fill(r3, face);
        Arrays.fill(r5, pic);
        // Even R6 entries get the face sheet and odd ones the picture.
        for (int i = 0; i < 22; i++) r6[i] = i % 2 == 0 ? face : pic;
        pak("R3", r3);
        pak("R4", px);
        pak("R5", r5);
        pak("R6", r6);
        // The atlas is encoded here, after every at.put, so its cropped height covers all card and
        // HUD rects.
        pak("R7", png(at.image()), menu, table("strings.txt", 262), table("ai.txt", 250));

        // Pairs of scene name and table size. One .txt file feeds both calls, since script skips
        // lines that start with a digit and table keeps only those.
        String[] scenes = {"RCS0", "12", "RCS1", "11", "RCS2", "27", "RCS4", "22", "RCS5", "22", "RCS6", "16",
            "RCS7", "16", "RCS8W", "4", "RCS8L", "4"};
        for (int i = 0; i < scenes.length; i += 2) pak(scenes[i], script(scenes[i] + ".txt"), table(scenes[i] + ".txt", Integer.parseInt(scenes[i + 1])));
    }

    // ---- containers and tables ----

    static void pak(String name, byte[]... entries) throws IOException {
        DataOutputStream d = new DataOutputStream(Files.newOutputStream(out.resolve(name + ".PAK")));
        // DataOutputStream writes big-endian ints: the count, then for each entry its length and
        // its bytes.
        d.writeInt(entries.length);
        for (byte[] e : entries) {
            d.writeInt(e.length);
            d.write(e);
        }
        d.close();
    }

    /** Lines "index text" ('\n' written as \n); unlisted indices get " ". Other lines are ignored. */
    static byte[] table(String file, int count) throws IOException {
        // The list is prefilled with count blanks. A higher index grows it, so count is a minimum
        // size.
        List<String> t = new ArrayList<>(Collections.nCopies(count, " "));
        for (String l : Files.readAllLines(in.resolve(file))) {
            if (l.isEmpty() || !Character.isDigit(l.charAt(0))) continue;
            int sp = l.indexOf(' '), i = Integer.parseInt(l.substring(0, sp));
            // A literal backslash-n in the source becomes a real newline.
            String s = l.substring(sp + 1).replace("\\n", "\n");
            // Only codes 32-90 (space through 'Z') and newline pass, so lowercase letters make the
            // build fail.
            for (char c : s.toCharArray())
                if (c != '\n' && (c < 32 || c > 90)) throw new IOException(file + ": bad char in " + l);
            while (t.size() <= i) t.add(" ");
            t.set(i, s.isEmpty() ? " " : s);
        }
        // Example: count 3 with only "1 HI" gives " |HI| |". ISO-8859-1 writes one byte per
        // character.
        return (String.join("|", t) + "|").getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Scene script (GameState.runScript): one command per line, "name args", numbers decimal or 0x hex.
     * Argument kinds: b byte, s short, i int. Lines starting with a digit are the scene texts.
     */
    static byte[] script(String file) throws IOException {
        // Each entry is "name code kinds". Splitting with limit -1 keeps the trailing empty field,
        // so argument-less commands get an empty kinds string.
        String ops = "layout 1 b,panel 2 bib,text 3 bssbb,variant 4 bbb,image 5 bbssb,wait 6 s,nop 7 b,"
            + "cond 10 b,nodefault 11 ,match 12 ,key 13 ,reset 14 ";
        Map<String, String[]> op = new HashMap<>();
        for (String o : ops.split(",")) op.put(o.split(" ")[0], o.split(" ", -1));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeLong(0);  // image count 0, unused int
        d.write(1);      // must be 1
        d.write(1);      // scriptMode 1: 147-wide text boxes
        for (String l : Files.readAllLines(in.resolve(file))) {
            // Runs of spaces separate words; a blank line leaves w[0] empty and is skipped.
            String[] w = l.trim().split(" +");
            if (w[0].isEmpty() || Character.isDigit(w[0].charAt(0))) continue;
            String[] o = op.get(w[0]);
            // The word count must be exactly the opcode plus one value per kind letter.
            if (o == null || w.length != o[2].length() + 1) throw new IOException(file + ": bad command " + l);
            d.write(Integer.parseInt(o[1]));
            for (int i = 0; i < o[2].length(); i++) {
                // Integer.decode also reads a leading 0 as octal, so "010" is 8.
                int v = Integer.decode(w[i + 1]);
                char k = o[2].charAt(i);
                // writeShort and write keep only the low 16 or 8 bits. Example: "text 1 2 3 4 5"
                // emits 03 01 0002 0003 04 05.
                if (k == 'i') d.writeInt(v); else if (k == 's') d.writeShort(v); else d.write(v);
            }
        }
        return b.toByteArray();
    }

    // ---- sprite sheets ----

    static class Sheet {
        List<int[]> rects = new ArrayList<>(), groups = new ArrayList<>();

        int rect(int... r) {
            rects.add(r);
            return rects.size() - 1;
        }

        /** One group: (rect, dx, dy) per part. */
        void group(int... parts) {
            groups.add(parts);
        }

        /** Adds n anchor lists, each one pair (group 0, 91 ms): Racer reads stepDuration(0,0) - 91 as its offset. */
        byte[] bytes(int n) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            // The sheet starts with a single 0x0A byte, then a short rect count and every value of
            // each rect as a short.
            d.write('\n');
            d.writeShort(rects.size());
            for (int[] r : rects) for (int v : r) d.writeShort(v);
            d.writeShort(groups.size());
            for (int[] g : groups) {
                // Each group writes its part count (values / 3), an int 0, then its (rect, dx, dy)
                // shorts.
                d.writeShort(g.length / 3);
                d.writeInt(0);
                for (int v : g) d.writeShort(v);
            }
            d.writeShort(n);
            for (int i = 0; i < n; i++) {
                // Each anchor list holds one pair: group 0 and 91.
                d.writeShort(1);
                d.writeShort(0);
                d.writeShort(91);
            }
            return b.toByteArray();
        }
    }

    static byte[] simple(int w, int h, int groups, int anims) throws IOException {
        Sheet s = new Sheet();
        // One rect covers the whole picture; every group shows it at (0,0).
        s.rect(0, 0, w, h);
        for (int i = 0; i < groups; i++) s.group(0, 0, 0);
        return s.bytes(anims);
    }

    /** Row packer; rects are {x, y, w, h}. */
    static class Atlas {
        BufferedImage im = new BufferedImage(256, 512, ARGB);
        /**
         * x is the next free column, y the top of the current row and h that row's tallest image.
         */
        int x, y, h;

        int[] put(BufferedImage g) {
            // An image that would pass column 256 starts a new row below the tallest one plus a
            // 1-pixel gap. Example: 22-wide cards advance x by 23, so the 12th card (x 253) wraps
            // to y 31.
            if (x + g.getWidth() > 256) {
                x = 0;
                y += h + 1;
                h = 0;
            }
            im.createGraphics().drawImage(g, x, y, null);
            int[] r = {x, y, g.getWidth(), g.getHeight()};
            x += g.getWidth() + 1;
            h = Math.max(h, g.getHeight());
            return r;
        }

        BufferedImage image() {
            // Crops to the bottom of the current row, leaving off unused rows.
            return im.getSubimage(0, 0, 256, y + h);
        }
    }

    /**
     * Font glyph sheet (part = 1) or picture (part = 0). Glyph p draws char 32+p as BitmapFont.mapChar
     * sees it: ASCII to 95, Latin-1 0xC0-0xFF at 96-159, then inverted ! and ?, the suits, [ and ].
     */
    static byte[] glyphs(Font f, int argb, int part) throws IOException {
        Atlas at = new Atlas();
        Sheet s = new Sheet();
        // 136 characters, codes 32 to 167, each one part with offset (0,0).
        int[] parts = new int[136 * 3];
        for (int c = 32; c < 168; c++) {
            // Codes 96-159 map to c + 96, so 96 becomes 0xC0 and 159 becomes 0xFF.
            char ch = c < 96 ? (char) c : c < 160 ? (char) (c + 96) : "\u00a1\u00bf\u2660\u2663\u2665\u2666[]".charAt(c - 160);
            parts[(c - 32) * 3] = s.rect(at.put(text(String.valueOf(ch), f, argb, 13, 3, false)));
        }
        s.group(parts);
        // Layout and picture come from separate calls, but the packing is the same for one font,
        // so the rects match the picture's coordinates.
        return part == 1 ? s.bytes(1) : png(at.image());
    }

    // ---- pictures ----

    static Font font(String file, int size) {
        try {
            // If the font file can't be loaded, the built-in bold sans serif of the same size is
            // used.
            return Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/" + file + ".ttf")).deriveFont((float) size);
        } catch (Exception e) {
            return new Font(Font.SANS_SERIF, Font.BOLD, size);
        }
    }

    static Graphics2D gfx(BufferedImage im, boolean aa) {
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, aa ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        return g;
    }

    /** Text of height h whose baseline sits desc pixels above the bottom; width = advance (>= 1). */
    static BufferedImage text(String s, Font f, int argb, int h, int desc, boolean aa) {
        // Width is measured on a scratch image because the real image needs its size up front; at
        // least 1 because an image can't be 0 wide.
        Graphics2D g = gfx(new BufferedImage(1, 1, ARGB), aa);
        int w = Math.max(1, g.getFontMetrics(f).stringWidth(s));
        BufferedImage im = new BufferedImage(w, h, ARGB);
        g = gfx(im, aa);
        g.setFont(f);
        g.setColor(new Color(argb, true));
        // With h 13 and desc 3, the baseline is y 10.
        g.drawString(s, 0, h - desc);
        return im;
    }

    static BufferedImage box(int w, int h, int argb) {
        BufferedImage im = new BufferedImage(w, h, ARGB);
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(argb, true));
        g.fillRect(0, 0, w, h);
        return im;
    }

    static byte[] fill(int w, int h, int argb) throws IOException {
        return png(box(w, h, argb));
    }

    static byte[] png(BufferedImage im) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(im, "png", b);
        return b.toByteArray();
    }

    /** 22x30 card; suit 0-3 = spade, club (black), heart, diamond (red); suit -1 = back. */
    static BufferedImage card(int rgb, int suit) {
        BufferedImage im = new BufferedImage(22, 30, ARGB);
        Graphics2D g = gfx(im, true);
        g.setColor(new Color(rgb));
        g.fillRoundRect(0, 0, 22, 30, 6, 6);
        g.setColor(suit < 0 ? Color.WHITE : Color.DARK_GRAY);
        // The outline is one pixel smaller because drawn outlines extend right and down past the
        // given size.
        g.drawRoundRect(0, 0, 21, 29, 6, 6);
        if (suit < 0) g.drawRect(3, 3, 15, 23);
        else {
            // Suits 0 and 1 are black, 2 and 3 red.
            g.setColor(suit < 2 ? Color.BLACK : new Color(0xD00000));
            g.setFont(font("DejaVuSans", 15));
            g.drawString("\u2660\u2663\u2665\u2666".substring(suit, suit + 1), 6, 26);
        }
        return im;
    }

    static BufferedImage label(String s, Font f, int rgb) {
        // White text on an opaque background of rgb (alpha forced to 0xFF), 6 pixels wider than
        // the text and 15 high.
        BufferedImage t = text(s, f, -1, 13, 3, true), im = box(t.getWidth() + 6, 15, 0xFF000000 | rgb);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.GRAY);
        g.drawRect(0, 0, im.getWidth() - 1, 14);
        g.drawImage(t, 3, 1, null);
        return im;
    }

    /** Pile of level+1 discs for groups 21-26 (gold), 27-32 (red), 33-38 (blue). */
    static BufferedImage chips(int kind, int level) {
        // Each level adds 2 pixels of height: level 0 is a single 12x6 disc.
        BufferedImage im = new BufferedImage(12, 6 + 2 * level, ARGB);
        Graphics2D g = gfx(im, true);
        for (int k = 0; k <= level; k++) {
            g.setColor(new Color(new int[] {0xE0B000, 0xC03030, 0x3060D0}[kind]));
            // Disc k = 0 is drawn lowest and later discs overlap it upward, so the top disc is
            // fully visible.
            g.fillOval(0, 2 * (level - k), 12, 6);
            g.setColor(Color.WHITE);
            g.drawOval(0, 2 * (level - k), 11, 5);
        }
        return im;
    }

    static BufferedImage dealer(Font f) {
        BufferedImage im = new BufferedImage(13, 13, ARGB);
        Graphics2D g = gfx(im, true);
        g.setColor(Color.WHITE);
        g.fillOval(0, 0, 13, 13);
        g.setColor(Color.BLACK);
        g.drawOval(0, 0, 12, 12);
        g.setFont(f.deriveFont(9f));
        g.drawString("D", 4, 10);
        return im;
    }
}

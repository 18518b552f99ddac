/*
 * Reads entries from packed resource files. Each file starts with an int that is skipped, followed
 * by size-prefixed entries laid end to end. openStream walks past the first index entries and
 * leaves the stream at the requested one. loadBytes and loadImage read one entry into a fresh
 * array; loadImages decodes fileCount consecutive entries through the shared static buffer;
 * readBytes reads the next entry of an open stream into that buffer. Failures are swallowed and
 * reported as null.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ResourceLoader {
    /**
     * Shared scratch array, 16 KB at first. It is replaced with a larger one when an entry is
     * bigger and is never shrunk. Its contents last only until the next loadImages or readBytes
     * call.
     */
    private static byte[] buffer = new byte[16384];

    public static Image loadImage(String resource, int index, MIDlet midlet) {
        System.currentTimeMillis();
        byte[] data = loadBytes(resource, index, midlet);
        System.currentTimeMillis();
        // Null when the index is negative or the entry can't be read.
        if (data == null) {
            return null;
        }
        Image image = Image.createImage(data, 0, data.length);
        sleep(1);
        System.gc();
        Thread.yield();
        return image;
    }

    public static Image[] loadImages(String resource, int archiveIndex, int fileCount, MIDlet midlet) {
        InputStream stream = null;
        try {
            System.currentTimeMillis();
            stream = openStream(resource, archiveIndex, midlet);
            Image[] images = new Image[fileCount];
            for (int i = 0; i < fileCount; i++) {
                int size = DataReader.readInt(stream);
                // The old array is released and collection is requested before allocating, so the
                // smaller buffer need not stay reachable during the larger allocation.
                if (buffer.length < size) {
                    buffer = null;
                    System.gc();
                    Thread.yield();
                    buffer = new byte[size];
                }
                // A single read may return fewer than size bytes, so the entry is read in full.
                new DataInputStream(stream).readFully(buffer, 0, size);
                System.currentTimeMillis();
                images[i] = Image.createImage(buffer, 0, size);
                System.gc();
                Thread.yield();
                System.currentTimeMillis();
            }
            stream.close();
            sleep(1);
            System.gc();
            Thread.yield();
            return images;
        } catch (Exception e) {
            close(stream);
            System.gc();
            return null;
        }
    }

    public static byte[] loadBytes(String resource, int index, MIDlet midlet) {
        // A negative index returns null without opening the resource.
        if (index < 0) {
            return null;
        }
        InputStream stream = null;
        try {
            stream = openStream(resource, index, midlet);
            int size = DataReader.readInt(stream);
            byte[] data = new byte[size];
            new DataInputStream(stream).readFully(data, 0, size);
            stream.close();
            System.gc();
            Thread.yield();
            return data;
        } catch (Exception e) {
            close(stream);
            System.gc();
            Thread.yield();
            return null;
        }
    }

    // Opens a packed resource and skips the size-prefixed entries before the requested one.
    public static InputStream openStream(String resource, int index, MIDlet midlet) {
        InputStream stream = null;
        try {
            stream = midlet.getClass().getResourceAsStream(resource);
            // Skips the file's leading int. For index 2, the loop then reads a size and skips that
            // many bytes, twice.
            DataReader.readInt(stream);
            for (int i = 0; i < index; i++) {
                int size = DataReader.readInt(stream);
                // skip may skip fewer bytes than asked, so it is repeated; where it skips none,
                // one byte is read instead.
                while (size > 0) {
                    long skipped = stream.skip(size);
                    if (skipped <= 0) {
                        if (stream.read() < 0) {
                            throw new EOFException();
                        }
                        skipped = 1;
                    }
                    size -= skipped;
                }
            }
            return stream;
        } catch (Exception e) {
            close(stream);
            return null;
        }
    }

    public static byte[] readBytes(InputStream stream) {
        try {
            int size = DataReader.readInt(stream);
            if (buffer.length < size) {
                buffer = null;
                System.gc();
                buffer = new byte[size];
            }
            new DataInputStream(stream).readFully(buffer, 0, size);
            // Returns the shared buffer itself, which may be longer than the entry. Only its first
            // size bytes belong to this entry.
            return buffer;
        } catch (Exception e) {
            return null;
        }
    }

    private static void close(InputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception ignored) {
        }
    }

    private static void sleep(int ms) {
        try {
            if (ms > 0) {
                Thread.sleep(ms);
            }
        } catch (Exception ignored) {
        }
    }
}

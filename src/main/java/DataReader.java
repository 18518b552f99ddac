// Reads big-endian integers from PAK streams and from loaded byte arrays.
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class DataReader
{
    /** Reads four bytes; throws EOFException when the stream ends first. */
    public static int readInt(InputStream in) throws IOException
    {
        int first = in.read();
        int second = in.read();
        int third = in.read();
        int fourth = in.read();
        if ((first | second | third | fourth) < 0) {
            throw new EOFException();
        }
        return (first << 24) | (second << 16) | (third << 8) | fourth;
    }

    public static int readInt(byte[] data, int pos)
    {
        return (data[pos] << 24) | ((data[pos + 1] & 0xFF) << 16)
                | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
    }

    /** Signed, so negative offsets survive. */
    public static short readShort(byte[] data, int pos)
    {
        return (short)((data[pos] << 8) | (data[pos + 1] & 0xFF));
    }
}

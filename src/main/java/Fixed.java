// A 16.16 fixed-point number, used to scale screen sizes by decimal fractions.
public final class Fixed
{
    private final int value;

    private Fixed(int value)
    {
        this.value = value;
    }

    /** Parses a decimal such as "0.850" or "0.0625"; extra fraction digits are truncated. */
    public static Fixed parse(String s)
    {
        int dot = s.indexOf('.');
        int whole = Integer.parseInt(dot < 0 ? s : s.substring(0, dot));
        long frac = 0;
        long scale = 1;
        if (dot >= 0) {
            for (int i = dot + 1; i < s.length(); i++) {
                frac = frac * 10 + (s.charAt(i) - '0');
                scale *= 10;
            }
        }
        return new Fixed((whole << 16) + (int)((frac << 16) / scale));
    }

    public static Fixed fromInt(int whole)
    {
        return new Fixed(whole << 16);
    }

    public static Fixed multiply(Fixed a, Fixed b)
    {
        return new Fixed((int)(((long)a.value * b.value) >> 16));
    }

    /** Drops the fraction, so 9.6 gives 9. */
    public final int toInt()
    {
        return value >> 16;
    }
}

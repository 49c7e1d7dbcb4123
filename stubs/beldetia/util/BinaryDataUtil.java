/* Stand-in for the maker's utility library: bit and int array size arithmetic. */
package beldetia.util;

public class BinaryDataUtil {

    /** Number of 32-bit ints needed to hold the given number of bits. */
    public static int translateBitCountToIntCount(int bitCount) {
        return (bitCount + 31) / 32;
    }
}

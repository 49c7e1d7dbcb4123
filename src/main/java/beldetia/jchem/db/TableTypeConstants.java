package beldetia.jchem.db;

/**
 * Fingerprint defaults per table type (index: 0 molecules, 1 reactions, 2 any structures,
 * 3 Markush, 4 query structures).
 */
public interface TableTypeConstants {

    /** Hashed fingerprint length in ints (32 bits each): 16 ints = 512 bits. */
    int[] FP_DEFAULT_LENGTH_IN_INTS = {16, 16, 16, 16, 16};

    /** Bits set for each path of the structure. */
    int[] FP_DEFAULT_BITS_PER_PATTERN = {2, 2, 2, 2, 2};

    /** Longest path (in bonds) put into the fingerprint. */
    int[] FP_DEFAULT_PATTERN_LENGTH = {7, 7, 7, 7, 7};
}

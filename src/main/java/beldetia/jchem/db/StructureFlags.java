/*
 * Represents a set of structure flags, each stored in the database as one character, as immutable
 * shared instances. At class load every one of the 64 subsets of the six flags is built once and
 * indexed both by its EnumSet and by its string form, so fromString(byte[]), fromFlags with
 * arguments and add return these cached instances rather than new ones. The string form lists flag
 * characters in enum declaration order.
 */
package beldetia.jchem.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StructureFlags {

    public static enum Flag {
        MARKUSH('m'),
        NO_RING_INFO_IN_FP('r'),
        CHIRAL('c'),
        REACTION_MAPPING_INCOMPLETE('i'),
        SMILES_CONTAINS_SMARTS('s'),
        DAYLIGHT_MODE('D');

        private final char flag;
        
        private Flag(char flag) {
            this.flag = flag;
        }
        
        /**
         * Linear scan over the six flags; a character with no flag, including a case mismatch such
         * as 'd', throws IllegalArgumentException.
         */
        public static Flag fromChar(char c) {
            for (Flag flag : values()) {
                if (c == flag.flag) {
                    return flag;
                }
            }
            throw new IllegalArgumentException("Flag is not supported in database: " + c);
        }
        
        public char toChar() {
            return flag;
        }
    }

    /**
     * Built apart from the cache but equal to the cached empty set, whose string key is null.
     */
    public static final StructureFlags EMPTY = new StructureFlags();

    private final static Map<EnumSet<Flag>, StructureFlags> FLAGSET_TO_STRUCTURE_FLAGS = new HashMap<EnumSet<Flag>, StructureFlags>();
    private final static Map<String, StructureFlags> STRING_TO_STRUCTURE_FLAGS = new HashMap<String, StructureFlags>();

    static {
        precalculateStructureFlagInstances();
    }

    /**
     * Looks up the exact canonical string; any other string, such as "cm" instead of "mc" for
     * MARKUSH plus CHIRAL, gives EMPTY.
     */
    public static StructureFlags fromString(String str) {
        StructureFlags sflags = STRING_TO_STRUCTURE_FLAGS.get(str);
        if (sflags == null) {
            sflags = StructureFlags.EMPTY;
        }
        return sflags;        
    }

    public static StructureFlags fromString(byte[] bytes) {
        if (bytes == null) {
            // The empty set's toString is null, so a null column value maps to the cached empty
            // instance.
            return STRING_TO_STRUCTURE_FLAGS.get(null);
        }
        return fromString(new String(bytes));
    }
    
    public static StructureFlags fromFlags(Flag ... flags) {
        // EnumSet.of receives the first flag twice, which the set collapses; duplicate flags are
        // likewise harmless.
        return flags.length == 0 ? EMPTY : FLAGSET_TO_STRUCTURE_FLAGS.get(EnumSet.of(flags[0], flags));
    }
    
    private static void precalculateStructureFlagInstances() {
        Set<Flag> initialSet = EnumSet.allOf(Flag.class);
        Collection<EnumSet<Flag>> sets = powerSet(initialSet);
        for (EnumSet<Flag> enumSet : sets) {
            StructureFlags sflags = new StructureFlags(enumSet);
            FLAGSET_TO_STRUCTURE_FLAGS.put(enumSet, sflags);
            STRING_TO_STRUCTURE_FLAGS.put(sflags.toString(), sflags);
        }
    }
    
    /**
     * Builds subsets recursively: each subset of the remaining flags is added both with and
     * without the first flag, doubling the count, so six flags give 64 sets.
     */
    private static Set<EnumSet<Flag>> powerSet(Set<Flag> originalSet) {
        Set<EnumSet<Flag>> sets = new HashSet<EnumSet<Flag>>();
        if (originalSet.isEmpty()) {
            sets.add(EnumSet.noneOf(Flag.class));
            return sets;
        }
        List<Flag> list = new ArrayList<Flag>(originalSet);
        Flag head = list.get(0);
        Set<Flag> rest = new HashSet<Flag>(list.subList(1, list.size()));
        for (EnumSet<Flag> set: powerSet(rest)) {
            EnumSet<Flag> newSet = EnumSet.noneOf(Flag.class);
            newSet.add(head);
            newSet.addAll(set);
            sets.add(newSet);
            sets.add(set);
        }
        return sets;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for(Flag flag : flagSet) {
            result.append(flag.toChar());
        }
        
        // An empty set gives null rather than an empty string, which is the key the cache stores
        // the empty set under.
        if (result.length() == 0) {
            return null;
        }
        return result.toString();
    }

    private final EnumSet<Flag> flagSet;
    
    private StructureFlags(EnumSet<Flag> flags) {
        flagSet = EnumSet.copyOf(flags);
    }

    private StructureFlags() {
        flagSet = EnumSet.noneOf(Flag.class);
    }

    public boolean isMarkush() {
        return flagSet.contains(Flag.MARKUSH);
    }
    
    public boolean isChiral() {
        return flagSet.contains(Flag.CHIRAL);
    }

    public boolean isNoRingInfoInFp() {
        return flagSet.contains(Flag.NO_RING_INFO_IN_FP);
    }

    public boolean isReactionMappingIncomplete() {
        return flagSet.contains(Flag.REACTION_MAPPING_INCOMPLETE);
    }
    
    public boolean isDaylightFormat() {
        return flagSet.contains(Flag.DAYLIGHT_MODE);
    }

    public boolean isSmilesContainsSmarts() {
        return flagSet.contains(Flag.SMILES_CONTAINS_SMARTS);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof StructureFlags) {
            StructureFlags that = (StructureFlags) obj;
            return flagSet.equals(that.flagSet);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return flagSet.hashCode();
    }
    
    public StructureFlags add(StructureFlags other) {
        EnumSet<Flag> newSet = EnumSet.copyOf(flagSet);
        newSet.addAll(other.flagSet);
        // Every union of flags is a subset already cached at class load, so this lookup always
        // finds an instance.
        return FLAGSET_TO_STRUCTURE_FLAGS.get(newSet);
    }

    public StructureFlags add(Flag flag) {
        EnumSet<Flag> newSet = EnumSet.copyOf(flagSet);
        newSet.add(flag);
        return FLAGSET_TO_STRUCTURE_FLAGS.get(newSet);
    }
    
}

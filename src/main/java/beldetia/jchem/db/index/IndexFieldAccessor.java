/*
 * Exposes each field of an index entry as an object holding a get and a set, so code such as a bit
 * comparator can be handed "which field" as a value instead of calling one getter directly. Every
 * accessor is an anonymous subclass declared in this class, and its construction adds it to a
 * shared static list that getAccessors exposes read-only. The list is filled during class
 * initialization, in the order the constants are declared, so it holds all ten accessors by the
 * time any outside code can reach them.
 */
package beldetia.jchem.db.index;

import beldetia.jchem.db.StructureFlags;
import beldetia.jchem.db.model.Fingerprint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Gives access to individual fields of an IMolIndexEntry object.
 *
 *
 * @param <T>
 *          the field type
 */
public abstract class IndexFieldAccessor<T> {

    /**
     * This must stay declared above the accessor constants: static fields initialize in textual
     * order, and each constant's constructor adds itself here, so moving the list below them would
     * leave it null when the first constant is built.
     */
    private static final List<IndexFieldAccessor<?>> ACCESSORS
            = new ArrayList<IndexFieldAccessor<?>>();

    /**
     * The returned view is read-only but not a copy, so it always reflects the full registry.
     */
    public static List<IndexFieldAccessor<?>> getAccessors() {
        return Collections.unmodifiableList(ACCESSORS);
    }

    /**
     * Being private, only the anonymous subclasses inside this class can call it, which keeps the
     * registry limited to the constants below.
     */
    private IndexFieldAccessor() {
        ACCESSORS.add(this);
    }

    public abstract void set(IMolIndexEntry model, T value);

    public abstract T get(IMolIndexEntry model);

    public static final IndexFieldAccessor<Integer> CD_ID =
            new IndexFieldAccessor<Integer>() {
        @Override
        public Integer get(IMolIndexEntry entry) {
            return entry.getCDID();
        }

        @Override
        public void set(IMolIndexEntry entry, Integer value) {
            // The Integer is unboxed, so passing null fails here instead of being stored; the same
            // holds for HASH.
            entry.setCDID(value);
        }
    };

    public static final IndexFieldAccessor<Fingerprint> FINGERPRINT =
            new IndexFieldAccessor<Fingerprint>() {
        @Override
        public Fingerprint get(IMolIndexEntry entry) {
            return entry.getFingerprint();
        }

        @Override
        public void set(IMolIndexEntry entry, Fingerprint value) {
            entry.setFingerprint(value);
        }
    };

    public static final IndexFieldAccessor<Integer> HASH =
            new IndexFieldAccessor<Integer>() {
        @Override
        public Integer get(IMolIndexEntry entry) {
            return entry.getHash();
        }

        @Override
        public void set(IMolIndexEntry entry, Integer value) {
            entry.setHash(value);
        }
    };

    public static final IndexFieldAccessor<StructureFlags> FLAGS =
            new IndexFieldAccessor<StructureFlags>() {
        @Override
        public StructureFlags get(IMolIndexEntry entry) {
            return entry.getFlags();
        }

        @Override
        public void set(IMolIndexEntry entry, StructureFlags value) {
            entry.setFlags(value);
        }
    };

    public static final IndexFieldAccessor<byte[]> SMILES =
            new IndexFieldAccessor<byte[]>() {
        @Override
        public byte[] get(IMolIndexEntry entry) {
            return entry.getSmiles();
        }

        @Override
        public void set(IMolIndexEntry entry, byte[] value) {
            entry.setSmiles(value);
        }
    };

    public static final IndexFieldAccessor<byte[]> MARKUSH =
            new IndexFieldAccessor<byte[]>() {
        @Override
        public byte[] get(IMolIndexEntry entry) {
            return entry.getMarkush();
        }

        @Override
        public void set(IMolIndexEntry entry, byte[] value) {
            entry.setMarkush(value);
        }
    };

    public static final IndexFieldAccessor<byte[]> MD_DATA =
            new IndexFieldAccessor<byte[]>() {
        @Override
        public byte[] get(IMolIndexEntry entry) {
            return entry.getMDData();
        }

        @Override
        public void set(IMolIndexEntry entry, byte[] value) {
            entry.setMDData(value);
        }
    };

    public static final IndexFieldAccessor<byte[]> SHB_AFTER =
            new IndexFieldAccessor<byte[]>() {
        @Override
        public byte[] get(IMolIndexEntry entry) {
            return entry.getSHBAfter();
        }

        @Override
        public void set(IMolIndexEntry entry, byte[] value) {
            entry.setSHBAfter(value);
        }
    };

    public static final IndexFieldAccessor<byte[]> ORIGINAL_STRUCTURE =
            new IndexFieldAccessor<byte[]>() {
        @Override
        public byte[] get(IMolIndexEntry entry) {
            return entry.getOriginalStructure();
        }

        @Override
        public void set(IMolIndexEntry entry, byte[] value) {
            entry.setOriginalStructure(value);
        }
    };

    /**
     * Writing is rejected; callers update diagnostics by mutating the record that get returns, for
     * example by calling its searchTimes method, so the accumulated counts live inside the entry.
     */
    public static final IndexFieldAccessor<DiagnosticsData> DIAGNOSTICS_DATA =
        new IndexFieldAccessor<DiagnosticsData>() {
            @Override
            public void set(IMolIndexEntry entry, DiagnosticsData value) {
                throw new javax.help.UnsupportedOperationException();
            }

            @Override
            public DiagnosticsData get(IMolIndexEntry entry) {
                return entry.getDiagnostics();
            }
        };
}

package beldetia.jchem.base.search;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.search.GeneralScreenerCache;
import beldetia.jchem.base.persist.search.TargetCollection;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.index.IMolIndexEntry;
import beldetia.jchem.db.index.ImpliedBitsComparator;
import beldetia.jchem.db.index.IndexFieldAccessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Fingerprint screener of a structure cache of a table other than a Markush library. It keeps the
 * index entry of each structure by the entry's position in the cache, so that a screen can test a
 * query's fingerprint against each target's.
 */
public class GeneralScreenerImpl implements GeneralScreenerCache {

    private static final ImpliedBitsComparator FINGERPRINT_COMPARATOR =
            new ImpliedBitsComparator(IndexFieldAccessor.FINGERPRINT);

    @SuppressWarnings("rawtypes")
    private final JChemCache dbCache;

    private final int initialCapacity;

    /** Index entries by cache position (views of the cache's index store). */
    private List<IMolIndexEntry> entries;

    /**
     * @param dbCache the structure cache screened
     * @param initialCapacity initial number of entries to allocate for
     */
    @SuppressWarnings("rawtypes")
    public GeneralScreenerImpl(JChemCache dbCache, int initialCapacity) {
        this.dbCache = dbCache;
        this.initialCapacity = initialCapacity;
        this.entries = new ArrayList<IMolIndexEntry>(initialCapacity);
    }

    /** Nothing to keep: the screen compares the entries' whole fingerprints. */
    @Override
    public void setFpColumnCount(int fpColumnCount) {
    }

    /** Nothing to keep: the screen compares the entries' whole fingerprints. */
    @Override
    public void setCfpColumnCount(int cfpColumnCount) {
    }

    /** The ints are in the order GeneralCache passes them: cd_id, then cache position. */
    @Override
    public void addStructure(int cdId, int index, TargetCollection.StructureWithFlags structure,
            IMolIndexEntry entry) throws PersistenceException {
        while (entries.size() <= index) {
            entries.add(null);
        }
        entries.set(index, entry);
    }

    @Override
    public void resetCache() {
        entries = new ArrayList<IMolIndexEntry>(initialCapacity);
    }

    /**
     * Whether the entry at the given cache position passes the screen of the query: every bit of
     * the query's fingerprint is set in the target's; in a query table, whose targets are the
     * queries, every bit of the target's is set in the query's.
     */
    public boolean screen(IMolIndexEntry queryEntry, int index) {
        IMolIndexEntry target = entries.get(index);
        return dbCache.getCollectionType().isQuery() ? FINGERPRINT_COMPARATOR.compare(target, queryEntry)
                : FINGERPRINT_COMPARATOR.compare(queryEntry, target);
    }
}

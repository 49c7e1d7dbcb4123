package beldetia.jchem.base.search;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.search.GeneralScreenerCache;
import beldetia.jchem.base.persist.search.TargetCollection;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.index.IMolIndexEntry;

/**
 * Fingerprint screener of a structure cache of a table other than a Markush library.
 */
public class GeneralScreenerImpl implements GeneralScreenerCache {

    @SuppressWarnings("rawtypes")
    private final JChemCache dbCache;

    private final int initialCapacity;

    private int fpColumnCount;

    private int cfpColumnCount;

    /**
     * @param dbCache the structure cache screened
     * @param initialCapacity initial number of entries to allocate for
     */
    @SuppressWarnings("rawtypes")
    public GeneralScreenerImpl(JChemCache dbCache, int initialCapacity) {
        this.dbCache = dbCache;
        this.initialCapacity = initialCapacity;
    }

    @Override
    public void setFpColumnCount(int fpColumnCount) {
        this.fpColumnCount = fpColumnCount;
    }

    @Override
    public void setCfpColumnCount(int cfpColumnCount) {
        this.cfpColumnCount = cfpColumnCount;
    }

    @Override
    public void addStructure(int cdId, int index, TargetCollection.StructureWithFlags structure,
            IMolIndexEntry entry) throws PersistenceException {
        throw new UnsupportedOperationException("job 17");
    }

    @Override
    public void resetCache() {
        throw new UnsupportedOperationException("job 17");
    }
}

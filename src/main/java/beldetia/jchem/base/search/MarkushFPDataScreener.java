package beldetia.jchem.base.search;

import beldetia.descriptors.MarkushDescriptorParameters;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.search.ScreenerCache;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.index.IMolIndexEntry;

/**
 * Screener of a Markush library cache, working on the Markush descriptor data of the entries.
 */
public class MarkushFPDataScreener implements ScreenerCache<byte[][]> {

    @SuppressWarnings("rawtypes")
    private final JChemCache dbCache;

    private final int initialCapacity;

    private final MarkushDescriptorParameters[] descriptorParameters;

    private int fpColumnCount;

    /**
     * @param dbCache the structure cache screened
     * @param initialCapacity initial number of entries to allocate for
     * @param descriptorParameters parameters of the Markush descriptors, in the order of the
     *        descriptor data of the entries
     */
    @SuppressWarnings("rawtypes")
    public MarkushFPDataScreener(JChemCache dbCache, int initialCapacity,
            MarkushDescriptorParameters[] descriptorParameters) {
        this.dbCache = dbCache;
        this.initialCapacity = initialCapacity;
        this.descriptorParameters = descriptorParameters;
    }

    @Override
    public void setFpColumnCount(int fpColumnCount) {
        this.fpColumnCount = fpColumnCount;
    }

    @Override
    public void addStructure(int cdId, int index, byte[][] descriptorData, IMolIndexEntry entry)
            throws PersistenceException {
        throw new UnsupportedOperationException("job 17");
    }

    @Override
    public void resetCache() {
        throw new UnsupportedOperationException("job 17");
    }
}

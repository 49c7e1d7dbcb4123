package beldetia.jchem.base.search;

import beldetia.descriptors.MarkushDescriptorParameters;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.search.ScreenerCache;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.index.IMolIndexEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Screener of a Markush library cache, working on the Markush descriptor data of the entries.
 */
public class MarkushFPDataScreener implements ScreenerCache<byte[][]> {

    private final int initialCapacity;

    private final MarkushDescriptorParameters[] descriptorParameters;

    /** Markush descriptor data of the entries by cache position. */
    private List<byte[][]> descriptorData;

    /**
     * @param dbCache the structure cache screened
     * @param initialCapacity initial number of entries to allocate for
     * @param descriptorParameters parameters of the Markush descriptors, in the order of the
     *        descriptor data of the entries
     */
    @SuppressWarnings("rawtypes")
    public MarkushFPDataScreener(JChemCache dbCache, int initialCapacity,
            MarkushDescriptorParameters[] descriptorParameters) {
        this.initialCapacity = initialCapacity;
        this.descriptorParameters = descriptorParameters;
        this.descriptorData = new ArrayList<byte[][]>(initialCapacity);
    }

    /** Nothing to keep: the screener works on the descriptor data, not on fingerprints. */
    @Override
    public void setFpColumnCount(int fpColumnCount) {
    }

    /** The ints are in the order MarkushCache passes them: cache position, then cd_id. */
    @Override
    public void addStructure(int index, int cdId, byte[][] data, IMolIndexEntry entry)
            throws PersistenceException {
        while (descriptorData.size() <= index) {
            descriptorData.add(null);
        }
        descriptorData.set(index, data);
    }

    @Override
    public void resetCache() {
        descriptorData = new ArrayList<byte[][]>(initialCapacity);
    }
}

package beldetia.jchem.base.search;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.search.GeneralScreenerCache;
import beldetia.jchem.base.persist.search.TargetCollection;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.index.IMolIndexEntry;
import beldetia.jchem.db.model.Fingerprint;
import beldetia.jchem.db.model.IIntSequence;
import beldetia.sss.screen.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Fingerprint screener of a structure cache of a table other than a Markush library. It keeps the
 * fingerprint of each entry by the entry's position in the cache, so that a screen can test a
 * query fingerprint against each target.
 */
public class GeneralScreenerImpl implements GeneralScreenerCache {

    @SuppressWarnings("rawtypes")
    private final JChemCache dbCache;

    private final int initialCapacity;

    private int fpColumnCount;

    private int cfpColumnCount;

    /** Fingerprints by cache position (views of the cache's index store). */
    private List<Fingerprint> fingerprints;

    /**
     * @param dbCache the structure cache screened
     * @param initialCapacity initial number of entries to allocate for
     */
    @SuppressWarnings("rawtypes")
    public GeneralScreenerImpl(JChemCache dbCache, int initialCapacity) {
        this.dbCache = dbCache;
        this.initialCapacity = initialCapacity;
        this.fingerprints = new ArrayList<Fingerprint>(initialCapacity);
    }

    @Override
    public void setFpColumnCount(int fpColumnCount) {
        this.fpColumnCount = fpColumnCount;
    }

    @Override
    public void setCfpColumnCount(int cfpColumnCount) {
        this.cfpColumnCount = cfpColumnCount;
    }

    /** The ints are in the order GeneralCache passes them: cd_id, then cache position. */
    @Override
    public void addStructure(int cdId, int index, TargetCollection.StructureWithFlags structure,
            IMolIndexEntry entry) throws PersistenceException {
        while (fingerprints.size() <= index) {
            fingerprints.add(null);
        }
        fingerprints.set(index, entry.getFingerprint());
    }

    @Override
    public void resetCache() {
        fingerprints = new ArrayList<Fingerprint>(initialCapacity);
    }

    /**
     * Whether every bit of the query fingerprint is set in the fingerprint of the entry at the
     * given cache position, over the cache's fingerprint columns.
     */
    public boolean screen(IIntSequence queryFingerprint, int index) {
        return ScreenUtil.bitwiseImplied(queryFingerprint, fingerprints.get(index),
                Math.min(fpColumnCount, queryFingerprint.length()));
    }
}

/*
 * Caches one structure string per table record, SMARTS for query tables and SMILES otherwise, with
 * its fingerprint, flags and, when the updater does not keep them in the database, its hash and
 * original structure. processStructureRecord copies each record into a new index-store entry at
 * slot itemCount, binds its cd_id, and passes the string to the screener cache under the same slot
 * before itemAdded moves on. Per-index getters then read back from that store.
 */
package beldetia.jchem.db.cache;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.impl.sql.search.ObserverInsteadOfTestableCodeAntipattern;
import beldetia.jchem.base.persist.search.GeneralScreenerCache;
import beldetia.jchem.base.persist.search.ScreenerCache;
import beldetia.jchem.base.persist.search.TargetCollection;
import beldetia.jchem.base.persist.search.TargetCollectionMetaData;
import beldetia.jchem.base.persist.update.StructureRecord;
import beldetia.jchem.db.CdTableField;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.StructureFlags;
import beldetia.jchem.db.index.IMolIndexEntry;
import beldetia.jchem.db.index.MolIndexNIOStore;
import beldetia.jchem.db.model.Fingerprint;
import beldetia.util.ConnectionHandler;
import beldetia.util.EmptyArrays;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Structure cache of a table; query tables cache SMARTS instead of SMILES.
 */
public final class GeneralCache extends JChemCache<TargetCollection.StructureWithFlags> {
    
    private final static Logger LOGGER = Logger.getLogger(GeneralCache.class.getName());

    /**
     * Passed to the index store; cleared for query tables so their SMARTS strings are stored
     * uncompressed.
     */
    private boolean compressSmiles = true;
    
    public GeneralCache(ConnectionHandler conh,
                        TargetCollectionMetaData metaData,
                        int columnsToCache, 
                        int initialCapacity, 
                        CachePool cachePool,
                        ObserverInsteadOfTestableCodeAntipattern antipattern, 
                        int cfpColumnCount,
                        Boolean pinned) throws SQLException, DatabaseSearchException, PersistenceException {
        super(conh, metaData, initialCapacity, cachePool, antipattern, columnsToCache, cfpColumnCount, pinned);
        if (cacheType.isQuery()) {
            compressSmiles = false;
        }
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("\nStructure cache created.\n" +
                        "** Cache ID: " + cacheID + "\n" +
                        "** Table name: " + tableName + "\n" +
                        "** Logtable name: " + logTableName + "\n" +
                        "** Cache hash key: " + getCollectionUUID() + "\n" +
                        "** FP columns: " + fpColumnCount);
        }
    }
    
    @Override
    public void setScreenerCache(ScreenerCache<TargetCollection.StructureWithFlags> screenerCache) {
        // The argument must be a GeneralScreenerCache; any other type fails the cast after the
        // superclass has already stored it.
        super.setScreenerCache(screenerCache);
        ((GeneralScreenerCache)screenerCache).setCfpColumnCount(cfpColumnCount);
    }

    @Override
    protected MolIndexNIOStore createMolIndexStore() {
        return new MolIndexNIOStore(fpColumnCount, compressSmiles);
    }

    @Override
    protected final boolean processStructureRecord(StructureRecord sr) {
        // Stays -1 until the id is read, so a failure before that point is not recorded in fails.
        int cdId = -1;
        try {
            cdId = sr.getId().intValue();
            final int[] fingerPrints = sr.getFingerPrints();
            // Only the first fpColumnCount ints are kept, e.g. 16 of a 32-int record array; a
            // shorter array throws and is caught below as a per-record failure.
            int[] intFP = new int[fpColumnCount];
            for (int i = 0; i < fpColumnCount; i++) {
                intFP[i] = fingerPrints[i];
            }
            String smiles;
            if (cacheType.isQuery()) {
                smiles = sr.getSmarts();
            } else {
                smiles = sr.getSmiles();
            }
            // False is returned only here; every other path, failures included, returns true.
            if (!prepareAddingItem()) {
                return false;
            }

            // Slot itemCount is the same index handed to the screener, so both caches stay aligned
            // until itemAdded advances it.
            final IMolIndexEntry sdm = idxStore.createEntry(itemCount);
            addCdId(sdm, cdId);
            sdm.setFingerprint(Fingerprint.fromIntArray(intFP));
            sdm.setFlags(sr.getFlags());
            // A null string is stored as an empty array and skips the screener; getBytes uses the
            // platform default charset while getStructureString decodes as ASCII.
            final byte[] smilesBytes = smiles == null ? EmptyArrays.BYTE : smiles.getBytes();
            sdm.setSmiles(smilesBytes);

            if (smiles != null) {
                notifyScreener(cdId, smiles, sdm);
            }

            if (isHashCached()) {
                sdm.setHash(sr.getHash());
            }
            if (isOriginalStructureCached()) {
                sdm.setOriginalStructure(sr.getStructureAsByteArray());
            }
            itemAdded();
        } catch (Exception e) {
            if (cdId != -1) {
                fails.put(cdId, e);
            }
        }
        return true;
    }

    private void notifyScreener(int cd_id, final String smiles, final IMolIndexEntry sdm) throws PersistenceException {
        // The wrapper reads flags from the entry on each call instead of copying them, so later
        // flag changes on the entry show through.
        screenerCache.addStructure(cd_id, itemCount, new TargetCollection.StructureWithFlags() {

            @Override
            public String getStructures() {
                return smiles;
            }

            @Override
            public StructureFlags getFlags() {
                return sdm.getFlags();
            }
        }, sdm);
    }

    @Override
    public final byte[] getStructureStringInBytes(int index) {
        return idxStore.get(index).getSmiles();
    }
    
    @Override
    public final String getStructureString(int index) {
        // Markush caches return no string even if bytes are stored.
        if (cacheType.isMarkush()) {
            return null;
        }
        byte[] bytes = getStructureStringInBytes(index);
        if (bytes == null) {
            return null;
        }
        try {
            // ASCII is a standard Java charset, so the catch is not expected to run; if it did,
            // null is returned.
            return new String(bytes, "ASCII");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    protected boolean isSmilesCached() {
        return !cacheType.isQuery();
    }

    @Override
    protected boolean isSmartsCached() {
        return cacheType.isQuery();
    }

    @Override
    protected boolean isMarkushCached() {
        return false;
    }

    @Override
    protected String[] getMarkushDescriptorTables() {
        return null;
    }

    @Override
    public boolean isHashCached() {
        // Hash and original structure are filled in processStructureRecord only under this same
        // condition; otherwise the getters read whatever the entry holds by default.
        return !cacheUpdater.isStoredInDB();
    }

    @Override
    public int getHash(int index) {
        return idxStore.get(index).getHash();
    }

    @Override
    public byte[] getOriginalStructure(int index) {
        return idxStore.get(index).getOriginalStructure();
    }
    
    @Override
    public boolean isOriginalStructureCached() {
        return !cacheUpdater.isStoredInDB();
    }

    @Override
    public boolean isMdDataCached() {
        return false;
    }

    @Override
    public byte[] getMdData(int index, String descriptorName) {
        return null;
    }

    @Override
    public boolean isCached(CdTableField cdTableField) {
        return false;
    }
}

/*
 * Loads Markush structure records into an in-memory search cache and returns per-index data from
 * it. Loading calls processStructureRecord once per record. It copies the leading fingerprint
 * columns and skips records whose Markush data does not parse as searchable. It then fills a new
 * index entry with id, fingerprint, flags and Markush bytes. Hash, original structure and
 * descriptor data go into the entry only when the cache updater reports they are not stored in the
 * database; otherwise descriptors go to the screener cache. The getters read these fields back by
 * index from the same index store.
 */
package beldetia.jchem.db.cache;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.impl.sql.search.ObserverInsteadOfTestableCodeAntipattern;
import beldetia.jchem.base.persist.search.TargetCollectionMetaData;
import beldetia.jchem.base.persist.update.StructureRecord;
import beldetia.jchem.db.CdTableField;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.cdmarkush.CDMarkushFromDB;
import beldetia.jchem.db.cdmarkush.CDMarkushHandler;
import beldetia.jchem.db.cdmarkush.CDMarkushHandlerCache;
import beldetia.jchem.db.index.IMolIndexEntry;
import beldetia.jchem.db.model.Fingerprint;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.ServiceConfigurationError;
import java.util.logging.Logger;

public class MarkushCache extends JChemCache<byte[][]> {
	private static final Logger LOGGER = Logger.getLogger(MarkushCache.class.getName());
	
	private String[] markushDescriptorTables;
	/**
	 * One handler cache serves every record that isSearchable checks.
	 */
	private CDMarkushHandlerCache cdMarkushHandlerCache = new CDMarkushHandlerCache();
	
	public MarkushCache(ConnectionHandler conh,
	                    TargetCollectionMetaData metaData,
	                    int columnsToCache,
	                    int initialCapacity,
	                    CachePool cachePool,
	                    String[] markushDescriptorTables,
	                    ObserverInsteadOfTestableCodeAntipattern antipattern,
	                    int cfpColumnCount,
	                    Boolean pinned) throws SQLException, DatabaseSearchException, PersistenceException {
		super(conh, metaData, initialCapacity, cachePool, antipattern, columnsToCache, cfpColumnCount, pinned);
		this.markushDescriptorTables = markushDescriptorTables;
	}

	@Override
	public String getStructureString(int index) {
		return "";
	}

	@Override
	@Deprecated
	public byte[] getStructureStringInBytes(int index) {
		return getIndexEntry(index).getMarkush();
	}
	
	@Override
	protected boolean processStructureRecord(StructureRecord sr) {
		// cd_id stays -1 until the id is read, so a failure before that point is not recorded in
		// fails.
		int cd_id = -1;
		try {
			cd_id = sr.getId().intValue();
			int[] fingerPrints = sr.getFingerPrints();
		
			// Only the first fpColumnCount ints are copied; a shorter fingerprint array throws and
			// the record is recorded as failed.
			int[] intFP = new int[this.fpColumnCount];
			for(int i = 0; i < this.fpColumnCount; ++i)
				intFP[i] = fingerPrints[i];

			// This is the only path that returns false; every other outcome, failures included,
			// returns true so loading goes on.
			if (!prepareAddingItem())
				return false;

			byte[] markushData = sr.getMarkushData();
			if(!isSearchable(markushData)) {
				LOGGER.warning("Structure with cd_id=" + cd_id + " is not searchable and will not be loaded into the cache.");
				// The record is skipped without calling itemAdded, so itemCount does not advance.
				return true;
			}
			
			// The entry takes slot itemCount, the same index handed to the screener cache below.
			IMolIndexEntry mie = idxStore.createEntry(itemCount);
			addCdId(mie, cd_id);
			mie.setFingerprint(Fingerprint.fromIntArray(intFP));
			mie.setFlags(sr.getFlags());
			if (markushData != null) {
				mie.setMarkush(markushData);
			}

			assert markushDescriptorTables.length < 2;
			// With zero descriptor tables this array is empty and nothing is copied.
			byte[][] markushDescriptorData = new byte[markushDescriptorTables.length][];
			for(int i = 0; i < markushDescriptorTables.length; ++i) {
				markushDescriptorData[i] = sr.getMarkushDescriptor(i);
			}
			if (isMdDataCached()) {
				// Only the first descriptor is kept in the entry, and a null one leaves the entry
				// without MD data.
				if (markushDescriptorTables.length == 1 && markushDescriptorData[0] != null) {
					mie.setMDData(markushDescriptorData[0]);
				}
			} else {
				screenerCache.addStructure(itemCount, cd_id, markushDescriptorData, mie);
			}
			
			if (isHashCached()) {
				mie.setHash(sr.getHash());
			}
			
			if (isOriginalStructureCached()) {
				mie.setOriginalStructure(sr.getStructureAsByteArray());
			}

			itemAdded();
		} catch (Exception e) {
			// Exceptions are recorded per cd_id and not rethrown.
			if (cd_id != -1) {
				fails.put(cd_id, e);
			}
		}
		return true;
	}

	/**
	 * A null parse result counts as not searchable; errors from handler lookup or parsing reach
	 * the catch in processStructureRecord.
	 */
	private boolean isSearchable(byte[] markushData) throws ServiceConfigurationError {
		CDMarkushHandler markushHandler = cdMarkushHandlerCache.getCompatibleHandler(markushData);
		CDMarkushFromDB cdMarkush = markushHandler.parseData(markushData);
		return cdMarkush != null ? cdMarkush.isSearchable() : false;
	}

	@Override
	protected boolean isSmilesCached() {
		return false;
	}

	@Override
	protected boolean isSmartsCached() {
		return false;
	}
	@Override
	protected boolean isMarkushCached() {
		return true;
	}

	@Override
	protected String[] getMarkushDescriptorTables() {
		return markushDescriptorTables;
	}

	@Override
	public boolean isHashCached() {
		// Hash, original structure and MD data are cached under the same condition: the updater
		// reports the data is not stored in the database.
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
		return !cacheUpdater.isStoredInDB();
	}

	@Override
	public byte[] getMdData(int index, String descriptorName) {
		// descriptorName is not used; each entry holds a single descriptor blob.
		return idxStore.get(index).getMDData();
	}

	@Override
	public boolean isCached(CdTableField cdTableField) {
		return false;
	}
	
}

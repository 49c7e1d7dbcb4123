package beldetia.jchem.db;

import beldetia.descriptors.MDParametersException;
import beldetia.descriptors.MarkushDescriptorParameters;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.StructureCollectionMdMetaData;
import beldetia.jchem.base.persist.impl.sql.search.ObserverInsteadOfTestableCodeAntipattern;
import beldetia.jchem.base.persist.search.JChemCacheFactory;
import beldetia.jchem.base.persist.search.ScreenerCache;
import beldetia.jchem.base.persist.search.ScreenerCacheFactory;
import beldetia.jchem.base.persist.search.TargetCollectionMetaData;
import beldetia.jchem.base.persist.util.PersistenceUtil;
import beldetia.jchem.base.search.GeneralScreenerImpl;
import beldetia.jchem.base.search.MarkushFPDataScreener;
import beldetia.jchem.db.cache.CachePool;
import beldetia.jchem.db.cache.GeneralCache;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.cache.MarkushCache;
import beldetia.util.BinaryDataUtil;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;

/**
 * Builds a collection's JChemCache and attaches its screener cache, and offers helpers for the
 * Markush descriptor tables and parameters that both factories need.
 */
public class ComposingCacheFactory {

	/**
	 * Chooses the screener by collection type. Markush collections read their descriptor
	 * parameters from the database each time a screener is created.
	 */
	public static class DefaultScreenerCacheFactory implements ScreenerCacheFactory {
	
		private ConnectionHandler connectionHandler;
		private TargetCollectionMetaData metaData;
		
		public DefaultScreenerCacheFactory(ConnectionHandler connectionHandler, TargetCollectionMetaData metaData, ObserverInsteadOfTestableCodeAntipattern antipattern) {
			this.connectionHandler = connectionHandler;
			this.metaData = metaData;
		}

		@Override
		@SuppressWarnings("unchecked")
		public ScreenerCache createCache(JChemCache dbCache) throws PersistenceException {
			switch (metaData.getCollectionType()) {
			case MARKUSH_LIBRARIES:
				try {
					return new MarkushFPDataScreener(dbCache, 1000,
							ComposingCacheFactory.getMarkushDescriptorParameters(connectionHandler, metaData));
				} catch (SQLException e) {
					throw new PersistenceException(e);
				}

			default:
				return new GeneralScreenerImpl(dbCache, 1000);
			}
		}
	}
	
	
	/**
	 * Creates a MarkushCache for Markush libraries and a GeneralCache for everything else. Both
	 * get the same FP column counts.
	 */
	public static class DefaultJChemCacheFactory implements JChemCacheFactory {
	
		private CachePool cachePool;
		private ConnectionHandler connectionHandler;
		private TargetCollectionMetaData metaData;
		private String[] mdDescriptors;
		private ObserverInsteadOfTestableCodeAntipattern antipattern;
		private Boolean pinned;
		
		public DefaultJChemCacheFactory(CachePool cachePool, ConnectionHandler connectionHandler, TargetCollectionMetaData metaData, String[] mdDescriptors, ObserverInsteadOfTestableCodeAntipattern antipattern, Boolean pinned) {
			this.cachePool = cachePool;
			this.connectionHandler = connectionHandler;
			this.metaData = metaData;
			this.mdDescriptors = mdDescriptors;
			this.antipattern = antipattern;
			this.pinned = pinned;
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public JChemCache<?> createCache() throws PersistenceException {
			try {
				// The cfp count comes first because the total FP column count includes it. For
				// example, 16 cfp columns plus 3 structural FP columns gives 19.
				int cfpColumnCount = getCfpColumnCount();	
				int fpColumnCount = calculateTableFPColumnCount(cfpColumnCount);
				switch (metaData.getCollectionType()) {
				case MARKUSH_LIBRARIES:
					return new MarkushCache(connectionHandler, metaData, fpColumnCount, 1000, cachePool,
							ComposingCacheFactory.getMarkushDescriptorTables(metaData.getQualifiedCollectionName(), mdDescriptors),
							antipattern, cfpColumnCount, pinned);
				default:
					return new GeneralCache(connectionHandler, metaData, fpColumnCount, 1000, cachePool, antipattern, cfpColumnCount, pinned);
				}
			} catch (SQLException e) {
				throw new PersistenceException(e);
			} catch (DatabaseSearchException dse) {
				throw new PersistenceException(dse);
			}
		}

		/** 
		 * Calculates the number of all FP columns in the database table to build a JChemCache.
		 */
		private int calculateTableFPColumnCount(int cfpColumnCount) throws SQLException, DatabaseSearchException {
			boolean indexTable = metaData.isIndexTable();
			return cfpColumnCount + FingerprintHandler.getNumberOfStructuralFPColumns(connectionHandler, metaData.getQualifiedCollectionName(), indexTable);
		}

		/**
		 * Gets number of the cfp columns for a structure table.
		 */
		private int getCfpColumnCount() throws SQLException, DatabaseSearchException {
			boolean indexTable = metaData.isIndexTable();
			int numberOfBits = FingerprintHandler.getNumberOfBits(connectionHandler, metaData.getQualifiedCollectionName(), indexTable);
			// Integer.MIN_VALUE means there is no fingerprint information for the table. Fail here
			// rather than turn that value into a column count.
			if (numberOfBits == Integer.MIN_VALUE) {
				throw new DatabaseSearchException("No fingerprint information for " + metaData.getQualifiedCollectionName() + "\n" + " Run \"jcman -t\" or check the JChemProperties table for structure tables");
			}
			
			return BinaryDataUtil.translateBitCountToIntCount(numberOfBits);
		}
	}
	

	/**
	 * <p>
	 * Gets the cache for the given collection out of the given cache pool.
	 * <p>
	 * If the cache has to be created, it is built by the given JChemCache factory
	 * and its screener cache by the given screener cache factory.
	 * </p>
	 * @param <T> the type of MdRecord to put into the cache
	 * @param cachePool the cache pool to be used
	 * @param connectionHandler the database connection handler
	 * @param metaData the target metadata object
	 * @param jchemCacheFactory creates the JChemCache
	 * @param screenerCacheFactory creates the screener cache of the JChemCache
	 * @return the cache of the collection
	 * @throws PersistenceException
	 * @throws SQLException
	 * @throws DatabaseSearchException
	 */
	public static <T> JChemCache<T> createCache(CachePool cachePool, ConnectionHandler connectionHandler, TargetCollectionMetaData metaData, final JChemCacheFactory jchemCacheFactory, final ScreenerCacheFactory screenerCacheFactory) throws PersistenceException,
			SQLException, DatabaseSearchException {
		
		// The pool is keyed by repository UUID, qualified collection name and validity timestamp,
		// so a changed timestamp gets a fresh cache. The wrapping factory runs only when the pool
		// has to create the cache.
		return cachePool.<T>getCreateCache(metaData.getRepositoryMetaData().getRepositoryUUID(), metaData.getQualifiedCollectionName(), metaData.getValidityTimestamp(), new JChemCacheFactory() {
			
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public JChemCache<T> createCache() throws PersistenceException {
				JChemCache<T> jchemCache = jchemCacheFactory.createCache();
				// The screener is built second because it needs the JChemCache. It is set before
				// returning, so a cache made here always carries its screener.
				ScreenerCache<T> screenerCache = screenerCacheFactory.createCache(jchemCache);
				jchemCache.setScreenerCache(screenerCache);
				return jchemCache;
			}
		});
	}

	/**
	 * Gets the Markush descriptor table names of the given structure table,
	 * one for each given descriptor.
	 */
	public static String[] getMarkushDescriptorTables(String strucTableName, String[] mdDescriptors) {
		// The result runs parallel to mdDescriptors, so an empty input gives an empty array. A
		// null input throws NullPointerException.
		String[] tables = new String[mdDescriptors.length];
		for (int ix = 0; ix < mdDescriptors.length; ix++) {
			tables[ix] = PersistenceUtil.getMdTableName(strucTableName, mdDescriptors[ix]);
		}
		return tables;
	}

	/**
	 * Gets the MarkushDescriptorParameters array of the given target collection.
	 * The order of the elements of the array are consistent with the order of the
	 * markush descriptors in {@link MarkushTableInfo#getMarkushDescriptorNames()}.
	 */
	public static MarkushDescriptorParameters[] getMarkushDescriptorParameters(ConnectionHandler conh,
			TargetCollectionMetaData metaData) throws MDParametersException, SQLException, PersistenceException {

		String[] markushDescriptorNames = MarkushTableInfo.getMarkushDescriptorNames();

		int descLength = markushDescriptorNames.length;

		MarkushDescriptorParameters[] markushDescriptorParameters = new MarkushDescriptorParameters[descLength];
		// The index follows the name order of MarkushTableInfo, so callers can match parameters to
		// descriptors by position. If getMdMetaData returns null for a name, this throws
		// NullPointerException.
		for (int descIndex = 0; descIndex < descLength; descIndex++) {
			StructureCollectionMdMetaData mdMetaData = metaData.getMdMetaData(markushDescriptorNames[descIndex]);
			markushDescriptorParameters[descIndex] = new MarkushDescriptorParameters(mdMetaData.getMDSettings());
		}

		return markushDescriptorParameters;
	}

}

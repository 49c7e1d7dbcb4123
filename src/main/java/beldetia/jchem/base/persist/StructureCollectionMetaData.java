package beldetia.jchem.base.persist;

import beldetia.jchem.base.persist.cache.CacheUpdaterType;
import beldetia.jchem.base.persist.search.StructureRepositoryMetaData;

/**
 * Metadata of a structure collection, read from the property table.
 */
public interface StructureCollectionMetaData {

    StructureCollectionType getCollectionType();

    /** The table name with schema. */
    String getQualifiedCollectionName();

    boolean isIndexTable();

    CacheUpdaterType getCacheUpdaterType() throws PersistenceException;

    /** The database holding the collection. */
    StructureRepositoryMetaData getRepositoryMetaData() throws PersistenceException;

    /**
     * Throws if the collection's version does not allow searching it.
     */
    void checkVersion() throws PersistenceException;

    /**
     * Throws if the collection's version does not allow inserting (<code>inserting</code>) or
     * updating records.
     */
    void checkCollectionVersion(boolean inserting) throws PersistenceException;

    String[] getChemTermColumns() throws PersistenceException;

    String getChemTermForColumn(String column) throws PersistenceException;

    int getNumberOfCombinedFPColumns() throws PersistenceException;

    int getNumberOfStructuralFPColumns() throws PersistenceException;

    String getStandardizerConfig() throws PersistenceException;

    String getValidityTimestamp() throws PersistenceException;

    void updateValidityTimestamp() throws PersistenceException;

    boolean isCompressedStructureFieldSupported() throws PersistenceException;

    boolean isDuplicateFiltering() throws PersistenceException;

    boolean isTautomerDuplicateFilteringEnabled() throws PersistenceException;
}

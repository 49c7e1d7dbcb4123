package beldetia.jchem.base.persist;

/**
 * Metadata of a structure collection, read from the property table.
 */
public interface StructureCollectionMetaData {

    StructureCollectionType getCollectionType();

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

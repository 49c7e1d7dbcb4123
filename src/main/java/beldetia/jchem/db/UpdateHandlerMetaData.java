/*
 * Collects, once at construction, the collection metadata an update handler needs: table type,
 * duplicate filtering settings, fingerprint column counts, chemical term columns, compressed
 * structure support and a Standardizer built from the stored configuration. The values are copied
 * out of StructureCollectionMetaData, so later changes to it are not seen by the getters, except
 * getChemTermForColumn, which asks the metadata object on each call. The table-type checks compare
 * the stored constant with 4 for query, 1 for reaction and 3 for Markush tables.
 */
package beldetia.jchem.db;

import beldetia.jchem.base.persist.PersistenceConstants;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.StructureCollection;
import beldetia.jchem.base.persist.StructureCollectionMetaData;
import beldetia.jchem.base.persist.StructureCollectionType;
import beldetia.standardizer.Standardizer;

public class UpdateHandlerMetaData {

    private int tableType;

    private StructureCollectionType collectionType;

    private boolean tautomerDuplicateFilteringEnabled;

    private boolean duplicateFilteringOption;

    private Standardizer standardizer;

    private int numberOfStructuralFPColumns;

    private int numberOfCombinedFPColumns;

    private StructureCollectionMetaData scmd;

    private StructureCollection structureCollection;
    
    private String[] chemTermColumns;
    private boolean compressedStructureFieldSupported;

    public UpdateHandlerMetaData(final StructureCollectionMetaData scmd,
        final StructureCollection structureCollection, final boolean inserting)
        throws PersistenceException {
        // If the version check throws PersistenceException, construction stops before any value is
        // copied or a Standardizer is built.
        scmd.checkCollectionVersion(inserting);

        collectionType = scmd.getCollectionType();
        // This integer, derived from the collection type, is what isQueryTable, isReactionTable
        // and isMarkushTable compare against.
        tableType = collectionType.getTableTypeConstant();
        tautomerDuplicateFilteringEnabled = scmd.isTautomerDuplicateFilteringEnabled();
        duplicateFilteringOption = scmd.isDuplicateFiltering();
        String standardizerConfig = scmd.getStandardizerConfig();
        // A collection with no stored standardizer configuration gets the default one, so
        // getStandardizer never returns null.
        if (standardizerConfig == null) {
            standardizerConfig = PersistenceConstants.DEFAULT_STANDARDIZER_CONFIG;
        }
        standardizer = new Standardizer(standardizerConfig);
        numberOfStructuralFPColumns = scmd.getNumberOfStructuralFPColumns();
        numberOfCombinedFPColumns = scmd.getNumberOfCombinedFPColumns();
        chemTermColumns = scmd.getChemTermColumns();
        compressedStructureFieldSupported = scmd.isCompressedStructureFieldSupported();
        this.scmd = scmd;
        this.structureCollection = structureCollection;
    }

    public int getTableType() {
        return tableType;
    }

    public StructureCollectionType getCollectionType() {
        return collectionType;
    }

    public boolean isTautomerDuplicateFilteringEnabled() {
        return tautomerDuplicateFilteringEnabled;
    }

    public boolean isDuplicateFilteringOption() {
        return duplicateFilteringOption;
    }
    
    public Standardizer getStandardizer() {
        return standardizer;
    }

    public int getNumberOfStructuralFPColumns() {
        return numberOfStructuralFPColumns;
    }

    public int getNumberOfCombinedFPColumns() {
        return numberOfCombinedFPColumns;
    }

    public boolean isQueryTable() {
        return getTableType() == 4;
    }

    public boolean isReactionTable() {
        return getTableType() == 1;
    }

    public boolean isMarkushTable() {
        return getTableType() == 3;
    }

    public StructureCollectionMetaData getStructureCollectionMetaData() {
        return scmd;
    }

    public StructureCollection getStructureCollection() {
        return structureCollection;
    }

    public String[] getChemTermColumns() {
        return chemTermColumns;
    }

    public String getChemTermForColumn(final String columnName) throws PersistenceException {
        return scmd.getChemTermForColumn(columnName);
    }

   /**
    * Returns whether the collection supports the compressed structure field.
    */
    public boolean isCompressedStructureFieldSupported() {
        return compressedStructureFieldSupported;
    }
}

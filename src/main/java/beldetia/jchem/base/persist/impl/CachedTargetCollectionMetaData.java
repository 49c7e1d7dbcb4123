package beldetia.jchem.base.persist.impl;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.PersistenceObjectFactory;
import beldetia.jchem.base.persist.PersistenceSupport;
import beldetia.jchem.base.persist.StructureCollectionMdMetaData;
import beldetia.jchem.base.persist.StructureCollectionMetaData;
import beldetia.jchem.base.persist.StructureCollectionType;
import beldetia.jchem.base.persist.cache.CacheUpdaterType;
import beldetia.jchem.base.persist.search.StructureRepositoryMetaData;
import beldetia.jchem.base.persist.search.TargetCollectionMetaData;
import beldetia.util.ConnectionHandler;

/**
 * Target collection metadata taken from a structure collection's metadata once, when it is
 * created, so that searches and caches do not read the property table again.
 */
public class CachedTargetCollectionMetaData implements TargetCollectionMetaData {

    private final StructureCollectionType collectionType;

    private final String validityTimestamp;

    private final String qualifiedCollectionName;

    private final boolean indexTable;

    private final CacheUpdaterType cacheUpdaterType;

    private final StructureRepositoryMetaData repositoryMetaData;

    public CachedTargetCollectionMetaData(StructureCollectionMetaData metaData) throws PersistenceException {
        this.collectionType = metaData.getCollectionType();
        this.validityTimestamp = metaData.getValidityTimestamp();
        this.qualifiedCollectionName = metaData.getQualifiedCollectionName();
        this.indexTable = metaData.isIndexTable();
        this.cacheUpdaterType = metaData.getCacheUpdaterType();
        this.repositoryMetaData = metaData.getRepositoryMetaData();
    }

    @Override
    public StructureCollectionType getCollectionType() {
        return collectionType;
    }

    @Override
    public String getValidityTimestamp() {
        return validityTimestamp;
    }

    @Override
    public String getQualifiedCollectionName() {
        return qualifiedCollectionName;
    }

    @Override
    public StructureRepositoryMetaData getRepositoryMetaData() {
        return repositoryMetaData;
    }

    @Override
    public boolean isIndexTable() {
        return indexTable;
    }

    @Override
    public CacheUpdaterType getCacheUpdaterType() {
        return cacheUpdaterType;
    }

    /**
     * No Markush descriptor is computed here (MarkushTableInfo.getMarkushDescriptorNames() is
     * empty), so a descriptor table has no settings.
     */
    @Override
    public StructureCollectionMdMetaData getMdMetaData(String descriptorName) {
        return new StructureCollectionMdMetaData() {
            @Override
            public String getMDSettings() {
                return null;
            }
        };
    }

    /**
     * True if the table is this collection as it is now: the same table in the same database,
     * of the same kind (index table or not), with the same validity timestamp.
     */
    @Override
    public boolean isCollectionValidFor(ConnectionHandler conh, boolean cartridgeMode, String tableName)
            throws PersistenceException {
        if (cartridgeMode != indexTable) {
            return false;
        }
        StructureCollectionMetaData current = PersistenceObjectFactory.createStructureCollectionMetaData(conh,
                cartridgeMode, tableName);
        return qualifiedCollectionName.equals(current.getQualifiedCollectionName())
                && repositoryMetaData.getRepositoryUUID().equals(current.getRepositoryMetaData().getRepositoryUUID())
                && PersistenceSupport.checkTimeStamp(validityTimestamp, current.getValidityTimestamp());
    }
}

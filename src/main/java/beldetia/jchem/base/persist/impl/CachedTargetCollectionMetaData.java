package beldetia.jchem.base.persist.impl;

import beldetia.jchem.base.persist.PersistenceException;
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

    private final StructureCollectionMetaData metaData;

    private final StructureCollectionType collectionType;

    private final String validityTimestamp;

    public CachedTargetCollectionMetaData(StructureCollectionMetaData metaData) throws PersistenceException {
        this.metaData = metaData;
        this.collectionType = metaData.getCollectionType();
        this.validityTimestamp = metaData.getValidityTimestamp();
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
        throw new UnsupportedOperationException("job 17");
    }

    @Override
    public StructureRepositoryMetaData getRepositoryMetaData() {
        throw new UnsupportedOperationException("job 17");
    }

    @Override
    public boolean isIndexTable() {
        throw new UnsupportedOperationException("job 17");
    }

    @Override
    public CacheUpdaterType getCacheUpdaterType() {
        throw new UnsupportedOperationException("job 17");
    }

    @Override
    public StructureCollectionMdMetaData getMdMetaData(String descriptorName) {
        throw new UnsupportedOperationException("job 17");
    }

    @Override
    public boolean isCollectionValidFor(ConnectionHandler conh, boolean cartridgeMode, String tableName)
            throws PersistenceException {
        throw new UnsupportedOperationException("job 13");
    }
}

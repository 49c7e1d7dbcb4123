package beldetia.jchem.base.persist.search;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.StructureCollectionMdMetaData;
import beldetia.jchem.base.persist.StructureCollectionType;
import beldetia.jchem.base.persist.cache.CacheUpdaterType;
import beldetia.util.ConnectionHandler;

/**
 * Metadata of a target collection that searches and caches need.
 */
public interface TargetCollectionMetaData {

    StructureCollectionType getCollectionType();

    String getQualifiedCollectionName();

    StructureRepositoryMetaData getRepositoryMetaData();

    String getValidityTimestamp();

    boolean isIndexTable();

    CacheUpdaterType getCacheUpdaterType();

    /**
     * Metadata of the Markush descriptor table of the given descriptor.
     */
    StructureCollectionMdMetaData getMdMetaData(String descriptorName);

    /**
     * Whether this metadata describes the given table.
     */
    boolean isCollectionValidFor(ConnectionHandler conh, boolean cartridgeMode, String tableName)
            throws PersistenceException;
}

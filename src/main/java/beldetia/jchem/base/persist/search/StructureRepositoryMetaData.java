package beldetia.jchem.base.persist.search;

/**
 * Metadata of the database (repository) that holds a collection.
 */
public interface StructureRepositoryMetaData {

    /**
     * Identifier of the repository; caches of equally named tables of different repositories
     * are told apart by it.
     */
    String getRepositoryUUID();
}

package beldetia.jchem.base.persist;

/**
 * Called when a structure cannot be loaded into a cache; throwing stops the load.
 */
public interface StructureLoadErrorHandler {

    void handleStructureLoadingError(StructureCollectionType collectionType, int id, Exception e)
            throws Exception;
}

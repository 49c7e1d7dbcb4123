package beldetia.jchem.base.persist;

/**
 * Metadata of one Markush descriptor table of a structure collection.
 */
public interface StructureCollectionMdMetaData {

    /**
     * The settings the descriptor was generated with.
     */
    String getMDSettings();
}

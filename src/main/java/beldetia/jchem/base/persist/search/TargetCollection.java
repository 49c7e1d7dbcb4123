package beldetia.jchem.base.persist.search;

import beldetia.jchem.db.StructureFlags;

/**
 * The structures a search runs over.
 */
public interface TargetCollection {

    /**
     * A target structure string with its flags.
     */
    interface StructureWithFlags {

        String getStructures();

        StructureFlags getFlags();
    }
}

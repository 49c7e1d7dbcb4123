package beldetia.jchem.base.persist;

/**
 * Constants of the persistence layer.
 */
public interface PersistenceConstants {

    /**
     * Standardizer configuration of a structure table that has none stored.
     */
    String DEFAULT_STANDARDIZER_CONFIG = "aromatize";
}

package beldetia.jchem.base.persist.search;

/**
 * A structure cache that keeps its data in columns sorted by cd_id.
 */
public interface SortedColumnBasedCache {
}

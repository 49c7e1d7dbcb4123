package beldetia.jchem.base.search;

/**
 * Prefilter of a search: drops the targets that cannot match the query.
 */
public interface Screener {
}

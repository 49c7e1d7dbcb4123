package beldetia.jchem.base.persist.search;

import beldetia.jchem.base.search.Screener;

/**
 * A screener that follows the changes of a structure cache.
 *
 * @param <T> type of the structure data the cache hands on
 */
public interface CacheChangeObserver<T> extends Screener {
}

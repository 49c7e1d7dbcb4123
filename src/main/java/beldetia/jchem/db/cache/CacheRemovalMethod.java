package beldetia.jchem.db.cache;

import java.util.Comparator;

/**
 * Defines the method to be used in order to prioritize the caches for removal, in case of memory shortage
 * 
 *
 */
public interface CacheRemovalMethod {
  /**
   * Priority of JChemCaches (the least priority cache will be removed first)
   * 
   * @return comparator ordering the caches by removal priority
   */
  public Comparator<JChemCache<?>> getCacheRemovalComparator();
}

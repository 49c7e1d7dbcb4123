package beldetia.jchem.db.cache;

import java.util.Comparator;

/**
 * Orders caches by last search time, so the least recently searched cache sorts first.
 */
public enum CacheRemovalComparatorLRU implements Comparator<JChemCache<?>> {
  INSTANCE;
  
  public int compare(JChemCache<?> o1, JChemCache<?> o2) {
    
    return Long.signum(o1.getLastSearch() - o2.getLastSearch());
  }
}

package beldetia.jchem.db.cache;

import java.util.Comparator;

/**
 * Orders caches by first full load time, so the earliest loaded cache sorts first.
 */
public enum CacheRemovalComparatorLoadTime implements Comparator<JChemCache<?>> {
  INSTANCE;
  
  public int compare(JChemCache<?> o1, JChemCache<?> o2) {
    
    return Long.signum(o1.getFirstFullLoadTime() - o2.getFirstFullLoadTime());
  }
}

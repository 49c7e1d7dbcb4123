/*
 * A read-only holder for one registration row: the cache id, whether the cache is permanent, and
 * its registration time as text.
 */
package beldetia.jchem.db.cache;

/**
 * Information about a registered cache
 *
 */

public class CacheRegistrationInfo {
  
  private String cacheId;
  private boolean permanentCacheId;
  private String timestamp;
  
  public CacheRegistrationInfo(String cacheId,
                               boolean permanentCacheId,
                               String timestamp)
  {
    this.cacheId = cacheId;
    this.permanentCacheId = permanentCacheId;
    this.timestamp = timestamp;
  }

  public String getCacheId()
  {
    return cacheId;
  }

  public boolean isPermanentCacheId()
  {
    return permanentCacheId;
  }

  public String getTimestamp()
  {
    return timestamp;
  }

}

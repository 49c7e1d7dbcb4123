package beldetia.jchem.db.cache;

/**
 * JMX interface of {@link CacheManager}: the pin default and the cache removal method. The load,
 * pin and unload operations take a ConnectionHandler, which a JMX client cannot pass, so they are
 * not part of the bean.
 */
public interface CacheManagerMBean {

    boolean getPinCacheDefaultValue();

    void setPinCacheDefaultValue(boolean pinCacheDefaultValue);

    CacheRemovalMethod getCacheRemovalMethod();

    void setCacheRemovalMethod(CacheRemovalMethod cacheRemovalMethod);
}

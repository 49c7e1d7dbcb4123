package beldetia.jchem.db;

import beldetia.jchem.base.persist.impl.sql.search.NavelObserver;
import beldetia.jchem.base.persist.impl.sql.search.ObserverInsteadOfTestableCodeAntipattern;
import beldetia.jchem.db.cache.CacheRegistrationBase;
import beldetia.jchem.db.cache.PrivateCacheRegistrationUtil;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Cache information helper class.
 */
public class CacheRegistrationUtil extends CacheRegistrationBase {

    /**
     * Property name of the cache registration sensitivity.
     * Possible values: <code>EXCEPTION</code>, <code>LOG</code>, <code>NONE</code>.
     */
    public static final String PROP_CACHE_REGISTRATION_SENSITIVITY = "cache.registration_sensitivity";
    /**
     * Accepted values of PROP_CACHE_REGISTRATION_SENSITIVITY.
     */
    public static final String CACHE_REGISTRATION_SENSITIVITY_EXCEPTION = "EXCEPTION";
    public static final String CACHE_REGISTRATION_SENSITIVITY_LOG = "LOG";
    public static final String CACHE_REGISTRATION_SENSITIVITY_NONE = "NONE";

    /**
     * Every operation of this class is forwarded to this delegate.
     */
    private PrivateCacheRegistrationUtil delegate;
    /**
     * Creates a cache registration helper.
     *
     * @param conh ConnectionHandler object
     */
    public CacheRegistrationUtil(ConnectionHandler conh) throws SQLException {
        // The next line replaces the delegate built by the chained constructor. The resulting
        // delegate is one made without the NavelObserver.
        this(conh, new NavelObserver());
        delegate = new PrivateCacheRegistrationUtil(conh);
    }

    /**
     * Package-visible constructor that hands the given observer to the delegate. The superclass
     * gets the connection and the property table name.
     */
    CacheRegistrationUtil(ConnectionHandler conh, ObserverInsteadOfTestableCodeAntipattern antipattern) throws SQLException {
        super(conh.getConnection(), conh.getPropertyTable());
        delegate = new PrivateCacheRegistrationUtil(conh, antipattern);
    }

    /**
     * Registers the cache.
     */
    public void registerCache() throws SQLException {
        delegate.registerCache();
    }

    /**
     * Registers the cache with the given permanent cache ID.
     */
    public void registerPermanentCache(String cacheID) throws SQLException {
        delegate.registerPermanentCache(cacheID);
    }

    /**
     * Package-visible overload with explicit register and property table names.
     */
    void registerCache(String registerTablename, String cacheID, boolean permanent, String propertyTableName, String timestamp, boolean updateTimestamp) throws SQLException {
        delegate.registerCache(registerTablename, cacheID, permanent, propertyTableName, timestamp, updateTimestamp);
    }

    /**
     * Unregisters the current cache ID.
     */
    public void unRegisterCache() throws SQLException {
        delegate.unRegisterCache();
    }

    /**
     * Unregisters the given cache ID.
     */
    public void unRegisterCache(String cacheID) throws SQLException {
        delegate.unRegisterCache(cacheID);
    }

    /**
     * Package-visible overload with explicit register and property table names.
     */
    void unRegisterCache(String registerTablename, String cacheID, String propertyTablename) throws SQLException {
        delegate.unRegisterCache(registerTablename, cacheID, propertyTablename);
    }

    /**
     * Updates the validity timestamp of the cache.
     *
     * @param timestamp current timestamp.
     */
    void updateValidityTimestamp(String timestamp) throws SQLException {
        delegate.updateValidityTimestamp(timestamp);
    }

    void updateValidityTimestamp(String timestamp, Connection c) throws SQLException {
        delegate.updateValidityTimestamp(timestamp, c);
    }

    protected boolean timestampExists(Connection c) throws SQLException {
        return delegate.timestampExists(c);
    }

    /**
     * Returns with the cache ID-s of the registered caches.
     *
     * @return registered cache ID-s
     */
    public ArrayList<String> getRegisteredCacheIDs() throws SQLException {
        return delegate.getRegisteredCacheIDs();
    }

    public boolean isCacheIDRegistered(String cacheID) throws SQLException {
        return delegate.isCacheIDRegistered(cacheID);
    }

    protected String getTimestamp(Connection c) throws SQLException {
        return delegate.getTimestamp(c);
    }

    protected void addTimestamp(String timestamp, Connection c) throws SQLException {
        delegate.addTimestamp(timestamp, c);
    }

    protected void updateTimestamp(String timestamp, Connection c) throws SQLException {
        delegate.updateTimestamp(timestamp, c);
    }


    /**
     * Generates new, private Cache ID.
     *
     * @return Private CacheID
     */
    public static String generateRandomID() {
        // Static methods act on the delegate class, not on any instance.
        return PrivateCacheRegistrationUtil.generateRandomID();
    }

    /**
     * Sets the permanent cache ID.
     */
    public static void setPermanentCacheID(String cacheIdentifier) throws IllegalArgumentException {
        PrivateCacheRegistrationUtil.setPermanentCacheID(cacheIdentifier);
    }

    /**
     * Returns with the Cache ID.
     *
     * @return Returns with the Cache ID.
     */
    public static String getCacheID() {
        return PrivateCacheRegistrationUtil.getCacheID();
    }

    /**
     * True if the cache ID is permanent.
     */
    public static boolean isPermanent() {
        return PrivateCacheRegistrationUtil.isPermanent();
    }

    /**
     * Resets the cache ID.
     */
    public static void resetCacheID() {
        PrivateCacheRegistrationUtil.resetCacheID();
    }

}

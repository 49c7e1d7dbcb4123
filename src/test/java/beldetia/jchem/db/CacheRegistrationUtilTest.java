/*
 * Checks cache registration against a test database that has the cache registration table:
 * registering the process-wide cache id, registering a permanent id, unregistering both, and
 * writing the validity timestamp. The current cache id is static state on CacheRegistrationUtil,
 * so it is reset after each part, and later registrations then start from a temporary id again.
 * Each test opens its own database through TestDatabase.open and creates the table before building
 * the util, because the util reads and writes that table.
 */
package beldetia.jchem.db;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.jchem.db.cache.CacheRegistrationBase;
import beldetia.jchem.db.cache.CacheRegistrationInfo;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

class CacheRegistrationUtilTest {

    @Test
    void registersChecksAndUnregistersCacheIds() throws Exception {
        ConnectionHandler conh = TestDatabase.open();
        TableInfo.createCacheRegistrationTableWithProperty(conh);
        CacheRegistrationUtil util = new CacheRegistrationUtil(conh);
        // The temporary id is read before registering so it can be looked up, and later
        // unregistered by value, after the permanent id has become the current one.
        String id = CacheRegistrationUtil.getCacheID();

        util.registerCache();
        assertTrue(util.isCacheIDRegistered(id));
        // Registering also stores a validity timestamp as a database property; only its presence
        // is checked, not its value.
        String timestamp = new DatabaseProperties(conh, false).getProperty(CacheRegistrationBase.PROP_CACHE_VALIDITY_TIMESTAMP);
        assertNotNull(timestamp);

        // Registering a permanent id makes it the current id, and the earlier temporary
        // registration stays. That is why two infos are expected, with exactly one marked
        // permanent.
        util.registerPermanentCache("PERMANENT1");
        assertEquals("PERMANENT1", CacheRegistrationUtil.getCacheID());
        CacheRegistrationInfo[] infos = util.getCacheRegistrationInfos();
        assertEquals(2, infos.length);
        for (CacheRegistrationInfo info : infos) {
            assertEquals(info.getCacheId().equals("PERMANENT1"), info.isPermanentCacheId());
        }

        // The no-argument call removes the current, permanent id; the temporary one is then
        // removed by value, which leaves no registered ids.
        util.unRegisterCache();
        util.unRegisterCache(id);
        assertTrue(util.getRegisteredCacheIDs().isEmpty());
        assertFalse(util.isCacheIDRegistered("PERMANENT1"));
        // Resetting here keeps the static permanent id from carrying over into the next part.
        CacheRegistrationUtil.resetCacheID();

        // a permanent id set and then reset gives way to a temporary one
        CacheRegistrationUtil.setPermanentCacheID("PERMANENT2");
        CacheRegistrationUtil.resetCacheID();
        assertFalse(CacheRegistrationUtil.isPermanent());
        util.registerCache();
        // Only one registration exists at this point, so index 0 is the one just made.
        assertFalse(util.getCacheRegistrationInfos()[0].isPermanentCacheId());
        util.unRegisterCache();
    }

    @Test
    void writesTheValidityTimestampOnTheGivenConnection() throws Exception {
        ConnectionHandler conh = TestDatabase.open();
        TableInfo.createCacheRegistrationTableWithProperty(conh);
        // A second connection with auto-commit off is opened so that the timestamp write can be
        // rolled back apart from the handler's own connection.
        Connection c = DriverManager.getConnection(conh.getUrl(), conh.getLoginName(), conh.getPassword());
        c.setAutoCommit(false);
        new CacheRegistrationUtil(conh).updateValidityTimestamp("2020-01-02 03:04:05.0", c);
        // After the rollback the property must be absent when read through the handler. This shows
        // the write went through the given connection.
        c.rollback();
        c.close();
        assertNull(new DatabaseProperties(conh, false).getProperty(CacheRegistrationBase.PROP_CACHE_VALIDITY_TIMESTAMP));
        conh.close();
    }
}

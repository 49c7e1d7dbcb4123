/*
 * Tests CacheManager and the CachePool singleton behind it on in-memory HSQLDB tables filled with
 * carbon chains. The tests cover loading, pinning, unloading, expiry, the removal method exposed
 * over JMX, catching up from a table's _UL change log, load errors, and log removal while another
 * thread adds a cache. The pool is process-wide state, so tests clear it before use. They find a
 * cache by a key built from the database's propertytable.identifier and the schema-qualified table
 * name. Settings that a test changes, such as the expiration time and the removal method, are put
 * back before it ends.
 */
package beldetia.jchem.db.cache;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.jchem.db.CacheRegistrationUtil;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.StructureTableOptionsCartridge;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.TestDatabase;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.jmx.MBeanManager;
import beldetia.jchem.db.status.observers.JCSObserver;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.options.HaltOnErrorOption;
import beldetia.util.ConnectionHandler;

import java.lang.management.ManagementFactory;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class CacheManagerTest {

    /**
     * CacheManager.INSTANCE is shared by every test, as is the pool it fills.
     */
    private static final CacheManager MANAGER = CacheManager.INSTANCE;

    @Test
    void loadsPinsUnloadsAndPoolsCaches() throws Exception {
        // Empties the process-wide pool so the key list checked below holds only this test's
        // cache.
        JChemSearch.clearCache();
        CachePool.getInstance().setMemSize(CachePool.DETECT, CachePool.DETECT);
        assertTrue(CachePool.getInstance().maxCacheMemory > 0);
        ConnectionHandler conh = TestDatabase.table("CM", 0, chains(3));

        assertFalse(MANAGER.isCacheLoadStarted(conh, "CM"));
        // Pinning a cache that was never loaded throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, new Executable() {
            @Override
            public void execute() throws Throwable {
                MANAGER.pinCache(conh, "CM");
            }
        });

        MANAGER.loadCache(conh, "CM", false);
        // The lookup accepts the table name in lower case.
        assertTrue(MANAGER.isCacheLoaded(conh, "cm"));
        assertEquals(3, cacheOf(conh, "CM").getStructureCount());
        // The pool key joins the repository identifier with the table name qualified by HSQLDB's
        // default schema PUBLIC.
        String key = CachePool.getCacheHashKey(repositoryUUID(conh), "PUBLIC.CM");
        assertEquals(List.of(key), new ArrayList<>(JChemSearch.getCachedTables().keySet()));

        // a pinned cache stays when the pool frees memory, an unpinned one goes
        MANAGER.pinCache(conh, "CM");
        // With the only cache pinned, dropOneTableCache finds nothing to drop and returns false.
        // After unpinning it drops the cache and returns true.
        assertFalse(CachePool.getInstance().dropOneTableCache(null));
        MANAGER.unPinCache(conh, "CM");
        assertTrue(CachePool.getInstance().dropOneTableCache(null));
        assertFalse(MANAGER.isCacheLoadStarted(conh, "CM"));

        // This overload, with both flags true, leaves the loaded cache pinned.
        MANAGER.loadCache(conh, "CM", true, true);
        assertTrue(cacheOf(conh, "CM").isPinned());
        MANAGER.unLoadCache(conh, "CM");
        assertFalse(MANAGER.isCacheLoadStarted(conh, "CM"));
        // A second unload of a cache that is already gone throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, new Executable() {
            @Override
            public void execute() throws Throwable {
                MANAGER.unLoadCache(conh, "CM");
            }
        });

        // the cartridge form, on an index table, reports the load status
        StructureTableOptionsCartridge options = new StructureTableOptionsCartridge();
        options.name = "CMX";
        UpdateHandler.createStructureTable(conh, options);
        // On the index table CMX over CM this load returns STATUS_LOADED. The same call with its
        // first flag true returns 0.
        assertEquals(JChemCache.STATUS_LOADED, MANAGER.loadCache(conh, "CMX", "CM", "cd_structure", false, false));
        assertEquals(0, MANAGER.loadCache(conh, "CMX", "CM", "cd_structure", true, false));

        // an unused cache expires when another cache is loaded
        CachePool.getInstance().setExpirationTime(1e-9);
        try {
            Thread.sleep(5);
            MANAGER.loadCache(conh, "CM", false);
            assertEquals(List.of(key), new ArrayList<>(JChemSearch.getCachedTables().keySet()));
        } finally {
            CachePool.getInstance().setExpirationTime(CachePool.DEFAULT_EXPIRATION_TIME);
        }

        // CacheManager is registered with the platform MBean server, and its CacheRemovalMethod
        // attribute reads LRU by default.
        Object bean = ManagementFactory.getPlatformMBeanServer().getAttribute(
                MBeanManager.getObjectName(CacheManager.class), "CacheRemovalMethod");
        assertSame(CacheManager.CacheRemovalMethodImplementation.CACHE_REMOVAL_METHOD_LRU, bean);
        // Setting the method through the manager reaches the pool. The default is set again
        // afterwards.
        MANAGER.setCacheRemovalMethod(CacheManager.CacheRemovalMethodImplementation.CACHE_REMOVAL_METHOD_LOADTIME);
        assertSame(CacheManager.CacheRemovalMethodImplementation.CACHE_REMOVAL_METHOD_LOADTIME,
                CachePool.getInstance().getCacheRemovalMethod());
        MANAGER.setCacheRemovalMethod(CacheManager.CacheRemovalMethodImplementation.getDefaultCacheRemovalMethod());

        // unregistering the cache id in another database does not reach this database's cache
        ConnectionHandler other = TestDatabase.open();
        TableInfo.createCacheRegistrationTableWithProperty(other);
        new CacheRegistrationUtil(other).unRegisterCache(CacheRegistrationUtil.getCacheID());
        other.close();

        // clearCache leaves the pool empty, so the later tests start without this test's caches.
        JChemSearch.clearCache();
        assertTrue(JChemSearch.getCachedTables().isEmpty());
        conh.close();
    }

    @Test
    void catchesUpFromTheChangeLog() throws Exception {
        // The 25 chains get cd_id 1 to 25, and the three inserts below get 26 to 28.
        ConnectionHandler conh = TestDatabase.table("CL", 0, chains(25));
        MANAGER.loadCache(conh, "CL", false);
        JChemCache<?> cache = cacheOf(conh, "CL");

        // a few changes (row 28 comes and goes, it never was in the cache): the cache takes them
        // over one by one
        TestDatabase.insert(conh, "CL", "c1ccccc1O", "c1ccncc1", "CCO");
        update(conh, "CL", 5, "CCN");
        UpdateHandler.deleteRow(conh, "CL", 7);
        UpdateHandler.deleteRow(conh, "CL", 28);
        // The log has entries before the load. After the catch-up it is empty, and assertSame
        // shows the same cache object was updated in place rather than replaced.
        assertTrue(TestDatabase.count(conh, "SELECT COUNT(*) FROM CL_UL") > 0);
        MANAGER.loadCache(conh, "CL", false);
        assertSame(cache, cacheOf(conh, "CL"));
        assertEquals(ids(conh, "CL"), cache.getAllIDs().asUnmodifiableList());
        assertEquals(smiles(conh, "CL", 5), new String(cache.getStructureStringInBytes(cache.findID(5))));
        assertEquals(-1, cache.findID(7));
        assertEquals(28, cache.getStructureCount());
        assertEquals(0, TestDatabase.count(conh, "SELECT COUNT(*) FROM CL_UL"));

        // more than a tenth of the entries changed, and more rows deleted than the log names one
        // by one: the cache is loaded again in full
        for (int id = 8; id < 13; id++) {
            update(conh, "CL", id, "CCCl");
        }
        UpdateHandler.deleteRows(conh, "CL", "cd_id > 14");
        MANAGER.loadCache(conh, "CL", false);
        assertEquals(ids(conh, "CL"), cache.getAllIDs().asUnmodifiableList());
        // 13 is the ids 1 to 14, less the 7 deleted earlier.
        assertEquals(13, cache.getStructureCount());
        assertEquals(smiles(conh, "CL", 12), new String(cache.getStructureStringInBytes(cache.findID(12))));
        assertEquals(0, TestDatabase.count(conh, "SELECT COUNT(*) FROM CL_UL"));

        // an update that cannot read the changed rows (the table is away for a while) is made up
        // for by the next load
        update(conh, "CL", 3, "CCBr");
        TestDatabase.execute(conh, "ALTER TABLE CL RENAME TO CL_AWAY");
        // Loading on the cache directly, with its table renamed, throws SQLException. Once the
        // name is back, the manager's load brings in row 3's new SMILES.
        assertThrows(SQLException.class, new Executable() {
            @Override
            public void execute() throws Throwable {
                cache.loadCache(conh, true);
            }
        });
        TestDatabase.execute(conh, "ALTER TABLE CL_AWAY RENAME TO CL");
        MANAGER.loadCache(conh, "CL", false);
        assertEquals(ids(conh, "CL"), cache.getAllIDs().asUnmodifiableList());
        assertEquals(smiles(conh, "CL", 3), new String(cache.getStructureStringInBytes(cache.findID(3))));
        conh.close();
    }

    @Test
    void handsStructuresThatFailToLoadToTheErrorHandler() throws Exception {
        ConnectionHandler conh = TestDatabase.table("FL", 0, chains(3));
        // a row whose fingerprint cannot be read
        TestDatabase.execute(conh, "ALTER TABLE FL ALTER COLUMN cd_fp1 SET NULL");
        TestDatabase.execute(conh, "UPDATE FL SET cd_fp1 = NULL WHERE cd_id = 2");

        MANAGER.loadCache(conh, "FL", false);
        JChemCache<?> cache = cacheOf(conh, "FL");
        // Without halting, the load keeps the other two rows and records cd_id 2 in getFails.
        assertEquals(2, cache.getStructureCount());
        assertEquals(List.of(2), new ArrayList<>(cache.getFails().keySet()));

        // a search that loads the cache reports the structure to its observer
        MANAGER.unLoadCache(conh, "FL");
        JCSObserver observer = new JCSObserver();
        JChemSearch search = new JChemSearch(observer);
        search.setConnectionHandler(conh);
        search.setStructureTable("FL");
        JChemSearchOptions options = new JChemSearchOptions(2);
        options.setHaltOnError(HaltOnErrorOption.NO);
        search.setSearchOptions(options);
        search.setQueryStructure("C");
        search.run();
        assertEquals(1, observer.getReportedStructureLoadErrorCount());
        assertEquals(2, observer.getStoredStructurLoadError(0).getCDID());

        // halting on errors, the load stops at the structure and keeps no cache
        MANAGER.unLoadCache(conh, "FL");
        assertThrows(SQLException.class, new Executable() {
            @Override
            public void execute() throws Throwable {
                MANAGER.loadCache(conh, "FL", true);
            }
        });
        assertFalse(MANAGER.isCacheLoadStarted(conh, "FL"));
        conh.close();
    }

    @Test
    void removesLogsWhileAnotherThreadAddsACache() throws Exception {
        JChemSearch.clearCache();
        ConnectionHandler conh = TestDatabase.table("RL", 0, chains(2));
        StructureTableOptions options = new StructureTableOptions();
        options.name = "RL2";
        UpdateHandler.createStructureTable(conh, options);
        MANAGER.loadCache(conh, "RL", false);
        MANAGER.loadCache(conh, "RL2", false);
        // as the logs of either cache are removed, another thread adds a cache to the pool
        for (final JChemCache<?> cache : List.of(cacheOf(conh, "RL"), cacheOf(conh, "RL2"))) {
            // Each cache gets an updater whose removal step starts a thread that puts the cache
            // into the pool under "other." plus the table name. join makes that put finish inside
            // the removal call.
            cache.cacheUpdater = new LogTableCacheUpdater(cache.cacheID, cache.tableName, cache.antipattern) {
                @Override
                public void removeLogsForExpiredCacheids(ConnectionHandler c, List<String> ids) {
                    Thread other = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CachePool.getInstance().put("other." + cache.tableName, cache);
                        }
                    });
                    other.start();
                    try {
                        other.join();
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
            };
        }
        // Passes this process's own cache id in a modifiable list.
        CachePool.removeLogsForExpiredCaches(conh, new ArrayList<>(List.of(CacheRegistrationUtil.getCacheID())), false,
                cacheOf(conh, "RL").antipattern);
        // Four entries: the two table caches and the two "other." entries, so both removals
        // completed and both puts landed.
        assertEquals(4, JChemSearch.getCachedTables().size());
        JChemSearch.clearCache();
        conh.close();
    }

    /** The carbon chains C, CC, CCC, ... of the given count. */
    private static String[] chains(int count) {
        // For count 3 this gives C, CC and CCC. Inserted in order, they get cd_id 1, 2 and 3.
        String[] smiles = new String[count];
        for (int i = 0; i < count; i++) {
            smiles[i] = "C".repeat(i + 1);
        }
        return smiles;
    }

    private static void update(ConnectionHandler conh, String table, int id, String smiles) throws Exception {
        UpdateHandler uh = new UpdateHandler(conh, UpdateHandler.UPDATE, table, null);
        uh.setID(id);
        uh.setStructure(smiles);
        uh.execute();
        uh.close();
    }

    /**
     * Reads the property that the pool key is built from.
     */
    private static String repositoryUUID(ConnectionHandler conh) throws SQLException {
        return new DatabaseProperties(conh, false).getProperty("propertytable.identifier");
    }

    private static JChemCache<?> cacheOf(ConnectionHandler conh, String table) throws SQLException {
        // The key uses "PUBLIC." plus the name as given, so callers pass the upper-case table
        // name.
        return CachePool.getInstance().getCache(CachePool.getCacheHashKey(repositoryUUID(conh), "PUBLIC." + table));
    }

    private static List<Integer> ids(ConnectionHandler conh, String table) throws SQLException {
        List<Integer> ids = new ArrayList<>();
        Statement stmt = conh.getConnection().createStatement();
        try {
            // Sorted by cd_id to compare with the cache's own id list, which the assertions expect
            // in the same ascending order.
            ResultSet rs = stmt.executeQuery("SELECT cd_id FROM " + table + " ORDER BY cd_id");
            try {
                while (rs.next()) {
                    ids.add(rs.getInt(1));
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        return ids;
    }

    private static String smiles(ConnectionHandler conh, String table, int id) throws SQLException {
        Statement stmt = conh.getConnection().createStatement();
        try {
            // Reads the stored cd_smiles, which the tests compare with the bytes the cache holds
            // for that id.
            ResultSet rs = stmt.executeQuery("SELECT cd_smiles FROM " + table + " WHERE cd_id = " + id);
            try {
                rs.next();
                return rs.getString(1);
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
    }

}

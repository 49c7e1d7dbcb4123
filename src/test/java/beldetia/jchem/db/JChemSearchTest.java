/*
 * Checks JChemSearch end to end on small tables built by TestDatabase. It covers the search types,
 * query fingerprints, molfile query features, query tables, filters, orderings, result limits and
 * result tables, synchronous and asynchronous run modes, refusals, and error reporting with
 * diagnostics. The helpers build a search from a connection, table, options and query, run it and
 * return its hit ids, so most checks compare id arrays. STRUCTURES fixes the ids by insertion
 * order. phenylMolfile writes V2000 queries whose ring bonds, seventh atom and exocyclic bond
 * vary, so each test changes one query feature at a time.
 */
package beldetia.jchem.db;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolFormatException;
import beldetia.jchem.db.cache.CachePool;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.config.JChemConfiguration;
import beldetia.jchem.db.index.IMolIndexEntry;
import beldetia.jchem.db.index.NIOStoreIndexEntry;
import beldetia.jchem.db.status.observers.JCSObserver;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.options.HaltOnErrorOption;
import beldetia.util.ConnectionHandler;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Structure search through JChemSearch. */
public class JChemSearchTest {

    /** Ids 1 to 12. */
    private static final String[] STRUCTURES = { "c1ccccc1", "c1ccccc1O", "Cc1ccccc1O", "c1ccccc1N", "CCO", "CCCO",
            "CC(=O)O", "c1ccc2ccccc2c1", "C1CCCCC1", "Oc1ccc(O)cc1", "CCN", "OC1CCCCC1" };

    /**
     * Options are set before the query and nothing runs here, so callers can still change modes,
     * filters or ordering.
     */
    private static JChemSearch search(ConnectionHandler conh, String table, JChemSearchOptions options,
            String query) {
        JChemSearch search = new JChemSearch();
        search.setConnectionHandler(conh);
        search.setStructureTable(table);
        search.setSearchOptions(options);
        search.setQueryStructure(query);
        return search;
    }

    /**
     * Runs in whatever run mode is set, then reads all hit ids at once.
     */
    private static int[] run(JChemSearch search) throws Exception {
        search.run();
        return search.getResults();
    }

    /**
     * Every caller of this helper searches table S.
     */
    private static int[] hits(ConnectionHandler conh, int searchType, String query) throws Exception {
        return run(search(conh, "S", new JChemSearchOptions(searchType), query));
    }

    @Test
    void searchTypesFindWhatTheirRulesSay() throws Exception {
        ConnectionHandler conh = TestDatabase.table("S", 2, STRUCTURES);
        // substructure: exactly the structures containing phenol; SMARTS as SMARTS (aliphatic alcohols)
        assertArrayEquals(new int[] { 2, 3, 10 }, hits(conh, 2, "Oc1ccccc1"));
        // Ethanol, propanol and cyclohexanol have an OH on an sp3 carbon. The OH of acetic acid
        // sits on a carbonyl carbon and that of the phenols on aromatic carbons, so all of these
        // are left out.
        assertArrayEquals(new int[] { 5, 6, 12 }, hits(conh, 2, "[OX2H][CX4]"));

        // screening only: a superset, the screened structures; the same with the fingerprint alone
        JChemSearch screening = search(conh, "S", new JChemSearchOptions(1), "Oc1ccccc1");
        int[] screened = run(screening);
        List<Integer> screenedIds = new ArrayList<>();
        for (int id : screened) {
            screenedIds.add(id);
        }
        // Only containment is asserted, because screening may pass structures that the full match
        // would reject.
        assertTrue(screenedIds.containsAll(List.of(2, 3, 10)));
        // More than the three true hits pass the fingerprint screen for the SMARTS query.
        assertTrue(hits(conh, 1, "[OX2H][CX4]").length > 3);
        // For a screening-only search, the results equal the screened ids.
        assertArrayEquals(screened, screening.getScreenedResults());
        assertEquals(screened.length, screening.getScreenedCount());
        List<Integer> fp = new ArrayList<>();
        // The stored fingerprint of phenol (id 2) is read from each column whose name starts with
        // CD_FP, in column order, to be used as a query fingerprint.
        Statement stmt = conh.getConnection().createStatement();
        try {
            ResultSet rs = stmt.executeQuery("SELECT * FROM S WHERE cd_id = 2");
            try {
                rs.next();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    if (rs.getMetaData().getColumnName(i).startsWith("CD_FP")) {
                        fp.add(rs.getInt(i));
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        JChemSearch byFingerprint = search(conh, "S", new JChemSearchOptions(1), null);
        int[] queryFp = new int[fp.size()];
        for (int i = 0; i < queryFp.length; i++) {
            queryFp[i] = fp.get(i);
        }
        byFingerprint.setQueryFingerprint(queryFp);
        // A fingerprint query with no structure screens to the same ids as the phenol structure
        // did.
        assertArrayEquals(screened, run(byFingerprint));

        // similarity: ascending dissimilarities up to the threshold, the query itself first
        JChemSearchOptions similarity = new JChemSearchOptions(3);
        // 0.3 is the largest dissimilarity kept.
        similarity.setDissimilarityThreshold(0.3f);
        JChemSearch similar = search(conh, "S", similarity, "Oc1ccccc1");
        int[] similars = run(similar);
        float[] dissimilarities = similar.getDissimilarity();
        assertEquals(2, similars[0]);
        assertEquals(0f, dissimilarities[0]);
        for (int i = 1; i < dissimilarities.length; i++) {
            assertTrue(dissimilarities[i - 1] <= dissimilarities[i] && dissimilarities[i] <= 0.3f);
        }
        for (int id : similars) {
            // Naphthalene (8) and ethylamine (11) must fall outside the threshold.
            assertFalse(id == 8 || id == 11);
        }

        // duplicate: the stored copy, not its neighbour
        assertArrayEquals(new int[] { 2 }, hits(conh, 5, "OC1=CC=CC=C1"));

        // a query table is searched with a molecule: the stored queries that occur in it
        ConnectionHandler q = TestDatabase.table("Q", 4, "[OH]c", "[#7]", "C=O", "c1ccccc1", "[CX4][OH]");
        // 4-aminophenol contains the aromatic OH (1), a nitrogen (2) and a benzene ring (4). It
        // has no C=O and no OH on an sp3 carbon, so 3 and 5 do not match.
        assertArrayEquals(new int[] { 1, 2, 4 }, run(search(q, "Q", new JChemSearchOptions(2), "Oc1ccc(N)cc1")));
        conh.close();
        q.close();
    }

    @Test
    void fingerprintTellsBondOrdersApart() throws Exception {
        // Benzene, hexane, cyclohexane and hexatriene get ids 1 to 4.
        ConnectionHandler conh = TestDatabase.table("S", 2, "c1ccccc1", "CCCCCC", "C1CCCCC1", "C=CC=CC=C");
        // similarity: only benzene itself is at 0
        JChemSearchOptions similarity = new JChemSearchOptions(3);
        similarity.setDissimilarityThreshold(1f);
        JChemSearch similar = search(conh, "S", similarity, "c1ccccc1");
        // A threshold of 1 keeps every structure, so the list starts with benzene at 0 and the
        // next entry lies above 0.
        assertEquals(1, run(similar)[0]);
        assertEquals(0f, similar.getDissimilarity()[0]);
        assertTrue(similar.getDissimilarity()[1] > 0f);
        // a bond order the query leaves open sets no bit: the screen keeps aromatic and single rings
        assertArrayEquals(new int[] { 1, 3 }, hits(conh, 2, "[#6]1~[#6]~[#6]~[#6]~[#6]~[#6]~1"));
        conh.close();
    }

    /**
     * A V2000 molfile of a benzene ring (bonds of the ring type, 0 for Kekulé) with a seventh atom
     * on ring atom 6, joined by a bond of the type; the properties follow the bond block.
     */
    static String phenylMolfile(int ringBond, String seventh, int bond, String properties) {
        // The three blank lines form the header block; the counts line then declares 7 atoms and 7
        // bonds.
        StringBuilder mol = new StringBuilder("\n\n\n  7  7  0  0  0  0  0  0  0  0999 V2000\n");
        for (int i = 0; i < 7; i++) {
            // All coordinates are zero. The symbol is left-aligned in three columns: C for the six
            // ring atoms and the given symbol for atom 7.
            mol.append(String.format("    0.0000    0.0000    0.0000 %-3s 0  0  0  0  0  0  0  0  0  0  0  0\n",
                    i < 6 ? "C" : seventh));
        }
        for (int i = 1; i <= 6; i++) {
            // Bond i joins atom i to atom i % 6 + 1, and 6 to 1 closes the ring. With ringBond 0
            // the types alternate, since i % 2 + 1 gives 2, 1, 2, 1, 2, 1 for i = 1 to 6.
            mol.append(String.format("%3d%3d%3d  0  0  0  0\n", i, i % 6 + 1, ringBond > 0 ? ringBond : i % 2 + 1));
        }
        // The seventh bond joins ring atom 6 to atom 7. Property lines such as an atom list go
        // after the bond block and before M  END.
        return mol.append(String.format("  6  7%3d  0  0  0  0\n", bond)).append(properties).append("M  END\n").toString();
    }

    @Test
    void molfileQueriesMatchAsTheirQueryFeaturesSay() throws Exception {
        ConnectionHandler conh = TestDatabase.table("S", 2, "c1ccccc1", "Oc1ccccc1", "Cc1ccccc1O", "Nc1ccccc1",
                "OC1CCCCC1", "OC(=O)c1ccccc1");
        // the plain Kekulé ring is aromatic; an any bond (8) and an atom list (O, N) match as they say
        assertArrayEquals(new int[] { 2, 3 }, hits(conh, 2, phenylMolfile(0, "O", 8, "")));
        // The ALS line gives atom 7 an inclusion list (F) of two elements, O and N, which adds
        // aniline (4).
        assertArrayEquals(new int[] { 2, 3, 4 }, hits(conh, 2, phenylMolfile(0, "L", 1, "M  ALS   7  2 F O   N   \n")));
        // ring atoms joined by query bonds only (single or aromatic) match either; plain single bonds are not aromatic
        assertArrayEquals(new int[] { 2, 3, 5 }, hits(conh, 2, phenylMolfile(6, "O", 1, "")));
        // All-single ring bonds with any bond to O match only cyclohexanol, not the aromatic
        // phenols.
        assertArrayEquals(new int[] { 5 }, hits(conh, 2, phenylMolfile(1, "O", 8, "")));
        // Q is any atom but C and H, also in a molfile with no other query feature
        assertArrayEquals(new int[] { 2, 3, 4 }, hits(conh, 2, phenylMolfile(0, "Q", 1, "")));
        conh.close();
    }

    @Test
    void queryTablesStoreAndSearchMolfileQueries() throws Exception {
        ConnectionHandler conh = TestDatabase.open();
        StructureTableOptions options = new StructureTableOptions();
        options.name = "Q";
        options.tableType = 4;
        options.duplicateFiltering = true;
        // Duplicate filtering is on, so the repeated queries below are reported.
        UpdateHandler.createStructureTable(conh, options);
        UpdateHandler uh = new UpdateHandler(conh, UpdateHandler.INSERT, "Q", null);
        String[] queries = { phenylMolfile(0, "O", 8, ""), phenylMolfile(0, "L", 1, "M  ALS   7  2 F O   N   \n"),
                phenylMolfile(0, "O", 8, ""), phenylMolfile(0, "O", 1, ""), phenylMolfile(0, "O", 1, "") };
        int[] ids = { 1, 2, -1, 3, -3 }; // a duplicate gives minus its id; a plain molfile is stored as the query it is
        for (int i = 0; i < queries.length; i++) {
            uh.setStructure(queries[i]);
            // The third query repeats the first and the fifth repeats the fourth, giving -1 and
            // -3.
            assertEquals(ids[i], uh.execute(true));
        }
        uh.setEmptyStructuresAllowed(true); // an empty structure is stored as an empty query, never a duplicate
        for (int id = 4; id <= 5; id++) {
            uh.setStructure("");
            // Ids continue from 3, so the empty structures get 4 and 5 in turn.
            assertEquals(id, uh.execute(true));
        }
        uh.close();
        // Cresol matches the any-bond O query (1), the atom list through its O (2) and the
        // single-bond O query (3); the empty queries 4 and 5 are not among the hits.
        assertArrayEquals(new int[] { 1, 2, 3 }, run(search(conh, "Q", new JChemSearchOptions(2), "Cc1ccccc1O")));
        // Aniline matches only the atom list, since the other queries need an oxygen.
        assertArrayEquals(new int[] { 2 }, run(search(conh, "Q", new JChemSearchOptions(2), "Nc1ccccc1")));
        // Cyclohexanol has no aromatic ring, so no stored query matches it.
        assertArrayEquals(new int[0], run(search(conh, "Q", new JChemSearchOptions(2), "OC1CCCCC1")));
        conh.close();
    }

    @Test
    void filtersOrderingsMaximumAndResultTable() throws Exception {
        ConnectionHandler conh = TestDatabase.table("S", 2, STRUCTURES);
        // "O" matches each structure with an oxygen: ids 2, 3, 5, 6, 7, 10 and 12.
        assertArrayEquals(new int[] { 2, 3, 5, 6, 7, 10, 12 }, hits(conh, 2, "O"));
        JChemSearchOptions nonHits = new JChemSearchOptions(2);
        nonHits.setReturnsNonHits(true);
        // Non-hits are the complement: benzene, aniline, naphthalene, cyclohexane and ethylamine.
        assertArrayEquals(new int[] { 1, 4, 8, 9, 11 }, run(search(conh, "S", nonHits, "O")));

        JChemSearchOptions filtered = new JChemSearchOptions(2);
        filtered.setFilterQuery("SELECT cd_id FROM S WHERE cd_id > 5 ORDER BY cd_id DESC");
        // Hits are restricted to the ids the filter query returns and follow its descending order.
        // The second form checks that line breaks in the query are accepted.
        assertArrayEquals(new int[] { 12, 10, 7, 6 }, run(search(conh, "S", filtered, "O")));
        filtered.setFilterQuery("SELECT cd_id FROM S\nWHERE cd_id > 5\nORDER BY cd_id DESC");
        assertArrayEquals(new int[] { 12, 10, 7, 6 }, run(search(conh, "S", filtered, "O")));

        JChemSearch listed = search(conh, "S", new JChemSearchOptions(2), "O");
        listed.setFilterIDList(new int[] { 12, 3, 6, 1 });
        listed.setFilterIDNotList(new int[] { 6 });
        listed.setOrder(JChemSearch.ORDERING_BY_FILTER_ID_LIST);
        // 12 and 3 are hits, 6 is removed by the not-list, and 1 is no hit. The order is that of
        // the filter list.
        assertArrayEquals(new int[] { 12, 3 }, run(listed));

        // the maximum hit count trims; the result table is created, appended to and replaced
        JChemSearchOptions two = new JChemSearchOptions(2);
        two.setMaxResultCount(2);
        JChemSearch limited = search(conh, "S", two, "O");
        limited.setResultTable("HITS");
        limited.setResultTableMode(JChemSearch.CREATE_OR_REPLACE_RESULT_TABLE);
        // Two of the seven hits are kept: 2 and 3, the lowest ids.
        assertArrayEquals(new int[] { 2, 3 }, run(limited));
        assertTrue(limited.isMaxResultCountReached());
        assertEquals(2, TestDatabase.count(conh, "SELECT COUNT(*) FROM HITS"));
        limited.setResultTableMode(JChemSearch.APPEND_TO_RESULT_TABLE);
        limited.setFilterIDList(new int[] { 12 });
        run(limited);
        // Appending hit 12 adds one row to the two already there.
        assertEquals(3, TestDatabase.count(conh, "SELECT COUNT(*) FROM HITS WHERE cd_id IN (2, 3, 12)"));
        // an append that fails midway adds nothing
        limited.setFilterIDList(new int[] { 5, 12 });
        assertThrows(SQLException.class, new Executable() {
            @Override
            public void execute() throws Throwable {
                run(limited);
            }
        });
        // The count stays at 3, so neither 5 nor 12 was added.
        assertEquals(3, TestDatabase.count(conh, "SELECT COUNT(*) FROM HITS"));
        limited.setFilterIDList(null);
        // The new options drop the maximum of 2, and replacing the table leaves exactly the seven
        // hits of "O".
        limited.setSearchOptions(new JChemSearchOptions(2));
        limited.setResultTableMode(JChemSearch.CREATE_OR_REPLACE_RESULT_TABLE);
        run(limited);
        assertEquals(7, TestDatabase.count(conh, "SELECT COUNT(*) FROM HITS"));
        conh.close();
    }

    @Test
    void runModesAndRefusals() throws Exception {
        ConnectionHandler conh = TestDatabase.table("S", 2, STRUCTURES);
        JChemSearch async = search(conh, "S", new JChemSearchOptions(2), "Oc1ccccc1");
        async.setRunMode(JChemSearch.RUN_MODE_ASYNCH_COMPLETE);
        async.run();
        // Waiting before reading makes sure the asynchronous search has finished.
        async.waitUntilSearchComplete();
        assertArrayEquals(new int[] { 2, 3, 10 }, async.getResults());

        JChemSearch progressive = search(conh, "S", new JChemSearchOptions(2), "Oc1ccccc1");
        progressive.setRunMode(JChemSearch.RUN_MODE_ASYNCH_PROGRESSIVE);
        // Without ordering, hits arrive as they are found, so they are sorted before the
        // comparison.
        progressive.setOrder(JChemSearch.NO_ORDERING);
        progressive.run();
        List<Integer> found = new ArrayList<>();
        while (progressive.hasMoreHits()) {
            found.add(progressive.getNextHit());
        }
        // After hasMoreHits reports false, no new hits remain to fetch.
        assertEquals(0, progressive.getAvailableNewHits(5).length);
        progressive.waitUntilSearchComplete();
        Collections.sort(found);
        assertEquals(List.of(2, 3, 10), found);

        // refusals with the code's messages
        JChemSearch similarity = search(conh, "S", new JChemSearchOptions(3), "Oc1ccccc1");
        similarity.setRunMode(JChemSearch.RUN_MODE_ASYNCH_PROGRESSIVE);
        similarity.setOrder(JChemSearch.NO_ORDERING);
        // The run itself does not fail. The refusal surfaces later as the cause of an
        // IllegalStateException from getResults.
        similarity.run();
        similarity.waitUntilSearchComplete();
        assertEquals("Progressive return of hits is not supported with similarity search.",
                assertThrows(IllegalStateException.class, new Executable() {
                    @Override
                    public void execute() throws Throwable {
                        similarity.getResults();
                    }
                }).getCause().getMessage());
        // hasMoreHits returns false rather than throwing, while getAvailableNewHits throws.
        assertFalse(similarity.hasMoreHits());
        assertThrows(DatabaseSearchException.class, new Executable() {
            @Override
            public void execute() throws Throwable {
                similarity.getAvailableNewHits(5);
            }
        });
        JChemSearch noTable = new JChemSearch();
        noTable.setConnectionHandler(conh);
        assertEquals("Target structure table is not set.",
                assertThrows(IllegalArgumentException.class, new Executable() {
                    @Override
                    public void execute() throws Throwable {
                        // Without a structure table, run fails with this message.
                        noTable.run();
                    }
                }).getMessage());
        conh.close();
    }

    @Test
    void reportsIncidentsAndRecordsDiagnostics() throws Exception {
        ConnectionHandler conh = TestDatabase.table("DG", 2, "c1ccccc1O", "Cc1ccccc1O", "c1ccccc1", "CCO");
        // The SMILES of id 1 is overwritten with text that cannot be parsed, so that structure
        // cannot be loaded.
        TestDatabase.execute(conh, "UPDATE DG SET cd_smiles = 'c1ccccc1O(' WHERE cd_id = 1");
        JCSObserver observer = new JCSObserver();
        JChemSearch search = new JChemSearch(observer);
        search.setConnectionHandler(conh);
        search.setStructureTable("DG");
        search.setQueryStructure("Oc1ccccc1");
        JChemSearchOptions options = new JChemSearchOptions(2);
        // With halting off, the search reports the load error and carries on.
        options.setHaltOnError(HaltOnErrorOption.NO);
        search.setSearchOptions(options);
        File dump = new File("diagnostics.txt");
        JChemConfiguration.getInstance().setDiagnosticsMode(true);
        try {
            // the unreadable structure is reported and left out
            assertArrayEquals(new int[] { 2 }, run(search));
            // The screen passes two structures; with phenol unreadable, only cresol (2) matches.
            assertEquals(2, observer.getPositiveScreenCount());
            assertEquals(1, observer.getReportedStructureLoadErrorCount());

            // each compared structure has its times, and the store's dump writes them
            String key = null;
            // The cache key for the table ends with ".DG"; the loop takes the first such key.
            for (String k : JChemSearch.getCachedTables().keySet()) {
                if (k.endsWith(".DG")) {
                    key = k;
                    break;
                }
            }
            JChemCache<?> cache = CachePool.getInstance().getCache(key);
            for (IMolIndexEntry entry : cache) {
                // With diagnostics on, each cache entry records exactly one timing.
                assertEquals(1, entry.getDiagnostics().getCount());
            }
            ((NIOStoreIndexEntry) cache.iterator().next()).getCorrespondingStore().dumpDiagnosticsIntoFile();
            // The dump is written to diagnostics.txt in the working directory and is expected to
            // hold five lines.
            assertEquals(5, Files.readAllLines(dump.toPath()).size());
        } finally {
            // Diagnostics mode is global configuration, so it is switched off and the dump deleted
            // even when an assertion fails.
            JChemConfiguration.getInstance().setDiagnosticsMode(false);
            dump.delete();
        }

        // halting on errors (the default) fails the search; a query that cannot be read too
        search.setSearchOptions(new JChemSearchOptions(2));
        // The default options halt on error, so the unreadable row now fails the run.
        assertThrows(SQLException.class, new Executable() {
            @Override
            public void execute() throws Throwable {
                search.run();
            }
        });
        // Now the query itself cannot be parsed. The run fails with MolFormatException, and the
        // observer records a query init error.
        search.setQueryStructure("C1CC(");
        assertThrows(MolFormatException.class, new Executable() {
            @Override
            public void execute() throws Throwable {
                search.run();
            }
        });
        assertTrue(observer.isQInitErrorOccured());
        conh.close();
    }
}

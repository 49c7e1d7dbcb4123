/*
 * Checks duplicate detection on structure tables built by TestDatabase: direct lookups through
 * DuplicateSearcher, the duplicate filtering UpdateHandler applies on insert, tautomer-aware
 * matching set by a table option, and a searcher fed by a cache that must catch up with rows added
 * after it was attached. The mol helper turns SMILES into a molecule. The insert helper runs one
 * insert and returns the id that UpdateHandler.execute gives back. A stored duplicate comes back
 * as its id from the searcher and as minus that id from a filtered insert.
 */
package beldetia.jchem.db;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.jchem.base.persist.PersistenceObjectFactory;
import beldetia.jchem.base.persist.impl.CachedTargetCollectionMetaData;
import beldetia.jchem.base.persist.search.TargetCollectionMetaData;
import beldetia.jchem.db.cache.CachePool;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.MolHandler;

import org.junit.jupiter.api.Test;

/** Duplicate search through DuplicateSearcher, and the duplicate filtering of inserts. */
public class DuplicateSearcherTest {

    private static Molecule mol(String smiles) throws Exception {
        return new MolHandler(smiles).getMolecule();
    }

    /**
     * Returns the new row's id, or minus the duplicate's id when filtering rejects the structure.
     */
    private static int insert(UpdateHandler uh, String structure) throws Exception {
        uh.setStructure(structure);
        return uh.execute(true);
    }

    @Test
    void findsStoredDuplicatesAndFiltersInserts() throws Exception {
        // Ids follow insertion order: 1 phenol, 2 cresol, 3 ethanol.
        ConnectionHandler conh = TestDatabase.table("DS", 2, "c1ccccc1O", "Cc1ccccc1O", "CCO");
        DuplicateSearcher searcher = new DuplicateSearcher(conh, "DS", false);
        // Phenol written in another atom order still finds id 1; aniline has no match and gives
        // -1.
        assertEquals(1, searcher.searchDuplicateID(mol("Oc1ccccc1"), null));
        assertEquals(-1, searcher.searchDuplicateID(mol("Nc1ccccc1"), null));
        // plain explicit hydrogens count as implicit ones
        assertEquals(1, searcher.searchDuplicateID(mol("[H]Oc1ccccc1"), null));
        // the two-argument search computes its own values, not those of the last call
        assertEquals(3, searcher.searchDuplicateID(mol("OCC"), null, "CCO".hashCode(), "CCO", null));
        // This repeats an earlier lookup after the five-argument call, to show that call left
        // nothing behind that changes later searches.
        assertEquals(-1, searcher.searchDuplicateID(mol("Nc1ccccc1"), null));
        searcher.close();
        // when updating, the record itself is no duplicate
        DuplicateSearcher updating = new DuplicateSearcher(conh, "DS", true);
        // With the updating flag, the id passed is the record being updated. Excluding 3 leaves no
        // ethanol to match, while excluding 1 still finds 3.
        assertEquals(-1, updating.searchDuplicateID(mol("CCO"), 3L));
        assertEquals(3, updating.searchDuplicateID(mol("CCO"), 1L));
        updating.close();

        // filtering on: minus the duplicate's id, nothing stored
        UpdateHandler uh = new UpdateHandler(conh, UpdateHandler.INSERT, "DS", null);
        uh.setDuplicateFiltering(UpdateHandler.DUPLICATE_FILTERING_ON);
        // Kekulé phenol duplicates id 1, so -1 is returned and nothing is stored.
        assertEquals(-1, insert(uh, "OC1=CC=CC=C1"));
        assertEquals(-1, insert(uh, "[H]Oc1ccccc1"));
        // Propanol is new and gets id 4; written in reverse it then duplicates that row, giving
        // -4. The table ends with four rows.
        assertEquals(4, insert(uh, "CCCO"));
        assertEquals(-4, insert(uh, "OCCC"));
        uh.close();
        assertEquals(4, TestDatabase.count(conh, "SELECT COUNT(*) FROM DS"));
        conh.close();

        // the table option turns it on as well
        conh = TestDatabase.open();
        StructureTableOptions options = new StructureTableOptions();
        options.name = "DT";
        options.duplicateFiltering = true;
        // Filtering is requested at creation, so the handler below filters without
        // setDuplicateFiltering being called.
        UpdateHandler.createStructureTable(conh, options);
        uh = new UpdateHandler(conh, UpdateHandler.INSERT, "DT", null);
        assertEquals(1, insert(uh, "CCN"));
        assertEquals(-1, insert(uh, "NCC"));
        uh.close();
        conh.close();
    }

    @Test
    void findsTautomersWhereTheTableSaysSo() throws Exception {
        // Each round opens its own database, so the same table name can be reused.
        for (boolean tautomers : new boolean[] {true, false}) {
            ConnectionHandler conh = TestDatabase.open();
            StructureTableOptions options = new StructureTableOptions();
            options.name = "TT";
            options.duplicateFiltering = true;
            options.tautomerDuplicateChecking = tautomers;
            UpdateHandler.createStructureTable(conh, options);
            UpdateHandler uh = new UpdateHandler(conh, UpdateHandler.INSERT, "TT", null);
            assertEquals(1, insert(uh, "Oc1ccccn1"));
            // 2-hydroxypyridine and 2-pyridone are tautomers. With the option on, the second
            // insert is rejected as -1. With it off, the second is stored as id 2, and the
            // searcher then finds it as itself.
            assertEquals(tautomers ? -1 : 2, insert(uh, "O=c1cccc[nH]1"));
            uh.close();
            DuplicateSearcher searcher = new DuplicateSearcher(conh, "TT", false);
            assertEquals(tautomers ? 1 : 2, searcher.searchDuplicateID(mol("O=c1cccc[nH]1"), null));
            searcher.close();
            conh.close();
        }
    }

    @Test
    void bringsItsCacheCurrentBeforeSearching() throws Exception {
        // The table holds only ethanol, as id 1.
        ConnectionHandler conh = TestDatabase.table("DC", 0, "CCO");
        DuplicateSearcher searcher = new DuplicateSearcher(conh, "DC", false);
        TargetCollectionMetaData metaData = new CachedTargetCollectionMetaData(
                PersistenceObjectFactory.createStructureCollectionMetaData(conh, false, "DC"));
        CachePool pool = CachePool.getInstance();
        JChemObserverImpl observer = JChemObserverImpl.create(null);
        // The cache is built from the same pool, connection and cached metadata as the table,
        // composing a structure cache factory and a screener cache factory.
        searcher.setJChemCache(ComposingCacheFactory.createCache(pool, conh, metaData,
                new ComposingCacheFactory.DefaultJChemCacheFactory(pool, conh, metaData,
                        MarkushTableInfo.getMarkushDescriptorNames(), observer, null),
                new ComposingCacheFactory.DefaultScreenerCacheFactory(conh, metaData, observer)), true);
        // the cache is loaded first, then kept current through the change log
        assertEquals(1, searcher.searchDuplicateID(mol("OCC"), null));
        // This row is added after the first search, so it can be found as id 2 only if the cache
        // takes in the change.
        TestDatabase.insert(conh, "DC", "CCN");
        assertEquals(2, searcher.searchDuplicateID(mol("NCC"), null));
        searcher.close();
        conh.close();
    }
}

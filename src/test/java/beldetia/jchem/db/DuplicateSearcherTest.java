package beldetia.jchem.db;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.MolHandler;

import org.junit.jupiter.api.Test;

/** Job 16, and the duplicate filtering of job 8. */
public class DuplicateSearcherTest {

    private static Molecule mol(String smiles) throws Exception {
        return new MolHandler(smiles).getMolecule();
    }

    private static int insert(UpdateHandler uh, String structure) throws Exception {
        uh.setStructure(structure);
        return uh.execute(true);
    }

    @Test
    void findsStoredDuplicatesAndFiltersInserts() throws Exception {
        ConnectionHandler conh = TestDatabase.table("DS", 2, "c1ccccc1O", "Cc1ccccc1O", "CCO");
        DuplicateSearcher searcher = new DuplicateSearcher(conh, "DS", false);
        assertEquals(1, searcher.searchDuplicateID(mol("Oc1ccccc1"), null));
        assertEquals(-1, searcher.searchDuplicateID(mol("Nc1ccccc1"), null));
        searcher.close();
        // when updating, the record itself is no duplicate
        DuplicateSearcher updating = new DuplicateSearcher(conh, "DS", true);
        assertEquals(-1, updating.searchDuplicateID(mol("CCO"), 3L));
        assertEquals(3, updating.searchDuplicateID(mol("CCO"), 1L));
        updating.close();

        // filtering on: minus the duplicate's id, nothing stored
        UpdateHandler uh = new UpdateHandler(conh, UpdateHandler.INSERT, "DS", null);
        uh.setDuplicateFiltering(UpdateHandler.DUPLICATE_FILTERING_ON);
        assertEquals(-1, insert(uh, "OC1=CC=CC=C1"));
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
        UpdateHandler.createStructureTable(conh, options);
        uh = new UpdateHandler(conh, UpdateHandler.INSERT, "DT", null);
        assertEquals(1, insert(uh, "CCN"));
        assertEquals(-1, insert(uh, "NCC"));
        uh.close();
        conh.close();
    }
}

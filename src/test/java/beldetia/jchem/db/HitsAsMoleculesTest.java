/*
 * Checks how JChemSearch returns hits as molecules: with chosen data fields and hit colouring,
 * inside a HitDisplayTool together with their stored sources, and as an R-group decomposition. The
 * search helper builds a substructure search (options type 2) on table S. Hit ids are then passed
 * explicitly, so the returned objects follow the ids given rather than the search's own result
 * order. The last test also covers calls made before any run, after the structure table changes,
 * and with no table set.
 */
package beldetia.jchem.db;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.RgDecompResults;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayTool;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Hits as molecules, in a display tool and as an R-group decomposition. */
public class HitsAsMoleculesTest {

    private static JChemSearch search(ConnectionHandler conh, String query) throws Exception {
        JChemSearch search = new JChemSearch();
        search.setConnectionHandler(conh);
        search.setStructureTable("S");
        // Every search built here targets table S with type 2 options; only the query varies.
        search.setSearchOptions(new JChemSearchOptions(2));
        search.setQueryStructure(query);
        return search;
    }

    private static HitColoringAndAlignmentOptions options(boolean coloring, boolean alignment) {
        HitColoringAndAlignmentOptions options = new HitColoringAndAlignmentOptions();
        options.coloring = coloring;
        options.alignment = alignment;
        return options;
    }

    @Test
    void hitsAsMoleculesInTheOrderAskedWithDataFieldsAndColouring() throws Exception {
        ConnectionHandler conh = TestDatabase.table("S", 2, "CCO", "Oc1ccccc1C", "Oc1ccccc1", "c1ccccc1");
        JChemSearch search = search(conh, "Oc1ccccc1");
        search.run();
        List<Object[]> values = new ArrayList<>();
        // Ids 3 then 2 come back in that order. The values list receives one array per hit,
        // holding the requested columns in the order they are named.
        Molecule[] hits = search.getHitsAsMolecules(new int[] { 3, 2 }, options(true, false),
                List.of("cd_id", "cd_formula"), values);
        assertEquals("C6H6O", hits[0].getFormula());
        assertEquals("C7H8O", hits[1].getFormula());
        assertArrayEquals(new Object[] { 3, "C6H6O" }, values.get(0));
        assertArrayEquals(new Object[] { 2, "C7H8O" }, values.get(1));
        // the hydroxy and the ring are marked in the cresol, not its methyl nor the bond to it
        assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5, 6 }, hits[1].getHitAtoms());
        assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5, 6 }, hits[1].getHitBonds());
        // Null options give uncoloured molecules, so no hit atoms are set.
        assertEquals(0, search.getHitsAsMolecules(new int[] { 2 }, null, null, null)[0].getHitAtoms().length);
        conh.close();
    }

    @Test
    void displayToolHoldsTheHitsAndTheirSources() throws Exception {
        ConnectionHandler conh = TestDatabase.table("S", 2, "CCO", "Oc1ccccc1C", "Oc1ccccc1");
        // asked before a search: the table's collection goes to the search too
        JChemSearch search = search(conh, "Oc1ccccc1");
        List<Molecule> molecules = new ArrayList<>();
        List<byte[]> sources = new ArrayList<>();
        // This is called before run. The lists collect one molecule and one source per id, in the
        // order 2, 3.
        HitDisplayTool tool = search.getHitsAsHitDisplayTool(new int[] { 2, 3 }, options(false, true), null,
                null, molecules, sources);
        assertEquals(List.of(tool.getMolecules()), molecules);
        search.run();
        // The later run still finds both phenols, and the source of id 2 is its stored SMILES
        // text.
        assertArrayEquals(new int[] { 2, 3 }, search.getResults());
        assertEquals("Oc1ccccc1C", new String(sources.get(0)));
        // not coloured
        assertEquals(0, molecules.get(0).getHitAtoms().length);
        conh.close();
    }

    @Test
    void rgroupDecompositionGivesScaffoldAndLigands() throws Exception {
        ConnectionHandler conh = TestDatabase.table("S", 2, "Cc1ccccc1", "c1ccccc1", "Oc1ccccc1", "CCO");
        JChemSearch search = search(conh, "c1ccccc1[*:1]");
        search.run();
        int[] hits = search.getResults();
        // Ethanol has no benzene ring and is not a hit; on plain benzene the attachment point
        // matches a hydrogen.
        assertArrayEquals(new int[] { 1, 2, 3 }, hits);
        // With the R-label attachment style, one R-group numbered 1 is found, and each ligand
        // carries the R1 label in its CXSMILES.
        RgDecompResults labelled = search.getHitsAsRgDecomp(hits, RgDecompResults.ATTACHMENT_RLABEL);
        assertArrayEquals(new int[] { 1 }, labelled.getRgroupNumbers());
        String[] ligands = { "C* |$;R1$|", "[H]* |$;R1$|", "O* |$;R1$|" };
        for (int i = 0; i < hits.length; i++) {
            assertEquals(ligands[i], labelled.getLigand(i, 1).toFormat("cxsmiles"));
            // All three hits share the same phenyl scaffold with one open attachment.
            assertEquals("c1ccc(cc1)*", labelled.getScaffold(i).getUniqueSmiles());
        }
        // before any search, and after a change of table without a new search: the current table's rows
        assertEquals("C* |$;R1$|", search(conh, "c1ccccc1[*:1]").getHitsAsRgDecomp(new int[] { 1 },
                RgDecompResults.ATTACHMENT_RLABEL).getLigand(0, 1).toFormat("cxsmiles"));
        StructureTableOptions other = new StructureTableOptions();
        other.name = "T";
        other.tableType = 2;
        UpdateHandler.createStructureTable(conh, other);
        TestDatabase.insert(conh, "T", "Nc1ccccc1");
        // The table is switched without running again, so the decomposition must read id 1 from T
        // and give the aniline ligand.
        search.setStructureTable("T");
        assertEquals("N* |$;R1$|", search.getHitsAsRgDecomp(new int[] { 1 }, RgDecompResults.ATTACHMENT_RLABEL)
                .getLigand(0, 1).toFormat("cxsmiles"));

        JChemSearch noTable = new JChemSearch();
        noTable.setConnectionHandler(conh);
        assertEquals("Target structure table is not set.",
                assertThrows(IllegalArgumentException.class, new Executable() {
                    @Override
                    public void execute() throws Throwable {
                        // Without a table the call fails with this message before any hit is read.
                        noTable.getHitsAsMolecules(hits, null, null, null);
                    }
                }).getMessage());
        conh.close();
    }
}

/*
 * Exercises SQLToFileHandler, which writes the rows of a table to a stream, one row per
 * writeNext() call until that returns false, and is closed afterwards. fill() creates and
 * populates tables through UpdateHandler. The export() overloads build a TableInfo, choose the
 * format's default fields and drive a handler to the end. The output is parsed back with CDK
 * readers and parsers to check structures, data fields and atom counts. The tests cover SDF
 * (format 2), SMILES (3), a delimited table (4), RDF (5), an XML form with map and stereo
 * attributes (6) and rxn (7). They also cover row selection by condition, id list and custom
 * select, and the errors for the wrong kind of structure.
 */
package beldetia.jchem.db;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolFormatException;
import beldetia.util.ConnectionHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.io.MDLRXNV2000Reader;
import org.openscience.cdk.io.iterator.IteratingSDFReader;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

class SQLToFileHandlerTest {

    /** Heavy atom counts of the three molecules of fill(), in CD_ID order. */
    private static final int[] ATOMS = {3, 6, 4};

    @Test
    void exportsTableToSdfWithDataFields() throws Exception {
        // Three molecules named n1 to n3, with cd_id 1 to 3.
        ConnectionHandler conh = fill(TestDatabase.open(), "MOLS", 0, "CCO", "c1ccccc1", "CC(=O)O");
        TableInfo tableInfo = TableInfo.getTableInfo(conh, new Properties(), "MOLS");
        // The connected fields and the format 2 defaults decide the SDF data fields: CD_ID and
        // NAME are written, CD_FORMULA is not, as the loop at the end checks.
        tableInfo.autoConnectFieldsForExport();
        tableInfo.selectDefaults(2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SQLToFileHandler handler = new SQLToFileHandler(conh, "MOLS", out, tableInfo, 2, "", "\n");
        // the number of rows to export, before and while writing them, and of an id list
        assertEquals(3, handler.getResultSize());
        // The size stays 3 while rows are written, so it counts the whole result rather than the
        // rows left.
        while (handler.writeNext()) {
            assertEquals(3, handler.getResultSize());
        }
        handler.close();
        // With the id list {3, 1}, the size counts only the two listed rows.
        SQLToFileHandler selected = new SQLToFileHandler(conh, "MOLS", new ByteArrayOutputStream(), tableInfo, 2, "",
                "\n", "\t", "\"", true, new int[] {3, 1}, null, null, null);
        assertEquals(2, selected.getResultSize());
        selected.close();

        List<IAtomContainer> mols = readSdf(out.toString(StandardCharsets.UTF_8.name()));
        assertEquals(3, mols.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(ATOMS[i], mols.get(i).getAtomCount());
            // SDF data values read back as strings, hence String.valueOf for the id.
            assertEquals(String.valueOf(i + 1), mols.get(i).getProperty("CD_ID"));
            assertEquals("n" + (i + 1), mols.get(i).getProperty("NAME"));
            assertNull(mols.get(i).getProperty("CD_FORMULA"));
        }
    }

    @Test
    void exportsSmilesAndTheTableFormat() throws Exception {
        ConnectionHandler conh = fill(TestDatabase.open(), "MOLS", 0, "CCO", "c1ccccc1", "CC(=O)O");
        SmilesParser sp = new SmilesParser(SilentChemObjectBuilder.getInstance());
        // Format 3 writes one SMILES per line, using the "\n" line separator.
        String[] smiles = export(conh, 3, "").split("\n");
        assertEquals(3, smiles.length);
        for (int i = 0; i < 3; i++) {
            assertEquals(ATOMS[i], sp.parseSmiles(smiles[i]).getAtomCount());
        }

        // Format 4: header, then one line per row, the structure as base64 of the stored text.
        String[] lines = export(conh, 4, "").split("\n");
        // One header line plus one line for each of the three rows.
        assertEquals(4, lines.length);
        // Cells are tab-separated and wrapped in double quotes, the delimiter and quote that
        // export() picks when no custom select is given.
        assertEquals("\"[Structure]\"\t\"CD_ID\"\t\"NAME\"", lines[0]);
        String[] cells = lines[2].split("\t");
        // The quotes are stripped before base64 decoding; the second row decodes to benzene, with
        // six atoms.
        assertEquals(6, sp.parseSmiles(new String(Base64.getDecoder().decode(cells[0].replace("\"", "")),
                StandardCharsets.UTF_8)).getAtomCount());
        assertEquals("\"2\"", cells[1]);
        assertEquals("\"n2\"", cells[2]);
    }

    @Test
    void exportsReactionsAndRefusesTheWrongKind() throws Exception {
        // A type 1 table holds two reactions named n1 and n2; the one-molecule MOLS table is for
        // the mismatch check.
        ConnectionHandler conh = fill(TestDatabase.open(), "RXNS", 1, "CC=O.O>>CC(O)O", "CC>>C=C");
        fill(conh, "MOLS", 0, "CCO");
        String rxn = export(conh, "RXNS", 7, "");
        // rxn records are separated by $$$$ lines, so the split yields one piece per reaction.
        String[] records = rxn.split("\\$\\$\\$\\$\n");
        assertEquals(2, records.length);
        // The first reaction, CC=O.O>>CC(O)O, has two reactants and one product.
        IReaction first = new MDLRXNV2000Reader(new StringReader(records[0]))
                .read(SilentChemObjectBuilder.getInstance().newInstance(IReaction.class));
        assertEquals(2, first.getReactantCount());
        assertEquals(1, first.getProductCount());

        String rdf = export(conh, "RXNS", 5, "");
        assertTrue(rdf.startsWith("$RDFILE 1\n$DATM"));
        String[] rdfRecords = rdf.split("\\$RFMT\n");
        // Splitting on $RFMT gives the file header plus two records, so index 2 is the second
        // reaction, CC>>C=C, with NAME n2 and one reactant.
        assertEquals(3, rdfRecords.length);
        assertTrue(rdfRecords[2].contains("$DTYPE NAME\n$DATUM n2\n"));
        IReaction second = new MDLRXNV2000Reader(new StringReader(rdfRecords[2]))
                .read(SilentChemObjectBuilder.getInstance().newInstance(IReaction.class));
        assertEquals(1, second.getReactantCount());

        MolFormatException e = assertThrows(MolFormatException.class, new Executable() {
            @Override
            public void execute() throws Throwable {
                // Format 1 refuses a reaction table.
                export(conh, "RXNS", 1, "");
            }
        });
        assertEquals("Cannot export reaction to mol / mol2 / sdf format. Please try to export into rxn or rdf format.",
                e.getMessage());
        e = assertThrows(MolFormatException.class, new Executable() {
            @Override
            public void execute() throws Throwable {
                // Format 7 refuses a table of plain molecules.
                export(conh, "MOLS", 7, "");
            }
        });
        assertEquals("Cannot export structure to rxn / rdf format, not a reaction.", e.getMessage());
    }

    @Test
    void exportsOnlyTheSelectedRows() throws Exception {
        ConnectionHandler conh = fill(TestDatabase.open(), "MOLS", 0, "CCO", "c1ccccc1", "CC(=O)O");
        // The conditions text is a WHERE clause, and only n2 passes it.
        List<IAtomContainer> mols = readSdf(export(conh, 2, "WHERE NAME = 'n2'"));
        assertEquals(1, mols.size());
        assertEquals("n2", mols.get(0).getProperty("NAME"));

        TableInfo tableInfo = TableInfo.getTableInfo(conh, new Properties(), "MOLS");
        tableInfo.autoConnectFieldsForExport();
        // Only cd_id is selected, so NAME is absent from the records below.
        tableInfo.selectFields("cd_id");
        // The ids {3, 1} come back in cd_id order, 1 then 3, not in list order.
        mols = readSdf(export(conh, "MOLS", tableInfo, 2, "", new int[] {3, 1}, null, null));
        assertEquals(2, mols.size());
        assertEquals("1", mols.get(0).getProperty("CD_ID"));
        assertEquals("3", mols.get(1).getProperty("CD_ID"));
        assertNull(mols.get(1).getProperty("NAME"));

        // With a custom select, its columns are written in its DESC row order, the names array
        // supplies the header "Title" for NAME, and export() switches to ";" and "'".
        String[] lines = export(conh, "MOLS", tableInfo, 4, "", null,
                "SELECT CD_STRUCTURE, NAME FROM MOLS WHERE CD_ID > 1 ORDER BY CD_ID DESC",
                new String[] {"Title"}).split("\n");
        // The select yields rows 3 and 2 after the header.
        assertEquals(3, lines.length);
        assertEquals("'[Structure]';'Title'", lines[0]);
        assertTrue(lines[1].endsWith(";'n3'"));
        assertTrue(lines[2].endsWith(";'n2'"));

        // rows a custom select gives no structure: an empty structure, an empty structure cell
        fill(conh, "S", 0, "CCO");
        // The LEFT JOIN matches only n1 in S, so MOLS rows 2 and 3 get a null CD_STRUCTURE.
        String join = "SELECT S.CD_STRUCTURE, MOLS.NAME FROM MOLS LEFT JOIN S ON S.NAME = MOLS.NAME ORDER BY MOLS.CD_ID";
        mols = readSdf(export(conh, "MOLS", tableInfo, 2, "", null, join, null));
        // The third record, n3, has a null structure and is written with no atoms, keeping its
        // NAME.
        assertEquals(0, mols.get(2).getAtomCount());
        assertEquals("n3", mols.get(2).getProperty("NAME"));
        lines = export(conh, "MOLS", tableInfo, 4, "", null, join, null).split("\n");
        // In format 4 the null structure becomes an empty quoted cell.
        assertEquals("'';'n3'", lines[3]);
    }

    @Test
    void exportsKeepAtomMapsAndWedges() throws Exception {
        ConnectionHandler conh = fill(TestDatabase.open(), "RXNS", 1, "[CH3:1][OH:2]>>[CH2:1]=[O:2]");
        fill(conh, "MOLS", 0, "C[C@@H](C(=O)O)N");
        // SMILES export keeps the atom map numbers exactly as stored.
        assertEquals("[CH3:1][OH:2]>>[CH2:1]=[O:2]\n", export(conh, "RXNS", 3, ""));
        // mrvMap="1" occurs twice, once for the mapped carbon on each side of the reaction: the
        // split gives three pieces, and 3 - 1 = 2.
        assertEquals(2, export(conh, "RXNS", 6, "").split("mrvMap=\"1\"").length - 1);
        // one wedge or hash, from the stereocentre a2
        String[] wedges = export(conh, 6, "").split("<bondStereo>");
        // Two pieces around <bondStereo> mean exactly one stereo bond element.
        assertEquals(2, wedges.length);
        // The text before that element ends with its bond's opening tag, which must start at a2,
        // the [C@@H] atom of the input SMILES.
        assertTrue(wedges[0].matches("(?s).*atomRefs2=\"a2 a[0-9]\" order=\"1\">"));
    }

    @Test
    void exportsQueriesAsMolfileQueries() throws Exception {
        // A type 4 table holds two queries: a SMARTS whose last atom is the list O or N, and a
        // molfile built by JChemSearchTest.phenylMolfile.
        ConnectionHandler conh = fill(TestDatabase.open(), "Q", 4, "c1ccccc1[O,N]",
                JChemSearchTest.phenylMolfile(0, "O", 8, ""));
        // Targets with ids 1 to 4: benzene, phenol, aniline and cyclohexanol.
        fill(conh, "S", 2, "c1ccccc1", "Oc1ccccc1", "Nc1ccccc1", "OC1CCCCC1");
        // each record read back finds what the stored query finds
        String[] records = export(conh, "Q", 2, "").split("\\$\\$\\$\\$\n");
        // Expected hits: the first query matches phenol and aniline (ids 2 and 3), the second only
        // id 2.
        int[][] hits = { { 2, 3 }, { 2 } };
        for (int i = 0; i < 2; i++) {
            JChemSearch search = new JChemSearch();
            search.setConnectionHandler(conh);
            search.setStructureTable("S");
            // Each exported SDF record is used directly as query text, so the search results show
            // whether the export kept the query features.
            search.setQueryStructure(records[i]);
            search.run();
            assertArrayEquals(hits[i], search.getResults());
        }
        // a recursive SMARTS has no molfile form
        fill(conh, "R", 4, "[$(CO)]");
        // Exporting that query in format 1 throws an IOException.
        assertThrows(IOException.class, new Executable() {
            @Override
            public void execute() throws Throwable {
                export(conh, "R", 1, "");
            }
        });
        // a structure of a format not read here (an InChI) is written as an empty one
        TestDatabase.execute(conh, "UPDATE R SET cd_structure = X'496e4368493d31532f4348342f68314834'");
        // The record is still written, with zero atoms and its NAME intact.
        List<IAtomContainer> mols = readSdf(export(conh, "R", 2, ""));
        assertEquals(0, mols.get(0).getAtomCount());
        assertEquals("n1", mols.get(0).getProperty("NAME"));
        conh.close();
    }

    /** Creates a table of the type and inserts the structures, named n1, n2, ... */
    private static ConnectionHandler fill(ConnectionHandler conh, String table, int tableType,
            String... structures) throws Exception {
        StructureTableOptions options = new StructureTableOptions();
        options.name = table;
        options.tableType = tableType;
        // NAME lets each row be identified after export.
        options.extraColumnDefinitions = ", NAME VARCHAR(20)";
        UpdateHandler.createStructureTable(conh, options);
        // One INSERT handler with NAME as its only additional column is reused for every
        // structure; that column is addressed as index 1.
        UpdateHandler uh = new UpdateHandler(conh, UpdateHandler.INSERT, table, "NAME");
        for (int i = 0; i < structures.length; i++) {
            uh.setStructure(structures[i]);
            uh.setValueForAdditionalColumn(1, "n" + (i + 1));
            uh.execute(true);
        }
        // The handler is closed once all rows are in, and the same connection is returned so that
        // calls can chain.
        uh.close();
        return conh;
    }

    /**
     * Shorthand for exporting the MOLS table.
     */
    private static String export(ConnectionHandler conh, int format, String conditions) throws Exception {
        return export(conh, "MOLS", format, conditions);
    }

    private static String export(ConnectionHandler conh, String table, int format, String conditions)
            throws Exception {
        TableInfo tableInfo = TableInfo.getTableInfo(conh, new Properties(), table);
        tableInfo.autoConnectFieldsForExport();
        // The format's default columns decide what is written, for example CD_ID and NAME as SDF
        // data fields.
        tableInfo.selectDefaults(format);
        // No id list, custom select or column names.
        return export(conh, table, tableInfo, format, conditions, null, null, null);
    }

    /** Exports through the full constructor, with ";" and "'" for format 4. */
    private static String export(ConnectionHandler conh, String table, TableInfo tableInfo, int format,
            String conditions, int[] ids, String customSelect, String[] names) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Tab and double quote by default, ";" and "'" when a custom select is given, so the
        // header and cells show which case ran.
        SQLToFileHandler handler = new SQLToFileHandler(conh, table, out, tableInfo, format, conditions,
                "\n", customSelect == null ? "\t" : ";", customSelect == null ? "\"" : "'", true, ids,
                customSelect, names, null);
        // Drains the handler; the finally block closes it even when writeNext throws, as it does
        // in the refused-format tests.
        try {
            while (handler.writeNext()) {
            }
        } finally {
            handler.close();
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Reads every record of an SDF text with CDK, in order, and closes the reader even on failure.
     */
    private static List<IAtomContainer> readSdf(String text) throws Exception {
        List<IAtomContainer> mols = new ArrayList<IAtomContainer>();
        IteratingSDFReader reader = new IteratingSDFReader(new StringReader(text),
                SilentChemObjectBuilder.getInstance());
        try {
            while (reader.hasNext()) {
                mols.add(reader.next());
            }
        } finally {
            reader.close();
        }
        return mols;
    }
}

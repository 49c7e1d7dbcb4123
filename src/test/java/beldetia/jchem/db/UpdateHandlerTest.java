/*
 * Tests how UpdateHandler writes structures into HSQLDB structure tables and what it stores, all
 * on a fresh in-memory database per call of open. open builds a table of a given type with extra
 * MASS, NAME and PRICE columns, then registers a cache so that each change leaves an entry in the
 * table's _UL log. The tests write through UpdateHandler. They read rows back with row,
 * fingerprint and raw, and read the log with log. They check the computed columns, the refused
 * inputs, updates, deletes and the RowData path, and the log entries each change leaves, such as
 * "Insert:1" or "Deleted:3".
 */
package beldetia.jchem.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Insert, update and delete structures, and the batch pipeline. */
public class UpdateHandlerTest {

    /**
     * A V2000 molfile with six carbons in a ring of alternating single and double bonds and an
     * oxygen on atom 1. Its title line "phenol" is what setStructureNameField stores as NAME.
     */
    private static final String MOLFILE = "phenol\n  test\n\n"
            + "  7  7  0  0  0  0            999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0\n"
            + "    1.0000    0.0000    0.0000 C   0  0  0  0  0  0\n"
            + "    2.0000    0.0000    0.0000 C   0  0  0  0  0  0\n"
            + "    3.0000    0.0000    0.0000 C   0  0  0  0  0  0\n"
            + "    4.0000    0.0000    0.0000 C   0  0  0  0  0  0\n"
            + "    5.0000    0.0000    0.0000 C   0  0  0  0  0  0\n"
            + "    6.0000    0.0000    0.0000 O   0  0  0  0  0  0\n"
            + "  1  2  2  0\n  2  3  1  0\n  3  4  2  0\n  4  5  1  0\n  5  6  2  0\n  6  1  1  0\n  1  7  1  0\n"
            + "M  END\n";

    /**
     * A connection with a registered cache and a table of the type, with a Chemical Terms column
     * for molecules (types 0 and 2).
     */
    private static ConnectionHandler open(String table, int tableType) throws Exception {
        // TestDatabase numbers each database URL, so every call gets its own empty database and
        // every test can reuse the table name "mols".
        ConnectionHandler conh = TestDatabase.open();
        StructureTableOptions options = new StructureTableOptions();
        options.name = table;
        options.tableType = tableType;
        options.extraColumnDefinitions = "mass DOUBLE, name VARCHAR(50), price INTEGER";
        // Only table types 0 and 2 get the mass() Chemical Terms column. Reaction (1) and query
        // (4) tables keep MASS as a plain column that stays null.
        if (tableType == 0 || tableType == 2) {
            options.chemTermColsConfig.put("mass", "mass()");
        }
        UpdateHandler.createStructureTable(conh, options);
        // log() filters the _UL table by the registered cache id, so the registration table and
        // registerCache must come before any insert whose log entry is checked.
        TableInfo.createCacheRegistrationTableWithProperty(conh);
        new CacheRegistrationUtil(conh).registerCache();
        return conh;
    }

    /**
     * Returns the cd_id that execute(true) reports for the new row. close runs in finally so the
     * handler is released when execute throws, as in the refusal tests.
     */
    private static int insert(ConnectionHandler conh, String table, String structure) throws Exception {
        UpdateHandler uh = new UpdateHandler(conh, UpdateHandler.INSERT, table, null);
        try {
            uh.setStructure(structure);
            return uh.execute(true);
        } finally {
            uh.close();
        }
    }

    /** The row's values by upper-case column name; cd_structure as DatabaseTools.readBytes gives it. */
    private static Map<String, Object> row(ConnectionHandler conh, String table, int id) throws SQLException {
        // HSQLDB reports unquoted column names in upper case, so callers look up keys like
        // "CD_FORMULA". cd_structure comes back as plain text through readBytes, even where raw()
        // shows different stored bytes.
        Statement stmt = conh.getConnection().createStatement();
        ResultSet rs = stmt.executeQuery("SELECT * FROM " + table + " WHERE cd_id = " + id);
        assertTrue(rs.next());
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
            String name = rs.getMetaData().getColumnName(i);
            row.put(name, name.equals("CD_STRUCTURE")
                    ? new String(DatabaseTools.readBytes(rs, i), StandardCharsets.US_ASCII) : rs.getObject(i));
        }
        stmt.close();
        return row;
    }

    private static int[] fingerprint(Map<String, Object> row) {
        // Reads the 16 int columns CD_FP1 to CD_FP16. A null column fails on unboxing with a
        // NullPointerException.
        int[] fp = new int[16];
        for (int i = 0; i < 16; i++) {
            fp[i] = (Integer) row.get("CD_FP" + (i + 1));
        }
        return fp;
    }

    /**
     * Gives the first column of each row as a string, in whatever order the SQL returns them.
     */
    private static List<String> ids(ConnectionHandler conh, String sql) throws SQLException {
        List<String> values = new ArrayList<String>();
        ResultSet rs = conh.getConnection().createStatement().executeQuery(sql);
        while (rs.next()) {
            values.add(rs.getString(1));
        }
        return values;
    }

    private static List<String> log(ConnectionHandler conh, String table) throws SQLException {
        // Entries come in update_id order, such as "Insert:1", "Update:1" or "Deleted:2".
        return ids(conh, "SELECT update_info FROM " + table + "_UL WHERE cache_id = '"
                + CacheRegistrationUtil.getCacheID() + "' ORDER BY update_id");
    }

    @Test
    public void insertsStructuresWithComputedColumns() throws Exception {
        ConnectionHandler conh = open("mols", 0);
        // "price" is the list of additional columns. setValueForAdditionalColumn(1, 12) fills its
        // first entry, so row 1 gets PRICE 12.
        UpdateHandler uh = new UpdateHandler(conh, UpdateHandler.INSERT, "mols", "price");
        // The name comes from the structure itself: the text after the space in "c1ccccc1
        // benzene", and the title line of the molfile.
        uh.setStructureNameField("name");
        uh.setValueForAdditionalColumn(1, 12);
        uh.setStructure("c1ccccc1 benzene");
        assertEquals(1, uh.execute(true));
        uh.setStructure(MOLFILE);
        assertEquals(2, uh.execute(true));
        // This SDF record carries a price data field. With Chemical Terms calculation off, row 3
        // is left with a null MASS.
        uh.setStructure(MOLFILE + "> <price>\n3\n\n$$$$\n");
        uh.setChemTermCalc(false);
        uh.execute();
        uh.close();
        // INSERT_WITH_ID takes its cd_id from setID, here 10. The later automatic insert gets 11,
        // so automatic ids continue after the highest stored id.
        UpdateHandler withId = new UpdateHandler(conh, UpdateHandler.INSERT_WITH_ID, "mols", null);
        withId.setID(10);
        withId.setStructure("C1=CC=CC=C1");
        withId.execute();
        withId.close();

        Map<String, Object> benzene = row(conh, "mols", 1);
        assertEquals("c1ccccc1 benzene", benzene.get("CD_STRUCTURE"));
        assertEquals("c1ccccc1", benzene.get("CD_SMILES"));
        assertEquals("C6H6", benzene.get("CD_FORMULA"));
        // The sortable formula pads each count to five digits: C6H6 becomes C00006H00006.
        assertEquals("C00006H00006", benzene.get("CD_SORTABLE_FORMULA"));
        assertEquals(78.11, (Double) benzene.get("CD_MOLWEIGHT"), 0.01);
        assertEquals(78.11, (Double) benzene.get("MASS"), 0.01);
        assertEquals("benzene", benzene.get("NAME"));
        assertEquals(12, benzene.get("PRICE"));
        assertNull(benzene.get("CD_FLAGS"));
        Map<String, Object> phenol = row(conh, "mols", 2);
        assertEquals(MOLFILE, phenol.get("CD_STRUCTURE"));
        assertEquals("C6H6O", phenol.get("CD_FORMULA"));
        assertEquals(94.11, (Double) phenol.get("MASS"), 0.01);
        assertEquals("phenol", phenol.get("NAME"));
        // a substructure's fingerprint bits are a subset of its superstructure's
        int[] sub = fingerprint(benzene);
        int[] sup = fingerprint(phenol);
        for (int i = 0; i < 16; i++) {
            // x & y == x for all 16 words means every bit set for benzene is also set for phenol.
            assertEquals(sub[i], sub[i] & sup[i]);
        }
        // Phenol sets at least one bit more, so the two fingerprints differ.
        assertFalse(Arrays.equals(sub, sup));
        Map<String, Object> sdf = row(conh, "mols", 3);
        assertEquals(phenol.get("CD_SMILES"), sdf.get("CD_SMILES"));
        // Same molfile as row 2 and the same SMILES, but no MASS because setChemTermCalc(false)
        // was in force.
        assertNull(sdf.get("MASS"));
        // the same structure given another way has the same unique SMILES, hash and fingerprint
        Map<String, Object> kekule = row(conh, "mols", 10);
        assertEquals(benzene.get("CD_SMILES"), kekule.get("CD_SMILES"));
        assertEquals(benzene.get("CD_HASH"), kekule.get("CD_HASH"));
        assertEquals(benzene.get("CD_TAUT_HASH"), kekule.get("CD_TAUT_HASH"));
        assertArrayEquals(sub, fingerprint(kekule));
        assertNull(kekule.get("PRICE"));
        assertEquals(Arrays.asList("Insert:1", "Insert:2", "Insert:3", "Insert:10"), log(conh, "mols"));
        // the structure column is compressed unless the database options say otherwise
        assertNotEquals("c1ccccc1 benzene", new String(raw(conh, 1), StandardCharsets.US_ASCII));
        // The flag is saved to the database, so the next insert stores cd_structure uncompressed
        // and raw() returns the literal text.
        DatabaseOptions dbOptions = DatabaseOptions.getFromDatabase(conh);
        dbOptions.doNotCompressStructureField = true;
        dbOptions.save(conh);
        assertEquals(11, insert(conh, "mols", "CCO"));
        assertEquals("CCO", new String(raw(conh, 11), StandardCharsets.US_ASCII));

        ConnectionHandler reactions = open("rxns", 1);
        assertEquals(1, insert(reactions, "rxns", "[CH3:1][OH:2]>>[CH2:1]=[O:2]"));
        Map<String, Object> reaction = row(reactions, "rxns", 1);
        // A reaction's formula joins its reactant and product formulas with ">>".
        assertEquals("CH4O>>CH2O", reaction.get("CD_FORMULA"));
        assertEquals("[CH3:1][OH:2]>>[CH2:1]=[O:2]", reaction.get("CD_STRUCTURE"));
        assertNull(reaction.get("CD_FLAGS"));
        assertNull(reaction.get("MASS"));
        assertEquals(2, insert(reactions, "rxns", "CO>>C=O"));
        // The atom-mapped reaction left CD_FLAGS null, while this unmapped one stores "i".
        assertEquals("i", row(reactions, "rxns", 2).get("CD_FLAGS"));
        // InChI, which orders unique SMILES, numbers no bare proton
        assertEquals(3, insert(reactions, "rxns", "CC(=O)O.OCC>[H+]>CC(=O)OCC.O"));
        // The agent [H+] stays between the two '>' signs, and the components are rewritten in
        // canonical form: "OCC" becomes "CCO".
        assertEquals("CC(=O)O.CCO>[H+]>CCOC(=O)C.O", row(reactions, "rxns", 3).get("CD_SMILES"));

        // Type 4 is a query table. It keeps the query text in CD_SMARTS, stores Java's
        // String.hashCode of it as CD_HASH, and computes no formula.
        ConnectionHandler queries = open("queries", 4);
        assertEquals(1, insert(queries, "queries", "[#6]~[#7,#8]"));
        Map<String, Object> query = row(queries, "queries", 1);
        assertEquals("[#6]~[#7,#8]", query.get("CD_SMARTS"));
        assertEquals("[#6]~[#7,#8]".hashCode(), query.get("CD_HASH"));
        assertNull(query.get("CD_FORMULA"));
    }

    /**
     * Reads cd_structure of table "mols" as stored bytes, without readBytes, so the effect of
     * compression can be seen.
     */
    private static byte[] raw(ConnectionHandler conh, int id) throws SQLException {
        ResultSet rs = conh.getConnection().createStatement().executeQuery(
                "SELECT cd_structure FROM mols WHERE cd_id = " + id);
        assertTrue(rs.next());
        return rs.getBytes(1);
    }

    @Test
    public void refusesStructuresTheTableTypeDoesNotTake() throws Exception {
        ConnectionHandler conh = open("mols", 0);
        // Each pair is an input and the exact SQLException message: a reaction, a query, and an
        // empty structure, for a molecule table.
        String[][] refused = {
            {"CCO>>CC=O", "Inserting reactions is not allowed for table: \"mols\". The table is not a reaction table."},
            {"[#6]~[#7,#8]", "Inserting a query or Markush structure is not allowed for table: \"mols\""},
            {"", "Empty structure"}};
        for (String[] r : refused) {
            SQLException e = assertThrows(SQLException.class, new Executable() {
                @Override
                public void execute() throws Throwable {
                    insert(conh, "mols", r[0]);
                }
            });
            assertEquals(r[1], e.getMessage());
        }
        // With empty structures allowed, "" is accepted and stored as
        // TableInfo.EMPTY_STRUCTURE_AS_STRING.
        UpdateHandler uh = new UpdateHandler(conh, UpdateHandler.INSERT, "mols", null);
        uh.setEmptyStructuresAllowed(true);
        uh.setStructure("");
        assertEquals(1, uh.execute(true));
        uh.close();
        assertEquals(TableInfo.EMPTY_STRUCTURE_AS_STRING, row(conh, "mols", 1).get("CD_STRUCTURE"));
        // Only row 1 exists, so none of the refused inserts left a row behind.
        assertEquals(Arrays.asList("1"), ids(conh, "SELECT cd_id FROM mols"));

        // a Chemical Terms error refuses the structure, or gives null when errors are ignored
        ConnectionHandler any = open("anys", 2);
        // Table type 2 takes the reaction, but mass() fails on it. The message begins with the
        // column and its expression.
        SQLException e = assertThrows(SQLException.class, new Executable() {
            @Override
            public void execute() throws Throwable {
                insert(any, "anys", "CCO>>CC=O");
            }
        });
        assertTrue(e.getMessage().startsWith("Chemical Terms column MASS (mass()): "), e.getMessage());
        UpdateHandler ignoring = new UpdateHandler(any, UpdateHandler.INSERT, "anys", null);
        // With Chemical Terms errors ignored, the same reaction is inserted and the failed column
        // is stored as null.
        ignoring.setIgnoreChemicalTermsExceptions(true);
        ignoring.setStructure("CCO>>CC=O");
        assertEquals(1, ignoring.execute(true));
        ignoring.close();
        assertNull(row(any, "anys", 1).get("MASS"));
    }

    @Test
    public void updatesStoredStructure() throws Exception {
        ConnectionHandler conh = open("mols", 0);
        TestDatabase.insert(conh, "mols", "CCO", "CCC");
        // UPDATE mode replaces the structure of the row set by setID and recomputes its SMILES,
        // formula and mass. Row 2 stays as it was, and the log gains "Update:1".
        UpdateHandler uh = new UpdateHandler(conh, UpdateHandler.UPDATE, "mols", "price");
        uh.setID(1);
        uh.setValueForAdditionalColumn(1, 5);
        uh.setStructure("c1ccccc1");
        uh.execute();
        uh.close();

        Map<String, Object> updated = row(conh, "mols", 1);
        assertEquals("c1ccccc1", updated.get("CD_STRUCTURE"));
        assertEquals("c1ccccc1", updated.get("CD_SMILES"));
        assertEquals("C6H6", updated.get("CD_FORMULA"));
        assertEquals(78.11, (Double) updated.get("MASS"), 0.01);
        assertEquals(5, updated.get("PRICE"));
        assertEquals("C3H8", row(conh, "mols", 2).get("CD_FORMULA"));
        assertEquals(Arrays.asList("Insert:1", "Insert:2", "Update:1"), log(conh, "mols"));

        // No row has id 7, so the update throws instead of inserting.
        UpdateHandler missing = new UpdateHandler(conh, UpdateHandler.UPDATE, "mols", null);
        missing.setID(7);
        missing.setStructure("C");
        assertThrows(SQLException.class, new Executable() {
            @Override
            public void execute() throws Throwable {
                missing.execute();
            }
        });
        missing.close();
    }

    @Test
    public void deletesRows() throws Exception {
        ConnectionHandler conh = open("mols", 0);
        TestDatabase.insert(conh, "mols", "C", "CC", "CCC", "CCCC");
        // deleteRow removes one id and deleteRows takes a WHERE condition. Each deleted row gets
        // its own "Deleted:" entry, in id order.
        UpdateHandler.deleteRow(conh, "mols", 2);
        UpdateHandler.deleteRows(conh, "mols", "cd_id > 2");
        assertEquals(Arrays.asList("1"), ids(conh, "SELECT cd_id FROM mols"));
        assertEquals(Arrays.asList("Insert:1", "Insert:2", "Insert:3", "Insert:4", "Deleted:2", "Deleted:3",
                "Deleted:4"), log(conh, "mols"));
    }

    @Test
    public void storesRowDataAsDirectInsert() throws Exception {
        ConnectionHandler conh = open("mols", 0);
        UpdateHandler direct = new UpdateHandler(conh, UpdateHandler.INSERT, "mols", "price");
        direct.setStructureNameField("name");
        direct.setValueForAdditionalColumn(1, 4);
        direct.setStructure(MOLFILE);
        direct.execute();

        // createRowData computes the row's values from the molfile. The second handler stores them
        // through setRowData, with no setStructure call, and returns the new id 2.
        UpdateHandler.RowData rowData = direct.createRowData(MOLFILE);
        UpdateHandler batch = new UpdateHandler(conh, UpdateHandler.INSERT, "mols", "price");
        batch.setStructureNameField("name");
        batch.setValueForAdditionalColumn(1, 4);
        batch.setRowData(rowData);
        assertEquals(2, batch.execute(true));
        direct.close();
        batch.close();

        Map<String, Object> first = row(conh, "mols", 1);
        Map<String, Object> second = row(conh, "mols", 2);
        // cd_id and the timestamp differ from row to row. With them removed, every other column of
        // the two rows must match.
        for (String column : new String[] {"CD_ID", "CD_TIMESTAMP"}) {
            first.remove(column);
            second.remove(column);
        }
        assertEquals(first, second);
        assertEquals("phenol", second.get("NAME"));
    }
}

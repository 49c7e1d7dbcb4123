/*
 * Tests creating structure tables of each type through UpdateHandler and TableInfo, checking the
 * columns, indexes, log table and table properties each type gets. The Chemical Terms settings are
 * read back from DatabaseProperties. Bad configurations must be refused without leaving a table
 * behind. Further tests list and drop tables, read metadata through TableInfo and
 * UpdateHandlerMetaData, and map file fields to columns for import. Each test opens its own
 * database through TestDatabase and builds tables from options(), setting extra columns and
 * Chemical Terms expressions before creation.
 */
package beldetia.jchem.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.PersistenceObjectFactory;
import beldetia.jchem.version.VersionInfo;
import beldetia.license.LicenseException;
import beldetia.util.ConnectionHandler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Create, list and drop structure tables, their metadata and import mapping. */
public class StructureTableTest {

    /**
     * Options with only the name and table type set; everything else keeps its default.
     */
    private static StructureTableOptions options(String name, int tableType) {
        StructureTableOptions options = new StructureTableOptions();
        options.name = name;
        options.tableType = tableType;
        return options;
    }

    /**
     * Names of all indexes on the table in the PUBLIC schema: the first false includes non-unique
     * indexes, and the second asks for accurate rather than approximate data. The table name is
     * matched as given, and the callers pass upper-case names.
     */
    private static Set<String> indexes(ConnectionHandler conh, String table) throws SQLException {
        Set<String> names = new HashSet<String>();
        ResultSet rs = conh.getConnection().getMetaData().getIndexInfo(null, "PUBLIC", table, false, false);
        while (rs.next()) {
            names.add(rs.getString("INDEX_NAME"));
        }
        rs.close();
        return names;
    }

    @Test
    public void createsTablesOfEachType() throws Exception {
        ConnectionHandler conh = TestDatabase.open();
        DatabaseProperties props = new DatabaseProperties(conh, false);
        // Types 0, 1, 2 and 4; type 3 is tried in the refusal test instead.
        for (int type : new int[] {0, 1, 2, 4}) {
            String name = "T" + type;
            StructureTableOptions options = options(name, type);
            options.extraColumnDefinitions = "logp DOUBLE, formula VARCHAR(100)";
            options.chemTermColsConfig.put("logp", "logP()");
            options.chemTermColsConfig.put("formula", "formula()");
            UpdateHandler.createStructureTable(conh, options);

            // Type 4 tables keep cd_smarts where the other types keep cd_smiles.
            assertTrue(TableInfo.containsColumn(conh, name, type == 4 ? "cd_smarts" : "cd_smiles"));
            assertTrue(TableInfo.containsColumn(conh, name, "cd_fp16"));
            assertTrue(TableInfo.hasLogTable(conh, name));
            // Index names are the table name plus a suffix, and the log table takes the _UL
            // suffix.
            assertTrue(indexes(conh, name).containsAll(
                    Arrays.asList(name + "_HX", name + "_FX", name + "_PX", name + "_THX")));
            assertTrue(indexes(conh, name + "_UL").contains(name + "_CX"));
            assertEquals(String.valueOf(type), props.getTableProperty(name, "tableType"));
            assertEquals("LOG_TABLE", props.getTableProperty(name, "cacheUpdaterType"));
            // The fingerprint length is stored as the string "512".
            assertEquals("512", props.getTableProperty(name, "fp.numberOfBits"));
            assertEquals("logP()", props.getChemTermForColumn(name, "logp"));
            // Chemical Terms columns come back upper-cased, in the order FORMULA, LOGP.
            assertArrayEquals(new String[] {"FORMULA", "LOGP"}, props.getChemTermColumns(name));
        }
    }

    @Test
    public void refusesBadChemicalTermsAndMarkushTables() throws Exception {
        ConnectionHandler conh = TestDatabase.open();
        // Each case gives the column, the expression and the start of the expected cause message:
        // an expression that does not parse, a column missing from the table, and a reserved
        // internal column.
        String[][] cases = {
            {"logp", "logP(", "Error while testing Chemical Terms 'logP(' for column 'logp': "},
            {"nosuch", "mass()", "Error with Chemical Terms evaluation for column nosuch: Column 'nosuch' "
                    + "(to hold values for the Chemical Terms expression mass()) does not seem to exist."},
            {"cd_formula", "formula()", "Error with Chemical Terms evaluation for column cd_formula: "
                    + "cd_formula is name of a JChem table column reserved for internal use by JChem"}};
        for (String[] c : cases) {
            StructureTableOptions options = options("bad", 0);
            options.extraColumnDefinitions = "logp DOUBLE";
            options.chemTermColsConfig.put(c[0], c[1]);
            // The failure surfaces as a RuntimeException whose cause carries the message; that
            // message also serves as the assertion's failure text.
            RuntimeException e = assertThrows(RuntimeException.class, new Executable() {
                @Override
                public void execute() throws Throwable {
                    UpdateHandler.createStructureTable(conh, options);
                }
            });
            assertTrue(e.getCause().getMessage().startsWith(c[2]), e.getCause().getMessage());
            // A refused configuration leaves neither the table nor its log table behind.
            assertFalse(TableInfo.isTableExists(conh, "bad"));
            assertFalse(TableInfo.hasLogTable(conh, "bad"));
        }
        // None of the failed attempts registered a structure table.
        assertEquals(0, UpdateHandler.getStructureTables(conh).length);

        assertThrows(LicenseException.class, new Executable() {
            @Override
            public void execute() throws Throwable {
                // Type 3 is refused with a LicenseException, and again no table is created.
                UpdateHandler.createStructureTable(conh, options("markush", 3));
            }
        });
        assertFalse(TableInfo.isTableExists(conh, "markush"));

        // The unknown standardizer action is not checked at creation; the failure comes only when
        // the standardizer is built.
        StructureTableOptions unknown = options("unknown", 2);
        unknown.standardizerConfig = "aromatize frobnicate";
        UpdateHandler.createStructureTable(conh, unknown);
        assertThrows(IllegalArgumentException.class, new Executable() {
            @Override
            public void execute() throws Throwable {
                TableInfo.getStandardizer(conh, "unknown");
            }
        });
    }

    @Test
    public void listsAndDropsTables() throws Exception {
        ConnectionHandler conh = TestDatabase.open();
        UpdateHandler.createStructureTable(conh, options("mols", 0));
        StructureTableOptions options = options("queries", 4);
        options.extraColumnDefinitions = "n DOUBLE";
        options.chemTermColsConfig.put("n", "bondCount() + ringCount() + atomCount(\"C\")");
        UpdateHandler.createStructureTable(conh, options);
        // Names given in lower case are listed in upper case.
        assertEquals(Arrays.asList("MOLS", "QUERIES"), Arrays.asList(UpdateHandler.getStructureTables(conh)));

        // Dropping removes the table, its log table, its table properties and its Chemical Terms
        // entries.
        UpdateHandler.dropStructureTable(conh, "queries");
        assertEquals(Arrays.asList("MOLS"), Arrays.asList(UpdateHandler.getStructureTables(conh)));
        assertFalse(TableInfo.isTableExists(conh, "queries"));
        assertFalse(TableInfo.hasLogTable(conh, "queries"));
        DatabaseProperties props = new DatabaseProperties(conh, false);
        assertNull(props.getTableProperty("queries", "tableType"));
        assertEquals(0, props.getChemTermColumns("queries").length);

        // deleteTable also unregisters the table, which leaves the list empty.
        TableInfo.deleteTable(conh, "mols");
        assertEquals(0, UpdateHandler.getStructureTables(conh).length);
    }

    @Test
    public void readsTableMetadata() throws Exception {
        ConnectionHandler conh = TestDatabase.open();
        StructureTableOptions options = options("mols", 1);
        // Read back below by isAbsoluteStereo.
        options.absoluteStereo = false;
        options.extraColumnDefinitions = "acc DOUBLE";
        options.chemTermColsConfig.put("acc", "acceptorCount() + donorCount()");
        TableInfo.createTable(conh, options);

        TableInfo info = TableInfo.getTableInfo(conh, new Properties(), "mols");
        assertEquals("CD_ID", info.getIdField().getName());
        assertEquals("CD_STRUCTURE", info.getStructureField().getName());
        assertEquals("CD_SMILES", info.getSmilesField().getName());
        assertEquals("CD_SORTABLE_FORMULA", info.getSortableFormulaField().getName());
        assertEquals("CD_TIMESTAMP", info.getDateField().getName());
        assertTrue(info.getFieldByName("cd_fp3").isFingerprint());
        assertTrue(info.getFieldByName("acc").isChemTermBased());
        // For a Chemical Terms column, getOtherName gives its expression.
        assertEquals("acceptorCount() + donorCount()", info.getFieldByName("acc").getOtherName());

        // The stored table version is the current one, parsed as an int; the JChem version is
        // looked up with the upper-case name and also matches.
        assertEquals(Integer.parseInt(VersionInfo.JCHEM_TABLE_VERSION), TableInfo.getTableVersion(conh, "mols"));
        assertEquals(VersionInfo.JCHEM_VERSION, TableInfo.getJChemVersion(conh, "MOLS"));
        assertEquals(2, TableInfo.getStandardizers(conh, "mols", false, 2).length);
        assertFalse(TableInfo.isAbsoluteStereo(conh, "mols"));
        assertTrue(TableInfo.checkRequiredGeneralProperties(conh, false, "mols"));
        // The log table has exactly these three columns, in this order.
        assertEquals(Arrays.asList("update_id", "update_info", "cache_id"), TableInfo.getLogTableColumns(conh, "mols"));
        // Empty, because no row has been inserted yet.
        assertTrue(TableInfo.isTableEmpty(conh.getConnection(), "mols"));

        DatabaseProperties props = new DatabaseProperties(conh, false);
        String stamp = TableInfo.getTableValidityTimestamp(props, "mols");
        TableInfo.resetTableValidityTimestamp(props, "mols");
        // Resetting gives a new validity stamp, so comparing the old stamp with the new one
        // returns false.
        assertFalse(TableInfo.checkTimeStamp(stamp, TableInfo.getTableValidityTimestamp(props, "mols")));

        UpdateHandlerMetaData md = new UpdateHandlerMetaData(
                PersistenceObjectFactory.createStructureCollectionMetaData(conh, false, "mols"), null, true);
        // Type 1 reads as a reaction table with 16 combined fingerprint columns, matching cd_fp1
        // to cd_fp16 in the insert below.
        assertTrue(md.isReactionTable());
        assertEquals(16, md.getNumberOfCombinedFPColumns());
        assertArrayEquals(new String[] {"ACC"}, md.getChemTermColumns());
        // The metadata below is rebuilt from props itself, so it sees version 9000 and throws.
        props.setTableProperty("mols", "version", "9000");
        assertThrows(PersistenceException.class, new Executable() {
            @Override
            public void execute() throws Throwable {
                new UpdateHandlerMetaData(
                        PersistenceObjectFactory.createStructureCollectionMetaData(props, "mols"), null, true);
            }
        });

        // Two raw rows with hashes 7 and 8, inserted by SQL, so every required column, the sixteen
        // fingerprints included, is given explicitly.
        for (int hash = 7; hash <= 8; hash++) {
            TestDatabase.execute(conh, "INSERT INTO mols (cd_structure, cd_hash, "
                    + "cd_timestamp, cd_taut_hash, cd_fp1, cd_fp2, cd_fp3, cd_fp4, cd_fp5, cd_fp6, cd_fp7, cd_fp8, "
                    + "cd_fp9, cd_fp10, cd_fp11, cd_fp12, cd_fp13, cd_fp14, cd_fp15, cd_fp16) VALUES (X'43', " + hash
                    + ", CURRENT_TIMESTAMP, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)");
        }
        // Row data for the UI is one name/value map per column, and the id argument picks the row;
        // index 6 is CD_HASH, so row 1 gives 7 and row 2 gives 8.
        List<Map<String, String>> row = TableInfo.getRowDataForUi(conh, "mols", 1);
        assertEquals("CD_HASH", row.get(6).get("name"));
        assertEquals("7", row.get(6).get("value"));
        assertEquals("8", TableInfo.getRowDataForUi(conh, "mols", 2).get(6).get("value"));
    }

    @Test
    public void connectsFileFieldsForImport() throws Exception {
        ConnectionHandler conh = TestDatabase.open();
        StructureTableOptions options = options("mols", 2);
        options.extraColumnDefinitions = "name VARCHAR(50), supplier VARCHAR(50)";
        TableInfo.createTable(conh, options);

        TableInfo info = TableInfo.getTableInfo(conh, new Properties(), "mols");
        Properties settings = new Properties();
        // File field "Name" connects to the name column despite the case difference, "price"
        // matches no column, and supplier stays unconnected.
        info.autoConnectFieldsForImport(new Vector<String>(Arrays.asList("Name", "price")), settings);
        assertEquals("Name", info.getFieldByName("name").getOtherName());
        assertEquals("[Not connected]", info.getFieldByName("supplier").getOtherName());
        // Built-in columns get bracketed labels rather than file fields.
        assertEquals("[Auto incrementing]", info.getIdField().getOtherName());
        assertEquals("[Structure]", info.getStructureField().getOtherName());
        assertEquals("[Tautomer hash code]", info.getFieldByName("cd_taut_hash").getOtherName());
        assertEquals("NAME", info.getFieldByOtherName("Name").getName());
        assertNull(info.getFieldByOtherName("price"));
        // save() writes the manual mapping into the settings under the key
        // import.ConnectFields.Field. followed by the upper-case column name.
        info.getFieldByName("supplier").setOtherName("vendor");
        info.save(settings);
        assertEquals("vendor", settings.getProperty("import.ConnectFields.Field.SUPPLIER"));

        TableInfo again = TableInfo.getTableInfo(conh, settings, "mols");
        // A TableInfo read with those settings and connected with false as the third argument
        // keeps the saved vendor mapping for supplier, and leaves name unconnected although the
        // file offers a name field.
        again.connectFieldsForImport(new Vector<String>(Arrays.asList("vendor", "name")), settings, false);
        assertEquals("vendor", again.getFieldByName("supplier").getOtherName());
        assertEquals("[Not connected]", again.getFieldByName("name").getOtherName());
    }
}

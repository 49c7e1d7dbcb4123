/*
 * Checks UpdateHandler's recalculation calls on a small table that open() builds afresh for each
 * test. The calls cover Chemical Terms columns, the stored structure columns with or without those
 * columns, a change of standardizer configuration, pre-regeneration into a side table and
 * descriptor tables. Each test first damages stored values with plain SQL, then runs a
 * recalculation. It then reads the columns back through values() in cd_id order, so every expected
 * list follows insertion order. Failures are checked through the cause of the
 * UpdateHandlerException that is thrown.
 */
package beldetia.jchem.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.util.ConnectionHandler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Recalculating structure tables. */
public class RecalculationTest {

    /**
     * The column list passed to the recalculation calls; mass is the one column that open() ties
     * to a Chemical Terms expression.
     */
    private static final String[] MASS = {"mass"};

    /** Table mols (molecules) with Chemical Terms column mass, holding benzene and ethanol. */
    private static ConnectionHandler open() throws Exception {
        ConnectionHandler conh = TestDatabase.open();
        StructureTableOptions options = new StructureTableOptions();
        options.name = "mols";
        options.tableType = 0;
        options.extraColumnDefinitions = "mass DOUBLE, name VARCHAR(50)";
        // Only mass gets an expression; name stays a plain column, and the first test relies on
        // that when it asks to recalculate name.
        options.chemTermColsConfig.put("mass", "mass()");
        UpdateHandler.createStructureTable(conh, options);
        // The expectations below treat benzene as cd_id 1 and ethanol as cd_id 2.
        TestDatabase.insert(conh, "mols", "c1ccccc1", "CCO");
        return conh;
    }

    /** The first column of the rows the query gives, as text (masses rounded to two decimals). */
    private static List<String> values(ConnectionHandler conh, String sql) throws SQLException {
        List<String> values = new ArrayList<String>();
        ResultSet rs = conh.getConnection().createStatement().executeQuery(sql);
        while (rs.next()) {
            Object v = rs.getObject(1);
            // Doubles are rounded so that floating-point noise cannot break comparisons: benzene's
            // mass prints as "78.11". Anything else, null included, goes through String.valueOf,
            // so an SQL NULL reads as "null".
            values.add(v instanceof Double ? String.format("%.2f", v) : String.valueOf(v));
        }
        return values;
    }

    @Test
    public void recalculatesChemicalTermsColumns() throws Exception {
        ConnectionHandler conh = open();
        // Zeroing mass means that any nonzero value after the call was written by the
        // recalculation.
        TestDatabase.execute(conh, "UPDATE mols SET mass = 0");
        assertTrue(UpdateHandler.recalculateCTColumns(conh, "mols", MASS, null));
        assertEquals(Arrays.asList("78.11", "46.07"), values(conh, "SELECT mass FROM mols ORDER BY cd_id"));

        UpdateHandlerException e = assertThrows(UpdateHandlerException.class, new Executable() {
            @Override
            public void execute() throws Throwable {
                // name has no Chemical Terms expression, so the call fails, and the reason is
                // carried in the cause's message.
                UpdateHandler.recalculateCTColumns(conh, "mols", new String[] {"name"}, null);
            }
        });
        assertEquals("No chemical terms configured for name", e.getCause().getMessage());
        // a table made by an older version needs its upgrade first
        new DatabaseProperties(conh, false).setTableProperty("mols", "version", "1");
        // After the stored table version is set to 1, the same valid call fails, with a
        // RecalculationException as its cause.
        e = assertThrows(UpdateHandlerException.class, new Executable() {
            @Override
            public void execute() throws Throwable {
                UpdateHandler.recalculateCTColumns(conh, "mols", MASS, null);
            }
        });
        assertInstanceOf(RecalculationException.class, e.getCause());
    }

    @Test
    public void recalculatesTableUnderNewStandardizer() throws Exception {
        ConnectionHandler conh = open();
        // Both the structure-derived cd_smiles and the Chemical Terms column mass start out wrong
        // here.
        TestDatabase.execute(conh, "UPDATE mols SET mass = 0, cd_smiles = 'x'");
        // This call restores cd_smiles from the stored structures but, as the next checks show,
        // leaves mass at 0.
        assertTrue(UpdateHandler.recalculateWithoutCTColumns(conh, "mols", false, null, null, null));
        assertEquals(Arrays.asList("c1ccccc1", "CCO"), values(conh, "SELECT cd_smiles FROM mols ORDER BY cd_id"));
        assertEquals(Arrays.asList("0.00", "0.00"), values(conh, "SELECT mass FROM mols ORDER BY cd_id"));

        // The call stores "dearomatize" as the table's standardizer configuration and rewrites
        // every row: benzene's SMILES takes the alternating-bond form and mass is recomputed.
        assertTrue(UpdateHandler.recalculateTable(conh, "mols", true, "dearomatize", new HashMap<String, String>(),
                null, null));
        assertEquals("dearomatize", TableInfo.getStandardizerConfig(conh, "mols"));
        // A fresh insert after the change is the reference that the recalculated rows must match.
        TestDatabase.insert(conh, "mols", "c1ccccc1");
        // the recalculated rows hold what an insert under the new configuration gives
        assertEquals(Arrays.asList("C1=CC=CC=C1", "CCO", "C1=CC=CC=C1"),
                values(conh, "SELECT cd_smiles FROM mols ORDER BY cd_id"));
        assertEquals(Arrays.asList("78.11", "46.07", "78.11"), values(conh, "SELECT mass FROM mols ORDER BY cd_id"));

        assertThrows(UpdateHandlerException.class, new Executable() {
            @Override
            public void execute() throws Throwable {
                // An unknown configuration name throws, and the check after it shows that the
                // stored configuration is still "dearomatize".
                UpdateHandler.recalculateTable(conh, "mols", true, "nosuch", null, null, null);
            }
        });
        assertEquals("dearomatize", TableInfo.getStandardizerConfig(conh, "mols"));
    }

    @Test
    public void preRegeneratesAndCountsPrecalculatedRows() throws Exception {
        ConnectionHandler conh = open();
        // A fresh table has no precalculated rows.
        assertEquals(0, UpdateHandler.getPrecalculatedRowNumber(conh, "mols"));
        // Only row 1 is damaged, so it shows mass 0.00 in mols afterwards while mols_PR holds both
        // correct masses.
        TestDatabase.execute(conh, "UPDATE mols SET mass = 0, cd_smiles = 'x' WHERE cd_id = 1");
        // mode 1 writes into the temporary table and flags each row
        assertTrue(UpdateHandler.recalculateCTColumns(conh, "mols", MASS, null, 1));
        // The results land in mols_PR, and mols keeps its damaged value, so its list is 0.00 then
        // 46.07.
        assertEquals(Arrays.asList("78.11", "46.07"), values(conh, "SELECT mass FROM mols_PR ORDER BY cd_id"));
        assertEquals(Arrays.asList("0.00", "46.07"), values(conh, "SELECT mass FROM mols ORDER BY cd_id"));
        // Both rows are now counted as precalculated.
        assertEquals(2, UpdateHandler.getPrecalculatedRowNumber(conh, "mols"));
        // process 2 takes only the rows not flagged
        TestDatabase.execute(conh, "UPDATE mols SET cd_pre_calculated = 0 WHERE cd_id = 2");
        // Row 2 gets a wrong SMILES after its flag is cleared, so it is the row to repair; row 1
        // keeps 'x' because its flag is still set.
        TestDatabase.execute(conh, "UPDATE mols SET cd_smiles = 'y' WHERE cd_id = 2");
        assertTrue(UpdateHandler.recalculateWithoutCTColumns(conh, "mols", false, null, null, null));
        assertEquals(Arrays.asList("x", "CCO"), values(conh, "SELECT cd_smiles FROM mols ORDER BY cd_id"));
        // The count stays at 1 after row 2 is redone, so this recalculation does not flag the rows
        // it processes.
        assertEquals(1, UpdateHandler.getPrecalculatedRowNumber(conh, "mols"));
    }

    @Test
    public void recalculatesDescriptorTables() throws Exception {
        ConnectionHandler conh = open();
        // The call succeeds both for one named table and with null as the table name.
        assertTrue(UpdateHandler.recalculateMDTables(conh, "mols", null));
        assertTrue(UpdateHandler.recalculateMDTables(conh, null, null));
        // a descriptor table whose descriptor this version does not compute is reported
        new DatabaseProperties(conh, false).setTableProperty("mols", "mdTable.X", "MOLS_MD_X");
        // A descriptor table registered under the property key mdTable.X makes the call return
        // false instead of throwing.
        assertFalse(UpdateHandler.recalculateMDTables(conh, null, null));
    }
}

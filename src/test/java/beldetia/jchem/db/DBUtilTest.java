/*
 * Exercises DBUtil's table helpers in sequence on one plain table: counting rows, adding a column
 * and an index, dropping a column, then dropping the table. Each step relies on the table state
 * left by the step before, so the calls must stay in this order.
 */
package beldetia.jchem.db;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class DBUtilTest {

    @Test
    void countsAltersIndexesAndDropsTables() throws Exception {
        Connection con = TestDatabase.open().getConnection();
        Statement st = con.createStatement();
        try {
            st.executeUpdate("CREATE TABLE plain (a INTEGER)");
            st.executeUpdate("INSERT INTO plain VALUES (1), (2), (3)");
        } finally {
            st.close();
        }
        // Three rows were inserted just above, so the count must be exactly 3.
        assertEquals(3, DBUtil.getRowCount(con, "plain"));

        DBUtil.addColumn(con, "plain", "b", "VARCHAR(10)");
        DBUtil.addIndex(con, "plain", "b");
        // The index is expected under the name IDX_ followed by the upper-cased column name.
        assertTrue(hasIndex(con, "IDX_B"));
        st = con.createStatement();
        try {
            ResultSet rs = st.executeQuery("SELECT b FROM plain");
            rs.next();
            // The added column holds null in the existing rows, since no default is given.
            assertNull(rs.getString(1));
        } finally {
            st.close();
        }
        DBUtil.dropColumn(con, "plain", "a");
        assertThrows(SQLException.class, new Executable() {
            @Override
            public void execute() throws Throwable {
                con.createStatement().executeQuery("SELECT a FROM plain");
            }
        });

        DBUtil.dropTable(con, "plain");
        assertThrows(SQLException.class, new Executable() {
            @Override
            public void execute() throws Throwable {
                // Once the table is dropped, counting it fails with SQLException rather than
                // returning 0.
                DBUtil.getRowCount(con, "plain");
            }
        });
    }

    private static boolean hasIndex(Connection con, String name) throws SQLException {
        // The table name is passed upper-cased to match how unquoted identifiers are stored. The
        // unique argument false lists non-unique indexes as well.
        ResultSet rs = con.getMetaData().getIndexInfo(null, null, "PLAIN", false, false);
        try {
            while (rs.next()) {
                if (name.equals(rs.getString("INDEX_NAME"))) {
                    return true;
                }
            }
        } finally {
            rs.close();
        }
        return false;
    }
}

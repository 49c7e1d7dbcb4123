package beldetia.jchem.db;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class DBUtilTest {

    @Test
    void countsAltersIndexesAndDropsTables() throws Exception {
        Connection con = TestDatabase.open().getConnection();
        try (Statement st = con.createStatement()) {
            st.executeUpdate("CREATE TABLE plain (a INTEGER)");
            st.executeUpdate("INSERT INTO plain VALUES (1), (2), (3)");
        }
        assertEquals(3, DBUtil.getRowCount(con, "plain"));

        DBUtil.addColumn(con, "plain", "b", "VARCHAR(10)");
        DBUtil.addIndex(con, "plain", "b");
        assertTrue(hasIndex(con, "IDX_B"));
        try (Statement st = con.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT b FROM plain");
            rs.next();
            assertNull(rs.getString(1));
        }
        DBUtil.dropColumn(con, "plain", "a");
        assertThrows(SQLException.class, () -> con.createStatement().executeQuery("SELECT a FROM plain"));

        DBUtil.dropTable(con, "plain");
        assertThrows(SQLException.class, () -> DBUtil.getRowCount(con, "plain"));
    }

    private static boolean hasIndex(Connection con, String name) throws SQLException {
        try (ResultSet rs = con.getMetaData().getIndexInfo(null, null, "PLAIN", false, false)) {
            while (rs.next()) {
                if (name.equals(rs.getString("INDEX_NAME"))) {
                    return true;
                }
            }
        }
        return false;
    }
}

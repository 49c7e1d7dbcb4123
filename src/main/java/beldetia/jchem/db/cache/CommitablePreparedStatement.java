package beldetia.jchem.db.cache;

import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A prepared statement whose changes are committed on their own, on the connection
 * {@link CommitableStatement} would choose.
 */
public class CommitablePreparedStatement {

    private final Connection connection;
    private final boolean ownConnection;
    private final PreparedStatement statement;

    private CommitablePreparedStatement(Connection connection, boolean ownConnection, String sql)
            throws SQLException {
        this.connection = connection;
        this.ownConnection = ownConnection;
        PreparedStatement ps;
        try {
            ps = connection.prepareStatement(sql);
        } catch (SQLException e) {
            if (ownConnection) {
                connection.close();
            }
            throw e;
        }
        this.statement = ps;
    }

    public static CommitablePreparedStatement create(ConnectionHandler conh, String sql) throws SQLException {
        Connection c = CommitableStatement.getCommitableConnection(conh);
        return new CommitablePreparedStatement(c, c != conh.getConnection(), sql);
    }

    public void setString(int index, String value) throws SQLException {
        statement.setString(index, value);
    }

    public ResultSet executeQuery() throws SQLException {
        return statement.executeQuery();
    }

    /** Runs the update and commits it when the connection does not auto-commit. */
    public int executeUpdate() throws SQLException {
        int count = statement.executeUpdate();
        if (!connection.getAutoCommit()) {
            connection.commit();
        }
        return count;
    }

    /** Closes the statement and, if one was opened, the separate connection. */
    public void close() throws SQLException {
        try {
            statement.close();
        } finally {
            if (ownConnection) {
                connection.close();
            }
        }
    }
}

package beldetia.jchem.db.cache;

import beldetia.jchem.db.DatabaseOptions;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A statement whose changes are committed on their own. It runs on the caller's connection when
 * that auto-commits or the handler may commit it, otherwise on a separate connection opened from
 * the handler's URL (the choice PrivateCacheRegistrationUtil.registerCache makes). Given another
 * connection than the handler's, it runs on that one and leaves commit and close to its owner.
 */
public class CommitableStatement {

    private final Connection connection;
    private final boolean ownConnection;
    /** Whether the connection was given by the caller, who commits and closes it. */
    private final boolean givenConnection;
    /** A PreparedStatement of sql when one was given (see {@link CommitablePreparedStatement}). */
    final Statement statement;

    /**
     * @param c the connection to work on: the handler's connection is replaced as
     *          getCommitableConnection chooses, any other is used as it is
     * @param sql the statement to prepare, or null for a plain statement
     */
    CommitableStatement(ConnectionHandler conh, Connection c, String sql) throws SQLException {
        givenConnection = c != conh.getConnection();
        connection = givenConnection ? c : getCommitableConnection(conh);
        ownConnection = !givenConnection && connection != conh.getConnection();
        try {
            statement = sql == null ? connection.createStatement() : connection.prepareStatement(sql);
        } catch (SQLException e) {
            if (ownConnection) {
                connection.close();
            }
            throw e;
        }
    }

    public static CommitableStatement create(ConnectionHandler conh) throws SQLException {
        return new CommitableStatement(conh, conh.getConnection(), null);
    }

    public static CommitableStatement create(ConnectionHandler conh, Connection c) throws SQLException {
        return new CommitableStatement(conh, c, null);
    }

    /**
     * The caller's connection if it auto-commits or the handler may commit it; otherwise a new
     * connection from the handler's URL (not for MySQL, as in registerCache).
     *
     * @throws CacheRegistrationException if neither is possible
     */
    private static Connection getCommitableConnection(ConnectionHandler conh) throws SQLException {
        Connection con = conh.getConnection();
        if (con.getAutoCommit() || conh.isCommitable()) {
            return con;
        }
        if (conh.getUrl() != null && DatabaseOptions.getDBMSType(con) != DatabaseOptions.MYSQL) {
            return DriverManager.getConnection(conh.getUrl(), conh.getLoginName(), conh.getPassword());
        }
        throw new CacheRegistrationException(
                CacheRegistrationException.Reason.CONNECTION_MUST_BE_INTRANSACTION_OR_COMMITTABLE);
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        return statement.executeQuery(sql);
    }

    /** Runs the update and commits it when the connection does not auto-commit. */
    public int executeUpdate(String sql) throws SQLException {
        return commit(statement.executeUpdate(sql));
    }

    /**
     * Commits when the connection does not auto-commit and was not given; returns the update count
     * it is given.
     */
    int commit(int count) throws SQLException {
        if (!givenConnection && !connection.getAutoCommit()) {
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

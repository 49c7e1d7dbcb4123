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

    private final CommitableStatement commitable;
    private final PreparedStatement statement;

    private CommitablePreparedStatement(ConnectionHandler conh, Connection c, String sql) throws SQLException {
        commitable = new CommitableStatement(conh, c, sql);
        statement = (PreparedStatement) commitable.statement;
    }

    public static CommitablePreparedStatement create(ConnectionHandler conh, String sql) throws SQLException {
        return new CommitablePreparedStatement(conh, conh.getConnection(), sql);
    }

    /** On the given connection, as {@link CommitableStatement#create(ConnectionHandler, Connection)}. */
    public static CommitablePreparedStatement create(ConnectionHandler conh, Connection c, String sql)
            throws SQLException {
        return new CommitablePreparedStatement(conh, c, sql);
    }

    public void setString(int index, String value) throws SQLException {
        statement.setString(index, value);
    }

    public ResultSet executeQuery() throws SQLException {
        return statement.executeQuery();
    }

    /** Runs the update and commits it when the connection does not auto-commit. */
    public int executeUpdate() throws SQLException {
        return commitable.commit(statement.executeUpdate());
    }

    /** Closes the statement and, if one was opened, the separate connection. */
    public void close() throws SQLException {
        commitable.close();
    }
}

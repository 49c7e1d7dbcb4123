package beldetia.jchem.base.persist;

import java.sql.SQLException;

/**
 * Failure of the persistence layer (structure collections, caches, searches).
 */
public class PersistenceException extends Exception {

    private static final long serialVersionUID = 1L;

    public PersistenceException(String message) {
        super(message);
    }

    public PersistenceException(Throwable cause) {
        super(cause);
    }

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Rethrows the exception in the form the older SQL based API declares: an SQLException cause
     * is thrown as it is, anything else is wrapped in a new SQLException. Never returns normally;
     * the generic result only lets callers write {@code return handleLegacyException(e);}.
     */
    public static <T> T handleLegacyException(PersistenceException e) throws SQLException {
        Throwable cause = e.getCause();
        if (cause instanceof SQLException) {
            throw (SQLException) cause;
        }
        throw new SQLException(e.getMessage(), e);
    }
}

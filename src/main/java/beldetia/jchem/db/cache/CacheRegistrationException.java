package beldetia.jchem.db.cache;

import java.sql.SQLException;

/**
 * A cache registration cannot be written.
 */
public class CacheRegistrationException extends SQLException {

    public enum Reason {
        /**
         * The connection neither auto-commits nor may be committed by the library, and no separate
         * connection can be opened for the registration.
         */
        CONNECTION_MUST_BE_INTRANSACTION_OR_COMMITTABLE(
                "Cache registration needs a connection that auto-commits or that the connection handler may commit,"
                + " or a connection URL for opening a separate connection");

        private final String message;

        Reason(String message) {
            this.message = message;
        }
    }

    public CacheRegistrationException(Reason reason) {
        super(reason.message);
    }
}

/*
 * Checked exception for database search failures whose message lists the message of each cause in
 * the chain, using the cause's class name when a cause has no message.
 */
package beldetia.jchem.db;

public class DatabaseSearchException extends Exception {


    public DatabaseSearchException() {
    }

    public DatabaseSearchException(String message) {
        super(message);
    }
    
    public DatabaseSearchException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public DatabaseSearchException(Throwable cause) {
        super(cause);
    }
    
    
    @Override
    public String getMessage() {
        String message = super.getMessage();
        // Each cause adds a block, so a cause with message "timeout" adds "\nCaused by:\ntimeout"
        // to the message.
        for (Throwable cause = getCause(); cause != null; cause = cause.getCause()) {
            String causeMessage = cause.getMessage();
            message += "\nCaused by:\n" + (causeMessage == null ? cause.getClass().getName() : causeMessage);
        }
        return message;
    }
    
    
}

package beldetia.jchem.db;

/**
 * Failure of an UpdateHandler operation, wrapping its cause.
 */
public class UpdateHandlerException extends Exception {

    public UpdateHandlerException(Throwable cause) {
        super(cause);
    }
}

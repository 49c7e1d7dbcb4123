package beldetia.jchem.db;

/**
 * A table cannot be recalculated.
 */
public class RecalculationException extends Exception {

    public RecalculationException(String message) {
        super(message);
    }
}

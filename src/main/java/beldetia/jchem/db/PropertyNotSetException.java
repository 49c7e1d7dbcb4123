package beldetia.jchem.db;

/**
 * A setting the operation needs is missing from the property table.
 */
public class PropertyNotSetException extends Exception {

    public PropertyNotSetException(String message) {
        super(message);
    }
}

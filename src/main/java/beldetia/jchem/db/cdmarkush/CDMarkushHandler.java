package beldetia.jchem.db.cdmarkush;

/**
 * Parser of one format of stored Markush data.
 */
public interface CDMarkushHandler {

    /** Parses the stored bytes; null if they cannot be parsed. */
    CDMarkushFromDB parseData(byte[] data);
}

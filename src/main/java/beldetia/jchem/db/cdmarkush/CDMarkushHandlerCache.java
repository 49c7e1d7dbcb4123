package beldetia.jchem.db.cdmarkush;

/**
 * Finds the {@link CDMarkushHandler} that reads a given piece of stored Markush data.
 */
public class CDMarkushHandlerCache {

    public CDMarkushHandlerCache() {
    }

    public CDMarkushHandler getCompatibleHandler(byte[] data) {
        throw new UnsupportedOperationException("job 17");
    }
}

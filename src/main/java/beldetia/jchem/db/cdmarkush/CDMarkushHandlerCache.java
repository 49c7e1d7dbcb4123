package beldetia.jchem.db.cdmarkush;

/**
 * Finds the {@link CDMarkushHandler} that reads a given piece of stored Markush data. There is one
 * format: the data as stored, searchable when there is any.
 */
public class CDMarkushHandlerCache {

    private final CDMarkushHandler handler = new CDMarkushHandler() {
        @Override
        public CDMarkushFromDB parseData(byte[] data) {
            return data == null ? null : new CDMarkushFromDB(data.length > 0);
        }
    };

    public CDMarkushHandlerCache() {
    }

    public CDMarkushHandler getCompatibleHandler(byte[] data) {
        return handler;
    }
}

/*
 * Keeps a fixed-size ring of the most recent change records, each a type byte plus an id, and
 * replays them as log text through a prepared statement. storeUpdate overwrites the oldest slot
 * once 10000 entries are held. logsForNewCaches walks the held entries oldest first, formats each
 * with createLogInfo and executes the statement once per cache name.
 */
package beldetia.jchem.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public class UpdateLogCache {

	private static final int UPDATE_LOG_CACHE_SIZE = 10000;
	
	public static final String ID_SEPARATOR = ";";

	public static final int IDS_NO_TO_BUFFER = 10;
	
    public static final String LOG_TEXT_UPDATE = "Update:";
    public static final String LOG_TEXT_UPDATES = "Updates";
    public static final String LOG_TEXT_DELETE = "Deleted:";
    public static final String LOG_TEXT_DELETES = "Deletes";
    public static final String LOG_TEXT_INSERT = "Insert:";
    public static final String LOG_TEXT_INSERTS = "Inserts";
    
    public static final byte CACHE_TYPE_UPDATE = 0;
    public static final byte CACHE_TYPE_UPDATES = 1;
    public static final byte CACHE_TYPE_DELETE = 2;
    public static final byte CACHE_TYPE_DELETES = 3;
	public static final byte CACHE_TYPE_INSERT = 4;
	public static final byte CACHE_TYPE_INSERTS = 5;
	
    /**
     * Parallel arrays: the type and the id of one entry share the same index.
     */
    private byte[] updateTypeCache;
    private int[] updateIDCache;
	/**
	 * cacheIndex is the next slot to write; cachedUpdates counts valid entries and stops growing
	 * at the capacity.
	 */
	private int cacheIndex;
	private int cachedUpdates;

	public UpdateLogCache() {
        updateTypeCache = new byte[UPDATE_LOG_CACHE_SIZE];
        updateIDCache = new int[UPDATE_LOG_CACHE_SIZE];
        cacheIndex = 0;
        cachedUpdates = 0;
	}
	
    public void storeUpdate(byte type, int id) {
        updateTypeCache[cacheIndex] = type;
        updateIDCache[cacheIndex] = id;
        // Wraps to 0 after slot 9999, so the 10001st store overwrites the first entry.
        cacheIndex = (cacheIndex + 1) % UPDATE_LOG_CACHE_SIZE;
        if (cachedUpdates < UPDATE_LOG_CACHE_SIZE) cachedUpdates++;
    }
    
	/**
	 * The statement takes the log text as parameter 1 and a cache name as parameter 2; every
	 * element of caches is cast to String.
	 */
	public void logsForNewCaches(List caches, PreparedStatement pstmt) throws SQLException {
        String updateInfo;
        for (int i = 0; i < cachedUpdates; i++) {
        	// oldest first: once the ring has wrapped, the oldest entry is at cacheIndex
        	int k = (cacheIndex - cachedUpdates + i + UPDATE_LOG_CACHE_SIZE) % UPDATE_LOG_CACHE_SIZE;
        	updateInfo = createLogInfo(updateTypeCache[k], updateIDCache[k], false);
        	// Delete entries yield null here because supportDelete is passed as false, so they are
        	// not replayed.
        	if (updateInfo != null) {
	        	pstmt.setString(1, updateInfo);
	        	for (int j = 0; j < caches.size(); j++) {
	        		pstmt.setString(2, (String) caches.get(j));
	        		pstmt.execute();
	        	}
        	}
        }
    }
	
    /**
     * For example, CACHE_TYPE_INSERT with id 42 gives "Insert:42", plural types omit the id, and
     * an unknown code returns null.
     */
    public static String createLogInfo(byte updateCode, int cdID, boolean supportDelete) {
        String ret = null;
        switch (updateCode) {
            case CACHE_TYPE_INSERT:
                ret = LOG_TEXT_INSERT + cdID;
                break;
            case CACHE_TYPE_INSERTS:
                ret = LOG_TEXT_INSERTS;
                break;
            case CACHE_TYPE_UPDATE:
                ret = LOG_TEXT_UPDATE + cdID;
                break;
            case CACHE_TYPE_UPDATES:
                ret = LOG_TEXT_UPDATES;
                break;
            case CACHE_TYPE_DELETE:
            	if (supportDelete) ret = LOG_TEXT_DELETE + cdID;
                break;
            case CACHE_TYPE_DELETES:
            	if (supportDelete) ret = LOG_TEXT_DELETES;
                break;
        }
        return ret;
    }
}

package beldetia.jchem.base.persist.cache;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.StructureRecordRetriever;
import beldetia.util.ConnectionHandler;

import java.util.List;

/**
 * Keeps one cache of a structure table current with the changes of the table.
 */
public interface CacheUpdater {

    /**
     * Whether the cached data can be read from the database.
     */
    boolean isStoredInDB();

    boolean isValid(ConnectionHandler conh) throws PersistenceException;

    /**
     * Whether so many entries are invalid that a full reload is cheaper.
     */
    boolean isFullReloadNeeded(int invalidItems, int itemCount);

    StructureRecordRetriever getStructureRecordRetriever(ConnectionHandler conh) throws PersistenceException;

    /**
     * Marks the changes that the next {@link #getChanges(ConnectionHandler)} returns.
     */
    void markChanges(ConnectionHandler conh) throws PersistenceException;

    CacheChanges getChanges(ConnectionHandler conh) throws PersistenceException;

    void deleteMarkedChanges(ConnectionHandler conh) throws PersistenceException;

    void removeLogsForExpiredCacheids(ConnectionHandler conh, List<String> cacheIds) throws PersistenceException;
}

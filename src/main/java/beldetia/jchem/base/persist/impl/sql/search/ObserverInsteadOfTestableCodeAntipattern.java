package beldetia.jchem.base.persist.impl.sql.search;

import beldetia.util.ConnectionHandler;

/**
 * Callbacks at the steps of cache registration and cache loading that hold database locks; each
 * gets the name of the table concerned and the connection.
 */
public interface ObserverInsteadOfTestableCodeAntipattern {

    void lockStateAfterRegisteringCache(String tableName, ConnectionHandler conh);

    void lockStateAfterUnregistring(String tableName, ConnectionHandler conh);

    void lockStateAfterIsCacheIDRegistered(String tableName, ConnectionHandler conh);

    void lockStateAfterGettingTimestamp(String tableName, ConnectionHandler conh);

    void lockStateAfterAddingTimestamp(String tableName, ConnectionHandler conh);

    void lockStateAfterUpdatingTimestamp(String tableName, ConnectionHandler conh);

    void lockStateAfterTableRegistered(String tableName, ConnectionHandler conh);

    void lockStateAfterCRTableDeleteMarked(String tableName, ConnectionHandler conh);

    void lockStateBeforeCacheLoad(String tableName, ConnectionHandler conh);

    void lockStateAfterCacheLoad(String tableName, ConnectionHandler conh);
}

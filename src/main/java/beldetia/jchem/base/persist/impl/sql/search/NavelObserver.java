package beldetia.jchem.base.persist.impl.sql.search;

import beldetia.util.ConnectionHandler;

/**
 * The observer used when nobody watches the lock states: every callback does nothing.
 */
public class NavelObserver implements ObserverInsteadOfTestableCodeAntipattern {

    @Override
    public void lockStateAfterRegisteringCache(String tableName, ConnectionHandler conh) {
        // nobody watches
    }

    @Override
    public void lockStateAfterUnregistring(String tableName, ConnectionHandler conh) {
        // nobody watches
    }

    @Override
    public void lockStateAfterIsCacheIDRegistered(String tableName, ConnectionHandler conh) {
        // nobody watches
    }

    @Override
    public void lockStateAfterGettingTimestamp(String tableName, ConnectionHandler conh) {
        // nobody watches
    }

    @Override
    public void lockStateAfterAddingTimestamp(String tableName, ConnectionHandler conh) {
        // nobody watches
    }

    @Override
    public void lockStateAfterUpdatingTimestamp(String tableName, ConnectionHandler conh) {
        // nobody watches
    }

    @Override
    public void lockStateAfterTableRegistered(String tableName, ConnectionHandler conh) {
        // nobody watches
    }

    @Override
    public void lockStateAfterCRTableDeleteMarked(String tableName, ConnectionHandler conh) {
        // nobody watches
    }

    @Override
    public void lockStateBeforeCacheLoad(String tableName, ConnectionHandler conh) {
        // nobody watches
    }

    @Override
    public void lockStateAfterCacheLoad(String tableName, ConnectionHandler conh) {
        // nobody watches
    }
}

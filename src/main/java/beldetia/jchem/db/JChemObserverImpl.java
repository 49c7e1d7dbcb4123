package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

/**
 * Hands each callback on to a delegate observer; with no delegate the callbacks do nothing.
 */
public class JChemObserverImpl implements JChemObserver {

    private final JChemObserver delegate;

    private JChemObserverImpl(JChemObserver delegate) {
        this.delegate = delegate;
    }

    /** @param delegate the observer to notify, or null for none */
    public static JChemObserverImpl create(JChemObserver delegate) {
        return new JChemObserverImpl(delegate);
    }

    public void lockStateAfterAddingTimestamp(String table, ConnectionHandler conh) {
        if (delegate != null) {
            delegate.lockStateAfterAddingTimestamp(table, conh);
        }
    }

    public void lockStateAfterCRTableDeleteMarked(String table, ConnectionHandler conh) {
        if (delegate != null) {
            delegate.lockStateAfterCRTableDeleteMarked(table, conh);
        }
    }

    public void lockStateAfterCacheLoad(String table, ConnectionHandler conh) {
        if (delegate != null) {
            delegate.lockStateAfterCacheLoad(table, conh);
        }
    }

    public void lockStateAfterGettingTimestamp(String table, ConnectionHandler conh) {
        if (delegate != null) {
            delegate.lockStateAfterGettingTimestamp(table, conh);
        }
    }

    public void lockStateAfterIsCacheIDRegistered(String table, ConnectionHandler conh) {
        if (delegate != null) {
            delegate.lockStateAfterIsCacheIDRegistered(table, conh);
        }
    }

    public void lockStateAfterRegisteringCache(String table, ConnectionHandler conh) {
        if (delegate != null) {
            delegate.lockStateAfterRegisteringCache(table, conh);
        }
    }

    public void lockStateAfterTableRegistered(String table, ConnectionHandler conh) {
        if (delegate != null) {
            delegate.lockStateAfterTableRegistered(table, conh);
        }
    }

    public void lockStateAfterUnregistring(String table, ConnectionHandler conh) {
        if (delegate != null) {
            delegate.lockStateAfterUnregistring(table, conh);
        }
    }

    public void lockStateAfterUpdatingTimestamp(String table, ConnectionHandler conh) {
        if (delegate != null) {
            delegate.lockStateAfterUpdatingTimestamp(table, conh);
        }
    }

    public void lockStateBeforeCacheLoad(String table, ConnectionHandler conh) {
        if (delegate != null) {
            delegate.lockStateBeforeCacheLoad(table, conh);
        }
    }
}

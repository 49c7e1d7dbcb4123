/*
 * Forwards each lock-state callback of cache registration and cache loading to one delegate
 * observer chosen at creation. The constructor is private, so instances come only from create,
 * which puts a NavelObserver in place of a null argument. As a result, the delegate field is never
 * null and no forwarding method needs a null check. The class keeps no other state, so sharing an
 * instance only shares its delegate.
 */
package beldetia.jchem.db;

import beldetia.jchem.base.persist.impl.sql.search.NavelObserver;
import beldetia.jchem.base.persist.impl.sql.search.ObserverInsteadOfTestableCodeAntipattern;
import beldetia.util.ConnectionHandler;

/**
 * Hands each callback on to a delegate observer; with no delegate the callbacks do nothing.
 */
public class JChemObserverImpl implements JChemObserver {

    /**
     * Never null, since create is the only path to the constructor and it replaces null.
     */
    private final ObserverInsteadOfTestableCodeAntipattern delegate;

    private JChemObserverImpl(ObserverInsteadOfTestableCodeAntipattern delegate) {
        this.delegate = delegate;
    }

    /** @param delegate the observer to notify, or null for none */
    public static JChemObserverImpl create(JChemObserver delegate) {
        // Example: create(null) forwards every call to a new NavelObserver, while create(obs)
        // forwards to obs itself.
        return new JChemObserverImpl(delegate != null ? delegate : new NavelObserver());
    }

    /**
     * Each method passes the table name and connection handler to the delegate unchanged and adds
     * no work of its own.
     */
    public void lockStateAfterAddingTimestamp(String table, ConnectionHandler conh) {
        delegate.lockStateAfterAddingTimestamp(table, conh);
    }

    public void lockStateAfterCRTableDeleteMarked(String table, ConnectionHandler conh) {
        delegate.lockStateAfterCRTableDeleteMarked(table, conh);
    }

    public void lockStateAfterCacheLoad(String table, ConnectionHandler conh) {
        delegate.lockStateAfterCacheLoad(table, conh);
    }

    public void lockStateAfterGettingTimestamp(String table, ConnectionHandler conh) {
        delegate.lockStateAfterGettingTimestamp(table, conh);
    }

    public void lockStateAfterIsCacheIDRegistered(String table, ConnectionHandler conh) {
        delegate.lockStateAfterIsCacheIDRegistered(table, conh);
    }

    public void lockStateAfterRegisteringCache(String table, ConnectionHandler conh) {
        delegate.lockStateAfterRegisteringCache(table, conh);
    }

    public void lockStateAfterTableRegistered(String table, ConnectionHandler conh) {
        delegate.lockStateAfterTableRegistered(table, conh);
    }

    public void lockStateAfterUnregistring(String table, ConnectionHandler conh) {
        delegate.lockStateAfterUnregistring(table, conh);
    }

    public void lockStateAfterUpdatingTimestamp(String table, ConnectionHandler conh) {
        delegate.lockStateAfterUpdatingTimestamp(table, conh);
    }

    public void lockStateBeforeCacheLoad(String table, ConnectionHandler conh) {
        delegate.lockStateBeforeCacheLoad(table, conh);
    }
}

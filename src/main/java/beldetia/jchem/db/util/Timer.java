package beldetia.jchem.db.util;

import beldetia.jchem.base.persist.search.MolSetSearch;
import beldetia.jchem.db.DatabaseSearchException;

/**
 * This interface provides methods for controlling the
 * timeout of searches.
 */
public interface Timer extends MolSetSearch.TimeoutChecker {

    /**
     * Returns the timeout value.
     *
     * @return timeout value in seconds.
     */
    public int getTimeout();


    /**
     * The timer will expire if the difference between two <code>touch()</code>
     * calls is greater than the timeout setting.
     * Therefore time between calling <code>touch()</code> methods should be
     * shorter than timeout.
     */
    public void touch();


    /**
     * This indicates if the timer has expired or not.
     *
     * @return <code>true</code> if the timer has expired,
     *         <code>false</code> otherwise.
     */
    public boolean hasExpired();


    /**
     * This method throws new DatabaseSearchException if the timer has expired.
     */
    public void checkTimeout() throws DatabaseSearchException;
}

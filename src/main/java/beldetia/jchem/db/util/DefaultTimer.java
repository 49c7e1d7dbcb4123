package beldetia.jchem.db.util;

import beldetia.jchem.db.DatabaseSearchException;

/**
 * Default implementation of the {@link Timer} interface.
 */
public class DefaultTimer implements Timer {

    private int timeout = 0;
    /**
     * Volatile so a touch() in one thread is seen by hasExpired() in another. It stays zero until
     * the first touch(), so a positive timeout reports expired before then.
     */
    private volatile long lastTouch = 0;


    /**
     * Creates a new instance of DefaultTimer. The timer will expire if more than
     * <code>seconds</code> seconds have passed since the last
     * <code>touch()</code> call. A value of zero or less means no timeout.
     *
     * @param   seconds time from <code>touch()</code> call to timeout
     */
    public DefaultTimer(int seconds) {
        this.timeout = seconds;
    }


    @Override
    public int getTimeout() {
        return timeout;
    }


    @Override
    public void touch() {
        lastTouch = System.currentTimeMillis();
    }


    @Override
    public boolean hasExpired() {
        if (timeout <= 0) {
            return false;   // Infinity
        }
        long now = System.currentTimeMillis();
        // Strictly greater: with a timeout of 30, expiry needs more than 30000 ms since the last
        // touch().
        return (now - lastTouch) > (1000 * timeout);
    }


    @Override
    public void checkTimeout() throws DatabaseSearchException {
        if (hasExpired()) {
            throw new DatabaseSearchException("Search timed out. Timeout value: " + getTimeout() + " seconds");
        }
    }
}

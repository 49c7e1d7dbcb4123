package beldetia.jchem.base.search;

import beldetia.jchem.db.DatabaseSearchException;

/**
 * Hands out the hits of a running search as they are found.
 */
public interface ProgressiveResultHandler {

    void start();

    void stop();

    /**
     * Ends the result stream with an error that the readers get.
     */
    void setError(Throwable error);

    /**
     * Waits until a hit is available or the search has ended.
     */
    boolean hasMoreHits() throws InterruptedException;

    int getNextHit() throws InterruptedException;

    /**
     * Returns at most <code>maxCount</code> hits found since the last call.
     */
    int[] getAvailableNewHits(int maxCount) throws InterruptedException, DatabaseSearchException;
}

package beldetia.jchem.base.search;

import beldetia.jchem.db.DatabaseSearchException;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Progressive result handler of a search: the search adds its hits as it finds them and stops
 * the handler when it ends; readers take the hits in that order, waiting while the search runs.
 */
class QueuedResultHandler implements ProgressiveResultHandler {

    private final Deque<Integer> hits = new ArrayDeque<Integer>();

    private boolean finished;

    private Throwable error;

    @Override
    public synchronized void start() {
        hits.clear();
        finished = false;
        error = null;
    }

    @Override
    public synchronized void stop() {
        finished = true;
        notifyAll();
    }

    @Override
    public synchronized void setError(Throwable error) {
        this.error = error;
        notifyAll();
    }

    synchronized void addHit(int cdId) {
        hits.add(cdId);
        notifyAll();
    }

    /** Waits until a hit is available or the search has ended; false when no hit is left. */
    @Override
    public synchronized boolean hasMoreHits() throws InterruptedException {
        while (hits.isEmpty() && !finished) {
            wait();
        }
        return !hits.isEmpty();
    }

    /**
     * @throws InterruptedException also when the search ended without a further hit
     */
    @Override
    public synchronized int getNextHit() throws InterruptedException {
        if (!hasMoreHits()) {
            throw new InterruptedException("No more hits");
        }
        return hits.poll();
    }

    /**
     * Waits until a hit is available or the search has ended, then returns at most
     * <code>maxCount</code> of the hits not yet taken (none when the search has ended).
     *
     * @throws DatabaseSearchException if the search failed and every hit has been taken
     */
    @Override
    public synchronized int[] getAvailableNewHits(int maxCount) throws InterruptedException,
            DatabaseSearchException {
        if (!hasMoreHits() && error != null) {
            throw new DatabaseSearchException("The search failed", error);
        }
        int[] result = new int[Math.min(maxCount, hits.size())];
        for (int i = 0; i < result.length; i++) {
            result[i] = hits.poll();
        }
        return result;
    }
}

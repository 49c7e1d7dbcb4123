package beldetia.jchem.db;

/**
 * Settings check for table updaters that commit every commitInterval changes.
 */
public class ParallelStructTableUpdater {

    private ParallelStructTableUpdater() {
    }

    /**
     * @throws IllegalArgumentException if the interval is below 1
     */
    public static void checkCommitInterval(int commitInterval) {
        if (commitInterval < 1) {
            throw new IllegalArgumentException("Commit interval must be at least 1, got " + commitInterval);
        }
    }
}

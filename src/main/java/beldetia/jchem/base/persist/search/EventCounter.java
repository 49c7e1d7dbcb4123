package beldetia.jchem.base.persist.search;

/**
 * Counts searches within the current period against a maximum.
 */
public interface EventCounter {

    int getNumberOfSearchesForCurrentPeriod();

    /**
     * The maximum number of searches in a period; Integer.MAX_VALUE means no limit.
     */
    int getMaxEventCount();
}

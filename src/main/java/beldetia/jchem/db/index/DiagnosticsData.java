package beldetia.jchem.db.index;

/**
 *
 * Accumulates import and search time measurements
 * and offers some extra tools
 * to display them.
 */
public class DiagnosticsData {

    private long importTime;
    private long searchTime;
    private int count;

    public long getImportTime() {
        return importTime;
    }

    public long getSearchTime() {
        return searchTime;
    }

    public int getCount() {
        return count;
    }

    /**
     * Each call adds one sample, and the totals only ever grow. For example, start=100,
     * import=130, end=180 adds 30 to importTime, 50 to searchTime and 1 to count. Units are
     * whatever the caller passes.
     */
    public void searchTimes(
            long _startTime,
            long _importTime,
            long _endTime) {
        this.importTime += _importTime - _startTime; //time elapsed until search starts
        this.searchTime += _endTime - _importTime; //time elapsed until the search was completed
        this.count++;
    }

    /**
     *
     * @return CSV Header
     */
    public String getCSVColumnNames() {
        // This must match the field order printed by toString.
        return "importTime,searchTime,count";
    }

    @Override
    public String toString() {
        return importTime + ", " + searchTime + ", " + count;
    }

}

package beldetia.jchem.db.cdmarkush;

/**
 * Markush data of one table row, as parsed by a {@link CDMarkushHandler}.
 */
public class CDMarkushFromDB {

    private final boolean searchable;

    public CDMarkushFromDB(boolean searchable) {
        this.searchable = searchable;
    }

    /** True if the structure can be searched (and so loaded into a cache). */
    public boolean isSearchable() {
        return searchable;
    }
}

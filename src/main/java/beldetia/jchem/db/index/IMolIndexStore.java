package beldetia.jchem.db.index;

/**
 * Store, retrieve the individual 
 * {@link beldetia.jchem.db.index.IMolIndexEntry}
 * s.
 *
 */
public interface IMolIndexStore {

    /**
     * Create an {@link IMolIndexEntry}.
     *
     * @param id an id that will identify this entry in the store
     *
     * @return a new {@link IMolIndexEntry}
     */
    IMolIndexEntry createEntry(int id);

    /**
     * Retrieve an individual {@link IMolIndexEntry}.
     *
     * @param id identifier that was specified at
     *                {@link #createEntry(int) creation of the entry}
     *
     * @return the {@link IMolIndexEntry} that was stored under the specified id
     */
    IMolIndexEntry get(int id);

    /**
     * Returns the count of individual {@link IMolIndexEntry}s present in the store.
     *
     * @return count of individual {@link IMolIndexEntry}s.
     */
    int getSize();

    /**
     * Returns an estimated memory consumption of the store.
     *
     * @return memory which the index store should take approximately
     */
    long getEstimatedSizeInBytes();
}

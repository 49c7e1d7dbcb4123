package beldetia.jchem.db.index;

/**
 * MBean for monitoring access to a
 * {@link beldetia.jchem.db.index.IMolIndexStore}.
 *
 */
public interface MolIndexNIOStoreMXBean {


    /**
     * Retrieve the {@link beldetia.jchem.db.index.DiagnosticsData} value
     * for this structures cache index.
     *
     * @param index
     *              the cache index
     *
     * @return
     *              the looked up {@link beldetia.jchem.db.index.DiagnosticsData} value
     */
    DiagnosticsData getDiagnosticsData(int index);


    /**
     * @return
     *              the size of this store
     */
    int getSize();

    /**
     *
     * @param index
     *              the cache index
     *
     * @return
     *              the looked up CDID
     */
    int getCDID(int index);

    /**
     * Exposed over JMX as a read-only attribute. Methods taking an index become operations
     * instead.
     */
    long getEstimatedSizeInBytes();

    /**
     * Dump the diagnostic data into a file.
     */
    void dumpDiagnosticsIntoFile();
}

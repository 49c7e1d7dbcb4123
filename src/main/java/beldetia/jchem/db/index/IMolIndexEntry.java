package beldetia.jchem.db.index;

import beldetia.jchem.db.StructureFlags;
import beldetia.jchem.db.model.Fingerprint;

/**
 *
 * A mutable store for index data,
 * which can be attached to the IMolecule.
 *
 */
public interface IMolIndexEntry {

    /**
     * The maximum allowed length of a variable.
     */
    int MAX_ALLOWED_VARIABLE_LENGTH = 127;


    /**
     * setFlags - set the structure and layer flags of this entry
     *
     * @param _flags the flags to be set
     */
    void setFlags(StructureFlags _flags);

    /**
     * getFlags - get the structure and layer flags associated with this entry
     *
     * @return structure and layer flags
     */
    StructureFlags getFlags();

    /**
     * In the NIO store the CDID is kept in its own int column. It is a separate number from
     * getCacheIndex, which is the row position.
     */
    int getCDID();

    /**
     * This overwrites any previous value. Nothing checks that CDIDs are unique across entries.
     */
    void setCDID(int cdId);

    /**
     * setFingerprint
     *
     * @param buffer Buffer object containing the fingerprints
     */
    void setFingerprint(Fingerprint buffer);

    /**
     * getFingerprint - get the fingerprint for this entry
     *
     * @return structure fingerprint
     */
    Fingerprint getFingerprint();

    /**
     * setMarkush - set the content of a compressed smarch source
     *
     * @param _inBytes the compressed data
     */
    void setMarkush(byte[] _inBytes);

    /**
     * getMarkush - get the content of an entry as a compressed Markush source
     *
     * @return compressed bytes
     */
    byte[] getMarkush();

    /**
     * set the hash key for this entry
     *
     * @param hash the hash
     */
    void setHash(int hash);

    /**
     * gets the actual hash key for this entry
     *
     * @return the hash
     */
    int getHash();

    /**
     * set the original structure for this entry
     *
     * @param originalStructure the original structure
     */
    void setOriginalStructure(byte[] originalStructure);

    /**
     * get the original structure for this entry
     *
     * @return the original structure
     */
    byte[] getOriginalStructure();

    /**
     * setMDData - set the serialized atom macromolecular data for this entry
     *
     * @param _inBytes
     *                the MD data
     */
    void setMDData(byte[] _inBytes);

    /**
     * getMDData - get the serialized atom macromolecular data for this entry
     *
     * @return the serialized atom macromolecular data
     */
    byte[] getMDData();

    /**
     * setSHBAfter - set the serialized atom SHB values for this entry
     *
     * @param _shbBytes
     *                the serialized atom SHB values
     */
    void setSHBAfter(byte[] _shbBytes);

    /**
     * getSHBAfter - get the serialized atom SHB values for this entry
     *
     * @return the serialized atom SHB values
     */
    byte[] getSHBAfter();

    /**
     * setSmiles - set the smiles representation of this entry
     *
     * @param _smiles the smiles
     */
    void setSmiles(byte[] _smiles);

    /**
     * getSmiles - get the smiles representation of this entry
     *
     * @return the smiles
     */
    byte[] getSmiles();

    /**
     * Returns a record to store diagnostics info.
     * @return the diagnostics record to be updated.
     */
    DiagnosticsData getDiagnostics();

    /**
     * Returns the cacheUnit's own index number,
     * identifies the data.
     *
     * @return
     *      an index number
     */
    int getCacheIndex();

}

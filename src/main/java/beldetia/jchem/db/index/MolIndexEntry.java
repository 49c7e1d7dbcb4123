/*
 * Holds one index entry as plain fields on the heap, for use by the array-backed store. Setters
 * keep the reference they are given; this class makes no copy of arrays or other objects. Unlike
 * the NIO view, SMILES and Markush bytes are kept in separate fields here, so setting one leaves
 * the other unchanged.
 */
package beldetia.jchem.db.index;

import beldetia.jchem.db.StructureFlags;
import beldetia.jchem.db.model.Fingerprint;

public class MolIndexEntry implements IMolIndexEntry {


    /**
     * Stays null until setFingerprint is called, as do the byte array and flag fields below; their
     * getters return null in that case.
     */
    private Fingerprint fingerprint;

    private byte[] smiles;
    private byte[] markush;
    private byte[] md_data;
    private byte[] shb;

    private StructureFlags flags;

    /**
     * Defaults to 0 until setCDID is called.
     */
    private int cdid;
    /**
     * This starts out 0 until setHash is called.
     */
    private int hash;

    private byte[] originalStructure;

    /**
     * Created together with the entry, so getDiagnostics never returns null, and every caller
     * mutates the same record.
     */
    private DiagnosticsData diagnostic = new DiagnosticsData();

    /**
     * Fixed at construction; the array store passes the same id it uses as the list position, so
     * getCacheIndex matches the entry's slot.
     */
    private int cacheId;

    public MolIndexEntry(int _cacheId) {
        cacheId = _cacheId;
    }

    @Override
    public void setFlags(StructureFlags inputFlags) {
        this.flags = inputFlags;
    }

    @Override
    public int getCDID() {
        return cdid;
    }

    @Override
    public void setCDID(int cdId) {
        this.cdid = cdId;
    }

    @Override
    public DiagnosticsData getDiagnostics() {
        return diagnostic;
    }

    @Override
    public void setHash(int hash) {
        this.hash = hash;
    }

    @Override
    public int getHash() {
        return hash;
    }

    @Override
    public byte[] getOriginalStructure() {
        return originalStructure;
    }

    @Override
    public void setOriginalStructure(byte[] originalStructure) {
        this.originalStructure = originalStructure;
    }

    @Override
    public int getCacheIndex() {
        return cacheId;
    }

    @Override
    public StructureFlags getFlags() {
        return flags;
    }

    @Override
    public void setFingerprint(Fingerprint buffer) {
        this.fingerprint = buffer;
    }

    @Override
    public Fingerprint getFingerprint() {
        return fingerprint;
    }

    @Override
    public void setMarkush(byte[] _markush) {
        markush = _markush;
    }

    @Override
    public byte[] getMarkush() {
        return markush;
    }

    @Override
    public void setMDData(byte[] mdData) {
        this.md_data = mdData;
    }

    @Override
    public byte[] getMDData() {
        return md_data;
    }

    @Override
    public void setSHBAfter(byte[] shbAfter) {
        this.shb = shbAfter;
    }

    @Override
    public byte[] getSHBAfter() {
        return shb;
    }

    @Override
    public void setSmiles(byte[] smilesInBytes) {
        this.smiles = smilesInBytes;
    }

    @Override
    public byte[] getSmiles() {
        return smiles;
    }

}

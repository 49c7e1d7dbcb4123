/*
 * Acts as a row view over a columnar store: it holds only the store and a row index, and each
 * getter or setter reads or writes the matching column of that store at that index. Views are
 * cheap and made by the store's get, so several views of the same row see each other's writes. The
 * row must already exist in the store, since no method here checks bounds.
 */
package beldetia.jchem.db.index;

import beldetia.agent.NoSize;
import beldetia.jchem.db.StructureFlags;
import beldetia.jchem.db.model.Fingerprint;

/**
 * An {@link beldetia.jchem.db.index.IMolIndexEntry}
 * view of a single row of a {@link MolIndexNIOStore};
 * all data is read from and written to the columns of the store.
 *
 *
 */
public class NIOStoreIndexEntry implements IMolIndexEntry {

    @NoSize
    private final MolIndexNIOStore store;
    /**
     * The row index in every column, returned as the cache index.
     */
    private int myIndex;

    NIOStoreIndexEntry(MolIndexNIOStore molIndexNIOStore, int index) {
        this.store = molIndexNIOStore;
        this.myIndex = index;
    }

    @Override
    public void setFlags(StructureFlags flags) {
        store.flagsColumn.set(myIndex, flags);
    }

    @Override
    public void setHash(int hash) {
        store.hashColumn.set(myIndex, hash);
    }

    @Override
    public int getHash() {
        return store.hashColumn.get(myIndex);
    }

    @Override
    public void setOriginalStructure(byte[] originalStructure) {
        //not implemented yet
    }

    @Override
    public byte[] getOriginalStructure() {
        //not implemented yet
        return null;
    }

    @Override
    public int getCDID() {
        return store.cdidColumn.get(myIndex);
    }

    @Override
    public void setCDID(int cd_id) {
        store.cdidColumn.set(myIndex, cd_id);
    }

    @Override
    public DiagnosticsData getDiagnostics() {
        // The diagnostics column starts empty, so the record is created on first access and stored
        // back; later calls, from this view or any other view of the same row, then return and
        // accumulate into the same object.
        DiagnosticsData diagnostics = store.diagnosticColumn.get(myIndex);
        if (diagnostics == null) {
            diagnostics = new DiagnosticsData();
            store.diagnosticColumn.set(myIndex, diagnostics);
        }
        return diagnostics;
    }

    @Override
    public int getCacheIndex() {
        return myIndex;
    }

    @Override
    public StructureFlags getFlags() {
        return store.flagsColumn.get(myIndex);
    }

    @Override
    public void setFingerprint(Fingerprint buffer) {
        store.fpColumn.set(myIndex, buffer);
    }

    @Override
    public Fingerprint getFingerprint() {
        return store.fpColumn.get(myIndex);
    }

    @Override
    public void setMarkush(byte[] _markush) {
        store.markushColumn.set(myIndex, _markush);
    }

    @Override
    public byte[] getMarkush() {
        return store.markushColumn.get(myIndex);
    }

    @Override
    public void setMDData(byte[] mdData) {
        store.mdColumn.set(myIndex, mdData);
    }

    @Override
    public byte[] getMDData() {
        return store.mdColumn.get(myIndex);
    }

    @Override
    public void setSHBAfter(byte[] shbAfter) {
        store.shbColumn.set(myIndex, shbAfter);
    }

    @Override
    public byte[] getSHBAfter() {
        return store.shbColumn.get(myIndex);
    }

    @Override
    public void setSmiles(byte[] smilesInBytes) {
        // SMILES and Markush data share the store's Markush column, so setting one overwrites what
        // the other getter returns.
        store.markushColumn.set(myIndex, smilesInBytes);
    }

    @Override
    public byte[] getSmiles() {
        return store.markushColumn.get(myIndex);
    }

    public MolIndexNIOStore getCorrespondingStore() {
        return this.store;
    }
}

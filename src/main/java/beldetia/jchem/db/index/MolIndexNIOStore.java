/*
 * Stores index entries column by column, with one column per field, instead of as one object per
 * row. The entries handed out are lightweight views that read and write these columns at their row
 * index, which is why the column fields are package-private. createEntry grows every column to
 * cover the new row before the row counts toward the size, and get only hands out views for rows
 * below that size. Each store registers itself as a management bean so its diagnostics and size
 * can be inspected from outside.
 */
package beldetia.jchem.db.index;

import beldetia.agent.SizeInfoFactory;
import beldetia.jchem.db.StructureFlags;
import beldetia.jchem.db.index.column.ByteArrayColumn;
import beldetia.jchem.db.index.column.CompressedSmilesColumn;
import beldetia.jchem.db.index.column.FingerprintColumn;
import beldetia.jchem.db.index.column.GenericColumn;
import beldetia.jchem.db.index.column.IIndexColumn;
import beldetia.jchem.db.index.column.IntColumn;
import beldetia.jchem.db.index.column.LazyColumn;
import beldetia.jchem.db.index.util.DiagnosticsDumper;
import beldetia.jchem.db.jmx.MBeanManager;
import beldetia.jchem.db.model.Fingerprint;
import beldetia.util.SmilesCompressor;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of a {@link beldetia.jchem.db.index.IMolIndexStore} using NIO buffers.
 */
public class MolIndexNIOStore implements IMolIndexStore, MolIndexNIOStoreMXBean {

    IntColumn cdidColumn;
    IIndexColumn<Fingerprint> fpColumn;
    IIndexColumn<byte[]> markushColumn;
    IIndexColumn<StructureFlags> flagsColumn;
    IIndexColumn<byte[]> shbColumn;
    IIndexColumn<byte[]> mdColumn;
    IIndexColumn<DiagnosticsData> diagnosticColumn;
    IntColumn hashColumn;

    /**
     * Each column is also added here so that growing rows and estimating size cover all columns
     * without listing them again; a new column must be added to this list as well.
     */
    private List<IIndexColumn<?>> columnsList = new ArrayList<>();

    private int size;

    public MolIndexNIOStore(int fpColumnCount, boolean compressSmiles) {
        fpColumn = new FingerprintColumn(fpColumnCount, 1024);
        columnsList.add(fpColumn);

        // With compression on, SMILES bytes go through the compressor before reaching the
        // underlying byte array column; callers see the same get and set either way.
        if (compressSmiles) {
            markushColumn = new CompressedSmilesColumn(new ByteArrayColumn(), new SmilesCompressor());
        } else {
            markushColumn = new ByteArrayColumn();
        }
        columnsList.add(markushColumn);

        flagsColumn = new GenericColumn<>();
        columnsList.add(flagsColumn);

        // The SHB and MD columns are wrapped in LazyColumn, unlike the Markush column.
        shbColumn = new LazyColumn<>(new ByteArrayColumn());
        columnsList.add(shbColumn);

        mdColumn = new LazyColumn<>(new ByteArrayColumn());
        columnsList.add(mdColumn);

        cdidColumn = new IntColumn();
        columnsList.add(cdidColumn);

        diagnosticColumn = new GenericColumn<>();
        columnsList.add(diagnosticColumn);

        hashColumn = new IntColumn();
        columnsList.add(hashColumn);

        MBeanManager.register(this);
    }

    @Override
    public IMolIndexEntry createEntry(int index) {
        // Every column must accept the index before any view writes to it, since the views call
        // set on each column directly.
        for (IIndexColumn<?> col : columnsList) {
            col.ensureAccessible(index);
        }

        // The size is raised before get is called, because get rejects any index that is not below
        // it. For example, on an empty store createEntry(0) makes the size 1, so get(0) passes the
        // check 0 < 1.
        size++;
        return get(index);

    }

    @Override
    public IMolIndexEntry get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Invalid index "+index);
        }
        // A new view object is made on each call; two views of the same index share all their data
        // through the columns.
        return new NIOStoreIndexEntry(this, index);
    }

    @Override
    public int getSize() {
        return this.size;
    }

    @Override
    public int getCDID(int index) {
        return cdidColumn.get(index);
    }

    /**
     * Returns approximate memory occupation of this store.
     *
     * @return the size of this store in bytes
     */
    public long getSizeInBytes() {
        // Measures the whole object graph of the store, whereas getEstimatedSizeInBytes only adds
        // up what each column reports.
        return new SizeInfoFactory().getCalculatedOnly().deepSizeOf(this);
    }

    @Override
    public DiagnosticsData getDiagnosticsData(int index) {
        // May return null for a row whose entry has never had getDiagnostics called on it, since
        // the entry view creates these records on demand.
        return this.diagnosticColumn.get(index);
    }

    @Override
    public void dumpDiagnosticsIntoFile() {
        DiagnosticsDumper.dumpDiagnosticsIntoFile(this);
    }


    @Override
    public long getEstimatedSizeInBytes() {
        long totalSize = 0;
        for (IIndexColumn<?> col : columnsList) {
            totalSize += col.getSizeInBytes();
        }
        return totalSize;
    }
}

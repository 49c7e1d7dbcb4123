/*
 * Decorates another byte-array column: set and get pass values through the given compressor, while
 * ensureAccessible and getSizeInBytes go straight to the wrapped column, which holds all storage.
 */
package beldetia.jchem.db.index.column;

import beldetia.util.SmilesCompressor;

/**
 * Backend for smiles storage. Smiles is compressed when getting into
 * the backend and decompressed when leaving the backend.
 * 
 */
public class CompressedSmilesColumn implements IIndexColumn<byte[]> {

	private SmilesCompressor smilesCompressor;
	private IIndexColumn<byte[]> backendColumn;

	public CompressedSmilesColumn(IIndexColumn<byte[]> backendColumn, SmilesCompressor smilesCompressor) {
		this.backendColumn = backendColumn;
		this.smilesCompressor = smilesCompressor;
	}
	
	@Override
	public void set(int index, byte[] element) {
		byte[] compressed = null;
		// Null skips the compressor and is stored as null, so get returns null for it as well.
		if (element != null)
			compressed = smilesCompressor.compress(element);
		backendColumn.set(index, compressed);
	}

	@Override
	public byte[] get(int index) {
		byte[] result = backendColumn.get(index);
		if (result != null)
			result = smilesCompressor.decompress(result);
		return result;		
	}

	@Override
	public void ensureAccessible(int index) {
		backendColumn.ensureAccessible(index);
	}

	@Override
	public long getSizeInBytes() {
		return backendColumn.getSizeInBytes();
	}

}

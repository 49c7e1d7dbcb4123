/*
 * Packs fixed-width int fingerprints into int-array pages, each with a power-of-two count of
 * slots. An index splits into a page number (high bits) and a slot offset (low bits), and
 * ensureAccessible must add the page before set or get touch it.
 */
package beldetia.jchem.db.index.column;

import beldetia.jchem.db.model.Fingerprint;

import java.util.ArrayList;
import java.util.List;

public class FingerprintColumn implements IIndexColumn<Fingerprint> {
	/**
	 * Reads straight from the shared page, so a later set to the same index changes what this view
	 * returns.
	 */
	private static class FingerprintView extends Fingerprint {

		private int[] page;
		private int start;
		private int size;

		public FingerprintView(int[] page, int start, int size) {
			this.page = page;
			this.start = start;
			this.size = size;
		}

		@Override
		public int length() {
			return size;
		}

		@Override
		public int get(int index) {
			return page[start + index];
		}

	}

	private List<int[]> buffers;
	private final int pageSize;
	private int offsetBitCount;
	private int offsetMask;
	private int elementSize;
	private long currentSize = 120;

	public FingerprintColumn(int elementSize, int desiredElementsPerPage) {
		this.elementSize = elementSize;
		// The log2 is floored, so 1000 desired elements gives 9 bits, mask 511 and 512 slots per
		// page.
		offsetBitCount = (int) (Math.log(desiredElementsPerPage) / Math.log(2));
		assert (offsetBitCount > 0);
		assert (elementSize > 0);
		offsetMask = (1 << offsetBitCount) - 1;
		pageSize = elementSize << offsetBitCount;
		buffers = new ArrayList<int[]>();
	}

	public void ensureAccessible(int index) {
		int page = index >> offsetBitCount;
		// Adds at most one page per call; with 9 bits, index 1234 lies on page 2.
		if (buffers.size() <= page) {
			buffers.add(new int[pageSize]);
			// Four bytes per int plus a fixed allowance for each page.
			currentSize += pageSize * 4 + 20;
		}
	}

	@Override
	public long getSizeInBytes() {
		return currentSize;
	}

	public void set(int index, Fingerprint value) {
		int offset = index & offsetMask;
		int pageIndex = index >> offsetBitCount;
		int[] page = buffers.get(pageIndex);
		int position = elementSize * offset;
		// For index 1234 with 9 bits the slot offset is 210, so copying starts at elementSize*210.
		for (int i = 0; i < value.length(); i++)
			page[position + i] = value.get(i);
	}

	public Fingerprint get(int index) {
		int offset = index & offsetMask;
		int pageIndex = index >> offsetBitCount;
		int[] page = buffers.get(pageIndex);
		return new FingerprintView(page, elementSize * offset, elementSize);
	}
}

/*
 * Packs fixed-width byte entries into heap ByteBuffer pages with a power-of-two count of slots,
 * splitting each index into page (high bits) and slot (low bits). ensureAccessible must create a
 * page before set or get use it.
 */
package beldetia.jchem.db.index.column;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class NIOFixedWidthColumn implements IIndexColumn<ByteBuffer> {
	
	private List<ByteBuffer> buffers;
	private final int pageSize;
	private int offsetBitCount;
	private int offsetMask;
	private int elementSize;
	private long currentSize = 160;

	public NIOFixedWidthColumn(int elementSize, int desiredElementsPerPage) {
		this.elementSize = elementSize;
		// With elementSize 16 and 100 desired elements this floors to 6 bits: 64 slots and
		// 1024-byte pages.
		offsetBitCount = (int) (Math.log(desiredElementsPerPage) / Math.log(2));
		assert (offsetBitCount > 0);
		assert (elementSize > 0);
		offsetMask = (1 << offsetBitCount) - 1;
		pageSize = elementSize << offsetBitCount;
		buffers = new ArrayList<ByteBuffer>();
	}

	public void ensureAccessible(int index) {
		int page = index >> offsetBitCount;
		if (buffers.size() <= page) {
			buffers.add(ByteBuffer.allocate(pageSize));
			currentSize += pageSize + 20;
		}
	}

	@Override
	public long getSizeInBytes() {
		return currentSize;
	}

	public void set(int index, ByteBuffer value) {
		if (value == null)
			throw new IllegalArgumentException("This column "
					+ getClass().getName() + " can not store 'null'.");
		int offset = index & offsetMask;
		int page = index >> offsetBitCount;
		// The duplicate shares the content but has its own position and limit, so the stored
		// page's markers never move.
		ByteBuffer b = buffers.get(page).duplicate();
		b.position(elementSize * offset);
		b.limit(b.position() + elementSize);
		// The whole backing array is written, and more than elementSize bytes overflow the limit
		// and throw.
		b.put(value.array());
	}

	public ByteBuffer get(int index) {
		int offset = index & offsetMask;
		int page = index >> offsetBitCount;
		ByteBuffer b = buffers.get(page).duplicate();
		b.position(elementSize * offset);
		b.limit(b.position() + elementSize);
		// Index 130 here gives page 2 with position 32 and limit 48; writes through this buffer
		// change the column.
		return b;
	}
}

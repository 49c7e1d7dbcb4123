/*
 * Per-row byte arrays that can preallocate zeroed arrays, wrap entries as buffers and count their
 * lengths toward the column size.
 */
package beldetia.jchem.db.index.column;

import java.nio.ByteBuffer;

public class ByteArrayColumn extends GenericColumn<byte[]> {
	private static final long serialVersionUID = 1L;
	public void setSize(int index, int length) {
		set(index, new byte[length]);
	}

	public ByteBuffer getByteBuffer(int index) {
		byte[] bytes = get(index);
		if (bytes == null)
			return null;
		return ByteBuffer.wrap(bytes);
	}
	
	@Override
	protected long getSizeOf(byte[] element) {
		if (element == null)
			return 0;
		// A 10-byte array counts as 18 bytes, and null counts as none.
		return element.length + 8;
	}
}

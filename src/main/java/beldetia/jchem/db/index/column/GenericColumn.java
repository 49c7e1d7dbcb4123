/*
 * List-backed column that keeps a running byte estimate from getSizeOf, which subclasses override;
 * set swaps the old element's size for the new one's.
 */
package beldetia.jchem.db.index.column;

import java.util.ArrayList;
import java.util.List;

public class GenericColumn<T> implements IIndexColumn<T> {
	private static final long HEADER_SIZE = 96;
	// Currently, ArrayList's logics is used to test the capacity factor:
	private static final double ARRAY_LIST_CAPACITY_FACTOR = 1.5;
	private static final int AL_ENTRY_SIZE = 4;
	protected long totalSizeOfElements = 0;
	private List<T> list = new ArrayList<T>();

	public void ensureAccessible(int index) {
		// Adds at most one null slot per call.
		if (index >= list.size()) {
			list.add(null);
		}
	}

	public long getSizeInBytes() {
		// Ten entries give (int) 15.0 * 4 = 60 bytes.
		long listShallowSize = (int) (list.size() * ARRAY_LIST_CAPACITY_FACTOR)
				* AL_ENTRY_SIZE;
		return HEADER_SIZE + listShallowSize + totalSizeOfElements;
	}

	public void set(int index, T element) {
		// The index must already be accessible, since get throws otherwise.
		T oldE = get(index);
		totalSizeOfElements -= getSizeOf(oldE);
		totalSizeOfElements += getSizeOf(element);
		list.set(index, element);
	}

	protected long getSizeOf(T element) {
		return 0;
	}

	public T get(int index) {
		return list.get(index);
	}
}

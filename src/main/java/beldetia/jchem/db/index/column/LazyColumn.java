/*
 * Holds back writes to its delegate until the first non-null value: before that, null sets are
 * ignored and get returns null; afterwards every set and get goes to the delegate.
 */
package beldetia.jchem.db.index.column;

public class LazyColumn<T> implements IIndexColumn<T> {

	private static final long HEADER_SIZE = 32;
	private boolean useDelegate = false;
	private final IIndexColumn<T> delegate;

	public LazyColumn(IIndexColumn<T> delegate) {
		this.delegate = delegate;
	}

	public long getSizeInBytes() {
		return HEADER_SIZE + delegate.getSizeInBytes();
	}

	public void set(int index, T value) {
		if (useDelegate) {
			delegate.set(index, value);
		} else {
			if (value != null) {
				// Fills the indexes below the first non-null one with null, e.g. index 3 writes
				// nulls at 0, 1 and 2.
				initializeDelegateWithNulls(index);
				useDelegate = true;
				delegate.set(index, value);
			}
		}
	}

	private void initializeDelegateWithNulls(int index) {
		for (int i = 0; i < index; i++) {
			delegate.set(i, null);
		}
	}

	public T get(int index) {
		return useDelegate ? delegate.get(index) : null;
	}

	public void ensureAccessible(int index) {
		delegate.ensureAccessible(index);
	}

}

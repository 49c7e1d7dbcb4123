package beldetia.jchem.db.index.column;

public interface IIndexColumn<T> {	
	/**
	 * Enlarges column if necessary so index is a valid index in it
	 * @param index
	 */
	public void ensureAccessible(int index);
	/**
	 * An estimated memory footprint, not a measured one.
	 */
	public long getSizeInBytes();
	/**
	 * The index must first be made accessible.
	 */
	public void set(int index, T element);
	public T get(int index);
}

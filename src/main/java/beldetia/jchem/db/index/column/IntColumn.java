/*
 * Primitive int array column that grows in chunks and boxes values on get and set.
 */
package beldetia.jchem.db.index.column;

import java.util.Arrays;

public class IntColumn implements IIndexColumn<Integer> {
	static final long HEADER_SIZE = 64;

	public Integer get(int index) {
		return arr[index];
	}

	private static final int INCREMENT = 512;
	private int[] arr = new int[0];

	public void set(int index, Integer value) {
		arr[index] = value;
	}

	public void ensureAccessible(int index) {
		int increment = Math.max((int) (arr.length * 0.5), INCREMENT);
		// Grows only when index equals the current length, by half the length but at least 512: 0
		// becomes 512, 2048 becomes 3072.
		if (index == arr.length)
			arr = Arrays.copyOf(arr, arr.length + increment);
	}

	public long getSizeInBytes() {
		return HEADER_SIZE + arr.length * 4;
	}

}

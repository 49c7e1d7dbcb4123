/* Stand-in for the maker's utility library: a growable list of ints. */
package beldetia.util;

import java.util.Arrays;

public class IntArray {

    private int[] data = new int[16];
    private int size = 0;

    public IntArray() {
    }

    public void add(int value) {
        if (size == data.length) {
            data = Arrays.copyOf(data, size * 2);
        }
        data[size++] = value;
    }

    public int get(int index) {
        if (index < 0 || index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return data[index];
    }

    public int size() {
        return size;
    }
}

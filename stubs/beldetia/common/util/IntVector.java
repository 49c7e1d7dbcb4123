/* Stand-in for the maker's common utility library: a growable list of ints. */
package beldetia.common.util;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

public class IntVector {

    private int[] data;
    private int size;

    public IntVector() {
        this(16);
    }

    /** An empty vector with the given initial capacity. */
    public IntVector(int capacity) {
        data = new int[Math.max(capacity, 1)];
        size = 0;
    }

    /** A vector holding a copy of the given values. */
    public IntVector(int[] values) {
        data = Arrays.copyOf(values, Math.max(values.length, 1));
        size = values.length;
    }

    private void ensureCapacity(int capacity) {
        if (capacity > data.length) {
            data = Arrays.copyOf(data, Math.max(capacity, data.length * 2));
        }
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
    }

    public void add(int value) {
        addElement(value);
    }

    public void addElement(int value) {
        ensureCapacity(size + 1);
        data[size++] = value;
    }

    public void addElements(int[] values) {
        ensureCapacity(size + values.length);
        System.arraycopy(values, 0, data, size, values.length);
        size += values.length;
    }

    public void addAll(IntVector other) {
        ensureCapacity(size + other.size);
        System.arraycopy(other.data, 0, data, size, other.size);
        size += other.size;
    }

    public int get(int index) {
        checkIndex(index);
        return data[index];
    }

    public int elementAt(int index) {
        return get(index);
    }

    public void set(int index, int value) {
        checkIndex(index);
        data[index] = value;
    }

    public int size() {
        return size;
    }

    /** Truncates, or grows with zeros, to the given size. */
    public void setSize(int newSize) {
        if (newSize < 0) {
            throw new ArrayIndexOutOfBoundsException(newSize);
        }
        ensureCapacity(newSize);
        if (newSize > size) {
            Arrays.fill(data, size, newSize, 0);
        }
        size = newSize;
    }

    public void clear() {
        size = 0;
    }

    /** Sorts the elements in ascending order. */
    public void sort() {
        Arrays.sort(data, 0, size);
    }

    /**
     * Index of the value in a vector sorted ascending, or -1 when it is absent.
     */
    public int indexOfWithBinarySearch(int value) {
        int i = Arrays.binarySearch(data, 0, size, value);
        return i >= 0 ? i : -1;
    }

    /** A read-only view of the current elements. */
    public List<Integer> asUnmodifiableList() {
        return new AbstractList<Integer>() {
            @Override
            public Integer get(int index) {
                return IntVector.this.get(index);
            }

            @Override
            public int size() {
                return size;
            }
        };
    }
}

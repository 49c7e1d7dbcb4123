package beldetia.jchem.db.cache;

import beldetia.common.util.IntVector;

import java.util.Arrays;

/** 
* An integer-to-integer map backed by a sorted array of longs.
*/
class IntToIntMap {
    private static final float CAPACITY_INCREAMENT_FACTOR = 1.5f;
    private static final int MIN_CAPACITY_INCREMENT = 1000;
    /**
     * Sorted array binding keys (int) with the stored values (int).
     * Bits 63-32 contain keys, bits 31-0 contain values.
     */
    long array[];
    /**
     * The number of elements in the map.
     */
    int size;

    public IntToIntMap() {
        array = new long[MIN_CAPACITY_INCREMENT];
        size = 0;
    }

    /**
     * Associates the specified key with the specified value,
     * replacing any previous value of the key.
     *
     * @param key the key
     * @param value the value, must not be negative
     */
    public void put(int key, int value) {
        // A negative value would sign-extend in the OR below and overwrite the key bits. A
        // non-negative value also lets get() use -1 for "absent".
        assert value >= 0;

        // The probe has value bits 0, so it sorts at or before any entry with this key. The search
        // then lands on that entry if the key exists.
        long v = (((long) key) << 32);

        int idx = Arrays.binarySearch(array, 0, size, v);
        if (idx < 0) {
            idx = -idx - 1;
        }
        
        v = v | value;
        
        // An existing key is overwritten in place. Otherwise the tail is shifted right to keep the
        // array sorted.
        if (isKeyAt(key, idx)) {
            array[idx] = v;
        } else {                      
            ensureNext();
            if (size > 0) {
                System.arraycopy(array, idx, array, idx + 1, size - idx);
            }
            array[idx] = v;
            ++size;
        }
    }

    private boolean isKeyAt(int key, int idx) {
        if (idx < 0 || idx >= size) {
            return false;
        }
        long v = array[idx];
        // The arithmetic shift restores the signed key.
        return ((v >> 32) == key);
    }

    private void ensureNext() {
        // Make sure that the array will be larger than is minimally required
        int newCapacity = Math.max((int) (array.length * CAPACITY_INCREAMENT_FACTOR), 
                array.length + MIN_CAPACITY_INCREMENT);
        if (size == array.length) {
            array = Arrays.copyOf(array, newCapacity);
        }
    }

    /**
     * Gets the value for the specified key
     *
     * @return the value, or -1 if the key is not present
     */
    public int get(int key) {
        long v = (((long) key) << 32);
        int idx = Arrays.binarySearch(array, 0, size, v);
        if (idx < 0) {
            idx = -idx - 1;
        }
        if (isKeyAt(key, idx)) {
            // The cast keeps the low 32 bits, which hold the value.
            return (int) array[idx];
        }
        return -1;
    }

    /**
     * Removes the entry of the specified key, if present.
     * 
     * @param key the key
     */
    public void remove(int key) {
        long v = (((long) key) << 32);
        int idx = Arrays.binarySearch(array, 0, size, v);

        if (idx < 0) {
            idx = -idx - 1;
        }
        if (!isKeyAt(key, idx)) {
            return ;
        }
        // This is always true here, since a found key implies size > 0.
        if (size > 0) {
            System.arraycopy(array, idx + 1, array, idx, size - idx - 1);
            --size;
        }
    }

    /**
     * Gets the keySet() set of the integer-to-int map as an IntVector
     */
    public IntVector keySet() {
        IntVector keys = new IntVector(size);
        for (int i = 0; i < size; i++) {
            // Keys come out in ascending signed order.
            keys.add((int) (array[i] >> 32));
        }
        return keys;
    }

    /**
     * Gets the set of the values of the integer-to-int map as an IntVector
     */
    public IntVector values() {
        IntVector values = new IntVector(size);
        for (int i = 0; i < size; i++) {
            values.add((int) array[i]);
        }
        return values;
    }
}

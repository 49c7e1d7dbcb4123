/* Stand-in for the maker's size agent: measures the memory an object graph takes. */
package beldetia.agent;

public interface ObjectSizeInfo<T> {

    long deepSizeOf(T object);
}

package beldetia.jchem.base.persist.util;

/**
 * An iterator over a resource that has to be closed and whose steps may throw.
 *
 * @param <T> element type
 * @param <E> exception of the steps
 */
public interface CloseableExIterator<T, E extends Exception> {

    boolean hasNext() throws E;

    T next() throws E;

    void close() throws E;
}

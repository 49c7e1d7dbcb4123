/*
 * Stand-in for the maker's utility library: base class that keeps the failure of a task (e.g. a
 * search run in another thread) for the caller to check later.
 */
package beldetia.util;

import java.io.Serializable;

public class ErrorHandler implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The stored failure, or null. */
    protected Throwable exception;

    public ErrorHandler() {
    }

    public Throwable getException() {
        return exception;
    }

    /**
     * Throws the stored failure, if any: an Exception as it is, any other Throwable wrapped in an
     * Exception.
     */
    public void checkException() throws Exception {
        if (exception == null) {
            return;
        }
        if (exception instanceof Exception) {
            throw (Exception) exception;
        }
        throw new Exception(exception);
    }
}

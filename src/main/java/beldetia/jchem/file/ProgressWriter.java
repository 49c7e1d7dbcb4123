package beldetia.jchem.file;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Progress of a long operation (a maximum, the current progress and a note) that the caller can
 * watch and cancel; the operation logs its per-item errors through it.
 */
public class ProgressWriter {

    private static final Logger LOGGER = Logger.getLogger(ProgressWriter.class.getName());

    private final String message;

    private volatile int minimum;

    private volatile int maximum;

    private volatile int progress;

    private volatile String note;

    private volatile boolean canceled;

    /**
     * @param message what the operation does
     * @param minimum the progress at the start
     * @param maximum the progress at the end
     */
    public ProgressWriter(String message, int minimum, int maximum) {
        this.message = message;
        this.minimum = minimum;
        this.maximum = maximum;
        this.progress = minimum;
    }

    public String getMessage() {
        return message;
    }

    public int getMinimum() {
        return minimum;
    }

    public int getMaximum() {
        return maximum;
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Asks the operation to stop; it checks {@link #isCanceled()} between items.
     */
    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Logs a message of the operation.
     *
     * @param level 0 error, 1 warning, 2 information, higher: detail
     * @param msg the message
     * @param t the cause, or null
     */
    public void log(int level, String msg, Throwable t) {
        Level logLevel;
        switch (level) {
            case 0:
                logLevel = Level.SEVERE;
                break;
            case 1:
                logLevel = Level.WARNING;
                break;
            case 2:
                logLevel = Level.INFO;
                break;
            default:
                logLevel = Level.FINE;
        }
        LOGGER.log(logLevel, msg, t);
    }
}

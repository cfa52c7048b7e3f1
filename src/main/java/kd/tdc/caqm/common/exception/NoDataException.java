package kd.tdc.caqm.common.exception;

/**
 * Thrown when data that a record refers to is missing or broken; the message names the record (for example the
 * standard's name).
 */
public class NoDataException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoDataException(String message) {
        super(message);
    }
}

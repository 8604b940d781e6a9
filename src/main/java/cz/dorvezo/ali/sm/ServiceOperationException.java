package cz.dorvezo.ali.sm;

/**
 * A service could not be registered or retrieved.
 */
public class ServiceOperationException extends RuntimeException {
    /**
     * The exception is unchecked, so manager callers need not declare it.
     */
    public ServiceOperationException(String message) {
        super(message);
    }
}

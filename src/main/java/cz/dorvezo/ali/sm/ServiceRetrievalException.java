/*
 * Thrown when a requested service cannot be retrieved from a manager.
 */
package cz.dorvezo.ali.sm;

public class ServiceRetrievalException extends ServiceOperationException {
    public ServiceRetrievalException(String message) {
        super(message);
    }
}

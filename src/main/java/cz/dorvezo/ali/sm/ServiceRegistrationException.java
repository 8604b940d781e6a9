/*
 * Thrown when a service cannot be registered with a manager.
 */
package cz.dorvezo.ali.sm;

public class ServiceRegistrationException extends ServiceOperationException {
    public ServiceRegistrationException(String message) {
        super(message);
    }
}

package cz.dorvezo.ali.sm;

/**
 * Base interface of the services of one family (SDK services, application services). The type
 * parameter is the family's base interface, so that a manager serves only its own family.
 */
public interface ServiceBase<B extends ServiceBase<B>> {
}

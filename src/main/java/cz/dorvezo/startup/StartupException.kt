package cz.dorvezo.startup

/**
 * The application cannot reach a startup state.
 */
class StartupException : Exception {
    /**
     * Thrown when a lifecycle state cannot be reached, and for a state with no dispatch.
     */
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause)
    constructor(message: String, cause: Throwable) : super(message, cause)
}

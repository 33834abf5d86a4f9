package gov.va.mobile.vamf.pulse.client.log;

/**
 * Interface to use for logging in Pulse libraries.
 */
public interface PulseLogger {
    /**
     * Log informational messages.
     *
     * @param message
     */
    void info(String message);

    /**
     * Log debug messages.
     *
     * @param message
     */
    void debug(String message);

    /**
     * Log error messages.
     *
     * @param message
     */
    void error(String message);

    /**
     * Log error messages.
     *
     * @param message
     */
    void error(String message, Throwable t);
}

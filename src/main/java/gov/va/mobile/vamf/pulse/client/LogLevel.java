package gov.va.mobile.vamf.pulse.client;

/**
 * Severity of a message logged to Pulse.
 */
public enum LogLevel {
    INFO,
    ERROR
}

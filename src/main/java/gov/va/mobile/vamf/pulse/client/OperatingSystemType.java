package gov.va.mobile.vamf.pulse.client;

/**
 * The operating system a trace comes from.
 */
public enum OperatingSystemType {
    Android
}

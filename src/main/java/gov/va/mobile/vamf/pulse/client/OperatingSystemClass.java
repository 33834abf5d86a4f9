package gov.va.mobile.vamf.pulse.client;

/**
 * The family of operating system a trace comes from.
 */
public enum OperatingSystemClass {
    Mobile
}

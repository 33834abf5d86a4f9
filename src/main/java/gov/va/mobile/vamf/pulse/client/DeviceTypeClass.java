package gov.va.mobile.vamf.pulse.client;

/**
 * The kind of device a trace comes from.
 */
public enum DeviceTypeClass {
    Mobile
}

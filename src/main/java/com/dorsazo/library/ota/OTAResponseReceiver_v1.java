package com.dorsazo.library.ota;

/**
 * The response receiver of the Core 2 and Duo 3 bootloaders, which report under the V1 status
 * action.
 */
public class OTAResponseReceiver_v1 extends OTAResponseReceiver_v0 {

    public OTAResponseReceiver_v1() {
        super("ACTION_OTA_STATUS_V1");
    }
}

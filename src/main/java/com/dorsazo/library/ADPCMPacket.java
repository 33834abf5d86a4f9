/*
 * Holds one chunk of ADPCM bytes as a Serializable object. The constructor stores the caller's
 * array itself rather than a copy.
 */
package com.dorsazo.library;

import java.io.Serializable;

public class ADPCMPacket implements Serializable {

    public static int MINIMUM_BYTES = 3;

    public byte[] bytes;

    public ADPCMPacket(byte[] adpcmBytes) {
        this.bytes = adpcmBytes;
    }
}

package com.dorsazo.library.ota;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

/**
 * Collects a bootloader response from the bootloader characteristic's notifications, which may
 * split one packet, and broadcasts each complete response as a status action with its status code
 * and data. A partial packet that is not completed within the timeout is dropped.
 */
public class OTAResponseReceiver_v0 extends OTAResponseReceiver {
    public static final String EXTRA_STATUS = "EXTRA_OTA_STATUS";
    public static final String EXTRA_DATA = "EXTRA_OTA_DATA";
    private static final long PARTIAL_PACKET_TIMEOUT_MS = 2000;

    private final String statusAction;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable dropPartialPacket = pending::reset;

    public OTAResponseReceiver_v0() {
        this("ACTION_OTA_STATUS");
    }

    protected OTAResponseReceiver_v0(String statusAction) {
        this.statusAction = statusAction;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        byte[] value = intent.getByteArrayExtra("EXTRA_BYTE_VALUE");
        if (value == null || value.length == 0) {
            return;
        }
        cancelTimer();
        pending.write(value, 0, value.length);
        byte[] packet = pending.toByteArray();
        if (packet[0] != BootloaderPacket.SOP) {
            pending.reset();
            return;
        }
        if (packet.length < 4) {
            handler.postDelayed(dropPartialPacket, PARTIAL_PACKET_TIMEOUT_MS);
            return;
        }
        int dataLength = (packet[2] & 0xFF) | (packet[3] & 0xFF) << 8;
        int total = dataLength + BootloaderPacket.OVERHEAD;
        if (packet.length < total) {
            handler.postDelayed(dropPartialPacket, PARTIAL_PACKET_TIMEOUT_MS);
            return;
        }
        pending.reset();
        if (packet[total - 1] != BootloaderPacket.EOP) {
            return;
        }
        byte[] data = new byte[dataLength];
        System.arraycopy(packet, 4, data, 0, dataLength);
        Intent status = new Intent(statusAction);
        status.setPackage(context.getPackageName());
        status.putExtra(EXTRA_STATUS, packet[1] & 0xFF);
        status.putExtra(EXTRA_DATA, data);
        context.sendBroadcast(status);
    }

    @Override
    public void cancelTimer() {
        handler.removeCallbacks(dropPartialPacket);
    }
}

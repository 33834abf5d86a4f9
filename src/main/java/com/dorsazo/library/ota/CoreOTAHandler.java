/*
 * Drives a firmware update from a .cyacd2 file as a chain of requests and responses: each response
 * handed to processOTAStatus picks and sends the next bootloader command. startOTA parses the file
 * through CustomFileReader_v1, and BootloaderPacket builds every packet with the file's checksum
 * type. rowIndex and rowOffset are shared by processOTAStatus and sendRowPart and mark how far the
 * current row has gone. Only startOTA resets them, so it must run before any response is
 * processed.
 */
package com.dorsazo.library.ota;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Bundle;

import com.dorsazo.library.EDPrefs;

import java.util.Arrays;

/**
 * Updates the Core 2 and Duo 3 from a .cyacd2 file: Enter Bootloader with the product ID, Set
 * Application Metadata, Set EIV for an encrypted image, then each row as Send Data chunks closed
 * by Program Data, then Verify Application and Exit Bootloader. Every command waits for the
 * bootloader's response, which EDOTAManager hands to processOTAStatus with the command sent.
 */
public class CoreOTAHandler extends OTAHandlerBase {
    /**
     * Each state names the command that awaits a response; send saves it under
     * PREF_BOOTLOADER_STATE before writing, and processOTAStatus branches on it as lastState.
     */
    static final String STATE_ENTER_BOOTLOADER = "ENTER_BOOTLOADER";
    static final String STATE_SET_APP_METADATA = "SET_APP_METADATA";
    static final String STATE_SET_EIV = "SET_EIV";
    static final String STATE_SEND_DATA = "SEND_DATA";
    static final String STATE_PROGRAM_DATA = "PROGRAM_DATA";
    static final String STATE_VERIFY_APP = "VERIFY_APP";
    static final String STATE_EXIT_BOOTLOADER = "EXIT_BOOTLOADER";

    private final EDOTAManager manager;
    /**
     * Null until startOTA parses the file; processOTAStatus ignores responses while it is null.
     */
    private CustomFileReader_v1 file;
    /**
     * Index into file.rows of the row being sent, and the count of that row's bytes already sent
     * as Send Data.
     */
    private int rowIndex;
    private int rowOffset;

    public CoreOTAHandler(Context context, EDOTAManager manager, BluetoothGattCharacteristic otaCharacteristic, String filepath) {
        super(context, otaCharacteristic, ACTIVE_APP_NO_CHANGE, NO_SECURITY_KEY, filepath, manager);
        this.manager = manager;
    }

    @Override
    public void prepareFileWrite() {
        // When file writing is disabled, nothing is parsed or sent.
        if (!mPrepareFileWriteEnabled) {
            return;
        }
        try {
            startOTA();
        } catch (CustomFileReader_v1.InvalidFileFormatException e) {
            // A bad or unreadable file ends the update as an OTA error. No command has been
            // written at that point, because parsing runs before the first send.
            manager.sendOTAError(e.getMessage());
        }
    }

    @Override
    void startOTA() throws CustomFileReader_v1.InvalidFileFormatException {
        file = new CustomFileReader_v1(mFilepath).parse();
        rowIndex = 0;
        rowOffset = 0;
        setFileUpgradeStarted(true);
        // Enter Bootloader carries the file's product ID as 4 bytes, low byte first.
        send(STATE_ENTER_BOOTLOADER, BootloaderPacket.CMD_ENTER_BOOTLOADER, BootloaderPacket.le32(file.productId));
        manager.sendOTAState(EDOTAManager.EDOTAManagerState.enterBootloader);
    }

    @Override
    public void processOTAStatus(String lastState, Bundle extras) {
        if (file == null || extras == null || lastState == null) {
            return;
        }
        // A missing status reads as -1 and counts as an error, and so does a response without
        // data.
        int status = extras.getInt(OTAResponseReceiver_v0.EXTRA_STATUS, -1);
        byte[] data = extras.getByteArray(OTAResponseReceiver_v0.EXTRA_DATA);
        if (status != 0 || data == null) {
            manager.sendOTAError("Bootloader error 0x" + Integer.toHexString(status) + " after " + lastState);
            return;
        }
        switch (lastState) {
            case STATE_ENTER_BOOTLOADER:
                // The response starts with the device's silicon ID (4 bytes, little-endian) and
                // its revision. Both must match the file header, or the update stops before
                // anything is programmed.
                if (data.length < 5 || BootloaderPacket.readLe32(data, 0) != file.siliconId || (data[4] & 0xFF) != file.siliconRevision) {
                    manager.sendOTAError("The firmware file is not for this device");
                    return;
                }
                // The metadata is the application ID followed by start and length, each 4 bytes
                // little-endian, so 9 bytes in all.
                send(STATE_SET_APP_METADATA, BootloaderPacket.CMD_SET_APP_METADATA, BootloaderPacket.concat(
                        new byte[]{(byte) file.applicationId},
                        BootloaderPacket.le32(file.applicationStart),
                        BootloaderPacket.le32(file.applicationLength)));
                manager.sendOTAState(EDOTAManager.EDOTAManagerState.settingApplicationMetaData);
                break;
            case STATE_SET_APP_METADATA:
                // Set EIV is sent only for an encrypted image; otherwise the transfer starts
                // straight after the metadata.
                if (file.eiv != null) {
                    send(STATE_SET_EIV, BootloaderPacket.CMD_SET_EIV, file.eiv);
                    manager.sendOTAState(EDOTAManager.EDOTAManagerState.setEIV);
                } else {
                    startTransfer();
                }
                break;
            case STATE_SET_EIV:
                startTransfer();
                break;
            // A Send Data reply means the current row has more bytes left; sendRowPart sends the
            // next chunk or the closing Program Data.
            case STATE_SEND_DATA:
                sendRowPart();
                break;
            case STATE_PROGRAM_DATA:
                // Program Data completes a row. Progress is the integer percent of rows done, so 3
                // of 7 rows gives 42.
                rowIndex++;
                rowOffset = 0;
                manager.sendOTAProgress(rowIndex * 100 / file.rows.size());
                if (rowIndex < file.rows.size()) {
                    sendRowPart();
                } else {
                    send(STATE_VERIFY_APP, BootloaderPacket.CMD_VERIFY_APPLICATION, new byte[]{(byte) file.applicationId});
                    manager.sendOTAState(EDOTAManager.EDOTAManagerState.verify);
                }
                break;
            case STATE_VERIFY_APP:
                // Verify Application reports 1 for a valid image; any other value, or no byte at
                // all, stops the update before Exit Bootloader.
                if (data.length < 1 || data[0] != 1) {
                    manager.sendOTAError("The device rejected the new firmware");
                    return;
                }
                EDPrefs.save("PREF_BOOTLOADER_STATE", STATE_EXIT_BOOTLOADER);
                // Exit Bootloader is written directly rather than through send, with true as the
                // last argument where send passes false; its state is saved just before, as send
                // would do.
                manager.writeOTABootLoaderCommand(mOtaCharacteristic,
                        BootloaderPacket.build(BootloaderPacket.CMD_EXIT_BOOTLOADER, new byte[0], file.checksumType), true);
                manager.sendOTAState(EDOTAManager.EDOTAManagerState.exitBootloader);
                break;
            default:
                break;
        }
    }

    private void startTransfer() {
        manager.sendOTAState(EDOTAManager.EDOTAManagerState.transfering);
        sendRowPart();
    }

    /**
     * Sends the current row: leading chunks as Send Data, the rest in Program Data with the row's
     * address and the CRC-32C of the whole row.
     */
    private void sendRowPart() {
        CustomFileReader_v1.Row row = file.rows.get(rowIndex);
        int remaining = row.data.length - rowOffset;
        // Program Data spends 8 of the 57 data bytes on the address and the CRC, which leaves 49
        // for row bytes. Send Data chunks of up to 57 go first, and each leaves at least 49 bytes
        // behind: a 512-byte row goes as eight chunks of 57, one chunk of 7, then Program Data
        // with the last 49.
        int programDataRoom = BootloaderPacket.MAX_DATA - 8;
        if (remaining > programDataRoom) {
            int chunk = Math.min(remaining - programDataRoom, BootloaderPacket.MAX_DATA);
            send(STATE_SEND_DATA, BootloaderPacket.CMD_SEND_DATA, Arrays.copyOfRange(row.data, rowOffset, rowOffset + chunk));
            rowOffset += chunk;
        } else {
            // The CRC-32C covers the whole row, not only the bytes in this packet.
            send(STATE_PROGRAM_DATA, BootloaderPacket.CMD_PROGRAM_DATA, BootloaderPacket.concat(
                    BootloaderPacket.le32(row.address),
                    BootloaderPacket.le32(BootloaderPacket.crc32c(row.data)),
                    Arrays.copyOfRange(row.data, rowOffset, row.data.length)));
        }
    }

    private void send(String state, byte command, byte[] data) {
        // The state is saved before the write, so the saved state names the command whose response
        // is pending.
        EDPrefs.save("PREF_BOOTLOADER_STATE", state);
        manager.writeOTABootLoaderCommand(mOtaCharacteristic, BootloaderPacket.build(command, data, file.checksumType), false);
    }
}

/*
 * Drives a firmware update from a .cyacd file as a chain of requests and responses, with its own
 * file reader and row protocol. startOTA reads the header fields and rows, then sends Enter
 * Bootloader. Each response handed to processOTAStatus is checked, and then the next command is
 * sent, built by BootloaderPacket with the file's checksum type. rowIndex and rowOffset are shared
 * by processOTAStatus and sendRowPart and track progress through the rows. On an error the manager
 * gets an OTA error and no further command is sent, so the chain stops.
 */
package com.dorsazo.library.ota;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Bundle;

import com.dorsazo.library.EDPrefs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Updates the Duo 1.5 from a .cyacd file: Enter Bootloader, Get Flash Size, then for each row
 * Send Data chunks closed by Program Row and a Verify Row against the row's checksum, then Verify
 * Checksum and Exit Bootloader. The file is a header line (silicon ID (4), silicon revision,
 * checksum type, in hex) and one ":" line per row: array ID, row number (2), data length (2),
 * data and the record's checksum, all hex, multi-byte fields big-endian.
 */
public class Duo15OTAHandler extends OTAHandlerBase {
    /**
     * send saves the state under PREF_BOOTLOADER_STATE before each write, and it comes back as
     * lastState, naming the command whose reply is being processed.
     */
    static final String STATE_ENTER_BOOTLOADER = "ENTER_BOOTLOADER";
    static final String STATE_GET_FLASH_SIZE = "GET_FLASH_SIZE";
    static final String STATE_SEND_DATA = "SEND_DATA";
    static final String STATE_PROGRAM_ROW = "PROGRAM_ROW";
    static final String STATE_VERIFY_ROW = "VERIFY_ROW";
    static final String STATE_VERIFY_CHECKSUM = "VERIFY_CHECKSUM";
    static final String STATE_EXIT_BOOTLOADER = "EXIT_BOOTLOADER";

    /**
     * One row of the file; checksum is the record's own checksum byte from the end of its line.
     */
    private static final class Row {
        final int arrayId;
        final int rowNumber;
        final byte[] data;
        final int checksum;

        Row(int arrayId, int rowNumber, byte[] data, int checksum) {
            this.arrayId = arrayId;
            this.rowNumber = rowNumber;
            this.data = data;
            this.checksum = checksum;
        }
    }

    private final EDOTAManager manager;
    /**
     * Header fields set by readFile; checksumType picks the sum or CRC-16 checksum for every
     * packet.
     */
    private long siliconId;
    private int siliconRevision;
    private int checksumType;
    private final List<Row> rows = new ArrayList<>();
    private int rowIndex;
    private int rowOffset;

    public Duo15OTAHandler(Context context, EDOTAManager manager, BluetoothGattCharacteristic otaCharacteristic, String filepath) {
        super(context, otaCharacteristic, ACTIVE_APP_NO_CHANGE, NO_SECURITY_KEY, filepath, manager);
        this.manager = manager;
    }

    @Override
    public void prepareFileWrite() {
        if (!mPrepareFileWriteEnabled) {
            return;
        }
        try {
            startOTA();
        } catch (CustomFileReader_v1.InvalidFileFormatException e) {
            // A malformed or unreadable file ends the update before any command is written.
            manager.sendOTAError(e.getMessage());
        }
    }

    @Override
    void startOTA() throws CustomFileReader_v1.InvalidFileFormatException {
        // readFile clears rows first, so a restart reads the file again from the beginning.
        readFile();
        rowIndex = 0;
        rowOffset = 0;
        setFileUpgradeStarted(true);
        // Enter Bootloader carries no data unless a security key is set; in that case the key goes
        // as SECURITY_KEY_SIZE bytes, low byte first.
        byte[] key = new byte[0];
        if (mSecurityKey != NO_SECURITY_KEY) {
            key = new byte[SECURITY_KEY_SIZE];
            for (int i = 0; i < SECURITY_KEY_SIZE; i++) {
                key[i] = (byte) (mSecurityKey >> (8 * i));
            }
        }
        send(STATE_ENTER_BOOTLOADER, BootloaderPacket.CMD_ENTER_BOOTLOADER, key);
        manager.sendOTAState(EDOTAManager.EDOTAManagerState.enterBootloader);
    }

    @Override
    public void processOTAStatus(String lastState, Bundle extras) {
        // An empty rows list means no file has been read, and such responses are ignored.
        if (rows.isEmpty() || extras == null || lastState == null) {
            return;
        }
        int status = extras.getInt(OTAResponseReceiver_v0.EXTRA_STATUS, -1);
        byte[] data = extras.getByteArray(OTAResponseReceiver_v0.EXTRA_DATA);
        if (status != 0 || data == null) {
            manager.sendOTAError("Bootloader error 0x" + Integer.toHexString(status) + " after " + lastState);
            return;
        }
        // The current row is read before the switch for every state, so rowIndex must stay a valid
        // index even after the last row.
        Row row = rows.get(rowIndex);
        switch (lastState) {
            case STATE_ENTER_BOOTLOADER:
                // The reply gives the silicon ID little-endian, while the file header stores it
                // big-endian; both are compared as numbers. A mismatch stops the update before any
                // flash is touched.
                if (data.length < 5 || BootloaderPacket.readLe32(data, 0) != siliconId || (data[4] & 0xFF) != siliconRevision) {
                    manager.sendOTAError("The firmware file is not for this device");
                    return;
                }
                // Asks for the flash range of the first row's array.
                send(STATE_GET_FLASH_SIZE, BootloaderPacket.CMD_GET_FLASH_SIZE, new byte[]{(byte) row.arrayId});
                break;
            case STATE_GET_FLASH_SIZE:
                // The reply holds the first and last row numbers, 2 bytes each, little-endian. A
                // reply shorter than 4 bytes gives the range 0 to -1, which no row fits, so the
                // update stops.
                int firstRow = data.length >= 4 ? (data[0] & 0xFF) | (data[1] & 0xFF) << 8 : 0;
                int lastRow = data.length >= 4 ? (data[2] & 0xFF) | (data[3] & 0xFF) << 8 : -1;
                for (Row r : rows) {
                    // Every row is checked before the first is sent, so a file with an
                    // out-of-range row writes nothing.
                    if (r.rowNumber < firstRow || r.rowNumber > lastRow) {
                        manager.sendOTAError("Row " + r.rowNumber + " is outside the device's flash");
                        return;
                    }
                }
                manager.sendOTAState(EDOTAManager.EDOTAManagerState.transfering);
                sendRowPart();
                break;
            case STATE_SEND_DATA:
                sendRowPart();
                break;
            case STATE_PROGRAM_ROW:
                // Program Row is followed by Verify Row for the same row, with the row number sent
                // little-endian even though the file holds it big-endian.
                send(STATE_VERIFY_ROW, BootloaderPacket.CMD_VERIFY_ROW,
                        BootloaderPacket.concat(new byte[]{(byte) row.arrayId}, BootloaderPacket.le16(row.rowNumber)));
                break;
            case STATE_VERIFY_ROW:
                // The device's reported row checksum must equal the one derived from the file
                // record.
                if (data.length < 1 || (data[0] & 0xFF) != expectedRowChecksum(row)) {
                    manager.sendOTAError("Row " + row.rowNumber + " failed verification");
                    return;
                }
                rowIndex++;
                rowOffset = 0;
                // Progress is the integer percent of rows verified, so 3 of 7 gives 42.
                manager.sendOTAProgress(rowIndex * 100 / rows.size());
                if (rowIndex < rows.size()) {
                    sendRowPart();
                } else {
                    // rowIndex is held at the last row so that rows.get(rowIndex) stays in range
                    // when the Verify Checksum reply arrives.
                    rowIndex = rows.size() - 1;
                    send(STATE_VERIFY_CHECKSUM, BootloaderPacket.CMD_VERIFY_CHECKSUM, new byte[0]);
                    manager.sendOTAState(EDOTAManager.EDOTAManagerState.verify);
                }
                break;
            case STATE_VERIFY_CHECKSUM:
                // Any nonzero first byte accepts the image; zero, or no byte at all, stops the
                // update before Exit Bootloader.
                if (data.length < 1 || data[0] == 0) {
                    manager.sendOTAError("The device rejected the new firmware");
                    return;
                }
                EDPrefs.save("PREF_BOOTLOADER_STATE", STATE_EXIT_BOOTLOADER);
                // Exit Bootloader is written directly rather than through send, with true as the
                // last argument where send passes false.
                manager.writeOTABootLoaderCommand(mOtaCharacteristic,
                        BootloaderPacket.build(BootloaderPacket.CMD_EXIT_BOOTLOADER, new byte[0], checksumType), true);
                manager.sendOTAState(EDOTAManager.EDOTAManagerState.exitBootloader);
                break;
            default:
                break;
        }
    }

    /**
     * The checksum Verify Row reports is the two's complement of the low byte of the sum of the
     * row's flash data, which is the record checksum with the record's header bytes added back.
     */
    private static int expectedRowChecksum(Row row) {
        // The record bytes and the record checksum together sum to zero modulo 256. Adding back
        // the array ID, both row-number bytes and both length bytes therefore leaves the negated
        // data sum. Whole ints can be added because only the low byte is kept. For example,
        // checksum 0x10, array 0, row 0x0105 and length 0x80 give 0x10+0x01+0x105+0x80 = 0x196, so
        // 0x96.
        return (row.checksum + row.arrayId + (row.rowNumber >> 8) + row.rowNumber + (row.data.length >> 8) + row.data.length) & 0xFF;
    }

    /** Leading chunks go as Send Data, the rest in Program Row with the array ID and row number. */
    private void sendRowPart() {
        Row row = rows.get(rowIndex);
        int remaining = row.data.length - rowOffset;
        // Program Row spends 3 of the 57 data bytes on the array ID and row number, which leaves
        // 54. A 128-byte row goes as Send Data of 57, then Send Data of 17, then Program Row with
        // the last 54.
        int programRowRoom = BootloaderPacket.MAX_DATA - 3;
        if (remaining > programRowRoom) {
            int chunk = Math.min(remaining - programRowRoom, BootloaderPacket.MAX_DATA);
            send(STATE_SEND_DATA, BootloaderPacket.CMD_SEND_DATA, Arrays.copyOfRange(row.data, rowOffset, rowOffset + chunk));
            rowOffset += chunk;
        } else {
            send(STATE_PROGRAM_ROW, BootloaderPacket.CMD_PROGRAM_ROW, BootloaderPacket.concat(
                    new byte[]{(byte) row.arrayId},
                    BootloaderPacket.le16(row.rowNumber),
                    Arrays.copyOfRange(row.data, rowOffset, row.data.length)));
        }
    }

    private void send(String state, byte command, byte[] data) {
        // The state is saved before the write, so the saved state names the command whose response
        // is pending.
        EDPrefs.save("PREF_BOOTLOADER_STATE", state);
        manager.writeOTABootLoaderCommand(mOtaCharacteristic, BootloaderPacket.build(command, data, checksumType), false);
    }

    private void readFile() throws CustomFileReader_v1.InvalidFileFormatException {
        rows.clear();
        try (BufferedReader reader = new BufferedReader(new FileReader(mFilepath))) {
            String header = reader.readLine();
            byte[] headerBytes = header == null ? new byte[0] : CustomFileReader_v1.hexToBytes(header.trim());
            // The header must be exactly 6 bytes: silicon ID (4, big-endian), revision and
            // checksum type.
            if (headerBytes.length != 6) {
                throw new CustomFileReader_v1.InvalidFileFormatException("Invalid firmware file header");
            }
            siliconId = (headerBytes[0] & 0xFFL) << 24 | (headerBytes[1] & 0xFFL) << 16 | (headerBytes[2] & 0xFFL) << 8 | (headerBytes[3] & 0xFFL);
            siliconRevision = headerBytes[4] & 0xFF;
            checksumType = headerBytes[5] & 0xFF;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                // A line without the leading colon becomes an empty record, which the length check
                // below rejects.
                byte[] record = line.startsWith(":") ? CustomFileReader_v1.hexToBytes(line.substring(1)) : new byte[0];
                int length = record.length >= 5 ? (record[3] & 0xFF) << 8 | (record[4] & 0xFF) : -1;
                // The record must hold exactly the array ID, row number, length, data and
                // checksum, so a length of 0x0080 needs 134 bytes.
                if (length < 0 || record.length != length + 6) {
                    throw new CustomFileReader_v1.InvalidFileFormatException("Invalid row: " + line);
                }
                rows.add(new Row(record[0] & 0xFF, (record[1] & 0xFF) << 8 | (record[2] & 0xFF),
                        Arrays.copyOfRange(record, 5, 5 + length), record[record.length - 1] & 0xFF));
            }
        } catch (IOException e) {
            throw new CustomFileReader_v1.InvalidFileFormatException("Cannot read firmware file: " + e.getMessage());
        }
        // A header with no rows is rejected here, so processOTAStatus, which ignores replies while
        // rows is empty, always has a first row to work from.
        if (rows.isEmpty()) {
            throw new CustomFileReader_v1.InvalidFileFormatException("Firmware file holds no rows");
        }
    }
}

package com.dorsazo.library.ota;

import java.io.ByteArrayOutputStream;

/**
 * Packets of the bootloader host protocol: SOP, command (or status in a response), data length
 * (2 bytes, little-endian), data, checksum (2 bytes, little-endian) and EOP. The checksum covers
 * SOP to the end of the data: the two's complement of the byte sum, or CRC-16-CCITT when the
 * firmware file asks for checksum type 1.
 */
final class BootloaderPacket {
    static final byte SOP = 0x01;
    static final byte EOP = 0x17;
    /** SOP, command, length and, after the data, checksum and EOP. */
    static final int OVERHEAD = 7;
    /** Data bytes per packet, keeping packets within the bootloader's 64-byte buffer. */
    static final int MAX_DATA = 57;

    static final byte CMD_VERIFY_CHECKSUM = 0x31;
    /** The same code as Verify Checksum, in the protocol of the .cyacd2 bootloaders. */
    static final byte CMD_VERIFY_APPLICATION = 0x31;
    static final byte CMD_GET_FLASH_SIZE = 0x32;
    static final byte CMD_SEND_DATA = 0x37;
    static final byte CMD_ENTER_BOOTLOADER = 0x38;
    static final byte CMD_PROGRAM_ROW = 0x39;
    static final byte CMD_VERIFY_ROW = 0x3A;
    static final byte CMD_EXIT_BOOTLOADER = 0x3B;
    static final byte CMD_PROGRAM_DATA = 0x49;
    static final byte CMD_SET_APP_METADATA = 0x4C;
    static final byte CMD_SET_EIV = 0x4D;

    static final int CHECKSUM_SUM = 0;
    static final int CHECKSUM_CRC16 = 1;

    private BootloaderPacket() {
    }

    static byte[] build(byte command, byte[] data, int checksumType) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + OVERHEAD);
        out.write(SOP);
        out.write(command);
        out.write(data.length & 0xFF);
        out.write((data.length >> 8) & 0xFF);
        out.write(data, 0, data.length);
        byte[] body = out.toByteArray();
        int checksum = checksum(body, body.length, checksumType);
        out.write(checksum & 0xFF);
        out.write((checksum >> 8) & 0xFF);
        out.write(EOP);
        return out.toByteArray();
    }

    static int checksum(byte[] bytes, int length, int checksumType) {
        if (checksumType == CHECKSUM_CRC16) {
            int crc = 0xFFFF;
            for (int i = 0; i < length; i++) {
                crc ^= (bytes[i] & 0xFF) << 8;
                for (int bit = 0; bit < 8; bit++) {
                    crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
                }
            }
            return crc & 0xFFFF;
        }
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += bytes[i] & 0xFF;
        }
        return (~sum + 1) & 0xFFFF;
    }

    static byte[] le16(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    static byte[] le32(long value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    static long readLe32(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFFL) | (bytes[offset + 1] & 0xFFL) << 8
                | (bytes[offset + 2] & 0xFFL) << 16 | (bytes[offset + 3] & 0xFFL) << 24;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** CRC-32C (Castagnoli), the checksum a Program Data command carries for its row. */
    static long crc32c(byte[] bytes) {
        int crc = 0xFFFFFFFF;
        for (byte b : bytes) {
            crc ^= b & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x82F63B78 : crc >>> 1;
            }
        }
        return ~crc & 0xFFFFFFFFL;
    }
}

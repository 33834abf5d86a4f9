/*
 * Parses a .cyacd2 firmware file into public fields and a list of rows, which CoreOTAHandler reads
 * to build its bootloader commands. parse reads the whole file once and fails with
 * InvalidFileFormatException on any malformed line or read error. When the file has no @APPINFO
 * line, parse derives applicationStart and applicationLength from the rows. Duo15OTAHandler also
 * uses hexToBytes and the exception type for its own file format.
 */
package com.dorsazo.library.ota;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a .cyacd2 firmware file: a header line of hex bytes (file version, silicon ID (4), silicon
 * revision, checksum type, application ID, product ID (4); multi-byte fields little-endian),
 * optional "@APPINFO:0xSTART,0xLENGTH" and "@EIV:hex" lines, then one ":" line per flash row
 * holding the row address (4 bytes, little-endian) and the row data.
 */
public class CustomFileReader_v1 {

    /**
     * This is the one exception type that the update paths catch; parse and the Duo 1.5 reader
     * wrap read errors into it as well.
     */
    public static class InvalidFileFormatException extends Exception {
        public InvalidFileFormatException(String message) {
            super(message);
        }
    }

    /**
     * One flash row: its address and the bytes to program there.
     */
    public static final class Row {
        public final long address;
        public final byte[] data;

        Row(long address, byte[] data) {
            this.address = address;
            this.data = data;
        }
    }

    /**
     * Header fields; the file version byte is skipped and not kept.
     */
    public long siliconId;
    public int siliconRevision;
    public int checksumType;
    public int applicationId;
    public long productId;
    public long applicationStart;
    public long applicationLength;
    /** The encryption initial vector, or null when the image is not encrypted. */
    public byte[] eiv;
    public final List<Row> rows = new ArrayList<>();

    private final String filePath;

    public CustomFileReader_v1(String filePath) {
        this.filePath = filePath;
    }

    /**
     * parse only appends to rows, so each instance should be parsed once.
     */
    public CustomFileReader_v1 parse() throws InvalidFileFormatException {
        boolean appInfoFound = false;
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            String header = reader.readLine();
            byte[] headerBytes = header == null ? new byte[0] : hexToBytes(header.trim());
            // The header must be exactly 12 bytes, which is 24 hex digits; a missing header line
            // counts as zero bytes and fails here.
            if (headerBytes.length != 12) {
                throw new InvalidFileFormatException("Invalid firmware file header");
            }
            siliconId = BootloaderPacket.readLe32(headerBytes, 1);
            siliconRevision = headerBytes[5] & 0xFF;
            checksumType = headerBytes[6] & 0xFF;
            applicationId = headerBytes[7] & 0xFF;
            productId = BootloaderPacket.readLe32(headerBytes, 8);
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                if (line.startsWith("@APPINFO:")) {
                    // For example, "@APPINFO:0x10000000,0x2000" gives start 0x10000000 and length
                    // 0x2000; any field count other than two is rejected.
                    String[] values = line.substring("@APPINFO:".length()).split(",");
                    if (values.length != 2) {
                        throw new InvalidFileFormatException("Invalid @APPINFO line");
                    }
                    applicationStart = parseHex(values[0]);
                    applicationLength = parseHex(values[1]);
                    appInfoFound = true;
                } else if (line.startsWith("@EIV:")) {
                    eiv = hexToBytes(line.substring("@EIV:".length()));
                } else if (line.startsWith(":")) {
                    byte[] record = hexToBytes(line.substring(1));
                    // A row needs its 4 address bytes plus at least one data byte.
                    if (record.length <= 4) {
                        throw new InvalidFileFormatException("Invalid row: " + line);
                    }
                    byte[] data = new byte[record.length - 4];
                    System.arraycopy(record, 4, data, 0, data.length);
                    rows.add(new Row(BootloaderPacket.readLe32(record, 0), data));
                } else {
                    // Any line that is not blank, @APPINFO, @EIV or a row makes the file invalid,
                    // so stray text fails the update before any command is sent.
                    throw new InvalidFileFormatException("Unexpected line: " + line);
                }
            }
        } catch (IOException e) {
            throw new InvalidFileFormatException("Cannot read firmware file: " + e.getMessage());
        }
        if (rows.isEmpty()) {
            throw new InvalidFileFormatException("Firmware file holds no rows");
        }
        // Without @APPINFO, the application spans from the first row's address to the end of the
        // last row, in file order. For example, rows at 0x1000 and 0x1F00 with a 256-byte last row
        // give length 0x1000.
        if (!appInfoFound) {
            Row last = rows.get(rows.size() - 1);
            applicationStart = rows.get(0).address;
            applicationLength = last.address + last.data.length - applicationStart;
        }
        return this;
    }

    private static long parseHex(String value) throws InvalidFileFormatException {
        String digits = value.trim();
        // The 0x prefix is optional; the digits are read in base 16 into a long, so values up to
        // 32 bits fit.
        if (digits.startsWith("0x") || digits.startsWith("0X")) {
            digits = digits.substring(2);
        }
        try {
            return Long.parseLong(digits, 16);
        } catch (NumberFormatException e) {
            throw new InvalidFileFormatException("Invalid number: " + value);
        }
    }

    static byte[] hexToBytes(String hex) throws InvalidFileFormatException {
        // Two digits make each byte, high nibble first, so "1A2b" gives 0x1A, 0x2B; an empty
        // string gives an empty array.
        if (hex.length() % 2 != 0) {
            throw new InvalidFileFormatException("Odd hex length: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new InvalidFileFormatException("Invalid hex: " + hex);
            }
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }
}

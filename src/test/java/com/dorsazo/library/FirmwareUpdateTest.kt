/*
 * Drives the library's firmware update against a scripted bootloader. A .cyacd2 text file with a
 * header line, an application-info line and three 128-byte rows is written to a temporary folder,
 * and update() answers each packet the library writes according to its command byte, with framed
 * responses. Row data arrives in chunks, which are joined and checked against the CRC32C carried
 * by the row's final packet, and each row is stored by its address. The first test reaches the
 * bootloader through a simulated BLE scan and connection and expects every row programmed and the
 * exitBootloader state at 100. The second gives a different silicon ID and expects a refusal with
 * no rows.
 */
package com.dorsazo.library

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import com.dorsazo.library.LibraryTestSupport.waitUntil
import com.dorsazo.library.device.EDCore2Device
import com.dorsazo.library.device.EDDuo3Device
import com.dorsazo.library.ota.EDOTAManager.EDOTAManagerState
import com.dorsazo.library.ota.EDOTAManager.EDOTAManagerStatus
import com.dorsazo.library.utils.TestingUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** L3: a DUO 3 in its bootloader, found by the library's scan, takes a .cyacd2 image row by row and starts it. */
class FirmwareUpdateTest : LibraryTest() {
    @get:Rule val folder = TemporaryFolder()

    /**
     * Rows at 0x10000000, 0x10000080 and 0x10000100; each byte depends on its index and its row,
     * so the rows differ.
     */
    private val rows = List(3) { row -> 0x10000000L + row * 128 to ByteArray(128) { (it * 7 + row).toByte() } }
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }
    /**
     * Little-endian bytes of value: le(0x01020304, 4) is 04 03 02 01.
     */
    private fun le(value: Long, size: Int) = ByteArray(size) { (value shr (8 * it)).toByte() }

    /** Header: file version 1, silicon ID 0x1A2B3C4D, revision 2, checksum type 0, app 1, product 0x01020304. */
    private fun firmware() = folder.newFile("core2.cyacd2").apply {
        // 0x180 is 384 bytes, the span of the three 128-byte rows.
        writeText("01" + hex(le(0x1A2B3C4D, 4)) + "02" + "00" + "01" + hex(le(0x01020304, 4)) + "\n" +
            "@APPINFO:0x10000000,0x180\n" + rows.joinToString("\n") { (address, data) -> ":" + hex(le(address, 4)) + hex(data) })
    }

    private fun response(status: Int, data: ByteArray = ByteArray(0)): ByteArray {
        // Framed as 1, status, data length and a zero byte, then the data, a 16-bit checksum with
        // its low byte first, and 0x17.
        val body = byteArrayOf(1, status.toByte(), data.size.toByte(), 0) + data
        // The checksum is the two's complement of the byte sum, kept to 16 bits: for response(0)
        // the sum is 1, which gives 0xFFFF.
        val checksum = (body.sumOf { it.toInt() and 0xFF }.inv() + 1) and 0xFFFF
        return body + byteArrayOf(checksum.toByte(), (checksum shr 8).toByte(), 0x17)
    }

    /** Runs the update on the connected bootloader with the given silicon ID; returns the rows it programmed. */
    private fun update(gattDevice: GattDevice, bootloader: BluetoothGattCharacteristic, siliconId: Long, file: java.io.File): Map<Long, ByteArray> {
        val programmed = mutableMapOf<Long, ByteArray>()
        var pending = ByteArray(0)
        gattDevice.device.startOTAUpdate(file)
        waitUntil(10000) {
            // Each packet loses its 4-byte header and 3-byte trailer, the same framing response()
            // builds, and byte 1 selects the answer.
            gattDevice.writes.poll()?.let { packet ->
                val data = packet.copyOfRange(4, packet.size - 3)
                when (packet[1].toInt()) {
                    // Answers with the silicon ID the test chose, which decides whether the update
                    // goes on, as the second test shows.
                    0x38 -> gattDevice.notify(bootloader, response(0, le(siliconId, 4) + byteArrayOf(2, 0, 1, 1)))
                    // Data chunks are held until the row's final packet arrives.
                    0x37 -> { pending += data; gattDevice.notify(bootloader, response(0)) }
                    0x49 -> {
                        // The first 8 bytes of the final packet are the row address and the
                        // CRC32C, both little-endian; the rest completes the row.
                        val row = pending + data.copyOfRange(8, data.size)
                        pending = ByteArray(0)
                        val crc = java.util.zip.CRC32C().apply { update(row) }.value
                        // Masking with 0xFFFFFFFF reads the CRC as unsigned, to compare with
                        // CRC32C's long value; Kotlin's infix and binds tighter than ==.
                        val ok = crc == ByteBuffer.wrap(data, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL
                        // The row is stored even on a CRC mismatch, which is answered with status
                        // 0x0A instead of 0.
                        programmed[ByteBuffer.wrap(data, 0, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong()] = row
                        gattDevice.notify(bootloader, response(if (ok) 0 else 0x0A))
                    }
                    0x31 -> gattDevice.notify(bootloader, response(0, byteArrayOf(1)))
                    // This command gets no answer.
                    0x3B -> {}
                    else -> gattDevice.notify(bootloader, response(0))
                }
            }
            val status = gattDevice.device.otaStatus
            // The loop ends on the final state or on any error, so a refused image does not wait
            // out the timeout.
            status?.state == EDOTAManagerState.exitBootloader || status?.error != null
        }
        return programmed
    }

    @Test
    fun aDuoInItsBootloaderFoundByAScanTakesTheImageRowByRow() {
        val core = LibraryTestSupport.freshLibCore()
        // With the emulator flag off, the library's scan goes through the Bluetooth adapter
        // instead of offering its mock devices.
        TestingUtils.sIsProbablyRunningOnEmulator = false
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        // The DUO 3's bootloader advertises its DFU service and its name.
        val dfu = EDDuo3Device.DUO3_DFU_SVC_ID.let { ByteBuffer.allocate(16).putLong(it.mostSignificantBits).putLong(it.leastSignificantBits).array().reversedArray() }
        val name = "Eko DUO DFU".toByteArray()
        // Two advertising structures, each starting with a length that counts its type byte. The
        // first is 17 with type 7 for the service UUID list, whose 16 bytes are reversed because
        // UUIDs are advertised least significant byte first. The second is the complete local
        // name, type 9.
        val advert = byteArrayOf(17, 7) + dfu + byteArrayOf((name.size + 1).toByte(), 9) + name
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(adapter.getRemoteDevice("00:11:22:33:55:01"), ScanRecord.parseFromBytes(advert), -50, 0L))

        core.startScanningForDevices()
        waitUntil { core.scannedDeviceLiveData.value != null }
        val duo = core.scannedDeviceLiveData.value!!
        assertEquals(EDBLEDeviceType.DUO_3_DFU, duo.type)
        val bootloader = GattDevice.characteristic(EDDuo3Device.DUO3_BOOTLOADER_CHAR_UUID)
        // The connection goes through core.connect, which the test passes in.
        val gattDevice = GattDevice(core, duo, { core.connect(it) }, EDDuo3Device.DUO3_BOOTLOADER_SVC_UUID to bootloader)
        waitUntil { duo.isConnected() }

        val programmed = update(gattDevice, bootloader, 0x1A2B3C4D, firmware())
        assertEquals(EDOTAManagerStatus(EDOTAManagerState.exitBootloader, 100), duo.otaStatus)
        assertEquals(rows.map { it.first }, programmed.keys.sorted())
        rows.forEach { (address, data) -> assertArrayEquals(data, programmed[address]) }
        // The DUO restarts into the new firmware and drops the link.
        shadowOf(gattDevice.gatt).notifyDisconnection(duo.address)
        // The core must notice the dropped link.
        waitUntil { !core.isConnectedToDevice }
    }

    @Test
    fun refusesAnImageForAnotherDevice() {
        val bootloader = GattDevice.characteristic(EDCore2Device.CORE2_BOOTLOADER_CHAR_UUID)
        val gattDevice = GattDevice(LibraryTestSupport.libCore(), EDBLEDeviceType.CORE2, EDCore2Device.CORE2_BOOTLOADER_SVC_UUID to bootloader)
        // 0x55555555 differs from the 0x1A2B3C4D in the file's header.
        val programmed = update(gattDevice, bootloader, 0x55555555, firmware())
        assertEquals("The firmware file is not for this device", gattDevice.device.otaStatus!!.error)
        // No row was programmed before the refusal.
        assertEquals(emptyMap<Long, ByteArray>(), programmed)
    }
}

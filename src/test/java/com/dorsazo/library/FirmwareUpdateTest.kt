package com.dorsazo.library

import android.app.Application
import com.dorsazo.library.LibraryTestSupport.waitUntil
import com.dorsazo.library.device.EDCore2Device
import com.dorsazo.library.ota.EDOTAManager.EDOTAManagerState
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** L3: a Core 2 in its bootloader takes a .cyacd2 image row by row and starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FirmwareUpdateTest {
    @get:Rule val folder = TemporaryFolder()

    private val rows = List(3) { row -> 0x10000000L + row * 128 to ByteArray(128) { (it * 7 + row).toByte() } }
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }
    private fun le(value: Long, size: Int) = ByteArray(size) { (value shr (8 * it)).toByte() }

    /** Header: file version 1, silicon ID 0x1A2B3C4D, revision 2, checksum type 0, app 1, product 0x01020304. */
    private fun firmware() = folder.newFile("core2.cyacd2").apply {
        writeText("01" + hex(le(0x1A2B3C4D, 4)) + "02" + "00" + "01" + hex(le(0x01020304, 4)) + "\n" +
            "@APPINFO:0x10000000,0x180\n" + rows.joinToString("\n") { (address, data) -> ":" + hex(le(address, 4)) + hex(data) })
    }

    private fun response(status: Int, data: ByteArray = ByteArray(0)): ByteArray {
        val body = byteArrayOf(1, status.toByte(), data.size.toByte(), 0) + data
        val checksum = (body.sumOf { it.toInt() and 0xFF }.inv() + 1) and 0xFFFF
        return body + byteArrayOf(checksum.toByte(), (checksum shr 8).toByte(), 0x17)
    }

    /** Runs the update against a bootloader with the given silicon ID; returns the rows it programmed. */
    private fun update(siliconId: Long, file: java.io.File): Pair<GattDevice, Map<Long, ByteArray>> {
        val bootloader = GattDevice.characteristic(EDCore2Device.CORE2_BOOTLOADER_CHAR_UUID)
        val gattDevice = GattDevice(LibraryTestSupport.libCore(), EDBLEDeviceType.CORE2, EDCore2Device.CORE2_BOOTLOADER_SVC_UUID to bootloader)
        val programmed = mutableMapOf<Long, ByteArray>()
        var pending = ByteArray(0)
        gattDevice.device.startOTAUpdate(file)
        waitUntil(10000) {
            gattDevice.writes.poll()?.let { packet ->
                val data = packet.copyOfRange(4, packet.size - 3)
                when (packet[1].toInt()) {
                    0x38 -> gattDevice.notify(bootloader, response(0, le(siliconId, 4) + byteArrayOf(2, 0, 1, 1)))
                    0x37 -> { pending += data; gattDevice.notify(bootloader, response(0)) }
                    0x49 -> {
                        val row = pending + data.copyOfRange(8, data.size)
                        pending = ByteArray(0)
                        val crc = java.util.zip.CRC32C().apply { update(row) }.value
                        val ok = crc == ByteBuffer.wrap(data, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL
                        programmed[ByteBuffer.wrap(data, 0, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong()] = row
                        gattDevice.notify(bootloader, response(if (ok) 0 else 0x0A))
                    }
                    0x31 -> gattDevice.notify(bootloader, response(0, byteArrayOf(1)))
                    0x3B -> {}
                    else -> gattDevice.notify(bootloader, response(0))
                }
            }
            val status = gattDevice.device.otaStatus
            status?.state == EDOTAManagerState.exitBootloader || status?.error != null
        }
        return gattDevice to programmed
    }

    @Test
    fun programsEveryRowAndExitsTheBootloader() {
        val (gattDevice, programmed) = update(0x1A2B3C4D, firmware())
        assertEquals(EDOTAManagerState.exitBootloader, gattDevice.device.otaStatus!!.state)
        assertEquals(null, gattDevice.device.otaStatus!!.error)
        assertEquals(100, gattDevice.device.otaStatus!!.percentage)
        assertEquals(rows.map { it.first }, programmed.keys.sorted())
        rows.forEach { (address, data) -> assertArrayEquals(data, programmed[address]) }
    }

    @Test
    fun refusesAnImageForAnotherDevice() {
        val (gattDevice, programmed) = update(0x55555555, firmware())
        assertEquals("The firmware file is not for this device", gattDevice.device.otaStatus!!.error)
        assertEquals(emptyMap<Long, ByteArray>(), programmed)
    }
}

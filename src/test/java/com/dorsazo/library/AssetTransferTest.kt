/*
 * Plays the device's side of a file transfer over a fake GATT connection: it reads what the
 * library writes to the asset characteristic and answers with 11-byte status notifications. The
 * first test collects the 21-byte header and acknowledges it. It then takes each numbered 16-byte
 * block, acknowledges every fourth, and finally reports whether the CRC-16/CCITT of the data
 * matches the header, ending once the manager's status flow has shown the complete state. The
 * second test checks that a name with a two-byte character still yields a 21-byte header. The
 * third checks that a cut-off ZIP archive makes decompressAsync fail.
 */
package com.dorsazo.library

import com.dorsazo.library.EDAssetTransferManager.EDAssetTransferManagerState
import com.dorsazo.library.LibraryTestSupport.waitUntil
import com.dorsazo.library.device.EDDevice
import com.dorsazo.library.device.EDDuo3Device
import com.dorsazo.library.utils.calculateCRC16CCITT
import com.dorsazo.library.utils.getInstance
import com.pelbefen.filter.AuscultationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random

/** L4: a file goes to a Duo 3 in windows of blocks, and the device confirms its CRC. */
class AssetTransferTest : LibraryTest() {
    @get:Rule val folder = TemporaryFolder()

    /**
     * A little-endian status: code, window, block size and expected block, then six zero bytes, so
     * 1+1+1+2+2+4 = 11. The defaults announce windows of 4 blocks of 16 bytes, starting at block
     * 0.
     */
    private fun info(code: Int, window: Int = 4, blockSize: Int = 16, expectedBlock: Int = 0): ByteArray =
        ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN)
            .put(code.toByte()).put(window.toByte()).put(blockSize.toByte()).putShort(expectedBlock.toShort()).putShort(0).putInt(0).array()

    @Test
    fun sendsAFileInWindowsAndFinishesOnCrcPass() {
        val assets = GattDevice.characteristic(EDDuo3Device.DUO3_DATA_ASSET_TRANSFER_CHARACTERISTIC_UUID)
        val gattDevice = GattDevice(LibraryTestSupport.libCore(), EDBLEDeviceType.DUO_3, EDDuo3Device.DUO3_DATA_SERVICE_UUID to assets)
        val content = ByteArray(100) { (it * 3).toByte() }
        val file = folder.newFile("asset.bin").apply { writeBytes(content) }
        // The manager clears the complete state on the main looper 5 ms after it sets it, so the
        // states are collected as the app observes them, not polled between idles of the looper.
        val states = mutableListOf<EDAssetTransferManagerState?>()
        val observer = CoroutineScope(Dispatchers.Main).launch { gattDevice.device.assetTransferStatusFlow.collect { states += it?.state } }
        gattDevice.device.startAssetTransferSend(file)

        // The device's side: the 21-byte Write header (in 20-byte ATT chunks), then 18-byte
        // frames of sequence number and 16 data bytes, acknowledged every window of 4.
        val header = ByteArrayOutputStream()
        val received = ByteArrayOutputStream()
        var nextBlock = 0
        waitUntil(10000) {
            // One write is handled per check, so each answer goes out before the next write is
            // read.
            gattDevice.writes.poll()?.let { value ->
                if (header.size() < 21) {
                    header.write(value)
                    // The header is acknowledged only once all 21 bytes have arrived.
                    if (header.size() == 21) gattDevice.notify(assets, info(0))
                } else if (received.size() < content.size) {
                    // Blocks must arrive in order, each carrying its index as a little-endian
                    // short in its first two bytes.
                    assertEquals(nextBlock++, ByteBuffer.wrap(value, 0, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt())
                    received.write(value, 2, 16)
                    // The file length sits in header bytes 1 to 4 and the CRC in bytes 5 and 6,
                    // both little-endian.
                    val length = ByteBuffer.wrap(header.toByteArray(), 1, 4).order(ByteOrder.LITTLE_ENDIAN).int
                    if (received.size() >= length) {
                        val crc = ByteBuffer.wrap(header.toByteArray(), 5, 2).order(ByteOrder.LITTLE_ENDIAN).short
                        // The last block is padded to 16 bytes, so only the first length bytes are
                        // checked: the 100 bytes arrive as 112.
                        val data = received.toByteArray().copyOf(length)
                        val ok = AuscultationManager.getInstance().calculateCRC16CCITT(data, length, 0u).toShort() == crc
                        // Code 6 answers a matching CRC and code 4 a mismatch.
                        gattDevice.notify(assets, info(if (ok) 6 else 4))
                    } else if (nextBlock % 4 == 0) {
                        // After blocks 0 to 3 the window is acknowledged with expected block 4.
                        // Blocks 4 to 6 then bring the total to 112 bytes and reach the CRC step.
                        gattDevice.notify(assets, info(0, expectedBlock = nextBlock))
                    }
                }
            }
            EDAssetTransferManagerState.complete in states
        }
        observer.cancel()
        // The name occupies header bytes 8 to 20 and ends at the first zero byte.
        val name = header.toByteArray().copyOfRange(8, 21).takeWhile { it != 0.toByte() }.toByteArray()
        assertEquals("asset.bin", String(name))
        assertArrayEquals(content, received.toByteArray().copyOf(100))
        // 100 bytes in 16-byte blocks need seven blocks.
        assertEquals(7, nextBlock)
    }

    @Test
    fun aFileWhoseNameIsLongerInBytesThanInCharactersSendsItsHeader() {
        val assets = GattDevice.characteristic(EDDuo3Device.DUO3_DATA_ASSET_TRANSFER_CHARACTERISTIC_UUID)
        val gattDevice = GattDevice(LibraryTestSupport.libCore(), EDBLEDeviceType.DUO_3, EDDuo3Device.DUO3_DATA_SERVICE_UUID to assets)
        // Cut to 13 characters, "Herztöne_1.bi", which are 14 bytes in UTF-8.
        val file = folder.newFile("Herztöne_1.bin").apply { writeBytes(ByteArray(100)) }
        gattDevice.device.startAssetTransferSend(file)

        val header = ByteArrayOutputStream()
        waitUntil(10000) {
            gattDevice.writes.poll()?.let { header.write(it) }
            // Stops at 21 or more bytes, so an over-long header shows up as a size above 21.
            header.size() >= 21
        }
        assertEquals(21, header.size())
        // Thirteen name bytes hold Herztöne_1.b, twelve characters, since ö takes two bytes.
        assertEquals("Herztöne_1.b", String(header.toByteArray().copyOfRange(8, 21)))
    }

    @Test
    fun aCutOffAssetArchiveIsReportedAsAFailure() {
        val zip = folder.newFile("assets.zip")
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/"))
            it.putNextEntry(ZipEntry("assets/heart.bmp"))
            // Seeded random bytes barely compress, so the archive ends well past 3000 bytes and
            // the cut lands inside the entry's data.
            it.write(Random(1).nextBytes(5000))
        }
        // Keeping only the first 3000 bytes drops the rest of the entry's data and the archive's
        // central directory.
        zip.writeBytes(zip.readBytes().copyOf(3000))
        // runCatching around runBlocking captures an exception thrown by await, so a failure marks
        // the result.
        val result = runCatching { runBlocking { EDDevice.decompressAsync(folder.root.path + "/out", FileInputStream(zip)).await() } }
        assertTrue("$result", result.isFailure)
    }
}

/*
 * Tests scanning and connecting with the mock devices, which the library offers because libCore
 * turns on the emulator switch. Found devices are collected through a listener adapter, a
 * connection is observed through the core's live data and the device's state, and the one-device
 * limit is checked. A second test disconnects a mock before its delayed connection completes.
 */
package com.dorsazo.library

import com.dorsazo.library.LibraryTestSupport.waitUntil
import com.dorsazo.library.device.EDDevice
import com.dorsazo.library.device.mock.MockEDCore2Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** L1: a scan finds the mock devices, one connects, and only one device may be connected. */
class ScanConnectTest : LibraryTest() {

    @Test
    fun scanFindsMocksAndConnectsOneAtATime() {
        val core = LibraryTestSupport.libCore()
        val found = mutableListOf<EDBLEDevice>()
        core.startScanningForDevices(EDPeripheralScanListenerImpl { found += it })
        // Waits until all three mock devices have been reported.
        waitUntil { found.size == 3 }
        assertEquals(setOf(EDBLEDeviceType.CORE2, EDBLEDeviceType.DUO_3, EDBLEDeviceType.DUO), found.map { it.type }.toSet())

        val core2: EDDevice = found.first { it.type == EDBLEDeviceType.CORE2 }.device!!
        assertTrue(core.connect(core2))
        // connect returns before the connection completes, so the test waits for the live data to
        // show this device.
        waitUntil { core.connectedDeviceLiveData.value == core2 }
        assertTrue(core.isConnectedToDevice)
        assertEquals(EDLibCore.EDLibCoreConnectionState.Connected, core2.connectionState)

        // A second device is refused while one is connected.
        assertFalse(core.connect(found.first { it.type == EDBLEDeviceType.DUO }.device!!))
        core2.disconnect()
        // The wait returns the core to unconnected for later tests on the shared instance.
        waitUntil { !core.isConnectedToDevice }
    }

    @Test
    fun aMockDisconnectedWhileConnectingStaysDisconnected() {
        val core = LibraryTestSupport.libCore()
        val core2 = MockEDCore2Device(LibraryTestSupport.app)
        assertTrue(core.connect(core2))
        core2.disconnect()
        // The mock would connect 150 ms after the connect.
        val end = System.currentTimeMillis() + 1000
        // Runs a full second of looper time, well past the mock's delayed connection.
        waitUntil { System.currentTimeMillis() > end }
        assertFalse(core2.isConnected())
        assertFalse(core.isConnectedToDevice)
    }

    /**
     * Adapts a lambda to the scan listener interface.
     */
    private class EDPeripheralScanListenerImpl(val onFound: (EDBLEDevice) -> Unit) : com.dorsazo.library.interfaces.EDPeripheralScanListener {
        override fun foundDevice(peripheral: EDBLEDevice) = onFound(peripheral)
    }
}

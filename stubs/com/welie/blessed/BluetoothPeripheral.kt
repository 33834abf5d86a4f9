// Stand-in for com.welie.blessed (BLESSED for Android), which no registry here serves: a GATT
// client over android.bluetooth with only the members this project calls. GATT operations are
// queued and run one at a time, each started after the previous one's callback; callbacks run on
// the central's handler.
package com.welie.blessed

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import java.util.ArrayDeque
import java.util.UUID

@SuppressLint("MissingPermission")
class BluetoothPeripheral internal constructor(
    private val context: Context,
    private val device: BluetoothDevice,
    private val handler: Handler,
    private val listener: ConnectionListener
) {
    internal interface ConnectionListener {
        fun connected(peripheral: BluetoothPeripheral)
        fun connectionFailed(peripheral: BluetoothPeripheral, status: HciStatus)
        fun disconnected(peripheral: BluetoothPeripheral, status: HciStatus)
    }

    private var gatt: BluetoothGatt? = null
    private var callback: BluetoothPeripheralCallback = object : BluetoothPeripheralCallback() {}
    private val commands = ArrayDeque<Runnable>()
    private var busy = false
    private var connected = false
    private val notifying = HashSet<BluetoothGattCharacteristic>()

    val address: String get() = device.address
    val name: String? get() = device.name
    val bondState: BondState get() = BondState.fromValue(device.bondState)
    var currentMtu: Int = 23
        private set
    val services: List<BluetoothGattService> get() = gatt?.services ?: emptyList()

    private val bondReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val changed: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
            if (changed?.address != address) return
            val previous = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR)
            when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)) {
                BluetoothDevice.BOND_BONDING -> callback.onBondingStarted(this@BluetoothPeripheral)
                BluetoothDevice.BOND_BONDED -> callback.onBondingSucceeded(this@BluetoothPeripheral)
                BluetoothDevice.BOND_NONE ->
                    if (previous == BluetoothDevice.BOND_BONDING) callback.onBondingFailed(this@BluetoothPeripheral)
                    else if (previous == BluetoothDevice.BOND_BONDED) callback.onBondLost(this@BluetoothPeripheral)
            }
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            handler.post {
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    g.discoverServices()
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    val wasConnected = connected
                    closeGatt()
                    val hci = HciStatus.fromValue(status)
                    if (wasConnected) listener.disconnected(this@BluetoothPeripheral, hci)
                    else listener.connectionFailed(this@BluetoothPeripheral, hci)
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            handler.post {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    cancelConnection()
                    return@post
                }
                // A central reports the connection first, then the discovered services.
                connected = true
                listener.connected(this@BluetoothPeripheral)
                callback.onServicesDiscovered(this@BluetoothPeripheral)
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val value = characteristic.value ?: ByteArray(0)
            handler.post {
                // The final true marks the value as read. Notifications below pass false.
                // BLESSED's onCharacteristicUpdate has no such argument: it takes only the
                // peripheral, value, characteristic and status.
                callback.onCharacteristicUpdate(this@BluetoothPeripheral, value, characteristic, GattStatus.fromValue(status), true)
                completed()
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            onCharacteristicChanged(g, characteristic, characteristic.value ?: ByteArray(0))
        }

        /** From API 33 the stack passes the value, so a later notification cannot overwrite it. */
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            handler.post {
                callback.onCharacteristicUpdate(this@BluetoothPeripheral, value, characteristic, GattStatus.SUCCESS, false)
            }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val value = characteristic.value ?: ByteArray(0)
            handler.post {
                callback.onCharacteristicWrite(this@BluetoothPeripheral, value, characteristic, GattStatus.fromValue(status))
                completed()
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            handler.post {
                val characteristic = descriptor.characteristic
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    @Suppress("DEPRECATION")
                    if (descriptor.value?.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) == true) notifying.remove(characteristic)
                    else notifying.add(characteristic)
                }
                callback.onNotificationStateUpdate(this@BluetoothPeripheral, characteristic, GattStatus.fromValue(status))
                completed()
            }
        }

        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) {
            handler.post {
                callback.onReadRemoteRssi(this@BluetoothPeripheral, rssi, GattStatus.fromValue(status))
                completed()
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            handler.post {
                if (status == BluetoothGatt.GATT_SUCCESS) currentMtu = mtu
                callback.onMtuChanged(this@BluetoothPeripheral, mtu, GattStatus.fromValue(status))
                completed()
            }
        }

        override fun onPhyUpdate(g: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
            handler.post {
                callback.onPhyUpdate(this@BluetoothPeripheral, PhyType.fromValue(txPhy), PhyType.fromValue(rxPhy), GattStatus.fromValue(status))
            }
        }
    }

    internal fun connect(peripheralCallback: BluetoothPeripheralCallback) {
        callback = peripheralCallback
        if (gatt != null) return
        context.registerReceiver(bondReceiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    fun cancelConnection() {
        val g = gatt ?: return
        if (connected) g.disconnect() else {
            closeGatt()
            handler.post { listener.disconnected(this, HciStatus.REMOTE_USER_TERMINATED_CONNECTION) }
        }
    }

    private fun closeGatt() {
        runCatching { context.unregisterReceiver(bondReceiver) }
        gatt?.close()
        gatt = null
        connected = false
        notifying.clear()
        clearCommands()
    }

    fun getCharacteristic(serviceUUID: UUID, characteristicUUID: UUID): BluetoothGattCharacteristic? =
        gatt?.getService(serviceUUID)?.getCharacteristic(characteristicUUID)

    fun isNotifying(characteristic: BluetoothGattCharacteristic): Boolean = characteristic in notifying

    fun readCharacteristic(serviceUUID: UUID, characteristicUUID: UUID): Boolean =
        getCharacteristic(serviceUUID, characteristicUUID)?.let { readCharacteristic(it) } ?: false

    fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ == 0) return false
        return enqueue { gatt?.readCharacteristic(characteristic) == true }
    }

    @Suppress("DEPRECATION")
    fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: WriteType): Boolean {
        val bytes = value.copyOf()
        return enqueue {
            characteristic.writeType = writeType.writeType
            characteristic.value = bytes
            gatt?.writeCharacteristic(characteristic) == true
        }
    }

    fun setNotify(serviceUUID: UUID, characteristicUUID: UUID, enable: Boolean): Boolean =
        getCharacteristic(serviceUUID, characteristicUUID)?.let { setNotify(it, enable) } ?: false

    @Suppress("DEPRECATION")
    fun setNotify(characteristic: BluetoothGattCharacteristic, enable: Boolean): Boolean {
        val descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR_UUID) ?: return false
        // Without the notify property this stub asks for indications, even when the indicate
        // property is missing too. BLESSED returns false for a characteristic that has neither
        // property.
        val value = when {
            !enable -> BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
            characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            else -> BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        }
        return enqueue {
            val g = gatt
            g != null && g.setCharacteristicNotification(characteristic, enable) &&
                run { descriptor.value = value; g.writeDescriptor(descriptor) }
        }
    }

    fun readRemoteRssi(): Boolean = enqueue { gatt?.readRemoteRssi() == true }

    fun requestMtu(mtu: Int): Boolean = enqueue { gatt?.requestMtu(mtu) == true }

    /**
     * In this stub the request goes straight to the GATT, outside the command queue. BLESSED
     * queues it like the other GATT operations.
     */
    fun requestConnectionPriority(priority: ConnectionPriority): Boolean =
        gatt?.requestConnectionPriority(priority.value) == true

    fun createBond(): Boolean = device.createBond()

    /** Refreshes the GATT cache through the hidden BluetoothGatt.refresh(). */
    fun clearServicesCache(): Boolean {
        val g = gatt ?: return false
        return try {
            g.javaClass.getMethod("refresh").invoke(g) as Boolean
        } catch (e: Exception) {
            false
        }
    }

    fun clearCommands() {
        synchronized(commands) {
            commands.clear()
            busy = false
        }
    }

    /** Queues a GATT operation; false when not connected. An operation that fails to start is dropped. */
    private fun enqueue(command: () -> Boolean): Boolean {
        if (gatt == null) return false
        synchronized(commands) {
            commands.add(Runnable { if (!command()) completed() })
        }
        handler.post { next() }
        return true
    }

    private fun next() {
        val command = synchronized(commands) {
            if (busy || commands.isEmpty()) return
            busy = true
            commands.poll()
        }
        command?.run()
    }

    private fun completed() {
        synchronized(commands) { busy = false }
        handler.post { next() }
    }

    override fun toString(): String = "BluetoothPeripheral($address)"

    companion object {
        private val CCC_DESCRIPTOR_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}

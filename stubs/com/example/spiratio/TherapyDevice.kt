/*
 * Stand-in for the breathing-therapy device, which is Bluetooth LE hardware that these machines
 * lack. It plays the device's part over Robolectric's Bluetooth shadows: it answers an active scan
 * with its advertisement (the pressure service UUID and its name), accepts the GATT connection,
 * offers the service with the pressure characteristic and its CCCD, and once the app has enabled
 * notifications there it notifies each pressure value handed to send() as the device sends it:
 * as text, such as "-12". It can also drop the connection.
 */
package com.example.spiratio

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

class TherapyDevice(val name: String = "Spiratio", val address: String = "24:6F:28:1A:2B:3C") {
    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("4fafc201-1fb5-459e-8fcc-c5c9c331914b")
        val CHAR_UUID: UUID = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361b26a8")
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    private val pressure = BluetoothGattCharacteristic(
        CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ
    ).apply {
        addDescriptor(BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(pressure)
    }
    private var gatt: BluetoothGatt? = null

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
    }

    /** True while a connection is open and the app has written "enable notifications" to the CCCD. */
    val notifying: Boolean
        get() = gatt?.let { !shadowOf(it).isClosed && shadowOf(it).isConnected &&
            shadowOf(it).latestWrittenBytes.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) } == true

    /** Answers each active scan whose filters let this device's advertisement through. */
    fun advertise(rssi: Int = -50) {
        val result = ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, SystemClock.elapsedRealtimeNanos())
        val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        for (scan in scanner.activeScans.toList()) {
            if (scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) }) {
                scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            }
        }
    }

    /** Sends one reading as the device does: its decimal text. */
    fun send(value: Int) = sendBytes(value.toString().toByteArray())

    /** Notifies a raw payload; nothing is sent unless notifications are enabled. */
    fun sendBytes(payload: ByteArray) {
        val g = gatt ?: return
        if (!notifying) return
        pressure.value = payload
        shadowOf(g).gattCallback.onCharacteristicChanged(g, pressure)
    }

    /** Drops the connection, as when the device is switched off or out of range. */
    fun disconnect() {
        gatt?.let { shadowOf(it).notifyDisconnection(address) }
        gatt = null
    }

    // A new connection replaces an old one; the link comes up on the main looper, as a real one
    // does after connectGatt has returned.
    private fun accept(g: BluetoothGatt) {
        gatt = g
        shadowOf(g).addDiscoverableService(service)
        shadowOf(g).allowCharacteristicNotification(pressure)
        Handler(Looper.getMainLooper()).post { shadowOf(g).notifyConnection(address) }
    }

    // Advertising data: flags, the complete list of 128-bit service UUIDs, the complete local name
    private fun advertisement(): ByteArray {
        val nameBytes = name.toByteArray()
        val buf = ByteBuffer.allocate(3 + 18 + 2 + nameBytes.size).order(ByteOrder.LITTLE_ENDIAN)
        buf.put(byteArrayOf(2, 0x01, 0x06))
        buf.put(17).put(0x07).putLong(SERVICE_UUID.leastSignificantBits).putLong(SERVICE_UUID.mostSignificantBits)
        buf.put((nameBytes.size + 1).toByte()).put(0x09).put(nameBytes)
        return buf.array()
    }
}

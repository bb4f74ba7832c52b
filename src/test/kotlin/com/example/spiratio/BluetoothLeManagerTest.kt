package com.example.spiratio

import android.Manifest
import android.bluetooth.BluetoothAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothLeManagerTest {
    private val readings = mutableListOf<Int>()
    private val connections = mutableListOf<Boolean>()

    private fun scanningManager(targetName: String? = null) = BluetoothLeManager(
        app(), targetName, TherapyDevice.SERVICE_UUID, TherapyDevice.CHAR_UUID, { readings += it }, { connections += it }
    ).apply { startScan() }

    @Test
    fun payloadIsReadAsTextBeforeBinary() {
        phoneReadyForBle()
        val device = TherapyDevice()
        scanningManager()
        device.advertise()
        idle()
        assertEquals(listOf(true), connections)
        device.sendBytes("12.7".toByteArray())
        device.sendBytes(byteArrayOf(0x88.toByte(), 0x13))
        device.sendBytes(byteArrayOf())
        device.send(-12)
        idle()
        assertEquals(listOf(12, 5000, 0, -12), readings)
    }

    @Test
    fun targetedNameConnectsOnlyToThatDevice() {
        phoneReadyForBle()
        val other = TherapyDevice("Anderes", "24:6F:28:00:00:02")
        val target = TherapyDevice()
        scanningManager(targetName = "Spiratio")
        other.advertise()
        idle()
        assertTrue(shadowOf(other.device).bluetoothGatts.isEmpty())
        target.advertise()
        idle()
        assertEquals(1, shadowOf(target.device).bluetoothGatts.size)
        assertEquals(listOf(true), connections)
    }

    @Test
    fun withoutConnectPermissionNothingConnects() {
        phoneReadyForBle()
        shadowOf(app()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val device = TherapyDevice()
        scanningManager()
        device.advertise()
        idle()
        assertTrue(shadowOf(device.device).bluetoothGatts.isEmpty())
        assertTrue(connections.isEmpty())
    }

    @Test
    fun aScanTriedWithBluetoothOffDoesNotBlockTheNextOne() {
        phoneReadyForBle()
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        adapter.setEnabled(false)
        adapter.setBleScanAlwaysAvailable(false) // so there is no LE scanner
        val device = TherapyDevice()
        val manager = scanningManager()
        adapter.setEnabled(true)
        manager.startScan()
        device.advertise()
        idle()
        assertEquals(listOf(true), connections)
    }
}

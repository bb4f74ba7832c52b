/*
 * Finds a BLE peripheral, connects to it and turns notifications from one characteristic into
 * integer pressure readings. startScan must run first: each scan result goes to onDeviceFound, and
 * the first result whose name matches targetDeviceName, or any result when it is null, stops the
 * scan and opens a GATT connection. The connection callback starts service discovery, and
 * discovery enables notifications both locally and through the CCCD. Each notification is then
 * parsed as text or, failing that, as a little-endian integer. The scanning flag and the
 * bluetoothGatt handle are the shared state, every consumer callback is posted to the main looper,
 * and disconnect releases both.
 */
package com.example.spiratio

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.UUID

/**
 * onPressure and onConnected are invoked through mainHandler; serviceUuid serves both as the scan
 * filter and as the service looked up after discovery, and charUuid names the notifying
 * characteristic.
 */
class BluetoothLeManager(
    private val context: Context,
    private val targetDeviceName: String?,
    private val serviceUuid: UUID,
    private val charUuid: UUID,
    private val onPressure: (Int) -> Unit,
    private val onConnected: (Boolean) -> Unit,
    // Optional callback invoked for each scan result with (device, name, rssi)
    private val onDeviceFound: ((BluetoothDevice, String?, Int) -> Unit)? = null
) {
    private val TAG = "BluetoothLeManager"

    companion object {
        // Client Characteristic Configuration Descriptor
        private const val CCC_UUID = "00002902-0000-1000-8000-00805f9b34fb"
    }

    /**
     * Resolved on first use; it is null when the device has no Bluetooth adapter, in which case
     * startScan gets no scanner and no scan runs.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        val bm = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bm.adapter
    }
    /**
     * Set by connectGatt and cleared by closeGatt in every case, so it is non-null only while a
     * connection handle is held.
     */
    private var bluetoothGatt: BluetoothGatt? = null
    /**
     * Consumer callbacks go through this handler so they run on the main looper, whatever thread
     * the Bluetooth stack reports on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // BLE scan helpers
    private var scanner: BluetoothLeScanner? = null
    /**
     * Stops startScan from starting a second scan and lets stopScan return early when no scan
     * runs; onScanFailed and stopScan reset it.
     */
    private var scanning = false
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // A SecurityException yields a null name, which can still lead to a connection, but
            // only when targetDeviceName is null.
            val name = try {
                val device = result.device
                // The device name needs connect permission on S+. The advertised name from the scan
                // record is used as a fallback and when permission is missing.
                if (hasConnectPermission()) device?.name ?: result.scanRecord?.deviceName else result.scanRecord?.deviceName
            } catch (se: SecurityException) {
                Log.w(TAG, "Accessing scan result denied", se); null
            }
            // Log rich diagnostics for scan results
            try {
                val addr = result.device.address
                val uuids = result.scanRecord?.serviceUuids
                Log.i(TAG, "ScanResult: addr=$addr name=${name ?: "null"} rssi=${result.rssi} uuids=$uuids")
            } catch (logEx: Exception) {
                Log.w(TAG, "Logging scan result failed", logEx)
            }
            // Notify a UI/debug consumer if provided
            try {
                // The device, name and RSSI are captured now and delivered later on the main
                // thread, once for every result, including the one that triggers the connection.
                onDeviceFound?.let { cb -> mainHandler.post { cb.invoke(result.device, name, result.rssi) } }
            } catch (t: Exception) { Log.w(TAG, "onDeviceFound callback failed", t) }
            // Connect to the first device when no name is targeted, otherwise only on a name match
            if (targetDeviceName == null || name == targetDeviceName) {
                // The scan is stopped before connecting. The name match is exact and
                // case-sensitive, so a target of "Spiro" does not match "spiro".
                stopScan()
                connectGatt(result.device)
            }
        }

        override fun onScanFailed(errorCode: Int) {
            Log.w(TAG, "Scan failed $errorCode")
            // Only the flag is reset, so the next startScan call can try again; consumers are not
            // told that the scan failed.
            scanning = false
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Only a successful status together with STATE_CONNECTED counts as connected. Any
            // other pair, such as an error status reported with STATE_CONNECTED, is handled as a
            // disconnect and closes the handle.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (hasConnectPermission()) {
                    try {
                        gatt.discoverServices()
                        // onConnected(true) is posted as soon as discovery starts, before
                        // notifications are enabled, so readings can begin some time after it.
                        mainHandler.post { onConnected(true) }
                        Log.i(TAG, "Connected - discovering services")
                    } catch (se: SecurityException) {
                        Log.w(TAG, "discoverServices permission denied", se)
                        mainHandler.post { onConnected(false) }
                        closeGatt()
                    } catch (e: Exception) {
                        Log.w(TAG, "discoverServices failed", e)
                        mainHandler.post { onConnected(false) }
                        closeGatt()
                    }
                } else {
                    Log.w(TAG, "discoverServices aborted: missing BLUETOOTH_CONNECT permission")
                    mainHandler.post { onConnected(false) }
                    closeGatt()
                }
            } else {
                Log.i(TAG, "Disconnected or failed: status=$status newState=$newState")
                mainHandler.post { onConnected(false) }
                // Clean up
                closeGatt()
            }
        }

        // The status argument is not checked. A missing service, characteristic or permission only
        // logs and returns, which leaves the link open with no readings and no further onConnected
        // call.
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            try {
                val service = gatt.getService(serviceUuid)
                if (service == null) {
                    Log.w(TAG, "Service $serviceUuid not found")
                    return
                }
                val char = service.getCharacteristic(charUuid)
                if (char == null) {
                    Log.w(TAG, "Characteristic $charUuid not found")
                    return
                }
                // Abort if CONNECT permission not granted
                if (!hasConnectPermission()) {
                    Log.w(TAG, "setCharacteristicNotification aborted: missing BLUETOOTH_CONNECT permission")
                    return
                }
                // Enable notifications locally
                var ok = false
                try {
                    // Enabling notifications locally only routes them to onCharacteristicChanged;
                    // the peripheral sends none until its CCCD is written below.
                    ok = gatt.setCharacteristicNotification(char, true)
                } catch (se: SecurityException) {
                    Log.w(TAG, "setCharacteristicNotification permission denied", se)
                } catch (t: Exception) {
                    Log.w(TAG, "setCharacteristicNotification failed", t)
                }

                // Write to CCCD to enable remote notifications
                if (ok) {
                    val desc = char.getDescriptor(UUID.fromString(CCC_UUID))
                    if (desc != null) {
                        try {
                            // ENABLE_NOTIFICATION_VALUE is the standard descriptor value that
                            // switches notifications on at the peripheral.
                            desc.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            if (hasConnectPermission()) {
                                // The result of the write is not checked; success shows only as
                                // incoming notifications.
                                gatt.writeDescriptor(desc)
                            } else {
                                Log.w(TAG, "writeDescriptor aborted: missing BLUETOOTH_CONNECT permission")
                            }
                        } catch (se: SecurityException) {
                            Log.w(TAG, "writeDescriptor permission denied", se)
                        } catch (t: Exception) {
                            Log.w(TAG, "writeDescriptor failed", t)
                        }
                    } else Log.w(TAG, "CCCD descriptor not found on characteristic")
                } else Log.w(TAG, "setCharacteristicNotification returned false")
            } catch (e: Exception) {
                Log.w(TAG, "onServicesDiscovered processing failed", e)
            }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Notifications from any other characteristic are ignored.
            if (characteristic.uuid == charUuid) {
                characteristic.value?.let { data ->
                    // Log raw bytes for debugging
                    val hex = data.joinToString(" ") { "%02X".format(it) }
                    Log.i(TAG, "Char changed addr=${gatt.device.address} uuid=${characteristic.uuid} hex=[$hex]")

                    // Try to interpret payload as a string first (ASCII/numeric)
                    var pressure: Int? = null
                    var recvStr: String? = null
                    try {
                        // Decoding uses the platform default charset, and trimming removes padding
                        // such as a trailing newline, so "512\n" becomes 512.
                        recvStr = String(data).trim()
                    } catch (e: Exception) {
                        // ignore
                    }
                    // Parsing through Float accepts decimals and truncates toward zero: "12.7"
                    // gives 12 and "-3.9" gives -3. Because text is tried first, the bytes 0x31
                    // 0x32 read as "12" and give 12 rather than the binary value 12849.
                    pressure = recvStr?.toFloatOrNull()?.toInt()

                    // If numeric parse failed, fall back to binary parsing
                    if (pressure == null) {
                        try {
                            // An empty payload decodes to an empty string and fails the text
                            // parse. It then reaches parsePressure, which returns 0, so it is
                            // still reported as a reading of 0.
                            pressure = parsePressure(data)
                        } catch (e: Exception) {
                            // ignore
                        }
                    }

                    if (pressure != null) {
                        // Copied into a val so that the posted lambda captures a non-null value
                        // that cannot change.
                        val reading: Int = pressure
                        mainHandler.post { onPressure(reading) }
                    } else {
                        Log.d(TAG, "Characteristic payload not numeric: \"$recvStr\"")
                    }
                }
            }
        }
    }

    /**
     * Start a BLE scan. If targetDeviceName is null we will scan without name filters
     * and accept the first device we find (logged via onScanResult).
     */
    fun startScan(useFilterForService: Boolean = true) {
        // A second call while a scan is running does nothing.
        if (scanning) return
        // Scanning needs BLUETOOTH_SCAN on S+, fine location before
        if (!hasScanPermission()) {
            Log.w(TAG, "StartScan aborted: missing scan permission (BLUETOOTH_SCAN or ACCESS_FINE_LOCATION)")
            return
        }
        scanner = bluetoothAdapter?.bluetoothLeScanner
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // With the filter, only peripherals that advertise serviceUuid are reported. If building
        // the filter fails, filters fall back to null and every advertiser is reported.
        val filters = if (useFilterForService) {
            try {
                listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(serviceUuid)).build())
            } catch (e: Exception) {
                Log.w(TAG, "creating ScanFilter failed", e)
                null
            }
        } else null

        try {
            scanner?.startScan(filters, settings, scanCallback)
            // Without an LE scanner (Bluetooth off) no scan runs, and a later call tries again.
            scanning = scanner != null
            Log.i(TAG, "BLE scan started filters=${filters?.size ?: 0}")
        } catch (se: SecurityException) {
            Log.w(TAG, "startScan permission denied", se)
        } catch (e: Exception) {
            Log.w(TAG, "startScan failed", e)
        }
    }

    fun stopScan() {
        if (!scanning) return
        try {
            // The stack identifies the scan by the callback instance, so this must be the same
            // scanCallback that startScan passed.
            scanner?.stopScan(scanCallback)
        } catch (se: SecurityException) {
            Log.w(TAG, "stopScan permission denied", se)
        } catch (e: Exception) {
            Log.w(TAG, "stopScan failed", e)
        }
        // The flag is cleared even when stopping threw.
        scanning = false
    }

    private fun connectGatt(device: BluetoothDevice) {
        // GATT connection requires BLUETOOTH_CONNECT on S+
        if (!hasConnectPermission()) {
            Log.w(TAG, "connectGatt aborted: missing BLUETOOTH_CONNECT permission")
            return
        }
        try {
            // autoConnect false asks for a direct connection attempt now rather than a background
            // reconnect; results arrive in gattCallback.
            bluetoothGatt = device.connectGatt(context, false, gattCallback)
            Log.i(TAG, "connectGatt called for ${device.address}")
        } catch (se: SecurityException) {
            Log.w(TAG, "connectGatt failed: permission denied", se)
        } catch (e: Exception) {
            Log.w(TAG, "connectGatt failed", e)
        }
    }

    /**
     * Bytes past the second are ignored. For example, 0x34 0x12 gives 0x1234 = 4660, and a single
     * byte 0xC8 gives 200 because masking with 0xFF prevents sign extension.
     */
    private fun parsePressure(value: ByteArray): Int {
        if (value.isEmpty()) return 0
        // Little-endian 16-bit value, or a single unsigned byte
        return if (value.size >= 2) {
            (value[0].toInt() and 0xFF) or ((value[1].toInt() and 0xFF) shl 8)
        } else {
            value[0].toInt() and 0xFF
        }
    }

    /**
     * Closes the GATT handle before stopping any scan. Each step only logs or does nothing when
     * there is nothing to release, so repeat calls are harmless.
     */
    fun disconnect() {
        closeGatt()
        stopScan()
    }

    private fun closeGatt() {
        try {
            if (hasConnectPermission()) bluetoothGatt?.close() else Log.w(TAG, "closeGatt skipped: missing BLUETOOTH_CONNECT permission")
        } catch (se: SecurityException) {
            Log.w(TAG, "bluetoothGatt.close permission denied", se)
        } catch (e: Exception) {
            Log.w(TAG, "bluetoothGatt.close failed", e)
        }
        // Cleared whether close ran, was skipped or threw, so a later connectGatt starts with a
        // fresh handle.
        bluetoothGatt = null
    }

    /**
     * From API 31 (Build.VERSION_CODES.S) the check is for BLUETOOTH_SCAN; on earlier versions it
     * is for ACCESS_FINE_LOCATION.
     */
    private fun hasScanPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Before API 31 there is no runtime connect permission to check, so this returns true.
     */
    private fun hasConnectPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        } else true
    }
}

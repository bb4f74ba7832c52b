/*
 * Shows live pressure readings from a Bluetooth LE device, with setup gated in order on runtime
 * permissions, Bluetooth being on and a location provider being on. Once these pass, a
 * BluetoothLeManager is built whose value callback feeds handlePressure on the UI thread, which
 * updates the number, its color and the gauge, and starts or stops a looping image animation. Each
 * scan is capped by a 12-second timeout runnable that is shared with the lifecycle methods.
 * onPause disconnects and drops the manager, so onResume builds a new one; the request flags keep
 * each system prompt from repeating.
 */
package com.example.spiratio

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.UUID
import kotlin.math.abs

class DeflateActivity : AppCompatActivity() {

    private val TAG = "DeflateActivity"
    private val PREFS_NAME = "com.example.spiratio.prefs"

    /**
     * Service and characteristic identifiers handed to the BluetoothLeManager; they must match the
     * device's GATT layout for readings to arrive.
     */
    private val SERVICE_UUID: UUID = UUID.fromString("4fafc201-1fb5-459e-8fcc-c5c9c331914b")
    private val CHAR_UUID: UUID = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361b26a8")

    private lateinit var tacho: TachoView
    private lateinit var tvPressureBig: TextView

    private lateinit var connectionDot: TextView
    private lateinit var connectionStatusText: TextView
    private lateinit var btnBack: Button

    private lateinit var imageSequence: ImageView

    private var bleManager: BluetoothLeManager? = null
    /**
     * Pending stopScan task, kept so that a new scan, the manager's third callback, onPause and
     * onDestroy can cancel it before it fires.
     */
    private var scanTimeoutRunnable: Runnable? = null

    /**
     * Animation state for the hysteresis in handlePressure, which starts above
     * EXHALE_START_THRESHOLD and stops at or below EXHALE_STOP_THRESHOLD.
     */
    private var isExhaling = false
    private val EXHALE_START_THRESHOLD = 2f
    private val EXHALE_STOP_THRESHOLD = 1f

    private val imageFrames = listOf(
        R.drawable.ueberblaehen1,
        R.drawable.ueberblaehen2,
        R.drawable.ueberblaehen3,
        R.drawable.ueberblaehen4
    )

    /**
     * Next frame to show, always kept in 0 until imageFrames.size by the modulo in the running
     * frame task.
     */
    private var imageFrameIndex = 0
    private var imageRunnable: Runnable? = null
    private val imageHandler = Handler(Looper.getMainLooper())
    private val FRAME_DURATION = 250L

    private val handler = Handler(Looper.getMainLooper())
    private val PERM_REQUEST_CODE = 3001
    // Each prompt is shown once per screen: onResume runs again when it closes, and asking again
    // there would bring a declined prompt back in a loop.
    private var permissionsRequested = false
    private var enableBluetoothRequested = false
    private var locationSettingsOpened = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deflate)

        tacho = findViewById(R.id.tacho_view)
        tvPressureBig = findViewById(R.id.tv_pressure_big)
        connectionDot = findViewById(R.id.connection_dot)
        connectionStatusText = findViewById(R.id.connection_status_text)
        imageSequence = findViewById(R.id.image_sequence)
        btnBack = findViewById(R.id.btn_back)

        imageSequence.setImageResource(imageFrames[0])
        imageSequence.visibility = View.VISIBLE

        btnBack.setOnClickListener { finish() }

        updateConnectionIndicator(false)

        // Each gate returns early; the next onResume or onRequestPermissionsResult re-runs the
        // checks and finishes setup.
        if (!hasRequiredBlePermissions()) {
            requestRequiredBlePermissions()
            return
        }

        if (!isBluetoothEnabled()) {
            safeRequestEnableBluetooth()
            return
        }

        initBleManagerAndStart()
    }

    private fun initBleManagerAndStart() {
        try {
            // With neither GPS nor network location on, the method toasts and returns without
            // creating a manager, so bleManager stays null and the next onResume, for example on
            // return from settings, retries. A failure in this check is only logged, and setup
            // goes on.
            val locationManager = getSystemService(LOCATION_SERVICE) as? LocationManager
            val gpsEnabled = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) ?: false
            val netEnabled = locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ?: false
            if (!gpsEnabled && !netEnabled) {
                Toast.makeText(this, "Location/GPS ist deaktiviert. Bitte aktivieren.", Toast.LENGTH_LONG).show()
                try {
                    if (!locationSettingsOpened) startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    locationSettingsOpened = true
                } catch (_: Exception) {}
                return
            }
        } catch (e: Exception) {
            Log.w(TAG, "Location check failed", e)
        }

        bleManager = BluetoothLeManager(
            this,
            null,
            SERVICE_UUID,
            CHAR_UUID,
            { value -> runOnUiThread { handlePressure(value) } },
            { connected -> runOnUiThread { updateConnectionIndicator(connected) } },
            { _, _, _ -> scanTimeoutRunnable?.let { handler.removeCallbacks(it) } }
        )

        try {
            bleManager?.startScan(true)
            // Stop scanning if no device has been found within 12 seconds
            scanTimeoutRunnable = Runnable { bleManager?.stopScan() }
            // If startScan throws, no timeout is posted and the exception is only logged.
            handler.postDelayed(scanTimeoutRunnable!!, 12000L)
        } catch (e: Exception) {
            Log.w(TAG, "BLE start failed", e)
        }
    }

    private fun handlePressure(value: Int) {
        // Sign is dropped and the result clamped to 0 to 100, so a reading of -35 shows as 35 in
        // green and 120 shows as 100 in red. Only the range 20 to 70 is green.
        val absVal = abs(value).coerceIn(0, 100).toFloat()
        tvPressureBig.text = "${absVal.toInt()}\ncmH2O"
        tvPressureBig.setTextColor(
            if (absVal in 20f..70f) Color.parseColor("#4CAF50") else Color.parseColor("#D32F2F")
        )
        tacho.setValue(absVal.coerceIn(0f, 100f))

        // Readings are whole numbers, so the animation starts at 3 or more and stops at 1 or less.
        // A reading of 2 leaves the current state unchanged, which keeps noise near the threshold
        // from toggling it.
        if (absVal > EXHALE_START_THRESHOLD && !isExhaling) {
            isExhaling = true
            startImageSequence()
        } else if (absVal <= EXHALE_STOP_THRESHOLD && isExhaling) {
            isExhaling = false
            stopImageSequence()
        }
    }

    private fun updateConnectionIndicator(connected: Boolean) {
        try {
            val color = if (connected) Color.parseColor("#4CAF50") else Color.parseColor("#F44336")
            connectionDot.setTextColor(color)
            val text = if (connected) "Verbunden zum Therapiegerät" else "Keine Verbindung zum Therapiegerät"
            connectionStatusText.text = text
            connectionStatusText.setTextColor(color)
            connectionDot.contentDescription = text
        } catch (e: Exception) {
            Log.w(TAG, "updateConnectionIndicator failed", e)
        }
    }

    private fun startImageSequence() {
        // Any earlier loop is cancelled first so two frame tasks never run at once.
        imageRunnable?.let { imageHandler.removeCallbacks(it) }
        imageFrameIndex = 0
        imageSequence.visibility = View.VISIBLE

        imageRunnable = object : Runnable {
            override fun run() {
                try {
                    imageSequence.setImageResource(imageFrames[imageFrameIndex])
                } catch (e: Exception) {
                    Log.w(TAG, "Error setting image frame", e)
                }
                // Wraps around after the last frame, so with four frames index 3 goes back to 0.
                // The task then re-posts itself every 600 ms until it is removed.
                imageFrameIndex = (imageFrameIndex + 1) % imageFrames.size
                imageHandler.postDelayed(this, 600L)
            }
        }
        imageHandler.post(imageRunnable!!)
    }

    private fun stopImageSequence() {
        imageRunnable?.let { imageHandler.removeCallbacks(it) }
        imageRunnable = null
        imageFrameIndex = 0
        // Leaves the first frame showing as the resting image.
        imageSequence.setImageResource(imageFrames[0])
    }

    private fun hasRequiredBlePermissions(): Boolean {
        val fineLoc = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // On Android 12 (API 31) and later, scan and connect permissions are needed as well as
        // fine location. Earlier versions check fine location only.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val scan = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
            val con = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
            scan && con && fineLoc
        } else fineLoc
    }

    private fun requestRequiredBlePermissions() {
        if (permissionsRequested) return
        permissionsRequested = true
        // The requested set matches what hasRequiredBlePermissions checks on each API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ),
                PERM_REQUEST_CODE
            )
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                PERM_REQUEST_CODE
            )
        }
    }

    private fun isBluetoothEnabled(): Boolean {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // A device without a Bluetooth adapter returns null here and counts as disabled.
        return adapter != null && adapter.isEnabled
    }

    private fun safeRequestEnableBluetooth() {
        if (enableBluetoothRequested) return
        // The flag is set before any check, so a toast path also counts as the one attempt for
        // this activity instance.
        enableBluetoothRequested = true
        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        // A null result means no activity on the device handles the enable request.
        if (enableBtIntent.resolveActivity(packageManager) == null) {
            Toast.makeText(this, "Bluetooth-Einstellungen manuell öffnen und aktivieren.", Toast.LENGTH_LONG).show()
            return
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On API 31 and later, starting the enable request needs BLUETOOTH_CONNECT, so
                // without it only a toast is shown.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "App benötigt Bluetooth-Zugriff (Connect).", Toast.LENGTH_LONG).show()
                    return
                }
            }
            startActivity(enableBtIntent)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to request enable bluetooth", e)
            Toast.makeText(this, "Fehler beim Öffnen der Bluetooth-Einstellungen.", Toast.LENGTH_LONG).show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERM_REQUEST_CODE) {
            // An empty result, as when the prompt is cancelled, is treated like a denial. Because
            // permissionsRequested stays true, no further prompt follows from onResume.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                if (isBluetoothEnabled()) initBleManagerAndStart()
                else safeRequestEnableBluetooth()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            if (hasRequiredBlePermissions()) {
                if (isBluetoothEnabled()) {
                    // onResume also runs right after onCreate, so on first start, when onCreate
                    // built the manager, this takes the else branch and restarts the scan with a
                    // fresh timer.
                    if (bleManager == null) initBleManagerAndStart()
                    else {
                        // Removes the old timeout before posting the new one so only one stopScan
                        // is ever pending.
                        scanTimeoutRunnable?.let { handler.removeCallbacks(it) }
                        bleManager?.startScan(true)
                        scanTimeoutRunnable = Runnable { bleManager?.stopScan() }
                        handler.postDelayed(scanTimeoutRunnable!!, 12000L)
                    }
                } else safeRequestEnableBluetooth()
            } else requestRequiredBlePermissions()
        } catch (e: Exception) {
            Log.w(TAG, "onResume BLE restart failed", e)
        }
    }

    override fun onPause() {
        super.onPause()
        try {
            scanTimeoutRunnable?.let { handler.removeCallbacks(it) }
            // Dropping the manager makes the following onResume create a fresh one through
            // initBleManagerAndStart.
            bleManager?.disconnect()
            bleManager = null
            imageRunnable?.let { imageHandler.removeCallbacks(it) }
            imageRunnable = null
            // The animation is stopped, so the next reading above the threshold starts it again.
            isExhaling = false
        } catch (e: Exception) {
            Log.w(TAG, "onPause cleanup failed", e)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // After onPause has run, bleManager and imageRunnable are already null, so these calls
            // do nothing; the timeout is still removed.
            bleManager?.disconnect()
            bleManager = null
            scanTimeoutRunnable?.let { handler.removeCallbacks(it) }
            imageRunnable?.let { imageHandler.removeCallbacks(it) }
            imageRunnable = null
        } catch (e: Exception) {
            Log.w(TAG, "onDestroy cleanup failed", e)
        }
    }
}

/*
 * Runs a guided breathing measurement over Bluetooth LE and rewards the user after a fixed number
 * of inhales. Startup checks runtime permissions, then whether Bluetooth is on, then whether
 * location is on, and only then builds a BluetoothLeManager and starts a 12-second scan. Each step
 * can hand off to a system prompt, and onResume retries the whole chain when that prompt closes.
 * The onPressure callback counts inhales by watching readings cross zero and tracks the lowest
 * reading. Once the target is reached and the pressure returns to zero or above, showFinalResult
 * shows an overlay and stores that value in SharedPreferences. onPause drops the manager, so the
 * next resume rebuilds it.
 */
package com.example.spiratio

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.LocationManager
import android.media.MediaPlayer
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

class MeasurementActivity : AppCompatActivity() {
    private val TAG = "MeasurementActivity"

    // UI
    private lateinit var tvPressureBig: TextView
    private lateinit var tvSessionMax: TextView
    private lateinit var tvSavedMax: TextView   // zeigt persistenten Maximalwert
    private lateinit var tvInhaleCount: TextView
    private lateinit var ivThumb: ImageView
    private lateinit var connectionDot: View
    private lateinit var connectionStatusText: TextView

    // Completion & rewards
    private lateinit var completionOverlay: View
    private lateinit var completionText: TextView
    private lateinit var completionReturnButton: Button
    private lateinit var daumenImage: ImageView
    /**
     * Stays null if MediaPlayer.create returns null or throws, so playApplause and onDestroy must
     * treat it as optional.
     */
    private var mpApplause: MediaPlayer? = null

    // BLE
    private var bleManager: BluetoothLeManager? = null
    /**
     * This stays null in this class, so targetDeviceName is always null here.
     */
    private var TARGET_DEVICE_NAME: String? = null
    // set SERVICE_UUID to your device service UUID if known to reduce scan results
    private val SERVICE_UUID: UUID = UUID.fromString("4fafc201-1fb5-459e-8fcc-c5c9c331914b")
    private val CHAR_UUID: UUID = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361b26a8")
    /**
     * Holds the one pending scan-timeout callback, so later code can cancel it with
     * handler.removeCallbacks using this same instance.
     */
    private var scanTimeoutRunnable: Runnable? = null

    // Logic
    private var inInhale = false
    private var sessionMax = 0
    private var inhaleCount = 0 // count of complete inhales in this session
    private val targetInhales = 3
    /**
     * Set when the target inhale is counted, but the result is shown only on the next reading of
     * zero or above. The overlay therefore appears after the breath ends, not in the middle of it.
     */
    private var pendingSave = false
    private var sessionAttempts = 0  // counts how many sessions have been completed
    /**
     * Compared against sessionAttempts in showFinalResult, which saves only while fewer than this
     * many results have been shown.
     */
    private val MAX_SESSION_ATTEMPTS = 3

    /**
     * Lets onRequestPermissionsResult tell this class's permission request apart from any other
     * result it receives.
     */
    private val PERM_REQUEST_CODE = 1001
    // Each prompt is shown once per screen: onResume runs again when it closes, and asking again
    // there would bring a declined prompt back in a loop.
    private var permissionsRequested = false
    private var enableBluetoothRequested = false
    private var locationSettingsOpened = false

    /**
     * Bound to the main looper, so the scan-timeout runnables run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Keys for persistence
    companion object {
        // These keys hold a single stored value that each save overwrites, not a history.
        const val PREFS_NAME = "com.example.spiratio.prefs"
        const val KEY_LAST_MAX = "last_max"
        const val KEY_LAST_MAX_TS = "last_max_ts"
    }

    // Save session max persistently (overwrites single stored value)
    private fun saveSessionMaxToPrefs(value: Int) {
        try {
            val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // apply writes the change in the background and does not report failure, so the catch
            // below only covers errors thrown while the edit is being built.
            prefs.edit()
                .putInt(KEY_LAST_MAX, value)
                .putLong(KEY_LAST_MAX_TS, System.currentTimeMillis())
                .apply()
            Log.d(TAG, "Saved session max: $value")
            // update on-screen saved max
            tvSavedMax.text = "Gespeichert: $value mbar"
        } catch (ex: Exception) {
            Log.w(TAG, "Failed to save session max", ex)
        }
    }

    /**
     * Returns null when nothing has been saved yet, so onCreate can leave the saved-value label as
     * the layout defines it.
     */
    private fun loadSavedSessionMax(): Int? {
        return try {
            val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Checking contains first keeps a stored 0 apart from an absent key; otherwise getInt
            // would return its default 0 for both.
            if (prefs.contains(KEY_LAST_MAX)) prefs.getInt(KEY_LAST_MAX, 0) else null
        } catch (ex: Exception) {
            Log.w(TAG, "Failed to load saved session max", ex)
            null
        }
    }

    /**
     * Views must be bound before updateConnectionIndicator and resetSessionUi run, because both
     * write to the lateinit fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_measurement)

        tvPressureBig = findViewById(R.id.tv_pressure_big)
        tvSessionMax = findViewById(R.id.tv_session_max)
        tvSavedMax = findViewById(R.id.tv_saved_max)
        tvInhaleCount = findViewById(R.id.tv_inhale_count)
        ivThumb = findViewById(R.id.iv_thumb)
        connectionDot = findViewById(R.id.connection_dot)
        connectionStatusText = findViewById(R.id.connection_status_text)

        // initialize indicator as disconnected
        updateConnectionIndicator(false)

        // load saved max and show it (if available)
        loadSavedSessionMax()?.let { saved ->
            tvSavedMax.text = "Gespeichert: $saved mbar"
        }

        completionOverlay = findViewById(R.id.completion_overlay)
        completionText = findViewById(R.id.completion_text)
        daumenImage = findViewById(R.id.daumen_hoch_image)
        completionReturnButton = findViewById(R.id.btn_return_start)

        // A failure here is only logged; the activity keeps working without sound.
        try { mpApplause = MediaPlayer.create(this, R.raw.applause) } catch (ex: Exception) { Log.w(TAG, "Applause create failed", ex) }

        // resetSessionUi resets only the labels and the thumb icon. The counters and flags keep
        // their field initial values.
        resetSessionUi()
        completionOverlay.visibility = View.GONE
        daumenImage.visibility = View.GONE
        completionReturnButton.visibility = View.GONE

        // Starts MainActivity and finishes this screen, so pressing back from the start screen
        // does not return to a finished session.
        completionReturnButton.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        // ---- Bluetooth + Permissions check ----
        if (!hasRequiredBlePermissions()) {
            // When permissions are missing, BLE is started later, from onRequestPermissionsResult
            // or from the onResume that follows the prompt.
            requestRequiredBlePermissions()
        } else {
            if (!isBluetoothEnabled()) {
                Log.w(TAG, "Bluetooth ist ausgeschaltet")
                Toast.makeText(this, "Bluetooth ist ausgeschaltet. Bitte einschalten.", Toast.LENGTH_LONG).show()
                safeRequestEnableBluetooth()
            } else {
                initBleManagerAndStart()
            }
        }
    }

    // ---------------- BLE helper methods ----------------
    // Restart scanning on an existing manager with a fresh 12 s timeout
    private fun startBleScanWithTimeout() {
        // Cancels any earlier timeout first, so an old runnable cannot stop this new scan before
        // its own 12 s have passed.
        scanTimeoutRunnable?.let { handler.removeCallbacks(it) }
        try {
            bleManager?.startScan(useFilterForService = true)
            scanTimeoutRunnable = Runnable {
                bleManager?.stopScan()
                Log.w(TAG, "Scan timeout - no device found (repeat)")
            }
            // The timeout only stops the scan; it does not start it again. Another attempt needs
            // the next onResume.
            handler.postDelayed(scanTimeoutRunnable!!, 12000)
        } catch (e: Exception) {
            Log.w(TAG, "startBleScanWithTimeout failed", e)
        }
    }

    private fun isBluetoothEnabled(): Boolean {
        val ba = BluetoothAdapter.getDefaultAdapter()
        val present = ba != null
        // getDefaultAdapter returns null on hardware without Bluetooth, and the present check
        // keeps the !! from running in that case.
        val enabled = present && ba!!.isEnabled
        Log.d(TAG, "isBluetoothEnabled=$enabled adapterPresent=$present")
        return enabled
    }

    private fun safeRequestEnableBluetooth() {
        // The flag is set before every early return below, so a missing handler or missing
        // permission also stops further prompts until the activity is recreated.
        if (enableBluetoothRequested) return
        enableBluetoothRequested = true
        val enableIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)

        // check if any activity can handle it (some devices/emulators may not)
        val canHandle = enableIntent.resolveActivity(packageManager) != null
        if (!canHandle) {
            Log.w(TAG, "Kein Activity-Handler für ACTION_REQUEST_ENABLE verfügbar")
            Toast.makeText(this, "Bluetooth-Einstellungen manuell öffnen und aktivieren.", Toast.LENGTH_LONG).show()
            return
        }

        try {
            // On Android S+ ensure BLUETOOTH_CONNECT permission is granted before firing this
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On API 31 and later, starting ACTION_REQUEST_ENABLE needs BLUETOOTH_CONNECT, so
                // the prompt is skipped with a toast when it is not granted.
                if (ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    Log.w(TAG, "BLUETOOTH_CONNECT fehlt - bitte Berechtigungen prüfen")
                    Toast.makeText(this, "App benötigt Bluetooth-Zugriff (Connect).", Toast.LENGTH_LONG).show()
                    return
                }
            }
            startActivity(enableIntent)
        } catch (se: SecurityException) {
            Log.w(TAG, "Failed to request enable bluetooth - security", se)
            Toast.makeText(this, "Berechtigung verweigert: Bluetooth nicht aktivierbar.", Toast.LENGTH_LONG).show()
        } catch (ex: Exception) {
            Log.w(TAG, "Failed to request enable bluetooth", ex)
            Toast.makeText(this, "Fehler beim Öffnen der Bluetooth-Einstellungen.", Toast.LENGTH_LONG).show()
        }
    }

    private fun initBleManagerAndStart() {
        Log.d(TAG, "initBleManagerAndStart")

        // check location provider enabled (GPS OR NETWORK) before scanning
        try {
            // Any exception from this check skips the gate and the scan goes ahead. Only a clear
            // result of both providers off stops it.
            val loc = getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            val gpsEnabled = loc?.isProviderEnabled(LocationManager.GPS_PROVIDER) ?: false
            val networkEnabled = loc?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ?: false
            if (!gpsEnabled && !networkEnabled) {
                Log.w(TAG, "Location/GPS ist deaktiviert - Scan liefert oft keine Ergebnisse")
                Toast.makeText(this, "Location/GPS ist deaktiviert. Bitte aktivieren (Einstellungen).", Toast.LENGTH_LONG).show()
                // open location settings so user can enable
                try {
                    // The settings screen opens once per activity instance. Later resumes with
                    // location still off show only the toast and return.
                    if (!locationSettingsOpened) startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    locationSettingsOpened = true
                } catch (ex: Exception) {
                    Log.w(TAG, "Failed to open location settings", ex)
                }
                // No manager is created on this path, so bleManager stays null and the next
                // onResume calls this method again.
                return // don't proceed with scan if location disabled
            }
        } catch (ex: Exception) {
            Log.w(TAG, "Location check failed", ex)
            // continue anyway (best-effort)
        }

        // create manager with debug callback for found devices
        bleManager = BluetoothLeManager(
            context = this,
            targetDeviceName = TARGET_DEVICE_NAME,
            serviceUuid = SERVICE_UUID,
            charUuid = CHAR_UUID,
            onPressure = { pressure ->
                runOnUiThread {
                    // Every reading is shown as it arrives, including the positive values between
                    // inhales.
                    tvPressureBig.text = "$pressure\nmbar"
                    // Inhaling drives the pressure below 0, so sessionMax keeps the lowest reading
                    // seen, not the highest. It starts at 0 and stays 0 until a negative value
                    // arrives. Example: readings -5, -12, -8 leave sessionMax at -12.
                    if (pressure < sessionMax) {
                        sessionMax = pressure
                        tvSessionMax.text = "Max: $sessionMax mbar"
                    }

                    // inInhale turns each dip below zero into exactly one event, so several
                    // negative readings in one breath count once. Example: -3, 2, -10, 0, -7, 1
                    // gives three inhales, sets pendingSave on the -7, and shows the result on the
                    // 1 with sessionMax -10.
                    if (!inInhale && pressure < 0) {
                        inInhale = true
                        // inInhale is already true at this point, so a breath after the target is
                        // ignored here but still ends normally on the next reading of zero or
                        // above.
                        if (inhaleCount >= targetInhales) {
                            Log.d(TAG, "Inhale ignored - already at target ($inhaleCount/$targetInhales)")
                            return@runOnUiThread
                        }
                        inhaleCount++
                        tvInhaleCount.text = "Einatmungen: $inhaleCount / $targetInhales"
                        ivThumb.visibility = View.VISIBLE
                        ivThumb.alpha = 0f
                        ivThumb.animate().alpha(1f).setDuration(200).start()
                        // pendingSave is set only on the increment that reaches the target, and
                        // later inhales return above, so showFinalResult runs at most once for
                        // each activity instance.
                        if (inhaleCount >= targetInhales) {
                            pendingSave = true
                            Log.d(TAG, "Target reached - pending save until value returns to >=0")
                        }
                    } else if (inInhale && pressure >= 0) {
                        // The thumb is hidden between breaths and shown again, with a fade-in, at
                        // the next counted inhale.
                        inInhale = false
                        ivThumb.visibility = View.GONE
                        if (pendingSave) {
                            pendingSave = false
                            showFinalResult()
                        }
                    }
                }
            },
            onConnected = { connected ->
                runOnUiThread {
                    // updateConnectionIndicator also posts to the UI thread itself, so it can be
                    // called from any thread.
                    updateConnectionIndicator(connected)
                }
            },
            onDeviceFound = { device, name, rssi ->
                Log.i(TAG, "Found device: ${name ?: "<no-name>"} ${device.address} rssi=$rssi")
                // cancel scan timeout because we found something
                scanTimeoutRunnable?.let { handler.removeCallbacks(it) }
            }
        )

        // Start scan and connect on match
        try {
            // The service filter limits results to devices that advertise SERVICE_UUID. Without it
            // every nearby device would be reported.
            bleManager?.startScan(useFilterForService = true)
            Log.d(TAG, "BLE scan started (service filter enabled)")

            // set a timeout to stop scanning after 12000 ms (12 s)
            scanTimeoutRunnable = Runnable {
                bleManager?.stopScan()
                Log.w(TAG, "Scan timeout - no device found")
            }
            handler.postDelayed(scanTimeoutRunnable!!, 12000)
        } catch (e: Exception) {
            Log.e(TAG, "BLE Start fehlgeschlagen", e)
        }
    }

    /**
     * Before API 31 only fine location is checked, because BLUETOOTH_SCAN and BLUETOOTH_CONNECT
     * are runtime permissions only from that level on.
     */
    private fun hasRequiredBlePermissions(): Boolean {
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val scan = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
            val connect = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
            // All three must be granted. One missing permission sends the caller back to
            // requestRequiredBlePermissions.
            return scan && connect && fine
        } else {
            return fine
        }
    }

    private fun requestRequiredBlePermissions() {
        Log.d(TAG, "requestRequiredBlePermissions")
        // After the first request, later calls only log, so a denial is never asked about again
        // until the activity is recreated.
        if (permissionsRequested) return
        permissionsRequested = true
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

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results that carry other request codes are passed to super and otherwise ignored.
        if (requestCode == PERM_REQUEST_CODE) {
            // An empty result means the request was cancelled, and it counts as denied. On denial
            // nothing happens here, and the request is not repeated.
            val allGranted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            Log.d(TAG, "Permissions result granted=$allGranted")
            if (allGranted) {
                // Both this path and onResume may start BLE. Whichever runs second finds
                // bleManager set and only restarts the scan with a new timeout.
                if (isBluetoothEnabled()) initBleManagerAndStart()
                else {
                    Log.w(TAG, "Bluetooth ist ausgeschaltet")
                    Toast.makeText(this, "Bluetooth ist ausgeschaltet. Bitte einschalten.", Toast.LENGTH_LONG).show()
                    safeRequestEnableBluetooth()
                }
            }
        }
    }
    // ---------------- /BLE helpers -----------------------

    // Update connection indicator colors & text
    private fun updateConnectionIndicator(connected: Boolean) {
        // Posting to the UI thread lets BLE callbacks call this directly; any exception from the
        // tint or the text is logged and the indicator keeps its old state.
        runOnUiThread {
            try {
                val colorString = if (connected) "#4CAF50" else "#F44336" // green / red
                val color = Color.parseColor(colorString)
                // setTint changes the background drawable itself, so the layout's connection_dot
                // needs a tintable background.
                connectionDot.background.setTint(color)
                val txt = if (connected) "Verbunden zum Therapiegerät" else "Keine Verbindung zum Therapiegerät"
                connectionStatusText.text = txt
                connectionStatusText.setTextColor(color)
                connectionDot.contentDescription = txt
            } catch (ex: Exception) {
                Log.w(TAG, "updateConnectionIndicator failed", ex)
            }
        }
    }

    private fun showFinalResult() {
        // sessionMax is the lowest reading, so the result shown is usually negative, for example
        // -10.
        tvPressureBig.text = "$sessionMax\nmbar"

        // show and animate daumen image
        daumenImage.scaleX = 0.6f
        daumenImage.scaleY = 0.6f
        daumenImage.visibility = View.VISIBLE
        daumenImage.animate()
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(400)
            .start()

        completionText.text = "Sehr gut!\nDein Höchstwert ist: ${sessionMax} mbar\nDer Wert wurde gespeichert!"
        completionText.textAlignment = View.TEXT_ALIGNMENT_CENTER
        completionOverlay.visibility = View.VISIBLE
        completionReturnButton.visibility = View.VISIBLE

        // Save only if we are still under the allowed attempts
        if (sessionAttempts < MAX_SESSION_ATTEMPTS) {
            // The first result always saves, because sessionAttempts starts at 0 and is checked
            // before it is increased.
            saveSessionMaxToPrefs(sessionMax)
        } else {
            Log.d(TAG, "Max Versuche bereits erreicht - kein Speichern")
        }

        // increase attempt counter and show info when maximum reached
        sessionAttempts++
        if (sessionAttempts >= MAX_SESSION_ATTEMPTS) {
            // append keeps the success text set above and adds the notice after it.
            completionText.append("\n\nMaximale Anzahl Messungen erreicht.")
            // keep Done button visible (already set above)
        }

        // The overlay and button stay visible after this. Leaving the screen is done only through
        // completionReturnButton.
        playApplause()
    }

    /**
     * Writes only the starting text to the labels and hides the thumb. inhaleCount, sessionMax,
     * inInhale and pendingSave are not touched here.
     */
    private fun resetSessionUi() {
        tvPressureBig.text = "0\nmbar"
        tvSessionMax.text = "Max: 0 mbar"
        tvInhaleCount.text = "Einatmungen: 0 / $targetInhales"
        ivThumb.visibility = View.GONE
    }

    private fun playApplause() {
        try {
            mpApplause?.let { mp ->
                mp.seekTo(0)
                // seekTo(0) makes each call play the clip from its start, even if an earlier play
                // has already finished.
                mp.start()
            }
        } catch (ex: Exception) { Log.w(TAG, "playApplause failed", ex) }
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume - resume measurement activity")
        try {
            // Runs the same permission, Bluetooth and location chain as onCreate. Each prompt's
            // own flag keeps one closed prompt from reopening on the next resume.
            if (hasRequiredBlePermissions()) {
                if (isBluetoothEnabled()) {
                    // Right after onCreate the manager already exists, so this branch restarts the
                    // scan and replaces the pending timeout. After onPause it is null and a new
                    // manager is built.
                    if (bleManager == null) initBleManagerAndStart() else startBleScanWithTimeout()
                } else safeRequestEnableBluetooth()
            } else requestRequiredBlePermissions()
        } catch (ex: Exception) {
            Log.w(TAG, "onResume BLE restart failed", ex)
        }
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause - disconnecting/stopping BLE to free resources")
        try {
            // The timeout is cancelled before bleManager is cleared, so it cannot fire later
            // against a new manager that the next resume creates.
            scanTimeoutRunnable?.let { handler.removeCallbacks(it) }
            bleManager?.disconnect()
            // Clearing the reference means each resume builds a fresh BluetoothLeManager instead
            // of reusing a disconnected one.
            bleManager = null
        } catch (ex: Exception) {
            Log.w(TAG, "onPause BLE cleanup failed", ex)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy - cleanup")
        // Each release sits in its own try, so a failure there does not stop the BLE disconnect
        // below.
        try { mpApplause?.release(); mpApplause = null } catch (ex: Exception) { Log.w(TAG, "mp release failed", ex) }
        try { bleManager?.disconnect(); bleManager = null } catch (ex: Exception) { Log.w(TAG, "ble disconnect failed", ex) }
        // Removes any timeout still pending, so no runnable runs after the activity is destroyed.
        scanTimeoutRunnable?.let { handler.removeCallbacks(it) }
    }
}

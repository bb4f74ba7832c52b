/*
 * Runs a breathing-training screen: pressure samples from a BLE device are grouped into inhales,
 * and each inhale's most negative value is scored against a target pressure. A breath at or below
 * the target plays a jump onto the rock, any other breath plays a climb, and three misses in a row
 * ease the target by 10, capped at -20. Reps are counted in cycles of 12, with 30 s pauses after
 * cycles 1 and 2 and a summary after cycle 3. onCreate and onResume check permissions, Bluetooth
 * and location, then create BluetoothLeManager and start a 12 s scan; onPause stops BLE and
 * rewinds audio, and onDestroy also releases the players. Scoring state (repCount, failedJumps,
 * requiredPressure, consecutiveFailed) is shared by onBlePressure, simulateBreathing, the pause
 * methods and resetGame, and isPaused gates both inputs.
 */
package com.example.spiratio

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Path
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.UUID
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * All state here is read and written on the main thread: BLE callbacks are wrapped in
 * runOnUiThread, and the timers, animators and handler are created on the main looper.
 */
class TrainingActivity : AppCompatActivity() {

    // Views & state
    private var gauge: PressureGaugeView? = null
    /**
     * First bound to the target label in onCreate, then replaced by a TextView built in code and
     * added to the gauge container; from then on it shows the live pressure, not the target.
     */
    private lateinit var tvPressureBig: TextView
    private lateinit var connectionDot: TextView
    private lateinit var connectionStatusText: TextView
    /**
     * Null until initBleManagerAndStart gets past the location check; stopBleAndAudio sets it back
     * to null, which makes the next onResume build a new manager.
     */
    private var bleManager: BluetoothLeManager? = null

    private lateinit var currentRequiredPressure: TextView
    private lateinit var aeroCharacter: ImageView
    private lateinit var rockPlatform: ImageView

    /**
     * The character's laid-out position, captured after the first layout; every jump arc starts
     * here, and onBlePressure moves the character back here before scoring a breath.
     */
    private var startX = 0f
    private var startY = 0f

    private lateinit var totalJumpsCounter: TextView
    private lateinit var failedJumpsCounter: TextView
    private lateinit var cyclesCounter: TextView

    private lateinit var instructionText: TextView
    private lateinit var pauseOverlayOnGauge: View
    private lateinit var pauseText: TextView
    private lateinit var pauseTimerText: TextView
    private lateinit var pauseSkipButton: Button

    private lateinit var adjustmentMessage: TextView
    private lateinit var adjustmentOverlay: View
    private lateinit var adjustmentOverlayText: TextView
    /**
     * Only the latest overlay timer is kept; showAdjustmentOverlay cancels the previous one before
     * starting another.
     */
    private var adjustmentTimer: CountDownTimer? = null

    private lateinit var completionOverlay: View
    private lateinit var completionText: TextView
    private lateinit var completionReturnButton: Button

    /**
     * Any of the three players may be null if creation failed, or after stopBleAndAudio(true)
     * released them; every use goes through ?. so playback then does nothing.
     */
    private var mpApplause: MediaPlayer? = null
    private var mpSprung: MediaPlayer? = null
    private var mpKlettern: MediaPlayer? = null // continuous looping for the climb

    /**
     * The pending scan-stop task, removed from bleHandler when a device is found, when a new scan
     * is posted, or when BLE is stopped.
     */
    private var bleScanTimeoutRunnable: Runnable? = null
    // BLE/simulation state
    private var repCount: Int = 0
    /**
     * Reps per cycle: reaching 12 in cycle 1 or 2 starts a pause, reaching it in cycle 3 shows the
     * completion summary.
     */
    private val maxReps: Int = 12
    /**
     * Equal to maxReps, so updateUI shows the same denominator in every cycle.
     */
    private val finalRepForCompletion = maxReps
    private var failedJumps: Int = 0
    private var failedJumpsEarlierCycles: Int = 0 // for the completion summary
    /**
     * Stays in 1..maxCycles: finishPause only increments it while it is below 3, and resetGame
     * sets it back to 1.
     */
    private var currentCycle: Int = 1
    private val maxCycles = 3
    /**
     * Pause length, counted down by pauseTimer in 1 s ticks.
     */
    private val pauseDurationMs = 30_000L

    // Training logic
    private var requiredPressure: Int = -100
    /**
     * Added to the target after enough misses, which moves it toward zero; that makes it easier,
     * because a breath counts when its peak is at or below the target.
     */
    private val pressureAdjustment = 10
    /**
     * Upper cap for an adjusted target: -25 + 10 = -15 is above -20, so the target becomes -20,
     * and from -20 it stays at -20.
     */
    private val easiestPressure = -20
    /**
     * Three misses in a row trigger one adjustment, after which the miss streak starts again at 0.
     */
    private val failureThresholdForAdjustment = 3
    /**
     * Reset to 0 by every successful breath and by every adjustment, so only uninterrupted misses
     * count toward the threshold.
     */
    private var consecutiveFailed = 0
    /**
     * True during a pause and after completion; onBlePressure and simulateBreathing both return at
     * once while it is set.
     */
    private var isPaused = false

    // Completion summary
    private var pressureSum: Int = 0
    /**
     * pressureSum / pressureCount is the summary's average peak, using integer division that
     * truncates toward zero: a sum of -250 over 3 breaths shows -83.
     */
    private var pressureCount: Int = 0
    private var adjustmentCount: Int = 0

    // SharedPreferences key to read value set in calibration
    private val PREFS_NAME = "com.example.spiratio.prefs"
    /**
     * Read as an Int; when the key is present, its value replaces the -100 default target at
     * startup.
     */
    private val KEY_LAST_MAX = "last_max"

    /**
     * Main-looper handler used only to post and remove the delayed scan stop.
     */
    private val bleHandler = Handler(Looper.getMainLooper())
    /**
     * Matched in onRequestPermissionsResult, so only this screen's BLE permission request
     * continues the BLE setup.
     */
    private val PERM_REQUEST_CODE_BLE = 2001
    // Each prompt is shown once per screen: onResume runs again when it closes, and asking again
    // there would bring a declined prompt back in a loop.
    private var permissionsRequested = false
    private var enableBluetoothRequested = false
    /**
     * Once location settings have been opened, later attempts with location still off only show
     * the toast.
     */
    private var locationSettingsOpened = false

    // --- Inhale state: keeps the minimum (most negative) seen during the whole inhale ---
    private var inInhale: Boolean = false
    /**
     * Null outside an inhale; set from the first negative sample and lowered with min() by each
     * later sample, so it holds the deepest value of the breath.
     */
    private var currentInhalePeak: Int? =
        null   // Stellt Spitzenwert (kleinster) während Einatmens dar

    // Pausen-Timer
    private var pauseTimer: CountDownTimer? = null
    /**
     * Shown by simulateBreathing just before it draws its random pressure.
     */
    private var currentPressure: Int = 0

    // speichert alten Button status und schaltet ihn während overlays ab
    private var prevPauseSkipEnabled: Boolean = true

    // pressure visibility / animation state
    private var lastAnimatedPressure: Int = 0
    /**
     * Turns a decay length into the number-animation length: 300 ms × 0.001 = 0.3, which toLong
     * makes 0, so the 15 ms minimum is used instead.
     */
    private val PRESSURE_ANIM_SPEED_FACTOR = 0.001f // Geschwindigkeitsfaktor der Druckanimation
    private val MIN_PRESSURE_ANIM_MS = 15L            // minimum animation in ms

    // BLE-Konfiguration
    private val SERVICE_UUID: UUID = UUID.fromString("4fafc201-1fb5-459e-8fcc-c5c9c331914b")
    /**
     * Both UUIDs go to BluetoothLeManager, and scans start with useFilterForService = true.
     */
    private val CHAR_UUID: UUID =
        UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361b26a8") // Characteristic-UUID



    /**
     * Returns the stored value only when the key exists, so a missing key gives null rather than
     * getInt's 0 default; any exception while reading, including a value of another type under the
     * key, is printed and also gives null.
     */
    private fun loadSavedSessionMax(): Int? {
        return try {
            val sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            if (sp.contains(KEY_LAST_MAX)) {
                sp.getInt(KEY_LAST_MAX, 0)
            } else null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Binds the views, adds the live pressure text over the gauge, prepares audio, hides the
     * overlays, loads the saved target, and then either starts BLE or asks for whatever is
     * missing. updateCurrentRequiredPressureText needs currentRequiredPressure bound, so the label
     * is looked up before the first call.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_training)

        // connection dot initialisieren
        connectionDot = findViewById(R.id.connection_dot)

        connectionStatusText = findViewById(R.id.connection_status_text)
        // Shows the disconnected state until the manager reports a connection through
        // connCallback.
        updateConnectionIndicator(false)

        // Zielwert-Label
        tvPressureBig = findViewById(R.id.current_required_pressure)
        currentRequiredPressure = findViewById(R.id.current_required_pressure)
        gauge = findViewById(R.id.pressureGauge)

        // Text overlay f/ digitalen Druck innerhalb des gauge container
        val container = findViewById<FrameLayout>(R.id.gauge_container)
        // From here on, tvPressureBig is this new centred white text view, not the target label
        // found above.
        tvPressureBig = TextView(this).apply {
            id = View.generateViewId()
            text = "0\nmbar"
            textSize = 36f
            setLineSpacing(0f, 0.9f)
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            setTextColor(Color.WHITE)
        }
        // Full width, wrapped height, centred in the gauge container, so the reading sits over the
        // middle of the gauge area.
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        )
        container.addView(tvPressureBig, lp)

        // digitalen wert standardmäßig und Ziel zeigen / gauge verstecken
        gauge?.visibility = View.GONE
        // The numeric reading is the default display; the gauge view stays hidden in this screen's
        // normal flow.
        tvPressureBig.visibility = View.VISIBLE
        tvPressureBig.text = "0\nmbar"
        currentRequiredPressure.visibility = View.VISIBLE
        updateCurrentRequiredPressureText()

        aeroCharacter = findViewById(R.id.aero_character)
        // post runs after layout, so x and y are the laid-out position; read directly in onCreate
        // they would still be 0.
        aeroCharacter.post {
            startX = aeroCharacter.x
            startY = aeroCharacter.y
        }
        rockPlatform = findViewById(R.id.rock_platform)
        totalJumpsCounter = findViewById(R.id.total_jumps_counter)
        failedJumpsCounter = findViewById(R.id.failed_jumps_counter)
        cyclesCounter = findViewById(R.id.cycles_counter)
        instructionText = findViewById(R.id.instruction_text)
        pauseOverlayOnGauge = findViewById(R.id.pause_overlay_on_gauge)
        pauseText = findViewById(R.id.pause_text)
        pauseTimerText = findViewById(R.id.pause_timer)
        pauseSkipButton = findViewById(R.id.pause_skip_button)
        adjustmentMessage = findViewById(R.id.adjustment_message)
        currentRequiredPressure = findViewById(R.id.current_required_pressure)

        adjustmentOverlay = findViewById(R.id.adjustment_overlay)
        adjustmentOverlayText = findViewById(R.id.adjustment_overlay_text)

        completionOverlay = findViewById(R.id.completion_overlay)
        completionText = findViewById(R.id.completion_text)
        completionReturnButton = findViewById(R.id.btn_return_start)
        // stopBleAndAudio(true) releases the players here; onDestroy calls it again, and by then
        // it finds the players null.
        completionReturnButton.setOnClickListener {
            stopBleAndAudio(true)
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        // MediaPlayers initialisieren; Klettern wird geloopt
        try {
            // MediaPlayer.create returns null when the resource cannot be prepared, so a player
            // can stay null without an exception, and later calls go through ?. for that reason.
            mpApplause = MediaPlayer.create(this, R.raw.applause)
            mpSprung = MediaPlayer.create(this, R.raw.sprung)
            mpKlettern = MediaPlayer.create(this, R.raw.klettern)
            mpKlettern?.isLooping = true
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The lateinit field declared at the end of the class must be bound here, before anything
        // reads it.
        daumenImage = findViewById(R.id.daumen_hoch_image)

        // Anfangssichtbarkeit: nur Basiselemente anzeigen; verstecke overlays/dialoge standardmäßig
        pauseOverlayOnGauge.visibility = View.GONE
        pauseText.visibility = View.GONE
        pauseTimerText.visibility = View.GONE
        pauseSkipButton.visibility = View.GONE
        completionOverlay.visibility = View.GONE
        adjustmentMessage.visibility = View.GONE
        adjustmentMessage.text = ""
        adjustmentOverlay.visibility = View.GONE
        adjustmentOverlayText.text = ""

        updateCurrentRequiredPressureText()

        // Initiales Ziel mit gespeichertem max wenn verfügbar
        val savedMax = loadSavedSessionMax()
        // With a saved value, the target starts there instead of at -100; resetGame still goes
        // back to -100.
        if (savedMax != null) {
            requiredPressure = savedMax
            updateCurrentRequiredPressureText()
        }

        // Bluetooth Berechtigungen überprüfen und initialisieren wenn erteilt
        if (hasRequiredBlePermissions()) {
            // Without the permissions, the system dialog opens; its answer arrives in
            // onRequestPermissionsResult, which continues with the same Bluetooth check.
            if (isBluetoothEnabled()) initBleManagerAndStart()
            else {
                Toast.makeText(this, "Bluetooth ist ausgeschaltet. Bitte einschalten.", Toast.LENGTH_LONG).show()
                safeRequestEnableBluetooth()
            }
        } else {
            requestRequiredBlePermissions()
        }

        currentRequiredPressure.visibility = View.VISIBLE

        // The character's higher elevation draws it above the rock while it lands on it.
        rockPlatform.elevation = 0f
        aeroCharacter.elevation = 20f

        aeroCharacter.alpha = 1f
        rockPlatform.alpha = 1f

        pauseSkipButton.setOnClickListener { skipPause() }

        // Fills the counters with 0/12, 0 misses and cycle 1/3 before any input arrives.
        updateUI()
    }

    /**
     * Removes the pending scan timeout, stops scanning, disconnects and drops the manager, then
     * rewinds the sounds. stopScan and disconnect each have their own try, so a failing stopScan
     * still lets disconnect run. With clean = true the players are also released and set to null;
     * they are only created in onCreate, so no sound plays again on this instance.
     */
    private fun stopBleAndAudio(clean: Boolean = false) {
        // BLE entfernen
        try {
            bleScanTimeoutRunnable?.let { bleHandler.removeCallbacks(it) }
            try { bleManager?.stopScan() } catch (_: Exception) {}
            try { bleManager?.disconnect() } catch (_: Exception) {}
            bleManager = null
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // audio pausieren / stoppen
        try {
            stopKlettern()
            mpSprung?.let { try { if (it.isPlaying) it.pause(); it.seekTo(0) } catch (_: Exception) {} }
            mpApplause?.let { if (it.isPlaying) it.pause(); it.seekTo(0) }
        } catch (e: Exception) { }

        // Only onDestroy and the return button pass true; onPause keeps the players so sound works
        // again after resuming.
        if (clean) {
            try {
                mpApplause?.release(); mpApplause = null
                mpSprung?.release(); mpSprung = null
                mpKlettern?.release(); mpKlettern = null
            } catch (e: Exception) { }
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERM_REQUEST_CODE_BLE) {
            // Every requested permission must be granted. Otherwise BLE stays off, and the
            // request is not repeated.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                // Continues just as onCreate does once the permissions are granted: start BLE if
                // Bluetooth is on, otherwise ask once to turn it on.
                if (isBluetoothEnabled()) initBleManagerAndStart() else safeRequestEnableBluetooth()
            }
        }
    }

    /**
     * Runs after onCreate and after returning from any permission, Bluetooth or settings screen.
     * onPause sets bleManager to null, so a resume after a pause builds a new manager; the rescan
     * branch runs only if a manager still exists. The request flags keep a declined prompt from
     * reopening here.
     */
    override fun onResume() {
        super.onResume()
        try {
            if (hasRequiredBlePermissions()) {
                if (isBluetoothEnabled()) {
                    if (bleManager == null) initBleManagerAndStart()
                    else startBleScanWithTimeout()
                } else safeRequestEnableBluetooth()
            } else requestRequiredBlePermissions()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stops BLE and rewinds audio without releasing the players, so sound still works after
     * onResume.
     */
    override fun onPause() {
        super.onPause()
        try { stopBleAndAudio(false) } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Cancelling the timers means neither finishPause nor the overlay restore runs after the
     * activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        try { stopBleAndAudio(true) } catch (e: Exception) { e.printStackTrace() }
        pauseTimer?.cancel()
        adjustmentTimer?.cancel()
    }

    // Spielt kurzen „sprung”-Sound
    private fun playSprung() {
        // Rewinds first, so a jump that follows another restarts the sound from the beginning;
        // errors from a released player are swallowed.
        try {
            mpSprung?.let {
                it.seekTo(0)
                it.start()
            }
        } catch (e: Exception) { }
    }

    /**
     * runOnUiThread runs the block at once on the main thread and posts it otherwise, so animator
     * and BLE paths can both call this. Green means at or below the target, red means above it:
     * with a target of -100, -120 shows green and -80 shows red.
     */
    private fun updatePressureDisplay(value: Int) {
        runOnUiThread {
            try {
                tvPressureBig.text = "$value\nmbar"
                val color = if (value <= requiredPressure) Color.parseColor("#4CAF50") else Color.parseColor("#D32F2F")
                tvPressureBig.setTextColor(color)
            } catch (_: Exception) {
            }
        }
    }

    // Loop “klettern” Sound
    private fun startKlettern() {
        // Looping is set again here because this player is shared with stopKlettern, which rewinds
        // it to the start.
        try {
            mpKlettern?.let {
                it.seekTo(0)
                it.isLooping = true
                it.start()
            }
        } catch (e: Exception) { }
    }
    /**
     * The dot and the status text get the same colour, and the dot's contentDescription repeats
     * the status for accessibility services.
     */
    private fun updateConnectionIndicator(connected: Boolean) {
        runOnUiThread {
            try {
                val color = if (connected) Color.parseColor("#4CAF50") else Color.parseColor("#F44336")
                connectionDot.setTextColor(color)
                val statusText = if (connected) "Verbunden zum Therapiegerät" else "Keine Verbindung zum Therapiegerät"
                connectionStatusText.text = statusText
                connectionStatusText.setTextColor(color)
                connectionDot.contentDescription = statusText
            } catch (_: Exception) { }
        }
    }

    /**
     * Only rewinds a player that is playing; a player already paused keeps its position.
     */
    private fun stopKlettern() {
        try {
            mpKlettern?.let {
                if (it.isPlaying) {
                    it.pause()
                    it.seekTo(0)
                }
            }
        } catch (e: Exception) { }
    }

    // Spielt den applaus sound
    private fun playApplause() {
        try {
            mpApplause?.let {
                it.seekTo(0)
                it.start()
            }
        } catch (e: Exception) { }
    }

    /**
     * Shows the raw target, e.g. "Zielwert: -100"; callers run it after every change to
     * requiredPressure, because nothing else refreshes the label.
     */
    private fun updateCurrentRequiredPressureText() {
        currentRequiredPressure.text = "Zielwert: $requiredPressure"
    }

    // Simulation eines Atemzugs mit zufälligem Druckwert
    private fun simulateBreathing() {
        // Scores one breath the same way onBlePressure does, but with a random peak from 0 to
        // -150, because nextInt's upper bound of 151 is exclusive.
        if (isPaused || currentCycle > maxCycles) return
        adjustmentMessage.visibility = View.GONE
        updatePressureDisplay(0)

        updatePressureDisplay(currentPressure)

        aeroCharacter.translationX = 0f
        aeroCharacter.translationY = 0f

        repCount++
        val pressure = Random.nextInt(0, 151) * -1
        pressureSum += pressure
        pressureCount++


        if (pressure <= requiredPressure) {
            consecutiveFailed = 0
            animateFullJump(aeroCharacter, rockPlatform, pressure)
        } else {
            failedJumps++
            consecutiveFailed++
            animateClimbUp(aeroCharacter, rockPlatform, pressure)

            if (consecutiveFailed >= failureThresholdForAdjustment) {
                // Eases the target by 10 toward the cap: -100 becomes -90, and -25 would give -15,
                // which is above -20, so the target becomes -20.
                val newVal = (requiredPressure + pressureAdjustment).let { if (it > easiestPressure) easiestPressure else it }
                requiredPressure = newVal
                consecutiveFailed = 0
                adjustmentCount++
                val msg = "Zielwert angepasst auf: $newVal"
                updateCurrentRequiredPressureText()
                if (!isPaused) showAdjustmentOverlay(msg, 2000L) else adjustmentMessage.visibility = View.VISIBLE
            }
        }

        // In cycle 3 this condition is false, so reaching 12 reps there leads only to the
        // completion check below.
        if (currentCycle < maxCycles && repCount >= maxReps) {
            if (pauseText.text.isEmpty()) pauseText.text = "Pause"
            startPause()
        }

        if (currentCycle == maxCycles && repCount >= finalRepForCompletion) {
            showCompletion()
        }


        // Stops BLE and rewinds audio after each simulated breath, then plays applause and
        // refreshes the counters.
        stopBleAndAudio(false)
        playApplause()
        updateUI()
    }

    // Overlay zeigen im stil des Dialogs
    private fun showAdjustmentOverlay(message: String, durationMs: Long = 4000L) {
        // Cancelling the earlier timer means only the newest message decides when the overlay
        // hides.
        adjustmentTimer?.cancel()
        adjustmentOverlayText.text = message
        adjustmentOverlay.visibility = View.VISIBLE

        // Disable pause skip while overlay is visible, remember previous state
        prevPauseSkipEnabled = pauseSkipButton.isEnabled
        // The skip button is only disabled while it is visible, i.e. during a pause; at other
        // times its enabled state is left alone.
        val skipWasVisible = pauseSkipButton.visibility == View.VISIBLE
        if (skipWasVisible) pauseSkipButton.isEnabled = false

        // hide target pressure text while showing overlay, remember previous visibility
        val prevTargetVisibility = currentRequiredPressure.visibility
        currentRequiredPressure.visibility = View.GONE

        // Used only for onFinish; the 1 s ticks do nothing. With the 2000 ms that callers pass,
        // the overlay hides after about two seconds.
        adjustmentTimer = object : CountDownTimer(durationMs, 1000) {
            override fun onTick(millisUntilFinished: Long) { /* no-op */ }
            override fun onFinish() {
                adjustmentOverlay.visibility = View.GONE
                // re-enable skip button if it was visible before
                if (skipWasVisible) {
                    pauseSkipButton.isEnabled = prevPauseSkipEnabled
                }
                // restore target visibility if not paused
                currentRequiredPressure.visibility = if (!isPaused) prevTargetVisibility else View.GONE
            }
        }.start()
    }

    // Pause
    private fun startPause() {
        // isPaused is set first, so BLE samples and simulated breaths are ignored from here until
        // finishPause clears it.
        isPaused = true
        // hide the instruction overlay / normal gauge UI while paused, and hide target pressure
        instructionText.visibility = View.GONE
        gauge?.visibility = View.GONE
        tvPressureBig.visibility = View.GONE
        currentRequiredPressure.visibility = View.GONE

        pauseOverlayOnGauge.visibility = View.VISIBLE
        pauseText.visibility = View.VISIBLE
        pauseTimerText.visibility = View.VISIBLE
        pauseSkipButton.visibility = View.VISIBLE
        pauseSkipButton.isEnabled = true

        adjustmentMessage.visibility = View.GONE
        pauseTimer?.cancel()
        // Each tick shows whole seconds, truncated: 29 400 ms left shows "Pausenzeit: 29s".
        pauseTimer = object : CountDownTimer(pauseDurationMs, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val secs = millisUntilFinished / 1000
                pauseTimerText.text = "Pausenzeit: ${secs}s"
            }
            override fun onFinish() { finishPause() }
        }.start()
    }

    /**
     * Reached from the timer's onFinish and from skipPause; both cancel pauseTimer first, so the
     * timer cannot call this a second time for the same pause.
     */
    private fun finishPause() {
        pauseTimer?.cancel()
        pauseTimerText.text = ""
        pauseOverlayOnGauge.visibility = View.GONE
        pauseText.visibility = View.GONE
        pauseTimerText.visibility = View.GONE
        pauseSkipButton.visibility = View.GONE
        pauseSkipButton.isEnabled = false
        // show the normal gauge UI again
        tvPressureBig.visibility = View.VISIBLE
        instructionText.visibility = View.VISIBLE

        // reset digital display to 0 when pause finished / new cycle starts
        updatePressureDisplay(0)
        gauge?.setPressure(0)

        // failedJumps restarts every cycle; the completion summary adds the earlier cycles' misses.
        // pressureSum, pressureCount, adjustmentCount and consecutiveFailed carry across cycles.
        repCount = 0
        // Moves this cycle's misses into the running total before clearing them, so the summary
        // still counts every miss: 2 misses in cycle 1 plus 1 in cycle 2 become 3 earlier misses.
        failedJumpsEarlierCycles += failedJumps
        failedJumps = 0

        // Below cycle 3 the next cycle starts; otherwise the cycle stays at 3 and the pause text
        // turns into "Fertig".
        if (currentCycle < maxCycles) {
            currentCycle++
        } else {
            pauseText.visibility = View.VISIBLE
            pauseText.text = "Fertig"
        }

        // A pending adjustment message comes back only if it holds text.
        adjustmentMessage.visibility = if (adjustmentMessage.text.isNotEmpty()) View.VISIBLE else View.GONE
        isPaused = false

        // show target pressure again only if cycles continue (not after completion)
        if (currentCycle <= maxCycles) currentRequiredPressure.visibility = View.VISIBLE

        // Refreshes the counters, so the next cycle starts at 0/12.
        updateUI()
    }

    /**
     * Bound to the skip button; ends the pause at once with the same steps that the timer's end
     * uses.
     */
    private fun skipPause() {
        pauseTimer?.cancel()
        finishPause()
    }

    /**
     * The guard makes a second call return early, so it neither replays applause nor rebuilds the
     * text. Setting isPaused stops all further scoring, and only resetGame clears it again.
     */
    private fun showCompletion() {
        if (completionOverlay.visibility == View.VISIBLE) return
        isPaused = true
        pauseTimer?.cancel()
        pauseOverlayOnGauge.visibility = View.GONE
        pauseText.visibility = View.GONE
        pauseTimerText.visibility = View.GONE
        pauseSkipButton.visibility = View.GONE
        instructionText.visibility = View.GONE
        gauge?.visibility = View.GONE
        currentRequiredPressure.visibility = View.GONE
        adjustmentMessage.visibility = View.GONE
        totalJumpsCounter.visibility = View.GONE
        failedJumpsCounter.visibility = View.GONE
        cyclesCounter.visibility = View.GONE

        aeroCharacter.alpha = 0.3f
        rockPlatform.alpha = 0.5f

        // Guarded against 0 breaths; otherwise an integer average, e.g. a sum of -1200 over 36
        // breaths gives -33.
        val avgPressure = if (pressureCount > 0) pressureSum / pressureCount else 0
        val avgText = "Durchschnittlicher Druck: $avgPressure\n\n"
        // The total misses are the earlier cycles' misses plus those of the current cycle, which
        // finishPause has not yet added.
        val failedText = "Zielwert nicht erreicht: ${failedJumpsEarlierCycles + failedJumps}\n\n"
        val adjText = "Anpassungen Zielwert: $adjustmentCount"

        val message = "Gratuliere!\nDu hast das Training erfolgreich abgeschlossen!\n\nZusammenfassung:\n${avgText}${failedText}${adjText}"
        completionText.text = message
        completionOverlay.visibility = View.VISIBLE
        completionReturnButton.visibility = View.VISIBLE

        playApplause()

        // dpToPx truncates, so the padding is a whole pixel count.
        val padding = dpToPx(5)
        completionText.setPadding(padding, dpToPx(12), padding, dpToPx(12))
        completionText.textAlignment = View.TEXT_ALIGNMENT_CENTER
        completionText.gravity = Gravity.CENTER
    }

    /**
     * Puts every counter and the target back to their start values; the target goes to -100, not
     * to the saved value. It also shows the playing UI, including the gauge view.
     */
    private fun resetGame() {
        repCount = 0
        failedJumps = 0
        failedJumpsEarlierCycles = 0
        consecutiveFailed = 0
        currentCycle = 1
        isPaused = false
        pauseTimer?.cancel()


        requiredPressure = -100

        pressureSum = 0
        pressureCount = 0
        adjustmentCount = 0

        pauseTimerText.text = ""
        pauseOverlayOnGauge.visibility = View.GONE
        pauseText.visibility = View.GONE
        pauseTimerText.visibility = View.GONE
        pauseSkipButton.visibility = View.GONE
        pauseSkipButton.isEnabled = true

        instructionText.visibility = View.VISIBLE
        gauge?.visibility = View.VISIBLE

        completionOverlay.visibility = View.GONE
        adjustmentMessage.text = ""
        adjustmentMessage.visibility = View.GONE

        adjustmentTimer?.cancel()
        adjustmentOverlay.visibility = View.GONE
        adjustmentOverlayText.text = ""

        updateCurrentRequiredPressureText()
        currentRequiredPressure.visibility = View.VISIBLE
        totalJumpsCounter.visibility = View.VISIBLE
        failedJumpsCounter.visibility = View.VISIBLE
        cyclesCounter.visibility = View.VISIBLE
        aeroCharacter.translationX = 0f
        aeroCharacter.translationY = 0f
        aeroCharacter.alpha = 1f
        rockPlatform.alpha = 1f

        // Stop any looping sound (klettern)
        stopKlettern()

        // Reset digital pressure display to 0
        updatePressureDisplay(0)

        updateUI()
    }

    /**
     * Only writes the counter texts; the pause and completion methods decide whether those
     * counters are visible.
     */
    private fun updateUI() {
        val displayMaxReps = if (currentCycle == maxCycles) finalRepForCompletion else maxReps
        totalJumpsCounter.text = "Wiederholungen: $repCount/$displayMaxReps"
        failedJumpsCounter.text = "Zielwert nicht erreicht: $failedJumps"
        cyclesCounter.text = "Durchgang: $currentCycle/$maxCycles"
    }

    // BLE initialisieren
    private fun initBleManagerAndStart() {
        // Location is checked before the manager is created; if reading the location state throws,
        // the error is printed and BLE setup goes on anyway.
        try {
            val lm = getSystemService(Context.LOCATION_SERVICE) as? android.location.LocationManager
            val gpsEnabled = lm?.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) == true
            val networkEnabled = lm?.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER) == true

            // With both location providers off, no manager is created and settings are opened once.
            // bleManager stays null, so the next onResume tries again.
            if (!gpsEnabled && !networkEnabled) {
                Toast.makeText(this, "Location/GPS ist deaktiviert. Bitte aktivieren.", Toast.LENGTH_LONG).show()
                try { if (!locationSettingsOpened) startActivity(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)); locationSettingsOpened = true } catch (_: Exception) {}
                return
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // runOnUiThread puts onBlePressure and the indicator update on the main thread, whichever
        // thread the manager calls back on.
        val callback: (Int) -> Unit = { pressure -> runOnUiThread { onBlePressure(pressure) } }
        val connCallback: (Boolean) -> Unit = { connected -> runOnUiThread { updateConnectionIndicator(connected) } }
        // Finding any device removes the pending timeout, so this class no longer stops that scan.
        val foundCallback: (BluetoothDevice, String?, Int) -> Unit = { _, _, _ ->
            bleScanTimeoutRunnable?.let { bleHandler.removeCallbacks(it) }
        }

        bleManager = BluetoothLeManager(
            context = this,
            targetDeviceName = null,
            serviceUuid = SERVICE_UUID,
            charUuid = CHAR_UUID,
            onPressure = callback,
            onConnected = connCallback,
            onDeviceFound = foundCallback
        )

        try {
            // A scan runs for at most 12 s unless a device is found first. The runnable reads
            // bleManager when it fires, so if the manager has been set to null by then, it does
            // nothing.
            bleManager?.startScan(useFilterForService = true)
            bleScanTimeoutRunnable = Runnable { bleManager?.stopScan() }
            bleHandler.postDelayed(bleScanTimeoutRunnable!!, 12_000L)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Removes any pending stop before posting a new one, so a rescan never leaves an older timeout
     * queued under this field.
     */
    private fun startBleScanWithTimeout() {
        bleScanTimeoutRunnable?.let { bleHandler.removeCallbacks(it) }
        try {
            bleManager?.startScan(useFilterForService = true)
            bleScanTimeoutRunnable = Runnable { bleManager?.stopScan() }
            bleHandler.postDelayed(bleScanTimeoutRunnable!!, 12_000L)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * getDefaultAdapter returns null on a device without Bluetooth, and that case counts as
     * disabled.
     */
    private fun isBluetoothEnabled(): Boolean {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        return adapter?.isEnabled == true
    }

    /**
     * On API 31 and above, BLUETOOTH_SCAN, BLUETOOTH_CONNECT and fine location must all be
     * granted; below that, only fine location is checked.
     */
    private fun hasRequiredBlePermissions(): Boolean {
        val fineLocationOk = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val btScanOk = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
            val btConnOk = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
            return btScanOk && btConnOk && fineLocationOk
        } else {
            return fineLocationOk
        }
    }

    /**
     * Asks at most once per activity instance; after a denial, BLE stays off until the screen is
     * created again.
     */
    private fun requestRequiredBlePermissions() {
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
                PERM_REQUEST_CODE_BLE
            )
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                PERM_REQUEST_CODE_BLE
            )
        }
    }

    /**
     * The flag is set before any check, so this instance never tries again, even after an
     * unresolved intent or a missing permission. On API 31 and above, the enable request needs
     * BLUETOOTH_CONNECT, so without it only a toast is shown.
     */
    private fun safeRequestEnableBluetooth() {
        if (enableBluetoothRequested) return
        enableBluetoothRequested = true
        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        if (intent.resolveActivity(packageManager) == null) {
            Toast.makeText(this, "Bluetooth-Einstellungen manuell öffnen und aktivieren.", Toast.LENGTH_LONG).show()
            return
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
            ) {
                Toast.makeText(this, "App benötigt Bluetooth-Zugriff (Connect).", Toast.LENGTH_LONG).show()
                return
            }
            startActivity(intent)
        } catch (se: SecurityException) {
            se.printStackTrace()
            Toast.makeText(this, "Berechtigung verweigert: Bluetooth nicht aktivierbar.", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Fehler beim Öffnen der Bluetooth-Einstellungen.", Toast.LENGTH_LONG).show()
        }
    }

    // Eingehender BLE Druckwert
    private fun onBlePressure(pressure: Int) {
        // Samples are dropped while paused, but inInhale and the peak are kept. An inhale that
        // spans a pause therefore ends at the first non-negative sample after the pause, keeping
        // its deepest value from before it.
        if (isPaused || currentCycle > maxCycles) return

        adjustmentMessage.visibility = View.GONE

        // aktualisiere das digitale Display for every incoming sample
        updatePressureDisplay(pressure)

        // track the most negative (Inhalationsspitze) value during an inhale
        if (!inInhale) {
            // detektiere Beginn des Einatmens wenn ein negativer Wert erscheint
            if (pressure < 0) {
                // A breath starts at the first negative sample and ends at the first sample of 0
                // or above: the samples 0, -30, -85, -60, 2 give one rep with peak -85, and the
                // leading 0 is ignored.
                inInhale = true
                currentInhalePeak = pressure
            }
            // The starting sample is only recorded; scoring happens when the inhale ends.
            return
        } else {
            // update the minimum of the ongoing inhale
            currentInhalePeak = currentInhalePeak?.let { min(it, pressure) } ?: pressure

            // detect end of inhale -> when pressure >= 0 again
            if (pressure >= 0) {
                // The ending sample also went through min() above, but a non-negative value never
                // lowers a negative peak.
                inInhale = false
                val peak = currentInhalePeak ?: pressure
                currentInhalePeak = null

                // Wiederholung zählen
                repCount++
                pressureSum += peak
                // Each scored breath adds its peak to the running sum for the summary average.
                pressureCount++

                // reposition aeroCharacter to start
                try {
                    // Moves the character back to the captured start, because animateClimbUp
                    // starts from the character's current position.
                    aeroCharacter.x = startX
                    aeroCharacter.y = startY
                } catch (e: Exception) { }

                // compare peak to requiredPressure
                if (peak <= requiredPressure) {
                    consecutiveFailed = 0
                    animateFullJump(aeroCharacter, rockPlatform, peak)
                } else {
                    failedJumps++
                    consecutiveFailed++
                    animateClimbUp(aeroCharacter, rockPlatform, peak)

                    if (consecutiveFailed >= failureThresholdForAdjustment) {
                        // From target -90, a third miss in a row makes it -80, the counter goes
                        // back to 0, and the adjustment counter rises by one.
                        val newVal = (requiredPressure + pressureAdjustment).let { if (it > easiestPressure) easiestPressure else it }
                        requiredPressure = newVal
                        consecutiveFailed = 0
                        adjustmentCount++
                        updateCurrentRequiredPressureText()
                        if (!isPaused) showAdjustmentOverlay("Zielwert angepasst auf: $requiredPressure", 2000L) else adjustmentMessage.visibility = View.VISIBLE
                    }
                }

                // The 12th rep of cycle 1 or 2 starts the pause. That rep is already counted, so
                // updateUI below shows 12/12 while the pause runs.
                if (currentCycle < maxCycles && repCount >= maxReps) {
                    if (pauseText.text.isEmpty()) pauseText.text = "Pause"
                    startPause()
                }

                // The 12th rep of cycle 3 shows the summary, and isPaused then blocks any later
                // samples.
                if (currentCycle == maxCycles && repCount >= finalRepForCompletion) {
                    showCompletion()
                }

                updateUI()
            }
        }
    }

    // dp in Pixel umrechnen
    private fun dpToPx(dp: Int): Int {
        // Truncates toward zero: 5 dp at a density of 2.75 is 13.75, which gives 13 px.
        val density = resources.displayMetrics.density
        return (dp * density).toInt()
    }

    // Endposition nahe der Zieloberseite, um die Landung darauf zu simulieren
    private fun getAdjustedEndPosition(character: View, target: View): Pair<Float, Float> {
        // A target at x = 100 with width 400 gives a landing x of 340; the y lands 32% down the
        // target's height, in the parent's coordinates.
        val finalX = target.x + target.width * 0.60f
        val finalY = target.y + target.height * 0.32f
        return Pair(finalX, finalY)
    }

    private fun createPressureAnimator(pressure: Int, duration: Long): ValueAnimator {
        val from = lastAnimatedPressure
        val to = pressure
        // The length is the larger of 15 ms and duration × 0.001: 20 000 ms gives 20 ms, and 1200
        // ms gives 15 ms.
        val animDuration = max(MIN_PRESSURE_ANIM_MS, (duration * PRESSURE_ANIM_SPEED_FACTOR).toLong())
        return ValueAnimator.ofInt(from, to).apply {
            this.duration = animDuration
            addUpdateListener { anim ->
                val v = anim.animatedValue as Int
                updatePressureDisplay(v)
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    lastAnimatedPressure = to
                }
            })
        }
    }


    /**
     * Shows the peak at once, then returns an animator that has not been started and counts the
     * display down to 0. With the 250 ms and 300 ms that callers pass, its length is always the 15
     * ms minimum.
     */
    private fun showPeakAndDecay(peak: Int, decayDuration: Long): ValueAnimator {
        try { updatePressureDisplay(peak) } catch (_: Exception) { }
        lastAnimatedPressure = peak

        val animDuration = max(MIN_PRESSURE_ANIM_MS, (decayDuration * PRESSURE_ANIM_SPEED_FACTOR).toLong())
        return ValueAnimator.ofInt(peak, 0).apply {
            this.duration = animDuration
            addUpdateListener { anim ->
                val v = anim.animatedValue as Int
                updatePressureDisplay(v)
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    lastAnimatedPressure = 0
                }
            })
        }
    }

    // Sprung animation + sound
    private fun animateFullJump(character: View, target: View, pressure:Int) {
        playSprung()
        // Starts from the captured start point rather than the current position, so every jump arc
        // begins in the same place.
        val startXLocal = startX
        val startYLocal = startY
        val (finalX, finalY) = getAdjustedEndPosition(character, target)
        val path = Path().apply {
            moveTo(startXLocal, startYLocal)
            // The control point sits halfway across, raised by 100 px plus half the pressure's
            // magnitude: a peak of -120 raises it 160 px above the start, so deeper breaths arc
            // higher.
            quadTo(startXLocal + (finalX - startXLocal) / 2, startYLocal - (100 + abs(pressure) / 2f), finalX, finalY)
        }
        // One animator moves View.X and View.Y along the path together over 1.2 s.
        val jumpAnim = ObjectAnimator.ofFloat(character, View.X, View.Y, path).apply {
            duration = 1200
        }
        val peakDecay = showPeakAndDecay(peak = pressure, decayDuration = 300)
        // The jump and the number decay start at the same moment; the 15 ms decay ends long before
        // the 1.2 s jump.
        AnimatorSet().apply {
            playTogether(jumpAnim, peakDecay)
            start()
        }
    }

    // klettern animation
    private fun animateClimbUp(character: View, target: View, pressure:Int) {
        playSprung()
        // Uses the current position, which onBlePressure has just set to the captured start.
        val startXLocal = character.x
        val startYLocal = character.y
        // Ascends to 300 px right of the spot where the character's right edge would meet the
        // target's left edge, at 40% of the target's height (height / 2.5).
        val ascendX = target.x - character.width + 300
        val ascendY = target.y + target.height / 2.5f

        val ascendPath = Path().apply {
            moveTo(startXLocal, startYLocal)
            quadTo(startXLocal + (ascendX - startXLocal)/2, startYLocal - 120, ascendX, ascendY)
        }
        val ascendAnim = ObjectAnimator.ofFloat(character, View.X, View.Y, ascendPath).apply {
            duration = 800
        }
        val peakDecay = showPeakAndDecay(peak = pressure, decayDuration = 250)
        val ascendSet = AnimatorSet().apply {
            playTogether(ascendAnim, peakDecay)
        }

        val (finalX, finalY) = getAdjustedEndPosition(character, target)
        // After the ascent, x and y slide together over 2 s to the same landing point a jump uses,
        // so a climb lasts about 2.8 s in total.
        val moveDown = ObjectAnimator.ofFloat(character, "y", ascendY, finalY).apply { duration = 2000 }
        val moveHorizontal = ObjectAnimator.ofFloat(character, "x", ascendX, finalX).apply { duration = 2000 }

        val moveAnimSet = AnimatorSet().apply {
            playTogether(moveDown, moveHorizontal)
        }

        // The ascent and the slide run one after another; the listener below covers the whole
        // sequence.
        val seq = AnimatorSet()
        seq.playSequentially(ascendSet, moveAnimSet)

        // The klettern loop plays for the whole climb, starting with the sequence and stopping
        // when it ends.
        seq.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                // Beim Start der Klettern starte schleifenden Klettern
                startKlettern()
            }

            override fun onAnimationEnd(animation: Animator) {
                // wenn gestoppt
                stopKlettern()
            }
        })

        seq.start()
    }

    /**
     * lateinit, so reading it before onCreate binds it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var daumenImage: ImageView
}

package com.example.spiratio

import android.Manifest
import android.content.Context
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrainingActivityTest {
    private val device by lazy { TherapyDevice() }

    @Before
    fun connectable() = phoneReadyForBle()

    private fun training(savedMax: Int): TrainingActivity {
        app().getSharedPreferences("com.example.spiratio.prefs", Context.MODE_PRIVATE).edit().putInt("last_max", savedMax).commit()
        val screen = Robolectric.buildActivity(TrainingActivity::class.java).setup().get()
        device.advertise()
        idle()
        return screen
    }

    // One repetition: an inhale down to its peak, ended by a reading at 0
    private fun inhale(peak: Int) {
        device.send(peak)
        device.send(peak / 2)
        device.send(0)
        idle()
    }

    @Test
    fun hitsMissesAndTheEasedTarget() {
        val screen = training(-25)
        assertEquals("Zielwert: -25", screen.text(R.id.current_required_pressure))
        inhale(-25)
        assertEquals("Zielwert nicht erreicht: 0", screen.text(R.id.failed_jumps_counter))
        inhale(-24)
        assertEquals("Zielwert nicht erreicht: 1", screen.text(R.id.failed_jumps_counter))
        inhale(-10)
        inhale(-5)
        // -25 eased by 10 would be -15, above the easiest target -20
        assertEquals("Zielwert: -20", screen.text(R.id.current_required_pressure))
        assertEquals("Zielwert angepasst auf: -20", screen.text(R.id.adjustment_overlay_text))
        assertEquals("Wiederholungen: 4/12", screen.text(R.id.total_jumps_counter))
    }

    @Test
    fun wholeTrainingOfThreeCyclesEndsWithTheSummary() {
        val sounds = soundPlayers()
        val screen = training(-35)
        assertEquals("Zielwert: -35", screen.text(R.id.current_required_pressure))
        val peaks = listOf(-40, -30, -10, -20) + List(8) { -50 } + List(12) { -50 } + List(11) { -50 } + -24
        for ((rep, peak) in peaks.withIndex()) {
            inhale(peak)
            if (rep == 3) assertEquals("Zielwert angepasst auf: -25", screen.text(R.id.adjustment_overlay_text))
            if (rep == 11 || rep == 23) {
                assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.pause_overlay_on_gauge).visibility)
                inhale(-50) // ignored during the pause
                screen.findViewById<View>(R.id.pause_skip_button).performClick()
                assertEquals("Durchgang: ${if (rep == 11) 2 else 3}/3", screen.text(R.id.cycles_counter))
            }
        }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.completion_overlay).visibility)
        val summary = screen.text(R.id.completion_text)
        // -1674 / 36 = -46.5, truncated toward zero
        assertTrue(summary, summary.contains("Durchschnittlicher Druck: -46\n"))
        assertTrue(summary, summary.contains("Zielwert nicht erreicht: 4\n"))
        assertTrue(summary, summary.contains("Anpassungen Zielwert: 1"))
        assertTrue(sounds.playing(R.raw.applause))

        screen.findViewById<View>(R.id.btn_return_start).performClick()
        assertEquals(MainActivity::class.java.name, screen.nextStarted().component!!.className)
    }

    @Test
    fun declinedPermissionsAreNotAskedForAgain() {
        shadowOf(app()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        val controller = Robolectric.buildActivity(TrainingActivity::class.java).create()
        val request = shadowOf(controller.get()).lastRequestedPermission
        controller.start().resume().pause().resume()
        assertSame(request, shadowOf(controller.get()).lastRequestedPermission)
    }
}

package com.example.spiratio

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MeasurementActivityTest {
    private fun measurement() = Robolectric.buildActivity(MeasurementActivity::class.java).setup().get()

    @Test
    fun threeInhalesThroughTheDeviceSaveTheLowestValue() {
        phoneReadyForBle()
        val device = TherapyDevice()
        val sounds = soundPlayers()
        val screen = measurement()
        device.advertise()
        idle()
        val status = screen.findViewById<TextView>(R.id.connection_status_text)
        assertEquals("Verbunden zum Therapiegerät", status.text.toString())
        assertEquals(Color.parseColor("#4CAF50"), status.currentTextColor)

        for (reading in listOf(-5, -12, -8, 0, -20, -35, 0, -15, -9, 3)) {
            device.send(reading)
            idle()
        }
        assertEquals("Einatmungen: 3 / 3", screen.text(R.id.tv_inhale_count))
        assertEquals("Max: -35 mbar", screen.text(R.id.tv_session_max))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.completion_overlay).visibility)
        assertTrue(screen.text(R.id.completion_text).contains("Dein Höchstwert ist: -35 mbar"))
        assertTrue(sounds.playing(R.raw.applause))
        val prefs = app().getSharedPreferences("com.example.spiratio.prefs", Context.MODE_PRIVATE)
        assertEquals(-35, prefs.getInt("last_max", 0))
        assertTrue(prefs.contains("last_max_ts"))

        assertEquals("Gespeichert: -35 mbar", measurement().text(R.id.tv_saved_max))

        screen.findViewById<View>(R.id.btn_return_start).performClick()
        assertEquals(MainActivity::class.java.name, screen.nextStarted().component!!.className)
    }

    @Test
    fun droppedConnectionTurnsTheIndicatorRed() {
        phoneReadyForBle()
        val device = TherapyDevice()
        val screen = measurement()
        device.advertise()
        idle()
        device.disconnect()
        idle()
        val status = screen.findViewById<TextView>(R.id.connection_status_text)
        assertEquals("Keine Verbindung zum Therapiegerät", status.text.toString())
        assertEquals(Color.parseColor("#F44336"), status.currentTextColor)
    }

    @Test
    fun withoutPermissionsTheScreenRequestsThemOnce() {
        val controller = Robolectric.buildActivity(MeasurementActivity::class.java).create()
        val screen = controller.get()
        val request = shadowOf(screen).lastRequestedPermission
        assertArrayEquals(
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION),
            request.requestedPermissions
        )
        controller.start().resume()
        // declined: coming back to the screen does not ask again
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(3) { PackageManager.PERMISSION_DENIED })
        controller.pause().resume()
        assertSame(request, shadowOf(screen).lastRequestedPermission)
    }

    @Test
    fun withLocationOffItsSettingsOpenOnce() {
        phoneReadyForBle()
        val lm = app().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val controller = Robolectric.buildActivity(MeasurementActivity::class.java).setup()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, controller.get().nextStarted().action)
        controller.pause().resume()
        assertNull(controller.get().nextStarted())
    }

    @Test
    fun withBluetoothOffTheUserIsTold() {
        phoneReadyForBle()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        measurement()
        assertTrue(ShadowToast.showedToast("Bluetooth ist ausgeschaltet. Bitte einschalten."))
    }
}

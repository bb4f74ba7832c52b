package com.example.spiratio

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DeflateActivityTest {
    private val device by lazy { TherapyDevice() }

    // The deflate screen as its info screen's "Weiter" opens it, connected to the device
    private fun deflate(): DeflateActivity {
        phoneReadyForBle()
        val info = Robolectric.buildActivity(InfoActivity::class.java, Intent(app(), InfoActivity::class.java).putExtra("destination", "deflate")).setup().get()
        info.findViewById<View>(R.id.btn_continue).performClick()
        val screen = Robolectric.buildActivity(DeflateActivity::class.java, info.nextStarted()).setup().get()
        device.advertise()
        idle()
        assertEquals("Verbunden zum Therapiegerät", screen.text(R.id.connection_status_text))
        return screen
    }

    private fun DeflateActivity.frame() = shadowOf(findViewById<ImageView>(R.id.image_sequence).drawable).createdFromResId

    @Test
    fun readingsShowAsCmH2OInTheirColour() {
        val screen = deflate()
        val big = screen.findViewById<TextView>(R.id.tv_pressure_big)
        device.send(30)
        idle()
        assertEquals("30\ncmH2O", big.text.toString())
        assertEquals(Color.parseColor("#4CAF50"), big.currentTextColor)
        device.send(-130)
        idle()
        assertEquals("100\ncmH2O", big.text.toString())
        assertEquals(Color.parseColor("#D32F2F"), big.currentTextColor)
    }

    @Test
    fun imageSequenceRunsWhileExhaling() {
        val screen = deflate()
        device.send(3)
        idle()
        assertEquals(R.drawable.ueberblaehen1, screen.frame())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(R.drawable.ueberblaehen2, screen.frame())
        device.send(2)
        idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(R.drawable.ueberblaehen3, screen.frame())
        device.send(1)
        idle()
        assertEquals(R.drawable.ueberblaehen1, screen.frame())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(R.drawable.ueberblaehen1, screen.frame())
    }

    @Test
    fun backFinishesTheScreen() {
        val screen = deflate()
        screen.findViewById<View>(R.id.btn_back).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun withBluetoothOffTheEnableRequestOpensOnce() {
        phoneReadyForBle()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val settings = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "BluetoothEnable" } }
        shadowOf(app().packageManager).addResolveInfoForIntent(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), settings)
        val controller = Robolectric.buildActivity(DeflateActivity::class.java).setup()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, controller.get().nextStarted().action)
        // declined: coming back to the screen does not ask again
        controller.pause().resume()
        assertNull(controller.get().nextStarted())
    }
}

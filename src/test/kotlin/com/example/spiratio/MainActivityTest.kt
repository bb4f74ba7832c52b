package com.example.spiratio

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun homeButtonsOpenTheirScreens() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for ((button, destination) in listOf(
            R.id.btn_measure to "measurement", R.id.btn_training to "training", R.id.btn_deflate to "deflate"
        )) {
            home.findViewById<android.view.View>(button).performClick()
            val intent = home.nextStarted()
            assertEquals(InfoActivity::class.java.name, intent.component!!.className)
            assertEquals(destination, intent.getStringExtra("destination"))
        }
        home.findViewById<android.view.View>(R.id.btn_history).performClick()
        assertEquals(HistoryActivity::class.java.name, home.nextStarted().component!!.className)
        home.findViewById<android.view.View>(R.id.aero_card).performClick()
        assertEquals(AeroInfoActivity::class.java.name, home.nextStarted().component!!.className)
    }
}

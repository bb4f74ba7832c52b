package com.example.spiratio

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.text.format.DateFormat
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.spiratio.ui.theme.MeasurementChartView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HistoryActivityTest {
    private fun history() = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()

    private fun dialogMessage(): String {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        return dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    // The texts that the chart draws, in order
    private fun drawnTexts(chart: MeasurementChartView): List<String> {
        chart.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        chart.layout(0, 0, 600, 400)
        val texts = mutableListOf<String>()
        chart.draw(object : Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts += text }
        })
        return texts
    }

    @Test
    fun savedMaximumReachesTheScreenTheDialogAndTheInfoCard() {
        val ts = System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000
        app().getSharedPreferences("com.example.spiratio.prefs", Context.MODE_PRIVATE).edit()
            .putInt("last_max", -35).putLong("last_max_ts", ts).commit()
        val history = history()
        val date = DateFormat.format("dd.MM.yyyy", ts).toString()
        assertEquals("-35 mbar am $date", history.text(R.id.tvMaxValue))

        history.findViewById<View>(R.id.btn_scale_info).performClick()
        assertTrue(dialogMessage().contains("-35 mbar"))

        val texts = drawnTexts(history.findViewById(R.id.measurementChart))
        assertTrue(texts.toString(), "Höchstwert: -35 mbar" in texts && "am $date" in texts)
    }

    @Test
    fun infoDialogs() {
        val history = history()
        history.findViewById<View>(R.id.btn_scale_info).performClick()
        assertEquals(history.getString(R.string.scale_info_text, history.getString(R.string.keine_angaben)), dialogMessage())

        history.findViewById<View>(R.id.btn_training_info).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
        assertEquals(history.getString(R.string.aero_unlock_title), title)
    }

    @Test
    fun rangeSpinnerChangesTheVisiblePoints() {
        val history = history()
        val chart = history.findViewById<MeasurementChartView>(R.id.measurementChart)
        val spinner = history.findViewById<Spinner>(R.id.rangeSpinner)
        // The first x-axis label is the date of the first visible point
        fun firstLabel(position: Int): String {
            spinner.setSelection(position)
            idle()
            return drawnTexts(chart).first { it.matches(Regex("\\d\\d\\.\\d{2,4}")) }
        }
        val day = 24L * 60 * 60 * 1000
        val now = System.currentTimeMillis()
        assertEquals(DateFormat.format("dd.MM", now - 7 * day).toString(), firstLabel(0))
        assertEquals(DateFormat.format("dd.MM", now - 30 * day).toString(), firstLabel(1))
        val all = firstLabel(2)
        assertEquals(DateFormat.format("MM.yyyy", now - (365 * 3 - 1) * day).toString(), all)
        assertNotEquals(firstLabel(0), all)
    }
}

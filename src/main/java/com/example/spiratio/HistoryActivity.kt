/*
 * Shows a history screen where a spinner picks the time window of a measurement chart and two
 * image buttons open info dialogs. The highest value and its timestamp saved by
 * MeasurementActivity are read from shared preferences, written into a text view and passed to the
 * chart. The scale dialog later reads that text view's text, so the preferences block has to run
 * before a click can show the saved value.
 */
package com.example.spiratio

import android.content.Context
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.spiratio.ui.theme.MeasurementChartView

class HistoryActivity : AppCompatActivity() {
    private lateinit var chart: MeasurementChartView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

        // This has to be assigned before the spinner listener is attached, because the listener
        // uses this lateinit field.
        chart = findViewById(R.id.measurementChart)

        // populate the range spinner with simple labels and wire selection
        val spinner = findViewById<Spinner>(R.id.rangeSpinner)
        val items = listOf("1 Woche", "1 Monat", "Von Beginn")
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        // Index 1 is "1 Monat", which the mapping below turns into Range.MONTH.
        spinner.setSelection(1) // default: 1 month

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Any exception from showRange is caught and dropped, so the chart keeps whatever
                // range it showed before.
                try {
                    // Positions follow the order of items; position 2, or any other index, falls
                    // through to ALL, so adding a label means extending this mapping.
                    when (position) {
                        0 -> chart.showRange(MeasurementChartView.Range.WEEK)
                        1 -> chart.showRange(MeasurementChartView.Range.MONTH)
                        else -> chart.showRange(MeasurementChartView.Range.ALL)
                    }
                } catch (_: Exception) {
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        // training info button (show unlock info)
        val btnTraining = findViewById<ImageButton>(R.id.btn_training_info)
        // findViewById returns null when the layout lacks this id, and the safe call then skips
        // wiring the click listener.
        btnTraining?.setOnClickListener {
            val title = getString(R.string.aero_unlock_title)
            val msg = getString(R.string.aero_unlock_info)
            AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }

        // show info for scale icon — reuse the tvMaxValue content if available
        val tvMax = findViewById<TextView>(R.id.tvMaxValue)
        // Der von MeasurementActivity gespeicherte Höchstwert und sein Zeitpunkt
        val prefs = getSharedPreferences(MeasurementActivity.PREFS_NAME, Context.MODE_PRIVATE)
        // Checking contains avoids showing the getInt default of 0 as if it were a real
        // measurement.
        if (prefs.contains(MeasurementActivity.KEY_LAST_MAX)) {
            val savedMax = prefs.getInt(MeasurementActivity.KEY_LAST_MAX, 0)
            // If only the value was saved, the current time is shown instead.
            val savedTs = prefs.getLong(MeasurementActivity.KEY_LAST_MAX_TS, System.currentTimeMillis())
            // For example, a saved 42 is shown as "42 mbar am " followed by the date in
            // day.month.year form.
            tvMax?.text = "$savedMax mbar am ${DateFormat.format("dd.MM.yyyy", savedTs)}"
            chart.setMaxMeasurement(savedMax.toFloat(), savedTs)
        }
        val btnScale = findViewById<ImageButton>(R.id.btn_scale_info)
        btnScale?.setOnClickListener {
            // A missing view or blank text, for example when no maximum was saved, gives the
            // keine_angaben string instead.
            val maxText = tvMax?.text?.toString()?.takeIf { it.isNotBlank() } ?: getString(R.string.keine_angaben)
            // The max text is formatted into scale_info_text; if formatting throws, the message is
            // the title, a blank line, and the max text.
            val msg = try {
                getString(R.string.scale_info_text, maxText)
            } catch (_: Exception) {
                // fallback: scale_info_title + introduce the max value line
                val base = getString(R.string.scale_info_title)
                "$base\n\n$maxText"
            }

            AlertDialog.Builder(this)
                .setTitle(getString(R.string.scale_info_title))
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }
}

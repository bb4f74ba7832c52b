/*
 * A custom View that plots a time series of mbar values as a filled line chart against a fixed
 * vertical band from -400 to 0, and overlays an info card, grid labels and a touch tooltip. Data
 * comes from a seeded simulated series in allData, and showRange narrows it into visibleData,
 * which onDraw and onTouchEvent both read. onSizeChanged must run before drawing so the gradient
 * shaders match the current height. Touch events set selectedIndex and invalidate, and the next
 * onDraw turns that index into a tooltip and marker. Both methods use the same left inset (padding
 * plus 56dp) so touched x positions line up with the plotted points.
 */
package com.example.spiratio.ui.theme

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.format.DateFormat
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

class MeasurementChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * WEEK keeps the last 7 days, MONTH the last 30 days, and ALL keeps the whole series, measured
     * back from the newest timestamp.
     */
    enum class Range { WEEK, MONTH, ALL }

    // Darstellung
    private var showScale: Boolean = true

    // Infokarte (Top)
    private var maxValue: Float? = -55f
    /**
     * These card values stay in place (-55, a date 40 days before construction, 12 days) until
     * setMaxMeasurement or setTrainingDays replace them.
     */
    private var maxDateMillis: Long? = System.currentTimeMillis() - 40L * 24 * 60 * 60 * 1000
    private var trainingDays: Int = 12

    // Paints
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(90, 255, 255, 255)
        strokeWidth = dp(1f)
        style = Paint.Style.STROKE
    }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FFCDD2")
        strokeWidth = dp(2f)
        style = Paint.Style.STROKE
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#40FFCDD2")
        style = Paint.Style.FILL
    }

    // Schrift für Achsenbeschriftungen
    private val labelTextSize = sp(14f)
    private val valueLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = labelTextSize
        textAlign = Paint.Align.LEFT
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
    }
    private val xLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = labelTextSize
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
    }

    // Infokarte Paints
    private val infoBg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(120, 0, 0, 0) // halbtransparent dunkel
    }
    private val infoText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = sp(12f)
    }
    private val infoTitle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = sp(14f)
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    // Daten & Auswahl
    private var allData: List<Pair<Long, Float>> = generateSimulatedData()
    /**
     * Starts as the full series, and each showRange call replaces it; the drawing and touch code
     * only read this list.
     */
    private var visibleData: List<Pair<Long, Float>> = allData

    // Paddings / Achsenlayout
    private val padding = dp(12f)
    private val topPadding = dp(28f)               // Platz für „aktuell“-Label
    private val bottomPadding = dp(36f)
    /**
     * The y band is fixed and never derived from the data, so values outside -400..0 are plotted
     * beyond the chart area and are not clamped.
     */
    private val fixedYMin = -400f
    private var fixedYMax = 0f

    // Touch
    private var selectedIndex: Int? = null
    /**
     * Holds the x position of the latest down or move event, from which the selected index is
     * derived.
     */
    private var lastTouchX: Float = 0f
    /**
     * Vertical movement must exceed this device-scaled distance before the gesture is handed back
     * to the parent.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f

    /**
     * Gradient endpoints for the background; the shader using them is rebuilt in onSizeChanged.
     */
    private val bgStart = Color.parseColor("#0F5C6E") // ocean teal
    private val bgEnd   = Color.parseColor("#0B484F") // deeper teal
    private val tooltipBg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(220, 50, 50, 50) // 220 ~ 86% Alpha, dunkles Grau
    }
    private val tooltipText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = sp(12f)
        textAlign = Paint.Align.LEFT
    }
    private val tooltipPadding = dp(6f)
    private val xLabelBg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(140, 0, 0, 0)
    }

    // Öffentliche API
    fun setScaleVisible(visible: Boolean) { showScale = visible; invalidate() }
    /**
     * Flips the flag, redraws and returns the new state, so a caller can update a toggle control.
     */
    fun toggleScaleVisible(): Boolean { showScale = !showScale; invalidate(); return showScale }
    fun isScaleVisible(): Boolean = showScale

    /**
     * Updates only the info card; the plotted series and the fixed y band are not affected.
     */
    fun setMaxMeasurement(value: Float, dateMillis: Long) {
        maxValue = value
        maxDateMillis = dateMillis
        invalidate()
    }
    fun setTrainingDays(count: Int) { trainingDays = count; invalidate() }

    /**
     * Both gradients span absolute heights, so they have to be rebuilt on every size change or
     * they stop matching the view.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Hintergrund-Gradient einmal aufsetzen
        bgPaint.shader = LinearGradient(
            0f, 0f, 0f, h.toFloat(),
            bgStart, bgEnd, Shader.TileMode.CLAMP
        )
        // Sanfter Füllverlauf unter der Linie
        fillPaint.shader = LinearGradient(
            0f, topPadding, 0f, h - bottomPadding,
            Color.parseColor("#40FFCDD2"), // oben etwas kräftiger
            Color.parseColor("#10FFCDD2"), // unten fast transparent
            Shader.TileMode.CLAMP
        )
    }

    /**
     * Replaces visibleData and redraws; selectedIndex is left as it is and is range-checked in
     * onDraw.
     */
    fun showRange(range: Range) {
        visibleData = when (range) {
            Range.WEEK -> sliceLastDays(7)
            Range.MONTH -> sliceLastDays(30)
            Range.ALL -> allData
        }
        invalidate()
    }

    private fun sliceLastDays(days: Int): List<Pair<Long, Float>> {
        val lastTs = allData.lastOrNull()?.first ?: System.currentTimeMillis()
        // Example: with the newest point at day D, a 7-day slice keeps timestamps ≥ D-7 days,
        // which is 8 points for daily data.
        val cutoff = lastTs - days * 24L * 60L * 60L * 1000L
        val filtered = allData.filter { it.first >= cutoff }
        // The newest entry always passes the filter, so the result is empty only when allData is
        // empty.
        return if (filtered.isNotEmpty()) filtered else allData.takeLast(min(days, allData.size))
    }

    /**
     * Builds 3*365 = 1095 daily points ending now. Random(1234) is seeded, so the series is the
     * same on every run.
     */
    private fun generateSimulatedData(): List<Pair<Long, Float>> {
        val now = System.currentTimeMillis()
        val days = 365 * 3
        val list = ArrayList<Pair<Long, Float>>(days)
        val r = Random(1234)
        val base = -40f
        for (i in 0 until days) {
            // progress runs from 0 to 1, so values drift from about -40 to about -170, with noise
            // of ±2.
            val progress = i / max(1, days - 1).toFloat()
            val slope = -130f
            val noise = (r.nextDouble() - 0.5) * 4.0
            val value = (base + progress * slope + noise).toFloat()
            // i = 0 lies 1094 days before now and the last index is exactly now, so the list is in
            // ascending time order.
            val ts = now - (days - 1 - i) * 24L * 60L * 60L * 1000L
            list.add(ts to value)
        }
        return list
    }

    /**
     * Drawing order matters: background, grid, fill, line, x labels, the current value, the info
     * card, then the tooltip on top.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Hintergrund
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)

        // With no data only the background is drawn, which also keeps visibleData.last() and
        // indexing below from failing.
        if (visibleData.isEmpty()) return

        // Hiding the scale only shrinks the outer inset to 6dp; the 56dp label column is still
        // reserved.
        val startPadding = if (showScale) padding else dp(6f)
        val endPadding = width - padding
        val top = topPadding
        val bottom = height - bottomPadding

        // Diagrammbereich
        val min = fixedYMin
        val max = fixedYMax

        // Gitterlinien
        val usableHeight = bottom - top
        // This width must match the dp(56f) used in onTouchEvent, or touches will select the wrong
        // points.
        val leftTextWidth = dp(56f)
        for (i in 0..4) {
            val y = top + usableHeight * i / 4f
            canvas.drawLine(startPadding + leftTextWidth, y, endPadding, y, gridPaint)
            if (showScale) {
                // Lines are labeled top to bottom from -400 to 0; for example i = 1 gives -300,
                // drawn 4dp above its grid line.
                val v = min + (max - min) * i / 4f
                val label = String.format("%.0f mbar", v)
                canvas.drawText(label, startPadding + dp(8f), y - dp(4f), valueLabelPaint)
            }
        }

        // Serie berechnen
        val n = visibleData.size
        val chartStartX = startPadding + leftTextWidth
        val chartEndX = endPadding
        val chartWidth = chartEndX - chartStartX

        // Points are spread evenly by index, not by timestamp. A single point (n = 1) divides by 1
        // and sits at chartStartX.
        fun xForIndex(i: Int): Float {
            val t = i / max(1, n - 1).toFloat()
            return chartStartX + t * chartWidth
        }
        fun yForValue(v: Float): Float {
            // v = -400 maps to the top and 0 to the bottom, so more negative readings appear
            // higher, as the grid labels show.
            val t = (v - min) / (max - min)   // Anteil zwischen min und max
            return top + t * usableHeight  // invertiert: kleine Werte oben
        }

        // Pfade
        val path = Path()
        val fillPath = Path()

        // The line path follows the points, while fillPath also starts and ends at the bottom edge
        // so it forms a closed area under the curve.
        visibleData.forEachIndexed { i, (_, v) ->
            val x = xForIndex(i)
            val y = yForValue(v)
            if (i == 0) {
                path.moveTo(x, y)
                fillPath.moveTo(x, bottom)
                fillPath.lineTo(x, y)
            } else {
                path.lineTo(x, y)
                fillPath.lineTo(x, y)
            }
            // The fill is closed after the last point; closing drops the shape back to the bottom
            // below the first point.
            if (i == visibleData.lastIndex) {
                fillPath.lineTo(x, bottom)
                fillPath.close()
            }
        }

        // Fläche + Linie
        canvas.drawPath(fillPath, fillPaint)
        canvas.drawPath(path, linePaint)

        // X-Achse Labels (5 Ticks)
        for (k in 0..4) {
            // Integer division picks evenly spaced indices. For n = 8 the ticks are 0, 1, 3, 5 and
            // 7, and for n = 1 all five fall on index 0.
            val idx = ((k * (n - 1)) / 4).coerceIn(0, n - 1)
            val ts = visibleData[idx].first
            // Week and month ranges (8 and 31 daily points) get day labels, and the full series
            // gets month labels.
            val labelText = if (visibleData.size <= 31) {
                DateFormat.format("dd.MM", ts).toString()
            } else {
                DateFormat.format("MM.yyyy", ts).toString()
            }

            val x = xForIndex(idx)
            // Labels sit 28dp below the chart; the drawText offset below corrects by half of
            // ascent plus descent so the text is centered on this y.
            val y = bottom + dp(28f)

            // Text vertikal um y zentriert
            canvas.drawText(labelText, x, y - (xLabelPaint.descent() + xLabelPaint.ascent()) / 2f, xLabelPaint)
        }

        // „aktuell“ (letzter Wert) Label rechts oben über der Fläche
        val last = visibleData.last()
        val current = String.format("aktuell: %.0f mbar", last.second)
        // The alignment is shared state: it must be set back to LEFT, because the grid labels on
        // the next frame depend on it.
        valueLabelPaint.textAlign = Paint.Align.RIGHT
        canvas.drawText(current, endPadding, top - dp(6f), valueLabelPaint)
        valueLabelPaint.textAlign = Paint.Align.LEFT

        // Infokarte (Top): Höchstwert, sein Datum und die Trainingstage oben links im Diagramm
        val infoLines = listOf(
            maxValue?.let { String.format("Höchstwert: %.0f mbar", it) } ?: "Höchstwert: –",
            maxDateMillis?.let { "am " + DateFormat.format("dd.MM.yyyy", it) } ?: "",
            "Trainingstage: $trainingDays"
        )
        // The card is as wide as its widest line. A null date still leaves an empty second row,
        // because the height always allows for three lines.
        val cardW = max(infoTitle.measureText(infoLines[0]), max(infoText.measureText(infoLines[1]), infoText.measureText(infoLines[2])))
        val cardX = chartStartX + dp(8f)
        val cardY = top + dp(8f)
        val card = RectF(cardX, cardY, cardX + cardW + tooltipPadding * 2,
            cardY + infoTitle.fontSpacing + infoText.fontSpacing * 2 + tooltipPadding * 2)
        canvas.drawRoundRect(card, dp(6f), dp(6f), infoBg)
        // ascent is negative, so subtracting it places the top of the first glyphs exactly
        // tooltipPadding below the card edge.
        var infoY = cardY + tooltipPadding - infoTitle.ascent()
        canvas.drawText(infoLines[0], cardX + tooltipPadding, infoY, infoTitle)
        infoY += infoTitle.fontSpacing
        for (line in infoLines.drop(1)) {
            canvas.drawText(line, cardX + tooltipPadding, infoY, infoText)
            infoY += infoText.fontSpacing
        }

        // Auswahl-Tooltip
        selectedIndex?.let { sel ->
            if (sel in visibleData.indices) {
                // Runs only when selectedIndex is still valid for the current slice, since
                // showRange may have shortened the list.
                val sx = xForIndex(sel)
                val sy = yForValue(visibleData[sel].second)

                val line1 = DateFormat.format("dd.MM.yyyy", visibleData[sel].first).toString()
                val line2 = String.format("%.1f mbar", visibleData[sel].second)
                // The lines are joined and split again, which yields the two lines that are
                // measured and drawn.
                val lines = (line1 + "\n" + line2).split("\n")

                var maxW = 0f
                lines.forEach { maxW = max(maxW, tooltipText.measureText(it)) }
                val h = tooltipText.fontSpacing * lines.size + tooltipPadding * 2
                val w = maxW + tooltipPadding * 2

                // The tooltip is placed first 8dp right of and above the point, then moved to stay
                // within the chart bounds.
                var tx = sx + dp(8f)
                var ty = sy - h - dp(8f)
                // The right clamp runs before the left one, so when the box is wider than the
                // chart it sticks to the left edge.
                if (tx + w > endPadding) tx = endPadding - w
                if (tx < startPadding) tx = startPadding
                // If there is no room above the chart top, the box flips to 8dp below the point.
                if (ty < top) ty = sy + dp(8f)

                val rect = RectF(tx, ty, tx + w, ty + h)
                canvas.drawRoundRect(rect, dp(6f), dp(6f), tooltipBg)

                var cy = ty + tooltipPadding - tooltipText.ascent()
                lines.forEach { line ->
                    canvas.drawText(line, tx + tooltipPadding, cy, tooltipText)
                    cy += tooltipText.fontSpacing
                }

                // Fangkreis + Linie
                val selPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.WHITE
                    strokeWidth = dp(1f)
                    style = Paint.Style.STROKE
                }
                // A vertical guide runs over the full chart height, and a dark dot marks the
                // selected point.
                canvas.drawLine(sx, top, sx, bottom, selPaint)
                canvas.drawCircle(sx, sy, dp(4f), tooltipBg)
            }
        }
    }

    /**
     * A press selects the nearest point to its left, and horizontal dragging moves the selection;
     * vertical drags go to the parent.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val parent = this.parent
        val startPadding = if (showScale) padding else dp(6f)
        val endPadding = width - padding
        val n = visibleData.size
        // Without data, touches are not consumed and no selection is made.
        if (n == 0) return super.onTouchEvent(event)

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                lastTouchX = event.x
                // Stops the parent from intercepting the gesture while a horizontal scrub may
                // follow.
                parent?.requestDisallowInterceptTouchEvent(true)
                run {
                    val chartStartX = startPadding + dp(56f)
                    val chartWidth = (endPadding - chartStartX).coerceAtLeast(1f)
                    val t = ((lastTouchX - chartStartX) / chartWidth).coerceIn(0f, 1f)
                    // Example: with chartWidth 300, a touch 150px into the chart and n = 8, t =
                    // 0.5 and 0.5*7 = 3.5, which truncates to index 3.
                    selectedIndex = (t * (n - 1)).toInt().coerceIn(0, n - 1)
                    invalidate()
                }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = kotlin.math.abs(event.x - downX)
                val dy = kotlin.math.abs(event.y - downY)
                // Only a mostly vertical move past the slop releases the parent and returns false;
                // any other move keeps the scrub going.
                if (dy > dx && dy > touchSlop) {
                    parent?.requestDisallowInterceptTouchEvent(false)
                    return false
                }
                // Requested again on each move, because an earlier vertical check may have
                // released the parent.
                parent?.requestDisallowInterceptTouchEvent(true)
                lastTouchX = event.x
                val chartStartX = startPadding + dp(56f)
                val chartWidth = (endPadding - chartStartX).coerceAtLeast(1f)
                val t = ((lastTouchX - chartStartX) / chartWidth).coerceIn(0f, 1f)
                selectedIndex = (t * (n - 1)).toInt().coerceIn(0, n - 1)
                invalidate()
                return true
            }
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP -> {
                // Lifting or cancelling clears the tooltip and lets the parent intercept again.
                selectedIndex = null
                invalidate()
                parent?.requestDisallowInterceptTouchEvent(false)
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * Converts dp and sp to pixels using the current display metrics; the paints and paddings call
     * these in their initializers.
     */
    private fun dp(v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics)
    private fun sp(v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, resources.displayMetrics)
}

package com.example.spiratio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Tachometer des Entblähens: Halbkreis von 0 bis 100 mit grünem Bereich 20..70 und einer Nadel beim Wert.
 */
class TachoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private var value = 0f
    private val dialPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 12f * resources.displayMetrics.density
    }
    private val needlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        strokeWidth = 4f * resources.displayMetrics.density
    }

    fun setValue(v: Float) {
        value = v
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val r = min(width / 2f, height.toFloat()) - dialPaint.strokeWidth
        val cx = width / 2f
        val cy = height - dialPaint.strokeWidth / 2
        val arc = RectF(cx - r, cy - r, cx + r, cy + r)
        // 0 liegt links (180°), 100 rechts (360°): je Einheit 1,8°
        dialPaint.color = Color.parseColor("#D32F2F")
        canvas.drawArc(arc, 180f, 180f, false, dialPaint)
        dialPaint.color = Color.parseColor("#4CAF50")
        canvas.drawArc(arc, 180f + 20 * 1.8f, 50 * 1.8f, false, dialPaint)
        val angle = Math.toRadians(180.0 + value * 1.8)
        canvas.drawLine(cx, cy, cx + r * cos(angle).toFloat(), cy + r * sin(angle).toFloat(), needlePaint)
    }
}

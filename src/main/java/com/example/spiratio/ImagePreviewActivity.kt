package com.example.spiratio

import android.graphics.Matrix
import android.os.Bundle
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import kotlin.math.min

/**
 * Vollbild-Preview: Pinch-Zoom, Tap zum Schließen.
 */
class ImagePreviewActivity : AppCompatActivity() {
    private lateinit var imageView: ImageView
    private lateinit var scaleDetector: ScaleGestureDetector

    private val matrix = Matrix()
    private var scaleFactor = 1.0f
    private var baseScale = 1.0f

    // will be computed after layout so we can fit image into view
    private var minScale = 0.5f
    private var maxScale = 5.0f
    // set by a pinch, so lifting the last finger after it does not close the preview
    private var scaled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_preview)

        supportActionBar?.hide()

        imageView = findViewById(R.id.preview_image)
        // 0 is never a valid resource id and is also the default when the extra is missing, so the
        // screen closes at once.
        val resId = intent.getIntExtra("image_res", 0)
        if (resId == 0) {
            finish()
            return
        }

    imageView.setImageResource(resId)

    // Ask ImageView to use matrix for image manipulation so we can fit to view
    imageView.scaleType = ImageView.ScaleType.MATRIX
    imageView.imageMatrix = matrix

    // compute base scale once layout is ready and drawable sizes are known
    imageView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // remove to avoid repeated calls
            imageView.viewTreeObserver.removeOnGlobalLayoutListener(this)

            val drawable = imageView.drawable ?: return
            val intrinsicW = drawable.intrinsicWidth
            val intrinsicH = drawable.intrinsicHeight
            val viewW = imageView.width
            val viewH = imageView.height

            // With no intrinsic size or an unmeasured view, the matrix stays identity and the
            // bounds stay at 0.5 to 5.
            if (intrinsicW <= 0 || intrinsicH <= 0 || viewW <= 0 || viewH <= 0) return

            // compute scale that fits the image into the view (keeps aspect)
            val baseX = viewW.toFloat() / intrinsicW.toFloat()
            val baseY = viewH.toFloat() / intrinsicH.toFloat()
            // The smaller ratio fits the limiting axis. For a 1080×1920 view and a 2000×1000
            // image, fit is 0.54, giving 1080×540. Then dx is 0 and dy is 690.
            val fit = min(baseX, baseY)

            // store base scale and reset matrix to fit the image centered
            matrix.reset()
            matrix.postScale(fit, fit)
            // center the image
            val dx = (viewW - intrinsicW * fit) / 2f
            val dy = (viewH - intrinsicH * fit) / 2f
            matrix.postTranslate(dx, dy)
            imageView.imageMatrix = matrix

            baseScale = fit
            scaleFactor = baseScale

            // set zoom bounds relative to base scale (allow zoom-in and modest zoom-out)
            minScale = baseScale * 0.5f
            // Both bounds scale with fit. For fit 0.54, zoom stays between 0.27 and 2.7.
            maxScale = baseScale * 5f
        }
    })

        scaleDetector = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val focusX = detector.focusX
                val focusY = detector.focusY
                var scale = detector.scaleFactor
                val newScale = scaleFactor * scale
                if (newScale < minScale) {
                    // The clamped ratio lands scaleFactor exactly on the bound, so the matrix and
                    // scaleFactor stay in step.
                    scale = minScale / scaleFactor
                }
                if (newScale > maxScale) {
                    scale = maxScale / scaleFactor
                }
                matrix.postScale(scale, scale, focusX, focusY)
                imageView.imageMatrix = matrix
                scaleFactor = (scaleFactor * scale).coerceIn(minScale, maxScale)
                scaled = true
                return true
            }
        })

        imageView.setOnTouchListener { _, event ->
            scaleDetector.onTouchEvent(event!!)
            when (event.action) {
                MotionEvent.ACTION_DOWN -> scaled = false
                MotionEvent.ACTION_UP -> {
                    // close on release unless this touch was a scale gesture
                    if (!scaleDetector.isInProgress && !scaled) {
                        finish()
                    }
                }
            }
            // Consuming every event keeps the stream flowing to the detector.
            true
        }
    }
}

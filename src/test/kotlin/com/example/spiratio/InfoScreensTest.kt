package com.example.spiratio

import android.content.Intent
import android.graphics.Matrix
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InfoScreensTest {
    private fun measurementInfo(): InfoActivity {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(R.id.btn_measure).performClick()
        return Robolectric.buildActivity(InfoActivity::class.java, home.nextStarted()).setup().get()
    }

    @Test
    fun measurementInfoShowsItsTextsAndContinuesToTheMeasurement() {
        val info = measurementInfo()
        assertEquals("Messung", info.text(R.id.title_text))
        assertEquals(info.getString(R.string.messung_wichtig), info.text(R.id.info_message))
        assertEquals(info.getString(R.string.anleitung_messung), info.text(R.id.info_history))
        assertEquals(info.getString(R.string.keine_angaben), info.text(R.id.info_aufbau))
        assertEquals(R.drawable.aufbau_messung_training, shadowOf(info.findViewById<ImageView>(R.id.info_aufbau_image).drawable).createdFromResId)
        assertEquals(R.drawable.teile, shadowOf(info.findViewById<ImageView>(R.id.info_aufbau_image2).drawable).createdFromResId)
        info.findViewById<View>(R.id.btn_continue).performClick()
        assertEquals(MeasurementActivity::class.java.name, info.nextStarted().component!!.className)
        assertTrue(info.isFinishing)
    }

    @Test
    fun sectionHeaderTogglesItsContainer() {
        val info = measurementInfo()
        val container = info.findViewById<View>(R.id.info_position_container)
        assertEquals(View.GONE, container.visibility)
        info.findViewById<View>(R.id.info_position_header).performClick()
        assertEquals(View.VISIBLE, container.visibility)
        info.findViewById<View>(R.id.info_position_header).performClick()
        assertEquals(View.GONE, container.visibility)
    }

    @Test
    fun imageTapOpensThePreviewAndATapThereClosesIt() {
        val info = measurementInfo()
        info.findViewById<View>(R.id.info_position_image).performClick()
        val intent = info.nextStarted()
        assertEquals(ImagePreviewActivity::class.java.name, intent.component!!.className)
        assertEquals(R.drawable.position, intent.getIntExtra("image_res", 0))

        val preview = Robolectric.buildActivity(ImagePreviewActivity::class.java, intent).setup().get()
        val image = preview.findViewById<ImageView>(R.id.preview_image)
        assertEquals(R.drawable.position, shadowOf(image.drawable).createdFromResId)
        val t = SystemClock.uptimeMillis()
        // a pinch zooms the image and leaves the preview open
        val scaleBefore = FloatArray(9).also { image.imageMatrix.getValues(it) }[Matrix.MSCALE_X]
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        image.touch(t, t, MotionEvent.ACTION_DOWN, 100f, 100f)
        image.touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN or second, 100f, 100f, 200f, 200f)
        image.touch(t, t + 20, MotionEvent.ACTION_MOVE, 50f, 50f, 250f, 250f)
        image.touch(t, t + 30, MotionEvent.ACTION_MOVE, 0f, 0f, 300f, 300f)
        image.touch(t, t + 40, MotionEvent.ACTION_POINTER_UP or second, 0f, 0f, 300f, 300f)
        image.touch(t, t + 50, MotionEvent.ACTION_UP, 0f, 0f)
        assertTrue(FloatArray(9).also { image.imageMatrix.getValues(it) }[Matrix.MSCALE_X] > scaleBefore)
        assertFalse(preview.isFinishing)
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
        assertTrue(preview.isFinishing)
    }

    // A touch event with one finger at each (x, y) pair
    private fun View.touch(downTime: Long, time: Long, action: Int, vararg xy: Float) {
        val n = xy.size / 2
        val pointers = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }
        dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, n, pointers, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
    }

    @Test
    fun fallbacks() {
        val preview = Robolectric.buildActivity(ImagePreviewActivity::class.java).setup().get()
        assertTrue(preview.isFinishing)

        val intent = Intent(app(), InfoActivity::class.java).putExtra("title", "  ")
        val info = Robolectric.buildActivity(InfoActivity::class.java, intent).setup().get()
        assertEquals(info.getString(R.string.info_title), info.text(R.id.title_text))
    }
}

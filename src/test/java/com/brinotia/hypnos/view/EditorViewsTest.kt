/*
 * Measures and draws TemplateImageView, RangeSeekBar and TimeScaleView outside any layout, on
 * plain canvases or a recording Canvas subclass. The tests check a single-box draw, the range
 * bar's height at density 2, and that the time scale stays 0x0 under open specs while its labels
 * share their lines' x positions.
 */
package com.brinotia.hypnos.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The editor's own views: the preview's boxes, a row's range bar and the time scale above the
 * rows, as they measure and draw.
 */
@RunWith(RobolectricTestRunner::class)
class EditorViewsTest {

    private val mContext = RuntimeEnvironment.getApplication()

    /**
     * An UNSPECIFIED spec with size 0 means the view may choose any size.
     */
    private fun unspecified() = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)

    @Test
    fun aSingleBoxDrawsWithoutAnEndBox() {
        val preview = TemplateImageView(mContext)
        preview.layout(0, 0, 100, 100)
        preview.setPoint(10f, 10f, 50f, 50f)
        // The test makes no assertion: it passes if drawing with only a start box does not throw.
        preview.draw(Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)))
    }

    /** At density 2 the default line height of 10 px stays 10 px, also when built in code. */
    @Test
    @Config(qualifiers = "xhdpi")
    fun rangeBarIsItsLineHeightTall() {
        val bar = RangeSeekBar(mContext)
        // The width is fixed at 200 px and the height is left open, so the measured height comes
        // from the bar itself.
        bar.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), unspecified())
        assertEquals(10, bar.measuredHeight)
    }

    @Test
    fun scaleLabelsStartAtTheirLinesAndAnOpenSizeStaysSmall() {
        val scale = TimeScaleView(mContext)
        scale.measure(unspecified(), unspecified())
        // With both specs open, the scale measures 0x0 instead of growing.
        assertEquals(listOf(0, 0), listOf(scale.measuredWidth, scale.measuredHeight))

        scale.layout(0, 0, 1100, 100)
        val lines = mutableListOf<Float>()
        val labels = mutableListOf<Float>()
        // The Canvas subclass records the x of each line start and each label instead of drawing
        // them.
        scale.draw(object : Canvas(Bitmap.createBitmap(1100, 100, Bitmap.Config.ARGB_8888)) {
            override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) {
                lines.add(startX)
            }

            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                labels.add(x)
            }
        })
        assertEquals(11, lines.size)
        // The labels must be drawn at exactly the lines' x positions, in the same order.
        assertEquals(lines, labels)
    }
}

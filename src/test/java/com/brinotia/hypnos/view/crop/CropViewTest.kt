/*
 * Builds a real CropView over an ImageView with a CropViewfinder whose centred 150x150 child is
 * the hole, then lays out the activity so the picture is fitted. Tests read the fitted scale and
 * on-screen rectangles, then crop. CropView.crop reports the picture's part as fractions.
 * CropImageViewHelper draws such a part into an output bitmap, or writes it to a file and reports
 * through a listener. show() must run before any check, because the fit happens during that first
 * layout.
 */
package com.brinotia.hypnos.view.crop

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import com.brinotia.hypnos.waitFor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileNotFoundException

/**
 * A picture under a 150x150 viewfinder hole, fitted on the first layout, then cropped.
 */
@RunWith(RobolectricTestRunner::class)
class CropViewTest {

    /**
     * Set by each show() call and used by the helper test as the picture view.
     */
    private lateinit var mImage: ImageView

    private fun show(mode: CropView.Mode, width: Int, height: Int): CropView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val cropView = CropView(activity)
        cropView.setMode(mode)
        mImage = ImageView(activity)
        mImage.setImageBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))
        // The ImageView's layout size equals the bitmap's, so view pixels match picture pixels.
        cropView.addView(mImage, FrameLayout.LayoutParams(width, height))
        val viewfinder = CropViewfinder(activity)
        val hole = RelativeLayout.LayoutParams(150, 150)
        // The child is centred in the viewfinder, so its 150x150 bounds form the hole.
        hole.addRule(RelativeLayout.CENTER_IN_PARENT)
        viewfinder.addView(View(activity), hole)
        // The crop view needs the viewfinder to find the hole it must cover.
        cropView.setViewfinder(viewfinder)
        val root = FrameLayout(activity)
        root.addView(cropView)
        // The viewfinder is added after the crop view, so it lies above it in the same root.
        root.addView(viewfinder)
        activity.setContentView(root)
        // Idling the main looper runs the first layout, which is where the picture is fitted.
        shadowOf(Looper.getMainLooper()).idle()
        return cropView
    }

    private fun values(rect: RectF) = floatArrayOf(rect.left, rect.top, rect.right, rect.bottom)

    /** Collects what a file crop reports: the path, or the error. */
    private class Reports : CropImageViewHelper.OnCropFileListener {
        // Results are kept in arrival order, either output paths or Throwables.
        val results = mutableListOf<Any>()
        override fun onSuccess(outputFile: String) { results.add(outputFile) }
        override fun onError(e: Throwable) { results.add(e) }
    }

    @Test
    fun fitsTheContentOverTheViewfinderAndCropsIt() {
        val cropView = show(CropView.Mode.DEFAULT, 200, 100)
        // The hole's bounds in screen coordinates, used to place the expected content rectangle.
        val hole = cropView.viewfinderRectFInScreen
        // 200x100 covers 150x150 at 1.5 times: 300x150, centred.
        assertEquals(1.5f, cropView.matrixScale, 1e-4f)
        assertArrayEquals(floatArrayOf(hole.centerX() - 150, hole.top, hole.centerX() + 150, hole.bottom),
            values(cropView.contentRectFInScreen), 1e-3f)

        val rects = mutableListOf<RectF>()
        cropView.crop { view, inContent, inViewfinder ->
            assertSame(mImage, view)
            rects.add(inContent)
            rects.add(inViewfinder)
        }
        // The 300 px wide fitted picture spans 75 px on each side of the hole's centre, so the
        // hole covers 75/300 = 0.25 to 225/300 = 0.75 across and all of the height.
        assertArrayEquals(floatArrayOf(0.25f, 0f, 0.75f, 1f), values(rects[0]), 1e-4f)
        // The part fills the whole viewfinder.
        assertArrayEquals(floatArrayOf(0f, 0f, 1f, 1f), values(rects[1]), 1e-4f)
    }

    /**
     * A 5x5 picture needs 30 times to cover the viewfinder: past the limit of 20, which only RECT
     * mode lifts, keeping it as the least scale too.
     */
    @Test
    fun rectModeLiftsTheScaleLimitToCover() {
        // In DEFAULT mode the 5x5 picture stops at scale 20, or 100 px, short of the 150 px hole.
        assertEquals(20f, show(CropView.Mode.DEFAULT, 5, 5).matrixScale, 1e-4f)
        val cropView = show(CropView.Mode.RECT, 5, 5)
        // In RECT mode the scale is 150/5 = 30, and the minimum and maximum scale are both fixed
        // at 30.
        assertEquals(listOf(30f, 30f, 30f), listOf(cropView.matrixScale, cropView.minMatrixScale, cropView.maxMatrixScale))
    }

    /**
     * The helper draws the middle half of the 200x100 picture over the whole 100x100 output and
     * saves it; a view without a picture fails at once, an unopenable file on the main thread.
     */
    @Test
    fun helperDrawsThePartIntoTheOutputAndWritesIt() {
        show(CropView.Mode.DEFAULT, 200, 100)
        val drawn = mutableListOf<Bitmap>()
        // The bitmap crop reports synchronously, so drawn[0] can be read right after the call.
        CropImageViewHelper.crop(mImage, RectF(0f, 0f, 1f, 1f), RectF(0.25f, 0f, 0.75f, 1f), 100, 100, Color.BLACK,
            object : CropImageViewHelper.OnCropBitmapListener {
                override fun onSuccess(outputBitmap: Bitmap) { drawn.add(outputBitmap) }
                override fun onError(e: Throwable) = throw AssertionError(e)
            })
        assertEquals(listOf(100, 100), listOf(drawn[0].width, drawn[0].height))
        val description = shadowOf(drawn[0]).description
        // The part 0.25 to 0.75 of the 200 px width is source pixels 50 to 150, drawn over the
        // full 100x100 output.
        assertTrue(description, description.contains("with height=100.0 and width=100.0 taken from Rect(50, 0 - 150, 100)"))

        val file = File(mImage.context.cacheDir, "crop.jpg").path
        val reports = Reports()
        // The file crop reports later, so the test polls for the first report.
        CropImageViewHelper.crop(file, mImage, RectF(0f, 0f, 1f, 1f), RectF(0.25f, 0f, 0.75f, 1f), 100, 100, 0, reports)
        waitFor { reports.results.isNotEmpty() }
        assertEquals(listOf<Any>(file, true), listOf(reports.results[0], File(file).length() > 0))

        val missing = File(mImage.context.cacheDir, "missing/crop.jpg").path
        val errors = Reports()
        // An ImageView without a picture fails before the call returns, as the immediate size
        // check shows.
        CropImageViewHelper.crop(missing, ImageView(mImage.context), RectF(), RectF(), 10, 10, 0, errors)
        assertEquals(1, errors.results.size)
        // A file in a missing folder cannot be opened, and the FileNotFoundException arrives
        // later, hence the wait.
        CropImageViewHelper.crop(missing, mImage, RectF(0f, 0f, 1f, 1f), RectF(0f, 0f, 1f, 1f), 10, 10, 0, errors)
        waitFor { errors.results.size == 2 }
        assertTrue(errors.results[1] is FileNotFoundException)
    }
}

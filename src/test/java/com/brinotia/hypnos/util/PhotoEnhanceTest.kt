package com.brinotia.hypnos.util

import android.graphics.Bitmap
import android.graphics.ColorMatrix
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * PhotoEnhance's rules. Robolectric's canvas draws no colour filter, so the combined matrix the
 * last call drew with is read instead of pixels.
 */
@RunWith(RobolectricTestRunner::class)
class PhotoEnhanceTest {

    private val mSource = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)

    /**
     * Sets one level and draws; returns the combined matrix the new bitmap was drawn with.
     */
    private fun apply(type: PhotoEnhance.Enhance, value: Int): FloatArray {
        when (type) {
            PhotoEnhance.Enhance.BRIGHTNESS -> PhotoEnhance.brightness = value
            PhotoEnhance.Enhance.CONTRAST -> PhotoEnhance.contrast = value
            PhotoEnhance.Enhance.SATURATION -> PhotoEnhance.saturation = value
        }
        val result = PhotoEnhance.handleImage(mSource, type)
        assertEquals(listOf(4, 3, false), listOf(result.width, result.height, result === mSource))
        val field = PhotoEnhance::class.java.getDeclaredField("mAllMatrix")
        field.isAccessible = true
        return (field.get(null) as ColorMatrix).array.copyOf()
    }

    /**
     * 128 everywhere is the identity. Brightness 200 adds 72; a later greyscale saturation and
     * contrast 0 (half, plus 64) keep it, and brightness -1 keeps the earlier matrix.
     */
    @Test
    fun neutralAt128AndKeepsEarlierAdjustments() {
        apply(PhotoEnhance.Enhance.BRIGHTNESS, 128)
        apply(PhotoEnhance.Enhance.SATURATION, 128)
        assertArrayEquals(ColorMatrix().array, apply(PhotoEnhance.Enhance.CONTRAST, 128), 1e-6f)

        assertEquals(72f, apply(PhotoEnhance.Enhance.BRIGHTNESS, 200)[4], 1e-4f)
        val grey = apply(PhotoEnhance.Enhance.SATURATION, 0)
        assertArrayEquals(floatArrayOf(72f, 72f, 72f), floatArrayOf(grey[4], grey[9], grey[14]), 1e-4f)
        assertEquals(grey[0], grey[5], 1e-6f)
        val both = apply(PhotoEnhance.Enhance.CONTRAST, 0)
        assertEquals(100f, both[4], 1e-4f)
        assertEquals(grey[0] / 2, both[0], 1e-6f)
        assertArrayEquals(both, apply(PhotoEnhance.Enhance.BRIGHTNESS, -1), 1e-6f)
    }
}

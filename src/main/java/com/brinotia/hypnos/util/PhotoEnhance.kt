/*
 * Adjusts the brightness, contrast and saturation of a bitmap through one combined colour matrix.
 * The three settings and their matrices live in this shared object. Each handleImage call rebuilds
 * only the matrix for the given type and reuses the others from earlier calls. A matrix that was
 * never set stays identity and leaves colours unchanged. The result is always a new bitmap, and
 * the source bitmap is left as it was.
 */
package com.brinotia.hypnos.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint

object PhotoEnhance {
    enum class Enhance {
        BRIGHTNESS,
        CONTRAST,
        SATURATION
    }

    private var mAllMatrix: ColorMatrix? = null
    private var mBrightnessMatrix: ColorMatrix? = null
    private var mContrastMatrix: ColorMatrix? = null
    private var mSaturationMatrix: ColorMatrix? = null
    var brightness = -1
    var contrast = -1
    var saturation = -1

    fun handleImage(bitmap: Bitmap, type: Enhance): Bitmap {
        val bmp = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint()
        paint.isAntiAlias = true
        if (mAllMatrix == null) mAllMatrix = ColorMatrix()
        if (mBrightnessMatrix == null) mBrightnessMatrix = ColorMatrix()
        if (mContrastMatrix == null) mContrastMatrix = ColorMatrix()
        if (mSaturationMatrix == null) mSaturationMatrix = ColorMatrix()

        when (type) {
            // When brightness is -1, the previous brightness matrix stays in place.
            Enhance.BRIGHTNESS -> if (brightness != -1) {
                mBrightnessMatrix?.reset()
                // 128 is neutral: 200 adds 72 to red, green and blue, and 50 subtracts 78.
                val f = brightness - 128f
                mBrightnessMatrix?.set(floatArrayOf(
                        1f, 0f, 0f, 0f, f,
                        0f, 1f, 0f, 0f, f,
                        0f, 0f, 1f, 0f, f,
                        0f, 0f, 0f, 1f, 0f))
            }
            Enhance.CONTRAST -> {
                val contrastNum = (contrast / 2 + 64) / 128f
                // The offset keeps grey 128 fixed: contrast 128 gives scale 1 and offset 0, while
                // contrast 0 gives scale 0.5 and offset 64.
                val brightnessNum = (1 - contrastNum) * 128
                mContrastMatrix?.reset()
                mContrastMatrix?.set(floatArrayOf(
                        contrastNum, 0f, 0f, 0f, brightnessNum,
                        0f, contrastNum, 0f, 0f, brightnessNum,
                        0f, 0f, contrastNum, 0f, brightnessNum,
                        0f, 0f, 0f, 1f, 0f))
            }
            Enhance.SATURATION -> {
                mSaturationMatrix?.reset()
                // A value of 128 maps to 1, which leaves colours unchanged; 0 gives grey.
                mSaturationMatrix?.setSaturation(saturation / 128f)
            }
            else -> {
            }
        }

        // postConcat applies each matrix after the ones before it, so colours go through
        // brightness, then saturation, then contrast.
        mAllMatrix?.reset()
        mAllMatrix?.postConcat(mBrightnessMatrix)
        mAllMatrix?.postConcat(mSaturationMatrix)
        mAllMatrix?.postConcat(mContrastMatrix)
        paint.colorFilter = ColorMatrixColorFilter(mAllMatrix)

        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        return bmp
    }
}

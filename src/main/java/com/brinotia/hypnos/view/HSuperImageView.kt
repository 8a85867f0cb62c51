package com.brinotia.hypnos.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View

/**
 * 贴纸控件
 *
 * One sticker over the whole of its parent: it starts in the middle, one finger drags it, two
 * fingers resize and turn it around their midpoint. In edit mode it draws its frame and a delete
 * corner at its top left. Touches outside the sticker are not taken, so they reach the view
 * below.
 */
class HSuperImageView(context: Context, private val mStickerId: Int) : View(context) {

    private var mBitmap: Bitmap? = null
    private val mMatrix = Matrix()
    private val mSavedMatrix = Matrix()
    private var mEditMode = false
    private var mOnStickerListener: OnStickerListener? = null
    private var mTouchMode = NONE
    private var mLastX = 0f
    private var mLastY = 0f
    private var mStartDistance = 1f
    private var mStartAngle = 0f
    private var mStartMidX = 0f
    private var mStartMidY = 0f
    private val mDeleteRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics)
    private val mFramePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val mDeletePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val mDeleteMarkPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        mFramePaint.style = Paint.Style.STROKE
        mFramePaint.color = Color.WHITE
        mFramePaint.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
        mDeletePaint.style = Paint.Style.FILL
        mDeletePaint.color = Color.parseColor("#FF6E40")
        mDeleteMarkPaint.style = Paint.Style.STROKE
        mDeleteMarkPaint.color = Color.WHITE
        mDeleteMarkPaint.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics)
    }

    interface OnStickerListener {
        /**
         * mode 1: the delete corner was tapped; mode 2: a sticker not in edit mode was touched.
         */
        fun onStickerModeChanged(id: Int, mode: Int, view: HSuperImageView)
    }

    fun setOnStickerListener(listener: OnStickerListener) {
        mOnStickerListener = listener
    }

    /**
     * Centres the sticker in a parent of the given size, shrunk to at most half of it, e.g. a
     * 400px sticker in a 600x800 parent is drawn 300px wide from (150, 250).
     */
    fun init(bitmap: Bitmap, parentWidth: Int, parentHeight: Int) {
        mBitmap = bitmap
        val scale = Math.min(1f, Math.min(parentWidth / 2f / bitmap.width, parentHeight / 2f / bitmap.height))
        mMatrix.setScale(scale, scale)
        mMatrix.postTranslate((parentWidth - bitmap.width * scale) / 2f, (parentHeight - bitmap.height * scale) / 2f)
        invalidate()
    }

    /**
     * Shows or hides the frame and the delete corner.
     */
    fun setStickEditMode(editMode: Boolean) {
        mEditMode = editMode
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bitmap = mBitmap ?: return
        canvas.drawBitmap(bitmap, mMatrix, null)
        if (mEditMode) {
            val corners = getCorners(bitmap)
            for (index in 0 until 4) {
                val next = (index + 1) % 4
                canvas.drawLine(corners[index * 2], corners[index * 2 + 1], corners[next * 2], corners[next * 2 + 1], mFramePaint)
            }
            val mark = mDeleteRadius / 2
            canvas.drawCircle(corners[0], corners[1], mDeleteRadius, mDeletePaint)
            canvas.drawLine(corners[0] - mark, corners[1] - mark, corners[0] + mark, corners[1] + mark, mDeleteMarkPaint)
            canvas.drawLine(corners[0] + mark, corners[1] - mark, corners[0] - mark, corners[1] + mark, mDeleteMarkPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val bitmap = mBitmap ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (mEditMode && isInDelete(bitmap, event.x, event.y)) {
                    mOnStickerListener?.onStickerModeChanged(mStickerId, 1, this)
                    return true
                }
                if (!isInSticker(bitmap, event.x, event.y)) {
                    return false
                }
                if (!mEditMode) {
                    mOnStickerListener?.onStickerModeChanged(mStickerId, 2, this)
                }
                mTouchMode = DRAG
                mLastX = event.x
                mLastY = event.y
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                if (event.pointerCount == 2) {
                    mSavedMatrix.set(mMatrix)
                    mStartDistance = Math.max(1f, getDistance(event))
                    mStartAngle = getAngle(event)
                    mStartMidX = (event.getX(0) + event.getX(1)) / 2
                    mStartMidY = (event.getY(0) + event.getY(1)) / 2
                    mTouchMode = ZOOM
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (mTouchMode == DRAG) {
                    mMatrix.postTranslate(event.x - mLastX, event.y - mLastY)
                    mLastX = event.x
                    mLastY = event.y
                    invalidate()
                } else if (mTouchMode == ZOOM && event.pointerCount >= 2) {
                    // Scale and turn around the first midpoint, then follow the midpoint's move.
                    val scale = getDistance(event) / mStartDistance
                    mMatrix.set(mSavedMatrix)
                    mMatrix.postScale(scale, scale, mStartMidX, mStartMidY)
                    mMatrix.postRotate(getAngle(event) - mStartAngle, mStartMidX, mStartMidY)
                    mMatrix.postTranslate((event.getX(0) + event.getX(1)) / 2 - mStartMidX, (event.getY(0) + event.getY(1)) / 2 - mStartMidY)
                    invalidate()
                }
            }
            // Lifting a finger ends the gesture; the next touch starts a new one.
            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                mTouchMode = NONE
            }
        }
        return true
    }

    /**
     * Corners of the drawn sticker, clockwise from the top left: x0, y0, ..., x3, y3.
     */
    private fun getCorners(bitmap: Bitmap): FloatArray {
        val corners = floatArrayOf(0f, 0f, bitmap.width.toFloat(), 0f, bitmap.width.toFloat(), bitmap.height.toFloat(), 0f, bitmap.height.toFloat())
        mMatrix.mapPoints(corners)
        return corners
    }

    private fun isInDelete(bitmap: Bitmap, x: Float, y: Float): Boolean {
        val corners = getCorners(bitmap)
        return Math.hypot((x - corners[0]).toDouble(), (y - corners[1]).toDouble()) <= mDeleteRadius
    }

    /**
     * Maps the touch back onto the bitmap, so a turned sticker is hit only inside its own shape.
     */
    private fun isInSticker(bitmap: Bitmap, x: Float, y: Float): Boolean {
        val inverse = Matrix()
        if (!mMatrix.invert(inverse)) {
            return false
        }
        val point = floatArrayOf(x, y)
        inverse.mapPoints(point)
        return point[0] >= 0 && point[0] <= bitmap.width && point[1] >= 0 && point[1] <= bitmap.height
    }

    private fun getDistance(event: MotionEvent): Float {
        return Math.hypot((event.getX(0) - event.getX(1)).toDouble(), (event.getY(0) - event.getY(1)).toDouble()).toFloat()
    }

    private fun getAngle(event: MotionEvent): Float {
        return Math.toDegrees(Math.atan2((event.getY(1) - event.getY(0)).toDouble(), (event.getX(1) - event.getX(0)).toDouble())).toFloat()
    }

    companion object {
        private const val NONE = 0
        private const val DRAG = 1
        private const val ZOOM = 2
    }
}

/*
 * Draws labelled regions over an image. Each start box is clamped to the view, outlined and tinted
 * blue. When the box at the same index in the end list differs, that end box is drawn in orange,
 * with a white arrow from the start box's centre to the end box's centre. setPoints replaces both
 * lists and picks the fill alpha from the box count, while setPoint replaces the start list with
 * one box. Both setters call invalidate, and onDraw rereads the lists and fill colours on every
 * pass.
 */
package com.brinotia.hypnos.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.ImageView
import com.brinotia.hypnos.R

/**
 * 模板标注 / 显示的 ImageView
 */
class TemplateImageView : ImageView {
    private val mColor = Color.parseColor("#3CB6E3")
    private var mFillColor = Color.argb(50, 60, 182, 227)
    private val mEndColor = Color.parseColor("#FFA500")
    private var mFillEndColor = Color.argb(50, 255, 165, 9)
    /**
     * Start boxes in view pixel coordinates; mEndRectFs holds their end boxes, paired by index,
     * and may be shorter than this list.
     */
    private val mRectFs = ArrayList<RectF>()
    private val mEndRectFs = ArrayList<RectF>()
    private val mDefaultRectF = RectF()
    private lateinit var mPaint: Paint
    private lateinit var mFillPaint: Paint
    private lateinit var mArrowPaint: Paint
    private lateinit var mTextPaint: Paint

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        /* 画笔样式 */
        mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mPaint.style = Paint.Style.STROKE
        mPaint.color = mColor
        // The box outline is 4dp wide, for example 8px at density 2.
        mPaint.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics)
        /* 填充样式 */
        mFillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mFillPaint.style = Paint.Style.FILL
        mFillPaint.color = mFillColor
        /* 箭头样式 */
        mArrowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mArrowPaint.style = Paint.Style.FILL
        mArrowPaint.color = Color.WHITE
        mArrowPaint.isAntiAlias = true
        // drawLine uses this 2dp width for the arrow shaft even though the style is FILL; the FILL
        // style is what fills the triangular head.
        mArrowPaint.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics)
        /* 文本样式 */
        val textSize: Float
        if (attrs != null) {
            // Reads the label size of the TemplateImageView styleable. If it is absent, the
            // default is TEXT_SIZE taken as pixels. The array is recycled once the value has been
            // read.
            textSize = context.obtainStyledAttributes(attrs, R.styleable.TemplateImageView, 0, 0).run {
                getDimensionPixelSize(R.styleable.TemplateImageView_labelTextSize, TEXT_SIZE.toInt()).toFloat().apply {
                    recycle()
                }
            }
        } else {
            textSize = TEXT_SIZE
        }
        mTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mTextPaint.textSize = textSize
        mTextPaint.color = mColor
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.drawRect(mDefaultRectF, mPaint)
        if (mRectFs.isNotEmpty()) {
            for (i in 0 until mRectFs.size) {
                val rectF = mRectFs[i]
                // Each edge is clamped only on its own side: a box (-20, 10, 1200, 90) in a
                // 1080-wide view is drawn as (0, 10, 1080, 90).
                val left = if (rectF.left < 0) 0f else rectF.left
                val top = if (rectF.top < 0) 0f else rectF.top
                val right = if (rectF.right > width) width.toFloat() else rectF.right
                val bottom = if (rectF.bottom > height) height.toFloat() else rectF.bottom
                /* 绘制矩形框 */
                mPaint.color = mColor
                canvas?.drawRect(left, top, right, bottom, mPaint)
                /* 填充颜色 */
                mFillPaint.color = mFillColor
                canvas?.drawRect(left, top, right, bottom, mFillPaint)

                /* 绘制另一个目标点框 */
                // A box without an end box (setPoint) ends where it starts.
                val endRectF = mEndRectFs.getOrElse(i) { rectF }
                val endLeft = if (endRectF.left < 0) 0f else endRectF.left
                val endTop = if (endRectF.top < 0) 0f else endRectF.top
                val endRight = if (endRectF.right > width) width.toFloat() else endRectF.right
                val endBottom = if (endRectF.bottom > height) height.toFloat() else endRectF.bottom

                // The comparison uses the clamped edges, so two boxes that differ only outside the
                // view count as equal and get no end box or arrow.
                if (left != endLeft ||
                    top != endTop ||
                    right != endRight ||
                    bottom != endBottom
                ) {
                    /* 绘制矩形框 */
                    mPaint.color = mEndColor
                    canvas?.drawRect(endLeft, endTop, endRight, endBottom, mPaint)
                    /* 填充颜色 */
                    mFillPaint.color = mFillEndColor
                    canvas?.drawRect(endLeft, endTop, endRight, endBottom, mFillPaint)

                    /* 绘制箭头 */
                    val sx = (left + right) / 2
                    val sy = (top + bottom) / 2
                    val ex = (endLeft + endRight) / 2
                    val ey = (endTop + endBottom) / 2
                    drawArrow(canvas, sx, sy, ex, ey)
                }
            }
        }
    }

    fun setPoints(points: List<RectF>, endPoints: List<RectF>) {
        mRectFs.clear()
        mRectFs.addAll(points)
        // Alpha drops from 50 to 10 out of 255 once there are more than 15 boxes, so many
        // overlapping fills stay see-through; exactly 15 boxes keeps 50.
        mFillColor = if (points.size > 15) {
            Color.argb(10, 60, 182, 227)
        } else {
            Color.argb(50, 60, 182, 227)
        }
        mFillEndColor = if (points.size > 15) {
            Color.argb(10, 255, 165, 9)
        } else {
            Color.argb(50, 255, 165, 9)
        }
        mEndRectFs.clear()
        mEndRectFs.addAll(endPoints)
        invalidate()
    }

    /**
     * Only the start list is replaced. mEndRectFs keeps what the last setPoints gave it, so an end
     * box at index 0 still pairs with the new box, and the fill colours stay as last chosen.
     */
    fun setPoint(left: Float, top: Float, right: Float, bottom: Float) {
        mRectFs.clear()
        mRectFs.add(RectF(left, top, right, bottom))
        invalidate()
    }

    private fun drawArrow(canvas: Canvas?, sx: Float, sy: Float, ex: Float, ey: Float) {
        // arrowLength and arrowHalfWidth are both 4dp, so awrad is atan(1), which is 45 degrees.
        // Each side of the head is sqrt(2) * 4dp long. At density 2 that is 8px each way and about
        // 11.3px per side.
        val arrowLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics) * 2

        val arrowHalfWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics) * 2.0
        val x: Float
        val y: Float
        val awrad = Math.atan(arrowHalfWidth / arrowLength)
        // The shaft vector is turned by +45 degrees and scaled to the side length, and subtracting
        // it from the tip gives one back corner. For a shaft from (0, 0) to (100, 0) at density 2
        // the vector becomes (8, 8), so the corner is (92, -8); the -45 degree turn below gives
        // (92, 8).
        val arrXY1 = rotateVec(ex - sx, ey - sy, awrad, true, Math.sqrt(arrowHalfWidth * arrowHalfWidth + (arrowLength * arrowLength).toDouble()))
        val arrXY2 = rotateVec(ex - sx, ey - sy, -awrad, true, Math.sqrt(arrowHalfWidth * arrowHalfWidth + (arrowLength * arrowLength).toDouble()))

        x = (ex - arrXY1[0]).toFloat()
        y = (ey - arrXY1[1]).toFloat()

        val x_3 = (ex - arrXY2[0]).toFloat() // (x3,y3)是第三个点
        val y_3 = (ey - arrXY2[1]).toFloat()

        canvas?.drawLine(sx, sy, ex, ey, mArrowPaint) // 画线

        val triangle = Path() // 画三角形
        triangle.moveTo(ex, ey)
        triangle.lineTo(x, y)
        triangle.lineTo(x_3, y_3)
        triangle.close()

        canvas?.drawPath(triangle, mArrowPaint)
    }

    /**
     * Returns the vector (px, py) rotated by ang radians and rescaled to newLen; when isChLen is
     * false both entries stay 0.
     */
    private fun rotateVec(px: Float, py: Float, ang: Double, isChLen: Boolean, newLen: Double): DoubleArray {
        var result = DoubleArray(2)

        // 矢量旋转函数，参数含义分别是x分量、y分量、旋转角、是否改变长度、新长度。
        val vx = px * Math.cos(ang) - py * Math.sin(ang)
        val vy = px * Math.sin(ang) + py * Math.cos(ang)
        if (isChLen) {
            val d = Math.sqrt(vx * vx + vy * vy)
            result[0] = vx / d * newLen
            result[1] = vy / d * newLen
        }

        return result
    }

    private companion object {
        /**
         * Fallback label size, used directly as pixels without density scaling.
         */
        const val TEXT_SIZE = 48f
    }
}

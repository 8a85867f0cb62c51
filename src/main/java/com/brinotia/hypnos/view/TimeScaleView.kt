/*
 * Draws a ruler along the top of the view: one vertical tick and a number label for every ten
 * units from mMin to mMax, spaced evenly over the full width. Each constructor creates both paints
 * and sets mMin before init styles them. onMeasure takes the whole size offered, and setMax
 * changes the range and redraws. A drag that follows a touch-down stores its x position in
 * mProgress.
 */
package com.brinotia.hypnos.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class TimeScaleView : View {

    private var mTextPaint: Paint
    private var mLinePaint: Paint
    /**
     * Tick length in pixels; labels sit 10px plus their own height below the bottoms of the ticks.
     */
    private var mLineHeight = 48f
    private var mProgress = 10f
    private var mMax = 100
    private var mCanMove = false
    private var mMin: Int

    constructor(context: Context) : super(context) {
        mTextPaint = Paint()
        mLinePaint = Paint()
        mMin = 0
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        mTextPaint = Paint()
        mLinePaint = Paint()
        mMin = 0
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        mTextPaint = Paint()
        mLinePaint = Paint()
        mMin = 0
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int, defStyleRes: Int) : super(context, attrs, defStyle, defStyleRes) {
        mTextPaint = Paint()
        mLinePaint = Paint()
        mMin = 0
        init()
    }

    private fun init() {
        mLinePaint.apply {
            color = Color.parseColor("#FF6E40")
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = 4f
        }
        mTextPaint.apply {
            color = Color.parseColor("#FF6E40")
            isAntiAlias = true
            style = Paint.Style.FILL
            strokeWidth = 2f
            textSize = 30f
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // This replaces the size set by super.onMeasure. AT_MOST takes the whole offered size, and
        // UNSPECIFIED keeps the size super.onMeasure chose.
        setMeasuredDimension(setMeasureWidth(widthMeasureSpec), setMeasureHeight(heightMeasureSpec))
    }

    private fun setMeasureHeight(measureSpec: Int): Int = MeasureSpec.getMode(measureSpec).run {
        var result = MeasureSpec.getSize(measureSpec)
        when (this) {
            MeasureSpec.EXACTLY -> result
            // The minimum of Integer.MAX_VALUE and the size is always the size, so AT_MOST yields
            // the offered limit.
            MeasureSpec.AT_MOST -> result = Integer.MAX_VALUE.coerceAtMost(result)
            // measuredHeight holds what super.onMeasure just set, which is why onMeasure calls
            // super first.
            MeasureSpec.UNSPECIFIED -> result = measuredHeight
        }
        result
    }

    private fun setMeasureWidth(measureSpec: Int): Int = MeasureSpec.getMode(measureSpec).run {
        var result = MeasureSpec.getSize(measureSpec)
        when (this) {
            MeasureSpec.EXACTLY -> result
            MeasureSpec.AT_MOST -> result = Integer.MAX_VALUE.coerceAtMost(result)
            MeasureSpec.UNSPECIFIED -> result = measuredWidth
        }
        result
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        // number of scale marks drawn so far; one mark per ten units
        var scaleIndex = 0
        // With mMin at 0 the test passes at 0, 10, 20 and so on. An mMax of 100 gives 11 marks
        // labelled 0 to 10, and an mMax of 105 also gives 11 marks, spaced width / 10.5 apart.
        for (i in mMin..mMax){
            if (i / 10 == scaleIndex) {
                val text = "${i / 10}"
                val rect = Rect()
                mTextPaint.getTextBounds(text, 0, text.length, rect)
                // Each label starts at its line, width / (mMax / 10) apart: at width 1100 the fifth
                // label and its line sit at 550.
                canvas.drawText(text, 1f * (width * scaleIndex) / (mMax / 10f), 10f + rect.height() + mLineHeight, mTextPaint)

                val x = 1f * (width * scaleIndex) / (mMax / 10f)
                // The last line lands at x = width, so half of its stroke and its label are cut off.
                canvas.drawLine(x, 0f, x, mLineHeight, mLinePaint)
                scaleIndex++
            }
        }
        canvas.restore()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            // Returning true for ACTION_DOWN keeps the gesture's later MOVE events coming to this
            // view.
            MotionEvent.ACTION_DOWN -> mCanMove = true
            MotionEvent.ACTION_MOVE -> {
                if (!mCanMove) return false
                // Progress is the touch x in view pixels, shifted left by 10.
                mProgress = event.x - 10
                invalidate()
            }
        }
        return true
    }

    /**
     * Only a redraw is requested, because the measured size does not depend on mMax.
     */
    fun setMax(max: Int) {
        mMax = max
        invalidate()
    }
}

/*
 * Stand-in for ch.halcyon.squareprogressbar.SquareProgressBar (the SquareProgressBar library, not
 * served here), with only the members the app calls.
 */
package ch.halcyon.squareprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Shows an image with a progress line along its edge. The line starts at the top centre and runs
 * clockwise; at 25 it has covered a quarter of the edge, at 100 the whole square.
 */
public class SquareProgressBar extends View {

    private Drawable mImage;
    private int mProgress;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mEdge = new Path();
    private final Path mLine = new Path();

    public SquareProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.GREEN);
        setWidth(10);
    }

    /** The image inside the line, drawn over the whole view inset by the line's width. */
    public void setImageDrawable(Drawable drawable) {
        mImage = drawable;
        invalidate();
    }

    /** The line's width in dp. */
    public void setWidth(int width) {
        mPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width,
                getResources().getDisplayMetrics()));
        invalidate();
    }

    /** The line's colour, e.g. "#CC5833". */
    public void setColor(String color) {
        mPaint.setColor(Color.parseColor(color));
        invalidate();
    }

    /** The part of the edge the line covers, from 0 to 100. */
    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = mPaint.getStrokeWidth();
        int width = getWidth();
        int height = getHeight();
        if (mImage != null) {
            mImage.setBounds((int) stroke, (int) stroke, width - (int) stroke, height - (int) stroke);
            mImage.draw(canvas);
        }
        // The edge runs through the middle of the line, from the top centre clockwise.
        float half = stroke / 2;
        mEdge.reset();
        mEdge.moveTo(width / 2f, half);
        mEdge.lineTo(width - half, half);
        mEdge.lineTo(width - half, height - half);
        mEdge.lineTo(half, height - half);
        mEdge.lineTo(half, half);
        mEdge.lineTo(width / 2f, half);
        PathMeasure measure = new PathMeasure(mEdge, false);
        mLine.reset();
        // getSegment keeps the line within the edge and draws nothing below 0.
        measure.getSegment(0, measure.getLength() * mProgress / 100f, mLine, true);
        canvas.drawPath(mLine, mPaint);
    }
}

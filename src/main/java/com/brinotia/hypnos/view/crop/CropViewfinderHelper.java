/*
 * Draws white L-shaped marks at the four corners of a rectangle, two lines per corner, and leaves
 * the caller's paint set to white with the new stroke width.
 */
package com.brinotia.hypnos.view.crop;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class CropViewfinderHelper {
    /**
     * Converts density-independent pixels to pixels, rounding to nearest: 20 dp at density 2.0
     * gives (int)(40.5) = 40.
     */
    private int dip2px(View view, float dpValue) {
        final float scale = view.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public void drawViewfinder(CropViewfinder view, Canvas canvas, RectF viewfinderRectF, Paint maskPaint){
        // Arms are 20 dp long and 4 dp thick, which is 40 px and 8 px at density 2.0.
        float armLength = dip2px(view, 20);
        float lineWidth = dip2px(view, 4);
        maskPaint.setStrokeWidth(lineWidth);
        maskPaint.setColor(Color.WHITE);

            /*
             * - └ - ┘
             */
        canvas.drawLine(viewfinderRectF.left, viewfinderRectF.top + lineWidth / 2, viewfinderRectF.left + armLength, viewfinderRectF.top + lineWidth / 2, maskPaint);
        // Each line is inset from its edge by half the stroke width, because a stroke is centered
        // on its line. With an 8 px stroke the line sits 4 px inside, so the whole stroke stays
        // within the rectangle.
        canvas.drawLine(viewfinderRectF.left + lineWidth / 2, viewfinderRectF.top, viewfinderRectF.left + lineWidth / 2, viewfinderRectF.top + armLength, maskPaint);
        canvas.drawLine(viewfinderRectF.left, viewfinderRectF.bottom - lineWidth / 2, viewfinderRectF.left + armLength, viewfinderRectF.bottom - lineWidth / 2, maskPaint);
        canvas.drawLine(viewfinderRectF.left + lineWidth / 2, viewfinderRectF.bottom, viewfinderRectF.left + lineWidth / 2, viewfinderRectF.bottom - armLength, maskPaint);
        canvas.drawLine(viewfinderRectF.right, viewfinderRectF.top + lineWidth / 2, viewfinderRectF.right - armLength, viewfinderRectF.top + lineWidth / 2, maskPaint);
        canvas.drawLine(viewfinderRectF.right - lineWidth / 2, viewfinderRectF.top, viewfinderRectF.right - lineWidth / 2, viewfinderRectF.top + armLength, maskPaint);
        canvas.drawLine(viewfinderRectF.right, viewfinderRectF.bottom - lineWidth / 2, viewfinderRectF.right - armLength, viewfinderRectF.bottom - lineWidth / 2, maskPaint);
        canvas.drawLine(viewfinderRectF.right - lineWidth / 2, viewfinderRectF.bottom, viewfinderRectF.right - lineWidth / 2, viewfinderRectF.bottom - armLength, maskPaint);
    }
}

/*
 * Rewrites a touch event's location from CropView coordinates into the unscaled coordinates of its
 * content child, so children get touches that match what they draw through the view's matrix.
 */
package com.brinotia.hypnos.view.crop;

import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public class CropTouchEventDispatcher {
    public static MotionEvent dispatchTouchEvent(CropView cropView, MotionEvent ev) {
        View contentView = cropView.getContentView();
        if(contentView != null) {
            RectF contentDrawingRectF = new RectF();
            contentDrawingRectF.left = contentView.getLeft();
            contentDrawingRectF.top = contentView.getTop();
            contentDrawingRectF.right = contentView.getLeft() + contentView.getWidth();
            contentDrawingRectF.bottom = contentView.getTop() + contentView.getHeight();

            RectF contentRectF = cropView.getContentRectFInScreen();
            RectF frameRectF = cropView.getRectFInScreen();

            float newX = ev.getX();
            float newY = ev.getY();
            RectF diff = new RectF();
            diff.left = contentRectF.left - frameRectF.left;
            diff.top = contentRectF.top - frameRectF.top;
            diff.right = diff.left + contentRectF.width();
            diff.bottom = diff.top + contentRectF.height();

            // Subtracts the displayed content's offset inside the frame, then scales by drawn size
            // over displayed size. Content 1000 px wide, shown 500 px wide at offset 100, maps a
            // touch at x=350 to (350-100)*1000/500 = 500.
            newX = (newX - diff.left) * contentDrawingRectF.width() / diff.width();
            newY = (newY - diff.top) * contentDrawingRectF.height() / diff.height();

            // setLocation changes the passed event itself, and that same instance is returned.
            ev.setLocation(newX, newY);
        }

        return ev;
    }
}

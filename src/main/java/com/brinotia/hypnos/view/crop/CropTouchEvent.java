/*
 * Turns touches on a CropView into panning of its content matrix. Every event is also fed to a
 * scale gesture detector, created once for the first view seen. onTouch averages all pointers into
 * one focus point and remembers it between calls. On each move, getMovePosition clips the focus
 * delta for the view's Mode against the viewfinder, and the result is post-translated into the
 * view's matrix. The last point and pointer count persist across calls, so one instance must
 * handle one view's events in order.
 */
package com.brinotia.hypnos.view.crop;

import android.graphics.RectF;
import android.view.MotionEvent;

public class CropTouchEvent {
    /**
     * Pointer count seen on the previous event. It is reset to 0 on up or cancel, so the next
     * gesture starts by re-seeding the last focus point.
     */
    private int mLastPointCount = 0;
    private CropScaleGestureDetector scaleGestureDetector = null;
    private float mLastX;
    private float mLastY;

	/**
	 * Returns false only when the view is null or touch is disabled; otherwise it consumes the
	 * event by returning true. The detector is fed before the pan math, so both see the same
	 * event.
	 */
	public boolean onTouch(CropView matrixFrame, MotionEvent event)
    {
        if(scaleGestureDetector == null) {
            scaleGestureDetector = CropScaleGestureDetector.create(matrixFrame);
        }

        if(matrixFrame == null){
            return false;
        }
        if(!matrixFrame.isTouchEnable()){
            return false;
        }

        if(scaleGestureDetector != null) {
            scaleGestureDetector.onTouchEvent(event);
        }
        
        float x = 0, y = 0;
        // 拿到触摸点的个数
        final int pointerCount = event.getPointerCount();
        // 得到多个触摸点的x与y均值
        for (int i = 0; i < pointerCount; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x = x / pointerCount;
        y = y / pointerCount;

        // Re-seeds the last point whenever fingers are added or lifted, because the mean jumps.
        // One finger at x=100 plus a second at x=300 moves the mean to 200, which would otherwise
        // become a sudden 100 px pan.
        if (mLastPointCount != pointerCount) {
            mLastX = x;
            mLastY = y;
        }
        mLastPointCount = pointerCount;

        RectF rectF = matrixFrame.getMatrixRectF();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The parent is told not to intercept only when the mapped content is larger than
                // the view, so a scrolling container cannot take over the drag.
                if (rectF.width() > matrixFrame.getWidth() || rectF.height() > matrixFrame.getHeight()) {
                    matrixFrame.getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (rectF.width() > matrixFrame.getWidth() || rectF.height() > matrixFrame.getHeight()) {
                    matrixFrame.getParent().requestDisallowInterceptTouchEvent(true);
                }

                float dx = x - mLastX, dy = y - mLastY;
                float newDx = dx, newDy = dy;
                boolean isCanDrag = false;
                // A null result (moving is off) or a clipped delta of (0,0) leaves the matrix
                // untouched.
                float[] position = getMovePosition(matrixFrame, dx, dy);
                if (position != null && (position[0] != 0 || position[1] != 0)) {
                    isCanDrag = true;
                    newDx = position[0];
                    newDy = position[1];
                }

                if (isCanDrag) {
                    matrixFrame.getMatrix().postTranslate(newDx, newDy);
                    matrixFrame.invalidate();
                }
                // The last point advances even when no translation was applied, so a clipped drag
                // does not pile up and jump later.
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mLastPointCount = 0;
                break;
        }
        return true;
    }

    /**
     * Returns the delta clipped for the current Mode, or null when moving is off. RECT keeps the
     * content covering the viewfinder: with content left at 50, viewfinder left at 100 and dx 80,
     * the left edge would land at 130, so dx becomes 50 and the edge stops at 100.
     */
    private float[] getMovePosition(CropView matrixFrame, float dx, float dy) {
        if(!matrixFrame.isCanMove()){
            return null;
        }

        CropView.Mode mode = matrixFrame.getMode();

        if(mode == CropView.Mode.RECT){
            RectF contentRectF = matrixFrame.getContentRectFInScreen();
            RectF viewfinder = matrixFrame.getViewfinderRectFInScreen();

            if(contentRectF.left + dx > viewfinder.left){
                dx = viewfinder.left - contentRectF.left;
            }
            else if(contentRectF.right + dx < viewfinder.right){
                dx = viewfinder.right - contentRectF.right;
            }

            if(contentRectF.top + dy > viewfinder.top){
                dy = viewfinder.top - contentRectF.top;
            }
            else if(contentRectF.bottom + dy < viewfinder.bottom){
                dy = viewfinder.bottom - contentRectF.bottom;
            }
        }
        else if(mode == CropView.Mode.FREE){
            // FREE mode: movement is not constrained
        }
        else {
            RectF contentRectF = matrixFrame.getContentRectFInScreen();
            RectF viewfinder = matrixFrame.getViewfinderRectFInScreen();

            // DEFAULT mode clips each axis on its own. Content narrower than the viewfinder is
            // kept inside it; wider content is kept covering it, as in RECT.
            if(viewfinder.width() > contentRectF.width() ){
                if(contentRectF.left + dx < viewfinder.left) {
                    dx = viewfinder.left - contentRectF.left;
                }
                else if(contentRectF.right + dx > viewfinder.right) {
                    dx = viewfinder.right - contentRectF.right;
                }
            }
            else {
                if(contentRectF.left + dx > viewfinder.left) {
                    dx = viewfinder.left - contentRectF.left;
                }
                else if(contentRectF.right + dx < viewfinder.right) {
                    dx = viewfinder.right - contentRectF.right;
                }
            }

            if(viewfinder.height() > contentRectF.height() ){
                if(contentRectF.top + dy < viewfinder.top) {
                    dy = viewfinder.top - contentRectF.top;
                }
                else if(contentRectF.bottom + dy > viewfinder.bottom) {
                    dy = viewfinder.bottom - contentRectF.bottom;
                }
            }
            else {
                if(contentRectF.top + dy > viewfinder.top) {
                    dy = viewfinder.top - contentRectF.top;
                }
                else if(contentRectF.bottom + dy < viewfinder.bottom) {
                    dy = viewfinder.bottom - contentRectF.bottom;
                }
            }
        }

        float[] position = new float[2];
        position[0] = dx;
        position[1] = dy;

        return position;
    }
}

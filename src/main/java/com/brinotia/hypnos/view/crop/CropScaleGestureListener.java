/*
 * Applies pinch gestures to a CropView's matrix. Each onScale step scales around the pinch focus,
 * clamped between the view's minimum and maximum matrix scale, then translates the content so it
 * keeps its required relation to the viewfinder in the current mode. In RECT mode the content must
 * cover the viewfinder; in FREE mode no correction is made; in other modes each axis keeps the
 * content inside the viewfinder when the viewfinder is larger, and covering it otherwise.
 * onScaleBegin turns the view's move flag off and onScaleEnd turns it back on, so the flag is off
 * for the span of a pinch.
 */
package com.brinotia.hypnos.view.crop;

import android.graphics.RectF;
import android.view.ScaleGestureDetector;

/**
 * 缩放手势监听器
 */
public final class CropScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
    private CropView matrixFrame = null;

    public CropScaleGestureListener(CropView frame) {
        matrixFrame = frame;
    }


    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (matrixFrame == null) {
            return false;
        }
        // 当前缩放系数
        float matrixScale = matrixFrame.getMatrixScale();
        // 获取预计缩放大小
        float matrixScaleAdd = detector.getScaleFactor();
        // Scaling proceeds only toward a limit not yet reached: up while below the maximum, down
        // while above the minimum. Otherwise nothing changes, but true is still returned, so the
        // detector measures the next factor from this event instead of accumulating the pinch.
        if ((matrixScale < matrixFrame.getMaxMatrixScale() && matrixScaleAdd > 1)
                || (matrixScale > matrixFrame.getMinMatrixScale() && matrixScaleAdd < 1)) {
            //当缩放后的系数小于最小系数
            if ((matrixScale * matrixScaleAdd) < matrixFrame.getMinMatrixScale()) {
                matrixScaleAdd = matrixFrame.getMinMatrixScale() / matrixScale;
            }
            //当缩放后的系数大于最大系数
            if ((matrixScale * matrixScaleAdd) > matrixFrame.getMaxMatrixScale()) {
                // For example, with scale 2.8, maximum 3 and factor 1.2 the product 3.36
                // overshoots, so the factor becomes 3/2.8, about 1.071, and the result lands
                // exactly on the maximum.
                matrixScaleAdd = matrixFrame.getMaxMatrixScale() / matrixScale;
            }
            // Scaling about the focus keeps the point between the fingers fixed on screen; the
            // edge corrections below are applied after it, using the rectangles as already scaled.
            matrixFrame.getMatrix().postScale(matrixScaleAdd, matrixScaleAdd, detector.getFocusX(), detector.getFocusY());

            //当缩放时，手动调整内容位置，处理界限越界问题
            if (matrixFrame.getMode() == CropView.Mode.RECT) {

                //纠正图片位置
                float dX = 0;
                float dY = 0;
                //取得图片和容器
                RectF contentRectF = matrixFrame.getContentRectFInScreen();
                RectF cropFrameRectF = matrixFrame.getViewfinderRectFInScreen();
                //当图形左侧超过容器左侧时
                if (contentRectF.left + dX > cropFrameRectF.left) {
                    dX = cropFrameRectF.left - contentRectF.left;
                } else if (contentRectF.right + dX < cropFrameRectF.right) {
                    //当图形右侧超过容器右侧时
                    dX = cropFrameRectF.right - contentRectF.right;
                }
                //当图形顶部超过容器顶部时
                if (contentRectF.top + dY > cropFrameRectF.top) {
                    dY = cropFrameRectF.top - contentRectF.top;
                } else if (contentRectF.bottom + dY < cropFrameRectF.bottom) {
                    //当图形底部超过容器底部时
                    dY = cropFrameRectF.bottom - contentRectF.bottom;
                }
                matrixFrame.getMatrix().postTranslate(dX, dY);

            } else if (matrixFrame.getMode() != CropView.Mode.FREE) {
                float dX = 0;
                float dY = 0;
                RectF contentRectF = matrixFrame.getContentRectFInScreen();
                RectF cropFrameRectF = matrixFrame.getViewfinderRectFInScreen();
                //当容器的宽度大于图形的宽度时
                if (cropFrameRectF.width() > contentRectF.width()) {
                    //当左侧超过容器时
                    if (contentRectF.left + dX < cropFrameRectF.left) {
                        dX = cropFrameRectF.left - contentRectF.left;
                    } else if (contentRectF.right + dX > cropFrameRectF.right) {
                        //当右侧超过容器时
                        dX = cropFrameRectF.right - contentRectF.right;
                    }
                } else {
                    //当图形的左侧大于容器的左侧时
                    if (contentRectF.left + dX > cropFrameRectF.left) {
                        dX = cropFrameRectF.left - contentRectF.left;
                    } else if (contentRectF.right + dX < cropFrameRectF.right) {
                        //当图形的右侧小于容器的右侧时
                        dX = cropFrameRectF.right - contentRectF.right;
                    }
                }
                //当容器的高度大于图形的高度时
                if (cropFrameRectF.height() > contentRectF.height()) {
                    //当顶部超过容器时
                    if (contentRectF.top + dY < cropFrameRectF.top) {
                        dY = cropFrameRectF.top - contentRectF.top;
                    } else if (contentRectF.bottom + dY > cropFrameRectF.bottom) {
                        dY = cropFrameRectF.bottom - contentRectF.bottom;
                    }
                } else {
                    //当图形的顶部大于容器的顶部时
                    if (contentRectF.top + dY > cropFrameRectF.top) {
                        dY = cropFrameRectF.top - contentRectF.top;
                    } else if (contentRectF.bottom + dY < cropFrameRectF.bottom) {
                        dY = cropFrameRectF.bottom - contentRectF.bottom;
                    }
                }
                matrixFrame.getMatrix().postTranslate(dX, dY);
            }
            matrixFrame.invalidate();
        }
        return true;
    }

    /**
     * 用于当使用多于一个手指时，阻止图片移动
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true lets the detector go on to deliver onScale; with no view the gesture is
        // ignored.
        if (matrixFrame == null) {
            return false;
        }
        matrixFrame.setCanMove(false);
        return true;
    }

    /**
     * 缩放结束后恢复图片移动
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Pairs with onScaleBegin, so moving is off only while a pinch is in progress.
        matrixFrame.setCanMove(true);
    }
}

/*
 * A ScaleGestureDetector that can only be built through create, which wires it to a
 * CropScaleGestureListener for the given CropView and returns null when the view is null.
 */
package com.brinotia.hypnos.view.crop;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * 缩放手势探测器
 */
public final class CropScaleGestureDetector extends ScaleGestureDetector {

    public static CropScaleGestureDetector create(CropView frame) {
        if (frame == null) {
            return null;
        }
        return new CropScaleGestureDetector(frame.getContext(), new CropScaleGestureListener(frame));
    }

    private CropScaleGestureDetector(Context context, OnScaleGestureListener listener) {
        super(context, listener);
    }

}

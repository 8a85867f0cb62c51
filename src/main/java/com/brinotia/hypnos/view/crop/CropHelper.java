/*
 * Works out where a viewfinder rectangle and a content rectangle overlap, expressed twice: as
 * fractions of the content's size and as fractions of the viewfinder's size. crop calls
 * relativeRectF once each way, then normalizeRectF divides each result by the size of its
 * reference rectangle, and both results go to the callback synchronously.
 */
package com.brinotia.hypnos.view.crop;

import android.graphics.RectF;
import android.view.View;

public class CropHelper {

    /**
     * 获取src与dest相交部分相对于dest左上角的位置
     */
    private RectF relativeRectF(RectF src, RectF dest) {
        RectF result = new RectF();
        // Edges are measured from dest's top-left corner; when src starts before dest the overlap
        // starts at 0, and a far edge lying left of or above dest is clamped to 0.
        if (dest.left > src.left) {
            result.left = 0;
        } else {
            result.left = src.left - dest.left;
        }
        result.right = Math.min(src.right, dest.right) - dest.left;
        if (result.right < 0) {
            result.right = 0;
        }

        if (dest.top > src.top) {
            result.top = 0;
        } else {
            result.top = src.top - dest.top;
        }
        result.bottom = Math.min(src.bottom, dest.bottom) - dest.top;
        if (result.bottom < 0) {
            result.bottom = 0;
        }
        return result;

    }

    /**
     * 将rect的比例缩小w,h;
     */
    private void normalizeRectF(RectF rect, float w, float h) {
        rect.left = rect.left / w;
        rect.top = rect.top / h;
        rect.right = rect.right / w;
        rect.bottom = rect.bottom / h;
    }

    public void crop(View view, RectF contentRect, RectF viewfinderRect,
                     OnCropListener listener) {
        float width = contentRect.width();
        float height = contentRect.height();
        // For example, content (0,0,200,100) and viewfinder (50,20,150,80) give (50,20,150,80)
        // here, which normalizing by 200x100 turns into (0.25,0.2,0.75,0.8); the reverse call
        // gives (0,0,100,60), normalized by 100x60 to (0,0,1,1).
        RectF relativeContentRect = relativeRectF(viewfinderRect, contentRect);
        RectF relativeViewfinderRect = relativeRectF(contentRect, viewfinderRect);

        normalizeRectF(relativeContentRect, width, height);
        normalizeRectF(relativeViewfinderRect, viewfinderRect.width(), viewfinderRect.height());

        listener.onHandleCropListener(view, relativeContentRect, relativeViewfinderRect);
    }

    @FunctionalInterface
    public interface OnCropListener {
        /**
         * 返回取景框在内容中的相对位置和内容在取景框中的相对位置（均按各自尺寸归一化）
         *
         * @param view
         * @param relativeContentRect  取景框与内容相交部分在内容中的相对位置
         * @param relativeViewfinderRect 取景框与内容相交部分在取景框中的相对位置
         */
        void onHandleCropListener(View view, RectF relativeContentRect, RectF relativeViewfinderRect);
    }
}

/*
 * Renders the part of an ImageView's drawable picked out by normalized rectangles into a new
 * bitmap of a requested size, and can also save that bitmap as a full-quality JPEG file. The
 * bitmap crop runs on the calling thread and reports straight to an OnCropBitmapListener. The file
 * crop chains into it, compresses on a new thread, and hands the result back through a static
 * Handler, which picks the success or error callback from the Request it receives. Both entry
 * points scale the caller's rectangles in place, so the rectangles passed in are changed after a
 * call.
 */
package com.brinotia.hypnos.view.crop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 剪切工具
 */
public class CropImageViewHelper {

    /**
     * 缩放一个rectF
     */
    private static void scaleRectF(RectF rectF, float scale_w, float scale_h) {
        // Multiplies each edge in place, turning fractions into pixels; for example
        // (0.25,0.2,0.75,0.8) scaled by 400 and 200 becomes (100,40,300,160).
        rectF.left = rectF.left * scale_w;
        rectF.top = rectF.top * scale_h;
        rectF.right = rectF.right * scale_w;
        rectF.bottom = rectF.bottom * scale_h;
    }


    private static Bitmap getImageViewBitmap(ImageView imageView) {
        return imageView == null ? null : drawableToBitmap(imageView
                .getDrawable());

    }

    @SuppressWarnings("deprecation")
    private static Bitmap drawableToBitmap(Drawable drawable) {
        // Copies the drawable at its intrinsic size, keeping alpha only when it is not opaque;
        // RGB_565 uses two bytes per pixel against four. A drawable without an intrinsic size
        // reports -1, which makes createBitmap throw; crop catches that and reports it through
        // onError.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Created at class initialization with that thread's Looper, so both file-crop callbacks run
     * there rather than on the saving thread. Messages whose obj is not a Request are dropped.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.obj == null) {
                return;
            }
            if (!(msg.obj instanceof Request)) {
                return;
            }
            Request request = (Request) msg.obj;
            // A null throwable marks success; the success object is cast to the type the matching
            // listener expects, a path string for files and a bitmap for bitmaps.
            if (request.throwable == null) {
                if (request.listener instanceof OnCropFileListener) {
                    ((OnCropFileListener) request.listener)
                            .onSuccess((String) request.success);
                } else if (request.listener instanceof OnCropBitmapListener) {
                    ((OnCropBitmapListener) request.listener)
                            .onSuccess((Bitmap) request.success);
                }
            } else {
                if (request.listener instanceof OnCropFileListener) {
                    ((OnCropFileListener) request.listener)
                            .onError(request.throwable);
                } else if (request.listener instanceof OnCropBitmapListener) {
                    ((OnCropBitmapListener) request.listener)
                            .onError(request.throwable);
                }
            }
        }
    };

    private static void saveBitmap(final String outputFile,
                                   final Bitmap bitmap, final OnCropFileListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request request = new Request();
                request.listener = listener;
                request.success = outputFile;
                try {
                    OutputStream outputStream = new FileOutputStream(
                            outputFile);
                    // 保存为JPEG
                    boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                            outputStream);
                    outputStream.close();
                    // The stream is closed before the check, and a false result from compress is
                    // turned into an IOException so it reaches onError in the same way as a write
                    // failure.
                    if (!saved) {
                        throw new IOException("compress failed: " + outputFile);
                    }
                    handler.obtainMessage(0, request)
                            .sendToTarget();
                } catch (IOException e) {
                    request.throwable = e;
                    handler.obtainMessage(0, request)
                            .sendToTarget();
                } finally {
                    // Runs on both paths after the message is queued, so the cropped bitmap cannot
                    // be used once saving has been attempted.
                    bitmap.recycle();
                }


            }
        }).start();
    }


    public static void crop(final String outputFile, ImageView imageView, RectF relativeViewfinderRect, RectF relativeContentRect, int outputWidth, int outputHeight,
                            int outputBackgroundColor, final OnCropFileListener listener) {
        // With no listener there is nowhere to report, so nothing is cropped or saved.
        if (listener == null) {
            return;
        }
        crop(imageView, relativeViewfinderRect, relativeContentRect, outputWidth, outputHeight,
                outputBackgroundColor, new OnCropBitmapListener() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        saveBitmap(outputFile, bitmap,
                                listener);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Crop failures skip the handler and reach the file listener directly on
                        // the calling thread; only save results pass through the handler.
                        listener.onError(e);
                    }

                });
    }


    public static void crop(ImageView imageView, RectF relativeViewfinderRect, RectF relativeContentRect, int outputWidth, int outputHeight,
                            int outputBackgroundColor, OnCropBitmapListener listener) {
        // Returns silently on a null view or listener. Every failure below, including a missing
        // drawable, a drawable with no intrinsic size or a non-positive output size, ends in
        // onError.
        if (imageView == null || listener == null) {
            return;

        }
        try {
            // 1、创建位图
            Bitmap outputBitmap = Bitmap.createBitmap(outputWidth,
                    outputHeight, Bitmap.Config.ARGB_8888);

            Bitmap srcBitmap = getImageViewBitmap(imageView);
            // 源图大小
            float width_before = srcBitmap.getWidth();
            float height_before = srcBitmap.getHeight();
            // 将relativeContentRect 按源图的大小换算, relativeViewfinderRect 按输出大小换算
            scaleRectF(relativeContentRect, width_before, height_before);
            // Continuing the example, a 100x60 output with viewfinder (0,0,1,1) maps the 200x120
            // source region at (100,40) onto the whole output, shrinking it by half; any output
            // area outside the viewfinder keeps the background colour.
            scaleRectF(relativeViewfinderRect, outputWidth, outputHeight);
            // 2、初始化画布
            Canvas canvas = new Canvas(outputBitmap);
            // 画布颜色
            canvas.drawColor(outputBackgroundColor);
            Rect mSrcRect;
            // 切割 未被遮罩的部分
            mSrcRect = new Rect();
            // Source edges are truncated toward zero, so an edge at 100.7 becomes 100.
            mSrcRect.left = (int) relativeContentRect.left;
            mSrcRect.top = (int) relativeContentRect.top;
            mSrcRect.right = (int) relativeContentRect.right;
            mSrcRect.bottom = (int) relativeContentRect.bottom;
            Paint mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setFilterBitmap(true);
            // 画位图
            canvas.drawBitmap(srcBitmap, mSrcRect, relativeViewfinderRect, mPaint);
            // 回调
            listener.onSuccess(outputBitmap);
            // srcBitmap is the fresh copy made by drawableToBitmap, so recycling it leaves the
            // ImageView's own drawable untouched; the output bitmap belongs to the listener.
            srcBitmap.recycle();
        } catch (Exception e) {
            listener.onError(e);
        }
    }


    /**
     * Carries one result from the saving thread to the handler: the listener to call, the error if
     * any, and the success value.
     */
    private static class Request {
        private Object listener;
        private Throwable throwable = null;
        private Object success = null;
    }

    public interface OnCropFileListener {
        void onSuccess(String outputFile);

        void onError(Throwable e);
    }

    public interface OnCropBitmapListener {
        void onSuccess(Bitmap outputBitmap);

        void onError(Throwable e);
    }
}

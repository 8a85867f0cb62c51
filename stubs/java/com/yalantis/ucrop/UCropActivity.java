/*
 * Stand-in for com.yalantis.ucrop.UCropActivity (the uCrop library, not served here). Instead of
 * the library's interactive crop screen it crops at once: the largest centred area of the
 * requested ratio, scaled down to the maximum result size.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the image of the request started by {@link UCrop#start(Activity)} on create and finishes
 * right away: RESULT_OK with the output uri and the cropped area (offset and size in source
 * pixels), or {@link UCrop#RESULT_ERROR} with the error when the image can't be read or written.
 */
public class UCropActivity extends Activity {

    /** Gesture masks of {@link UCrop.Options#setAllowedGestures(int, int, int)}. */
    public static final int NONE = 0;
    public static final int SCALE = 1;
    public static final int ROTATE = 2;
    public static final int ALL = 3;

    private static final int COMPRESS_QUALITY = 90;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Uri input = request.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri output = request.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try {
            Rect area = crop(request, input, output);
            setResult(RESULT_OK, new Intent()
                    .putExtra(UCrop.EXTRA_OUTPUT_URI, output)
                    .putExtra(UCrop.EXTRA_OUTPUT_OFFSET_X, area.left)
                    .putExtra(UCrop.EXTRA_OUTPUT_OFFSET_Y, area.top)
                    .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, area.width())
                    .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, area.height()));
        } catch (Exception e) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        finish();
    }

    /**
     * Writes the crop to output and returns the cropped area in source pixels. For a 1600x1600
     * image at 9:16 the area is 900x1600 at (350, 0); with a maximum of 450x800 it is written at
     * 450x800.
     */
    private Rect crop(Intent request, Uri input, Uri output) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(input, bounds);
        int width = bounds.outWidth;
        int height = bounds.outHeight;
        if (width <= 0 || height <= 0) {
            throw new IOException("Can't read the image " + input);
        }

        // The largest centred area of the ratio; no ratio keeps the whole image.
        int areaWidth = width;
        int areaHeight = height;
        float ratioX = request.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0);
        float ratioY = request.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0);
        if (ratioX > 0 && ratioY > 0) {
            float ratio = ratioX / ratioY;
            if (width > height * ratio) {
                areaWidth = Math.round(height * ratio);
            } else {
                areaHeight = Math.round(width / ratio);
            }
        }
        int left = (width - areaWidth) / 2;
        int top = (height - areaHeight) / 2;
        Rect area = new Rect(left, top, left + areaWidth, top + areaHeight);

        // Scaled down only, to fit the maximum size when one is given.
        float scale = 1f;
        int maxWidth = request.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0);
        int maxHeight = request.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0);
        if (maxWidth > 0 && maxHeight > 0) {
            scale = Math.min(1f, Math.min((float) maxWidth / areaWidth, (float) maxHeight / areaHeight));
        }
        int outWidth = Math.max(1, Math.round(areaWidth * scale));
        int outHeight = Math.max(1, Math.round(areaHeight * scale));

        // Decodes at the largest power-of-two sample that still leaves the area at least the
        // output size, so big photos are not read in full.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (areaWidth / (options.inSampleSize * 2) >= outWidth
                && areaHeight / (options.inSampleSize * 2) >= outHeight) {
            options.inSampleSize *= 2;
        }
        Bitmap source = decode(input, options);
        if (source == null) {
            throw new IOException("Can't read the image " + input);
        }
        float factorX = (float) source.getWidth() / width;
        float factorY = (float) source.getHeight() / height;
        int sampledLeft = Math.round(area.left * factorX);
        int sampledTop = Math.round(area.top * factorY);
        int sampledWidth = Math.min(source.getWidth() - sampledLeft, Math.max(1, Math.round(areaWidth * factorX)));
        int sampledHeight = Math.min(source.getHeight() - sampledTop, Math.max(1, Math.round(areaHeight * factorY)));
        Bitmap cropped = Bitmap.createBitmap(source, sampledLeft, sampledTop, sampledWidth, sampledHeight);
        Bitmap result = Bitmap.createScaledBitmap(cropped, outWidth, outHeight, true);

        String formatName = request.getStringExtra(UCrop.Options.EXTRA_COMPRESSION_FORMAT_NAME);
        Bitmap.CompressFormat format = formatName != null ? Bitmap.CompressFormat.valueOf(formatName)
                : Bitmap.CompressFormat.JPEG;
        OutputStream out = isFile(output) ? new FileOutputStream(output.getPath())
                : getContentResolver().openOutputStream(output);
        try {
            result.compress(format, COMPRESS_QUALITY, out);
        } finally {
            out.close();
        }
        return area;
    }

    /** Reads a file uri (or a bare path) from its path, any other uri through the resolver. */
    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = isFile(uri) ? new FileInputStream(uri.getPath())
                : getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    private static boolean isFile(Uri uri) {
        return uri.getScheme() == null || "file".equals(uri.getScheme());
    }
}

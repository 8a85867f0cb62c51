/*
 * A RelativeLayout that darkens its area outside its child and can draw corner marks around that
 * child. After the children are drawn, dispatchDraw paints the whole view in the shape color using
 * SRC_OUT. It then clears the transfer mode and, when editing is enabled, passes the child's
 * bounds to a CropViewfinderHelper. With no child or several children, nothing extra is drawn.
 */
package com.brinotia.hypnos.view.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class CropViewfinder extends RelativeLayout {
    /**
     * SRC_OUT keeps the mask only where the layer is still transparent and clears the pixels the
     * child covered, turning the child's area into a hole.
     */
    private static final PorterDuffXfermode PORTER_DUFF = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);

    private CropViewfinderHelper viewfinderHelper = new CropViewfinderHelper();
    private Paint maskPaint = null;

    /**
     * ARGB mask color, semi-transparent black by default.
     */
    private int shapeColor = 0xaa000000;
    private boolean editEnable = false;

    public CropViewfinder(Context context) {
        super(context);
        setup(context, null, 0);
    }

    public CropViewfinder(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs, 0);
    }

    public CropViewfinder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context, attrs, defStyle);
    }

    private void setup(Context context, AttributeSet attrs, int defStyle) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // A software layer gives the view its own offscreen bitmap, so SRC_OUT composites
            // against this view's children rather than what lies behind it.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setColor(0xFF000000);
    }

    public boolean isEditEnable() {
        return editEnable;
    }

    public void setEditEnable(boolean editEnable) {
        this.editEnable = editEnable;
        invalidate();
    }

    public void setShapeColor(int shapeColor) {
        this.shapeColor = shapeColor;
        invalidate();
    }

    public int getShapeColor() {
        return shapeColor;
    }

    public void setViewfinderHelper(CropViewfinderHelper viewfinderHelper) {
        this.viewfinderHelper = viewfinderHelper;
        invalidate();
    }

    public CropViewfinderHelper getViewfinderHelper() {
        return viewfinderHelper;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Skipped in the layout editor preview.
        if(isInEditMode()){
            return;
        }

        View content = getContentView();
        if(content == null){
            return;
        }

        maskPaint.setXfermode(PORTER_DUFF);
        maskPaint.setColor(getShapeColor());
        maskPaint.setStrokeWidth(0);

        Rect rc = new Rect();
        rc.left = 0;
        rc.top = 0;
        rc.right = rc.left + getWidth();
        rc.bottom = rc.top + getHeight();

        canvas.drawRect(rc, maskPaint);
        // The transfer mode is cleared before the corner marks, so they paint normally over the
        // mask.
        maskPaint.setXfermode(null);

        if(viewfinderHelper != null && isEditEnable()) {
            RectF viewfinder = new RectF();
            viewfinder.left = content.getLeft();
            viewfinder.top = content.getTop();
            viewfinder.right = content.getLeft() + content.getWidth();
            viewfinder.bottom = content.getTop() + content.getHeight();

            viewfinderHelper.drawViewfinder(this, canvas, viewfinder, maskPaint);
        }
    }

    public View getContentView(){
        if(getChildCount() == 1){
            return getChildAt(0);
        }

        return null;
    }
}

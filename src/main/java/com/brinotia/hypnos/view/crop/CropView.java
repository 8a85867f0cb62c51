/*
 * A FrameLayout that draws its child through a private Matrix, so the child can be panned under a
 * viewfinder and fitted to it after layout. When touch is enabled, touches go to CropTouchEvent;
 * otherwise CropTouchEventDispatcher remaps them and they reach children as usual. A global layout
 * listener is added on attach and removed on detach, and it calls _resetMatrix. _resetMatrix acts
 * only while onceGlobal is set, so the fit happens once per arming. Rectangles are built by
 * summing layout offsets up the parent chain, and crop passes the content and viewfinder
 * rectangles to CropHelper.
 */
package com.brinotia.hypnos.view.crop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class CropView extends FrameLayout {
    public enum Mode {
        DEFAULT,
        FREE,
        RECT
    }

    private Matrix matrix = new Matrix();
    private Mode mode = Mode.DEFAULT;
    /**
     * Fit scale computed by the last _resetMatrix. In RECT mode it becomes a floor for both the
     * min and the max scale.
     */
    private float mInitScale = 1.0f;
    // 最小缩放比例
    private float mMinScale = 0.1f;
    // 最大缩放比例
    private float mMaxScale = 20.0f;
    /**
     * Reused buffer for Matrix.getValues, so reading the scale allocates nothing.
     */
    private float[] mMatrixValue = new float[9];
    private boolean isCanMove = true;
    private boolean isTouchEnable = true;
    private CropTouchEvent touchEvent = null;
    private CropViewfinder viewfinder = null;
    private float rotate = 0.0f;

    /**
     * In RECT mode, returns the fit scale when it exceeds mMaxScale, so the upper limit is never
     * below the scale at which content covers the viewfinder.
     */
    public float getMaxMatrixScale() {
        if(getMode() == Mode.RECT){
            if(mInitScale > mMaxScale){
                return mInitScale;
            }
        }

        return mMaxScale;
    }

    public void setMinMatrixScale(float mMinScale) {
        this.mMinScale = mMinScale;
    }

    /**
     * In RECT mode, returns the larger of the fit scale and mMinScale, so the lower limit is never
     * below the fit scale.
     */
    public float getMinMatrixScale() {
        if(getMode() == Mode.RECT){
            if(mInitScale > mMinScale){
                return mInitScale;
            }
        }

        return mMinScale;
    }

    /**
     * Reads only the X scale entry, which equals the zoom when scaling is uniform, as _resetMatrix
     * applies it.
     */
    public float getMatrixScale(){
        matrix.getValues(mMatrixValue);
        return mMatrixValue[Matrix.MSCALE_X];
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode(){
        return mode;
    }

    public void setCanMove(boolean canMove){
        this.isCanMove = canMove;
    }

    public boolean isCanMove(){
        return isCanMove;
    }

    public boolean isTouchEnable() {
        return isTouchEnable;
    }

    public void setTouchEnable(boolean touchEnable) {
        isTouchEnable = touchEnable;
    }

    public void setViewfinder(CropViewfinder viewfinder){
        this.viewfinder = viewfinder;
    }

    public View getViewfinder(){
        return viewfinder;
    }

    /**
     * The content's measured bounds mapped through the matrix, in this view's own coordinates.
     * When there is not exactly one child, this view itself is measured.
     */
    public RectF getMatrixRectF() {
        RectF rectF = new RectF();
        View rc = getContentView();
        float w = rc.getMeasuredWidth();
        float h = rc.getMeasuredHeight();
        rectF.set(0, 0, w, h);
        matrix.mapRect(rectF);
        return rectF;
    }


    public View getContentView(){
        if(getChildCount() == 1){
            return getChildAt(0);
        }

        return this;
    }

    /**
     * Falls back from the viewfinder's child to the viewfinder, then to this view, so a viewfinder
     * rectangle can be built even without a viewfinder.
     */
    public View getViewfinderContentView(){
        if(viewfinder != null){
            if(viewfinder.getContentView() != null){
                return viewfinder.getContentView();
            }
            else {
                return viewfinder;
            }
        }

        return this;
    }

    public RectF getRectFInScreen(){
        return getViewRectFInScreen(this);
    }

    public RectF getViewfinderRectFInScreen(){
        return getViewRectFInScreen(getViewfinderContentView());
    }

    /**
     * Shifts the matrix-mapped content rectangle by this view's accumulated offset, putting
     * content and viewfinder rectangles in the same space for clipping and cropping.
     */
    public RectF getContentRectFInScreen(){
        RectF rc = getMatrixRectF();
        RectF frameRectF = getViewRectFInScreen(this);
        
        float w = rc.width();
        float h = rc.height();
        rc.left += frameRectF.left;
        rc.top += frameRectF.top;
        rc.right = rc.left + w;
        rc.bottom = rc.top + h;

        return rc;
    }

    public CropView(Context context) {
        super(context);
        initView();
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @SuppressLint("NewApi")
    public CropView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }


    protected void initView() {
        touchEvent = new CropTouchEvent();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (matrix != null) {
            // Concatenated onto the transform that places this view in its window.
            canvas.concat(matrix);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(isTouchEnable()) {
            // In this branch no event is dispatched to children.
            return touchEvent.onTouch(this, ev);
        }
        else {
            return super.dispatchTouchEvent(CropTouchEventDispatcher.dispatchTouchEvent(this, ev));
        }
    }

    public void setMaxMatrixScale(float mMaxScale) {
        this.mMaxScale = mMaxScale;
    }


    @Override
    public Matrix getMatrix() {
        return matrix;
    }

    /**
     * Replaces the matrix and re-arms onceGlobal before calling _resetMatrix, because _resetMatrix
     * does nothing once the flag is cleared.
     */
    public void resetMatrix(){
        matrix = new Matrix();
        onceGlobal = true;
        _resetMatrix();
    }

    /**
     * Stays set until the first fit runs. The layout listener fires on every layout, but only its
     * first call after arming changes the matrix.
     */
    private boolean onceGlobal = true;
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener(){
        @Override
        public void onGlobalLayout() {
            _resetMatrix();
        }
    };


    public void crop(CropHelper.OnCropListener listener){ //裁剪方法的调用
        CropHelper cropHelper = new CropHelper();
        cropHelper.crop(getContentView(), getContentRectFInScreen(), getViewfinderRectFInScreen(), listener);
    }

    /**
     * Crops the given view using its plain layout rectangle, not one mapped through the matrix. A
     * null view does nothing.
     */
    public void crop(View contentView, CropHelper.OnCropListener listener){ //裁剪方法的调用
        if(contentView != null) {
            CropHelper cropHelper = new CropHelper();
            cropHelper.crop(contentView, getViewRectFInScreen(contentView), getViewfinderRectFInScreen(), listener);
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
    }

    /**
     * Adds each View ancestor's left and top to the view's own, keeping its width and height.
     * Ancestors' scroll offsets and transforms are not included.
     */
    private RectF getViewRectFInScreen(View view) {
        int w = view.getWidth();
        int h = view.getHeight();

        RectF rectF = new RectF();
        rectF.left = view.getLeft();
        rectF.top = view.getTop();
        rectF.right = rectF.left + w;
        rectF.bottom = rectF.top + h;

        ViewParent vp = view.getParent();
        while(vp instanceof View){
            View vpv = (View) vp;
            vp = vpv.getParent();

            rectF.left = rectF.left + vpv.getLeft();
            rectF.top = rectF.top + vpv.getTop();
            rectF.right = rectF.left + w;
            rectF.bottom = rectF.top + h;
        }
        return rectF;
    }

    private void _resetMatrix(){
       if(!onceGlobal){
           return;
       }
       onceGlobal = false;

       float frameWidth = getViewfinderContentView().getMeasuredWidth();
       float frameHeight = getViewfinderContentView().getMeasuredHeight();

       //获取图片的矩形范围
       RectF rc = getContentRectFInScreen();
       float imageWidth = rc.width();
       float imageHeight = rc.height();

       float imageXCenter = rc.left + imageWidth / 2;
       float imageYCenter = rc.top + imageHeight / 2;

       RectF viewfinderRectF = getViewfinderRectFInScreen();

       float frameXCenter = viewfinderRectF.left + frameWidth / 2;
       float frameYCenter = viewfinderRectF.top + frameHeight / 2;

       // Takes the larger ratio so the content covers the viewfinder. A 300x300 viewfinder over
       // 600x400 content gives max(0.5, 0.75) = 0.75, scaling the content to 450x300.
       float scale = Math.max(frameWidth / imageWidth, frameHeight / imageHeight);
       mInitScale = scale;
       if(scale > getMaxMatrixScale()){
           scale = getMaxMatrixScale();
       }

       if(scale < getMinMatrixScale()){
           scale = getMinMatrixScale();
       }

       // Centers the content on the viewfinder first, then scales about the given pivot; both are
       // post-applied to the current matrix.
       getMatrix().postTranslate(frameXCenter - imageXCenter, frameYCenter - imageYCenter);
       // x,y 图片缩放的中心坐标
       getMatrix().postScale(scale, scale, frameXCenter - rc.left, frameYCenter - rc.top);

       invalidate();
   }
}

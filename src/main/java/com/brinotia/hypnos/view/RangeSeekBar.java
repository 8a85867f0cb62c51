package com.brinotia.hypnos.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.brinotia.hypnos.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Paints a background line and, over it, one filled segment per stored min/max pair. Several
 * segments can exist at once.
 */
public class RangeSeekBar extends AppCompatImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRangeSeekBarChangeListener<Integer> listener;
    private Integer absoluteMinValue, absoluteMaxValue;
    private double absoluteMinValuePrim, absoluteMaxValuePrim;
    /**
     * Parallel lists: the i-th min pairs with the i-th max to form one drawn segment. Entries are
     * fractions clamped to [0, 1] of absoluteMinValue..absoluteMaxValue.
     */
    private List<Double> normalizedMinValues = new ArrayList<>();
    private List<Double> normalizedMaxValues = new ArrayList<>();

    private boolean notifyWhileDragging = false;

    private final RectF mRect = new RectF();
    private int mColor;
    private int mLineHeight = 10;

    // Default values for maximum and minimum range seek to bar
    public static final Integer DEFAULT_MINIMUM = 0;
    public static final Integer DEFAULT_MAXIMUM = 100;
    public static final int DEFAULT_COLOR = Color.parseColor("#FF40FF86");

    public RangeSeekBar(Context context) {
        super(context);
        init(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Returns the default when the attribute is absent from the XML.
     */
    private Integer extractNumericValueFromAttributes(TypedArray attributes, int index, int defaultValue) {
        TypedValue tv = attributes.peekValue(index);
        if (tv == null) return defaultValue;

        return attributes.getInteger(index, defaultValue);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs == null) {
            setRangeToDefaultValues();
        } else {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RangeSeekBar, 0, 0);
            setRangeValues(
                    extractNumericValueFromAttributes(a, R.styleable.RangeSeekBar_absoluteMinValue, DEFAULT_MINIMUM),
                    extractNumericValueFromAttributes(a, R.styleable.RangeSeekBar_absoluteMaxValue, DEFAULT_MAXIMUM));
            // Defaults to 10 px when the attribute is absent, as with no attrs at all.
            mLineHeight = a.getDimensionPixelSize(R.styleable.RangeSeekBar_rangeLineHeight, 10);

            a.recycle();
        }

        mColor = ContextCompat.getColor(context, R.color.darkGray);
        setValuePrimAndNumberType();
    }

    public void resetColor() {
        mColor = ContextCompat.getColor(getContext(), R.color.darkGray);
        invalidate();
    }

    /**
     * Switches the background line to the selected colour until resetColor is called.
     */
    public void onClick() {
        mColor = ContextCompat.getColor(getContext(), R.color.selectProgressBar);
        invalidate();
    }

    /**
     * Set the range minimum and maximum values programmatically.
     *
     * @param minValue (int) minimum value of bar
     * @param maxValue (int) maximum value of bar
     */
    public void setRangeValues(int minValue, int maxValue) {
        // Stored normalized selections are not recomputed, so reading them back maps the same
        // fractions onto the new range.
        this.absoluteMinValue = minValue;
        this.absoluteMaxValue = maxValue;
        setValuePrimAndNumberType();
    }

    /**
     * set default values
     */
    private void setRangeToDefaultValues() {
        this.absoluteMinValue = DEFAULT_MINIMUM;
        this.absoluteMaxValue = DEFAULT_MAXIMUM;
        setValuePrimAndNumberType();
    }


    private void setValuePrimAndNumberType() {
        absoluteMinValuePrim = absoluteMinValue;
        absoluteMaxValuePrim = absoluteMaxValue;
    }

    /**
     * Appends one more segment spanning the full range. Earlier segments stay, because the setters
     * add rather than replace.
     */
    public void resetSelectedValues() {
        setSelectedMinValue(absoluteMinValue);
        setSelectedMaxValue(absoluteMaxValue);
    }

    @SuppressWarnings("unused")
    public boolean isNotifyWhileDragging() {
        return notifyWhileDragging;
    }

    /**
     * Sets whether the listener should be notified while the user is still dragging.
     *
     * @param flag Should the widget notify the listener callback while the user is still dragging a thumb?
     */
    @SuppressWarnings("unused")
    public void setNotifyWhileDragging(boolean flag) {
        this.notifyWhileDragging = flag;
    }


    /**
     * Returns the absolute minimum value of the range.
     *
     * @return The absolute minimum value of the range.
     */
    @SuppressWarnings("unused")
    public int getAbsoluteMinValue() {
        return absoluteMinValue;
    }

    /**
     * Returns the absolute maximum value of the range.
     *
     * @return The absolute maximum value of the range.
     */
    @SuppressWarnings("unused")
    public int getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }


    /**
     * Removes every segment. Call it before setSelectedValue to replace the selection instead of
     * adding to it.
     */
    public void resetValues() {
        normalizedMinValues.clear();
        normalizedMaxValues.clear();
    }

    /**
     * Returns the currently selected min values.
     *
     * @return The currently selected min values.
     */
    public List<Integer> getSelectedMinValue() {
        List<Integer> selectedMinValues = new ArrayList<>();
        for (Double normalizedMinValue : normalizedMinValues) {
            selectedMinValues.add(normalizedToValue(normalizedMinValue));
        }
        return selectedMinValues;
    }

    /**
     * Adds a selected minimum value.
     *
     * @param value The value to add as a selected minimum value.
     */
    public void setSelectedMinValue(int value) {
        // in case absoluteMinValue == absoluteMaxValue, avoid division by zero when normalizing.
        if (0 == (absoluteMaxValuePrim - absoluteMinValuePrim)) {
            setNormalizedMinValue(0d);
        } else {
            setNormalizedMinValue(valueToNormalized(value));
        }
        invalidate();
    }

    /**
     * Appends the min and max lists independently, so pass lists of equal size or nothing beyond
     * the background is drawn. Out-of-range values are clamped to the ends of the bar.
     */
    public void setSelectedValue(List<Integer> minValue, List<Integer> maxValue) {

        for (Integer value : minValue) {
            if (0 == (absoluteMaxValuePrim - absoluteMinValuePrim)) {
                setNormalizedMinValue(0d);
            } else {
                setNormalizedMinValue(valueToNormalized(value));
            }
        }

        for (Integer value : maxValue) {
            if (0 == (absoluteMaxValuePrim - absoluteMinValuePrim)) {
                setNormalizedMaxValue(1D);
            } else {
                setNormalizedMaxValue(valueToNormalized(value));
            }
        }
        invalidate();
    }

    /**
     * Returns the currently selected max values.
     *
     * @return The currently selected max values.
     */
    @SuppressWarnings("unused")
    public List<Integer> getSelectedMaxValue() {
        List<Integer> selectedMaxValues = new ArrayList<>();
        for (Double normalizedMaxValue : normalizedMaxValues) {
            selectedMaxValues.add(normalizedToValue(normalizedMaxValue));
        }
        return selectedMaxValues;
    }


    /**
     * Adds a selected maximum value.
     *
     * @param value The value to add as a selected maximum value.
     */
    public void setSelectedMaxValue(int value) {
        // in case absoluteMinValue == absoluteMaxValue, avoid division by zero when normalizing.
        if (0 == (absoluteMaxValuePrim - absoluteMinValuePrim)) {
            // With an empty range every max goes to the end of the bar.
            setNormalizedMaxValue(1d);
        } else {
            setNormalizedMaxValue(valueToNormalized(value));
        }
        invalidate();
    }

    @SuppressWarnings("unused")
    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 200 px is used only when the parent imposes no width.
        int width = 200;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }

        // Height follows the line height, already in pixels. A parent limit can only shrink it,
        // never grow it.
        int height = mLineHeight;
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Placed on every draw: a band 2*mLineHeight tall around the vertical centre, as wide as
        // the view.
        mRect.top = (getHeight() / 2) - mLineHeight;
        mRect.bottom = (getHeight() / 2) + mLineHeight;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(mColor);
        paint.setAntiAlias(true);

        // draw seek bar background line
        mRect.left = 0;
        mRect.right = getWidth();
        canvas.drawRect(mRect, paint);

        int line = 0;
        // Segments are drawn only when both lists have the same length. Otherwise only the
        // background line appears.
        if (normalizedMaxValues.size() == normalizedMinValues.size()) {
            for (int i = 0; i < normalizedMinValues.size(); i++) {

                Double normalizedMinValue = normalizedMinValues.get(i);
                Double normalizedMaxValue = normalizedMaxValues.get(i);
                // The i-th segment is shifted i*2 px to the right, so the first is unshifted and
                // the third moves by 4 px.
                mRect.left = normalizedToScreen(normalizedMinValue) + line * 2;
                mRect.right = normalizedToScreen(normalizedMaxValue) + line * 2;
                line++;
                paint.setColor(DEFAULT_COLOR);
                canvas.drawRect(mRect, paint);
            }
        }
    }


    /**
     * Clamps value to [0, 1] and adds it to the normalized min values.
     *
     * @param value The new normalized min value to add.
     */
    private void setNormalizedMinValue(double value) {
        // Example: 1.5, from value 150 on range 0..100, is stored as 1.0.
        normalizedMinValues.add(Math.max(0, Math.min(1, value)));
    }

    /**
     * Clamps value to [0, 1] and adds it to the normalized max values.
     *
     * @param value The new normalized max value to add.
     */
    private void setNormalizedMaxValue(double value) {
        normalizedMaxValues.add(Math.max(0, Math.min(1, value)));
    }


    /**
     * Converts a normalized value to a Integer value
     *
     * @param normalized The normalized value
     * @return The Integer value
     */
    private int normalizedToValue(double normalized) {
        // Worked example on range 0..100: normalized 0.257 gives 25.7, which the int cast
        // truncates to 25. Negative results truncate toward zero, so the stored value may come
        // back different from what was passed in.
        double v = absoluteMinValuePrim + normalized * (absoluteMaxValuePrim - absoluteMinValuePrim);

        // Rounding to hundredths before truncating keeps float error from dropping a unit: 24.9999
        // becomes 25.0 and returns 25, not 24.
        v = Math.round(v * 100) / 100d;
        return (int) v;
    }

    /**
     * Converts the given Integer value to a normalized double.
     *
     * @param value The Integer value to normalize.
     * @return The normalized double.
     */
    private double valueToNormalized(int value) {
        if (0 == absoluteMaxValuePrim - absoluteMinValuePrim) {
            // prevent division by zero, simply return 0.
            return 0d;
        }
        // Example: value 30 on range 20..60 gives (30 - 20) / 40 = 0.25.
        return (value - absoluteMinValuePrim) / (absoluteMaxValuePrim - absoluteMinValuePrim);
    }


    /**
     * Converts a normalized value into screen space.
     *
     * @param normalizedCoord The normalized value to convert.
     * @return The converted value in screen space.
     */
    private float normalizedToScreen(double normalizedCoord) {
        // Maps [0, 1] onto 0..width-2 px. On a 302 px wide view, 0.5 maps to 150.
        return (float) (normalizedCoord * (getWidth() - 2));
    }

    @SuppressWarnings("unused")
    private static int dpToPx(Context context, int dp) {
        // The scale is the logical density. For example, density 2 turns 10 into 20 px.
        return Math.round(dp * getPixelScaleFactor(context));
    }

    @SuppressWarnings("unused")
    private static int pxToDp(Context context, int px) {
        return Math.round(px / getPixelScaleFactor(context));
    }

    private static float getPixelScaleFactor(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }


    /**
     * A callback listener for RangeSeekBar
     *
     * @param <T> type of the range values
     */
    public interface OnRangeSeekBarChangeListener<T> {
        @SuppressWarnings("unused")
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, T minValue, T maxValue);
    }
}

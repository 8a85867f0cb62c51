/*
 * Stand-in for co.mobiwise.materialintro.view.MaterialIntroView (the MaterialIntroView library, not
 * served here): its Builder with the calls the app makes, and a plain overlay.
 */
package co.mobiwise.materialintro.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;

/**
 * A dim overlay over the whole activity with a clear circle around the target and the info text
 * beside it. It is shown once per usage id: the ids already shown are kept in SharedPreferences,
 * so an intro never comes back after a restart. A tap anywhere dismisses it.
 */
public class MaterialIntroView extends FrameLayout {

    private static final String PREFERENCES_NAME = "material_intro_preferences";
    private static final int DIM_COLOR = 0xB3000000;
    private static final int FADE_MILLIS = 300;

    private View mTarget;
    private Focus mFocusType = Focus.ALL;
    private FocusGravity mFocusGravity = FocusGravity.CENTER;
    private int mDelayMillis;
    private boolean mDotEnabled;
    private boolean mFadeEnabled;
    private String mUsageId;
    private MaterialIntroListener mListener;

    private final TextView mInfoText;
    private final Paint mDimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mOverlay = new Path();
    private final int[] mLocation = new int[2];
    private float mFocusX;
    private float mFocusY;
    private float mFocusRadius;

    private MaterialIntroView(Context context) {
        super(context);
        setWillNotDraw(false);
        mDimPaint.setColor(DIM_COLOR);
        mDotPaint.setColor(0xCCFFFFFF);
        mOverlay.setFillType(Path.FillType.EVEN_ODD);
        mInfoText = new TextView(context);
        mInfoText.setTextColor(Color.WHITE);
        mInfoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mInfoText.setGravity(Gravity.CENTER);
        int padding = dp(24);
        mInfoText.setPadding(padding, 0, padding, 0);
        addView(mInfoText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Clickable, so that no touch reaches the activity below while the intro shows.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /**
     * After the delay, adds the overlay to the activity's decor view and remembers the usage id;
     * does nothing when that id was shown before.
     */
    private void show(final Activity activity) {
        final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences.getBoolean(mUsageId, false)) {
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                preferences.edit().putBoolean(mUsageId, true).apply();
                ((ViewGroup) activity.getWindow().getDecorView()).addView(MaterialIntroView.this,
                        new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                if (mFadeEnabled) {
                    setAlpha(0f);
                    animate().alpha(1f).setDuration(FADE_MILLIS);
                }
            }
        }, mDelayMillis);
    }

    /** Removes the overlay (fading out when fading is on), then tells the listener. */
    private void dismiss() {
        setOnClickListener(null);
        Runnable remove = new Runnable() {
            @Override
            public void run() {
                ((ViewGroup) getParent()).removeView(MaterialIntroView.this);
                if (mListener != null) {
                    mListener.onUserClicked(mUsageId);
                }
            }
        };
        if (mFadeEnabled) {
            animate().alpha(0f).setDuration(FADE_MILLIS).withEndAction(remove);
        } else {
            remove.run();
        }
    }

    /**
     * Finds the circle around the target in this view's coordinates and puts the info text below
     * it, or above it when there is no room below.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        getLocationInWindow(mLocation);
        int originX = mLocation[0];
        int originY = mLocation[1];
        mTarget.getLocationInWindow(mLocation);
        float targetLeft = mLocation[0] - originX;
        float targetTop = mLocation[1] - originY;
        int width = mTarget.getWidth();
        int height = mTarget.getHeight();
        if (mFocusGravity == FocusGravity.LEFT) {
            mFocusX = targetLeft + width / 4f;
        } else if (mFocusGravity == FocusGravity.RIGHT) {
            mFocusX = targetLeft + width * 3 / 4f;
        } else {
            mFocusX = targetLeft + width / 2f;
        }
        mFocusY = targetTop + height / 2f;
        if (mFocusType == Focus.MINIMUM) {
            mFocusRadius = Math.min(width, height) / 2f;
        } else if (mFocusType == Focus.NORMAL) {
            mFocusRadius = (width + height) / 4f;
        } else {
            mFocusRadius = (float) Math.hypot(width, height) / 2f;
        }
        mFocusRadius += dp(8);

        float below = mFocusY + mFocusRadius + dp(16);
        if (below + mInfoText.getHeight() <= getHeight()) {
            mInfoText.setY(below);
        } else {
            mInfoText.setY(mFocusY - mFocusRadius - dp(16) - mInfoText.getHeight());
        }
    }

    /** The dim layer with the circle left clear; the dot marks the circle's centre. */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mOverlay.reset();
        mOverlay.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        mOverlay.addCircle(mFocusX, mFocusY, mFocusRadius, Path.Direction.CW);
        canvas.drawPath(mOverlay, mDimPaint);
        if (mDotEnabled) {
            canvas.drawCircle(mFocusX, mFocusY, dp(6), mDotPaint);
        }
    }

    /** Sets up an intro; {@link #show()} shows it. */
    public static class Builder {

        private final Activity mActivity;
        private final MaterialIntroView mView;

        public Builder(Activity activity) {
            mActivity = activity;
            mView = new MaterialIntroView(activity);
        }

        /** Marks the circle's centre with a dot (a still one; the library's pulses). */
        public Builder enableDotAnimation(boolean enable) {
            mView.mDotEnabled = enable;
            return this;
        }

        public Builder setFocusGravity(FocusGravity focusGravity) {
            mView.mFocusGravity = focusGravity;
            return this;
        }

        public Builder setFocusType(Focus focusType) {
            mView.mFocusType = focusType;
            return this;
        }

        public Builder setDelayMillis(int delayMillis) {
            mView.mDelayMillis = delayMillis;
            return this;
        }

        /** Fades the overlay in and out. */
        public Builder enableFadeAnimation(boolean enable) {
            mView.mFadeEnabled = enable;
            return this;
        }

        /** Hears of the dismissal; null hears nothing. */
        public Builder setListener(MaterialIntroListener listener) {
            mView.mListener = listener;
            return this;
        }

        public Builder setInfoText(CharSequence infoText) {
            mView.mInfoText.setText(infoText);
            return this;
        }

        public Builder setTarget(View target) {
            mView.mTarget = target;
            return this;
        }

        /** The id under which the intro is remembered as shown. */
        public Builder setUsageId(String usageId) {
            mView.mUsageId = usageId;
            return this;
        }

        public MaterialIntroView show() {
            mView.show(mActivity);
            return mView;
        }
    }
}

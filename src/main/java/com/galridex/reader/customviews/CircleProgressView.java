package com.galridex.reader.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Circular progress ring: a full rim circle, a bar arc over it from 12 o'clock clockwise for
 * value/max of the turn, and a text in the middle. A number at the start of the text is drawn in
 * the text colour and the rest (the unit, e.g. "%") smaller in the unit colour. Colours set by the
 * setters show at once; setupPaints() rebuilds all paints from the current settings.
 */
public class CircleProgressView extends View {

    private static final int DEFAULT_SIZE_DP = 100;
    private static final int STROKE_DP = 6;
    private static final long ANIMATION_MILLIS = 900;

    private float mMaxValue = 100;
    private float mValue = 0;
    private String mText = "";
    private int mBarColor = 0xFF1E88E5;
    private int mRimColor = 0x551E88E5;
    private int mTextColor = 0xFF424242;
    private int mUnitColor = 0xFF424242;
    private float mBarWidth;
    private float mRimWidth;

    private final Paint mBarPaint = new Paint();
    private final Paint mRimPaint = new Paint();
    private final Paint mTextPaint = new Paint();
    private final Paint mUnitPaint = new Paint();
    private final RectF mCircleBounds = new RectF();
    private ValueAnimator mAnimator;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mBarWidth = STROKE_DP * density;
        mRimWidth = STROKE_DP * density;
        setupPaints();
    }

    /**
     * (Re)builds the bar, rim, text and unit paints from the current colours and sizes.
     */
    public void setupPaints() {
        mBarPaint.reset();
        mBarPaint.setAntiAlias(true);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeCap(Paint.Cap.ROUND);
        mBarPaint.setStrokeWidth(mBarWidth);
        mBarPaint.setColor(mBarColor);

        mRimPaint.reset();
        mRimPaint.setAntiAlias(true);
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(mRimWidth);
        mRimPaint.setColor(mRimColor);

        mTextPaint.reset();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(mTextColor);

        mUnitPaint.reset();
        mUnitPaint.setAntiAlias(true);
        mUnitPaint.setStyle(Paint.Style.FILL);
        mUnitPaint.setColor(mUnitColor);
        setTextSizes();
        invalidate();
    }

    /**
     * Text sizes follow the circle: the number at 30% of its diameter, the unit at 18%.
     */
    private void setTextSizes() {
        float diameter = mCircleBounds.width();
        if (diameter > 0) {
            mTextPaint.setTextSize(diameter * 0.3f);
            mUnitPaint.setTextSize(diameter * 0.18f);
        }
    }

    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
        invalidate();
    }

    /**
     * Shows the value at once, stopping any animation.
     */
    public void setValue(int value) {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        mValue = value;
        invalidate();
    }

    /**
     * Moves the bar from the value shown now to the new value.
     */
    public void setValueAnimated(int value) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(mValue, value);
        mAnimator.setDuration(ANIMATION_MILLIS);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mValue = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    public void setBarColor(int color) {
        mBarColor = color;
        mBarPaint.setColor(color);
        invalidate();
    }

    public void setRimColor(int color) {
        mRimColor = color;
        mRimPaint.setColor(color);
        invalidate();
    }

    public void setUnitColor(int color) {
        mUnitColor = color;
        mUnitPaint.setColor(color);
        invalidate();
    }

    public void setText(String text) {
        mText = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density + 0.5f);
        int width = resolveSize(defaultSize, widthMeasureSpec);
        int height = resolveSize(defaultSize, heightMeasureSpec);
        // a square as large as both directions allow, unless a direction is fixed
        int size = Math.min(width, height);
        setMeasuredDimension(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? width : size,
                MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? height : size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float inset = Math.max(mBarWidth, mRimWidth) / 2;
        int contentWidth = w - getPaddingLeft() - getPaddingRight();
        int contentHeight = h - getPaddingTop() - getPaddingBottom();
        float diameter = Math.min(contentWidth, contentHeight) - 2 * inset;
        float cx = getPaddingLeft() + contentWidth / 2f;
        float cy = getPaddingTop() + contentHeight / 2f;
        mCircleBounds.set(cx - diameter / 2, cy - diameter / 2, cx + diameter / 2, cy + diameter / 2);
        setTextSizes();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCircleBounds.width() <= 0) {
            return;
        }
        canvas.drawOval(mCircleBounds, mRimPaint);
        float fraction = mMaxValue > 0 ? Math.max(0f, Math.min(1f, mValue / mMaxValue)) : 0f;
        if (fraction > 0f) {
            canvas.drawArc(mCircleBounds, -90, 360 * fraction, false, mBarPaint);
        }

        // the number part and the unit part of the text, centred together
        int split = 0;
        while (split < mText.length() && (Character.isDigit(mText.charAt(split))
                || mText.charAt(split) == '.' || mText.charAt(split) == '-')) {
            split++;
        }
        String number = mText.substring(0, split);
        String unit = mText.substring(split);
        float numberWidth = mTextPaint.measureText(number);
        float unitWidth = mUnitPaint.measureText(unit);
        Rect bounds = new Rect();
        mTextPaint.getTextBounds("0", 0, 1, bounds);
        float baseline = mCircleBounds.centerY() + bounds.height() / 2f;
        float x = mCircleBounds.centerX() - (numberWidth + unitWidth) / 2;
        canvas.drawText(number, x, baseline, mTextPaint);
        canvas.drawText(unit, x + numberWidth, baseline, mUnitPaint);
    }
}

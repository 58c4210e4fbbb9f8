/*
 * Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu), which no registry
 * serves. Written from the app's calls only: a small working side panel. The menu ("behind" view)
 * lies under the content ("above" view); opening slides the content to the right, so the menu shows
 * on the left while a strip of the content (the behind offset) stays in view. A shadow drawable is
 * drawn along the content's left edge and the menu is dimmed by the fade degree while it is only
 * partly open. Touch: with TOUCHMODE_FULLSCREEN a drag to the right anywhere on the content opens
 * the menu (unless the view under the finger can itself scroll that way, e.g. a pager not on its
 * first page); otherwise only a drag from the left edge does. A tap on the content strip or a drag
 * to the left closes it. toggle() opens or closes it with a short animation.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SlidingMenu extends ViewGroup {

    /** A drag that starts anywhere on the content opens the menu. */
    public static final int TOUCHMODE_FULLSCREEN = 1;
    /** Default: only a drag that starts at the content's left edge opens the menu. */
    private static final int TOUCHMODE_MARGIN = 0;

    private static final int ANIMATION_MILLIS = 250;
    private static final int EDGE_DP = 24;

    private View mMenu;
    private View mContent;

    /** Pixels of the content that stay in view at the right while the menu is open. */
    private int mBehindOffset;
    private int mShadowWidth;
    private Drawable mShadowDrawable;
    private float mFadeDegree;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;

    /** 0 = menu closed, 1 = menu fully open. */
    private float mOpenFraction;
    private boolean mMenuShowing;
    private ValueAnimator mAnimator;

    private final Paint mFadePaint = new Paint();
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mEdgeWidth;
    private VelocityTracker mVelocityTracker;
    private float mDownX, mDownY;
    private float mDownFraction;
    private boolean mTracking;
    private boolean mDragging;

    public SlidingMenu(Context context) {
        this(context, null);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
        mEdgeWidth = (int) (EDGE_DP * getResources().getDisplayMetrics().density + 0.5f);
        mFadePaint.setColor(Color.BLACK);
        setWillNotDraw(false);
    }

    /** Puts the view shown under the content (the menu panel). */
    public void setMenu(View menu) {
        if (mMenu != null) {
            removeView(mMenu);
        }
        mMenu = menu;
        addView(mMenu, 0);
        applyOffset();
    }

    /** Puts the main (above) view. */
    public void setContent(View content) {
        if (mContent != null) {
            removeView(mContent);
        }
        mContent = content;
        addView(mContent);
        applyOffset();
    }

    /** The width in pixels of the content strip left showing at the right of the open menu. */
    public void setRightBehindOffset(int offset) {
        mBehindOffset = Math.max(0, offset);
        requestLayout();
        applyOffset();
    }

    /** As setRightBehindOffset, read from a dimension resource; the later call wins. */
    public void setBehindOffsetRes(int resId) {
        setRightBehindOffset(getResources().getDimensionPixelSize(resId));
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        mShadowDrawable = getResources().getDrawable(resId, getContext().getTheme());
        invalidate();
    }

    /** How dark (0..1) the menu is drawn while it is closed; it brightens as it opens. */
    public void setFadeDegree(float degree) {
        mFadeDegree = Math.max(0f, Math.min(1f, degree));
        invalidate();
    }

    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    /** Opens the menu when it is closed and closes it when it is open, animated. */
    public void toggle() {
        animateTo(!mMenuShowing);
    }

    private int getMenuWidth() {
        return Math.max(0, getWidth() - mBehindOffset);
    }

    private void animateTo(final boolean open) {
        mMenuShowing = open;
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        float target = open ? 1f : 0f;
        if (getWidth() == 0 || mOpenFraction == target) {
            // not laid out yet (or nothing to move): jump
            mOpenFraction = target;
            applyOffset();
            return;
        }
        mAnimator = ValueAnimator.ofFloat(mOpenFraction, target);
        mAnimator.setDuration((long) (ANIMATION_MILLIS * Math.abs(target - mOpenFraction)) + 1);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mOpenFraction = (Float) animation.getAnimatedValue();
                applyOffset();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimator = null;
            }
        });
        mAnimator.start();
    }

    private void applyOffset() {
        if (mContent != null) {
            mContent.setTranslationX(mOpenFraction * getMenuWidth());
        }
        if (mMenu != null) {
            mMenu.setVisibility(mOpenFraction > 0f ? VISIBLE : INVISIBLE);
        }
        invalidate();
    }

    // ---------------------------------------------------------------- layout and drawing

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        if (mContent != null) {
            mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), h);
        }
        if (mMenu != null) {
            mMenu.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - mBehindOffset), MeasureSpec.EXACTLY), h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        if (mMenu != null) {
            mMenu.layout(0, 0, mMenu.getMeasuredWidth(), height);
        }
        if (mContent != null) {
            mContent.layout(0, 0, r - l, height);
        }
        applyOffset();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child == mContent && mOpenFraction > 0f) {
            int left = (int) mContent.getTranslationX();
            if (mFadeDegree > 0f) {
                mFadePaint.setAlpha((int) (255 * mFadeDegree * (1f - mOpenFraction)));
                canvas.drawRect(0, 0, left, getHeight(), mFadePaint);
            }
            if (mShadowDrawable != null && mShadowWidth > 0) {
                mShadowDrawable.setBounds(left - mShadowWidth, 0, left, getHeight());
                mShadowDrawable.draw(canvas);
            }
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    // ---------------------------------------------------------------- touch

    private float contentLeft() {
        return mContent == null ? 0f : mContent.getTranslationX();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDownFraction = mOpenFraction;
                mDragging = false;
                if (mMenuShowing && ev.getX() >= contentLeft()) {
                    // the strip of content beside the open menu belongs to the menu: tap closes
                    mTracking = true;
                    return true;
                }
                mTracking = mMenuShowing || mTouchModeAbove == TOUCHMODE_FULLSCREEN || ev.getX() <= mEdgeWidth;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mTracking && shouldStartDrag(ev)) {
                    startDrag(ev);
                    return true;
                }
                return false;
            default:
                mTracking = false;
                return false;
        }
    }

    private boolean shouldStartDrag(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return false;
        }
        if (mMenuShowing) {
            return dx < 0;
        }
        if (dx <= 0 || mContent == null) {
            return false;
        }
        return !canScroll(mContent, -1, mDownX - contentLeft(), mDownY);
    }

    private void startDrag(MotionEvent ev) {
        mDragging = true;
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        mDownX = ev.getX();
        mDownFraction = mOpenFraction;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (mMenu != null) {
            mMenu.setVisibility(VISIBLE);
        }
    }

    /** True when v, or the child under (x, y) in v's coordinates, can scroll horizontally. */
    private static boolean canScroll(View v, int direction, float x, float y) {
        if (v.canScrollHorizontally(direction)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() != VISIBLE) {
                    continue;
                }
                float cx = x + v.getScrollX() - child.getLeft() - child.getTranslationX();
                float cy = y + v.getScrollY() - child.getTop() - child.getTranslationY();
                if (cx >= 0 && cy >= 0 && cx < child.getWidth() && cy < child.getHeight()
                        && canScroll(child, direction, cx, cy)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDownFraction = mOpenFraction;
                return mTracking;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && mTracking && shouldStartDrag(ev)) {
                    startDrag(ev);
                }
                if (mDragging) {
                    int menuWidth = getMenuWidth();
                    if (menuWidth > 0) {
                        float fraction = mDownFraction + (ev.getX() - mDownX) / menuWidth;
                        mOpenFraction = Math.max(0f, Math.min(1f, fraction));
                        applyOffset();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocity = mVelocityTracker.getXVelocity();
                    boolean open;
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        open = velocity > 0;
                    } else {
                        open = mOpenFraction > 0.5f;
                    }
                    animateTo(open);
                } else if (mMenuShowing && ev.getX() >= contentLeft()) {
                    animateTo(false);
                }
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    animateTo(mOpenFraction > 0.5f);
                }
                endTouch();
                return true;
            default:
                return true;
        }
    }

    private void endTouch() {
        mDragging = false;
        mTracking = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}

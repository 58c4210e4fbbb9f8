package com.galridex.reader.flip3d;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a card over like a playing card. Run it on the view that holds both faces: the holder
 * rotates about its vertical centre line, and at the half-way point, when the card is edge-on, the
 * front face is hidden (GONE) and the back face shown. The second half turns the new face in from
 * the other edge, so neither face is ever drawn mirrored. reverse() swaps the roles of the two
 * faces and the turning direction, so the back turns over to the front again.
 */
public class FlipAnimation extends Animation {

    private Camera mCamera;

    private View mFromView;
    private View mToView;

    private float mCenterX;
    private float mCenterY;

    private boolean mForward = true;

    /**
     * @param fromView the face showing now
     * @param toView   the face to show at the end, normally GONE now
     */
    public FlipAnimation(View fromView, View toView) {
        this.mFromView = fromView;
        this.mToView = toView;

        setDuration(700);
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Flips from the back to the front: the faces trade places and the card turns the other way.
     * Call it before the animation starts.
     */
    public void reverse() {
        mForward = false;
        View oldFrom = mFromView;
        mFromView = mToView;
        mToView = oldFrom;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The rotation axis is the vertical line through the middle of the animated view.
        mCenterX = width / 2f;
        mCenterY = height / 2f;
        mCamera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // 0 -> 90 degrees turns the old face away; from the half-way point the angle jumps to
        // -90 and runs back to 0, turning the new face in.
        float degrees = 180f * interpolatedTime;
        if (interpolatedTime >= 0.5f) {
            degrees -= 180f;
            if (mFromView.getVisibility() != View.GONE) {
                mFromView.setVisibility(View.GONE);
            }
            if (mToView.getVisibility() != View.VISIBLE) {
                mToView.setVisibility(View.VISIBLE);
            }
        }
        if (mForward) {
            degrees = -degrees;
        }

        final Matrix matrix = t.getMatrix();
        mCamera.save();
        mCamera.rotateY(degrees);
        mCamera.getMatrix(matrix);
        mCamera.restore();

        // The camera rotates about the origin, so the view is moved to put its centre there and
        // moved back afterwards.
        matrix.preTranslate(-mCenterX, -mCenterY);
        matrix.postTranslate(mCenterX, mCenterY);
    }
}

/*
 * Rotates everything inside it around its own center so the content turns against the heading in
 * CamerAlert.myHeading, but only while CamerAlert.isRotating is set. Both of those are static
 * fields read on every draw and every touch. Drawing rotates the canvas and also stores the
 * opposite rotation in a matrix. Touches are then passed through that matrix, so their coordinates
 * land on the rotated content. Each child is measured as a square of the larger side and centered,
 * so it still covers the view at any angle.
 */
package com.alvanex.cameralert;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class RotateView extends ViewGroup {
    private Matrix mMatrix = new Matrix();
    private float[] mTemp = new float[2];

    public RotateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotateView(Context context) {
        super(context);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        if (CamerAlert.isRotating) {
            try {
                // Halving width and height with the shift puts the pivot at the center; for a
                // 1080x1920 view the pivot is 540,960.
                canvas.rotate(-CamerAlert.myHeading, getWidth() >> 1, getHeight() >> 1);
            } catch (ClassCastException c) {
                // ignored
            }
            // The matrix is only updated here while drawing, so touch mapping uses the heading of
            // the last drawn frame.
            this.mMatrix.setRotate(CamerAlert.myHeading, getWidth() >> 1, getHeight() >> 1);
        }
        try {
            super.dispatchDraw(canvas);
        } catch (Error | Exception e) {
            // drawing failures of children are ignored
        }
        // Pairs with the save above so the rotation does not carry over into later drawing on the
        // same canvas.
        canvas.restore();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (CamerAlert.isRotating) {
            // map the touch point into the rotated coordinate space
            this.mTemp[0] = event.getX();
            this.mTemp[1] = event.getY();
            // The matrix rotates by +heading, which undoes the canvas rotation by -heading for the
            // touch point.
            this.mMatrix.mapPoints(this.mTemp);
            event.setLocation(this.mTemp[0], this.mTemp[1]);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = getWidth();
        int h = getHeight();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            // Offsets can be negative: a 1920 wide child in a 1080 wide view gets left = -420 and
            // overhangs both edges.
            int left = (w - width) / 2;
            int top = (h - height) / 2;
            child.layout(left, top, left + width, top + height);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // For a 1080x1920 view every child is measured at exactly 1920x1920.
        int size = Math.max(getMeasuredWidth(), getMeasuredHeight());
        int childMeasureSpec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(childMeasureSpec, childMeasureSpec);
        }
    }
}

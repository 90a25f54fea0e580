/*
 * Lays out every child at one fixed size read from CamerAlert's static map dimensions, whatever
 * size this view itself gets. onMeasure forces each child to exactly that size. onLayout centres
 * each child horizontally and lifts it by the map margin, so a child may overhang this view's
 * edges.
 */
package com.alvanex.cameralert;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class MapScreenView extends ViewGroup {
    private static final String TAG = "CA_MapScreenView";

    public MapScreenView(Context context) {
        super(context);
    }

    public MapScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapScreenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getWidth();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            int height = CamerAlert.mapScreenHeight;
            int mapWidth = CamerAlert.mapScreenWidth;
            // The child is centred even when it is wider than this view: with width 1080 and
            // mapWidth 1200, left is -60 and the child spans -60 to 1140, overhanging 60 px on
            // each side.
            int left = (width - mapWidth) / 2;
            // A negative top places the child's upper edge above this view by the map margin.
            int top = -CamerAlert.mapScreenMargin;
            child.layout(left, top, left + mapWidth, top + height);
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childHeightMeasure = MeasureSpec.makeMeasureSpec(
                CamerAlert.mapScreenHeight, MeasureSpec.EXACTLY);

        int childWidthMeasure = MeasureSpec.makeMeasureSpec(
                CamerAlert.mapScreenWidth, MeasureSpec.EXACTLY);

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = getChildAt(i);
            v.measure(childWidthMeasure, childHeightMeasure);
        }
        // Sizes this view from its parent's specs, not from its children's sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

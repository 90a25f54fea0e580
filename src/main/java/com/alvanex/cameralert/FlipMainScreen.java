/*
 * CamerAlert.isMirroring is read on every draw and every touch. Toggling it takes effect at the
 * next redraw and the next event without any extra call.
 */
package com.alvanex.cameralert;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

// Layout that mirrors its drawing and touch input horizontally when mirroring is enabled
public class FlipMainScreen extends RelativeLayout {

	public FlipMainScreen(Context context) {
		super(context);
	}

	public FlipMainScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlipMainScreen(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.save();
		if (CamerAlert.isMirroring)
			canvas.scale(-1, 1, getWidth() >> 1, getHeight() >> 1);
			// Children draw whether or not mirroring is on. An OutOfMemoryError just drops that
			// frame, and restore still runs.
			try {
				super.dispatchDraw(canvas);
			} catch (OutOfMemoryError e) {
				// Skip drawing when out of memory
			}
		canvas.restore();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (CamerAlert.isMirroring)
			event.setLocation(getWidth() - event.getX(), event.getY());
		return super.dispatchTouchEvent(event);
	}

}

/*
 * Stores a change listener set through setOnChangeListener. Its constructor ignores both
 * arguments, getProjection always returns null, and computeScroll does nothing.
 */
package com.alvanex.cameralert;

import android.content.Context;

import java.util.Timer;

public class EnhancedMapView {
	private OnChangeListener m_change_listener;
	private int prev_zoom;
	private long prev_events_timeout = 200;
	private Timer prev_event_delay_timer = new Timer();
	private EnhancedMapView _this = this;

	public interface OnChangeListener {
		public void onChange(EnhancedMapView view);
	}
	
	public EnhancedMapView(Context context, String key) {}
	
	public void setOnChangeListener(OnChangeListener onChangeListener) {
		m_change_listener = onChangeListener;
	}
	
	public Object getProjection() { return null; }
	public void computeScroll() {}
}

/*
 * Draws one settings row with an icon, description, summary and checkbox, and stores its checked
 * state as a boolean preference. onSetInitialValue loads the stored or default value into
 * oldValue, and onCreateView builds the row from the title and summary and sets the checkbox from
 * oldValue. Checkbox changes, including those made by clicking the row, are persisted at once.
 */
package com.alvanex.cameralert;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

public class CameraPreference extends Preference implements CompoundButton.OnCheckedChangeListener {
	/**
	 * box and v exist only after onCreateView has run, which onClick relies on.
	 */
	private CheckBox box;
	private boolean oldValue = false;
	private View v;

	public static final String TAG = "CA_CameraPreference";
	
	public CameraPreference(Context context) {
		super(context);
	}

	public CameraPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CameraPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	// onCreateView binds the icon, texts and checkbox to this preference, so the settings list must not
	// hand its view to another camera row.
	@Override
	public boolean isRecycleEnabled() {
		return false;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().
			getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The title must contain a '|' for the description to be read from it.
		v = inflater.inflate(R.layout.camerapreference, null);
		// title holds "iconName|description"
		String[] values = ((String) getTitle()).split("\\|");
		// assign actual values to view itself
		((ImageView)v.findViewById(R.id.cameraIcon)).setImageResource(
				getContext().getResources().getIdentifier(values[0], "drawable", getContext().getPackageName()));
		((TextView)v.findViewById(R.id.cameraDescription)).setText(values[1]);
		((TextView)v.findViewById(R.id.cameraDetails)).setText(getSummary());
		box = (CheckBox) v.findViewById(R.id.cameraCheckbox);
		// oldValue carries the state across rebuilds, because the view is created anew each time.
		box.setChecked(oldValue);
		box.setOnCheckedChangeListener(this);
		
		return v;
	}
	
	/**
	 * Reads the default value as a boolean.
	 */
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// A missing default reads as false.
		return a.getBoolean(index, false);
	}
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		boolean newValue;
		if (restorePersistedValue) {
			newValue = this.getPersistedBoolean(false);
		} else {
			newValue = defaultValue.toString().equals("true");
		}
		// Without stored data the default is written at once, so later reads find it.
		if (!restorePersistedValue) this.persistBoolean(newValue);
		oldValue = newValue;
	}
	/**
	 * Persists the new checked state of the checkbox.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		this.oldValue = isChecked;
		this.persistBoolean(isChecked);
	}
	@Override
	protected void onClick() {
		v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		// Toggling the box fires onCheckedChanged, which saves the new value.
		box.setChecked(!box.isChecked());
	}
}

/*
 * Shows a settings row with a title, a summary, a slider from 0 to maximum and the current number,
 * and stores the value as an int. Every slider move is first offered to the preference's change
 * listener; a rejected move snaps back to the last accepted value in oldValue. The value is
 * persisted when a drag ends or on a click. onSetInitialValue seeds oldValue before onCreateView
 * reads it to place the slider.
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
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    public static final String TAG = "CA_SeekBarPreference";
    /**
     * Static, so all instances share one upper bound; it is read when a view is built and when
     * defaults are clamped.
     */
    public static int maximum = 100;
    private SeekBar bar;
    private TextView monitorBox;
    /**
     * Last value the change listener accepted; it is restored when a later move is rejected.
     */
    private float oldValue = 50.0f;
    private View v;

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBarPreference(Context context) {
        super(context);
    }

    // onCreateView binds the slider, labels and listener to this preference, so the settings list must not
    // hand its view to another row of this class.
    @Override
    public boolean isRecycleEnabled() {
        return false;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new view is inflated on each call, and the bar and monitorBox fields then point at
        // that newest view.
        this.v = li.inflate(R.layout.seekbarpreference, null);
        ((TextView) this.v.findViewById(R.id.seek_title)).setText(getTitle());
        this.bar = (SeekBar) this.v.findViewById(R.id.seek_progress);
        this.bar.setMax(maximum);
        this.bar.setProgress((int) this.oldValue);
        this.bar.setOnSeekBarChangeListener(this);
        this.monitorBox = (TextView) this.v.findViewById(R.id.seek_value);
        this.monitorBox.setText(this.bar.getProgress() + "");
        ((TextView) this.v.findViewById(R.id.seek_summary)).setText(getSummary());
        return this.v;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // After a rejection nothing is stored here; the persist at drag end reads the restored
        // progress.
        if (!callChangeListener(progress)) {
            seekBar.setProgress((int) this.oldValue);
            return;
        }
        seekBar.setProgress(progress);
        this.oldValue = progress;
        this.monitorBox.setText(progress + "");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Storage is written once per drag instead of on every step.
        persistInt(seekBar.getProgress());
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A missing default becomes 50 and the result is clamped to 0..maximum; a default of 150
        // with maximum 100 gives 100.
        return validateValue(a.getInt(index, 50));
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Storage with no value yet reads as 50. A default is written at once so later reads find
        // it.
        int value = restorePersistedValue ? getPersistedInt(50) : (Integer) defaultValue;
        if (!restorePersistedValue) {
            persistInt(value);
        }
        this.oldValue = value;
    }

    @Override
    protected void onClick() {
        this.v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        // Each click steps by 5 and wraps: 95 goes to 100, and 100 goes to 105 % 105 = 0.
        this.bar.setProgress((this.bar.getProgress() + 5) % 105);
        persistInt(this.bar.getProgress());
    }

    private int validateValue(int value) {
        if (value > maximum) {
            return maximum;
        }
        if (value < 0) {
            return 0;
        }
        return value;
    }
}

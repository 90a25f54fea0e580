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
    public static int maximum = 100;
    private SeekBar bar;
    private TextView monitorBox;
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
    @Override // android.preference.Preference
    public boolean isRecycleEnabled() {
        return false;
    }

    @Override // android.preference.Preference
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflate = li.inflate(R.layout.seekbarpreference, (ViewGroup) null);
        this.v = inflate;
        ((TextView) inflate.findViewById(R.id.seek_title)).setText(getTitle());
        SeekBar seekBar = (SeekBar) this.v.findViewById(R.id.seek_progress);
        this.bar = seekBar;
        seekBar.setMax(maximum);
        // The bar starts at the last accepted value, truncated to an int.
        this.bar.setProgress((int) this.oldValue);
        this.bar.setOnSeekBarChangeListener(this);
        TextView textView = (TextView) this.v.findViewById(R.id.seek_value);
        this.monitorBox = textView;
        textView.setText(this.bar.getProgress() + "");
        ((TextView) this.v.findViewById(R.id.seek_summary)).setText(getSummary());
        return this.v;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // If the change listener rejects the value, the bar goes back to the last accepted one and
        // the label stays as it was.
        if (!callChangeListener(Integer.valueOf(progress))) {
            seekBar.setProgress((int) this.oldValue);
            return;
        }
        seekBar.setProgress(progress);
        this.oldValue = progress;
        this.monitorBox.setText(progress + "");
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The value is persisted only when a drag ends. Moves during the drag only update oldValue
        // and the label.
        persistInt(seekBar.getProgress());
        notifyChanged();
    }

    @Override // android.preference.Preference
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A missing attribute defaults to 50, and the result is clamped to 0..maximum.
        return Integer.valueOf(validateValue(a.getInt(index, 50)));
    }

    @Override // android.preference.Preference
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // With nothing stored, the persisted read falls back to 50.
        int temp = restorePersistedValue ? getPersistedInt(50) : ((Integer) defaultValue).intValue();
        if (!restorePersistedValue) {
            // The default is written at once, so later reads of the key find it.
            persistInt(temp);
        }
        this.oldValue = temp;
    }

    @Override // android.preference.Preference
    protected void onClick() {
        // This needs onCreateView to have run first, because v and bar are set only there.
        this.v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        SeekBar seekBar = this.bar;
        // Steps by 5 and wraps. With maximum 100, 95 becomes 100 and 100 becomes 0.
        seekBar.setProgress((seekBar.getProgress() + 5) % 105);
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

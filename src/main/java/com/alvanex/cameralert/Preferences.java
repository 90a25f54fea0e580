/*
 * Settings screen built from the preferences XML. On creation it fills the launch_application list
 * with every launcher app. While visible it shows each stored list or text value as its summary,
 * and on each change it plays a sample of the chosen sound through CamerAlert.playQueue.
 * CamerAlert.isShowingSettings is true from creation until destruction.
 */
package com.alvanex.cameralert;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	public final static String TAG = "CA_Preferences";

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		CamerAlert.isShowingSettings=true;
		// populates the list with all the apps that have a launcher
		List<CharSequence> entries= new ArrayList<CharSequence>();
		List<CharSequence> entryValues = new ArrayList<CharSequence>();
		
		Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pm = getPackageManager();
        
        List<ResolveInfo> list = pm.queryIntentActivities(i, 0);
        // Sorted by the label shown to the user, so the list reads in name order.
        Collections.sort(list, new ResolveInfo.DisplayNameComparator(pm));
        
        // A "nothing" entry comes first and "none,none" marks no app. Every other value is the
        // package name and the activity class name joined by a comma.
        entries.add("nothing");
        entryValues.add("none,none");        
        for (ResolveInfo ri : list){
                entries.add(ri.activityInfo.loadLabel(pm).toString());
                entryValues.add(ri.activityInfo.packageName + ","+ ri.activityInfo.name);
        }
        
        ListPreference lp = (ListPreference) findPreference("launch_application");
        lp.setEntries(entries.toArray(new CharSequence[entries.size()]));
        lp.setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));
	}
	
	protected void onResume() {
		super.onResume();
		// Show current values as summaries, then listen for changes
		Map<String,?> keys = getPreferenceScreen().getSharedPreferences().getAll();
		
		// Only keys that have a stored value get a summary here. findPreference returns null for
		// keys not on this screen, and the instanceof checks then skip them.
		for(Map.Entry<String,?> entry : keys.entrySet()){
			Preference p = findPreference(entry.getKey());
			if(p instanceof ListPreference){
				ListPreference listPref = (ListPreference) p;
				try {
					p.setSummary(listPref.getEntry());

				} catch (Exception e){
					e.printStackTrace();
				}
			}
			if(p instanceof EditTextPreference){
				p.setSummary(((EditTextPreference)p).getText().toString());
			}
		}
		
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	protected void onPause() {
		super.onPause();
		// Unregister the change listener
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference p = findPreference(key);
		String title ="";
		try {
			// If no preference matches the key, the exception is caught and title stays empty, so
			// no sample plays.
			title = (String) p.getTitle();
		} catch (Exception e){
			e.printStackTrace();
		}
		// Moving the slider titled "Warning volume" plays the ding sample.
		if(p instanceof SeekBarPreference && title.equals("Warning volume")) {
			((CamerAlert)getApplication()).playQueue("ding");
		}
		if(p instanceof ListPreference){
			ListPreference listPref = (ListPreference) p;
			p.setSummary(listPref.getEntry());
			// The prefix is the value's first letter plus an underscore. For a value such as "Male
			// voice", settingName is "male voice" and the prefix is "m_", so the approach warning
			// queues m_mobile, m_30 and m_mph.
			String settingName = listPref.getValue().toLowerCase(Locale.getDefault());
			String prefix = settingName.substring(0, 1)+"_";

			// Each branch matches the preference title text exactly, so renaming a title in the
			// XML stops its preview. Values ending in "voice" play a clip built from the prefix,
			// "none" plays nothing, and any other value is played by its own name.
			if(title.equals("Warning on approach")){
				if(settingName.endsWith("voice")){
					((CamerAlert)getApplication()).playQueue(prefix+"mobile");
					((CamerAlert)getApplication()).playQueue(prefix+"30");
					((CamerAlert)getApplication()).playQueue(prefix+"mph");
				} else if(!settingName.equals("none")){
					((CamerAlert)getApplication()).playQueue(settingName);
				}
			}
			if(title.equals("All clear sound")){
				if(settingName.endsWith("voice")){
					((CamerAlert)getApplication()).playQueue(prefix+"allclear");
				} else if(!settingName.equals("none")){
					((CamerAlert)getApplication()).playQueue(settingName);
				}
			}
			if(title.equals("Pre-warning")){
				if(settingName.endsWith("voice")){
					((CamerAlert)getApplication()).playQueue(prefix+"active");
				} else if(!settingName.equals("none")){
					((CamerAlert)getApplication()).playQueue(settingName);
				}
			}				
			if(title.equals("Mobile confirmation alert")){
				if(settingName.endsWith("voice")){
					((CamerAlert)getApplication()).playQueue(prefix+"please_update");
				} else if(!settingName.equals("none")){
					((CamerAlert)getApplication()).playQueue(settingName);
				}
			}
			if(title.equals("Overspeed warning")){
				if(settingName.endsWith("voice")){
					((CamerAlert)getApplication()).playQueue(prefix+"30");
				} else if(!settingName.equals("none")){
					((CamerAlert)getApplication()).playQueue(settingName);
				}
			}
		}
		// Keeps the text summary in step with the new value.
		if(p instanceof EditTextPreference){
			p.setSummary(((EditTextPreference)p).getText().toString());
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared here so the rest of the app sees that settings are no longer open.
		CamerAlert.isShowingSettings=false;
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
}

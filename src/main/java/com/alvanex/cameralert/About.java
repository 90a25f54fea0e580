/*
 * Shows an about screen whose WebView displays either the page at the URL stored under the default
 * preference "URL" or a bundled raw HTML resource, above a line with the app version and
 * CamerAlert.Android_ID. CamerAlert.isShowingAbout is true from creation until destruction, when
 * the WebView is also reset.
 */
package com.alvanex.cameralert;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

public class About extends Activity {
	static final String TAG = "CA_About";

	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE );        
        setContentView(R.layout.aboutapplication);        
		WebView web_engine = (WebView) findViewById(R.id.web_engine);
		CamerAlert.isShowingAbout = true;
		String url = PreferenceManager.getDefaultSharedPreferences(getApplication()).getString("URL", "");
		// An empty string is the default when no "URL" entry exists, so the bundled page loads,
		// with a base URL against which its relative links resolve.
		if (url.length() == 0)
			web_engine.loadDataWithBaseURL("https://www.vendor.example", ResourceUtils.loadResToString(R.raw.abouthtml, this), "text/html", "UTF-8", "https://www.vendor.example");			
		else {
			// JavaScript is switched on only for a remote page.
			web_engine.getSettings().setJavaScriptEnabled(true);
			web_engine.loadUrl(url);						    				
		}			
		TextView textView = (TextView)findViewById(R.id.version);
		textView.setText( Html.fromHtml("<big><b>CamerAlert v" + CamerAlert.appVersion + "</b></big>"+ "<br>"  + "<small>" + CamerAlert.Android_ID + "</small>" )); 
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		CamerAlert.isShowingAbout = false;
       	WebView web_engine = (WebView) findViewById(R.id.web_engine);
       	if (web_engine != null) {
       		// Turning JavaScript off and loading about:blank stops the remote page from running
       		// once the screen closes.
       		web_engine.getSettings().setJavaScriptEnabled(false);
       		web_engine.clearCache(true);
       		web_engine.clearHistory();
       		web_engine.loadUrl("about:blank");
       	}
       	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplication());
       	SharedPreferences.Editor edit = pref.edit();
       	// The URL is used once: removing it makes the next opening show the bundled page unless
       	// "URL" is set again. A rotation's new screen still shows it.
       	if (!isChangingConfigurations())
       		edit.remove("URL");		
    	edit.apply();
	}
}

/*
 * Lets the user link this device to an account by sending the typed username and password to the
 * server, and shows the server's reply. On create it shows the linked user saved in default shared
 * preferences. The Link button builds a query URL from device identifiers, the locale and the
 * URL-encoded credentials. It fetches that URL through the application object's getURL on a
 * one-task executor, splits the reply on '|' and posts the result to the main thread. A second
 * button opens a browser on a support page prefilled with the user name and device ID. A static
 * flag on CamerAlert is true while this screen exists; onDestroy clears it and nulls the view
 * fields, which the posted callbacks check before touching views.
 */
package com.alvanex.cameralert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LinkUserAccount extends Activity {

    private static final String TAG = "CA_LinkUserAccount"; // Debugging TAG

    /**
     * View references are set in onCreate and nulled in onDestroy, so code running later must test
     * them for null before use.
     */
    Button  link_button, support_email;
    EditText link_user, link_pwd;
    TextView link_status, link_currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.linkuseraccount);
        // Set to false again in onDestroy, so it is true only while this screen exists.
        CamerAlert.isShowingLinkDevices = true;

        link_button=(Button)findViewById(R.id.b_link);
        support_email=(Button)findViewById(R.id.support_email);

        link_user = (EditText)findViewById(R.id.EditLinkUser);
        link_user.setTypeface(Typeface.DEFAULT);

        link_pwd = (EditText)findViewById(R.id.EditLinkPwd);
        link_pwd.setTypeface(Typeface.DEFAULT);

        link_status = (TextView)findViewById(R.id.link_status);

        // The "currentUser" preference is written by ManageCameras after its subscription check;
        // "No" is shown when nothing has been saved.
        link_currentUser = (TextView)findViewById(R.id.CurrentUser);

        // Get saved app preferences
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplication());
        // Read the information from the saved settings
        link_currentUser.setText(settings.getString("currentUser", "No"));

        // Listen for the Link button
        link_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Dismisses the soft keyboard whichever of the two fields had focus, since both
                // tokens are tried.
                InputMethodManager imm = (InputMethodManager)LinkUserAccount.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(link_user.getWindowToken(),0);
                imm.hideSoftInputFromWindow(link_pwd.getWindowToken(),0);

                // Only the username and password are encoded, so characters such as '&', '=' or
                // spaces in them cannot split the query; Locale.getDefault() adds its toString
                // form, e.g. "en_US".
                String linkURL = "https://www.camdata.example/" + CamerAlert.serverPage + "?op=scSetUserDetails&Device=" + CamerAlert.DEVICE_ID + "&Serial=" + CamerAlert.Android_ID + "&Os=" + CamerAlert.sdkVersion
                        + "&Language=" + Locale.getDefault() + "&Username=" + urlEncode(link_user.getText().toString()) + "&Password=" + urlEncode(link_pwd.getText().toString());

                // Each click creates its own executor for a single task, and the finally block
                // shuts it down so its thread can end.
                ExecutorService exec = Executors.newSingleThreadExecutor();
                // Results are posted through a main-looper Handler because views may only be
                // changed on the UI thread.
                final Handler handler = new Handler(Looper.getMainLooper());
                exec.execute(() -> {
                    try {
                        // The reply is read as '|'-separated fields, with field 0 a status word
                        // and field 2 the message to show; e.g. "SUCCESS|x|Linked" yields three
                        // fields, shows "Linked" and updates the current user.
                        String[] retArray = new String(((CamerAlert)getApplication()).getURL(linkURL)).split("\\|");
                        handler.post(() -> {
                            // A screen that was left meanwhile shows nothing
                            if (link_status == null)
                                return;
                            // An empty reply splits into a single empty field, so it lands here
                            // and is shown as no connection.
                            if (retArray.length < 3) {
                                link_status.setText(R.string.no_connection);
                            }
                            else {
                                link_status.setText(retArray[2]);
                                // Only an exact "SUCCESS" updates the label; the saved
                                // "currentUser" preference is not written here.
                                if (retArray[0].equals("SUCCESS")) {
                                    // Updated current user on info panel
                                    link_currentUser.setText(link_user.getText().toString());
                                }
                            }
                        });
                    }
                    catch (Exception e) {
                        // Any failure in fetching or splitting ends up here and shows the
                        // no-connection message instead of a reply.
                        e.printStackTrace();
                        handler.post(() -> {
                            if (link_status != null)
                                link_status.setText(R.string.no_connection);
                        });
                    }
                    finally {
                        // Runs after the task's body on every path; shutdown lets the already
                        // running task finish.
                        exec.shutdown();
                    }
                });
            }
        }); // [End - link_button]

        // Listen for the Support Email button
        support_email.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Build the call to the support website first
                StringBuffer sb = new StringBuffer("http://support.camdata.example/open.php?CamerAlert&topicId=1&subject=Request%20to%20reset%20account&name=");
                // Get the saved current user from preferences
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplication());
                // With an empty username field the saved current user is sent instead, which is
                // "No" when none was saved.
                if (link_user.getText().length() == 0)
                    sb.append(urlEncode(settings.getString("currentUser", "No")));
                else
                    sb.append(urlEncode(link_user.getText().toString()));
                sb.append("&message=Please%20remove%20all%20device%20registrations%20from%20my%20account and add this device: ")
                        .append(CamerAlert.Android_ID);
                // The finished query string is handed to ACTION_VIEW, so whichever app handles web
                // links opens it.
                Intent startURL = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
                // Launch the URL on a browser
                startActivity(startURL);

                // Prepare a support email request
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@camdata.example"});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Device linking support request");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "CamerAlert told me I have too many devices linked to my account " + link_user.getText().toString()
                        + ". Please do the following:");
                emailIntent.setType("text/plain");

            }
        }); // [End - support_email]

    }

    // URL-encode a query parameter value
    private static String urlEncode(String value) {
        // Form encoding turns a space into '+' and reserved characters into %XX, e.g. "a b&c"
        // becomes "a+b%26c".
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this fallback returns the
            // raw value only if that lookup fails.
            return value;
        }
    }

    /**
     * Returns a multipart boundary line followed by a Content-Disposition header whose field name
     * gets "[0]" appended, ending with a blank line so the field's value can follow; e.g.
     * formData("x") names the field "x[0]".
     */
    public String formData(String fieldName) {
        return "\r\n--..pgpsw..\r\n"
                + "Content-Disposition: form-data; name=\"" + fieldName + "[0]\"\r\n\r\n";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the flag here mirrors setting it in onCreate.
        CamerAlert.isShowingLinkDevices = false;
        // [Set all variables to null to ensure memory is freed]
        link_button = null;
        support_email= null;
        link_user = null;
        link_pwd = null;
        link_status = null;
        link_currentUser = null;
    }

}

package com.alvanex.cameralert;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class CamerAlert extends Application implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, Application.ActivityLifecycleCallbacks {
	private static SQLiteDatabase camerasDb;
	private SQLiteDatabase tracksDb;
	private boolean hasServerVersion = false;
	boolean needsUpdate = false;

    public static final String SETTINGS_DB_VERSION_CLIENT = "dbVersionClient"; // local client db version

    public static final String SETTINGS_DB_VERSION_SERVER = "dbVersionServer"; // server db version
    public static final String SETTINGS_DB_VERSION_SERVER_DEFAULT_VALUE = "FAIL|7.000|01 Jan 15|1|1|0";
    public static final String DEVICE_ID = "1705"; // identifies this app in the server requests
    public final static String serverPage = "testcameras.php";
	int currentCamera = 0;
	StringBuilder sb = new StringBuilder();

    public static final String LOCATION_UPDATE_ACTION = "com.alvanex.cameralert.locationUpdated";

	private static ArrayList<String> playQ = new ArrayList<String>(); //queue to hold sounds needing to be played
	static Boolean isPlaying = false; //to avoid attempting to call multiple instances of play
	private static Boolean isNewSound = true; //to determine if this is a request to play new sound or to play more sounds in the queue

	static TelephonyManager telephonyManager; //telephony manager
	static TelecomManager telecomMgr;
	static boolean isResumingFromPause = false;
	static boolean isUpdatingDatabase = false;
	static boolean isOptionsMenuOpen = false; // if the options menu is open
	static boolean isShowingSettings = false; // if settings dialog is currently open
	static boolean isShowingManageCameras = false; // if Manage Cameras dialog is currently open
	static boolean isShowingVoiceNote = false; // if the Voice Note dialog is currently open
	static boolean isShowingCamDetails = false; //if camera details dialog is open
	static boolean isShowingList = false;//if list display is open
	public static boolean isFollowing = true; // if map is centered on user
	public static boolean skipManageCameras = false;
	static boolean isShowingSubmit = false; //if submit camera dialog is open
	static boolean isShowingMap = true; //default is to show the map view
	static boolean isShowingAbout = false; // if About dialog is open
	public static boolean isGPSEnabled = true; //flag for GPS status
	static boolean isStartingUp = true;
	static boolean isActive = false;
	static boolean isShowingDownload = false;
	static boolean isShowingLinkDevices = false;
	static boolean isDriveMode = false; //show big speed and limit
	static boolean isAveraging = false; //average speed mode
	static boolean isMirroring = false; // shows map display as a mirror image
	static boolean isRotating = true; // changes map display rotation to align with heading
	static boolean isInSpecsZone = false; //indicates if inside or outside a speed average enforcement zone
	static boolean isExiting = false; // flags if we are in process of exiting the app
	static boolean isServiceRunning = false; //indicates if the location service is running
	static boolean isDownloading = false; // indicates if we are in the process of downloading data
	static boolean startAveraging = false; //indicates if we should start averaging when time permits
	static boolean canPlayAllClear = false; // indicates if we can play the all clear
	static boolean shouldShowCompletionToast = false; //indicates if we would like to display a toast on completion of downloading cameras


	static boolean canTransmit = true; //can transmit, unless user turns off in user settings
	static boolean hasPendingSubmissions = false; //indicates if we need to try again
	static int listStyle = 0; //default is normal
	static String cameraSpeedLimit = "999"; //holds speed (if any) of last detected camera
	static String averageLimit = "999"; // holds the speed limit for current average speed reading

	static String Android_ID = ""; // Android device ID
	static int sdkVersion; //holds the Android SDK version


	static SharedPreferences settings; //holds last state info and also our preferences
	static CustomAudioManager customAudioManager; // handles audio focus and bluetooth SCO
	static int musicVolume; //used for separate volume option for warning
	static MediaPlayer mediaPlayer;

	static float mySpeed; //holds speed info for calculations and display
	static int myDisplaySpeed;
	static float averageSpeed;
	static float myLatitude;
	static float myLongitude;
	static float myHeading = 0.0f;
	public static float myZoom = 0.0f;
	public static float myTilt = 0.0f;
	static float myDeltaLon;
	static float myDeltaLat;
	static int lastMobileReportedCamera = 0; //holds camera index of the last one found for Mobiles, to prevent multiple trips
	static int lastMobileReportedAction = 0;
	static int lastMobilePinged = 0; // last camera reported on to server

	static int overSpeed = 0;
	private static final char DEG  = '\u00B0';
	private static final char ARR  = '\u21F5';

	static ArrayList<String> results = new ArrayList<String>(); // contains the composed strings for  displaying the closes nearest speed cameras
	static ArrayList<String> otherResults = new ArrayList<String>();
	static ArrayList<String> orderedListDisplay = new ArrayList<String>();
	static String voiceNoteFileName = "";

	static String appVersion = "1.0.0";	//holds the app version


	public static LatLng viewLatLng;
	static Context appContext;
	static float scale = 1.0f;

	static int mapScreenHeight = 320, mapScreenWidth= 320;
	static int mapScreenMargin = 0;
	static int mapApiVersion = 2;

	public static LatLngBounds myBounds; // defines bounds of the map for camera retrieval

    Activity currentActivity;


    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * Must run before playQueue, getServerVersion or the all-clear task, which all read settings
     * and customAudioManager set here.
     */
    public static void initCompatibility(Context appContext) {
        CamerAlert.appContext = appContext;
        sdkVersion = CamerAlert.parse(android.os.Build.VERSION.SDK);
        customAudioManager = CustomAudioManager.newInstance(appContext.getApplicationContext());

        settings = PreferenceManager.getDefaultSharedPreferences(appContext.getApplicationContext());

        telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        telecomMgr = (TelecomManager) appContext.getSystemService(Context.TELECOM_SERVICE);


    }

    public boolean getServerVersion() {
        if (hasServerVersion)
            return true;
        if (canReachHost(this, "https://www.speedcam-updates.example/")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Retrieve tip
                    String urlPath = "https://www.speedcam-updates.example/" + serverPage + "?op=scTip&" + "Device=" + DEVICE_ID + "&Serial=" + Android_ID + "&Os=" + sdkVersion + "&Language=" + Locale.getDefault();
                    byte[] result = getURLWithRetry(urlPath, 3); // Retry up to 3 times
                    if (result != null) {
                        String tipResult = new String(result);
                        new Handler(Looper.getMainLooper()).post(new Runnable() { // Use Handler to post to the main thread
                            @Override
                            public void run() {
                                SharedPreferences.Editor editor = settings.edit();
                                // cache the existing tip in settings
                                if (!settings.getString("tipText", "").equals(tipResult) &&  tipResult.startsWith("SUCCESS")) {
                                    editor.putString("tipText", tipResult);
                                    editor.putBoolean("newTip", true);
                                    editor.commit();
                                }
                            }
                        });
                    } else {
                        Log.e("CamerAlert", "Failed to retrieve tip result");
                    }

                    // Retrieve status
                    urlPath = "https://www.speedcam-updates.example/" + serverPage + "?op=scStatus&" + "Device=" + DEVICE_ID + "&Serial=" + Android_ID + "&Os=" + sdkVersion + "&Language=" + Locale.getDefault();
                    result = getURLWithRetry(urlPath, 3); // Retry up to 3 times
                    if (result != null) {
                        String statusResult = new String(result);
                        // Compare the server db version with the local db version
                        String[] statusFields = statusResult.split("\\|");
                        if (statusFields.length > 4 && !statusFields[1].isEmpty()) {
                            float serverDbVersion = Float.parseFloat(statusFields[1]);
                            float clientDbVersion = Float.parseFloat(settings.getString(SETTINGS_DB_VERSION_CLIENT, "7.000"));
                            if (clientDbVersion < serverDbVersion) {
                                hasServerVersion = true; // Set value before posting to Handler
                                needsUpdate = true;
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Cache the server db version in settings
                                        SharedPreferences.Editor editor = settings.edit();
                                        editor.putString(SETTINGS_DB_VERSION_SERVER, statusResult);
                                        editor.apply();
                                        hasServerVersion = true; // Set value after updating settings
                                        needsUpdate = true;
                                    }
                                });
                            }
                        }
                    } else {
                        Log.e("CamerAlert", "Failed to retrieve status result");
                    }
                }
            }).start();
        }
        // The fetch runs on a new thread and is not awaited, so this returns only what an earlier
        // check already set. The first call normally returns false even when an update exists.
        return hasServerVersion;
    }


    public static SQLiteDatabase getCamerasDb() {
        return camerasDb;
    }

    /**
     * camerasDb is static, so setting it through any instance replaces it for every caller of
     * getCamerasDb.
     */
    public void setCamerasDb(SQLiteDatabase camerasDb) {
        CamerAlert.camerasDb = camerasDb;
    }

    public SQLiteDatabase getTracksDb() {
        return tracksDb;
    }

    public void setTracksDb(SQLiteDatabase tracksDb) {
        this.tracksDb = tracksDb;
    }

    //builds the filename to use String based on Cursor data
    public String cameraIcon(Cursor camera, int offset, boolean isSplash) {
        int type = camera.getInt(offset + 1);
        String camType = "";
        String[] camTypes = getApplicationContext().getResources().getStringArray(R.array.camTypes);
        // Column offset+1 indexes camTypes. Values outside the array give "unknown". A nonzero
        // offset+5 column adds the "p" prefix, except on the splash screen.
        if (type >= 0 && type < camTypes.length) {
            camType = camTypes[type];
        } else {
            camType = "unknown"; // Handle the case where the index is out of range
        }
        return (((camera.getInt(offset + 5) != 0) && isSplash == false)? "p" : "") + camType.toLowerCase(Locale.getDefault());
    }

    //builds caption String to use based on Cursor data
    public String cameraTitle(Cursor camera, int offset, boolean isSplash) {
        String s = "";
        s = camera.getString(offset + 7);
        if (s != null)
            s = (s.toLowerCase(Locale.getDefault()).startsWith("u") ? "" : s.toLowerCase(Locale.getDefault()));
        else
            s = "";

        String c2 = camera.getString(offset + 10);
        if (c2 == null)
            c2 = "";
        // A type outside the array reads as the first entry, "Unknown", like cameraIcon's fallback
        String[] camTypes = getApplicationContext().getResources().getStringArray(R.array.camTypes);
        int type = camera.getInt(offset + 1);

        // sb is a shared instance buffer, so these builders must not run on two threads at once.
        // Callers get their own String from toString.
        sb.setLength(0);
        sb.append(((camera.getInt(offset + 5) != 0) && isSplash == false) ? "?" : "")
                .append(camTypes[type >= 0 && type < camTypes.length ? type : 0])
                .append(" ")
                .append(s.length() > 0 ? s + " " : "")
                .append(c2.length() > 0 ? c2 + " " : "")
                .append((camera.getInt(offset + 9) == 2) ? ARR + " " : "");
        return sb.toString();
    }

    //builds subline String to use based on Cursor data
    public String cameraSubTitle(Cursor camera, int offset) {
        int camId = camera.getInt(offset + 0);
        String camDirection = camera.getString(offset + 8);
        // Pads the direction to three digits. For example, "5" becomes "005", "45" becomes "045"
        // and "270" stays "270". A null direction gives "000". The suffix is added only when
        // column offset+8 is above 0.
        camDirection = (camDirection == null) ? "000" : "00" + camDirection;

        String[] cams = getApplicationContext().getResources().getStringArray(R.array.cams);
        int type = camera.getInt(offset + 1);
        sb.setLength(0);
        sb.append(cams[type >= 0 && type < cams.length ? type : 0])
                .append(":")
                .append((camId > 0) ? "" : "MY#")
                .append(Math.abs(camId))
                .append((camera.getInt(offset + 8) > 0) ? " @ " + camDirection.substring(camDirection.length() - 3) + DEG : "");
        return sb.toString();
    }




    /**
     * Created with the main looper because the Application is built on the main thread, so
     * scheduled tasks run there.
     */
    final Handler mHandler = new Handler();



    public static boolean canReachHost(Context context, String url) {
        boolean isReachable = false;
        if (checkInternetConnectivity(context)) {
            HttpURLConnection connection = null;
            try {
                URL serverUrl = new URL("https://www.speedcam-updates.example");
                connection = (HttpURLConnection) serverUrl.openConnection();
                if (connection != null) {
                    isReachable = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return isReachable;
    }

    public static boolean checkInternetConnectivity(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            // Only Wi-Fi or cellular transports count. No active network gives null capabilities
            // and so false.
            return networkCapabilities != null && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
        }
        return false;
    }

    public byte[] getURL(String href) throws IOException {
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        ByteArrayOutputStream buffer = null;
        try {
            URL url = new URL(href);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Set request method to GET
            urlConnection.setRequestMethod("GET");
            // Set connection timeout to 15 seconds
            urlConnection.setConnectTimeout(15000);
            // Set read timeout to 15 seconds
            urlConnection.setReadTimeout(15000);

            int responseCode = urlConnection.getResponseCode();
            // Any status other than 200 is turned into an IOException, which is logged and
            // rethrown for getURLWithRetry to count as a failed attempt.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP error code: " + responseCode);
            }

            in = urlConnection.getInputStream();
            buffer = new ByteArrayOutputStream();

            byte[] data = new byte[1024];
            int bytesRead;
            while ((bytesRead = in.read(data)) != -1) {
                buffer.write(data, 0, bytesRead);
            }

            return buffer.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "Error while reading from URL: " + href, e);
            throw e;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing InputStream", e);
                }
            }
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing ByteArrayOutputStream", e);
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Makes at most maxRetries attempts in total, so 0 or less returns null without any request. A
     * 2 s pause follows every failure, including the last one, so with 3 attempts an unreachable
     * host costs about 6 s of sleeping on top of the 15 s timeouts. An interrupt restores the
     * interrupt flag and gives up at once.
     */
    public byte[] getURLWithRetry(String href, int maxRetries) {
        int attempts = 0;
        while (attempts < maxRetries) {
            try {
                return getURL(href);
            } catch (IOException e) {
                attempts++;
                Log.e(TAG, "Attempt " + attempts + " failed, retrying...", e);
                try {
                    Thread.sleep(2000); // Wait for 2 seconds before retrying
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return null; // Give up if interrupted
                }
            }
        }
        Log.e(TAG, "All attempts to fetch URL failed: " + href);
        return null;
    }


    // This handles playing OR queueing new camera warning sound - will be called with null to play the next sound in the queue
    public void playQueue(String nextSound) {
        // "silence" is never queued, but the call still goes on, so it can restart playback of
        // sounds already waiting.
        if (nextSound != null && nextSound.equalsIgnoreCase("silence") == false) {
            playQ.add(nextSound);
        }

        if (playQ.isEmpty()) {
            isNewSound = true;
            return;
        }

        // Only one sound plays at a time. Later requests just queue, and completionHandler starts
        // the next one.
        if (isPlaying) {
            return; // Another MediaPlayer instance is already playing something
        } else {
            isPlaying = true;
        }

        String audioDestination = settings.getString("audio_destination", "Default");

        // Routing, audio focus and the leading silence are set up only for the first sound of a
        // batch. Later sounds reuse that setup until completionHandler sets isNewSound back.
        if (isNewSound) {
            if (sdkVersion > 7) {
                customAudioManager.requestAudioFocus();
            }

            AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);

            if (!audioDestination.equalsIgnoreCase("Default")) {
                if (audioDestination.equalsIgnoreCase("Device speaker")) {
                    audioManager.setSpeakerphoneOn(true);
                } else {
                    audioManager.setBluetoothScoOn(true);
                    if (sdkVersion > 7) {
                        customAudioManager.startBluetoothSco();
                    }
                }
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }

            if (!audioDestination.equalsIgnoreCase("Device speaker") && (audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn())) {
                // Inserted at index 0, so the silence plays before the queued warnings and is
                // removed by completionHandler like any other entry.
                playQ.add(0, "silence500ms");
            }
        }

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        }

        try {
            mediaPlayer.reset();
            if (!audioDestination.equalsIgnoreCase("Default")) {
                // The voice-call stream matches the MODE_IN_CALL set for non-Default destinations.
                // The Default destination plays on the music stream.
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // Start async load
        if (playQ.get(0).equalsIgnoreCase("voicenote")) {
            // The user recorded a voice note
            try {
                // Ensure the voiceNoteFileName is set properly and check if the file exists
                if (voiceNoteFileName == null || voiceNoteFileName.isEmpty()) {
                    Log.e(TAG, "Voice note file name is null or empty");
                    completionHandler();
                    return;
                }

                File voiceNoteFile = new File(voiceNoteFileName);
                if (!voiceNoteFile.exists()) {
                    Log.e(TAG, "Voice note file does not exist: " + voiceNoteFileName);
                    completionHandler();
                    return;
                }

                mediaPlayer.setDataSource(voiceNoteFileName);
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                completionHandler(); // Move to the next sound on error
            }
        } else {
            // Check for a downloaded sound file
            String downloadedFilePath = String.valueOf(Environment.getExternalStorageDirectory()) + "/Android/data/com.alvanex.cameralert/files/" + playQ.get(0) + ".mp3";
            File downloadedFile = new File(downloadedFilePath);

            if (downloadedFile.exists()) {
                try {
                    mediaPlayer.setDataSource(downloadedFilePath);
                    mediaPlayer.prepareAsync();
                    // Returns so the bundled asset is not loaded as well. If setting the
                    // downloaded file fails, the code falls through to the asset with the same
                    // name.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Fall back to the bundled asset
            try {
                AssetFileDescriptor afd = appContext.getAssets().openFd(playQ.get(0) + ".mp3");
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();  // Close the file descriptor explicitly
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                // Any load failure drops the head sound and moves on, so one bad entry does not
                // stall the queue.
                completionHandler(); // Move to the next sound on error
            }
        }
    }


    @Override
    public void onPrepared(MediaPlayer player) {

        if (isNewSound && settings.getBoolean("separate_volume", false) == true) {

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            // Saves the music volume once per batch and sets it to warning_volume percent of the
            // maximum, using integer division. For example, a maximum of 15 at 40% gives 15*40/100
            // = 6. completionHandler restores the saved value when the queue empties.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*settings.getInt("warning_volume", 40)/100, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }

        // no longer a new sound
        isNewSound = false;

        player.start(); // Start playing the async loaded sample music.
    }


    @Override
    public void onCompletion(MediaPlayer player) {
        completionHandler();
    }

    // called after a sound has played (or failed to load)
    private void completionHandler() {

        playQ.remove(0); //it has played it, so we need to release this queue position

        isPlaying = false; //mark this MediaPlayer instance as free

        if (playQ.isEmpty()) {
            // Queue exhausted so unload Audio Manager

            if (sdkVersion > 7) {
                customAudioManager.abandonAudioFocus();
            }

            AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);

            if (settings.getString("audio_destination", "Default").equalsIgnoreCase("Default") == false) {
                audioManager.setMode(AudioManager.MODE_NORMAL);

                if (settings.getString("audio_destination", "Default").equalsIgnoreCase("Device speaker")) {
                    audioManager.setSpeakerphoneOn(false);
                }
                else {

                    if (sdkVersion > 7) {
                        customAudioManager.stopBluetoothSco();
                    }
                    audioManager.setBluetoothScoOn(false);
                }
            }

            if (settings.getBoolean("separate_volume", false) == true) {

                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }
            isNewSound = true; //allow for playing wait sound later on


        } else {

            playQueue(null);
        }

    }



    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Log.v(TAG, "MediaPlayer error: " + what + " extra:" + extra);
        player.release();
        // The player is released here, so playQueue must build a fresh one with its listeners.
        mediaPlayer = null; // the released player cannot be reused
        completionHandler(); //drop the failed sound and play anything else in the queue
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
        // well and the head of the queue is removed only once.
        return true;
    }

    private boolean allClearScheduled = false;
    /**
     * At most one all-clear is pending at a time. The flag is cleared when the task runs, even if
     * it then plays nothing.
     */
    public void scheduleAllClear() {
        if (allClearScheduled)
            return;

        allClearScheduled = true;
        mHandler.postDelayed(mPlayAllClearTask, 10000); // 10 seconds
    }

    /**
     * Runs on the thread that built mHandler. It plays only outside an average-speed zone, when
     * allowed, while moving at 0.5 or more, and with no cameras in results.
     */
    final Runnable mPlayAllClearTask = new Runnable() {
        public void run() {
            allClearScheduled = false;

            if (isInSpecsZone) {
                return;
            }

            if (!canPlayAllClear)
                return;

            if (mySpeed < 0.5f)
                return;

            if (!results.isEmpty())
                return; // camera or warning in list

            String allClearSound = settings.getString("allclear_sound", "None").toLowerCase(Locale.getDefault());

            if (allClearSound.equalsIgnoreCase("none")) {
                return; //quick exit
            }

            // Voice settings map to a first-letter asset name. For example, "abcvoice" becomes
            // "a_allclear".
            if (allClearSound.endsWith("voice")) {
                allClearSound = allClearSound.substring(0, 1) + "_allclear";
            }

            currentCamera = 0; //faux location

            playQueue(allClearSound);
        }
    };

    /**
     * Returns 0 for null or non-numeric input instead of throwing.
     */
    public static Integer parse(String testString) {

        try {
            return Integer.parseInt(testString);
        } catch (Exception e){
            return 0;
        }
    }

    public static final String TAG = "CA_CamerAlert";

    public static boolean isAppInBackground = false;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(TAG, "onActivityStarted");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(TAG, "onActivityResumed");
        // Holds only a resumed activity. It is null whenever the app is paused, stopped or has no
        // activity.
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(TAG, "onActivityPaused");
        currentActivity = null;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d(TAG, "onActivityStopped");
        currentActivity = null;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.d(TAG, "onActivitySaveInstanceState");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(TAG, "onActivityDestroyed");
        currentActivity = null;
    }

}

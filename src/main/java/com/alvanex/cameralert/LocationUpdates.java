/*
 * A location-driven camera alert service: it takes each position fix, reads nearby speed cameras
 * from a SQLite table, decides which cameras the driver is approaching, and publishes the outcome
 * through static fields on CamerAlert and a broadcast intent. onCreate registers this object as
 * the location listener, either on the calling thread or on a dedicated looper thread.
 * onLocationChanged then updates speed, distance, heading and average-speed state, queries the
 * camera table on alternate fixes, and walks the cursor. It sorts rows into warned and other
 * lists, queues audio, shows toasts or notifications and checks for overspeed. Provider callbacks
 * report GPS loss and return through a three-second delay on a single-thread scheduler.
 */
package com.alvanex.cameralert;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The service is its own LocationListener, so passing `this` to requestLocationUpdates sends every
 * fix, provider change and status change to the methods below.
 */
public class LocationUpdates extends Service implements LocationListener {
    private static final String TAG = "CA_LocationUpdates";
    /**
     * overallDistance adds up metres while averaging is active. distanceMoved holds the last step
     * between fixes and changes only when that step is under 50 m.
     */
    float overallDistance = 0, distanceMoved = 0;
    /**
     * Speed in metres per second, from overallDistance * 1000 / elapsed fix milliseconds; for
     * example 500 m over 25000 ms gives 20 m/s.
     */
    float averageSpeed = 0;

    /**
     * Set by an end-of-zone camera reached while averaging; cleared either by the next
     * first-warned camera without that flag or by a fix with no warned camera, both of which end
     * the averaging zone.
     */
    boolean needStopAveraging;

    /**
     * Result of the last camera query, kept across fixes because a new query runs only on
     * alternate updates; the fixes in between rewind and reread these same rows.
     */
    Cursor c;

    LocationListener mLocationListener;
    /**
     * Previous accepted fix, copied once and afterwards overwritten in place with set().
     */
    Location oldLocation = null;
    /**
     * Scratch Location whose latitude and longitude are replaced for each camera row, so
     * distanceTo and bearingTo can measure from the current fix to that camera.
     */
    Location dest = null;
    LocationManager lm;
    SensorManager sm;
    SharedPreferences settings;
    SQLiteDatabase camerasDb, tracksDb;

    /**
     * Location.getTime() of the fix at which averaging began, the base for averageSpeed.
     */
    long speedoTime;
    /**
     * Refreshed from preferences on every fix. The two warning ranges are compared with estimated
     * seconds to reach a camera, not with metres, and fearFactorLimit bounds the bearing-weighted
     * distance.
     */
    float mobileWarningDistance, warningDistance, warningCone, fearFactorLimit;
    float camDistance;
    /**
     * elapsedRealtime() of the latest accepted fix.
     */
    long mLastLocationMillis;
    /**
     * Counts fixes since the last overspeed alert; the check fires once it passes 4. After an
     * overspeed alert it restarts at 0, so it fires again on the fifth fix; after a camera warning
     * it restarts at -2, so the first overspeed check runs on the sixth following fix.
     */
    int timeSinceLastSound = 0;
    double myLatitude, myLongitude;
    /**
     * Change in degrees between the current and previous fix, published as myDeltaLat and
     * myDeltaLon.
     */
    double deltaLat, deltaLon;

    /**
     * Replaced rather than rescheduled, because a java.util.Timer cannot take new tasks once
     * cancelled.
     */
    private Timer inactivityTimer = new Timer();
    /**
     * Ten minutes in milliseconds (600000).
     */
    long delay = 10 * 60 * 1000;
    /**
     * "999" is the no-limit value for speed limits: the code tests it with startsWith("999") or
     * parse(...) < 999.
     */
    String warnSound, overSpeedSound, preWarnSound, warnSoundSex, speedLimit = "999", UOM;
    /**
     * Multiplier from metres per second to display units: 2.237 when the unit string starts with
     * "m", otherwise 3.6; 15 m/s becomes 33 mph or 54 km/h.
     */
    float UOMfactor;
    /**
     * Registered only on slow fixes with the compass preference on; it stores the orientation
     * azimuth (values[0]) and marks hasCompass so the next slow fix can use it as the heading.
     */
    final SensorEventListener myOrientationListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                hasCompass = true;
                myCompass = event.values[0];
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

    };
    /**
     * One builder reused for every camera row, cleared with setLength(0) before each row string.
     */
    StringBuilder sb = new StringBuilder();

    /**
     * Every notification in this service, including foreground, GPS-state and camera
     * notifications, is posted on this one channel.
     */
    protected static final String CHANNEL_ID = "locationUpdatesForegroundServiceChannel";
    /**
     * Intent action sent by the foreground notification's stop button and handled in
     * onStartCommand.
     */
    protected static final String STOP_SERVICE = "STOP_SERVICE";
    /**
     * ID of the camera notification, removed by cancelCustomNotification and onDestroy. The
     * foreground notification uses 2 and the GPS-state notifications use 4, so none replaces
     * another.
     */
    private static final int NOTIFICATION_ID = 3;
    NotificationManager nm;
    float myCompass = 0;
    /**
     * camCount counts cameras warned for during the current fix; oldCamCount keeps the previous
     * fix's count, so a drop to zero can trigger the all-clear.
     */
    int camCount, oldCamCount;

    /**
     * Initial values only; onLocationChanged reloads each one from preferences.
     */
    boolean isGivingAudioAlerts = true, isIgnoringDirection = false, isHidingBehindCameras = false,
            isRecording = false;
    /**
     * otherCamera and hideOtherCamera are reset for each cursor row: a row stays "other" unless it
     * passes every warning test.
     */
    boolean briefWarning = false, otherCamera, hideOtherCamera;
    /**
     * hasFix is cleared by provider-disabled and status callbacks and set again by fixes and
     * provider-enabled.
     */
    boolean hasCompass = false, hasFix;
    NotificationChannel channel;
    float directionDifference;
    /**
     * Sentinel meaning no speed-limit drawable was looked up for the camera notification.
     */
    private static final int INVALID_CAMERA_SPEED_ICON = -999;
    /**
     * Returned from onBind so clients in the same process can reach this instance through
     * getService().
     */
    private final LocalBinder binder = new LocalBinder();
    /**
     * Single thread that runs the delayed GPS-disabled report; created in onCreate and shut down
     * in onDestroy.
     */
    private ScheduledExecutorService gpsDisabledScheduler;
    /**
     * The pending or last GPS-disabled report; its state decides whether onProviderEnabled shows a
     * message.
     */
    private ScheduledFuture<?> gpsDisabledFuture;

    /**
     * Gives a bound client in the same process direct access to the running service object.
     */
    public class LocalBinder extends Binder {
        LocationUpdates getService() {
            return LocationUpdates.this;
        }
    }

    /**
     * Setup order matters: lm must be assigned before checkGPSStatus and before any update
     * request, and the notification channel must exist before any notification is posted.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // When the app is exiting, the service tears itself down at once instead of registering
        // for updates.
        if (CamerAlert.isExiting) {
            onDestroy();
            stopSelf();
        } else {
            // Initialize the ScheduledExecutorService
            gpsDisabledScheduler = Executors.newScheduledThreadPool(1);
            // Acquire a reference to the system Location Manager
            lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Reads the GPS provider state into CamerAlert.isGPSEnabled and shows a toast when it
            // is off.
            checkGPSStatus();

            mLocationListener = this;
            Thread.setDefaultUncaughtExceptionHandler(
                    new CustomExceptionHandler(CamerAlert.appVersion, getApplication()));

            // Preferences are read here once and then queried afresh on every fix, so changes take
            // effect without restarting the service.
            settings = PreferenceManager.getDefaultSharedPreferences(getApplication());
            // Camera rows come from the application's camera database; recorded tracks go into a
            // separate tracks database.
            camerasDb = CamerAlert.getCamerasDb();

            tracksDb = ((CamerAlert) getApplication()).getTracksDb();

            // create the notification channel
            channel = new NotificationChannel(CHANNEL_ID, "Location Updates Service",
                    NotificationManager.IMPORTANCE_HIGH);

            // The channel is created only if the manager is available; creating it again with the
            // same ID on a later start does no harm.
            nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }

            mLocationListener = this;
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(CamerAlert.appVersion, getApplication()));

            // Scale (-1, 1) mirrors x-coordinates about the vertical line at CamerAlert.scale *
            // 150 pixels.
            matToast.setScale(-1f, 1f, CamerAlert.scale * 150, 0);

            // Logs the provider names for diagnosis.
            Log.v(TAG, "Providers: " + lm.getAllProviders());
            // GPS updates and the GNSS callback are requested only when the GPS provider is
            // enabled at creation time.
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // locationThreadLooper is still null here, so this request delivers callbacks on
                // the calling thread's looper.
                requestLocationUpdates();
                // Optional path that runs location callbacks on a thread of their own.
                if (settings.getBoolean("use_other_gps_starter", false)) {
                    mLocationListener = this;
                    // The thread prepares a looper, stores it for onDestroy, requests updates on
                    // it, then loops until that looper is quit.
                    Thread t = new Thread(() -> {
                        Looper.prepare();
                        // Must be stored before requestLocationUpdates runs so that the request
                        // passes this thread's looper.
                        locationThreadLooper = Looper.myLooper();
                        requestLocationUpdates();
                        // Blocks this thread until onDestroy calls quit() on the stored looper.
                        Looper.loop();
                    });
                    t.start();
                } else {
                    // Check if FINE_LOCATION permission is granted
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // Permission is granted, register the callback
                        lm.registerGnssStatusCallback(gnssStatusCallback);
                        // Default path: updates go to this listener on the main thread with no
                        // minimum time or distance.
                        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                    } else {
                        // Without fine location permission onCreate ends here, so the network
                        // provider, sensor manager and isServiceRunning steps below are not
                        // reached.
                        return;
                    }
                }
            }
            // Network fixes share this listener with GPS fixes, so both feed the same
            // onLocationChanged logic.
            if ((settings.getBoolean("use_network_location", false)) && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            // get some infos to start with
            if (lm != null) {
                lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                sm = (SensorManager) getSystemService(SENSOR_SERVICE);
                nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                // Lets the rest of the app know the service is set up.
                CamerAlert.isServiceRunning = true;
            }
        }
    }

    /**
     * Every path except the stop action returns START_STICKY, which asks the system to recreate
     * the service after it is killed; the intent can then be null, hence the null checks.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop action comes from the foreground notification's button built in
        // moveToForeground.
        if (intent != null && STOP_SERVICE.equals(intent.getAction())) {
            Log.d(TAG, "Stopping the service...");
            // Drops foreground state and its notification before stopping and leaving the app.
            stopForeground(true);
            stopSelf();
            shutDownApp();
            return Service.START_NOT_STICKY;
        } else if (intent != null && intent.getBooleanExtra("foreground", false)) {
            moveToForeground();
            return Service.START_STICKY;
        }
        return Service.START_STICKY;
    }

    /**
     * Uses ID 4, the same as the GPS-enabled notification, so each replaces the other.
     */
    protected void showGpsDisabledNotification() {
        // Intent to open the MainScreen activity when the notification is tapped
        Intent notificationIntent = new Intent(this, MainScreen.class);
        // Tapping opens MainScreen; FLAG_UPDATE_CURRENT refreshes the extras of an existing
        // matching PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Build the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setColor(0xFF2968A6)
                .setContentTitle("CamerAlert")
                .setContentText("GPS not active, No alerts will be given")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent) // Set the action to open MainScreen
                .setAutoCancel(true); // Remove the notification once the user taps on it

        // Get the notification manager
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Check for the POST_NOTIFICATIONS permission
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Without notification permission the notice is silently skipped.
            return;
        }
        // Notify the user
        notificationManager.notify(4, builder.build());
    }

    /**
     * Counterpart of showGpsDisabledNotification, posted under the same ID 4 so it replaces the
     * disabled notice.
     */
    private void showGpsEnabledNotification() {
        // Intent to open the MainScreen activity when the notification is tapped
        Intent notificationIntent = new Intent(this, MainScreen.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Build the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setColor(0xFF2968A6)
                .setContentTitle("CamerAlert")
                .setContentText("GPS active, Alerts will be given")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent) // Set the action to open MainScreen
                .setAutoCancel(true); // Remove the notification once the user taps on it

        // Get the notification manager
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Check for the POST_NOTIFICATIONS permission
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Notify the user
        notificationManager.notify(4, builder.build());
    }

    /**
     * Sends the user to the home screen, then ends the whole process.
     */
    private void shutDownApp() {
        // Return to the home screen after stopping the alerts
        Intent homeIntent = new Intent();
        // ACTION_MAIN with CATEGORY_HOME resolves to the launcher.
        homeIntent.setAction(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK is required because the activity is started from a Service context rather than
        // an Activity.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
        // Ensure the application exits fully
        System.exit(0);
    }

    /**
     * Promotes the service to a foreground location service only when background location
     * permission is granted; otherwise it stays a plain started service.
     */
    private void moveToForeground() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Intent stopSelf = new Intent(this, LocationUpdates.class);
            stopSelf.setAction(STOP_SERVICE);
            // The PendingIntent restarts this same service with the STOP_SERVICE action, which
            // onStartCommand turns into a full shutdown.
            PendingIntent pStopSelf = PendingIntent.getService(this, 0, stopSelf,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("CamerAlert")
                    .setContentText("Running in Background. Tap to stop")
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setColor(0xFF2968A6)
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop alerts ", pStopSelf)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .build();
            // Foreground ID 2 with the location service type; the notification is ongoing, so the
            // user cannot swipe it away.
            startForeground(2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onCreate can call this before lm is assigned, and c stays unset until the first query;
        // the catch absorbs the resulting exception.
        try {
            unregisterLocationCallback();
            lm.removeUpdates(this);
            inactivityTimer.cancel();
            gpsDisabledScheduler.shutdownNow();
            nm.cancel(NOTIFICATION_ID);
            sm.unregisterListener(myOrientationListener);
            c.close();
        } catch (Exception e) {
        }
        // Quit the location thread looper
        if (locationThreadLooper != null) {
            locationThreadLooper.quit();
            locationThreadLooper = null;
        }
        // Cleared even when the teardown above threw part-way through.
        CamerAlert.isServiceRunning = false;
    }

    /**
     * Returns up to 20 cameras inside a box of ±0.023 degrees latitude and ±0.015 degrees
     * longitude, ordered by |lat difference| + 0.643 * |lng difference|. That score is result
     * column 0, so the table's own columns start at index 1 in the cursor.
     */
    private static final String queryString = "SELECT ABS(lat - ?)+ 0.643 * ABS(lng - ?),* FROM cameras WHERE lat > ? AND lat < ? AND lng > ? AND lng < ? ORDER BY 1 LIMIT 20";

    /**
     * One ±360 correction is enough for any difference within ±540 degrees; heading 350 and
     * bearing 10 give -340, corrected to 20, and heading 10 with bearing 350 gives 340, corrected
     * to -20.
     */
    public static float angleBetweenHeadingandBearing(float heading, float bearing) {
        float result = bearing - heading;

        // Normalize the result to be within the range of -180 to 180 degrees
        if (result > 180) {
            // A result above 180 means turning the other way is shorter, so subtracting 360 gives
            // the equivalent negative angle.
            result -= 360;
        } else if (result < -180) {
            result += 360;
        }

        return result;
    }

    /**
     * Runs once for each fix from any registered provider, on whichever looper the request was
     * made with.
     */
    @Override
    public void onLocationChanged(Location location) {
        // results holds the row strings of cameras warned for on this fix; otherResults holds the
        // remaining visible rows. Both are copied into CamerAlert at the end.
        ArrayList<String> results = new ArrayList<>();
        ArrayList<String> otherResults = new ArrayList<>();
        // Lets a pending exit tear the service down from the next fix.
        if (CamerAlert.isExiting) {
            onDestroy();
            stopSelf();
            return;
        }
        // function that gets called whenever current position is updated
        hasFix = true;
        // Timestamp taken before any filtering, so it changes even for fixes rejected as
        // inaccurate.
        mLastLocationMillis = SystemClock.elapsedRealtime();
        // For warning activity
        Intent intent = new Intent(CamerAlert.LOCATION_UPDATE_ACTION);
        if (!hasFix) {
            return;
        }
        // Ignore inaccurate updates once a previous location is known
        if (location.getAccuracy() > 100 && oldLocation != null && !settings.getBoolean("use_network_location", false))
            return; // use this only where network location is not selected

        // A new speed is accepted unless it exceeds the previous one by 100 m/s or more; for
        // example 10 then 115 m/s is rejected, while any decrease is accepted.
        if (location.getSpeed() - CamerAlert.mySpeed < 100)
            CamerAlert.mySpeed = location.getSpeed();

        // Stored before the distance step so that the deltas below compare these coordinates with
        // the previous fix.
        myLatitude = location.getLatitude();
        myLongitude = location.getLongitude();
        // Work out how far we've moved, try to ignore teleportations. Set up
        // for split intervals
        if (oldLocation == null) {
            // First fix: a copy is kept so later set() calls do not change the caller's object,
            // and no movement is counted.
            oldLocation = new Location(location);
            distanceMoved = 0;
            deltaLon = deltaLat = 0d;
        } else {
            // Straight-line distance in metres from the previous accepted fix.
            float d = location.distanceTo(oldLocation);
            // A jump of 50 m or more between fixes is treated as a glitch, and distanceMoved keeps
            // its previous value.
            if (d < 50f)
                distanceMoved = d;

            // The deltas must be taken before oldLocation is overwritten by the set() below.
            deltaLon = myLongitude - oldLocation.getLongitude();
            deltaLat = myLatitude - oldLocation.getLatitude();
            // From here on oldLocation holds the current fix for the next call.
            oldLocation.set(location);
        }

        // Restart the inactivity timer while moving; shut the app down when it runs out
        if (!CamerAlert.isActive) {
            // Only movement of more than 2 m restarts the countdown, so the timer runs out after
            // delay without such movement.
            if (distanceMoved > 2) {
                // Cancel then replace, because a cancelled Timer cannot accept new tasks.
                inactivityTimer.cancel();
                inactivityTimer = new Timer();
                // schedules the task to be run in the future
                inactivityTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Checked again when the timer fires, on the Timer's own thread, in case
                        // the app became active during the wait.
                        if (!CamerAlert.isActive) {
                            onDestroy();
                            stopSelf();
                            shutDownApp();
                        }
                    }
                }, delay);
            }
        }

        // startAveraging is raised by a zone-start camera on an earlier fix; here it is consumed,
        // and timing and distance restart from this fix.
        if (CamerAlert.startAveraging) {
            CamerAlert.startAveraging = false;
            // Fix time in milliseconds, the base for the average below.
            speedoTime = location.getTime();
            averageSpeed = CamerAlert.mySpeed;
            overallDistance = 0;
            CamerAlert.isAveraging = true;
        } else if (CamerAlert.isAveraging) {
            // Only positive steps are added, so a zero step does not recompute the average.
            if (distanceMoved > 0) {
                overallDistance += distanceMoved;
                // Example: 1200 m covered in 60000 ms since speedoTime gives 20 m/s.
                averageSpeed = overallDistance * 1000f / (location.getTime() - speedoTime);
            }
        }

        // if using a compass can work out the heading when
        // stationary or moving slowly (<1m/s)
        CamerAlert.myHeading = location.getBearing();
        // Below 1 m/s the GPS bearing is unreliable, so with the compass preference on, the
        // compass heading replaces it. The first slow fix only registers the sensor, and later
        // slow fixes use its reading.
        if (CamerAlert.mySpeed < 1 && settings.getBoolean("use_compass", false))
            if ((hasCompass))
                CamerAlert.myHeading = myCompass;
            else {
                // Registration is repeated on each slow fix until the listener has delivered a
                // reading.
                sm.registerListener(myOrientationListener, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                        SensorManager.SENSOR_DELAY_UI);
            }
        else {
            // At speed, or with the compass preference off, the sensor listener is removed and the
            // compass flag cleared.
            if ((hasCompass)) { // no compass use so unregister
                sm.unregisterListener(myOrientationListener);
                hasCompass = false;
            }
        }

        // Created once from the first fix; after that only its coordinates change per camera row.
        if (dest == null)
            dest = new Location(location);

        // Every threshold below is reread on each fix, so a settings change applies to the next
        // update.
        warningDistance = settings.getInt("warning_range", 40);
        mobileWarningDistance = settings.getInt("mobile_warning_range", 40);
        isIgnoringDirection = settings.getBoolean("ignore_direction", false);
        isHidingBehindCameras = settings.getBoolean("hide_behind", false);
        directionDifference = settings.getInt("direction_difference", 45);
        warningCone = settings.getInt("warning_cone", 45);
        // The sensitivity setting times 50; the default 50 gives a limit of 2500 for the weighted
        // distance.
        fearFactorLimit = settings.getInt("warning_sensitivity", 50) * 50;
        isGivingAudioAlerts = settings.getBoolean("sound_warnings", false);
        isRecording = settings.getBoolean("record_track", false);
        // When track recording is on, each accepted fix adds a row with its time, position, speed
        // and bearing.
        if (isRecording)
            tracksDb.execSQL("INSERT INTO Tracks (UTC, lat, lng, speed, heading, comment) VALUES (?, ?, ?, ?, ?, '')",
                    new Object[] {location.getTime(), myLatitude, myLongitude, location.getSpeed(), location.getBearing()});

        // Any unit string starting with "m" is treated as miles; anything else as kilometres.
        UOM = settings.getString("unit_of_measure", "mph");
        UOMfactor = UOM.startsWith("m") ? 2.237f : 3.6f;

        // work out distances using sqldatabase.
        doDbQuery = !doDbQuery;
        // query on every other update, and not while the database is being updated

        if (doDbQuery && !CamerAlert.isUpdatingDatabase) {
            // Argument order matches the placeholders: the two centre values for the distance
            // score, then the latitude bounds, then the longitude bounds.
            String[] queryArgs = new String[]
                    {String.valueOf(myLatitude), String.valueOf(myLongitude),
                            String.valueOf(myLatitude - .023), String.valueOf(myLatitude + .023),
                            String.valueOf(myLongitude - .015), String.valueOf(myLongitude + .015)
                    };

            // The previous cursor is closed first; the first time c is still null and the
            // exception is ignored.
            try {
                c.close();
            } catch (Exception e) {
            }

            // A query failure, for example while the camera table is being rebuilt, stops the
            // service.
            try {
                c = camerasDb.rawQuery(queryString, queryArgs);
            } catch (Exception e) { // during db Creation/updating
                onDestroy();
                stopSelf();
            }
        }

        // moveToFirst also rewinds a cursor reused from an earlier fix; any failure, such as a
        // closed cursor, counts as no rows.
        boolean hasCameraRows;
        try {
            // The row loop below runs only when the cursor holds at least one row.
            hasCameraRows = !(c == null || !c.moveToFirst() || c.getCount() <= 0);
        } catch (Exception e) {
            hasCameraRows = false;
        }
        if (hasCameraRows) {
            // One pass per cursor row, nearest by the query's distance score first.
            do {
                // calculate our distance to the new location.
                if (c != null && c.getColumnCount() > 5)
                    dest.setLongitude(c.getDouble(5));
                // Result columns 4 and 5 hold the camera's latitude and longitude, which become
                // dest.
                if (c != null && c.getColumnCount() > 4)
                    dest.setLatitude(c.getDouble(4));

                // Column 1 is also compared with currentCamera below to tell whether the first
                // warned camera has changed.
                int camIcon = -1;
                if (c != null && c.getColumnCount() > 1)
                    camIcon = c.getInt(1);

                // we need a toast when the next alert changes
                needShowToast = false;

                // Column 2 indexes the camTypes string array; the same value marks mobile cameras
                // (2) and the types handled separately as 5 and 13.
                String camTitle = c != null && c.getColumnCount() > 2 ? getApplication().getResources().getStringArray(R.array.camTypes)[c.getInt(2)] : "";
                // Lower-cased so that the voice and drawable names built from it match.
                speedLimit = c != null && c.getColumnCount() > 8 ? "" + c.getString(8).toLowerCase(Locale.US) : "";
                // Only the first character of column 11 is tested: "E" ends a zone, "S" or "M"
                // starts one.
                String sFlags = c != null && c.getColumnCount() > 11 ? "" + c.getString(11) : "";

                // Each row starts as an "other" camera and becomes a warned camera only if it
                // passes every test below.
                otherCamera = true;
                hideOtherCamera = false;
                // our direction relative to where the user is facing
                float mRealBearing = angleBetweenHeadingandBearing(CamerAlert.myHeading, location.bearingTo(dest));
                // In drive mode the display arrow is relative to the heading; otherwise it is
                // relative to north, by passing a heading of 0.
                float mBearing = CamerAlert.isDriveMode ? angleBetweenHeadingandBearing(CamerAlert.myHeading, location.bearingTo(dest)) : angleBetweenHeadingandBearing(0, location.bearingTo(dest));
                // Absolute relative bearing: 0 is dead ahead, 180 is directly behind.
                float mAbsoluteBearing = Math.abs(mRealBearing);
                // Estimated seconds to reach the camera; the +1 avoids dividing by zero at a
                // standstill. For example 300 m at 19 m/s gives 15 s. camDistance is assigned in
                // passing.
                float seconds = (camDistance = location.distanceTo(dest)) / (CamerAlert.mySpeed + 1);
                // Fully opaque black by default; the first warned row of a fix turns dark red.
                int opacity = 0xFF000000;
                // we are approaching an enabled camera
                boolean doWeWarn = false;
                // Column 3 names the camera type's preference key; a type with no saved preference
                // counts as enabled.
                if (c != null && c.getColumnCount() > 3)
                    if (settings.getBoolean("camera_" + c.getString(3), true)
                    ) { // warn only for enabled camera types
                        // Example: with both ranges at 40, a fixed camera warns within 40 s and a
                        // mobile one (type 2) within 80 s.
                        float useThisWarningDistance = warningDistance;
                        // mobile cameras get an extra distance before warning
                        if (c.getInt(2) == 2)
                            useThisWarningDistance += mobileWarningDistance;

                        // The range is compared with time to the camera, not with its distance.
                        if (seconds <= useThisWarningDistance) {
                            // Column 9 is the camera's direction; 0 means none is stored.
                            float camDirection = c != null && c.getColumnCount() > 9 ? c.getFloat(9) : 0;

                            // Without a camera direction the direction filter is skipped
                            if (camDirection != 0 &&
                                    !isIgnoringDirection &&
                                    !(Math.abs(
                                            angleBetweenHeadingandBearing(CamerAlert.myHeading, camDirection)) < directionDifference)) {
                                // When the heading does not match the camera direction, the camera
                                // still warns if column 10 is 2 and the heading lies within
                                // directionDifference of the opposite direction. For example, with
                                // a direction of 90, a heading of 265 and a difference of 45, the
                                // reverse direction 270 is 5 degrees away, so it warns.
                                doWeWarn = c.getInt(10) == 2 && (Math.abs(
                                        angleBetweenHeadingandBearing(CamerAlert.myHeading, camDirection > 180 ? camDirection - 180 : camDirection + 180)) < directionDifference);
                            } else
                                doWeWarn = true;

                            // A camera passing the direction test must also be in front and close
                            // enough, weighted by bearing.
                            if (doWeWarn) {
                                // Distance grows by 10% per degree off-axis; 400 m at 10 degrees
                                // gives 400 * 2 = 800, below the default limit of 2500.
                                float weightedDistance = camDistance * (0.1f * mAbsoluteBearing + 1f);

                                // is the camera inside the warning cone and within the sensitivity limit
                                if (mAbsoluteBearing < warningCone && weightedDistance < fearFactorLimit) {
                                    // Only the first warned row of this fix is red; once a warned
                                    // row is in results, later ones stay black.
                                    if (results.isEmpty())
                                        opacity = 0xFFAA0000;
                                    // Marks this row as warned, so it goes into results and the
                                    // hide-behind test skips it.
                                    otherCamera = false; // we have an approaching camera, warn for it
                                    // Reset to zero at the end of a fix that had warned cameras.
                                    camCount++;
                                    // Only the first warned camera in query order sets the limit,
                                    // the zone state and the sounds.
                                    if (camCount == 1) {
                                        // Published before the type-5 adjustment below, which may
                                        // replace it with "999".
                                        CamerAlert.cameraSpeedLimit = speedLimit;

                                        // A type-5 camera whose limit parses to 0 is treated as
                                        // having no limit, so no limit is spoken or displayed.
                                        if (CamerAlert.parse(speedLimit) == 0 && c.getInt(2) == 5) {
                                            CamerAlert.cameraSpeedLimit = "999";
                                            speedLimit = "";
                                        }

                                        // Read on each first-warned camera; "none" disables the
                                        // main warning.
                                        warnSound = settings.getString("warn_sound", "None").toLowerCase(Locale.US);

                                        // An end-of-zone camera gives no warning sound of its own.
                                        if ((sFlags.startsWith("E"))) { //end of specs zone
                                            warnSound = "none";
                                            if (CamerAlert.isInSpecsZone) {
                                                // Within 100 m of the zone end while averaging,
                                                // averaging is set to stop on a later fix.
                                                if (CamerAlert.isAveraging && camDistance < 100)
                                                    needStopAveraging = true;

                                                // Marks a warning as given, so the all-clear can
                                                // play once no camera is warned.
                                                didPlayWarning = true;
                                            } else  //no cancel warning just stop speeding warning
                                            {
                                                // Outside a zone, the end marker only cancels the
                                                // camera limit and stops the all-clear.
                                                CamerAlert.canPlayAllClear = false;//ignore all clear
                                                CamerAlert.cameraSpeedLimit = "999";
                                            }
                                        } else if (needStopAveraging) {
                                            // A later first-warned camera without the end flag
                                            // finishes the pending stop.
                                            needStopAveraging = false;
                                            CamerAlert.averageLimit = "999";
                                            CamerAlert.isInSpecsZone = false;
                                            CamerAlert.isAveraging = false;
                                        }

                                        // Within 100 m of a zone start ("S" or "M") the zone limit
                                        // is set, and averaging begins on the next fix.
                                        if (((sFlags.startsWith("S")) || (sFlags.startsWith("M"))) && camDistance < 100) {
                                            CamerAlert.averageLimit = speedLimit;
                                            CamerAlert.isInSpecsZone = true;
                                            CamerAlert.startAveraging = true;
                                        }


                                        // Set only for the first warned camera; used later to post
                                        // the background notification once.
                                        hasCameraChanged = false;
                                        // Sounds and the toast fire only when the first warned
                                        // camera differs from the last one recorded, so a camera
                                        // that stays first is announced once.
                                        if ((c.getInt(1) != ((CamerAlert) getApplication()).currentCamera)) { //this camera is not being shown yet

                                            // The popup toast is requested only while
                                            // CamerAlert.isActive is false.
                                            if (!CamerAlert.isActive) {
                                                needShowToast = true;
                                            }

                                            hasCameraChanged = true;

                                            ((CamerAlert) getApplication()).currentCamera = c.getInt(1);
                                            // Audio needs both the alerts preference and a warning
                                            // sound other than "none".
                                            if (isGivingAudioAlerts && !warnSound.equalsIgnoreCase("none")) {
                                                didPlayWarning = true; //we'll play an alert
                                                CamerAlert.canPlayAllClear = false;

                                                // A voice pre-warning becomes its first letter, "_",
                                                // and the limit or "active"; with limit "30" this
                                                // gives that letter followed by "_30".
                                                preWarnSound = settings.getString("prewarn_sound", "None").toLowerCase(Locale.US);
                                                // Only values ending in "voice" are rewritten into
                                                // spoken clip names.
                                                if (preWarnSound.endsWith("voice")) {
                                                    if (speedLimit.length() > 0)
                                                        preWarnSound = preWarnSound.charAt(0) + "_" + speedLimit;
                                                    else
                                                        preWarnSound = preWarnSound.charAt(0) + "_" + "active";
                                                }

                                                // Queued before the main warning, so it plays first.
                                                if (!preWarnSound.equalsIgnoreCase("none")) // play pre warning
                                                    ((CamerAlert) getApplication()).playQueue(preWarnSound);

                                                //play main warning tts after prewarn
                                                if (warnSound.endsWith("voice")) { //warn by voice
                                                    // The brief option picks shorter clips and drops the
                                                    // unit clip.
                                                    briefWarning = settings.getBoolean("shortened_warnings", false);
                                                    // Voice clip names share the first letter of the
                                                    // warning preference as a prefix.
                                                    warnSoundSex = warnSound.charAt(0) + "_";
                                                    // A positive column 6 adds a qualifier clip ahead of
                                                    // the camera type.
                                                    if (c.getInt(6) > 0)
                                                        ((CamerAlert) getApplication()).playQueue(warnSoundSex + (briefWarning ? "possible" : "unverified"));

                                                    ((CamerAlert) getApplication()).playQueue(warnSoundSex + camTitle.toLowerCase(Locale.US) + (briefWarning ? "b" : ""));//param differs from the resource name by brief suffix

                                                    // The limit clip follows the type, and the unit clip
                                                    // follows a numeric limit when warnings are not
                                                    // brief.
                                                    if (speedLimit.length() > 0) {
                                                        ((CamerAlert) getApplication()).playQueue(warnSoundSex + speedLimit);
                                                        // parse > 0 keeps the unit clip off limits that do
                                                        // not parse to a positive number.
                                                        if (CamerAlert.parse(speedLimit) > 0 && !briefWarning)
                                                            ((CamerAlert) getApplication()).playQueue(warnSoundSex + (UOM.startsWith("m") ? "mph" : "kmh"));
                                                    }
                                                } else // play non-voice warning sound - pre warning played first
                                                    ((CamerAlert) getApplication()).playQueue(warnSound);

                                                // Pushes the next overspeed check back; see
                                                // timeSinceLastSound for the count.
                                                timeSinceLastSound = -2; //dont play speeding alert yet
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                // hide cameras behind us, except nearby mobile ones
                if (otherCamera && isHidingBehindCameras && mAbsoluteBearing > 90
                        && (c.getInt(2) != 2 || !(camDistance < 500)))
                    hideOtherCamera = true;

                // Example: in miles mode 1000 m shows "- 1094 yds;" and 2000 m shows "- 1.2 m;";
                // in kilometre mode 2500 m shows "- 2.5 km;".
                String distanceText = UOM.startsWith("m") ?
                        (camDistance < 1609.344f ?
                                String.format(Locale.US, "- %.0f yds;", camDistance * 1.0936133f) :
                                String.format(Locale.US, "- %.1f m;", camDistance * 0.0006213712f)) :
                        (camDistance < 1000f ?
                                String.format(Locale.US, "- %.0f m;", camDistance) :
                                String.format(Locale.US, "- %.1f km;", camDistance * 0.001f));

                // Each row string is built from scratch.
                sb.setLength(0);

                // The icon name is field 0 of the row; the toast later resolves it as a drawable
                // name.
                sb.append(((CamerAlert) getApplication()).cameraIcon(c, 1, false))
                        .append(";");

                sb.append(((CamerAlert) getApplication()).cameraTitle(c, 1, false))
                        .append(distanceText);

                // The distance text already ends with ";", which closes the title-and-distance
                // field before the subtitle.
                sb.append(((CamerAlert) getApplication()).cameraSubTitle(c, 1));
                // The toast reads fields[5] as the cell colour, so adding or removing a separator
                // before opacity shifts that index.
                sb.append(";").append("arrowy;").append(mBearing).append(";").append(opacity); // relative bearing and cell colour

                // Extra fields for other readers: icon, distance in metres, seconds to reach, then
                // latitude, longitude, direction and direction filter when present.
                sb.append(";").append(camIcon).append(";").append(camDistance).append(";").append(seconds);
                if (c != null && c.getColumnCount() > 4)
                    sb.append(";").append(c.getDouble(4));
                if (c != null && c.getColumnCount() > 5)
                    sb.append(";").append(c.getDouble(5));

                // camera direction field 9,camera direction filter field 10
                if (c != null && c.getColumnCount() > 9)
                    sb.append(";").append(c.getFloat(9));
                if (c != null && c.getColumnCount() > 10)
                    sb.append(";").append(c.getInt(10));

                // Type 13 rows never reach either list, warned or not.
                if (c != null && c.getInt(2) != 13) {
                    // Other rows are listed unless hidden as being behind.
                    if (otherCamera) {
                        if (!hideOtherCamera) {//exclude cams beyond or facing away
                            otherResults.add(sb.toString());
                        }
                    } else {
                        // Warned rows are added in cursor order, so results.get(0) is the first
                        // warned row of this fix.
                        results.add(sb.toString());
                        // Always the first warned row, even when the current row is a later warned
                        // one.
                        String[] fields = results.get(0).split(";");

                        // In the background a notification replaces the toast, posted only when
                        // the first warned camera changed.
                        if (CamerAlert.isAppInBackground) {
                            if (hasCameraChanged) {
                                // Create a custom notification
                                showCustomNotification(fields);
                            }
                            // Set on each warned row while the app is in the background.
                            CamerAlert.skipManageCameras = true;
                        } else {
                            // needShowToast is true only on the row where the first warned camera
                            // changed.
                            if (needShowToast) {
                                View v = ((LayoutInflater) getApplication().getSystemService(
                                        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.customlistcell, null);

                                // set the common items
                                ImageView iv = (ImageView) v.findViewById(R.id.cameraIcon);
                                // Field 0 is a drawable resource name resolved at run time.
                                iv.setImageResource(getApplication().getResources().getIdentifier(fields[0], "drawable",
                                        getApplication().getPackageName()));

                                TextView tv = (TextView) v.findViewById(R.id.cameraDescription);
                                tv.setText(fields[1]);

                                // show the speed limit icon in place of the direction arrow
                                ImageView countIndicator = (ImageView) v.findViewById(R.id.cameraBearing);

                                // A known limit shows its "s_" drawable; otherwise the app icon is
                                // shown.
                                if (CamerAlert.parse(CamerAlert.cameraSpeedLimit) < 999) {
                                    int id = getApplication().getResources().getIdentifier("s_" + CamerAlert.cameraSpeedLimit, "drawable", getApplication().getPackageName());
                                    countIndicator.setImageResource(id);
                                } else
                                    countIndicator.setImageResource(R.drawable.icon);
                                countIndicator.setVisibility(View.VISIBLE);

                                // hide both buttons
                                ImageButton ib = (ImageButton) v.findViewById(R.id.yesButton);
                                // The yes and no buttons of the shared list-cell layout are hidden
                                // for the popup.
                                ib.setVisibility(View.INVISIBLE);

                                ib = (ImageButton) v.findViewById(R.id.noButton);
                                ib.setVisibility(View.INVISIBLE);

                                // set the background colour
                                v.setBackgroundColor(Integer.parseInt(fields[5]));

                                // set the text colour
                                tv.setTextColor(0xFFFFFFFF);
                                // Show the toast with the custom layout
                                Toast mAlertToast = new Toast(getApplication());
                                // A short toast, re-shown by the timer below to keep it visible
                                // longer.
                                mAlertToast.setDuration(Toast.LENGTH_SHORT);
                                mAlertToast.setView(v);
                                mAlertToast.show();

                                // show alert for 5 seconds
                                CountDownTimer countdowntimer = new CountDownTimer(5000, 1000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        mAlertToast.show();
                                    }

                                    @Override
                                    public void onFinish() {
                                        mAlertToast.show();
                                    }
                                };
                                countdowntimer.start();
                            }
                        }
                    }
                }
            } while (c.moveToNext());
        }

        // Shown once after a database update finishes, then the flag is cleared.
        if (CamerAlert.shouldShowCompletionToast && !CamerAlert.isUpdatingDatabase) {
            CamerAlert.shouldShowCompletionToast = false;
            Toast.makeText(getApplication(), "Database updated successfully.", Toast.LENGTH_LONG)
                    .show();
        }

        // No warned camera this fix: clear the notification and the limit, and end a pending zone
        // stop.
        if (camCount == 0) {
            cancelCustomNotification();
            CamerAlert.cameraSpeedLimit = "999";
            // The all-clear is scheduled only on the first clear fix after warned ones, and only
            // if a warning was given.
            if (oldCamCount > 0) {
                if (isGivingAudioAlerts) {
                    if (didPlayWarning) {
                        didPlayWarning = false;
                        CamerAlert.canPlayAllClear = true;
                        ((CamerAlert) getApplication()).scheduleAllClear();
                    }
                }
            }

            // Keeps the next clear fix from scheduling the all-clear again.
            oldCamCount = 0;

            // A zone stop pending from an end marker takes effect once no camera is warned.
            if (needStopAveraging) {
                needStopAveraging = false;
                CamerAlert.averageLimit = "999";
                CamerAlert.isInSpecsZone = false;
                CamerAlert.isAveraging = false;
            }
        } else {
            // camCount is remembered, then reset so the next fix counts from zero.
            oldCamCount = camCount;
            camCount = 0;
        }

        // The counter is incremented on every fix, so the check runs at most every fifth fix.
        if (++timeSinceLastSound > 4) {
            overSpeedSound = settings.getString("overspeed_sound", "None").toLowerCase(Locale.US);
            if (!overSpeedSound.equalsIgnoreCase("none")) {
                // 999 is used here so it doesnt play sound when theres no limit
                int limit = !CamerAlert.cameraSpeedLimit.startsWith("999") ? CamerAlert.parse(CamerAlert.cameraSpeedLimit) :
                        !CamerAlert.averageLimit.startsWith("999") ? CamerAlert.parse(CamerAlert.averageLimit) : 999;

                // A limit that parses to 0 is treated as no limit.
                if (limit == 0) limit = 999;
                // Example: 15 m/s in miles mode becomes 33.
                int mySpeed = (int) (CamerAlert.mySpeed * UOMfactor);

                // Example: limit 30 and speed 33 trigger the alert; with no limit, 999 never does.
                if (limit < mySpeed) {
                    if (isGivingAudioAlerts) {
                        // A voice setting speaks its first letter, "_", and the limit number.
                        if (overSpeedSound.endsWith("voice")) {
                            ((CamerAlert) getApplication()).playQueue(overSpeedSound.substring(0, 1) + "_" + limit);
                        } else {
                            ((CamerAlert) getApplication()).playQueue(overSpeedSound);
                        }
                    }
                    // Restarts the five-fix spacing between overspeed alerts.
                    timeSinceLastSound = 0;

                    // The toast layout's root view is cast to FlipMainScreen.
                    FlipMainScreen flipMainScreen = (FlipMainScreen) ((LayoutInflater) getApplication().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.customtoast, null);
                    ImageView speedIcon = (ImageView) flipMainScreen.findViewById(R.id.speedIcon);
                    // Picks the "os" drawable for this limit by name.
                    int id = getApplication().getResources().getIdentifier("os" + limit, "drawable",
                            getApplication().getPackageName());
                    speedIcon.setImageResource(id);

                    TextView mySpeedText = (TextView) flipMainScreen.findViewById(R.id.mySpeed);
                    mySpeedText.setText("Actual: " + mySpeed);

                    Toast overspeedToast = new Toast(getApplication());
                    overspeedToast
                            .setDuration(settings.getBoolean("long_overspeed", false) ? Toast.LENGTH_LONG
                                    : Toast.LENGTH_SHORT);
                    // Centred so the overspeed toast stands apart from the camera toast.
                    overspeedToast.setGravity(Gravity.CENTER, 0, 0);
                    overspeedToast.setView(flipMainScreen);
                    overspeedToast.show();
                }
            }
        }

        // Published as floats for readers of the shared CamerAlert state.
        CamerAlert.myLatitude = (float) myLatitude;
        CamerAlert.myLongitude = (float) myLongitude;
        CamerAlert.myDeltaLat = (float) deltaLat;
        CamerAlert.myDeltaLon = (float) deltaLon;
        CamerAlert.averageSpeed = averageSpeed;
        CamerAlert.overSpeed = timeSinceLastSound;

        // Sent before the lists are refreshed, and again after.
        sendBroadcast(intent);

        // The shared lists are cleared and refilled, not replaced, so readers keep the same list
        // objects.
        CamerAlert.results.clear();
        CamerAlert.otherResults.clear();
        CamerAlert.orderedListDisplay.clear();

        // Warned rows come first, so orderedListDisplay shows warned cameras above the others.
        CamerAlert.results.addAll(results);
        CamerAlert.otherResults.addAll(otherResults);
        // orderedListDisplay holds results followed by otherResults.
        CamerAlert.orderedListDisplay.addAll(results);
        CamerAlert.orderedListDisplay.addAll(otherResults);

        // Second send, after the shared lists hold this fix's rows.
        sendBroadcast(intent); // For warning activity
    }

    /**
     * Only logs GNSS events and passes them to the base class; it plays no part in alert
     * decisions.
     */
    private final GnssStatus.Callback gnssStatusCallback = new GnssStatus.Callback() {
        @Override
        public void onStarted() {
            Log.d(TAG, "GnssStatus onStarted");
            super.onStarted();
        }

        @Override
        public void onStopped() {
            Log.d(TAG, "GnssStatus onStopped");
            super.onStopped();
        }

        @Override
        public void onFirstFix(int ttffMillis) {
            Log.d(TAG, "GnssStatus onFirstFix");
            super.onFirstFix(ttffMillis);
        }

        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            // On Android S and later describeContents() is logged as well.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Log.d(TAG, "GnssStatus onSatelliteStatusChanged: " + status.getSatelliteCount() + "," + status.describeContents());
            } else {
                Log.d(TAG, "GnssStatus onSatelliteStatusChanged: " + status.getSatelliteCount());
            }
            super.onSatelliteStatusChanged(status);
        }

    };

    /**
     * Uses NOTIFICATION_ID, so cancelCustomNotification removes it. The large icon is set only
     * when a speed limit is known.
     */
    private void showCustomNotification(String[] fields) {
        // Inflate the custom notification layout
        int customCamIcon = INVALID_CAMERA_SPEED_ICON;
        // The speed-limit image is set only when a limit is known; otherwise the layout keeps its
        // default image.
        RemoteViews notificationLayout = new RemoteViews(getPackageName(), R.layout.notification_layout);

        // A limit of 999 or more means none, so the drawable lookup is skipped.
        if (CamerAlert.parse(CamerAlert.cameraSpeedLimit) < 999) {
            customCamIcon = this.getResources().getIdentifier("s_" + CamerAlert.cameraSpeedLimit, "drawable", this.getPackageName());
            notificationLayout.setImageViewResource(R.id.imageView2, customCamIcon);
        }

        // Intent to open the MainScreen activity when the notification is tapped
        Intent notificationIntent = new Intent(this, MainScreen.class);
        // Tapping the camera notification opens MainScreen.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Build the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setColor(0xFF2968A6)
                .setContentTitle("Camera Detected")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
                .setContentIntent(pendingIntent); // Set the action to open MainScreen

        // A large icon is attempted only when the lookup above ran.
        if (customCamIcon != INVALID_CAMERA_SPEED_ICON) {
            // Retrieve the new drawable resource
            Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), customCamIcon);
            // If decoding returns no bitmap, the notification is posted without a large icon.
            if (bmp != null) builder.setLargeIcon(bmp); // Set the fetched icon as the large icon
        }

        // Get the notification manager
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Check for the POST_NOTIFICATIONS permission
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Without notification permission the camera notice is skipped.
            return;
        }
        // Notify the user
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    // from interface LocationListener
    public void onProviderDisabled(String provider) {
        // Clears the fix flag at once; the message waits three seconds.
        hasFix = false;
        // Any pending report is cancelled before a new one is scheduled.
        if (gpsDisabledFuture != null) {
            gpsDisabledFuture.cancel(false);
        }

        // A pending report has just been cancelled, so this always schedules: each disable
        // restarts a fresh three-second delay.
        if (gpsDisabledFuture == null || gpsDisabledFuture.isDone() || gpsDisabledFuture.isCancelled()) {
            // The scheduler thread posts to the main looper so the toast or notification is raised
            // from the main thread.
            gpsDisabledFuture = gpsDisabledScheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        // Post a new Runnable to handle provider disabled logic on the main thread
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Runs three seconds after the last disable, unless an enable
                                // cancelled it first.
                                handleProviderDisabled();
                            }
                        });
                    }
                },
                3,
                TimeUnit.SECONDS);
        }
    }

    /**
     * A toast when the app is in the foreground, a notification when it is in the background.
     */
    private void handleProviderDisabled() {
        hasFix = false;
        CamerAlert.isGPSEnabled = false;
        // Foreground and background choose between the toast and the notification.
        if (!CamerAlert.isAppInBackground) {
            showGPSToast();
        } else {
            showGpsDisabledNotification();
        }
    }

    // from interface LocationListener
    public void onProviderEnabled(String provider) {
        // With no disable report ever scheduled nothing is shown here; one still pending is
        // cancelled instead.
        hasFix = true;
        // The shared flag changes even when no message is shown.
        CamerAlert.isGPSEnabled = true;

        // Only report the change once the pending disabled handling has finished
        if (gpsDisabledFuture != null && gpsDisabledFuture.isDone()) {
            // isDone() is true both after the disabled report ran and after it was cancelled, so
            // either case leads to the enabled message.
            handleProviderEnabled();
        } else if (gpsDisabledFuture != null) {
            // Disable then enable within three seconds: the pending report is cancelled and
            // neither message appears.
            gpsDisabledFuture.cancel(false);
        }
    }

    /**
     * Mirrors handleProviderDisabled: a toast in the foreground, a notification in the background.
     */
    private void handleProviderEnabled() {
        if (!CamerAlert.isAppInBackground) {
            Toast.makeText(this, "GPS enabled, alerts will be given", Toast.LENGTH_SHORT)
                    .show();
        } else {
            showGpsEnabledNotification();
        }
    }

    /**
     * Binding returns the in-process binder; binding does not start foreground mode.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // The same binder instance serves every client.
        return binder;
    }

    /**
     * Called from onCreate after lm is assigned, so the state is known before any updates are
     * requested.
     */
    private void checkGPSStatus() {
        if (lm != null) {
            // The shared flag is set from the provider state at creation.
            CamerAlert.isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!CamerAlert.isGPSEnabled) {
                showGPSToast();
            }
        }
    }

    /**
     * Used both at creation and for a GPS-disabled report while the app is in the foreground.
     */
    private void showGPSToast() {
        // "Toast" appears in a small window on top of the view before
        // automatically closing and doesn't disrupt the app
        Toast.makeText(this, "GPS not active, No alerts will be given", Toast.LENGTH_SHORT)
                .show();
    }

    // from interface LocationListener; any status change clears the fix
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Any status change clears the fix until the next fix sets it again.
        Log.v(TAG, "StatusChanged: " + provider + " : " + status);
        hasFix = false;
    }

    /**
     * Set only by the optional location thread; while null, update requests use the calling
     * thread's looper.
     */
    private Looper locationThreadLooper;
    /**
     * Guards against registering the GNSS callback twice and tells unregister whether there is
     * anything to remove.
     */
    private boolean isLocationCallbackRegistered = false;

    /**
     * Called twice when the optional thread is used: once from onCreate's thread and once from the
     * new looper thread.
     */
    private void requestLocationUpdates() {
        //Check whether this app has access to the location permission
        int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        //If the location permission has been granted, request GPS updates on the location thread's looper
        if (permission == PackageManager.PERMISSION_GRANTED) {
            // Use GnssStatus call back
            if (!isLocationCallbackRegistered)
                registerLocationCallback();
            // No minimum time or distance, so each provider fix is delivered.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this.mLocationListener, this.locationThreadLooper);
        }
    }

    /**
     * Registers the GNSS status callback at most once while fine location permission is held.
     */
    protected void registerLocationCallback() {
        // Check if FINE_LOCATION permission is granted
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Permission is granted, register the callback if not already registered
            if (!isLocationCallbackRegistered) {
                // The flag is set right after registering, so repeated calls do not register
                // again.
                lm.registerGnssStatusCallback(gnssStatusCallback);
                isLocationCallbackRegistered = true;
            }
        } else {
            // Without permission the flag is cleared, so a later call with permission will
            // register.
            isLocationCallbackRegistered = false;
        }
    }

    /**
     * Removes the GNSS callback only if it was registered, then clears the flag.
     */
    private void unregisterLocationCallback() {
        // Check if it is registered
        if (this.isLocationCallbackRegistered) {
            // Unregister the listener
            this.lm.unregisterGnssStatusCallback(this.gnssStatusCallback);
            // Cleared so a later registerLocationCallback can register again.
            this.isLocationCallbackRegistered = false;
        }
    }

    /**
     * Configured in onCreate with a horizontal mirror.
     */
    Matrix matToast = new Matrix();

    /**
     * doDbQuery starts false and flips before each query check, so the first fix queries and then
     * every other fix does.
     */
    boolean doDbQuery, needShowToast, hasCameraChanged, didPlayWarning;

    /**
     * Removes the camera notification posted under NOTIFICATION_ID; called when a fix has no
     * warned camera.
     */
    private void cancelCustomNotification() {
        // Cancel the notification by its ID
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
    }
}

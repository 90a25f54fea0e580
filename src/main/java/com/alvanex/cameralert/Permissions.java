/*
 * Walks the user through runtime permission prompts one step at a time: location first, then
 * background location unless the AllowBackgroundAlerts setting is off, then notifications. A final
 * step schedules hiding the splash screen, may check for updates and registers the app lifecycle
 * listener. requestPermissions picks the first missing step, and dialog buttons and
 * handleRequestPermissionsResult call it again, so each answer advances the chain. The activity is
 * held weakly, and each method returns early, or returns false, once it has been collected.
 */
package com.alvanex.cameralert;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public class Permissions {
    /**
     * These request codes let handleRequestPermissionsResult tell which request a result belongs
     * to.
     */
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 100;
    public static final int BACKGROUND_LOCATION_PERMISSION_REQUEST_CODE = 101;
    public static final int POST_NOTIFICATIONS_REQUEST_CODE = 103;

    public static final int READ_MEDIA_PERMISSION_REQUEST_CODE = 104;

    /**
     * Held weakly so this helper does not keep the activity alive after it is destroyed.
     */
    private WeakReference<MainScreen> mainScreenWeakRef;

    public Permissions(MainScreen mainScreen) {
        this.mainScreenWeakRef = new WeakReference<>(mainScreen);
    }

    /**
     * Bound to the main looper so the splash-hide runnable runs on the UI thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the permissions already requested by this instance. Set.add returns false for a
     * repeat, and that is how the notification step runs only once.
     */
    private Set<String> requestedPermissions = new HashSet<>();

    protected void requestPermissions() {
        MainScreen mainScreen = mainScreenWeakRef.get();
        if (mainScreen == null) {
            return;
        }

        // The branches are tried in order, so background location is asked for only after
        // foreground location is granted, which background access needs. AllowBackgroundAlerts
        // defaults to true. Declining the background dialog stores it as false, so later passes
        // skip that branch.
        if (!hasLocationPermissions()) {
            showLocationPermissionDialog();
        } else if (hasLocationPermissions() && !hasBackgroundLocationPermission() && mainScreen.settings.getBoolean("AllowBackgroundAlerts", true)) {
            showBackgroundLocationPermissionDialog();
        } else if (!hasPostNotificationPermission() && !ActivityCompat.shouldShowRequestPermissionRationale(mainScreen, Manifest.permission.POST_NOTIFICATIONS)
                && requestedPermissions.add(Manifest.permission.POST_NOTIFICATIONS)) {
            // Asked once per chain: a request that the system denies at once still ends in the last step
            requestPostNotificationPermission();
        } else {
            // Reached once location is granted, background location is granted or declined, and
            // the notification step is granted, already asked, or has a pending rationale. The
            // hide runs 6000 ms later, and the update check runs only when a hide runnable exists
            // and skipManageCameras is false.
            Runnable hideSplashScreenRunnable = mainScreen.getHideSplashScreenRunnable();
            if (hideSplashScreenRunnable != null) {
                uiHandler.postDelayed(hideSplashScreenRunnable, 6000);
                if (!CamerAlert.skipManageCameras) {
                    mainScreenWeakRef.get().checkForUpdates();
                }
            }

            // Runs on every pass that reaches this final branch.
            AppLifecycleListener.registerAppLifecycleListener();
        }
    }

    private void showRationaleDialog(String title, final Runnable continueAction) {
        MainScreen mainScreen = mainScreenWeakRef.get();
        if (mainScreen == null) {
            return;
        }

        new AlertDialog.Builder(mainScreen)
                .setMessage(title)
                .setPositiveButton("Continue", (dialog, which) -> continueAction.run())
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .show();
    }

    protected boolean hasPostNotificationPermission() {
        MainScreen mainScreen = mainScreenWeakRef.get();
        if(mainScreen == null){
            return false;
        }

        // Checked against the application context rather than the activity.
        return ContextCompat.checkSelfPermission(mainScreen.getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    protected boolean hasBackgroundLocationPermissions(){
        MainScreen mainScreen = mainScreenWeakRef.get();
        if(mainScreen == null){
            return false;
        }

        return ActivityCompat.checkSelfPermission(mainScreen, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mainScreen, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mainScreen, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Needs both fine and coarse location; if either one is missing, this returns false.
     */
    protected boolean hasLocationPermissions() {
        MainScreen mainScreen = mainScreenWeakRef.get();
        if(mainScreen == null){
            return false;
        }

        return ActivityCompat.checkSelfPermission(mainScreen, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mainScreen, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Needs fine, coarse and background location all granted; this is the check the
     * requestPermissions chain uses.
     */
    protected boolean hasBackgroundLocationPermission() {
        MainScreen mainScreen = mainScreenWeakRef.get();
        if(mainScreen == null){
            return false;
        }

        return ActivityCompat.checkSelfPermission(mainScreen, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mainScreen, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mainScreen, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestLocationPermission() {
        MainScreen mainScreen = mainScreenWeakRef.get();
        if(mainScreen == null){
            return;
        }

        ActivityCompat.requestPermissions(mainScreen, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
    }

    protected void showLocationPermissionDialog() {
        MainScreen mainScreen = mainScreenWeakRef.get();
        if (mainScreen == null) {
            return;
        }


        // When the system says a rationale should be shown, meaning an earlier request was
        // refused, the dialog sends the user to this app's page in system settings instead of
        // asking again. Otherwise Ok asks directly, and the answer comes back through
        // handleRequestPermissionsResult.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(mainScreen, Manifest.permission.ACCESS_FINE_LOCATION)) {
            new AlertDialog.Builder(mainScreen)
                    .setTitle("Location Access")
                    .setMessage("Location permission is needed for core functionality to provide alerts about upcoming speed cameras.")
                    .setPositiveButton("Ok", ((dialog, which) -> {
                        requestLocationPermission();
                    }))
                    .create()
                    .show();
        } else {
            new AlertDialog.Builder(mainScreen)
                    .setTitle("Location Access")
                    .setMessage("Location permission is needed for core functionality" +
                            "to provide alerts about upcoming speed cameras.")
                    .setPositiveButton("Ok", (dialog, which) -> {
                        dialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The "package" scheme with this app's package name selects its own
                        // details page.
                        Uri uri = Uri.fromParts("package", mainScreen.getPackageName(), null);
                        intent.setData(uri);
                        mainScreen.startActivity(intent);
                    }).create().show();

        }
    }

    protected void showBackgroundLocationPermissionDialog() {
        MainScreen mainScreen = mainScreenWeakRef.get();
        if (mainScreen == null) {
            return;
        }

        new AlertDialog.Builder(mainScreen)
                .setTitle("Background Location Access")
                .setMessage("This app needs access to your location in the background to provide to provide alerts about upcoming speed cameras while using other apps such as navigation.")
                .setPositiveButton("Continue", (dialog, which) -> requestBackgroundLocationPermission())
                .setNegativeButton("Cancel", ((dialog, which) -> {
                    // Cancel records the refusal and reruns the chain, which now goes on to the
                    // notification step.
                    SharedPreferences.Editor editor = mainScreen.settings.edit();
                    editor.putBoolean("AllowBackgroundAlerts", false);
                    editor.apply();
                    requestPermissions();
                }))
                .create().show();
    }

    private void requestBackgroundLocationPermission() {
        MainScreen mainScreen = mainScreenWeakRef.get();
        if(mainScreen == null){
            return;
        }

        // Asked for alone, since the chain only gets here with fine and coarse location already
        // granted.
        ActivityCompat.requestPermissions(mainScreen, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, BACKGROUND_LOCATION_PERMISSION_REQUEST_CODE);
    }

    private void requestPostNotificationPermission() {
        MainScreen mainScreen = mainScreenWeakRef.get();
        if(mainScreen == null){
            return;
        }

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so nothing is
        // requested below that level and the chain goes on to its next step.
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
            // The caller has already added POST_NOTIFICATIONS to requestedPermissions, so this
            // rerun cannot pick the notification branch again and loop.
            requestPermissions();
            return;
        }

        // Check for the necessary permissions and handle them here
        if (ContextCompat.checkSelfPermission(mainScreen, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mainScreen, new String[]{
                    Manifest.permission.POST_NOTIFICATIONS
            }, POST_NOTIFICATIONS_REQUEST_CODE);
        }
    }

    /**
     * Runs after any of the requests above is answered.
     */
    public void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        MainScreen mainScreen = mainScreenWeakRef.get();
        if(mainScreen == null){
            return;
        }

        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // An empty grantResults means the request was cancelled. The map and the
            // LocationUpdates service start only when the first result is granted and both
            // location permissions check out again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mainScreen, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mainScreen, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mainScreen.initializeMapFragment();
                mainScreen.locationUpdates = new Intent(mainScreen, LocationUpdates.class);
                mainScreen.startService(mainScreen.locationUpdates);
            }
        }
        if (requestCode == BACKGROUND_LOCATION_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            }
        }

        if(requestCode == POST_NOTIFICATIONS_REQUEST_CODE){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            }
        }

        // Every result, granted or denied and for any code, reruns the chain so the next missing
        // step or the final step follows.
        requestPermissions();
    }
}

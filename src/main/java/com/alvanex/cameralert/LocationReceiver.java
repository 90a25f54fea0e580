/*
 * A broadcast receiver whose onReceive ignores every intent and keeps no state.
 */
package com.alvanex.cameralert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}

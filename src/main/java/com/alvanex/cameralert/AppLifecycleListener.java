/*
 * Tracks whether the whole process is in the foreground by setting CamerAlert.isAppInBackground
 * false on start and true on stop. registerAppLifecycleListener attaches it, and each call adds
 * another observer.
 */
package com.alvanex.cameralert;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

public class AppLifecycleListener implements DefaultLifecycleObserver {
  @Override
  public void onStart(@NonNull LifecycleOwner owner) {
    CamerAlert.isAppInBackground = false;
  }

  @Override
  public void onStop(@NonNull LifecycleOwner owner) {
    // app moved to background
  	CamerAlert.isAppInBackground = true; 
  }
  
  public static void registerAppLifecycleListener() {
	    ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleListener());
  }
}

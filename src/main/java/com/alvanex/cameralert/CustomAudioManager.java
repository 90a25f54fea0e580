/*
 * Wraps the audio focus and Bluetooth SCO calls of AudioManager behind an abstract type.
 * newInstance returns null below SDK level 8, so callers must check for null; otherwise it builds
 * the nested implementation on the application context. That implementation registers one focus
 * listener for both request and release.
 */
package com.alvanex.cameralert;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

public abstract class CustomAudioManager {

    public abstract int requestAudioFocus();
    public abstract int abandonAudioFocus();
    public abstract void stopBluetoothSco();
    public abstract void startBluetoothSco();

    public static CustomAudioManager newInstance( Context context )
    {
        // Audio focus calls need API level 8.
        if( CamerAlert.sdkVersion < 8 ) { return null; }

        return new FroyoAudioManager( context.getApplicationContext() );
    }

    private static class FroyoAudioManager extends CustomAudioManager {

        protected static final String TAG = "CA_FROYOAUDIO";

        AudioManager am;
        AudioManager.OnAudioFocusChangeListener focusListener;

        public FroyoAudioManager( Context context ) {

            am = (AudioManager) context.getSystemService( Context.AUDIO_SERVICE );
            focusListener = new AudioManager.OnAudioFocusChangeListener() {

                @Override
                public void onAudioFocusChange( int focusChange )
                {
                    Log.v( TAG, "AudioFocusChange " + focusChange );
                    // Only a permanent loss resets the audio mode; transient losses are just
                    // logged.
                    if( focusChange == AudioManager.AUDIOFOCUS_LOSS )
                        am.setMode(AudioManager.MODE_NORMAL);
                }
            };
        }

        @Override
        public int requestAudioFocus()
        {
            // Asks for short focus on the music stream, letting other audio keep playing at a
            // lower volume.
            return am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK );
        }

        @Override
        public int abandonAudioFocus()
        {
            // Must get the same listener that requested focus, which is why it is kept in a field.
            return am.abandonAudioFocus( focusListener );
        }


        @Override
        public void startBluetoothSco()
        {
            am.startBluetoothSco();
        }

        @Override
        public void stopBluetoothSco()
        {
            am.stopBluetoothSco();
        }
    }
}

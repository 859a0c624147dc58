/*
 * Starts the Capacitor bridge activity with the ImageSaver plugin registered so web code can call
 * it.
 */
package com.dravinor.michaudimageresizer;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the plugin before super.onCreate()
        registerPlugin(ImageSaverPlugin.class);
        super.onCreate(savedInstanceState);
    }
}

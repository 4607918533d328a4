/*
 * Creates the shared settings object once per process, before any component can call
 * ContextSessionData.getInstance.
 */
package com.torredor.fast;

import android.app.Application;

/**
 * Loads the saved settings before any activity, service or receiver reads them.
 */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ContextSessionData.instance = new ContextSessionData(this);
    }
}

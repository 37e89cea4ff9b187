package com.dorrelio.bubble;

import android.app.Application;

import com.dorrelio.admanager.provider.ProviderManager;

/**
 * The game's Application: lets the ad manager's plugins (attribution) start with the process.
 */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        ProviderManager.getInstance().onApplicationCreate(this);
    }
}

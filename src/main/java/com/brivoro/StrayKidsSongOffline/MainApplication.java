/*
 * Sets up NetworkChecker and the audio download folder under the app's files, once per process,
 * before any activity or service is created.
 */
package com.brivoro.StrayKidsSongOffline;

import android.app.Application;

import java.io.File;

/**
 * Hands the application context to the parts that need one without being given it.
 */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.init(this);
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache").getAbsolutePath());
    }
}

/*
 * Initializes SoLoader once per process in onCreate, before any activity starts.
 */
package me.inem.soulsdiary;

import android.app.Application;

import com.facebook.soloader.SoLoader;

public class SoulsDiaryApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        SoLoader.init(this, false);
    }
}

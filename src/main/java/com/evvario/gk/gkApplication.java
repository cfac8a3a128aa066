/*
 * Creates one Tracker along with the Application and hands that same instance to every caller of
 * getTracker.
 */
package com.evvario.gk;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

public class gkApplication extends Application {

    private final Tracker tracker = new Tracker();

    public Tracker getTracker() {
        return tracker;
    }
}

// Stand-in for Google Analytics' Tracker (not served by any registry here):
// send writes the hit to the log and sends nothing.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    public void send(Map<String, String> hit) {
        Log.i("Tracker", "hit " + hit);
    }
}

/*
 * Base class of the app's own screens; it adds nothing, so they behave as plain Activity
 * subclasses.
 */
package com.evvario.gk;

import android.app.Activity;

public class gkActivity extends Activity {
}

/*
 * Shared keys and helpers: the intent extra names the screens pass to each other, the folder names
 * inside an app's data directory, an icon scaler, and the su wrapper the screens use to open and
 * close file modes.
 */
package com.evvario.gk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.DataOutputStream;
import java.io.IOException;

public class Utils {

    public static final String EXTRA_PACKAGE_NAME = "com.evvario.gk.PACKAGE_NAME";
    public static final String EXTRA_DATABASE_NAME = "com.evvario.gk.DATABASE_NAME";
    public static final String EXTRA_DATABASE_TABLE = "com.evvario.gk.DATABASE_TABLE";
    public static final String EXTRA_PREFERENCE_NAME = "com.evvario.gk.PREFERENCE_NAME";

    public static final String SHARED_PREFS = "shared_prefs";
    public static final String DATABASES = "databases";
    public static final String FILES = "files";

    // Draws the app icon at the action bar's icon size (32dp)
    public static Drawable appLogoResize(Context context, Drawable logo) {
        // 32dp at density 2.0 gives a 64 by 64 pixel bitmap; the passed drawable's own bounds are
        // changed to match.
        int size = Math.round(32 * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        logo.setBounds(0, 0, size, size);
        logo.draw(new Canvas(bitmap));
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // Sets the mode of each path through su
    public static void chmodAsRoot(String mode, String... paths) {
        try {
            // One su process runs every chmod; if su can't be started, the IOException is only
            // printed and the modes stay as they were.
            Process p = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
            for (String path : paths) {
                // Each path is single-quoted and every quote inside it becomes '\'' so the shell
                // reads it as one word: a'b becomes 'a'\''b'.
                os.writeBytes("chmod " + mode + " '" + path.replace("'", "'\\''") + "'\n");
            }
            os.writeBytes("exit\n");
            os.flush();
            // Waits for su to exit after the exit line, so the caller blocks until all modes are
            // set.
            p.waitFor();
            p.destroy();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }
}

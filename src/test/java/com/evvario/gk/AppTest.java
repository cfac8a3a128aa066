/*
 * Robolectric tests that drive each screen with real files written under the emulated data
 * directory. They check the resulting lists, started intents, toasts, dialogs and file modes.
 * start builds an intent from key/value pairs, items reads a list's rows as strings, and tap
 * returns the intent a row click started. mode reads POSIX permissions so that chmod effects can
 * be checked, and points reaches the Tapjoy stub's private balance by reflection. Timed behaviour
 * is driven by advancing the paused main looper with idle.
 */
package com.evvario.gk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tapjoy.Tapjoy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The app's own package, which is installed under Robolectric and so appears in the launcher
     * list.
     */
    private static final String PKG = "com.evvario.gk";

    // Lays a file in an app's data folder
    private static File file(String pkg, String path, String text) throws Exception {
        // file(PKG, "databases/app.db", "") writes <data dir>/data/com.evvario.gk/databases/app.db
        // and creates any missing folders; callers take getParentFile when they need the folder.
        File file = new File(Environment.getDataDirectory(), "data/" + pkg + "/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private static <T extends Activity> ActivityController<T> start(Class<T> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        // Extras come in key, value pairs, and an odd count throws ArrayIndexOutOfBoundsException;
        // setup then takes the activity through create, start and resume.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            items.add(String.valueOf(list.getItemAtPosition(i)));
        }
        return items;
    }

    // The list of a screen that builds its view in code
    private static ListView list(Activity screen) {
        // setContentView with a view makes it the only child of android.R.id.content.
        return (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Intent tap(Activity screen, ListView list, int row, Class<?> next) {
        // The view is null and row serves as both position and id. getNextStartedActivity takes
        // the intent off the queue, so each tap sees only what its own click started.
        list.performItemClick(null, row, row);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Field points() throws Exception {
        // points is a private static field, so get and set pass null as the object.
        Field points = Tapjoy.class.getDeclaredField("points");
        points.setAccessible(true);
        return points;
    }

    private static void idle(long seconds) {
        // Advances the paused main looper's clock and runs the tasks due by then; idle(0) runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String mode(File file) throws Exception {
        // Gives the nine-character form, e.g. rwxrwxr-x for 775 or rw-rw-r-- for 664.
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath()));
    }

    @Test
    public void launcherListsInstalledAppAndOpensIt() {
        MainActivity launcher = start(MainActivity.class).get();
        ListView list = launcher.getListView();
        Intent next = tap(launcher, list, items(list).indexOf(PKG), AppActivity.class);
        assertEquals(PKG, next.getStringExtra(Utils.EXTRA_PACKAGE_NAME));
    }

    @Test
    public void rootedListsSectionsOpensEachAndRestoresModes() throws Exception {
        File prefs = file(PKG, "shared_prefs/settings.xml", "<map />").getParentFile();
        File databases = file(PKG, "databases/app.db", "").getParentFile();
        // An empty file at /data/local/su on the host disk; finally deletes it and then its two
        // folders, which File.delete removes only if they are empty.
        File su = new File("/data/local/su");
        su.getParentFile().mkdirs();
        su.createNewFile();
        try {
            List<Runnable> jobs = new ArrayList<Runnable>();
            // AsyncTasks are queued instead of run, so the test can first check that the databases
            // folder is not yet 775. It then runs the first queued job and uses idle(0) to deliver
            // that job's result.
            ShadowPausedAsyncTask.overrideExecutor(jobs::add);
            ActivityController<AppActivity> controller = start(AppActivity.class, Utils.EXTRA_PACKAGE_NAME, PKG);
            assertFalse(mode(databases).equals("rwxrwxr-x"));
            jobs.get(0).run();
            idle(0);
            AppActivity app = controller.get();
            ListView list = app.findViewById(R.id.hlvapp);
            // Headers and rows share one position sequence (0 shared_prefs, 1 settings.xml, 2
            // databases, 3 app.db, 4 files, 5 View files...), which is why the taps below use 1, 3
            // and 5.
            assertEquals("[shared_prefs, settings.xml, databases, app.db, files, View files...]", items(list).toString());
            assertEquals("rwxrwxr-x", mode(databases));

            assertEquals("settings.xml", tap(app, list, 1, SharedPreferenceActivity.class).getStringExtra(Utils.EXTRA_PREFERENCE_NAME));
            assertEquals("app.db", tap(app, list, 3, DatabaseActivity.class).getStringExtra(Utils.EXTRA_DATABASE_NAME));
            assertEquals(PKG, tap(app, list, 5, FileBrowseActivity.class).getStringExtra(Utils.EXTRA_PACKAGE_NAME));

            // Stopping AppActivity must set the folders back; shared_prefs is checked for 751.
            controller.pause().stop();
            assertEquals("rwxr-x--x", mode(prefs));
        } finally {
            su.delete();
            new File("/data/local").delete();
            new File("/data").delete();
        }
    }

    @Test
    public void notRootedAdviceNeedsTenPointsThenSpendsThemAndNoCloses() throws Exception {
        // The balance is static and outlives a test, so it is reset first. With 0 points the
        // dialog shows its message and the neutral button stays disabled.
        points().setInt(null, 0);
        ActivityController<AppActivity> controller = start(AppActivity.class, Utils.EXTRA_PACKAGE_NAME, PKG);
        idle(1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tvMessage).getVisibility());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled());

        // The first balance check left reported at 0, so on resume the next check reports 10 - 0 =
        // 10 earned, which gives the toast and enables the button. Spending the 10 points brings
        // the balance back to 0 and opens a page whose data mentions how to root.
        points().setInt(null, 10);
        controller.pause().resume();
        idle(1);
        assertEquals("You earned 10 points", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertEquals(0, points().getInt(null));
        assertTrue(shadowOf(controller.get()).getNextStartedActivity().getDataString().contains("how to root"));

        controller.pause().resume();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(controller.get().isFinishing());
    }

    // Instrumented, the app's System.currentTimeMillis() follows the looper's clock
    @Test
    @Config(instrumentedPackages = "com.evvario.gk")
    public void notRootedWithoutNetworkToastsAndClosesAfter15s() {
        Context context = RuntimeEnvironment.getApplication();
        // With no active network, connect fails. The screen must still be open at 10 seconds and
        // closed with the failure toast by 16.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppActivity app = start(AppActivity.class, Utils.EXTRA_PACKAGE_NAME, PKG).get();
        idle(10);
        assertFalse(app.isFinishing());
        idle(6);
        assertEquals(context.getString(R.string.device_not_rooted_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(app.isFinishing());
    }

    @Test
    public void appScreenShowsAppSendsHitGoesUpAndNeedsExtras() {
        // Without the package extra the screen finishes straight away.
        assertTrue(start(AppActivity.class).get().isFinishing());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(PKG, new ColorDrawable(0xffff0000));
        AppActivity app = start(AppActivity.class, Utils.EXTRA_PACKAGE_NAME, PKG).get();
        assertEquals("gk", app.getActionBar().getTitle());
        assertEquals(PKG, app.getActionBar().getSubtitle());
        // The second log line under the Tracker tag holds the event hit, whose HashMap toString
        // writes the action field as action=com.evvario.gk.
        assertTrue(ShadowLog.getLogsForTag("Tracker").get(1).msg.contains("action=" + PKG));
        app.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(app.isFinishing());
    }

    @Test
    public void databaseListsTablesAndTableShowsRows() throws Exception {
        File file = file("com.example.db", "databases/shop.db", "");
        // file only made the folders; deleting the empty file lets SQLite create a real database
        // at that path.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The table name my "items, with a space and a double quote, checks the identifier quoting
        // in DatabaseTableActivity's query.
        db.execSQL("CREATE TABLE \"my \"\"items\" (id INTEGER, name TEXT)");
        db.execSQL("INSERT INTO \"my \"\"items\" VALUES (1, 'tea'), (2, 'milk')");
        db.close();
        DatabaseActivity tables = start(DatabaseActivity.class,
                Utils.EXTRA_PACKAGE_NAME, "com.example.db", Utils.EXTRA_DATABASE_NAME, "shop.db").get();
        assertEquals("rw-rw-r--", mode(file));
        ListView list = tables.findViewById(R.id.lvDatabaseTables);
        Intent next = tap(tables, list, items(list).indexOf("my \"items"), DatabaseTableActivity.class);
        tables.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(tables.isFinishing());

        // The intent from the table tap is built into DatabaseTableActivity, and rows must come
        // back in insertion order.
        DatabaseTableActivity rows = Robolectric.buildActivity(DatabaseTableActivity.class, next).setup().get();
        assertEquals(Arrays.asList("id = 1, name = tea", "id = 2, name = milk"), items(list(rows)));
    }

    @Test
    public void preferenceFileShowsEachEntryAndBadXmlNone() throws Exception {
        // Covers each entry form: text with an entity, value attributes for int and boolean, and a
        // set with whitespace between its items.
        file("com.example.prefs", "shared_prefs/p.xml", "<map><string name=\"user\">ann &amp; bo</string><int name=\"runs\" value=\"3\" />"
                + "<boolean name=\"pro\" value=\"false\" /><set name=\"tags\">\n <string>a</string>\n <string>b</string>\n</set></map>");
        // The mismatched closing tag makes the parser throw, so this file's list must be empty.
        file("com.example.prefs", "shared_prefs/bad.xml", "<map><int name=\"runs\" value=\"3\" /></mop>");
        SharedPreferenceActivity prefs = start(SharedPreferenceActivity.class,
                Utils.EXTRA_PACKAGE_NAME, "com.example.prefs", Utils.EXTRA_PREFERENCE_NAME, "p.xml").get();
        assertEquals(Arrays.asList("user = ann & bo", "runs = 3", "pro = false", "tags = [a, b]"), items(list(prefs)));

        prefs = start(SharedPreferenceActivity.class,
                Utils.EXTRA_PACKAGE_NAME, "com.example.prefs", Utils.EXTRA_PREFERENCE_NAME, "bad.xml").get();
        assertEquals(0, list(prefs).getCount());
    }

    @Test
    public void filesListsFoldersAndOpensOne() throws Exception {
        file("com.example.files", "files/notes.txt", "n");
        file("com.example.files", "readme", "r");
        FileBrowseActivity files = start(FileBrowseActivity.class, Utils.EXTRA_PACKAGE_NAME, "com.example.files").get();
        // The package folder holds the files folder and readme, sorted by name; tapping row 0 must
        // replace the list with that folder's contents.
        assertEquals(Arrays.asList("files/", "readme"), items(list(files)));
        list(files).performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("notes.txt"), items(list(files)));
    }
}

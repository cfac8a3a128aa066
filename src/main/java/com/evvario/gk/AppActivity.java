/*
 * Shows the shared-preference files and databases of one installed app, named by the package in
 * the launching intent, and opens an editor screen for the row the user taps. If an su binary is
 * found, a background task first loosens the permissions on that app's data folders through a root
 * shell, lists them, and swaps the result into the sectioned list adapter; onStop sets tighter
 * modes again. Without su, a Tapjoy session is connected and a blocking dialog offers to spend
 * earned currency points. A Handler-driven runnable keeps that dialog in step with the connection
 * and balance callbacks.
 */
package com.evvario.gk;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.applidium.headerlistview.HeaderListView;
import com.google.android.gms.analytics.HitBuilders;
import com.evvario.gk.adapter.AppSectionAdapter;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJSpendCurrencyListener;
import com.tapjoy.Tapjoy;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppActivity extends gkActivity implements TJConnectListener, TJGetCurrencyBalanceListener, TJEarnedCurrencyListener, TJSpendCurrencyListener {

    /**
     * Package name of the app being inspected, read from the intent extras; every data path below
     * is built from it, so it stays empty when extras are missing.
     */
    private String APP_PACKAGE = "";
    HeaderListView hlvApps;
    ProgressBar pbLoading;
    /**
     * Maps a section key (Utils.SHARED_PREFS, DATABASES, FILES) to its row labels; replaced
     * wholesale in onPostExecute and read by clickCallback to turn a tapped row into a file name.
     */
    Map<String, List<?>> files = new HashMap<String, List<?>>();
    AppSectionAdapter appSectionAdapter;

    private Handler mHandler;
    private AlertDialog notRootedDialog;
    /**
     * Set only by onConnectSuccess; until then updateNoRootDialog keeps polling.
     */
    private boolean tjAvailable = false;

    /**
     * Time in milliseconds when the dialog was last shown; updateNoRootDialog gives up 15 seconds
     * after it.
     */
    private long notRootedDialogMadeVisible = 0;

    /**
     * Becomes true once the user presses the offers or advice button, so onResume shows the dialog
     * again when the user comes back from those screens.
     */
    private boolean isInit = false;

    /**
     * Latest balance reported by the balance or spend callbacks.
     */
    private int points = 0;
    /**
     * Set true once the balance reaches pointRequired; nothing in this class sets it back to
     * false.
     */
    private boolean sufficientPoints = false;

    /**
     * Points the advice button costs; the button is enabled only once the balance reaches this.
     */
    private int pointRequired = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            APP_PACKAGE = extras.getString(Utils.EXTRA_PACKAGE_NAME);

            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setSubtitle(APP_PACKAGE);
                try {
                    actionBar.setIcon(Utils.appLogoResize(this, getPackageManager().getApplicationIcon(APP_PACKAGE)));
                    actionBar.setTitle(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(APP_PACKAGE, 0)));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // finish does not end onCreate; the code below still runs with APP_PACKAGE empty.
            finish();
        }

        // Send an event hit
        ((gkApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(getResources().getString(R.string.aActivity))
                .setAction(APP_PACKAGE)
                .build());

        hlvApps = findViewById(R.id.hlvapp);
        pbLoading = findViewById(R.id.pbLoading);

        // The adapter starts on the empty map and gets the real lists through swapFiles when
        // GetAppFiles finishes.
        appSectionAdapter = new AppSectionAdapter(this, files);
        appSectionAdapter.setClickCallback(clickCallback);
        hlvApps.setAdapter(appSectionAdapter);

        mHandler = new Handler();

        // Check root availability
        if (!isRooted()) {
            // The earned-currency listener is registered before connecting; connect reports back
            // through onConnectSuccess or onConnectFailure on this activity.
            Tapjoy.setEarnedCurrencyListener(this);
            Tapjoy.connect(this, getResources().getString(R.string.tj), null, this);
            // Shown at once while the connection is still pending; updateNoRootDialog reveals its
            // buttons later.
            showNotRootedDialog();
        } else {

            // Root is available, so the data folders are listed off the main thread.
            new GetAppFiles().execute();
        }
    }

    private void showNotRootedDialog() {
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_not_rooted, null);
        // Each call builds a new dialog and overwrites notRootedDialog; the neutral label copies
        // points at build time, e.g. "(0 / 10)", and updateNoRootDialog rewrites it later.
        notRootedDialog = new AlertDialog.Builder(this).setView(dialogView)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_root_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // isInit lets onResume rebuild the dialog with the new balance after the
                        // offer wall closes.
                        Tapjoy.showOffers();
                        isInit = true;
                    }
                })
                .setNeutralButton(getResources().getString(R.string.root_advice) + " (" + points + " / " + pointRequired + ")", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        isInit = true;
                        // Spending is asynchronous and its result arrives in
                        // onSpendCurrencyResponse; the browser below opens without waiting for it.
                        Tapjoy.spendCurrency(pointRequired, AppActivity.this);

                        // The search query is built from the device model.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://lmgtfy.com/?q=how to root " + Build.MODEL));
                        startActivity(browserIntent);
                    }
                })
                .setNegativeButton(R.string.dialog_root_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        finish();
                    }
                })
                .show();
        // getButton only returns buttons after show(); the offers button stays hidden and the
        // advice button disabled until updateNoRootDialog sees a connection and enough points.
        notRootedDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
        notRootedDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);

        // The first check runs on a later main-loop pass, so the timestamp set on the next line is
        // already in place when it reads it.
        mHandler.post(updateNoRootDialog);
        notRootedDialogMadeVisible = System.currentTimeMillis();
    }

    /**
     * Runs on the main thread through mHandler and does nothing once the dialog is gone or hidden.
     * While not connected it reschedules itself every second, and after 15 seconds shows a failure
     * toast and closes the activity; once connected it reveals the buttons and message and writes
     * the balance into the advice label.
     */
    private Runnable updateNoRootDialog = new Runnable() {
        @Override
        public void run() {
            if (notRootedDialog != null && notRootedDialog.isShowing()) {
                if (tjAvailable) {
                    notRootedDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                    notRootedDialog.findViewById(R.id.pbLoading).setVisibility(View.GONE);
                    notRootedDialog.findViewById(R.id.tvMessage).setVisibility(View.VISIBLE);

                    if (sufficientPoints) {
                        notRootedDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
                    } else {
                        notRootedDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
                    }

                    // The shown count is capped at the cost: with pointRequired 10, a balance of
                    // 25 reads "(10/10)" and a balance of 4 reads "(4/10)".
                    if (points > pointRequired) {
                        notRootedDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText(getResources().getString(R.string.root_advice) + " (" + pointRequired + "/" + pointRequired + ")");
                    } else {
                        notRootedDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText(getResources().getString(R.string.root_advice) + " (" + points + "/" + pointRequired + ")");
                    }

                } else if (System.currentTimeMillis() < notRootedDialogMadeVisible + 15 * 1000) {
                    mHandler.postDelayed(updateNoRootDialog, 1000);
                } else {
                    Toast.makeText(AppActivity.this, getResources().getString(R.string.device_not_rooted_failed), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }
    };

    // TapJoy
    @Override
    public void onGetCurrencyBalanceResponse(final String currencyName, final int balance) {
        // Only the fields change here; the dialog refresh is posted to mHandler a second later.
        points = balance;
        if (points >= pointRequired) {
            sufficientPoints = true;
        }

        mHandler.postDelayed(updateNoRootDialog, 1000);
    }

    @Override
    public void onGetCurrencyBalanceResponseFailure(final String error) {

    }

    @Override
    public void onConnectSuccess() {
        // Read by updateNoRootDialog and onResume; the balance answer comes back in
        // onGetCurrencyBalanceResponse.
        tjAvailable = true;

        Tapjoy.getCurrencyBalance(this);
    }

    @Override
    public void onConnectFailure() {

    }


    @Override
    public void onEarnedCurrency(final String currencyName, final int amount) {
        Toast.makeText(this, "You earned " + amount + " " + currencyName, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSpendCurrencyResponse(final String currencyName, final int balance) {
        // The balance left after spending replaces points, and the dialog refresh is posted the
        // same way as for a balance response.
        points = balance;
        if (points >= pointRequired) {
            sufficientPoints = true;
        }

        mHandler.postDelayed(updateNoRootDialog, 1000);
    }

    @Override
    public void onSpendCurrencyResponseFailure(final String error) {

    }

    /**
     * Lists the target app's data folders in the background and hands the map to the main thread.
     * Its keys are the three section keys the adapter and clickCallback use.
     */
    public class GetAppFiles extends AsyncTask<Void, Void, Map<String, List<?>>> {
        @Override
        protected void onPreExecute() {
            // The spinner shows and the list hides while the task runs; onPostExecute swaps them
            // back.
            pbLoading.setVisibility(View.VISIBLE);
            hlvApps.setVisibility(View.GONE);
        }

        @Override
        protected Map<String, List<?>> doInBackground(Void... params) {
            // Folder permissions are opened first, and this call blocks until the su shell exits,
            // so the listFiles calls below see the new modes.
            runAsRoot(true);

            // This local map hides the field of the same name; the field is only replaced in
            // onPostExecute on the main thread.
            Map<String, List<?>> files = new HashMap<String, List<?>>();

            // List SharedPreferences
            List<String> sharedPreferenceFiles = new ArrayList<String>();
            File f = new File(Environment.getDataDirectory().toString() + "/data/" + APP_PACKAGE + "/" + Utils.SHARED_PREFS);
            // listFiles returns null when the folder is missing or unreadable, which leaves that
            // section empty instead of failing.
            File[] dirs = f.listFiles();
            if (dirs != null) {
                for (File dir : dirs) {
                    sharedPreferenceFiles.add(dir.getName());
                }
            }
            files.put(Utils.SHARED_PREFS, sharedPreferenceFiles);

            // List databases
            List<String> databaseFiles = new ArrayList<String>();
            f = new File(Environment.getDataDirectory().toString() + "/data/" + APP_PACKAGE + "/" + Utils.DATABASES);
            dirs = f.listFiles();
            if (dirs != null) {
                for (File dir : dirs) {
                    databaseFiles.add(dir.getName());
                }
            }
            files.put(Utils.DATABASES, databaseFiles);

            // List files
            List<String> fileList = new ArrayList<String>();
            // The FILES section holds one fixed label; tapping it opens FileBrowseActivity
            // whatever the text says.
            fileList.add("View files...");
            files.put(Utils.FILES, fileList);

            return files;
        }

        @Override
        protected void onPostExecute(Map<String, List<?>> newFiles) {
            super.onPostExecute(newFiles);
            // The field is replaced so clickCallback indexes the same lists the adapter shows.
            files = newFiles;
            pbLoading.setVisibility(View.GONE);
            hlvApps.setVisibility(View.VISIBLE);
            appSectionAdapter.swapFiles(newFiles);
        }
    }

    // Wraps a path in single quotes so the shell treats it as one literal argument
    private static String shellQuote(String path) {
        // Each embedded quote becomes the sequence close-quote, escaped quote, reopen: a'b becomes
        // 'a'\''b'.
        return "'" + path.replace("'", "'\\''") + "'";
    }

    /**
     * Sets mode 775 (open true) or 751 (open false) on the target app's shared-preference and
     * database folders by writing chmod lines to one su process's stdin. Failures are only
     * printed.
     */
    public void runAsRoot(boolean open) {
        String[] paths = {
                Environment.getDataDirectory().toString() + "/data/" + APP_PACKAGE + "/" + Utils.SHARED_PREFS,
                Environment.getDataDirectory().toString() + "/data/" + APP_PACKAGE + "/" + Utils.DATABASES
        };

        Process p;
        try {
            p = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
            for (String path : paths) {
                os.writeBytes("chmod" + (open ? " 775 " : " 751 ") + shellQuote(path) + "\n");
            }
            os.writeBytes("exit\n");
            os.writeBytes("exit\n");
            os.flush();
            // Blocks until the shell exits, so the permission change is finished before the caller
            // reads the folders.
            p.waitFor();
            p.destroy();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks a fixed list of directories for a file with the given name; only existence is tested,
     * not whether it can run.
     */
    public static boolean findBinary(String binaryName) {

        boolean found = false;
        String[] places = {"/sbin/", "/system/bin/", "/system/xbin/",
                "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/",
                "/system/bin/failsafe/", "/data/local/"};
        for (String where : places) {
            if (new File(where + binaryName).exists()) {
                found = true;
                break;
            }
        }
        return found;
    }

    private static boolean isRooted() {
        // Root is judged only by an su file in those directories; the lifecycle hooks below repeat
        // this check each time.
        return findBinary("su");
    }

    /**
     * Section indexes follow the adapter order: 0 shared preferences, 1 databases, 2 files. The
     * row indexes the list under the matching key in files, and the cast is needed because those
     * lists are typed List<?>.
     */
    AppSectionAdapter.ClickCallback clickCallback = new AppSectionAdapter.ClickCallback() {
        @Override
        public void click(int section, int row) {
            Intent intent;
            switch (section) {
                case 0:
                    intent = new Intent(getApplicationContext(), SharedPreferenceActivity.class);
                    intent.putExtra(Utils.EXTRA_PACKAGE_NAME, APP_PACKAGE);
                    intent.putExtra(Utils.EXTRA_PREFERENCE_NAME, (String) files.get(Utils.SHARED_PREFS).get(row));
                    startActivity(intent);
                    return;
                case 1:
                    intent = new Intent(getApplicationContext(), DatabaseActivity.class);
                    intent.putExtra(Utils.EXTRA_PACKAGE_NAME, APP_PACKAGE);
                    intent.putExtra(Utils.EXTRA_DATABASE_NAME, (String) files.get(Utils.DATABASES).get(row));
                    startActivity(intent);
                    return;
                case 2:
                    intent = new Intent(getApplicationContext(), FileBrowseActivity.class);
                    intent.putExtra(Utils.EXTRA_PACKAGE_NAME, APP_PACKAGE);
                    startActivity(intent);
                    return;
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        if (!isRooted()) {
            // The Tapjoy session hooks run only on unrooted devices, the same case in which
            // connect is called.
            Tapjoy.onActivityStart(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!isRooted()) {
            Tapjoy.onActivityStop(this);
        }

        // Runs on every stop, rooted or not, setting the folders back to 751.
        runAsRoot(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isRooted()) {
            if (tjAvailable) {
                // The balance is refreshed after returning from the offers, but only once
                // connected.
                Tapjoy.getCurrencyBalance(this);
            }

            if (isInit) {
                // A new dialog is built so its label and buttons start from the current state.
                showNotRootedDialog();
            }
        } else {
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated; the only action handled is the home-as-up arrow below.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action-bar up arrow behaves like back.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

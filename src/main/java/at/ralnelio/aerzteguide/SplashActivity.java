/*
 * Shows a splash screen while a background task fetches doctor data changes from a JSON-RPC
 * service over HTTPS and writes them into the local database. onCreate starts the import task, and
 * the first onResume starts a polling thread that waits at least the splash time and as long as an
 * import is running, then opens the contest or the main screen. The two sides share the volatile
 * flags mImportingData and mSkip: the task raises mImportingData before it starts and clears it
 * when it ends or is cancelled, except after a failed first import, where an error dialog offers a
 * retry or a way on. A tap skips the wait only after some earlier import has stored a timestamp.
 */
package at.ralnelio.aerzteguide;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.ralnelio.aerzteguide.contest.ContestActivity;
import at.ralnelio.aerzteguide.model.DBUtil;
import at.ralnelio.aerzteguide.model.Doctor;
import at.ralnelio.aerzteguide.search.ExtendedSearchFragment;
import at.ralnelio.aerzteguide.support.Prefs;
import at.ralnelio.aerzteguide.support.Util;
import at.ralnelio.guides.commons.support.Communication;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.client.utils.URIUtils;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends Activity {

    private final static String TAG = "SplashActivity";

    /**
     * Minimum time the splash stays up. The timeouts below come in pairs: the longer initial
     * values apply when no import has ever succeeded (stored timestamp 0), the shorter ones to
     * later incremental updates.
     */
    private int SPLASH_TIME_MILLIS = 1000;
    private int INITIAL_SOCKET_TIMEOUT_MILLIS = 6000;
    private int UPDATE_SOCKET_TIMEOUT_MILLIS = 3000;
    private int INITIAL_CONNECTION_TIMEOUT_MILLIS = 6000;
    private int UPDATE_CONNECTION_TIMEOUT_MILLIS = 3000;

    /**
     * Set by a tap on the splash view and read by the splash thread, hence volatile.
     */
    private volatile boolean mSkip;
    private ImportDataAsyncTask mImportTask;
    /**
     * Written on the main thread in the task callbacks and polled by the splash thread. After a
     * failed first import it stays true, so the splash thread keeps waiting behind the error
     * dialog.
     */
    private volatile boolean mImportingData;
    private Thread mSplashThread;
    private ProgressBar mProgressBar;
    private TextView mProgressText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        findViewById(R.id.splashscreen).setOnClickListener(mClickListener);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_indicator);
        mProgressText = (TextView) findViewById(R.id.progress_text);
        Util.applyCustomFont(App.sSourceSansProRegular, findViewById(android.R.id.content), R.id.progress_text);
        mImportTask = new ImportDataAsyncTask();
        // The thread-pool executor lets this import run in parallel with other AsyncTasks instead
        // of queuing on the serial executor.
        mImportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The thread started on the first resume keeps running until it opens the next screen.
        if (mSplashThread != null) return;
        mSplashThread = new Thread() {
            @Override
            public void run() {
                try {
                    long timeout = System.currentTimeMillis() + SPLASH_TIME_MILLIS;
                    // Leaves the loop on a tap, or once the import is done and the splash time has
                    // passed. Example: an import finishing after 400 ms still shows the splash
                    // until 1000 ms; one taking 5 s ends the wait within one 20 ms poll of
                    // finishing.
                    while(!mSkip && (mImportingData || System.currentTimeMillis() < timeout)) {
                        sleep(20);
                    }
                } catch (InterruptedException e) {
                } finally {
                    // The finally block also runs after an interrupt. The isFinishing check stops
                    // a second screen from opening after Back or the dialog has already finished
                    // this activity.
                    if (!SplashActivity.this.isFinishing()) {
                        Intent intent;
                        if (new Prefs().isShowContest()) {
                            intent = new Intent(SplashActivity.this, ContestActivity.class);
                        } else {
                            intent = new Intent(SplashActivity.this, MainActivity.class);
                        }
                        startActivity(intent);
                        finish();
                    }
                }
            }
        };
        mSplashThread.start();
    }

    @Override
    public void onBackPressed() {
        finish();
        // Besides cancelling, this aborts any open HTTP request, so a blocked read fails at once
        // and onCancelled clears mImportingData, letting the splash thread leave its loop.
        mImportTask.cancel();
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A zero timestamp means no data has ever been imported, so on a first run a tap does
            // nothing and the wait continues until the import ends.
            if (new Prefs().getLastUpdate().timestamp != 0L) {
                mImportTask.cancel();
                mSkip = true;
            }
        }
    };

    public class ImportDataAsyncTask extends AsyncTask<Void, Integer, Boolean> {

        private final String TAG = ImportDataAsyncTask.class.getSimpleName();

        public static final String GUIDE_DB_HOST = "guideadmin.example";
        public static final String GUIDE_DB_AUTH = "YOUR_GUIDE_DB_AUTH";
        public static final String GUIDE_DB_PATH = "jsonrpc/aerzte_stmk";
        public static final String GUIDE_DB_PARAM_LAST_UPDATE = "lastUpdate";
        public static final String GUIDE_DB_PARAM_VERSION = "version";

        /**
         * Value of error.code in the response that marks success.
         */
        private static final int ERR_CODE_OK = 100;
        /**
         * Negative first values of publishProgress act as commands to onProgressUpdate; a first
         * value of zero or more is a progress position.
         */
        private static final int PROGRESS_INDETERMINATE = -1;
        private static final int PROGRESS_DETERMINATE = -2;
        private static final int PROGRESS_TEXT = -3;

        private Prefs mPrefs;
        private DBUtil mDB;

        private HttpRequestBase mHttpRequest;

        /**
         * cancel(true) only flags the task and interrupts its thread; abort() is what breaks a
         * request blocked in network I/O. The resulting exception is caught in doInBackground,
         * which then returns null because isCancelled() is true.
         */
        public void cancel() {
            super.cancel(true);
            if (mHttpRequest != null) {
                mHttpRequest.abort();
            }
        }

        /**
         * onConnecting keeps the request so cancel() can abort it; the callbacks only update the
         * progress text.
         */
        private Communication.Listener mRequestListener = new Communication.Listener() {
            @Override
            public void onConnecting(HttpRequestBase request) {
                mHttpRequest = request;
                publishProgress(PROGRESS_TEXT, R.string.progress_connecting);
            }

            @Override
            public void onConnected() {
                publishProgress(PROGRESS_TEXT, R.string.progress_fetching_data);
            }

            @Override
            public void onConnectionFailed(int errorCode, String errorDescription) {
            }
        };

        public ImportDataAsyncTask() {
            mPrefs = new Prefs();
            mDB = new DBUtil();
        }

        @Override
        protected void onPreExecute() {
            mImportingData = true;
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setIndeterminate(true);
            mProgressText.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Prefs.LastUpdateInfo info = mPrefs.getLastUpdate();

            // Timestamps are in seconds, so this skips the import when the last one is under an
            // hour (3600 s) old. A null result is not FALSE, so onPostExecute just clears
            // mImportingData. On a first run the stored timestamp is 0, the difference is huge and
            // the import runs.
            if ((System.currentTimeMillis() / 1000L - info.timestamp) < 60 * 60) {
                return null;
            }

            try {
                Log.d(TAG, "Before fetching data from service");
                if (isCancelled()){
                    return null;
                }
                // Sends the stored timestamp and version as query parameters so the service can
                // return only the changes since then.
                String JSON = Communication.getRequest(
                        buildServiceURI(
                                GUIDE_DB_PATH,
                                GUIDE_DB_PARAM_LAST_UPDATE,	Long.toString(info.timestamp),
                                GUIDE_DB_PARAM_VERSION, info.version
                        ),
                        GUIDE_DB_AUTH,
                        info.timestamp == 0 ? INITIAL_SOCKET_TIMEOUT_MILLIS : UPDATE_SOCKET_TIMEOUT_MILLIS,
                        info.timestamp == 0 ? INITIAL_CONNECTION_TIMEOUT_MILLIS : UPDATE_CONNECTION_TIMEOUT_MILLIS,
                        mRequestListener
                );
                Log.d(TAG, "After fetching data from service");

                if (isCancelled()){
                    return null;
                }

                Log.d(TAG, "Before converting to JSON object");
                JSONObject jsonObject = new JSONObject(JSON);
                Log.d(TAG, "After converting to JSON object");
                // A missing error object or code throws, which lands in the catch block and yields
                // false.
                JSONObject errorObject = jsonObject.getJSONObject("error");
                int errorCode = errorObject.getInt("code");

                if (errorCode == ERR_CODE_OK) {
                    publishProgress(PROGRESS_DETERMINATE);

                    // The new timestamp and version are saved only after all changes are applied,
                    // so an import stopped earlier is requested again from the old timestamp on
                    // the next start.
                    long timestamp = jsonObject.getLong("timestamp");
                    String version = jsonObject.getString("version");
                    JSONArray delete = jsonObject.optJSONArray("delete");
                    JSONArray addOrUpdate = jsonObject.optJSONArray("addupdate");
                    int toBeDeleted = delete == null ? 0 : delete.length();
                    int toBeAddedOrUpdated = addOrUpdate == null ? 0 : addOrUpdate.length();

                    if (isCancelled()){
                        return null;
                    }
                    Log.d(TAG, String.format("About to delete %d doctors and add %d doctors", toBeDeleted, toBeAddedOrUpdated));
                    publishProgress(PROGRESS_DETERMINATE);
                    publishProgress(PROGRESS_TEXT, R.string.progress_cleanup);
                    // A pair (0, n) resets the bar to position 0 and sets its maximum to n before
                    // each phase; the per-row calls then advance it.
                    publishProgress(0 , toBeAddedOrUpdated);
                    publishProgress(PROGRESS_TEXT, R.string.progress_add_or_update);

                    // A version change from the one stored makes addOrUpdateDoctors clear all
                    // doctors first, inside the same transaction, so the table is fully replaced.
                    addOrUpdateDoctors(addOrUpdate, !TextUtils.equals(version, info.version));
                    if (isCancelled()) {
                        return null;
                    }
                    publishProgress(0 , toBeDeleted);

                    deleteDoctors(delete);
                    if (isCancelled()) {
                        return null;
                    }

                    Log.d(TAG, "Data loaded, lastUpdate = " + info + ", version = " + version);

                    if (isCancelled()){
                        return null;
                    }

                    // to know which icons are needed, depending on the amount of doctors available for each filter
                    hideShowIcons();
                    mPrefs.setLastUpdate(timestamp, version);

                    if (isCancelled()) {
                        return null;
                    }
                    return true;
                } else {
                    String errorDesc = errorObject.getString("message");
                    Log.e(TAG, "Fetching data failed: "+errorDesc);
                    return false;
                }
            } catch (Exception e){
                // Network, JSON and database errors all end here; after a cancel the result is
                // null so onPostExecute is not asked to show the error dialog.
                Log.e(TAG, e.getMessage(), e);
                if (isCancelled()) {
                    return null;
                }
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (values.length == 0) {
                return;
            }
            // Switches on the first value: PROGRESS_TEXT carries a string resource id in
            // values[1], the mode commands toggle indeterminate display, and any other value is a
            // position with an optional maximum.
            switch (values[0]) {
                case PROGRESS_TEXT:
                    mProgressText.setText(getString(values[1], (Object[]) values));
                    break;
                case PROGRESS_INDETERMINATE:
                    mProgressBar.setIndeterminate(true);
                    break;
                case PROGRESS_DETERMINATE:
                    mProgressBar.setIndeterminate(false);
                    break;
                default:
                    mProgressBar.setProgress(values[0]);
                    if (values.length > 1) {
                        mProgressBar.setMax(values[1]);
                    }
                    break;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mProgressBar.setVisibility(View.GONE);
            mProgressText.setVisibility(View.GONE);
            // Only a failed import with no earlier data shows the dialog, and mImportingData is
            // left true so the splash thread waits for the user's choice. A success, a skipped
            // import or a failure with old data still present lets the splash thread move on.
            if (Boolean.FALSE.equals(result) && mPrefs.getLastUpdate().timestamp == 0) {
                showErrorDialog();
            } else {
                mImportingData = false;
            }
        }

        @Override
        protected void onCancelled(Boolean result) {
            // Runs instead of onPostExecute after cancel(); clearing the flag releases the splash
            // thread, which then opens the next screen unless Back already finished the activity.
            mImportingData = false;
            mProgressBar.setVisibility(View.GONE);
            mProgressText.setVisibility(View.GONE);
        }

        /**
         * Reads args as alternating name and value pairs, so an odd count runs past the array end.
         * Example: ("lastUpdate", "0", "version", v) gives an https URI on port 443 with query
         * lastUpdate=0&version=v, URL-encoded as UTF-8 and without a fragment.
         */
        private URI buildServiceURI(String path, String... args) throws URISyntaxException {
            List<NameValuePair> params = new ArrayList<>();
            if (args != null) {
                for (int i = 0; i < args.length; i+= 2) {
                    params.add(new BasicNameValuePair(args[i], args[i+1]));
                }
            }
            return URIUtils.createURI(
                    "https",
                    GUIDE_DB_HOST,
                    443,
                    path,
                    URLEncodedUtils.format(params, "UTF-8"),
                    null
            );
        }

        /**
         * Collects the digests of all favourites first, so each incoming doctor with a matching
         * digest keeps its favourite flag even when deleteAll has cleared the table. All writes
         * share one transaction: a cancel returns inside the loop before setTransactionSuccessful,
         * so endTransaction in finally rolls everything back.
         */
        private boolean addOrUpdateDoctors(JSONArray newData, boolean deleteAll) {
            if (newData == null) {
                return true;
            }
            Set<String> favorites;
            Cursor cursor;
            int added = 0;
            int failed = 0;
            try {
                favorites = new HashSet<String>();
                cursor = mDB.findFavorites(null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Doctor doctor = new Doctor(cursor, 1);
                    favorites.add(doctor.getDigest());
                    cursor.moveToNext();
                }
                cursor.close();

                mDB.getDatabase().beginTransaction();
                if (deleteAll) {
                    mDB.deleteAllDoctors();
                }
                for (int i = 0; i < newData.length(); ++i) {
                    if (isCancelled()){
                        return false;
                    }
                    JSONObject jsonDoctor = newData.optJSONObject(i);
                    if (jsonDoctor != null) {
                        Doctor doctor = new Doctor(jsonDoctor);
                        doctor.setFavorite(favorites.contains(doctor.getDigest()));
                        // A failed insert is only counted; the loop and the transaction carry on.
                        if (mDB.insertOrUpdateDoctor(doctor)) {
                            ++added;
                        } else {
                            ++failed;
                        }
                    }
                    // A position of zero or more hits the default branch and moves the bar.
                    publishProgress(i);
                }
                mDB.getDatabase().setTransactionSuccessful();
            } finally {
                mDB.getDatabase().endTransaction();
            }
            Log.d(TAG, "Added/Updated " + added + " entries. " + failed + " failed.");
            return true;
        }

        /**
         * Entries are doctor ids; optLong yields 0 for a missing or unparsable entry, and those
         * are skipped. Each delete runs on its own, without a transaction, so a cancel keeps the
         * deletions already made, and the count covers calls made rather than rows removed.
         */
        private boolean deleteDoctors(JSONArray deletedData) {
            if (deletedData == null) {
                return true;
            }
            int succeeded = 0;
            for(int i = 0; i < deletedData.length(); ++i) {
                if (isCancelled()){
                    return false;
                }
                long id = deletedData.optLong(i);
                if (id != 0) {
                    mDB.deleteDoctor(id);
                    ++succeeded;
                }
                publishProgress(i);
            }
            Log.d(TAG, "Deleted " + succeeded + " entries.");
            return true;
        }

        /**
         * Runs one query per icon in ExtendedSearchFragment.ICONS and stores in Prefs only the
         * icons that at least one doctor has, then stores whether any doctor offers online
         * reservation.
         */
        private void hideShowIcons() {
            Cursor cursor;
            DBUtil.SearchFilter filter;
            ArrayList<String> bookedIcons = new ArrayList<>();
            for (String icon : ExtendedSearchFragment.ICONS) {
                filter = new DBUtil.SearchFilter();
                filter.icons = new String[] {icon};
                cursor = mDB.findDoctors(filter, null);
                if (cursor.moveToFirst()) {
                    bookedIcons.add(icon);
                } else {
                    Log.d(TAG, "icon: " + icon + " not booked");
                }
                cursor.close();
            }

            mPrefs.setAvailableIcons(bookedIcons.toArray(new String[1]));
            filter = new DBUtil.SearchFilter();
            filter.onlineReservation = true;
            cursor = mDB.findDoctors(filter, null);
            if (cursor.moveToFirst()) {
                mPrefs.setOnlineReservation(true);
            } else {
                mPrefs.setOnlineReservation(false);
            }
            cursor.close();
        }
    }

    /**
     * The dialog cannot be dismissed by Back or an outside tap, so the user must either retry or
     * continue without data.
     */
    private void showErrorDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("Datenimport fehlgeschlagen");
        adb.setMessage("Das Einlesen der \u00c4rztedaten ist fehlgeschlagen. Bitte \u00fcberpr\u00fcfen Sie Ihre Internetverbindung und probieren Sie es noch einmal.");
        adb.setPositiveButton("Nochmal versuchen", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // onPreExecute sets mImportingData to true again, so the splash thread keeps
                // waiting while the retry runs. Back and a tap cancel it through mImportTask.
                mImportTask = new ImportDataAsyncTask();
                mImportTask.execute();
            }
        });
        adb.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the main screen directly, without the contest check the splash thread
                // makes; finish() then makes isFinishing true for the splash thread's check.
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
                dialog.dismiss();
                finish();
            }
        });
        adb.setCancelable(false);

        adb.create().show();
    }
}

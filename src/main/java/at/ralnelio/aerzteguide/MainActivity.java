/*
 * Hosts the doctor-guide screens as fragments in one container and routes navigation among them
 * from action-bar and sidebar buttons. Searches run through DB, which fills searchResultCursor for
 * the result fragment, while filter and mSortBy carry the last search across recreation. A
 * Handler-posted runnable refreshes stored distances once a minute while the activity is resumed
 * and fine location is granted, and onPause stops it. Play Services availability gates push
 * registration and, in onResume, location updates and notification handling. The sidebar is shown
 * by sliding the main content sideways, and its open state is read back from that translation.
 */
package at.ralnelio.aerzteguide;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import at.ralnelio.aerzteguide.emergency.EmergencyFragment;
import at.ralnelio.aerzteguide.fcm.FcmSupport;
import at.ralnelio.aerzteguide.fcm.MyFirebaseMessagingService;
import at.ralnelio.aerzteguide.fineprint.AerztekammerFragment;
import at.ralnelio.aerzteguide.fineprint.ContactFragment;
import at.ralnelio.aerzteguide.fineprint.ImprintFragment;
import at.ralnelio.aerzteguide.model.DBUtil;
import at.ralnelio.aerzteguide.search.DoctorDetailFragment;
import at.ralnelio.aerzteguide.search.FavoritesFragment;
import at.ralnelio.aerzteguide.search.SearchFormFragment;
import at.ralnelio.aerzteguide.search.SearchResultFragment;
import at.ralnelio.aerzteguide.support.TrackingSupport;
import at.ralnelio.aerzteguide.support.Util;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class MainActivity extends AppCompatActivity {

    private final static String TAG = MainActivity.class.getSimpleName();

    /**
     * Delay between distance-refresh runs: 1000 * 60 = 60000 ms.
     */
    private final static long REFRESH_DISTANCES_INTERVAL_MILLIS = 1000 * 60; // 1 minute
    /**
     * Matched in onActivityResult to tell the Play Services recovery dialog's result apart from
     * other activity results.
     */
    private final static int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;
    /**
     * Matched in onRequestPermissionsResult to pick out the fine-location request.
     */
    private final static int REQUEST_CODE_PERMISSION_GPS = 1;

    private FragmentManager mFragmentMgr;
    private SearchResultFragment mResultFragment;
    private SearchFormFragment mFormFragment;
    private DoctorDetailFragment mDetailFragment;
    private EmergencyFragment mEmergencyFragment;
    private FavoritesFragment mFavoritesFragment;
    private AerztekammerFragment mAerztekammerFragment;
    private ContactFragment mContactFragment;
    private ImprintFragment mImprintFragment;

    /**
     * Result of the latest findDoctors call, read by the result screen; each new search or state
     * restore replaces it.
     */
    public Cursor searchResultCursor;
    public DBUtil DB;
    /**
     * Current search criteria; saved in onSaveInstanceState and reset by the search button.
     */
    public DBUtil.SearchFilter filter = new DBUtil.SearchFilter();

    /**
     * Sort key of the last search ("distance" or "last_name"), saved so that a restore repeats the
     * same ordering.
     */
    private String mSortBy;

    private View mContainer;
    /**
     * Last Play Services recovery dialog, kept so that a second check does not stack another
     * dialog on top of it.
     */
    private Dialog mPlayServicesDialog;
    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * also run there.
     */
    private Handler mHandler = new Handler();

    /**
     * Every view listed here is wired to mNavItemClickListener in onCreate. Each id therefore
     * needs a case in its switch and must exist in activity_main, or findViewById returns null and
     * onCreate fails.
     */
    private final static int[] NAV_ITEM_IDS = new int[]{
            R.id.ab_back,
            R.id.ab_emergency,
            R.id.ab_favorites,
            R.id.ab_maplist_toggle,
            R.id.ab_menu,
            R.id.ab_search,
            R.id.sidebar_aerztekammer,
            R.id.sidebar_contact,
            R.id.sidebar_imprint,
            R.id.sidebar_klzapp,
            R.id.sidebar_kleine_apps
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The sliding content view; its translationX is the sidebar's open state.
        mContainer = findViewById(R.id.main);

        for (int id : NAV_ITEM_IDS) {
            findViewById(id).setOnClickListener(mNavItemClickListener);
        }

        // close side menu when clicking outside
        findViewById(R.id.sidebar_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSidebar();
            }
        });

        // Created before the restore block, which runs a query on it at once.
        DB = new DBUtil();

        // restore state
        if (savedInstanceState != null) {
            // Present only if onSaveInstanceState ran; a missing filter keeps the fresh default.
            DBUtil.SearchFilter searchFilter = (DBUtil.SearchFilter) savedInstanceState.getSerializable("filter");
            if (searchFilter != null) {
                filter = searchFilter;
            }
            // A restored result screen reads this cursor, so the saved search runs again.
            searchResultCursor = DB.findDoctors(filter, savedInstanceState.getString("sortBy"));
        }

        // create needed fragments, or take the ones the fragment manager restored
        mFragmentMgr = getFragmentManager();
        // Lookups use the class-name tags that every transaction below sets. After recreation
        // these fields therefore point to the live fragments instead of detached new ones, and a
        // new instance is used only when none was restored.
        mFormFragment = (SearchFormFragment) restored(new SearchFormFragment());
        mResultFragment = (SearchResultFragment) restored(new SearchResultFragment());
        mDetailFragment = (DoctorDetailFragment) restored(new DoctorDetailFragment());
        mEmergencyFragment = (EmergencyFragment) restored(new EmergencyFragment());
        mFavoritesFragment = (FavoritesFragment) restored(new FavoritesFragment());
        mAerztekammerFragment = (AerztekammerFragment) restored(new AerztekammerFragment());
        mContactFragment = (ContactFragment) restored(new ContactFragment());
        mImprintFragment = (ImprintFragment) restored(new ImprintFragment());

        // show search form on start; a recreated activity keeps the screens it restored
        if (savedInstanceState == null) {
            // No back stack entry is added, so Back from the first form leaves the activity.
            setFragment(mFormFragment, false);
        }

        Util.applyCustomFont(App.sSourceSansProBold, findViewById(R.id.sidebar),
                R.id.sidebar_aerztekammer,
                R.id.sidebar_contact,
                R.id.sidebar_imprint,
                R.id.sidebar_klzapp,
                R.id.sidebar_kleine_apps
        );

        Util.applyCustomFont(App.sSourceSansProBold, findViewById(R.id.actionbar),
                R.id.ab_back,
                R.id.ab_search,
                R.id.ab_emergency,
                R.id.ab_favorites,
                R.id.ab_menu
        );

        // Registers for push messages only when Play Services is usable; otherwise
        // checkPlayServices has already shown a dialog or finished the activity.
        if (checkPlayServices()) {
            new FcmSupport(this).register();
        }

        // Asks only when the permission is denied; when it is granted, onResume starts location
        // updates instead.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_DENIED) {
            checkGpsPermission();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
        clearNotifications();
        // Location updates and notification handling wait until Play Services is available; after
        // the recovery dialog, the next onResume checks again.
        if (checkPlayServices()) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                App.enableLocationUpdates(true);
                // Starts the refresh loop, which reposts itself until onPause removes it.
                mHandler.post(mRefreshDistancesRunnable);
            }
            // getIntent is the launching intent; onNewIntent does not replace it, so later intents
            // are handled there instead.
            checkAndHandleNotificationIntent(getIntent());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
        // Stops location work while the activity is not in the foreground, mirroring onResume.
        App.enableLocationUpdates(false);
        mHandler.removeCallbacks(mRefreshDistancesRunnable);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // save
        outState.putSerializable("filter", filter);
        outState.putString("sortBy", mSortBy);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        Fragment f = getActiveFragment();
        // Fragments that are not a BaseFragment, or that return false, get the default back-stack
        // pop; when the stack is empty, that default ends the activity.
        if (f instanceof BaseFragment && ((BaseFragment) f).backToSearch()) {
            // back goes to search -> handle like search button click
            findViewById(R.id.ab_search).performClick();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Play Services recovery result is handled here.
        if (requestCode != REQUEST_CODE_RECOVER_PLAY_SERVICES) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // A declined recovery ends the app; any other result goes back through onResume, which
        // checks again.
        if (resultCode == RESULT_CANCELED) {
            Toast.makeText(this, R.string.fatal_play_services_required, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Clears the notification and handles the new intent directly; getIntent keeps the older
        // one.
        clearNotifications();
        checkAndHandleNotificationIntent(intent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch while the sidebar is open starts closing it. The event is still dispatched
        // normally, so the tap also reaches the view under it.
        if (mContainer.getTranslationX() != 0) {
            closeSidebar();
        }
        return super.dispatchTouchEvent(ev);
    }

    private void checkAndHandleNotificationIntent(Intent intent) {
        // Only intents that carry the "pl" extra cancel the notification here.
        if (intent != null && intent.hasExtra("pl")) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(MyFirebaseMessagingService.NOTIFICATION_ID);
            intent.getStringExtra("pl");
        }
    }

    /**
     * Runs the query on the calling thread, then swaps in the result fragment with a back stack
     * entry so that Back returns to the form.
     */
    public void performSearch(DBUtil.SearchFilter filter) {
        this.filter = filter;
        // Example: with the permission granted but no location fix yet, the key stays "last_name";
        // the permission plus a known location picks "distance".
        String sortBy = "last_name";
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (App.getLastKnownLocation() != null) {
                sortBy = "distance";
            }
        }
        // Stored for onSaveInstanceState so that a restored activity reruns the query with the
        // same ordering.
        mSortBy = sortBy;
        searchResultCursor = DB.findDoctors(filter, sortBy);
        // Records the search text together with its result count for tracking.
        TrackingSupport.trackSearch(filter.search, searchResultCursor.getCount());
        setFragment(mResultFragment, true);
    }

    public void showDetails(long doctorId) {
        // The one detail fragment is reused, so its doctor id must be set before the transaction
        // shows it.
        mDetailFragment.setDoctorId(doctorId);
        // Added on top rather than replacing, so the result fragment stays in the container
        // underneath and Back pops only the detail.
        addFragment(mDetailFragment, true);
    }

    public void showFavorite(long doctorId) {
        mDetailFragment.setDoctorId(doctorId);
        // Replaces the favorites list, unlike showDetails, which adds on top.
        setFragment(mDetailFragment, true);
    }

    protected void setFragmentAsRoot(Fragment f) {
        // Passing null with POP_BACK_STACK_INCLUSIVE empties the whole back stack first. The new
        // fragment then becomes the bottom screen, and Back from it leaves the activity.
        mFragmentMgr.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction ft = mFragmentMgr.beginTransaction();
        // Tagged with the class name so that restored() finds it after recreation.
        ft.replace(R.id.fragment_container, f, f.getClass().getName());
        ft.commit();
    }

    /**
     * Without a back stack entry, the replaced fragment cannot be returned to with Back, as with
     * the first search form.
     */
    protected void setFragment(Fragment f, boolean addToBackstack) {
        FragmentTransaction ft = mFragmentMgr.beginTransaction();
        if (addToBackstack) {
            ft.addToBackStack(null);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }
        ft.replace(R.id.fragment_container, f, f.getClass().getName());
        ft.commit();
    }

    protected void addFragment(Fragment f, boolean addToBackstack) {
        FragmentTransaction ft = mFragmentMgr.beginTransaction();
        if (addToBackstack) {
            ft.addToBackStack(null);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }
        ft.add(R.id.fragment_container, f, f.getClass().getName());
        ft.commit();
    }

    /**
     * The fragment that the fragment manager restored under f's class name, else f itself.
     */
    private Fragment restored(Fragment f) {
        Fragment restored = mFragmentMgr.findFragmentByTag(f.getClass().getName());
        return restored != null ? restored : f;
    }

    /**
     * Does nothing when the back stack is empty, so this call never removes the root screen.
     */
    public void popFragment() {
        if (mFragmentMgr.getBackStackEntryCount() > 0) {
            mFragmentMgr.popBackStack();
        }
    }

    public Fragment getActiveFragment() {
        // Returns the most recently added fragment in the container; after showDetails, this is
        // the detail fragment, not the result list underneath.
        return mFragmentMgr.findFragmentById(R.id.fragment_container);
    }

    private View.OnClickListener mNavItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.ab_back:
                    closeSidebar();
                    onBackPressed();
                    break;

                // Always resets the filter. A form already on screen is not replaced; it just
                // redraws from the cleared filter.
                case R.id.ab_search:
                    closeSidebar();
                    // trigger search form
                    filter.reset();
                    if (mFormFragment != getActiveFragment()) {
                        setFragmentAsRoot(mFormFragment);
                    } else {
                        mFormFragment.applyFilterToUI(filter);
                    }
                    break;

                case R.id.ab_favorites:
                    closeSidebar();
                    // Tapping the button of the screen already shown does nothing, so the back
                    // stack is not reset for nothing.
                    if (mFavoritesFragment != getActiveFragment()) {
                        setFragmentAsRoot(mFavoritesFragment);
                    }
                    break;

                case R.id.ab_emergency:
                    closeSidebar();
                    if (mEmergencyFragment != getActiveFragment()) {
                        setFragmentAsRoot(mEmergencyFragment);
                    }
                    break;

                case R.id.ab_menu:
                    // Toggles: a nonzero offset counts as open, including in the middle of an
                    // animation.
                    if (mContainer.getTranslationX() != 0) {
                        closeSidebar();
                    } else {
                        openSidebar();
                    }
                    break;

                case R.id.ab_maplist_toggle:
                    // The result fragment switches how it shows its results and returns the
                    // drawable id that the toggle button then displays.
                    int drawableResourceId = mResultFragment.toggleResultRepresentation();
                    ((ImageView) v).setImageResource(drawableResourceId);
                    break;

                case R.id.sidebar_aerztekammer:
                    closeSidebar();
                    if (mAerztekammerFragment != getActiveFragment()) {
                        setFragmentAsRoot(mAerztekammerFragment);
                    }
                    break;

                case R.id.sidebar_contact:
                    closeSidebar();
                    if (mContactFragment != getActiveFragment()) {
                        setFragmentAsRoot(mContactFragment);
                    }
                    break;

                case R.id.sidebar_imprint:
                    closeSidebar();
                    if (mImprintFragment != getActiveFragment()) {
                        setFragmentAsRoot(mImprintFragment);
                    }
                    break;

                case R.id.sidebar_kleine_apps:
                    closeSidebar();
                    gotoPlayStore();
                    break;

                case R.id.sidebar_klzapp:
                    closeSidebar();
                    gotoKLZApp();
                    break;
            }
        }
    };

    public void openSidebar() {
        // Slides the content left by the sidebar width to uncover the sidebar; the open checks
        // test for this nonzero offset.
        mContainer.animate()
                .translationX(-getResources().getDimensionPixelSize(R.dimen.sidebar_width))
                .start();
    }

    public void closeSidebar() {
        // Animates back to 0, which every open check treats as closed.
        mContainer.animate()
                .translationX(0)
                .start();
    }

    /**
     * Null or empty numbers do nothing. ACTION_DIAL only fills in the dialer, so no call is placed
     * from here.
     */
    public void callPhoneNumber(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        String tel = "tel:" + phoneNumber;
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse(tel));
        startActivity(callIntent);
    }

    public void launchWebsite(String url) {
        if (TextUtils.isEmpty(url)) {
            // can't launch, no URL
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    public void sendEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            // can't launch, no address
            return;
        }
        // ACTION_SENDTO with a mailto URI offers only apps that handle email addresses.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + email));
        startActivity(intent);
    }

    private void gotoPlayStore() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("market://search?q=pub:Kleine Zeitung"));
        startActivity(intent);
    }

    private void gotoKLZApp() {
        String klzAppPackage = "com.tailoredapps";
        // Null when no launchable activity exists for the package named in klzAppPackage.
        Intent intent = getPackageManager().getLaunchIntentForPackage(klzAppPackage);
        if (intent != null) {
            // We found the activity now start the activity
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            // app not installed, open its store listing
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Falls back to that package's store page.
            intent.setData(Uri.parse("market://details?id=" + klzAppPackage));
            startActivity(intent);
        }
    }

    /**
     * Returns true only when Play Services reports SUCCESS. Otherwise it shows a recovery dialog,
     * whose result arrives in onActivityResult, or, for an unrecoverable status, shows a toast and
     * finishes the activity.
     */
    private boolean checkPlayServices() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                // onCreate and onResume both check; one recovery dialog at a time.
                if (mPlayServicesDialog == null || !mPlayServicesDialog.isShowing()) {
                    mPlayServicesDialog = GooglePlayServicesUtil.getErrorDialog(status, this, REQUEST_CODE_RECOVER_PLAY_SERVICES);
                    mPlayServicesDialog.show();
                }
            } else {
                Toast.makeText(this, R.string.fatal_play_services_not_supported, Toast.LENGTH_LONG).show();
                finish();
            }
            // Every failing status returns false, even while the recovery dialog is still pending.
            return false;
        }
        return true;
    }

    /**
     * Cancels the notification posted under MyFirebaseMessagingService.NOTIFICATION_ID; cancelling
     * one that is not shown has no effect.
     */
    private void clearNotifications() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(MyFirebaseMessagingService.NOTIFICATION_ID);
    }

    /**
     * Shows a rationale dialog first when the system reports that one should be shown. Both
     * choosing yes there and skipping the dialog send the same request, which is answered in
     * onRequestPermissionsResult.
     */
    private void checkGpsPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // need dangerous permissions
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // inform user about permissions
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.lbl_gps);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                REQUEST_CODE_PERMISSION_GPS);
                    }
                });
                // Declining leaves location off; the next onCreate asks again.
                builder.setNegativeButton(android.R.string.no, null);
                builder.show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_CODE_PERMISSION_GPS);
            }
        } else {
            // Already granted: start updates and the refresh loop at once.
            App.enableLocationUpdates(true);
            mHandler.post(mRefreshDistancesRunnable);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_GPS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    App.enableLocationUpdates(true);
                    // A grant starts location updates and the refresh loop right away.
                    mHandler.post(mRefreshDistancesRunnable);
                }
                break;
            }
        }
    }

    /**
     * Reposts itself every REFRESH_DISTANCES_INTERVAL_MILLIS; only removeCallbacks in onPause
     * stops the chain.
     */
    private Runnable mRefreshDistancesRunnable = new Runnable() {

        // The location that the stored distances were last computed from; it outlives pauses
        // because the same runnable object is reused.
        private Location mLastLocation;

        @Override
        public void run() {
            try {
                Location location = App.getLastKnownLocation();
                // The finally block still reposts, so the loop keeps polling once a minute until a
                // location exists.
                if (location == null) {
                    // no location available yet, wait for updates
                    return;
                }
                // mLastLocation is null before the first fix. Util.isBetterLocation decides
                // whether the new fix replaces the last one used; if it does not, the database is
                // left as it is.
                if (Util.isBetterLocation(location, mLastLocation)) {
                    // only update distances for a better location
                    DB.refreshDistances(location);
                    mLastLocation = location;
                }
            } finally {
                // schedule next execution
                mHandler.postDelayed(this, REFRESH_DISTANCES_INTERVAL_MILLIS);
            }
        }
    };
}

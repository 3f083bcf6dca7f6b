package at.ralnelio.aerzteguide.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import at.ralnelio.aerzteguide.App;

/**
 * The app's settings, kept in SharedPreferences.
 */
public class Prefs {

    private static final String NAME = "aerzteguide";
    private static final String KEY_LAST_UPDATE_TIMESTAMP = "last_update_timestamp";
    private static final String KEY_LAST_UPDATE_VERSION = "last_update_version";
    private static final String KEY_SHOW_CONTEST = "show_contest";
    private static final String KEY_AVAILABLE_ICONS = "available_icons";
    private static final String KEY_ONLINE_RESERVATION = "online_reservation";
    private static final String KEY_STATE_INFO_SHOWN = "state_info_shown";
    /** Icon codes never contain it. */
    private static final String SEPARATOR = ",";

    private final SharedPreferences mPrefs;

    public Prefs() {
        mPrefs = App.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * The last successful import: timestamp in seconds (0 before any) and data version (null
     * before any).
     */
    public static class LastUpdateInfo {
        public long timestamp;
        public String version;

        @Override
        public String toString() {
            return "LastUpdateInfo{timestamp=" + timestamp + ", version=" + version + "}";
        }
    }

    public LastUpdateInfo getLastUpdate() {
        LastUpdateInfo info = new LastUpdateInfo();
        info.timestamp = mPrefs.getLong(KEY_LAST_UPDATE_TIMESTAMP, 0L);
        info.version = mPrefs.getString(KEY_LAST_UPDATE_VERSION, null);
        return info;
    }

    public void setLastUpdate(long timestamp, String version) {
        mPrefs.edit()
                .putLong(KEY_LAST_UPDATE_TIMESTAMP, timestamp)
                .putString(KEY_LAST_UPDATE_VERSION, version)
                .apply();
    }

    /**
     * true until a contest exit stores otherwise.
     */
    public boolean isShowContest() {
        return mPrefs.getBoolean(KEY_SHOW_CONTEST, true);
    }

    public void setShowContest(boolean showContest) {
        mPrefs.edit().putBoolean(KEY_SHOW_CONTEST, showContest).apply();
    }

    /**
     * The booked icon codes; empty, never null, when none are stored.
     */
    public String[] getAvailableIcons() {
        String icons = mPrefs.getString(KEY_AVAILABLE_ICONS, "");
        return icons.isEmpty() ? new String[0] : icons.split(SEPARATOR);
    }

    /**
     * null entries are skipped (toArray(new String[1]) of an empty list gives one).
     */
    public void setAvailableIcons(String[] icons) {
        List<String> codes = new ArrayList<>();
        for (String icon : icons) {
            if (icon != null) {
                codes.add(icon);
            }
        }
        mPrefs.edit().putString(KEY_AVAILABLE_ICONS, TextUtils.join(SEPARATOR, codes)).apply();
    }

    /**
     * Whether any doctor offers online reservation.
     */
    public boolean getOnlineReservation() {
        return mPrefs.getBoolean(KEY_ONLINE_RESERVATION, false);
    }

    public void setOnlineReservation(boolean onlineReservation) {
        mPrefs.edit().putBoolean(KEY_ONLINE_RESERVATION, onlineReservation).apply();
    }

    /**
     * Whether the state info dialog was shown once already.
     */
    public boolean isStateInfoShown() {
        return mPrefs.getBoolean(KEY_STATE_INFO_SHOWN, false);
    }

    public void setStateInfoShown(boolean shown) {
        mPrefs.edit().putBoolean(KEY_STATE_INFO_SHOWN, shown).apply();
    }
}

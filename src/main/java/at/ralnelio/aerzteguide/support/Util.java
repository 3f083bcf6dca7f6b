package at.ralnelio.aerzteguide.support;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.smartadserver.android.library.SASBannerView;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the screens.
 */
public class Util {

    /** Ad server site and format ids; placeholders, the real account's ids are not in this source. */
    public static final int SITE_ID = 0;
    public static final int FORMAT_ID = 0;

    private static final long TWO_MINUTES = 2 * 60 * 1000;
    private static final float SIGNIFICANTLY_LESS_ACCURATE_METRES = 200;

    /**
     * Sets typeface on each TextView with one of ids under root; other or missing views are skipped.
     */
    public static void applyCustomFont(Typeface typeface, View root, int... ids) {
        for (int id : ids) {
            View view = root.findViewById(id);
            if (view instanceof TextView) {
                ((TextView) view).setTypeface(typeface);
            }
        }
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void initAdBanner(SASBannerView banner, String page) {
        banner.loadAd(SITE_ID, page, FORMAT_ID, true);
    }

    /**
     * Date and time, in the device's format.
     */
    public static String formatDateTime(Context context, Date date) {
        return DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * The date only, in the device's format.
     */
    public static String formatDay(Context context, Date date) {
        return DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    /**
     * The id of the string resource called name, 0 when there is none.
     */
    public static int getStringResourceId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    /**
     * The id of the drawable resource called name, 0 when there is none.
     */
    public static int getDrawableResourceId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Whether location should replace currentBestLocation (null: always). A fix more than two
     * minutes newer wins and one more than two minutes older loses; otherwise a more accurate fix
     * wins, and a newer one wins unless it is less accurate, or, from the same provider, unless it
     * is more than 200 m less accurate.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }
        long newerBy = location.getTime() - currentBestLocation.getTime();
        if (newerBy > TWO_MINUTES) {
            return true;
        }
        if (newerBy < -TWO_MINUTES) {
            return false;
        }
        float accuracyLoss = location.getAccuracy() - currentBestLocation.getAccuracy();
        if (accuracyLoss < 0) {
            return true;
        }
        if (newerBy > 0) {
            return accuracyLoss == 0
                    || (accuracyLoss <= SIGNIFICANTLY_LESS_ACCURATE_METRES
                    && TextUtils.equals(location.getProvider(), currentBestLocation.getProvider()));
        }
        return false;
    }

    /**
     * 00:00:00.000 of date's day in the default time zone.
     */
    public static Date beginOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * The items joined with ", "; "" for none.
     */
    public static String buildList(String[] items) {
        return TextUtils.join(", ", items);
    }

    /**
     * One day of Doctor.getOpeningHours(), {from, to, from2, to2} in minutes since midnight, as
     * "08:00 - 12:00, 14:00 - 18:00"; "geschlossen" when it has no interval.
     */
    public static String formatOpeningHours(Integer[] day) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < day.length; i += 2) {
            if (day[i] == null || day[i + 1] == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(formatMinutes(day[i])).append(" - ").append(formatMinutes(day[i + 1]));
        }
        return sb.length() == 0 ? "geschlossen" : sb.toString();
    }

    private static String formatMinutes(int minutes) {
        return String.format(Locale.GERMAN, "%02d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * Hands the contact's data to the contacts app for a new contact.
     */
    public static void addContact(Context context, String name, String phone, String email, String address) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        intent.putExtra(ContactsContract.Intents.Insert.POSTAL, address);
        context.startActivity(intent);
    }

    /**
     * "850 m" below 1 km, else kilometres with one decimal, e.g. "1,2 km".
     */
    public static String getReadableDistance(long metres) {
        if (metres < 1000) {
            return metres + " m";
        }
        return String.format(Locale.GERMAN, "%.1f km", metres / 1000.0);
    }
}

/*
 * Shows one doctor's record loaded by id from the activity's database: status icon, feature icons,
 * contact data, opening hours, vacations, specialties, languages and a media gallery. The id comes
 * from setDoctorId or, after recreation, from the saved "doctorId". onResume loads the Doctor into
 * mDoctor and refreshView fills every view from it, so mDoctor stays null until a resume with a
 * positive id. The click listeners act on mDoctor: the favorite toggle writes back to the database
 * and redraws, and the others start a web link, navigation, contact creation or a call. onResume
 * records the visibility of the activity's map/list toggle, and onPause puts that visibility back.
 */
package at.ralnelio.aerzteguide.search;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import at.ralnelio.aerzteguide.App;
import at.ralnelio.aerzteguide.BaseFragment;
import at.ralnelio.aerzteguide.MainActivity;
import at.ralnelio.aerzteguide.R;
import at.ralnelio.aerzteguide.model.Doctor;
import at.ralnelio.aerzteguide.model.MediaElement;
import at.ralnelio.aerzteguide.model.Vacation;
import at.ralnelio.aerzteguide.support.TrackingSupport;
import at.ralnelio.aerzteguide.support.Util;

import com.google.android.gms.maps.model.LatLng;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DoctorDetailFragment extends BaseFragment
{
    private static final String TAG = "DoctorDetailFragment";

    /**
     * Set in onAttach; the host activity must be a MainActivity, because the cast throws
     * otherwise.
     */
    private MainActivity mActivity;

    private View        mCallBtn;
    private ImageView   mState;
    private View mGallery;
    private ViewPager   mPager;
    private MediaPagerAdapter mMediaAdapter;
    private View mMediaInfoButton;
    private View mToggleFavoriteButton;

    private ViewGroup   mIcons;
    private TextView mOnlineReservation;

    private Doctor     mDoctor;
    /**
     * Zero means no doctor is chosen; onResume loads only when this is positive.
     */
    private long mDoctorId;

    private int mIconWidth;
    private int mIconHeight;

    /**
     * Holds the activity toggle's visibility from onResume so onPause can restore it.
     */
    private int mToggleButtonVisibility;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        mActivity = (MainActivity) activity;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View root = inflater.inflate( R.layout.fragment_doctor_details, container, false );

        mOnlineReservation = (TextView) root.findViewById( R.id.online_reservation );
        // This view is shown only when getOnlineReservation is non-null, so a click always has a
        // link to open.
        mOnlineReservation.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                Intent goOnline = new Intent( Intent.ACTION_VIEW );
                goOnline.setData( Uri.parse( mDoctor.getOnlineReservation() ) );
                startActivity( goOnline );
            }
        } );
        mState = (ImageView) root.findViewById( R.id.status );
        mState.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                showStateInfoDialog();
            }
        } );
        mIcons = (ViewGroup) root.findViewById( R.id.icon_container );
        mIcons.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                showIconInfoDialog(mDoctor);
            }
        } );
        mToggleFavoriteButton = root.findViewById(R.id.bt_toggle_favorite);
        mToggleFavoriteButton.setOnClickListener( mToggleFavoriteClickListener );
        mCallBtn = root.findViewById(R.id.bt_call);
        mCallBtn.setOnClickListener( mCallNumberClickListener );

        // Icons are square; the dimension in pixels is truncated to an int and used for both
        // sides.
        mIconWidth = mIconHeight = (int) getResources().getDimension(R.dimen.search_result_icon_height);

        root.findViewById( R.id.bt_add_contact ).setOnClickListener( mAddContactClickListener );
        root.findViewById( R.id.bt_navigate ).setOnClickListener( mNavigateClickListener );

        boolean isRestored = savedInstanceState != null;

        // The id is saved only when a doctor was loaded; when it is missing, getLong returns 0,
        // and the positive check below keeps the current mDoctorId.
        if ( isRestored )
        {
            long doctorId = savedInstanceState.getLong( "doctorId" );
            if (doctorId > 0)
            {
                mDoctorId = doctorId;
            }
        }

        Util.applyCustomFont(App.sRobotoSlabLight, root,
                R.id.main_title);

        Util.applyCustomFont(App.sSourceSansProRegular, root,
                R.id.address,
                R.id.insurances_label,
                R.id.phone_label,
                R.id.fax_label,
                R.id.email_label,
                R.id.web_label,
                R.id.monday_label,
                R.id.monday,
                R.id.tuesday_label,
                R.id.tuesday,
                R.id.wednesday_label,
                R.id.wednesday,
                R.id.thursday_label,
                R.id.thursday,
                R.id.friday_label,
                R.id.friday,
                R.id.saturday_label,
                R.id.saturday,
                R.id.sunday_label,
                R.id.sunday,
                R.id.additional_lines,
                R.id.vacations,
                R.id.no_opening_hours_message,
                R.id.specialties,
                R.id.languages,
                R.id.opening_hours_text);

        Util.applyCustomFont(App.sSourceSansProSemiBold, root,
                R.id.areas,
                R.id.insurances,
                R.id.phone,
                R.id.fax,
                R.id.email,
                R.id.web,
                R.id.online_reservation);

        Util.applyCustomFont(App.sSourceSansProBold, root,
                R.id.name,
                R.id.bt_toggle_favorite_label,
                R.id.office_hours_title,
                R.id.additional_lines_title,
                R.id.specialties_title,
                R.id.languages_title);

        mGallery = root.findViewById(R.id.gallery);
        mPager = (ViewPager) root.findViewById(R.id.pager);
        mMediaAdapter = new MediaPagerAdapter(mActivity);
        mPager.setAdapter(mMediaAdapter);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                MediaElement element = mMediaAdapter.getElement(position);

                boolean hasInfo = !TextUtils.isEmpty(element.getTitle()) &&
                        !TextUtils.isEmpty(element.getCopyright());

                mMediaInfoButton.setVisibility(hasInfo ? View.VISIBLE : View.GONE);
            }
        });
        CirclePageIndicator indicator = (CirclePageIndicator) root.findViewById(R.id.indicator);
        indicator.setViewPager(mPager);
        mMediaInfoButton = root.findViewById(R.id.bt_mediainfo);
        mMediaInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMediaInfoDialog();
            }
        });

        return root;
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        if(mDoctor != null)
        {
            outState.putLong( "doctorId", mDoctor.getId() );
        }
        super.onSaveInstanceState( outState );
    }

    @Override
    public void onResume()
    {
        // This is read before super.onResume so the value is captured when the screen appears,
        // whatever it is set to while the screen is shown.
        View toggleButton = mActivity.findViewById(R.id.ab_maplist_toggle);
        mToggleButtonVisibility = toggleButton.getVisibility();

        super.onResume();
        TrackingSupport.trackPage( "doctordetails" );

        if ( mDoctorId > 0 )
        {
            // The doctor is reloaded on every resume, so edits made in the database while this
            // screen was paused show up; getView is non-null here because onCreateView has already
            // run.
            mDoctor = mActivity.DB.getDoctor( mDoctorId );
            refreshView( mDoctor, getView() );
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mActivity.findViewById(R.id.ab_maplist_toggle).setVisibility(mToggleButtonVisibility);
    }

    public void setDoctorId( long id )
    {
        this.mDoctorId = id;
    }

    private View.OnClickListener mToggleFavoriteClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            // The flag is flipped on the loaded object, written back, and the screen is redrawn so
            // the button label and icon match the new state.
            mDoctor.setFavorite( !mDoctor.isFavorite() );
            mActivity.DB.insertOrUpdateDoctor( mDoctor );

            refreshView( mDoctor, getView() );
        }
    };

    /**
     * Rebuilds every view from result. The favorite label and icon read mDoctor instead, so
     * callers pass mDoctor as result.
     */
    private void refreshView( Doctor result, View rootView )
    {
        // The state is computed for the current moment, so the icon can change between resumes.
        mState.setImageResource( Doctor.getStateDrawableId( result.getState( new Date() ) ) );
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams( mIconWidth, mIconHeight );
        mIcons.removeAllViews();

        // The array is copied into an ArrayList because the list from Arrays.asList has a fixed
        // size, and adding "otv" to it would throw UnsupportedOperationException.
        ArrayList<String> icons = new ArrayList<String>( Arrays.asList( result.getIcons() ) );
        if ( result.getOnlineReservation() != null )
        {
            icons.add( "otv" );
        }

        for ( String icon : icons )
        {
            // The drawable is found by name at run time. For example, an icon code "ABC" looks up
            // ic_icon_abc, and getIdentifier returns 0 when no such drawable exists.
            int resId = this.getResources().getIdentifier( "ic_icon_" + icon.toLowerCase(), "drawable",
                    mActivity.getApplication().getPackageName() );

            // An unknown code still takes a slot, shown as ic_icon_unknown, and logs the missing
            // name.
            if ( resId == 0 )
            {
                resId = R.drawable.ic_icon_unknown;
                Log.w( TAG, "Missing drawable ic_icon_" + icon.toLowerCase() );
            }

            ImageView image = new ImageView( mActivity );
            image.setImageResource( resId );
            image.setPadding( 0, 0, (int) getResources().getDimension( R.dimen.info_window_image_on_map_right_padding ), 0 );

            mIcons.addView( image, params );
        }
        mIcons.invalidate();

        setText( rootView, R.id.name, result.getAppellation() );
        setText( rootView, R.id.areas, Util.buildList( result.getAreas() ) );
        setText( rootView, R.id.address, result.getAddress() );
        setText( rootView, R.id.insurances, Util.buildList( result.getInsurances() ) );
        setText( rootView, R.id.phone, result.getPhone() );
        // The call listener reads the number from this tag; the button is hidden when there is no
        // phone number.
        mCallBtn.setTag( result.getPhone() );
        mCallBtn.setVisibility(TextUtils.isEmpty(result.getPhone()) ? View.GONE : View.VISIBLE);
        setText( rootView, R.id.fax, result.getFax() );
        setText( rootView, R.id.email, result.getEmail() );
        setText( rootView, R.id.web, result.getWebSite() );

        TextView vacationsView = (TextView) rootView.findViewById(R.id.vacations);
        String vacations = buildVacationsText(result.getVacations());
        // The vacations view is hidden when no vacation is listed, because the builder then
        // returns an empty string.
        vacationsView.setVisibility(TextUtils.isEmpty(vacations) ? View.GONE : View.VISIBLE);
        vacationsView.setText(vacations);

        rootView.findViewById(R.id.office_hours_container).setVisibility( result.hasOpeningHours() ? View.VISIBLE : View.GONE );
        if ( result.hasOpeningHours() )
        {
            // Indexes 1 to 7 map Sunday to Saturday, matching Calendar.DAY_OF_WEEK numbering, so
            // the array needs at least eight entries and index 0 is not shown.
            setText( rootView, R.id.sunday, Util.formatOpeningHours( result.getOpeningHours()[1] ) );
            setText( rootView, R.id.monday, Util.formatOpeningHours( result.getOpeningHours()[2] ) );
            setText( rootView, R.id.tuesday, Util.formatOpeningHours( result.getOpeningHours()[3] ) );
            setText( rootView, R.id.wednesday, Util.formatOpeningHours( result.getOpeningHours()[4] ) );
            setText( rootView, R.id.thursday, Util.formatOpeningHours( result.getOpeningHours()[5] ) );
            setText( rootView, R.id.friday, Util.formatOpeningHours( result.getOpeningHours()[6] ) );
            setText( rootView, R.id.saturday, Util.formatOpeningHours( result.getOpeningHours()[7] ) );
        }

        rootView.findViewById( R.id.online_reservation ).setVisibility(
                result.getOnlineReservation() != null ? View.VISIBLE : View.GONE );
        // The message is the exact opposite of the office-hours container, so exactly one of the
        // two is visible.
        rootView.findViewById(R.id.no_opening_hours_message).setVisibility(result.hasOpeningHours() ? View.GONE : View.VISIBLE);
        setText( rootView, R.id.opening_hours_text, result.getOpeningHoursText() );
        // The free-text hours are hidden only when null, while additional lines below are also
        // hidden when empty.
        rootView.findViewById(R.id.opening_hours_text).setVisibility(result.getOpeningHoursText() != null ? View.VISIBLE : View.GONE);
        setText( rootView, R.id.additional_lines, result.getAdditionalLines() );
        rootView.findViewById(R.id.additional_lines_container).setVisibility(TextUtils.isEmpty(result.getAdditionalLines()) ? View.GONE : View.VISIBLE);
        setText( rootView, R.id.specialties, Util.buildList( result.getSpecialties() ) );
        // getSpecialties and getLanguages are dereferenced for length, so both must return arrays,
        // possibly empty, and never null.
        rootView.findViewById( R.id.specialties_container ).setVisibility( result.getSpecialties().length == 0 ? View.GONE
                : View.VISIBLE );
        setText( rootView, R.id.languages, Util.buildList( result.getLanguages() ) );
        rootView.findViewById( R.id.languages_container ).setVisibility( result.getLanguages().length == 0 ? View.GONE
                : View.VISIBLE );

        setText(
                mToggleFavoriteButton,
                R.id.bt_toggle_favorite_label,
                mDoctor.isFavorite() ? "Von Merkliste entfernen" : "Merken" );
        setDrawable(
                mToggleFavoriteButton,
                R.id.bt_toggle_favorite_icon,
                mDoctor.isFavorite() ? R.drawable.ic_trash_white : R.drawable.ic_pin_white  );

        // getMediaElements must not return null; an empty list hides the whole gallery but still
        // reaches the adapter.
        List<MediaElement> elements = result.getMediaElements();
        mGallery.setVisibility(elements.size() != 0 ? View.VISIBLE : View.GONE);
        mMediaAdapter.setElements(elements);
    }

    /**
     * rootView can be any view that contains the id, as the favorite-button call shows; the target
     * must be a TextView.
     */
    private void setText( View rootView, int id, String text )
    {
        TextView tv = (TextView) rootView.findViewById( id );
        tv.setText( text );
    }

    private void setDrawable( View rootView, int id, int drawableResId )
    {
        ImageView iv = (ImageView) rootView.findViewById( id );
        iv.setImageResource( drawableResId );
    }

    /**
     * Returns one line per vacation that is still relevant, or an empty string when the array is
     * null or nothing is left.
     */
    private String buildVacationsText( Vacation[] vacations )
    {
        if ( vacations == null )
        {
            return "";
        }
        List<String> tmp = new ArrayList<String>();
        Date bod = Util.beginOfDay(new Date());
        for ( Vacation vacation : vacations )
        {
            // A vacation whose end date lies before the start-of-day value is dropped, and so is
            // one with neither date set.
            if ( vacation.getEndDate() != null && vacation.getEndDate().before(bod))
            {
                continue;
            }
            if ( vacation.getBeginDate() == null && vacation.getEndDate() == null )
            {
                continue;
            }

            // An entry with only an end date becomes "Urlaub bis", one with both dates becomes
            // "Urlaub von ... bis", and one with only a begin date becomes "Urlaub ab".
            if ( vacation.getBeginDate() == null && vacation.getEndDate() != null )
            {
                tmp.add( "Urlaub bis " + Util.formatDay( mActivity, vacation.getEndDate() ) );
            }
            else if ( vacation.getBeginDate() != null && vacation.getEndDate() != null )
            {
                tmp.add( "Urlaub von " + Util.formatDay( mActivity, vacation.getBeginDate() ) + " bis "
                        + Util.formatDay( mActivity, vacation.getEndDate() ) );
            }
            else if ( vacation.getBeginDate() != null && vacation.getEndDate() == null )
            {
                tmp.add( "Urlaub ab " + Util.formatDay( mActivity, vacation.getBeginDate() ) );
            }
        }

        return TextUtils.join( "\n", tmp );
    }

    private void showMediaInfoDialog()
    {
        MediaElement element = mMediaAdapter.getElement(mPager.getCurrentItem());

        View view = getActivity().getLayoutInflater().inflate( R.layout.dialog_mediainfo, null );
        setText( view, R.id.title, element.getTitle() );
        setText( view, R.id.copyright, element.getCopyright() );
        Util.applyCustomFont( App.sSourceSansProSemiBold, view, R.id.title );
        Util.applyCustomFont( App.sSourceSansProRegular, view, R.id.copyright );

        // The close button has a null listener, so a click only dismisses the dialog.
        new AlertDialog.Builder( getActivity() ).setView( view ).setPositiveButton( "Schließen", null ).create().show();
    }

    private View.OnClickListener mAddContactClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            // Any exception from contact creation is logged and reported with a toast, so a
            // failure cannot end the screen.
            try
            {
                Util.addContact(
                        mActivity,
                        mDoctor.getAppellation(),
                        mDoctor.getPhone(),
                        mDoctor.getEmail(),
                        mDoctor.getAddress() );
            }
            catch ( Exception e )
            {
                Log.e( TAG, "Adding contact failed", e );
                Toast.makeText( mActivity, "Übernahme fehlgeschlagen", Toast.LENGTH_LONG ).show();
            }
        }
    };

    private View.OnClickListener mNavigateClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            Location lastKnownLocation = null;

            // The last known location is read only when fine-location permission is already
            // granted; without it the location stays null and the user gets the toast below.
            if(ContextCompat.checkSelfPermission(
                    getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                lastKnownLocation = App.getLastKnownLocation();
            }

            LatLng position = mDoctor.getPosition();

            if(lastKnownLocation == null || position == null)
            {
                Toast.makeText(mActivity, "Position nicht bekannt, Routing nicht möglich.", Toast.LENGTH_LONG).show();
            }
            else
            {
                // Locale.ENGLISH forces a decimal point. Under a German locale, 48.2 would print
                // as "48,2" and mix with the commas that separate latitude and longitude. %f
                // writes six decimal places.
                String uri = String.format( Locale.ENGLISH,
                        "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
                        lastKnownLocation.getLatitude(),
                        lastKnownLocation.getLongitude(),
                        position.latitude,
                        position.longitude);
                Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( uri ) );
                startActivity( intent );
            }
        }
    };

    private View.OnClickListener mCallNumberClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            // The number is the tag set by refreshView, so the button dials the number of the
            // doctor drawn last.
            String phoneNumber = (String) v.getTag();
            mActivity.callPhoneNumber( phoneNumber );
        }
    };
}

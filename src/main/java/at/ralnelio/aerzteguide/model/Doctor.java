package at.ralnelio.aerzteguide.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import at.ralnelio.aerzteguide.R;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A row of the "doctor" table (created in DBHelper) and one doctor of the guide data service's
 * "addupdate" array. JSON keys (an absent key means empty or none):
 * <ul>
 * <li>ID id (long); HL highlight (0/1); LA latitude, LO longitude (absent or 0: no position);</li>
 * <li>text, see TEXT_COLUMNS: AP appellation, PR prefix, FN first name, LN last name, PO postfix,
 * NS name supplement, GE gender ("male"/"female"), ST street, ZI zip code, CI city, DI district,
 * CC country code, CO country, PH phone, P2 phone2, OP other phone, FX fax, EM email, WS web site,
 * IM image url, IT image title, IX image description, AL additional lines, OR online reservation
 * (url), OT opening hours text;</li>
 * <li>OH opening hours: object with keys "1".."7" (Calendar day, 1 = Sunday), each [from, to] or
 * [from, to, from2, to2] in minutes since midnight (day absent: closed; OH absent: not known; an
 * OH with no days stores nothing, so it reads back as not known);</li>
 * <li>DP diplomas, AR areas, IC icons, IN insurances, LG languages, SP specialties: string arrays;</li>
 * <li>VA vacations, IG images, VI videos: object arrays read by Vacation, Image and Video.</li>
 * </ul>
 */
public class Doctor implements ClusterItem
{
    public static final String ID = "_id";
    public static final String HIGHLIGHT = "highlight";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String DISTANCE = "distance";
    public static final String FAVORITE = "favorite";
    public static final String APPELLATION = "appellation";
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String STREET = "street";
    public static final String ZIP_CODE = "zip_code";
    public static final String CITY = "city";
    public static final String PHONE = "phone";
    public static final String FAX = "fax";
    public static final String EMAIL = "email";
    public static final String WEB_SITE = "web_site";
    public static final String ADDITIONAL_LINES = "additional_lines";
    public static final String ONLINE_RESERVATION = "online_reservation";
    public static final String OPENING_HOURS_TEXT = "opening_hours_text";

    /**
     * Text columns and their JSON keys. Absent or empty values are kept as null, so SQL's
     * IS NOT NULL tells whether a value exists.
     */
    private static final String[][] TEXT_COLUMNS = {
            { APPELLATION, "AP" }, { "prefix", "PR" }, { FIRST_NAME, "FN" }, { LAST_NAME, "LN" },
            { "postfix", "PO" }, { "name_supplement", "NS" }, { "gender", "GE" }, { STREET, "ST" },
            { ZIP_CODE, "ZI" }, { CITY, "CI" }, { "district", "DI" }, { "country_code", "CC" },
            { "country", "CO" }, { PHONE, "PH" }, { "phone2", "P2" }, { "other_phone", "OP" },
            { FAX, "FX" }, { EMAIL, "EM" }, { WEB_SITE, "WS" }, { "image_url", "IM" },
            { "image_title", "IT" }, { "image_description", "IX" }, { ADDITIONAL_LINES, "AL" },
            { ONLINE_RESERVATION, "OR" }, { OPENING_HOURS_TEXT, "OT" } };

    public static final String[] ALL_COLUMNS = allColumns();

    public enum State { OPEN, WILL_OPEN, CLOSED, UNKNOWN }

    private long id;
    /** Text columns by column name. */
    private final ContentValues text = new ContentValues();
    private boolean highlight;
    private double latitude;
    private double longitude;
    private long distance = -1;
    private boolean favorite;
    /** Index Calendar day (1..7, 0 unused), then open_D_0..3; null where a column is null. */
    private final Integer[][] openingHours = new Integer[8][4];
    private String[] diplomas = new String[0];
    private String[] areas = new String[0];
    private String[] icons = new String[0];
    private String[] insurances = new String[0];
    private String[] languages = new String[0];
    private String[] specialties = new String[0];
    private Vacation[] vacations = new Vacation[0];
    private Image[] images = new Image[0];
    private Video[] videos = new Video[0];

    /**
     * Reads the format described above. Vacations, images and videos get this doctor's id, images
     * and videos also their array position as order.
     */
    public Doctor( JSONObject json )
    {
        id = json.optLong( "ID" );
        for ( String[] column : TEXT_COLUMNS )
        {
            String value = json.optString( column[1] );
            text.put( column[0], value.isEmpty() ? null : value );
        }
        highlight = json.optInt( "HL" ) != 0;
        latitude = json.optDouble( "LA", 0 );
        longitude = json.optDouble( "LO", 0 );

        JSONObject hours = json.optJSONObject( "OH" );
        for ( int day = 1; hours != null && day <= 7; day++ )
        {
            JSONArray times = hours.optJSONArray( Integer.toString( day ) );
            for ( int i = 0; times != null && i < times.length() && i < 4; i++ )
                openingHours[day][i] = times.optInt( i );
        }

        diplomas = strings( json.optJSONArray( "DP" ) );
        areas = strings( json.optJSONArray( "AR" ) );
        icons = strings( json.optJSONArray( "IC" ) );
        insurances = strings( json.optJSONArray( "IN" ) );
        languages = strings( json.optJSONArray( "LG" ) );
        specialties = strings( json.optJSONArray( "SP" ) );

        JSONArray array = json.optJSONArray( "VA" );
        vacations = new Vacation[array == null ? 0 : array.length()];
        for ( int i = 0; i < vacations.length; i++ )
        {
            vacations[i] = new Vacation( array.optJSONObject( i ) );
            vacations[i].setDoctorId( id );
        }
        array = json.optJSONArray( "IG" );
        images = new Image[array == null ? 0 : array.length()];
        for ( int i = 0; i < images.length; i++ )
        {
            images[i] = new Image( array.optJSONObject( i ) );
            images[i].setDoctorId( id );
            images[i].setOrder( i );
        }
        array = json.optJSONArray( "VI" );
        videos = new Video[array == null ? 0 : array.length()];
        for ( int i = 0; i < videos.length; i++ )
        {
            videos[i] = new Video( array.optJSONObject( i ) );
            videos[i].setDoctorId( id );
            videos[i].setOrder( i );
        }
    }

    /**
     * Reads the current row, which must hold every column (ALL_COLUMNS or *). With detail 1 the
     * attribute lists, vacations, images and videos are loaded too; with 2 only the vacations
     * (getState reads them), the lists and media stay empty.
     */
    public Doctor( Cursor cursor, int detail )
    {
        id = cursor.getLong( cursor.getColumnIndexOrThrow( ID ) );
        for ( String[] column : TEXT_COLUMNS )
            text.put( column[0], cursor.getString( cursor.getColumnIndexOrThrow( column[0] ) ) );
        highlight = cursor.getInt( cursor.getColumnIndexOrThrow( HIGHLIGHT ) ) != 0;
        latitude = cursor.getDouble( cursor.getColumnIndexOrThrow( LATITUDE ) );
        longitude = cursor.getDouble( cursor.getColumnIndexOrThrow( LONGITUDE ) );
        int index = cursor.getColumnIndexOrThrow( DISTANCE );
        distance = cursor.isNull( index ) ? -1 : cursor.getLong( index );
        favorite = cursor.getInt( cursor.getColumnIndexOrThrow( FAVORITE ) ) == 1;
        for ( int day = 1; day <= 7; day++ )
            for ( int i = 0; i < 4; i++ )
            {
                index = cursor.getColumnIndexOrThrow( openColumn( day, i ) );
                openingHours[day][i] = cursor.isNull( index ) ? null : cursor.getInt( index );
            }

        if ( detail == 1 )
        {
            DBUtil db = new DBUtil();
            diplomas = db.getDiplomas( this ).toArray( new String[0] );
            areas = db.getAreas( this ).toArray( new String[0] );
            icons = db.getIcons( this ).toArray( new String[0] );
            insurances = db.getInsurances( this ).toArray( new String[0] );
            languages = db.getLanguages( this ).toArray( new String[0] );
            specialties = db.getSpecialties( this ).toArray( new String[0] );
            vacations = db.getVacations( this ).toArray( new Vacation[0] );
            images = db.getImages( this ).toArray( new Image[0] );
            videos = db.getVideos( this ).toArray( new Video[0] );
        }
        else if ( detail == 2 )
            vacations = new DBUtil().getVacations( this ).toArray( new Vacation[0] );
    }

    /**
     * Every column of the doctor table, _id included (DBUtil updates by it).
     */
    public ContentValues asContentValues()
    {
        ContentValues values = new ContentValues( text );
        values.put( ID, id );
        values.put( HIGHLIGHT, highlight ? 1 : 0 );
        values.put( LATITUDE, latitude );
        values.put( LONGITUDE, longitude );
        values.put( DISTANCE, distance == -1 ? null : distance );
        values.put( FAVORITE, favorite ? 1 : 0 );
        for ( int day = 1; day <= 7; day++ )
            for ( int i = 0; i < 4; i++ )
                values.put( openColumn( day, i ), openingHours[day][i] );
        return values;
    }

    private static String[] allColumns()
    {
        List<String> columns = new ArrayList<String>(
                Arrays.asList( ID, HIGHLIGHT, LATITUDE, LONGITUDE, DISTANCE, FAVORITE ) );
        for ( String[] column : TEXT_COLUMNS )
            columns.add( column[0] );
        for ( int day = 1; day <= 7; day++ )
            for ( int i = 0; i < 4; i++ )
                columns.add( openColumn( day, i ) );
        return columns.toArray( new String[0] );
    }

    private static String openColumn( int day, int i )
    {
        return "open_" + day + "_" + i;
    }

    private static String[] strings( JSONArray array )
    {
        String[] result = new String[array == null ? 0 : array.length()];
        for ( int i = 0; i < result.length; i++ )
            result[i] = array.optString( i );
        return result;
    }

    public long getId()
    {
        return id;
    }

    /**
     * Names the same practice across a data version change, when ids may change: hex MD5 of last
     * name, first name, zip code and street.
     */
    public String getDigest()
    {
        String key = text.getAsString( LAST_NAME ) + "|" + text.getAsString( FIRST_NAME ) + "|"
                + text.getAsString( ZIP_CODE ) + "|" + text.getAsString( STREET );
        try
        {
            byte[] hash = MessageDigest.getInstance( "MD5" ).digest( key.getBytes( StandardCharsets.UTF_8 ) );
            return String.format( "%032x", new BigInteger( 1, hash ) );
        }
        catch ( NoSuchAlgorithmException e )
        {
            throw new IllegalStateException( e );
        }
    }

    public boolean isFavorite()
    {
        return favorite;
    }

    public void setFavorite( boolean favorite )
    {
        this.favorite = favorite;
    }

    public String[] getDiplomas()
    {
        return diplomas;
    }

    public String[] getAreas()
    {
        return areas;
    }

    public String[] getIcons()
    {
        return icons;
    }

    public String[] getInsurances()
    {
        return insurances;
    }

    public String[] getLanguages()
    {
        return languages;
    }

    public String[] getSpecialties()
    {
        return specialties;
    }

    public Vacation[] getVacations()
    {
        return vacations;
    }

    public Image[] getImages()
    {
        return images;
    }

    public Video[] getVideos()
    {
        return videos;
    }

    /**
     * Images first, then videos, each in their order.
     */
    public List<MediaElement> getMediaElements()
    {
        List<MediaElement> elements = new ArrayList<MediaElement>( Arrays.asList( images ) );
        elements.addAll( Arrays.asList( videos ) );
        return elements;
    }

    public String getAppellation()
    {
        return text.getAsString( APPELLATION );
    }

    /**
     * Street, then zip code and city, e.g. "Hauptplatz 1, 8010 Graz". Missing parts are left out.
     */
    public String getAddress()
    {
        return join( ", ", text.getAsString( STREET ),
                join( " ", text.getAsString( ZIP_CODE ), text.getAsString( CITY ) ) );
    }

    private static String join( String separator, String first, String second )
    {
        if ( TextUtils.isEmpty( first ) )
            return second == null ? "" : second;
        return TextUtils.isEmpty( second ) ? first : first + separator + second;
    }

    public String getPhone()
    {
        return text.getAsString( PHONE );
    }

    public String getFax()
    {
        return text.getAsString( FAX );
    }

    public String getEmail()
    {
        return text.getAsString( EMAIL );
    }

    public String getWebSite()
    {
        return text.getAsString( WEB_SITE );
    }

    public boolean isHighlight()
    {
        return highlight;
    }

    /**
     * The reservation link, or null when there is none.
     */
    public String getOnlineReservation()
    {
        return text.getAsString( ONLINE_RESERVATION );
    }

    /**
     * Metres to the device's last known position, -1 when unknown.
     */
    public long getDistance()
    {
        return distance;
    }

    public Integer[][] getOpeningHours()
    {
        return openingHours;
    }

    public boolean hasOpeningHours()
    {
        for ( Integer[] day : openingHours )
            for ( Integer time : day )
                if ( time != null )
                    return true;
        return false;
    }

    public String getOpeningHoursText()
    {
        return text.getAsString( OPENING_HOURS_TEXT );
    }

    public String getAdditionalLines()
    {
        return text.getAsString( ADDITIONAL_LINES );
    }

    /**
     * (0, 0) when the position is unknown.
     */
    @Override
    public LatLng getPosition()
    {
        return new LatLng( latitude, longitude );
    }

    /**
     * UNKNOWN without opening hours; CLOSED on a vacation day; OPEN within one of the day's
     * intervals [from, to); WILL_OPEN when one starts within the next hour; else CLOSED.
     */
    public State getState( Date date )
    {
        if ( !hasOpeningHours() )
            return State.UNKNOWN;
        for ( Vacation vacation : vacations )
            if ( vacation.getBeginDate() != null && vacation.getEndDate() != null && vacation.contains( date ) )
                return State.CLOSED;

        Calendar cal = Calendar.getInstance();
        cal.setTime( date );
        Integer[] day = openingHours[cal.get( Calendar.DAY_OF_WEEK )];
        int time = cal.get( Calendar.HOUR_OF_DAY ) * 60 + cal.get( Calendar.MINUTE );
        State state = State.CLOSED;
        for ( int i = 0; i < 4; i += 2 )
        {
            if ( day[i] == null || day[i + 1] == null )
                continue;
            if ( day[i] <= time && time < day[i + 1] )
                return State.OPEN;
            if ( time < day[i] && day[i] <= time + 60 )
                state = State.WILL_OPEN;
        }
        return state;
    }

    public static int getStateDrawableId( State state )
    {
        switch ( state )
        {
            case OPEN:
                return R.drawable.ic_marker_open;
            case WILL_OPEN:
                return R.drawable.ic_marker_will_open;
            case CLOSED:
                return R.drawable.ic_marker_closed;
            default:
                return R.drawable.ic_marker_unknown;
        }
    }
}

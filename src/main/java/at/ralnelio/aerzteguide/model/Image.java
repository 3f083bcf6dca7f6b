package at.ralnelio.aerzteguide.model;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

/**
 * An image of a doctor's media gallery, stored in the "image" table (columns as in DBHelper).
 */
public class Image implements MediaElement
{
    public static final String DOCTOR_ID = "doctorId";
    public static final String URL       = "url";
    public static final String TITLE     = "title";
    public static final String COPYRIGHT = "copyright";
    public static final String WIDTH     = "width";
    public static final String HEIGHT    = "height";
    public static final String ORDER     = "order_";

    private long   doctorId;
    private String url;
    private String title;
    private String copyright;
    private int    width;
    private int    height;
    private int    order;

    /**
     * Keys IT title, IC copyright, IP url, IW width, IH height. Missing keys give "" and 0. The
     * doctor id and order are left to the caller.
     */
    public Image( JSONObject source )
    {
        title = source.optString( "IT" );
        copyright = source.optString( "IC" );
        url = source.optString( "IP" );
        width = source.optInt( "IW" );
        height = source.optInt( "IH" );
    }

    public Image( Cursor cursor )
    {
        doctorId = cursor.getLong( cursor.getColumnIndexOrThrow( DOCTOR_ID ) );
        url = cursor.getString( cursor.getColumnIndexOrThrow( URL ) );
        title = cursor.getString( cursor.getColumnIndexOrThrow( TITLE ) );
        copyright = cursor.getString( cursor.getColumnIndexOrThrow( COPYRIGHT ) );
        width = cursor.getInt( cursor.getColumnIndexOrThrow( WIDTH ) );
        height = cursor.getInt( cursor.getColumnIndexOrThrow( HEIGHT ) );
        order = cursor.getInt( cursor.getColumnIndexOrThrow( ORDER ) );
    }

    /**
     * Leaves out _id so SQLite's autoincrement assigns it on insert.
     */
    public ContentValues asContentValues()
    {
        ContentValues values = new ContentValues();
        values.put( DOCTOR_ID, doctorId );
        values.put( URL, url );
        values.put( TITLE, title );
        values.put( COPYRIGHT, copyright );
        values.put( WIDTH, width );
        values.put( HEIGHT, height );
        values.put( ORDER, order );
        return values;
    }

    public void setDoctorId( long doctorId )
    {
        this.doctorId = doctorId;
    }

    public void setOrder( int order )
    {
        this.order = order;
    }

    public String getUrl()
    {
        return url;
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    public String getCopyright()
    {
        return copyright;
    }

    /**
     * The image itself serves as its preview.
     */
    @Override
    public String getPreviewUrl()
    {
        return url;
    }

    @Override
    public boolean isVideo()
    {
        return false;
    }
}

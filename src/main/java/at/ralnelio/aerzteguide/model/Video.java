/*
 * Video holds one video's metadata and converts it between three forms: a JSON object with short
 * keys, a row of the "video" table read through a Cursor, and ContentValues for writing such a
 * row. The column constants, CREATE_TABLE_VIDEO and ALL_COLUMNS describe the same nine-column
 * schema, so a new column has to be added to all three and to both the Cursor constructor and
 * asContentValues. The JSON constructor leaves id and order at zero, and only the JSON constructor
 * sets externalLink, which has no column. isVideo always returns true.
 */
package at.ralnelio.aerzteguide.model;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

public class Video implements MediaElement
{
    public static final String TABLE = "video";

    public static final String ID          = "_id";
    public static final String DOCTOR_ID   = "doctorId";
    public static final String URL         = "url";
    public static final String TITLE       = "title";
    public static final String COPYRIGHT   = "copyright";
    public static final String WIDTH       = "width";
    public static final String HEIGHT      = "height";
    public static final String PREVIEW_URL = "preview_url";
    /**
     * A bare "order" column would clash with the SQL keyword ORDER and need quoting in every
     * statement; the trailing underscore avoids that.
     */
    public static final String ORDER       = "order_";

    /**
     * Only _id has a constraint, as an autoincrement primary key; every other column accepts
     * nulls, and doctorId is a plain integer with no foreign-key declaration.
     */
    public static final String CREATE_TABLE_VIDEO =
            "CREATE TABLE " + TABLE + " (" + ID + " integer primary key autoincrement, " + DOCTOR_ID + " integer, " + URL
                    + " text, " + TITLE + " text, " + COPYRIGHT + " text, " + WIDTH + " integer, " + HEIGHT + " integer, "
                    + PREVIEW_URL + " text, " + ORDER + " integer );";

    /**
     * Lists the same nine columns in the same order as CREATE_TABLE_VIDEO; a projection built from
     * it satisfies every getColumnIndexOrThrow call in the Cursor constructor.
     */
    public static final String ALL_COLUMNS[] = new String[] { ID, DOCTOR_ID, URL, TITLE, COPYRIGHT, WIDTH, HEIGHT,
            PREVIEW_URL, ORDER };

    private long   id;
    private long   doctorId;
    private String url;
    private String title;
    private String copyright;
    private int    width;
    private int    height;
    private int    order;
    private String previewUrl;
    /**
     * No column stores this value, so a Video read back from the database always has a null
     * external link.
     */
    private String externalLink;

    public Video()
    {
        super();
    }

    /**
     * optString yields an empty string and optInt yields zero for a missing key, so absent JSON
     * fields become "" or 0 rather than null. The "ID" key fills doctorId, not the row id, and is
     * read as an int before being widened to long.
     */
    public Video( JSONObject source )
    {
        this.setTitle( source.optString( "VT" ) );
        this.setCopyright( source.optString( "VC" ) );
        this.setUrl( source.optString( "VP" ) );
        this.setWidth( source.optInt( "VW" ) );
        this.setHeight( source.optInt( "VH" ) );
        this.setPreviewUrl( source.optString( "VB" ) );
        this.setExternalLink( source.optString( "VL" ) );
        this.setDoctorId( source.optInt( "ID" ) );
    }

    /**
     * The cursor must already point at a row, and its projection must contain all nine columns;
     * getColumnIndexOrThrow throws IllegalArgumentException for any column that is missing.
     */
    public Video( Cursor cursor )
    {
        this.setId( cursor.getLong( cursor.getColumnIndexOrThrow( ID ) ) );
        this.setDoctorId( cursor.getLong( cursor.getColumnIndexOrThrow( DOCTOR_ID ) ) );
        this.setTitle( cursor.getString( cursor.getColumnIndexOrThrow( TITLE ) ) );
        this.setCopyright( cursor.getString( cursor.getColumnIndexOrThrow( COPYRIGHT ) ) );
        this.setUrl( cursor.getString( cursor.getColumnIndexOrThrow( URL ) ) );
        this.setWidth( cursor.getInt( cursor.getColumnIndexOrThrow( WIDTH ) ) );
        this.setHeight( cursor.getInt( cursor.getColumnIndexOrThrow( HEIGHT ) ) );
        this.setPreviewUrl( cursor.getString( cursor.getColumnIndexOrThrow( PREVIEW_URL ) ) );
        this.setOrder( cursor.getInt( cursor.getColumnIndexOrThrow( ORDER ) ) );
    }

    /**
     * _id is left out, so an insert gets a fresh autoincrement key, and an update built from these
     * values never changes the key; externalLink is not written because the table has no place for
     * it.
     */
    public ContentValues asContentValues()
    {
        ContentValues values = new ContentValues();
        values.put( DOCTOR_ID, getDoctorId() );
        values.put( TITLE, getTitle() );
        values.put( COPYRIGHT, getCopyright() );
        values.put( URL, getUrl() );
        values.put( WIDTH, getWidth() );
        values.put( HEIGHT, getHeight() );
        values.put( PREVIEW_URL, getPreviewUrl() );
        values.put( ORDER, getOrder() );
        return values;
    }

    public long getId()
    {
        return id;
    }

    public void setId( long id )
    {
        this.id = id;
    }

    public long getDoctorId()
    {
        return doctorId;
    }

    public void setDoctorId( long doctorId )
    {
        this.doctorId = doctorId;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl( String url )
    {
        this.url = url;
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

    public void setCopyright( String copyright )
    {
        this.copyright = copyright;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth( int width )
    {
        this.width = width;
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight( int height )
    {
        this.height = height;
    }

    public int getOrder()
    {
        return order;
    }

    public void setOrder( int order )
    {
        this.order = order;
    }

    @Override
    public String getPreviewUrl()
    {
        return previewUrl;
    }

    public void setPreviewUrl( String previewUrl )
    {
        this.previewUrl = previewUrl;
    }

    public String getExternalLink()
    {
        return externalLink;
    }

    public void setExternalLink( String externalLink )
    {
        this.externalLink = externalLink;
    }

    @Override
    public boolean isVideo()
    {
        return true;
    }

}

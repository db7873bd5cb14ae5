/*
 * Maps a card row in ORMLite. It holds template ids, layout and product type codes, flags, three
 * dates, an order image digest and URL, and a download-info string, and it inherits identifier as
 * the primary key. Photos, labels, selected photos, image stamps and stamps each point back here
 * through their own card foreign field, and ORMLite exposes those child rows through the foreign
 * collection fields below. The background is a single foreign reference kept in its own id column.
 */
package jp.co.pridavia.yearcard.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

@DatabaseTable
public class DBCard extends DBContents implements Serializable
{
    public static final String COLUMN_NAME_DL_INFO = "dl_info";
    public static final String COLUMN_NAME_TEMPLATE_ID = "templateID";
    public static final String COLUMN_NAME_TEMPLATE_STRING_ID = "templateStringID";
    public static final String COLUMN_NAME_LAYOUT_VERSION = "layout_version";
    public static final String COLUMN_NAME_PRODUCT_TYPE = "productType";
    public static final String COLUMN_NAME_ENHANCED = "enhanced";
    public static final String COLUMN_NAME_CREATED = "created";
    public static final String COLUMN_NAME_START_DATE = "startDate";
    public static final String COLUMN_NAME_CREATION_DATE = "creationDate";
    public static final String COLUMN_NAME_LAST_UPDATE_DATE = "lastUpdateDate";
    public static final String COLUMN_NAME_BACKGROUND_ID = "background_id";
    public static final String COLUMN_NAME_ORDER_PRODUCT_TYPE = "orderProductType";
    public static final String COLUMN_NAME_ORDER_IMAGE_MD5 = "orderImageMD5";
    public static final String COLUMN_NAME_ORDER_IMAGE_URL = "orderImageURL";

    /**
     * Foreign collections are transient, so Java serialization of a card does not carry its
     * children. Only photos starts as an empty list. The other collections stay null until ORMLite
     * fills them when it reads the card.
     */
    @ForeignCollectionField
    public transient Collection<DBPhoto> photos = new ArrayList<>();

    /**
     * Filled from DBLabel rows whose card column holds this card's identifier.
     */
    @ForeignCollectionField
    public transient Collection<DBLabel> labels;

    @ForeignCollectionField
    public transient Collection<DBSelectedPhoto> selectedPhotos;

    @ForeignCollectionField
    public transient Collection<DBImageStamp> imageStamps;

    /**
     * Filled from DBStamp rows that refer back to this card.
     */
    @ForeignCollectionField
    public transient Collection<DBStamp> stamps;

    /**
     * Kept as plain text, unlike the digest in the order records, which is stored encrypted.
     */
    @DatabaseField( columnName = COLUMN_NAME_ORDER_IMAGE_MD5 )
    public String orderImageMD5;

    @DatabaseField( columnName = COLUMN_NAME_ORDER_IMAGE_URL )
    public String orderImageURL;

    @DatabaseField( columnName = COLUMN_NAME_START_DATE )
    public Date startDate;

    @DatabaseField( columnName = COLUMN_NAME_CREATION_DATE )
    public Date creationDate;

    @DatabaseField( columnName = COLUMN_NAME_LAST_UPDATE_DATE )
    public Date lastUpdateDate;

    /**
     * A numeric template id kept next to templateStringID. The two are separate columns, and
     * neither one is derived from the other here.
     */
    @DatabaseField( columnName = COLUMN_NAME_TEMPLATE_ID )
    public long templateID;

    @DatabaseField( columnName = COLUMN_NAME_TEMPLATE_STRING_ID )
    public String templateStringID;

    @DatabaseField( columnName = COLUMN_NAME_LAYOUT_VERSION )
    public int layoutVersion;

    @DatabaseField( columnName = COLUMN_NAME_PRODUCT_TYPE )
    public int productType;

    @DatabaseField( columnName = COLUMN_NAME_ENHANCED )
    public boolean enhanced;

    @DatabaseField( columnName = COLUMN_NAME_CREATED )
    public boolean created;

    @DatabaseField( columnName = COLUMN_NAME_DL_INFO )
    public String dlInfo;

    /**
     * There is no foreignAutoRefresh, so a queried card gets a background object holding only its
     * identifier until it is refreshed. With no columnName, ORMLite names the column
     * background_id, which matches COLUMN_NAME_BACKGROUND_ID.
     */
    @DatabaseField( foreign = true )
    public transient DBBackground background;

    @DatabaseField( columnName = COLUMN_NAME_ORDER_PRODUCT_TYPE )
    public int orderProductType;
}

/*
 * Builds a version 6 database by hand from ORMLite's create statements with the later columns cut
 * out, inserts a card, and marks it version 6. It then opens the database through the app's own
 * card accessor and facades. The checks cover the old row, new rows that use every new column, and
 * an empty image-stamp table.
 */
package jp.co.pridavia.yearcard.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.co.pridavia.yearcard.db.entity.DBBackground;
import jp.co.pridavia.yearcard.db.entity.DBCard;
import jp.co.pridavia.yearcard.db.entity.DBImageStamp;
import jp.co.pridavia.yearcard.db.entity.DBLabel;
import jp.co.pridavia.yearcard.db.entity.DBOrderStatusInfo;
import jp.co.pridavia.yearcard.db.entity.DBPhoto;
import jp.co.pridavia.yearcard.db.entity.DBPhotoContent;
import jp.co.pridavia.yearcard.db.entity.DBPhotoEditInfo;
import jp.co.pridavia.yearcard.db.entity.DBSelectedPhoto;
import jp.co.pridavia.yearcard.db.entity.DBStamp;
import jp.co.pridavia.yearcard.db.entity.DBUsedPhoto;
import jp.co.pridavia.yearcard.db.model.CardTableAccessor;
import jp.co.pridavia.yearcard.db.model.PhotoContentsFacade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    /**
     * A version 6 database (no image-stamp and background tables, none of the later card and order
     * columns) is upgraded to 8 when the app opens it: its card stays listed and new cards with
     * every column and a background are stored.
     */
    @Test
    public void version6DatabaseUpgradesTo8() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The same file name the app opens, so the app's helper finds this database instead of
        // creating a new one.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("yearcard"), null);
        AndroidConnectionSource source = new AndroidConnectionSource(db);
        for (Class<?> table : Arrays.asList(DBCard.class, DBLabel.class, DBPhoto.class, DBPhotoContent.class, DBPhotoEditInfo.class,
                DBSelectedPhoto.class, DBStamp.class, DBOrderStatusInfo.class, DBUsedPhoto.class)) {
            for (String sql : TableUtils.getCreateTableStatements(source, table)) {
                // Removes each later column's "`name` TYPE ," piece. When the removed column is
                // last, "INTEGER , `deliveryDate` VARCHAR )" becomes "INTEGER , )", which the
                // replace below turns back into ")".
                db.execSQL(sql.replaceAll("`(background_id|dl_info|layout_version|templateStringID|deliveryDate)` \\w+ ?,?", "")
                        .replace(", )", ")"));
            }
        }
        // Only identifier and created are set, so every column the upgrade adds starts empty on
        // this row.
        db.execSQL("INSERT INTO `dbcard` (`identifier`, `created`) VALUES (?, ?)", new Object[] {"old", 1});
        // Shows the cut worked: templateStringID is not a column before the upgrade.
        assertEquals(-1, db.rawQuery("SELECT * FROM `dbcard`", null).getColumnIndex("templateStringID"));
        // The stored user version is what makes the app treat the file as an old schema and run
        // the upgrade from 6.
        db.setVersion(6);
        // Closed so that the app's helper opens the file itself and runs the upgrade.
        db.close();

        CardTableAccessor accessor = new CardTableAccessor(context);
        // Reading templateStringID here only works once the upgrade has added that column.
        assertEquals("old", accessor.findCards("identifier", "lastUpdateDate", "templateStringID", "enhanced").get(0).identifier);

        DBCard card = new DBCard();
        card.identifier = "new";
        card.created = true;
        card.templateStringID = "101";
        card.dlInfo = "{}";
        card.layoutVersion = 2;
        card.lastUpdateDate = new Date();
        DBBackground background = new DBBackground();
        background.identifier = "bg";
        background.card = card;
        card.background = background;
        // The background is stored before the card that points to it.
        new PhotoContentsFacade<>(context, new DBBackground[0]).saveContents(background);
        new PhotoContentsFacade<>(context, new DBCard[0]).saveContents(card);

        // Selecting the added columns dl_info and layout_version for both rows shows that they
        // exist after the upgrade.
        List<DBCard> cards = accessor.findCards("identifier", "templateStringID", "dl_info", "layout_version");
        assertEquals(2, cards.size());
        DBCard stored = new PhotoContentsFacade<>(context, new DBCard[0]).findContent("new");
        assertEquals("101", stored.templateStringID);
        assertEquals(2, stored.layoutVersion);
        assertEquals("bg", stored.background.identifier);
        // The old row keeps a null templateStringID, since the upgrade gives it no value.
        assertNull(new PhotoContentsFacade<>(context, new DBCard[0]).findContent("old").templateStringID);
        // Counting would fail if the upgrade had not created the image-stamp table; zero shows it
        // is there and empty.
        assertEquals(0, new PhotoContentsFacade<>(context, new DBImageStamp[0]).countContents());
    }
}

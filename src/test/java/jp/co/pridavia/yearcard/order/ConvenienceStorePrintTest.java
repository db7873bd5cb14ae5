/*
 * Walks one convenience-store print reservation from the home screen to the print-number screen
 * against the local server, starting each screen by hand from the intent the one before it
 * recorded. After the reserve tap it checks the stored card's upload, then the eight digit cells
 * and the expiry line, the screenshot saved to Pictures and passed to the media scanner, the mail
 * intent carrying the number, and closing with a result.
 */
package jp.co.pridavia.yearcard.order;

import static jp.co.pridavia.yearcard.order.Orders.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;

import io.fogl.nenga.R;
import jp.co.pridavia.yearcard.activity.HomeActivity;
import jp.co.pridavia.yearcard.activity.printing.PrintingNumberActivity;
import jp.co.pridavia.yearcard.activity.printing.PrintingStartActivity;
import jp.co.pridavia.yearcard.activity.printing.SelectPrintingTypeActivity;
import jp.co.pridavia.yearcard.db.entity.DBCard;
import jp.co.pridavia.yearcard.db.model.CardTableAccessor;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class ConvenienceStorePrintTest {

    /**
     * JUnit runs this once before any test in the class, so the server is already started when the
     * first screen loads.
     */
    @BeforeClass
    public static void server() {
        LocalServer.ensureStarted();
    }

    /**
     * A new card's preview → order → printing type → convenience store → overview → reserve: the
     * multi-print image goes to S3 and the number screen shows the number the local API issued.
     */
    @Test
    public void reservedPrintShowsTheIssuedNumber() throws Exception {
        HomeActivity home = startHome();
        SelectPrintingTypeActivity select = printingTypeScreen(home, "201", ProductList.Type.Print);
        select.findViewById(R.id.btn_order_select_convini).performClick();
        // The overview is built from the intent the printing-type screen queued, because nothing
        // starts the next activity on its own here.
        PrintingStartActivity overview = start(PrintingStartActivity.class, nextStarted(select));
        overview.findViewById(R.id.btn_reserve).performClick();
        // The card is read only after the reserve tap, because that tap is what leads to the order
        // image URL checked below.
        Intent toNumber = nextStarted(overview);
        DBCard card = new CardTableAccessor(home).findCards().get(0);
        assertTrue(card.orderImageURL.contains("/multi_print/"));
        assertNotNull(fetch(card.orderImageURL));

        PrintingNumberActivity number = start(PrintingNumberActivity.class, toNumber);
        String printNumber = toNumber.getStringExtra("printNumber");
        // The number must have exactly eight characters, one for each digit view below; for
        // "12345678", cell 3 must show "3".
        assertEquals(8, printNumber.length());
        int[] digits = {R.id.view_printing_number_1, R.id.view_printing_number_2, R.id.view_printing_number_3,
                R.id.view_printing_number_4, R.id.view_printing_number_5, R.id.view_printing_number_6,
                R.id.view_printing_number_7, R.id.view_printing_number_8};
        for (int i = 0; i < 8; i++) {
            // Each digit id is a container, and its character sits in an inner item TextView, so
            // two lookups are needed.
            TextView digit = number.findViewById(digits[i]).findViewById(R.id.text_printing_number_item);
            assertEquals(printNumber.substring(i, i + 1), digit.getText().toString());
        }
        // Expected text is the string resource formatted with the intent's expiredAt extra,
        // compared as plain strings.
        assertEquals(number.getString(R.string.printing_number_expired_at, toNumber.getStringExtra("expiredAt")),
                ((TextView) number.findViewById(R.id.text_expired_at)).getText().toString());

        File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        // mkdirs is needed because listFiles returns null for a folder that does not exist, which
        // would break the length check.
        pictures.mkdirs(); // the device's Pictures folder
        number.findViewById(R.id.btn_take_screenshot).performClick();
        // Confirms the screenshot dialog; afterwards the folder must hold one file, and its path
        // must be the first one the media scanner shadow saved.
        press(AlertDialog.BUTTON_POSITIVE);
        File[] shots = pictures.listFiles();
        assertEquals(1, shots.length);
        assertEquals(shots[0].getPath(), ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        number.findViewById(R.id.btn_send_no).performClick();
        Intent mail = nextStarted(number);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(printNumber));

        number.findViewById(R.id.layout_title_right).performClick();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(number.isFinishing());
        // getIntExtra defaults to 0 here, so a result without backTo fails the assertion instead
        // of passing.
        assertEquals(1, shadowOf(number).getResultIntent().getIntExtra("backTo", 0));
    }
}

/*
 * Tests the card preview's print button with and without the print plug-in package, with
 * PrintManager.print replaced by a shadow that records the document adapter it receives. Both
 * tests open a saved card's order preview and save a GUID first. Without the package the flow ends
 * at a market intent for it. With the package installed through the package manager shadow, the
 * bitmap found inside the recorded adapter must match the card image loaded again from storage.
 */
package jp.co.pridavia.yearcard.order;

import static jp.co.pridavia.yearcard.order.Orders.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.lang.reflect.Field;

import io.fogl.nenga.R;
import jp.co.pridavia.yearcard.activity.CardOrderPreviewActivity;
import jp.co.pridavia.yearcard.activity.HomeActivity;
import jp.co.pridavia.yearcard.graphics.composite.BitmapCompositor;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import jp.co.pridavia.yearcard.util.GuidUtil;
import jp.co.pridavia.yearcard.util.PrintUtil;
import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Registers the nested shadow, so every PrintManager in this class's tests routes print through
 * it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomePrintTest.DevicePrintService.class)
public class HomePrintTest {

    /** The device's print service: keeps what each print job was handed. */
    @Implements(PrintManager.class)
    public static class DevicePrintService {
        /**
         * Static, so the test can read it after the click; each print call overwrites it.
         */
        static PrintDocumentAdapter printed;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            printed = documentAdapter;
            // The app gets null in place of a PrintJob; only the adapter matters to the test.
            return null;
        }
    }

    @BeforeClass
    public static void server() {
        LocalServer.ensureStarted();
    }

    /** With a GUID saved but no print plug-in, choosing a printer opens the plug-in's store page. */
    @Test
    public void withoutPluginTheStorePageOpens() throws Exception {
        HomeActivity home = startHome();
        CardOrderPreviewActivity preview = openCard(home);
        GuidUtil.saveGuid(preview, "guid-1");

        preview.findViewById(R.id.button_preview_print).performClick();
        // Two dialogs are confirmed before the store intent appears, where the plug-in test below
        // needs only one.
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_POSITIVE);
        Intent store = nextStarted(preview);
        // Expected data is the market details URI built from the plug-in type's package name.
        assertEquals("market://details?id=" + PrintUtil.PluginType.HP.getType(), store.getDataString());
    }

    /** With a GUID saved and a print plug-in installed, the card's image goes to the print service. */
    @Test
    public void withPluginTheCardIsPrinted() throws Exception {
        HomeActivity home = startHome();
        CardOrderPreviewActivity preview = openCard(home);
        GuidUtil.saveGuid(preview, "guid-1");
        // A PackageInfo with only its package name set is enough for the shadow package manager to
        // list the package as installed.
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = PrintUtil.PluginType.HP.getType();
        shadowOf(preview.getPackageManager()).installPackage(plugin);

        preview.findViewById(R.id.button_preview_print).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // Loads the card image again with the identifier the preview was opened with; sameAs
        // compares the two bitmaps' size, config and pixels.
        Bitmap card = BitmapCompositor.loadCardImage(preview, 21, preview.getIntent().getStringExtra("cardIdentifier"));
        assertTrue(card.sameAs(handedBitmap(DevicePrintService.printed)));
    }

    /** The saved card's order preview, where the (hidden) print button is. */
    private static CardOrderPreviewActivity openCard(HomeActivity home) throws Exception {
        String cardId = savedCard(home, "201", ProductList.Type.Print);
        return start(CardOrderPreviewActivity.class,
                new Intent(home, CardOrderPreviewActivity.class).putExtra("cardIdentifier", cardId));
    }

    /** The bitmap a PrintHelper document adapter holds. */
    private static Bitmap handedBitmap(PrintDocumentAdapter adapter) throws IllegalAccessException {
        // Scans only the fields declared by the adapter's own class and returns the first one of
        // type Bitmap.
        for (Field field : adapter.getClass().getDeclaredFields()) {
            if (field.getType() == Bitmap.class) {
                field.setAccessible(true);
                return (Bitmap) field.get(adapter);
            }
        }
        // With no Bitmap field this returns null, and sameAs(null) is false, so the assertion
        // fails.
        return null;
    }
}

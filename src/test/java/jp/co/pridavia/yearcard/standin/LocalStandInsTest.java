package jp.co.pridavia.yearcard.standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.fogl.nenga.R;
import jp.co.pridavia.yearcard.activity.AddressEditActivity;
import jp.co.pridavia.yearcard.api.CardOrderSubmitter;
import jp.co.pridavia.yearcard.files.DirectoryPaths;
import jp.co.pridavia.yearcard.graphics.FontManager;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own code reaching the local stand-ins: S3 (with the native key material), the shop API and the postal-code search. */
@RunWith(RobolectricTestRunner.class)
public class LocalStandInsTest {

    @BeforeClass
    public static void startServer() {
        LocalServer.ensureStarted();
    }

    @Test
    public void syncParameterDownloadsAParameterFileFromTheLocalS3() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DirectoryPaths.createDirectories(context); // as the app's start does before its downloads

        ParameterLoader.syncParameter(context, 28, null);

        File downloaded = new File(DirectoryPaths.getParametersDir(context), "LargeCategoryList.json");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/s3/year-card-resource/2021/Parameters/Oshare/Android/LargeCategoryList.json")),
                Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void cardOrderSubmitterGetsASessionFromTheLocalShopApi() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        CardOrderSubmitter.OrderCompletionInfo[] completed = new CardOrderSubmitter.OrderCompletionInfo[1];
        CardOrderSubmitter submitter = new CardOrderSubmitter(activity);
        submitter.setTemplateNo("101");
        submitter.setOrderList(ParameterLoader.getTemplateOrderList(activity));
        submitter.setEventMode(true);
        submitter.setUseSample(true);
        submitter.setOrderListener(info -> completed[0] = info);

        submitter.submitOrder();

        assertTrue(waitFor(() -> completed[0] != null));
        assertTrue(completed[0].success);
        assertTrue("a session of the shop API", completed[0].session.matches("[0-9a-f]{32}"));
        assertEquals("https://m.cardshop.example/V4/Order/Entrance?Session=" + completed[0].session, completed[0].entranceUrl);
    }

    @Test
    public void postalCodeSearchOfTheAddressScreenFillsTheAddressOfTheCode() throws Exception {
        FontManager.initFonts(RuntimeEnvironment.getApplication()); // as the launcher does at the app's start
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddressEditActivity.class);
        AddressEditActivity screen = Robolectric.buildActivity(AddressEditActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.text_address_edit_zip_code)).setText("1000001");
        EditText address = screen.findViewById(R.id.text_address_edit_address);

        screen.findViewById(R.id.text_address_search).performClick();

        assertTrue(waitFor(() -> address.getText().length() > 0));
        assertEquals("東京都千代田区千代田", address.getText().toString());
    }

    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }
}

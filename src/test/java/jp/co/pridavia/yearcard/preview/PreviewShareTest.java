package jp.co.pridavia.yearcard.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import io.fogl.nenga.R;
import jp.co.pridavia.yearcard.activity.PreviewActivity;
import jp.co.pridavia.yearcard.util.LayoutDimens;
import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class PreviewShareTest {

    /**
     * The app writes MediaStore's DATA column, as a legacy-storage app (targetSdk 29, asking for
     * legacy external storage) may on a device. Robolectric's fake MediaProvider refuses that
     * column whatever the manifest asks, so the test runs without it, as a legacy device: the
     * resolver records the insert and answers with a row Uri.
     */
    @BeforeClass
    public static void startServer() {
        System.setProperty("robolectric.installFakeMediaProvider", "false");
        LocalServer.ensureStarted();
    }

    /** Share to Twitter renders the share image, registers it in MediaStore and hands its Uri to the share intent. */
    @Test
    public void shareHandsImageToShareIntent() throws Exception {
        PreviewActivity preview = Previews.openPreview(Previews.openEditor(Previews.startHome(), "101", Previews.photo("red", Color.RED)));
        assertTrue(preview.getApplicationInfo().hasRequestedLegacyExternalStorage());
        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        shadowOf(preview.getPackageManager()).installPackage(twitter);

        preview.findViewById(R.id.button_preview_share).performClick();
        shadowOf(Previews.awaitChoices()).clickOnItem(0);
        Previews.waitUntil(() -> shadowOf(preview).peekNextStartedActivityForResult() != null);

        Intent share = shadowOf(preview).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.twitter.android", share.getPackage());
        ShadowContentResolver.InsertStatement insert = shadowOf(preview.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(image.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        ContentValues row = insert.getContentValues();
        assertEquals("image/jpeg", row.getAsString(MediaStore.Images.Media.MIME_TYPE));
        Bitmap shared = BitmapFactory.decodeFile(row.getAsString(MediaStore.Images.ImageColumns.DATA));
        assertEquals(LayoutDimens.getSnsCardSizeSwapped(preview, 0), shared.getWidth());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("年賀状を作りました！"));
    }
}

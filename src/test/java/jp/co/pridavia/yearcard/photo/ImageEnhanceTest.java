/*
 * Checks that the photo editor's enhance button, when the engine writes nothing, leaves the photo
 * as it was but still reports the enhance choice back. It starts the app through the splash
 * hand-over and confirms that the engine's data was unpacked and that the engine reports itself
 * available. It then adds an 800x600 photo to the shadowed media store, opens it in the card
 * editor and then the photo editor, and presses enhance. Once the image view has a new bitmap, it
 * compares sizes with the original, checks that no output or I2InputTemp_ files remain, and reads
 * the result intent.
 */
package jp.co.pridavia.yearcard.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;

import java.io.File;

import io.fogl.nenga.R;
import jp.co.pridavia.yearcard.activity.PhotoEditActivity;
import jp.co.pridavia.yearcard.enhance.ImageEnhancer;
import jp.co.pridavia.yearcard.storage.FileUtil;
import jp.co.pridavia.yearcard.view.ImageViewUtils;
import jp.co.pridavia.yearcard.view.TitleBarHelper;
import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageEnhanceTest {

    @BeforeClass
    public static void server() {
        LocalServer.ensureStarted();
    }

    @Test
    public void enhanceToggleKeepsTheOriginalPhotoWhenTheEngineRefusesItsLicence() throws Exception {
        Photos.splashHandOver();
        Context context = RuntimeEnvironment.getApplication();
        // The app's start unpacked the engine's data and initialised the engine.
        assertTrue(new File(context.getFilesDir(), "tmp/I2/data").isDirectory());
        // The preference flag must also record the unpacking, not just the directory above.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("unarchiveI2_11", false));
        assertTrue(ImageEnhancer.isAvailable(context));

        Photos.installMediaStore();
        String photo = Photos.path(Photos.addPhoto("Camera", "a.jpg", 800, 600, 1000L));
        PhotoEditActivity photoEdit = Photos.startPhotoEdit(Photos.tapPhotoSlot(Photos.openEditor(photo)).intent);
        ImageView photoView = photoEdit.findViewById(R.id.image_photo_edit_image);
        Bitmap original = ImageViewUtils.getBitmap(photoView);

        View enhance = photoEdit.findViewById(R.id.btn_edit_i2);
        assertEquals(View.VISIBLE, enhance.getVisibility());
        enhance.performClick();
        // The reload replaces the bitmap object, so reference inequality, not pixel content, marks
        // it as done.
        Photos.waitUntil(() -> ImageViewUtils.getBitmap(photoView) != original);

        // The engine wrote nothing, so the photo reloaded is the original one.
        Bitmap shown = ImageViewUtils.getBitmap(photoView);
        assertEquals(original.getWidth(), shown.getWidth());
        assertEquals(original.getHeight(), shown.getHeight());
        String[] enhanced = new File(FileUtil.getI2Directory(context)).list();
        // list() gives null when the directory does not exist, which counts here as zero files.
        assertEquals(0, enhanced == null ? 0 : enhanced.length);
        assertEquals(0, context.getCacheDir().list((dir, name) -> name.startsWith("I2InputTemp_")).length);

        TitleBarHelper.getRightLayout(photoEdit.getWindow().getDecorView()).performClick();
        // Done still reports enhanced as true, although the photo is unchanged.
        assertTrue(shadowOf(photoEdit).getResultIntent().getBooleanExtra("enhanced", false));
    }
}

package jp.co.pridavia.yearcard.photo;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import io.fogl.nenga.R;
import jp.co.pridavia.yearcard.AreaSteps;
import jp.co.pridavia.yearcard.SelectPhotoImageItem;
import jp.co.pridavia.yearcard.activity.CardEditActivity;
import jp.co.pridavia.yearcard.activity.PhotoEditActivity;
import jp.co.pridavia.yearcard.activity.SelectAlbumActivity;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import jp.co.pridavia.yearcard.view.TitleBarHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowActivity;

/** The photo area's test helpers: the device's MediaStore and bounded waits. */
final class Photos extends AreaSteps {

    private Photos() {
    }

    /** The device's MediaStore: Robolectric's MediaStore stand-in under the media authority. */
    static void installMediaStore() {
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * Saves a JPEG photo into DCIM/album through the MediaStore, as a camera app does, with the
     * bucket id and name the media provider gives a folder (the hash of its lower-case path, its
     * name).
     */
    static Uri addPhoto(String album, String name, int width, int height, long dateTaken) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        String relativePath = Environment.DIRECTORY_DCIM + "/" + album + "/";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.Media.WIDTH, width);
        values.put(MediaStore.Images.Media.HEIGHT, height);
        values.put(MediaStore.Images.Media.ORIENTATION, 0);
        values.put(MediaStore.Images.Media.BUCKET_ID, new File(Environment.getExternalStorageDirectory(), relativePath)
                .getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The provider names the bucket after the folder that holds the photo.
        ContentValues bucket = new ContentValues();
        bucket.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, album);
        resolver.update(uri, bucket, null, null);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.rgb(name.length() * 40 % 256, 120, 200));
        File file = new File(path(uri));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The native graphics runtime sets up its JNI class references on its first file decode;
        // doing that here, on the main thread, keeps the app's first decodes on several background
        // threads at once from racing to it (a rare abort otherwise: "Class not found").
        BitmapFactory.decodeFile(file.getPath());
        return uri;
    }

    /** The file the MediaStore keeps the photo in. */
    static String path(Uri photo) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(photo, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    /** A finger's press and release on the view's centre, as the touch-driven grid needs. */
    static void tap(View view) {
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Starts the photo editor as the card editor asked, then gives its laid-out window the focus, as a device does. */
    static PhotoEditActivity startPhotoEdit(Intent intent) throws InterruptedException {
        ActivityController<PhotoEditActivity> controller = Robolectric.buildActivity(PhotoEditActivity.class, intent).setup();
        idle(1);
        controller.windowFocusChanged(true);
        return controller.get();
    }

    /** The album screen's intent for a template with needCount photo slots, as the template screen builds it. */
    static Intent albumIntent(int mode, String templateId, int needCount, ArrayList<SelectPhotoImageItem> selected) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectAlbumActivity.class);
        intent.putExtra("mode", mode);
        intent.putExtra("templateId", templateId);
        intent.putExtra("templateName", "Template_" + templateId);
        intent.putExtra("productType", ProductList.Type.None);
        intent.putExtra("needCount", needCount);
        intent.putParcelableArrayListExtra("selectImageItems", selected);
        return intent;
    }

    /** Card editing as the album screen starts it: template 101 (one photo slot) with the photo chosen. */
    static CardEditActivity openEditor(String photo) throws Exception {
        ArrayList<SelectPhotoImageItem> selected = new ArrayList<>();
        selected.add(new SelectPhotoImageItem(photo));
        SelectAlbumActivity album = Robolectric.buildActivity(SelectAlbumActivity.class, albumIntent(0, "101", 1, selected)).setup().get();
        TitleBarHelper.getRightLayout(album.getWindow().getDecorView()).performClick();
        waitUntil(() -> shadowOf(album).peekNextStartedActivityForResult() != null);
        Intent toEdit = shadowOf(album).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(CardEditActivity.class, toEdit).setup().get();
    }

    /**
     * Taps the centre of template 101's photo slot (origin 114,160, size 1000x760) until the editor,
     * once it has loaded, opens the photo editor; returns what it started.
     */
    static ShadowActivity.IntentForResult tapPhotoSlot(CardEditActivity editor) throws InterruptedException {
        View card = editor.findViewById(R.id.image_card_edit_template);
        for (int i = 0; i < 40 && shadowOf(editor).peekNextStartedActivityForResult() == null; i++) {
            idle(1);
            Point template = editor.getTemplateSize();
            tap(card, 614f * card.getWidth() / template.x, 540f * card.getHeight() / template.y);
            // A single tap is confirmed once the double-tap time has passed; the editor's loader then runs.
            shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
            for (int j = 0; j < 10 && shadowOf(editor).peekNextStartedActivityForResult() == null; j++) idle(1);
        }
        return shadowOf(editor).getNextStartedActivityForResult();
    }
}

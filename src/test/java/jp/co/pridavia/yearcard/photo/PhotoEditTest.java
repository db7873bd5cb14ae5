/*
 * Checks the photo editor's gestures and controls, and how the card editor takes back their
 * result. Each test adds an 800x600 photo to the shadowed media store, opens it in a card editor,
 * taps the photo slot for the photo editor's intent and starts that editor. Gestures are built as
 * raw MotionEvents by drag, pinch and event. What the slot shows is checked by drawing the body
 * view into a bitmap and sampling it through the mask. The first test feeds the result back into
 * the card editor and reopens the slot; the second covers the zoom limit, panning, rotation reset
 * and back.
 */
package jp.co.pridavia.yearcard.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import io.fogl.nenga.R;
import jp.co.pridavia.yearcard.activity.CardEditActivity;
import jp.co.pridavia.yearcard.activity.PhotoEditActivity;
import jp.co.pridavia.yearcard.view.TitleBarHelper;
import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PhotoEditTest {

    @BeforeClass
    public static void server() {
        LocalServer.ensureStarted();
    }

    @Test
    public void gesturesSetScaleAndRotationWhichTheCardEditorShows() throws Exception {
        Photos.splashHandOver();
        Photos.installMediaStore();
        String photo = Photos.path(Photos.addPhoto("Camera", "a.jpg", 800, 600, 1000L));
        // The centre pixel of the 800x600 photo is the reference colour for every slot check.
        int color = BitmapFactory.decodeFile(photo).getPixel(400, 300);
        CardEditActivity editor = Photos.openEditor(photo);
        ShadowActivity.IntentForResult toPhotoEdit = Photos.tapPhotoSlot(editor);
        assertEquals(PhotoEditActivity.class.getName(), toPhotoEdit.intent.getComponent().getClassName());
        // The slot opens for a result with request code 2, and a fresh slot starts at scale 1.
        assertEquals(2, toPhotoEdit.requestCode);
        assertEquals(1.0, toPhotoEdit.intent.getDoubleExtra("scale", 0), 1e-3);

        PhotoEditActivity photoEdit = Photos.startPhotoEdit(toPhotoEdit.intent);
        // The card editor handed over the photo and the slot's mask.
        ImageView photoView = photoEdit.findViewById(R.id.image_photo_edit_image);
        assertNotNull(photoView.getDrawable());
        assertNotNull(((ImageView) photoEdit.findViewById(R.id.image_photo_edit_mask)).getDrawable());
        assertSlotShowsPhoto(photoEdit, color);

        // Spreading two fingers from 100 to 250 pixels zooms in; the returned scale must then lie
        // above 1.2 and at most 4.
        pinch(photoEdit.findViewById(R.id.layout_photo_edit_body), 100, 250);
        SeekBar rotation = photoEdit.findViewById(R.id.seek_bar_photo_edit_rotation);
        // A quarter of the bar's range must turn the image view by 90 degrees.
        rotation.setProgress(rotation.getMax() / 4);
        assertEquals(90f, photoView.getRotation(), 0.01f);

        TitleBarHelper.getRightLayout(photoEdit.getWindow().getDecorView()).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(photoEdit).getResultCode());
        Intent result = shadowOf(photoEdit).getResultIntent();
        // The default -1 makes a missing slot index fail; 0 is the only slot.
        assertEquals(0, result.getIntExtra("imageItemIndex", -1));
        assertEquals(90, result.getIntExtra("rotation", 0));
        double scale = result.getDoubleExtra("scale", 0);
        assertTrue("scale " + scale, scale > 1.2 && scale <= 4.0);

        // The result is handed back through the shadow with the original request intent, as
        // Android does on return.
        shadowOf(editor).receiveResult(toPhotoEdit.intent, Activity.RESULT_OK, result);
        Photos.idle(1);
        assertEquals(90, editor.getImageItems().get(0).getRotation());
        assertEquals(scale, editor.getImageItems().get(0).getScale(), 1e-6);
        // The slot's layout is found by a tag formatted with slot index 0, then its image view by
        // the image view tag inside it.
        View cardLayout = editor.findViewById(R.id.layout_card_edit_template)
                .findViewWithTag(editor.getString(R.string.card_edit_tag_image_item_card_layout, 0));
        assertEquals(90f, cardLayout.findViewWithTag(editor.getString(R.string.card_edit_tag_image_item_image_view)).getRotation(), 0.01f);

        // The slot keeps the new placement: the photo editor opens on it again and shows the turned photo in the slot.
        Intent again = Photos.tapPhotoSlot(editor).intent;
        assertEquals(scale, again.getDoubleExtra("scale", 0), 1e-6);
        assertEquals(90, again.getIntExtra("rotation", 0));
        // The card editor holds the place in its own, coarser pixels: it comes back within one of them.
        double pixel = (double) editor.getTemplateSize().x / editor.findViewById(R.id.image_card_edit_template).getWidth();
        assertEquals(result.getIntExtra("translationX", 0), again.getIntExtra("translationX", 0), pixel);
        assertEquals(result.getIntExtra("translationY", 0), again.getIntExtra("translationY", 0), pixel);
        // A new editor opened from the stored placement must still show the photo in the slot.
        assertSlotShowsPhoto(Photos.startPhotoEdit(again), color);
    }

    @Test
    public void zoomStaysWithinOneToFourTimesDragPansRotationResetsAndBackCancels() throws Exception {
        Photos.splashHandOver();
        Photos.installMediaStore();
        String photo = Photos.path(Photos.addPhoto("Camera", "a.jpg", 800, 600, 1000L));
        Intent toPhotoEdit = Photos.tapPhotoSlot(Photos.openEditor(photo)).intent;
        PhotoEditActivity photoEdit = Photos.startPhotoEdit(toPhotoEdit);
        View body = photoEdit.findViewById(R.id.layout_photo_edit_body);
        View imageBase = photoEdit.findViewById(R.id.layout_photo_edit_image_base);

        // Narrow from 300 to 100, then spread from 100 to 1000; the returned scale of exactly 4.0
        // shows that zoom stops at four times.
        pinch(body, 300, 100);
        pinch(body, 100, 1000);
        float before = imageBase.getTranslationX();
        // A 150-pixel drag to the right must move the image base to the right.
        drag(body, 150);
        assertTrue(imageBase.getTranslationX() > before);
        assertSlotShowsPhoto(photoEdit, BitmapFactory.decodeFile(photo).getPixel(400, 300));

        SeekBar rotation = photoEdit.findViewById(R.id.seek_bar_photo_edit_rotation);
        rotation.setProgress(rotation.getMax() / 4);
        // After the turn to 90 degrees, the reset button must bring the image view back to 0.
        photoEdit.findViewById(R.id.button_photo_edit_rotate_init).performClick();
        assertEquals(0f, ((View) photoEdit.findViewById(R.id.image_photo_edit_image)).getRotation(), 0.01f);

        TitleBarHelper.getRightLayout(photoEdit.getWindow().getDecorView()).performClick();
        Intent result = shadowOf(photoEdit).getResultIntent();
        assertEquals(4.0, result.getDoubleExtra("scale", 0), 1e-3);
        assertEquals(0, result.getIntExtra("rotation", -1));

        // Back leaves the slot as it was. The editor's hand-over is used up, so this one loads its own.
        PhotoEditActivity again = Robolectric.buildActivity(PhotoEditActivity.class, toPhotoEdit).setup().get();
        ImageView photoView = again.findViewById(R.id.image_photo_edit_image);
        // This editor loads the photo itself, so the test polls until the drawable appears.
        Photos.waitUntil(() -> photoView.getDrawable() != null);
        // The pinch gives back something to discard; back must then cancel and finish.
        pinch(again.findViewById(R.id.layout_photo_edit_body), 100, 50);
        TitleBarHelper.getBackLayout(again.getWindow().getDecorView()).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        assertTrue(again.isFinishing());
    }

    /** The photo editor's slot (where its mask is clear) shows the photo's colour at every 4th pixel, as drawn. */
    private static void assertSlotShowsPhoto(PhotoEditActivity photoEdit, int color) throws InterruptedException {
        Photos.idle(1);
        View body = photoEdit.findViewById(R.id.layout_photo_edit_body);
        ImageView maskView = photoEdit.findViewById(R.id.image_photo_edit_mask);
        Bitmap mask = ((BitmapDrawable) maskView.getDrawable()).getBitmap();
        // The body is drawn into an offscreen bitmap of its own size, so the check sees the drawn
        // pixels rather than the view state.
        Bitmap shown = Bitmap.createBitmap(body.getWidth(), body.getHeight(), Bitmap.Config.ARGB_8888);
        body.draw(new Canvas(shown));
        int inSlot = 0;
        // Samples every 4th pixel starting 2 in from each edge; for example, a 100-wide mask
        // samples x = 2, 6, …, 94.
        for (int x = 2; x < mask.getWidth() - 2; x += 4) {
            for (int y = 2; y < mask.getHeight() - 2; y += 4) {
                // Only clear mask pixels (alpha 0) lie in the slot; every other mask pixel is
                // skipped.
                if (Color.alpha(mask.getPixel(x, y)) != 0) continue;
                // getLeft and getTop are relative to the mask view's parent, so this mapping into
                // the body bitmap holds when that parent is the body.
                int shownColor = shown.getPixel(maskView.getLeft() + x, maskView.getTop() + y);
                // Each channel must be within 24 of the reference; the message gives the sample
                // point and the shown colour in hex.
                assertTrue(x + "," + y + ": " + Integer.toHexString(shownColor), Math.abs(Color.red(color) - Color.red(shownColor)) < 24
                        && Math.abs(Color.green(color) - Color.green(shownColor)) < 24 && Math.abs(Color.blue(color) - Color.blue(shownColor)) < 24);
                inSlot++;
            }
        }
        // At least one sample must fall in the slot, or the loop would pass without checking
        // anything.
        assertTrue(inSlot > 0);
    }

    /** One finger from the view's centre, moving right by dx pixels. */
    private static void drag(View view, float dx) {
        // Down at the centre, then ten moves 20 ms apart, each adding a tenth of dx, then up at cx
        // + dx, 220 ms after down.
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, cx + dx * i / 10, cy, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, cx + dx, cy, 0));
    }

    /** Two fingers on the view's centre moving apart, from span "from" to span "to" (pixels). */
    private static void pinch(View view, float from, float to) {
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, cx, cy, from, 1));
        // The second finger's down carries pointer index 1 in the action's index bits.
        view.dispatchTouchEvent(event(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, from, 2));
        for (int i = 1; i <= 10; i++) {
            // The span grows linearly in ten steps; for example, from 100 to 250 gives 115, 130,
            // …, 250.
            view.dispatchTouchEvent(event(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE, cx, cy, from + (to - from) * i / 10, 2));
        }
        // Pointer 1 lifts first at the final span, then the remaining finger goes up.
        view.dispatchTouchEvent(event(t, t + 240, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, to, 2));
        view.dispatchTouchEvent(event(t, t + 250, MotionEvent.ACTION_UP, cx, cy, to, 1));
    }

    /**
     * Pointer 0 sits span/2 left of the centre and pointer 1 span/2 right, so the finger distance
     * equals span; with one pointer, only the left finger exists.
     */
    private static MotionEvent event(long down, long time, int action, float cx, float cy, float span, int pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Meta and button state are zero, x and y precision are 1, and the device, edge flags,
        // source and flags are zero.
        return MotionEvent.obtain(down, time, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}

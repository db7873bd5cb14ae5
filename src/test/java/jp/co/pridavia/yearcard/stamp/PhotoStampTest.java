/*
 * Walks a picked photo through the photo-stamp flow and checks that it ends on the card as a
 * stamp. It writes a solid-colour JPEG, passes the tutorial, and first cancels the picker, then
 * picks the file. The photo then goes through the home, crop, eraser and frame screens, each built
 * by Robolectric from the parceled intent its caller started. Each screen's result is handed back
 * the same way, through receiveResult with a parceled copy, so data crosses screens as it would on
 * a device. At the end it checks the stamp's file, the history, and the low-resolution warning
 * once the stamp is enlarged past twice its size.
 */
package jp.co.pridavia.yearcard.stamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import io.fogl.nenga.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

import jp.co.pridavia.petaphoto.ui.crop.PPEditCropActivity;
import jp.co.pridavia.petaphoto.ui.eraser.PPEditEraserActivity;
import jp.co.pridavia.petaphoto.ui.frame.PPAddFrameActivity;
import jp.co.pridavia.petaphoto.ui.home.PPHomeActivity;
import jp.co.pridavia.yearcard.activity.CardEditActivity;
import jp.co.pridavia.yearcard.app.PetaPhotoDialogFragment;
import jp.co.pridavia.yearcard.view.cardedit.CardEditActionPanel;
import jp.co.pridavia.yearcard.view.cardedit.CardEditImageStampView;
import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The fixed screen size keeps the mask list's children and the draw view's size predictable.
 */
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@RunWith(RobolectricTestRunner.class)
public class PhotoStampTest {

    @BeforeClass
    public static void startServer() {
        LocalServer.ensureStarted();
    }

    @Test
    public void photoCutWithMaskIsPlacedAndKept() throws Exception {
        CardEditActivity editor = StampTestSupport.openEditor("201");
        // A 400x300 JPEG filled with one colour serves as the picked photo, so the transparency
        // checks later can tell the mask and eraser apart from the photo itself.
        File photo = new File(editor.getFilesDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.rgb(30, 120, 200));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        editor.findViewById(R.id.btn_edit_peta_photo).performClick();
        StampTestSupport.idle(4);
        // The first tap shows the tutorial dialog, found by its fragment tag, the dialog class's
        // simple name; its start button leads to the picker with request code 10.
        DialogFragment tutorial = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag(PetaPhotoDialogFragment.class.getSimpleName());
        tutorial.getDialog().findViewById(R.id.start_btn).performClick();
        StampTestSupport.idle(4);
        ShadowActivity.IntentForResult toPicker = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(10, toPicker.requestCode);
        // a cancelled pick, with no photo stamps yet, leaves the photo-stamp mode
        CardEditActionPanel panel = StampTestSupport.views(editor.getWindow().getDecorView(), CardEditActionPanel.class).get(0);
        // Cancelling the pick while no photo stamp exists returns the action panel to Normal mode.
        shadowOf(editor).receiveResult(toPicker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(CardEditActionPanel.CardEditMode.Normal, panel.getMode());
        // The second tap is followed straight away by the picker request, with no tutorial step in
        // between.
        editor.findViewById(R.id.btn_edit_peta_photo).performClick();
        toPicker = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(10, toPicker.requestCode);
        // Returning the photo as a file URI makes the editor start PPHomeActivity with request
        // code 11, found by StampTestSupport.started among any other starts.
        shadowOf(editor).receiveResult(toPicker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult toPeta = StampTestSupport.started(editor, PPHomeActivity.class);
        assertEquals(11, toPeta.requestCode);
        // The home screen is built from a parceled copy of the editor's intent, so its extras are
        // read as a real start would deliver them.
        PPHomeActivity home = Robolectric.buildActivity(PPHomeActivity.class, StampTestSupport.parceled(toPeta.intent)).setup().get();
        StampTestSupport.idle(10);

        // cut out with the second of the eleven masks
        home.findViewById(R.id.edit_clip_button).performClick();
        ShadowActivity.IntentForResult toCrop = StampTestSupport.started(home, PPEditCropActivity.class);
        PPEditCropActivity crop = Robolectric.buildActivity(PPEditCropActivity.class, StampTestSupport.parceled(toCrop.intent)).setup().get();
        StampTestSupport.idle(10);
        RecyclerView masks = crop.findViewById(R.id.frame_list_view);
        // The crop screen lists eleven masks, and child 1 is the second.
        assertEquals(11, masks.getAdapter().getItemCount());
        masks.getChildAt(1).performClick();
        StampTestSupport.idle(4);
        // The action bar's right button confirms. The test then waits for the screen to finish and
        // reads the cut image's URI from the PARAM_URI extra of its result.
        crop.getSupportActionBar().getCustomView().findViewById(R.id.right_button).performClick();
        StampTestSupport.waitUntil(() -> crop.isFinishing());
        Uri cut = shadowOf(crop).getResultIntent().getParcelableExtra("PARAM_URI");
        Bitmap cutBitmap = BitmapFactory.decodeFile(cut.getPath());
        // The mask leaves the corner fully transparent and the centre fully opaque.
        assertEquals(0, Color.alpha(cutBitmap.getPixel(0, 0)));
        assertEquals(255, Color.alpha(cutBitmap.getPixel(cutBitmap.getWidth() / 2, cutBitmap.getHeight() / 2)));
        shadowOf(home).receiveResult(toCrop.intent, Activity.RESULT_OK, StampTestSupport.parceled(shadowOf(crop).getResultIntent()));
        StampTestSupport.idle(10);

        // rubbed out across the middle; undone and done again
        home.findViewById(R.id.edit_eraser_button).performClick();
        ShadowActivity.IntentForResult toEraser = StampTestSupport.started(home, PPEditEraserActivity.class);
        PPEditEraserActivity eraser = Robolectric.buildActivity(PPEditEraserActivity.class, StampTestSupport.parceled(toEraser.intent)).setup().get();
        StampTestSupport.idle(4);
        View draw = eraser.findViewById(R.id.draw_view);
        // The stroke runs across the draw view's middle row, from its left edge to its right edge,
        // in the view's own coordinates.
        StampTestSupport.drag(draw, new float[]{0, draw.getHeight() / 2f}, new float[]{draw.getWidth(), draw.getHeight() / 2f});
        eraser.findViewById(R.id.undo_button).performClick();
        StampTestSupport.idle(8);
        // StampTestSupport.drawn renders the view afresh for each check: the centre pixel reads
        // alpha 0 after undo and 255 after redo.
        assertEquals(0, Color.alpha(StampTestSupport.drawn(draw).getPixel(draw.getWidth() / 2, draw.getHeight() / 2)));
        eraser.findViewById(R.id.redo_button).performClick();
        assertEquals(255, Color.alpha(StampTestSupport.drawn(draw).getPixel(draw.getWidth() / 2, draw.getHeight() / 2)));
        eraser.getSupportActionBar().getCustomView().findViewById(R.id.right_button).performClick();
        StampTestSupport.waitUntil(() -> eraser.isFinishing());
        Uri erased = shadowOf(eraser).getResultIntent().getParcelableExtra("PARAM_URI");
        Bitmap erasedBitmap = BitmapFactory.decodeFile(erased.getPath());
        // The saved result has a transparent centre.
        assertEquals(0, Color.alpha(erasedBitmap.getPixel(erasedBitmap.getWidth() / 2, erasedBitmap.getHeight() / 2)));
        assertEquals(cutBitmap.getWidth(), erasedBitmap.getWidth()); // trimmed to what is left: the whole circle's width
        shadowOf(home).receiveResult(toEraser.intent, Activity.RESULT_OK, StampTestSupport.parceled(shadowOf(eraser).getResultIntent()));
        StampTestSupport.idle(10);

        // framed
        home.findViewById(R.id.add_frame_button).performClick();
        ShadowActivity.IntentForResult toFrame = StampTestSupport.started(home, PPAddFrameActivity.class);
        PPAddFrameActivity frame = Robolectric.buildActivity(PPAddFrameActivity.class, StampTestSupport.parceled(toFrame.intent)).setup().get();
        // The frame screen is confirmed without any pick on it, and its result goes back to home
        // like the others.
        StampTestSupport.idle(20);
        frame.getSupportActionBar().getCustomView().findViewById(R.id.right_button).performClick();
        StampTestSupport.waitUntil(() -> frame.isFinishing());
        shadowOf(home).receiveResult(toFrame.intent, Activity.RESULT_OK, StampTestSupport.parceled(shadowOf(frame).getResultIntent()));
        StampTestSupport.idle(10);

        // Home's confirm finishes it, and its result, parceled, answers the editor's request code
        // 11.
        home.getSupportActionBar().getCustomView().findViewById(R.id.right_button).performClick();
        StampTestSupport.waitUntil(() -> home.isFinishing());
        shadowOf(editor).receiveResult(toPeta.intent, Activity.RESULT_OK, StampTestSupport.parceled(shadowOf(home).getResultIntent()));
        StampTestSupport.idle(10);

        // placed from the stamp folder, and kept in the history
        View root = editor.getWindow().getDecorView();
        List<CardEditImageStampView> stamps = StampTestSupport.views(root, CardEditImageStampView.class);
        // The photo stamp is the last stamp view added to the window.
        CardEditImageStampView stamp = stamps.get(stamps.size() - 1);
        String path = stamp.getImageStampItem().path;
        // Its image lives in the stamp folder and keeps the mask's transparent corner. The history
        // holds exactly that one path.
        assertTrue(path.startsWith(StampFileStore.getStampDirectory(editor)));
        assertEquals(0, Color.alpha(BitmapFactory.decodeFile(path).getPixel(0, 0)));
        assertEquals(Collections.singletonList(path), StampHistoryStore.getInstance(editor).getHistoryCopy());

        // enlarged past twice its size, it is marked low in resolution, and the preview warns of it
        View scale = StampTestSupport.button(stamp, R.drawable.button_edit_scale);
        // A 230-pixel drag of the scale button takes the scale past 2.
        StampTestSupport.drag(scale, new float[]{0, 0}, new float[]{230, 230});
        assertTrue(stamp.getImageStampItem().scale > 2);
        // The warning mark must be visible at that scale.
        View warning = stamp.getChildAt(stamp.getChildCount() - 1); // the warning mark, added last
        assertEquals(View.VISIBLE, warning.getVisibility());
        // Two clicks, as in StampTestSupport.preview: the first leaves the edit mode, and the
        // second asks for the preview, which instead raises an alert with the low-resolution
        // message.
        editor.findViewById(R.id.layout_title_right).performClick();
        editor.findViewById(R.id.layout_title_right).performClick();
        StampTestSupport.idle(4);
        assertEquals(editor.getString(R.string.card_edit_any_petaphoto_low_resolution),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}

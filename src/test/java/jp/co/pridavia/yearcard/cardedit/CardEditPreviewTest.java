/*
 * Runs template 102, opened with a red and a blue photo, through the editor's checks before the
 * preview under Robolectric, with the local server started once for the class. Each test gets a
 * fresh editor from the @Before step and edits it through taps, touches and the text editor round
 * trip in typeIntoLabel. It then taps the title bar's right button and reads what followed: either
 * the PreviewActivity intent and the application's preview bitmap, or the alert dialog's message
 * and the absence of any started preview.
 */
package jp.co.pridavia.yearcard.cardedit;

import static jp.co.pridavia.yearcard.cardedit.CardEdits.near;
import static jp.co.pridavia.yearcard.cardedit.CardEdits.onTemplate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.CardEditLabelItem;
import jp.co.pridavia.yearcard.activity.CardEditActivity;
import jp.co.pridavia.yearcard.activity.PreviewActivity;
import jp.co.pridavia.yearcard.activity.SelectAlbumActivity;
import jp.co.pridavia.yearcard.activity.TextEditActivity;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.view.cardedit.CardEditTextView;
import localserver.LocalServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The checks before the preview, and the preview of the edited card. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CardEditPreviewTest {

    /**
     * Rebuilt before each test, so no edit carries over from one test to the next.
     */
    private CardEditActivity editor;

    @BeforeClass
    public static void startServer() {
        LocalServer.ensureStarted();
    }

    @Before
    public void openTwoPhotoCard() throws Exception {
        CardEdits.splashHandOver();
        // Each test starts with both slots of template 102 filled, one red and one blue, in
        // whichever order the editor places them.
        editor = CardEdits.openEditor("102", CardEdits.photo("red", Color.RED), CardEdits.photo("blue", Color.BLUE)).get();
    }

    @Test
    public void previewOpensWithTheEditedCardDrawn() throws Exception {
        // Records the left slot's colour before the drag, so the later checks hold whichever photo
        // the editor put there.
        int left = CardEdits.colorOnScreen(editor, 359, 510);
        View template = editor.findViewById(R.id.image_card_edit_template);
        // A touch held 800 ms on the left slot's centre, moved through the middle to the right
        // slot's centre, swaps the two photos.
        CardEdits.touch(template, 800, onTemplate(editor, 359, 510), onTemplate(editor, 600, 510), onTemplate(editor, 869, 510));
        CardEdits.settle(editor);
        typeIntoLabel(0, "あけおめ");
        View panel = editor.findViewById(R.id.text_panel);
        panel.findViewById(R.id.btn_edit_color).performClick();
        ((ViewGroup) panel.findViewById(R.id.color_view).findViewById(R.id.color_list_view)).getChildAt(2).performClick();
        CardEdits.idle(4);

        // The first tap leaves the text mode, the second asks for the preview.
        editor.findViewById(R.id.layout_title_right).performClick();
        editor.findViewById(R.id.layout_title_right).performClick();
        // started skips any other screens the editor launched and waits until a PreviewActivity
        // intent turns up.
        Intent preview = CardEdits.started(editor, PreviewActivity.class).intent;

        List<CardEditLabelItem> labels = preview.getParcelableArrayListExtra("editLabelItems");
        assertEquals("あけおめ", labels.get(0).text);
        // The card image itself is taken from the application, not from the intent.
        Bitmap card = ((YearCardApplication) editor.getApplication()).getPreviewBitmap();
        // A width of 1228 means the bitmap is in template pixels, so template points such as
        // 869,510 index it directly.
        assertEquals(1228, card.getWidth());
        // The colour first seen on the left now sits on the right, and no longer on the left, so
        // the swap reached the preview.
        assertTrue(near(left, card.getPixel(869, 510)));
        assertTrue(!near(left, card.getPixel(359, 510)));
        boolean redText = false;
        // Scans the greeting's area (x 164 to 604, y 1000 to 1154) every 2 pixels and stops at the
        // first red hit.
        for (int x = 164; x < 604 && !redText; x += 2) {
            for (int y = 1000; y < 1154 && !redText; y += 2) {
                redText = near(Color.rgb(198, 40, 40), card.getPixel(x, y));
            }
        }
        assertTrue(redText);
    }

    @Test
    public void emptiedLabelIsCaughtBeforeThePreview() throws Exception {
        // Clears the second label, which the check before the preview must refuse.
        typeIntoLabel(1, "");
        editor.findViewById(R.id.layout_title_right).performClick();
        // Lets the first tap's change out of the text mode finish before the second tap asks for
        // the preview.
        CardEdits.idle(2);
        editor.findViewById(R.id.layout_title_right).performClick();
        CardEdits.idle(4);

        assertEquals(editor.getString(R.string.card_edit_any_label_not_modified), CardEdits.dialogMessage());
        CardEdits.dialogNo();
        // hasStarted drains every screen the editor has started so far, so false means no preview
        // was ever asked for.
        assertFalse(CardEdits.hasStarted(editor, PreviewActivity.class));
    }

    @Test
    public void prohibitedTextIsCaughtBeforeThePreview() throws Exception {
        typeIntoLabel(0, "ここに入力");
        editor.findViewById(R.id.layout_title_right).performClick();
        CardEdits.idle(2);
        editor.findViewById(R.id.layout_title_right).performClick();
        CardEdits.idle(4);

        assertEquals(editor.getString(R.string.card_edit_any_label_contains_prohibited_text), CardEdits.dialogMessage());
    }

    @Test
    public void photoGoneFromTheDeviceIsCaughtBeforeThePreviewAndShownFromItsCachedCopy() throws Exception {
        // Removes the blue photo's file from the app's files directory; the delete must succeed
        // for the test to mean anything.
        assertTrue(new File(editor.getFilesDir(), "blue.jpg").delete());
        // No text mode was entered here, so one tap asks for the preview directly.
        editor.findViewById(R.id.layout_title_right).performClick();
        CardEdits.idle(4);

        assertEquals(editor.getString(R.string.card_edit_any_image_path_null), CardEdits.dialogMessage());
        CardEdits.dialogNo();
        assertFalse(CardEdits.hasStarted(editor, PreviewActivity.class));

        // The add-photo screen's footer shows the gone photo from its cached copy.
        editor.findViewById(R.id.button_add_image).performClick();
        Activity album = CardEdits.open(CardEdits.started(editor, SelectAlbumActivity.class), SelectAlbumActivity.class);
        ImageView thumbnail = CardEdits.views(album.findViewById(R.id.list_select_photo_footer_photos), ImageView.class).stream()
                .filter(photo -> photo.getId() == R.id.image_select_photo_footer_photos_item).skip(1).findFirst().get();
        // The thumbnail loads asynchronously, so the test waits for a bitmap before reading it.
        CardEdits.waitUntil(() -> thumbnail.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap() != null);
        Bitmap shown = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        assertTrue(near(Color.BLUE, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)));
    }

    @Test
    public void labelMovedOntoTheCharacterAreaIsCaughtBeforeThePreview() throws Exception {
        // Template 102's character area is its top right corner: drag the greeting there, the
        // finger on the window as the screen delivers it. The first move selects the label.
        float[] start = CardEdits.inWindow(editor, 300, 1070);
        float[] end = CardEdits.inWindow(editor, 1100, 150);
        // Ten points: the start, a 2-pixel nudge, then eight equal steps. For i from 2 to 9 the
        // fraction (i - 1) / 8 runs 1/8 to 8/8, so path[9] is exactly the end point.
        float[][] path = new float[10][];
        path[0] = start;
        path[1] = new float[]{start[0] + 2, start[1]};
        for (int i = 2; i < 10; i++) {
            path[i] = new float[]{start[0] + (end[0] - start[0]) * (i - 1) / 8, start[1] + (end[1] - start[1]) * (i - 1) / 8};
        }
        // Sent to the decor view with no hold, so the points are window coordinates, as inWindow
        // gives them.
        CardEdits.touch(editor.getWindow().getDecorView(), 0, path);

        // Leaving the text mode for the preview is refused while the label covers the area.
        editor.findViewById(R.id.layout_title_right).performClick();
        CardEdits.idle(4);
        assertEquals(editor.getString(R.string.card_edit_any_stamp_over_chara_rect,
                editor.getString(R.string.card_edit_any_stamp_over_chara_rect_name_text)), CardEdits.dialogMessage());
        // After the dialog is dismissed, a second tap, with the label still over the area, is
        // refused as well; the longer idle gives it time.
        CardEdits.dialogOk();
        editor.findViewById(R.id.layout_title_right).performClick();
        CardEdits.idle(20);
        assertFalse(CardEdits.hasStarted(editor, PreviewActivity.class));
    }

    /** Opens the text editor on a label of the card, types the text and comes back. */
    private void typeIntoLabel(int index, String text) throws Exception {
        // Enters the text mode, which shows an edit button on each label.
        editor.findViewById(R.id.action_panel).findViewById(R.id.btn_edit_text).performClick();
        CardEdits.idle(4);
        // Labels are counted in view tree order, so index 0 is the greeting.
        CardEditTextView label = CardEdits.views(editor.getWindow().getDecorView(), CardEditTextView.class).get(index);
        // The label's edit button is found by its drawable.
        CardEdits.button(label, R.drawable.edit_btn_text_edit).performClick();
        ShadowActivity.IntentForResult started = CardEdits.started(editor, TextEditActivity.class);
        Activity textEdit = CardEdits.open(started, TextEditActivity.class);
        ((EditText) textEdit.findViewById(R.id.text_text_edit)).setText(text);
        // The right title bar button confirms the text and sets the result that returnResult hands
        // back.
        textEdit.findViewById(R.id.layout_title_right).performClick();
        CardEdits.returnResult(editor, started, textEdit);
    }
}

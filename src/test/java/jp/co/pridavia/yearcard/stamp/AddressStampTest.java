/*
 * Two scenarios around the address stamp. The first types an address into the address screen,
 * takes the editor's stamp through a type change, drags, style edits and the preview render, and
 * checks that the address is offered again. The second checks the address screen alone: field
 * navigation, postal-code errors and the required name. Screens pass results back through
 * receiveResult with parcelled intents, and the looper is idled between steps so the views settle.
 */
package jp.co.pridavia.yearcard.stamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.AddressLabelItem;
import jp.co.pridavia.yearcard.CardEditStampItem;
import jp.co.pridavia.yearcard.activity.AddressEditActivity;
import jp.co.pridavia.yearcard.activity.CardEditActivity;
import jp.co.pridavia.yearcard.activity.CardEditStampTypeActivity;
import jp.co.pridavia.yearcard.view.cardedit.CardEditAddressActionPanel;
import jp.co.pridavia.yearcard.view.cardedit.CardEditAddressStampView;
import jp.co.pridavia.yearcard.widget.StampTypeAdapter;
import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Fixes the screen size and density, so the layout sizes and drag distances in pixels are the same
 * on every run.
 */
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@RunWith(RobolectricTestRunner.class)
public class AddressStampTest {

    @BeforeClass
    public static void startServer() {
        // Runs once, before either scenario builds a screen.
        LocalServer.ensureStarted();
    }

    /**
     * The address typed on the address screen ends up in a stamp on the card, and then survives a
     * type change, a drag, style edits and the preview.
     */
    @Test
    public void addressTypedShowsOnCard() throws Exception {
        CardEditActivity editor = StampTestSupport.openEditor("201");
        editor.findViewById(R.id.btn_edit_address).performClick();
        ShadowActivity.IntentForResult toAddress = StampTestSupport.started(editor, AddressEditActivity.class);
        // The request code is checked as it stands, since the editor's result handling is keyed by
        // it.
        assertEquals(4, toAddress.requestCode);

        AddressEditActivity address = Robolectric.buildActivity(AddressEditActivity.class, toAddress.intent).setup().get();
        ((EditText) address.findViewById(R.id.text_address_edit_zip_code)).setText("100-0001");
        address.findViewById(R.id.layout_address_search).performClick();
        EditText addressText = address.findViewById(R.id.text_address_edit_address);
        // The postal-code lookup fills the address field later, so the wait is on the field's
        // length and not on the click.
        StampTestSupport.waitUntil(() -> addressText.length() > 0);
        assertEquals("東京都千代田区千代田", addressText.getText().toString());
        ((EditText) address.findViewById(R.id.text_address_edit_name)).setText("見本 太郎");
        ((EditText) address.findViewById(R.id.text_address_edit_tel_number)).setText("03-1234-5678");
        address.findViewById(R.id.layout_title_right).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(address).getResultCode());

        // The result is delivered against the original request intent, and the editor reads a
        // parcelled copy of it, as it would on a device.
        shadowOf(editor).receiveResult(toAddress.intent, Activity.RESULT_OK, StampTestSupport.parceled(shadowOf(address).getResultIntent()));
        StampTestSupport.idle(20);
        View root = editor.getWindow().getDecorView();
        CardEditAddressStampView stamp = StampTestSupport.views(root, CardEditAddressStampView.class).get(0);
        assertEquals("東京都千代田区千代田", stamp.getStampItem().getAddress());
        // Before any type is chosen, the stamp is taller than it is wide.
        assertTrue(stamp.getItemHeight() > stamp.getItemWidth());

        // the horizontal type, from the layout screen
        StampTestSupport.views(root, CardEditAddressActionPanel.class).get(0).findViewById(R.id.btn_edit_layout).performClick();
        ShadowActivity.IntentForResult toType = StampTestSupport.started(editor, CardEditStampTypeActivity.class);
        CardEditStampTypeActivity type = Robolectric.buildActivity(CardEditStampTypeActivity.class, toType.intent).setup().get();
        // The button shows the type list, and the looper is idled before the list items are looked
        // up by tag.
        type.findViewById(R.id.button).performClick();
        StampTestSupport.idle(2);
        View check = type.getWindow().getDecorView().findViewWithTag(StampTypeAdapter.getCheckTag(type, 0));
        StampTestSupport.tap(check);
        // Picking a type finishes the type screen with RESULT_OK, which the editor then receives.
        assertEquals(Activity.RESULT_OK, shadowOf(type).getResultCode());
        shadowOf(editor).receiveResult(toType.intent, Activity.RESULT_OK, StampTestSupport.parceled(shadowOf(type).getResultIntent()));
        StampTestSupport.idle(20);
        StampTestSupport.drawn(root);
        assertEquals(2, stamp.getStampItem().getType());
        // After the type change the stamp is wider than it is tall, the reverse of the check
        // above.
        assertTrue(stamp.getItemWidth() > stamp.getItemHeight());

        // dragged by 20 px, in template units of the card
        int x = stamp.getStampItem().centerX;
        int y = stamp.getStampItem().centerY;
        // The drag starts at the stamp's centre in its own coordinates.
        float[] at = {stamp.getWidth() / 2f, stamp.getHeight() / 2f};
        StampTestSupport.drag(stamp, at, new float[]{at[0] + 20, at[1] + 10});
        // A screen delta is scaled into template units; with scale 1.5, for example, 20 px moves
        // centerX by 30, and the tolerance of 1 allows for rounding.
        assertEquals(x + (int) (20 * stamp.getScale()), stamp.getStampItem().centerX, 1);
        assertEquals(y + (int) (10 * stamp.getScale()), stamp.getStampItem().centerY, 1);
        // and kept on the card when dragged far off it
        StampTestSupport.drag(stamp, at, new float[]{at[0] + 2000, at[1] + 2000});
        // A 2000 px drag goes far past the card, so containment in the move-limit rect shows the
        // position was clamped.
        assertTrue(stamp.getMoveLimitRect().contains(stamp.getItemRect()));

        // colour, font and shadow from the panel
        CardEditAddressActionPanel panel = StampTestSupport.views(root, CardEditAddressActionPanel.class).get(0);
        // The item is captured once and the old values are saved first, so the checks below pass
        // only if the panel changes this same item in place.
        CardEditStampItem item = stamp.getStampItem();
        int colour = item.getColor();
        String font = item.getFontName();
        double shadow = item.getShadow();
        panel.findViewById(R.id.btn_edit_color).performClick();
        // Each button opens its list, and the looper is idled so the RecyclerView has laid out the
        // children read below.
        StampTestSupport.idle(4);
        ((RecyclerView) panel.findViewById(R.id.color_list_view)).getChildAt(2).findViewById(R.id.view_color_layout).performClick();
        panel.findViewById(R.id.btn_edit_font).performClick();
        StampTestSupport.idle(4);
        ((RecyclerView) panel.findViewById(R.id.font_list_view)).getChildAt(1).performClick();
        panel.findViewById(R.id.btn_edit_shadow).performClick();
        StampTestSupport.idle(4);
        ((SeekBar) panel.findViewById(R.id.seek_bar)).setProgress(80);
        assertNotEquals(colour, item.getColor());
        assertNotEquals(font, item.getFontName());
        // The delta of 0.001 makes this a double comparison.
        assertNotEquals(shadow, item.getShadow(), 0.001);

        // the preview shows it, in its colour
        Bitmap card = StampTestSupport.preview(editor, true);
        // The loop reads the preview bitmap at the item rect's coordinates; getPixel throws if the
        // rect reaches past the bitmap.
        Rect rect = stamp.getItemRect();
        int inColour = 0;
        for (int py = rect.top; py < rect.bottom; py++) {
            for (int px = rect.left; px < rect.right; px++) {
                if (card.getPixel(px, py) == stamp.getStampItem().getColor()) inColour++;
            }
        }
        // Only exact colour matches are counted, and more than 100 of them are needed so that a
        // few stray matching pixels cannot pass.
        assertTrue(inColour > 100);

        // the address is kept for the next stamp
        panel.findViewById(R.id.btn_edit_text).performClick();
        // The text button requests the address screen again, and its stamp extra carries the name
        // and phone number typed earlier.
        AddressLabelItem next = StampTestSupport.started(editor, AddressEditActivity.class).intent.getParcelableExtra("cardStampItem");
        assertEquals("見本 太郎", next.getName());
        assertEquals("03-1234-5678", next.getTelNumber());
    }

    /**
     * The address screen on its own: the field navigation, the three postal-code errors and the
     * check for a missing name.
     */
    @Test
    public void addressScreenChecksItsFields() throws Exception {
        StampTestSupport.homeFromLauncher();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddressEditActivity.class);
        // The screen is built from a plain intent with no stamp extra, so it starts empty.
        AddressEditActivity address = Robolectric.buildActivity(AddressEditActivity.class, intent).setup().get();
        EditText zip = address.findViewById(R.id.text_address_edit_zip_code);

        // previous and next move along the fields, and stop at the ends
        assertTrue(zip.isFocused());
        // Previous is disabled while focus is on the first field.
        assertFalse(address.findViewById(R.id.layout_address_edit_input_prev).isEnabled());
        shadowOf(address).setCurrentFocus(zip); // Robolectric's activity keeps its own record of the focus
        // From the postal-code field, next moves to the telephone field.
        address.findViewById(R.id.layout_address_edit_input_next).performClick();
        assertTrue(address.findViewById(R.id.text_address_edit_tel_number).isFocused());
        shadowOf(address).setCurrentFocus(address.findViewById(R.id.text_address_edit_tel_number));
        address.findViewById(R.id.layout_address_edit_input_prev).performClick();
        assertTrue(zip.isFocused());

        // The cases are too short, a letter in the code, and a well-formed code that the lookup
        // does not match.
        String[][] cases = {
                {"1234", address.getString(R.string.message_postal_code_length_error)},
                {"12a4567", address.getString(R.string.message_postal_code_format_error)},
                {"999-9999", address.getString(R.string.message_not_find_address)}};
        for (String[] c : cases) {
            zip.setText(c[0]);
            address.findViewById(R.id.layout_address_search).performClick();
            // Home's own follow-up prompt may open meanwhile: the address screen's dialog is looked up by its message
            AlertDialog[] shown = new AlertDialog[1];
            // All shown dialogs are scanned, not only the latest one, and each is matched by its
            // message.
            StampTestSupport.waitUntil(() -> {
                for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                    if (d instanceof AlertDialog && d.isShowing() && c[1].equals(shadowOf((AlertDialog) d).getMessage().toString())) shown[0] = (AlertDialog) d;
                }
                return shown[0] != null;
            });
            // Each error dialog is closed before the next case, so its message cannot match the
            // next case.
            shown[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }

        // the name is required
        ((EditText) address.findViewById(R.id.text_address_edit_address)).setText("東京都千代田区千代田");
        // The address is filled but the name is left empty, so the title-right tap shows the
        // required message instead of finishing.
        address.findViewById(R.id.layout_title_right).performClick();
        assertEquals(address.getString(R.string.address_edit_required_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The screen stays open after the failed check.
        assertFalse(address.isFinishing());
    }
}

/*
 * Edits the first label of template 102, opened with two photos, and checks each step: the text
 * editor's launch extras, the new text, and a colour and font chosen in the text panel. The
 * ActivityController is kept so that the instance state can be saved at the end. That save comes
 * last, because the screen counts as stopped afterwards. The result is checked twice: as drawn in
 * the window and as stored in the saved state.
 */
package jp.co.pridavia.yearcard.cardedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.List;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.CardEditLabelItem;
import jp.co.pridavia.yearcard.activity.CardEditActivity;
import jp.co.pridavia.yearcard.activity.TextEditActivity;
import jp.co.pridavia.yearcard.view.cardedit.CardEditTextView;
import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The text labels of a card: typing one in the text editor, restyling it in the text panel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CardEditTextTest {

    @BeforeClass
    public static void startServer() {
        LocalServer.ensureStarted();
    }

    @Test
    public void labelTypedInTheTextEditorIsRestyledAndRedrawn() throws Exception {
        CardEdits.splashHandOver();
        ActivityController<CardEditActivity> controller = CardEdits.openEditor("102", CardEdits.photo("red", Color.RED), CardEdits.photo("blue", Color.BLUE));
        CardEditActivity editor = controller.get();

        editor.findViewById(R.id.action_panel).findViewById(R.id.btn_edit_text).performClick();
        CardEdits.idle(4);
        CardEditTextView greeting = CardEdits.views(editor.getWindow().getDecorView(), CardEditTextView.class).get(0);
        CardEdits.button(greeting, R.drawable.edit_btn_text_edit).performClick();
        ShadowActivity.IntentForResult started = CardEdits.started(editor, TextEditActivity.class);
        // The template's shipped greeting is the starting text; the -1 default makes a missing
        // index extra fail.
        assertEquals("謹賀新年", started.intent.getStringExtra("text"));
        assertEquals(0, started.intent.getIntExtra("labelItemIndex", -1));
        // The text editor must receive a non-empty list of stock phrases.
        assertFalse(((List<?>) started.intent.getSerializableExtra("stereoTypeList")).isEmpty());

        Activity textEdit = CardEdits.open(started, TextEditActivity.class);
        ((EditText) textEdit.findViewById(R.id.text_text_edit)).setText("あけおめ");
        textEdit.findViewById(R.id.layout_title_right).performClick();
        CardEdits.returnResult(editor, started, textEdit);

        // Restyle the label in the text panel: a red of the colour list, then the Mincho font.
        View panel = editor.findViewById(R.id.text_panel);
        panel.findViewById(R.id.btn_edit_color).performClick();
        ((ViewGroup) panel.findViewById(R.id.color_view).findViewById(R.id.color_list_view)).getChildAt(2).performClick();
        panel.findViewById(R.id.btn_edit_font).performClick();
        ((ViewGroup) panel.findViewById(R.id.font_view).findViewById(R.id.font_list_view)).getChildAt(2).performClick();
        CardEdits.idle(10);

        // The label is drawn in the new colour where it stands.
        assertTrue(CardEdits.showsColorIn(editor, Color.rgb(198, 40, 40), 164, 1000, 604, 1154));
        Bundle state = CardEdits.savedState(controller);
        CardEditLabelItem label = (CardEditLabelItem) state.getParcelableArrayList("editLabelItems").get(0);
        assertEquals("あけおめ", label.text);
        assertEquals("NotoSerifCJKjp-Regular", label.fontName);
        // Only the red channel is compared; the drawn check above covers the whole colour.
        assertEquals(198, label.r);
    }
}

package jp.co.pridavia.yearcard.cardedit;

import static jp.co.pridavia.yearcard.cardedit.CardEdits.colorOnScreen;
import static jp.co.pridavia.yearcard.cardedit.CardEdits.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.CardEditImageItem;
import jp.co.pridavia.yearcard.activity.CardEditActivity;
import jp.co.pridavia.yearcard.activity.SelectTemplateActivity;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import jp.co.pridavia.yearcard.view.cardedit.CardEditActionPanel;
import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Changing the template of a card in the editor through the template screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CardEditTemplateChangeTest {

    @BeforeClass
    public static void startServer() {
        LocalServer.ensureStarted();
    }

    @Test
    public void changingTheTemplateRebuildsTheSlotsAndLayers() throws Exception {
        CardEdits.splashHandOver();
        ActivityController<CardEditActivity> controller = CardEdits.openEditor("102", CardEdits.photo("red", Color.RED), CardEdits.photo("blue", Color.BLUE));
        CardEditActivity editor = controller.get();
        // Below template 102's two slots, above the text.
        assertFalse(near(Color.RED, colorOnScreen(editor, 614, 890)) || near(Color.BLUE, colorOnScreen(editor, 614, 890)));

        // The menu has no button of its own for this mode; the panel's mode starts it.
        ((CardEditActionPanel) editor.findViewById(R.id.layout_card_edit_action_panel)).setMode(CardEditActionPanel.CardEditMode.Template);
        ShadowActivity.IntentForResult started = CardEdits.started(editor, SelectTemplateActivity.class);
        assertEquals(1, started.intent.getIntExtra("state", 0));
        assertEquals("Template_102", started.intent.getStringExtra("templateName"));

        // The template screen hands back template 101 (one slot), as it does when the card already
        // has enough photos for it.
        Shadows.shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("templateName", "Template_101").putExtra("productType", ProductList.Type.None));
        CardEdits.settle(editor);

        // Template 101's one wide slot covers that place now.
        int wide = colorOnScreen(editor, 614, 890);
        assertTrue(near(Color.RED, wide) || near(Color.BLUE, wide));
        Bundle state = CardEdits.savedState(controller);
        assertEquals("Template_101", state.getString("templateName"));
        assertEquals(1, state.getInt("templatePhotoCount"));
        CardEditImageItem slot = (CardEditImageItem) state.getParcelableArrayList("editImageItems").get(0);
        assertEquals(1000, slot.width);
        assertEquals(760, slot.height);
    }
}

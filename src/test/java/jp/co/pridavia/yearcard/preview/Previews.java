package jp.co.pridavia.yearcard.preview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Parcel;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;

import io.fogl.nenga.R;
import jp.co.pridavia.yearcard.AreaSteps;
import jp.co.pridavia.yearcard.SelectPhotoImageItem;
import jp.co.pridavia.yearcard.activity.CardEditActivity;
import jp.co.pridavia.yearcard.activity.CardPreviewActivity;
import jp.co.pridavia.yearcard.activity.HomeActivity;
import jp.co.pridavia.yearcard.activity.PreviewActivity;
import jp.co.pridavia.yearcard.app.CardEditLoaderCallbacks;
import jp.co.pridavia.yearcard.app.CardPreviewItemDialog;
import jp.co.pridavia.yearcard.db.entity.DBContents;
import jp.co.pridavia.yearcard.db.model.PhotoContentsFacade;
import jp.co.pridavia.yearcard.jsondata.bean.ChildCategoryList;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.widget.CardPreviewAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The preview area's test helpers: the app's start, the editor and the preview it opens, the
 * saved-cards screen, dialogs, bounded waits. Intents between screens go through a Parcel, as
 * between activities on a device, so no screen shares objects with another.
 */
final class Previews extends AreaSteps {

    private Previews() {
    }

    /**
     * Splash, then the home screen it hands over to, after its top-info load (loader 1). The user
     * has seen the tutorial, the video prompt and the start notices before, so nothing covers home.
     */
    static HomeActivity startHome() {
        returningUser(true, true);
        HomeActivity home = homeFromLauncher();
        shadowOf(home).clearNextStartedActivities();
        return home;
    }

    /** A plain JPEG photo in the app's files, of one colour, as the chosen photos. */
    static ArrayList<SelectPhotoImageItem> photo(String name, int color) throws Exception {
        return new ArrayList<>(Arrays.asList(AreaSteps.photo(name, color)));
    }

    static String photoPath(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".jpg").getAbsolutePath();
    }

    /**
     * Loads the card of a shipped template with photos through CardEditLoaderCallbacks, as the
     * template screen does, and starts the editor it opens.
     */
    static CardEditActivity openEditor(AppCompatActivity from, String templateId, ArrayList<SelectPhotoImageItem> photos) throws Exception {
        LoaderManager.getInstance(from).initLoader(4, null, new CardEditLoaderCallbacks(
                from, 3, new LockKeyManager(), 3, templateId, ChildCategoryList.toTemplateNameFromStringId(templateId), photos, photos,
                null, null, null, null, null, null, null, false, ProductList.Type.None, null));
        return startEditor(from);
    }

    /** Starts the editor that the screen has just asked for. */
    static CardEditActivity startEditor(Activity from) throws Exception {
        CardEditActivity editor = Robolectric.buildActivity(CardEditActivity.class, parceled(started(from, CardEditActivity.class))).setup().get();
        idle(20);
        return editor;
    }

    /** Waits until the activity has asked for a screen of the class, and returns that request's intent. */
    static Intent started(Activity from, Class<? extends Activity> screen) throws Exception {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            ShadowActivity.IntentForResult next;
            while (found[0] == null && (next = shadowOf(from).getNextStartedActivityForResult()) != null) {
                if (next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next.intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Taps the editor's preview button, answers its checks with yes, and starts the preview it opens (with window focus, as on a device). */
    static PreviewActivity openPreview(CardEditActivity editor) throws Exception {
        editor.findViewById(R.id.layout_title_right).performClick();
        waitUntil(() -> {
            click(DialogInterface.BUTTON_POSITIVE);
            return shadowOf(editor).peekNextStartedActivityForResult() != null;
        });
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class,
                parceled(started(editor, PreviewActivity.class))).setup().windowFocusChanged(true).get();
        idle(10);
        return preview;
    }

    /** Taps the preview's back button (unless it has finished already) and hands its result to the editor, as Android does. */
    static void backToEditor(PreviewActivity preview, CardEditActivity editor) {
        if (!preview.isFinishing()) preview.findViewById(R.id.layout_title_back).performClick();
        shadowOf(editor).receiveResult(preview.getIntent(), shadowOf(preview).getResultCode(),
                parceled(shadowOf(preview).getResultIntent()));
        idle(10);
    }

    /** Taps save on a card not stored yet and waits for the save's result message. */
    static String save(PreviewActivity preview) throws Exception {
        preview.findViewById(R.id.button_preview_save).performClick();
        return awaitMessage();
    }

    /** Taps save on a stored card, picks update (0) or copy (1) and waits for the result message. */
    static String saveAs(PreviewActivity preview, int type) throws Exception {
        preview.findViewById(R.id.button_preview_save).performClick();
        shadowOf(awaitChoices()).clickOnItem(type);
        click(DialogInterface.BUTTON_POSITIVE);
        return awaitMessage();
    }

    /** Taps Home's saved-cards button, allows storage, and starts the screen CardPreviewLoaderCallbacks opens. */
    static CardPreviewActivity openSavedCards(HomeActivity home) throws Exception {
        waitUntil(() -> {
            home.findViewById(R.id.btn_top_edit).performClick();
            return shadowOf(home).getLastRequestedPermission() != null;
        });
        grantRequestedPermission(home);
        CardPreviewActivity grid = Robolectric.buildActivity(CardPreviewActivity.class,
                parceled(started(home, CardPreviewActivity.class))).setup().get();
        idle(10);
        return grid;
    }

    /** Saves a card made from template 101 with one photo, then opens the saved-cards screen from a fresh home screen. */
    static CardPreviewActivity gridWithSavedCard() throws Exception {
        PreviewActivity preview = openPreview(openEditor(startHome(), "101", photo("red", Color.RED)));
        save(preview);
        click(DialogInterface.BUTTON_POSITIVE);
        return openSavedCards(startHome());
    }

    /** Taps a card of the grid, allows storage, and waits for the card's dialog with the rendered card. */
    static CardPreviewItemDialog tapCard(CardPreviewActivity grid, int position) throws Exception {
        grid.findViewById(R.id.list_card_preview).findViewWithTag(CardPreviewAdapter.imageTag(position, 0)).performClick();
        grantRequestedPermission(grid);
        waitUntil(() -> grid.getSupportFragmentManager().findFragmentByTag(CardPreviewItemDialog.class.getSimpleName()) != null);
        idle(2);
        return (CardPreviewItemDialog) grid.getSupportFragmentManager().findFragmentByTag(CardPreviewItemDialog.class.getSimpleName());
    }

    /** Answers the permission request the activity has just made, if any, as a user who allows it. */
    static void grantRequestedPermission(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) return;
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle(2);
    }

    static int gridCount(CardPreviewActivity grid) {
        return ((RecyclerView) grid.findViewById(R.id.list_card_preview)).getAdapter().getItemCount();
    }

    /** Rows in the table of a DB entity. */
    @SuppressWarnings("unchecked")
    static <T extends DBContents> long count(Class<T> table) {
        return new PhotoContentsFacade<T>(RuntimeEnvironment.getApplication(), (T[]) Array.newInstance(table, 0)).countContents();
    }

    static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    /** Waits until an alert with a message shows, and returns the message. */
    static String awaitMessage() throws InterruptedException {
        waitUntil(() -> dialogText() != null);
        return dialogText();
    }

    /** The message of the showing alert, or null. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null || message.getText().length() == 0 ? null : message.getText().toString();
    }

    /** Clicks a button of the showing alert, if it has that button. */
    static boolean click(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) return false;
        Button button = ((AlertDialog) dialog).getButton(which);
        if (button == null || button.getVisibility() != View.VISIBLE) return false;
        button.performClick();
        idle(2);
        return true;
    }

    /** Answers the alerts with yes until an alert with a list of choices shows, and returns it. */
    static AlertDialog awaitChoices() throws InterruptedException {
        waitUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing() && ((AlertDialog) dialog).getListView() != null) return true;
            click(DialogInterface.BUTTON_POSITIVE);
            return false;
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The intent as the started screen gets it on a device: written to a Parcel and read back. */
    static Intent parceled(Intent intent) {
        if (intent == null) return null;
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.setExtrasClassLoader(Previews.class.getClassLoader());
        return copy;
    }
}

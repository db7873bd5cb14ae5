package jp.co.pridavia.yearcard.order;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.AreaSteps;
import jp.co.pridavia.yearcard.SelectPhotoImageItem;
import jp.co.pridavia.yearcard.activity.CardEditActivity;
import jp.co.pridavia.yearcard.activity.CardOrderInfoAddressAttentionActivity;
import jp.co.pridavia.yearcard.activity.CardOrderInfoAddressSelectActivity;
import jp.co.pridavia.yearcard.activity.CardOrderInfoCardTypeSelectActivity;
import jp.co.pridavia.yearcard.activity.CardOrderInfoPostingSelectActivity;
import jp.co.pridavia.yearcard.activity.HomeActivity;
import jp.co.pridavia.yearcard.activity.NewsWebViewActivity;
import jp.co.pridavia.yearcard.activity.OrderDescriptionActivity;
import jp.co.pridavia.yearcard.activity.OrderWebViewActivity;
import jp.co.pridavia.yearcard.activity.PreviewActivity;
import jp.co.pridavia.yearcard.activity.printing.SelectPrintingTypeActivity;
import jp.co.pridavia.yearcard.app.CardEditLoaderCallbacks;
import jp.co.pridavia.yearcard.db.entity.DBCard;
import jp.co.pridavia.yearcard.db.entity.DBOrderStatusInfo;
import jp.co.pridavia.yearcard.db.model.CardTableAccessor;
import jp.co.pridavia.yearcard.db.model.PhotoContentsFacade;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import jp.co.pridavia.yearcard.view.LockKeyManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The order area's test helpers: the app's start, a saved card, the order screens, the shop page's part, dialogs, bounded waits. */
final class Orders extends AreaSteps {

    private Orders() {
    }

    /**
     * Splash, then the home screen it hands over to, for a user who has seen its tutorials and
     * closes the start notices it opens.
     */
    static HomeActivity startHome() {
        returningUser(true, false);
        HomeActivity home = homeFromLauncher();
        idle(4);
        Intent notices = shadowOf(home).peekNextStartedActivity();
        if (notices != null && notices.getComponent().getClassName().equals(NewsWebViewActivity.class.getName())) {
            shadowOf(home).receiveResult(notices, Activity.RESULT_CANCELED, null);
        }
        shadowOf(home).clearNextStartedActivities();
        return home;
    }

    /**
     * A new card's preview: the template's card with the chosen photos loaded for the editor (as
     * the template screen does), and the editor's preview.
     */
    static PreviewActivity newCardPreview(HomeActivity home, String templateId, ProductList.Type productType, SelectPhotoImageItem... chosen) throws Exception {
        ArrayList<SelectPhotoImageItem> photos = new ArrayList<>(Arrays.asList(chosen));
        LoaderManager.getInstance(home).initLoader(4, null, new CardEditLoaderCallbacks(home, 3,
                new LockKeyManager(), 3, templateId, "Template_" + templateId, photos, photos,
                null, null, null, null, null, null, null, false, productType, null));
        CardEditActivity editor = start(CardEditActivity.class, nextStarted(home));
        idle(20);
        editor.findViewById(R.id.layout_title_right).performClick();
        PreviewActivity preview = start(PreviewActivity.class, nextAfterYes(editor));
        idle(20);
        return preview;
    }

    /** A card saved as the user saves one: the new card's preview and its save button. */
    static String savedCard(HomeActivity home, String templateId, ProductList.Type productType) throws Exception {
        PreviewActivity preview = newCardPreview(home, templateId, productType);
        List<String> before = cardIds(home);
        preview.findViewById(R.id.button_preview_save).performClick();
        waitUntil(() -> cardIds(home).size() > before.size()
                && ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        List<String> after = cardIds(home);
        after.removeAll(before);
        return after.get(0);
    }

    /**
     * A new card ordered from its preview as the user orders one (saved first), up to the
     * printing-type screen.
     */
    static SelectPrintingTypeActivity printingTypeScreen(HomeActivity home, String templateId, ProductList.Type productType) throws Exception {
        PreviewActivity preview = newCardPreview(home, templateId, productType);
        preview.findViewById(R.id.button_preview_order).performClick();
        choose(preview, R.id.btn_order);
        press(AlertDialog.BUTTON_POSITIVE);
        return start(SelectPrintingTypeActivity.class, nextStarted(preview));
    }

    /** A new card's net order, up to the address screen. */
    static CardOrderInfoAddressSelectActivity addressScreen(HomeActivity home, String templateId) throws Exception {
        SelectPrintingTypeActivity select = printingTypeScreen(home, templateId, ProductList.Type.Silver);
        select.findViewById(R.id.btn_order_select_normal).performClick();
        choose(select, R.id.btn_order);
        return orderPages(nextStarted(select));
    }

    /** The order pages from their first (description) screen, up to the address screen. */
    static CardOrderInfoAddressSelectActivity orderPages(Intent toDescription) throws Exception {
        OrderDescriptionActivity description = start(OrderDescriptionActivity.class, toDescription);
        description.findViewById(R.id.btn_next).performClick();
        description.findViewById(R.id.btn_next).performClick();
        CardOrderInfoCardTypeSelectActivity cardType = start(CardOrderInfoCardTypeSelectActivity.class, nextStarted(description));
        return start(CardOrderInfoAddressSelectActivity.class, nextStarted(cardType));
    }

    /** From the address screen, with an address, sent home: posting and attention screens; the intent to the order page. */
    static Intent withAddress(CardOrderInfoAddressSelectActivity address) throws Exception {
        address.findViewById(R.id.btn_yes_address).performClick();
        CardOrderInfoPostingSelectActivity posting = start(CardOrderInfoPostingSelectActivity.class, nextStarted(address));
        posting.findViewById(R.id.btn_posting_home).performClick();
        CardOrderInfoAddressAttentionActivity attention = start(CardOrderInfoAddressAttentionActivity.class, nextStarted(posting));
        attention.findViewById(R.id.btn_next).performClick();
        return nextStarted(attention);
    }

    /**
     * A new card ordered without an address up to the order page's completion; returns the
     * local order row's identifier.
     */
    static String orderedCard(HomeActivity home, String templateId, int quantity) throws Exception {
        CardOrderInfoAddressSelectActivity address = addressScreen(home, templateId);
        address.findViewById(R.id.btn_no_address).performClick();
        return orderedOnPage(home, nextStarted(address), quantity);
    }

    /** Opens the order page, orders the quantity on it and waits for the local order row; its identifier. */
    static String orderedOnPage(HomeActivity home, Intent toPage, int quantity) throws Exception {
        OrderWebViewActivity page = start(OrderWebViewActivity.class, toPage);
        pageFinished(page, orderOnPage(toPage.getStringExtra("url"), quantity));
        String orderId = toPage.getStringExtra("orderIdentifier");
        waitUntil(() -> orderRow(home, orderId) != null && orderRow(home, orderId).quantity == quantity);
        return orderId;
    }

    /** The local order row, or null. */
    static DBOrderStatusInfo orderRow(Activity activity, String orderId) {
        return new PhotoContentsFacade<>(activity, new DBOrderStatusInfo[0]).findContent(orderId);
    }

    private static List<String> cardIds(Activity activity) {
        List<String> ids = new ArrayList<>();
        for (DBCard card : new CardTableAccessor(activity).findCards()) ids.add(card.identifier);
        return ids;
    }

    /** The next activity the given one started (for a result or not), waiting for it; forgets any others. */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).clearNextStartedActivities();
        return intent;
    }

    /** Answers each check the activity shows with yes until it starts a screen; that screen's intent. */
    static Intent nextAfterYes(Activity activity) throws InterruptedException {
        waitUntil(() -> {
            AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
            if (check != null && check.isShowing()) check.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        return nextStarted(activity);
    }

    /** Starts the screen for the intent, as Android would. */
    static <T extends Activity> T start(Class<T> type, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(4);
        return activity;
    }

    /** Answers the permission request the activity has just made as a user who allows it. */
    static void allowRequestedPermission(Activity activity) throws InterruptedException {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle(2);
    }

    /** Presses a button of the dialog fragment (a choice sheet) the activity shows. */
    static void choose(FragmentActivity activity, int buttonId) throws InterruptedException {
        waitUntil(() -> sheetButton(activity, buttonId) != null);
        sheetButton(activity, buttonId).performClick();
        idle(2);
    }

    private static View sheetButton(FragmentActivity activity, int buttonId) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            Dialog dialog = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
            if (dialog != null && dialog.isShowing() && dialog.findViewById(buttonId) != null) {
                return dialog.findViewById(buttonId);
            }
        }
        return null;
    }

    /**
     * The host's part for the shop's order page: what its form does when the user orders the
     * given quantity. Returns the page the shop then sends the web view to.
     */
    static String orderOnPage(String entranceUrl, int quantity) throws IOException {
        String session = Uri.parse(entranceUrl).getQueryParameter("Session");
        HttpURLConnection post = (HttpURLConnection) new URL(entranceUrl.substring(0, entranceUrl.indexOf('?'))).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("Session=" + session + "&Quantity=" + quantity).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(303, post.getResponseCode());
        return post.getHeaderField("Location");
    }

    /** The bytes of a page or object the local server holds, or null when it has none. */
    static byte[] fetch(String url) throws IOException {
        HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
        if (get.getResponseCode() != 200) return null;
        try (InputStream in = get.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** The order web view's page reaching a URL, as the WebView would report it. */
    static void pageFinished(OrderWebViewActivity page, String url) throws InterruptedException {
        WebView webView = page.findViewById(R.id.web_view);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        idle(2);
    }

    /** Waits for a shown alert dialog and presses one of its buttons. */
    static void press(int which) throws InterruptedException {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        idle(2);
    }
}

/*
 * Walks the address-list service against the local server. The path runs from the home menu to the
 * entry screen, through taking or picking photos, sending them and confirming the email, and ends
 * on the completion screen. The email is confirmed with the code read from the mail the server
 * writes. The helpers move between screens with the static steps of Screens, such as tap, follow,
 * start and returnResult. openEntry and takeTwoPhotos are reused so that most tests begin from the
 * same state. Two tests instead prepare an entry through AddressApiService calls and start the
 * upload, status or email screens themselves. Before each test, AsyncTasks are set to run on the
 * main looper.
 */
package jp.co.pridavia.yearcard.misc;

import static jp.co.pridavia.yearcard.misc.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import io.fogl.nenga.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import jp.co.pridavia.yearcard.activity.AddressServiceAuthEmailActivity;
import jp.co.pridavia.yearcard.activity.AddressServiceCameraActivity;
import jp.co.pridavia.yearcard.activity.AddressServiceCompleteActivity;
import jp.co.pridavia.yearcard.activity.AddressServiceEntryActivity;
import jp.co.pridavia.yearcard.activity.AddressServiceInputEmailActivity;
import jp.co.pridavia.yearcard.activity.AddressServiceStatusListActivity;
import jp.co.pridavia.yearcard.activity.AddressServiceUploadActivity;
import jp.co.pridavia.yearcard.activity.AddressServiceUploadListActivity;
import jp.co.pridavia.yearcard.activity.HomeActivity;
import jp.co.pridavia.yearcard.activity.InformationActivity;
import jp.co.pridavia.yearcard.activity.WebViewActivity;
import jp.co.pridavia.yearcard.address.api.AddressApiService;
import jp.co.pridavia.yearcard.address.api.data.AddressEntryResult;
import jp.co.pridavia.yearcard.fragment.address.SelectPhotoDialogFragment;
import jp.co.pridavia.yearcard.util.AddressUtil;
import jp.co.pridavia.yearcard.util.AuthTokenManager;
import jp.co.pridavia.yearcard.util.BitmapFileUtil;
import localserver.LocalServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The address-list service: entry, photos, email check, upload and completion. */
@RunWith(RobolectricTestRunner.class)
public class AddressServiceTest {

    /**
     * Taken from the localserver.work property, or "target" when the property is unset; the mails
     * the local server writes are read from its local-mail folder.
     */
    private static final Path WORK = Paths.get(System.getProperty("localserver.work", "target"));

    @BeforeClass
    public static void startServer() {
        LocalServer.ensureStarted();
    }

    /**
     * The photo grid decodes its files in AsyncTasks. Robolectric's native graphics keeps the JNI
     * environment of one thread for file-descriptor decodes (another thread's use aborts the JVM),
     * so the tasks run their background part on the main looper here.
     */
    @Before
    public void runTasksOnTheMainLooper() {
        Handler main = new Handler(Looper.getMainLooper());
        // Every AsyncTask's background part is posted to the main looper, so it runs only when the
        // test lets that looper run.
        ShadowPausedAsyncTask.overrideExecutor(main::post);
    }

    /** Home's menu → the entry screen, its service page loaded. */
    private static AddressServiceEntryActivity openEntry() {
        HomeActivity home = home();
        tap(home, R.id.btn_top_menu);
        InformationActivity info = follow(home);
        // The menu entry is found by its visible label, not by a view id.
        tapText(info, "宛名印刷サービス");
        AddressServiceEntryActivity entry = follow(info);
        WebView web = entry.findViewById(R.id.web_view);
        // The WebView never loads anything, so the client's start and finish callbacks are called
        // by hand with the recorded URL, as a finished load would call them.
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        return entry;
    }

    /** Taps a source in the photo-source dialog shown over the activity and grants its permission. */
    private static void choosePhotoSource(FragmentActivity activity, int button) {
        SelectPhotoDialogFragment dialog = null;
        // If several photo-source dialogs are present, the last one in the fragment list is used.
        for (Object f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SelectPhotoDialogFragment) dialog = (SelectPhotoDialogFragment) f;
        }
        assertNotNull("photo-source dialog", dialog);
        // The source buttons are in the dialog's own window, so they are found through getDialog
        // rather than the activity.
        dialog.getDialog().findViewById(button).performClick();
        settle();
        // Answers the permission request the chosen source made, so the source can go on.
        grantRequested(activity);
    }

    private static boolean shown(FragmentActivity activity, int fragmentId) {
        // A fragment that is missing or has no view throws here instead of returning false.
        return activity.getSupportFragmentManager().findFragmentById(fragmentId).getView().getVisibility() == View.VISIBLE;
    }

    /** Entry → camera (one shot) and library (one picture) → upload list with two photos. */
    private static AddressServiceUploadListActivity takeTwoPhotos(AddressServiceEntryActivity entry) throws Exception {
        tap(entry, R.id.entry_button);
        // The entry screen already holds two fragments, entry and status list, so a third one
        // means the photo-source dialog has been added; it appears only once the terms are
        // approved.
        await("the photo-source dialog", () -> AddressUtil.isTermApproved(entry) && entry.getSupportFragmentManager().getFragments().size() > 2);
        choosePhotoSource(entry, R.id.btn_camera);
        // Choosing the camera moves on to the upload list, which in turn starts the camera screen.
        AddressServiceUploadListActivity list = follow(entry);
        Intent cameraIntent = started(list, AddressServiceCameraActivity.class);
        AddressServiceCameraActivity camera = start(AddressServiceCameraActivity.class, cameraIntent);
        tap(camera, R.id.capture_button);
        // After one shot the title asks for the second picture: take_picture_message formatted
        // with 2.
        assertEquals(camera.getString(R.string.take_picture_message, 2), ((TextView) camera.findViewById(R.id.title_view)).getText().toString());
        tap(camera, R.id.btn_ok);
        // The camera's result goes back to the list, which then holds the first photo.
        returnResult(list, cameraIntent, camera);

        tap(list, R.id.add_button);
        choosePhotoSource(list, R.id.btn_photo_library);
        // null because the library pick goes to a system picker with no component, so only its
        // MIME type is checked.
        Intent pick = started(list, null);
        assertEquals("image/*", pick.getType());
        File picture = new File(list.getExternalFilesDir(null), "picked.png");
        // A 600 by 800 solid blue PNG is written to the app's external files directory and
        // returned as the picked image's Uri.
        Bitmap bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Lets the list copy and decode the picked file, so it holds two photos on return.
        settle();
        return list;
    }

    /** Upload list → Send, confirmed on mobile data → the email screen for the new entry. */
    private static AddressServiceInputEmailActivity send(AddressServiceUploadListActivity list) {
        tap(list, R.id.layout_title_right);
        // Send first shows the warning about a connection other than Wi-Fi; accepting it goes on
        // to the email screen.
        assertEquals(list.getString(R.string.message_do_not_connecting_wifi), alertMessage());
        alertButton(DialogInterface.BUTTON_POSITIVE);
        return start(AddressServiceInputEmailActivity.class, awaitStarted(list, AddressServiceInputEmailActivity.class));
    }

    private static String mailedCode(String entryId) throws Exception {
        // Captures the six digits that follow the label in the mail body.
        Pattern code = Pattern.compile("認証番号: (\\d{6})");
        try (Stream<Path> mails = Files.list(WORK.resolve("local-mail"))) {
            // The trailing dash keeps entry 1 from matching entry 12's mails. Of the matching
            // files, the path that sorts last as a string is used, so between entry12-1 and
            // entry12-2 the second is read.
            Path mail = mails.filter(p -> p.getFileName().toString().startsWith("entry" + entryId + "-"))
                    .max((a, b) -> a.toString().compareTo(b.toString())).get();
            Matcher m = code.matcher(new String(Files.readAllBytes(mail), "UTF-8"));
            assertTrue(m.find());
            return m.group(1);
        }
    }

    @Test
    public void entryShowsTheServicePageUntilTermsAreApprovedThenTheHistory() {
        AddressServiceEntryActivity entry = openEntry();
        // Before the terms are approved, the entry fragment shows and the history is hidden.
        assertTrue(shown(entry, R.id.entry_fragment));
        assertFalse(shown(entry, R.id.status_list_fragment));
        WebView web = entry.findViewById(R.id.web_view);
        assertEquals(entry.getString(R.string.url_address_service), shadowOf(web).getLastLoadedUrl());

        tap(entry, R.id.entry_button);
        // The tap registers the user first; once the token is stored, settle lets the approval be
        // recorded.
        await("the auth token", () -> AuthTokenManager.hasAuthToken(entry));
        settle();
        assertTrue(AddressUtil.isTermApproved(entry));

        // Back in front (from the photo screens), it shows the history the local API holds (none
        // yet), its button for a new entry and the guide button.
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // A pause and resume through Instrumentation brings the screen back to the front, which is
        // when it switches to the history.
        host.callActivityOnPause(entry);
        host.callActivityOnResume(entry);
        settle();
        assertTrue(shown(entry, R.id.status_list_fragment));
        assertFalse(shown(entry, R.id.entry_fragment));
        // The empty view becomes visible once the history has loaded with no entries.
        await("the history", () -> entry.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals(entry.getString(R.string.address_service_entry), ((TextView) entry.findViewById(R.id.select_button)).getText().toString());
        assertEquals(View.VISIBLE, entry.findViewById(R.id.layout_title_right).getVisibility());
        tap(entry, R.id.layout_title_right);
        // The guide button opens the service page in the generic WebViewActivity, identified by
        // its "url" extra.
        assertEquals(entry.getString(R.string.url_address_service), started(entry, WebViewActivity.class).getStringExtra("url"));
        tap(entry, R.id.contact_text);
        assertEquals(entry.getString(R.string.url_address_contact), started(entry, WebViewActivity.class).getStringExtra("url"));
    }

    @Test
    public void photosFromCameraAndLibraryAreListedEnlargedDeletedAndMakeAnEntry() throws Exception {
        AddressServiceUploadListActivity list = takeTwoPhotos(openEntry());
        GridView grid = list.findViewById(R.id.grid_upload_photo);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(2, AddressUtil.listFiles(list, true).length);

        // Enlarged, then deleted from the enlarged view.
        grid.performItemClick(null, 0, 0);
        settle();
        assertTrue(shown(list, R.id.expanded_fragment));
        tap(list, R.id.delete_button);
        // Confirming the delete brings the stored files down from 2 to 1.
        alertButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, AddressUtil.listFiles(list, true).length);
        // Back closes the enlarged view, and the grid then shows the one remaining photo.
        tap(list, R.id.layout_title_back);
        assertFalse(shown(list, R.id.expanded_fragment));
        assertEquals(1, grid.getAdapter().getCount());

        AddressServiceInputEmailActivity email = send(list);
        // The new entry's id is passed on as a string of digits.
        assertTrue(email.getIntent().getStringExtra("PARAM_ENTRY_ID").matches("\\d+"));
    }

    @Test
    public void emailCodeUploadAndCompletionShowTheReceiptNumber() throws Exception {
        AddressServiceEntryActivity entry = openEntry();
        AddressServiceUploadListActivity list = takeTwoPhotos(entry);
        AddressServiceInputEmailActivity input = send(list);
        String entryId = input.getIntent().getStringExtra("PARAM_ENTRY_ID");

        EditText emailEdit = input.findViewById(R.id.email_edit_text);
        emailEdit.setText("taro@example.com");
        tap(input, R.id.email_send_button);
        AddressServiceAuthEmailActivity auth = start(AddressServiceAuthEmailActivity.class,
                awaitStarted(input, AddressServiceAuthEmailActivity.class));
        assertEquals("taro@example.com", ((TextView) auth.findViewById(R.id.email_text)).getText().toString());

        String code = mailedCode(entryId);
        EditText codeEdit = auth.findViewById(R.id.auth_number_edit_text);
        // Picks a code that cannot be right: "000000", or "111111" when the mailed code itself is
        // "000000".
        codeEdit.setText(code.equals("000000") ? "111111" : "000000");
        tap(auth, R.id.auth_button);
        // The wrong-code message appears only after the server answers, so the test waits for the
        // alert.
        await("the wrong-code message", () -> latestAlert() != null && latestAlert().isShowing());
        assertEquals("認証番号が正しくありません。", alertMessage());
        alertButton(DialogInterface.BUTTON_POSITIVE);

        codeEdit.setText(code);
        tap(auth, R.id.auth_button);
        Intent completeIntent = awaitStarted(auth, AddressServiceCompleteActivity.class);
        // The receipt number arrives as an extra and is expected on both the completion screen and
        // in the history.
        String number = completeIntent.getStringExtra("PARAM_NUMBER");

        AddressServiceCompleteActivity complete = start(AddressServiceCompleteActivity.class, completeIntent);
        assertEquals(complete.getString(R.string.address_number_text, number),
                ((TextView) complete.findViewById(R.id.number_text)).getText().toString());
        tap(complete, R.id.layout_title_back);
        assertTrue(complete.isFinishing());
        // After completion no photo files are left in the upload directory.
        assertEquals(0, AddressUtil.listFiles(complete, true).length);

        // The broadcast closes the chain and the entry screen lists the accepted entry.
        returnResult(auth, completeIntent, complete);
        assertTrue(auth.isFinishing());
        ListView history = entry.findViewById(R.id.list_view);
        // Waits until the list holds more than one row; item 0 is then read as the new entry.
        await("the history", () -> history.getAdapter().getCount() > 1);
        AddressEntryResult accepted = (AddressEntryResult) history.getAdapter().getItem(0);
        assertEquals(number, accepted.number);
        // Both photos from takeTwoPhotos were sent, none deleted, so the entry counts 2.
        assertEquals(2, accepted.count);
    }

    @Test
    public void uploadAndStatusScreensWorkWhenStarted() throws Exception {
        // Nothing in the app starts these two screens: the entry is made ready as the email
        // screens would leave it, through the app's own API client.
        Context app = RuntimeEnvironment.getApplication();
        AddressApiService api = AddressUtil.createAddressApi();
        // Registers a user with the app's own API client and stores its token the way the app
        // stores it.
        AuthTokenManager.saveAuthToken(app, api.createUser("1", "0").execute().body().authenticationToken);
        String token = AuthTokenManager.getAuthToken(app);
        // Opening a session, setting the email and confirming it with the mailed code leave the
        // entry ready for upload.
        String entryId = api.startSession(token).execute().body().id;
        api.updateAddressEntries(token, entryId, "hanako@example.com").execute();
        assertTrue(api.authEmail(token, entryId, mailedCode(entryId)).execute().isSuccessful());
        // The directories are created before files are saved into them.
        AddressUtil.createDirectories(app);
        for (int i = 0; i < 2; i++) {
            Bitmap bitmap = Bitmap.createBitmap(123, 174, Bitmap.Config.ARGB_8888);
            // The true flag matches the one passed to listFiles, so these two JPEGs are the files
            // counted after the upload.
            BitmapFileUtil.saveBitmapWithQuality(bitmap, AddressUtil.buildFilePath(app, "jpg", true), Bitmap.CompressFormat.JPEG, 80);
        }

        AddressServiceUploadActivity upload = start(AddressServiceUploadActivity.class,
                new Intent(app, AddressServiceUploadActivity.class).putExtra("PARAM_ENTRY_ID", entryId));
        TextView title = upload.findViewById(R.id.text_title_title);
        // The upload is finished when the title changes to the completion title.
        await("the upload", () -> title.getText().toString().equals(upload.getString(R.string.address_service_complete_navi_title)));
        settle();
        assertTrue(shown(upload, R.id.fragment_address_complete));
        // The uploaded files are removed once the upload succeeds.
        assertEquals(0, AddressUtil.listFiles(upload, true).length);
        tap(upload, R.id.layout_title_right);
        // The title's right button ends the upload screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());

        // The status screen is started without going through the entry screen, so the terms flag
        // is set directly.
        AddressUtil.setTermApproved(app, true);
        AddressServiceStatusListActivity status = start(AddressServiceStatusListActivity.class, new Intent(app, AddressServiceStatusListActivity.class));
        ListView history = status.findViewById(R.id.list_view);
        await("the history", () -> history.getAdapter().getCount() > 1);
        AddressEntryResult accepted = (AddressEntryResult) history.getAdapter().getItem(0);
        // Two JPEGs were saved, so the accepted entry counts 2.
        assertEquals(2, accepted.count);
        assertEquals(status.getString(R.string.address_entry_text_number, accepted.number),
                ((TextView) history.getChildAt(0).findViewById(R.id.number_text)).getText().toString());
    }

    @Test
    public void termsAreApprovedAlsoForAUserWhoAlreadyHasAToken() throws Exception {
        // The friend invite, for one, registers the user before the address service is opened.
        Context app = RuntimeEnvironment.getApplication();
        // The user is registered and holds a token before the address service is opened.
        AuthTokenManager.saveAuthToken(app, AddressUtil.createAddressApi().createUser("1", "0").execute().body().authenticationToken);
        AddressServiceEntryActivity entry = openEntry();
        tap(entry, R.id.entry_button);
        // Checked right after the tap with no wait, so the approval is recorded even though no new
        // user is registered.
        assertTrue(AddressUtil.isTermApproved(entry));
    }

    @Test
    public void entryIdAndEmailSurviveTheScreensBeingRecreated() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AddressApiService api = AddressUtil.createAddressApi();
        AuthTokenManager.saveAuthToken(app, api.createUser("1", "0").execute().body().authenticationToken);
        String entryId = api.startSession(AuthTokenManager.getAuthToken(app)).execute().body().id;
        AddressUtil.createDirectories(app);
        BitmapFileUtil.saveBitmapWithQuality(Bitmap.createBitmap(123, 174, Bitmap.Config.ARGB_8888),
                AddressUtil.buildFilePath(app, "jpg", true), Bitmap.CompressFormat.JPEG, 80);

        // recreate destroys and rebuilds the activity as a configuration change would, so the
        // entry id must survive in the Intent or in saved state.
        ActivityController<AddressServiceInputEmailActivity> input = Robolectric.buildActivity(AddressServiceInputEmailActivity.class,
                new Intent(app, AddressServiceInputEmailActivity.class).putExtra("PARAM_ENTRY_ID", entryId)).setup().recreate();
        ((EditText) input.get().findViewById(R.id.email_edit_text)).setText("jiro@example.com");
        tap(input.get(), R.id.email_send_button);
        Intent authIntent = awaitStarted(input.get(), AddressServiceAuthEmailActivity.class);
        // The entry id is handed on unchanged to the code screen.
        assertEquals(entryId, authIntent.getStringExtra("PARAM_ENTRY_ID"));

        ActivityController<AddressServiceAuthEmailActivity> auth = Robolectric.buildActivity(AddressServiceAuthEmailActivity.class, authIntent).setup().recreate();
        // The recreated code screen still shows the email entered on the previous screen.
        assertEquals("jiro@example.com", ((TextView) auth.get().findViewById(R.id.email_text)).getText().toString());
        ((EditText) auth.get().findViewById(R.id.auth_number_edit_text)).setText(mailedCode(entryId));
        // The mailed code is accepted for this entry even after both screens were recreated.
        tap(auth.get(), R.id.auth_button);
        // The code is taken for this entry, and its photo goes up to it.
        awaitStarted(auth.get(), AddressServiceCompleteActivity.class);
    }
}

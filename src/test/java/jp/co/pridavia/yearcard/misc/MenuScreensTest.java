/*
 * Robolectric tests that walk the app's menu and the screens it opens, starting from the home
 * screen, tapping views and checking the intent each screen starts and what it stores in
 * preferences, databases, files or history stores. Every flow is driven through the helpers
 * statically imported from Screens: a screen is tapped, the started intent is fetched with
 * awaitStarted, the next activity is built from it with start, and results travel back with
 * returnResult or receiveResult. openMenu is the shared entry point for most tests. A local server
 * is started once before all tests.
 */
package jp.co.pridavia.yearcard.misc;

import static jp.co.pridavia.yearcard.misc.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.fogl.nenga.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.pridavia.yearcard.activity.AddressNoteTutorialActivity;
import jp.co.pridavia.yearcard.activity.AddressServiceEntryActivity;
import jp.co.pridavia.yearcard.activity.FaqActivity;
import jp.co.pridavia.yearcard.activity.HomeActivity;
import jp.co.pridavia.yearcard.activity.InformationActivity;
import jp.co.pridavia.yearcard.activity.InquiryActivity;
import jp.co.pridavia.yearcard.activity.LoginActivity;
import jp.co.pridavia.yearcard.activity.NewsWebViewActivity;
import jp.co.pridavia.yearcard.activity.NoticeListActivity;
import jp.co.pridavia.yearcard.activity.OrderStatusActivity;
import jp.co.pridavia.yearcard.activity.SettingsActivity;
import jp.co.pridavia.yearcard.activity.SurveyWebViewActivity;
import jp.co.pridavia.yearcard.activity.WebViewActivity;
import jp.co.pridavia.yearcard.activity.YouTubeActivity;
import jp.co.pridavia.yearcard.activity.friendinvite.FriendInviteIssuedActivity;
import jp.co.pridavia.yearcard.activity.friendinvite.FriendInviteStartActivity;
import jp.co.pridavia.yearcard.api.MyPageService;
import jp.co.pridavia.yearcard.app.TryOrderSelectFragment;
import jp.co.pridavia.yearcard.CardEditStampItem;
import jp.co.pridavia.yearcard.config.BaseUrl;
import jp.co.pridavia.yearcard.db.entity.DBCard;
import jp.co.pridavia.yearcard.db.entity.DBStamp;
import jp.co.pridavia.yearcard.db.model.PhotoContentsFacade;
import jp.co.pridavia.yearcard.files.DirectoryPaths;
import jp.co.pridavia.yearcard.jsondata.bean.ImageStampList;
import jp.co.pridavia.yearcard.prefs.AppPrefs;
import jp.co.pridavia.yearcard.stamp.ImageStampHistoryManager;
import jp.co.pridavia.yearcard.stamp.StampHistoryStore;
import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The menu and the information screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    @BeforeClass
    public static void startServer() {
        // Runs once for the whole class before any test opens a screen, so screens that call
        // network APIs during a test, such as the friend-invite coupon flow, have the local server
        // to talk to.
        LocalServer.ensureStarted();
    }

    /**
     * Taps the top menu button on a fresh home screen and passes home to follow, whose result is
     * the menu screen that every menu test starts from.
     */
    private static InformationActivity openMenu() {
        HomeActivity home = home();
        tap(home, R.id.btn_top_menu);
        return follow(home);
    }

    @Test
    public void eachMenuRowOpensItsScreen() {
        InformationActivity info = openMenu();
        // A LinkedHashMap keeps insertion order, so rows are tapped in the order listed. Each
        // value is {expected activity class, expected "url" extra}; a null expectation passes only
        // when the intent carries no "url" extra, since getStringExtra returns null for an absent
        // key.
        Map<String, Object[]> rows = new LinkedHashMap<>();
        rows.put("お知らせ", new Object[]{NoticeListActivity.class, null});
        rows.put("注文履歴", new Object[]{OrderStatusActivity.class, null});
        // The expected address is built by the same MyPageService call the screen uses, so the
        // test does not depend on which base address that service returns.
        rows.put("マイページ", new Object[]{WebViewActivity.class, MyPageService.getMyPageUrl(info, MyPageService.Type.Top)});
        rows.put("宛名印刷サービス", new Object[]{AddressServiceEntryActivity.class, null});
        rows.put("友だち招待", new Object[]{FriendInviteStartActivity.class, null});
        rows.put("商品のご案内", new Object[]{WebViewActivity.class, info.getString(R.string.url_product_info)});
        rows.put("料金のご案内", new Object[]{WebViewActivity.class, info.getString(R.string.url_price_info)});
        rows.put("お届け日のご案内", new Object[]{WebViewActivity.class, info.getString(R.string.url_delivery_date)});
        // The campaign row is checked against a fixed address rather than a string resource, as is
        // the about row further down.
        rows.put("キャンペーン", new Object[]{WebViewActivity.class, "https://year-card-pages.s3.amazonaws.com/oshare/page/info/campaign.html"});
        rows.put("設定", new Object[]{SettingsActivity.class, null});
        rows.put("アプリの使い方動画", new Object[]{YouTubeActivity.class, null});
        rows.put("アンケート", new Object[]{SurveyWebViewActivity.class, info.getString(R.string.survey_start_url)});
        rows.put("よくあるご質問", new Object[]{WebViewActivity.class, info.getString(R.string.url_faq)});
        rows.put("利用規約", new Object[]{WebViewActivity.class, info.getString(R.string.url_terms)});
        rows.put("プライバシーポリシー", new Object[]{WebViewActivity.class, info.getString(R.string.url_privacy)});
        rows.put("ライセンス", new Object[]{WebViewActivity.class, info.getString(R.string.url_licenses)});
        rows.put("公式Facebook", new Object[]{WebViewActivity.class, info.getString(R.string.url_facebook)});
        rows.put("このアプリについて", new Object[]{WebViewActivity.class, "https://year-card-pages.s3.amazonaws.com/oshare/page/info/about.html"});
        for (Map.Entry<String, Object[]> row : rows.entrySet()) {
            tapText(info, row.getKey());
            // The class is cast back from Object because the map mixes classes and strings in one
            // array.
            Intent intent = awaitStarted(info, (Class<?>) row.getValue()[0]);
            // The row text is the assertion message, so a failure names the row whose extra was
            // wrong.
            assertEquals(row.getKey(), row.getValue()[1], intent.getStringExtra("url"));
            // Coming back releases the row's lock, so the next row can be tapped.
            shadowOf(info).receiveResult(intent, Activity.RESULT_CANCELED, null);
            // Settling after the cancelled result lets the screen finish handling it before the
            // next row is tapped.
            settle();
        }

        // The try order asks how to go on; closing the question frees the menu again.
        tapText(info, "おためし注文");
        // Any TryOrderSelectFragment among the attached fragments is taken; if none was added,
        // question stays null and the next assertion fails.
        Fragment question = null;
        for (Fragment f : info.getSupportFragmentManager().getFragments()) {
            if (f instanceof TryOrderSelectFragment) question = f;
        }
        assertNotNull(question);
        ((TryOrderSelectFragment) question).dismiss();
        settle();
        // The menu counts as free only once its touch lock is released after the dialog is
        // dismissed.
        assertFalse(info.getTouchLockManager().isLocked());
    }

    /** Taps a settings row and says yes to both of its questions. */
    private static void clearWithConfirm(SettingsActivity settings, int row) {
        tap(settings, row);
        alertButton(DialogInterface.BUTTON_POSITIVE);
        // The second confirmation must show the re-confirm message; a different or missing second
        // dialog fails here before anything is cleared.
        assertEquals(settings.getString(R.string.settings_re_confirm_message), alertMessage());
        alertButton(DialogInterface.BUTTON_POSITIVE);
        settle();
    }

    @Test
    public void eachSettingsActionClearsWhatItNames() throws Exception {
        InformationActivity info = openMenu();
        tapText(info, "設定");
        // The settings screen is built from the exact intent the menu started, so its extras match
        // a real launch.
        SettingsActivity settings = start(SettingsActivity.class, awaitStarted(info, SettingsActivity.class));

        // An address is stored first so the clear has something to remove; after clearing,
        // loadStampItem still returns an item, but its address is an empty string.
        CardEditStampItem address = new CardEditStampItem();
        address.address = "東京都千代田区1-1";
        address.name = "山田";
        address.zipCode = "1000001";
        address.telNumber = "0300000000";
        address.firstNames = new ArrayList<>();
        AppPrefs.saveStampItem(settings, address);
        clearWithConfirm(settings, R.id.layout_settings_item_0);
        assertEquals("", AppPrefs.loadStampItem(settings).address);

        // The card is saved before the stamp because the stamp refers to it through its card
        // field.
        DBCard card = new DBCard();
        card.identifier = "card-1";
        new PhotoContentsFacade<>(settings, new DBCard[0]).saveContents(card);
        DBStamp stamp = new DBStamp();
        stamp.identifier = "stamp-1";
        stamp.card = card;
        PhotoContentsFacade<DBStamp> stamps = new PhotoContentsFacade<>(settings, new DBStamp[0]);
        stamps.saveContents(stamp);
        clearWithConfirm(settings, R.id.layout_settings_item_1);
        // Waits on the stamp count instead of asserting right away, since the clearing is not
        // assumed finished when settle returns.
        await("the stamps to go", () -> stamps.countContents() == 0);

        PhotoContentsFacade<DBCard> cards = new PhotoContentsFacade<>(settings, new DBCard[0]);
        // The card saved earlier must still be there, which shows that clearing stamps leaves
        // cards alone.
        assertEquals(1, cards.countContents());
        clearWithConfirm(settings, R.id.layout_settings_item_2);
        await("the cards to go", () -> cards.countContents() == 0);

        // The samples directory may not exist yet, so its parents are created; createNewFile
        // returning true confirms the file was new before the cache clear.
        File sample = new File(DirectoryPaths.getSamplesDir(settings), "sample.jpg");
        sample.getParentFile().mkdirs();
        assertTrue(sample.createNewFile());
        clearWithConfirm(settings, R.id.layout_settings_item_3);
        await("the image caches to go", () -> !sample.exists());

        // A one-entry category parsed from JSON supplies the stamp that is put into the
        // image-stamp history.
        ImageStampList category = ImageStampList.fromJson(new JSONObject("{\"List\": [\"s1\"]}"));
        ImageStampHistoryManager.getInstance(settings).addStamp(category.get(0));
        clearWithConfirm(settings, R.id.layout_settings_item_4);
        await("the image-stamp history to go", () -> ImageStampHistoryManager.getInstance(settings).getImageStampList2().getStampList().isEmpty());

        // The photo-stamp history is a separate store from the image-stamp one, and each settings
        // row must clear only its own.
        StampHistoryStore.getInstance(settings).addToHistory("photo-stamp-1");
        clearWithConfirm(settings, R.id.layout_settings_item_5);
        await("the photo-stamp history to go", () -> StampHistoryStore.getInstance(settings).isHistoryEmpty());
    }

    /** The page of the web view has loaded, as the WebView reports it. */
    private static void pageLoaded(Activity activity) {
        // Robolectric's WebView records what was loaded but does not call the client back, so the
        // test replays onPageStarted and then onPageFinished for the last loaded address, in the
        // order a real load reports them.
        WebView web = activity.findViewById(R.id.web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        settle();
    }

    private static void touch(View view, int action) {
        // Builds an event at (1, 1) with zero down and event times and no meta state, dispatched
        // straight to the view so its touch handling sees it the way a finger would.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    @Test
    public void noticesAreReadAndMarkedAndTheStartNoticesStepWithNext() {
        // At the start, home walks through the start notices with Next, then offers the list.
        HomeActivity home = home(false);
        // Starting home this way opens the start notices by itself, without a tap.
        Intent startIntent = awaitStarted(home, NewsWebViewActivity.class);
        NewsWebViewActivity start = start(NewsWebViewActivity.class, startIntent);
        pageLoaded(start);
        Button next = start.findViewById(R.id.button_news_web_view);
        assertEquals(start.getString(R.string.news_notice_next), next.getText().toString());
        // Next on the first notice loads the second notice page in the same screen instead of
        // opening a new one.
        next.performClick();
        settle();
        assertEquals("https://year-card-pages.s3.amazonaws.com/oshare/news/notice_02.html",
                shadowOf((WebView) start.findViewById(R.id.web_view)).getLastLoadedUrl());
        pageLoaded(start);
        // Loading the second notice marks it read by its title, and the button then reads as the
        // list label instead of Next.
        assertTrue(AppPrefs.isNoticeRead(start, "おためし注文のご案内"));
        assertEquals(start.getString(R.string.news_notice_list), next.getText().toString());
        next.performClick();
        settle();
        // The list is opened with startFrom 2 on this path; the default of 0 is used when the
        // extra is missing, which would fail the check.
        assertEquals(2, awaitStarted(start, NoticeListActivity.class).getIntExtra("startFrom", 0));

        // From the menu: the list, one notice not read yet, and its label turned to read.
        InformationActivity info = openMenu();
        // Marks the notice unread so the first row shows the new label before it is opened.
        AppPrefs.setNoticeRead(info, "年末年始の配送について", false);
        tapText(info, "お知らせ");
        NoticeListActivity list = start(NoticeListActivity.class, awaitStarted(info, NoticeListActivity.class));
        ListView rows = list.findViewById(R.id.list_notice);
        TextView label = rows.getChildAt(0).findViewById(R.id.text_notice_read);
        assertEquals(list.getString(R.string.notice_new), label.getText().toString());
        View row = rows.getChildAt(0).findViewById(R.id.layout_notice_item);
        // The row opens on a down followed by an up touch, not on performClick, so both events are
        // sent.
        touch(row, MotionEvent.ACTION_DOWN);
        touch(row, MotionEvent.ACTION_UP);
        Intent newsIntent = awaitStarted(list, NewsWebViewActivity.class);
        NewsWebViewActivity news = start(NewsWebViewActivity.class, newsIntent);
        assertEquals("https://year-card-pages.s3.amazonaws.com/oshare/news/notice_01.html",
                shadowOf((WebView) news.findViewById(R.id.web_view)).getLastLoadedUrl());
        pageLoaded(news);
        assertTrue(AppPrefs.isNoticeRead(news, "年末年始の配送について"));
        tap(news, R.id.layout_title_back);
        assertTrue(news.isFinishing());
        // Handing the news screen's result back to the list makes it refresh, so the label is
        // looked up again from the first row.
        returnResult(list, newsIntent, news);
        label = rows.getChildAt(0).findViewById(R.id.text_notice_read);
        assertEquals(list.getString(R.string.notice_read), label.getText().toString());
    }

    @Test
    public void webPageShowsItsPageAndItsTransitionLinkLeadsBackToTheTop() {
        InformationActivity info = openMenu();
        tapText(info, "キャンペーン");
        Intent intent = awaitStarted(info, WebViewActivity.class);
        WebViewActivity page = start(WebViewActivity.class, intent);
        WebView web = page.findViewById(R.id.web_view);
        // The page title is the menu row text the page was opened from.
        assertEquals("キャンペーン", ((TextView) page.findViewById(R.id.text_title_title)).getText().toString());
        pageLoaded(page);
        // Once the page has loaded, the right title button reads as refresh.
        assertEquals(page.getString(R.string.web_view_refresh), ((TextView) page.findViewById(R.id.text_title_right)).getText().toString());

        // A link to the app's screen-transition page closes the page and asks for the friend invite at the top.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://year-card-pages.s3.amazonaws.com/oshare/jp.co.pridavia.screen_transition?screen_key=friends"));
        assertTrue(page.isFinishing());
        Intent result = shadowOf(page).getResultIntent();
        // backTo 1 together with topToFriendInvite is what the top screen needs to go on to the
        // friend invite.
        assertEquals(1, result.getIntExtra("backTo", 0));
        assertTrue(result.getBooleanExtra("topToFriendInvite", false));
        returnResult(info, intent, page);
        // The menu screen passes the request on: it finishes with its own result carrying the same
        // backTo value.
        assertTrue(info.isFinishing());
        assertEquals(1, shadowOf(info).getResultIntent().getIntExtra("backTo", 0));
    }

    @Test
    public void surveyIsMarkedFinishedAtItsFinishUrlAndCloses() {
        InformationActivity info = openMenu();
        tapText(info, "アンケート");
        SurveyWebViewActivity survey = start(SurveyWebViewActivity.class, awaitStarted(info, SurveyWebViewActivity.class));
        WebView web = survey.findViewById(R.id.web_view);
        // A finished load of the start address does not mark the survey; only a finished load of
        // the finish address does.
        shadowOf(web).getWebViewClient().onPageFinished(web, survey.getString(R.string.survey_start_url));
        assertFalse(AppPrefs.isSurveyFinishedCurrent(survey));
        shadowOf(web).getWebViewClient().onPageFinished(web, survey.getString(R.string.survey_finish_url));
        assertTrue(AppPrefs.isSurveyFinishedCurrent(survey));
        tap(survey, R.id.layout_title_back);
        assertTrue(survey.isFinishing());

        // Opened from home (startFrom 0) it has only the close button, which closes it.
        Intent fromHome = new Intent(info, SurveyWebViewActivity.class)
                .putExtra("url", info.getString(R.string.survey_start_url)).putExtra("startFrom", 0);
        SurveyWebViewActivity closing = start(SurveyWebViewActivity.class, fromHome);
        // With startFrom 0 the right title area is shown, and tapping its text closes the screen.
        assertEquals(View.VISIBLE, closing.findViewById(R.id.layout_title_right).getVisibility());
        tap(closing, R.id.text_title_right);
        assertTrue(closing.isFinishing());
    }

    @Test
    public void faqTogglesAnswersAndInquirySendsItsNumberByMail() {
        // Nothing in the app opens the FAQ screen; it is started with its question and answer extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FaqActivity.class)
                .putExtra("qs", new String[]{"注文を取り消せますか？", "届く日は？"})
                .putExtra("as", new String[]{"受付前なら取り消せます。", "お届け日のご案内をご覧ください。"});
        FaqActivity faq = start(FaqActivity.class, intent);
        View item = faq.findViewById(R.id.layout_cont_faq_items).findViewWithTag(faq.getString(R.string.faq_tag_item, 1));
        View question = item.findViewWithTag(faq.getString(R.string.faq_tag_q));
        View answer = item.findViewWithTag(faq.getString(R.string.faq_tag_a));
        // The answer's starting visibility is read rather than assumed, so the check holds either
        // way: visible becomes GONE, anything else becomes VISIBLE.
        int hidden = answer.getVisibility();
        question.performClick();
        assertEquals(hidden == View.VISIBLE ? View.GONE : View.VISIBLE, answer.getVisibility());

        tap(faq, R.id.button_faq_to_inquiry);
        InquiryActivity inquiry = start(InquiryActivity.class, awaitStarted(faq, InquiryActivity.class));
        String number = ((TextView) inquiry.findViewById(R.id.text_inquiry_no)).getText().toString();
        // The inquiry number's length must equal the size set in the integer resource.
        assertEquals(inquiry.getResources().getInteger(R.integer.inquiry_no_size), number.length());
        tap(inquiry, R.id.button_inquiry_send);
        // The mail intent is fetched with a null class argument.
        Intent mail = started(inquiry, null);
        // The mail is a SENDTO intent whose data is the inquiry mail address from resources, and
        // its subject has to contain the displayed inquiry number.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(inquiry.getString(R.string.inquiry_mail_url), mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(number));
    }

    @Test
    public void addressNoteTutorialLeadsToTheMyPageAddressBook() {
        HomeActivity home = home();
        tap(home, R.id.btn_top_address);
        AddressNoteTutorialActivity tutorial = start(AddressNoteTutorialActivity.class, awaitStarted(home, AddressNoteTutorialActivity.class));
        assertEquals(tutorial.getString(R.string.url_address_note_tutorial),
                shadowOf((WebView) tutorial.findViewById(R.id.web_description_view)).getLastLoadedUrl());
        // Choosing to use the address note opens the MyPage address book and records that choice
        // in preferences.
        tap(tutorial, R.id.btn_address_note_use);
        Intent book = awaitStarted(tutorial, WebViewActivity.class);
        assertEquals(MyPageService.getMyPageUrl(tutorial, MyPageService.Type.AddressBook), book.getStringExtra("url"));
        assertTrue(AppPrefs.isAddressNoteUse(tutorial));
    }

    @Test
    public void tutorialVideoIsCuedAndPlayedFullScreenAndCloses() {
        InformationActivity info = openMenu();
        tapText(info, "アプリの使い方動画");
        Intent intent = awaitStarted(info, YouTubeActivity.class);
        // The video id is passed to the player screen as the "videoId" extra.
        assertEquals("tutorial001", intent.getStringExtra("videoId"));
        YouTubeActivity video = start(YouTubeActivity.class, intent);
        assertEquals(info.getString(R.string.tutorial_title), ((TextView) video.findViewById(R.id.text_title_title)).getText().toString());
        // The player shows the cued video, and once it has started the app turns it full screen.
        ArrayList<View> cued = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the id; exactly one match means
        // the cued video is shown once.
        video.findViewById(R.id.player_view).findViewsWithText(cued, "tutorial001", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, cued.size());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, video.getRequestedOrientation());
        // The back key does nothing here; Close closes.
        assertTrue(video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(video.isFinishing());
        tap(video, R.id.text_title_right);
        assertTrue(video.isFinishing());
    }

    @Test
    public void friendInviteCouponComesFromTheLocalApiAfterLoginAndIsShared() {
        InformationActivity info = openMenu();
        tapText(info, "友だち招待");
        FriendInviteStartActivity invite = start(FriendInviteStartActivity.class, awaitStarted(info, FriendInviteStartActivity.class));
        assertEquals(invite.getString(R.string.friend_invite_url),
                shadowOf((WebView) invite.findViewById(R.id.web_view_friend_invite)).getLastLoadedUrl());
        tap(invite, R.id.button_friend_invite_coupon);

        // Not a member yet: the login page, where the member logs in and lands on the MyPage index.
        Intent loginIntent = awaitStarted(invite, LoginActivity.class);
        LoginActivity login = start(LoginActivity.class, loginIntent);
        // The auth cookie is set before the page finishes, so when the login screen sees the
        // MyPage index address it finds a logged-in member, finishes and returns RESULT_OK.
        CookieManager.getInstance().setCookie(BaseUrl.getBaseUrl(), ".ASPXAUTH=member-1");
        WebView page = login.findViewById(R.id.web_view);
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://m.cardshop.example/V4/MyPage/Index");
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // After login the invite screen goes on to the issued screen, passing the coupon code in
        // the "couponCode" extra.
        Intent issuedIntent = awaitStarted(invite, FriendInviteIssuedActivity.class);
        String coupon = issuedIntent.getStringExtra("couponCode");
        FriendInviteIssuedActivity issued = start(FriendInviteIssuedActivity.class, issuedIntent);
        // The code shown on screen must equal the one received in the extra.
        assertEquals(coupon, ((TextView) issued.findViewById(R.id.text_friend_invite_coupon_code)).getText().toString());
        tap(issued, R.id.button_friend_invite_invite);
        Intent chooser = started(issued, null);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent in EXTRA_INTENT, and its text is the coupon label
        // followed by the code.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("クーポンコード：" + coupon, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}

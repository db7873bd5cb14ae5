/*
 * Checks that each home-screen button starts the expected activity and that the home screen
 * handles the return. The helper open taps a button, waits for the started Intent and builds that
 * activity from it to prove it starts. It then returns RESULT_CANCELED so the home screen sees an
 * ordinary return. The buttons are tapped one after another on the same home instance. What the
 * test sets before the start decides which buttons are enabled and what the second button does: a
 * saved card, a granted permission, and the try-order count.
 */
package jp.co.pridavia.yearcard.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageButton;

import io.fogl.nenga.R;

import java.util.Date;

import jp.co.pridavia.yearcard.activity.AddressNoteTutorialActivity;
import jp.co.pridavia.yearcard.activity.CardPreviewActivity;
import jp.co.pridavia.yearcard.activity.HomeActivity;
import jp.co.pridavia.yearcard.activity.InformationActivity;
import jp.co.pridavia.yearcard.activity.OrderStatusActivity;
import jp.co.pridavia.yearcard.activity.SelectTemplateActivity;
import jp.co.pridavia.yearcard.activity.SurveyWebViewActivity;
import jp.co.pridavia.yearcard.activity.WebViewActivity;
import jp.co.pridavia.yearcard.activity.friendinvite.FriendInviteStartActivity;
import jp.co.pridavia.yearcard.app.TryOrderSelectFragment;
import jp.co.pridavia.yearcard.db.entity.DBCard;
import jp.co.pridavia.yearcard.db.model.PhotoContentsFacade;
import jp.co.pridavia.yearcard.prefs.AppPrefs;
import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Each home button opens its screen; the screens themselves are other areas' tests. */
@RunWith(RobolectricTestRunner.class)
public class HomeButtonsTest {

    @BeforeClass
    public static void startServer() {
        // Started once for the class; every launcher start in these tests loads from it.
        LocalServer.ensureStarted();
    }

    /** Taps the button, checks the screen it opens starts, and comes back from it. */
    private static Intent open(HomeActivity home, int button, Class<? extends Activity> screen) throws Exception {
        home.findViewById(button).performClick();
        Intent[] started = new Intent[1];
        // The started Intent is kept in a one-element array because a lambda cannot assign a local
        // variable. getNextStartedActivity also removes the entry it returns, so each call of open
        // sees only its own start.
        HomeScreens.waitFor(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null, 40000);
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        // setup runs create, start and resume, so an exception in the target screen's startup
        // fails the test here.
        Robolectric.buildActivity(screen, started[0]).setup();
        // A cancelled result with no data, as if the user had backed out of the screen.
        shadowOf(home).receiveResult(started[0], Activity.RESULT_CANCELED, null);
        return started[0];
    }

    @Test
    public void eachButtonOpensItsScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A card saved earlier, so the saved-data button is enabled.
        DBCard saved = new DBCard();
        saved.identifier = "card-1";
        saved.created = true;
        saved.templateStringID = "101";
        saved.creationDate = saved.lastUpdateDate = new Date();
        saved.layoutVersion = 2;
        // Stored through the same facade the app reads, so the home screen finds a saved card when
        // it starts.
        new PhotoContentsFacade<>(app, new DBCard[0]).saveContents(saved);
        // Granted up front so that a tap does not end in a runtime permission request instead of a
        // started screen.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A returning user, so no tutorial, terms or start prompt appears between the start and
        // the first tap.
        ActivityController<HomeActivity> controller = HomeScreens.startReturningUser();
        HomeActivity home = controller.get();

        open(home, R.id.btn_top_new, SelectTemplateActivity.class);
        open(home, R.id.btn_top_edit, CardPreviewActivity.class);
        open(home, R.id.btn_top_address, AddressNoteTutorialActivity.class);
        open(home, R.id.btn_top_service_info, OrderStatusActivity.class);
        // The change button opens the generic WebViewActivity, so only its "url" extra shows which
        // page was chosen.
        assertEquals(home.getString(R.string.url_fes_info), open(home, R.id.btn_top_change, WebViewActivity.class).getStringExtra("url"));
        // The menu's Intent is kept so that a result can be delivered for it below.
        Intent menu = open(home, R.id.btn_top_menu, InformationActivity.class);

        // The menu's friend-invite entry comes back to the home screen, which opens it.
        controller.pause().stop();
        // Delivered while the home screen is stopped, as a real result arrives before restart; the
        // topToFriendInvite flag asks the home screen to open the invite flow.
        shadowOf(home).receiveResult(menu, Activity.RESULT_OK, new Intent().putExtra("topToFriendInvite", true));
        controller.restart().resume();
        // The invite screen is started during the resume, so it is read right away without
        // waiting.
        Intent invite = shadowOf(home).getNextStartedActivity();
        assertEquals(FriendInviteStartActivity.class.getName(), invite.getComponent().getClassName());
        Robolectric.buildActivity(FriendInviteStartActivity.class, invite).setup();
    }

    @Test
    public void secondButtonOffersTheTryOrderUntilOneIsPlacedThenTheSurvey() throws Exception {
        ActivityController<HomeActivity> controller = HomeScreens.startReturningUser();
        HomeActivity home = controller.get();
        // With no try order placed yet, the second button adds the try-order fragment instead of
        // starting an activity.
        home.findViewById(R.id.btn_top_second).performClick();
        // Idling commits the fragment transaction the click posted, so the fragment list below
        // includes it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof TryOrderSelectFragment));

        // What placing the try order leaves behind; the next start shows the survey instead.
        AppPrefs.incrementCurrentTryOrderCount(home);
        // Destroyed so that the next launcher start builds a new home screen, which reads the
        // try-order count afresh.
        controller.pause().stop().destroy();
        HomeActivity next = HomeScreens.startFromLauncher().get();
        ImageButton second = next.findViewById(R.id.btn_top_second);
        // getCreatedFromResId gives the resource the drawable was built from, so this confirms the
        // button now shows the question image.
        assertEquals(R.drawable.top_button_question, shadowOf(second.getDrawable()).getCreatedFromResId());
        // The same button now starts the survey screen instead of the try-order fragment.
        open(next, R.id.btn_top_second, SurveyWebViewActivity.class);
    }
}

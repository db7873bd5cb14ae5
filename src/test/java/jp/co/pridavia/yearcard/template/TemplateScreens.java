package jp.co.pridavia.yearcard.template;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.fogl.nenga.R;
import jp.co.pridavia.yearcard.AreaSteps;
import jp.co.pridavia.yearcard.activity.HomeActivity;
import jp.co.pridavia.yearcard.activity.SelectTemplateActivity;
import jp.co.pridavia.yearcard.prefs.AppPrefs;
import jp.co.pridavia.yearcard.widget.TemplateListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The template area's way through the app: from the launcher to Home, on to the template screen and a template's create. */
public final class TemplateScreens extends AreaSteps {

    private TemplateScreens() {
    }

    static void settle(long millis) throws InterruptedException {
        waitFor(() -> false, millis);
    }

    /**
     * Starts the app from its launcher as a returning user (terms already accepted) and waits on
     * Home until the start's update (parameters, groups, banners) has ended.
     */
    public static HomeActivity startHome() throws InterruptedException {
        AppPrefs.setTopTutorial(RuntimeEnvironment.getApplication(), true);
        HomeActivity home = homeFromLauncher();
        settle(500);
        return home;
    }

    /** Taps Home's new-card button and starts the template screen Home asks for. */
    public static SelectTemplateActivity openTemplates(HomeActivity home) throws InterruptedException {
        home.findViewById(R.id.btn_top_new).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null, 10000);
        assertNotNull("Home opens the template screen", next[0]);
        SelectTemplateActivity screen = Robolectric.buildActivity(SelectTemplateActivity.class, next[0]).setup().get();
        settle(1000);
        return screen;
    }

    /** The template names the screen's grid lists, in order. */
    public static List<String> listed(SelectTemplateActivity screen) {
        TemplateListAdapter adapter = (TemplateListAdapter) ((RecyclerView) screen.findViewById(R.id.list_select_template)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.templateCount(); i++) {
            names.add(adapter.getItem(i).templateName);
        }
        return names;
    }

    /** Taps the tab with this label in the given tab strip and lets the list slide in. */
    public static void tap(SelectTemplateActivity screen, int strip, String label) throws InterruptedException {
        ViewGroup tabs = screen.findViewById(strip);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView title = tabs.getChildAt(i).findViewById(R.id.text_select_template_category);
            if (label.equals(title.getText().toString())) {
                title.performClick();
                settle(1000);
                return;
            }
        }
        throw new AssertionError("no tab " + label);
    }

    /** Taps the cover of the grid's template at index and lets the expanded view open. */
    public static void openExpanded(SelectTemplateActivity screen, int index) throws InterruptedException {
        ((RecyclerView) screen.findViewById(R.id.list_select_template)).findViewWithTag(TemplateListAdapter.makeViewTag(index))
                .findViewById(R.id.cover_filter_view).performClick();
        settle(500);
    }

    /** Taps "create", allows the storage permission it asks for, and returns the screen it starts. */
    public static Intent create(SelectTemplateActivity screen) throws InterruptedException {
        createAllowingStorage(screen);
        return nextStarted(screen);
    }

    /** The next screen the activity starts (permission requests aside), waiting up to 30 s. */
    static Intent nextStarted(Activity screen) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> {
            Intent started;
            while (next[0] == null && (started = shadowOf(screen).getNextStartedActivity()) != null) {
                if (started.getComponent() != null) next[0] = started;
            }
            return next[0] != null;
        }, 30000);
        assertNotNull("a screen is started", next[0]);
        return next[0];
    }

    static void createAllowingStorage(SelectTemplateActivity screen) {
        screen.findViewById(R.id.create_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertNotNull("create asks for the storage permission", request);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }
}

/*
 * Exercises the template-selection screen against the local server, mostly reached from Home via
 * the TemplateScreens helpers. It covers the downloaded list and its category tabs, the header
 * banner, the expanded view with favourites and the product switch, and the create path to the
 * album or straight to the editor. It also covers the change-template mode opened with an editor's
 * intent, the sizes of the grid and title bar, back navigation, and falling back to bundled assets
 * when S3 is stopped. Six tests start from startHome and openTemplates; the change-template test
 * builds the screen from its own intent. The @After hook undoes the S3 stop after each test.
 */
package jp.co.pridavia.yearcard.template;

import static jp.co.pridavia.yearcard.template.TemplateScreens.create;
import static jp.co.pridavia.yearcard.template.TemplateScreens.createAllowingStorage;
import static jp.co.pridavia.yearcard.template.TemplateScreens.listed;
import static jp.co.pridavia.yearcard.template.TemplateScreens.nextStarted;
import static jp.co.pridavia.yearcard.template.TemplateScreens.openExpanded;
import static jp.co.pridavia.yearcard.template.TemplateScreens.openTemplates;
import static jp.co.pridavia.yearcard.template.TemplateScreens.settle;
import static jp.co.pridavia.yearcard.template.TemplateScreens.startHome;
import static jp.co.pridavia.yearcard.template.TemplateScreens.tap;
import static jp.co.pridavia.yearcard.template.TemplateScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.fogl.nenga.R;
import jp.co.pridavia.yearcard.activity.CardEditActivity;
import jp.co.pridavia.yearcard.activity.SelectAlbumActivity;
import jp.co.pridavia.yearcard.activity.SelectTemplateActivity;
import jp.co.pridavia.yearcard.activity.WebViewActivity;
import jp.co.pridavia.yearcard.files.DirectoryPaths;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import jp.co.pridavia.yearcard.view.template.ProductSwitchButton;
import jp.co.pridavia.yearcard.widget.TemplateListAdapter;
import localserver.LocalServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The template screen, reached as users reach it: from Home's new-card button. */
@RunWith(RobolectricTestRunner.class)
public class SelectTemplateTest {

    @BeforeClass
    public static void startServer() {
        // The server must run before any screen opens, because the category file, template list,
        // samples and template bases are downloaded from it.
        LocalServer.ensureStarted();
    }

    @After
    public void restartS3() {
        // JUnit runs this even when a test fails, so the S3 stop set by the fallback test never
        // carries into the next one.
        LocalServer.setS3Stopped(false);
    }

    @Test
    public void newCardListsTheDownloadedTemplatesAndSwitchesCategories() throws Exception {
        SelectTemplateActivity screen = openTemplates(startHome());

        // The category file appearing in the parameters folder shows the download happened; the
        // fallback test checks that the same folder stays empty.
        assertTrue(new File(DirectoryPaths.getParametersDir(screen), "CategoryPhoto.json").exists());
        assertEquals(Arrays.asList("Template_101", "Template_201", "Template_102"), listed(screen));
        RecyclerView grid = screen.findViewById(R.id.list_select_template);
        // makeViewTag(0) tags the first cell in the grid.
        View cell = grid.findViewWithTag(TemplateListAdapter.makeViewTag(0));
        // waitFor gives up after 10000 ms and returns whether the condition held, which is why its
        // result is asserted.
        assertTrue("the downloaded sample is shown", waitFor(() ->
                ((ImageButton) cell.findViewById(R.id.button_select_template_item)).getDrawable() != null, 10000));
        assertEquals("new badge", View.VISIBLE, cell.findViewById(R.id.image_select_template_new).getVisibility());
        ViewGroup headerPager = grid.findViewWithTag("header").findViewById(R.id.view_pager);
        // Clicking the first page of the header's pager starts WebViewActivity with the banner's
        // page in the "url" extra.
        headerPager.getChildAt(0).performClick();
        Intent banner = nextStarted(screen);
        assertEquals(WebViewActivity.class.getName(), banner.getComponent().getClassName());
        assertEquals("https://year-card-pages.s3.amazonaws.com/oshare/page/info/campaign.html", banner.getStringExtra("url"));
        // Answering the banner's start lets the screen carry on as it would after returning from
        // the page.
        shadowOf(screen).receiveResult(banner, Activity.RESULT_OK, null);

        // Tapping a small-category label narrows the list to Template_201.
        tap(screen, R.id.list_select_template_category, "写真なし");
        assertEquals(Arrays.asList("Template_201"), listed(screen));

        // Tapping a large-category label gives that category's own order, 201 then 101.
        tap(screen, R.id.list_select_large_category, "イラスト");
        assertEquals(Arrays.asList("Template_201", "Template_101"), listed(screen));

        // A 120-pixel rightward flick over the grid moves back one large category.
        flick(screen, 120);
        assertEquals("a right flick goes back to the first large category",
                Arrays.asList("Template_101", "Template_201", "Template_102"), listed(screen));
    }

    @Test
    public void expandedViewFavouritesAndCreateOpenTheAlbumWithTheTemplate() throws Exception {
        SelectTemplateActivity screen = openTemplates(startHome());
        // The expanded fragment stays hidden until a cell is opened.
        View expanded = screen.findViewById(R.id.expanded_fragment);
        assertFalse(expanded.isShown());

        openExpanded(screen, 0);
        assertTrue(expanded.isShown());
        // In the expanded view the back label is "×", and the title's right button opens the help
        // page.
        assertEquals("×", text(screen, R.id.text_title_back));
        screen.findViewById(R.id.layout_title_right).performClick();
        assertEquals("help", WebViewActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        // The favourite mark goes on the opened template, index 0, before the expanded view is
        // closed.
        screen.findViewById(R.id.fav_button).performClick();
        screen.findViewById(R.id.text_title_back).performClick();
        settle(500);
        assertFalse(expanded.isShown());

        // Outside the expanded view the same right button shows favourites, and up to 10 s is
        // allowed for the list to become Template_101 alone.
        screen.findViewById(R.id.layout_title_right).performClick();
        waitFor(() -> listed(screen).equals(Arrays.asList("Template_101")), 10000);
        assertEquals("favourites", Arrays.asList("Template_101"), listed(screen));

        openExpanded(screen, 0);
        // The product switch is the second child of the centre contents. One click flips its type,
        // so the value read before it must differ afterwards.
        ProductSwitchButton product = (ProductSwitchButton) ((ViewGroup) screen.findViewById(R.id.layout_center_contents)).getChildAt(1);
        ProductList.Type before = product.getSelectedProductType();
        product.performClick();
        // Creating from a template that needs one photo opens the album with mode 0, the ID
        // without its prefix, the full name, a needCount of 1 and the switched product type.
        Intent album = create(screen);
        assertEquals(SelectAlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(0, album.getIntExtra("mode", -1));
        assertEquals("101", album.getStringExtra("templateId"));
        assertEquals("Template_101", album.getStringExtra("templateName"));
        assertEquals(1, album.getIntExtra("needCount", -1));
        assertNotEquals(before, product.getSelectedProductType());
        assertEquals("the switched product", product.getSelectedProductType(), album.getSerializableExtra("productType"));
    }

    @Test
    public void aTemplateWithoutPhotoSlotsGoesStraightToTheCardEditor() throws Exception {
        SelectTemplateActivity screen = openTemplates(startHome());
        // Index 1 is Template_201, which has no photo slots, so creating it opens the editor
        // directly.
        openExpanded(screen, 1);

        Intent editor = create(screen);

        assertEquals(CardEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("Template_201", editor.getStringExtra("templateName"));
        // The template base's JSON exists unzipped under TemplateBase_201.
        assertTrue("the template base is downloaded and unzipped",
                new File(DirectoryPaths.getTemplatesDir(screen), "TemplateBase_201/template_201.json").exists());
    }

    @Test
    public void changingTheTemplateFromTheEditorOpensOnItsTabAndReturnsTheChosenOne() throws Exception {
        startHome();
        Intent fromEditor = new Intent(RuntimeEnvironment.getApplication(), SelectTemplateActivity.class);
        // State 1 plus an editor's template name opens the screen in change mode, with its own
        // title and only the tab holding that template.
        fromEditor.putExtra("state", 1);
        fromEditor.putExtra("templateName", "Template_201");
        SelectTemplateActivity screen = Robolectric.buildActivity(SelectTemplateActivity.class, fromEditor).setup().get();
        settle(1000);
        assertEquals("デザインを変更", text(screen, R.id.text_title_title));
        assertEquals("the tab holding the editor's template", Arrays.asList("Template_201"), listed(screen));

        openExpanded(screen, 0);
        // Choosing a template in this mode finishes the screen with RESULT_OK and hands back the
        // chosen name.
        createAllowingStorage(screen);

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Template_201", shadowOf(screen).getResultIntent().getStringExtra("templateName"));
    }

    @Test
    public void theScreenHelpersLayOutTheGridAndTitleBarAgainstA1080WideScreen() throws Exception {
        SelectTemplateActivity screen = openTemplates(startHome());
        // The shorter display side is used as the width, so the check holds in either orientation.
        int width = Math.min(screen.getResources().getDisplayMetrics().widthPixels, screen.getResources().getDisplayMetrics().heightPixels);

        View cover = ((RecyclerView) screen.findViewById(R.id.list_select_template)).findViewWithTag(TemplateListAdapter.makeViewTag(0))
                .findViewById(R.id.button_select_template_item);
        // A column is 504/1080 of that width. On a 1080-pixel side it is 504 pixels, and the
        // large-category bar is 0.12222222 of it, or 132 pixels, each within 1 pixel.
        assertEquals("a column is 504 of 1080", width * 504 / 1080f, cover.getLayoutParams().width, 1f);
        assertEquals(width * 0.12222222f, screen.findViewById(R.id.list_select_large_category).getLayoutParams().height, 1f);
        assertEquals("トップ", text(screen, R.id.text_title_back));
        assertEquals("デザインを選ぶ", text(screen, R.id.text_title_title));
    }

    @Test
    public void backReturnsToHomeWithBackTo() throws Exception {
        SelectTemplateActivity screen = openTemplates(startHome());

        // Back finishes with RESULT_CANCELED and backTo 1 in the result intent.
        screen.findViewById(R.id.text_title_back).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("backTo", 0));
    }

    @Test
    public void withTheLocalS3StoppedTheListComesFromTheBundledAssets() throws Exception {
        LocalServer.setS3Stopped(true);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // The default uncaught handler is swapped for one that collects crashes from background
        // threads. It is restored in finally even if opening the screen fails.
        Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        SelectTemplateActivity screen;
        try {
            screen = openTemplates(startHome());
            // The test then waits up to 10 s for loader 2, the banner loader, to be gone.
            assertTrue("the banner loader ends", waitFor(() -> LoaderManager.getInstance(screen).getLoader(2) == null, 10000));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(appHandler);
        }

        // With nothing downloaded into the parameters folder, the same three templates still show,
        // so the list must come from bundled assets.
        assertEquals(0, new File(DirectoryPaths.getParametersDir(screen)).list().length);
        assertEquals(Arrays.asList("Template_101", "Template_201", "Template_102"), listed(screen));
        // An empty crash list shows the failed downloads threw nothing uncaught.
        assertEquals("failed banner downloads crash nothing", Collections.emptyList(), crashes);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A quick horizontal flick of dx pixels over the grid. */
    private static void flick(SelectTemplateActivity screen, float dx) throws InterruptedException {
        // Events go to the scroll container, while the start point comes from the first cell: 10
        // pixels in from its left, halfway down.
        View scroll = screen.findViewById(R.id.scroll_select_template_list);
        View cell = ((RecyclerView) screen.findViewById(R.id.list_select_template)).findViewWithTag(TemplateListAdapter.makeViewTag(0));
        float x = cell.getLeft() + 10;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves of dx/4 each, 20 ms apart, reach dx by 80 ms; for dx 120 each step is 30
        // pixels. The finger lifts at 100 ms, fast enough to count as a flick.
        for (int step = 1; step <= 4; step++) {
            scroll.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE, x + dx * step / 4, y, 0));
        }
        scroll.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
        // Settling for 1000 ms lets the list refill for the new category before it is read.
        settle(1000);
    }
}

/*
 * Shows a horizontally paging banner carousel whose pages display bitmaps and advance on their own
 * every 3 seconds. It looks endless because the pager reports a huge page count and starts at an
 * offset that is a multiple of the banner count. Each page reads its banner's actionType from
 * topInfo: a "countDownStart" banner gets a 24-hour distribution-end countdown, and a
 * "countDownOrder" banner gets a coupon code with an expiry countdown. Callers must call
 * setTopInfoList with a positive count before any pages are built, because page building and index
 * mapping divide by bannerCount and index topInfo. Tapping a page sends a local broadcast carrying
 * the banner index, and detaching from the window cancels the auto-scroll and both timers.
 */
package jp.co.pridavia.yearcard.view.topbanner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import io.fogl.nenga.R;

import java.util.List;

import jp.co.pridavia.yearcard.api.data.PromoCouponsResult;
import jp.co.pridavia.yearcard.api.data.UtilsTimeResult;
import jp.co.pridavia.yearcard.jsondata.bean.Home;
import jp.co.pridavia.yearcard.prefs.AppPrefs;
import jp.co.pridavia.yearcard.util.TickingCountDownTimer;
import jp.co.pridavia.yearcard.util.TimeFormatter;
import jp.co.pridavia.yearcard.view.CustomTextView;
import jp.co.pridavia.yearcard.view.PageControl;

/**
 * All state lives in the outer view and is read directly by the inner adapter, so changing a field
 * changes what the next instantiated page shows.
 */
public class OkuruTopBannerView extends RelativeLayout {
    private ViewPager viewPager;
    private PageControl pageControl;

    /**
     * Posts to the looper of the thread that constructs the view, and runs both the auto-scroll
     * chain and its delay resets.
     */
    final Handler handler = new Handler();
    /**
     * Reposts itself after each run, so one post starts a chain that keeps going until
     * removeCallbacks cancels it; callers remove any pending run before posting so two chains
     * never advance the pager at double speed.
     */
    final Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            if (handler != null) {
                advancePage();
                handler.postDelayed(this, 3000L);
            }
        }
    };

    /**
     * Holds the view width and the height derived from the first usable bitmap's aspect ratio; it
     * stays null until updateImageSize runs with a non-empty bitmap list.
     */
    private Point imageSize;
    /**
     * Indexed by banner index, the same index used for topInfo.mainBannerAssets; entries may be
     * null and are skipped when measuring.
     */
    private List<Bitmap> bitmaps;
    /**
     * Its mainBannerAssets array must have at least bannerCount entries, because instantiateItem
     * indexes it with every banner index it builds.
     */
    private Home topInfo;
    private boolean flung;
    /**
     * Divisor for toBannerIndex and centerOffset, so it must be greater than zero before any page
     * is built.
     */
    private int bannerCount;
    /**
     * A value of 1 for a single banner leaves nothing to swipe to and makes startAutoScroll do
     * nothing; otherwise Integer.MAX_VALUE gives a practically unbounded range.
     */
    private int pageCount;
    /**
     * Always a multiple of bannerCount, so the item at centerOffset maps to banner 0. For example,
     * with 3 banners: 2147483647 / 3 = 715827882, then / 2 = 357913941, then * 3 = 1073741823, and
     * 1073741823 % 3 = 0.
     */
    private int centerOffset;
    /**
     * When true, the next setupPager replaces the adapter instead of only notifying it, so new
     * image heights reach freshly inflated pages.
     */
    private boolean adapterDirty;
    /**
     * Shared by all countdown pages: each page built for a "countDownStart" banner cancels the
     * previous timer, so only the most recently built such page keeps ticking.
     */
    private TickingCountDownTimer countDownTimer;
    /**
     * Shared the same way by every "countDownOrder" page; stopTimers and instantiateItem are the
     * only places that cancel and replace it.
     */
    private TickingCountDownTimer expiredTimer;

    /**
     * Returns null when the list is null, empty or holds only nulls; updateImageSize then falls
     * back to a square aspect ratio.
     */
    private Bitmap getFirstNonNullBitmap() {
        Bitmap result = null;
        if (bitmaps != null) {
            for (Bitmap bitmap : bitmaps) {
                if (bitmap != null) {
                    result = bitmap;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Inflates the banner layout into this view itself, so viewPager and pageControl are direct
     * lookups that every other method depends on being non-null.
     */
    private void initView(AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_top_banner, this);
        viewPager = (ViewPager) findViewById(R.id.view_pager_top_banner);
        pageControl = (PageControl) findViewById(R.id.page_control_top_banner);
    }

    /**
     * Subtracts centerOffset because setItemPosition adds it back. For example, current item
     * 1073741823 with 3 banners gives nextItem 1073741824; 1 is passed, setItemPosition moves to
     * 1073741824, and the indicator selects 1073741824 % 3 = 1. If the pager still sits below
     * centerOffset, the difference is negative and setItemPosition jumps to centerOffset instead.
     */
    private void advancePage() {
        if (viewPager.getAdapter() == null) return;
        int nextItem = viewPager.getCurrentItem() + 1;
        setItemPosition(nextItem - centerOffset);
        pageControl.selectPage(toBannerIndex(nextItem));
    }

    /**
     * Pager positions are never negative, so the result lies in 0 to bannerCount - 1; a
     * bannerCount of 0 throws ArithmeticException here.
     */
    private int toBannerIndex(int position) {
        int result = position % bannerCount;
        return result;
    }

    /**
     * Sizes this view and the pager to the full width and the bitmap's proportional height, then
     * refreshes the indicator and flags the adapter for a rebuild. It returns early, leaving
     * imageSize and the flag unchanged, when there are no bitmaps.
     */
    public void updateImageSize() {
        if (bitmaps == null || bitmaps.size() <= 0) {
            return;
        }

        // Measures against the first non-null entry, so a list whose leading bitmaps are still
        // null is measured against whichever image is available.
        Bitmap bm = getFirstNonNullBitmap();

        // getWidth is 0 before the first layout pass, so the display width is used as the assumed
        // banner width.
        int viewWidth = getWidth();
        if (viewWidth <= 0) {
            Display display = ((WindowManager) getContext().getSystemService(
                    Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            viewWidth = size.x;
        }
        // A width of 1080 and a 750x300 bitmap give an aspect ratio of 2.5 and a height of 1080 /
        // 2.5 = 432.
        float aspectRatio = 1.0f;
        if (bm != null) {
            aspectRatio = (float) bm.getWidth() / (float) bm.getHeight();
        }
        imageSize = new Point(viewWidth, (int) ((float) viewWidth / aspectRatio));

        // Layout params are null before this view has been added to a parent; in that case only
        // the pager's height is set here.
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.height = imageSize.y;
            setLayoutParams(params);
        }
        params = viewPager.getLayoutParams();
        params.height = imageSize.y;
        viewPager.setLayoutParams(params);

        // Marking the adapter dirty here means any setBitmaps call with a non-empty list forces
        // the next setupPager to rebuild every page.
        updateIndicator();
        adapterDirty = true;
    }

    /**
     * Each constructor builds a fling listener, then inflates the layout through initView;
     * everything else in the class assumes the inflated children exist.
     */
    public OkuruTopBannerView(Context context) {
        super(context);
        GestureDetector gestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                            float velocityY) {
                        // Only flings faster than 1000 pixels per second count. A negative
                        // velocityX (finger moving left) requests the item after the current one,
                        // a positive one the item before, and the event is always reported as
                        // consumed.
                        if (Math.abs(velocityX) > 1000) {
                            int position = viewPager.getCurrentItem();
                            setItemPosition(velocityX < 0 ? position + 1 : position - 1);
                            flung = true;
                        }
                        return true;
                    }
                });
        initView(null);
    }

    /**
     * Same fling handling as the single-argument constructor, followed by the same inflation.
     */
    public OkuruTopBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GestureDetector gestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                            float velocityY) {
                        if (Math.abs(velocityX) > 1000) {
                            int position = viewPager.getCurrentItem();
                            setItemPosition(velocityX < 0 ? position + 1 : position - 1);
                            flung = true;
                        }
                        return true;
                    }
                });
        initView(attrs);
    }

    /**
     * Same fling handling and inflation as the other constructors, with a default style applied by
     * the superclass.
     */
    public OkuruTopBannerView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        GestureDetector gestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                            float velocityY) {
                        if (Math.abs(velocityX) > 1000) {
                            int position = viewPager.getCurrentItem();
                            setItemPosition(velocityX < 0 ? position + 1 : position - 1);
                            flung = true;
                        }
                        return true;
                    }
                });
        initView(attrs);
    }

    /**
     * When no adapter or only one page exists at attach time this does nothing, so a pager set up
     * later needs an explicit startAutoScroll call.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAutoScroll();
    }

    /**
     * Cancels before the superclass detaches so no pending auto-scroll run or countdown tick
     * touches the pager after it leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        stopTimers();
        super.onDetachedFromWindow();
    }

    /**
     * Lets callers force the next setupPager to replace the adapter even when the image size did
     * not change.
     */
    public void markAdapterDirty() {
        adapterDirty = true;
    }

    /**
     * Needs more than one page, so a single banner never auto-scrolls. Removing pending runs first
     * means repeated calls restart the 3-second wait instead of stacking chains.
     */
    public void startAutoScroll() {
        if (viewPager.getAdapter() != null && viewPager.getAdapter().getCount() > 1) {
            handler.removeCallbacks(autoScrollTask);
            handler.postDelayed(autoScrollTask, 3000L);
        }
    }

    /**
     * Rebuilds or refreshes the pager right away; topInfo and bannerCount must already be set, or
     * page building fails.
     */
    public void setBitmaps(List<Bitmap> bitmaps) {
        setBitmaps(bitmaps, true);
    }

    /**
     * Passing false lets a caller store images before setTopInfoList and build the pager once both
     * are ready.
     */
    public void setBitmaps(List<Bitmap> bitmaps, boolean refresh) {
        this.bitmaps = bitmaps;
        updateImageSize();
        if (refresh) setupPager();
    }

    /**
     * Takes a position relative to centerOffset, not a raw pager index, and smooth-scrolls to it.
     * The early comparison is made against the raw current item before the offset is added.
     */
    public void setItemPosition(int position) {
        if (position != viewPager.getCurrentItem()) {
            // Any negative request, such as the -1 from setupPager, lands on centerOffset, which
            // is banner 0.
            if (position < 0) position = centerOffset;
            else position += centerOffset;
            viewPager.setCurrentItem(position, true);
        }
    }

    public void setTopInfoList(int count, Home topInfo) {
        setTopInfoList(count, topInfo, true);
    }

    /**
     * Stores the banner count and data, derives the page count and starting offset, then
     * optionally builds the pager; a count of 0 divides by zero in the offset calculation below.
     */
    public void setTopInfoList(int count, Home topInfo, boolean refresh) {
        bannerCount = count;
        this.topInfo = topInfo;

        // With exactly one banner the adapter reports one page, so the ViewPager has nowhere to
        // swipe.
        if (bannerCount == 1) {
            pageCount = 1;
        } else {
            pageCount = Integer.MAX_VALUE;
        }

        // 無限ループ風に見せるため、ページ範囲の中央付近から開始する
        centerOffset = Integer.MAX_VALUE / bannerCount / 2 * bannerCount;
        // The indicator also requires more than one bitmap, so calling this before setBitmaps
        // keeps the dots hidden until images arrive.
        updateIndicator();
        if (refresh) setupPager();
    }

    /**
     * Safe to call repeatedly: the timers are nulled after cancelling, and removing absent
     * callbacks has no effect.
     */
    public void stopTimers() {
        handler.removeCallbacks(autoScrollTask);

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        if (expiredTimer != null) {
            expiredTimer.cancel();
            expiredTimer = null;
        }
    }

    /**
     * The dot count comes from bannerCount, not from the bitmap list's size, so both should
     * describe the same banners.
     */
    public void updateIndicator() {
        if (bannerCount > 1 && bitmaps != null && bitmaps.size() > 1) {
            pageControl.setCount(bannerCount);
            pageControl.setVisibility(VISIBLE);
        } else {
            pageControl.setVisibility(GONE);
        }
    }

    /**
     * Replaces the adapter when flagged or absent; otherwise it asks the existing one to refresh.
     * In both cases it then attaches a listener that keeps the indicator and the auto-scroll delay
     * in step with the pager.
     */
    public void setupPager() {
        if (adapterDirty || viewPager.getAdapter() == null) {
            BannerPagerAdapter adapter = new BannerPagerAdapter();
            viewPager.setAdapter(adapter);
            // Reads the item the pager holds right after setAdapter and selects the matching dot
            // only if the indicator has that many pages.
            int position = toBannerIndex(viewPager.getCurrentItem());
            if (position < pageControl.getCount()) {
                pageControl.selectPage(position);
            }
            // Moves to centerOffset so the user can swipe backwards from banner 0 for a
            // practically unlimited distance.
            setItemPosition(-1);
            adapterDirty = false;
        } else {
            // Because getItemPosition returns POSITION_NONE, this rebuilds every live page, which
            // also recreates their countdown timers.
            viewPager.getAdapter().notifyDataSetChanged();
        }

        // onPageSelected maps the raw pager position to a banner index so the dots follow both
        // swipes and auto-advances.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pageControl.selectPage(toBannerIndex(position));
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                case ViewPager.SCROLL_STATE_DRAGGING:
                    handler.removeCallbacks(autoScrollTask);
                    handler.postDelayed(autoScrollTask, 3000L);
                    break;
                }
            }
        });
    }

    /**
     * Builds each page on demand from the outer view's fields; a page's content depends only on
     * its banner index, so pages bannerCount apart look the same.
     */
    private class BannerPagerAdapter extends PagerAdapter {
        /**
         * Captured once per adapter. Many sizes below are multiplied by density / 3, a factor of
         * exactly 1 at density 3.0; at density 2.0, for example, a 30 px value becomes 20 px.
         */
        private float density = getResources().getDisplayMetrics().density;
        LayoutInflater inflater;

        public BannerPagerAdapter() {
            inflater = LayoutInflater.from(getContext());
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes notifyDataSetChanged destroy and re-instantiate
            // all live pages instead of keeping stale ones.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // Either 1 or Integer.MAX_VALUE, as set by setTopInfoList.
            return pageCount;
        }

        /**
         * Inflates one banner page, fills its image, sets up whichever countdown its actionType
         * asks for, sizes it and wires its tap broadcast. It returns the view itself as the page
         * key.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View pageView = inflater.inflate(R.layout.list_select_template_banner, null);
            pageView.setEnabled(true);

            // Converts the huge raw position back to the banner it stands for; the tag lets other
            // code read the banner index from the view.
            int pointer = toBannerIndex(position);
            pageView.setTag(pointer);

            //バナー画像
            ImageView imgBannerContent = (ImageView) pageView
                    .findViewById(R.id.image_select_template_content);
            View bannerContentLayout = pageView.findViewById(R.id.layout_select_template_content);

            // A list shorter than the banner count leaves the image empty rather than failing; a
            // null entry clears the image.
            if (bitmaps != null && bitmaps.size() > pointer) {
                imgBannerContent.setImageBitmap(bitmaps.get(pointer));
                // Covers the case where bitmaps were stored but no size has been computed yet, so
                // the block at the end of this method can size the page.
                if (imageSize == null) {
                    updateImageSize();
                }
            }

            //配布終了カウントダウン
            ConstraintLayout countdownLayout = (ConstraintLayout) pageView.findViewById(R.id.coupons_distribution_end_countdown_layout);
            LinearLayout hourLayout = (LinearLayout) pageView.findViewById(R.id.coupons_distribution_end_countdown_hour_layout);
            LinearLayout minuteLayout = (LinearLayout) pageView.findViewById(R.id.coupons_distribution_end_countdown_minute_layout);
            LinearLayout secondLayout = (LinearLayout) pageView.findViewById(R.id.coupons_distribution_end_countdown_second_layout);
            CustomTextView countdownHourText = (CustomTextView) pageView.findViewById(R.id.coupons_distribution_end_countdown_hour_text);
            TextView countdownHourUnitText = (CustomTextView) pageView.findViewById(R.id.coupons_distribution_end_countdown_hour_unit_text);
            CustomTextView countdownMinuteText = (CustomTextView) pageView.findViewById(R.id.coupons_distribution_end_countdown_minute_text);
            TextView countdownMinuteUnitText = (CustomTextView) pageView.findViewById(R.id.coupons_distribution_end_countdown_minute_unit_text);
            CustomTextView countdownSecondText = (CustomTextView) pageView.findViewById(R.id.coupons_distribution_end_countdown_second_text);
            TextView countdownSecondUnitText = (CustomTextView) pageView.findViewById(R.id.coupons_distribution_end_countdown_second_unit_text);
            TextView countdownErrorText = (CustomTextView) pageView.findViewById(R.id.coupons_distribution_end_error_text);
            // Requires topInfo, the asset at this index, its element and its actionType to be
            // non-null; any null there throws during page creation.
            boolean isCountDown = topInfo.mainBannerAssets[pointer].element.actionType.equals("countDownStart");

            if (isCountDown) {
                // Below density 3.0 separate small-density dimensions are used unscaled, while at
                // 3.0 or above the regular dimensions are scaled by density / 3. For example, a 30
                // px size at density 3.5 becomes 35 px.
                float countDownHourMinuteSecondTextValue = getContext().getResources().getDimension(R.dimen.coupons_countdown_time_text_size);
                float countDownHourMinuteSecondUnitTextValue = getContext().getResources().getDimension(R.dimen.coupons_countdown_time_unit_text_size);
                if (density < 3.0F) {
                    countDownHourMinuteSecondTextValue = getContext().getResources().getDimension(R.dimen.coupons_countdown_time_text_small_density_size);
                    countDownHourMinuteSecondUnitTextValue = getContext().getResources().getDimension(R.dimen.coupons_countdown_time_unit_text_small_density_size);
                }

                int bottomDistance = getContext().getResources().getDimensionPixelSize(R.dimen.coupons_countdown_text_bottom_padding);
                int unitTextLeftDistance = getContext().getResources().getDimensionPixelSize(R.dimen.coupons_countdown_unit_text_left_padding);
                int hourTextLeftDistance = getContext().getResources().getDimensionPixelSize(R.dimen.coupons_countdown_hour_text_left_padding);
                int minuteTextLeftDistance = getContext().getResources().getDimensionPixelSize(R.dimen.coupons_countdown_minute_text_left_padding);
                int secondTextLeftDistance = getContext().getResources().getDimensionPixelSize(R.dimen.coupons_countdown_second_text_right_padding);
                // Unlike the text sizes, these paddings are scaled by density / 3 at every
                // density, with no small-density variants.
                countdownLayout.setPadding(0, 0, 0, (int) (bottomDistance * density / 3));
                hourLayout.setPadding(0, 0, (int) (hourTextLeftDistance * density / 3), 0);
                minuteLayout.setPadding(0, 0, (int) (minuteTextLeftDistance * density / 3), 0);
                secondLayout.setPadding(0, 0, (int) (secondTextLeftDistance * density / 3), 0);
                countdownHourUnitText.setPadding((int) (unitTextLeftDistance * density / 3), 0, 0, 0);
                countdownMinuteUnitText.setPadding((int) (unitTextLeftDistance * density / 3), 0, 0, 0);
                countdownSecondUnitText.setPadding((int) (unitTextLeftDistance * density / 3), 0, 0, 0);

                if (density < 3.0F) {
                    countdownHourText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countDownHourMinuteSecondTextValue);
                    countdownHourUnitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countDownHourMinuteSecondUnitTextValue);
                    countdownMinuteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countDownHourMinuteSecondTextValue);
                    countdownMinuteUnitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countDownHourMinuteSecondUnitTextValue);
                    countdownSecondText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countDownHourMinuteSecondTextValue);
                    countdownSecondUnitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countDownHourMinuteSecondUnitTextValue);
                } else {
                    countdownHourText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countDownHourMinuteSecondTextValue * density / 3);
                    countdownHourUnitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countDownHourMinuteSecondUnitTextValue * density / 3);
                    countdownMinuteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countDownHourMinuteSecondTextValue * density / 3);
                    countdownMinuteUnitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countDownHourMinuteSecondUnitTextValue * density / 3);
                    countdownSecondText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countDownHourMinuteSecondTextValue * density / 3);
                    countdownSecondUnitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countDownHourMinuteSecondUnitTextValue * density / 3);
                }

                // カウントダウン開始
                UtilsTimeResult utilsTime = AppPrefs.getServerTimeResult(getContext());

                // The stored server-time result decides whether the countdown can be shown at all;
                // on error, the countdown is replaced by an error text sized with its own
                // dimensions.
                if (utilsTime.isServerTimeError) {
                    //サーバ時間取得エラー
                    float errorTextSize = getContext().getResources().getDimension(R.dimen.coupons_distribution_end_error_text_size);
                    float errorTextBottomPadding = getContext().getResources().getDimension(R.dimen.coupons_distribution_end_error_text_bottom_padding);
                    float errorTextRightPadding = getContext().getResources().getDimension(R.dimen.coupons_distribution_end_error_text_right_padding);
                    countdownLayout.setVisibility(GONE);
                    countdownErrorText.setVisibility(VISIBLE);
                    if (density < 3.0F) {
                        errorTextSize = getContext().getResources().getDimension(R.dimen.coupons_distribution_end_error_text_small_density_size);
                        errorTextBottomPadding = getContext().getResources().getDimension(R.dimen.coupons_distribution_end_error_text_bottom_small_density_padding);
                        errorTextRightPadding = getContext().getResources().getDimension(R.dimen.coupons_distribution_end_error_text_right_small_density_padding);
                        countdownErrorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, errorTextSize);
                    } else {
                        countdownErrorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, errorTextSize * density / 3);
                    }
                    // The right and bottom paddings are scaled by density / 3 in both branches,
                    // including the small-density values just loaded.
                    countdownErrorText.setPadding(0, 0, (int) (errorTextRightPadding * density / 3), (int) (errorTextBottomPadding * density / 3));
                } else {
                    // The remaining time is 24 hours minus the time elapsed since the recorded
                    // elapsedRealtime, clamped at zero. For example, 2 hours later it is 86400000
                    // - 7200000 = 79200000 ms (22 hours). Elapsed realtime is not moved by
                    // wall-clock changes. With no server time, the value stays 0.
                    long timeOffset = 0L;
                    if (utilsTime.serverTime != null) {
                        timeOffset = 86400000L - (SystemClock.elapsedRealtime() -  utilsTime.elapsedRealtime);
                        if (timeOffset < 0) timeOffset = 0L;
                    }

                    // Cancelling here stops the countdown on any page built earlier, so only this
                    // page's texts keep updating.
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }

                    // Each tick writes the formatted hours, minutes and seconds into the text
                    // views of this page, which the callback captured.
                    countDownTimer = new TickingCountDownTimer(timeOffset, 1000L) {
                        @Override
                        public void onTimeLeft(long millisUntilFinished) {
                            String countdownTimeHour = TimeFormatter.formatHours(millisUntilFinished);
                            String countdownTimeMinute = TimeFormatter.formatMinutes(millisUntilFinished);
                            String countdownTimeSecond = TimeFormatter.formatSeconds(millisUntilFinished);

                            countdownHourText.setText(countdownTimeHour);
                            countdownMinuteText.setText(countdownTimeMinute);
                            countdownSecondText.setText(countdownTimeSecond);
                        }
                    };
                    // The texts are filled before start so the page shows the full starting time
                    // immediately, not blank fields until the first tick.
                    countdownLayout.setVisibility(VISIBLE);
                    String countdownTimeHour = TimeFormatter.formatHours(timeOffset);
                    String countdownTimeMinute = TimeFormatter.formatMinutes(timeOffset);
                    String countdownTimeSecond = TimeFormatter.formatSeconds(timeOffset);
                    countdownHourText.setText(countdownTimeHour);
                    countdownMinuteText.setText(countdownTimeMinute);
                    countdownSecondText.setText(countdownTimeSecond);
                    countDownTimer.start();
                }
            } else {
                // Pages for any other actionType hide both the countdown and its error text, since
                // the inflated layout may show them by default.
                countdownLayout.setVisibility(GONE);
                countdownErrorText.setVisibility(GONE);
            }

            //クーポン
            TextView codeText = (CustomTextView) pageView.findViewById(R.id.coupons_code_text);
            ConstraintLayout expireLayout = (ConstraintLayout) pageView.findViewById(R.id.coupons_end_time_layout);
            LinearLayout expireDayTimeLayout = (LinearLayout) pageView.findViewById(R.id.coupons_expired_at_day_layout);
            LinearLayout expireSecondLayout = (LinearLayout) pageView.findViewById(R.id.coupons_expired_at_second_layout);
            CustomTextView expireDayText = (CustomTextView) pageView.findViewById(R.id.coupons_expired_at_day_text);
            TextView expireDayUnitText = (CustomTextView) pageView.findViewById(R.id.coupons_expired_at_day_unit_text);
            CustomTextView expireHourText = (CustomTextView) pageView.findViewById(R.id.coupons_expired_at_hour_text);
            TextView expireHourUnitText = (CustomTextView) pageView.findViewById(R.id.coupons_expired_at_hour_unit_text);
            CustomTextView expiredMinuteText = (CustomTextView) pageView.findViewById(R.id.coupons_expired_at_minute_text);
            TextView expiredMinuteUnitText = (CustomTextView) pageView.findViewById(R.id.coupons_expired_at_minute_unit_text);
            CustomTextView expiredSecondText = (CustomTextView) pageView.findViewById(R.id.coupons_expired_at_second_text);
            TextView expiredSecondUnitText = (CustomTextView) pageView.findViewById(R.id.coupons_expired_at_second_unit_text);
            TextView expiredErrorText = (CustomTextView) pageView.findViewById(R.id.coupons_expired_at_error_text);

            // Compared against the same actionType as the distribution countdown, so one banner
            // shows at most one of the two countdowns.
            if (topInfo.mainBannerAssets[pointer].element.actionType.equals("countDownOrder")) {
                expireLayout.setVisibility(VISIBLE);
                codeText.setVisibility(VISIBLE);

                // カウントダウン
                float countDownTextValue = getContext().getResources().getDimension(R.dimen.coupons_expired_countdown_time_text_size);
                float countDownUnitTextValue = getContext().getResources().getDimension(R.dimen.coupons_expired_countdown_time_unit_text_size);
                if (density < 3.0F) {
                    countDownTextValue = getContext().getResources().getDimension(R.dimen.coupons_expired_countdown_time_text_small_density_size);
                    countDownUnitTextValue = getContext().getResources().getDimension(R.dimen.coupons_expired_countdown_time_unit_text_small_density_size);
                }
                // Here the small-density branch also swaps in its own padding values; all paddings
                // are still scaled by density / 3 afterwards.
                int bottomDistance = getContext().getResources().getDimensionPixelSize(R.dimen.coupons_expired_countdown_text_bottom_padding);
                int expireDayTextLeftDistance = getContext().getResources().getDimensionPixelSize(R.dimen.coupons_countdown_expired_day_text_left_padding);
                int expireSecondTextRightDistance  = getContext().getResources().getDimensionPixelSize(R.dimen.coupons_countdown_expired_second_text_right_padding);
                int unitTextLeftDistance = getContext().getResources().getDimensionPixelSize(R.dimen.coupons_expired_countdown_unit_text_left_padding);
                int unitTextRightDistance = getContext().getResources().getDimensionPixelSize(R.dimen.coupons_expired_countdown_unit_text_right_padding);
                int expiredSecondUnitTextRightDistance = getContext().getResources().getDimensionPixelSize(R.dimen.coupons_expired_countdown_second_text_right_padding);
                if (density < 3.0F) {
                    bottomDistance = getContext().getResources().getDimensionPixelSize(R.dimen.coupons_expired_countdown_text_bottom_small_density_padding);
                    unitTextLeftDistance = getContext().getResources().getDimensionPixelSize(R.dimen.coupons_expired_countdown_unit_text_left_small_density_padding);
                    unitTextRightDistance = getContext().getResources().getDimensionPixelSize(R.dimen.coupons_expired_countdown_unit_text_right_small_density_padding);
                    expiredSecondUnitTextRightDistance = getContext().getResources().getDimensionPixelSize(R.dimen.coupons_expired_countdown_second_text_right_small_density_padding);
                }
                // The day block gets left padding and the seconds block right padding, framing the
                // four time groups inside the expiry layout.
                expireLayout.setPadding(0, 0, 0, (int) (bottomDistance * density / 3));
                expireDayTimeLayout.setPadding((int) (expireDayTextLeftDistance * density / 3), 0, 0 ,0);
                expireSecondLayout.setPadding(0, 0, (int) (expireSecondTextRightDistance * density / 3), 0);
                expireDayUnitText.setPadding((int) (unitTextLeftDistance * density / 3), 0, (int) (unitTextRightDistance * density / 3), 0);
                expireHourUnitText.setPadding((int) (unitTextLeftDistance * density / 3), 0, (int) (unitTextRightDistance * density / 3), 0);
                expiredMinuteUnitText.setPadding((int) (unitTextLeftDistance * density / 3), 0, (int) (unitTextRightDistance * density / 3), 0);
                expiredSecondUnitText.setPadding((int) (unitTextLeftDistance * density / 3), 0, (int) (expiredSecondUnitTextRightDistance * density / 3), 0);
                if (density < 3.0F) {
                    expireDayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countDownTextValue);
                    expireDayUnitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countDownUnitTextValue);
                    expireHourText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countDownTextValue);
                    expireHourUnitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countDownUnitTextValue);
                    expiredMinuteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countDownTextValue);
                    expiredMinuteUnitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countDownUnitTextValue);
                    expiredSecondText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countDownTextValue);
                    expiredSecondUnitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countDownUnitTextValue);
                } else {
                    expireDayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countDownTextValue * density / 3);
                    expireDayUnitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countDownUnitTextValue * density / 3);
                    expireHourText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countDownTextValue * density / 3);
                    expireHourUnitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countDownUnitTextValue * density / 3);
                    expiredMinuteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countDownTextValue * density / 3);
                    expiredMinuteUnitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countDownUnitTextValue * density / 3);
                    expiredSecondText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countDownTextValue * density / 3);
                    expiredSecondUnitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, countDownUnitTextValue * density / 3);
                }

                // Used only to check that a server time was recorded before the expiry is
                // computed.
                UtilsTimeResult utilsTime = AppPrefs.getServerTimeResult(getContext());
                // 利用期限
                PromoCouponsResult result = AppPrefs.loadPromoCoupons(getContext());

                // On an expiry error the code and the countdown are both hidden and only the error
                // text is shown.
                if (result.isExpiredAtError) {
                    //クーポン期限表示エラー
                    float errorTextSize = getContext().getResources().getDimension(R.dimen.coupons_expired_at_error_text_size);
                    float errorTextBottomPadding = getContext().getResources().getDimension(R.dimen.coupons_expired_at_error_text_bottom_padding);
                    float errorTextRightPadding = getContext().getResources().getDimension(R.dimen.coupons_expired_at_error_text_right_padding);
                    expireLayout.setVisibility(GONE);
                    codeText.setVisibility(GONE);
                    expiredErrorText.setVisibility(VISIBLE);
                    if (density < 3.0F) {
                        errorTextSize = getContext().getResources().getDimension(R.dimen.coupons_expired_at_error_text_small_density_size);
                        errorTextBottomPadding = getContext().getResources().getDimension(R.dimen.coupons_expired_at_error_text_bottom_small_density_padding);
                        errorTextRightPadding = getContext().getResources().getDimension(R.dimen.coupons_expired_at_error_text_right_small_density_padding);
                        expiredErrorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, errorTextSize);
                    } else {
                        expiredErrorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, errorTextSize * density / 3);
                    }
                    expiredErrorText.setPadding(0, 0, (int) (errorTextRightPadding * density / 3), (int) (errorTextBottomPadding * density / 3));
                    }else{
                        expiredErrorText.setVisibility(GONE);//エラー表示を消す
                        long timeOffset = 0L;
                        // All three values must be present, or the countdown starts from 0.
                        if (utilsTime.serverTime != null && result.code != null && result.expiredAt != null) {
                            // Remaining time is the parsed expiry minus the stored
                            // baseLocalTimeMillis, not the current clock; an expiry 3 days after
                            // that base gives 259200000 ms. A negative value means the coupon has
                            // expired, so the page is disabled and the countdown shows zero.
                            timeOffset = TimeFormatter.parseServerTime(result.expiredAt, "yyyy/MM/dd HH:mm:ss") - result.baseLocalTimeMillis;
                            if (timeOffset < 0) {
                                // クーポン利用切れ
                                pageView.setEnabled(false);
                                timeOffset = 0;
                            }
                        }
                        // Same single-timer rule as the distribution countdown: an expiry page
                        // built earlier stops updating.
                        if (expiredTimer != null) {
                            expiredTimer.cancel();
                            expiredTimer = null;
                        }

                        // Besides refreshing the four fields each tick, the page is disabled once
                        // the remaining time reaches zero; a disabled view does not deliver
                        // clicks, so the tap broadcast stops for that page.
                        expiredTimer = new TickingCountDownTimer(timeOffset, 1000L) {
                            @Override
                            public void onTimeLeft(long millisUntilFinished) {
                                String countdownTimeDay = TimeFormatter.formatDays(millisUntilFinished);
                                String countdownTimeHour = TimeFormatter.formatHours(millisUntilFinished);
                                String countdownTimeminute = TimeFormatter.formatMinutes(millisUntilFinished);
                                String countdownTimeSecond = TimeFormatter.formatSeconds(millisUntilFinished);

                                expireDayText.setText(countdownTimeDay);
                                expireHourText.setText(countdownTimeHour);
                                expiredMinuteText.setText(countdownTimeminute);
                                expiredSecondText.setText(countdownTimeSecond);

                                if (millisUntilFinished <= 0) {
                                    // クーポン利用切れ
                                    pageView.setEnabled(false);
                                }
                            }
                        };
                        //クーポン　code表示
                        float codeValue = getContext().getResources().getDimension(R.dimen.coupons_code_text_size);
                        // The default path scales size and bottom padding by density / 3. Below
                        // density 3.0 they are overwritten with unscaled small-density values, and
                        // the left padding is never scaled.
                        int codeBottomDistance = getContext().getResources().getDimensionPixelSize(R.dimen.coupons_code_text_bottom_padding);
                        int codeLeftDistance = getContext().getResources().getDimensionPixelSize(R.dimen.coupons_code_text_left_padding_okuru);//お贈り時左余白
                        codeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, codeValue * density / 3);
                        codeText.setPadding(codeLeftDistance, 0, 0, (int) (codeBottomDistance * density / 3));
                        if (density < 3.0F) {
                            codeValue = getContext().getResources().getDimension(R.dimen.coupons_code_text_small_density_size);
                            codeBottomDistance = getContext().getResources().getDimensionPixelSize(R.dimen.coupons_code_text_bottom_small_density_padding);
                            codeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, codeValue);
                            codeText.setPadding(codeLeftDistance, 0, 0, codeBottomDistance);
                        }

                        // The code text comes straight from the stored coupon result, whether or
                        // not an expiry time could be computed.
                        codeText.setText(result.code);
                        String countdownTimeDay = TimeFormatter.formatDays(timeOffset);
                        String countdownTimeHour = TimeFormatter.formatHours(timeOffset);
                        String countdownTimeMinute = TimeFormatter.formatMinutes(timeOffset);
                        String countdownTimeSecond = TimeFormatter.formatSeconds(timeOffset);
                        expireDayText.setText(countdownTimeDay);
                        expireHourText.setText(countdownTimeHour);
                        expiredMinuteText.setText(countdownTimeMinute);
                        expiredSecondText.setText(countdownTimeSecond);
                        // The timer starts only after the initial texts are set, like the
                        // distribution countdown.
                        expiredTimer.start();
                    }
            }else {
                // Non-coupon pages hide the code, the expiry block and its error text.
                expireLayout.setVisibility(GONE);
                codeText.setVisibility(GONE);
                expiredErrorText.setVisibility(GONE);
            }

            // Without a computed size the page keeps its inflated height; with one, every page's
            // content matches the banner height from updateImageSize.
            if (imageSize != null) {
                ViewGroup.LayoutParams layoutParams = bannerContentLayout.getLayoutParams();
                layoutParams.height = imageSize.y;
                bannerContentLayout.setLayoutParams(layoutParams);

                // A height of 0 or below covers MATCH_PARENT (-1) and WRAP_CONTENT (-2); an
                // explicit pixel height set earlier is kept.
                layoutParams = OkuruTopBannerView.this.getLayoutParams();
                if (layoutParams != null && layoutParams.height <= 0) {
                    layoutParams.height = imageSize.y;
                    OkuruTopBannerView.this.setLayoutParams(layoutParams);
                }
            }

            // Receivers in the same process get the "topbanner.tap.action" broadcast, with the
            // banner index (not the raw pager position) under the "index" extra.
            pageView.setOnClickListener(v -> {
                Intent openContentIntent = new Intent("topbanner.tap.action");
                openContentIntent.putExtra("index", toBannerIndex(position));
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(openContentIntent);
            });

            // The page must be added to the container here, because the ViewPager only records the
            // returned key.
            container.addView(pageView);

            return pageView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are their own keys, so identity comparison is enough to match a view to its
            // item.
            return view == object;
        }
    }
}

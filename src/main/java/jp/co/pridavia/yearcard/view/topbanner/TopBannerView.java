/*
 * Shows a horizontally paging banner of top-info entries that appears to wrap around in both
 * directions. Each page shows an image whose height follows the aspect ratio of a bitmap, and some
 * pages also show coupon countdowns. Callers pass in a TopInfoList and then a bitmap map.
 * setTopInfoList derives the item count, a virtual page count and a start offset near the middle
 * of that range, and setBitmaps sizes the view before setupAdapter builds or refreshes
 * BannerAdapter. While attached, a Handler reposts autoScrollTask every 3 seconds, and detaching
 * cancels it along with both countdown timers; reattaching rebuilds the pages so the timers start
 * again. BannerAdapter maps each virtual position back to a list index with toRealPosition, and
 * tapping a page sends a local broadcast carrying that entry's fields.
 */
package jp.co.pridavia.yearcard.view.topbanner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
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

import java.util.Map;

import jp.co.pridavia.yearcard.api.data.PromoCouponsResult;
import jp.co.pridavia.yearcard.api.data.UtilsTimeResult;
import jp.co.pridavia.yearcard.jsondata.bean.TopInfoList;
import jp.co.pridavia.yearcard.loader.TopInfoCache;
import jp.co.pridavia.yearcard.prefs.AppPrefs;
import jp.co.pridavia.yearcard.util.TickingCountDownTimer;
import jp.co.pridavia.yearcard.util.TimeFormatter;
import jp.co.pridavia.yearcard.view.CustomTextView;
import jp.co.pridavia.yearcard.view.DisplayUtils;
import jp.co.pridavia.yearcard.view.PageControl;

/**
 * トップバナーのViewクラス
 */
public class TopBannerView extends RelativeLayout {

    /**
     * ViewPager
     */
    private ViewPager viewPager;
    /**
     * ページコントロール
     */
    private PageControl pageControl;
    /**
     * トップバナーのリスト
     */
    private TopInfoList topInfoList;
    /**
     * 最大の配置可能数
     */
    private int maxCount;
    /**
     * 初期表示アイテム
     */
    private int startOffset;
    /**
     * 配置しているアイテム数
     */
    private int itemCount;
    /**
     * ユーザーがスワイプしたかどうか
     */
    private boolean userSwiped;
    /**
     * 画像サイズ
     */
    private Point imageSize;
    /**
     * Adapterが準備が完了したかどうか
     */
    private boolean adapterReady;
    /**
     * 配信終了カウントダウン
     */
    private TickingCountDownTimer distributionTimer = null;
    
    /**
     * クーポン有効期限カウントダウン
     */
    private TickingCountDownTimer expiredTimer = null;

    /**
     * Handlerオブジェクト
     */
    final Handler handler = new Handler();
    /**
     * Runnableオブジェクト(自動スクロール)
     */
    final Runnable autoScrollTask = new Runnable() {
        // Each run advances one page and then reposts itself, so auto-scrolling repeats every 3
        // seconds until removeCallbacks is called with this task.
        @Override
        public void run() {
            if(handler != null) {
                scrollToNext();
                handler.postDelayed(this, 3 * 1000);
            }
        }
    };

    /**
     * コンストラクタ
     *
     * @param context Context
     */
    public TopBannerView(Context context) {
        super(context);
        new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) > 1000f) {
                    int position = viewPager.getCurrentItem();
                    if (velocityX < 0) {
                        position ++;
                    } else {
                        position --;
                    }
                    setItemPosition(position);
                    userSwiped = true;
                }
                return true;
            }
        });
        // Inflation must happen in every constructor, because every later method dereferences
        // viewPager and pageControl without a null check.
        init(null);
    }

    /**
     * コンストラクタ
     *
     * @param context Context
     * @param attrs AttributeSet
     */
    public TopBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) > 1000f) {
                    int position = viewPager.getCurrentItem();
                    if (velocityX < 0) {
                        position ++;
                    } else {
                        position --;
                    }
                    setItemPosition(position);
                    userSwiped = true;
                }
                return true;
            }
        });
        init(attrs);
    }

    /**
     * コンストラクタ
     *
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyleAttr defStyleAttr
     */
    public TopBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) > 1000f) {
                    int position = viewPager.getCurrentItem();
                    if (velocityX < 0) {
                        position ++;
                    } else {
                        position --;
                    }
                    setItemPosition(position);
                    userSwiped = true;
                }
                return true;
            }
        });
        init(attrs);
    }

    /**
     * 初期化処理
     *
     * @param attrs AttributeSet
     */
    private void init(AttributeSet attrs) {
        // The layout is inflated directly into this RelativeLayout, and the pager and indicator
        // are then looked up from it.
        LayoutInflater.from(getContext()).inflate(R.layout.view_top_banner, this);
        viewPager = findViewById(R.id.view_pager_top_banner);
        pageControl = findViewById(R.id.page_control_top_banner);
    }

    /**
     * Adapterを設定する
     */
    public void setupAdapter() {
        // While adapterReady is false and an adapter already exists, the current adapter is only
        // notified, and getItemPosition's POSITION_NONE makes every page rebuild. Otherwise a new
        // BannerAdapter is installed. That happens on the first call, or after updateImageSize or
        // markAdapterReady has set the flag. The indicator and pager are then reset to list item
        // 0, and the flag is cleared so that the next call only refreshes.
        if (!adapterReady && viewPager.getAdapter() != null) {
            viewPager.getAdapter().notifyDataSetChanged();
        } else {
            viewPager.setAdapter(new BannerAdapter());
            // Syncs the indicator with whatever item the fresh adapter starts on before jumping.
            onPageSelected(viewPager.getCurrentItem());
            // A negative position targets startOffset exactly, which is the virtual page of list
            // item 0.
            setItemPosition(-1);
            adapterReady = false;
        }

        // ViewPagerのリスナ設定
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // スクロール中は何もしない
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // ページめくり用のview pagerの状態を制御
            @Override
            public void onPageScrollStateChanged(int state) {
                // Dragging discards the pending auto-scroll and reposts it, so the next automatic
                // step comes a full 3 seconds after the user starts dragging instead of
                // interrupting the drag.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    // ドラッグ開始時にハンドラーから実行用のコードを除去
                    handler.removeCallbacks(autoScrollTask);
                    // 削除後改めて実行用のコード登録
                    handler.postDelayed(autoScrollTask, 3 * 1000);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Forwards to the outer method so that swipes and programmatic moves update the
                // indicator the same way.
                TopBannerView.this.onPageSelected(position);
            }
        });
    }

    /**
     * 次のアイテムに移動
     */
    private void scrollToNext() {
        // Without an adapter there is no page count to move within.
        if(viewPager.getAdapter() == null) {
            return;
        }
        // This is the absolute virtual index of the next page.
        int position = viewPager.getCurrentItem() + 1;
        // setItemPosition takes an offset from startOffset, so startOffset is subtracted here.
        // With 3 items, startOffset is 1073741823; if the current page is 1073741824, position
        // becomes 1073741825 and the offset passed is 2.
        setItemPosition(position - startOffset);
        // The indicator is set directly from the target index, so continuing the example,
        // 1073741825 % 3 gives 2.
        pageControl.selectPage(toRealPosition(position));
    }

    /**
     * 指定されたポジションを実際の表示上のポジションに変換する
     */
    private int toRealPosition(int position) {
        // An empty list would make the modulo below divide by zero, so index 0 is returned
        // instead.
        if(itemCount == 0) {
            return 0;
        }
        // This maps a virtual page to a list index, so with 3 items, pages 1073741823, 1073741824
        // and 1073741825 map to 0, 1 and 2.
        return position % itemCount;
    }

    /**
     * PageControlを設定する
     *
     * @param pageControl PageControl
     */
    public void setPageControl(PageControl pageControl) {
        // Replaces the indicator found during inflation with the caller's instance, then sets up
        // the adapter so that the new indicator gets a selected page.
        this.pageControl = pageControl;
        setupAdapter();
    }

    /**
     * ページコントロールを指定ポジションに合わせる
     */
    void onPageSelected(int position) {
        // The list index is clamped to the indicator's count because the indicator may have been
        // sized for a previous list. For example, index 4 with an indicator count of 3 selects 2.
        int offset = toRealPosition(position);
        if(offset >= pageControl.getCount()) {
            offset = pageControl.getCount() - 1;
        }
        // If the indicator count is 0, the clamp above gives -1, and no page is selected.
        if(offset >= 0) {
            pageControl.selectPage(offset);
        }
    }

    /**
     * AutoScrollを開始する
     */
    public void startAutoScroll() {
        // A single-entry list has getCount 1, so it never auto-scrolls. Removing the callback
        // before posting keeps repeated calls from stacking several scroll loops.
        if (viewPager.getAdapter() != null && viewPager.getAdapter().getCount() > 1) {
            handler.removeCallbacks(autoScrollTask);
            handler.postDelayed(autoScrollTask, 3 * 1000);
        }
    }

    /**
     * AutoScrollを停止する
     */
    public void stopAutoScroll() {
        // The timers are nulled after being canceled so that instantiateItem can tell no countdown
        // is running and create a fresh one.
        handler.removeCallbacks(autoScrollTask);
        if(distributionTimer != null) {
            distributionTimer.cancel();
            distributionTimer = null;
        }
        
        if(expiredTimer != null) {
            expiredTimer.cancel();
            expiredTimer = null;
        }
    }

    /**
     * Attachされた時に呼ばれる
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes auto-scrolling, which onDetachedFromWindow stopped.
        startAutoScroll();
        // Rebuilds the pages so countdown timers stopped on detach are created again.
        if (viewPager.getAdapter() != null) {
            viewPager.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Detachされた時に呼ばれる
     */
    @Override
    protected void onDetachedFromWindow() {
        // Stops the handler loop and both timers before the view leaves the window, so no callback
        // touches detached pages.
        stopAutoScroll();
        super.onDetachedFromWindow();
    }

    /**
     * ビットマップを設定する
     *
     * @param bitmaps ビットマップのマップ
     */
    public void setBitmaps(Map<String, Bitmap> bitmaps) {
        // Delegates with reloadAdapter set to true, so the pages are rebuilt with the new images.
        setBitmaps(bitmaps, true);
    }

    /**
     * ビットマップを設定する
     *
     * @param bitmaps ビットマップマップ
     * @param reloadAdapter Adapterをリロードするかどうか
     */
    public void setBitmaps(Map<String, Bitmap> bitmaps, boolean reloadAdapter) {
        // Bitmaps passed before any list has been set are dropped, so setTopInfoList has to come
        // first.
        if (topInfoList != null) {
            topInfoList.bitmaps = bitmaps;
            // updateImageSize runs before setupAdapter. If the map is not empty, it sets
            // adapterReady to true, so the following setupAdapter installs a new adapter instead
            // of only notifying the old one.
            updateImageSize();
            if (reloadAdapter) {
                setupAdapter();
            }
        }
    }

    /**
     * ViewPagerのアイテムのポジションを設定して表示する
     *
     * @param position Position
     */
    public void setItemPosition(int position) {
        // position is relative to startOffset, while the comparison uses the pager's absolute
        // index.
        if(position != viewPager.getCurrentItem()) {
            int offset;
            // Any negative value means the start of the list.
            if (position < 0) {
                offset = startOffset;
            } else {
                // For example, with startOffset 1073741823 and position 2, the pager smoothly
                // scrolls to 1073741825.
                offset = startOffset + position;
            }
            viewPager.setCurrentItem(offset, true);
        }
    }

    /**
     * トップバナーリストを設定する
     *
     * @param topInfoList TopInfoList
     */
    public void setTopInfoList(TopInfoList topInfoList) {
        // Delegates with reloadAdapter set to true.
        setTopInfoList(topInfoList, true);
    }

    /**
     * トップバナーリストを設定する
     *
     * @param topInfoList TopInfoList
     * @param reloadAdapter Adapterをリロードするかどうか
     */
    public void setTopInfoList(TopInfoList topInfoList, boolean reloadAdapter) {
        // The field is assigned even for null. A null list then returns early, leaving itemCount,
        // maxCount and startOffset at their previous values.
        this.topInfoList = topInfoList;
        if (topInfoList == null) {
            return;
        }
        itemCount = topInfoList.topInfos.size();
        // An empty list clears maxCount so the adapter has no pages, and returns before
        // startOffset is set. It also skips updatePageCount, so the indicator keeps its previous state.
        if(itemCount == 0) {
            maxCount = 0;
            if (reloadAdapter) {
                setupAdapter();
            }
            return;
        }
        // One entry gets exactly one page, so it cannot wrap. Two or more entries get
        // Integer.MAX_VALUE virtual pages, which toRealPosition folds back onto the list.
        if(itemCount == 1) {
            maxCount = 1;
        } else {
            maxCount = Integer.MAX_VALUE;
        }
        // Halving places the start near the middle of the range so the user can scroll backwards a
        // long way. Multiplying back by itemCount makes startOffset a multiple of the count, so it
        // maps to list index 0. With 3 items: 2147483647 / 3 = 715827882, / 2 = 357913941, × 3 =
        // 1073741823.
        startOffset = Integer.MAX_VALUE / itemCount / 2 * itemCount;
        // The indicator is sized before the adapter reload so that onPageSelected's clamp uses the
        // new count.
        updatePageCount();
        if (reloadAdapter) {
            setupAdapter();
        }
    }

    /**
     * ページングの数を更新する
     */
    public void updatePageCount() {
        // The indicator shows only when there are more than one entry and more than one bitmap.
        // For example, 3 entries with a null bitmap map hide it. topInfos is dereferenced here, so
        // a set list must carry a non-null topInfos.
        boolean pageControlVisible =  (topInfoList != null && topInfoList.topInfos.size() > 1)
                && (topInfoList.bitmaps != null && topInfoList.bitmaps.size() > 1);
        if (pageControlVisible) {
            pageControl.setCount(topInfoList.topInfos.size());
            pageControl.setVisibility(VISIBLE);
        } else {
            pageControl.setVisibility(GONE);
        }
    }

    /**
     * 画像サイズを更新する
     */
    public void updateImageSize() {
        // Without bitmaps there is no aspect ratio to use, so the size, the indicator and
        // adapterReady are all left unchanged. The caller must have set topInfoList, since it is
        // dereferenced here.
        if (topInfoList.bitmaps == null || topInfoList.bitmaps.size() <= 0) {
            return;
        }
        // アスペクト比計算
        Bitmap bitmap = topInfoList.bitmaps.values().iterator().next();
        int width = getWidth();
        // Before the first layout, getWidth returns 0, so the full display width is used instead.
        if(width <= 0) {
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        }
        // Height follows the bitmap's aspect ratio. For a 1080×540 bitmap the ratio is 2.0, so a
        // width of 1440 gives imageSize 1440×720.
        float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
        imageSize = new Point(width, (int) (width / ratio));

        // サイズをView自身とViewPagerの縦幅として適用する
        ViewGroup.LayoutParams param = getLayoutParams();
        // This view has no layout params until it has been added to a parent, so that case is
        // skipped.
        if (param != null) {
            param.height = imageSize.y;
            setLayoutParams(param);
        }
        // The pager's params come from the inflated layout and are assumed present.
        param = viewPager.getLayoutParams();
        param.height = imageSize.y;
        viewPager.setLayoutParams(param);

        // The bitmap count affects the indicator's visibility, so it is recomputed now that
        // bitmaps are known.
        updatePageCount();
        // Makes the next setupAdapter call install a new adapter so that pages pick up the new
        // size.
        adapterReady = true;
    }

    /**
     * Adapter準備完了のフラグを設定する
     */
    public void markAdapterReady() {
        // Lets callers force the next setupAdapter call to create a fresh adapter instead of
        // notifying the current one.
        adapterReady = true;
    }

    /**
     * Builds each banner page on demand from the outer view's state (topInfoList, imageSize,
     * maxCount and the two timers) and owns no list data of its own.
     */
    private class BannerAdapter extends PagerAdapter {

        /**
         * LayoutInflater
         */
        LayoutInflater inflater;

        /**
         * デバイスのデバイス密度
         */
        private float density = 0f;


        public BannerAdapter() {
            // The inflater is taken from the outer view's context and is reused for every page.
            inflater = LayoutInflater.from(getContext());
        }

        /**
         * density is filled once, using 0 as the not-yet-computed marker.
         */
        private void setupDensity() {
            // デバイス密度設定
            if (density == 0) {
                WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);
                density = outMetrics.density;
            }
        }

        @Override
        public int getCount() {
            // 0 for an empty list, 1 for a single entry and Integer.MAX_VALUE otherwise, as set by
            // setTopInfoList.
            return maxCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // Each page's key object is the page view itself, which is what instantiateItem
            // returns.
            return view == obj;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page is inflated without a parent and added to the container at the end of this
            // method.
            final View view = inflater.inflate(R.layout.list_select_template_banner, null);
            // Re-enabled on every build, because an expired coupon countdown disables the page.
            view.setEnabled(true);
            // The list index is captured once, both for the tag and for the click handler below.
            final int realPosition = toRealPosition(position);
            // The tag stores the list index of the page.
            view.setTag(realPosition);

            // Throws if the list is empty, but getCount is 0 in that case, so the pager requests
            // no page.
            final TopInfoList.TopInfo topInfo = topInfoList.topInfos.get(realPosition);
            ImageView imageView = view.findViewById(R.id.image_select_template_content);
            View contentLayout = view.findViewById(R.id.layout_select_template_content);
            // The image is set only when the map has a non-null bitmap under this entry's
            // imageName; otherwise the image view keeps its inflated state.
            if (topInfoList.bitmaps != null && topInfoList.bitmaps.containsKey(topInfo.imageName)) {
                Bitmap bitmap = topInfoList.bitmaps.get(topInfo.imageName);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    // The first page built with a bitmap sizes the banner if setBitmaps has not
                    // done so yet.
                    if (imageSize == null) {
                        updateImageSize();
                    }
                }
            }
            
            setupDensity();
            
            // 配信終了カウントダウンタイマー表示
            ConstraintLayout distributionEndCountdownLayout = view.findViewById(R.id.coupons_distribution_end_countdown_layout);
            LinearLayout distributionCountdownHourLayout = view.findViewById(R.id.coupons_distribution_end_countdown_hour_layout);
            LinearLayout distributionCountdownMinuteLayout = view.findViewById(R.id.coupons_distribution_end_countdown_minute_layout);
            LinearLayout distributionCountdownSecondLayout = view.findViewById(R.id.coupons_distribution_end_countdown_second_layout);
            CustomTextView distributionCountdownHourTextView = view.findViewById(R.id.coupons_distribution_end_countdown_hour_text);
            TextView distributionCountdownHourUnitTextView = view.findViewById(R.id.coupons_distribution_end_countdown_hour_unit_text);
            CustomTextView distributionCountdownMinuteTextView = view.findViewById(R.id.coupons_distribution_end_countdown_minute_text);
            TextView distributionCountdownMinuteUnitTextView = view.findViewById(R.id.coupons_distribution_end_countdown_minute_unit_text);
            CustomTextView distributionCountdownSecondTextView = view.findViewById(R.id.coupons_distribution_end_countdown_second_text);
            TextView distributionCountdownSecondUnitTextView = view.findViewById(R.id.coupons_distribution_end_countdown_second_unit_text);
            TextView distributionEndErrorText = view.findViewById(R.id.coupons_distribution_end_error_text);

            // sizeRate scales resource dimensions by the screen width in dp relative to 360 dp.
            // For example, a 411-dp-wide screen gives about 1.14, so a 20-px dimension becomes
            // about 22.8 px.
            Point size = DisplayUtils.getDisplaySize(getContext());

            float dpWidth = DisplayUtils.pxToDp(getContext(), size.x);
            float sizeRate = dpWidth / 360.0f;

            // transitionPage must be non-null for this comparison. Pages with the value
            // "countDownStart" show the distribution-end countdown.
            if(topInfo.transitionPage.equals("countDownStart")) {
                // getDimension and getDimensionPixelSize return pixels, which is why the text
                // sizes below use COMPLEX_UNIT_PX.
                float distributionCountdownTextSizeDp = getContext().getResources().getDimension(R.dimen.coupons_countdown_time_text_size);
                float distributionCountdownUnitTextSizeDp = getContext().getResources().getDimension(R.dimen.coupons_countdown_time_unit_text_size);
                int distributionCountdownTextPaddingBottom = getContext().getResources().getDimensionPixelSize(R.dimen.coupons_countdown_text_bottom_padding);
                int distributionCountdownUnitTextPaddingLeft = getContext().getResources().getDimensionPixelSize(R.dimen.coupons_countdown_unit_text_left_padding);
                int distributionCountdownHourTextPaddingLeft = getContext().getResources().getDimensionPixelSize(R.dimen.coupons_countdown_hour_text_left_padding);
                int distributionCountdownMinuteTextPaddingLeft = getContext().getResources().getDimensionPixelSize(R.dimen.coupons_countdown_minute_text_left_padding);
                int distributionCountdownSecondTextPaddingRight = getContext().getResources().getDimensionPixelSize(R.dimen.coupons_countdown_second_text_right_padding);

                distributionEndCountdownLayout.setPadding(0, 0, 0,  (int)(distributionCountdownTextPaddingBottom * sizeRate));
                distributionCountdownHourLayout.setPadding(0, 0, (int)(distributionCountdownHourTextPaddingLeft * sizeRate), 0);
                distributionCountdownMinuteLayout.setPadding(0, 0, (int)(distributionCountdownMinuteTextPaddingLeft * sizeRate), 0);
                distributionCountdownSecondLayout.setPadding(0, 0, (int)(distributionCountdownSecondTextPaddingRight * sizeRate), 0);

                distributionCountdownHourUnitTextView.setPadding((int)(distributionCountdownUnitTextPaddingLeft * sizeRate), 0, 0, 0);
                distributionCountdownMinuteUnitTextView.setPadding((int)(distributionCountdownUnitTextPaddingLeft * sizeRate), 0, 0, 0);
                distributionCountdownSecondUnitTextView.setPadding((int)(distributionCountdownUnitTextPaddingLeft * sizeRate), 0, 0, 0);

                distributionCountdownHourTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, distributionCountdownTextSizeDp * sizeRate);
                distributionCountdownHourUnitTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, distributionCountdownUnitTextSizeDp * sizeRate);

                distributionCountdownMinuteTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, distributionCountdownTextSizeDp * sizeRate);
                distributionCountdownMinuteUnitTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, distributionCountdownUnitTextSizeDp * sizeRate);

                distributionCountdownSecondTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, distributionCountdownTextSizeDp * sizeRate);
                distributionCountdownSecondUnitTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, distributionCountdownUnitTextSizeDp * sizeRate);


                // 配信終了のカウントダウン再開
                UtilsTimeResult utilsTimeResult = AppPrefs.getServerTimeResult(getContext());

                // If the saved server time is marked as an error, the countdown block is hidden
                // and the error text is shown at a scaled size instead.
                if(utilsTimeResult.isServerTimeError) {
                    float distributionEndErrorTextSizeDp = getContext().getResources().getDimension(R.dimen.coupons_distribution_end_error_text_size);
                    float distributionEndErrorTextBottomPaddingDp = getContext().getResources().getDimension(R.dimen.coupons_distribution_end_error_text_bottom_padding);
                    float distributionEndErrorTextRightPaddingDp = getContext().getResources().getDimension(R.dimen.coupons_distribution_end_error_text_right_padding);

                    distributionEndCountdownLayout.setVisibility(View.GONE);
                    distributionEndErrorText.setVisibility(View.VISIBLE);

                    distributionEndErrorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, distributionEndErrorTextSizeDp * sizeRate);
                    distributionEndErrorText.setPadding(0, 0, (int)(distributionEndErrorTextRightPaddingDp * sizeRate), (int)(distributionEndErrorTextBottomPaddingDp * sizeRate));
                } else {
                    // Whichever branch ran last decides which distribution view stays visible, so
                    // the error text is hidden explicitly here.
                    distributionEndErrorText.setVisibility(View.GONE);
                    // The cached remaining time is written on every tick, so a rebuilt page
                    // resumes from the last value. A negative value means nothing has been saved
                    // yet.
                    long restTime = TopInfoCache.getInstance(getContext()).lastUpdateTime;

                    // 前回の時間を取得
                    UtilsTimeResult previousUtilsTimeResult = AppPrefs.getFirstServerTimeResult(getContext());

                    if(utilsTimeResult.serverTime != null) {
                        // 保存された残時間がなければ、サーバー時間から計算する
                        if(restTime < 0 && previousUtilsTimeResult.serverTime != null) {
                            // The two server times are parsed with the same pattern, which
                            // includes a zone offset.
                            long currentTime = TimeFormatter.parseServerTime(utilsTimeResult.serverTime, "yyyy-MM-dd HH:mm:ssZZZZZ");
                            long previousTime = TimeFormatter.parseServerTime(previousUtilsTimeResult.serverTime, "yyyy-MM-dd HH:mm:ssZZZZZ");
                            // The remaining time is 86,400,000 ms (24 h) minus the time elapsed
                            // since the first saved server time. If 5.5 h have elapsed (19,800,000
                            // ms), the result is 66,600,000 ms, which is 18.5 h.
                            restTime = 86400000L - (currentTime - previousTime);
                            // A window already over 24 h is clamped to 0 and cached as 0. Since 0
                            // is not negative, later builds use the cache instead of recomputing.
                            if(restTime < 0) {
                                // 残時間が負なら0にする
                                TopInfoCache.getInstance(getContext()).lastUpdateTime = 0;
                                restTime = 0;
                            }
                        }
                    }

                    // One timer field serves the whole banner, so instantiating another countdown
                    // page cancels the previous page's timer. The new timer updates every page
                    // currently in the pager.
                    if(distributionTimer != null) {
                        distributionTimer.cancel();
                        distributionTimer = null;
                    }

                    // カウントダウン事項
                    distributionTimer = new TickingCountDownTimer(restTime,  1000) {
                        @Override
                        public void onTimeLeft(long millisUntilTimeLeft) {
                            // Each tick stores the remaining time in the shared cache and writes
                            // the same hours, minutes and seconds into every page currently held
                            // by the pager.
                            TopInfoCache.getInstance(getContext()).lastUpdateTime = millisUntilTimeLeft;
                            String hour = TimeFormatter.formatHours(millisUntilTimeLeft);
                            String minute = TimeFormatter.formatMinutes(millisUntilTimeLeft);
                            String second = TimeFormatter.formatSeconds(millisUntilTimeLeft);
                            // Every child holds these IDs because all pages come from the same
                            // inflated layout in this method.
                            for (int i = 0; i < viewPager.getChildCount(); i++) {
                                View page = viewPager.getChildAt(i);
                                ((CustomTextView) page.findViewById(R.id.coupons_distribution_end_countdown_hour_text)).setText(hour);
                                ((CustomTextView) page.findViewById(R.id.coupons_distribution_end_countdown_minute_text)).setText(minute);
                                ((CustomTextView) page.findViewById(R.id.coupons_distribution_end_countdown_second_text)).setText(second);
                            }
                        }
                    };

                    distributionEndCountdownLayout.setVisibility(View.VISIBLE);

                    // The texts are filled before the timer starts, so the page shows the current
                    // value without waiting for the first tick.
                    String hour = TimeFormatter.formatHours(restTime);
                    String minute = TimeFormatter.formatMinutes(restTime);
                    String second = TimeFormatter.formatSeconds(restTime);

                    distributionCountdownHourTextView.setText(hour);
                    distributionCountdownMinuteTextView.setText(minute);
                    distributionCountdownSecondTextView.setText(second);
                    distributionTimer.start();
                }
            } else {
                // Entries of any other type hide both the countdown and its error text.
                distributionEndCountdownLayout.setVisibility(View.GONE);
                distributionEndErrorText.setVisibility(View.GONE);
            }
            
            // クーポンコードテキスト表示
            TextView couponsCodeText = view.findViewById(R.id.coupons_code_text);
            
            // 有効期限カウントダウンタイマー表示
            ConstraintLayout expiredAtLayout = view.findViewById(R.id.coupons_end_time_layout);
            LinearLayout couponsExpiredAtDayLayout = view.findViewById(R.id.coupons_expired_at_day_layout);
            LinearLayout couponsExpiredAtSecondLayout = view.findViewById(R.id.coupons_expired_at_second_layout);
            CustomTextView couponsExpiredAtDayText = view.findViewById(R.id.coupons_expired_at_day_text);
            TextView couponsExpiredAtDayUnitText = view.findViewById(R.id.coupons_expired_at_day_unit_text);
            CustomTextView couponsExpiredAtHourText = view.findViewById(R.id.coupons_expired_at_hour_text);
            TextView couponsExpiredAtHourUnitText = view.findViewById(R.id.coupons_expired_at_hour_unit_text);
            CustomTextView couponsExpiredAtMinuteText = view.findViewById(R.id.coupons_expired_at_minute_text);
            TextView couponsExpiredAtMinuteUnitText = view.findViewById(R.id.coupons_expired_at_minute_unit_text);
            CustomTextView couponsExpiredAtSecondText = view.findViewById(R.id.coupons_expired_at_second_text);
            TextView couponsExpiredAtSecondUnitText = view.findViewById(R.id.coupons_expired_at_second_unit_text);
            TextView couponsExpiredAtErrorText = view.findViewById(R.id.coupons_expired_at_error_text);

            // Pages with "countDownOrder" show the coupon code and its expiry countdown.
            if(topInfo.transitionPage.equals("countDownOrder")) {
                expiredAtLayout.setVisibility(View.VISIBLE);
                couponsCodeText.setVisibility(View.VISIBLE);

                float expiredCountdownTextSizeDp = getContext().getResources().getDimension(R.dimen.coupons_expired_countdown_time_text_size);
                float expiredCountdownUnitTextSizeDp = getContext().getResources().getDimension(R.dimen.coupons_expired_countdown_time_unit_text_size);
                int expiredCountdownTextPaddingBottom = getContext().getResources().getDimensionPixelSize(R.dimen.coupons_expired_countdown_text_bottom_padding);
                int expiredCountdownDayTextPaddingLeft = getContext().getResources().getDimensionPixelSize(R.dimen.coupons_countdown_expired_day_text_left_padding);
                int expiredCountdownSecondTextPaddingRight = getContext().getResources().getDimensionPixelSize(R.dimen.coupons_countdown_expired_second_text_right_padding);
                int expiredCountdownUnitTextPaddingLeft = getContext().getResources().getDimensionPixelSize(R.dimen.coupons_expired_countdown_unit_text_left_padding);
                int expiredCountdownUnitTextPaddingRight = getContext().getResources().getDimensionPixelSize(R.dimen.coupons_expired_countdown_unit_text_right_padding);
                int expiredCountdownSecondUnitTextPaddingRight = getContext().getResources().getDimensionPixelSize(R.dimen.coupons_expired_countdown_second_text_right_padding);

                expiredAtLayout.setPadding(0, 0, 0,  (int)(expiredCountdownTextPaddingBottom * sizeRate));
                couponsExpiredAtDayLayout.setPadding((int)(expiredCountdownDayTextPaddingLeft * sizeRate), 0, 0, 0);
                couponsExpiredAtSecondLayout.setPadding(0, 0, (int)(expiredCountdownSecondTextPaddingRight * sizeRate), 0);

                couponsExpiredAtDayUnitText.setPadding((int)(expiredCountdownUnitTextPaddingLeft * sizeRate), 0, (int)(expiredCountdownUnitTextPaddingRight * sizeRate), 0);
                couponsExpiredAtHourUnitText.setPadding((int)(expiredCountdownUnitTextPaddingLeft * sizeRate), 0, (int)(expiredCountdownUnitTextPaddingRight * sizeRate), 0);
                couponsExpiredAtMinuteUnitText.setPadding((int)(expiredCountdownUnitTextPaddingLeft * sizeRate), 0, (int)(expiredCountdownUnitTextPaddingRight * sizeRate), 0);
                couponsExpiredAtSecondUnitText.setPadding((int)(expiredCountdownUnitTextPaddingLeft * sizeRate), 0, (int)(expiredCountdownSecondUnitTextPaddingRight * sizeRate), 0);

                couponsExpiredAtDayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, expiredCountdownTextSizeDp * sizeRate);
                couponsExpiredAtDayUnitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, expiredCountdownUnitTextSizeDp * sizeRate);

                couponsExpiredAtHourText.setTextSize(TypedValue.COMPLEX_UNIT_PX, expiredCountdownTextSizeDp * sizeRate);
                couponsExpiredAtHourUnitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, expiredCountdownUnitTextSizeDp * sizeRate);

                couponsExpiredAtMinuteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, expiredCountdownTextSizeDp * sizeRate);
                couponsExpiredAtMinuteUnitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, expiredCountdownUnitTextSizeDp * sizeRate);

                couponsExpiredAtSecondText.setTextSize(TypedValue.COMPLEX_UNIT_PX, expiredCountdownTextSizeDp * sizeRate);
                couponsExpiredAtSecondUnitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, expiredCountdownUnitTextSizeDp * sizeRate);
                
                {
                    // クーポン有効期限のカウントダウン開始
                    UtilsTimeResult utilsTimeResult = AppPrefs.getServerTimeResult(getContext());
                    
                    // クーポンの情報を取得
                    PromoCouponsResult promoCouponsResult = AppPrefs.loadPromoCoupons(getContext());
                    
                    // 有効期限表示が出来なければ
                    if(promoCouponsResult.isExpiredAtError  || utilsTimeResult.isServerTimeError) {
                        // Either a coupon expiry error or a server time error hides both the
                        // countdown and the code and shows a scaled error text instead.
                        float couponsExpiredAtErrorTextSizeDp = getContext().getResources().getDimension(R.dimen.coupons_expired_at_error_text_size);
                        float couponsExpiredAtErrorTextBottomPaddingDp = getContext().getResources().getDimension(R.dimen.coupons_expired_at_error_text_bottom_padding);
                        float couponsExpiredAtErrorTextRightPaddingDp = getContext().getResources().getDimension(R.dimen.coupons_expired_at_error_text_right_padding);

                        expiredAtLayout.setVisibility(View.GONE);
                        couponsCodeText.setVisibility(View.GONE);
                        couponsExpiredAtErrorText.setVisibility(View.VISIBLE);

                        couponsExpiredAtErrorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, couponsExpiredAtErrorTextSizeDp * sizeRate);
                        couponsExpiredAtErrorText.setPadding(0, 0, (int)(couponsExpiredAtErrorTextRightPaddingDp * sizeRate), (int)(couponsExpiredAtErrorTextBottomPaddingDp * sizeRate));
                    } else {
                        // As with the distribution countdown, lastCheckTime holds the last ticked
                        // value, and a negative value means nothing has been saved.
                        couponsExpiredAtErrorText.setVisibility(View.GONE);

                        long restTime = TopInfoCache.getInstance(getContext()).lastCheckTime;

                        // Without a server time or a coupon code, restTime stays at the cached
                        // value.
                        if(utilsTimeResult.serverTime != null && promoCouponsResult.code != null) {
                            // クーポンコードの有効期限が出てくる場合
                            if (promoCouponsResult.expiredAt != null) {
                                // 保存された残時間がなければ、有効期限から計算する
                                if(restTime < 0) {
                                    // サーバー時間から残時間を計算する
                                    long expiredAtTime = TimeFormatter.parseServerTime(promoCouponsResult.expiredAt, "yyyy/MM/dd HH:mm:ss");
                                    // The two times are parsed with different patterns: the expiry
                                    // pattern has no zone and the server time pattern has an
                                    // offset. The remaining time is their difference; for example,
                                    // an expiry 3 days after the server time gives 259,200,000 ms.
                                    long currentTime = TimeFormatter.parseServerTime(utilsTimeResult.serverTime, "yyyy-MM-dd HH:mm:ssZZZZZ");
                                    restTime = expiredAtTime - currentTime;

                                    // A past expiry is clamped to 0, cached so that later builds
                                    // skip this calculation, and the page is disabled.
                                    if (restTime < 0) {
                                        // 有効期限切れなら無効化する
                                        TopInfoCache.getInstance(getContext()).lastCheckTime = 0;
                                        restTime = 0;
                                        view.setEnabled(false);
                                    }
                                }
                            }
                        }

                        // Only one expiry timer exists for the whole banner, so building another
                        // such page cancels the previous page's countdown.
                        if(expiredTimer != null) {
                            expiredTimer.cancel();
                            expiredTimer = null;
                        }

                        // カウントダウン事項
                        expiredTimer = new TickingCountDownTimer(restTime,  1000) {
                            @Override
                            public void onTimeLeft(long millisUntilTimeLeft) {
                                // Unlike the distribution timer, this callback updates only the
                                // text views of the page that created it.
                                TopInfoCache.getInstance(getContext()).lastCheckTime = millisUntilTimeLeft;
                                String day = TimeFormatter.formatDays(millisUntilTimeLeft);
                                String hour = TimeFormatter.formatHours(millisUntilTimeLeft);
                                String minute = TimeFormatter.formatMinutes(millisUntilTimeLeft);
                                String second = TimeFormatter.formatSeconds(millisUntilTimeLeft);
                                couponsExpiredAtDayText.setText(day);
                                couponsExpiredAtHourText.setText(hour);
                                couponsExpiredAtMinuteText.setText(minute);
                                couponsExpiredAtSecondText.setText(second);
                                
                                // Reaching zero while the page is shown disables that page, just
                                // as an already-expired coupon does at build time.
                                if(millisUntilTimeLeft <= 0) {
                                    // 有効期限が切れたら、無効化
                                    view.setEnabled(false);
                                }
                            }
                        };
                        
                        // コード表示
                        float couponsCodeTextSizeDp = getContext().getResources().getDimension(R.dimen.coupons_code_text_size);
                        // The code text is scaled by sizeRate like the countdown.
                        int couponsCodeTextBottomPadding = getContext().getResources().getDimensionPixelSize(R.dimen.coupons_code_text_bottom_padding);
                        int couponsCodeTextLeftPadding = getContext().getResources().getDimensionPixelSize(R.dimen.coupons_code_text_left_padding);
                        
                        couponsCodeText.setText(promoCouponsResult.code);
                        couponsCodeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, couponsCodeTextSizeDp * sizeRate);
                        couponsCodeText.setPadding((int)(couponsCodeTextLeftPadding * sizeRate), 0, 0, (int)(couponsCodeTextBottomPadding * sizeRate));

                        // The first values are set before start so the page does not wait a tick
                        // to show them.
                        String day = TimeFormatter.formatDays(restTime);
                        String hour = TimeFormatter.formatHours(restTime);
                        String minute = TimeFormatter.formatMinutes(restTime);
                        String second = TimeFormatter.formatSeconds(restTime);

                        couponsExpiredAtDayText.setText(day);
                        couponsExpiredAtMinuteText.setText(minute);
                        couponsExpiredAtHourText.setText(hour);
                        couponsExpiredAtSecondText.setText(second);
                        expiredTimer.start();
                    }
                }
            } else {
                // Entries of any other type hide the code, the countdown and the expiry error
                // text.
                expiredAtLayout.setVisibility(View.GONE);
                couponsCodeText.setVisibility(View.GONE);
                couponsExpiredAtErrorText.setVisibility(View.GONE);
            }

            // Page content takes the image height. The banner's own height is set here only when
            // it has not been given a positive one yet.
            if(imageSize != null) {
                // テンプレートの縦幅を画像サイズに合わせる
                ViewGroup.LayoutParams param = contentLayout.getLayoutParams();
                param.height = imageSize.y;
                contentLayout.setLayoutParams(param);

                param = getLayoutParams();
                if(param != null && param.height <= 0) {
                    param.height = imageSize.y;
                    setLayoutParams(param);
                }
            }

            // The entry is read again from topInfoList when the tap happens, using the captured
            // list index.
            view.setOnClickListener(v -> {
                TopInfoList.TopInfo info = topInfoList.topInfos.get(realPosition);
                // Listeners registered with LocalBroadcastManager for "topbanner.tap.action"
                // receive the entry's note, type, transitionPage and imageName.
                Intent intent = new Intent("topbanner.tap.action");
                intent.putExtra("note", info.note);
                intent.putExtra("type", info.type);
                intent.putExtra("transitionPage", info.transitionPage);
                intent.putExtra("imageName", info.imageName);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            });
            // Adding the page to the container is required; the pager shows only views that
            // instantiateItem has added.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the page view returned by instantiateItem, so it is removed directly.
            container.removeView((View)object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Has every page rebuilt on a data change, so the pager keeps its current index.
            return POSITION_NONE;
        }
    }
}

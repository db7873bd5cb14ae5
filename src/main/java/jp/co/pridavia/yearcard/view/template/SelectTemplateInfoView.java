/*
 * Shows a horizontally paged banner of category info items; each page shows the bitmap keyed by
 * the item's image name and sends a local broadcast when tapped. Callers supply the items and
 * bitmaps through setInfoList and setBitmaps. The first bitmap's aspect ratio sets the view
 * height, and updateAdapter then builds or refreshes the pager adapter. While the view is
 * attached, a handler advances the pages every 3 seconds, wrapping to the first. The host feeds
 * touch events in through handleTouch, which drags pages by hand, snaps to the nearest page on
 * release and steps one page on a fling.
 */
package jp.co.pridavia.yearcard.view.template;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import io.fogl.nenga.R;

import java.util.List;
import java.util.Map;

import jp.co.pridavia.yearcard.jsondata.bean.ChildCategoryList;
import jp.co.pridavia.yearcard.view.PageControl;

public class SelectTemplateInfoView extends RelativeLayout {
    /**
     * Decoded banner images keyed by the image name in each info item; they also set the page
     * height.
     */
    private Map<String, Bitmap> bitmaps;
    private List<? extends ChildCategoryList.CategoryBaseInfo> infoList;
    /**
     * Set once a height has been computed, so the next updateAdapter builds a fresh adapter whose
     * pages use the new size.
     */
    private boolean adapterReady;

    private Point imageSize;
    private ViewPager viewPager;
    private PageControl pageControl;
    private GestureDetector gestureDetector;
    /**
     * The previous touch point of the current gesture, or null between gestures; drag distances
     * are measured against it.
     */
    private PointF lastTouch;
    /**
     * Set by a fling so that the release handling does not snap to the nearest page and override
     * the page the fling chose.
     */
    private boolean itemFlung = false;
    final Handler handler = new Handler();
    /**
     * After each advance the task reschedules itself for 3000 ms later. startAutoScroll adds it
     * and stopAutoScroll removes it.
     */
    final Runnable autoScrollTask = new Runnable() {
        @Override public void run() {
            if (handler != null) {
                advanceItem();
                handler.postDelayed(this, 3000);
            }
        }
    };

    /**
     * All three constructors install the same fling detector before inflating the layout.
     */
    public SelectTemplateInfoView(Context context) {
        super(context);
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A horizontal fling faster than 1000 pixels per second moves one page: leftward
                // to the next page, rightward to the previous one, clamped to the first and last
                // page.
                if (Math.abs(velocityX) > 1000) {
                    int position = viewPager.getCurrentItem();
                    if (velocityX < 0) { // left
                        if (++position >= viewPager.getAdapter().getCount()) {
                            position = viewPager.getAdapter().getCount() - 1;
                        }
                    } else { // right
                        if (--position < 0) {
                            position = 0;
                        }
                    }
                    setItemPosition(position);
                    itemFlung = true;
                }
                return true;
            }
        });
        initView(null);
    }

    public SelectTemplateInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) > 1000) {
                    int position = viewPager.getCurrentItem();
                    if (velocityX < 0) { // left
                        if (++position >= viewPager.getAdapter().getCount()) {
                            position = viewPager.getAdapter().getCount() - 1;
                        }
                    } else { // right
                        if (--position < 0) {
                            position = 0;
                        }
                    }
                    setItemPosition(position);
                    itemFlung = true;
                }
                return true;
            }
        });
        initView(attrs);
    }

    public SelectTemplateInfoView(Context context, AttributeSet attrs, int defStyleRes) {
        super(context, attrs, defStyleRes);
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) > 1000) {
                    int position = viewPager.getCurrentItem();
                    if (velocityX < 0) { // left
                        if (++position >= viewPager.getAdapter().getCount()) {
                            position = viewPager.getAdapter().getCount() - 1;
                        }
                    } else { // right
                        if (--position < 0) {
                            position = 0;
                        }
                    }
                    setItemPosition(position);
                    itemFlung = true;
                }
                return true;
            }
        });
        initView(attrs);
    }

    private void initView(AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_select_template_header, this);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        pageControl = (PageControl) findViewById(R.id.page_control);
    }

    /**
     * Moves one page forward and wraps past the last page to page 0; with 3 pages the order is 0,
     * 1, 2, 0.
     */
    private void advanceItem() {
        if (viewPager.getAdapter() == null) return;
        int newPager = viewPager.getCurrentItem() + 1;
        if (newPager >= viewPager.getAdapter().getCount()) newPager = 0;
        viewPager.setCurrentItem(newPager);
        pageControl.selectPage(newPager);
    }

    /**
     * The height is the width divided by the first bitmap's width-to-height ratio. For example,
     * width 1080 and a 750 x 300 bitmap give ratio 2.5 and height 432. Before layout, while
     * getWidth is still 0, the display width is used. A null or empty map changes nothing.
     */
    public void updateHeight() {
        if (bitmaps != null && bitmaps.size() > 0) {
            Bitmap aBitmap = bitmaps.values().iterator().next();
            int width = getWidth();
            if (width <= 0) {
                Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Point displaySize = new Point();
                display.getSize(displaySize);
                width = displaySize.x;
            }
            int height = (int) (width / ((float) aBitmap.getWidth() / aBitmap.getHeight()));
            imageSize = new Point(width, height);
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params != null) {
                params.height = imageSize.y;
                setLayoutParams(params);
            }
            params = viewPager.getLayoutParams();
            params.height = imageSize.y;
            viewPager.setLayoutParams(params);
            updatePageControl();
            adapterReady = true;
        }
    }

    /**
     * The detector sees each event first, so a fling on release sets itemFlung before the release
     * handling below reads it.
     */
    public void handleTouch(MotionEvent event) {
        if (viewPager.getAdapter() == null) return;
        gestureDetector.onTouchEvent(event);
        if (lastTouch != null) {
            // user drags banner
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Dragging pauses auto scroll. The value dx is the finger's step since the last
                // event, reversed: moving the finger 30 pixels left raises scrollX by 30, towards
                // later pages.
                stopAutoScroll();
                float dx = lastTouch.x - event.getX();
                viewPager.scrollBy((int) dx, 0);
                // With width 1080 and 3 pages, the scroll stays between 0 and 2160.
                int max = getWidth() * (viewPager.getAdapter().getCount() - 1);

                // keep the scroll between the first and the last page
                if (viewPager.getScrollX() < 0) {
                    viewPager.setScrollX(0);
                } else if (viewPager.getScrollX() > max) {
                    viewPager.setScrollX(max);
                }
            }
        }

        // Recorded after the move is applied so that the next move measures only its own step. The
        // first event of a gesture just records this point.
        lastTouch = new PointF(event.getX(), event.getY());

        // user lifted finger
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Without a fling, the nearest page is chosen by rounding; for example, scrollX 1700
            // over width 1080 is 1.57, which gives page 2.
            if (!itemFlung) {
                setItemPosition(Math.round((float) viewPager.getScrollX() / getWidth()));
            }
            itemFlung = false;
            lastTouch = null;

            startAutoScroll();
        }
    }

    /**
     * Runs only when there is more than one page. Any pending run is removed first, so repeated
     * calls never queue two timers.
     */
    public void startAutoScroll() {
        if (viewPager.getAdapter() != null && viewPager.getAdapter().getCount() > 1) {
            handler.removeCallbacks(autoScrollTask);
            handler.postDelayed(autoScrollTask, 3000);
        }
    }

    public void stopAutoScroll() {
        handler.removeCallbacks(autoScrollTask);
    }

    public void updatePageControl() {
        if (infoList != null && infoList.size() > 1 && bitmaps != null && bitmaps.size() > 1) {
            pageControl.setCount(infoList.size());
        }
        pageControl.setVisibility(View.GONE);
    }

    public void updateAdapter() {
        // A new adapter is created after a height recompute or when there is none. Otherwise
        // existing pages are notified and rebuilt from the current list.
        if (adapterReady || viewPager.getAdapter() == null) {
            BannerAdapter adapter = new BannerAdapter();
            viewPager.setAdapter(adapter);
            // A new adapter starts on page 0, so the indicator is reset to match. Clearing the
            // flag lets later calls just notify the existing adapter.
            pageControl.selectPage(0);
            adapterReady = false;
        } else {
            viewPager.getAdapter().notifyDataSetChanged();
        }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAutoScroll();
    }

    @Override protected void onDetachedFromWindow() {
        stopAutoScroll();
        super.onDetachedFromWindow();
    }

    public void setBitmaps(Map<String, Bitmap> bitmaps) {
        setBitmaps(bitmaps, true);
    }

    /**
     * With update set to false the adapter is left alone. This lets a caller set both the info
     * list and the bitmaps and then rebuild once.
     */
    public void setBitmaps(Map<String, Bitmap> bitmaps, boolean update) {
        this.bitmaps = bitmaps;
        updateHeight();
        if (update) updateAdapter();
    }

    public void setInfoList(List<? extends ChildCategoryList.CategoryBaseInfo> infoList) {
        setInfoList(infoList, true);
    }

    public void setInfoList(List<? extends ChildCategoryList.CategoryBaseInfo> infoList, boolean update) {
        this.infoList = infoList;
        updatePageControl();
        if (update) updateAdapter();
    }

    /**
     * If the target is already the current page, ViewPager would not move, yet a hand drag may
     * have left scrollX off the page. In that case the scroll is animated back over 200 ms; for
     * example, on page 1 at width 1080 it goes from 1300 to 1080.
     */
    public void setItemPosition(int position) {
        if (position != viewPager.getCurrentItem()) {
            viewPager.setCurrentItem(position, true);
        } else {
            int newScroll = getWidth() * position;
            ObjectAnimator animator = ObjectAnimator.ofInt(viewPager, "scrollX", viewPager.getScrollX(), newScroll);
            animator.setDuration(200);
            animator.start();
        }
        pageControl.selectPage(position);
    }

    /**
     * Builds one page per info item from the infoList and bitmaps fields of the enclosing view,
     * reading them at call time.
     */
    private class BannerAdapter extends PagerAdapter {

        LayoutInflater inflater;

        public BannerAdapter() {
            inflater = LayoutInflater.from(getContext());
        }

        @Override
        public int getCount() {
            // Several items always count. A single item counts only if it names a non-empty image;
            // otherwise there are no pages.
            if (infoList != null) {
                if (infoList.size() > 1) {
                    return infoList.size();
                } else if (infoList.size() == 1 && infoList.get(0).image != null && infoList.get(0).image.length() > 0) {
                    return infoList.size();
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Inflated without a parent and added to the container below; destroyItem removes it
            // again.
            View bannerView = inflater.inflate(R.layout.list_select_template_banner, null);
            // The tag holds the page index.
            bannerView.setTag(position);
            final ChildCategoryList.CategoryBaseInfo info = infoList.get(position);

            ImageView imageView = bannerView.findViewById(R.id.image_select_template_content);
            View innerContent = bannerView.findViewById(R.id.layout_select_template_content);

            // A page whose bitmap is not loaded yet stays blank. The first page that finds its
            // bitmap computes the height if it is not yet known.
            if (bitmaps != null && bitmaps.containsKey(info.image)) {
                imageView.setImageBitmap(bitmaps.get(info.image));
                if (imageSize == null) updateHeight();
            }

            if (imageSize != null) {
                ViewGroup.LayoutParams params = innerContent.getLayoutParams();
                params.height = imageSize.y;
                innerContent.setLayoutParams(params);
                // The outer view takes the image height only if its own height is zero or
                // negative.
                params = getLayoutParams();
                if (params != null && params.height <= 0) {
                    params.height = imageSize.y;
                    setLayoutParams(params);
                }
            }

            // The item is looked up again at tap time from the captured position. Items without a
            // detail URL do nothing; the others put the URL, image name and transition page as
            // extras on a local broadcast with action info.tap.action.
            bannerView.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View view) {
                    ChildCategoryList.CategoryBaseInfo infoData = infoList.get(position);
                    if (infoData.detailURL == null) return;
                    Intent callSelectTemplateInfoDetail = new Intent("info.tap.action");
                    callSelectTemplateInfoDetail.putExtra("url", infoData.detailURL);
                    callSelectTemplateInfoDetail.putExtra("image", infoData.image);
                    callSelectTemplateInfoDetail.putExtra("transitionPage", infoData.transitionPage);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(callSelectTemplateInfoDetail);
                }
            });

            container.addView(bannerView);
            return bannerView;
        }

        @Override
        public int getItemPosition(Object o) {
            // Reporting every page as gone makes notifyDataSetChanged destroy and rebuild all
            // pages from the current list.
            return POSITION_NONE;
        }

        @Override public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

}

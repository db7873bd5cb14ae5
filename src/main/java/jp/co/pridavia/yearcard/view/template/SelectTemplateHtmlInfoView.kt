/*
 * Shows a paged banner strip in which each page is a WebView loading one category's html URL, with
 * a page indicator and an auto-advance every three seconds while the view is attached. The host
 * forwards raw touches to handleTouchEvent. That method drags the ViewPager's scrollX directly and
 * clamps it between the first and last page. On release it snaps to the nearest page, unless a
 * fling has already moved to a page. Links whose last path segment equals a fixed marker are
 * intercepted, and their query values become large and medium category indices that are passed to
 * the activity.
 */
package jp.co.pridavia.yearcard.view.template

import android.animation.ObjectAnimator
import android.annotation.TargetApi
import android.content.Context
import android.graphics.PointF
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import io.fogl.nenga.R
import java.lang.ref.WeakReference
import jp.co.pridavia.yearcard.activity.SelectTemplateActivity
import jp.co.pridavia.yearcard.jsondata.bean.ChildCategoryList
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader
import jp.co.pridavia.yearcard.view.PageControl
import kotlin.math.roundToInt

class SelectTemplateHtmlInfoView : RelativeLayout {

    constructor(context: Context?) : super(context) {
        inflateHeader()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        inflateHeader()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        inflateHeader()
    }

    /**
     * Holds only entries with a non-empty html, so adapter positions index this list directly. It
     * is replaced by setInfoList.
     */
    private var infoList: List<ChildCategoryList.CategoryBaseInfo> = listOf()
    private val autoScrollRunnable = AutoScrollRunnable()
    private val gestureDetector = GestureDetector(context, FlingListener())
    /**
     * Holds the position of the previous touch event, so each MOVE can measure how far the finger
     * travelled. It is null between gestures.
     */
    private var lastTouchPoint: PointF? = null
    private var activityRef: WeakReference<SelectTemplateActivity>? = null
    /**
     * A fling sets this after choosing a page, so the next release skips the snap once. It is
     * cleared on UP or CANCEL.
     */
    private var skipSnap = false

    private fun inflateHeader() {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.view_select_template_html_header, this)
    }

    /**
     * ポジションをセットする
     * @param position ポジション
     */
    fun setItemPosition(position: Int) {
        // If the pager already reports the target as current, for example after a hand drag left
        // it between pages, setCurrentItem would not move it. In that case scrollX is animated
        // over 200 ms to width times position, for example 2 times 1080 gives 2160.
        if (findViewById<ViewPager>(R.id.view_pager)?.let {
                position == it.currentItem
            } == true) {
            val end = width * position
            ObjectAnimator.ofInt(findViewById(R.id.view_pager), "scrollX", findViewById<ViewPager>(R.id.view_pager)?.scrollX ?: 0, end).apply {
                duration = 200
            }.start()
        } else {
            findViewById<ViewPager>(R.id.view_pager)?.setCurrentItem(position, true)
        }
        findViewById<PageControl>(R.id.page_control)?.selectPage(position)
    }

    private fun scrollToNextPage() {
        if (findViewById<ViewPager>(R.id.view_pager)?.adapter != null) {
            // Wraps to the first page after the last, so three pages cycle 0, 1, 2, 0.
            var nextIndex = (findViewById<ViewPager>(R.id.view_pager)?.currentItem ?: 0) + 1
            if (nextIndex >= (findViewById<ViewPager>(R.id.view_pager)?.adapter?.count ?: 0)) {
                nextIndex = 0
            }
            findViewById<ViewPager>(R.id.view_pager)?.setCurrentItem(nextIndex)
            findViewById<PageControl>(R.id.page_control)?.selectPage(nextIndex)
        }
    }

    private fun startAutoScroll() {
        // Runs only when there is more than one page. Removing the callback before posting keeps
        // at most one pending callback, even after repeated calls.
        if ((findViewById<ViewPager>(R.id.view_pager)?.adapter?.count ?: 0) > 1) {
            handler.removeCallbacks(autoScrollRunnable)
            handler.postDelayed(autoScrollRunnable, 3000L)
        }
    }

    private fun stopAutoScroll() {
        handler.removeCallbacks(autoScrollRunnable)
    }

    private fun updatePageControl() {
        // The indicator count changes only for two or more items. With zero or one item the
        // indicator is hidden and its count stays as it was.
        if (infoList.size > 1) {
            findViewById<PageControl>(R.id.page_control).count = infoList.size
        }
        findViewById<PageControl>(R.id.page_control).visibility = if (infoList.size > 1) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    private inner class BannerPagerAdapter : PagerAdapter() {
        private val inflater = LayoutInflater.from(context)
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun getCount(): Int {
            // Applies the same filter as setInfoList, so the count equals infoList.size.
            return infoList.count { !it.html.isNullOrEmpty() }
        }

        override fun getItemPosition(`object`: Any): Int {
            // Every existing page is discarded and rebuilt from infoList when
            // notifyDataSetChanged is called.
            return PagerAdapter.POSITION_NONE
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The view is inflated without a parent and added to the container below. The view
            // itself serves as the page key that isViewFromObject compares and destroyItem
            // removes.
            val view = inflater.inflate(R.layout.list_select_template_html_banner, null)
            view.tag = position
            val item = infoList[position]
            val webView = view.findViewById<WebView>(R.id.layoutSelectTemplateListWebViewItem)
            webView.settings.apply {
                javaScriptEnabled = true
                useWideViewPort = true
                loadWithOverviewMode = true
            }
            // Each page gets its own client, so the 500 ms click throttle applies per page.
            webView.webViewClient = ScreenTransitionClient()
            webView.loadUrl(item.html)
            container.addView(view)
            return view
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }
    }

    private inner class ScreenTransitionClient : WebViewClient() {
        private var clickAllowed = true
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return handleScreenTransition(view, Uri.parse(url))
        }

        /**
         * 画面遷移処理
         * @param url URL
         */
        private fun handleScreenTransition(view: WebView?, url: Uri?): Boolean {
            val screenKey: String?
            val jsonName: String?
            val categoryNumber: String?
            if (url != null && url.lastPathSegment == "jp.co.pridavia.screen_transition") {
                screenKey = url.getQueryParameter("screen_key")
                jsonName = url.getQueryParameter("json_name")
                categoryNumber = url.getQueryParameter("category_num")
            } else {
                screenKey = null
                jsonName = null
                categoryNumber = null
            }
            // screen_keyがtemplateの場合はカテゴリ位置をActivityへ渡す
            if (screenKey == "template" && jsonName?.isNullOrEmpty() == false) {
                // The method still returns true while throttled, so the WebView does not navigate
                // to the marker URL.
                if (!clickAllowed) {
                    return true
                }
                clickAllowed = false
                Handler().postDelayed({
                    clickAllowed = true
                }, 500)
                // json_name is split on literal dots, and only its first part is looked up as a
                // child category index.
                val names = jsonName.split("\\.".toRegex()).toTypedArray()
                val largeCategoryIndex = if (names.isNotEmpty()) {
                    ParameterLoader.getLargeCategoryList(context).getChildCategoryIndexByJsonName(names[0])
                } else {
                    -1
                }
                // category_num is one-based in the URL and becomes a zero-based index, so "3"
                // gives 2. A missing or empty value gives -1, and a non-numeric value makes toInt
                // throw NumberFormatException.
                val mediumCategoryIndex = if (categoryNumber?.isNullOrEmpty() == false) {
                    categoryNumber.toInt() - 1
                } else {
                    -1
                }
                // The URL counts as handled even when the activity has been collected or
                // setActivity was never called.
                activityRef?.get()?.restoreCategoryIndex(largeCategoryIndex, mediumCategoryIndex)
                return true
            }

            return false
        }

        /**
         * Newer platforms call this overload, which sends the request's Uri through the same
         * handling.
         */
        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            return handleScreenTransition(view, request?.url)
        }
    }

    inner class AutoScrollRunnable : Runnable {
        override fun run() {
            // handler is null while the view is detached, which ends the loop. Otherwise the
            // runnable advances one page and posts itself again after 3000 ms.
            if (handler != null) {
                scrollToNextPage()
                handler.postDelayed(this, 3000L)
            }
        }
    }

    internal inner class FlingListener : GestureDetector.SimpleOnGestureListener() {

        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
            // Only flings faster than 1000 px/s horizontally change the page. A negative
            // (leftward) velocity moves forward, capped at the last page, and a rightward one
            // moves back, floored at 0.
            if (Math.abs(velocityX) > 1000) {
                var position = findViewById<ViewPager>(R.id.view_pager)?.currentItem ?: 0
                if (velocityX < 0) {
                    position++
                    if (position >= (findViewById<ViewPager>(R.id.view_pager)?.adapter?.count ?: 0)) {
                        position = (findViewById<ViewPager>(R.id.view_pager)?.adapter?.count ?: 0) - 1
                    }
                } else {
                    position--
                    if (position < 0) {
                        position = 0
                    }
                }
                setItemPosition(position)
                skipSnap = true
            }
            return true
        }
    }

    fun setupPager() {
        // The first call installs the adapter and selects indicator page 0. Later calls rebuild
        // every page, because getItemPosition returns POSITION_NONE.
        if (findViewById<ViewPager>(R.id.view_pager)?.adapter == null) {
            val adapter = BannerPagerAdapter()
            findViewById<ViewPager>(R.id.view_pager)?.adapter = adapter
            findViewById<PageControl>(R.id.page_control)?.selectPage(0)
        } else {
            findViewById<ViewPager>(R.id.view_pager)?.adapter?.notifyDataSetChanged()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAutoScroll()
    }

    override fun onDetachedFromWindow() {
        // Stopping before super detaches clears the pending callback while the handler is still
        // reachable.
        stopAutoScroll()
        super.onDetachedFromWindow()
    }

    fun setActivity(activity: SelectTemplateActivity) {
        activityRef = WeakReference(activity)
    }

    fun setInfoList(list: List<ChildCategoryList.CategoryBaseInfo>?, reLoad: Boolean) {
        // A null list becomes empty. Without reLoad only the indicator updates, and existing pager
        // pages stay until setupPager runs.
        infoList = list?.filter {
            !it.html.isNullOrEmpty()
        } ?: listOf()
        updatePageControl()
        if (reLoad) {
            setupPager()
        }
    }

    /**
     * Returns the same instance that is posted to the handler, so callers can remove or repost it
     * themselves.
     */
    fun getRunnable(): Runnable {
        return autoScrollRunnable
    }

    fun handleTouchEvent(event: MotionEvent) {
        // The detector sees every event first, so a fling it recognises on UP sets skipSnap before
        // the snap check below.
        gestureDetector.onTouchEvent(event)
        val tPoint = lastTouchPoint
        // 画像をフリックで動かす
        if (tPoint != null && event.action == MotionEvent.ACTION_MOVE) {
            stopAutoScroll()
            // The pager scrolls opposite to the finger's motion since the last event. Moving from
            // x 500 to 450 scrolls by +50, toward the next page.
            val x = (tPoint.x - event.x).toInt()
            findViewById<ViewPager>(R.id.view_pager)?.scrollBy(x, 0)
            val lastPosition = findViewById<ViewPager>(R.id.view_pager)?.adapter?.count ?: 0
            // This is the start of the last page. Three pages at width 1080 give a limit of 2160.
            val lastX = width * (lastPosition - 1)
            if ((findViewById<ViewPager>(R.id.view_pager)?.scrollX ?: 0) < 0) { // 左端を越えないようにする
                findViewById<ViewPager>(R.id.view_pager)?.scrollX = 0
            } else if ((findViewById<ViewPager>(R.id.view_pager)?.scrollX ?: 0) > lastX) { // 右端を越えないようにする
                findViewById<ViewPager>(R.id.view_pager)?.scrollX = lastX
            }
        }
        // Recorded after the MOVE handling, so the first MOVE after DOWN measures from the DOWN
        // point.
        lastTouchPoint = PointF(event.x, event.y)
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            if (!skipSnap) {
                // ページを自動的にスクロールする
                val position = ((findViewById<ViewPager>(R.id.view_pager)?.scrollX ?: 0).toFloat() / width).roundToInt()
                setItemPosition(position)
            }
            skipSnap = false
            lastTouchPoint = null
            // Auto scroll was stopped during the drag and restarts once the finger lifts.
            startAutoScroll()
        }
    }

    fun setPagerHeight(height: Int) {
        // Reassigning the changed params requests a new layout. Nothing happens if the pager is
        // not found.
        val layout = findViewById<ViewPager>(R.id.view_pager)
        val params = layout?.layoutParams
        params?.height = height
        layout?.layoutParams = params
    }
}

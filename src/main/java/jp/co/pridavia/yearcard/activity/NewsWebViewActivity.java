/*
 * Shows one notice page in a WebView with a custom title bar, a footer button for the next notice
 * or the notice list, and a browser toolbar that scrolling reveals or hides. onCreate reads the
 * intent extras to choose either a single notice configured by parameters (noticeType 0) or the
 * start-notice list, which noticeIndex walks through. It then wires one shared click listener and
 * a WebViewClient. The client sets the loading flag, locks the toolbar while a page loads, records
 * the notice as read when the page finishes, and releases click lock key 0, which the footer
 * button takes. Closing from startFrom 2 or 4, a returned backTo of 1, or a screen-transition link
 * from the page sets a result with backTo 1, so the calling screen closes as well.
 */
package jp.co.pridavia.yearcard.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.pridavia.yearcard.jsondata.bean.NoticeParam;
import jp.co.pridavia.yearcard.jsondata.bean.NoticeParamList;
import jp.co.pridavia.yearcard.jsondata.bean.StartNoticeList;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.prefs.AppPrefs;
import jp.co.pridavia.yearcard.view.BrowserToolBar;
import jp.co.pridavia.yearcard.view.CustomWebView;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.TitleBarHelper;
import jp.co.pridavia.yearcard.view.ViewScaler;
import jp.co.pridavia.yearcard.view.ViewVisibilityTouchListener;

public class NewsWebViewActivity extends BaseActivity {
	private static final String TAG = NewsWebViewActivity.class.getSimpleName();

	/**
	 * Lock key 0 is held from a footer tap until the next page finishes or fails, or until
	 * NoticeListActivity returns with request code 1. Key 2 is added just before back or close
	 * finishes the screen. While isLocked reports true, onClick ignores every tap.
	 */
	private LockKeyManager clickGuard = null;

	/**
	 * Describe the notice currently shown. onPageFinished stores the read flag in AppPrefs under
	 * currentTitle only when markAsReadEnabled is true and the title is not null.
	 */
	private boolean markAsReadEnabled = false;
	private String currentTitle = null;
	/**
	 * noticeList stays null for noticeType 0, so hasNextNotice is false and the footer offers the
	 * list. noticeIndex is the position of the page being shown.
	 */
	private List<StartNoticeList.Data> noticeList;
	private int noticeIndex = 0;

	/**
	 * True from onPageStarted until onPageFinished or onReceivedError. While it is set, the
	 * scroll-driven hide and show calls return early, so the toolbar keeps its visibility during a
	 * load.
	 */
	private boolean loading = false;
	/** 
	 * ツールバーを隠す
	 */
	private void hideToolBar() {
		if (loading) {
			return;
		}
		BrowserToolBar toolBar = (BrowserToolBar) findViewById(R.id.browser_too_bar);
		toolBar.setVisibility(View.GONE);
	}
	/**
	 * ツールバーを表示する
	 */
	private void showToolBar() {
		if (loading) {
			return;
		}
		BrowserToolBar toolBar = (BrowserToolBar) findViewById(R.id.browser_too_bar);
		toolBar.setVisibility(View.VISIBLE);
	}

	/**
	 * One instance serves the title-bar back parts, the right-side close parts, the title text
	 * button and the footer button, and it dispatches on the view id. It keeps only a weak
	 * reference, so the views' listener does not keep the activity reachable.
	 */
	private static class BackClickListener implements View.OnClickListener {
		private final WeakReference<NewsWebViewActivity> activityRef;
		BackClickListener(NewsWebViewActivity activity) {
			activityRef = new WeakReference<NewsWebViewActivity>(activity);
		}
		/** 戻るボタンが押された際の動作 */
		private void onBackClicked() {
			NewsWebViewActivity activity = activityRef.get();

			// 非同期時の多重処理防止のためクリックボタンをロック
			activity.clickGuard.addLockKey(2);

			// 遷移元を取得
			Intent intent = activity.getIntent();
			// startFrom defaults to 0 when the extra is absent. Every case finishes with a
			// slide-left and sets no result, so the calling screen stays open.
			int startFrom = intent.getIntExtra("startFrom", 0);
			// ログ送信
			EventLogSender.logEventWithSuffix(activity, "X_A_お知らせ画面", "X_A_00_戻る");

			// 遷移元に応じて処理を行う
			switch(startFrom) {
			case 0:
				ActivityTransitions.finishWithSlideLeft(activity);
				break;
			default:
				ActivityTransitions.finishWithSlideLeft(activity);
				break;
			}

			return;
		}
		/**
		 * 次へがクリックされた際の動作
		 */
		private void onNextClicked() {
			NewsWebViewActivity activity = activityRef.get();
			// Held until onPageFinished, onReceivedError, or onActivityResult for request 1
			// removes it, so a second tap cannot load two pages or open the list twice.
			activity.clickGuard.addLockKey(0);
			// With 3 notices at index 1, 3 > 2 is true and index 2 loads. At index 2, 3 > 3 is
			// false, so the notice list opens instead.
			boolean hasNext = activity.hasNextNotice();
			if(hasNext) {
				activity.loadNextNotice();
			} else {
				Intent intent = new Intent(activity, NoticeListActivity.class);
				// startFrom 2 makes NoticeListActivity show only its close button, and it passes
				// startFrom 4 to any notice opened from it.
				intent.putExtra("startFrom", 2);
				ActivityTransitions.startWithSlideRight(activity, intent, 1);
			}
		}
		/**
		 * 閉じるがクリックされた際の動作
		 */
		private void onCloseClicked() {
			NewsWebViewActivity activity = activityRef.get();
			// 非同期時の多重処理防止のためクリックボタンをロック
			activity.clickGuard.addLockKey(2);

			// 遷移元を取得
			Intent intent = activity.getIntent();
			// startFrom 2 and 4 both report backTo 1 so the opener also closes; 2 slides left and
			// 4 slides to the top. For 0 and any other value, this screen alone finishes with a
			// slide to the top.
			int startFrom = intent.getIntExtra("startFrom", 0);

			// ログ送信
			EventLogSender.logEventWithSuffix(activity, "X_A_お知らせ画面", "X_A_00_戻る");

			// 遷移元に応じて処理を行う
			switch(startFrom) {
			case 2:
				// 呼び出し元の画面も閉じるよう通知する
				intent = new Intent();
				intent.putExtra("backTo", 1);
				activity.setResult(Activity.RESULT_CANCELED, intent);
				ActivityTransitions.finishWithSlideLeft(activity);
				break;
			case 0:
				ActivityTransitions.finishWithSlideTop(activity);
				break;
			case 4:
				// 呼び出し元の画面も閉じるよう通知する
				intent = new Intent();
				intent.putExtra("backTo", 1);
				activity.setResult(Activity.RESULT_CANCELED, intent);
				ActivityTransitions.finishWithSlideTop(activity);
				break;
			default:
				ActivityTransitions.finishWithSlideTop(activity);
				break;
			}

			return;
		}
		/**
		 * 各種ボタンクリック時のリスナー
		 */
		@Override
		public void onClick(final View v) {
			// クリックロック中は何もしない
			if(activityRef.get().clickGuard.isLocked()) {
				return;
			}

			// クリックされたボタンに応じて動作を変える
			switch(v.getId()) {
			case R.id.layout_title_back:
			case R.id.image_title_back_arrow:
			case R.id.text_title_back:
				// 戻るボタンが押された場合
				onBackClicked();
				break;
			case R.id.button_news_web_view:
				// 次へ or お知らせ一覧へのボタンが押された場合
				onNextClicked();
				break;
			case R.id.layout_title_right:
			case R.id.image_title_right:
			case R.id.text_title_right:
				onCloseClicked();
				break;
			default:
				// 上記以外の場合は何もしない
				break;
			}

			return;
		}
	}

	private static class NoticeWebViewClient extends WebViewClient {
		/**
		 * Cleared on a screen-transition link and set again 500 ms later, so a double tap on such
		 * a link finishes the screen and sets the result only once.
		 */
		private boolean canNavigate = true;
		private WeakReference<NewsWebViewActivity> activityRef;
		NoticeWebViewClient(NewsWebViewActivity activity) {
			activityRef = new WeakReference<NewsWebViewActivity>(activity);
		}
		/**
		 * ページが表示され終わった際の動作
		 */
		@Override
		public void onPageFinished(final WebView view, final String url) {
			NewsWebViewActivity activity = activityRef.get();
			// setToolBarLocked takes an enabled flag and passes its negation to setLocked, so true
			// here unlocks the toolbar.
			activity.loading = false;
			activity.setToolBarLocked(true);

			Context context = activity.getApplicationContext();
			if(activity.markAsReadEnabled && activity.currentTitle != null) {
				// 既読にする
				AppPrefs.setNoticeRead(context, activity.currentTitle, true);
			}
			// Runs after each page load so the footer text and the close button state follow
			// noticeIndex, which loadNextNotice has just moved.
			activity.updateNextButton();
			activity.clickGuard.removeLockKey(0);


			return;
		}
		/**
		 * ページの表示が開始された際の動作
		 */
		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			NewsWebViewActivity activity = activityRef.get();
			activity.loading = true;
			// Passing false locks the toolbar while the page loads.
			activity.setToolBarLocked(false);
			return;
		}

		/**
		 * エラー受信時の動作
		 */
		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
			NewsWebViewActivity activity = activityRef.get();
			if(activity == null) {
				return;
			}
			activity.loading = false;
			activity.setToolBarLocked(true);
			// WebViewClient ERROR_* codes are negative. Only these trigger the fallback below; any
			// other code skips it.
			if(errorCode < 0) {
				// 接続エラー
				Intent intent = activity.getIntent();

				// デフォルトのURL取得
				String defaultUrl = "https://s3-ap-northeast-1.amazonaws.com/"+
						activity.getResources().getString(R.string.news_sub_url);
				String errorUrl = intent.getStringExtra("urlOnError");
				// Only a failure of the default notice-list URL (the same string onCreate builds)
				// loads the urlOnError extra. Failures on other URLs leave the error page as it
				// is.
				if(defaultUrl.equals(failingUrl)) {
					// デフォルトのお知らせ一覧の読み込みに失敗した場合はエラー時用のURLを読み込む
					view.loadUrl(errorUrl);
				}
			}
			// Released on every error path, not only connection errors, so taps are not left
			// blocked after a failed load.
			activity.clickGuard.removeLockKey(0);
			return;
		}
		/**
		 * ページ遷移時の動作
		 * ※Webページ内の画面遷移用URLを処理する
		 */
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

			// 前の画面の取得
			Activity activity = activityRef.get();
			// Returning false lets the WebView load the URL itself.
			if(activity == null) {
				return false;
			}
			String screenKey = null;
			String jsonName = null;
			String categoryNum = null;
			if (null != url) {
				// 遷移先の URL をパースする
				Uri uri = Uri.parse(url);
				// For example, a URL whose last path segment is jp.co.pridavia.screen_transition
				// and whose query is screen_key=friends gives screenKey "friends". A URL with any
				// other last segment leaves screenKey null and loads normally.
				String divider = uri.getLastPathSegment();
				if(divider != null) {
					if (divider.equals("jp.co.pridavia.screen_transition")) {
						// screen_key の取得
						screenKey = uri.getQueryParameter("screen_key");
						// テンプレ選択画面に飛ぶ場合のパラメータを取得
						jsonName = uri.getQueryParameter("json_name");
						categoryNum = uri.getQueryParameter("category_num");
					}
				}
			}

			// 特定の divider である場合、指定された画面に遷移する
			if(null != screenKey) {
				// Returning true here also stops the WebView from loading the link while the 500
				// ms window is open.
				if(!canNavigate) {
					return true;
				}
				canNavigate = false;
				// 0.5秒後に連続タップを解除するようにする
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						canNavigate = true;
					}
				}, 500);

				// 呼び出し元の画面も閉じて指定された画面へ遷移するよう指示
				Intent intent = new Intent();
				// Every key reports backTo 1. "template" adds the template flag with json_name and
				// category_num, "friends" adds the invite flag, and any other key only closes back
				// up. NoticeListActivity copies these extras into its own result.
				switch(screenKey) {
				case "template":
					// テンプレート選択画面へ遷移
					intent.putExtra("backTo", 1);
					intent.putExtra("topToSelectTemplate", true);
					intent.putExtra("topToTemplateJsonName", jsonName);
					intent.putExtra("topToTemplateCategoryNum", categoryNum);
					break;
				case "friends":
					intent.putExtra("backTo", 1);
					intent.putExtra("topToFriendInvite", true);
					break;
				default:
					intent.putExtra("backTo", 1);
					break;
				}
				activity.setResult(Activity.RESULT_CANCELED, intent);
				ActivityTransitions.finishWithSlideTop(activity);
				return true;
			}
			return false;
		}
	}
	/**
	 * タイトルバー右側の閉じるボタンを有効化・無効化する
	 * @param enabled 有効にする場合はtrue
	 */
	void setFooterEnabled(boolean enabled) {
		View rootView = getWindow().getDecorView();
		LinearLayout rightLayout = TitleBarHelper.getRightLayout(rootView);
		ImageView rightImage = TitleBarHelper.getRightImage(rootView);
		TextView closeText = TitleBarHelper.getRightText(rootView);
		float alphaValue = 1.0f;
		if(!enabled) {
			// 無効時は半透明にする
			alphaValue = 0.5f;
		}
		rightLayout.setEnabled(enabled);
		rightImage.setEnabled(enabled);
		closeText.setEnabled(enabled);
		rightLayout.setAlpha(alphaValue);
	}
	/**
	 * ツールバーの有効・無効を切り替える
	 * @param enabled 有効にする場合はtrue
	 */
	void setToolBarLocked(boolean enabled) {
		BrowserToolBar toolbar = (BrowserToolBar) findViewById(R.id.browser_too_bar);
		toolbar.setLocked(!enabled);
	}

	boolean hasNextNotice() {
		return (noticeList != null && noticeList.size() > noticeIndex+1);
	}
	/**
	 * Advances noticeIndex first, then loads that entry's URL and takes its title and read flag.
	 * It returns false when no entry exists at the new index.
	 */
	boolean loadNextNotice() {
		++noticeIndex;
		if(noticeList != null && noticeList.size() > noticeIndex) {
			StartNoticeList.Data data = noticeList.get(noticeIndex);
			String url = data.url;
			currentTitle = data.title;
			markAsReadEnabled = data.markAsReadEnabled;
			WebView webView = (WebView) findViewById(R.id.web_view);
			webView.loadUrl(url);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * While more notices remain, the close button is disabled and the footer reads "next". At the
	 * last notice, close is enabled and the footer leads to the list. The toolbar then refreshes
	 * its own button states.
	 */
	void updateNextButton() {
		Button button = (Button) findViewById(R.id.button_news_web_view);
		if(hasNextNotice()) {
			// 次のお知らせがある場合
			setFooterEnabled(false);
			button.setText(getString(R.string.news_notice_next));
		} else {
			// 最後のお知らせに到達した場合
			setFooterEnabled(true);
			button.setText(getString(R.string.news_notice_list));
		}
		BrowserToolBar toolBar = (BrowserToolBar) findViewById(R.id.browser_too_bar);
		toolBar.updateButtonStates();
	}

	/**
	 * 画面遷移後に呼ばれる
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 遷移先に応じて処理を行う
		{
			Integer backTo = null;
			if(data != null) {
				// backTo stays null only when no result intent came back. A missing extra gives 0,
				// which falls to the default case.
				backTo = data.getIntExtra("backTo", 0);
			}
			if(backTo != null) {
				switch(backTo) {
				// A screen further along asked the chain to close, so this screen passes backTo 1
				// upward and finishes as well.
				case 1:
					// 呼び出し元の画面も閉じるよう通知して閉じる
					{
						Intent newIntent = new Intent();
						newIntent.putExtra("backTo", 1);
						setResult(RESULT_CANCELED, newIntent);
						ActivityTransitions.finishWithSlideTop(this);
					}
					return;
				default:
					// そのまま
					break;
				}
			}
		}
		// Request 1 is the notice list opened by the footer. Returning from it releases the key 0
		// that onNextClicked took.
		switch (requestCode) {
		case 1:
			// クリックロックを解除
			clickGuard.removeLockKey(0);
			break;
		default:
			// 該当なし
			return;
		}
	}

	/**
	 * 画面作成時に呼ばれる
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// タイトルバーを表示しない
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// レイアウトファイルを設定する。
		setContentView(R.layout.activity_news_web_view);

		View rootView = getWindow().getDecorView();
		Context context = getApplicationContext();
		Resources res = context.getResources();

		// お知らせの種類を取得
		Intent intent = getIntent();
		int noticeType = intent.getIntExtra("noticeType", 0);
		String noticeTitle = intent.getStringExtra("noticeTitle");
		String url = intent.getStringExtra("url");
		boolean usesFooter = false;
		// With noticeTitle absent, the single default NoticeParam is used. With a title, the
		// matching entry from NoticeParamList is used; when no entry matches, the footer stays
		// hidden and currentTitle stays null.
		if(noticeType == 0) {
			if(noticeTitle == null) {
				// お知らせパラメータから設定を取得
				NoticeParam params = ParameterLoader.getNoticeParam(context);
				usesFooter = params.buttonEnabled;
				String buttonTitle = params.buttonTitle;

				currentTitle = params.title;
				markAsReadEnabled = params.markAsReadEnabled;
			} else {
				// タイトルで指定されたお知らせの設定を取得する (なければフッターを表示しない)
				NoticeParamList paramList = ParameterLoader.getNoticeParamList(context);
				NoticeParamList.Data selectedParam = paramList.getNoticeParamDataByTitle(noticeTitle);
				if(selectedParam != null) {
					usesFooter = selectedParam.buttonEnabled;
					String buttonTitle = selectedParam.buttonTitle;

					currentTitle = selectedParam.title;
					markAsReadEnabled = selectedParam.markAsReadEnabled;
				}
			}
		} else {
			StartNoticeList startNoticeList = ParameterLoader.getStartNoticeList(context);
			noticeList = startNoticeList.getValidNotices(context);
			// When url is supplied, currentTitle stays null, so the first page is not marked read.
			// The list is still loaded so the footer can step forward. Otherwise entry 0 is shown,
			// which requires a non-empty list.
			if (url == null) {
				url = noticeList.get(noticeIndex).url;
				currentTitle = noticeList.get(noticeIndex).title;
				markAsReadEnabled = noticeList.get(noticeIndex).markAsReadEnabled;
			}
		}

		// カスタムタイトルバーを設定
		TitleBarHelper.layoutTitleBar(context, rootView);

		// カスタムタイトルバーの各種パーツを取得する
		LinearLayout layoutBack = TitleBarHelper.getBackLayout(rootView);
		ImageView imageBackArrow = TitleBarHelper.getBackArrow(rootView);
		TextView textBack = TitleBarHelper.getBackText(rootView);
		TextView titleText = TitleBarHelper.getTitleText(rootView);

		LinearLayout layoutRight = TitleBarHelper.getRightLayout(rootView);
		TextView textRight = TitleBarHelper.getRightText(rootView);
		ImageView imageRight = TitleBarHelper.getRightImage(rootView);
		Button button = TitleBarHelper.getTextButton(rootView);

		CustomWebView webView = (CustomWebView) findViewById(R.id.web_view);
		RelativeLayout buttonLayout = (RelativeLayout) findViewById(R.id.layout_news_web_view_footer);
		Button footerButton = (Button) findViewById(R.id.button_news_web_view);
		View buttonDown = (View) findViewById(R.id.view_news_web_view_button_down);
		BrowserToolBar toolBar = (BrowserToolBar) findViewById(R.id.browser_too_bar);

		// Binds the toolbar to the same WebView whose loads the client reports.
		toolBar.setWebView(webView);

		// 連打・二重処理防止用ロックの初期化
		clickGuard = new LockKeyManager();

		// 押下時の表示を切り替えるボタンを設定
		footerButton.setOnTouchListener(new ViewVisibilityTouchListener(buttonDown));

		// 各種クリックリスナーを設定する (まとめさせる)
		BackClickListener clickListener = new BackClickListener(this);
		layoutBack.setOnClickListener(clickListener);
		imageBackArrow.setOnClickListener(clickListener);
		textBack.setOnClickListener(clickListener);

		TitleBarHelper.setRightClickListener(rootView, clickListener);

		button.setOnClickListener(clickListener);
		footerButton.setOnClickListener(clickListener);
		// データがある場合は指定URL、入ってない場合はS3上のお知らせ一覧へ。
		if(url == null) {
			url = "https://s3-ap-northeast-1.amazonaws.com/"+
					getResources().getString(R.string.news_sub_url);
		}

		String title = res.getString(R.string.news_web_view_title);

		// タイトルをセットする
		textBack.setText(R.string.common_title_back_to);
		titleText.setText(title);

		titleText.setVisibility(View.VISIBLE);

		// 「次のお知らせ」フッターの表示設定を行う
		if(usesFooter) {
			buttonLayout.setVisibility(View.VISIBLE);
		} else {
			buttonLayout.setVisibility(View.GONE);
		}
		// The toolbar starts hidden and appears only after an upward scroll.
		toolBar.setVisibility(View.GONE);

		// ボタンの表示をする
		updateNextButton();

		// 遷移元に応じて表示を分ける
		int startFrom = intent.getIntExtra("startFrom", 0);
		// startFrom 1 and 3 show only the back button, 2 and 4 show back and close, and 0 or any
		// other value shows only close.
		switch(startFrom) {
		case 1:
			// 戻るボタンのみ表示
			layoutRight.setVisibility(View.GONE);
			imageBackArrow.setVisibility(View.VISIBLE);
			textBack.setVisibility(View.VISIBLE);
			break;
		case 2:
			// 戻るボタン・閉じるの両方を表示
			textRight.setText(R.string.common_close);
			layoutRight.setVisibility(View.VISIBLE);
			imageRight.setVisibility(View.GONE);
			imageBackArrow.setVisibility(View.VISIBLE);
			textBack.setVisibility(View.VISIBLE);
			break;
		case 3:
			// 戻るボタンのみ表示
			layoutRight.setVisibility(View.GONE);
			imageBackArrow.setVisibility(View.VISIBLE);
			textBack.setVisibility(View.VISIBLE);
			break;
		case 4:
			// 戻るボタン・閉じるの両方を表示
			textRight.setText(R.string.common_close);
			layoutRight.setVisibility(View.VISIBLE);
			imageRight.setVisibility(View.GONE);
			imageBackArrow.setVisibility(View.VISIBLE);
			textBack.setVisibility(View.VISIBLE);
			break;
		default:
			// 閉じるのみ表示
			textRight.setText(R.string.common_close);
			layoutRight.setVisibility(View.VISIBLE);
			imageRight.setVisibility(View.GONE);
			imageBackArrow.setVisibility(View.GONE);
			textBack.setVisibility(View.GONE);
			break;
		}

		// 画面下のボタンを表示するか設定で切り替え
		if(intent.getBooleanExtra("footerVisible", noticeType != 0 || usesFooter)) {
			buttonLayout.setVisibility(View.VISIBLE);
		} else {
			buttonLayout.setVisibility(View.GONE);
		}

		// スケーリング設定
		ViewScaler scaler = new DensityScreenScale(context);
		// フッタ設定
		scaler.setHeightScaled(buttonLayout, 22f/90f);
		scaler.setTextSizeByWidth(footerButton, 18f/360f);
		scaler.setPaddingScaled(footerButton, 12f/360f, 12f/360f, 12f/360f, 12f/360f);

		// The client is set before loadUrl so the first onPageStarted and onPageFinished reach it.
		webView.setWebViewClient(new NoticeWebViewClient(this));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
		// WebView上でスクロールが行われた場合について
		webView.setOnScrollChangedListener(new CustomWebView.ScrollListener() {
			@Override
			public void onScrolled(int left, int top, int oldLeft, int oldTop) {
				// For example, oldTop 300 and top 250 give deltaY 50, so the user scrolled up and
				// the toolbar shows. Zero or a downward scroll hides it.
				int deltaY = oldTop - top;
				if(deltaY > 0) {
					showToolBar();
				} else {
					hideToolBar();
				}
			}
		});
	}
	@Override
	protected void onDestroy() {
		WebView webView = (WebView) findViewById(R.id.web_view);
		if(webView != null) {
			// WebViewはActivityのコンテキストへの参照を保持するため、
			// レイアウトから取り除いて読み込みを停止してからdestroy()を実行する。
			ViewParent parent = webView.getParent();
			if(parent != null && parent instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) parent;
				group.removeView(webView);
			}
			webView.stopLoading();
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			webView.destroy();
		}
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onStart() {
		super.onStart();

		Intent intent = getIntent();
		int startFrom = intent.getIntExtra("startFrom", 0);
		// Only startFrom 1 logs the second event name. Every other origin, including an absent
		// extra (0), logs the first.
		if(startFrom != 1) {
			{
				EventLogSender.logPlainEvent(this, "A_A_お知らせ画面");
			}
		} else {
			EventLogSender.logPlainEvent(this, "X_A_お知らせ画面");
		}
	}
}

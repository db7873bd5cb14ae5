/*
 * Shows the address book tutorial page in a WebView. When the use button is tapped and a network
 * connection exists, it opens the address book page in WebViewActivity with request code 1 and
 * saves a flag that the feature was used. The activity and its static click listener share a
 * LockKeyManager that blocks further taps while a transition or dialog is pending: key 1 is added
 * when going back and key 2 when starting the address book. onActivityResult either passes a
 * two-step back request up the stack, or releases key 2 and closes this screen after the address
 * book returns.
 */
package jp.co.pridavia.yearcard.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.api.MyPageService;
import jp.co.pridavia.yearcard.net.ConnectivityManagerUtil;
import jp.co.pridavia.yearcard.prefs.AppPrefs;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.LayoutUtils;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.TitleBarHelper;
import jp.co.pridavia.yearcard.view.ViewVisibilityTouchListener;

/**
 * 住所録チュートリアル画面
 */
public class AddressNoteTutorialActivity extends BaseActivity {

	/** クリック時のフラグ */
	private LockKeyManager flowController = null;
	
	/**
	 * getIntExtra defaults to 0, so backTo is null only when no result intent came back. A value
	 * of 1 means the screen that just closed asked to go back two steps.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		Integer backTo = null;
		
		if(intent != null) {
			backTo = intent.getIntExtra("backTo", 0);
		}
		
		// 2ステップ戻る場合
		if (backTo != null && backTo == 1) {
			
			// Sends backTo=1 again with RESULT_CANCELED, so the screen that opened this one can
			// close itself too and the chain goes back one more step.
			Intent backTalog = new Intent();
			backTalog.putExtra("backTo", 1);
			setResult(RESULT_CANCELED, backTalog);
			ActivityTransitions.finishWithSlideLeft(this);
		} else if (requestCode == 1) {
			// Request code 1 is the address book WebView started by useAddressNote. Releasing key
			// 2 undoes the lock taken there, then this screen finishes without the slide
			// animation.
			flowController.removeLockKey(2);
			finish();
		}
	}
	
	/**
	 * Builds the title bar, wires one click listener to the back controls and the use button, and
	 * sizes the button to the screen. The tutorial URL is loaded last, after the WebView settings
	 * are applied.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_address_note_tutorial);
		
		View decorView = getWindow().getDecorView();
        Context context = getApplicationContext();
        Resources res = context.getResources();
        getIntent();
		
		// title
		TitleBarHelper.layoutTitleBar(context, decorView);
		
		LinearLayout layoutBack = TitleBarHelper.getBackLayout(decorView);
		ImageView imgBack = TitleBarHelper.getBackArrow(decorView);
		TextView textBackStep = TitleBarHelper.getBackText(decorView);
		TextView textTitle = TitleBarHelper.getTitleText(decorView);
		LinearLayout layoutRight = TitleBarHelper.getRightLayout(decorView);
		
		////////////////////
		// Componentの取得
		RelativeLayout selectAndUseLayout = (RelativeLayout)findViewById(R.id.select_use_button_layout);
		Button buttonUse = (Button)findViewById(R.id.btn_address_note_use);
		View useDownView = (View)findViewById(R.id.view_btn_use_address_note_down);
		WebView descriptionWebView = (WebView)findViewById(R.id.web_description_view);
		
		////////////////////
		// setup
		
		// 枠の丸み
		Bitmap roundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.preveiw_order_btn);
		// The rounded background is applied from the bitmap once the button has been laid out,
		// with 0.2 passed as the rounding factor.
		LayoutUtils.setRoundedBackgroundWhenLaidOut(buttonUse, roundBitmap, (float)0.2);
		
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
		// to an external browser.
		descriptionWebView.setWebViewClient(new WebViewClient());
		descriptionWebView.setWebChromeClient(new WebChromeClient());
		
		WebSettings settings = descriptionWebView.getSettings();
		settings.setSupportZoom(false); // ズームできないように
		// Wide viewport together with overview mode lays the page out at its viewport width and
		// starts it zoomed out to fit the screen.
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		
		////////////////////
		// event
		new ColorFilterTouchListener(getApplicationContext());
		buttonUse.setOnTouchListener(new ViewVisibilityTouchListener(useDownView));
		
		// lock key manager
		flowController = new LockKeyManager();
		
		// click listener
		NoteClickListener clickListener = new NoteClickListener(this);
		// The same listener instance serves all four views and dispatches by view id in onClick.
		layoutBack.setOnClickListener(clickListener);
		imgBack.setOnClickListener(clickListener);
		textBackStep.setOnClickListener(clickListener);
		buttonUse.setOnClickListener(clickListener);
		
		// title
		textBackStep.setText(R.string.common_title_back_to);
		textTitle.setText(R.string.address_note_title);
		layoutRight.setVisibility(View.GONE);
		
		buttonUse.setText(res.getString(R.string.btn_use_address_note));
		
		// フィットサイズの設定
		DensityScreenScale dc = new DensityScreenScale(context);
		
		// アクションボタン
		dc.fitViewDefault(buttonUse);

		dc.fitView(buttonUse, 0.03888889f);
		
		// Copies the button's fitted height to the surrounding layout before the scaled top and
		// bottom margins are set, so the container matches the button.
		LayoutUtils.setLayoutHeight(selectAndUseLayout, LayoutUtils.getLayoutHeight(buttonUse));
		dc.setMarginsScaled(selectAndUseLayout, 0.0f, 0.022222223f, 0.0f, 0.022222223f);
		
		// web
		descriptionWebView.loadUrl(getString(R.string.url_address_note_tutorial));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Stops loading and detaches both clients before destroy, so no further client callbacks refer
	 * to this activity. This runs before super.onDestroy while the view can still be found by id.
	 */
	@Override
	protected void onDestroy() {
		
		// WebViewの破棄
        WebView webView = (WebView)findViewById(R.id.web_description_view);
        if (webView != null) {
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
		}
		
		super.onDestroy();
	}

	/**
	 * @brief Clickリスナ
	 */
	private static class NoteClickListener implements View.OnClickListener {
	
		/** 参照 */
		private final WeakReference<AddressNoteTutorialActivity> activityRef;
		
		/**
		 * @brief コンストラクタ
		 * @param activity
		 */
		NoteClickListener(AddressNoteTutorialActivity activity) {
			// Holds the activity weakly so the static listener does not keep a finished activity
			// alive.
			this.activityRef = new WeakReference<AddressNoteTutorialActivity>(activity);
		}
		
		/**
		 * @brief 戻る処理
		 */
		public void goBack() {
			// Key 1 is not removed anywhere in this file, because the activity is finishing; it
			// blocks taps during the slide-out.
			AddressNoteTutorialActivity activity = activityRef.get();
			activity.flowController.addLockKey(1);
			ActivityTransitions.finishWithSlideLeft(activity);
		}
		
		public void useAddressNote() {
			final AddressNoteTutorialActivity activity = activityRef.get();
			// Key 2 stays set until the offline dialog is closed or onActivityResult sees request
			// code 1, so repeated taps cannot start a second WebView.
			activity.flowController.addLockKey(2);
			
			Context context = activity.getApplicationContext();
			
			// ネットワークへ接続できるかをチェック
			if (ConnectivityManagerUtil.isConnected(context)) {
				Resources resources = context.getResources();
				String url = MyPageService.getMyPageUrl(context, MyPageService.Type.AddressBook);
				String title = resources.getString(R.string.address_note_title);
				
				Intent webViewIntent = new Intent(context, WebViewActivity.class);
				webViewIntent.putExtra("url", url);
				webViewIntent.putExtra("title", title);
				webViewIntent.putExtra("titleType", 8);
				webViewIntent.putExtra("cookieEnabled", true);
				webViewIntent.putExtra("closeButtonVisible", true);
				
				// Request code 1 sends the result to the requestCode branch of onActivityResult.
				// The use flag is saved right after starting the screen, so it is recorded even if
				// the page is closed at once.
				ActivityTransitions.startWithSlideRight(activity, webViewIntent, 1);

				// 住所録の利用フラグを保存
		        AppPrefs.setAddressNoteUse(activity, true);

			} else {
				// Without a connection a non-cancelable dialog is shown, so its close button is
				// the only way out, and that button's handler releases key 2.
				AlertDialog.Builder builder = activity.createDialogBuilder();
				builder.setMessage(R.string.common_network_connect_failed_message);
				builder.setPositiveButton(R.string.common_close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// フラグをOFF
						activity.flowController.removeLockKey(2);
					}
				});
				builder.setCancelable(false);
				builder.show();
			}
		}
		
		@Override
		public void onClick(View view) {
	        AddressNoteTutorialActivity activity = activityRef.get();
	        
	        // While any key is held every tap is ignored, back taps included.
	        if (activity.flowController.isLocked()) {
	        	return;
	        }
	        
	        switch (view.getId()) {
	        case R.id.image_title_back_arrow:
	        case R.id.layout_title_back:
	        case R.id.text_title_back:
	        	goBack();
	        	break;
	        case R.id.btn_address_note_use:
	        	useAddressNote();
	        	break;
	        }
		}
		
	}
}

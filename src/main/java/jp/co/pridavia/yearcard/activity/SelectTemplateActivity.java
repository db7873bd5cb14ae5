/*
 * Shows the template picker: a row of large categories, a row of child category tabs, a two-column
 * list of templates for the chosen tab, and an expanded pager fragment for a single template.
 * onCreate reads the large category list, builds both rows and loads large category 0 without
 * building the list. onResume chooses the child category, rebuilds or rescrolls the list and fills
 * its header and footer. Clicks, swipes, dialogs and animations share inputLock by adding numbered
 * keys before a step and removing them when it ends. Choosing a template asks for storage
 * permission, then opens the album picker, starts a card edit loader, or finishes with the
 * template as its result.
 */
package jp.co.pridavia.yearcard.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import io.fogl.nenga.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.pridavia.yearcard.ImageLoader;
import jp.co.pridavia.yearcard.SelectPhotoImageItem;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.app.CardEditLoaderCallbacks;
import jp.co.pridavia.yearcard.app.ProgressDialogs;
import jp.co.pridavia.yearcard.cardedit.mapping.CardEditSession;
import jp.co.pridavia.yearcard.files.DirectoryPaths;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.favorite.FavoriteList;
import jp.co.pridavia.yearcard.fragment.TemplateExpandedSelectFragment;
import jp.co.pridavia.yearcard.graphics.BitmapUtil;
import jp.co.pridavia.yearcard.graphics.TemplateBitmapLoader;
import jp.co.pridavia.yearcard.jsondata.bean.ChildCategoryList;
import jp.co.pridavia.yearcard.jsondata.bean.GroupParam;
import jp.co.pridavia.yearcard.jsondata.bean.LargeCategoryList;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import jp.co.pridavia.yearcard.loader.ExternalIntents;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.net.ConnectivityManagerUtil;
import jp.co.pridavia.yearcard.prefs.AppPrefs;
import jp.co.pridavia.yearcard.util.PermissionRequester;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.SelectTemplateListView;
import jp.co.pridavia.yearcard.view.TitleBarHelper;
import jp.co.pridavia.yearcard.view.ViewScaler;
import jp.co.pridavia.yearcard.view.template.ProductSwitchButton;
import jp.co.pridavia.yearcard.view.template.SelectTemplateHtmlInfoView;
import jp.co.pridavia.yearcard.view.template.SelectTemplateInfoView;
import jp.co.pridavia.yearcard.widget.CardGroupItem;
import jp.co.pridavia.yearcard.widget.Category;
import jp.co.pridavia.yearcard.widget.HorizontalLinearLayoutManager;
import jp.co.pridavia.yearcard.widget.LargeCategoryAdapter;
import jp.co.pridavia.yearcard.widget.SelectTemplateCategoryAdapter;
import jp.co.pridavia.yearcard.widget.TemplateListAdapter;

public class SelectTemplateActivity extends BaseActivity {
	private static final String TAG = SelectTemplateActivity.class.getSimpleName();

	private PermissionRequester permissionRequester;
	/**
	 * Set from the launch intent's large and child indexes or by restoreCategoryIndex; when
	 * non-null, onResume reapplies it instead of the category saved at onPause.
	 */
	private CategoryIndex categoryIndex;
	/**
	 * Built by initLoadingView on the current template list; switchCategory cancels it and builds
	 * a new one because it swaps that list view out.
	 */
	private jp.co.pridavia.yearcard.LoaderManager loadingOverlay;

	private LargeCategoryList largeCategoryList;
	private ChildCategoryList childCategoryList;
	/**
	 * The items last handed to the list adapter; the pager's data provider returns this same list,
	 * so pager positions index into it.
	 */
	private List<CardGroupItem> templateItems;
	private String selectedTemplateName;
	/**
	 * True while the list shows favorites instead of a category; loadCategory sets it back to
	 * false.
	 */
	private boolean favoriteMode = false;
	private ProductList.Type productType;

	/**
	 * Shared by the click, touch and animation listeners, which return early while it is locked.
	 * Keys used: 1 and 5 when leaving, 2 for the template and review steps, 3 for card edit, 10
	 * and 11 for touches, swipes, slides and external screens.
	 */
	LockKeyManager inputLock = null;
    private TemplateExpandedSelectFragment expandedFragment;

	/**
	 * Child category number shown; -1 is the first tab that buildCategoryItems builds, which
	 * getTemplateGroups maps to every template of the large category.
	 */
	private int viewCategory;
	/**
	 * Category the list was last built for; onResume compares it with viewCategory to choose
	 * between a plain scroll and a rebuild. MIN_VALUE means no list has been built yet.
	 */
	private int loadListCompletedViewCategory = Integer.MIN_VALUE;
	/**
	 * Forces the next onResume to rebuild the list; set when the store screen returns.
	 */
	private boolean refreshOnResume = false;
	/**
	 * True from startCardEditLoader until the loader callback's onBeforeEdit. If still true at
	 * onResume, the loader is started again with pendingTemplateName; both values survive
	 * recreation through the saved state.
	 */
	private boolean pendingCardEdit = false;
	private String pendingTemplateName = null;
	/**
	 * Set when the store returns and the released flag was not yet saved; the next onResume shows
	 * the released message once and clears it.
	 */
	private boolean presentReleasedAlertPending = false;

	// 画面表示中に保持されているデータ (画面回転時用)
	private int viewCategoryOnPause = 0;
	private int listPositionOnPause = 0;	// リストのスクロール位置(項目インデックス)
	private int listYOnPause = 0;			// リストのスクロール位置(Y座標[px])

	/**
	 * Until true, the premium template is left out of the list and the review row may be added at
	 * its head.
	 */
	private boolean presentReleased = false;
	/**
	 * Template name to whether AppPrefs reports it as shown, filled in onCreate for large category
	 * 0.
	 */
	private Map<String, Boolean> templateAvailability;
	private boolean tryModeMessageShown = false;
	/**
	 * When true, buildCategoryItems lists only child categories whose otameshiFlag is 1.
	 */
	private boolean tryModeCategoriesOnly = false;

	/**
	 * Registered in onResume and unregistered in onPause, so local broadcasts are handled only
	 * while the screen is in front. A non-empty url is opened through a fresh InfoClickListener as
	 * a header tap, with the transitionPage extra as its action, so "browser" opens the system
	 * browser; the tap is logged either way.
	 */
	private BroadcastReceiver infoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if ("info.tap.action".equals(intent.getAction())) {
				final String imageURL       = intent.getStringExtra("url");
				final String appINFORMATION = intent.getStringExtra("image");
				final String transitionTo   = intent.getStringExtra("transitionPage");

				if (0 < imageURL.length()) {
					(new SelectTemplateActivity.InfoClickListener(SelectTemplateActivity.this, transitionTo, imageURL, "")).onHeaderClick();
				}

				EventLogSender.logSelectContent(
						context,
						"template_select_banner",
						appINFORMATION);
			}
		}
	};

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to release a
	 * lock key or finish with a result.
	 */
	private static final int ACTIVITY_ALBUM_SELECT       = 1;
	private static final int ACTIVITY_CHANGE_PERMISSIONS = 2;
	private static final int ACTIVITY_CARD_EDIT_BACK     = 3;
	private static final int ACTIVITY_EXTERNAL_INTENT    = 4;

	/**
	 * Handles a tap on a list item while holding key 2. The review row (premium) opens a dialog:
	 * its later button releases the key, its OK button opens the store. Any other item opens the
	 * pager at the tapped position and releases the key at once.
	 */
	private static class TemplateClickListener implements TemplateListAdapter.TemplateClickListener {
		private final WeakReference<SelectTemplateActivity> activityRef;

		TemplateClickListener(final SelectTemplateActivity activity) {
			activityRef = new WeakReference<SelectTemplateActivity>(activity);
		}

		@Override
		public void onItemClick(
				final View view,
				final int position,
				final CardGroupItem viewItem,
				final String value) {
			final SelectTemplateActivity activity = activityRef.get();
			if (activity.inputLock.isLocked()) {
				return;
			}
			activity.inputLock.addLockKey(2);

			String templateId   = ChildCategoryList.getTemplateIdFromName(value);
			final ChildCategoryList categoryList = activity.childCategoryList;
			final String categoryKey = ChildCategoryList.getCategoryNodeNameByCategoryId(activity.viewCategory);
			final String categoryFriendlyName = categoryList.categoryName.categories.get(categoryKey);

			final Intent intent = activity.getIntent();
			// In buildTemplateList premium is set only on the review row, which has no template
			// name.
			if (viewItem.premium) {
				final String alertTitle = intent.getStringExtra("reviewAlertTitle");
				final String alertMessage = intent.getStringExtra("reviewAlertMessage");
				final String okLabel = intent.getStringExtra("reviewAlertOKButton");
				final String laterLabel = intent.getStringExtra("reviewAlertLaterButton");
				AlertDialog.Builder builder = activity.createDialogBuilder();
				builder
					.setMessage(alertMessage)
					.setTitle(alertTitle)
					.setNegativeButton(laterLabel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							TemplateClickListener.this.activityRef.get().inputLock.removeLockKey(2);
						}
					})
					.setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SelectTemplateActivity activity = TemplateClickListener.this.activityRef.get();
							AppPrefs.saveAppVersionName(activity.getApplicationContext());
							Intent marketIntent = ExternalIntents.createStoreIntent(activity.getPackageName());
							// The store's return arrives in onActivityResult under
							// ACTIVITY_CHANGE_PERMISSIONS, which marks the present as released and
							// releases key 2 there or through the dialog shown on resume.
							activity.startActivityForResult(marketIntent, ACTIVITY_CHANGE_PERMISSIONS);
						}
					})
					.setCancelable(false);
				builder.show();

			} else {
				// In favorite mode a FavoriteList transaction is opened before the pager shows, so
				// toggles made there are committed together when the pager closes
				// (scrollToTemplate, scrollListAfterLayout) or in onDestroy.
				if (activity.favoriteMode) {
					FavoriteList favoriteList = FavoriteList.getInstance(activity);
					favoriteList.beginTransaction();
				}
				activity.expandedFragment.setupPager(position);
				activity.expandedFragment.show();
				activity.inputLock.removeLockKey(2);
			}
		}
	}

	// ヘッダー/フッターのタップで URL を開く
	private static class InfoClickListener implements TemplateListAdapter.ContentClickListener {
		private final WeakReference<SelectTemplateActivity> activityRef;
		private final String headerAction;
		private final String headerUrl;
		private final String footerUrl;

		InfoClickListener(
				final SelectTemplateActivity activity,
				final String headerAction,
				final String headerUrl,
				final String footerUrl) {
			activityRef = new WeakReference<SelectTemplateActivity>(activity);
			this.headerAction = headerAction;
			this.headerUrl = headerUrl;
			this.footerUrl = footerUrl;
		}

		/** URLを開く。 */
		private void openUrl(String action, String url) {
			final SelectTemplateActivity activity = activityRef.get();
			final Context applicationContext = activity.getApplicationContext();
			// Key 11 is held while the target is open: for the browser it is released after 1000
			// ms, for the WebView when ACTIVITY_EXTERNAL_INTENT returns, and offline when the
			// error dialog is closed.
			activity.inputLock.addLockKey(11);

			// Footer taps pass a null action, so they always take the WebView or offline branch.
			if (null != action && action.equals("browser")) {
				// action が browser のときはシステムのブラウザで開く
				Intent i = new Intent();
				i.setAction(android.content.Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				// An exception from starting the browser is swallowed; the delayed release below
				// still runs.
				try  {
					final Intent externalIntent = i;
					final Integer externalRequestCode = ACTIVITY_EXTERNAL_INTENT;
					activity.startActivityForResult(externalIntent, externalRequestCode);
				} catch( Exception e ){
				}
				//  ロックの解除
				new Handler().postDelayed(new Runnable() {
					@Override public void run() {
						SelectTemplateActivity activity = activityRef.get();
						// The activity may already be gone when the delay ends.
						if ( null == activity ) {
							return;
						}
						activity.inputLock.removeLockKey(11);
					}
				}, 1000);
			} else if (ConnectivityManagerUtil.isConnected(applicationContext)) {
				final Intent intent = new Intent(applicationContext, WebViewActivity.class);
				intent.putExtra("url",                 url);
				intent.putExtra("title",               "");
				intent.putExtra("finishViewEffect",    1);
				ActivityTransitions.startWithSlideBottom(activity, intent, ACTIVITY_EXTERNAL_INTENT);
			} else {
				// ネットワークエラー
				AlertDialog.Builder builder = activity.createDialogBuilder();
				builder
					.setMessage(R.string.common_network_connect_failed_message)
					.setPositiveButton(applicationContext.getString(R.string.common_close),
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								activityRef.get().inputLock.removeLockKey(11);
							}
						})
					.setCancelable(false);
				builder.show();
			}
		}

		@Override
		public void onHeaderClick() {
			final SelectTemplateActivity activity = activityRef.get();
			if (activity.inputLock.isLocked()) {
				return;
			}
			final ChildCategoryList categoryList = activity.childCategoryList;
			final String categoryKey = ChildCategoryList.getCategoryNodeNameByCategoryId(activity.viewCategory);
			final String categoryFriendlyName = categoryList.categoryName.categories.get(categoryKey);
			SelectTemplateActivity.getLogTag();
			EventLogSender.logSelectContentTyped(
					activity,
					"B_\u30c6\u30f3\u30d7\u30ec\u30fc\u30c8\u9078\u629e\u753b\u9762",
					"B_03_\u30d8\u30c3\u30c0\u30fc\u30a4\u30f3\u30d5\u30a9",
					categoryFriendlyName);
			openUrl(headerAction, headerUrl);
		}

		@Override
		public void onFooterClick() {
			final SelectTemplateActivity activity = activityRef.get();
			if (activity.inputLock.isLocked()) {
				return;
			}
			final ChildCategoryList categoryList = activity.childCategoryList;
			final String categoryKey = ChildCategoryList.getCategoryNodeNameByCategoryId(activity.viewCategory);
			final String categoryFriendlyName = categoryList.categoryName.categories.get(categoryKey);
			SelectTemplateActivity.getLogTag();
			EventLogSender.logSelectContentTyped(
					activity,
					"B_\u30c6\u30f3\u30d7\u30ec\u30fc\u30c8\u9078\u629e\u753b\u9762",
					"B_04_\u30d5\u30c3\u30bf\u30fc\u30a4\u30f3\u30d5\u30a9",
					categoryFriendlyName);
			openUrl(null, footerUrl);
		}
	}

	/**
	 * Child category tab taps: ignored while locked, logged with the tab label, then the list
	 * slides to the new category. Tapping the tab already shown does nothing.
	 */
	private static class CategoryClickListener implements SelectTemplateCategoryAdapter.OnCategorySelectedListener {
		private final WeakReference<SelectTemplateActivity> activityRef;

		CategoryClickListener(final SelectTemplateActivity activity) {
			activityRef = new WeakReference<SelectTemplateActivity>(activity);
		}

		/**
		 * カテゴリを切り替える。
		 * @param categoryNo カテゴリー番号
		 */
		private void changeCategory(int categoryNo) {
			final SelectTemplateActivity activity = activityRef.get();
			if (categoryNo == activity.viewCategory) {
				return;
			}

			// Key 11 is released by SlideInListener or SlideOutListener when the slide ends or is
			// cancelled.
			activity.inputLock.addLockKey(11);
			activity.switchCategory(categoryNo);
		}

		@Override
		public void onCategorySelected(int index, Category item) {
			final SelectTemplateActivity activity = activityRef.get();
			if (activity.inputLock.isLocked()) {
				return;
			}
			SelectTemplateActivity.getLogTag();
			EventLogSender.logSelectContentTyped(
					activity,
					"B_\u30c6\u30f3\u30d7\u30ec\u30fc\u30c8\u9078\u629e\u753b\u9762",
					"B_02_\u30ab\u30c6\u30b4\u30ea",
					item.label);
			changeCategory(item.id);
		}
	}

	/**
	 * Large category taps: ignored while locked, otherwise reload the child tabs and list. item.id
	 * is the large category index, since buildLargeCategoryItems numbers them from 0.
	 */
	private static class LargeCategoryClickListener implements LargeCategoryAdapter.OnLargeCategorySelectedListener {
		private final WeakReference<SelectTemplateActivity> activityRef;

		LargeCategoryClickListener(final SelectTemplateActivity activity) {
			activityRef = new WeakReference<SelectTemplateActivity>(activity);
		}

		/**
		 * 子カテゴリの内容に切り替える。
		 * @param section 大カテゴリのインデックス
		 */
		private void selectCategory(int section) {
			final SelectTemplateActivity activity = activityRef.get();
			activity.selectCategory(section);
		}

		@Override
		public void onCategorySelected(int index, Category item) {
			final SelectTemplateActivity activity = activityRef.get();
			if (activity.inputLock.isLocked()) {
				return;
			}
			selectCategory(item.id);
		}
	}

	/**
	 * Title bar taps. With the pager hidden, back leaves the screen and the right control enters
	 * favorite mode; with the pager shown, back closes it and the right control opens help.
	 */
	private static class ButtonClickHandler implements View.OnClickListener {
		private final WeakReference<SelectTemplateActivity> activityRef;

		ButtonClickHandler(final SelectTemplateActivity activity) {
			activityRef = new WeakReference<SelectTemplateActivity>(activity);
		}

		/**
		 * State 1 finishes sliding up with no result; any other state returns RESULT_CANCELED with
		 * backTo 1 so the caller also goes back, sliding left. The key added (1 or 5) is not
		 * released here, as the screen is finishing.
		 */
		private void goBack() {
			final SelectTemplateActivity activity = activityRef.get();
			Intent intent = activity.getIntent();
			int activityState = intent.getIntExtra("state", 0);
			if (activityState != 1) {
				activity.inputLock.addLockKey(1);
				SelectTemplateActivity.getLogTag();
				EventLogSender.logEventWithSuffix(
						activity,
						"B_\u30c6\u30f3\u30d7\u30ec\u30fc\u30c8\u9078\u629e\u753b\u9762",
						"B_03_\u30d8\u30c3\u30c0\u30fc\u30a4\u30f3\u30d5\u30a9" );
				intent = new Intent();
				intent.putExtra("backTo", 1);
				activity.setResult(Activity.RESULT_CANCELED, intent);
				ActivityTransitions.finishWithSlideLeft(activity);
			} else {
				activity.inputLock.addLockKey(5);
				ActivityTransitions.finishWithSlideTop(activity);
			}
		}

		/**
		 * Scrolls the list to the pager's current template before hiding it; in favorite mode
		 * scrollToTemplate also commits the favorite transaction and rebuilds the list.
		 */
		private void closeExpanded() {
			final SelectTemplateActivity activity = activityRef.get();
			activity.scrollToCurrentTemplate();
			activity.expandedFragment.hide();

		}

		/**
		 * Opens the help page in the WebView when connected, otherwise shows the network error
		 * dialog; the event is logged in both cases.
		 */
		private void openHelp() {
			final SelectTemplateActivity activity = activityRef.get();
			final Context context = activity.getBaseContext();
			if (ConnectivityManagerUtil.isConnected(context)) {
				final Intent intent = new Intent(context, WebViewActivity.class);
				intent.putExtra("url",					activity.getString(R.string.url_product_info_help));
				intent.putExtra("title",				"");
				intent.putExtra("finishViewEffect",		1);
				ActivityTransitions.startWithSlideBottom(activity, intent, ACTIVITY_EXTERNAL_INTENT);
			} else {
				AlertDialog.Builder builder = activity.createDialogBuilder();
				builder
					.setMessage(R.string.common_network_connect_failed_message)
					.setPositiveButton(context.getString(R.string.common_close),
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								activityRef.get().inputLock.removeLockKey(11);
							}
						})
					.setCancelable(false);
				builder.show();
			}
			EventLogSender.logPlainEvent(context, "template_select_help");
		}

		private void onFavoriteClicked() {
			SelectTemplateActivity activity = activityRef.get();
			if ( ! activity.favoriteMode ) {
				// setFavoriteMode rebuilds the list from FavoriteList and hides the tab bar;
				// favorite mode ends through loadCategory.
				activity.setFavoriteMode();
			} else {
				// favoriteMode中の切り替えは何もしない。
			}
		}

		@Override
		public void onClick(final View view) {
			final SelectTemplateActivity activity = activityRef.get();
			if (activity.inputLock.isLocked()) {
				return;
			}
			switch (view.getId()) {
			case R.id.layout_title_back:
			case R.id.image_title_back_arrow:
			case R.id.text_title_back:
				if ( ! activity.expandedFragment.isShown() ) {
					goBack();
				} else {
					closeExpanded();
				}
				break;
			case R.id.layout_title_right:
			case R.id.image_title_right:
			case R.id.text_title_right:
				if ( ! activity.expandedFragment.isShown() ) {
					onFavoriteClicked();
				} else {
					openHelp();
				}
				break;
			}
		}
	}

	private static class TemplateBindListener implements TemplateListAdapter.BitmapLoader {
		TemplateBindListener(final SelectTemplateActivity activity, final RecyclerView list) {
			new WeakReference<SelectTemplateActivity>(activity);
			new WeakReference<RecyclerView>(list);
		}
	}

	/**
	 * 画面全体に対するタッチハンドラ<br/>
	 *
	 */
	private static class ActivityTouchHandler implements View.OnTouchListener {
		private final WeakReference<SelectTemplateActivity> activityRef;
		private final GestureDetector gestureDetector;
		/**
		 * Keys 10 and 11 are taken together when a swipe starts; 11 is released when a swipe fires
		 * or the gesture ends, 10 when the gesture ends.
		 */
		private boolean swiping;
		/**
		 * Start point that the horizontal and vertical offsets of a swipe are measured from.
		 */
		private float downX;
		private float downY;
		/**
		 * Info row under the finger during the current gesture; events go to it instead of the
		 * gesture detector.
		 */
		private SelectTemplateInfoView infoView;
        private SelectTemplateHtmlInfoView htmlInfoView;

		ActivityTouchHandler(final SelectTemplateActivity activity) {
			this.activityRef = new WeakReference<SelectTemplateActivity>(activity);
			this.gestureDetector = new GestureDetector(activity.getApplicationContext(), new GestureHandler(activity, this));
			this.swiping = false;
		}

		@Override
		public boolean onTouch(View v, MotionEvent e) {
			final SelectTemplateActivity activity = activityRef.get();
			final RecyclerView listView = (RecyclerView)activity.findViewById(R.id.list_select_template);
			final View view = listView.findChildViewUnder(e.getX(), e.getY());
			if (view instanceof SelectTemplateInfoView) {
				infoView = (SelectTemplateInfoView) view;
				infoView.handleTouch(e);
				if (MotionEvent.ACTION_UP == e.getAction() || MotionEvent.ACTION_CANCEL == e.getAction()) {
					if (swiping) {
						activity.inputLock.removeLockKey(11);
					}
					swiping = false;
					activity.inputLock.removeLockKey(10);
				}
				return true;

			} else {
				if (null != infoView) {
					// The row that had the finger gets this event turned into a cancel; the event
					// is consumed and does not reach the detector.
					e.setAction(MotionEvent.ACTION_CANCEL);
					infoView.handleTouch(e);
					infoView = null;
					return true;
				}
                if (view instanceof SelectTemplateHtmlInfoView) {
                    htmlInfoView = (SelectTemplateHtmlInfoView) view;
                    htmlInfoView.handleTouchEvent(e);
                    return true;

                } else {
                    if (null != htmlInfoView) {
                        e.setAction(MotionEvent.ACTION_CANCEL);
                        htmlInfoView.handleTouchEvent(e);
                        htmlInfoView = null;
                        return true;
                    }
                }
			}

			final boolean handled = gestureDetector.onTouchEvent(e);

			// UP and CANCEL are consumed whatever the detector returned.
			switch (e.getAction()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (swiping) {
					activity.inputLock.removeLockKey(11);
				}
				swiping = false;
				activity.inputLock.removeLockKey(10);
				return true;
			}

			return handled;
		}

		/**
		 * ジェスチャイベントハンドラ<br/>
		 *
		 */
		private static class GestureHandler extends GestureDetector.SimpleOnGestureListener {
			private final WeakReference<SelectTemplateActivity> activityRef;
			private final WeakReference<ActivityTouchHandler> touchHandlerRef;

			GestureHandler(final SelectTemplateActivity activity, final ActivityTouchHandler touchHandler) {
				this.activityRef = new WeakReference<SelectTemplateActivity>(activity);
				this.touchHandlerRef = new WeakReference<ActivityTouchHandler>(touchHandler);
			}

			@Override
			public boolean onDown(MotionEvent e) {
				SelectTemplateActivity activity = this.activityRef.get();
				ActivityTouchHandler touchHandler = this.touchHandlerRef.get();

				if (!activity.inputLock.isLocked()) {
					activity.inputLock.addLockKey(10);
					activity.inputLock.addLockKey(11);
					touchHandler.downX = e.getX();
					touchHandler.downY = e.getY();
					touchHandler.swiping = true;
				}
				return false;
			}

			@Override
			public boolean onScroll(final MotionEvent e1, final MotionEvent e2, float distanceX, float distanceY) {
				SelectTemplateActivity activity = this.activityRef.get();
				ActivityTouchHandler touchHandler = this.touchHandlerRef.get();
				if (activity.favoriteMode) {
					return true;
				} else {
					if (touchHandler.swiping) {
						final Context context = activity.getApplicationContext();
						final DensityScreenScale densityScale = new DensityScreenScale(context);
						final int WIDTH_THRESHOLD = densityScale.toPixelsWidth(0.125f);
						final int HEIGHT_THRESHOLD = densityScale.toPixelsHeight(0.11111111f);

						final float offsetX = e2.getX() - touchHandler.downX;
						final float offsetY = e2.getY() - touchHandler.downY;

						// Time runs from the gesture's down, so a slow drag stops switching after
						// 600 ms though it is still consumed.
						if (600L <= (e2.getEventTime() - e2.getDownTime())) {
							// 時間切れ
							return true;
						}
						if (HEIGHT_THRESHOLD <= Math.abs(offsetY)) {
							// Y方向の動きが範囲外
							return true;
						}

						if (WIDTH_THRESHOLD <= offsetX) {
							// 右フリック(前へ)
							touchHandler.swiping = false;
							activity.selectPreviousLargeCategory();
							activity.inputLock.removeLockKey(11);
						} else if (offsetX <= -WIDTH_THRESHOLD) {
							// 左フリック(次へ)
							touchHandler.swiping = false;
							activity.selectNextLargeCategory();
							activity.inputLock.removeLockKey(11);
						}
					} else {
						// A scroll with no swipe pending, such as after a down that found the lock
						// taken, starts one here once the lock is free, measuring from the first
						// event when the detector supplies it.
						if (!activity.inputLock.isLocked()) {
							activity.inputLock.addLockKey(10);
							activity.inputLock.addLockKey(11);
							if (null != e1) {
								touchHandler.downX = e1.getX();
								touchHandler.downY = e1.getY();
							} else {
								touchHandler.downX = e2.getX();
								touchHandler.downY = e2.getY();
							}
							touchHandler.swiping = true;
						}
					}
					return true;
				}
			}
		}
	}

	/**
	 * 表示する大カテゴリと子カテゴリのインデックスを保持する。
	 */
	private class CategoryIndex {
		Integer largeCategoryIndex = null;
		/**
		 * Null when only a large category was given; onResume then keeps the tab that loadCategory
		 * selects.
		 */
		Integer childCategoryIndex = null;

		CategoryIndex(final Integer categoryIndex, final Integer listIndex) {
			this.largeCategoryIndex = categoryIndex;
			this.childCategoryIndex = listIndex;
		}
	}

	/**
	 * Records the indexes for onResume and applies them now. Reloading the large category builds
	 * the list for its first tab; viewCategory then moves to the child, so the next onResume
	 * rebuilds the list because loadListCompletedViewCategory no longer matches.
	 */
	public void restoreCategoryIndex(int largeIndex, int childIndex) {
		this.categoryIndex = new CategoryIndex(largeIndex, childIndex);
		selectLargeCategory(this.categoryIndex.largeCategoryIndex);
		selectCategoryTab(this.categoryIndex.childCategoryIndex);
		viewCategory = this.categoryIndex.childCategoryIndex;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// backTo 1 from the album picker means go back past this screen too; backTo 2 means photos
		// were chosen and they go to the caller with the template name and RESULT_OK; anything
		// else, including no data, releases key 2.
		case ACTIVITY_ALBUM_SELECT: {
			Integer backTo = null;
			if (null != data) {
				backTo = data.getIntExtra("backTo", 0);
			}
			if (null != backTo && backTo == 1) {
				Intent intent = new Intent();
				intent.putExtra("backTo",  1);
				this.setResult(Activity.RESULT_CANCELED, intent);
				ActivityTransitions.finishWithSlideLeft(this);
			} else if (null != backTo && backTo == 2) {
				// data is non-null here, since backTo was read from it.
				ArrayList<SelectPhotoImageItem> result = data.getParcelableArrayListExtra("selectImageItems");
				Intent intent = new Intent(getApplicationContext(), SelectAlbumActivity.class);
				intent.putExtra("templateName",    selectedTemplateName);
				intent.putParcelableArrayListExtra("selectImageItems", result);
				if (data.hasExtra("productType")) {
					intent.putExtra("productType", data.getSerializableExtra("productType"));
				}
				this.setResult(Activity.RESULT_OK, intent);
				ActivityTransitions.finishWithSlideTop(this);
			} else {
				this.inputLock.removeLockKey(2);
			}
		} break;
		// The present counts as released for this screen and the list is rebuilt on resume. The
		// first time, the flag is saved and key 2 stays held until the message dialog in onResume
		// is closed.
		case ACTIVITY_CHANGE_PERMISSIONS: {
			final Context context = this.getApplicationContext();
			presentReleased = true;
			refreshOnResume = true;
			if (AppPrefs.isPresentReleased(context)) {
				this.inputLock.removeLockKey(2);
			} else {
				presentReleasedAlertPending = true;
				AppPrefs.setPresentReleased(context, true);
			}
		} break;
		case ACTIVITY_CARD_EDIT_BACK: {
			Integer backTo = null;
			if (null != data) {
				backTo = data.getIntExtra("backTo", 0);
			}
			// The editor asked to go back past this screen; otherwise only the card edit key 3 is
			// released.
			if (null != backTo && backTo == 1) {
				Intent intent = new Intent();
				intent.putExtra("backTo", 1);
				this.setResult(Activity.RESULT_CANCELED, intent);
				ActivityTransitions.finishWithSlideLeft(this);
			} else {
				this.inputLock.removeLockKey(3);
			}
		} break;
		case ACTIVITY_EXTERNAL_INTENT:
			// Releases key 11 taken by openUrl before it opened the page.
			this.inputLock.removeLockKey(11);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_select_template);
		final View rootView = getWindow().getDecorView();
		final Context context = this.getApplicationContext();
		final Intent intent = this.getIntent();
		final int activityState = intent.getIntExtra("state", 0);
		boolean tryMode = intent.getBooleanExtra("isTryMode", false);
		this.largeCategoryList = ParameterLoader.getLargeCategoryList(context);
		// In try mode the large category list switches to its try ordering before any row is built
		// from it.
		if (tryMode) {
			largeCategoryList.setupTryOrderData();
			largeCategoryList.setTryOrder(tryMode);
		}

		TitleBarHelper.layoutTitleBar(context, rootView);

		final RecyclerView categoryListView = (RecyclerView)this.findViewById(R.id.list_select_template_category);
		final RecyclerView largeCategoryListView = (RecyclerView)this.findViewById(R.id.list_select_large_category);
		final View categorySeparator = findViewById(R.id.view_select_template_category_separator);
		final HorizontalScrollView hsv = (HorizontalScrollView)this.findViewById(R.id.scroll_select_template_list);
		final LinearLayout backLayout = TitleBarHelper.getBackLayout(rootView);
		final ImageView backArrowView = TitleBarHelper.getBackArrow(rootView);
		final TextView backTextView = TitleBarHelper.getBackText(rootView);
		final TextView titleTextView = TitleBarHelper.getTitleText(rootView);
		final LinearLayout rightLayout = TitleBarHelper.getRightLayout(rootView);
		final ImageView rightImageView = TitleBarHelper.getRightImage(rootView);
		final TextView rightTextView = TitleBarHelper.getRightText(rootView);

		// Fresh start: viewCategory -1 and viewCategoryOnPause MIN_VALUE make the first onResume
		// choose a category from the intent. After recreation the saved values are restored
		// instead.
		if (null == savedInstanceState) {
			viewCategory = -1; // 表示状態を初期化する。
			viewCategoryOnPause = Integer.MIN_VALUE; // 表示状態を初期化する。
			presentReleased = intent.getBooleanExtra("presentReleased", false);
			// large_category_index without child_category_index selects only the large category.
			if ( intent.hasExtra("large_category_index")) {
				if ( intent.hasExtra("child_category_index")) {
					this.categoryIndex = new CategoryIndex(
							intent.getIntExtra("large_category_index", 0),
							intent.getIntExtra("child_category_index", 0));
				} else {
					this.categoryIndex = new CategoryIndex(
							intent.getIntExtra("large_category_index", 0),
							null);
				}
			}
		} else {
			viewCategory = savedInstanceState.getInt("viewCategory");
			loadListCompletedViewCategory = savedInstanceState.getInt("loadListCompletedViewCategory");
			pendingCardEdit = savedInstanceState.getBoolean("toCardEditActivityLoaderOnResume");
			pendingTemplateName = savedInstanceState.getString("toCardEditTemplateNameOnResume");
			viewCategoryOnPause = savedInstanceState.getInt("viewCategoryOnPause");
			listPositionOnPause = savedInstanceState.getInt("listViewPositionOnPause");
			listYOnPause = savedInstanceState.getInt("listViewYOnPause");
			presentReleased = savedInstanceState.getBoolean("presentReleased");
			tryModeMessageShown = savedInstanceState.getBoolean("tryModeMessageShown", false);
		}

		// 画面タップイベント設定
		final ButtonClickHandler clickHandler = new ButtonClickHandler(this);
		if (activityState != 1) {
			backLayout.setOnClickListener(clickHandler);
			backArrowView.setOnClickListener(clickHandler);
			backTextView.setOnClickListener(clickHandler);
			rightLayout.setOnClickListener(clickHandler);
			rightImageView.setOnClickListener(clickHandler);
			rightTextView.setOnClickListener(clickHandler);
		} else {
			backLayout.setOnClickListener(clickHandler);
			backTextView.setOnClickListener(clickHandler);
			rightLayout.setOnClickListener(clickHandler);
			rightImageView.setOnClickListener(clickHandler);
			rightTextView.setOnClickListener(clickHandler);
		}
		// The collapsed title bar does not use expandedFragment, which is set only at the end of
		// onCreate.
		updateTitleBar(false);

		// 画面スクロールイベント設定
		hsv.setOnTouchListener(new ActivityTouchHandler(this));

		this.inputLock = new LockKeyManager();

		this.initLoadingView();

		// 画面表示処理
		// カテゴリリスト
		final List<Category> cardGroupItems = buildLargeCategoryItems();
		LargeCategoryClickListener templateClicked = new LargeCategoryClickListener(this);
		LargeCategoryAdapter templateAdaptor = new LargeCategoryAdapter(
				context,
				cardGroupItems,
				largeCategoryListView);
		templateAdaptor.setSelectListener(templateClicked);
		HorizontalLinearLayoutManager layoutManager = new HorizontalLinearLayoutManager(context);
		largeCategoryListView.setLayoutManager(layoutManager);
		largeCategoryListView.setAdapter(templateAdaptor);
		templateAdaptor.refreshVisibleItems();

		//テンプレートリスト
		this.loadCategory(0, false);

		// 部品の配置
		final ViewScaler densityScale = new DensityScreenScale(context);
		densityScale.setHeightScaled(categoryListView, 0.108333334f);
		densityScale.setHeightScaled(largeCategoryListView, 0.12222222f);
		densityScale.setHeightScaled(categorySeparator, 0.0027777778f);

		// テンプレートごとの利用可否の一覧を作成する。
		final List<String> categories = this.childCategoryList.list.getCategorySumList();
		this.templateAvailability = new HashMap<String, Boolean>();
		for (int category = 0; category < categories.size(); category++) {
			final String groupTemplate = categories.get(category);
			final GroupParam param = ParameterLoader.getGroupParam(this, groupTemplate);
			if (null != param) {
				final String disablable = param.defaultTemplate;
				final String templateName = ChildCategoryList.toTemplateNameFromStringId(groupTemplate);
				final boolean enabled = AppPrefs.isTemplateShown(context, groupTemplate);
				this.templateAvailability.put(templateName, enabled);
				if ( ! enabled) {
					AppPrefs.requestTemplate(context, groupTemplate);
				}
			}
		}

		// 画面の再生成前に表示していた大カテゴリに戻す。
		final int savedLargeCategory = (null == savedInstanceState) ? 0 : savedInstanceState.getInt("largeCategoryIndex", 0);
		if (0 < savedLargeCategory) {
			templateAdaptor.selectByCategoryId(savedLargeCategory);
			this.loadCategory(savedLargeCategory, false);
		}

		this.setupExpandedFragment();
	}

	/**
	 * Connects the pager fragment to this screen: it reads templateItems, reports show and hide so
	 * the title bar switches layout, and forwards create, confirm and favorite toggle requests. A
	 * product switch button is placed in it and preset to the session's product type.
	 */
	private void setupExpandedFragment() {
        final TemplateExpandedSelectFragment fragment = (TemplateExpandedSelectFragment)getSupportFragmentManager().findFragmentById(R.id.expanded_fragment);
        this.expandedFragment = fragment;

        fragment.setDataProvider(new TemplateExpandedSelectFragment.TemplateProvider() {
            @Override
            public List<CardGroupItem> loadTemplates(int categoryId) {
                return templateItems;
            }
            @Override
            public int restorePosition(int backingPosition) {
                return backingPosition;
            }
            @Override public void setShown(boolean shown) {
                updateTitleBar(shown);
				// Closing the pager in favorite mode rebuilds the list if the favorite transaction
				// changed anything.
				if (favoriteMode && !shown) {
					SelectTemplateActivity.this.scrollListAfterLayout();
				}
            }
        });
        fragment.setListener(new TemplateExpandedSelectFragment.TemplateListener() {
            @Override
            public void onCreateRequested(final int position) {
                // Storage permission is asked first; only when granted are the template name and
                // the pager's product type recorded and onTemplateChosen run. A denial changes
                // nothing.
                if (inputLock.isLocked()) {
                    return;
                }

                final CardGroupItem item = templateItems.get(position);
                permissionRequester = new PermissionRequester(
                        "android.permission.READ_EXTERNAL_STORAGE",
                        100,
                        getString(R.string.permission_storage_message ), "android.permission.WRITE_EXTERNAL_STORAGE");
                permissionRequester.requestPermissionFromActivity(SelectTemplateActivity.this,
                        new PermissionRequester.PermissionResultListener() {
                    @Override
                    public void onResult(final boolean permitted) {
                        if (permitted) {
                            inputLock.removeLockKey(2);
                            selectedTemplateName = item.templateName;
                            productType = expandedFragment.getSelectedProductType();
                            onTemplateChosen(item);
                        }
                    }
                });
            }
            @Override public void onTemplateConfirmed(int position) {
                scrollToTemplate(position);
            }
            // Logs the toggle and returns the new favorite state from FavoriteList; in favorite
            // mode the change falls in the transaction opened when the pager was shown.
            @Override public boolean onFavoriteToggled(int position) {
                final GroupParam param = templateItems.get(position).getGroupParam();
                EventLogSender.logSelectContent(SelectTemplateActivity.this, "template_select_favorite", param.defaultTemplate);
                FavoriteList favoriteList = FavoriteList.getInstance(SelectTemplateActivity.this);
                return favoriteList.toggleFavorite(param.defaultTemplate);
            }
        });
        final ProductSwitchButton button = new ProductSwitchButton(this);
        button.setOnSwitchListener(new ProductSwitchButton.OnSwitchListener() {
			@Override public void onSwitch(ProductList.Type type) {
				EventLogSender.logPlainEvent(SelectTemplateActivity.this, "template_select_product");
			}
		});
        fragment.setProductSwitch(button);
        fragment.selectProduct(CardEditSession.getInstance().productType);
    }

	/**
	 * ローディング中に表示するビューを初期化する。
	 */
	private void initLoadingView() {
		this.loadingOverlay = new jp.co.pridavia.yearcard.LoaderManager(this, 5, findViewById(R.id.list_select_template));
	}

	/** ファーストレベルカテゴリを作成する。 */
	private List<Category> buildLargeCategoryItems() {
		List<Category> result = new ArrayList<Category>();
		for (int i = 0; i < this.largeCategoryList.getChildSize(); i++) {
			final ChildCategoryList childCategory = this.largeCategoryList.getChildCategory(i);
			Category category = new Category(i, childCategory.name);
			if (i == 0) {
				category.selected = true;
			}
			result.add(category);
		}
		return result;
	}

	/**
	 * カテゴリ名のリストを作成する。
	 * @return カテゴリー一覧
	 */
	private List<Category> buildCategoryItems() {
		List<Category> result = new ArrayList<Category>();
		int index = -1;
		Category categoryNull = new Category(index, childCategoryList.categoryName.categoryAll);
		categoryNull.selected = true;
		result.add(categoryNull);
		if (tryModeCategoriesOnly) {
			if ((null != childCategoryList.categoryInfo) && (null != childCategoryList.categoryInfo.items)) {
				for (Map.Entry<String, String> category : childCategoryList.categoryName.categories.entrySet()) {
					String categoryName = category.getValue();
					final String categoryKey = (String)category.getKey();
					index = ChildCategoryList.getCategoryNoFromNodeName(categoryKey);
					if (1 == childCategoryList.categoryInfo.items.get(categoryKey).otameshiFlag) {
						result.add(new Category(index, categoryName));
					}
				}
				return result;
			}
		}
		for (Map.Entry<String, String> category : childCategoryList.categoryName.categories.entrySet()) {
			String categoryName = category.getValue();
			index = ChildCategoryList.getCategoryNoFromNodeName(category.getKey());
			result.add(new Category(index, categoryName));
		}

		return result;
	}

	/**
	* 画面タイトルバーの表示を更新する。
	 * expandedがtrueの場合は展開表示用のタイトルバーにする。
	*/
	private void updateTitleBar(final boolean expanded) {
		//タイトル設定
		final View rootView = this.getWindow().getDecorView();
		TitleBarHelper.getBackLayout(rootView);
		final ImageView backArrow = TitleBarHelper.getBackArrow(rootView);
		final TextView backText = TitleBarHelper.getBackText(rootView);
		final TextView titleText = TitleBarHelper.getTitleText(rootView);
		final LinearLayout rightLayout = TitleBarHelper.getRightLayout(rootView);
		final ImageView rightImage = TitleBarHelper.getRightImage(rootView);
		final TextView rightText = TitleBarHelper.getRightText(rootView);

		// The pager's product switch takes the centre slot and the right control shows an image,
		// which ButtonClickHandler routes to openHelp while expanded.
		if (expanded) { // 展開表示のとき
			TitleBarHelper.setCenterContent(rootView, expandedFragment.getProductSwitch());
			(new DensityScreenScale(this)).fitImageDefault(expandedFragment.getProductSwitch());
			backText.setText("×");
			backText.setVisibility(View.VISIBLE);
			backArrow.setVisibility(View.GONE);
			rightLayout.setVisibility(View.VISIBLE);
			rightText.setVisibility(View.GONE);
			rightImage.setVisibility(View.VISIBLE);
			TitleBarHelper.setRightImage(this, rootView, BitmapFactory.decodeResource(this.getResources(), R.drawable.select_temp_icom_print2));
		} else {
			TitleBarHelper.setCenterContent(rootView, null);
			final Intent intent = this.getIntent();
			final int activityState = intent.getIntExtra("state", 0);
			// Outside state 1 the right image shows whether favorite mode is on; in state 1 it is
			// hidden and the back text reads close.
			if (activityState != 1) {
				backText.setText(R.string.top_title_back_to);
				backArrow.setVisibility(View.VISIBLE);
				backText.setVisibility(View.VISIBLE);
				titleText.setText(R.string.select_template_title);
				rightLayout.setVisibility(View.VISIBLE);
				rightImage.setVisibility(View.VISIBLE);
				if (favoriteMode) {
					TitleBarHelper.setRightImage(this, rootView, BitmapFactory.decodeResource(this.getResources(), R.drawable.comm_btn_favorite_on));
				} else {
					TitleBarHelper.setRightImage(this, rootView, BitmapFactory.decodeResource(this.getResources(), R.drawable.comm_btn_favorite_off));
				}
			} else {
				titleText.setText(R.string.select_template_title_change);
				backText.setText(R.string.common_close);
				backArrow.setVisibility(View.GONE);
				backText.setVisibility(View.VISIBLE);
				rightLayout.setVisibility(View.VISIBLE);
				rightImage.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * テンプレートリストを更新する。
	 */
	private void buildTemplateList(
			final RecyclerView templateList,
			final int firstVisibleItemIndex,
			final int firstVisibleItemY,
			final boolean preview,
			final boolean refreshLayout) {
		// 画面表示処理
		final Context context = this.getApplicationContext();

		// Clean the previously used instance.
		TemplateListAdapter adaptor = (TemplateListAdapter) templateList.getAdapter();
		// The old adapter is detached first, so the list no longer binds through it when its
		// bitmaps are recycled.
		templateList.setAdapter(null);
		if (null != adaptor) {
			adaptor.recycleBitmaps();
			adaptor.setHeaderBitmaps(null);
			adaptor.setFooterBitmaps(null);
		}

		Display display = this.getWindowManager().getDefaultDisplay();
		final Point size = new Point();
		display.getSize(size);
		final ViewGroup.LayoutParams layout = templateList.getLayoutParams();
		// The list is sized to the full display width.
		layout.width = size.x;
		templateList.setLayoutParams(layout);
		LinearLayoutManager cardGroupLayoutManager = new LinearLayoutManager(this);
		cardGroupLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		// Two vertical columns; assignLayoutColumns marks which cards are hidden to fit them.
		final StaggeredGridLayoutManager staggeredLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
		templateList.setLayoutManager(staggeredLayoutManager);
		final List<ChildCategoryList.CategoryTemplateGroupData> cardGroupItems = getTemplateGroups(viewCategory);
		YearCardApplication cardApplication = (YearCardApplication)this.getApplication();
		List<CardGroupItem> cardItemList = new ArrayList<>();
		final Intent intent = this.getIntent();
		final boolean isTryMode = intent.getBooleanExtra("isTryMode", false);
		final int orderFlag = intent.getIntExtra("reviewFlag", 0);
		// Outside favorite mode the items come from the child category's template groups; in
		// favorite mode they are FavoriteList's widgets as given.
		if ( ! favoriteMode) {
			// Try mode removes every template found in any numbered category whose otameshiFlag is
			// 0. Example: category 1 flagged 0 holds A and B, category 2 flagged 1 holds B and C;
			// viewing all templates leaves only C.
			if (isTryMode) {
				Set<String> tryModeTemplateSet = new HashSet<>();
				{
					List<Integer> categoryNumbers = new ArrayList<>();
					Set<Map.Entry<String, ChildCategoryList.CategoryInfoItem>> set = childCategoryList.categoryInfo.items.entrySet();
					for(Map.Entry<String, ChildCategoryList.CategoryInfoItem> entry : set){
						final int categoryNumber = ChildCategoryList.getCategoryNoFromNodeName(entry.getKey());
						if (-1 == categoryNumber) {
							continue;
						}
						final ChildCategoryList.CategoryInfoItem item = entry.getValue();
						if (0 != item.otameshiFlag) {
							continue;
						}
						categoryNumbers.add(categoryNumber);
					}
					for (Integer categoryNumber : categoryNumbers) {
						final List<ChildCategoryList.CategoryTemplateGroupData> templateGroups = getTemplateGroups(categoryNumber);
						for (ChildCategoryList.CategoryTemplateGroupData templateGroup : templateGroups) {
							tryModeTemplateSet.add(templateGroup.templateName);
						}
					}
				}
				for (Iterator<ChildCategoryList.CategoryTemplateGroupData> iterator = cardGroupItems.iterator(); iterator.hasNext(); ) {
					if (tryModeTemplateSet.contains(iterator.next().templateName)) {
						iterator.remove();
					}
				}
			}
			// レビュー依頼の項目を先頭に追加する。
			if (1 == orderFlag && ! presentReleased && hasPremiumTemplate(cardGroupItems)) {
				CardGroupItem cardItem = new CardGroupItem(cardApplication);
				cardItem.templateName = null;
				cardItem.setAnimating(false);
				cardItem.matchesBitmap(null);
				cardItem.loading = false;
				cardItem.premium = true;
				cardItemList.add(cardItem);
			}
			String specialTemplate = context.getResources().getString(R.string.select_template_premium_template_name);
			for (int i = 0; i < cardGroupItems.size(); i++) {
				ChildCategoryList.CategoryTemplateGroupData item = cardGroupItems.get(i);
				String templateName = item.templateName;

				// プレゼント解放前はプレミアムテンプレートを表示しない。
				if (!presentReleased && specialTemplate.equals(templateName)) {
					continue;
				}
				String identifier = ChildCategoryList.getTemplateIdFromName(templateName);
				boolean listed = AppPrefs.isTemplateShown(context, identifier);
				CardGroupItem cardItem = new CardGroupItem(cardApplication);
				cardItem.templateName = templateName;
				cardItem.groupName = item.groupID;
				cardItem.setAnimating(false);
				cardItem.matchesBitmap(null);
				// A template AppPrefs does not yet report as shown is marked loading.
				cardItem.loading = ! listed;
				cardItem.premium = false;
				final GroupParam param = ParameterLoader.getGroupParam(this, identifier);
				// Templates with no GroupParam are left out; position carries the orientation that
				// assignLayoutColumns uses.
				if (null != param) {
					cardItem.position = param.orientation;
					cardItemList.add(cardItem);
				}
			}
		} else {
			FavoriteList favoriteList = FavoriteList.getInstance(this);
			cardItemList = favoriteList.loadWidgets();
		}
		this.assignLayoutColumns(cardItemList);
		TemplateListAdapter cardGroupAdapter = new TemplateListAdapter(
				context,
				this,
				templateList,
				R.layout.list_select_template,
				cardItemList);
		cardGroupAdapter.setItemClickListener(new TemplateClickListener(this));
		cardGroupAdapter.setBitmapLoader(new TemplateBindListener(this, templateList));
		templateList.setAdapter(cardGroupAdapter);

		// The pager reads this same list through its data provider.
		this.templateItems = cardItemList;

		// Load default items.
		if (preview) {
			final int MAX_PREVIEW = 4;
			final int max = Math.min(MAX_PREVIEW, cardItemList.size());
			for (int i = 0; i < max; i++) {
				final CardGroupItem card = cardItemList.get(i);
				final String thumbnailPath = TemplateBitmapLoader.getSamplePath(context, card.templateName);
				final File thumbnailFile = new File(thumbnailPath);
				if (!thumbnailFile.exists()) {
					final String previewPath = TemplateBitmapLoader.getSamplePngPath(context, card.templateName);
					final File previewFile = new File(previewPath);
					if (!previewFile.exists()) {
						continue;
					}
				}
				final Bitmap bitmap = card.renderPreview(context, null);
				card.matchesBitmap(bitmap);
				card.setAnimating(true);
				final ImageView image = (ImageView) templateList.findViewWithTag(card.getLabel(context, i));
				if (null != image) {
					image.setImageBitmap(bitmap);
				}
			}
		}

		// Lets onResume tell whether the built list matches viewCategory.
		this.loadListCompletedViewCategory = this.viewCategory;


		// A negative index, as scrollListAfterLayout passes, skips the scroll.
		if (0 <= firstVisibleItemIndex) {
			templateList.scrollToPosition(firstVisibleItemIndex);
		}
	}

    /**
	 * 2列表示での各カードの配置を計算する。
	 * @param cardItems ビューに表示する予定のカード一覧
	 */
	private void assignLayoutColumns(final List<CardGroupItem> cardItems) {
		int countL = 0;
		int countR = 0;
		for (int i = 0; i < cardItems.size(); i++) {
			final CardGroupItem cardItem = cardItems.get(i);
			int diff;
			if (cardItem.position == 1) {
				diff = countL == countR ? 0 : 1;
			} else {
				diff = 2;
			}
			if (diff <= 0) {
				cardItem.hidden = true;
			}

			if (countL <= countR) {
				countL += diff;
			} else {
				countR += diff;
			}
		}
	}

	/**
	 * テンプレート一覧にプレミアムテンプレートが含まれるかを返す。
	 * @param items テンプレート一覧
	 */
	private boolean hasPremiumTemplate(final List<ChildCategoryList.CategoryTemplateGroupData> items) {
		final String premiumName = getApplicationContext().getResources().getString(R.string.select_template_premium_template_name);
		for (int i = 0; i < items.size(); i++) {
			if (premiumName.equals(items.get(i).templateName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * テンプレート一覧を作成する。
	 * @param categoryNo カテゴリー番号
	 * @return カテゴリーに対応するテンプレート一覧
	 */
	private List<ChildCategoryList.CategoryTemplateGroupData> getTemplateGroups(int categoryNo) {
		final Context context = this.getApplicationContext();
		return -1 != categoryNo
				? this.childCategoryList.list.getCategoryNameList(context, categoryNo)
				: this.childCategoryList.list.getCategoryAllNameList(context);
	}

	/**
	 * カテゴリ一覧の表示を切り替える。
	 *
	 */
	private void setCategoryBarVisible(final boolean visible) {
		final RecyclerView categoryList = (RecyclerView) findViewById(R.id.list_select_template_category);
		final View separator = this.findViewById(R.id.view_select_template_large_category_separator);
		if (visible) {
			categoryList.setVisibility(View.VISIBLE);
			separator.setVisibility(View.VISIBLE);
		} else {
			categoryList.setVisibility(View.GONE);
			separator.setVisibility(View.GONE);
		}
	}

	/**
	 * 一覧のカテゴリー選択状態を更新する。
	 */
	private void updateCategorySelection() {
		final RecyclerView categoryList = (RecyclerView)this.findViewById(R.id.list_select_template_category);
		SelectTemplateCategoryAdapter templateList = (SelectTemplateCategoryAdapter) categoryList.getAdapter();
		// Selects the tab for viewCategory and scrolls the tab row to it.
		templateList.selectAndScroll(viewCategory);
		templateList.refreshVisibleItems();
	}

	/**
	 * 表示中のカテゴリをカテゴリタブの選択状態に反映する。
	 */
	private void selectViewCategoryTab() {
		final RecyclerView categoryList = (RecyclerView)this.findViewById(R.id.list_select_template_category);
		SelectTemplateCategoryAdapter adapter = (SelectTemplateCategoryAdapter) categoryList.getAdapter();
		adapter.selectByCategoryId(viewCategory);
		adapter.refreshVisibleItems();
	}

	/**
	 * 子カテゴリを切り替え、テンプレート一覧をスライドアニメーションで入れ替える。
	 * @param categoryNo 表示するカテゴリー番号
	 */
	private void switchCategory(int categoryNo) {
		if (categoryNo != this.viewCategory) {
			// The old overlay belongs to the list being replaced, so it is cancelled before a new
			// one is built.
			this.loadingOverlay.cancelAll();
			this.loadingOverlay = null;
			final Context context = this.getApplicationContext();
			final RelativeLayout wrapper = (RelativeLayout) findViewById(R.id.layout_select_template_content_wrapper);
			final LayoutInflater inflater = getLayoutInflater();
			final View oldContent = findViewById(R.id.layout_select_template_content);
			final View newContent = inflater.inflate(R.layout.layout_select_template_content, null);
			final SelectTemplateListView oldList = (SelectTemplateListView) oldContent.findViewById(R.id.list_select_template);
			final HorizontalScrollView oldScroll = (HorizontalScrollView) oldContent.findViewById(R.id.scroll_select_template_list);
			final SelectTemplateListView newList = (SelectTemplateListView) newContent.findViewById(R.id.list_select_template);
			final HorizontalScrollView newScroll = (HorizontalScrollView) newContent.findViewById(R.id.scroll_select_template_list);
			oldList.setScrollable(false);
			newList.setScrollable(false);
			new ColorFilterTouchListener(getApplicationContext());
			newScroll.setOnTouchListener(new ActivityTouchHandler(this));
			int index = wrapper.indexOfChild(oldContent);
			// 古いビューが findViewById で見つからないよう ID を外す。
			oldContent.setId(0);
			oldList.setId(0);
			oldScroll.setId(0);
			this.initLoadingView();
			final int currentCategory = this.viewCategory;
			// A higher number slides the old content out to the left over the new; a lower number
			// slides the new content in from the left over the old. Either listener removes the
			// old content and re-enables scrolling when done.
			if (categoryNo > currentCategory) {
				// viewCategory is set before buildTemplateList, which builds the list for it.
				this.viewCategory = categoryNo;
				this.selectViewCategoryTab();
				this.buildTemplateList(newList, 0, 0, true, false);
				this.updateHeaderFooter(newList);
				wrapper.addView(newContent, index);
				oldContent.bringToFront();
				final ObjectAnimator animator = ObjectAnimator.ofFloat(oldContent, "translationX",
						0.0f, -new DensityScreenScale(context).toPixelsWidth(1.0f));
				animator.setDuration(400L);
				animator.addListener(new SlideOutListener(this, wrapper, oldContent, newList));
				animator.start();
			} else if (categoryNo < currentCategory) {
				this.viewCategory = categoryNo;
				this.selectViewCategoryTab();
				this.buildTemplateList(newList, 0, 0, true, false);
				this.updateHeaderFooter(newList);
				// Inserting after the old content puts the new content on top before it slides in.
				index++;
				wrapper.addView(newContent, index);
				final int width = new DensityScreenScale(context).toPixelsWidth(1.0f);
				newContent.bringToFront();
				final ObjectAnimator animator = ObjectAnimator.ofFloat(newContent, "translationX", -width, 0.0f);
				animator.setDuration(400L);
				animator.addListener(new SlideInListener(this, wrapper, oldContent, newList));
				animator.start();
			}
		}
	}

	/**
	 * 大カテゴリを切り替え、テンプレートリストを再表示する。
	 * @param secondLabel 大カテゴリのインデックス
	 */
	private void selectCategory(int secondLabel) {
		loadCategory(secondLabel, true);
	}

	/**
	 * カテゴリにあわせて表示のタブビューを作成する。
	 * @param categoryNo 大カテゴリのインデックス
	 */
	private void loadCategory(int categoryNo, boolean refreshList) {
		// Leaves favorite mode and swaps in the child category list of the given large category.
		// The rebuilt tab adapter selects the first tab and viewCategory follows it; the template
		// list is rebuilt only when refreshList is true, and the tab bar is hidden when the first
		// tab is the only one.
		this.favoriteMode = false;
		this.childCategoryList = this.largeCategoryList.getChildCategory(categoryNo);

		final List<Category> cardGroupItems;

		cardGroupItems = buildCategoryItems();

		final RecyclerView categoryListView = (RecyclerView)this.findViewById(R.id.list_select_template_category);
		CategoryClickListener categoryClicked = new CategoryClickListener(this);
		SelectTemplateCategoryAdapter categoryAdaptor = new SelectTemplateCategoryAdapter(getApplicationContext(), cardGroupItems, categoryListView);
		categoryAdaptor.setSelectListener(categoryClicked);
		HorizontalLinearLayoutManager layoutManager = new HorizontalLinearLayoutManager(getApplicationContext());
		categoryListView.setLayoutManager(layoutManager);
		categoryListView.setAdapter(categoryAdaptor);
		categoryAdaptor.refreshVisibleItems();


		// テンプレートリスト
		this.viewCategory = cardGroupItems.get(0).id;
		if (refreshList) {
			this.buildTemplateList((RecyclerView) this.findViewById(R.id.list_select_template), 0, 0, true, false);
			updateHeaderFooter((SelectTemplateListView) this.findViewById(R.id.list_select_template));
			this.updateTitleBar(false);
		}
		this.setCategoryBarVisible(cardGroupItems.size() > 1);
	}

	/**
	 * お気に入りのテンプレート一覧を表示する。
	 */
	private void setFavoriteMode() {
		this.favoriteMode = true;
		final SelectTemplateListView listView = (SelectTemplateListView) this.findViewById(R.id.list_select_template);
		this.buildTemplateList(listView, 0, 0, true, false);
		this.updateHeaderFooter(listView);
		this.updateTitleBar(false);
		this.setCategoryBarVisible(false);
		this.deselectLargeCategory();
	}

	/**
	 * ファーストレベルカテゴリの選択を解除する。
	 */
	private void deselectLargeCategory() {
		final RecyclerView categoryList = findViewById(R.id.list_select_large_category);
		if (categoryList.getAdapter() != null) {
			LargeCategoryAdapter adapter = (LargeCategoryAdapter) categoryList.getAdapter();
			adapter.clearSelection();
		}
	}

	private void selectCategoryTab(int secondLabel) {
		final RecyclerView categoryList = (RecyclerView)this.findViewById(R.id.list_select_template_category);
		if (null != categoryList.getAdapter()) {
			((SelectTemplateCategoryAdapter) categoryList.getAdapter()).selectByCategoryId(secondLabel);
		}
	}

	/**
	 * Marks the entry in the large category row, then reloads its child tabs and list.
	 */
	private void selectLargeCategory(int section) {
		final RecyclerView categoryList = this.findViewById(R.id.list_select_large_category);
		if (categoryList.getAdapter() != null) {
			LargeCategoryAdapter adapter = (LargeCategoryAdapter) categoryList.getAdapter();
			adapter.selectByCategoryId(section);
		}
		this.selectCategory(section);
	}

	/**
	 * Moves one large category back; returns false when none is selected (-1) or the first (0) is.
	 */
	private boolean selectPreviousLargeCategory() {
		final int firstLabel = getSelectedLargeCategory();
		boolean success = false;
		if (0 < firstLabel) {
			this.selectLargeCategory(firstLabel - 1);
			success = true;
		}
		return success;
	}

	/**
	 * Moves one forward when one exists. With 3 categories, index 1 moves to 2, while index 2
	 * fails the 3 > 3 check and nothing changes.
	 */
	private boolean selectNextLargeCategory() {
		final int firstLabel = getSelectedLargeCategory();
		boolean success = false;
		if (0 <= firstLabel) {
			final RecyclerView categoryList = findViewById(R.id.list_select_large_category);
			if (categoryList.getAdapter() != null) {
				final int count = categoryList.getAdapter().getItemCount();
				if (count > firstLabel + 1) {
					this.selectLargeCategory(firstLabel + 1);
					success = true;
				}
			}
		}
		return success;
	}

	/**
	 * 選択中の大カテゴリのインデックスを返す。
	 */
	private int getSelectedLargeCategory() {
		int selected = -1;
		RecyclerView categoryListView = this.findViewById(R.id.list_select_large_category);
		if (null != categoryListView.getAdapter()) {
			final LargeCategoryAdapter categoryList = (LargeCategoryAdapter)categoryListView.getAdapter();
			selected = categoryList.getSelectedIndex();
		}
		return selected;
	}

	/** テンプレート名からリストのインデックスを返す。 */
	private int findTemplatePosition(String value) {
		final RecyclerView templateListView = this.findViewById(R.id.list_select_template);
		final TemplateListAdapter templateList = (TemplateListAdapter) templateListView.getAdapter();
		for (int i = 0; i < templateList.templateCount(); i++) {
			if (value.equals(templateList.getItem(i).templateName)) {
				return i;
			}
		}
		return -1;
	}

    /**
     * In favorite mode with no favorites, returns an item whose single header names the bundled
     * select_temp_favo.png with an empty URL, so updateHeaderFooter shows that panel. Otherwise
     * returns the category's info node, or null when the list has no info or no such node.
     */
    private ChildCategoryList.CategoryInfoItem getCategoryInfoItem(final int categoryNo) {
		if (favoriteMode && FavoriteList.getInstance(getApplicationContext()).loadWidgets().isEmpty()) {
			// お気に入りモードでリストが空のとき
			ChildCategoryList.CategoryInfoItem favoriteItem = new ChildCategoryList.CategoryInfoItem();
			ChildCategoryList.CategoryHeaderInfo baseInfo = new ChildCategoryList.CategoryHeaderInfo();
			baseInfo.imageURL = "";
			baseInfo.image = "select_temp_favo.png";
			List<ChildCategoryList.CategoryHeaderInfo> headerList = new ArrayList<>();
			headerList.add(baseInfo);
			favoriteItem.headerInfo = headerList;
			return favoriteItem;
		}
		ChildCategoryList.CategoryInfoItem result;
		if (null == childCategoryList.categoryInfo
				|| null == childCategoryList.categoryInfo.items) {
			result = null;
		} else {
			final String categoryNode = ChildCategoryList.getCategoryNodeNameByCategoryId(categoryNo);
			result = childCategoryList.categoryInfo.items.get(categoryNode);
		}
		return result;
	}

	// お気に入りモードで展開表示を閉じたとき、変更があればリストを作り直してスクロール位置を戻す。
	private void scrollListAfterLayout() {
		final FavoriteList favoriteList = FavoriteList.getInstance(this);
		if (favoriteList.isInTransaction() && favoriteList.commitTransaction()) {
			final SelectTemplateListView listView = (SelectTemplateListView) this.findViewById(R.id.list_select_template);
			// The list is rebuilt with index -1 so no scroll happens during the build; the old
			// pixel offset is applied after the next layout, once the new children exist, and the
			// listener removes itself so it runs once.
			final int offset = listView.computeVerticalScrollOffset();
			refreshTemplateList(-1, listView.computeVerticalScrollOffset());
            updateHeaderFooter(listView);
			listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override public void onGlobalLayout() {
					listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					listView.scrollBy(0, offset);
				}
			});
		}
	}

	private void scrollToCurrentTemplate() {
		scrollToTemplate(expandedFragment.getCurrentPosition());
	}

	/**
	 * テンプレートリストを表示するスクロール位置を指定する。
	 * @param templateIndex テンプレートリストのインデックス
	 */
	private void scrollToTemplate(int templateIndex) {
		// The group ID is taken from the pager's list before the commit, and the index is then
		// looked up again in the committed favorites.
		final String groupID = templateItems.get(templateIndex).getGroupParam().groupID;
		if (this.favoriteMode) {
			FavoriteList favoriteList = FavoriteList.getInstance(this);
			favoriteList.commitTransaction();
			templateIndex = favoriteList.indexOfFavorite(groupID);
			final SelectTemplateListView listView = (SelectTemplateListView) this.findViewById(R.id.list_select_template);
			// If the template is no longer a favorite, the list stays at its first shown position.
			if (templateIndex < 0) {
				templateIndex = firstShownPosition(listView);
			}
			refreshTemplateList(templateIndex, 0);
			updateHeaderFooter(listView);

		} else {
			final ChildCategoryList.CategoryInfoItem item = this.getCategoryInfoItem(this.viewCategory);
			// A header row shifts list positions one ahead of template indexes; template 3 is at
			// list position 4.
			if (null != item && item.existsHeaderInfo()) {
				templateIndex += 1;
			}
			final SelectTemplateListView listView = (SelectTemplateListView) this.findViewById(R.id.list_select_template);
			listView.smoothScrollToPosition(templateIndex);
		}
	}

	/**
	 * テンプレートのリストを作り直す。
	 * @param firstVisibleItemListIndex 表示するリストのインデックス
	 */
	private void refreshTemplateList(final int firstVisibleItemListIndex, final int firstVisibleItemY) {
		final RecyclerView list = (RecyclerView) findViewById(R.id.list_select_template);
		this.buildTemplateList(list, firstVisibleItemListIndex, firstVisibleItemY, false, true);
	}

	/**
	 * 選択したテンプレートに応じて画面遷移する。
	 * @param item 選択したテンプレート
	 */
	private void onTemplateChosen(final CardGroupItem item) {
		final Context context = this.getApplicationContext();
		final String templateName = item.templateName;
		final String templateId   = ChildCategoryList.toTemplateId(templateName);
		final String categoryKey = ChildCategoryList.getCategoryNodeNameByCategoryId(viewCategory);
		final String categoryFriendlyName = childCategoryList.categoryName.categories.get(categoryKey);

		Intent intent = this.getIntent();
		final int state = intent.getIntExtra("state", 0);
		final GroupParam param = item.getGroupParam();
		// Number of photos the template needs, used to choose the next screen.
		final int needCount = param.getPhotoCount(templateId);
		// New card flow: zero photos goes straight to the card edit loader, otherwise the album
		// picker opens in mode 0 for needCount photos. Change flow (state 1): if the session holds
		// enough photos the screen finishes with the template, else the picker opens in mode 2
		// with the session's photos; needCount 3 with 2 session photos opens the picker.
		if (state != 1) {
			EventLogSender.logSelectContentTyped(this, "B_\u30c6\u30f3\u30d7\u30ec\u30fc\u30c8\u9078\u629e\u753b\u9762", "B_01_\u30c6\u30f3\u30d7\u30ec\u30fc\u30c8", templateId);
			// テンプレートカテゴリ
			EventLogSender.logSelectContentWithValue(this, "B_\u30c6\u30f3\u30d7\u30ec\u30fc\u30c8\u9078\u629e\u753b\u9762", "B_05_\u9078\u629e\u30ab\u30c6\u30b4\u30ea", categoryFriendlyName, "0");
			if (0 == needCount) {
				// 写真が不要の場合は直接テンプレート編集画面に遷移する。
				this.openTemplate(param.defaultTemplate);
				this.inputLock.removeLockKey(2);
			} else {
				intent = new Intent(context, SelectAlbumActivity.class);
				intent.putExtra("mode", 0);
				intent.putExtra("templateId", templateId);
				intent.putExtra("templateName", templateName);
				intent.putExtra("productType", productType);
				intent.putExtra("needCount", needCount);
				ActivityTransitions.startWithSlideRight(this, intent, ACTIVITY_ALBUM_SELECT);
			}
		} else {
			EventLogSender.logSelectContentTyped(this, "F_\u30c6\u30f3\u30d7\u30ec\u30fc\u30c8\u5909\u66f4\u753b\u9762", "F_01_\u30c6\u30f3\u30d7\u30ec\u30fc\u30c8\u9078\u629e", templateId );
			// テンプレートカテゴリ
			EventLogSender.logSelectContentTyped(this, "F_\u30c6\u30f3\u30d7\u30ec\u30fc\u30c8\u5909\u66f4\u753b\u9762", "F_02_\u9078\u629e\u30ab\u30c6\u30b4\u30ea", categoryFriendlyName );
			final CardEditSession session = CardEditSession.getInstance();
			if (needCount <= session.getSelectPhotoCount()) {
				intent = new Intent(context, SelectAlbumActivity.class);
				intent.putExtra("templateName", templateName);
				intent.putExtra("productType", productType);
				this.setResult(RESULT_OK, intent);
				ActivityTransitions.finishWithSlideTop(this);

			} else {
				intent = new Intent(context, SelectAlbumActivity.class);
				intent.putExtra("mode", 2);
				intent.putExtra("templateId", templateId);
				intent.putExtra("templateName", templateName);
				intent.putExtra("needCount", needCount);
				intent.putExtra("productType", productType);
				intent.putExtra("selectImageItems", session.selectPhotoItems);
				ActivityTransitions.startWithSlideRight(this, intent, ACTIVITY_ALBUM_SELECT);
			}
		}
	}

	/**
	 * テンプレートIDに対応するテンプレートを開く。
	 * @param templateId
	 */
	private void openTemplate(String templateId) {
		startCardEditLoader(templateId, ChildCategoryList.toTemplateNameFromStringId(templateId));
	}

	/**
	 * Holds key 3 and marks the edit pending until the callback's onBeforeEdit clears it; if the
	 * screen pauses first, onResume restarts it with the saved name. initLoader with id 1 reuses
	 * an existing loader of that id instead of restarting it.
	 */
	private void startCardEditLoader(String id, String name) {
		final Context context = this.getApplicationContext();
		this.inputLock.addLockKey(3);
		this.pendingCardEdit = true;
		Bundle bundle = new Bundle();
		this.pendingTemplateName = name;
		bundle.putString("toCardEditTemplateNameOnResume", name);
		if (null != loadingOverlay) { // 確実にローディングビューを非表示にする。
			loadingOverlay.cancelAll();
		}
		final ArrayList<SelectPhotoImageItem> selectedImageItems = new ArrayList<>();
		final CardEditLoaderCallbacks callback = new CardEditLoaderCallbacks(
				this, 3,
				inputLock, 3,
				id, name, selectedImageItems, selectedImageItems,
				null, null, null, null, null, null,
				null, false, productType,
				new CardEditLoaderCallbacks.Callback2() {
			@Override
			public void onBeforeEdit() {
				pendingCardEdit = false;
			}
		});
		LoaderManager.getInstance(this).initLoader(
				1,
				null,
				callback);
	}

	private void resumeCardEdit(String name) {
		// テンプレートの画像読み込みが終わり次第カード編集画面に遷移する。
		startCardEditLoader(ChildCategoryList.toTemplateId(name), name);
	}

	static String getLogTag() {
		return TAG;
	}

	/** 画面が表示されるたびに呼び出される。 */
	@Override
	protected void onResume() {
		super.onResume();
		final Context context = this.getApplicationContext();
		final SelectTemplateListView listView = (SelectTemplateListView)this.findViewById(R.id.list_select_template);
		final Intent intent = this.getIntent();
		final String lastTemplateName = intent.getStringExtra("templateName");
		// Category order: indexes from the intent or restoreCategoryIndex, then the category saved
		// at onPause, then the one holding the intent's templateName, else the first tab (-1).
		if (null != this.categoryIndex) {
			if (null != this.categoryIndex.largeCategoryIndex) {
				this.selectLargeCategory(categoryIndex.largeCategoryIndex);
				if (null != categoryIndex.childCategoryIndex) {
					this.selectCategoryTab(categoryIndex.childCategoryIndex);
					this.viewCategory = categoryIndex.childCategoryIndex;
				}
			}
		} else if (Integer.MIN_VALUE != this.viewCategoryOnPause) {
			// onPause が呼ばれて戻ってきたときは前回と同じカテゴリにする。
			this.viewCategory = this.viewCategoryOnPause;
		} else {
			// カテゴリを選ぶ
			int secondLabel = -1;
			if (null != lastTemplateName) {
				// テンプレート名に対応するカテゴリを探す。
				final int firstLabel = this.largeCategoryList.getIndexOfHasTemplateCategory(lastTemplateName);
				if (0 <= firstLabel) {
					this.selectLargeCategory(firstLabel);
					for (int candidateLabel = 0; candidateLabel < this.childCategoryList.getCategoryCount() ; candidateLabel++) {
						final List<ChildCategoryList.CategoryTemplateGroupData> categoryNameList = getTemplateGroups(candidateLabel);
						if (categoryNameList.stream().anyMatch(data -> lastTemplateName.equals(data.templateName))) {
							// 前回と同じカテゴリにする。
							secondLabel = candidateLabel;
							this.selectCategoryTab(secondLabel);
							break;
						}
					}
				}
			}
			this.viewCategory = secondLabel;
		}
		// The list is only scrolled when it exists, no refresh is due and it was built for the
		// chosen category; otherwise it is rebuilt at the position saved in onPause.
		if ( ! this.refreshOnResume && null != listView.getAdapter()) {
			if (this.loadListCompletedViewCategory == this.viewCategory) {
				listView.scrollToPosition(this.listPositionOnPause);
			} else {
				this.refreshTemplateList(this.listPositionOnPause, this.listYOnPause);
			}
		} else {
			this.refreshTemplateList(this.listPositionOnPause, this.listYOnPause);
			this.refreshOnResume = false;
		}
		this.updateCategorySelection();
		this.updateHeaderFooter(listView);
		if (null != lastTemplateName) {
			final int firstVisibleItemListIndex = this.findTemplatePosition(lastTemplateName);
			listView.scrollToPosition(firstVisibleItemListIndex);
		}
		// templateName is consumed so later resumes do not jump back to it.
		intent.removeExtra("templateName");
		// At most one runs per resume, in this order: the pending card edit, the present released
		// message, then the try mode message once per screen instance.
		if (this.pendingCardEdit) {
			this.resumeCardEdit(this.pendingTemplateName);
		} else if (presentReleasedAlertPending) {
			presentReleasedAlertPending = false;
			AlertDialog.Builder builder = this.createDialogBuilder();
			builder
				.setMessage(R.string.select_template_present_released_message)
				.setPositiveButton(R.string.common_close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						inputLock.removeLockKey(2);
					}
				})
				.setCancelable(false);
			builder.show();
		} else if (!tryModeMessageShown && intent.getBooleanExtra("isTryMode", false)) {
			AlertDialog.Builder builder = this.createDialogBuilder();
			builder
				.setMessage(R.string.select_template_try_mode_message)
				.setPositiveButton(R.string.common_close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						inputLock.removeLockKey(2);
					}
				})
				.setCancelable(false);
			builder.show();
			tryModeMessageShown = true;
		}

		// Paired with the unregister in onPause.
		registerInfoReceiver();
	}

	private void registerInfoReceiver() {
		LocalBroadcastManager.getInstance(this).registerReceiver(infoReceiver, new IntentFilter("info.tap.action"));
	}

	private void unregisterInfoReceiver() {
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		localBroadcastManager.unregisterReceiver(infoReceiver);
	}

	/** The adapter position of the list's first shown item, or 0 with none shown. */
	private static int firstShownPosition(RecyclerView listView) {
		final View firstChild = listView.getChildAt(0);
		return (null == firstChild) ? 0 : listView.getChildAdapterPosition(firstChild);
	}

	@Override
	protected void onPause() {
		RecyclerView listView = (RecyclerView)this.findViewById(R.id.list_select_template);
		if (null != this.loadingOverlay) {
			this.loadingOverlay.cancelAll();
		}
		this.viewCategoryOnPause = this.viewCategory;
		this.listPositionOnPause = firstShownPosition(listView);
		if (listView.getAdapter().getItemCount() == 0) {
			this.listYOnPause = 0;
		} else {
			View view = listView.getChildAt(0);
			if (null == view) {
				this.listYOnPause = 0;
			} else {
				this.listYOnPause = view.getTop();
			}
		}

		this.unregisterInfoReceiver();

		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permission, final int[] grantResults) {
		if (null != this.permissionRequester) {
			this.permissionRequester.onRequestPermissionsResult(requestCode, permission, grantResults);
			this.permissionRequester = null;
		}
	}

	@Override
	protected void onSaveInstanceState (final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("viewCategory", this.viewCategory);
		outState.putInt("loadListCompletedViewCategory", this.loadListCompletedViewCategory);
		outState.putBoolean("toCardEditActivityLoaderOnResume", this.pendingCardEdit);
		outState.putString("toCardEditTemplateNameOnResume", this.pendingTemplateName);
		outState.putInt("viewCategoryOnPause", this.viewCategoryOnPause);
		outState.putInt("listViewPositionOnPause", this.listPositionOnPause);
		outState.putInt("listViewYOnPause", this.listYOnPause);
		outState.putBoolean("presentReleased", this.presentReleased);
		outState.putBoolean("tryModeMessageShown", this.tryModeMessageShown);
		outState.putInt("largeCategoryIndex", getSelectedLargeCategory());
	}

	@Override
	protected void onDestroy() {
		final RecyclerView listView = (RecyclerView) this.findViewById(R.id.list_select_template);
		if (null != listView) {
			// The adapter is detached and its bitmaps recycled inside ImageLoader's UI lock.
			synchronized (ImageLoader.getUiLock()) {
				TemplateListAdapter adapter = (TemplateListAdapter) listView.getAdapter();
				listView.setAdapter(null);
				if (null != adapter) {
					adapter.recycleBitmaps();
				}
			}
		}

		FavoriteList favoriteList = FavoriteList.getInstance(this.getApplicationContext());
		// A favorite transaction still open is committed, so toggles made in the pager are kept.
		if (favoriteList.isInTransaction()) {
			favoriteList.commitTransaction();
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		final Intent intent = this.getIntent();
		final int activityState = intent.getIntExtra("state", 0);
		// Logs a screen event that depends on whether the screen was opened in state 1.
		if ( activityState != 1 ) {
			EventLogSender.logPlainEvent(this, "B_\u30c6\u30f3\u30d7\u30ec\u30fc\u30c8\u9078\u629e\u753b\u9762");
		} else {
			EventLogSender.logPlainEvent(this, "F_\u30c6\u30f3\u30d7\u30ec\u30fc\u30c8\u5909\u66f4\u753b\u9762");
		}
	}

	/*
	 * コンテンツ一覧のヘッダとフッタを更新する。
	 * 画像が手元に無いものは非同期ローダを使ってネットワークからダウンロードする。
	 */
	private void updateHeaderFooter(final SelectTemplateListView contentListView) {
		final TemplateListAdapter adapter = (TemplateListAdapter) contentListView.getAdapter();
		final ChildCategoryList.CategoryInfoItem selectedItem = this.getCategoryInfoItem(this.viewCategory);
		boolean downloadHeader = false;
		boolean downloadFooter = false;
		// Favorite mode or a category with no info: an image header only for an empty favorites
		// list, using the bundled image under the name getCategoryInfoItem gave; no footer and no
		// loading row.
		if (this.favoriteMode || null == selectedItem) {
			// 見出しと末尾パネルのデータ更新の準備をする。
			if (this.favoriteMode && FavoriteList.getInstance(this.getApplicationContext()).loadWidgets().isEmpty()) {
				adapter.setHeaderAndFooter(true, false);
				adapter.setHeaderInfoList(selectedItem.headerInfo);
				final Resources resources = this.getResources();
				Map<String, Bitmap> headerBitmaps = new HashMap<>();
				// Add default image.
				headerBitmaps.put("select_temp_favo.png", BitmapFactory.decodeResource(resources, R.drawable.select_temp_favo));
				adapter.setHeaderBitmaps(headerBitmaps);
			} else {
				adapter.setHeaderAndFooter(false, false);
				adapter.setHeaderBitmaps(null);
			}
			adapter.setHasLoadingRow(false);
			adapter.setFooterBitmaps(null);

		} else {
			// 見出しと末尾パネルのデータ更新の準備をする。
			if (selectedItem.existsHeaderHtmlInfo()) {
				adapter.setHeaderAndFooter(false, true);
				adapter.setHeaderInfoList(selectedItem.headerInfo);

			} else if (selectedItem.existsHeaderInfo()) {
				final Context context = this.getApplicationContext();
				adapter.setHeaderAndFooter(true, false);
				adapter.setHeaderInfoList(selectedItem.headerInfo);
				final Map<String, Bitmap> headerBitmaps = new HashMap<String, Bitmap>();
				// Header images are read by name from the data directory; if any is missing, no
				// header bitmaps are set and the loader downloads every header image.
				for (ChildCategoryList.CategoryHeaderInfo headerInfo : selectedItem.headerInfo) {
					final String imagePath = DirectoryPaths.getDataDir(context) + File.separator + headerInfo.image;
					final Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
					if (null == bitmap) {
						downloadHeader = true;
					} else {
						headerBitmaps.put(headerInfo.image, bitmap);
					}
				}
				if (!downloadHeader) {
					adapter.setHeaderBitmaps(headerBitmaps);
				}
			} else {
				adapter.setHeaderAndFooter(false, false);
				adapter.setHeaderBitmaps(null);
			}
			if (selectedItem.existsFooterInfo()) {
				final Context context = this.getApplicationContext();
				// A footer also turns on the loading row.
				adapter.setHasLoadingRow(true);
				adapter.setFooterInfoList(selectedItem.footerInfo);
				final Map<String, Bitmap> footerBitmaps = new HashMap<String, Bitmap>();
				for (ChildCategoryList.CategoryFooterInfo footerInfo : selectedItem.footerInfo) {
					final String imagePath = DirectoryPaths.getDataDir(context) + File.separator + footerInfo.image;
					final Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
					if (null == bitmap) {
						downloadFooter = true;
					} else {
						footerBitmaps.put(footerInfo.image, bitmap);
					}
				}
				if (!downloadFooter) {
					adapter.setFooterBitmaps(footerBitmaps);
				}
			} else {
				adapter.setHasLoadingRow(false);
				adapter.setFooterBitmaps(null);
			}

			// restartLoader with id 2 replaces any earlier download, so a quick category change
			// uses the new category's arguments.
			if (downloadHeader || downloadFooter) {
				// 非同期ローダでデータの更新を行う。
				final Bundle args = new Bundle();
				args.putInt("viewCategory", this.viewCategory);
				args.putBoolean("headerRequired", downloadHeader);
				args.putBoolean("footerRequired", downloadFooter);
				final HeaderFooterLoaderCallbacks callback = new HeaderFooterLoaderCallbacks(this);
				LoaderManager.getInstance(this).restartLoader(2, args, callback);
			}
		}
	}

	/** 見出しビューとスクロールコンテンツ末尾ビューの更新時に呼び出す非同期ローダのコールバック */
	private static class HeaderFooterLoaderCallbacks implements LoaderManager.LoaderCallbacks<HeaderFooterLoader.HeaderFooterLoadResult> {
		private final WeakReference<SelectTemplateActivity> activityRef;

		HeaderFooterLoaderCallbacks(final SelectTemplateActivity activity) {
			this.activityRef = new WeakReference<SelectTemplateActivity>(activity);
		}

		@Override
		public Loader<HeaderFooterLoader.HeaderFooterLoadResult> onCreateLoader(final int id, final Bundle args) {
			final SelectTemplateActivity context = this.activityRef.get();
			final int viewCategory = args.getInt("viewCategory");
			final boolean headerRequired = args.getBoolean("headerRequired");
			final boolean footerRequired = args.getBoolean("footerRequired");
			return new HeaderFooterLoader(context, viewCategory, headerRequired, footerRequired) {
				@Override public void onCanceled(HeaderFooterLoader.HeaderFooterLoadResult result) {
					super.onCanceled(result);
					final SelectTemplateActivity activity = HeaderFooterLoaderCallbacks.this.activityRef.get();
					if (null != activity) {
						ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
						if (LoaderManager.getInstance(activity).<HeaderFooterLoader.HeaderFooterLoadResult>getLoader(id) == this) {
							LoaderManager.getInstance(activity).destroyLoader(id);
						}
					}
				}
			};
		}
		@Override
		public void onLoadFinished(final Loader<HeaderFooterLoader.HeaderFooterLoadResult> cardEditLoader, final HeaderFooterLoader.HeaderFooterLoadResult entry) {
			final SelectTemplateActivity context = this.activityRef.get();
			try {
				if (entry.headerRequested) {
					((TemplateListAdapter) ((SelectTemplateListView) context.findViewById(R.id.list_select_template)).getAdapter())
							.setHeaderBitmapsAndRefresh(entry.headerBitmaps);
				}
				if (entry.footerRequested) {
					((TemplateListAdapter) ((SelectTemplateListView) context.findViewById(R.id.list_select_template)).getAdapter())
							.setFooterBitmapsAndRefresh(entry.footerBitmaps);
				}
			} finally {
				// プログレスダイアログを非同期で閉じる。
				(new Handler()).post(new Runnable() {
					@Override
					public void run() {
						ProgressDialogs.dismissAll(activityRef.get().getSupportFragmentManager());
					}
				});
				LoaderManager.getInstance(context)
						.destroyLoader(cardEditLoader.getId());
			}
		}

		@Override
		public void onLoaderReset(final Loader<HeaderFooterLoader.HeaderFooterLoadResult> cardEditLoader) {
		}
	}

	/**
	 * 見出しビューとスクロールコンテンツ末尾ビューの画像をダウンロードする非同期ローダ
	 */
	private static class HeaderFooterLoader extends AsyncTaskLoader<HeaderFooterLoader.HeaderFooterLoadResult> {
		private final WeakReference<SelectTemplateActivity> activityRef;

		// 画面表示状態
		private final int viewCategory;

		// 表示対象
		private final boolean headerRequired;
		private final boolean footerRequired;
		/**
		 * Captured on the main thread in the constructor, so loadInBackground does not read the
		 * activity's category state.
		 */
		private final ChildCategoryList.CategoryInfoItem categoryInfoItem;

		/** 読み込み結果 */
		public static class HeaderFooterLoadResult {
			/**
			 * 見出しのダウンロードが要求されたか
			 */
			boolean headerRequested;
			/**
			 * 末尾パネルのダウンロードが要求されたか
			 */
			boolean footerRequested;
			/**
			 * ダウンロードした見出し画像 (画像名 → 画像)
			 */
			Map<String, Bitmap> headerBitmaps;
			/**
			 * ダウンロードした末尾パネル画像 (画像名 → 画像)
			 */
			Map<String, Bitmap> footerBitmaps;
		}

		public HeaderFooterLoader(final SelectTemplateActivity activity, final int viewCategory, final boolean headerRequired, final boolean footerRequired) {
			super(activity.getApplicationContext());
			this.activityRef = new WeakReference<SelectTemplateActivity>(activity);

			this.viewCategory = viewCategory;
			this.headerRequired = headerRequired;
			this.footerRequired = footerRequired;
			this.categoryInfoItem = activity.getCategoryInfoItem(viewCategory);
		}

		/**
		 * Saves the image under its name so that the next updateHeaderFooter finds it locally.
		 * After an IOException, bitmap is null and nothing is saved.
		 */
		private Bitmap downloadImage(final String imageUrl, final String image) {
			final Context context = this.getContext();

			Bitmap bitmap = null;
			HttpURLConnection con = null;
			try {
				// An undecodable response gives a null bitmap without an exception and is not
				// saved either.
				con = (HttpURLConnection)(new URL(imageUrl)).openConnection();
				try (InputStream is = con.getInputStream()) {
					bitmap = BitmapFactory.decodeStream(is);
				}
			} catch (IOException e) {
				e.printStackTrace();
				bitmap = null;
			} finally {
				if (null != con) {
					con.disconnect();
				}
			}

			// ローカルのファイル名を作成する。
			final String directory = DirectoryPaths.getDataDir(context);
			final File directoryFile = new File(directory);
			directoryFile.mkdirs();
			final String imagePath = directory + File.separator + image;
			final File localImageFile = new File(imagePath);
			if (null != bitmap) {
				BitmapUtil.saveToFile(bitmap, localImageFile);
			}

			return bitmap;
		}
		@Override
		public HeaderFooterLoader.HeaderFooterLoadResult loadInBackground() {
			final SelectTemplateActivity activity = this.activityRef.get();
			final Context context = this.getContext();

			final Map<String, Bitmap> headerResult = new HashMap<String, Bitmap>();
			final Map<String, Bitmap> footerResult = new HashMap<String, Bitmap>();

			if (ConnectivityManagerUtil.isConnected(context)) {
				final ChildCategoryList.CategoryInfoItem categoryInfo = this.categoryInfoItem;

				if (this.headerRequired) {
					// 見出しパネルのダウンロードを行う
					for (ChildCategoryList.CategoryHeaderInfo headerInfo : categoryInfo.headerInfo) {
						final Bitmap bitmap = this.downloadImage(headerInfo.imageURL, headerInfo.image);
						// A failed download stores nothing under the image name.
						if (null != bitmap) {
							headerResult.put(headerInfo.image, bitmap);
						}
					}
				}

				if (this.footerRequired) {
					// スクロールビューの末尾パネルのダウンロードを行う
					for (ChildCategoryList.CategoryFooterInfo footerInfo : categoryInfo.footerInfo) {
						final Bitmap bitmap = this.downloadImage(footerInfo.imageURL, footerInfo.image);
						if (null != bitmap) {
							footerResult.put(footerInfo.image, bitmap);
						}
					}
				}
			}

			final HeaderFooterLoader.HeaderFooterLoadResult result = new HeaderFooterLoader.HeaderFooterLoadResult();
			result.headerRequested = this.headerRequired;
			result.footerRequested = this.footerRequired;
			result.headerBitmaps = headerResult;
			result.footerBitmaps = footerResult;

			return result;
		}

		@Override
		protected boolean onCancelLoad() {
			return super.onCancelLoad();
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			this.forceLoad();
		}

		public void onCanceled(HeaderFooterLoader.HeaderFooterLoadResult data) { // UIスレッドで実行される
		}
	}
}

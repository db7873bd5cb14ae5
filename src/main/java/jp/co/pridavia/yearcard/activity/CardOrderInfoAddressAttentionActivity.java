/*
 * Shows an address help page in a WebView and, when the user presses next, uploads the order items
 * and submits the order. Items come from the "imageItems" intent extra or saved state. startUpload
 * runs an OrderCardLoader under loader id 1 through UploadLoaderCallbacks. On success a
 * CardOrderSubmitter is built from the loader result, and a completed order opens
 * OrderWebViewActivity with request code 1. Lock key 2 marks an upload or order in progress. It is
 * added when next is pressed and removed on loader cancel, on the dismissal choices of the error
 * dialogs, on a failed submission, or when the order page returns without backTo 1.
 */
package jp.co.pridavia.yearcard.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.OrderCardItem;
import jp.co.pridavia.yearcard.ReOrderCardItem;
import jp.co.pridavia.yearcard.api.CardOrderSubmitter;
import jp.co.pridavia.yearcard.api.YearCardUtils;
import jp.co.pridavia.yearcard.app.ProgressDialogs;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.db.entity.DBCard;
import jp.co.pridavia.yearcard.db.model.CardTableAccessor;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateOrderList;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.loader.OrderCardLoader;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.view.ButtonPressFeedback;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.LayoutUtils;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.TitleBarHelper;

public class CardOrderInfoAddressAttentionActivity extends BaseActivity
{

	private static final String TAG = CardOrderInfoAddressAttentionActivity.class.getSimpleName();
	/**
	 * Lock keys used here: 1 for going back, 2 for an upload or order in progress, and 3, which is
	 * released when a request-code-3 result arrives.
	 */
	private LockKeyManager actionGate = null;

	/**
	 * The first element decides the product handling in onCreateLoader. The list is saved in
	 * onSaveInstanceState so a recreated screen can resubmit the same items.
	 */
	private ArrayList<OrderCardItem> orderItems;

	private static class AddressAttentionClickListener implements View.OnClickListener
	{
		private final WeakReference<CardOrderInfoAddressAttentionActivity> activityRef;

		AddressAttentionClickListener(CardOrderInfoAddressAttentionActivity activity)
		{
			activityRef = new WeakReference<CardOrderInfoAddressAttentionActivity>(activity);
		}

		@Override
		public void onClick(View view)
		{
			CardOrderInfoAddressAttentionActivity activity = activityRef.get();
			// Taps are dropped while any lock key is held, for example during an upload.
			if (activity.actionGate.isLocked())
				return;

			switch (view.getId())
			{
			case R.id.layout_title_back:
			case R.id.image_title_back_arrow:
			case R.id.text_title_back:
				goBack();
				break;
			case R.id.btn_next:
				goToOrder();
				break;
			}
		}

		@SuppressWarnings("synthetic-access")
		public void goBack()
		{
			CardOrderInfoAddressAttentionActivity activity = activityRef.get();
			// Key 1 is never removed, because the activity is finishing.
			activity.actionGate.addLockKey(1);
			EventLogSender.logEventWithSuffix(activity, "V_\u6ce8\u6587\u60c5\u5831\u78ba\u8a8d\u753b\u9762", "V_00_\u623b\u308b");
			ActivityTransitions.finishWithSlideLeft(activity);

		}

		@SuppressWarnings("synthetic-access")
		public void goToOrder()
		{
			CardOrderInfoAddressAttentionActivity activity = activityRef.get();
			// Key 2 stays held until the upload or order flow releases it through one of its
			// callbacks.
			activity.actionGate.addLockKey(2);
			EventLogSender.logEventWithSuffix(activity, "V_\u6ce8\u6587\u60c5\u5831\u78ba\u8a8d\u753b\u9762",
				"V_01_\u6ce8\u6587\u753b\u9762\u306b\u9032\u3080");
			activity.startUpload(activity.orderItems);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_card_order_info_address_attention);

		// 基本情報取得
		View rootLayout = getWindow().getDecorView();
		Context context = getApplicationContext();
		Resources res = context.getResources();
		Intent intent = getIntent();

		// タイトルバー表記
		TitleBarHelper.layoutTitleBar(context, rootLayout);
		LinearLayout backLayout = TitleBarHelper.getBackLayout(rootLayout);
		ImageView backArrow = TitleBarHelper.getBackArrow(rootLayout);
		TextView backText = TitleBarHelper.getBackText(rootLayout);
		TextView titleText = TitleBarHelper.getTitleText(rootLayout);

		// Web
		WebView webView = (WebView) findViewById(R.id.web_view);
		// 設定
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		Button btnNext = (Button) findViewById(R.id.btn_next);

		View buttonLayout = findViewById(R.id.layout_order_button);

		// Saved state takes priority over the intent, so items survive recreation even if the
		// intent extras changed.
		if (savedInstanceState == null)
		{
			orderItems = intent.getParcelableArrayListExtra("imageItems");
		}
		else
		{
			orderItems = savedInstanceState.getParcelableArrayList("imageItems");
		}

		// 引数の受取
		intent.getStringExtra("templateTypeName");
		intent.getIntExtra("templateTypeMode", 0);

		// リスナ設定
		AddressAttentionClickListener listener = new AddressAttentionClickListener(this);
		backLayout.setOnClickListener(listener);
		backArrow.setOnClickListener(listener);
		backText.setOnClickListener(listener);
		btnNext.setOnClickListener(listener);

		btnNext.setOnTouchListener(new ButtonPressFeedback(getApplicationContext()));

		// タイトル内容を変更
		backText.setText(R.string.common_title_back_to);
		titleText.setText(R.string.order_title_address_attention);

		// ロックキー初期化
		actionGate = new LockKeyManager();

		// アップロード中に再生成された場合はコールバックを付け直す
		if (LoaderManager.getInstance(this).getLoader(1) != null)
		{
			actionGate.addLockKey(2);
			LoaderManager.getInstance(this).initLoader(1, null, new UploadLoaderCallbacks(this, orderItems));
		}

		// ボタンのサイズを調整
		DensityScreenScale scale = new DensityScreenScale(context);
		scale.fitViewDefault(btnNext);

		// The button container is made 1.4 times the scaled button height, truncated to int. For
		// example, a 100 px button gives a 140 px container.
		float ratioY = 1.4f;
		int h = (int) (LayoutUtils.getLayoutHeight(btnNext) * ratioY);
		LayoutUtils.setLayoutHeight(buttonLayout, h);

		showHelpPage();
		EventLogSender.logEvent(this, "show_order_address_help");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("imageItems", orderItems);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		EventLogSender.logPlainEvent(this, "V_\u6ce8\u6587\u60c5\u5831\u78ba\u8a8d\u753b\u9762");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
		case 1:
			// backTo is read only when result data exists, and it defaults to 0.
			Integer backTo = (data == null) ? null : Integer.valueOf(data.getIntExtra("backTo", 0));
			// backTo 1 means the screens above should unwind: this screen forwards the same extra
			// with RESULT_CANCELED and closes. Any other result releases key 2 so the user can
			// press next again.
			if (backTo != null && backTo.intValue() == 1)
			{
				// 上のレイヤに「Backキー」を伝える
				Intent intent = new Intent();
				intent.putExtra("backTo", 1);
				setResult(RESULT_CANCELED, intent);
				ActivityTransitions.finishWithSlideLeft(this);
			}
			else
			{
				actionGate.removeLockKey(2);
			}
			break;
		case 3:
			actionGate.removeLockKey(3);
			break;
		}
	}

	void showHelpPage()
	{
		WebView webView = (WebView) findViewById(R.id.web_view);
		String url = getString(R.string.url_address_help);
		webView.loadUrl(url);
	}

	void startUpload(List<OrderCardItem> orderItems)
	{
		Intent intent = getIntent();
		// The silver flag selects exactly one of doUploadSilver and doUploadPrint as true.
		boolean isSilver = intent.getBooleanExtra("PARAM_CARD_TYPE_SILVER", false);

		Bundle args = new Bundle();
		// シルバーカードの場合は 印刷を含めない
		args.putBoolean("doUploadSilver", isSilver);
		args.putBoolean("doUploadPrint", !isSilver);
		// Address and home-posting flags default to true when the caller omits them. CardType
		// defaults to -1.
		args.putBoolean("isAddressYes", intent.getBooleanExtra("PARAM_ADDRESS_YES", true));
		args.putBoolean("isPostingHome", intent.getBooleanExtra("PARAM_POSTING_HOME", true));
		args.putInt("CardType", intent.getIntExtra("CardType", -1));

		// Uses the same loader id that onCreate checks when reattaching after recreation.
		LoaderManager.getInstance(this).initLoader(1, args,
			new UploadLoaderCallbacks(this, orderItems));
	}

	@SuppressWarnings("synthetic-access")
	private static class UploadLoaderCallbacks implements LoaderManager.LoaderCallbacks<OrderCardLoader.LoadResult>
	{
		private final WeakReference<CardOrderInfoAddressAttentionActivity> activityRef;
		/**
		 * Held so that the retry button in the error dialog can call startUpload with the same
		 * items.
		 */
		private final List<OrderCardItem> orderItems;

		public UploadLoaderCallbacks(CardOrderInfoAddressAttentionActivity activity, List<OrderCardItem> orderItems)
		{
			activityRef = new WeakReference<CardOrderInfoAddressAttentionActivity>(activity);
			this.orderItems = orderItems;
		}

		@Override
		public Loader<OrderCardLoader.LoadResult> onCreateLoader(int id, Bundle args)
		{
			CardOrderInfoAddressAttentionActivity activity = activityRef.get();
			YearCardApplication app = (YearCardApplication) activity.getApplication();

			// The progress dialog is shown as soon as the loader is created. It is dismissed by
			// onCanceled, by the error dialogs, or when the order submission reports back.
			ProgressDialogs.showProgressWithMessage(activity.getSupportFragmentManager(), R.string.order_uploading);

			boolean isApiSilver = false;
			boolean isApiPrint = false;
			boolean isNewOrder = false;

			// Only the first item is inspected. For a reorder, silver is decided from the stored
			// order's article ID and only needAddressDirect is set; the API flags and isNewOrder
			// stay false. For a new order, the card row for its cardType sets isApiSilver and
			// needAddressDirect for silver products, sets isApiPrint for print products, and marks
			// isNewOrder.
			OrderCardItem topItem = orderItems.get(0);
			boolean needAddressDirect = false;
			if (topItem instanceof ReOrderCardItem)
			{
				if (YearCardUtils.isSilverCode(((ReOrderCardItem) topItem).loadOrderStatus(activity).articleID))
				{
					needAddressDirect = true;
				}
				else
				{
					needAddressDirect = false;
				}

			}
			else
			{
				CardTableAccessor dbCard = new CardTableAccessor(activity);
				DBCard card = dbCard.findCard(topItem.cardType);
				if (card.productType == ProductList.Type.Silver.getTypeId())
				{
					isApiSilver = true;
					needAddressDirect = true;
				}
				else
				{
					isApiSilver = false;
					needAddressDirect = false;
				}

				if (card.productType == ProductList.Type.Print.getTypeId())
				{
					isApiPrint = true;
				}
				else
				{
					isApiPrint = false;
				}
				isNewOrder = true;
			}

			boolean isApiAddressYes = args.getBoolean("isAddressYes");
			boolean isApiPostingHome = args.getBoolean("isPostingHome");
			int cardType = args.getInt("CardType", -1);

			// The anonymous subclass overrides onCanceled to dismiss dialogs, destroy the loader
			// and release key 2, but only if the activity is still reachable.
			return new OrderCardLoader(activity, orderItems, isNewOrder, app.isDataReady(), needAddressDirect,
				isApiAddressYes, isApiPostingHome, isApiSilver, isApiPrint, cardType, 0, 2)
			{
				@SuppressWarnings("synthetic-access")
				@Override
				public void onCanceled(OrderCardLoader.LoadResult durty)
				{
					super.onCanceled(durty);

					CardOrderInfoAddressAttentionActivity activity = UploadLoaderCallbacks.this.activityRef
						.get();
					if (activity != null)
					{
						ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
						LoaderManager.getInstance(activity).destroyLoader(id);
						activity.actionGate.removeLockKey(2);
					}
				}
			};
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void onLoadFinished(Loader<OrderCardLoader.LoadResult> loader, OrderCardLoader.LoadResult result)
		{
			final CardOrderInfoAddressAttentionActivity activity = activityRef.get();
			try
			{
				// A cancelled load or a null result shows an upload-cancelled dialog. The code
				// shown is -3 when the result is null, otherwise result.type. Dialog work is
				// posted to the handler so it runs after this loader callback returns.
				if (((OrderCardLoader) loader).isCancelRequested() || result == null)
				{
					Handler handler = new Handler();
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							CardOrderInfoAddressAttentionActivity activity = activityRef.get();
							ProgressDialogs.dismissAll(activity.getSupportFragmentManager());

							Context context = activity.getApplicationContext();
							Resources res = context.getResources();

							int resultCode = (result == null) ? -3 : result.type;
							AlertDialog.Builder builder = activity.createDialogBuilder();
							builder.setMessage(res.getString(R.string.card_order_cancelled_on_upload, resultCode));
							builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener()
							{
								@SuppressWarnings("synthetic-access")
								@Override
								public void onClick(DialogInterface arg0, int arg1)
								{
									CardOrderInfoAddressAttentionActivity activity = UploadLoaderCallbacks.this.activityRef
										.get();
									if (activity != null)
									{
										// OK releases key 2 so the user can retry manually.
										activity.actionGate.removeLockKey(2);
									}
								}
							});
							builder.setCancelable(false);
							builder.show();
						}
					});
					return;
				}

				Context context = activity.getApplicationContext();
				Resources res = context.getResources();

				// Type 1 offers a retry. "No" releases key 2, while "Yes" calls startUpload again
				// with key 2 still held. The finally block has already destroyed this loader, so
				// initLoader creates a new one.
				if (result.type == 1)
				{
					Handler handler = new Handler();
					handler.post(new Runnable()
					{
						@SuppressWarnings("synthetic-access")
						@Override
						public void run()
						{
							CardOrderInfoAddressAttentionActivity activity = activityRef.get();
							ProgressDialogs.dismissAll(activity.getSupportFragmentManager());

							Context context = activity.getApplicationContext();
							Resources res = context.getResources();

							AlertDialog.Builder builder = activity.createDialogBuilder();
							builder.setMessage(res.getString(R.string.card_order_error_on_upload, result.type));

							builder.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener()
							{
								@SuppressWarnings("synthetic-access")
								@Override
								public void onClick(DialogInterface arg0, int arg1)
								{
									CardOrderInfoAddressAttentionActivity activity = UploadLoaderCallbacks.this.activityRef
										.get();
									activity.actionGate.removeLockKey(2);
								}
							});
							builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener()
							{
								@SuppressWarnings("synthetic-access")
								@Override
								public void onClick(DialogInterface arg0, int arg1)
								{
									CardOrderInfoAddressAttentionActivity activity = UploadLoaderCallbacks.this.activityRef
										.get();
									activity.startUpload(orderItems);
								}
							});
							builder.setCancelable(false);
							builder.show();
						}
					});
				}
				else
				{
					// Success path: the first result item supplies the identifiers, and its large
					// and standard MD5 values are cached on the application as session and GUID.
					OrderCardLoader.LoadResult.ResultItem item = result.items.get(0);
					YearCardApplication app = (YearCardApplication) activity.getApplication();
					app.setCachedSession(item.imageMd5Large);
					app.setCachedGuid(item.imageMd5Standard);
					boolean isSilver = result.isFront;
					boolean isAddressDirect = result.isReprint;

					// The submitter receives the inverse of result.isNoCache as its
					// delivery-forced flag.
					final boolean _deliberatedDeliveryForce = result.isNoCache;

					boolean isReOrder = item instanceof OrderCardLoader.LoadResult.ReOrderResult;

					String templateNo = item.comment;
					TemplateOrderList templateOrderList = ParameterLoader.getTemplateOrderList(context);
					TemplateOrderList.OrderInfoItem orderInfo = templateOrderList.getOrderInfoItemByTemplateNo(templateNo);
					// orderFinishUrl is null when the template number has no entry in the order
					// list, and that null is passed to YearCardUtils.getOrderUrl.
					String orderFinishUrl = (orderInfo == null) ? null : orderInfo.orderFinishUrl;

					final String orderUrl = YearCardUtils.getOrderUrl(app.isDataReady(), orderFinishUrl);

					final CardOrderSubmitter submitter = new CardOrderSubmitter(activity);
					submitter.setEventMode(app.isDataReady());
					submitter.setDirectAddress(isAddressDirect);
					submitter.setDeliveryForced(!_deliberatedDeliveryForce);
					submitter.setSilver(isSilver);
					submitter.setTemplateNo(templateNo);
					submitter.setOrderList(templateOrderList);

					submitter.setCardId(item.cardId);
					submitter.setFromOrderRecord(isReOrder);
					submitter.setUseCardRecord(item.hasOrder);
					submitter.setThumbnailIdentifier(item.imageMd5);
					submitter.setCardType(result.pageIndex);

					submitter.setOrderListener(new CardOrderSubmitter.OrderListener()
					{
						@SuppressWarnings("synthetic-access")
						@Override
						public void onOrderCompleted(CardOrderSubmitter.OrderCompletionInfo completionInfo)
						{
							CardOrderInfoAddressAttentionActivity activity = activityRef.get();
							String orderIdentifier = completionInfo.identifier;
							String orderSessionId = completionInfo.session;
							String appId = completionInfo.aspId;
							int articleId = completionInfo.articleId;
							int shipType = completionInfo.deliveryForce;
							String entranceUrl = completionInfo.entranceUrl;

							// A successful order opens the order web page with request code 1;
							// onActivityResult handles its result. A failed order only releases
							// key 2. The progress dialog is dismissed in both cases.
							if (completionInfo.success)
							{
								Intent intent = new Intent(activity, OrderWebViewActivity.class);
								intent.putExtra("url", entranceUrl);
								intent.putExtra("title", activity.getString(R.string.order_title));
								intent.putExtra("closeButtonVisible", true);
								intent.putExtra("orderFinishUrl", orderUrl);
								intent.putExtra("cookieEnabled", true);

								intent.putExtra("orderIdentifier", orderIdentifier);
								intent.putExtra("orderSessionId", orderSessionId);
								intent.putExtra("appId", appId);
								intent.putExtra("articleId", articleId);
								intent.putExtra("shipType", shipType);
								intent.putExtra("orderType", completionInfo.orderType);
								ActivityTransitions.startWithSlideRight(activity, intent, 1);
							}
							else
							{
								activity.actionGate.removeLockKey(2);
							}

							ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
						}
					});

					// The progress message is switched to "sending" before submitOrder, and the
					// dialog stays up until the order listener runs.
					ProgressDialogs.updateMessage(activity.getSupportFragmentManager(), R.string.order_info_sending);
					submitter.submitOrder();
				}// エラーでない場合
			}
			finally
			{
				// The loader is destroyed on every path, including the early return for a
				// cancelled load. This keeps onCreate from reattaching to a finished upload and
				// lets a retry build a fresh loader.
				LoaderManager.getInstance(activity).destroyLoader(loader.getId());
			}
		}

		/**
		 * No loader data is held, so there is nothing to clear on reset.
		 */
		@Override
		public void onLoaderReset(Loader<OrderCardLoader.LoadResult> loader)
		{
		}
	}
}

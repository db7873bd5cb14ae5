/*
 * Shows a full-screen try-order dialog whose create button starts either a new card or the
 * saved-data flow, depending on how many cards are stored. The card list is read from the database
 * when the dialog is built and reused by the click handler. A shared LockKeyManager drops taps
 * while a choice is in progress. Each path to an order sets orderCreated before dismissing, so
 * onDismiss can tell an order from a plain close. Every close then notifies whichever of the four
 * known host activities is showing the dialog.
 */
package jp.co.pridavia.yearcard.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.pridavia.yearcard.activity.HomeActivity;
import jp.co.pridavia.yearcard.activity.InformationActivity;
import jp.co.pridavia.yearcard.activity.OkuruHomeActivity;
import jp.co.pridavia.yearcard.activity.TolotHomeActivity;
import jp.co.pridavia.yearcard.db.entity.DBCard;
import jp.co.pridavia.yearcard.db.model.CardTableAccessor;
import jp.co.pridavia.yearcard.log.EventLog;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.util.DialogUtil;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.LockKeyManager;

public class TryOrderSelectFragment extends DialogFragment  {
	private static final String TAG = TryOrderSelectFragment.class.getSimpleName();
	/**
	 * Cards read in onCreateDialog; null when the query returned nothing, in which case the create
	 * handler queries again.
	 */
	private List<DBCard> cards;
	/**
	 * Static nested class holding only a weak reference, so the listener attached to the dialog's
	 * buttons does not keep the fragment alive.
	 */
	private static class ButtonClickListener implements View.OnClickListener {
		private WeakReference<TryOrderSelectFragment> ownerRef;
		private void handleCreateClick() {
			TryOrderSelectFragment owner = this.ownerRef.get();
			// Lock key 1 is released only on the early return below; on the other paths it stays
			// held, so further taps on this dialog are ignored while it dismisses or while the
			// choice dialog is open.
			owner.clickGuard.addLockKey(1);
			EventLogSender.logEventWithSuffix(owner.getActivity(), "Y_お試し画面", "Y_01_自分で作成");
			List<DBCard> cards = owner.cards;
			// Same query and columns as onCreateDialog, used when the cached list is missing.
			if(cards == null) {
				CardTableAccessor cardTableAccessor = new CardTableAccessor(owner.getActivity());
				cards = cardTableAccessor.findCards("identifier", "lastUpdateDate", "templateStringID", "enhanced");
			}
			if(cards == null) {
				owner.clickGuard.removeLockKey(1);
				return;
			}
			// With no stored cards there is nothing to choose from, so the new-card flow starts
			// directly.
			if(cards.size() == 0) {
				owner.navigateToCreateFlow();
				// Set before dismiss() because dismissing runs onDismiss, which reads this flag to
				// decide whether to log a close without an order.
				owner.orderCreated = true;
				owner.dismiss();
			} else {
				owner.showCreateChoiceDialog();
			}
		}
		private void dismissFromClose() {
			this.ownerRef.get().dismiss();
		}
		@Override
		public void onClick(View v) {
			TryOrderSelectFragment owner = this.ownerRef.get();
			// Taps arriving while lock key 1 is held are dropped.
			if(owner.clickGuard.isLocked()) {
				return;
			}
			int id = v.getId();
			switch(id) {
				case R.id.btn_try_order_create:
					this.handleCreateClick();
					break;
				case R.id.button_close:
					this.dismissFromClose();
					break;
			}
		}
		private ButtonClickListener(TryOrderSelectFragment owner) {
			this.ownerRef = new WeakReference<>(owner);
		}
	}
	/**
	 * True once the user has picked a create or saved-data path; onDismiss reads it.
	 */
	private boolean orderCreated;
	/**
	 * Shared click guard; its lock is taken by handleCreateClick.
	 */
	private LockKeyManager clickGuard;
	private Drawable previewDrawable;
	/**
	 * With this constructor previewDrawable is null, so the layout's own image is kept. A fragment
	 * recreated by the framework goes through this constructor.
	 */
	public TryOrderSelectFragment() {
		this.clickGuard = new LockKeyManager();
		this.orderCreated = false;
		this.previewDrawable = null;
	}
	public TryOrderSelectFragment(Drawable previewDrawable) {
		this.clickGuard = new LockKeyManager();
		this.orderCreated = false;
		this.previewDrawable = previewDrawable;
	}
	/**
	 * Sets the application's data-ready flag; both navigate methods call it first.
	 */
	private void markAppFlagSet() {
		FragmentActivity activity = this.getActivity();
		YearCardApplication appInstance = (YearCardApplication)activity.getApplication();
		appInstance.setDataReady(true);
	}

	/**
	 * Records the order flow (Menu when hosted by InformationActivity, Top for the other three
	 * hosts) and asks the host to open saved data. Any other host gets only the data-ready flag.
	 */
	private void navigateToSaveFlow() {
		this.markAppFlagSet();
		FragmentActivity activity = this.getActivity();
		if (activity instanceof HomeActivity) {
			YearCardApplication.currentOrderFlow = EventLog.OrderFlow.Top;
			((HomeActivity) activity).reloadSavedCards();
		} else if (activity instanceof InformationActivity) {
			YearCardApplication.currentOrderFlow = EventLog.OrderFlow.Menu;
			((InformationActivity) activity).refreshMenu();
		} else if (activity instanceof OkuruHomeActivity) {
			YearCardApplication.currentOrderFlow = EventLog.OrderFlow.Top;
			((OkuruHomeActivity) activity).onSaveMenuClick();
		} else if (activity instanceof TolotHomeActivity) {
			YearCardApplication.currentOrderFlow = EventLog.OrderFlow.Top;
			((TolotHomeActivity) activity).onTryOrderSavedSelected();
		}
	}

	/**
	 * Same host dispatch as navigateToSaveFlow, but each host starts its new-card (try mode) flow
	 * instead.
	 */
	private void navigateToCreateFlow() {
		this.markAppFlagSet();
		FragmentActivity activity = this.getActivity();
		if (activity instanceof HomeActivity) {
			YearCardApplication.currentOrderFlow = EventLog.OrderFlow.Top;
			((HomeActivity) activity).startTryMode();
		} else if (activity instanceof InformationActivity) {
			YearCardApplication.currentOrderFlow = EventLog.OrderFlow.Menu;
			((InformationActivity) activity).startTryMode();
		} else if (activity instanceof OkuruHomeActivity) {
			YearCardApplication.currentOrderFlow = EventLog.OrderFlow.Top;
			((OkuruHomeActivity) activity).startTryMode();
		} else if (activity instanceof TolotHomeActivity) {
			YearCardApplication.currentOrderFlow = EventLog.OrderFlow.Top;
			((TolotHomeActivity) activity).onTryOrderNewSelected();
		}
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		FragmentActivity ctx = this.getActivity();
		Dialog dialog = new Dialog(ctx, R.style.YCDialog);
		Window window = dialog.getWindow();
		// A cancel still ends in onDismiss with orderCreated false, so it is logged like any close
		// without an order.
		dialog.setCancelable(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		window.addFlags(1024);
		window.addFlags(256);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setLayout(-1, -1);
		dialog.setContentView(R.layout.fragment_try_order_select);
		Context appCtx = this.getActivity().getApplicationContext();
		ImageView imageBackground = (ImageView)dialog.findViewById(R.id.image_try_order_select_page1);
		ImageButton btnCreate = (ImageButton)dialog.findViewById(R.id.btn_try_order_create);
		ImageButton btnClose = (ImageButton)dialog.findViewById(R.id.button_close);
		// The image passed to the constructor replaces the layout's background image only when one
		// was given.
		if (this.previewDrawable != null) {
			imageBackground.setImageDrawable(this.previewDrawable);
		}
		btnCreate.setOnTouchListener(new ColorFilterTouchListener(appCtx));
		// One listener serves both buttons and tells them apart by view id in onClick.
		ButtonClickListener listener = new ButtonClickListener(this);
		btnCreate.setOnClickListener(listener);
		btnClose.setOnClickListener(listener);
		
		CardTableAccessor cardTableAccessor = new CardTableAccessor(this.getActivity());
		// Read once here so a tap on create does not have to query again.
		this.cards = cardTableAccessor.findCards("identifier", "lastUpdateDate", "templateStringID", "enhanced");
		WindowManager wm = (WindowManager)appCtx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point screenSize = new Point();
		display.getSize(screenSize);
		DensityScreenScale dss = new DensityScreenScale(appCtx);
		// Scales the background and both buttons to the screen density; the create button also
		// gets a scaled top margin.
		dss.fitImageDefault(imageBackground);
		dss.setTopMarginScaled(btnCreate, 0.041666668f);
		dss.fitImageDefault(btnCreate);
		dss.fitImageDefault(btnClose);
		return dialog;
    }
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Dismissals that did not come from an order choice are logged as a tap outside.
		if(!this.orderCreated) {
			EventLogSender.logEventWithSuffix(this.getActivity(), "Y_お試し画面", "Y_00_欄外タップ");
		}
		// Each known host is told the dialog closed so it can release its own touch lock or state;
		// other hosts are not notified.
		FragmentActivity activity = this.getActivity();
		if (activity instanceof HomeActivity) {
			((HomeActivity) activity).onDialogClosed();
		} else if (activity instanceof InformationActivity) {
			((InformationActivity) activity).resetTouchLock();
		} else if (activity instanceof OkuruHomeActivity) {
			((OkuruHomeActivity) activity).onNoticeDialogClosed();
		} else if (activity instanceof TolotHomeActivity) {
			((TolotHomeActivity) activity).onTryOrderSelectClosed();
		}
		super.onDismiss(dialog);
	}
	private void showCreateChoiceDialog() {
		// Shown when cards already exist. The negative button starts a new card and the positive
		// button opens the saved data; both set orderCreated before dismissing.
		AlertDialog.Builder builder = DialogUtil.createBuilder(this.getActivity());
		builder.setMessage(R.string.message_exists_created_design);
		builder.setNegativeButton(R.string.btn_create, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EventLogSender.logEventWithSuffix(TryOrderSelectFragment.this.getActivity(), "Y_お試し画面", "Y_03_自分で作成_新規");
				navigateToCreateFlow();
				// Must precede dismiss() for the same reason as in handleCreateClick.
				orderCreated = true;
				TryOrderSelectFragment.this.dismiss();
			}
		});
		builder.setPositiveButton(R.string.btn_save_data, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EventLogSender.logEventWithValue(TryOrderSelectFragment.this.getActivity(), "Y_お試し画面", "Y_04_自分で作成_保存データ", 0L);
				navigateToSaveFlow();
				orderCreated = true;
				TryOrderSelectFragment.this.dismiss();
			}
		});
		// Not cancelable, so the user has to pick one of the two buttons and the fragment always
		// closes through one of them.
		builder.setCancelable(false);
		builder.show();
	}
	@Override
	public void onStart() {
		super.onStart();
		// Logs a view of this screen each time the fragment starts.
		EventLogSender.logPlainEvent(this.getActivity(), "Y_お試し画面");
	}
}

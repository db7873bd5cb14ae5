package jp.co.pridavia.yearcard.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import io.fogl.nenga.R;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import jp.co.pridavia.yearcard.CardEditImageItem;
import jp.co.pridavia.yearcard.CardEditImageStampItem;
import jp.co.pridavia.yearcard.CardEditLabelItem;
import jp.co.pridavia.yearcard.CardEditStampItem;
import jp.co.pridavia.yearcard.LoaderManager;
import jp.co.pridavia.yearcard.PhotoImageItem;
import jp.co.pridavia.yearcard.SelectPhotoImageItem;
import jp.co.pridavia.yearcard.cardedit.mapping.ItemHitTester;
import jp.co.pridavia.yearcard.cardedit.mapping.ScreenToTemplateMapper;
import jp.co.pridavia.yearcard.cardedit.mapping.TemplateOffsetMapper;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.storage.FileUtil;
import jp.co.pridavia.yearcard.view.LayoutUtils;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.OnCardEditFooterSelectPhotoListView;
import jp.co.pridavia.yearcard.view.SelectPhotoFooter;
import jp.co.pridavia.yearcard.view.cardedit.CardEditTextView;
import jp.co.pridavia.yearcard.widget.FooterPhotoItem;
import jp.co.pridavia.yearcard.widget.FooterPhotosAdapter;

public class CardEditActivity extends BaseActivity {
	protected static final String TAG = CardEditActivity.class.getSimpleName();

	// 交互処理ロック用キー.
	private static final int KEY_MESSAGE_DIALOG = 20;

	LockKeyManager busyGuard = null;

	volatile ArrayList<SelectPhotoImageItem> selectedPhotos = null;
	volatile ArrayList<CardEditImageItem> imageItems = null;
	volatile ArrayList<CardEditLabelItem> labelItems = null;
	volatile CardEditStampItem stampItem = null;
	volatile ArrayList<CardEditImageStampItem> imageStampItems = null;
	
	private LoaderManager dialogHelper = null;

	// ドロップ操作で指定されているカードの項目. -1 はなし.
	volatile int dropIndex = -1;

	// false の場合は長押しでのドラッグを開始しない.
	boolean isAddressEnabled = true;

	PhotoImageItem draggingCard = null;

	/**
	 * Text View List.
	 */
	List<CardEditTextView> cardEditTextViews = new ArrayList<CardEditTextView>();

	private static class ItemDragTouchListener implements FooterPhotosAdapter.ItemTouchHandler {

		private final WeakReference<CardEditActivity> parentRef;

		private final GestureDetector gestureDetector;

		private final int itemIndex;
		private boolean dragging;

		ItemDragTouchListener(CardEditActivity parent, int touchTolerance, int itemIndex) {
			this.parentRef = new WeakReference<>(parent);
			this.gestureDetector = new GestureDetector(parent.getApplicationContext(),
					new LongPressGestureListener(parent, this, touchTolerance));
			this.itemIndex = itemIndex;
			this.dragging = false;
		}

		/**
		 * 写真list-item相対の位置から、編集画面レイアウト相対の座標に変換して返す.
		 */
		private Point toCardPoint(int touchTolerance, Point relative) {
			CardEditActivity parent = parentRef.get();
			Context applicationContext = parent.getApplicationContext();

			View root = parent.getWindow().getDecorView();

			RelativeLayout layoutCardEditBodyRoot = (RelativeLayout)parent.findViewById(R.id.layout_card_edit_body_root);
			FooterPhotoItem pressedPhotoItem = SelectPhotoFooter.getPhotoAt(root, touchTolerance);

			// レイアウト座標へ変換.
			Point position = LayoutUtils.getRelativePosition((ImageView)SelectPhotoFooter.getPhotoList(root)
					.findViewWithTag(pressedPhotoItem.getLabel(applicationContext, touchTolerance)), layoutCardEditBodyRoot);

			// The touch offset inside the photo item is added to that item's position in the edit
			// layout.
			return new Point(position.x + relative.x, position.y + relative.y);
		}

		@Override
		public boolean handleTouch(View view, MotionEvent event, int touchTolerance, FooterPhotoItem pressedPhotoItem) {

			CardEditActivity parent = parentRef.get();

			// 長押し+移動等に反応するタッチイベント.
			boolean mightTap = gestureDetector.onTouchEvent(event);

			int action = event.getAction();

			// 離したときの処理.
			if ((action == MotionEvent.ACTION_UP) && (dragging)) {
				// ドラッグを終了する.
				dragging = false;

				// ドラッグ画像を隠します.
				parent.hideDragImage();

				parent.dropIndex = -1;

				// ハイライトをリフレッシュ.
				parent.updateHighlight();

				// タッチ位置をレイアウト座標へ変換.
				Point estimatePoint = new Point(Math.round(event.getX()), Math.round(event.getY()));
				// The coordinate chain is footer item relative, then edit layout, then template
				// offset, then template scale, then item hit test. The MOVE branch below uses the
				// same chain.
				Point templateOffsetPoint = toCardPoint(touchTolerance, estimatePoint);
				// テンプレート座標系の座標へ変換.
				Point templateOffsetMappingPoint = new TemplateOffsetMapper(parent).offsetFromTemplatePoint(templateOffsetPoint);
				// 座標を変換.
				Point screenMappingPoint = new ScreenToTemplateMapper(parent).scaleToTemplatePoint(templateOffsetMappingPoint);

				// 変換した座標が、どの項目の範囲内か判定.
				int hitIndex = new ItemHitTester(parent).hitTestPoint(screenMappingPoint);

				// ドロップされた位置の項目へ変更.
				if (hitIndex != -1) {
					String tag = CardEditActivity.TAG;
					// 写真変更のログを送信
					EventLogSender.logEventWithSuffix(
							parent, 
							"E_編集画面", 
							"E_03_写真変更");
					// ドロップした写真で差し替え.
					parent.replaceImageItem(hitIndex);
				}

				parent.draggingCard = null;

				OnCardEditFooterSelectPhotoListView listView = (OnCardEditFooterSelectPhotoListView)SelectPhotoFooter.getPhotoList(parent.getWindow().getDecorView());
				listView.setItemDragging(false);
			}

			// This runs on every ACTION_UP, not only after a drag, so a lock taken by onLongPress
			// is always released when the finger lifts.
			if (action == MotionEvent.ACTION_UP) {
				LockKeyManager busyGuard = parent.busyGuard;
				if (busyGuard != null) {
					busyGuard.removeLockKey(itemIndex);
				}
			}

			// ドラッグ中.
			if ((action == MotionEvent.ACTION_MOVE) && (dragging)) {

				Point cardPoint = toCardPoint(touchTolerance, new Point(Math.round(event.getX()), Math.round(event.getY())));

				// ドラッグ中画像を移動.
				parent.updateDragImagePosition(cardPoint);
				// テンプレート座標系の座標へ変換.
				Point templateOffsetMappingPoint = new TemplateOffsetMapper(parent).offsetFromTemplatePoint(cardPoint);
				// 座標を変換.
				Point screenMappingPoint = new ScreenToTemplateMapper(parent).scaleToTemplatePoint(templateOffsetMappingPoint);

				// 変換した座標が、どの項目の範囲内か判定.
				int id = new ItemHitTester(parent).hitTestPoint(screenMappingPoint);

				// 値が変わった場合のみ.
				if (parent.dropIndex != id) {
					// 値を記憶.
					parent.dropIndex = id;
					// ハイライトをリフレッシュ.
					parent.updateHighlight();
				}
			}

			// タップ扱いでの処理イベント発生の場合.
			if (mightTap) {
				// イベントを伝えたとする.
				return true;
			}

			// ドラッグ処理時
			if (dragging) {
				// イベントを伝えたとする.
				return true;
			}

			return false;
		}

		private static class LongPressGestureListener extends GestureDetector.SimpleOnGestureListener {

			private final WeakReference<CardEditActivity> parentRef;
			private final WeakReference<ItemDragTouchListener> itemTouchRef;
			private final int touchTolerance;

			LongPressGestureListener(CardEditActivity parent, ItemDragTouchListener itemTouch, int touchTolerance) {
				this.parentRef = new WeakReference<>(parent);
				this.itemTouchRef = new WeakReference<>(itemTouch);
				this.touchTolerance = touchTolerance;
			}

			@Override
			public boolean onDown(MotionEvent event) {
				// Returning true makes onTouchEvent report ACTION_DOWN as handled, so handleTouch
				// returns true for the down event and keeps receiving the rest of the gesture.
				return true;
			}

			@Override
			public void onLongPress(MotionEvent event) {

				CardEditActivity parent = parentRef.get();
				// When isAddressEnabled is false, a long press never starts a drag, so dragging
				// stays false and handleTouch only forwards detector results.
				if (parent.isAddressEnabled == false) {
					return;
				}

				ItemDragTouchListener itemTouch = itemTouchRef.get();

				Context applicationContext = parent.getApplicationContext();
				View root = parent.getWindow().getDecorView();

				// ロックキーを確認し、ドラッグ用に更新.
				LockKeyManager busyGuard = parent.busyGuard;
				if (busyGuard != null) {
					List<Integer> lockKeyList = new ArrayList<Integer>();
					lockKeyList.add(itemTouch.itemIndex);
					for (int i=0; i<parent.imageItems.size(); i++) {
						lockKeyList.add(i+100);
						lockKeyList.add(i+200);
					}
					// The drag starts only if hasKeyMissingFrom returns false for this item's key
					// plus 100+i and 200+i for each image item. With 3 image items the list is
					// itemIndex, 100, 200, 101, 201, 102, 202.
					if (busyGuard.hasKeyMissingFrom(lockKeyList)) {
						return;
					}
					// While dragging, this item's key is held and the 100+i / 200+i keys are
					// released. ACTION_UP in handleTouch releases the item's key again.
					busyGuard.addLockKey(itemTouch.itemIndex);
					for (int i=0; i<parent.imageItems.size(); i++) {
						busyGuard.removeLockKey(i+100);
						busyGuard.removeLockKey(i+200);
					}
				}

				itemTouch.dragging = true;

				OnCardEditFooterSelectPhotoListView listView = (OnCardEditFooterSelectPhotoListView)SelectPhotoFooter.getPhotoList(root);
				listView.setItemDragging(true);

				// ドラッグ中の写真.
				int photoNo = touchTolerance;
				// touchTolerance is used here as the index into selectedPhotos, and toCardPoint
				// uses the same value to find the pressed photo in the footer.
				parent.draggingCard = parent.selectedPhotos.get(photoNo);

				// 写真list-item相対の位置から、カード相対の位置に変換.
				Point cardPoint = itemTouch.toCardPoint(touchTolerance, new Point(Math.round(event.getX()), Math.round(event.getY())));

				// ドラッグ画像を表示.
				String filePath = FileUtil.getCachedFilePath(applicationContext, parent.draggingCard.getTmpBitmapCacheFileTitle());
				String existFilePath = FileUtil.firstExistingPath(filePath);
				// The drag image appears only if the cached file exists. Without it the drag still
				// runs, just with no image shown.
				if (existFilePath != null) {
					parent.showDragImage(existFilePath, 1, cardPoint);
				}

				super.onLongPress(event);
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent event) {
				return false;
			}

		}

	}

	/**
	 * メッセージダイアログクリックリスナー.
	 */
	private static class MessageDialogClickListener implements View.OnClickListener {

		private final WeakReference<CardEditActivity> parentRef;
		private final int messageRes;

		public MessageDialogClickListener(CardEditActivity parent, int messageRes) {
			this.parentRef = new WeakReference<>(parent);
			this.messageRes = messageRes;
		}

		@Override
		public void onClick(View v) {

			CardEditActivity parent = parentRef.get();

			LockKeyManager busyGuard = parent.busyGuard;
			// A click while any lock is held is ignored.
			if (busyGuard.isLocked()) {
				return;
			}
			// ダイアログショー.
			busyGuard.addLockKey(CardEditActivity.KEY_MESSAGE_DIALOG);
			AlertDialog.Builder builder = parent.createDialogBuilder();
			builder.setMessage(messageRes);
			// 閉じるボタン
			builder.setPositiveButton(R.string.common_close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 閉じる.
					parent.busyGuard.removeLockKey(CardEditActivity.KEY_MESSAGE_DIALOG);
				}
			});
			// The dialog cannot be cancelled, so the KEY_MESSAGE_DIALOG lock is released only
			// through the close button.
			builder.setCancelable(false);
			builder.show();
		}

	}

}

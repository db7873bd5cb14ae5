/*
 * Binds a list of SelectPhotoItem objects to a photo-selection GridView, giving each cell a cached
 * thumbnail, a check button and a wider touch area for that button. Cells are found again through
 * string tags built from their position, so the touch handler and updateCheckState reach views
 * with findViewWithTag instead of holding references to them. Each bind attaches a TouchHandler
 * that tints the pressed image or check button. On release it either toggles the item's checked
 * flag or reports an image click to the registered listeners. Sizes and margins are written as
 * fractions of a 1080-unit width and converted to pixels by DensityScreenScale.
 */
package jp.co.pridavia.yearcard.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.ImageLoader;
import jp.co.pridavia.yearcard.view.DensityScreenScale;

/**
 * 写真選択グリッドビュー用のグリッドアダプタ。
 */
public class SelectPhotoAdapter extends ArrayAdapter<SelectPhotoItem> {
	/**
	 * Held weakly; getGridView returns null once the grid has been collected.
	 */
	private final WeakReference<GridView> gridView;
	private final LayoutInflater inflater;
	/**
	 * The same list handed to the ArrayAdapter superclass; getItems returns it, and it bounds the
	 * scan in getSelectedPositions.
	 */
	private final List<SelectPhotoItem> items;

	private ItemBindListener itemBindListener;
	private CheckChangeListener checkChangeListener;
	private ImageClickListener imageClickListener;

	/**
	 * コンストラクタ。
	 *
	 * @param context     コンテキスト
	 * @param gridView    グリッドビュー
	 * @param rowResId    アイテムのレイアウトリソースID
	 * @param objects     データ配列
	 */
	public SelectPhotoAdapter(final Context context, final GridView gridView,
							  final int rowResId, final List<SelectPhotoItem> objects) {
		super(context, rowResId, objects);

		this.gridView = new WeakReference<GridView>(gridView);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = objects;
	}

	/**
	 * アイテムの位置からチェックマークのタグを得る。
	 *
	 * @param context	コンテキスト
	 * @param position	アイテムの位置
	 *
	 * @return			チェックマークのタグ
	 */
	public static String getCheckTag(final Context context, final int position) {
		return String.format(context.getResources().getString(R.string.select_photo_tag_check),
				position);
	}

	/**
	 * アイテムの位置からImageViewのタグを得る。
	 *
	 * @param context	コンテキスト
	 * @param position	アイテムの位置
	 *
	 * @return			ImageViewのタグ
	 */
	public static String getImageTag(final Context context, final int position) {
		return context.getResources().getString(R.string.select_photo_tag_image, position);
	}

	/**
	 * ビューのタグから位置を得る。
	 *
	 * @param context	コンテキスト
	 * @param tag		ビューのタグ
	 *
	 * @return			位置。
	 */
	public static int parsePosition(final Context context, final String tag) {
		// タグの接頭部を除いた残りの部分が位置を表している
		String posStrs = tag.substring(context.getResources().getString(R.string.select_photo_tag_view, -1).length() - 2);

		// Throws NumberFormatException when the suffix left after the prefix is not a plain
		// integer.
		return Integer.parseInt(posStrs);
	}

	/**
	 * アイテムの位置からLinearLayoutのタグを得る。
	 *
	 * @param context	コンテキスト
	 * @param i			位置
	 *
	 * @return			LinearLayoutのタグ
	 */
	public static String getViewTag(final Context context, final int i) {
		return context.getResources().getString(R.string.select_photo_tag_view, i);
	}

	public GridView getGridView() {
		if (gridView == null)
			return null;

		return gridView.get();
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// A recycled cell is reused. A new one is inflated without a parent, which is why layout
		// params are set explicitly below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.grid_select_photo, null);
		}
		// 画像を表示するビュー
		final ImageView imageView =
			(ImageView)convertView.findViewById(R.id.image_select_photo_item);
		// チェックマークボタン
		final ImageButton checkButton =
			(ImageButton)convertView.findViewById(R.id.button_select_photo_item_check);
		// チェックマークのタッチを拾うためのビュー
		final View checkTouchView = convertView.findViewById(R.id.view_select_photo_item_check_touch);

		final Context context = getContext();
		final Resources res = context.getResources();

		// レイアウトビューのタグをセット
		convertView.setTag(getViewTag(context, position));

		// アイテムを取得
		final SelectPhotoItem item = getItem(position);

		// ImageViewのタグをセット
		imageView.setTag(getImageTag(context, position));

		// タッチハンドラを設定する
		final TouchHandler touchHandler = new TouchHandler(this, position);
		// One handler per bind serves all three touch targets and tells them apart by view ID in
		// onTouch.
		imageView.setOnTouchListener(touchHandler);
		checkButton.setOnTouchListener(touchHandler);
		checkTouchView.setOnTouchListener(touchHandler);

		// The image is cleared and set while holding ImageLoader's shared UI lock, so this does
		// not interleave with other code holding that lock; an item that is not ready shows an
		// empty image.
		synchronized (ImageLoader.getUiLock()) {
			if (imageView.getDrawable() != null)
				imageView.setImageDrawable(null);

			final Bitmap bitmap;

			// isReady also drops a recycled cached bitmap, so a recycled bitmap is not put on the
			// view.
			if (item.isReady()) {
				bitmap = item.getPreviewBitmap();
			} else {
				bitmap = null;
			}

			imageView.setImageBitmap(bitmap);
		}

		// チェックマークのタグをセット
		checkButton.setTag(getCheckTag(context, position));

		// チェック状態を更新
		updateCheckState(position, checkButton, false);

		// 項目の大きさとマージンを横幅1080を基準とした比率で設定する
		final DensityScreenScale ds = new DensityScreenScale(context);
		// デフォルトの列数
		final int columnNum = res.getInteger(R.integer.select_photo_grid_view_num_columns);
		// 行数
		final int rowNum = ((getCount() - 1) / columnNum) + 1;
		// 最初の行かどうかのフラグ
		final boolean firstColumn = position < columnNum;
		// 最後の行かどうかのフラグ
		final boolean lastRow = (position / columnNum) == (rowNum - 1);
		// 横方向の位置
		final int horzIndex = position % columnNum;
		// 左に設定するスペース
		float marginLeft;
		// 上に設定するスペース
		float marginTop;

		final int itemHeight = 356;
		final int imageWidth = 340;
		// Integer division; for example, if the resource gave 4 columns, this is 356 / 4 = 89 and
		// adjImageHeight is 340 / 4 = 85.
		final int imageHeight = itemHeight / columnNum;
		final int adjItemHeight;
		final int adjImageHeight;

		// 最初の行か最後の行にある画像である場合は縦幅が広くなる
		if (firstColumn || lastRow) {
			adjItemHeight = imageHeight + 2;
			adjImageHeight = imageWidth / columnNum;
		} else {
			adjItemHeight = imageHeight;
			adjImageHeight = imageWidth / columnNum;
		}

		// With 4 columns an inner cell is 89 * 3 = 267 units tall and a first- or last-row cell is
		// (89 + 2) * 3 = 273; the value is divided by 1080 below.
		final int totalHeight = adjItemHeight * 3;

		// 左のマージン
		switch (horzIndex) {
		// Left margin by column: 12 for column 0, 9 for column 1, 3 for column 3, and 6 for any
		// other column, including column 2.
		case 0:
			marginLeft = 12;
			break;
		case 1:
			marginLeft = 9;
			break;
		case 3:
			marginLeft = 3;
			break;
		default:
			marginLeft = 6;
			break;
		}

		// 上のマージン
		if (firstColumn) {
			// The first row gets a 12-unit top margin; every later row gets 6.
			marginTop = 12;
		} else {
			marginTop = 6;
		}

		// Each cell takes an equal 1/columnNum share of the width, and its height is totalHeight /
		// 1080 passed through the height scaling.
		convertView.setLayoutParams(
			new AbsListView.LayoutParams(
				ds.toPixelsWidth(1f / columnNum),
				ds.toPixelsHeight(totalHeight / 1080f)));

		// 最初の列は左に12、1番目は9、2番目は6、3番目は3に固定する
		ds.setMarginsScaled(imageView,
			marginLeft / 1080f,
			marginTop  / 1080f,
			0, 0);

		// The image is square; with 4 columns each side is 85 * 3 = 255 units, divided by 1080
		// before scaling.
		ds.applyImageSize(imageView,
			new PointF(adjImageHeight * 3 / 1080f, adjImageHeight * 3 / 1080f));

		// The check button sits 9 units below the cell's top edge and 9 units in from the right.
		ds.setMarginsScaled(checkButton, 0, 9f / 1080f, 9f / 1080f, 0);

		ds.fitImageDefault(checkButton);

		// バインドのリスナを呼び出す
		if (itemBindListener != null)
			itemBindListener.onItemBind(position);

		return convertView;
	}

	/**
	 * グリッドビュー上に表示されている位置をリストで取得する。
	 *
	 * @return				表示中のアイテムの位置が含まれたリスト
	 */
	public List<Integer> getSelectedPositions() {
		// Collects the positions of cells currently attached to the grid: it parses the first
		// cell's tag and then walks forward while the next position's cell exists. The grid must
		// still be alive, since the weakly held view is used without a check.
		final Context context = getContext();
		final GridView gridView = getGridView();

		final View firstView = gridView.findViewById(R.id.layout_select_photo_item);

		// No attached cell yields null, not an empty list.
		if (firstView == null)
			return null;

		final int curPos =
			parsePosition(context, (String)firstView.getTag());

		// リストに最初のポジションを含ませる
		final List<Integer> positions = new ArrayList<Integer>();
		positions.add(curPos);

		// 最初のポジションの後も連続していたら取得
		for(int i = curPos + 1;
			i < items.size(); i++) {
			// 次のタグのビューを取得、存在しなければ終了
			View checkView =
				gridView.findViewWithTag(getViewTag(context, i));
			// A missing tag means that position is not on screen, so the run of consecutive
			// positions ends here.
			if (checkView == null)
				break;
			// リストにポジションを含ませる
			positions.add(i);
		}

		return positions;
	}

	/**
	 * 画像のパスから位置を得る。
	 *
	 * @param path	画像のパス
	 *
	 * @return		位置。見つからない場合は-1
	 */
	public int indexOfPath(final String path) {
		// Linear scan returning the first match; each item's path must be non-null, since equals
		// is called on it.
		for (int i = 0, size = getCount(); i < size; i++) {
			final SelectPhotoItem item = getItem(i);

			if (item.getPath().equals(path))
				return i;
		}

		return -1;
	}

	/**
	 * アイテム配列を取得する。
	 *
	 * @return	アイテム配列
	 */
	public List<SelectPhotoItem> getItems() {
		return items;
	}

	/**
	 * チェックプレビューの状態を更新する。
	 *
	 * @param position		アイテムの位置
	 * @param checkButton	更新対象のチェックプレビューボタン
	 *						更新対象ビューのアイテムを更新する場合はnullを指定する
	 * @param refreshBitmap	Bitmap参照を更新するかどうか
	 */
	public void updateCheckState(final int position, final ImageButton checkButton, final boolean refreshBitmap) {
		// With refreshBitmap the whole cell is rebound through getView and redrawn, and
		// checkButton is ignored. If the cell for that position is not in the grid, nothing
		// happens.
		if (refreshBitmap) {
			final GridView gridView = getGridView();

			// ビューを取得する
			final Context context = getContext();
			final View targetView =
					gridView.findViewWithTag(getViewTag(context, position));

			if (targetView == null)
				return;

			// ビューを更新する
			getView(position, targetView, gridView);
			targetView.invalidate();
		} else {	// チェックプレビューボタンのみ状態を更新する
			// Without refreshBitmap only the check button's image changes; a null button means
			// there is nothing to update.
			if (checkButton == null)
				return;

			final SelectPhotoItem item = getItem(position);
			// チェック状態に応じてイメージを変える
			if (item.isChecked()) {
				checkButton.setImageResource(R.drawable.select_photo_on);
			} else {
				checkButton.setImageResource(R.drawable.select_photo_off);
			}
		}
	}

	/**
	 * アイテムが表示された時に呼ばれるリスナをセットする。
	 *
	 * @param listener	リスナ
	 */
	public void setItemBindListener(final ItemBindListener listener) {
		itemBindListener = listener;
	}

	/**
	 * チェックマークが切り替わった時に呼ばれるリスナをセットする。
	 *
	 * @param listener	リスナ
	 */
	public void setCheckChangeListener(final CheckChangeListener listener) {
		checkChangeListener = listener;
	}

	/**
	 * 画像がクリックされた時のリスナをセットする。
	 *
	 * @param listener	リスナ
	 */
	public void setImageClickListener(ImageClickListener listener) {
		imageClickListener = listener;
	}

	/**
	 * タッチハンドラ。
	 */
	private static class TouchHandler implements View.OnTouchListener {
		/**
		 * A weak reference, so a handler left on a recycled view does not keep the adapter
		 * reachable; each method assumes the adapter still exists.
		 */
		private final WeakReference<SelectPhotoAdapter> adapterRef;
		/**
		 * The position at bind time; each event looks up its views through this position's tags.
		 */
		private final int position;

		/**
		 * コンストラクタ。
		 *
		 * @param adapter		グリッドのアダプタ
		 * @param position		アイテムの位置
		 */
		TouchHandler(final SelectPhotoAdapter adapter,
					 final int position) {
			adapterRef = new WeakReference<SelectPhotoAdapter>(adapter);
			this.position = position;
		}

		/**
		 * チェック状態を切り替える。
		 */
		private void toggleChecked() {
			final SelectPhotoAdapter adapter = adapterRef.get();
			final SelectPhotoItem item = adapter.getItem(position);

			boolean checked;

			// An item that is not selectable is set unchecked whatever its current state, so the
			// listener always receives false for it.
			if (item.selectable)
				checked = !item.isChecked();
			else
				checked = false;

			item.checked = checked;

			final Context context = adapter.getContext();
			final GridView gridView = adapter.getGridView();

			// The click sound is played on the grid for every toggle, including one that leaves a
			// non-selectable item unchecked.
			gridView.playSoundEffect(SoundEffectConstants.CLICK);

			// チェックマークを取得
			final ImageButton checkButton =
				(ImageButton)gridView.findViewWithTag(getCheckTag(context, position));

			// 状態を更新
			adapter.updateCheckState(position, checkButton, false);

			// The listener receives the new state after the item and its check image have already
			// been updated.
			if (adapter.checkChangeListener != null)
				adapter.checkChangeListener.onCheckChanged(position, item, checked);
		}

		/**
		 * チェックマークのタッチを処理する。
		 *
		 * @param v				ビュー
		 * @param event			MotionEvent
		 * @return				処理が完了したかどうか
		 */
		private boolean onCheckTouch(final View v, final MotionEvent event) {
			final SelectPhotoAdapter adapter = adapterRef.get();
			final Context context = adapter.getContext();
			final GridView gridView = adapter.getGridView();

			// チェックマークを取得
			final ImageButton checkButton =
				(ImageButton)gridView.findViewWithTag(getCheckTag(context, position));

			// Press rebinds the cell and tints the check button. Release with the tint still
			// present counts as a tap and toggles the item. Cancel only rebinds the cell and
			// clears the tint.
			switch (event.getAction()) {
			// 押し下げ
			case MotionEvent.ACTION_DOWN:
				// レイアウトビューを取得
				final View layoutView = gridView.findViewWithTag(getViewTag(context, position));

				// ビューを更新
				adapter.getView(position, layoutView, gridView);

				// ボタンのカラーフィルターを設定
				checkButton.setColorFilter(
					context.getResources().getColor(R.color.common_button_down_color_filter));

				break;
			// キャンセルまたは離し
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// レイアウトビューを取得
				final View layoutView2 = gridView.findViewWithTag(getViewTag(context, position));

				// ビューを更新
				adapter.getView(position, layoutView2, gridView);

				// カラーフィルターがかかっていれば処理
				if (event.getAction() == MotionEvent.ACTION_UP
				 && checkButton.getColorFilter() != null) {
					// チェック状態を切り替え
					toggleChecked();
				}

				// フィルターをクリアする
				checkButton.setColorFilter(null);
				break;

			default:
				break;
			}

			// Returning true only for ACTION_DOWN claims the gesture, so the following up or
			// cancel event is delivered to this listener.
			return event.getAction() == MotionEvent.ACTION_DOWN;
		}

		private void onImageClick() {
			final SelectPhotoAdapter adapter = adapterRef.get();
			final SelectPhotoItem item = adapter.getItem(position);

			final GridView gridView = adapter.getGridView();

			gridView.playSoundEffect(SoundEffectConstants.CLICK);

			// The listener gets the position and the item as they are at the moment of the click.
			if (adapter.imageClickListener != null)
				adapter.imageClickListener.onImageClicked(position, item);
		}

		/**
		 * アイテムのタッチを処理する。
		 *
		 * @param v				ビュー
		 * @param event			MotionEvent
		 * @return				処理が完了したかどうか
		 */
		private boolean onImageTouch(final View v, final MotionEvent event) {
			final SelectPhotoAdapter adapter = adapterRef.get();
			final Context context = adapter.getContext();
			final GridView gridView = adapter.getGridView();

			// 画像ビューを取得
			final ImageView imageView =
				(ImageView)gridView.findViewWithTag(getImageTag(context, position));

			// Same press, release and cancel pattern as onCheckTouch, applied to the image view
			// and ending in onImageClick.
			switch (event.getAction()) {
			// 押し下げ
			case MotionEvent.ACTION_DOWN:
				// レイアウトビューを取得
				final View layoutView = gridView.findViewWithTag(getViewTag(context, position));

				// ビューを更新
				adapter.getView(position, layoutView, gridView);

				// 画像のカラーフィルターを設定
				imageView.setColorFilter(
					context.getResources().getColor(R.color.common_button_down_color_filter));

				break;
			// キャンセルまたは離し
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// レイアウトビューを取得
				final View layoutView2 = gridView.findViewWithTag(getViewTag(context, position));

				// ビューを更新
				adapter.getView(position, layoutView2, gridView);

				// カラーフィルターがかかっていれば処理
				if (event.getAction() == MotionEvent.ACTION_UP
				 && imageView.getColorFilter() != null) {
					// クリック処理
					onImageClick();
				}

				// フィルターをクリアする
				imageView.setColorFilter(null);
				break;

			default:
				break;
			}

			return event.getAction() == MotionEvent.ACTION_DOWN;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			final int id = v.getId();

			// Both the touch area and the check button lead to the check logic. Any other view ID
			// is left unhandled and returns false.
			if (id == R.id.view_select_photo_item_check_touch
			 || id == R.id.button_select_photo_item_check) {	// チェックマークのタッチ
				return onCheckTouch(v, event);
			}
			if (id == R.id.image_select_photo_item) {		// イメージのタッチ
				return onImageTouch(v, event);
			}

			return false;
		}
	}

	/**
	 * アイテムがグリッドビューにバインドされた時に呼ばれるリスナ。
	 */
	public interface ItemBindListener {
		/**
		 * アイテムがバインドされた時に呼ばれる。
		 *
		 * @param position		バインドされた位置
		 */
		void onItemBind(int position);
	}

	/**
	 * チェックマークがクリックされた時に呼ばれるリスナ。
	 */
	public interface CheckChangeListener {
		/**
		 * チェックマークがクリックされた時に呼ばれる。
		 *
		 * @param position		位置
		 * @param item			アイテム
		 * @param checked		クリック後のチェック状態
		 */
		void onCheckChanged(int position, SelectPhotoItem item, boolean checked);
	}

	/**
	 * 画像がクリックされた時に呼ばれるリスナ。
	 */
	public interface ImageClickListener {
		/**
		 * 画像がクリックされた時に呼ばれる。
		 *
		 * @param position		位置
		 * @param item			アイテム
		 */
		void onImageClicked(int position, SelectPhotoItem item);
	}
}

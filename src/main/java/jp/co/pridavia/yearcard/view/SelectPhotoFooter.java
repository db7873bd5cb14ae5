/*
 * Static helpers for the photo footer of the photo-selection screen, all working on a panel view
 * whose children are found by id. The footer list is a RecyclerView whose FooterPhotosAdapter
 * holds FooterPhotoItem entries, while the app's LoaderManager loads their thumbnails. The
 * selected and required counts are stored as tags on the need-count text view and rendered by
 * updateCountText. showPhotosWithHandlers builds a fresh adapter and reuses previews already
 * loaded; addPhoto and removePhoto change the current adapter's list in place and then reload it.
 */
package jp.co.pridavia.yearcard.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.pridavia.yearcard.ImageLoader;
import jp.co.pridavia.yearcard.LoaderManager;
import jp.co.pridavia.yearcard.PhotoImageItem;
import jp.co.pridavia.yearcard.app.PhotoPreviewLoader;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.graphics.BitmapLoader;
import jp.co.pridavia.yearcard.widget.FooterPhotoItem;
import jp.co.pridavia.yearcard.widget.FooterPhotosAdapter;
import jp.co.pridavia.yearcard.widget.SelectPhotoFooterPhotosLayoutManager;

/**
 * 写真選択画面フッタの機能セット
 */
public final class SelectPhotoFooter {

    /**
     * 画像を挿入する
     *
     * @param activity   アクティビティ
     * @param footer     ローダー
     * @param photoPanel パネル
     * @param photo      写真
     */
    public static void addPhoto(Activity activity,
            LoaderManager footer,
            View photoPanel,
            FooterPhotoItem photo, List<? extends PhotoImageItem> selectedPhotos) {
        // Does nothing unless the list's adapter is a FooterPhotosAdapter, which is true once
        // showPhotos has run.
        RecyclerView view = getPhotoList(photoPanel);
        RecyclerView.Adapter adapter = view.getAdapter();
        if (adapter instanceof FooterPhotosAdapter) {
            FooterPhotosAdapter photoAdapter = (FooterPhotosAdapter) adapter;

            List<FooterPhotoItem> photoList = photoAdapter.getItems();
            // Inserted at the front, so every existing item moves down one index.
            photoList.add(0, photo);

            // The count comes from selectedPhotos, not from the footer list, so the caller must
            // have updated that list first.
            int count = selectedPhotos.size();
            setSelectedCount(activity.getApplicationContext(), photoPanel, count);
            adapter.notifyDataSetChanged();

            footer.loadAll(photoList, null);

            // After the full reload, index 0 is queued once more so the new photo is loaded.
            footer.enqueueItem(photoList, 0);
        }
    }

    /**
     * 読み込みを中止する
     *
     * @param footer ローダー
     */
    public static void dismiss(LoaderManager footer) {
        // Accepts null so callers can dismiss before a loader exists.
        if (null == footer) {
            return;
        }

        footer.cancelAll();
    }

    /**
     * サムネイル画像を生成する
     *
     * @param context        コンテキスト
     * @param path           画像パス
     * @param sourceType     1 for the raw cached copy, 0 for an image file
     * @param boundsOptions サイズ取得オプション
     * @return ビットマップ
     */
    public static Bitmap decodeThumbnail(Context context,
                                         String path, int sourceType, BitmapFactory.Options boundsOptions) {
        DensityScreenScale scale = new DensityScreenScale(context);

        // サムネイルのサイズを取得する
        int areaWidth = scale.toPixelsWidth(0.44444445f);
        // Both sides use the same width fraction, so the target area is square; on a 1080-wide
        // measure this gives round(480.0) = 480.
        int areaHeight = scale.toPixelsWidth(0.44444445f);

        // 画像モデル作成
        BitmapLoader model = new BitmapLoader();
        model.setPath(path);
        model.setRotation(0);
        model.setSourceType(sourceType);

        model.setTargetWidth(areaWidth);
        model.setTargetHeight(areaHeight);

        model.setExtraFlag(true);
        model.setLogging(true);
        model.setUseRegionDecoder(false);
        model.setRawWidth(480);
        model.setRawHeight(480);

        // 画像を読み込む
        model.decode(boundsOptions);

        // Returns whatever the loader produced after decode; boundsOptions is passed straight to
        // the decode step.
        return model.getBitmap();
    }

    /**
     * ローダーを作成する
     *
     * @param activity アクティビティ
     * @return ローダー
     */
    public static LoaderManager createFooter(Activity activity) {
        // The footer list is found by id in the activity's content view, so that layout must
        // already be set.
        LoaderManager loader = new LoaderManager(activity, 5,
                activity.findViewById(R.id.list_select_photo_footer_photos));

        return loader;
    }

    /**
     * 必要枚数のビューを取得する
     *
     * @param view パネルビュー
     * @return 必要枚数
     */
    public static TextView getNeedCountView(View view) {
        return (TextView) view.findViewById(R.id.text_select_photo_need_count);
    }

    /**
     * 空のビューを取得する
     *
     * @param view パネルビュー
     * @return 空ビュー
     */
    public static TextView getEmptyView(View view) {
        return (TextView) view.findViewById(R.id.text_select_photo_footer_photos_empty);
    }

    public static View getWrapperView(View view) {
        return view.findViewById(R.id.layout_select_photo_footer_photos);
    }

    /**
     * リストを取得する
     *
     * @param view パネルビュー
     * @return リストビュー
     */
    public static RecyclerView getPhotoList(View view) {
        return (RecyclerView) view.findViewById(R.id.list_select_photo_footer_photos);
    }

    /**
     * オプションボタンを取得する
     *
     * @param view パネルビュー
     * @return オプションボタン
     */
    public static ImageButton getOptionalButton(View view) {
        return null;
    }

    /**
     * 指定した採番の写真フッタを取得する
     *
     * @param view  パネルビュー
     * @param index 採番
     * @return 写真フッタ
     */
    public static FooterPhotoItem getPhotoAt(View view, int index) {
        RecyclerView photoList = getPhotoList(view);
        RecyclerView.Adapter adapter = photoList.getAdapter();
        // Returns null when the list has no FooterPhotosAdapter, including when it has no adapter
        // at all.
        if (adapter instanceof FooterPhotosAdapter) {
            FooterPhotosAdapter photoAdapter = (FooterPhotosAdapter) adapter;

            return photoAdapter.getItem(index);
        }

        return null;
    }

    /**
     * テキストエリアレイアウトを取得する
     *
     * @param view パネルビュー
     * @return 写真フッタ
     */
    public static LinearLayout getTextLayout(View view) {
        return (LinearLayout) view.findViewById(R.id.layout_select_photo_footer_text);
    }

    /**
     * フッタを初期化する
     *
     * @param context アクティビティ
     * @param view    写真フッタ
     */
    public static void setupFooter(Context context, View view, List<? extends PhotoImageItem> list) {
        LinearLayout text = getTextLayout(view);
        View wrapper = getWrapperView(view);
        RecyclerView list2 = getPhotoList(view);
        TextView noItem = getEmptyView(view);

        // The wrapper and empty views are passed on only when the list is the footer's own
        // RecyclerView subclass.
        list2.setLayoutManager(new SelectPhotoFooterPhotosLayoutManager(context));
        if (list2 instanceof SelectPhotoFooterRecyclerView) {
            SelectPhotoFooterRecyclerView list3 = (SelectPhotoFooterRecyclerView) list2;
            list3.setWrapperView(wrapper);
            list3.setEmptyView(noItem);
        }
    }

    /**
     * 写真プレビューを読み込む
     *
     * @param context         コンテキスト
     * @param imageFragment   ローダーに渡すオブジェクト
     * @param loaderManager   ローダーマネージャー
     * @param loaderId        画像ローダーID
     * @param loaderListenrId コールバックID
     * @param photo           写真
     */
    public static void loadPhotos(
            Context context,
            androidx.fragment.app.FragmentManager imageFragment,
            androidx.loader.app.LoaderManager loaderManager,
            int loaderId,
            int loaderListenrId,
            FooterPhotoItem photo,
            LockKeyManager lockKeys,
            int orientation) {
        // ローダーを作成する
        loaderManager.initLoader(loaderId, null,
                new PhotoPreviewLoader(context, imageFragment, loaderManager,
                        loaderListenrId, photo, false, lockKeys, orientation));
    }

    /**
     * 画像を削除する
     *
     * @param activity   アクティビティ
     * @param footer     フッター情報
     * @param photoPanel パネル
     * @param index      採番
     */
    public static void removePhoto(Activity activity,
            LoaderManager footer,
            View photoPanel,
            int index,
            List<? extends PhotoImageItem> selectedPhotos) {
        RecyclerView view = getPhotoList(photoPanel);
        RecyclerView.Adapter adapter = view.getAdapter();
        if (adapter instanceof FooterPhotosAdapter) {
            FooterPhotosAdapter photoAdapter = (FooterPhotosAdapter) adapter;

            List<FooterPhotoItem> photoList = photoAdapter.getItems();
            // The index must lie within the adapter's current list; unlike addPhoto, nothing is
            // queued after the reload.
            photoList.remove(index);

            // As in addPhoto, the shown count is taken from selectedPhotos and not from the footer
            // list.
            int count = selectedPhotos.size();
            setSelectedCount(activity.getApplicationContext(), photoPanel, count);
            adapter.notifyDataSetChanged();

            footer.loadAll(photoList, null);
        }
    }

    /**
     * フッタのスタイルを適用する
     *
     * @param context コンテキスト
     * @param view    写真フッタ
     */

    public static void styleFooter(Context context, View view) {
        // Sizes are derived from the scale's screen measure, so the footer keeps its proportions
        // across displays.
        DensityScreenScale scale = new DensityScreenScale(context);
        LinearLayout text = getTextLayout(view);
        ImageButton option = getOptionalButton(view);
        TextView needCount = getNeedCountView(view);
        View wrapper = getWrapperView(view);
        RecyclerView list = getPhotoList(view);
        TextView noItem = getEmptyView(view);

        scale.setHeightScaled(text, 1.0f / 18.0f);
        // The optional button and the count view are each checked for null before styling.
        if (null != option) {
            scale.fitImageDefault(option);
            scale.setLeftMarginScaled(option, 1.0f / 72.0f);
        }
        if (null != needCount) {
            scale.setTextSizeByWidth(needCount, 14.0f / 360.0f);
            needCount.setTypeface(null, Typeface.BOLD);
        }
        scale.setHeightScaled(noItem, 1.0f / 4.0f);
        scale.setHeightScaled(wrapper, 1.0f / 4.0f);
        scale.setHeightScaled(list, 1.0f / 4.0f);
    }

    /**
     * 写真の一覧を表示する
     *
     * @param activity            アクティビティ
     * @param footer              フッター情報
     * @param selectedPhotos      写真
     * @param hideDeleteButton    削除ボタンを非表示にするか
     * @param selectListener      選択リスナー
     * @param photoActionListener 写真アクションリスナー
     */
    public static void showPhotos(
            Activity activity,
            LoaderManager footer,
            View view,
            List<? extends PhotoImageItem> selectedPhotos,
            boolean hideDeleteButton,
            FooterPhotosAdapter.OnItemSelectedListener selectListener,
            FooterPhotosAdapter.PhotoActionListener photoActionListener) {
        // Same as showPhotosWithHandlers with no touch handler provider.
        showPhotosWithHandlers(activity, footer, view, selectedPhotos, hideDeleteButton,
                selectListener, null, photoActionListener);
    }

    /**
     * 写真の一覧を表示する（TouchHandlerProvider付き）
     *
     * @param activity            アクティビティ
     * @param footer              フッター情報
     * @param view                フッタービュー
     * @param selectedPhotos      写真
     * @param hideDeleteButton    削除ボタンを非表示にするか
     * @param selectListener      選択リスナー
     * @param touchHandlerProvider タッチハンドラープロバイダー
     * @param photoActionListener 写真アクションリスナー
     */
    public static void showPhotosWithHandlers(
            Activity activity,
            LoaderManager footer,
            View view,
            List<? extends PhotoImageItem> selectedPhotos,
            boolean hideDeleteButton,
            FooterPhotosAdapter.OnItemSelectedListener selectListener,
            FooterPhotosAdapter.TouchHandlerProvider touchHandlerProvider,
            FooterPhotosAdapter.PhotoActionListener photoActionListener) {
        // Without an activity or a loader nothing is rebuilt and the current list stays as it is.
        if (null == activity || null == footer) {
            return;
        }

        // Pending loads are cancelled first so none of them finishes into items about to be
        // replaced.
        footer.cancelAll();

        // 結果を反映する
        final Context context = activity.getApplicationContext();
        final RecyclerView view2 = getPhotoList(view);

        RecyclerView.Adapter adapter = view2.getAdapter();
        Map<String, Bitmap> images = new HashMap<String, Bitmap>();
        // Collects the previews of items that are already loaded, keyed by path, so they can be
        // reused instead of decoded again.
        if (adapter instanceof FooterPhotosAdapter) {
            FooterPhotosAdapter photoAdapter = (FooterPhotosAdapter) adapter;
            int photoNum = photoAdapter.getItemCount();

            for (int i = 0; i < photoNum; i++) {
                FooterPhotoItem item = photoAdapter.getItem(i);

                if (item.isReady() && item.getPreviewBitmap() != null) {
                    images.put(item.getPath(), item.getPreviewBitmap());
                }
            }
        }

        YearCardApplication app = (YearCardApplication) activity.getApplication();

        // ミニマム画像を作成する
        List<FooterPhotoItem> photoList = new ArrayList<>();
        for (PhotoImageItem photo : selectedPhotos) {
            FooterPhotoItem photo2 = FooterPhotoItem.fromPhotoSource(app, photo);

            // remove hands the bitmap to at most one new item, so it is left out of the recycling
            // loop below; a second selected photo with the same path gets none.
            Bitmap image = images.remove(photo2.getPath());
            if (image != null) {
                // The item's state and bitmap change under the UI lock shared with ImageLoader, so
                // drawing never sees half-updated state.
                synchronized (ImageLoader.getUiLock()) {
                    photo2.setAnimating(true);
                    photo2.matchesBitmap(image);
                }
            }

            photoList.add(photo2);
        }

        // 次のリストをセットする
        FooterPhotosAdapter.OnItemBoundListener photoListener = new FooterSelectionListener(view, footer);

        FooterPhotosAdapter photoAdapter = new FooterPhotosAdapter(context, photoList, hideDeleteButton);
        photoAdapter.setOnItemSelectedListener(selectListener);
        photoAdapter.setTouchHandlerProvider(touchHandlerProvider);
        photoAdapter.setOnActionListener(photoActionListener);
        photoAdapter.setOnBoundListener(photoListener);

        view2.setAdapter(photoAdapter);

        // Thumbnails are square with the list's height as side: the measured height first, then
        // the layout params height, else the size is set after the first layout.
        int layoutHeight = LayoutUtils.getLayoutHeight(view2);
        if (view2.getHeight() > 0) {
            photoAdapter.setThumbnailSize(new Point(view2.getHeight(), view2.getHeight()));
        } else if (layoutHeight > 0) {
            photoAdapter.setThumbnailSize(new Point(layoutHeight, layoutHeight));
        } else {
            // レイアウト確定後にサムネイルサイズを設定する
            view2.addOnLayoutChangeListener(
                    new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                            // Runs once: it sets the size from the laid-out height, redraws every
                            // item and then removes itself.
                            photoAdapter.setThumbnailSize(new Point(view2.getHeight(), view2.getHeight()));
                            photoAdapter.notifyDataSetChanged();
                            view2.removeOnLayoutChangeListener(this);
                        }
                    });
        }

        // A new layout manager is attached for the new adapter.
        view2.setLayoutManager(new SelectPhotoFooterPhotosLayoutManager(context));

        // リソースを開放する
        for (Map.Entry<String, Bitmap> image : images.entrySet()) {
            Bitmap bitmap = image.getValue();
            if (null != bitmap) {
                bitmap.recycle();
            }
        }

        // Loading starts with the new list.
        footer.loadAll(photoList, null);
    }

    /**
     * 必要枚数の変更
     *
     * @param context コンテキスト
     * @param view    写真フッタ
     * @param count   必要枚数
     */

    public static void setTotalCount(Context context, View view, int count) {
        TextView needCount = getNeedCountView(view);
        // Tag keys are resource ids, which keeps the total-count value apart from the selected
        // count stored on the same view.
        needCount.setTag(R.string.total_count_tag, count);

        updateCountText(context, view);
    }

    /**
     * 必要枚数文言を作成する
     *
     * @param context コンテキスト
     * @param view    写真フッタ
     */
    @SuppressLint("StringFormatMatches")
    public static void updateCountText(Context context, View view) {
        Resources res = context.getResources();

        int selectCount;
        int totalCount;

        TextView needCount = getNeedCountView(view);

        Object selectTag = needCount.getTag(R.string.selected_count_tag);
        Object totalTag = needCount.getTag(R.string.total_count_tag);

        // A missing tag counts as 0, so the text can be drawn before either count has been set.
        if (null != selectTag) {
            selectCount = (Integer) selectTag;
        } else {
            selectCount = 0;
        }

        if (null != totalTag) {
            totalCount = (Integer) totalTag;
        } else {
            totalCount = 0;
        }

        String color;
        // Example: 3 selected of 5 needed takes the shortage color; 5 of 5 or more takes the
        // normal color.
        if (selectCount >= totalCount) {
            // "%08x" gives eight hex digits AARRGGBB, with negative color ints in unsigned form.
            color = String.format("%08x", res.getColor(R.color.footer_select_photo_text));
        } else {
            color = String.format("%08x", res.getColor(R.color.footer_select_shortage_photo_text));
        }

        // 文言を取得する
        String text = res.getString(R.string.select_photo_selected_and_need_count,
                selectCount, totalCount, color.substring(2, 8));

        // 文言を表示する
        needCount.setText(Html.fromHtml(text));
    }

    /**
     * 選択済み枚数の変更
     *
     * @param context コンテキスト
     * @param view    写真フッター
     * @param count   選択枚数
     */
    public static void setSelectedCount(Context context, View view, int count) {
        // Same tag scheme as setTotalCount, then the text is rebuilt from both counts.
        TextView needCount = getNeedCountView(view);
        needCount.setTag(R.string.selected_count_tag, count);

        updateCountText(context, view);
    }

    /**
     * Holds the panel and loader weakly, so the adapter does not keep either alive after the
     * footer goes away.
     */
    private static class FooterSelectionListener implements FooterPhotosAdapter.OnItemBoundListener {
        private final WeakReference<View> viewRef;
        private final WeakReference<LoaderManager> footerRef;

        FooterSelectionListener(View view, LoaderManager footer) {
            super();
            this.viewRef = new WeakReference<View>(view);
            this.footerRef = new WeakReference<LoaderManager>(footer);
        }

        @Override
        public void onBound(int index) {
            View view = this.viewRef.get();

            // If either reference was collected, the bind is ignored and nothing is queued.
            if (null == view) {
                return;
            }

            LoaderManager footer = this.footerRef.get();

            if (null == footer) {
                return;
            }

            RecyclerView photoList = getPhotoList(view);
            // Assumes the list still carries the FooterPhotosAdapter this listener was registered
            // on.
            FooterPhotosAdapter adapter = (FooterPhotosAdapter) photoList.getAdapter();
            List<FooterPhotoItem> photos = adapter.getItems();

            if (null != footer) {
                footer.enqueueItem(photos, index);
            }
        }
    }

}

package jp.co.pridavia.yearcard.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import io.fogl.nenga.R;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import jp.co.pridavia.yearcard.CardEditCardInfo;
import jp.co.pridavia.yearcard.CardEditImageItem;
import jp.co.pridavia.yearcard.CardEditImageStampItem;
import jp.co.pridavia.yearcard.CardEditLabelItem;
import jp.co.pridavia.yearcard.CardEditStampItem;
import jp.co.pridavia.yearcard.PhotoImageItem;
import jp.co.pridavia.yearcard.app.ProgressDialogs;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.cardedit.mapping.CardRectMapper;
import jp.co.pridavia.yearcard.graphics.PhotoMask;
import jp.co.pridavia.yearcard.jsondata.bean.ChildCategoryList;
import jp.co.pridavia.yearcard.jsondata.bean.LargeCategoryList;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateParam;
import jp.co.pridavia.yearcard.jsondata.bean.TextList;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.util.LayoutDimens;
import jp.co.pridavia.yearcard.view.ImageViewUtils;
import jp.co.pridavia.yearcard.view.LayoutUtils;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.WholeImageItemView;
import jp.co.pridavia.yearcard.view.cardedit.CardEditTextView;

/**
 * カード編集画面
 */
public class CardEditActivity extends BaseActivity {
    protected static final String TAG = CardEditActivity.class.getSimpleName();

    LockKeyManager busyGuard = null;
    volatile int loadState = 0;

    //画面表示用データ
    volatile CardEditCardInfo cardInfo = null;
    volatile ArrayList<CardEditImageItem> imageItems = null;
    volatile ArrayList<CardEditLabelItem> labelItems = null;
    volatile CardEditStampItem stampItem = null;
    volatile ArrayList<CardEditImageStampItem> imageStampItems = null;

    private jp.co.pridavia.yearcard.LoaderManager dialogHelper = null;

    /**
     * テンプレート名
     */
    volatile String templateName;

    boolean addressEnabled = true;
    boolean flagN = false;

    PhotoImageItem card = null;

    // テキストビューリスト
    List<CardEditTextView> textViews = new ArrayList<CardEditTextView>();

    /**
     * テキスト一覧を読み込み、テキスト編集画面を開く
     */
    static class TextEditLoaderCallbacks implements LoaderManager.LoaderCallbacks<TextListLoader.Result> {
        /**
         * Held weakly so a pending load does not keep a finished activity alive.
         */
        private final WeakReference<CardEditActivity> activityRef;
        private final int labelItemIndex;
        private final String text;

        TextEditLoaderCallbacks(CardEditActivity activity, int labelItemIndex, String text) {
            this.activityRef = new WeakReference<>(activity);
            this.labelItemIndex = labelItemIndex;
            this.text = text;
        }

        @Override
        public Loader<TextListLoader.Result> onCreateLoader(final int id, Bundle args) {
            CardEditActivity activity = activityRef.get();
            // Callers must put "templateId" in the loader arguments.
            String templateId = args.getString("templateId");
            ProgressDialogs.showProgress(activity.getSupportFragmentManager());

            // The anonymous subclass handles cancellation: it closes the progress dialog, destroys
            // the loader and releases busy key 4.
            return new TextListLoader(activity, templateId) {
                @Override
                public void onCanceled(TextListLoader.Result result) {
                    super.onCanceled(result);
                    CardEditActivity current = TextEditLoaderCallbacks.this.activityRef.get();
                    if (current != null) {
                        // プログレスダイアログを閉じる
                        ProgressDialogs.dismissAll(current.getSupportFragmentManager());

                        // ローダーをクローズ
                        LoaderManager.getInstance(current).destroyLoader(id);

                        // Releases the lock taken for opening the editor, so the screen accepts
                        // input again after a cancel.
                        current.busyGuard.removeLockKey(4);
                    }
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<TextListLoader.Result> loader, TextListLoader.Result result) {
            CardEditActivity activity = activityRef.get();
            Context context = activity.getApplicationContext();
            try {
                if (!((TextListLoader) loader).wasCancelled() && result != null) {
                    Intent intent = new Intent(context, TextEditActivity.class);
                    intent.putExtra("text", text);
                    intent.putExtra("labelItemIndex", labelItemIndex);
                    intent.putExtra("templateName", activity.templateName);
                    intent.putParcelableArrayListExtra("editLabelItems", activity.labelItems);
                    intent.putExtra("stereoTypeList", result.textList);
                    // Key 4 stays held only on this path, where the text editor is started with
                    // request code 3. Every other outcome releases it.
                    activity.startActivityForResult(intent, 3);
                    return;
                }
                activity.busyGuard.removeLockKey(4);
            } finally {
                // Dismissal is posted, not run here, so the fragment transaction runs after
                // onLoadFinished has returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // プログレスダイアログを閉じる
                        ProgressDialogs.dismissAll(activityRef.get().getSupportFragmentManager());
                    }
                });

                // ローダーを閉じる
                LoaderManager.getInstance(activity).destroyLoader(loader.getId());
            }
        }

        @Override
        public void onLoaderReset(Loader<TextListLoader.Result> loader) {
        }
    }

    /**
     * テンプレートに対応するテキスト一覧を読み込む
     */
    private static class TextListLoader extends AsyncTaskLoader<TextListLoader.Result> {
        private final String templateId;
        private boolean cancelled;

        TextListLoader(CardEditActivity activity, String templateId) {
            // The application context is passed so the loader does not hold the activity through
            // its context.
            super(activity.getApplicationContext());
            this.templateId = templateId;
            cancelled = false;
        }

        public boolean wasCancelled() {
            return cancelled;
        }

        @Override
        public Result loadInBackground() {
            Context context = getContext();
            LargeCategoryList largeCategoryList = ParameterLoader.getLargeCategoryList(context);
            TextList textList = ParameterLoader.getTextList(context);
            ChildCategoryList.CategoryInfoItem categoryInfoItem =
                    largeCategoryList.getCategoryInfoItemByTemplateNo(context, templateId);
            // カテゴリが見つからない場合は既定のテキストを使う
            List<TextList.Data> list = textList.getListByNodeName(categoryInfoItem == null
                    ? TextList.DEFAULT_TEXT_NODE_NAME : categoryInfoItem.textCategory);
            Result result = new Result();
            // Copied into a new ArrayList so the result owns its list, independent of the one
            // TextList returned.
            result.textList = new ArrayList<>(list);
            return result;
        }

        @Override
        protected boolean onCancelLoad() {
            boolean r = super.onCancelLoad();
            // The flag is set only when the superclass reports that the load was actually
            // cancelled. The callbacks check it before using a result.
            if (r) this.cancelled = true;
            return r;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // Nothing is cached, so every start reloads from the parameter files.
            forceLoad();
        }

        @Override
        public void onCanceled(Result data) {
        }

        /**
         * textList stays null until loadInBackground fills it.
         */
        public static class Result {
            ArrayList<TextList.Data> textList = null;

            Result() {
            }
        }
    }

    /**
     * 写真編集用のデータを準備し、写真編集画面を開く
     */
    static class PhotoEditLoaderCallbacks implements LoaderManager.LoaderCallbacks<PhotoEditLoader.Result> {
        private final WeakReference<CardEditActivity> activityRef;
        private final int imageItemIndex;

        PhotoEditLoaderCallbacks(CardEditActivity activity, int imageItemIndex) {
            this.activityRef = new WeakReference<>(activity);
            this.imageItemIndex = imageItemIndex;
        }

        @Override
        public Loader<PhotoEditLoader.Result> onCreateLoader(final int id, Bundle args) {
            CardEditActivity activity = activityRef.get();
            ProgressDialogs.showProgress(activity.getSupportFragmentManager());

            return new PhotoEditLoader(activity, imageItemIndex) {
                @Override
                public void onCanceled(PhotoEditLoader.Result result) {
                    super.onCanceled(result);
                    CardEditActivity current = PhotoEditLoaderCallbacks.this.activityRef.get();
                    if (current != null) {
                        // プログレスダイアログを閉じる
                        ProgressDialogs.dismissAll(current.getSupportFragmentManager());

                        // ローダーをクローズ
                        LoaderManager.getInstance(current).destroyLoader(id);

                        current.busyGuard.removeLockKey(4);
                    }
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<PhotoEditLoader.Result> loader, PhotoEditLoader.Result result) {
            CardEditActivity activity = activityRef.get();
            Context context = activity.getApplicationContext();
            try {
                if (!((PhotoEditLoader) loader).wasCancelled() && result != null) {
                    // Set by the loader when the source bitmap could not be decoded. No editor is
                    // opened.
                    if (!result.succeeded) {
                        activity.busyGuard.removeLockKey(4);
                        return;
                    }
                    CardEditImageItem item = activity.imageItems.get(imageItemIndex);
                    CardEditCardInfo cardInfo = activity.cardInfo;
                    String cacheFileTitle = item.getBitmapCacheFileTitle(0);
                    Intent intent = new Intent(context, PhotoEditActivity.class);
                    intent.putExtra("templateName", activity.templateName);
                    intent.putExtra("imageItemIndex", imageItemIndex);
                    intent.putExtra("rotation", item.getRotation());
                    intent.putExtra("scale", item.getScale());
                    intent.putExtra("translationX", item.getTranslationX());
                    intent.putExtra("translationY", item.getTranslationY());
                    intent.putExtra("maskScale", result.maskScale);
                    intent.putExtra("templateParamPhotoWidth", result.photoWidth);
                    intent.putExtra("templateParamPhotoHeight", result.photoHeight);
                    intent.putExtra("imagePath", item.getPath());
                    intent.putExtra("tmpBitmapCacheFileTitle", item.getTmpBitmapCacheFileTitle());
                    intent.putExtra("i2BitmapCacheFileTitle", cacheFileTitle);
                    intent.putExtra("enhanced", item.enhanced);
                    // Key 4 stays held only when the photo editor is started, with request code 2.
                    // A failed bitmap load and a cancelled or null result both release it.
                    activity.startActivityForResult(intent, 2);
                    return;
                }
                activity.busyGuard.removeLockKey(4);
            } finally {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // プログレスダイアログを閉じる
                        ProgressDialogs.dismissAll(activityRef.get().getSupportFragmentManager());
                    }
                });

                // ローダーを閉じる
                LoaderManager.getInstance(activity).destroyLoader(loader.getId());
            }
        }

        @Override
        public void onLoaderReset(Loader<PhotoEditLoader.Result> loader) {
        }
    }

    /**
     * 写真編集画面に渡す画像とマスクを準備する
     */
    private static class PhotoEditLoader extends AsyncTaskLoader<PhotoEditLoader.Result> {
        /**
         * Held weakly, and read on the background thread to get the item and template name.
         */
        private final WeakReference<CardEditActivity> activityRef;
        private final int imageItemIndex;
        private boolean cancelled;

        PhotoEditLoader(CardEditActivity activity, int imageItemIndex) {
            super(activity.getApplicationContext());
            this.activityRef = new WeakReference<>(activity);
            this.imageItemIndex = imageItemIndex;
            cancelled = false;
        }

        public boolean wasCancelled() {
            return cancelled;
        }

        @Override
        public Result loadInBackground() {
            CardEditActivity activity = activityRef.get();
            Context context = getContext();
            CardEditCardInfo cardInfo = activity.cardInfo;
            CardEditImageItem item = activity.imageItems.get(imageItemIndex);
            Bitmap bitmap = PhotoEditActivity.loadImageBitmap(context, item, item.enhanced);
            if (bitmap == null) {
                Result result = new Result();
                result.succeeded = false;
                return result;
            }
            // The bitmap and mask reach the photo editor through the application object. The
            // intent carries only sizes, transforms and cache file titles.
            YearCardApplication application = (YearCardApplication) activity.getApplication();
            application.setPhotoBitmap(bitmap);
            PhotoMask mask = PhotoEditActivity.loadPhotoMask(context, activity.templateName, imageItemIndex);
            application.setPhotoMask(mask.getMask());
            TemplateParam templateParam = ParameterLoader.getTemplateParam(context, activity.templateName);
            if (templateParam == null) {
                String tag = CardEditActivity.TAG;
                templateParam = new TemplateParam();
            }
            // imageItemIndex must be valid both in imageItems and in the template's photo list.
            TemplateParam.Photo photo = templateParam.photos.get(imageItemIndex);
            Result result = new Result();
            result.succeeded = true;
            result.maskScale = mask.getScale();
            Point size = photo.size;
            result.photoWidth = size.x;
            result.photoHeight = size.y;
            return result;
        }

        @Override
        protected boolean onCancelLoad() {
            boolean r = super.onCancelLoad();
            if (r) this.cancelled = true;
            return r;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            forceLoad();
        }

        @Override
        public void onCanceled(Result data) {
        }

        /**
         * succeeded defaults to true and maskScale to 1.0 until the loader sets them.
         */
        public static class Result {
            int photoWidth;
            int photoHeight;
            boolean succeeded = true;
            float maskScale = 1.0F;

            Result() {
            }
        }
    }

    /**
     * 2つの画像アイテムの入れ替えアニメーションを実行する
     */
    private static class TemplateChangeLoaderCallbacks implements LoaderManager.LoaderCallbacks<ImagePairLoader.ImagePairResult> {
        /**
         * Both indices refer to entries in imageItems and to tags of the fixed image views.
         */
        private final WeakReference<CardEditActivity> activityRef;
        private final int firstIndex;
        private final int secondIndex;

        TemplateChangeLoaderCallbacks(CardEditActivity activity, int firstIndex, int secondIndex) {
            this.activityRef = new WeakReference<>(activity);
            this.firstIndex = firstIndex;
            this.secondIndex = secondIndex;
        }

        @Override
        public Loader<ImagePairLoader.ImagePairResult> onCreateLoader(final int id, Bundle args) {
            final CardEditActivity activity = activityRef.get();
            ProgressDialogs.showProgress(activity.getSupportFragmentManager());

            // On cancel, this subclass closes the dialog, destroys the loader and releases key 6,
            // the same key released after a normal finish.
            return new ImagePairLoader(activity, firstIndex, secondIndex) {
                @Override
                public void onCanceled(ImagePairLoader.ImagePairResult results) {
                    super.onCanceled(results);
                    CardEditActivity current = TemplateChangeLoaderCallbacks.this.activityRef.get();
                    if (current == null) return;

                    // プログレスダイアログを閉じる
                    ProgressDialogs.dismissAll(current.getSupportFragmentManager());

                    // ローダーをクローズ
                    LoaderManager.getInstance(current).destroyLoader(id);

                    // キャンセルされた場合の処理
                    current.busyGuard.removeLockKey(6);
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<ImagePairLoader.ImagePairResult> loader, final ImagePairLoader.ImagePairResult result) {
            final CardEditActivity activity = activityRef.get();
            try {
                if (((ImagePairLoader)loader).wasCancelled() == true || result == null) {
                    return;
                }
                // Clears the held card item before the views are rebuilt for the new image order.
                activity.card = null;

                final Context context = activity.getApplicationContext();
                final Resources res = context.getResources();

                final ImageView image_template =
                        (ImageView) activity.findViewById(R.id.image_card_edit_template);
                final RelativeLayout layout_anim_1 =
                        (RelativeLayout) activity.findViewById(R.id.layout_card_edit_change_anim_1);
                final RelativeLayout layout_anim_2 =
                        (RelativeLayout) activity.findViewById(R.id.layout_card_edit_change_anim_2);
                final ImageView image_anim_1 =
                        (ImageView) activity.findViewById(R.id.image_card_edit_change_anim_1);
                final ImageView image_anim_2 =
                        (ImageView) activity.findViewById(R.id.image_card_edit_change_anim_2);

                // Footer text is updated before the swap animation starts.
                activity.updateFooterText();

                CardEditImageItem image1 = activity.imageItems.get(firstIndex);
                CardEditImageItem image2 = activity.imageItems.get(secondIndex);

                Rect rect1 = new CardRectMapper(activity).mapRect(image1.getRect());
                Rect rect2 = new CardRectMapper(activity).mapRect(image2.getRect());

                // 座標設定
                layout_anim_1.setTranslationX(rect1.left);
                layout_anim_1.setTranslationY(rect1.top);
                layout_anim_2.setTranslationX(rect2.left);
                layout_anim_2.setTranslationY(rect2.top);

                // ImageMatrixを設定
                final Matrix matrix = new Matrix();
                TemplateParam templateParam = ParameterLoader.getTemplateParam(context, activity.templateName);
                int templateSizeWidth = LayoutDimens.getTemplateSizeSwapped(context, templateParam.orientation);
                int templateSizeHeight = LayoutDimens.getTemplateSize(context, templateParam.orientation);
                // Scales bitmaps drawn at template size down to the on-screen template view. For
                // example, a view 540 wide over a template width of 1080 gives a scale of 0.5. The
                // width and height come from two different LayoutDimens calls and must not be
                // interchanged.
                matrix.setScale(
                        (float) image_template.getWidth() / (float) templateSizeWidth,
                        (float) image_template.getHeight() / (float) templateSizeHeight);
                image_anim_1.setImageMatrix(matrix);
                image_anim_2.setImageMatrix(matrix);

                // アニメーション座標計算
                Point diff = new Point(rect2.left - rect1.left, rect2.top - rect1.top);
                PropertyValuesHolder propertyValueHolder1x =
                        PropertyValuesHolder.ofFloat("translationX", rect1.left, rect1.left + diff.x);
                PropertyValuesHolder propertyValueHolder1y =
                        PropertyValuesHolder.ofFloat("translationY", rect1.top, rect1.top + diff.y);
                Point diff2 = new Point(rect1.left - rect2.left, rect1.top - rect2.top);
                PropertyValuesHolder propertyValueHolder2x =
                        PropertyValuesHolder.ofFloat("translationX", rect2.left, rect2.left + diff2.x);
                PropertyValuesHolder propertyValueHolder2y =
                        PropertyValuesHolder.ofFloat("translationY", rect2.top, rect2.top + diff2.y);

                // 固定画像アイテムのビューを更新
                RelativeLayout layout_base =
                        (RelativeLayout) activity.findViewById(R.id.layout_card_edit_fixed_image_item_card_base);
                // Fixed image views are found by a tag formatted with the item index. Their
                // thumbnails sit under the moving layers and remain once the layers are hidden.
                WholeImageItemView image_item_view1 = (WholeImageItemView) layout_base.findViewWithTag(
                        res.getString(R.string.card_edit_tag_fixed_image_item_card_layout,
                                firstIndex));
                image_item_view1.setImageBitmap(result.firstThumbnail);
                // Clearing this flag lets the thumbnail be sized to the view rather than to the
                // bitmap.
                image_item_view1.setIsImageBitmapSizeForImageView(false);
                WholeImageItemView image_item_view2 = (WholeImageItemView) layout_base.findViewWithTag(
                        res.getString(R.string.card_edit_tag_fixed_image_item_card_layout,
                                secondIndex));
                image_item_view2.setImageBitmap(result.secondThumbnail);
                image_item_view2.setIsImageBitmapSizeForImageView(false);
                image_item_view1.setVisibility(View.VISIBLE);
                image_item_view2.setVisibility(View.VISIBLE);
                image_item_view1.invalidate();
                image_item_view2.invalidate();

                // アニメーション要素の画像をセット
                image_anim_1.setImageBitmap(result.firstImage);
                image_anim_2.setImageBitmap(result.secondImage);

                // アニメーション要素のレイアウトサイズを設定
                LayoutUtils.setLayoutSize(layout_anim_1, result.firstSize.x, result.firstSize.y);
                LayoutUtils.setLayoutSize(image_anim_1, result.firstSize.x, result.firstSize.y);
                // A second image can be absent. In that case only the first layer is sized, shown
                // and moved.
                if (result.secondImage != null) {
                    LayoutUtils.setLayoutSize(layout_anim_2, result.secondSize.x, result.secondSize.y);
                    LayoutUtils.setLayoutSize(image_anim_2, result.secondSize.x, result.secondSize.y);
                }

                // アニメーション要素を表示
                layout_anim_1.setVisibility(View.VISIBLE);
                if (result.secondImage != null) layout_anim_2.setVisibility(View.VISIBLE);

                // The item views are cleared after the overlay layers are shown and before the
                // animators start.
                activity.clearImageItemViews();
                activity.clearTextItemViews();

                // アニメーションオブジェクトの構築
                final int duration = res.getInteger(R.integer.card_edit_change_anim_duration);

                // 移動アニメーション
                ObjectAnimator animator1 = ObjectAnimator.ofPropertyValuesHolder(
                        layout_anim_1, propertyValueHolder1x, propertyValueHolder1y);
                animator1.setDuration(duration);
                animator1.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        CardEditActivity activity = activityRef.get();
                        // アニメーション用の表示を消す
                        ImageViewUtils.clearImage(image_anim_1);
                        layout_anim_1.setVisibility(View.GONE);

                        // Only the two swapped indices are redrawn. If both indices are equal, the
                        // set holds a single entry.
                        Set<Integer> set = new HashSet<Integer>();
                        set.add(firstIndex);
                        set.add(secondIndex);

                        // Overlay layouts are updated from the views before the redraw, so the
                        // redrawn items use the current positions.
                        activity.updateOverlayLayoutsFromView();
                        activity.refreshImageViews(set);         // 入れ替えた2アイテムを再描画

                        // ロック解除
                        activity.busyGuard.removeLockKey(50);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
                // Stays null when there is no second image. The start block checks this before
                // use.
                ObjectAnimator animator2 = null;
                if (result.secondImage != null) {
                    animator2 = ObjectAnimator.ofPropertyValuesHolder(
                            layout_anim_2, propertyValueHolder2x, propertyValueHolder2y);
                    animator2.setDuration(duration);
                    animator2.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            CardEditActivity activity = activityRef.get();
                            // アニメーション用の表示を消す
                            ImageViewUtils.clearImage(image_anim_2);
                            layout_anim_2.setVisibility(View.GONE);

                            activity.busyGuard.removeLockKey(51);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }
                    });
                }

                // サイズアニメーション
                ValueAnimator sizeAnime1x =
                        ValueAnimator.ofInt(result.firstSize.x, result.secondSize.x);
                sizeAnime1x.setDuration(duration);
                sizeAnime1x.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int size = (Integer) animation.getAnimatedValue();
                        LayoutUtils.setLayoutWidth(layout_anim_1, size);
                        // Shifts the image by half the growth so it stays centred in a frame that
                        // changes size around it. For example, with firstSize.x 100 and
                        // secondSize.x 160, a size of 130 gives a left margin of 15. The margin
                        // goes negative when the frame shrinks.
                        LayoutUtils.setLeftMargin(image_anim_1, (size - result.firstSize.x) / 2);
                    }
                });
                ValueAnimator sizeAnime1y =
                        ValueAnimator.ofInt(result.firstSize.y, result.secondSize.y);
                sizeAnime1y.setDuration(duration);
                sizeAnime1y.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int size = (Integer) animation.getAnimatedValue();
                        LayoutUtils.setLayoutHeight(layout_anim_1, size);
                        // Same centring on the vertical axis. With firstSize.y 80 and secondSize.y
                        // 120, a height of 100 gives a top margin of 10.
                        LayoutUtils.setTopMargin(image_anim_1, (size - result.firstSize.y) / 2);
                    }
                });
                ValueAnimator sizeAnime2x = null;
                if (result.secondImage != null) {
                    // Frame 2 changes from its own size to the size of the first slot.
                    sizeAnime2x =
                            ValueAnimator.ofInt(result.secondSize.x, result.firstSize.x);
                    sizeAnime2x.setDuration(duration);
                    sizeAnime2x.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int size = (Integer) animation.getAnimatedValue();
                            LayoutUtils.setLayoutWidth(layout_anim_2, size);
                            // Mirrors the first item. This frame runs from secondSize back to
                            // firstSize, and the margin is measured from secondSize.
                            LayoutUtils.setLeftMargin(image_anim_2, (size - result.secondSize.x) / 2);
                        }
                    });
                }
                ValueAnimator sizeAnime2y = null;
                if (result.secondImage != null) {
                    sizeAnime2y =
                            ValueAnimator.ofInt(result.secondSize.y, result.firstSize.y);
                    sizeAnime2y.setDuration(duration);
                    sizeAnime2y.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int size = (Integer) animation.getAnimatedValue();
                            LayoutUtils.setLayoutHeight(layout_anim_2, size);
                            LayoutUtils.setTopMargin(image_anim_2, (size - result.secondSize.y) / 2);
                        }
                    });
                }

                // アニメーション実行
                activity.busyGuard.addLockKey(50);
                // The move and size animators are started together so they run in step.
                animator1.start();
                sizeAnime1x.start();
                sizeAnime1y.start();
                if (animator2 != null) {
                    activity.busyGuard.addLockKey(51);
                    animator2.start();
                }
                if (sizeAnime2x != null) sizeAnime2x.start();
                if (sizeAnime2y != null) sizeAnime2y.start();
            }
            finally {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        CardEditActivity activity = activityRef.get();

                        // プログレスダイアログを閉じ、ビジー状態を解除する
                        ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
                        // Key 6 is released only in this posted runnable, which runs after key 50
                        // has been added, so the busy guard stays held with no gap between loading
                        // and animating. It is also released when the result was cancelled or
                        // null.
                        activity.busyGuard.removeLockKey(6);
                    }
                });

                // ローダーを閉じる
                LoaderManager.getInstance(activity).destroyLoader(loader.getId());
            }
        }

        @Override
        public void onLoaderReset(Loader<ImagePairLoader.ImagePairResult> loader) {
        }
    }
}

/*
 * Handles touches on the card editor's photo items. Each event first goes through a
 * GestureDetector whose nested listener marks the pressed photo on down, starts a drag on long
 * press, and closes panels or opens editors on a confirmed single tap. onTouch then moves the drag
 * image and highlights the drop target. On release it either asks startImageLoader to swap the
 * dragged and target photos or clears activity.card. When no drag is running, events for the photo
 * pressed at ACTION_DOWN go to that photo's ZoomController; when a pan or pinch ends, the new
 * translation and scale are written back, the card area is re-rendered into the fixed overlay
 * view, and the per-photo lock keys are released. State is shared through the activity's public
 * fields, busyGuard lock keys, and the dragging and draggedIndex fields that onLongPress sets.
 */
package jp.co.pridavia.yearcard.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.collection.LruCache;
import androidx.loader.app.LoaderManager;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.CardEditImageItem;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.card.CardBitmapFactory;
import jp.co.pridavia.yearcard.card.CardEditImageCache;
import jp.co.pridavia.yearcard.cardedit.mapping.ItemCropRectMapper;
import jp.co.pridavia.yearcard.cardedit.mapping.ItemHitTester;
import jp.co.pridavia.yearcard.cardedit.mapping.ItemScaleHelper;
import jp.co.pridavia.yearcard.cardedit.mapping.ScreenToTemplateMapper;
import jp.co.pridavia.yearcard.cardedit.mapping.TemplateOffsetMapper;
import jp.co.pridavia.yearcard.cardedit.mapping.TemplateRectMapper;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateParam;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.storage.FileUtil;
import jp.co.pridavia.yearcard.view.WholeImageItemView;
import jp.co.pridavia.yearcard.view.ZoomController;

/*
 * CardEditActivity の写真アイテムへのタッチ処理。
 * - onTouch: ドラッグ / busyGuard / ZoomController 連携
 * - ImageItemGestureListener: Long press でドラッグ開始、SingleTap で写真編集
 */
public class ImageItemTouchListener implements View.OnTouchListener {

    /**
     * Held weakly so the listener does not keep the activity alive; every handler calls get() and
     * uses the result directly, so the activity must still exist while events arrive.
     */
    private final WeakReference<CardEditActivity> activityRef;
    /**
     * Receives every event at the start of onTouch; whether it consumed the event (ret2) decides
     * most of onTouch's return values.
     */
    private final GestureDetector gestureDetector;
    /**
     * Lock key this listener adds in onLongPress and removes on every ACTION_UP or ACTION_CANCEL.
     */
    private final int itemId;

    // ACTION_DOWN で押された写真アイテムのインデックス。
    private int pressedIndex;

    // 写真アイテムからのドラッグ中に設定。
    private boolean dragging;
    /**
     * Index of the photo picked up in onLongPress; on the drag's ACTION_UP it is compared with the
     * photo under the finger, then reset to -1.
     */
    private int draggedIndex;

    /**
     * pressedIndex starts at -1, meaning no photo is pressed; dragging starts false, so events
     * take the zoom path until a long press.
     */
    ImageItemTouchListener(CardEditActivity activity, int aId) {
        activityRef = new WeakReference<>(activity);
        gestureDetector = new GestureDetector(activity.getApplicationContext(),
                new ImageItemGestureListener(activity, this));
        itemId = aId;
        pressedIndex = -1;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final CardEditActivity activity = activityRef.get();
        Context context = activity.getApplicationContext();
        Resources res = context.getResources();
        boolean ret = false;
        boolean ret2;
        boolean isDragInProgress = false;
        // Runs before anything else so the gesture callbacks can update the highlight, lock keys
        // and drag state; ret2 later short-circuits most events that are not DOWN.
        ret2 = gestureDetector.onTouchEvent(event);
        int index;
        final int Action = event.getAction();

        // ドラッグ中でないときに指が持ち上がった
        if (Action == MotionEvent.ACTION_UP && !dragging) {
            // A release without a drag clears the highlight index that onDown recorded for the
            // touched photo.
            activity.blackHighlightImageVisible = false;
            activity.blackHighlightImageItemIndex = -1;
            activity.updateBlackHighlightImage();
        }
        // ドラッグ中に指が持ち上がった
        if (Action == MotionEvent.ACTION_UP && dragging) {
            dragging = false;
            // Marks this UP as the end of a drag, so the zoom forwarding block below skips it even
            // though pressedIndex may still name a photo.
            isDragInProgress = true;
            activity.hideDragImage();
            activity.blackHighlightImageVisible = false;
            activity.blackHighlightImageItemIndex = -1;
            // dropIndex is cleared before updateHighlight so the drop-target highlight disappears
            // along with the drag image.
            activity.dropIndex = -1;
            activity.updateBlackHighlightImage();

            activity.updateHighlight();

            // The drop target is hit-tested at the release point in template coordinates. For
            // example, dragging photo 0 and releasing over photo 2 gives index2 = 2, logs the move
            // and calls startImageLoader(0, 2). Releasing over photo 0 itself, or outside every
            // photo, only clears activity.card, which onLongPress set to the dragged item.
            Point point = new ScreenToTemplateMapper(activity).scaleToTemplate(event.getX(), event.getY());
            ItemHitTester hitTester = new ItemHitTester(activity);
            int index2 = hitTester.hitTestPoint(point);

            if (index2 != -1) {
                if (index2 != draggedIndex) {
                    EventLogSender.logEventWithSuffix(activity, "E_編集画面", "E_08_写真移動");
                    activity.startImageLoader(draggedIndex, index2);
                } else {
                    activity.card = null;
                }
            } else {
                activity.card = null;
            }
            draggedIndex = -1;
        }
        // Released on every ACTION_UP or ACTION_CANCEL, whether or not a drag happened.
        if (Action == MotionEvent.ACTION_UP || Action == MotionEvent.ACTION_CANCEL) {
            if (null != activity.busyGuard) {
                activity.busyGuard.removeLockKey(itemId);
            }
        }

        final float eventX = event.getX();
        final float eventY = event.getY();
        // 指が動いてるか確認
        if (Action == MotionEvent.ACTION_MOVE && dragging) {
            // The drag image follows the finger through the template offset mapping, while
            // hit-testing uses the separately scaled template point.
            Point offset = new TemplateOffsetMapper(activity).offsetToTemplate(
                    Math.round(eventX), Math.round(eventY));
            activity.updateDragImagePosition(offset);

            // ドロップ先の写真アイテムをハイライトします。
            Point scaledPoint = new ScreenToTemplateMapper(activity).scaleToTemplate(eventX, eventY);
            ItemHitTester hitTester = new ItemHitTester(activity);
            index = activity.dropIndex;

            int index2 = hitTester.hitTestPoint(scaledPoint);
            // The photo being dragged (its index was recorded by onDown) is never offered as a
            // drop target, so hovering over it counts as no target.
            if (index2 == activity.blackHighlightImageItemIndex) {
                index2 = -1;
            }

            // updateHighlight runs only when the target changes, not on every move event.
            if (index2 != index) {
                activity.dropIndex = index2;
                activity.updateHighlight();
            }
        }

        // Once the detector has consumed an event other than DOWN, nothing below runs. DOWN always
        // continues so that pressedIndex is recorded for the rest of the gesture.
        if (Action != MotionEvent.ACTION_DOWN && ret2) {
            return true;
        }
        // While a drag is running the zoom path is bypassed, so the photo under the finger is not
        // panned; the drag's own UP has already reset dragging above and falls through.
        if (dragging) {
            // ドラッグ中はイベントを消費します
            return true;
        }

        int itemIndex;
        // 指が押されているかの確認
        if (Action == MotionEvent.ACTION_DOWN) {
            // While busyGuard holds any key, itemIndex becomes -1, so this gesture never reaches a
            // ZoomController.
            if (!activity.busyGuard.isLocked()) {
                // 座標のスケーリング
                Point scaledPoint = new ScreenToTemplateMapper(activity).scaleToTemplate(eventX, eventY);

                // ラベルを選択した場合は拡大処理をしない
                int labelIndex = -1;
                for (int i = 0; i < activity.labelItems.size(); ++i) {
                    if (activity.labelItems.get(i).toRect()
                            .contains(scaledPoint.x, scaledPoint.y)) {
                        labelIndex = i;
                        break;
                    }
                }

                // ラベルを選択されていない場合のみ
                if (labelIndex == -1) {
                    // pressedIndex is remembered so that the MOVE and UP events of the same
                    // gesture go to the same photo.
                    itemIndex = new ItemHitTester(activity).hitTestItemIndex(
                            scaledPoint.x, scaledPoint.y);
                    pressedIndex = itemIndex;

                    // 今、写真を選んだ？
                    if (activity.addressEnabled
                            && (activity.editMode == 0)
                            && (itemIndex != -1)) {

                        // Only a photo with an image path is switched to its live view: the bitmap
                        // cached for the item is put into the photo ImageView and the fixed
                        // rendered overlay is hidden, so panning and zooming show the movable
                        // image.
                        if (activity.imageItems.get(itemIndex).getPath() != null) {

                            YearCardApplication app = (YearCardApplication)activity.getApplication();
                            LruCache<String, Bitmap> thumbCache = app.ensureThumbnailCache();

                            CardEditImageCache repo = new CardEditImageCache(
                                    context,
                                    thumbCache,
                                    activity.templateId);
                            Bitmap newBmp = repo.getBitmap(
                                    itemIndex,
                                    0);

                            // 選択された写真アイテムの画像をキャッシュから読み出して、設定
                            if (null != activity) {
                                ImageView v2 = activity.getPhotoImageView(itemIndex);
                                if (null != v2) {
                                    v2.setImageBitmap(newBmp);
                                }
                            }

                            RelativeLayout layout = (RelativeLayout) activity.findViewById(
                                    R.id.layout_card_edit_fixed_image_item_card_base);
                            // The result is cast and used without a check, so the layout must
                            // contain a fixed overlay tagged with this index.
                            WholeImageItemView view = (WholeImageItemView) layout.findViewWithTag(
                                    res.getString(R.string.card_edit_tag_fixed_image_item_card_layout, itemIndex)
                            );
                            view.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    itemIndex = -1;
                }
            } else {
                itemIndex = -1;
            }
        } else {
            // Later events reuse the photo pressed at DOWN. The press ends on UP, on CANCEL, or
            // when a secondary pointer lifts, but that ending event is still forwarded below with
            // the old index.
            itemIndex = pressedIndex;

            if (Action == MotionEvent.ACTION_UP
                    || Action == MotionEvent.ACTION_CANCEL
                    || (Action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
                pressedIndex = -1;
            }
        }

        // 押された写真アイテムのズーム・移動処理
        if (activity.addressEnabled
                && (activity.editMode == 0)
                && (itemIndex != -1)
                && !isDragInProgress) {
            // Forwarding requires the address-enabled flag, edit mode 0, a pressed photo that has
            // a path, and an event that is not the UP ending a drag.
            if (activity.imageItems.get(itemIndex).getPath() != null) {

                ZoomController controller = activity.imageItemTransforms[itemIndex];
                if (null != controller) {
                    // The controller's dragging and scaling state is read before forwarding,
                    // because the forwarded UP can end it, and the commit below must still know a
                    // gesture was under way.
                    boolean isPressed = controller.isDragging();
                    boolean isScaling = controller.isScaling();

                    ret = controller.getTouchListener().onTouch(v, event);
                    if ((isPressed || isScaling)
                            && (Action == MotionEvent.ACTION_UP
                            || Action == MotionEvent.ACTION_CANCEL
                            || (Action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP)) {
                        // ホールドしていた写真のテンプレート上の位置を計算します。
                        CardEditImageItem imageItem = activity.imageItems.get(itemIndex);

                        // The crop mapper and scale helper derive the photo's output offset and
                        // scale from its current on-screen transform; writing them into the
                        // CardEditImageItem keeps the new placement in the template.
                        ItemCropRectMapper cropMapper = new ItemCropRectMapper(activity, itemIndex);
                        ItemScaleHelper scaleHelper = new ItemScaleHelper(activity, itemIndex);

                        // テンプレート上の画像配置位置を更新します。
                        imageItem.translationX = cropMapper.getOutputX();
                        imageItem.translationY = cropMapper.getOutputY();
                        imageItem.scale = scaleHelper.getItemScale();

                        activity.updateTemplateLayout();

                        // 表示中のレイアウトをキャプチャします。
                        RelativeLayout titleView = (RelativeLayout)
                                activity.findViewById(R.id.layout_card_edit_image_item_card_base);
                        // Snapshot of the editable card layout taken through its drawing cache,
                        // which is enabled only for this capture.
                        titleView.setDrawingCacheEnabled(true);
                        Bitmap thumbBitmap = Bitmap.createBitmap(titleView.getDrawingCache());
                        titleView.setDrawingCacheEnabled(false);

                        LruCache<String, Bitmap> thumbCache = (
                                (YearCardApplication)activity.getApplication()
                        ).ensureThumbnailCache();

                        Rect templateCropRect = new TemplateRectMapper(activity).toTemplateRect(imageItem.getRect());
                        // Renders the card area for this photo from the snapshot and the photo's
                        // rect mapped into template coordinates; the result becomes the fixed
                        // overlay image below.
                        Bitmap mainBitmap = CardBitmapFactory.renderWithRect(context,
                                itemIndex,
                                activity.templateName,
                                activity.imageItems,
                                true,
                                thumbBitmap,
                                templateCropRect,
                                true,
                                true,
                                true, true);

                        CardEditImageCache repo = new CardEditImageCache(
                                context, thumbCache, activity.templateId);
                        repo.storeBitmap(itemIndex, 20, null);

                        // 生成した画像を固定表示用のビューに設定します。
                        RelativeLayout layout = (RelativeLayout) activity.findViewById(
                                R.id.layout_card_edit_fixed_image_item_card_base);
                        WholeImageItemView view = (WholeImageItemView) layout.findViewWithTag(
                                res.getString(R.string.card_edit_tag_fixed_image_item_card_layout, itemIndex)
                        );
                        // The overlay is shown again and the live photo view is emptied. This
                        // reverses the swap made at DOWN, so the rendered result is what stays
                        // visible.
                        view.setImageBitmap(mainBitmap);
                        view.setIsImageBitmapSizeForImageView(true);
                        view.setVisibility(View.VISIBLE);

                        ImageView view2 = activity.getPhotoImageView(itemIndex);
                        if (null != view2) {
                            view2.setImageBitmap(null);
                            view2.setImageDrawable(null);
                        }

                        // 全ての回転・移動計算が終わったので、ロックを外します。
                        activity.busyGuard.removeLockKey(itemIndex + 100);
                        activity.busyGuard.removeLockKey(itemIndex + 200);
                    }
                    // Whenever a controller exists, its own result is returned and ret2 is not
                    // consulted.
                    return ret;
                }
            }
        }

        // No controller handled the event, so the event counts as consumed only if the gesture
        // detector took it.
        if (ret2) {
            return true;
        }
        return false;
    }

    /**
     * Gesture callbacks for the photo items; they reach the outer listener through a weak
     * reference, and onLongPress starts a drag by setting its dragging and draggedIndex fields.
     */
    private static class ImageItemGestureListener extends GestureDetector.SimpleOnGestureListener {
        private final WeakReference<CardEditActivity> activityRef;
        private final WeakReference<ImageItemTouchListener> touchListenerRef;

        ImageItemGestureListener(CardEditActivity activity, ImageItemTouchListener listener) {
            this.activityRef = new WeakReference<>(activity);
            this.touchListenerRef = new WeakReference<>(listener);
        }

        @Override
        public boolean onDown(MotionEvent event) {
            CardEditActivity activity = activityRef.get();
            // In edit mode 0, pressing a photo with a path records it as
            // blackHighlightImageItemIndex without showing the highlight yet. onTouch clears it on
            // a plain UP, and the move handler excludes it as a drop target.
            if (activity.editMode == 0) {
                final float eventX = event.getX();
                final float eventY = event.getY();

                Point scaledPoint = new ScreenToTemplateMapper(activity).scaleToTemplate(eventX, eventY);
                ItemHitTester hitTester = new ItemHitTester(activity);
                int index = hitTester.hitTestItemIndex(scaledPoint.x, scaledPoint.y);
                if (index != -1) {
                    if (activity.imageItems.get(index).getPath() != null) {
                        activity.blackHighlightImageVisible = false;
                        activity.blackHighlightImageItemIndex = index;
                        activity.updateBlackHighlightImage();
                    }
                }
            }

            // Returning true makes ret2 true on DOWN, so onTouch consumes the DOWN unless a
            // ZoomController answered first, and the view keeps receiving the gesture.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            CardEditActivity activity = activityRef.get();
            if (activity.addressEnabled
                    && (activity.editMode == 0)) {

                ImageItemTouchListener listener = touchListenerRef.get();
                Context context = activity.getApplicationContext();
                Resources res = context.getResources();

                // 自身と写真アイテムのロック以外が掛かっていない場合のみロックを取得
                if (null != activity.busyGuard) {
                    // Keys allowed to be held are this listener's own key plus every photo's +100
                    // and +200 keys. With three photos, for example, the list is itemId, 100, 200,
                    // 101, 201, 102, 202. If hasKeyMissingFrom reports a held key outside this
                    // list, the long press is ignored.
                    List<Integer> keyExceptions = new ArrayList<>();
                    keyExceptions.add(listener.itemId);
                    for (int i = 0; i < activity.imageItems.size(); ++i) {
                        keyExceptions.add(i + 100);
                        keyExceptions.add(i + 200);
                    }
                    if (activity.busyGuard.hasKeyMissingFrom(keyExceptions)) {
                        // 他のロックが掛かっているのでリターン
                        return;
                    }
                    else {
                        // Takes this listener's key and drops every photo's +100 and +200 keys so
                        // zoom locks do not block the drag; onTouch releases itemId on UP or
                        // CANCEL.
                        activity.busyGuard.addLockKey(listener.itemId);

                        for (int i = 0; i < activity.imageItems.size(); ++i) {
                            activity.busyGuard.removeLockKey(i + 100);
                            activity.busyGuard.removeLockKey(i + 200);
                        }
                    }
                }

                final float eventX = event.getX();
                final float eventY = event.getY();

                Point scaledPoint = new ScreenToTemplateMapper(activity).scaleToTemplate(eventX, eventY);
                ItemHitTester hitTester = new ItemHitTester(activity);
                int index = hitTester.hitTestItemIndex(scaledPoint.x, scaledPoint.y);

                if (index != -1) {

                    // 写真が設定されている場合のみドラッグ可能にします。
                    if (activity.imageItems.get(index).getPath() != null) {
                        // From here on, onTouch treats later MOVE and UP events as a drag of this
                        // photo.
                        listener.dragging = true;
                        listener.draggedIndex = index;

                        // activity.card holds the dragged item until onTouch's UP handling either
                        // passes the swap to startImageLoader or clears it.
                        activity.card = activity.imageItems.get(index);

                        Point templatePoint = new TemplateOffsetMapper(activity).offsetToTemplate(
                                Math.round(eventX), Math.round(eventY));

                        // The drag image is shown only if a cached file for the item resolves to
                        // an existing path; the drag proceeds without it otherwise.
                        String path = activity.imageItems.get(index).getTmpBitmapCacheFileTitle();
                        path = FileUtil.getCachedFilePath(context, path);
                        String str = FileUtil.firstExistingPath(path);
                        if (null != str) {
                            activity.showDragImage(str, 1, templatePoint);
                        }

                        // The highlight becomes visible here; onDown already set its index to this
                        // same photo.
                        activity.blackHighlightImageVisible = true;
                        activity.updateBlackHighlightVisibility();
                    }

                    // For any hit photo, with or without a path, the fixed overlay is shown again
                    // and the live photo view emptied, undoing the swap made by onTouch at DOWN.
                    RelativeLayout layout = (RelativeLayout) activity.findViewById(
                            R.id.layout_card_edit_fixed_image_item_card_base);
                    WholeImageItemView view = (WholeImageItemView) layout.findViewWithTag(
                            res.getString(R.string.card_edit_tag_fixed_image_item_card_layout, index));
                    view.setVisibility(View.VISIBLE);

                    ImageView imageView = activity.getPhotoImageView(index);
                    if (null != imageView) {
                        imageView.setImageBitmap(null);
                        imageView.setImageDrawable(null);
                    }
                }
            }

            super.onLongPress(event);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            CardEditActivity activity = activityRef.get();
            // ロック中はシングルタップも反応させない
            if (activity.busyGuard.isLocked()) {
                return false;
            }
            // シングルタップ処理中のロックキー
            activity.busyGuard.addLockKey(4);

            // Edit modes 1 through 6 each close or reset their panel on a tap; only other modes,
            // including 0, go on to hit-test labels and photos.
            if (activity.editMode == 2) {
                activity.onTextPanelClose();
            }
            else if (activity.editMode == 1) {
                EventLogSender.logEventWithSuffix(activity, "J_スタンプ編集画面", "J_01_欄外タップ");
                EventLogSender.logPlainEvent(activity, "E_編集画面");
                activity.onAddressPanelClosed();
            }
            else if (
                    (activity.editMode == 3)
                            || (activity.editMode == 5)
                    ) {
                activity.resetEditMode2();
            }
            else if (activity.editMode == 4) {
                activity.resetTouchAndRefresh();
            }
            else if (activity.editMode == 6) {
                activity.resetEditMode();
            }
            else {
                final float eventX = event.getX();
                final float eventY = event.getY();

                Point scaledPoint = new ScreenToTemplateMapper(activity).scaleToTemplate(eventX, eventY);

                if (activity.labelItems.size() > 0) {
                    // タップ位置のラベルを探すが、見つかっても何もしない
                    for (int i = 0; i < activity.labelItems.size(); i ++) {
                        if (activity.labelItems.get(i).toRect().contains(scaledPoint.x, scaledPoint.y)) {
                            break;
                        }
                    }
                }
                else {
                    // With no label items placed, a tap inside a label rect from the template
                    // parameters starts text editing through loader 4. For example, origin (10,
                    // 20) and size (100, 30) cover x 10 to 109 and y 20 to 49, because
                    // Rect.contains excludes the right and bottom edges. This path returns while
                    // key 4 is still held.
                    if (activity.designEditEnabled) {
                        TemplateParam tp = ParameterLoader.getTemplateParam(activity, activity.templateName);
                        if (tp.labels.size() > 0) {
                            for (int i = 0; i < tp.labels.size(); i ++) {
                                TemplateParam.Label l = tp.labels.get(i);
                                Rect r = new Rect(
                                        l.origin.x,
                                        l.origin.y,
                                        l.origin.x + l.size.x,
                                        l.origin.y + l.size.y);
                                if (r.contains(scaledPoint.x, scaledPoint.y)) {
                                    Bundle arg = new Bundle();
                                    arg.putString("templateId", activity.templateId);
                                    LoaderManager.getInstance(activity).initLoader(
                                            4,
                                            arg,
                                            new CardEditActivity.TextEditLoaderCallbacks(activity, -1, ""));
                                    return false;
                                }
                            }
                        }
                    }
                }

                // A tap on a photo with a path logs the event and opens the photo editor through
                // loader 3, again returning while key 4 is still held.
                if (activity.addressEnabled)
                {
                    ItemHitTester hitTester = new ItemHitTester(activity);
                    int index = hitTester.hitTestItemIndex(scaledPoint.x, scaledPoint.y);
                    if (index != -1) {
                        // 写真を編集する画面を表示。
                        if (activity.imageItems.get(index).getPath() != null) {
                            EventLogSender.logEventWithSuffix(activity, "E_編集画面", "E_09_写真拡大");

                            LoaderManager.getInstance(
                                    activity).initLoader(
                                    3,
                                    null,
                                    new CardEditActivity.PhotoEditLoaderCallbacks(activity, index));
                            return false;
                        }
                    }
                }
            }

            // Every path that did not open an editor releases the single-tap key here.
            activity.busyGuard.removeLockKey(4);
            return false;
        }
    }
}

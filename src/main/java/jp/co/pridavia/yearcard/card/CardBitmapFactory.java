/*
 * Static helpers that each build a fresh CardRenderer, configure it for one kind of output and run
 * one render call on it. buildCard and buildWithStamp return the renderer itself so the caller
 * reads the outcome from it, the single-image helpers return its getResult(), and renderAll
 * returns one such bitmap per image. No renderer is shared between calls, so any setting a helper
 * leaves out stays at whatever the CardRenderer constructor gives it. The four caching flags
 * passed into several helpers are forwarded unchanged to the renderer's cached-mask setters.
 */
package jp.co.pridavia.yearcard.card;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import androidx.collection.LruCache;

import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.Cancellable;
import jp.co.pridavia.yearcard.CardEditBackgroundItem;
import jp.co.pridavia.yearcard.CardEditImageItem;
import jp.co.pridavia.yearcard.CardEditImageStampItem;
import jp.co.pridavia.yearcard.CardEditLabelItem;
import jp.co.pridavia.yearcard.CardEditStampItem;
import jp.co.pridavia.yearcard.LabelItem;

public class CardBitmapFactory {

    /**
     * カードレンダリングのエントリポイント。
     */
    public static CardRenderer buildCard(
            Context context,
            String templateId,
            List<CardEditImageItem> images,
            List<CardEditLabelItem> flags,
            CardEditStampItem stampFlag,
            List<CardEditImageStampItem> imgStamps,
            CardEditBackgroundItem bgItem,
            boolean enhanced,
            boolean skipAtomicIndexing,
            boolean forceCacheBuild,
            boolean isExh,
            boolean forceCacheBuildExh,
            Cancellable canceller) {
        // The canceller goes only to render, the last step, after every option has been set.
        CardRenderer renderer = new CardRenderer(context);
        renderer.setMode(0);
        renderer.setTemplateId(templateId);
        renderer.setDeprecatedFlag(false);
        renderer.setItems(images);
        renderer.setTextItems(flags);
        renderer.setStamp(stampFlag);
        renderer.setImageStamps(imgStamps);
        renderer.setBackground(bgItem);
        renderer.setEnhanced(enhanced);
        renderer.setDrawOverlay(false);
        renderer.setDrawing(false);
        renderer.setDrawStamps(false);
        renderer.setShowPlaceholders(true);
        renderer.setDrawAddressStamp(false);
        renderer.setCombinePhotos(true);
        // The four caller flags map one to one: skipAtomicIndexing to setUseCachedMask,
        // forceCacheBuild to setSaveMask, isExh to setUseCachedExhMask and forceCacheBuildExh to
        // setSaveExhMask. renderWithBitmap and renderWithRect use the same mapping.
        renderer.setUseCachedMask(skipAtomicIndexing);
        renderer.setSaveMask(forceCacheBuild);
        renderer.setUseCachedExhMask(isExh);
        renderer.setSaveExhMask(forceCacheBuildExh);
        renderer.render(canceller);
        return renderer;
    }

    /** テンプレートのビットマップを生成 */
    public static Bitmap renderTitle(Context context, String templateId) {
        // Only the template id is set before resetToOverlay, so mode, items and every flag keep
        // the constructor's values.
        CardRenderer renderer = new CardRenderer(context);
        renderer.setTemplateId(templateId);
        renderer.resetToOverlay();
        return renderer.getResult();
    }

    /** 指定画像をレンダリングして返す */
    public static Bitmap renderImages(Context context,
                                      int index, String cacheName, String templateId,
                                      List<CardEditImageItem> images,
                                      boolean enhanced) {
        CardRenderer renderer = new CardRenderer(context);
        renderer.setMode(0);
        renderer.setTemplateId(templateId);
        renderer.setDeprecatedFlag(false);
        renderer.setItems(images);
        renderer.setEnhanced(enhanced);
        renderer.setUseExhMask(true);
        renderer.setWhiteBackground(true);
        // Among these helpers only this one turns on setSkipFileCache, and it sets none of the
        // cached-mask flags.
        renderer.setSkipFileCache(true);
        renderer.renderPhotoToResult(index);
        return renderer.getResult();
    }

    /** 画像1枚を指定ビットマップでレンダリングして返す */
    public static Bitmap renderWithBitmap(Context context,
                                          int index, String cacheName, String templateId,
                                          List<CardEditImageItem> images, boolean enhanced,
                                          Bitmap imgBitmap, boolean skipAtomicIndexing,
                                          boolean forceCacheBuild, boolean isExh,
                                          boolean forceCacheBuildExh) {
        // The index selects which entry of images is rendered. imgBitmap is supplied by the caller
        // rather than loaded here; renderAll passes bitmaps taken from CardEditImageCache.
        CardRenderer renderer = new CardRenderer(context);
        renderer.setMode(0);
        renderer.setTemplateId(templateId);
        renderer.setDeprecatedFlag(false);
        renderer.setItems(images);
        renderer.setEnhanced(enhanced);
        renderer.setUseExhMask(true);
        renderer.setWhiteBackground(true);
        renderer.setUseCachedMask(skipAtomicIndexing);
        renderer.setSaveMask(forceCacheBuild);
        renderer.setUseCachedExhMask(isExh);
        renderer.setSaveExhMask(forceCacheBuildExh);
        renderer.renderPhotoOnto(index, imgBitmap);
        return renderer.getResult();
    }

    /** 画像1枚を指定矩形・ビットマップでレンダリングして返す */
    public static Bitmap renderWithRect(Context context,
                                        int index, String templateId,
                                        List<CardEditImageItem> images, boolean enhanced,
                                        Bitmap imgBitmap, Rect imgRect,
                                        boolean skipAtomicIndexing,
                                        boolean forceCacheBuild, boolean isExh,
                                        boolean forceCacheBuildExh) {
        CardRenderer renderer = new CardRenderer(context);
        renderer.setMode(0);
        renderer.setTemplateId(templateId);
        renderer.setDeprecatedFlag(false);
        renderer.setItems(images);
        renderer.setEnhanced(enhanced);
        renderer.setUseExhMask(true);
        renderer.setWhiteBackground(true);
        renderer.setUseCachedMask(skipAtomicIndexing);
        renderer.setSaveMask(forceCacheBuild);
        renderer.setUseCachedExhMask(isExh);
        renderer.setSaveExhMask(forceCacheBuildExh);
        // Same configuration as renderWithBitmap, but imgRect is handed to the renderer along with
        // the bitmap.
        renderer.renderPhotoInRectToResult(index, imgBitmap, imgRect);
        return renderer.getResult();
    }

    /**
     * 全画像をキャッシュのビットマップでレンダリングし結果ビットマップリストを返す。
     */
    public static List<Bitmap> renderAll(Context context,
                                         String cacheName, String templateId,
                                         List<CardEditImageItem> images, boolean enhanced,
                                         LruCache<String, Bitmap> loadingCache,
                                         boolean skipAtomicIndexing,
                                         boolean forceCacheBuild, boolean isExh,
                                         boolean forceCacheBuildExh) {
        // Results are added in list order, one per image. An empty images list gives an empty list
        // without creating any renderer.
        List<Bitmap> results = new ArrayList<Bitmap>();
        // The cache wrapper is built once from the caller's LruCache and cacheName, then reused
        // for every index.
        CardEditImageCache imgCache = new CardEditImageCache(context, loadingCache, cacheName);
        for (int i = 0; i < images.size(); i++) {
            // Each image is fetched by its list index with 0 as the second argument. Each call to
            // renderWithBitmap builds its own renderer, so three images give three renderers and
            // three results at indices 0 to 2.
            Bitmap imgBitmap = imgCache.getBitmap(i, 0);
            results.add(renderWithBitmap(context, i, cacheName, templateId,
                    images, enhanced, imgBitmap,
                    skipAtomicIndexing, forceCacheBuild, isExh, forceCacheBuildExh));
        }
        return results;
    }

    /**
     * 画像レンダリング（サイズ指定）。
     *
     * @param templateId テンプレID
     * @return ビットマップ
     */
    public static Bitmap renderSized(
            Context context,
            int width,
            int height,
            String templateId,
            List<CardEditImageItem> imgItems) {

        CardRenderer renderer = new CardRenderer(context);
        renderer.setMode(0);
        renderer.setTemplateId(templateId);
        renderer.setDeprecatedFlag(false);
        renderer.setItems(imgItems);
        // width and height reach only applyColorMask. Cached-mask use is hard-coded on here
        // instead of coming from a caller flag.
        renderer.setUseCachedMask(true);
        renderer.applyColorMask(width, height);
        return renderer.getResult();
    }

    /**
     * ラベルのみをレンダリングする。
     */
    public static CardRenderer buildWithStamp(
            Context context,
            String templateId,
            List<? extends LabelItem> flags,
            Cancellable canceller) {
        // No image items, stamp or background are set, and setMode is not called, unlike
        // buildCard. The labels and setSuppressItems(true) are what configure this render.
        CardRenderer renderer = new CardRenderer(context);
        renderer.setTemplateId(templateId);
        renderer.setDeprecatedFlag(false);
        renderer.setTextItems(flags);
        renderer.setShowPlaceholders(true);
        renderer.setSuppressItems(true);
        renderer.renderLabelsOnly(canceller);
        return renderer;
    }
}

/*
 * Loads every main banner image of a Home through Picasso and hands the whole set to a listener
 * once, after each request has either succeeded or failed. load sizes a bitmap array and makes one
 * target per asset; each target holds its slot index and a weak reference back to the loader. Both
 * callbacks of a target end in onBitmapReady, which counts completions under a lock, stores the
 * bitmap (null on failure) and calls finish when the count reaches the number of assets. Set the
 * listener before calling load, because finish notifies only once and a listener attached
 * afterwards is never called.
 */
package jp.co.pridavia.yearcard.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.jsondata.bean.Home;

public class BannerImageLoader {
    public interface BannerListener {
        void onBannersLoaded(Bitmap[] bitmaps, Home home);
    }

    /**
     * Guards loadedCount, the bitmaps slots and the done check, since completions for different
     * slots can arrive one after another from separate callbacks.
     */
    private final Object lock = new Object();
    private BannerListener mListener;
    private int loadedCount = 0;
    private int count;
    private boolean done = false;
    private Bitmap[] bitmaps = null;
    private Home home;
    /**
     * Picasso holds Target objects only weakly, so this array keeps each target reachable until
     * its callback has run.
     */
    private BannerTarget[] targets;

    /**
     * Called only from inside the lock; the done flag makes the notification one-shot even if more
     * completions than expected arrive.
     */
    private void finish() {
        if(done) {
            return;
        }
        done = true;

        if (mListener != null) {
            mListener.onBannersLoaded(bitmaps, home);
        }
    }

    // 画像1枚の読み込み完了（失敗時は null）。全件そろったら通知する
    private void onBitmapReady(int index, Bitmap bitmap) {
        synchronized (lock) {
            loadedCount++;
            if (bitmaps != null) {
                bitmaps[index] = bitmap;
            }
            // Failures count as completions too. For example, with three assets where the second
            // fails, the third callback raises loadedCount to 3 and the listener gets an array
            // with a null in slot 1.
            if (loadedCount >= count) {
                finish();
            }
        }
    }

    public void load(Context context, final Home home) {
        this.home = home;

        // With no Home or no asset array no request is made, so the listener is never called. An
        // empty array behaves the same way, because no target exists to reach finish.
        if (home == null) {
            return;
        }
        if (home.mainBannerAssets == null) {
            return;
        }

        this.count = home.mainBannerAssets.length;
        bitmaps = new Bitmap[this.count];

        targets = new BannerTarget[count];
        for (int i = 0; i < home.mainBannerAssets.length; i++) {
            Home.Asset asset = home.mainBannerAssets[i];
            targets[i] = new BannerTarget(this, i);
            Picasso.get().load(asset.element.imageUrl).into(targets[i]);
        }
    }

    public void setListener(BannerListener listener) {
        this.mListener = listener;
    }

    private static class BannerTarget implements Target {
        private final WeakReference<BannerImageLoader> owner;
        /**
         * Slot in the bitmaps array, matching the asset's position in mainBannerAssets.
         */
        private int index;

        private BannerTarget(BannerImageLoader owner, int index) {
            this.owner = new WeakReference<BannerImageLoader>(owner);
            this.index = index;
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            // If the loader has already been garbage-collected, the result is dropped instead of
            // being delivered.
            BannerImageLoader owner = this.owner.get();
            if (owner == null)
                return;
            owner.onBitmapReady(this.index, null);
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            BannerImageLoader owner = this.owner.get();
            if (owner == null)
                return;
            owner.onBitmapReady(this.index, bitmap);
        }
    }
}

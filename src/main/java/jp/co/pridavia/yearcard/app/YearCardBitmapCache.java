package jp.co.pridavia.yearcard.app;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

import java.lang.ref.WeakReference;

/**
 * Provides class to cache bitmap.
 */
public abstract class YearCardBitmapCache implements CardPreviewHost {
  /**
   * Reference to YearCardApplication.
   */
  private WeakReference<YearCardApplication> applicationRef;

  /**
   * Caches the given bitmap in the application.
   * @param bitmap Bitmap object to cache
   * @return the result of caching, false if there is no application or bitmap
   */
  @Override
  public boolean matchesBitmap(Bitmap bitmap) {
    boolean result = false;
    // setApplication must be called first. Until then nothing is cached and getPreviewBitmap
    // returns null.
    if (applicationRef != null) {
      YearCardApplication application = applicationRef.get();
      if (application != null && bitmap != null) {
        // Keyed by this object's toString, so each instance has its own entry as long as toString
        // stays unique per instance.
        result = application.cacheBitmap(cacheKey(), bitmap);
      }
    }
    return result;
  }

  /**
   * Returns the cached bitmap.
   *
   * @return the cached bitmap
   */
  @Override
  public Bitmap getPreviewBitmap() {
    if (applicationRef != null) {
      YearCardApplication application = applicationRef.get();
      LruCache<String, Bitmap> bitmapCache = null;
      if (application != null) {
        bitmapCache = application.getBitmapCache();
      }
      if (bitmapCache == null) {
        return null;
      }
      return bitmapCache.get(cacheKey());
    }
    return null;
  }

  /**
   * Does nothing.
   * @param value animation flag.
   */
  @Override
  public void setAnimating(boolean value) { }

  /**
   * To check ready to generate bitmap.
   *
   * @return always false
   */
  @Override
  public boolean isReady() {
    // default implementation.
    return false;
  }

  /**
   * Returns has-changed flag.
   * @return always false
   */
  @Override
  public boolean hasChanged() {
    // default implementation.
    return false;
  }

  /**
   * Returns cache key.
   *
   * @return the cache key
   */
  public String cacheKey() {
    return this.toString();
  }

  /**
   * Does nothing.
   * @param value the changing flag.
   */
  @Override
  public void setDirty(boolean value) { }

  /**
   * Sets the YearCardApplication.
   * @param application the YearCardApplication reference.
   */
  public void setApplication(YearCardApplication application) {
    // Weak so the cache holder does not keep the application alive.
    applicationRef = new WeakReference<YearCardApplication>(application);
  }
}

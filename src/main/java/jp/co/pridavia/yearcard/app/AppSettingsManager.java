package jp.co.pridavia.yearcard.app;

import android.content.Context;

import jp.co.pridavia.yearcard.jsondata.bean.AppSettings;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;

/**
 * AppSettings Manager.
 */
public class AppSettingsManager {
  /**
   * The single instance of AppSettingsManager.
   */
  private static AppSettingsManager instance;

  /**
   * the settings.
   */
  private AppSettings settings;

  /**
   * Returns single instance of AppSettingsManager.
   * @return single instance of AppSettingsManager
   */
  public static AppSettingsManager getInstance() {
    // Created on the first call and kept for the process.
    if (instance == null) {
      instance = new AppSettingsManager();
    }
    return instance;
  }

  /**
   * Returns whether the settings are locked.
   *
   * @return always false
   */
  public boolean isLocked() {
    return false;
  }
  /**
   * Joins the prefix string to the key and returns the prefixed key.
   * @param key the key string.
   * @return prefixed key, or the key itself if no settings are loaded.
   */
  public String prefixKey(String key) {
    if (settings != null) {
      // Example: "font" becomes "2021_nenga_font" once settings are loaded. Before the first
      // reloadSettings the key is returned unchanged.
      return getPrefix() + "_" + key;
    }
    return key;
  }

  /**
   * Loads settings.
   * @param context the context.
   * @return true if the settings were not loaded before or have changed, false otherwise.
   */
  public boolean reloadSettings(Context context) {
    AppSettings oldSettings = settings;
    settings = ParameterLoader.getAppSettings(context);

    // The first load always reports a change. Later loads compare with equals, so an equal reload
    // returns false.
    if (oldSettings != null) {
      return !oldSettings.equals(settings);
    }
    return true;
  }

  /**
   * Returns prefix string.
   * @return prefix string.
   */
  public String getPrefix() {
    // Fixed prefix that does not depend on the loaded settings.
    return "2021_nenga";
  }
}

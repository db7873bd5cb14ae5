/*
 * Keeps the app's small persistent state as static reads and writes on the default
 * SharedPreferences file, with a getter and setter pair for most stored flags, counters, dates and
 * records. Keys that vary by year or group are built by private helpers or String.format, and the
 * methods ending in Current pin the year to one fixed constant, so a getter and a setter only meet
 * when they build the same key string. Dates are stored as formatted strings and parsed back,
 * giving null when absent or unparsable. Stamp text fields pass through CryptoUtil with encryptKey
 * on both save and load. Most writes use apply, which updates the in-memory map at once and writes
 * to disk later.
 */
package jp.co.pridavia.yearcard.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.pridavia.yearcard.CardEditStampItem;
import jp.co.pridavia.yearcard.CardStampItem;
import jp.co.pridavia.yearcard.activity.OrderWebViewActivity;
import jp.co.pridavia.yearcard.api.data.PromoCouponsResult;
import jp.co.pridavia.yearcard.api.data.UtilsTimeResult;
import jp.co.pridavia.yearcard.app.AppSettingsManager;
import jp.co.pridavia.yearcard.crypto.CryptoUtil;
import jp.co.pridavia.yearcard.jsondata.bean.OtameshiParam;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.loader.appinfo.PackageInfoUtil;
import jp.co.pridavia.yearcard.order.SnsShareHelper;

/**
 * アプリ設定保存
 */
public final class AppPrefs {

	/**
	 * Shared by putPrefString and getPrefString; text stored by one can only be read back by the
	 * other while both pass this same value to CryptoUtil.
	 */
	private static final String encryptKey = "YOUR_ENCRYPTION_KEY"; // 暗号キー

	private static String countTryOrderKey(int year) {
		// For a year y the key is countTryOrderSample followed by y's decimal digits; the prefix
		// differs from tryOrderKey and sampleTryOrderKey, so the count, the done flag and the
		// sample flag for one year never share an entry.
		return "countTryOrderSample" + year;
	}

	/**
	 * 試し注文回数取得
	 * @param context Context
	 * @param year 取得対象年
	 * @return 試し注文回数
	 */
	public static int getTryOrderCount(Context context, int year) {

		// A year that was never written reads as 0 through the getInt default, so callers cannot
		// tell an unsaved count from a real zero.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		// 試し注文回数取得
		return pref.getInt(countTryOrderKey(year), 0);

	}

	/**
	 * Overwrites the stored count rather than adding to it; incrementTryOrderCount does the
	 * read-then-add step before it reaches this method.
	 */
	private static void setTryOrderCount(Context context, int year, int count) {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		// 試し注文回数設定
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putInt(countTryOrderKey(year), count);
		// apply updates the in-memory values at once and queues the disk write, so an immediate
		// getTryOrderCount on the same key already sees the new count.
		prefEditor.apply();

	}

	/**
	 * 試し注文回数設定(2021年)
	 * @param context Context
	 * @param count 設定値
	 */
	private static void setCurrentTryOrderCount(Context context, int count) {
		// setTryOrderCount is called only from here, so every count write in this class lands on
		// the fixed year's key.
		setTryOrderCount(context, 2021, count);
	}

	/**
	 * 試し注文ID保存キー作成
	 * @param year 作成対象年
	 * @return Key
	 */
	private static String tryOrderKey(int year) {
		// For a year y the key is tryOrder followed by y's digits; the literal read by
		// isTryOrder2017 has exactly this shape, so setTryOrdered with that year writes the entry
		// it reads.
		return "tryOrder" + year;
	}

	/**
	 * 試し注文状況取得
	 * @param context Context
	 * @param year 取得対象年
	 * @return true=実績あり
	 */
	public static boolean isTryOrdered(Context context, int year) {

		// An absent entry gives false, so a fresh install reads as not yet try-ordered for every
		// year.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		// 試し注文しているか否か
		return pref.getBoolean(tryOrderKey(year), false);

	}

	/**
	 * 試し注文状況設定
	 * @param context Context
	 * @param year 設定対象年
	 * @param tryOrdered 設定状況
	 */
	public static void setTryOrdered(Context context, int year, boolean tryOrdered) {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		// 試し注文しているか否か
		SharedPreferences.Editor prefEditor = pref.edit();
		// Writes only the done flag; the per-year count under countTryOrderKey keeps its value.
		prefEditor.putBoolean(tryOrderKey(year), tryOrdered);
		prefEditor.apply();

	}

	/**
	 * 作成サンプル試し注文ID保存キー作成
	 * @param year 作成対象年
	 * @return Key
	 */
	private static String sampleTryOrderKey(int year) {
		// Sample flags get their own prefix, so setting one never touches the ordinary try-order
		// flag of the same year.
		return "tryOrderSample" + year;
	}

	/**
	 * 作成サンプル試し注文状況取得
	 * @param context Context
	 * @param year 取得対象年
	 * @return true=実績あり
	 */
	public static boolean isSampleTryOrdered(Context context, int year) {

		// Defaults to false for a year that has never been written.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		// 作成サンプル試し注文しているか否か
		return pref.getBoolean(sampleTryOrderKey(year), false);

	}

	/**
	 * 作成サンプル試し注文状況取得(2021年)
	 * @param context Context
	 * @return true=実績あり
	 */
	public static boolean isCurrentSampleTryOrdered(Context context) {
		// Fixed-year shortcut; the same constant appears in every Current method, so moving to
		// another year means changing each of them together or the getters and setters stop
		// meeting.
		return isSampleTryOrdered(context, 2021);
	}

	/**
	 * 試し注文状況取得(2021年)
	 * @param context Context
	 * @return true=実績あり
	 */
	public static boolean isTryOrdered(Context context) {
		// The overload without a year resolves to the fixed constant, not to the device clock.
		return isTryOrdered(context, 2021);
	}

	/**
	 * 試し注文状況設定(2021年)
	 * @param context Context
	 * @param tryOrdered 設定状況
	 */
	public static void setTryOrderedCurrent(Context context, boolean tryOrdered) {
		// Pairs with isTryOrdered(Context), which reads the same fixed-year key.
		setTryOrdered(context, 2021, tryOrdered);
	}

	/**
	 * 作成サンプル試し注文状況設定(2021年)
	 * @param context Context
	 * @param sampleTryOrdered 設定状況
	 */
	public static void setSampleTryOrderedCurrent(Context context, boolean sampleTryOrdered) {
		// Pairs with isCurrentSampleTryOrdered, which reads the same fixed-year sample key.
		setSampleTryOrdered(context, 2021, sampleTryOrdered);
	}

	/**
	 * 作成サンプル試し注文状況設定
	 * @param context Context
	 * @param year 設定対象年
	 * @param tryOrdered 設定状況
	 */
	public static void setSampleTryOrdered(Context context, int year, boolean tryOrdered) {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		// 試し注文しているか否か
		SharedPreferences.Editor prefEditor = pref.edit();
		// The key comes from sampleTryOrderKey, so only the sample flag changes here; the flag
		// written by setTryOrdered is left alone.
		prefEditor.putBoolean(sampleTryOrderKey(year), tryOrdered);
		prefEditor.apply();

	}

	/**
	 * 注文可否取得
	 * @param context Context
	 * @return true=注文可能データあり
	 */
	public static boolean isTryOrderAvailable(Context context) {

		// 注文可否取得
		OtameshiParam param = ParameterLoader.getOtameshiParam(context);
		// With no parameters the answer is false; otherwise enable must be non-zero and the fixed
		// year's count must be below param.count, e.g. a limit of 3 allows ordering at counts 0, 1
		// and 2 and stops at 3, and a limit of 0 never allows it.
		if ( param == null ) return false;  // パラメータの状態がおかしい

		// 注文可能か否か
		return ( param.enable != 0 && getCurrentTryOrderCount(context) < param.count );

	}

	/**
	 * 注文回数関連のSharedPreferencesキー取得
	 * @param year 対象年
	 * @return Key文字列
	 */
	private static String orderCountKey(int year) {
		// Order count key for a year, e.g. orderCount followed by the year's digits; it is
		// independent of the try-order count under countTryOrderKey.
		return "orderCount" + year;
	}

	/**
	 * 注文回数設定
	 * @param context Context
	 * @param year 対象年
	 * @param count 設定値
	 */
	public static void setOrderCount(Context context, int year, int count) {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		// 注文回数保存
		SharedPreferences.Editor prefEditor = pref.edit();
		// The value is stored as given with no range check, so negative values or resets to 0 are
		// kept verbatim.
		prefEditor.putInt(orderCountKey(year), count);
		prefEditor.apply();

	}

	/**
	 * 注文回数取得
	 * @param context Context
	 * @param year 対象年
	 * @return 注文回数
	 */
	public static int getOrderCount(Context context, int year) {

		// Returns 0 for a year with no saved count.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		// 過去の注文回数を取得
		return pref.getInt(orderCountKey(year), 0);

	}

	/**
	 * 注文関連のSharedPreferencesキー取得
	 * @param year 対象年
	 * @return Key文字列
	 */
	private static String onceOrderedKey(int year) {
		// Year-suffixed form used by isOnceOrderedAt and setOnceOrdered; isOnceOrdered reads the
		// bare onceOrdered key instead, so writes through setOnceOrdered never change what it
		// returns.
		return "onceOrdered" + year;
	}

	/**
	 * 注文済みか否か(年なしのキー)
	 * @param context Context
	 * @return true=注文済み
	 */
	public static boolean isOnceOrdered(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Bare key without a year suffix; no method in this class writes it, so its value comes
		// only from whatever was stored under that exact name.
		return pref.getBoolean("onceOrdered", false);
	}

	/**
	 * 注文済みか否か(2021年)
	 * @param context Context
	 * @return true=注文済み
	 */
	public static boolean isOnceOrderedCurrent(Context context) {
		// Reads the fixed year's once-ordered flag, the entry setOnceOrderedCurrent writes.
		return isOnceOrderedAt(context, 2021);
	}

	/**
	 * 注文済み状態を設定(2021年)
	 * @param context Context
	 * @param once true=注文済み
	 */
	public static void setOnceOrderedCurrent(Context context, boolean once) {
		// Writes through setOnceOrdered, so the year-suffixed key is used and the bare key read by
		// isOnceOrdered is untouched.
		setOnceOrdered(context, 2021, once);
	}

	/**
	 * 注文済みか否か(直接年指定バージョン)
	 * @param context Context
	 * @param year 対象年
	 * @return true=注文済み
	 */
	public static boolean isOnceOrderedAt(Context context, int year) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// False when the year has never been set.
		return pref.getBoolean(onceOrderedKey(year), false);
	}

	/**
	 * 注文済み状態を設定(直接年指定バージョン)
	 * @param context Context
	 * @param year 対象年
	 * @param once true=注文済み
	 */
	public static void setOnceOrdered(Context context, int year, boolean once) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		// A single boolean per year; setting false stores false rather than removing the entry,
		// which reads the same as absent.
		prefEditor.putBoolean(onceOrderedKey(year), once);
		prefEditor.apply();
	}

	/**
	 * 注文回数を設定(2021年)
	 * @param context Context
	 * @param count 回数設定
	 */
	public static void setOrderCountCurrent(Context context, int count) {
		// Pairs with getCurrentOrderCount through the fixed year.
		setOrderCount(context, 2021, count);
	}

	/**
	 * 注文回数を取得(2021年)
	 * @param context Context
	 * @return 注文回数
	 */
	public static int getCurrentOrderCount(Context context) {
		// Returns 0 until setOrderCountCurrent or setOrderCount with the fixed year has run.
		return getOrderCount(context, 2021);
	}

	/**
	 * 試し注文回数を加算(2021年)
	 * @param context Context
	 */
	public static void incrementCurrentTryOrderCount(Context context) {
		// Delegates with the fixed year, so the read below and the write through
		// setCurrentTryOrderCount use the same key.
		incrementTryOrderCount(context, 2021);
	}

	/**
	 * 試し注文済みとする
	 * @param context Context
	 * @param year 対象年
	 */
	public static void incrementTryOrderCount(Context context, int year) {

		// Reads the stored tally for the given year before adding one.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		// 試し注文回数取得(保存先は2021年)
		int count = pref.getInt(countTryOrderKey(year), 0);
		// Writes count plus one through setCurrentTryOrderCount, which targets the fixed year;
		// e.g. from the fixed-year wrapper a stored 2 becomes 3, and a year never written starts
		// from 0 and becomes 1.
		setCurrentTryOrderCount(context, count + 1);
		// Each increment also sets SnsShareHelper's share-needed flag to true, so recording a try
		// order and that flag always happen together.
		SnsShareHelper.setSnsShareNeeded(context, true);

	}

	public static int getCurrentTryOrderCount(Context context) {
        // Reads the fixed year's count, the entry incrementCurrentTryOrderCount updates;
        // isTryOrderAvailable compares it with the parameter limit.
        return getTryOrderCount(context, 2021);
    }

	/**
	 * Template読み込み年度セットアップ済みか否か
	 * @param context CONTEXT
	 * @return true=セットアップ済み
	 */
	public static boolean isOnceTemplateLoaded(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Global flag with no year or prefix; false until setOnceTemplateLoaded(true) is called.
		return pref.getBoolean("onceTemplateLoaded", false);
	}

	/**
	 * Template読み込み年度セットアップ済み状態を設定
	 * @param context CONTEXT
	 * @param once true=セットアップ済みとする
	 */
	public static void setOnceTemplateLoaded(Context context, boolean once) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		// Stores false explicitly when passed false, which reads back the same as an absent entry.
		prefEditor.putBoolean("onceTemplateLoaded", once);
		prefEditor.apply();
	}

	/**
	 * サーバー時刻情報を読み込む
	 * @param context Context
	 * @return サーバー時刻情報
	 */
	public static UtilsTimeResult getServerTimeResult(Context context) {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		// A new result object is built on every call, so changes a caller makes to it are not
		// stored until passed to saveServerTimeResult.
		UtilsTimeResult tr = new UtilsTimeResult();
		tr.serverTime = pref.getString("utilsServerTime", null);
		tr.elapsedRealtime = pref.getLong("utilsServerElapsedRealtimeMillis", 0);
		// The error flag defaults to true, so when nothing has been saved, or after
		// clearServerTimeResult, callers see an error state with a null time and an elapsed value
		// of 0.
		tr.isServerTimeError = pref.getBoolean("isServerTimeError", true);

		return tr;

	}

	/**
	 * サーバー時刻情報を保存
	 * @param context Context
	 * @param tr サーバー時刻情報
	 */
	public static void saveServerTimeResult(Context context, UtilsTimeResult tr) {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();

		// SharedPreferences treats putString with a null value as removing the entry, so a null
		// serverTime reads back as null.
		prefEditor.putString("utilsServerTime", tr.serverTime);
		prefEditor.putLong("utilsServerElapsedRealtimeMillis", tr.elapsedRealtime);
		prefEditor.putBoolean("isServerTimeError", tr.isServerTimeError);

		// All three fields are queued in one editor, so they are written together rather than one
		// by one.
		prefEditor.apply();

	}

	/**
	 * サーバー時刻情報をクリアする
	 * @param context Context
	 */
	public static void clearServerTimeResult(Context context) {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();

		prefEditor.remove("utilsServerTime");
		prefEditor.remove("utilsServerElapsedRealtimeMillis");
		prefEditor.remove("isServerTimeError");

		// Unlike most writers here, commit is used: it blocks until the values are written and
		// returns whether it succeeded, and that result is not checked.
		prefEditor.commit();

	}

	/**
	 * 初回のサーバー時刻情報を保存
	 * @param context CONTEXT
	 * @param tr 初回のサーバー時刻情報
	 */
	public static void saveFirstServerTimeResult(Context context, UtilsTimeResult tr) {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();

		// First-time values sit under their own keys, so saveServerTimeResult and
		// clearServerTimeResult never overwrite them, and no method in this class removes them.
		prefEditor.putString("utilsFirstServerTime", tr.serverTime);
		prefEditor.putLong("utilsFirstServerElapsedRealtimeMillis", tr.elapsedRealtime);
		prefEditor.putBoolean("isFirstServerTimeError", tr.isServerTimeError);

		prefEditor.apply();

	}

	/**
	 * ボタンの状態を初期化
	 * @param context Context
	 */
	public static void clearButtonStatus(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		// Removes the entry rather than writing a value, so a later read falls back to whatever
		// default the reader supplies.
		prefEditor.remove("ButtonStatus");
		prefEditor.apply();
	}

	/**
	 * 初回のサーバー時刻情報を取得
	 * @param context CONTEXT
	 * @return 初回のサーバー時刻情報
	 */
	public static UtilsTimeResult getFirstServerTimeResult(Context context) {

		// 保存済みデータ取得
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		UtilsTimeResult tr = new UtilsTimeResult();

		tr.serverTime = pref.getString("utilsFirstServerTime", null);
		tr.elapsedRealtime = pref.getLong("utilsFirstServerElapsedRealtimeMillis", 0);
		// Same defaults as getServerTimeResult: null time, elapsed 0 and error true until
		// saveFirstServerTimeResult has run.
		tr.isServerTimeError = pref.getBoolean("isFirstServerTimeError", true);

		return tr;

	}

	/**
	 * 優待券データを保存
	 * @param context Context
	 * @param coupons 優待券データ
	 */
	public static void savePromoCoupons(Context context, PromoCouponsResult coupons) {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();

		// coupons must be non-null; a null code or expiredAt removes that entry by the putString
		// null rule, so it reads back as null.
		prefEditor.putString("couponsCode", coupons.code);
		prefEditor.putString("couponsExpiredAt", coupons.expiredAt);
		prefEditor.putLong("baseLocalTimeMillis", coupons.baseLocalTimeMillis);
		prefEditor.putBoolean("isExpiredError", coupons.isExpiredAtError);

		prefEditor.apply();

	}

	/**
	 * 優待券データを読み込む
	 * @param context Context
	 * @return 優待券データ
	 */
	public static PromoCouponsResult loadPromoCoupons(Context context) {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		PromoCouponsResult coupons = new PromoCouponsResult();
		coupons.code = pref.getString("couponsCode", null);
		coupons.expiredAt = pref.getString("couponsExpiredAt", null);
		coupons.baseLocalTimeMillis = pref.getLong("baseLocalTimeMillis", 0);
		// Unlike the server time loaders, the error flag defaults to false, so an empty store
		// yields a result with null code and expiry and no error.
		coupons.isExpiredAtError = pref.getBoolean("isExpiredError", false);

		return coupons;

	}

	/**
	 * 優待券データを消去し、初期状態へ戻す
	 * @param context Context
	 */
	public static void clearCouponsData(Context context) {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();

		// Removes the same four keys savePromoCoupons writes; the isGetCouponsData flag is a
		// separate entry and keeps its value.
		prefEditor.remove("couponsCode");
		prefEditor.remove("couponsExpiredAt");
		prefEditor.remove("baseLocalTimeMillis");
		prefEditor.remove("isExpiredError");

		prefEditor.apply();

	}

	/**
	 * 優待券データ取得済み状態を保存
	 * @param context CONTEXT
	 * @param isGet 取得済みか否か
	 */
	public static void setCouponsDataFetched(Context context, boolean isGet) {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();

		// Only the fetched flag is written; the coupon fields themselves are stored by
		// savePromoCoupons.
		prefEditor.putBoolean("isGetCouponsData", isGet);

		prefEditor.apply();

	}

	/**
	 * 優待券データ取得済みか否か
	 * @param context Context
	 * @return true=取得済み
	 */
	public static boolean isCouponsDataFetched(Context context) {

		// False until setCouponsDataFetched(true) runs; clearCouponsData does not reset it.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		// 値取得
		return pref.getBoolean("isGetCouponsData", false);

	}

	/**
	 * プレゼント公開状態を設定
	 * @param context Context
	 * @param isPresent true=プレゼントあり
	 */
	public static void setPresentReleased(Context context, boolean isPresent) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putBoolean("presentReleased", isPresent);
		prefEditor.apply();
	}

	/**
	 * プレゼント公開状態を取得
	 * @param context Context
	 * @return true=プレゼントあり
	 */
	public static boolean isPresentReleased(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to false when setPresentReleased has never been called.
		return pref.getBoolean("presentReleased", false);
	}

	/**
	 * お知らせ開封状態を設定
	 * @param context Context
	 * @param id お知らせID
	 * @param isRead true=既読
	 */
	public static void setNoticeRead(Context context, String id, boolean isRead) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		// Each notice id gets its own key, e.g. id 42 gives noticeRead_42; a null id formats as
		// noticeRead_null, so every null id shares one entry.
		prefEditor.putBoolean(String.format("noticeRead_%1$s", id), isRead);
		prefEditor.apply();
	}

	/**
	 * お知らせ開封状態を取得
	 * @param context Context
	 * @param id お知らせID
	 * @return true=既読
	 */
	public static boolean isNoticeRead(Context context, String id) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Ids that were never marked read back as unread through the false default.
		return pref.getBoolean(String.format("noticeRead_%1$s", id), false);
	}

	/**
	 * Topチュートリアル状態取得
	 * @param context Context
	 * @return true=済み
	 */
	public static boolean isTopTutorial(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// False until setTopTutorial(true) has been stored.
		return pref.getBoolean("topTutorial", false);
	}

	/**
	 * Topチュートリアル状態設定
	 * @param context Context
	 * @param done true=済み
	 */
	public static void setTopTutorial(Context context, boolean done) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putBoolean("topTutorial", done);
		prefEditor.apply();
	}

	/**
	 * 使い方動画へ「？」ボタン用のアラートVisible設定保存取得
	 * @param context Context
	 * @return Alertの表示状態、true=表示あり
	 */
	public static boolean isTopYouTubeTutorialAlert(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to false, so per the Javadoc the alert reads as not shown until set.
		return pref.getBoolean("topYouTubeTutorialAlert", false);
	}

	/**
	 * 使い方動画へ「？」ボタン用のアラートVisible設定保存書き込み
	 * @param context Context
	 * @param boolVal Alertの表示状態、true=表示あり
	 */
	public static void setTopYouTubeTutorialAlert(Context context, boolean boolVal) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putBoolean("topYouTubeTutorialAlert", boolVal);
		prefEditor.apply();
	}

	/**
	 * アドレス帳使用状態取得
	 * @param context Context
	 * @return アドレス帳使用状態、true=使用中
	 */
	public static boolean isAddressNoteUse(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to false until setAddressNoteUse stores a value.
		return pref.getBoolean("addressNoteUse", false);
	}

	/**
	 * アドレス帳使用状態設定
	 * @param context Context
	 * @param isUse true=使用中
	 */
	public static void setAddressNoteUse(Context context, boolean isUse) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putBoolean("addressNoteUse", isUse);
		prefEditor.apply();
	}

	/**
	 * アプリのバージョン名を保存
	 * @param context CONTEXT
	 */
	public static void saveAppVersionName(Context context) {
		// Reads the installed version name and stores it under the review dialog's version key, so
		// getReviewMessageAppVersionName returns it afterwards.
		String versionName = PackageInfoUtil.getVersionName(context);
		setReviewMessageAppVersionName(context, versionName);
	}

	/**
	 * 2017年トライオーダー情報を取得
	 * @param context CONTEXT
	 * @return true=トライオーダー
	 */
	public static boolean isTryOrder2017(Context context) {

		// トライオーダー状態を取得
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Literal key with the same shape tryOrderKey builds, so it reads the flag setTryOrdered
		// writes for that year; false when absent.
		return pref.getBoolean("tryOrder2017", false);

	}

	/**
	 * 最初の注文日取得
	 * @param context CONTEXT
	 * @return Date
	 */
	public static Date getFirstOrderDate(Context context) {

		// 最初の注文日を取得
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing entry returns null before any parsing.
		String firstOrderDateString = pref.getString("firstOrderDate", null);
		if ( firstOrderDateString == null ) return null;

		// 日付文字列を日付に変換して返す
		String DATE_FORMAT = "yyyyMMddHHmmss";
		// SimpleDateFormat built from a pattern alone uses the device's default locale and time
		// zone, so the 14-digit string is local wall-clock time; if the zone changes between save
		// and load the parsed instant shifts by the difference.
		DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		try {
			// SimpleDateFormat parses leniently by default, so out-of-range fields roll over
			// instead of failing.
			return dateFormat.parse(firstOrderDateString);
		} catch ( ParseException e ) {
			// A malformed string yields null, the same result as no entry.
			return null;
		}

	}

	/**
	 * 最初の注文日保存
	 * @param context CONTEXT
	 * @param date 保存日時
	 */
	public static void saveFirstOrderDate(Context context, Date date) {
		// 日付をString保存
		String DATE_FORMAT = "yyyyMMddHHmmss";
		// Must use the same pattern as getFirstOrderDate: four year digits, then two digits each
		// for month, day, hour, minute and second.
		DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		// date must be non-null for format to produce a string.
		String dateString = dateFormat.format(date);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		// Overwrites any earlier value, so keeping the first date depends on callers checking
		// getFirstOrderDate before saving.
		prefEditor.putString("firstOrderDate", dateString);
		prefEditor.apply();
	}

	/**
	 * 初回保存日時取得
	 * @param context CONTEXT
	 * @return Date
	 */
	public static Date getFirstSaveDate(Context context) {

		// 設定されている日付文字列を取得
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String firstSaveDateString = pref.getString("firstSaveDate", null);
		// Missing entry returns null; a malformed one also returns null below.
		if ( firstSaveDateString == null ) return null;

		// 日付文字列を日付に変換して返す
		String DATE_FORMAT = "yyyyMMddHHmmss";
		// Same local-time 14-digit pattern as saveFirstSaveDate; the two must change together.
		DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		try {
			return dateFormat.parse(firstSaveDateString);
		} catch ( ParseException e ) {
			return null;
		}

	}

	/**
	 * 初回保存日時設定
	 * @param context CONTEXT
	 * @param firstSaveDate 初回保存日時
	 */
	public static void saveFirstSaveDate(Context context, Date firstSaveDate) {
		// 初回保存日時を文字列保存
		String DATE_FORMAT = "yyyyMMddHHmmss";
		DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		// firstSaveDate must be non-null; each call replaces the stored value.
		String dateString = dateFormat.format(firstSaveDate);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putString("firstSaveDate", dateString);
		prefEditor.apply();
	}

	/**
	 * 最初の試し注文日付を取得
	 * @param context CONTEXT
	 * @return Date
	 */
	public static Date getFirstTryOrderDate(Context context) {

		// 設定されている日付文字列を取得
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String firstTryOrderDateString = pref.getString("firstTryOrderDate", null);
		// Returns null when no first try-order date has been saved.
		if ( firstTryOrderDateString == null ) return null;

		// 日付文字列を日付に変換して返す
		String DATE_FORMAT = "yyyyMMddHHmmss";
		// Same lenient, local-time parsing as the other 14-digit date readers.
		DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		try {
			return dateFormat.parse(firstTryOrderDateString);
		} catch ( ParseException e ) {
			return null;
		}

	}

	/**
	 * 最初の試し注文日付を設定
	 * @param context CONTEXT
	 * @param firstTryOrderDate 試し注文日時
	 */
	public static void saveFirstTryOrderDate(Context context, Date firstTryOrderDate) {
		// 試し注文日を文字列保存
		String DATE_FORMAT = "yyyyMMddHHmmss";
		DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		// Stored with the 14-digit pattern that getFirstTryOrderDate parses; the call replaces any
		// earlier date.
		String dateString = dateFormat.format(firstTryOrderDate);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putString("firstTryOrderDate", dateString);
		prefEditor.apply();
	}

	/**
	 * JSON最終更新日を保存
	 * @param context CONTEXT
	 * @param date JSON更新日時
	 */
	public static void setLastUpdateJsonDate(Context context, Date date) {
		String DATE_FORMAT = "yyyyMMddHHmmss";
		// Written with the same pattern getLastUpdateJsonDate parses.
		DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		String dateString = dateFormat.format(date);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putString("lastUpdateJsonDate", dateString);
		prefEditor.apply();
	}

	/**
	 * JSON最終更新日を削除
	 * @param context CONTEXT
	 */
	public static void clearLastUpdateJsonDate(Context context) {
		// Removing the entry rather than storing a marker lets getLastUpdateJsonDate return null.
		removePreference(context, "lastUpdateJsonDate");
	}

	/**
	 * JSON最終更新日を取得
	 * @param context CONTEXT
	 * @return JSON最終更新日
	 */
	public static Date getLastUpdateJsonDate(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String lastJsonUpdateDateString = pref.getString("lastUpdateJsonDate", null);
		// Returns null when the date was never set or was cleared by clearLastUpdateJsonDate.
		if ( lastJsonUpdateDateString == null ) return null;
		String DATE_FORMAT = "yyyyMMddHHmmss";
		DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		try {
			return dateFormat.parse(lastJsonUpdateDateString);
		} catch ( ParseException e ) {
			return null;
		}
	}

	/**
	 * 初回JSON移動実施済みとする
	 * @param context CONTEXT
	 */
	public static void setFirstGroupJsonMoved(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		// The key is a fixed literal and not built from a year parameter, so it is one flag that
		// only this method sets, and only to true.
		prefEditor.putBoolean("FIRST_GROUP_JSON_MOVE_2021", true);
		prefEditor.apply();
	}

	/**
	 * 初回JSON移動実施済みフラグ取得
	 * @param context CONTEXT
	 * @return true=移動済み
	 */
	public static Boolean isFirstGroupJsonMoved(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns a boxed Boolean, but never null, since getBoolean supplies false when absent.
		return pref.getBoolean("FIRST_GROUP_JSON_MOVE_2021", false);
	}

	/**
	 * 読み込み済みTemplateバージョン取得
	 * @param context CONTEXT
	 * @param groupName グループ名
	 * @return -1=未読み込み
	 */
	public static int getLoadedTemplateVersion(Context context, String groupName) {

		// パッケージ名も付加
		String name = String.format("loadedTemplateVersion%1$s", groupName);
		// prefixKey from AppSettingsManager is applied on top of the formatted name; getter and
		// setter for one group must both apply it or they address different entries.
		name = AppSettingsManager.getInstance().prefixKey(name);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// -1 marks a group never loaded, so stored versions of 0 and up stay distinguishable from
		// nothing loaded.
		return pref.getInt(name, -1);

	}

	/**
	 * 読み込み済みのGroupバージョン取得
	 * @param context CONTEXT
	 * @param groupName グループ名
	 * @return -1=未読み込み
	 */
	public static int getLoadedGroupVersion(Context context, String groupName) {

		// パッケージ名も付加
		String name = String.format("loadedGroupVersion%1$s", groupName);
		// Builds the same prefixed key as saveLoadedGroupVersion and putLoadedGroupVersion, so all
		// three address one entry per group.
		name = AppSettingsManager.getInstance().prefixKey(name);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// -1 when no version has been saved for the group.
		return pref.getInt(name, -1);

	}

	/**
	 * 読み込み済みのGroupバージョン保存
	 * @param context CONTEXT
	 * @param groupName グループ名
	 * @param version 保存するバージョン
	 */
	public static void saveLoadedGroupVersion(Context context, String groupName, int version) {

		// パッケージ名も付加
		String name = String.format("loadedGroupVersion%1$s", groupName);
		// Same prefixed key as getLoadedGroupVersion; the value is queued by apply.
		name = AppSettingsManager.getInstance().prefixKey(name);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putInt(name, version);
		prefEditor.apply();

	}

	/**
	 * 読み込み済みのGroupバージョン保存
	 * @param prefEditor PreferenceのEditorを直接指定
	 * @param groupName グループ名
	 * @param version バージョン
	 */
	public static void putLoadedGroupVersion(SharedPreferences.Editor prefEditor, String groupName, int version) {

		// パッケージ名も付加
		String name = String.format("loadedGroupVersion%1$s", groupName);
		// Same prefixed key as saveLoadedGroupVersion.
		name = AppSettingsManager.getInstance().prefixKey(name);

		// Only stages the put on the caller's editor; nothing is stored until the caller calls
		// apply or commit, which lets several groups go out in one write.
		prefEditor.putInt(name, version);

	}

	/**
	 * Template表示済みか否か
	 * @param context CONTEXT
	 * @param templateGroupName TemplateGroupの名前
	 * @return true=表示済み
	 */
	public static boolean isTemplateShown(Context context, String templateGroupName) {

		// Unlike the version keys, this name is not passed through prefixKey; the key is just the
		// literal followed by the group name.
		String name = String.format("2021templateShown%1$s", templateGroupName);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(name, false);

	}

	/**
	 * Template表示済みとする
	 * @param context CONTEXT
	 * @param templateGroupName TemplateGroupの名前
	 */
	public static void setTemplateShown(Context context, String templateGroupName) {

		String name = String.format("2021templateShown%1$s", templateGroupName);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		// Only ever writes true, and no method in this class clears it.
		prefEditor.putBoolean(name,true);
		prefEditor.apply();

	}

	/**
	 * Template要求済みとする
	 * @param context CONTEXT
	 * @param templateGroupName TemplateGroupの名前
	 */
	public static void requestTemplate(Context context, String templateGroupName) {

		// Writes under a templateRequested key, separate from the templateShown key used by
		// isTemplateShown and setTemplateShown.
		String name = String.format("2021templateRequested%1$s", templateGroupName);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putBoolean(name,true);
		prefEditor.apply();

	}

	/**
	 * 読み込み済みベースTemplateバージョン取得
	 * @param context CONTEXT
	 * @param groupName GROUP_NAME
	 * @return -1=未読み込み
	 */
	public static int getBaseLoadedTemplateVersion(Context context, String groupName) {

		// パッケージ名も付加
		String name = String.format("baseLoadedTemplateVersion%1$s", groupName);
		// Prefixed like the other version keys; getter and setter must format the name
		// identically.
		name = AppSettingsManager.getInstance().prefixKey(name);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// -1 when no base version has been saved for the group.
		return pref.getInt(name, -1);

	}

	/**
	 * 読み込み済みベースTemplateバージョン保存
	 * @param context CONTEXT
	 * @param groupName グループ名
	 * @param version バージョン
	 */
	public static void setBaseLoadedTemplateVersion(Context context, String groupName, int version) {

		// パッケージ名も付加
		String name = String.format("baseLoadedTemplateVersion%1$s", groupName);
		// Same prefixed key as getBaseLoadedTemplateVersion.
		name = AppSettingsManager.getInstance().prefixKey(name);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putInt(name, version);
		prefEditor.apply();

	}

	/**
	 * 読み込み済みSampleTemplateバージョン取得
	 * @param context CONTEXT
	 * @param groupName TemplateGroupの名前
	 * @return -1=未読み込み
	 */
	public static int getSampleLoadedTemplateVersion(Context context, String groupName) {

		// パッケージ名も付加
		String name = String.format("sampleLoadedTemplateVersion%1$s", groupName);
		// Sample versions use their own literal, so they never overwrite the base or group version
		// of the same group.
		name = AppSettingsManager.getInstance().prefixKey(name);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// -1 when no sample version has been saved.
		return pref.getInt(name, -1);

	}

	/**
	 * 読み込み済みSampleTemplateバージョン保存
	 * @param context CONTEXT
	 * @param groupName グループ名
	 * @param version バージョン
	 */
	public static void setSampleLoadedTemplateVersion(Context context, String groupName, int version) {

		// パッケージ名も付加
		String name = String.format("sampleLoadedTemplateVersion%1$s", groupName);
		// Same prefixed key as getSampleLoadedTemplateVersion.
		name = AppSettingsManager.getInstance().prefixKey(name);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putInt(name, version);
		prefEditor.apply();

	}

	/**
	 * Preferenceを削除
	 */
	private static void removePreference(Context context, String pKey) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		// Removal makes later reads fall back to each reader's default, e.g. null for the date
		// readers.
		prefEditor.remove(pKey);
		prefEditor.apply();
	}

	/**
	 * スタンプ設定読み込み
	 * @param context CONTEXT
	 * @return 読み込みデータ
	 */
	public static CardEditStampItem loadStampItem(Context context) {

		// 格納されているデータを取得
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		CardEditStampItem item = new CardEditStampItem();
		// stampIdentifier is not persisted, so a loaded item always has it null.
		item.stampIdentifier = null;

		// type is stored as a plain int, not encrypted; CardStampItem.DEFAULT_TYPE is used when
		// nothing has been saved.
		item.type = pref.getInt("stampType", CardStampItem.DEFAULT_TYPE);
		// Text fields go through getPrefString, which decrypts and turns a missing entry into an
		// empty string.
		item.address = getPrefString(pref, "address");
		item.name = getPrefString(pref, "familyName");

		// 名前一覧
		List<String> firstNames = new ArrayList<>();
		// Always eight entries in key order, with empty strings for slots never saved, matching
		// the eight keys saveStampItem can write.
		firstNames.add(getPrefString(pref, "firstName1"));
		firstNames.add(getPrefString(pref, "firstName2"));
		firstNames.add(getPrefString(pref, "firstName3"));
		firstNames.add(getPrefString(pref, "firstName4"));
		firstNames.add(getPrefString(pref, "firstName5"));
		firstNames.add(getPrefString(pref, "firstName6"));
		firstNames.add(getPrefString(pref, "firstName7"));
		firstNames.add(getPrefString(pref, "firstName8"));
		item.firstNames = firstNames;

		item.telNumber = getPrefString(pref, "telNumber");
		item.zipCode = getPrefString(pref, "zipCode");

		return item;

	}

	/**
	 * 一時保存スタンプ設定クリア
	 * @param context CONTEXT
	 */
	public static void clearStampItem(Context context) {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();

		// Removes the same thirteen keys saveStampItem writes, in one editor so they are cleared
		// together.
		prefEditor.remove("stampType");
		prefEditor.remove("address");
		prefEditor.remove("familyName");
		prefEditor.remove("firstName1");
		prefEditor.remove("firstName2");
		prefEditor.remove("firstName3");
		prefEditor.remove("firstName4");
		prefEditor.remove("firstName5");
		prefEditor.remove("firstName6");
		prefEditor.remove("firstName7");
		prefEditor.remove("firstName8");
		prefEditor.remove("telNumber");
		prefEditor.remove("zipCode");

		prefEditor.apply();

	}

	/**
	 * スタンプ設定保存
	 * @param context CONTEXT
	 * @param stampItem 保存アイテム
	 */
	public static void saveStampItem(Context context, CardEditStampItem stampItem) {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();

		// Reads through CardEditStampItem's getters while loadStampItem sets its fields directly;
		// both sides must stay in step when fields change.
		prefEditor.putInt("stampType", stampItem.getType());
		// Each text field is encrypted by putPrefString before it is stored.
		putPrefString(prefEditor, "address", stampItem.getAddress());
		putPrefString(prefEditor, "familyName", stampItem.getName());

		// 名前一覧
		List<String> firstNames = stampItem.getFirstNames();
		String[] firstNameKeys = {
				"firstName1",
				"firstName2",
				"firstName3",
				"firstName4",
				"firstName5",
				"firstName6",
				"firstName7",
				"firstName8"
		};
		// The list must hold at most eight names, since a ninth index would run past firstNameKeys
		// and throw ArrayIndexOutOfBoundsException; with fewer names, the higher-numbered keys
		// keep whatever they held before.
		for ( int i = 0; i < firstNames.size(); i++ ) {
			putPrefString(prefEditor, firstNameKeys[i], firstNames.get(i));
		}

		putPrefString(prefEditor, "telNumber", stampItem.getTelNumber());
		putPrefString(prefEditor, "zipCode", stampItem.getZipCode());

		// One apply covers every field, so the record is queued as a single write.
		prefEditor.apply();

	}

	/**
	 * 暗号化された文字列を設定に保存
	 * @param prefEditor 保存対象
	 * @param name キー
	 * @param text 値
	 */
	private static void putPrefString(SharedPreferences.Editor prefEditor, String name, String text) {
		// What reaches the preferences is CryptoUtil's output for the text under encryptKey, not
		// the text as given.
		String enc = CryptoUtil.encryptBlowfishBase64(encryptKey, text);
		prefEditor.putString(name, enc);
	}

	/**
	 * 暗号化された文字列を設定から取り出す
	 * @param pref 設定
	 * @param name キー
	 * @return 取り出された文字列
	 */
	private static String getPrefString(SharedPreferences pref, String name) {
		String text = pref.getString(name, null);
		// A missing entry returns an empty string without calling the decryptor, so absent fields
		// never reach CryptoUtil.
		if ( text == null ) return "";
		// Decryption uses the same encryptKey as putPrefString, the only way the stored text
		// round-trips.
		return CryptoUtil.decryptBlowfishBase64(encryptKey, text);
	}

	/**
	 * 注文パラメータ設定保存
	 * @param context CONTEXT
	 * @param orderParams 注文パラメータ
	 */
	public static void saveOrderParams(Context context, OrderWebViewActivity.OrderParams orderParams) {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();

		// Six fields are written in one apply; loadOrderParams reads the same of_ keys back.
		prefEditor.putString("of_orderIdentifier", orderParams.orderIdentifier);
		prefEditor.putBoolean("of_isSample", orderParams.isTryOrderSample);
		prefEditor.putString("of_sessionId", orderParams.orderSessionId);
		prefEditor.putString("of_appId", orderParams.appId);
		prefEditor.putInt("of_articleId", orderParams.articleId);
		prefEditor.putInt("of_shipType", orderParams.shipType);

		prefEditor.apply();

	}

	/**
	 * 注文パラメータ設定読み込み
	 * @param context CONTEXT
	 * @return 注文パラメータ
	 */
	public static OrderWebViewActivity.OrderParams loadOrderParams(Context context) {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		// A fresh OrderParams is filled on each call; fields never saved keep the defaults given
		// below.
		OrderWebViewActivity.OrderParams op = new OrderWebViewActivity.OrderParams();

		op.orderIdentifier = pref.getString("of_orderIdentifier", null);
		op.isTryOrderSample = pref.getBoolean("of_isSample", false);
		op.orderSessionId = pref.getString("of_sessionId", null);
		// appId defaults to the string -1 and articleId and shipType to the int -1, while
		// orderIdentifier and orderSessionId default to null, so these values mark an empty store.
		op.appId = pref.getString("of_appId", "-1");
		op.articleId = pref.getInt("of_articleId", -1);
		op.shipType = pref.getInt("of_shipType", -1);

		return op;

	}

	/**
	 * petaPhotoチュートリアル済み設定
	 * @param context CONTEXT
	 * @param complete true=済み
	 */
	public static void setPetaPhotoTutorial(Context context, boolean complete) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putBoolean("petaPhotoTutorial", complete);
		prefEditor.apply();
	}

	/**
	 * petaPhotoチュートリアル状況取得
	 * @param context CONTEXT
	 * @return true=済み
	 */
	public static boolean isPetaPhotoTutorial(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// False until setPetaPhotoTutorial(true) has been stored.
		return pref.getBoolean("petaPhotoTutorial", false);
	}

	/**
	 * 次回の起動時にTopのPlaceHolder更新
	 * @param context Context
	 * @param needTopUpdate true=次回起動時にTopのPlaceholder更新
	 */
	public static void setNeedTopUpdateOnNext(Context context, boolean needTopUpdate) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putBoolean("needTopUpdateOnNext", needTopUpdate);
		prefEditor.apply();
	}

	/**
	 * 次回の起動時にTopのPlaceHolder更新
	 * @param context Context
	 */
	public static boolean isNeedTopUpdateOnNext(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// False unless setNeedTopUpdateOnNext(true) was the last write; it is not cleared by
		// reading.
		return pref.getBoolean("needTopUpdateOnNext", false);
	}

	/**
	 * アンケート終了状態設定
	 * @param context Context
	 * @param year 対象年
	 * @param isFinished true=終了済み
	 */
	public static void setSurveyFinished(Context context, int year, boolean isFinished) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		// Per-year key from surveyFinishedKey, e.g. surveyFinished followed by the year's digits.
		prefEditor.putBoolean(surveyFinishedKey(year), isFinished);
		prefEditor.apply();
	}

	/**
	 * アンケート終了状態取得
	 * @param context Context
	 * @param year 対象年
	 */
	public static boolean isSurveyFinished(Context context, int year) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// False for a year never written.
		return pref.getBoolean(surveyFinishedKey(year), false);
	}

	/**
	 * アンケート終了状態設定(2021年)
	 * @param context Context
	 * @param isFinished true=終了済み
	 */
	public static void setSurveyFinishedCurrent(Context context, boolean isFinished) {
		// Pairs with isSurveyFinishedCurrent through the fixed year.
		setSurveyFinished(context, 2021, isFinished);
	}

	/**
	 * アンケート終了状態取得(2021年)
	 * @param context Context
	 */
	public static boolean isSurveyFinishedCurrent(Context context) {
		return isSurveyFinished(context, 2021);
	}

	/**
	 * アンケートメッセージ表示日設定
	 * @param context Context
	 * @param year 対象年
	 * @param date 表示した年月日
	 */
	public static void setSurveyMessageShownDate(Context context, int year, Date date) {
		// 日付文字列を受け取る
		String DATE_FORMAT = "yyyyMMdd";
		// Day-only pattern: the time of day is dropped, so reading back gives local midnight of
		// that day.
		DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		String dateString = dateFormat.format(date);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		// Per-year key from surveyMessageShownDateKey, so each year keeps its own shown date.
		prefEditor.putString(surveyMessageShownDateKey(year), dateString);
		prefEditor.apply();
	}

	/**
	 * アンケートメッセージ表示日取得
	 * @param context Context
	 * @param year 対象年
	 * @return Date
	 */
	public static Date getSurveyMessageShownDate(Context context, int year) {

		// 設定されている日付文字列を取得
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Missing entry returns null before parsing.
		String surveyMessageShownDateString = pref.getString(surveyMessageShownDateKey(year), null);
		if ( surveyMessageShownDateString == null ) return null;

		// 日付文字列を日付に変換して返す
		String DATE_FORMAT = "yyyyMMdd";
		// Same eight-digit day pattern as the setter; a mismatch would make every parse fail and
		// return null.
		DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		try {
			return dateFormat.parse(surveyMessageShownDateString);
		} catch ( ParseException e ) {
			return null;
		}

	}

	/**
	 * アンケートメッセージ表示日設定(2021年)
	 * @param context Context
	 */
	public static void setSurveyMessageShownDateCurrent(Context context, Date date) {
		// Fixed-year form; pairs with getSurveyMessageShownDateCurrent.
		setSurveyMessageShownDate(context, 2021, date);
	}

	/**
	 * アンケートメッセージ表示日取得(2021年)
	 * @param context Context
	 */
	public static Date getSurveyMessageShownDateCurrent(Context context) {
		return getSurveyMessageShownDate(context, 2021);
	}

	/**
	 * レビューメッセージ表示日を設定
	 * @param context Context
	 * @param date 表示した年月日
	 */
	public static void setReviewMessageDate(Context context, Date date) {
		// 日付文字列を受け取る
		String DATE_FORMAT = "yyyyMMdd";
		// Stored as an eight-digit local date with no year in the key, so each call replaces the
		// previous review date.
		DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		String dateString = dateFormat.format(date);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putString("reviewMessageDate", dateString);
		prefEditor.apply();
	}

	/**
	 * レビューメッセージ表示日を取得
	 * @param context Context
	 * @return Date
	 */
	public static Date getReviewMessageDate(Context context) {

		// 設定されている日付文字列を取得
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns null when no review date has been saved or after clearReviewMessageDate.
		String reviewMessageDateString = pref.getString("reviewMessageDate", null);
		if ( reviewMessageDateString == null ) return null;

		// 日付文字列を日付に変換して返す
		String DATE_FORMAT = "yyyyMMdd";
		// Parses with the same day pattern; the result is local midnight of the stored day.
		DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		try {
			return dateFormat.parse(reviewMessageDateString);
		} catch ( ParseException e ) {
			return null;
		}

	}

	/**
	 * レビューダイアログの「Yes」をクリックしたときに対象アプリバージョンを設定
	 * @param context CONTEXT
	 * @param appVersionName アプリバージョン名
	 */
	public static void setReviewMessageAppVersionName(Context context, String appVersionName) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		// The same entry saveAppVersionName writes, so whichever call ran last decides the stored
		// name.
		prefEditor.putString("reviewMessageYesAppVersionName", appVersionName);
		prefEditor.apply();
	}

	/**
	 * レビューダイアログの「Yes」をクリックしたときの対象アプリバージョンを取得
	 * @param context CONTEXT
	 * @return アプリバージョン名
	 */
	public static String getReviewMessageAppVersionName(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Null until setReviewMessageAppVersionName or saveAppVersionName has run.
		return pref.getString("reviewMessageYesAppVersionName", null);
	}

	/**
	 * Topのレビューメッセージ状態を設定
	 * @param context Context
	 * @param isComplete 設定値
	 */
	public static void setReviewMessageOnTop(Context context, boolean isComplete) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putBoolean("reviewMessageOnTop", isComplete);
		prefEditor.apply();
	}

	/**
	 * Topのレビューメッセージ状態を取得
	 * @param context Context
	 * @return 設定値
	 */
	public static boolean isReviewMessageOnTop(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean("reviewMessageOnTop", false);
	}

	/**
	 * トラッカートークン保存
	 * @param context Context
	 * @param token トークン
	 */
	public static void setAdjustTrackerToken(Context context, String token) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putString("adjust_trackerToken", token);
		prefEditor.apply();
	}

	/**
	 * トラッカートークン取得
	 * @param context Context
	 * @return トークン
	 */
	public static String getAdjustTrackerToken(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// The empty-string default keeps the length check below from receiving null when nothing
		// is stored.
		String token = pref.getString("adjust_trackerToken", "");
		if ( token.length() >= 32 ) token = token.substring(0, 31); // 32文字以上は先頭31文字に切り詰め
		// A token of 31 characters or fewer is returned unchanged; e.g. tokens of 32 or 40
		// characters both come back as their first 31.
		return token;
	}

	/**
	 * 直前のSNS連携種別取得
	 * @param context
	 * @return
	 */
	public static int getLastSNSShareType(Context context) {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// 0 when no share type has been saved.
		return pref.getInt("lastSNSShareType", 0);

	}

	/**
	 * 直前のSNS連携種別
	 * @param context
	 * @param shareType
	 */
	public static void setLastSNSShareType(Context context, int shareType) {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putInt("lastSNSShareType", shareType);
		prefEditor.apply();

	}

	/**
	 * 直前のSNS連携日を保存
	 * @param context
	 * @param lastSNSShareDate
	 */
	public static void saveLastSNSShareDate(Context context, Date lastSNSShareDate) {

		// 日付文字列を受け取る
		String DATE_FORMAT = "yyyyMMddHHmmss";
		DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);

		// lastSNSShareDate must be non-null; it is stored with the 14-digit local-time pattern
		// used by the other date writers.
		String lastSnsShareDateString = dateFormat.format(lastSNSShareDate);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putString("lastSNSShareDate", lastSnsShareDateString);
		prefEditor.apply();

	}

	/**
	 * 直前のSNS連携ファイルパスを保存
	 * @param context
	 * @param filePath
	 */
	public static void setLastSNSShareFilePath(Context context, String filePath) {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		// A null filePath removes the entry, so getLastSNSShareFilePath then returns null.
		prefEditor.putString("lastSNSShareFilePath", filePath);
		prefEditor.apply();

	}

	/**
	 * 直前のSNS連携ファイルパスを取得
	 * @param context
	 * @return
	 */
	public static String getLastSNSShareFilePath(Context context) {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Null when no path has been stored.
		return pref.getString("lastSNSShareFilePath", null);

	}

	/**
	 * 保存回数を保存
	 * @param context Context
	 * @param saveCount 保存回数
	 */
	public static void setSaveCount(Context context, int saveCount) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putInt("saveCount", saveCount);
		prefEditor.apply();
	}

	/**
	 * 保存回数を取得
	 * @param context Context
	 * @return 保存回数
	 */
	public static int getSaveCount(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// 0 until setSaveCount stores a value.
		return pref.getInt("saveCount", 0);
	}

	/**
	 * Topレビューメッセージ後の保存回数を保存
	 * @param context Context
	 * @param saveCount 保存回数
	 */
	public static void setSaveCountAfterTopReviewMessage(Context context, int saveCount) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putInt("saveCountAfterTopReviewMessage", saveCount);
		prefEditor.apply();
	}

	/**
	 * Topレビューメッセージ後の保存回数を取得
	 * @param context Context
	 * @return 保存回数
	 */
	public static int getSaveCountAfterTopReviewMessage(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Separate entry from saveCount, so each counter can be reset without touching the other.
		return pref.getInt("saveCountAfterTopReviewMessage", 0);
	}

	/**
	 * Topレビューメッセージ後に注文済みか否か
	 * @param context Context
	 * @return true=注文あり
	 */
	public static boolean isOnceOrderedAfterTopReviewMessage(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// False until setOnceOrderedAfterTopReviewMessage(true) runs; independent of the
		// once-ordered flags stored per year.
		return pref.getBoolean("onceOrderedAfterTopReviewMessage", false);
	}

	/**
	 * Topレビューメッセージ後の注文状態を保存
	 * @param context Context
	 * @param isOrdered true=注文あり
	 */
	public static void setOnceOrderedAfterTopReviewMessage(Context context, boolean isOrdered) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putBoolean("onceOrderedAfterTopReviewMessage", isOrdered);
		prefEditor.apply();
	}

	/**
	 * レビューメッセージ表示日を削除
	 * @param context
	 */
	public static void clearReviewMessageDate(Context context) {
		// Shares removePreference with clearLastUpdateJsonDate, so getReviewMessageDate returns
		// null afterwards.
		removePreference(context, "reviewMessageDate");
	}

	/**
	 * 年賀状保存済み状態を設定
	 * @param context Context
	 * @param onceCardSaved true=保存済み
	 */
	public static void setOnceCardSaved(Context context, boolean onceCardSaved) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putBoolean("onceCardSaved", onceCardSaved);
		prefEditor.apply();
	}

	/**
	 * 年賀状保存済みか否か
	 * @param context Context
	 * @return true=保存済み
	 */
	public static boolean isOnceCardSaved(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// False until setOnceCardSaved(true) has been stored.
		return pref.getBoolean("onceCardSaved", false);
	}

	/**
	 * アンケートメッセージ表示日保存キー作成
	 * @param year 対象年
	 * @return Key
	 */
	private static String surveyMessageShownDateKey(int year) {
		// Combined with the year's digits, e.g. surveyMessageShownDate followed by them; used by
		// both the setter and the getter.
		return "surveyMessageShownDate" + year;
	}

	/**
	 * アンケート終了状態保存キー作成
	 * @param year 対象年
	 * @return Key
	 */
	private static String surveyFinishedKey(int year) {
		// Combined with the year's digits; used by setSurveyFinished and isSurveyFinished so they
		// address one entry per year.
		return "surveyFinished" + year;
	}

	/**
	 * カード保存状態を設定
	 * @param context Context
	 * @param saved true=保存あり
	 */
	public static void setCardSaved(Context context, boolean saved) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = pref.edit();
		// cardSaved is a separate key from onceCardSaved; setting one leaves the other unchanged.
		prefEditor.putBoolean("cardSaved", saved);
		prefEditor.apply();
	}

	/**
	 * 家庭用印刷が使えるか否か
	 * @param context Context
	 * @return true=使える
	 */
	public static boolean isPrintEnabled(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to false when the entry has never been written.
		return pref.getBoolean("printEnabled", false);
	}

}

/*
 * Sends Firebase Analytics events, with every logging method ending in logEventOnce. That method
 * can limit an event to a single send by storing a boolean flag in the default SharedPreferences
 * under a key built from the type and event name. The helper methods only build event names by
 * joining parts with "_" or fill a Bundle with standard Firebase parameter keys before delegating;
 * setUserProperty goes to Firebase directly.
 */
package jp.co.pridavia.yearcard.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.fogl.nenga.R;

public class EventLogSender {
	public enum Type {
		Firebase,
	}

	/**
	 * Example: Type.Firebase and "tutorial_end" give the preference key "Firebase_tutorial_end".
	 */
	private static String buildKey(Type type, String id) {
		return type.name() + "_" + id;
	}

	private static boolean isSentOnce(Context context, Type type, String id) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(buildKey(type, id), false);
	}

	private static void markSent(Context context, Type type, String id) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(buildKey(type, id), true);
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a following isSentOnce in this process already sees the flag.
		editor.apply();
	}

	public static void logEvent(Context context, String eventName) {
		logEventWithParams(context, eventName, null);
	}

	public static void logEventWithParams(Context context, String eventName, Bundle bundle) {
		logEventOnce(context, eventName, bundle, false);
	}

	/**
	 * With once false the flag is neither read nor written. With once true the flag key depends
	 * only on the event name, so the same name sent with different bundles still counts as already
	 * sent.
	 */
	public static void logEventOnce(Context context, String eventName, Bundle bundle, boolean once) {
		boolean canSend = true;
		if (once) {
			if (isSentOnce(context, Type.Firebase, eventName)) {
				canSend = false;
			}
		}

		if (canSend) {
			// send
			FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle);

			// The flag is written only after an actual send, so a skipped call never touches
			// preferences.
			if (once) {
				markSent(context, Type.Firebase, eventName);
			}
		}
	}

	public static void logEventWithSuffix(Context context, String name, String suffix) {
		logEvent(context, name + "_" + suffix);
	}

	public static void logEventWithValue(Context context, String name, String suffix, long value) {
		Bundle bundle = new Bundle();
		bundle.putLong(FirebaseAnalytics.Param.VALUE, value);
		logEventWithParams(context, name + "_" + suffix, bundle);
	}

	/**
	 * Example: category "nenga" with isTrial true is sent as "nenga_otameshi". The order count is
	 * stored as a string under "count_" plus the resource string, and quantity is widened to long.
	 */
	public static void logAddToCart(Context context, String category, boolean isTrial, String itemId, int quantity, EventLog.OrderFlow orderFlow, int orderCount) {
		if (isTrial) {
			category += "_otameshi";
		}

		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
		bundle.putLong(FirebaseAnalytics.Param.QUANTITY, quantity);
		bundle.putString("order_flow", orderFlow.getValue());
		bundle.putString("count_" + context.getString(R.string.order_f_tag_year), Integer.toString(orderCount));

		logEventWithParams(context, FirebaseAnalytics.Event.ADD_TO_CART, bundle);
	}

	public static void logPlainEvent(Context context, String eventName) {
		logEvent(context, eventName);
	}

	public static void logSelectContent(Context context, String contentType, String itemId) {
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
		logEventWithParams(context, FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
	}

	/**
	 * The content type is joined with its suffix, so "banner" and "top" are sent as "banner_top".
	 */
	public static void logSelectContentTyped(Context context, String contentType, String contentTypeSuffix, String itemId) {
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType + "_" + contentTypeSuffix);
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
		logEventWithParams(context, FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
	}

	public static void logSelectContentWithValue(Context context, String contentType, String contentTypeSuffix, String itemId, String value) {
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType + "_" + contentTypeSuffix);
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
		bundle.putString(FirebaseAnalytics.Param.VALUE, value);
		logEventWithParams(context, FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
	}

	public static void setUserProperty(Context context, String key, String value) {
		FirebaseAnalytics.getInstance(context).setUserProperty(key, value);
	}
}

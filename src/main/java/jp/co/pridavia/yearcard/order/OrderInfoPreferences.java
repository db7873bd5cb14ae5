/*
 * Stateless singleton over the private orderInfoPreferences SharedPreferences file; its only
 * operation resets the stored show count to 0.
 */
package jp.co.pridavia.yearcard.order;

import android.content.Context;
import android.content.SharedPreferences;

public class OrderInfoPreferences {

    private static final OrderInfoPreferences instance = new OrderInfoPreferences();

    private OrderInfoPreferences() {
    }

    public static OrderInfoPreferences getInstance() {
        return instance;
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(
                "orderInfoPreferences",
                Context.MODE_PRIVATE
        );
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    public void resetShowCount(Context context) {

        getPreferences(context)
                .edit()
                .putInt("PREFERENCES_KEY_SHOW_COUNT", 0)
                .apply();
    }
}

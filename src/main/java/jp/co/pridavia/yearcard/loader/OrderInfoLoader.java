/*
 * Reads the order parameters on a background thread and copies them into an OrderInfo for the
 * caller. When the parameters come back null, it returns ordering off (0), empty descriptions and
 * an order limit of 1. Every start of loading forces a new load, and onCancelLoad records an
 * accepted cancel in the cancelled flag.
 */
package jp.co.pridavia.yearcard.loader;

import android.app.Activity;
import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.jsondata.bean.OrderParam;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;

public class OrderInfoLoader extends AsyncTaskLoader<OrderInfoLoader.OrderInfo> {

    public static class OrderInfo {
        public int orderEnable;
        public String orderDesc; 
        public String noOrderDesc;
        public int orderLimit;
    }

    private boolean cancelled;

    public OrderInfoLoader(Activity activity) {
        super(activity.getApplicationContext());
        new WeakReference<Activity>(activity);
        this.cancelled = false;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public OrderInfoLoader.OrderInfo loadInBackground() {
        Context context = this.getContext();

        OrderParam orderParam = ParameterLoader.getOrderParam(context);

        OrderInfo info = new OrderInfo();
        // With null parameters, the fixed defaults give the caller non-null descriptions and a
        // limit of 1.
        if (orderParam == null) {
            info.orderEnable = 0;
            info.orderDesc = "";
            info.noOrderDesc = "";
            info.orderLimit = 1;
        } else {
            info.orderEnable = orderParam.orderEnable;
            info.orderDesc = orderParam.orderDesc;
            info.noOrderDesc = orderParam.noOrderDesc;
            info.orderLimit = orderParam.orderLimit;
        }

        return info;
    }

    @Override
    protected boolean onCancelLoad() {
        // The flag is set only when the base loader accepts the cancel.
        boolean cancelled = super.onCancelLoad();
        if (cancelled) {
            this.cancelled = true;
        }
        return cancelled;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        this.forceLoad();
    }
}

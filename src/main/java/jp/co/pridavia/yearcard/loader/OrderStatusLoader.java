package jp.co.pridavia.yearcard.loader;

import android.app.Activity;
import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.db.entity.DBOrderStatusInfo;
import jp.co.pridavia.yearcard.db.model.OrderStatusFacade;
import jp.co.pridavia.yearcard.order.OrderHelper;
import jp.co.pridavia.yearcard.widget.OrderStatusListItem;

/**
 * Builds the order status list off the main thread: each default status row is refreshed with
 * OrderHelper.refreshOrderStatus and wrapped as a list item. A null result means the activity is gone or the
 * load was cancelled.
 */
public class OrderStatusLoader extends AsyncTaskLoader<OrderStatusLoader.Result> {
    private final WeakReference<Activity> activityRef;
    private final int statusCode;
    private boolean cancelled;

    public OrderStatusLoader(Activity activity, int statusCode) {
        // The loader keeps the application context. The activity is held only weakly, so that the
        // load can stop once the activity is gone.
        super(activity.getApplicationContext());
        this.activityRef = new WeakReference<>(activity);
        this.statusCode = statusCode;
        this.cancelled = false;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public Result loadInBackground() {
        // A new task only runs after any cancelled one has finished, so the flag is cleared here.
        this.cancelled = false;
        Activity activity = this.activityRef.get();
        Context context = getContext();

        if (activity == null || isCancelled()) return null;

        OrderStatusFacade orderStatusFacade = new OrderStatusFacade(context);
        List<DBOrderStatusInfo> dbOrderInfo = orderStatusFacade.findDefaultOrderStatuses();
        ArrayList<OrderStatusListItem> items = new ArrayList<>();

        if (activity == null || isCancelled())
            return null;

        // Cancellation is checked again before each row, so a cancel stops the work between rows
        // rather than after the whole list.
        for (DBOrderStatusInfo e : dbOrderInfo) {
            if (activity == null || isCancelled())
                return null;

            OrderHelper.refreshOrderStatus(context, e);

            items.add(new OrderStatusListItem(e));
        }

        Result result = new Result();
        result.items = items;
        result.statusCode = this.statusCode;
        return result;
    }

    @Override
    protected boolean onCancelLoad() {
        boolean result = super.onCancelLoad();
        if (result) {
            // Set only when the superclass accepted the cancel.
            this.cancelled = true;
        }
        return result;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Always starts a fresh load. No earlier result is delivered from a cache.
        forceLoad();
    }

    public static class Result {
        public ArrayList<OrderStatusListItem> items;
        public int statusCode;
    }
}

/*
 * Items arrive already built in the intent, get the application attached, and feed an adapter
 * whose bind callback passes each bound position to a LoaderPool created for this list's id. A
 * reorder tap is gated by the LockKeyManager: key 1 is taken, the row is wrapped in a one-item
 * order list, and an OrderLoader runs under loader id 1 with this activity as its OrderHost. The
 * activity result either passes backTo on to the caller or releases the key.
 */
package jp.co.pridavia.yearcard.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;

import io.fogl.nenga.R;

import java.util.ArrayList;

import jp.co.pridavia.yearcard.LoaderPool;
import jp.co.pridavia.yearcard.OrderCardItem;
import jp.co.pridavia.yearcard.ReOrderCardItem;
import jp.co.pridavia.yearcard.api.CardOrderSubmitter;
import jp.co.pridavia.yearcard.app.OrderLoader;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.TitleBarHelper;
import jp.co.pridavia.yearcard.widget.OrderStatusAdapter;
import jp.co.pridavia.yearcard.widget.OrderStatusListItem;

/**
 * Order history: lists the "items" extra built by OrderStatusLoader. Each bound row queues its
 * thumbnail for the loader pool; reorder sends the row's order through the order pages as a
 * ReOrderCardItem.
 */
public class OrderStatusActivity extends BaseActivity implements OrderHost {

    /**
     * This one lock is shared by reorder taps and the activity result, so while any key is held,
     * further reorder taps are ignored.
     */
    private final LockKeyManager touchLockManager = new LockKeyManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_order_status);

        View rootLayout = getWindow().getDecorView();
        Context context = getApplicationContext();

        TitleBarHelper.layoutTitleBar(context, rootLayout);
        TitleBarHelper.getRightLayout(rootLayout).setVisibility(View.GONE);
        TitleBarHelper.setBackClickListener(rootLayout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityTransitions.finishWithSlideLeft(OrderStatusActivity.this);
            }
        });
        TitleBarHelper.getBackText(rootLayout).setText(R.string.common_title_back_to);
        TitleBarHelper.getTitleText(rootLayout).setText(R.string.order_status_title);

        // The "items" extra must be present, because the loop below dereferences it without a
        // check.
        final ArrayList<OrderStatusListItem> items = getIntent().getParcelableArrayListExtra("items");
        for (OrderStatusListItem item : items) {
            // Every item gets the application before the adapter is created, so binding never sees
            // an item without it.
            item.setApplication((YearCardApplication) getApplication());
        }
        ListView listView = (ListView) findViewById(R.id.list_order_status);
        final LoaderPool thumbnailLoader = new LoaderPool(this, 2, R.id.list_order_status);
        OrderStatusAdapter adapter = new OrderStatusAdapter(this, listView, R.layout.list_order_status, items);
        adapter.setOnBindListener(new OrderStatusAdapter.OnBindListener() {
            @Override
            public void onBound(int position) {
                // The same list object goes to the pool along with the position, so the pool
                // indexes exactly what the adapter shows.
                thumbnailLoader.enqueue(items, position);
            }
        });
        adapter.setItemListener(new OrderStatusAdapter.ItemActionListener() {
            @Override
            public void onReorder(View view, int position, OrderStatusListItem item) {
                startReorder(item);
            }

            // Tracking taps do nothing on this screen.
            @Override
            public void onTracking(View view, int position, OrderStatusListItem item) {
            }
        });
        listView.setAdapter(adapter);
    }

    private void startReorder(OrderStatusListItem item) {
        // A tap that comes while a reorder or its returning result is still pending is dropped.
        if (touchLockManager.isLocked()) {
            return;
        }
        touchLockManager.addLockKey(getRequestCode());
        ArrayList<OrderCardItem> orderItems = new ArrayList<>();
        orderItems.add(new ReOrderCardItem(item));
        // initLoader reuses a loader already registered under id 1 instead of creating a second
        // one.
        LoaderManager.getInstance(this).initLoader(getLoaderId(), null, new OrderLoader(this, this, orderItems, false));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // backTo 1 is passed on to the caller; any other return frees the reorder lock.
        if (data != null && data.getIntExtra("backTo", 0) == 1) {
            Intent result = new Intent();
            result.putExtra("backTo", 1);
            // A fresh intent is used, so only backTo reaches the caller, and any other extras from
            // the returning screen are dropped.
            setResult(RESULT_CANCELED, result);
            ActivityTransitions.finishWithSlideLeft(this);
        } else {
            touchLockManager.removeLockKey(getRequestCode());
        }
    }

    @Override
    public void onOrderDismissed() {
    }

    @Override
    public LockKeyManager getCardView() {
        return touchLockManager;
    }

    /** The reorder lock key and the request code of the order pages and the order web view. */
    @Override
    public int getRequestCode() {
        return 1;
    }

    @Override
    public void openOrder(CardOrderSubmitter.OrderCompletionInfo orderCompletionInfo) {
        // The order web view gets the same request code that serves as the reorder lock key.
        OrderLauncher.openOrderWebView(this, orderCompletionInfo, getRequestCode());
    }

    @Override
    public int getLoaderId() {
        // A fixed id, so only one order loader exists for this activity at a time.
        return 1;
    }

    @Override
    public void setSessionValue(String key, String value) {
    }

    @Override
    public int getItemCount() {
        return 1;
    }
}

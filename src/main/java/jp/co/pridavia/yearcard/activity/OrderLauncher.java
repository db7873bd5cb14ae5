/*
 * Checks an order request and starts it, and opens the order web page for a completed order.
 * startOrderWithNextAction checks, in order, that some items were chosen, that the templates can
 * be ordered, that the item count is within the limit, and that the network is connected. The
 * template check runs only when the order parameters set an enable type. Each failure shows a
 * non-cancelable dialog whose button calls the host's onOrderDismissed and releases the lock key
 * under the host's request code. When every check passes, the items, limit and next action go to a
 * loader driven by CardOrderLoaderCallbacks under the host's loader id.
 */
package jp.co.pridavia.yearcard.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.pridavia.yearcard.OrderCardItem;
import jp.co.pridavia.yearcard.api.CardOrderSubmitter;
import jp.co.pridavia.yearcard.app.CardOrderLoaderCallbacks;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.jsondata.bean.LargeCategoryList;
import jp.co.pridavia.yearcard.jsondata.bean.OrderParam;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateOrderList;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.net.ConnectivityManagerUtil;
import jp.co.pridavia.yearcard.order.OrderHelper;
import jp.co.pridavia.yearcard.util.DialogUtil;

public final class OrderLauncher {

  /**
   * The completion info becomes extras for OrderWebViewActivity, with the close button shown and
   * the sample-order flag off. The activity is started for a result with a slide-from-right
   * transition.
   */
  public static void openOrderWebView(Activity activity, CardOrderSubmitter.OrderCompletionInfo orderCompletionInfo, int requestCode) {
    Intent intent = new Intent(activity, OrderWebViewActivity.class);
    intent.putExtra("url", orderCompletionInfo.entranceUrl);
    intent.putExtra("title", activity.getString(R.string.order_title));
    intent.putExtra("closeButtonVisible", true);
    intent.putExtra("isTryOrderSample", false);
    intent.putExtra("orderIdentifier", orderCompletionInfo.identifier);
    intent.putExtra("orderSessionId", orderCompletionInfo.session);
    intent.putExtra("appId", orderCompletionInfo.aspId);
    intent.putExtra("articleId", orderCompletionInfo.articleId);
    intent.putExtra("shipType", orderCompletionInfo.deliveryForce);
    intent.putExtra("orderType", orderCompletionInfo.orderType);
    ActivityTransitions.startWithSlideRight(activity, intent, requestCode);
  }

  public static void startOrder(AppCompatActivity activity, final OrderHost host, ArrayList<OrderCardItem> orderItems, int count) {
    // Starts with next action 0.
    startOrderWithNextAction(activity, host, orderItems, count, 0);
  }

  public static void startOrderWithNextAction(AppCompatActivity activity, final OrderHost host, final ArrayList<OrderCardItem> orderItems, final int count, final int next) {
    // The dialog button handlers reach the host only through these weak references.
    final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
    final WeakReference<OrderHost> hostRef = new WeakReference<OrderHost>(host);
    Context context = activity.getApplicationContext();
    Resources res = activity.getResources();
    YearCardApplication app = (YearCardApplication)activity.getApplication();

    // An empty selection shows a message and returns without starting a loader.
    if (orderItems.size() == 0) {
      AlertDialog.Builder builder = DialogUtil.createBuilder(activity);
      builder.setMessage(R.string.card_order_select_at_least_one_message);
      builder.setPositiveButton(R.string.common_close, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          Activity currentActivity = activityRef.get();
          OrderHost h = hostRef.get();
          h.onOrderDismissed();
          h.getCardView().removeLockKey(h.getRequestCode());
        }
      });
      // Because the dialog cannot be cancelled, the button is the way to close it, and its handler
      // runs the dismissal and lock release.
      builder.setCancelable(false);
      builder.show();
      return;
    }

    OrderParam orderParam = ParameterLoader.getOrderParam(context);
    boolean noOrders = false;
    // The first item whose comment fails isOrderable stops the loop. For example, with three items
    // where the second fails, the third is never checked.
    if (orderParam.orderEnableType != null) {
      LargeCategoryList categoryList = ParameterLoader.getLargeCategoryList(context);
      TemplateOrderList templateOrderList = ParameterLoader.getTemplateOrderList(context);
      for (OrderCardItem item : orderItems) {
        if (!OrderHelper.isOrderable(context, app, orderParam, categoryList, templateOrderList, item.comment)) {
          noOrders = true;
          break;
        }
      }
    }
    if (noOrders) {
      String msg = res.getString(R.string.card_order_not_enable_template_message);
      AlertDialog.Builder builder = DialogUtil.createBuilder(activity);
      builder.setMessage(msg);
      builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          OrderHost h = hostRef.get();
          h.onOrderDismissed();
          h.getCardView().removeLockKey(h.getRequestCode());
        }
      });
      builder.setCancelable(false);
      builder.show();
      return;
    } else if (orderItems.size() > count) {
      String msg = res.getString(R.string.card_order_select_over_message, count);
      AlertDialog.Builder builder = DialogUtil.createBuilder(activity);
      builder.setMessage(msg);
      builder.setPositiveButton(R.string.common_close, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          OrderHost h = hostRef.get();
          h.onOrderDismissed();
          h.getCardView().removeLockKey(h.getRequestCode());
        }
      });
      builder.setCancelable(false);
      builder.show();
      return;
    } else if (!ConnectivityManagerUtil.isConnected(context)) {
      // ネットワークに接続されていない場合
      AlertDialog.Builder builder = DialogUtil.createBuilder(activity);
      builder.setMessage(R.string.card_order_not_connected);
      builder.setPositiveButton(R.string.common_close, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          OrderHost h = hostRef.get();
          h.onOrderDismissed();
          h.getCardView().removeLockKey(h.getRequestCode());
        }
      });
      builder.setCancelable(false);
      builder.show();
      return;
    }

    // If a loader with this id already exists, initLoader reuses it, and these new arguments are
    // not applied.
    Bundle args = new Bundle();
    args.putParcelableArrayList("orderCardItems", orderItems);
    args.putInt("orderLimit", count);
    args.putInt("nextAction", next);
    LoaderManager.getInstance(activity).initLoader(
        host.getLoaderId(),
        args,
        new CardOrderLoaderCallbacks(activity, host)
    );
  }

  /**
   * Does the same as startOrder, with next action 0.
   */
  public static void requestOrder(AppCompatActivity activity, OrderHost host, ArrayList<OrderCardItem> orderItems, int count) {
    startOrder(activity, host, orderItems, count);
  }
}

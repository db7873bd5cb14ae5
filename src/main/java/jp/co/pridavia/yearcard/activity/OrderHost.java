/*
 * Gives the order launcher access to its calling screen: a dismissal notice, the lock holder and
 * request code to release, and the loader id.
 */
package jp.co.pridavia.yearcard.activity;

import jp.co.pridavia.yearcard.api.CardOrderSubmitter;
import jp.co.pridavia.yearcard.view.LockKeyManager;

public interface OrderHost {

  void onOrderDismissed();

  LockKeyManager getCardView();

  int getRequestCode();

  void openOrder(CardOrderSubmitter.OrderCompletionInfo orderCompletionInfo);

  int getLoaderId();

  void setSessionValue(String key, String value);

  int getItemCount();
}

/*
 * Base for home screens that share a lock-key overlay and loading flags. It can start the template
 * loader with category indexes parsed from strings, open friend invitation when online (or show a
 * dialog that removes lock key 11), and open the information page in a web view after adding lock
 * key 12.
 */
package jp.co.pridavia.yearcard.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.activity.friendinvite.FriendInviteStartActivity;
import jp.co.pridavia.yearcard.app.TemplateLoaderCallbacks;
import jp.co.pridavia.yearcard.jsondata.bean.LargeCategoryList;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.net.ConnectivityManagerUtil;
import jp.co.pridavia.yearcard.view.LockKeyManager;

public abstract class BaseHomeActivity extends BaseActivity {

    protected LockKeyManager homeOverlay = null;
    protected boolean hasPendingLoad = false;
    protected boolean isLoading = false;

    protected boolean isRefreshing = false;

    protected String titleText = null;
    protected String subtitleText = null;
    /**
     * The first dot-separated part of childList is looked up by JSON name, and thumbIndex is
     * turned from 1-based to 0-based. For "abc.def" and "3" this gives the index of "abc" and
     * child 2; a null argument leaves its index at -1, and a non-numeric thumbIndex makes parseInt
     * throw.
     */
    protected void startCategoryLoader(String childList, String thumbIndex) {
        int largeCategoryIndex = -1;
        int childCategoryIndex = -1;
        LargeCategoryList categoryTitleList = ParameterLoader.getLargeCategoryList(getApplicationContext());

        if (childList != null) {
            String[] stringArray = childList.split("\\.");
            if (stringArray.length > 0) {
                String categoryJsonKey = stringArray[0];
                largeCategoryIndex = categoryTitleList.getChildCategoryIndexByJsonName(categoryJsonKey);
            }
        }

        if (thumbIndex != null) {
            childCategoryIndex = Integer.parseInt(thumbIndex) - 1;
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("isTryMode", false);
        bundle.putInt("requestCode", 1);
        bundle.putInt("touchLockManagerKey", 1);
        bundle.putInt("largeCategoryIndexKey", largeCategoryIndex);
        bundle.putInt("childCategoryIndexKey", childCategoryIndex);
        // Uses loader id 2; initLoader reuses a loader that already exists under that id.
        LoaderManager.getInstance(this).initLoader(2, bundle,
                new TemplateLoaderCallbacks(this, null));
    }

    protected void showFriendInvite() {
        if (ConnectivityManagerUtil.isConnected(this) == true) {
            final Context context = getApplicationContext();
            final Intent intent = new Intent(context, FriendInviteStartActivity.class);
            ActivityTransitions.startWithSlideRight(this, intent, 18);

        } else {
            AlertDialog.Builder alertDialogBuilder = createDialogBuilder();
            alertDialogBuilder
                    .setMessage(R.string.common_network_connect_failed_message)
                    .setPositiveButton(
                            R.string.common_close,
                            (di, which) -> homeOverlay.removeLockKey(11)
                    );
            // Not cancelable, so the close button, which removes lock key 11, is the only way out.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.show();
        }
    }

    protected void openFesInfo() {
        // The lock key is added before the web screen starts; it is not removed here.
        homeOverlay.addLockKey(12);

        final Context context = getApplicationContext();
        final Resources resources = context.getResources();
        final String url = resources.getString(R.string.url_fes_info);
        final String title = resources.getString(R.string.faq_title);
        final Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("titleType", 9);
        intent.putExtra("finishViewEffect", 0);

        ActivityTransitions.startWithSlideRight(this, intent, 18);
    }
}

/*
 * Refreshes the downloaded template bases for every saved card on a background thread. It reads
 * each card's template name and stored download info from the card table. When no info is stored,
 * or fromJson returns null, it builds the info from the template id. The de-duplicated list then
 * goes to TemplateVersions with a Cancellable tied to the volatile cancelled flag. The result
 * carries only the constructor's mode, whatever the refresh outcome.
 */
package jp.co.pridavia.yearcard.loader;

import android.app.Activity;
import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.pridavia.yearcard.Cancellable;
import jp.co.pridavia.yearcard.db.entity.DBCard;
import jp.co.pridavia.yearcard.db.model.CardTableAccessor;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateDownloadInfo;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateVersions;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;

public class DownloadInfoLoader extends AsyncTaskLoader<DownloadInfoLoader.DownloadInfoResult> {

    /*
     * ----------------------------------------------------------------------
     * Result
     */

    public static class DownloadInfoResult {
        /**
         * Holds the constructor's mode value unchanged.
         */
        public int mode;
    }

    /*
     * ----------------------------------------------------------------------
     * member fields
     */

    private final int mode;

    private volatile boolean cancelled;

    public DownloadInfoLoader(Activity activity, int mode) {
        super(activity.getApplicationContext());
        new WeakReference<Activity>(activity);
        this.mode = mode;
        this.cancelled = false;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public DownloadInfoResult loadInBackground() {
        Context context = this.getContext();

        CardTableAccessor accessor = new CardTableAccessor(context);

        // Only the listed columns are loaded; if the accessor returns null, the refresh is skipped
        // and the result is still returned.
        List<DBCard> cards = accessor.findCards(
                "identifier",
                "lastUpdateDate",
                "templateStringID",
                "enhanced", "dl_info");
        if (cards != null) {
            List<String> templateIds = new ArrayList<>();
            List<TemplateDownloadInfo> infoItems = new ArrayList<>();
            for (int i = 0, c = cards.size(); i < c; i += 1) {
                DBCard card = cards.get(i);
                // Maps each card's stored template string to its common template name, which is
                // also the key looked up in resultMap.
                String templateId = ParameterLoader.getCommonTemplateName(context, card.templateStringID);
                TemplateDownloadInfo item = null;
                // Stored JSON is used only when it is non-null and non-empty.
                if (card.dlInfo != null && card.dlInfo.isEmpty() == false) {
                    item = TemplateDownloadInfo.fromJson(card.dlInfo);
                }
                if (item == null) {
                    item = TemplateVersions.createDownloadInfo(context, templateId);
                }
                // contains relies on TemplateDownloadInfo's equals, so duplicates are dropped only
                // as far as that method treats them as equal.
                if (infoItems.contains(item) == false)
                    infoItems.add(item);
                if (templateIds.contains(templateId) == false)
                    templateIds.add(templateId);
            }

            Map<String, TemplateVersions.RefreshTemplateBaseResultItem> resultMap = new HashMap<>();
            // The refresh outcome per template id goes into resultMap, and the callback lets the
            // refresh stop once the loader is cancelled.
            TemplateVersions.refreshTemplateBaseIfNeedFromDownloadInfo(context, infoItems, resultMap, null, new Cancellable() {
                @Override
                public boolean isCancelled() {
                    return DownloadInfoLoader.this.cancelled;
                }
            });

            for (String templateId : templateIds) {
                TemplateVersions.RefreshTemplateBaseResultItem resultItem = resultMap.get(templateId);
                if (resultItem == null || resultItem.isSuccess() == false) break;
            }
        }
        DownloadInfoResult result = new DownloadInfoResult();

        result.mode = this.mode;

        return result;
    }

    @Override
    protected boolean onCancelLoad() {
        // The flag is set only when the base loader accepts the cancel, so the refresh callback
        // sees it.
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

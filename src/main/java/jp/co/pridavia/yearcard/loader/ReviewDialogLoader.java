/*
 * Gathers, off the main thread, the texts and flags for a review prompt dialog. These are a stored
 * preference flag, the alert texts of review parameter type4, and a presentEnable value taken from
 * the app flag list. The constructor's flag and count pass straight through into the result, with
 * flag becoming dismissable. Each start forces a fresh load, and the result of a cancelled load is
 * discarded.
 */
package jp.co.pridavia.yearcard.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.jsondata.bean.AppFlagList;
import jp.co.pridavia.yearcard.jsondata.bean.ReviewParam;
import jp.co.pridavia.yearcard.prefs.AppPrefs;

public class ReviewDialogLoader extends AsyncTaskLoader<ReviewDialogLoader.ReviewDialogData> {
    private final boolean flag;
    private final int count;
    private final int requestCode;
    private boolean cancelled;

    public ReviewDialogLoader(Context context, boolean flag, int count, int requestCode) {
        super(context);
        this.flag = flag;
        this.count = count;
        this.requestCode = requestCode;
        this.cancelled = false;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public ReviewDialogData loadInBackground() {
        Context context = getContext();

        // The reviewed field is taken from the isPresentReleased preference.
        boolean reviewed = AppPrefs.isPresentReleased(context);

        ReviewParam reviewParam = ParameterLoader.getReviewParam(context);
        ReviewParam.TypeData typeData = reviewParam.type4;

        String alertTitle = typeData.alertTitle;
        String alertMessage = typeData.alertMessage;
        String alertOKButton = typeData.alertOKButton;
        String alertLaterButton = typeData.alertLaterButton;

        // presentEnable stays 0 when the flag list is missing or reviewEnable is not 1. For
        // example, reviewEnable 1 with presentEnable 2 gives 2, and reviewEnable 0 gives 0.
        int presentEnable = 0;
        AppFlagList appFlagList = ParameterLoader.getAppFlagList(context);
        if (appFlagList != null) {
            if (appFlagList.reviewEnable == 1) {
                presentEnable = appFlagList.presentEnable;
            }
        }

        ReviewDialogData data = new ReviewDialogData();
        data.presentEnable = presentEnable;
        data.alertTitle = alertTitle;
        data.alertMessage = alertMessage;
        data.okButtonText = alertOKButton;
        data.laterButtonText = alertLaterButton;
        data.reviewed = reviewed;
        data.dismissable = flag;
        data.count = count;

        return data;
    }

    @Override
    protected boolean onCancelLoad() {
        boolean cancelFlag = super.onCancelLoad();
        // Recorded only when the base class confirms the cancel.
        if (cancelFlag) {
            cancelled = true;
        }
        return cancelFlag;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Always reloads on start, so the preference and parameter values are read again each
        // time.
        forceLoad();
    }

    @Override
    public void onCanceled(ReviewDialogData data) {
    }

    /**
     * Plain holder passed to the loader callback; all fields are filled in loadInBackground.
     */
    public static class ReviewDialogData {
        public int presentEnable;
        public String alertTitle;
        public String alertMessage;
        public String okButtonText;
        public String laterButtonText;
        public boolean reviewed;
        public boolean dismissable;
        public int count;
    }
}

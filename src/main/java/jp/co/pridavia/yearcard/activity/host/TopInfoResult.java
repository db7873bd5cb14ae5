/*
 * Holder for what TopInfoLoader returns to the top screen; each field keeps its default unless the
 * loader sets it.
 */
package jp.co.pridavia.yearcard.activity.host;

import android.graphics.Bitmap;

import java.util.Map;

import jp.co.pridavia.yearcard.jsondata.bean.TopInfoList;

public class TopInfoResult {
    public Map<String, Bitmap> bitmaps;
    public TopInfoList topInfo;
    /**
     * Null unless the load returned after a failed or cancelled sync; then it holds
     * downloadResult.
     */
    public Integer downloadProgress;
    public boolean updateAvailable = false;
    public String alertTitle;
    public String alertMessage;
    public String alertButtonTitle;
    public boolean hasNotices = false;
    public boolean showTutorial = false;
    public boolean reviewRequested = false;
    public boolean showReview = false;
    public boolean hasIdentifier = false;
    public boolean offline = false;
}

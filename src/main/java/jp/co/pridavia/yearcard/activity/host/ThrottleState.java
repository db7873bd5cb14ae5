/*
 * Tracks refresh and access-count state against a fixed 30-minute window (30 * 60 * 1000 =
 * 1,800,000 ms). The public fields are written directly by callers, and the methods only read them
 * against the current time. setLastTime restarts the refresh window, and lastUpdateResult is
 * compared with 99 to decide whether the last update finished.
 */
package jp.co.pridavia.yearcard.activity.host;

/**
 * スロットリング状態
 */
public class ThrottleState {
    /** 前回の更新時刻 */
    private long lastTime = 0;

    /** アクセス回数の基準時刻 */
    public long countTime = 0;

    /** アクセス回数 */
    public int count = 0;

    /** 無効化フラグ */
    public boolean disabled;

    /** 前回の更新結果 */
    public int lastUpdateResult = 0;

    /** 更新中フラグ */
    private boolean updating = false;



    /** 前回の更新から30分を超えていればtrue (無効化時は常にfalse) */
    public boolean shouldRefresh() {
        if (disabled) {
            return false;
        }
        // lastTime starts at 0, so the first check after construction returns true unless disabled
        // is set.
        return System.currentTimeMillis() - lastTime > (30 * 60 * 1000);
    }

    /** 30分を超えたか、前回の更新が完了していなければtrue (完了は99) */
    public boolean isUpdateNeeded() {
        // Even when disabled makes shouldRefresh false, a lastUpdateResult other than 99 (for
        // example the initial 0) still makes this true.
        return shouldRefresh() || lastUpdateResult != 99;
    }

    /**
     * 30分以内のアクセス回数を取得
     * @return 回数
     */
    public int getCount() {
        // The stored count is not cleared here. Once countTime is more than 1,800,000 ms old, the
        // same count simply reads as 0 until a caller resets count and countTime.
        return System.currentTimeMillis() - countTime > (30 * 60 * 1000) ? 0 : count;
    }

    /**
     * 無効化フラグを設定する
     *
     * @param disabled 無効化フラグ
     */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * 更新中フラグを設定する
     *
     * @param updating 更新中フラグ
     */
    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    /**
     * 前回の更新結果を取得
     * @return 更新結果
     */
    public int getDownloadStatus() {
        return lastUpdateResult;
    }

    /**
     * 前回の更新時刻を現在時刻に設定する
     */
    public void setLastTime() {
        lastTime = System.currentTimeMillis();
    }
}

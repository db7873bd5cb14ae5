package jp.co.pridavia.yearcard.jsondata.bean;

import android.content.Context;

import com.amazonaws.services.s3.AmazonS3;

import java.util.concurrent.CountDownLatch;

import jp.co.pridavia.yearcard.Cancellable;

/**
 * Wraps the arguments of GroupVersions.downloadGroup so the call can be handed to a thread or
 * executor as a Runnable. Every field is final and passed through unchanged.
 */
public final class RefreshGroupsRunnable
implements Runnable {
    public final boolean forceRefresh;
    public final String groupKey;
    public final String groupVersion;
    public final AmazonS3 s3Client;
    public final CountDownLatch latch;
    public final Cancellable dataLoader;
    public final String bucketName;
    public final Context context;
    public final Integer maxRetries;
    public final GroupVersions.RefreshGroupsListener listener;
    public final int retryDelay;

    public RefreshGroupsRunnable(boolean forceRefresh, String groupKey, String groupVersion, AmazonS3 amazonS3, CountDownLatch countDownLatch, Cancellable cancellable, String bucketName, Context context, Integer maxRetries, GroupVersions.RefreshGroupsListener refreshGroupsListener, int retryDelay) {
        this.forceRefresh = forceRefresh;
        this.groupKey = groupKey;
        this.groupVersion = groupVersion;
        this.s3Client = amazonS3;
        this.latch = countDownLatch;
        this.dataLoader = cancellable;
        this.bucketName = bucketName;
        this.context = context;
        this.maxRetries = maxRetries;
        this.listener = refreshGroupsListener;
        this.retryDelay = retryDelay;
    }

    @Override
    public final void run() {
        // The argument order must match the downloadGroup parameter list. Several parameters share
        // types, so a swap would still compile.
        GroupVersions.downloadGroup(this.forceRefresh, this.groupKey, this.groupVersion, this.s3Client, this.latch, this.dataLoader, this.bucketName, this.context, this.maxRetries, this.listener, this.retryDelay);
    }
}

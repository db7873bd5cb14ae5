/*
 * Runs one batch of image uploads at a time on AsyncTask's thread pool and reports each file's
 * outcome to a listener. upload starts one UploadTask per file. Each task reports back on the main
 * thread through onTaskFinished or onTaskCancelled, which remove it from the shared tasks list and
 * clear allSucceeded on a failure or cancellation. When the list empties, onAllFinished is posted
 * with the batch result.
 */
package jp.co.pridavia.yearcard.upload;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import jp.co.pridavia.yearcard.address.api.AddressApiService;
import jp.co.pridavia.yearcard.util.AddressUtil;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

public class UploadManager {
	private static UploadManager instance;
	private List<AsyncTask> tasks;
	private List<File> files;
	private boolean allSucceeded;
	private UploadListener listener;
	private Executor executor;

	private UploadManager() {
		tasks = new ArrayList<>();
		allSucceeded = true;
		executor = AsyncTask.THREAD_POOL_EXECUTOR;
	}

	public static UploadManager getInstance() {
		if (instance == null) {
			instance = new UploadManager();
		}
		return instance;
	}

	/**
	 * tasks and listener are cleared right after cancelling, so the onCancelled callbacks that
	 * follow find no listener and nothing to remove, and no onAllFinished is sent.
	 */
	public void cancelAll() {
		if (!hasRunningTasks()) {
			return;
		}
		allSucceeded = false;
		for (AsyncTask task : tasks) {
			task.cancel(true);
		}
		tasks.clear();
		listener = null;
	}

	void onTaskCancelled(UploadTask task) {
		if (listener != null) {
			listener.onFileCancelled(task.file);
		}
		allSucceeded = false;
		tasks.remove(task);
	}

	void onTaskFinished(UploadTask task, boolean succeeded) {
		if (!succeeded) {
			allSucceeded = false;
		}
		tasks.remove(task);

		if (listener != null) {
			if (succeeded) {
				listener.onFileSucceeded(task.file);
			} else {
				listener.onFileFailed(task.file);
			}
		}

		// onAllFinished fires 1500 ms after the last task ends. The Runnable uses the listener
		// and result captured when it is posted.
		if (tasks.isEmpty() && listener != null) {
			final UploadListener finishedListener = listener;
			final boolean finishedResult = allSucceeded;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					finishedListener.onAllFinished(finishedResult);
					// The listener is cleared only if no new batch installed another listener or
					// started tasks during the delay.
					if (listener == finishedListener && tasks.isEmpty()) {
						listener = null;
					}
				}
			}, 1500);
		}
	}

	public boolean hasRunningTasks() {
		return (tasks.size() > 0);
	}

	/**
	 * The call is ignored while a batch runs; an empty array starts no task, so the listener
	 * receives no callback at all.
	 */
	public void upload(Context context, String prefix, File[] files, UploadListener listener) {
		if (hasRunningTasks()) {
			return;
		}
		this.files = Arrays.asList(files);
		this.listener = listener;
		allSucceeded = true;
		for (File file : this.files) {
			UploadTask task = new UploadTask(context, prefix, file);
			tasks.add(task);
			task.executeOnExecutor(executor);
		}
	}

	public interface UploadListener {
		void onFileStarted(File file);
		void onFileFailed(File file);
		void onFileSucceeded(File file);
		void onFileCancelled(File file);
		void onAllFinished(boolean allSucceeded);
	}

	private class UploadTask extends AsyncTask<Object, Void, Boolean> {

		WeakReference<Context> contextRef;
		File file;
		String category;

		private UploadTask(Context context, String category, File file) {
			this.contextRef = new WeakReference<>(context);
			this.file = file;
			this.category = category;
		}

		@Override
		protected Boolean doInBackground(Object... objects) {
			Context context = contextRef.get();
			if (context == null) {
				return false;
			}
			RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data"), file);
			MultipartBody.Part multipart = MultipartBody.Part.createFormData("image", file.getName(), body);
			OkHttpClient.Builder builder = AddressUtil.newHttpClientBuilder();
			RetryInterceptor retryInterceptor = new RetryInterceptor(3);
			builder.addInterceptor(retryInterceptor);
			AddressApiService api = AddressUtil.createAddressApiWithClient(builder);
			try {
				int code = api.uploadImage(AddressUtil.getAuthToken(context), category, multipart).execute().code();
				return (code == 200 || code == 201);
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			onTaskFinished(this, aBoolean.booleanValue());
		}

		@Override
		protected void onCancelled() {
			onTaskCancelled(this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// This runs on the main thread before doInBackground, so onFileStarted comes before
			// that file's result callback.
			if (listener != null) {
				listener.onFileStarted(file);
			}
		}
	}
}

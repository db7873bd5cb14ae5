package jp.co.pridavia.yearcard.upload;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Repeats the same request on the chain. With maxRetries 3, the request is sent at most 4 times.
 * An IOException from proceed is not retried.
 */
public class RetryInterceptor implements Interceptor {

	private int maxRetries;

	public RetryInterceptor(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	@Override
	public Response intercept(Chain chain) throws IOException {
		Request request = chain.request();
		Response response = chain.proceed(request);
		int retryCount = 0;
		// Re-sends the request at most maxRetries more times until the response passes the check
		while (!response.isSuccessful() && retryCount < maxRetries) {
			retryCount++;
			// Each discarded response is closed before the next attempt so its connection is
			// released.
			response.close();
			response = chain.proceed(request);
		}
		return response;
	}
}

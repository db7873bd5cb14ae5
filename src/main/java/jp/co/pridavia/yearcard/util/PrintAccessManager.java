/*
 * Supplies the multi-print access key. requestMultiPrintAccessKey returns a key cached in the
 * default SharedPreferences. If none is cached, it calls getUsableAccount on a lazily built
 * Retrofit SfiApiService, stores the result and delivers it through AccessKeyCallback. The single
 * instance holds the service, while the read and save methods are static and need no instance. A
 * stored value of -1 means no key.
 */
package jp.co.pridavia.yearcard.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;

import jp.co.pridavia.yearcard.api.SfiApiService;
import jp.co.pridavia.yearcard.api.data.MultiPrintUsableAccountResult;
import jp.co.pridavia.yearcard.upload.RetryInterceptor;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * プリント注文の際に必要なアクセスキーを取り扱うクラスです
 */
public class PrintAccessManager {

  /**
   * Created on the first getInstance call and reused afterwards.
   */
  private static PrintAccessManager instance;

  // 印刷用アクセスキー（マルチプリント）
  private static final String MULTI_PRINTS_ACCESS_KEY = "MULTI_PRINTS_ACCESS_KEY";

  /**
   * Built on the first getApiService call and reused by every later request.
   */
  private SfiApiService apiService = null;

  /**
   * singleton
   */
  private PrintAccessManager() {
  }

  /**
   * APIサービスクラスを取得します。
   *
   * @param clientBuilder OkHttpクライアントのビルダー
   * @return APIサービスクラス
   */
  private static SfiApiService createApiService(OkHttpClient.Builder clientBuilder) {
    return buildApiService(clientBuilder, null);
  }

  /**
   * A null gson falls back to a default Gson instance, as createApiService relies on.
   */
  private static SfiApiService buildApiService(OkHttpClient.Builder clientBuilder,
      Gson gson) {
    OkHttpClient client = clientBuilder.build();
    // The base URL is fixed, so every SfiApiService call resolves against this host.
    Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
        .baseUrl("https://api.card-service.example")
        .client(client);

    if (gson == null) {
      gson = new Gson();
    }
    retrofitBuilder.addConverterFactory(GsonConverterFactory.create(gson));

    return retrofitBuilder.build().create(SfiApiService.class);
  }

  public static OkHttpClient.Builder newClientBuilder() {
    return new OkHttpClient.Builder();
  }

  /**
   * 保存済みの印刷用アクセスキーを取出します（マルチプリント）。
   *
   * @param context Context
   * @return アクセスキー
   */
  public static int getMultiPrintAccessKey(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // -1 is the no-key sentinel that requestMultiPrintAccessKey tests before going to the network.
    int key = prefs.getInt(MULTI_PRINTS_ACCESS_KEY, -1);
    return key;
  }

  /** singletonインスタンスの取得 */
  public static PrintAccessManager getInstance() {
    if (instance == null) {
      instance = new PrintAccessManager();
    }
    return instance;
  }

  /**
   * 印刷用アクセスキーを保存します（マルチプリント）。
   *
   * @param context Context
   * @param key 保存するアクセスキー
   */
  public static boolean saveMultiPrintAccessKey(Context context, int key) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.edit().putInt(MULTI_PRINTS_ACCESS_KEY, key).commit();
  }

  /**
   * プリント問い合わせに必要なアクセスキーを取得します
   *
   * @param context
   * @param callback
   */
  public void requestMultiPrintAccessKey(final Context context, AccessKeyCallback callback) {
    // 保存済みのキーがないかを確認しつつ、なければAPIアクセスする
    final int savedKey = PrintAccessManager.getMultiPrintAccessKey(context);

    // With a saved key, the callback runs synchronously and no request is made.
    if (savedKey != -1) {
      callback.onAccessKey(savedKey);
      return;
    }

    // APIから印刷用アクセスキーを取得（マルチプリント）
    Call<MultiPrintUsableAccountResult> call = getApiService().getUsableAccount();
    call.enqueue(new Callback<MultiPrintUsableAccountResult>() {
      @Override
      public void onResponse(
          Call<MultiPrintUsableAccountResult> call,
          Response<MultiPrintUsableAccountResult> response) {
        final int status = response.code();
        // Only 200 counts as success; any other status, 201 included, calls onFailure and stores
        // nothing.
        if (status != 200) {
          callback.onFailure();
          return;
        }
        MultiPrintUsableAccountResult result = response.body();
        // マルチプリントアクセスキーを保存
        PrintAccessManager.saveMultiPrintAccessKey(context, result.multiPrintAccessKey);
        callback.onAccessKey(result.multiPrintAccessKey);
      }

      @Override
      public void onFailure(Call<MultiPrintUsableAccountResult> call, Throwable t) {
        // A transport failure also ends in onFailure, so callers see one failure path for both
        // cases.
        callback.onFailure();
      }
    });
  }

  public SfiApiService getApiService() {
    if (apiService == null) {
      OkHttpClient.Builder clientBuilder = newClientBuilder();
      // A RetryInterceptor built with 3 is attached to every request sent through this service.
      clientBuilder.addInterceptor(new RetryInterceptor(3));
      apiService = createApiService(clientBuilder);
    }
    return apiService;
  }

  public interface AccessKeyCallback {
    void onAccessKey(int key);
    void onFailure();
  }
}

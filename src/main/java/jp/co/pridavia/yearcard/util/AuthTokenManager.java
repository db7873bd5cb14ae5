/*
 * Keeps one authentication token in the default SharedPreferences and issues it on demand.
 * ensureAuthToken reports success at once when a token is stored. Otherwise it checks the
 * connection, calls createUser through Retrofit asynchronously, saves the returned token and then
 * reports through AuthCallback. Callers should read getAuthToken only after onSuccess, because
 * until then no token may be stored.
 */
package jp.co.pridavia.yearcard.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import jp.co.pridavia.yearcard.address.api.data.AuthToken;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AuthTokenManager {

  /**
   * 認証トークンがなければユーザー登録を行い取得します
   */
  public static void ensureAuthToken(final Context context, final AuthCallback callback) {
    // A stored token short-circuits everything: onSuccess runs synchronously on the caller's
    // thread, and no network call is made.
    if (hasAuthToken(context)) {
      callback.onSuccess();
    } else {
      // When the connection check fails, onCancel is called and no request is sent.
      if (!AddressUtil.checkConnectionWithDialog(context)) {
        callback.onCancel();
        return;
      }
      Call<AuthToken> call = AddressUtil.createAddressApi().createUser("1", "0");
      call.enqueue(new Callback<AuthToken>() {
        @Override
        public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
          int httpStatus = response.code();
          // Both 200 and 201 are treated as a successful registration; the body's token is saved
          // before onSuccess, so the callback can already read it.
          if (httpStatus == 200 || httpStatus == 201) {
            AuthToken data = response.body();
            saveAuthToken(context, data.authenticationToken);
            callback.onSuccess();
          } else {
            // NOT 201 ...
            AddressUtil.showApiBusyMessage(context);
            callback.onCancel();
          }
        }

        @Override
        public void onFailure(Call<AuthToken> call, Throwable t) {
          // A transport failure reports onCancel without calling showApiBusyMessage, unlike a
          // non-success status.
          callback.onCancel();
        }
      });
    }
  }

  public interface AuthCallback {
    void onSuccess();
    void onCancel();
  }

  // ユーザーごとの認証トークン
  private static final String USER_AUTH_TOKEN_KEY = "USER_AUTH_TOKEN_KEY";

  /**
   * 認証トークンを取得します（ユーザー登録済みの場合）
   *
   * @param context Context
   * @return 認証トークン
   */
  public static String getAuthToken(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // Returns null when nothing has been saved, which is the condition hasAuthToken tests.
    String exists = prefs.getString(USER_AUTH_TOKEN_KEY, null);
    return exists;
  }

  public static boolean hasAuthToken(Context context) {
    return getAuthToken(context) != null;
  }

  /**
   * 認証トークンを保存します
   *
   * @param context Context
   * @param token 保存する認証トークン（ユーザー登録による発行）
   */
  public static boolean saveAuthToken(Context context, String token) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // commit writes synchronously and returns whether the write succeeded.
    return prefs.edit().putString(USER_AUTH_TOKEN_KEY, token).commit();
  }

}

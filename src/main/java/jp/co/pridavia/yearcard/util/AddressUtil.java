/*
 * Helpers for the address feature: preference flags for email authentication and term approval,
 * files kept in an "Address" subdirectory of the app cache or files directory, alert dialogs for
 * API and network errors, and Retrofit construction of AddressApiService. Files are normally
 * written to the cache directory first and later moved into the files directory with
 * copyFilesToFilesDir, so createDirectories must have run before paths from buildFilePath are
 * written. Error display falls back to the busy message whenever no server message can be found.
 */
package jp.co.pridavia.yearcard.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;

import io.fogl.nenga.R;

import java.io.File;
import java.util.regex.Pattern;

import jp.co.pridavia.yearcard.address.api.AddressApiService;
import jp.co.pridavia.yearcard.address.api.data.BaseResult;
import jp.co.pridavia.yearcard.jsondata.bean.AddressInputAgent;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.net.ConnectivityManagerUtil;
import jp.co.pridavia.yearcard.storage.FileUtil;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AddressUtil {
    /**
     * Fixed width and height pair in pixels, exposed for callers that size images to it.
     */
    public static final Point POSTCARD_SIZE = new Point(1230, 1748);

    /**
     * The filter matches both upload actions, so one receiver sees either the cancel or the finish
     * signal; these actions reach it through sendLocalBroadcast, which delivers only inside this
     * app process.
     */
    public static IntentFilter createUploadActionFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_UPLOAD_CANCEL");
        filter.addAction("ACTION_UPLOAD_FINISH");
        return filter;
    }

    /**
     * Reads false until something stores true under this key; nothing in this class writes it.
     */
    public static boolean isEmailAuthenticated(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_KEY_AUTHENTICATED_EMAIL", false);
    }



    /**
     * Defaults to false, so a fresh install counts as not approved until setTermApproved(context,
     * true) is called.
     */
    public static boolean isTermApproved(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_KEY_APPROVE_ADDRESS_TERM", false);
    }

    /**
     * The feature switch comes from the loaded parameter configuration, not from preferences.
     */
    public static boolean isAddressEnabled(Context context) {
        return ParameterLoader.getAddressInputAgent(context).enable;
    }

    /**
     * The result is the chosen Address directory plus a nanoTime name, for example
     * ".../cache/Address/84512399001.jpg" for extension "jpg" with isPermanent false; the
     * directory itself is not created here.
     */
    public static String buildFilePath(Context context, String extension, boolean isPermanent) {
        String fileName = createUniqueFileName(extension);
        String imagePath = getDirectory(context, isPermanent) + File.separator + fileName;
        return imagePath;
    }

    /**
     * Uniqueness depends on successive System.nanoTime readings differing; the extension is
     * appended after a dot without checking it.
     */
    public static String createUniqueFileName(String extension) {
        return String.valueOf(System.nanoTime()) + "." + extension;
    }

    /**
     * The path is checked exactly as given, not resolved against the Address directories.
     */
    public static boolean fileExists(Context context, final String path) {
        boolean exists = new File(path).exists();

        return exists;
    }

    /**
     * true selects the files directory, which Android keeps, and false the cache directory, which
     * the system may clear.
     */
    public static String getDirectory(Context context, boolean isPermanent) {
        String dirPath = null;
        if (isPermanent) {
            dirPath = getFilesDirPath(context);
        } else {
            dirPath = getCacheDirPath(context);
        }
        return dirPath;
    }

    /**
     * File.listFiles returns null when the directory does not exist or cannot be read, so callers
     * must handle null as well as an empty array.
     */
    public static File[] listFiles(Context context, boolean isPermanent) {
        final String path = getDirectory(context, isPermanent);
        return new File(path).listFiles();
    }

    public static String getCacheDirPath(Context context) {
        return context.getCacheDir().getAbsolutePath() + File.separator + "Address";
    }

    public static String getFilesDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator + "Address";
    }

    public static String getAuthToken(Context context) {
        return AuthTokenManager.getAuthToken(context);
    }

    /**
     * File.mkdir creates only the final "Address" level, which works because getCacheDir and
     * getFilesDir already exist; an existing directory is left as it is.
     */
    public static void createDirectories(Context context) {
        File dir = new File(getCacheDirPath(context));
        if (!dir.exists()) {
            dir.mkdir();
        }

        dir = new File(getFilesDirPath(context));
        if (!dir.exists()) {
            dir.mkdir();
        }
    }

    public static void sendLocalBroadcast(Context context, String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Despite the name, isPermanent true deletes in the files directory; File.delete removes files
     * and empty subdirectories only, and failures are not reported.
     */
    public static void deleteCacheFiles(Context context, boolean isPermanent) {
        File[] files = listFiles(context, isPermanent);
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }

    /**
     * Each file in the cache Address directory is moved under the same name into the files Address
     * directory, so a file of the same name there is handled however FileUtil.moveFile handles it.
     */
    public static void copyFilesToFilesDir(Context context) {
        String filesDirPath = getFilesDirPath(context);
        File[] files = listFiles(context, false);
        if (files == null) {
            return;
        }
        for (File file : files) {
            final String source = file.getAbsolutePath();
            final String destination = filesDirPath + File.separator + file.getName();
            FileUtil.moveFile(source, destination);
        }
    }

    public static void setTermApproved(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("PREF_KEY_APPROVE_ADDRESS_TERM", value).apply();
    }

    /**
     * null is rejected here because the regex matcher cannot take null.
     */
    public static boolean isValidEmail(String address) {
        if (address == null) {
            return false;
        }
        return EmailValidator.isValid(address);
    }

    /**
     * Title and message come from the same configuration object that isAddressEnabled reads; the
     * OK button has no listener and only closes the dialog.
     */
    public static void showInputAgentDialog(Context context) {
        AddressInputAgent agent = ParameterLoader.getAddressInputAgent(context);

        AlertDialog.Builder builder = DialogUtil.createBuilder(context);
        builder.setTitle(agent.dialogTitle);
        builder.setMessage(agent.dialogMessage);
        builder.setPositiveButton(R.string.common_ok, null);
        builder.create().show();
    }

    public static void showApiBusyMessage(Context context) {
        showApiError(context, null);
    }

    /**
     * A server message is shown only when both the result and its message exist; otherwise the
     * busy text is used, which is how showApiBusyMessage gets its text by passing null.
     */
    public static void showApiError(Context context, BaseResult result) {
        if (result != null && result.message != null) {
            showMessage(context, result.message);
        } else {
            showMessage(context, context.getString(R.string.message_api_busy));
        }
    }

    public static void showResponseError(Context context, Response response) {
        String message = parseErrorMessage(response);
        showMessage(context, message);
    }

    /**
     * The error body is parsed as a JSON BaseResult; any exception, such as a missing body or bad
     * JSON, is printed and gives null, which showMessage turns into the busy text. The body can be
     * read only once, so a second call on the same response cannot read it again.
     */
    public static String parseErrorMessage(Response response) {
        BaseResult result = null;
        try {
            String errorString = "";
            errorString = response.errorBody().string();
            result = new Gson().fromJson(errorString, BaseResult.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String msg = null;
        if (result != null) {
            msg = result.message;
        }
        return msg;
    }

    /**
     * Asks the user to approve the terms first. The OK button only dismisses.
     */
    public static void showTermApprovalRequired(Context context) {
        showMessage(context, context.getString(R.string.message_address_term_approval_required));
    }

    /**
     * A null message shows the busy string resource, so every caller gets a non-empty dialog.
     */
    public static void showMessage(Context context, String message) {
        AlertDialog.Builder builder = DialogUtil.createBuilder(context);
        if (message != null) {
            builder.setMessage(message);
        } else {
            builder.setMessage(R.string.message_api_busy);
        }
        builder.setPositiveButton(R.string.common_ok, null);
        builder.create().show();
    }

    public static boolean checkConnectionWithDialog(Context context) {
        return checkConnection(context, true);
    }

    /**
     * Returns the connectivity state; the dialog is built only when offline and showDialog is
     * true, so checkConnection(context, false) is a silent check.
     */
    public static boolean checkConnection(Context context, boolean showDialog) {
        boolean connectable = ConnectivityManagerUtil.isConnected(context);
        if (!connectable) {
            if (showDialog) {
                AlertDialog.Builder builder = DialogUtil.createBuilder(context);
                builder.setMessage(R.string.message_not_connecting_network);
                builder.setPositiveButton(R.string.common_ok, null);
                builder.create().show();
            }
            return false;
        }
        return true;
    }

    /**
     * Each call builds a new OkHttp client with default settings and uses a plain Gson converter.
     */
    public static AddressApiService createAddressApi() {
        final OkHttpClient.Builder builder = newHttpClientBuilder();
        return createAddressApiWithClient(builder);
    }

    /**
     * Uses this Gson for the converter, for callers that need custom type adapters or naming
     * rules.
     */
    public static AddressApiService createAddressApiWithGson(Gson gson) {
        final OkHttpClient.Builder builder = newHttpClientBuilder();
        return buildAddressApi(builder, gson);
    }

    /**
     * Lets a caller configure the client builder, for example with interceptors or timeouts,
     * before the default Gson converter is attached.
     */
    public static AddressApiService createAddressApiWithClient(OkHttpClient.Builder builder) {
        return buildAddressApi(builder, null);
    }

    /**
     * Every factory ends here; a null gson is replaced with new Gson(), and the builder is built
     * once for the service returned.
     */
    public static AddressApiService buildAddressApi(OkHttpClient.Builder builder, final Gson gson) {
        final OkHttpClient client = builder.build();

        final Gson gsonConverter;
        if (gson == null) {
            gsonConverter = new Gson();
        } else {
            gsonConverter = gson;
        }
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.cardservice.example")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gsonConverter))
                .build();

        final AddressApiService service = retrofit.create(AddressApiService.class);
        return service;
    }

    /**
     * No settings are applied, so the client keeps OkHttp defaults unless the caller changes the
     * builder.
     */
    public static OkHttpClient.Builder newHttpClientBuilder() {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        return builder;
    }

    static class EmailValidator {

        private static final Pattern EMAIL_PATTERN = Pattern
                .compile("^[\\w-\\+]+(\\.[\\w]+)*@[\\w-]+(\\.[\\w]+)*(\\.[a-z]{2,})$", Pattern.CASE_INSENSITIVE);

        public static boolean isValid(String email) {
            return EMAIL_PATTERN.matcher(email).matches();
        }
    }
}

/*
 * Builds and starts an intent for choosing images, then turns the returned intent into callbacks.
 * A caller sets up an instance with setCallback, setRequestCode and setPermissionMask, then calls
 * launch or launchForActivity. The hosting Activity must pass its onActivityResult to this
 * instance, which ignores other request codes and hands the intent to the static handleResult. For
 * each returned URI, handleResult optionally persists the URI permission, asks the callback
 * whether to decode a Bitmap, then calls onPicked.
 */
package jp.co.pridavia.yearcard.image;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.fragment.app.Fragment;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * 画像ピッカーを呼び出すための共通のオプションを設定し、
 * 結果を受け取るクラス
 */
public class ImagePicker {
    /**
     * 画像がピックされる結果を受け取るためのコールバック
     */
    public interface PickCallback {
        /**
         * onPicked()の前に呼び出され、ビットマップを読み込むかどうか決定する
         *
         * @param uri The URI
         * @return 読み込むならTrue
         */
        public boolean accept(Uri uri);

        /**
         * 画像がピックされたとき呼び出される。
         *
         * @param uri The URI
         * @param bitmap The resulting Bitmap (accept()がfalseの場合null)
         */
        public void onPicked(Uri uri, Bitmap bitmap);
    }

    /**
     * When this is null, results are still processed (including permission persistence) but nobody
     * is notified.
     */
    private PickCallback callback;

    private String preferredPackage;
    /**
     * Stays null until setRequestCode is called. It chooses between startActivityForResult and
     * startActivity, and a null value makes onActivityResult ignore every result.
     */
    private Integer requestCode;
    /**
     * A boxed value, so null means no URI permission is persisted.
     */
    private Integer permissionMask;

    /**
     * ImagePicker コンストラクタ、使用するパッケージ名を指定する
     *
     * @param preferredPackage 使用するパッケージ名、nullにするとAndroidデフォルトのファイルチューザーを使用
     */
    public ImagePicker(String preferredPackage)
    {
        this.preferredPackage = preferredPackage;
    }


    /**
     * ImagePickerの結果を処理するとき、Activityから呼び出す。
     * この処理はすべてImagePickerにより処理されるので、アプリは何もする必要ない。
     *
     * @param activity 呼び出されるActivity
     * @param requestCode Activityから返された元のリクエストコード
     * @param resultCode Activityから返された結果コード
     * @param data ActivityからのIntent
     * @param callback 結果を受け取るPickCallback
     * @param persistableMask 結果uriの永続化モードのビット
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void handleResult(Activity activity, int requestCode, int resultCode, Intent data, PickCallback callback, Integer persistableMask)
    {
        // A cancelled or failed pick produces no callback at all.
        if (resultCode != Activity.RESULT_OK)
            return;

        if (data != null) {
            ClipData clipData = data.getClipData();
            // ClipData takes precedence over getData. For example, three selected images give
            // three processUri calls in clip order, and data.getData() is never read.
            if (clipData != null)
                for(int ii = 0; ii < clipData.getItemCount(); ii++)
                    processUri(activity, callback, data, persistableMask, clipData.getItemAt(ii).getUri());
            else
                processUri(activity, callback, data, persistableMask, data.getData());
        }
    }

    /**
     * 画像のuriが取得されたときに処理を行う。マスクが設定されていればパーミッションを永続化し、
     * その後callback.onPicked()を呼び出す
     * @param activity
     * @param callback
     * @param data
     * @param persistableMask
     * @param uri
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void processUri(Activity activity, PickCallback callback, Intent data, Integer persistableMask, Uri uri) {
        if (uri != null) {
            if (persistableMask != null) {
                // Only flags that are both in the mask and actually set on the result intent are
                // persisted. For example, a mask of READ|WRITE on an intent that grants only READ
                // persists READ.
                int permFlags = data.getFlags() & persistableMask;
                activity.getContentResolver().takePersistableUriPermission(uri, permFlags);
            }

            if (callback != null) {
                Bitmap bitmap = null;
                // accept is asked before decoding so a caller can skip loading a full bitmap.
                // onPicked is still called, with a null bitmap.
                if (callback.accept(uri))
                    bitmap = loadBitmap(activity, uri);

                callback.onPicked(uri, bitmap);
            }
        }
    }

    /**
     * 画像のbitmapを取得する。取得できない場合はnullを返す。
     * @param context
     * @param imageUri
     * @return
     */
    private static Bitmap loadBitmap(Context context, Uri imageUri) {
        Bitmap bitmap = null;

        ParcelFileDescriptor parcelFD = null;
        try {
            parcelFD = context.getContentResolver().openFileDescriptor(imageUri, "r");
            if (parcelFD != null)
            {
                FileDescriptor imageSource = parcelFD.getFileDescriptor();
                // Decodes at full size with no sampling. The result is null when the data cannot
                // be decoded as an image.
                bitmap = BitmapFactory.decodeFileDescriptor(imageSource);
                parcelFD.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (parcelFD != null) {
                try {
                    parcelFD.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    /**
     * MediaStore uriを取得する
     * 複数のイメージがクリップされているときは、最後のもの
     * @param data
     * @return
     */
    public static Uri getUriFromIntent(Intent data)
    {
        Uri retValue = null;
        if (data != null) {
            ClipData clipData = data.getClipData();
            if (clipData != null)
                for(int ii = 0; ii < clipData.getItemCount(); ii++)
                    retValue = clipData.getItemAt(ii).getUri();
            else
                retValue = data.getData();
        }

        return retValue;
    }

    /**
     * パッケージがインストールされているか調べる
     *
     * @param context
     * @param packageName the name of the package to query
     * @return インストールされていれば、trueを返す
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        // A null package name counts as not installed, without asking the package manager.
        if (packageName == null)
            return false;

        try {
            // Flags of 0 ask for no extra package details. The method only checks whether the
            // lookup succeeds or throws NameNotFoundException.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * startActivityForResult()から返される結果を処理する
     * リクエストコードが一致する場合のみhandleResult()を呼び出す
     *
     * @param activity 呼び出されるactivity
     * @param data     Activityからのintent
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The null check must come first, because comparing an int with a null Integer would unbox
        // it and throw.
        if (this.requestCode == null || requestCode != this.requestCode)
            return;

        handleResult(activity, requestCode, resultCode, data, callback, permissionMask);
    }

    /**
     * 画像がピックされたときに呼び出されるコールバック
     *
     * @param callback 画像がピックされたときに呼び出されるコールバック
     */
    public void setCallback(PickCallback callback) {
        this.callback = callback;
    }

    /**
     * Activityを呼び出すときの結果を受け取るコードを設定する
     * コードを設定しない場合、startActivity()が呼び出されることになる
     *
     * @param requestCode Activity結果に使われるコード
     */
    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * 画像uriの永続化の要求を確認するためのビットマスク
     *
     * @see Intent#FLAG_GRANT_PERSISTABLE_URI_PERMISSION
     * @see Intent#FLAG_GRANT_READ_URI_PERMISSION
     * @see Intent#FLAG_GRANT_WRITE_URI_PERMISSION
     *
     * @param persistableMask 画像の永続化を要求するか確認するためのビットマスク
     */
    public void setPermissionMask(int persistableMask) {
        this.permissionMask = persistableMask;
    }


    /**
     * このインテントに適合する画像を見つけるためのプログラムはユーザーがアクセス可能であること
     *
     * @param activity
     * @param fragment
     * @param allowMultiple 複数のイメージの選択を許可するか
     */
    public void launch(Activity activity, Fragment fragment, boolean allowMultiple) {
        Intent intent = new Intent();

        // When the preferred app is missing, the system's openable-content chooser is used
        // instead.
        if ((preferredPackage != null) && isPackageInstalled(activity, preferredPackage)) {
            intent.setAction(Intent.ACTION_PICK);
            intent.setPackage(preferredPackage);
        } else {
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }

        // When multiple selection is allowed, the selections come back in ClipData, which
        // handleResult walks item by item.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);


        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/jpg", "image/png"});

        if (Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction()) == false) // ACTION_OPEN_DOCUMENTの場合のみ永続化でき、それ以外はnullにする
            permissionMask = null;

        // Without a request code the chooser is started with no result expected, so
        // onActivityResult is never reached for it.
        if (requestCode != null) {
            // When a fragment is given, it starts the activity and receives the result in its own
            // onActivityResult, which must then forward to this instance.
            if (fragment == null)
                activity.startActivityForResult(intent, requestCode);
            else
                fragment.startActivityForResult(intent, requestCode);
        } else {
            if (fragment == null)
                activity.startActivity(intent);
            else
                fragment.startActivity(intent);
        }
    }

    /**
     * このインテントに適合する画像を見つけるためのプログラムはユーザーがアクセス可能であること
     *
     * @param activity
     * @param allowMultiple
     */
    public void launchForActivity(Activity activity, boolean allowMultiple) {

        // Passing a null fragment makes the Activity both start the picker and receive its result.
        launch(activity, null, allowMultiple);
    }
}

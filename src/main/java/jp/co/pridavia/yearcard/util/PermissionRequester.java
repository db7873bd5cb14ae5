/*
 * Drives one runtime permission request. The constructor fixes the permission that is checked, the
 * request code, the rationale text and the array actually requested. When the permission is
 * already granted, requestPermissionInternal calls the listener with true and returns true.
 * Otherwise it asks the system when a rationale is due or on the first ask, which is tracked by a
 * SharedPreferences flag; after that it shows a dialog leading to the app settings. The host
 * Activity or Fragment must forward onRequestPermissionsResult here for the listener to hear the
 * outcome of a system request.
 */
package jp.co.pridavia.yearcard.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import io.fogl.nenga.R;

public class PermissionRequester {

  /**
   * This is the single permission checked and used for the first-ask flag key; the permissions
   * array is what is actually requested.
   */
  private String permission;

  private int requestCode;

  private String rationale;

  private PermissionResultListener listener;

  /**
   * Only element 0 of this array is compared when a result comes back.
   */
  private String[]permissions;

  public PermissionRequester(String permission, int requestCode, String rationale, String... permissions) {
    this.permission = permission;
    this.requestCode = requestCode;
    this.rationale = rationale;
    this.permissions = permissions;
  }

  /** 許可リクエスト初回フラグ用キー取得 */
  private static String getFirstCheckKey(String pref) {
    // For example, "android.permission.CAMERA" becomes
    // "android.permission.CAMERA_first_check_key", giving one flag per permission.
    return pref + "_first_check_key";
  }

  public interface PermissionResultListener {
    void onResult(boolean granted);
  }

  /**
   * アクティビティ側の onRequestPermissionsResult() から呼び出す
   */
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Results for other request codes are ignored, so several requesters can share one host.
    if(requestCode != this.requestCode) return;
    // An empty result array, which Android delivers when a request is cancelled, reports nothing
    // to the listener.
    if(permissions.length <= 0) return;
    if(listener == null) return;
    // Only slot 0 is read. It counts as granted only if it is the first permission this requester
    // asked for.
    boolean result = (this.permissions[0].equals(permissions[0])
        && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    listener.onResult(result);
  }

  public boolean requestPermissionInternal(final Activity activity, final Fragment fragment,
      PermissionResultListener listener) {
    // A null listener keeps the one set earlier instead of clearing it.
    if(listener != null) setListener(listener);
    int permission = ContextCompat.checkSelfPermission(activity, this.permission);
    if(permission != PackageManager.PERMISSION_GRANTED) {
      // True when the user has denied before without blocking further prompts, so a system request
      // is issued again.
      if(ActivityCompat.shouldShowRequestPermissionRationale(activity, this.permission)) { // 一度拒否されたか初期状態か
        // グループ単位で許可画面へのパーミッション要求
        if(fragment != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          fragment.requestPermissions(permissions,requestCode);
        } else {
          ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
      } else {
        // Here the system gives no rationale, which happens both before the first ask and after
        // the user has blocked prompts. The stored flag separates the two cases: it is absent the
        // first time, present afterwards.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean hasFirstCheck = pref.getBoolean(getFirstCheckKey(this.permission), false);
        if(!hasFirstCheck) {
          SharedPreferences.Editor editor = pref.edit();
          editor.putBoolean(getFirstCheckKey(this.permission), true);
          // The flag is written synchronously before the request, so every later call falls
          // through to the settings dialog.
          editor.commit();
          // グループ単位で許可画面へのパーミッション要求
          if(fragment != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fragment.requestPermissions(permissions,requestCode);
          } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
          }
        } else {
          // The positive button opens this app's details page in system settings; the negative
          // button only closes the dialog. This path never calls the listener.
          AlertDialog.Builder builder = DialogUtil.createBuilder(activity);
          builder.setMessage(rationale);
          builder.setCancelable(false);
          builder.setPositiveButton(R.string.permission_dialog_setting_button,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                  Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                  intent.setData(uri);
                  activity.startActivity(intent);
                }
              });
          builder.setNegativeButton(R.string.permission_dialog_ok_button, null);
          AlertDialog dialog = builder.create();
          dialog.show();
        }
      }
      // False means not granted yet: the outcome arrives later through onRequestPermissionsResult,
      // or never when the dialog path was taken.
      return false;
    } else {
      // When the permission is already granted, the listener is called synchronously before true
      // is returned.
      if(this.listener != null) this.listener.onResult(true);
      return true;
    }
  }

  /**
   * アクティビティ側のメンバーから呼び出す
   */
  public boolean requestPermissionFromActivity(Activity activity, PermissionResultListener listener) {
    return requestPermissionInternal(activity, null, listener);
  }

  /**
   * フラグメント側のメンバーから呼び出す
   */
  public boolean requestPermissionFromFragment(Fragment fragment, PermissionResultListener listener) {
    return requestPermissionInternal(fragment.getActivity(), fragment, listener);
  }

  public PermissionRequester setListener(PermissionResultListener listener) {
    this.listener = listener;
    return this;
  }
}

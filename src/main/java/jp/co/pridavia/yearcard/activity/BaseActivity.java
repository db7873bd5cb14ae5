package jp.co.pridavia.yearcard.activity;

import android.app.AlertDialog;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.pridavia.yearcard.util.DialogUtil;

/**
 * Base of the app's screens: every alert dialog builds through here, so they share one theme.
 */
public abstract class BaseActivity extends AppCompatActivity {

	public AlertDialog.Builder createDialogBuilder() {
		return DialogUtil.createBuilder(this);
	}
}

/*
 * Full-screen, non-cancelable dialog with two buttons over an image. OK saves the app version in
 * prefs and starts the store intent for this package with request code 10; a result with that code
 * dismisses the dialog. Cancel dismisses it at once. A LockKeyManager blocks repeated taps:
 * onClick locks key 1 before acting, and onStart releases it.
 */
package jp.co.pridavia.yearcard.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.loader.ExternalIntents;
import jp.co.pridavia.yearcard.prefs.AppPrefs;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.LockKeyManager;

public class AppReviewDialog extends DialogFragment
implements View.OnClickListener, View.OnTouchListener {
	private LockKeyManager lockKeyManager;
	
    public static AppReviewDialog create() {
    	Bundle args = new Bundle();

        AppReviewDialog fragment = new AppReviewDialog();
        fragment.setArguments(args);
        return fragment;
    }
    
	@Override
	public void onStart() {
		super.onStart();
        // Releases the tap lock so the buttons respond again after returning from the store.
        // DialogFragment calls onCreateDialog, which creates lockKeyManager, before onStart.
        lockKeyManager.removeLockKey(1);
	}

	/*! @fn onCreateDialog
	 *  @brief ダイアログ作成
	*/
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// R.style.YCDialog supplies the base theme; the window is then made transparent and sized
		// to the whole display.
		Dialog dialog = new Dialog( getActivity(), R.style.YCDialog );
		Window window = dialog.getWindow();

		// ダイアログ表示
		dialog.setCancelable(false);

		// With setCancelable(false) below, neither back nor an outside tap closes the dialog,
		// leaving the two buttons as the only way out.
		dialog.setCanceledOnTouchOutside(false);
		
		// タイトルバー非表示
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
        // フルスクリーンにする
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// コンテンツ領域をスクリーン全体に広げる
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		// 背景を暗くしない
        window.setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        
		// 背景を透明にする
		window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// The title removal above must precede this call, since Android rejects
		// requestWindowFeature once content is set.
		dialog.setContentView(R.layout.fragment_app_review);
        // キャンセル不可にする
        setCancelable(false);

		Display disp = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);

		// Sizes the window to the display's pixel size from getSize; for example, a 1080 by 1920
		// display gives a 1080 by 1920 window.
		window.setLayout(size.x, size.y);
        
        // タッチリスナーの設定
        ImageButton leftButton = (ImageButton)dialog.findViewById(R.id.btn_ok);
        ImageButton rightButton = (ImageButton)dialog.findViewById(R.id.btn_cancel);
        ColorFilterTouchListener cfListener = new ColorFilterTouchListener(getActivity());
        leftButton.setOnTouchListener(cfListener);
        rightButton.setOnTouchListener(cfListener);
        
        // クリックリスナーの設定
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        
        // 画面にフィットさせる
        ImageView imageView = (ImageView)dialog.findViewById(R.id.review_image);
        DensityScreenScale densityScreenScale = new DensityScreenScale(getActivity());
        densityScreenScale.fitImageDefault(imageView);
        
        // Created here, so onClick and onStart depend on onCreateDialog having run first.
        lockKeyManager = new LockKeyManager();
		return dialog;
	}
	
	/**
	 * Saves the version name before starting the store, so it is stored even if the user never
	 * returns to this screen.
	 */
	private void openStoreReview() {
        final Activity parentActivity = getActivity();
        // アプリバージョンを記憶する
        final Context context = parentActivity.getApplicationContext();
        AppPrefs.saveAppVersionName(context);
        
        // ストアの画面を開く
        startActivityForResult(ExternalIntents.createStoreIntent(parentActivity.getPackageName()), 10);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 10, the store launch, dismisses; other results leave the dialog open.
		if (requestCode == 10) {
			dismiss();
		}
	}

	/**
	 * クリックリスナーの実装
	 *
	 * @param v 対応するクリックイベントのView
	 */
	@Override
	public void onClick(View v) {
		// ロックキーチェック
		if (lockKeyManager.isLocked())
			return;

		// Locks before dispatching, so a second tap arriving before dismissal or the store opening
		// is stopped by the check above.
		lockKeyManager.addLockKey(1);
		
		int id = v.getId();
		switch (id) {
		case R.id.btn_ok:
			openStoreReview();
			break;
		case R.id.btn_cancel:
			dismiss();
			
			break;
		default:
			break;
		}
	}

	/*! @fn onTouch
	 *  @brief タッチのイベントハンドラ
	*/
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		// Paints a Button grey on press and white on release or cancel, leaving other view types
		// alone. Returning false lets the view's own touch and click handling continue.
		final int action = ev.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				if(v instanceof Button) {
					Button btn = (Button) v;
					btn.setBackgroundColor(Color.rgb( 0xb9, 0xb9, 0xb9 ));
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if(v instanceof Button) {
					Button btn = (Button) v;
					btn.setBackgroundColor(Color.WHITE);
				}
				break;
		}
		
		return false;
	}
}

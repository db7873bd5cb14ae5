/*
 * Lets the user photograph several pages in a row for the address service. Each photo from
 * TakeCameraFragment is scaled to postcard size and saved as a JPEG at a path built by
 * AddressUtil, and a page counter drives the title and the OK button. Cancel deletes the cache
 * files and returns RESULT_CANCELED. OK copies the files to the files directory and returns
 * RESULT_OK.
 */
package jp.co.pridavia.yearcard.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.fragment.camera.TakeCameraFragment;
import jp.co.pridavia.yearcard.util.AddressUtil;
import jp.co.pridavia.yearcard.util.BitmapFileUtil;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;

/**
 * Camera での撮影用 Activity.
 */
public class AddressServiceCameraActivity extends AppCompatActivity implements TakeCameraFragment.PhotoCapturedListener, View.OnClickListener {

    private ImageButton cancelButton;
    private TextView titleView;
    private ImageButton okButton;

    /**
     * 撮影枚数をカウントする.
     */
    private int pageCount = 1;

    /**
     * キャンセルを押したときの処理.
     */
    private void cancelCapture() {
        // キャッシュファイルを削除
        AddressUtil.deleteCacheFiles(this, false);
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * 完了ボタンが押されたときの処理.
     * 撮影したファイルを移動し、アクティビティを終了する.
     */
    private void finishCapture() {
        // The files are copied before the result is set, so the caller sees RESULT_OK only after
        // the copy call has returned.
        AddressUtil.copyFilesToFilesDir(this);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * 撮影用の画像ファイルパスを生成する
     * @return 生成したファイルパス.
     */
    private String createImagePath() {
        return AddressUtil.buildFilePath(this, "jpg", false );
    }

    /**
     * OK ボタンの状態を更新する.
     * 画像が 0 枚の場合は押下不可にする.
     */
    private void updateOkButton() {
        // pageCount starts at 1 and grows by one per saved photo, so 1 means no photo yet. After
        // the first capture it is 2, and the button is enabled at full opacity.
        if (pageCount == 1) {
            okButton.setEnabled(false);
            okButton.setAlpha(0.5f);
        } else {
            okButton.setEnabled(true);
            okButton.setAlpha(1.0f);
        }
    }

    /**
     * ページ数に合わせてテキストを更新.
     */
    private void updateTitle() {
        // The current pageCount is the format argument, so a fresh screen shows 1 and the screen
        // shows 3 after two photos.
        titleView.setText(getString(R.string.take_picture_message, pageCount));
    }

    @Override
    public void onPhotoCaptured(Bitmap bitmap) {

        // ビットマップをリサイズして JPEG で保存する
        Bitmap scaled = BitmapFileUtil.scaleToFit(bitmap, AddressUtil.POSTCARD_SIZE);
        // The save runs before the counter moves, so pageCount advances only after the save call
        // for that photo.
        BitmapFileUtil.saveBitmapWithQuality(scaled, createImagePath(), Bitmap.CompressFormat.JPEG, 80);

        // 撮影枚数カウンターとテキストを更新
        pageCount++;
        updateTitle();

        // ボタン状態を更新
        updateOkButton();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                cancelCapture();
                break;
            case R.id.btn_ok:
                finishCapture();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_address_service_camera);

        cancelButton = (ImageButton) findViewById(R.id.btn_cancel);
        titleView = (TextView) findViewById(R.id.title_view);
        okButton = (ImageButton) findViewById(R.id.btn_ok);

        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        // One touch listener instance is shared by both buttons.
        ColorFilterTouchListener listener = new ColorFilterTouchListener(this);
        cancelButton.setOnTouchListener(listener);
        okButton.setOnTouchListener(listener);

        // タイトルを初期化する
        updateTitle();

        // OK ボタンの状態を初期化する
        updateOkButton();
    }
}

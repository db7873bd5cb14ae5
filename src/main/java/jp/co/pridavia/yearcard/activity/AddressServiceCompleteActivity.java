/*
 * Shows the receipt number of a finished address service upload, taken from the PARAM_NUMBER extra
 * and passed to its fragment. Closing through the title bar deletes the cache files, broadcasts
 * ACTION_UPLOAD_FINISH so earlier screens can react, returns RESULT_OK and finishes.
 */
package jp.co.pridavia.yearcard.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.fragment.address.AddressServiceCompleteFragment;
import jp.co.pridavia.yearcard.util.AddressUtil;
import jp.co.pridavia.yearcard.view.TitleBarHelper;

/**
 * 受付完了画面.
 */
public class AddressServiceCompleteActivity extends BaseActivity implements View.OnClickListener {

    private AddressServiceCompleteFragment completeFragment;

    /**
     * 戻るタップ時の処理.
     */
    void handleBack() {
        finishAndNotify();
    }

    /**
     * 自画面を終了してアップロードが完了したことを通知する.
     */
    void finishAndNotify() {
        // キャッシュファイルを削除する
        AddressUtil.deleteCacheFiles(this, true);

        // アップロード完了を通知する
        AddressUtil.sendLocalBroadcast(this, "ACTION_UPLOAD_FINISH");

        // The broadcast is sent before the result is set. Receivers registered for it, such as
        // those in the entry and email screens, learn of the completion this way.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View view) {
        // The right-side views also use this listener, but their ids match no case here, so only
        // the back controls act.
        switch (view.getId()) {
            case R.id.image_title_back_arrow:
            case R.id.layout_title_back:
            case R.id.text_title_back:
                // 戻るときの処理を呼ぶ
                handleBack();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_service_complete);

        View decorView = getWindow().getDecorView();

        // タイトルを設定する
        TitleBarHelper.layoutTitleBar(getApplicationContext(), decorView);
        LinearLayout layoutBack = TitleBarHelper.getBackLayout(decorView);
        ImageView imageBack = TitleBarHelper.getBackArrow(decorView);
        TextView textBack = TitleBarHelper.getBackText(decorView);
        LinearLayout layoutCenter = TitleBarHelper.getCenterLayout(decorView);
        TextView textTitle = TitleBarHelper.getTitleText(decorView);
        LinearLayout layoutRight = TitleBarHelper.getRightLayout(decorView);
        ImageView imageRight = TitleBarHelper.getRightImage(decorView);
        TextView textRight = TitleBarHelper.getRightText(decorView);

        completeFragment = (AddressServiceCompleteFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_address_complete);

        // A missing extra gives null, which is passed to the fragment unchanged.
        String number = getIntent().getStringExtra("PARAM_NUMBER");
        completeFragment.setNumber(number);

        textTitle.setText(R.string.address_service_complete_navi_title);
        // The back label is hidden and the arrow is replaced by a close image, so the back
        // controls act as a close button.
        textBack.setVisibility(View.GONE);
        TitleBarHelper.setBackImage(this, decorView, BitmapFactory.decodeResource( getResources(), R.drawable.comm_btn_close ));

        layoutBack.setOnClickListener(this);
        imageBack.setOnClickListener(this);
        textBack.setOnClickListener(this);
        layoutRight.setOnClickListener(this);
        imageRight.setOnClickListener(this);
        textRight.setOnClickListener(this);
    }
}

/*
 * Shows the address service status check screen; onCreate only calls the base class and inflates
 * its layout, adding no logic of its own.
 */
package jp.co.pridavia.yearcard.activity;

import android.os.Bundle;

import io.fogl.nenga.R;

/**
 * 宛名サービス：状況確認
 */
public class AddressServiceStatusListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_service_status_list);
    }
}

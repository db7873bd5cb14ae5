package jp.co.pridavia.yearcard.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import io.fogl.nenga.R;

import java.util.ArrayList;

import jp.co.pridavia.yearcard.view.TitleBarHelper;
import jp.co.pridavia.yearcard.widget.OrderStatusAdapter;
import jp.co.pridavia.yearcard.widget.OrderStatusListItem;

/**
 * Order history: lists the "items" extra built by OrderStatusLoader.
 */
public class OrderStatusActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_order_status);

        View rootLayout = getWindow().getDecorView();
        Context context = getApplicationContext();

        TitleBarHelper.layoutTitleBar(context, rootLayout);
        TitleBarHelper.getRightLayout(rootLayout).setVisibility(View.GONE);
        TitleBarHelper.setBackClickListener(rootLayout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityTransitions.finishWithSlideLeft(OrderStatusActivity.this);
            }
        });
        TitleBarHelper.getBackText(rootLayout).setText(R.string.common_title_back_to);
        TitleBarHelper.getTitleText(rootLayout).setText(R.string.order_status_title);

        ArrayList<OrderStatusListItem> items = getIntent().getParcelableArrayListExtra("items");
        ListView listView = (ListView) findViewById(R.id.list_order_status);
        listView.setAdapter(new OrderStatusAdapter(this, listView, R.layout.list_order_status, items));
    }
}

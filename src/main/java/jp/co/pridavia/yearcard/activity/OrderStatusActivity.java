package jp.co.pridavia.yearcard.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
        LinearLayout backLayout = TitleBarHelper.getBackLayout(rootLayout);
        ImageView backArrow = TitleBarHelper.getBackArrow(rootLayout);
        TextView backText = TitleBarHelper.getBackText(rootLayout);
        TextView titleText = TitleBarHelper.getTitleText(rootLayout);
        TitleBarHelper.getRightLayout(rootLayout).setVisibility(View.GONE);

        View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityTransitions.finishWithSlideLeft(OrderStatusActivity.this);
            }
        };
        backLayout.setOnClickListener(backListener);
        backArrow.setOnClickListener(backListener);
        backText.setOnClickListener(backListener);

        backText.setText(R.string.common_title_back_to);
        titleText.setText(R.string.order_status_title);

        ArrayList<OrderStatusListItem> items = getIntent().getParcelableArrayListExtra("items");
        ListView listView = (ListView) findViewById(R.id.list_order_status);
        listView.setAdapter(new OrderStatusAdapter(this, listView, R.layout.list_order_status, items));
    }
}

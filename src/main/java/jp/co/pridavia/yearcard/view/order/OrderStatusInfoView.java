/*
 * Shows a dismissible order card with its card image, formatted ship date and a status indicator.
 * setData stores the order info and bitmap, then updateView turns the ship date into text and the
 * status code into an indicator drawable. Clicks on the view body go to
 * ClickListener.onCardClicked. Clicks on the close button ask onCloseRequested and slide the view
 * out only if it returns true, or always when no listener is set. slideOut detaches both click
 * handlers, animates the view downward by its own height and removes it from its parent when the
 * animation ends.
 */
package jp.co.pridavia.yearcard.view.order;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.fogl.nenga.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import jp.co.pridavia.yearcard.db.entity.DBOrderStatusInfo;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;

public class OrderStatusInfoView extends RelativeLayout implements View.OnClickListener{

    /**
     * onCardClicked reports taps on the view body; the boolean from onCloseRequested decides
     * whether the close button actually dismisses the view.
     */
    public interface ClickListener {
        void onCardClicked(OrderStatusInfoView view);

        boolean onCloseRequested(OrderStatusInfoView view);
    }

    private ImageView orderCardImage;
    private ImageView orderStatusImage;
    private TextView deliveryDateText;
    private ImageButton closeButton;

    /**
     * Written only by setData and read by updateView and getOrderStatusInfo, so it stays null
     * until setData runs.
     */
    private DBOrderStatusInfo orderStatusInfo;

    private ClickListener clickListener;

    public OrderStatusInfoView(Context context) {
        super(context);
        initView();
    }

    public OrderStatusInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public OrderStatusInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * One onClick handles both the close button and the view itself, and tells them apart by view
     * id.
     */
    private void initView() {Context context = getContext();
        LayoutInflater.from(context)
                .inflate(R.layout.view_order_status_info, this);

        orderCardImage = findViewById(R.id.image_order_card);
        orderStatusImage = findViewById(R.id.image_order_status);
        deliveryDateText = findViewById(R.id.card_delivery_date);
        closeButton = findViewById(R.id.btn_close);

        ColorFilterTouchListener touchListener = new ColorFilterTouchListener(context);
        closeButton.setOnTouchListener(touchListener);
        closeButton.setOnClickListener(this);

        setOnClickListener(this);
    }

    /**
     * The parent must be a ViewGroup when this runs, so the view must still be attached when the
     * slide-out animation ends.
     */
    private void removeSelf() {
        ((ViewGroup) getParent()).removeView(this);
    }

    private void updateView() {
        // The formatter uses the default locale, so the weekday name in parentheses follows the
        // device language.
        DateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日 (E)");
        deliveryDateText.setText(dateFormat.format(orderStatusInfo.orderShipDate));

        // Status codes 0, 1 and 2 map to indicator2, indicator3 and indicator4; any other code
        // passes resource id 0.
        final int statusIcon;
        switch(this.orderStatusInfo.orderStatus) {
            case 2:
                statusIcon = R.drawable.indicator4;
                break;
            case 1:
                statusIcon = R.drawable.indicator3;
                break;
            case 0:
                statusIcon = R.drawable.indicator2;
                break;
            default:
                statusIcon = 0;
        }
        orderStatusImage.setImageResource(statusIcon);

    }

    /**
     * スライドアウトアニメーションを実行する
     */
    public void slideOut() {
        // Both handlers are cleared first, so a second tap during the animation cannot start
        // another slide-out or fire callbacks.
        closeButton.setOnClickListener(null);
        setOnClickListener(null);

        // The animation runs from 0 to getHeight(). A 120 px tall view moves 120 px down; a view
        // not yet laid out has height 0 and is removed without visible movement.
        ObjectAnimator slideOutAnimation = ObjectAnimator.ofFloat(this, "translationY", 0, getHeight());
        slideOutAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The view is removed only after the animation ends, so the slide stays visible.
                removeSelf();
            }
        });
        slideOutAnimation.start();
    }

    /**
     * 注文状況情報を取得する
     * @return 注文状況情報
     */
    public DBOrderStatusInfo getOrderStatusInfo() {
        return orderStatusInfo;
    }

    @Override
    public void onClick(View view) {
        // Any click not from the close button, which here means the view itself, counts as a card
        // click.
        if(view.getId() != R.id.btn_close) {
            if(clickListener != null) {
                clickListener.onCardClicked(this);
            }
        } else {
            // The listener can veto the close; with no listener the view always slides out.
            if(clickListener != null) {
                if(clickListener.onCloseRequested(this)) {
                    slideOut();
                }
            } else {
                slideOut();
            }
        }
    }

    /**
     * クリックリスナーを設定する
     * @param clickListener クリックリスナー
     */
    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * 注文状況情報を設定する
     * @param orderStatusInfo 注文状況情報
     * @param cardImage カード画像
     */
    public void setData(DBOrderStatusInfo orderStatusInfo, Bitmap cardImage) {
        // The info is stored before updateView runs, because updateView reads it.
        this.orderStatusInfo = orderStatusInfo;
        orderCardImage.setImageBitmap(cardImage);
        updateView();
    }
}

/*
 * Shows one product as a tappable row. The constructors inflate a fixed layout into this view, and
 * setProduct fills its title, subtitle and price text. While a finger is down, a mask view over
 * the content is tinted dark as pressed feedback.
 */
package jp.co.pridavia.yearcard.view.template;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.jsondata.bean.ProductList;

/**
 * Product Displaying Button Class
 */
public class ProductSelectButton extends RelativeLayout {

    private View maskView;
    private ImageView productImage;
    private TextView productTitle, productSubtitle, productPrice;

    public ProductSelectButton(Context context) {
        super(context);
        initView();
    }

    public ProductSelectButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ProductSelectButton(Context context, AttributeSet attrs, int defStyleRes) {
        super(context, attrs, defStyleRes);
        initView();
    }

    /**
     * Every constructor ends here, so the child lookups always follow the inflate that creates
     * them. The listener returns false so the view's own touch handling, such as clicks, still
     * runs after the mask update.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.product_select_button, this);
        productImage = findViewById(R.id.product_image);
        productTitle = findViewById(R.id.product_title);
        productSubtitle = findViewById(R.id.product_subtitle);
        productPrice = findViewById(R.id.product_price);
        maskView = findViewById(R.id.mask_view);
        setOnTouchListener(new OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Black at alpha 70 of 255, roughly 27 percent opacity. Both ACTION_UP and
                        // ACTION_CANCEL clear it, so an aborted gesture does not leave the row
                        // dark.
                        maskView.setBackgroundColor(Color.argb(70, 0, 0, 0));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        maskView.setBackgroundColor(Color.TRANSPARENT);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * The price is passed as the format argument of the text_price string resource. The product
     * image view is not touched here.
     */
    public void setProduct(ProductList.ProductData product) {
        productTitle.setText(product.title);
        productSubtitle.setText(product.subTitle);
        productPrice.setText(getResources().getString(R.string.text_price, product.price));
    }
}

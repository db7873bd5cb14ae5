/*
 * Displays one integer in a text view and can take its starting value from an XML attribute.
 * initView inflates the layout and binds textView through ButterKnife. Only when attributes are
 * supplied does it read the value and call setNumber. Views built with the context-only
 * constructor keep the layout's own text until setNumber is called.
 */
package jp.co.pridavia.yearcard.view.printing;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.fogl.nenga.R;

/**
 * 数値を表示するView
 *
 * 属性の先頭のintで初期値を指定できる
 */
public class PrintingNumberItemView extends ConstraintLayout {

    @BindView(R.id.text_printing_number_item)
    TextView textView;

    public PrintingNumberItemView(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public PrintingNumberItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public PrintingNumberItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context)
                .inflate(R.layout.view_printing_number_item, this);
        // Binding must follow inflation, because it looks up the text view inside the inflated
        // layout.
        ButterKnife.bind(this);

        if (attrs != null){
            // defStyleAttr is passed as both the default style attribute and the default style
            // resource.
            TypedArray arr = context.obtainStyledAttributes(
                    attrs, R.styleable.PrintingNumberItemView, defStyleAttr, defStyleAttr
            );

            // The first attribute of R.styleable.PrintingNumberItemView is the initial number, or 0
            // when it is not set.
            int number = arr.getInt(0, 0);
            setNumber(number);

            // The TypedArray is recycled after the value is read, so it is never used again.
            arr.recycle();
        }
    }

    /**
     * 枚数を設定する
     * @param number 枚数を設定
     */
    public void setNumber(int number){
        // Integer.toString writes plain digits, with a leading minus sign for negatives, for
        // example -3 becomes "-3".
        textView.setText(Integer.toString(number));
    }
}

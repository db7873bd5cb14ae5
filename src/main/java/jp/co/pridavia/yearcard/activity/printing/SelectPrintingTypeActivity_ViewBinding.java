/*
 * Connects SelectPrintingTypeActivity to its layout. It looks up the two image buttons by id,
 * casts them into the activity's fields and attaches debouncing click listeners that call
 * onOrderClick and onPrintingClick. The found views are kept so that unbind can detach those
 * listeners later. unbind nulls the fields and the views, and a second call throws because the
 * target is already cleared.
 */
package jp.co.pridavia.yearcard.activity.printing;

import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.fogl.nenga.R;

public class SelectPrintingTypeActivity_ViewBinding implements Unbinder {
    private SelectPrintingTypeActivity target;

    private View orderButtonView;
    private View printingButtonView;

    public SelectPrintingTypeActivity_ViewBinding(final SelectPrintingTypeActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws if the id is absent from the layout, and the message string
        // names the field and method for that error.
        view = Utils.findRequiredView(source, R.id.btn_order_select_normal, "field 'orderButton' and method 'onOrderClick'");
        target.orderButton = Utils.castView(view, R.id.btn_order_select_normal, "field 'orderButton'", ImageButton.class);
        orderButtonView = view;
        view.setOnClickListener( new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onOrderClick();
            }
        });

        view = Utils.findRequiredView(source, R.id.btn_order_select_convini, "field 'printingButton' and method 'onPrintingClick'");
        target.printingButton = Utils.castView(view, R.id.btn_order_select_convini, "field 'printingButton'", ImageButton.class);
        printingButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onPrintingClick();
            }
        });
    }

    @Override
    public void unbind() {
        SelectPrintingTypeActivity target = this.target;
        // The target is cleared at the end of unbind, so this check turns a second unbind call
        // into an exception instead of a null dereference.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.orderButton = null;
        target.printingButton = null;

        orderButtonView.setOnClickListener(null);
        orderButtonView = null;
        printingButtonView.setOnClickListener(null);
        printingButtonView = null;

        this.target = null;
    }
}

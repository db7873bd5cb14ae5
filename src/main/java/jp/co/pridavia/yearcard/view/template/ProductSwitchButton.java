/*
 * A two-way image button that chooses between the print and silver product types, drawn through a
 * four-level LevelListDrawable. On levels 1 and 2 the button is locked to one type, and a click
 * only shows a notice dialog. On levels 3 and 4 a click toggles the type and reports the new one
 * to an OnSwitchListener. The silverMode flag remembers the last switchable choice so updateLevel
 * can return to it after the product changes, and getSelectedProductType derives the type from the
 * current level.
 */
package jp.co.pridavia.yearcard.view.template;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import jp.co.pridavia.yearcard.util.DialogUtil;

/**
 * Product Switch Button Class
 */
public class ProductSwitchButton extends ImageButton implements View.OnClickListener {
    // levels: 1 = print only, 2 = silver only, 3 = print (switchable), 4 = silver (switchable)
    private int level;
    /**
     * Holds the last choice made while switchable. It is kept through the locked levels 1 and 2
     * and restored by the default case of updateLevel.
     */
    private boolean silverMode = true;
    private OnSwitchListener listener;

    public interface OnSwitchListener {
        void onSwitch(ProductList.Type productType);
    }

    public ProductSwitchButton(Context context) {
        super(context);
        setupLevels(null);
    }

    public ProductSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupLevels(attrs);
    }

    public ProductSwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupLevels(attrs);
    }

    /**
     * Levels 1 and 3 show the print image and levels 2 and 4 the silver image, matching
     * getSelectedProductType. The button starts at level 4, silver and switchable. The drawable is
     * installed through super.setImageDrawable because this class's own override does nothing.
     */
    private void setupLevels(AttributeSet attrs) {
        Resources res = getContext().getResources();
        LevelListDrawable imageBackground = new LevelListDrawable();
        BitmapDrawable state1 = new BitmapDrawable(res, BitmapFactory.decodeResource(res, R.drawable.buttom_product_print));
        BitmapDrawable state2 = new BitmapDrawable(res, BitmapFactory.decodeResource(res, R.drawable.buttom_product_print));
        BitmapDrawable state3 = new BitmapDrawable(res, BitmapFactory.decodeResource(res, R.drawable.buttom_product_silver));
        BitmapDrawable state4 = new BitmapDrawable(res, BitmapFactory.decodeResource(res, R.drawable.buttom_product_silver));
        imageBackground.addLevel(1, 1, state1);
        imageBackground.addLevel(2, 2, state4);
        imageBackground.addLevel(3, 3, state2);
        imageBackground.addLevel(4, 4, state3);
        imageBackground.setLevel(4);
        super.setImageDrawable(imageBackground);
        // goes to the overridden no-op below
        setBackground(imageBackground);
        setImageLevel(4);
        setOnClickListener(this);
    }

    @Override
    public void setBackground(Drawable background) {}

    @Override
    public void setImageDrawable(Drawable background) {}

    /**
     * Every level change goes through here, so the level field always matches the drawable level
     * shown. Only the switchable levels 3 and 4 update silverMode.
     */
    @Override
    public void setImageLevel(int level) {
        this.level = level;
        super.setImageLevel(level);
        if (this.level == 3) {
            silverMode = false;
        } else if (this.level == 4) {
            silverMode = true;
        }
    }

    public void setOnSwitchListener(OnSwitchListener listener) {
        this.listener = listener;
    }

    /**
     * A typeNo of 1 locks the button to silver and 2 locks it to print; any other value makes it
     * switchable again on the remembered side. It returns whether the selected type changed. For
     * example, from level 4 (Silver) a call with 2 moves to level 1 (Print) and returns true.
     */
    public boolean updateLevel(int typeNo) {
        ProductList.Type nowSelected = getSelectedProductType();
        switch (typeNo) {
            case 1:
                setImageLevel(2);
                break;
            case 2:
                setImageLevel(1);
                break;
            default:
                if (silverMode) {
                    setImageLevel(4);
                } else {
                    setImageLevel(3);
                }
                break;
        }
        return nowSelected != getSelectedProductType();
    }

    /**
     * Any level outside 1 to 4 yields None.
     */
    public ProductList.Type getSelectedProductType() {
        ProductList.Type result = ProductList.Type.None;
        switch (level) {
            case 1:
            case 3:
                result = ProductList.Type.Print;
                break;
            case 2:
            case 4:
                result = ProductList.Type.Silver;
                break;
        }
        return result;
    }

    /**
     * A null type is ignored, and any type other than Print counts as silver. On a locked level
     * the choice is only stored; it shows once updateLevel makes the button switchable.
     */
    public void setSelectedProduct(ProductList.Type productType) {
        if (productType == null) return;
        silverMode = productType != ProductList.Type.Print;
        if (level == 4 || level == 3) {
            setImageLevel(silverMode ? 4 : 3);
        }
    }

    /**
     * Locked levels show a non-cancelable dialog with a fixed message and one OK button.
     * Switchable levels flip to the other side and then pass the newly selected type to the
     * listener, if one is set.
     */
    @Override
    public void onClick(View view) {
        switch (level) {
            case 1:
                AlertDialog.Builder printBuilder = DialogUtil.createBuilder(getContext());
                printBuilder.setMessage("\u3053\u306e\u5546\u6750\u306f\u5370\u5237\u30bf\u30a4\u30d7\u306e\u307f\u3068\u306a\u3063\u3066\u304a\u308a\u307e\u3059\u3002");
                printBuilder.setPositiveButton(R.string.common_ok, null);
                printBuilder.setCancelable(false);
                printBuilder.show();
                break;
            case 2:
                AlertDialog.Builder silverBuilder = DialogUtil.createBuilder(getContext());
                silverBuilder.setMessage("\u3053\u306e\u5546\u6750\u306f\u9280\u5869\u30bf\u30a4\u30d7\u306e\u307f\u3068\u306a\u3063\u3066\u304a\u308a\u307e\u3059\u3002");
                silverBuilder.setPositiveButton(R.string.common_ok, null);
                silverBuilder.setCancelable(false);
                silverBuilder.show();
                break;
            case 3:
                setImageLevel(4);
                if (listener != null) listener.onSwitch(getSelectedProductType());
                break;
            case 4:
                setImageLevel(3);
                if (listener != null) listener.onSwitch(getSelectedProductType());
                break;
        }
    }
}

/*
 * Page indicator that inflates a layout with a horizontal container and fills it with one circular
 * dot per page, giving the selected page's dot its own color. Colors and sizes come from styled
 * attributes with density-scaled defaults. Every setter and selectPage throw away all dots and
 * rebuild them. init builds no dots, so they appear only after selectPage or a setter runs.
 */
package jp.co.pridavia.yearcard.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import io.fogl.nenga.R;


public class PageControl extends RelativeLayout {
    /**
     * The page count defaults to one, and selectPage clamps against it.
     */
    private int count=1;
    private float radius, space;
    private int selectedIndex=0;
    private int color;
    private int selectedColor;
    private LinearLayout container;

    public PageControl(Context context) {
        super(context);
        init(null);
    }
    public PageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }
    public PageControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        Context context=getContext();
        LayoutInflater.from(context).inflate(R.layout.page_control, this);
        container=(LinearLayout)findViewById(R.id.layout_page_control);

        TypedArray a= context.obtainStyledAttributes(attrs, R.styleable.PageControl);
        // Styleable entries are read by position: 0 is the dot color, 1 the radius, 2 the selected
        // color and 3 the space. Defaults are white at alpha 100 and opaque white.
        color=a.getColor(0, Color.argb(100, 255, 255, 255));
        selectedColor=a.getColor(2, Color.argb(255, 255, 255, 255));
        DisplayMetrics metrics=getContext().getResources().getDisplayMetrics();
        // Density-scaled defaults: 8 dp radius and 10 dp space become 24 px and 30 px at density
        // 3.0.
        radius=a.getDimension(1, 8 * metrics.density);
        space=a.getDimension(3, 10 * metrics.density);
        a.recycle();
    }

    public void selectPage(int pageIndex){
        // Indexes past the end select the last page, so 7 with count 5 selects 4, and a count of 0
        // selects 0. Negative indexes are stored as given, and then no dot matches.
        if(pageIndex >= this.count){
            selectedIndex = this.count > 0 ? this.count - 1 : 0;
        } else {
            selectedIndex = pageIndex;
        }
        rebuildDots();
    }

    public void rebuildDots(){
        container.removeAllViews();
        // Each dot is a square one diameter wide, with half the space as margin on each side, so
        // neighbours end up a full space apart. Radius 24 and space 30 give 48 px dots with 15 px
        // margins.
        int radius_=(int)(radius * 2);
        int space_=(int)(space / 2);
        for(int idx=0;idx <count;idx++){
            DotView dot=new DotView(getContext(), idx != selectedIndex ? color : selectedColor);
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(radius_, radius_);
            params.leftMargin=space_;
            params.rightMargin=space_;
            container.addView(dot, params);
        }
    }

    public int getCount() {
        return count;
    }

    public void setColor(int color) {
        this.color = color;
        rebuildDots();
    }
    public void setCount(int count) {
        this.count = count;
        rebuildDots();
    }
    public void setRadius(float radius) {
        this.radius = radius;
        rebuildDots();
    }
    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
        rebuildDots();
    }
    public void setSpace(float space) {
        this.space = space;
        rebuildDots();
    }

    /**
     * Inner class so that drawing can read the outer radius field.
     */
    private class DotView extends View {
        int color;

        public DotView(Context context, int color) {
            super(context);
            this.color = color;
        }

        @Override
        public void onDraw(Canvas canvas) {
            Paint paint=new Paint();
            paint.setAntiAlias(true);
            paint.setColor(color);
            // The circle is centered in the dot's canvas. It uses the outer radius at draw time,
            // while the dot size was fixed at rebuild, and setRadius rebuilds so that both stay in
            // step.
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, radius, paint);
        }
    }
}

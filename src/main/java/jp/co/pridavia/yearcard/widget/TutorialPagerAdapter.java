/*
 * Supplies a fixed three-page tutorial to a ViewPager. Each page is inflated fresh with a drawable
 * picked by page index and a "next" button, or "start" on the last page. Every button's click goes
 * through a weakly held adapter to one optional listener, which gets only the clicked view. The
 * button's bottom margin is worked out once in the constructor from display density. Pages are
 * added to the container on instantiate and removed on destroy, and the layout itself serves as
 * the page key.
 */
package jp.co.pridavia.yearcard.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;
import jp.co.pridavia.yearcard.view.DensityScreenScale;

public class TutorialPagerAdapter extends PagerAdapter {
    public static interface OnTutorialButtonClickListener {
        void onButtonClick(View v);
    }

    /**
     * The listener is read at click time, so it can be set after pages exist.
     */
    private static class TutorialButtonClickListener implements View.OnClickListener {
        private final WeakReference<TutorialPagerAdapter> pagerRef;

        TutorialButtonClickListener(TutorialPagerAdapter pager) {
            pagerRef = new WeakReference<TutorialPagerAdapter>(pager);
        }

        @Override
        public void onClick(View v) {
            TutorialPagerAdapter pager = pagerRef.get();
            if (pager.listener != null)
                pager.listener.onButtonClick(v);
        }
    }

    private final Context context;
    private OnTutorialButtonClickListener listener;
    private float density = 0.0f;
    private int bottomMargin = 0;
    private LayoutInflater inflater;

    public TutorialPagerAdapter(Context context_) {
        context = context_;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        density = metrics.density;
        // The pixel dimension times density, divided by 3: 60 pixels at density 2.0 gives 40.
        bottomMargin = (int) (context_.getResources().
                getDimensionPixelSize(R.dimen.btn_top_tutorial_start_bottom_margin) * density / 3.0f);
    }

    @Override
    public int getCount() {
        // Positions 0 to 2 map to drawables named introduction_0 to introduction_2, found by name.
        return 3;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Not attached at inflation; the container supplies layout params, and the page is added
        // explicitly below.
        RelativeLayout layout = (RelativeLayout) inflater.inflate(
                R.layout.fragment_top_tutorial, container, false);
        Resources res = context.getResources();
        ImageView image = (ImageView) layout.findViewById(R.id.image_top_tutorial);
        ImageButton button = (ImageButton) layout.findViewById(R.id.btn_top_tutorial_start);
        button.setOnTouchListener(new ColorFilterTouchListener(context));
        button.setOnClickListener(new TutorialButtonClickListener(this));
        image.setImageResource(res.getIdentifier("introduction_" + position, "drawable", context.getPackageName()));
        // Position 2 is the last of the three pages.
        if (position == 2)
            button.setImageResource(R.drawable.wh_btn_start);
        else
            button.setImageResource(R.drawable.wh_btn_next);

        DensityScreenScale scaler = new DensityScreenScale(context);
        scaler.fitImageDefault(image);
        scaler.fitImageDefault(button);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)
                button.getLayoutParams();
        params.setMargins(0, 0, 0, bottomMargin);
        button.setLayoutParams(params);

        // The adapter must add the page to the container itself before returning it.
        container.addView(layout);

        return layout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Works because instantiateItem returns the page view itself as its key.
        return view.equals(object);
    }

    /**
     * Casts the container to ViewPager, so this adapter must be hosted by one.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    public void setListener(OnTutorialButtonClickListener listener_) {
        listener = listener_;
    }
}

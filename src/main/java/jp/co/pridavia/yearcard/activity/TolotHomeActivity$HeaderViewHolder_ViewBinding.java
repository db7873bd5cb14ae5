/*
 * Connects the home screen's header view holder to its inflated views. The constructor looks up
 * three required views by id, casts each to its expected type and stores it in the holder's
 * fields. It then routes taps on the sub-banner image to onSubBannerClick through a debouncing
 * click listener, and unbind detaches that listener again.
 */
package jp.co.pridavia.yearcard.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.view.topbanner.OkuruTopBannerView;

public class TolotHomeActivity$HeaderViewHolder_ViewBinding implements Unbinder {
  private View subBannerView;

  public TolotHomeActivity$HeaderViewHolder_ViewBinding(final TolotHomeActivity.HeaderViewHolder target,
      View source) {
    target.sampleLayout = Utils.findRequiredViewAsType(source, R.id.layout_top_sample, "field 'sampleLayout'", RelativeLayout.class);
    target.bannerImageView = Utils.findRequiredViewAsType(source, R.id.layout_top_banner_view, "field 'bannerImageView'", OkuruTopBannerView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.image_sub_banner, "field 'subBannerImageView' and method 'onSubBannerClick'");
    target.subBannerImageView = Utils.castView(view, R.id.image_sub_banner, "field 'subBannerImageView'", ImageView.class);
    // The view is kept only so unbind can clear its listener; unbind leaves the holder's own
    // fields set.
    subBannerView = view;
    subBannerView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSubBannerClick();
      }
    });
  }

  @Override
  public void unbind() {
    subBannerView.setOnClickListener(null);
    subBannerView = null;
  }
}

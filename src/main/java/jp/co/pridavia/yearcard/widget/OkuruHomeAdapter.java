/*
 * Binds each home-list row from a HomeItem. A video row shows a WebView sized from the screen
 * width; other rows show header and banner images loaded through Picasso. Rows with a category
 * list also get a horizontal RecyclerView of template thumbnails driven by TemplateAdapter. Taps
 * on the video, header or banner send a local broadcast carrying the row position, and template
 * taps carry the same row position because it is passed to TemplateAdapter as its category index.
 * getView sets up the row and its touch handling before bindItem fills the media, and loadImage
 * tags each ImageView so only its latest request can update it.
 */
package jp.co.pridavia.yearcard.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.fogl.nenga.R;

import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.graphics.TemplateBitmapLoader;
import jp.co.pridavia.yearcard.jsondata.bean.ChildCategoryList;
import jp.co.pridavia.yearcard.view.DisplayUtils;
import jp.co.pridavia.yearcard.view.LayoutUtils;

public class OkuruHomeAdapter extends ArrayAdapter<HomeItem> {
    private final LayoutInflater inflater;

    public OkuruHomeAdapter(final Context context, final int resource, final List<HomeItem> objects) {
        super(context, resource, objects);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Tag set on each row root; for example, position 4 gives "view_4".
     */
    public static String viewTag(final int position) {
        return String.format("view_%1$d", position);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // A recycled row keeps whatever the earlier position left in it, so each part below is set
        // again or hidden for the new item.
        View view = convertView;
        if (view == null) {
            view = this.inflater.inflate(R.layout.list_okuru_home, null);
        }

        final HomeItem item = getItem(position);
        view.setTag(viewTag(position));

        final RecyclerView templateList = view.findViewById(R.id.list_contents_template);
        final WebView webView = view.findViewById(R.id.web_view_movie);
        // A new horizontal layout manager is set on every bind, so the thumbnails scroll sideways.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        templateList.setLayoutManager(layoutManager);

        // Wide viewport with overview mode fits the page to the WebView width, and the vertical
        // scrollbar is hidden.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                final int id = view.getId();
                if (id != R.id.web_view_movie) {
                    return false;
                }
                // Consuming ACTION_DOWN keeps the press from the WebView's own handling, while the
                // rest of the gesture still reaches this listener, so the release below is seen.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    final boolean consume = true;
                    return consume;
                }
                // A release counts as a tap on the video row: it plays the click sound and
                // broadcasts this row's position, and returning false passes the event on to the
                // WebView.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    sendTapBroadcast(position);
                }
                return false;
            }
        });

        // bindItem runs before the template list is built, and it decides whether the WebView or
        // the images are shown.
        bindItem(position, view);

        // A null category list hides the thumbnail strip entirely.
        if (item.categoryList != null) {
            List<ChildCategoryList.CategoryTemplateGroupData> temps;
            // Index -1 requests the names from all categories; any other value requests those of
            // that one category.
            if (item.categoryIndex == -1) {
                temps = item.categoryList.list.getCategoryAllNameList(getContext());
            } else {
                temps = item.categoryList.list.getCategoryNameList(getContext(), item.categoryIndex);
            }
            final List<TemplateItem> items = new ArrayList<>();
            // Each group becomes one TemplateItem, and its image path points at the locally stored
            // sample, which TemplateAdapter loads if the file exists and downloads otherwise.
            for (final ChildCategoryList.CategoryTemplateGroupData group : temps) {
                final TemplateItem tmp = new TemplateItem();
                tmp.imagePath = TemplateBitmapLoader.getSamplePath(getContext(), group.templateName);
                tmp.groupId = group.groupID;
                tmp.templateName = group.templateName;
                items.add(tmp);
            }

            // The row position, not item.categoryIndex, is handed over as the adapter's category
            // index, so template tap broadcasts carry the same index as banner taps from this row.
            // A fresh adapter is created on every bind.
            final TemplateAdapter adapter = new TemplateAdapter(getContext(), position, items);
            templateList.setAdapter(adapter);
            templateList.setVisibility(View.VISIBLE);
        } else {
            templateList.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Shows either the movie or the images for the row and hides the other, so a recycled row does
     * not keep showing the previous item's media.
     */
    private void bindItem(final int position, final View view) {
        final ImageView headerImage = view.findViewById(R.id.image_contents_header);
        final ImageView bannerImage = view.findViewById(R.id.image_contents_banner);
        final FrameLayout movieLayout = view.findViewById(R.id.layout_movie);
        final WebView webView = view.findViewById(R.id.web_view_movie);

        final HomeItem item = getItem(position);
        // Type 5 marks a video row, whose bannerImageUrl is used as the WebView's page URL rather
        // than as an image.
        final boolean isVideo = item.type == 5;
        if (isVideo) {
            // The movie area keeps a 750:600 ratio to the screen width; a 1080 px wide display
            // gives 1080 * 600 / 750 = 864 px.
            LayoutUtils.setLayoutHeight(movieLayout, DisplayUtils.getDisplaySize(getContext()).x * 600 / 750);
            movieLayout.setVisibility(View.VISIBLE);
            // The page loads only when its URL differs from the one already loaded, so rebinding
            // the same row does not restart it.
            if (webView.getUrl() == null || !webView.getUrl().equals(item.bannerImageUrl)) {
                webView.loadUrl(item.bannerImageUrl);
            }
        } else {
            movieLayout.setVisibility(View.GONE);
            // Non-video rows load a blank page, which replaces any page left in a recycled row's
            // WebView.
            webView.loadUrl("about:blank");
        }

        // The header is shown and tappable only on non-video rows with a URL; otherwise it is
        // hidden, and on video rows its click listener is also removed.
        if (!isVideo && item.headerImageUrl != null) {
            loadImage(headerImage, item.headerImageUrl);
            headerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    sendTapBroadcast(position);
                }
            });
        } else if (!isVideo) {
            headerImage.setVisibility(View.GONE);
        } else {
            headerImage.setVisibility(View.GONE);
            headerImage.setOnClickListener(null);
        }

        // On video rows the banner URL is the movie, so the banner image is hidden there.
        if (!isVideo && item.bannerImageUrl != null) {
            loadImage(bannerImage, item.bannerImageUrl);
            bannerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    sendTapBroadcast(position);
                }
            });
        } else {
            bannerImage.setVisibility(View.GONE);
            bannerImage.setOnClickListener(null);
        }
    }

    /**
     * Clears the ImageView and shows it right away, then sets the bitmap once Picasso delivers it,
     * resizing the view height to keep the bitmap's aspect ratio at full screen width.
     */
    private void loadImage(final ImageView imageView, final String imageUrl) {
        final Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // Skips results from an earlier request whose view has since been given a newer
                // target, as happens when a row is recycled.
                if (imageView.getTag() == this && bitmap != null) {
                    // Multiplying before dividing keeps integer precision: a 750x300 bitmap on a
                    // 1080 px display gives 300 * 1080 / 750 = 432 px.
                    int height = bitmap.getHeight() * DisplayUtils.getDisplaySize(getContext()).x / bitmap.getWidth();
                    LayoutUtils.setLayoutHeight(imageView, height);
                    imageView.setImageBitmap(bitmap);
                }
            }

            // On failure the view stays visible with no bitmap.
            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // The tag marks the latest target requested for this view
        imageView.setTag(target);
        imageView.setImageBitmap(null);
        imageView.setVisibility(View.VISIBLE);
        // Picasso keeps a Target only by weak reference, so the view tag is also what keeps this
        // one reachable until it is called.
        Picasso.get().load(Uri.parse(imageUrl)).into(target);
    }

    /**
     * Uses the same action and "index" extra as TemplateAdapter's template taps, which add a
     * "templateName" extra; here the row position is sent as the index.
     */
    private void sendTapBroadcast(final int position) {
        Intent intent = new Intent("contents_banner.tap.action");
        intent.putExtra("index", position);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }
}

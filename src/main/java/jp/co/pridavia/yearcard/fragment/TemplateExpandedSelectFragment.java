/*
 * Shows card templates one per ViewPager page, with a favorite toggle, icons that tell whether the
 * stamp or background can be edited, and a product switch that changes how previews are drawn.
 * Callers set the listener, data provider and product switch, then call setupPager after the view
 * exists. Each page selection runs loadTemplate, which refreshes the favorite icon, the product
 * switch level and the editable icons for that template. Taps on the root view, buttons and cells
 * go out to TemplateListener, keyed by the current pager index. Pages rebuild on
 * notifyDataSetChanged so that previews are redrawn for the selected product type.
 */
package jp.co.pridavia.yearcard.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import io.fogl.nenga.R;

import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.favorite.FavoriteList;
import jp.co.pridavia.yearcard.jsondata.bean.ChildCategoryList;
import jp.co.pridavia.yearcard.jsondata.bean.GroupParam;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateOrderList;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.view.ButtonPressFeedback;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;
import jp.co.pridavia.yearcard.view.DisplayUtils;
import jp.co.pridavia.yearcard.view.LayoutUtils;
import jp.co.pridavia.yearcard.view.template.ProductSwitchButton;
import jp.co.pridavia.yearcard.widget.BitmapLoadTask;
import jp.co.pridavia.yearcard.widget.CardGroupItem;

public class TemplateExpandedSelectFragment extends Fragment implements OnClickListener {

    private TemplateListener listener;

	private TemplateProvider dataProvider;

	private List<CardGroupItem> templates;

    private TemplateOrderList orders;

	private ViewPager viewPager;

	private ImageButton favoriteButton;

    private Button createButton;

	private ImageView gashiView;

	private ImageView backgroundView;

	private RelativeLayout bottomBar;

    private ProductSwitchButton productSwitch;

	private TemplatePagerAdapter pagerAdapter;

	/**
	 * Set when a swipe changes the enabled product levels; onPageScrolled clears it and rebuilds
	 * pages only once the scroll offset returns to 0.
	 */
	private boolean needsRefresh = false;

	/**
	 * A single Toast is created lazily and then only its text is replaced, so repeated taps reuse
	 * it.
	 */
	private Toast toast;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
        // Loaded once here; updateProductState looks up each template's enabled product types in
        // this list.
        orders = ParameterLoader.getTemplateOrderList(getActivity());
	}

	/**
	 * フラグメントのレイアウトを生成します。
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_template_expanded_select, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// ビューの参照を取得する。
		viewPager = (ViewPager) view.findViewById(R.id.template_list);
		favoriteButton = (ImageButton) view.findViewById(R.id.fav_button);
        createButton = (Button) view.findViewById(R.id.create_button);
		gashiView = (ImageView) view.findViewById(R.id.button_gashi);
		backgroundView = (ImageView) view.findViewById(R.id.button_background);
		bottomBar = (RelativeLayout) view.findViewById(R.id.bottom_bar);

		// ビューにタッチイベントリスナを設定する。
		ColorFilterTouchListener onCharmTouchListener = new ColorFilterTouchListener(getActivity());
		favoriteButton.setOnTouchListener(onCharmTouchListener);
		gashiView.setOnTouchListener(onCharmTouchListener);
		backgroundView.setOnTouchListener(onCharmTouchListener);
        createButton.setOnTouchListener(new ButtonPressFeedback(getActivity()));

		// ビューにクリックイベントリスナを設定する。
		view.setOnClickListener(this);
		favoriteButton.setOnClickListener(this);
        createButton.setOnClickListener(this);
		gashiView.setOnClickListener(this);
		backgroundView.setOnClickListener(this);

        // ボタンのアイコンサイズ調整
        int buttonSize = DisplayUtils.getDisplaySize(getActivity().getApplicationContext()).x * 43 / 320;
        LayoutUtils.setLayoutSize(backgroundView, buttonSize, buttonSize);
        LayoutUtils.setLayoutSize(gashiView, buttonSize, buttonSize);
	}

	public void setProductSwitch(ProductSwitchButton productSwitch) {
		this.productSwitch = productSwitch;
		ColorFilterTouchListener onCharmTouchListener = new ColorFilterTouchListener(getActivity());
		this.productSwitch.setOnTouchListener(onCharmTouchListener);
		this.productSwitch.setOnSwitchListener(new ProductSwitchButton.OnSwitchListener() {
            @Override
            public void onSwitch(ProductList.Type product) {
                // Because getItemPosition returns POSITION_NONE, this recreates every page, so
                // composePrintPreview runs again with the new product type.
                pagerAdapter.notifyDataSetChanged();
            }
		});
	}

	public void selectProduct(ProductList.Type product) {
		this.productSwitch.setSelectedProduct(product);
	}

	public void setListener(TemplateListener listener) {
		this.listener = listener;
	}

	public void setDataProvider(TemplateProvider dataProvider) {
		this.dataProvider = dataProvider;
	}

	public void show() {
		// Requires the fragment's view to exist; the provider is told the new visibility state.
		getView().setVisibility(View.VISIBLE);
		if(dataProvider != null) {
			dataProvider.setShown(true);
		}
	}

	public void hide() {
		// INVISIBLE rather than GONE, so the view keeps its layout space.
		getView().setVisibility(View.INVISIBLE);
		if(dataProvider != null) {
			dataProvider.setShown(false);
		}
	}

	public boolean isShown() {
		return getView().getVisibility() == View.VISIBLE;
	}

	@Override
	public void onClick(View v) {
		// A tap on the root view confirms the current template. It then drops into the switch,
		// which only reacts to the four button ids.
		if (getView() != null && v.getId() == getView().getId()) {
            confirmSelection();
		}
		switch (v.getId()) {
		case R.id.button_gashi:
            showGashiMessage();
			break;
		case R.id.button_background:
            showBackgroundMessage();
			break;
		case R.id.fav_button:
            toggleFavorite();
			break;
		case R.id.create_button:
            notifyCreate();
	        break;
		default:
			break;
		}
	}

    public int getCurrentPosition() {
        return viewPager.getCurrentItem();
    }

	public ProductSwitchButton getProductSwitch() {
		return productSwitch;
	}

	public void loadTemplate(int position, boolean isNeedToProductRefresh) {
		// The template id comes from the item's name; favorite, product and editable state are all
		// derived from it and its GroupParam.
		String templateId = ChildCategoryList.getTemplateIdFromName(templates.get(position).templateName);
		GroupParam editable = ParameterLoader.getGroupParam(getActivity(), templateId);
		updateFavoriteState(editable);
		updateProductState(templateId, isNeedToProductRefresh);
		updateEditableState(editable);
	}

	public void selectTemplateAt(int position) {
		loadTemplate(position, true);
	}

	public ProductList.Type getSelectedProductType() {
		return productSwitch.getSelectedProductType();
	}

	/**
	 * Needs onViewCreated (viewPager) and setProductSwitch to have run first, since pages and
	 * selectTemplateAt read the product switch.
	 */
	public void setupPager(int startPosition) {
        final int position;
		if(dataProvider != null) {
            templates = dataProvider.loadTemplates(startPosition);
            dataProvider.restorePosition(startPosition);
            position = startPosition;
        } else {
            // Without a provider the pager stays empty and starts at index 0.
            templates = new ArrayList<CardGroupItem>();
            position = 0;
        }
		pagerAdapter = new TemplatePagerAdapter();
		pagerAdapter.setItemClickListener(new ItemClickListener() {
            public void onItemSelected(int position) {
                confirmSelection();
            }
        });
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if(pagerAdapter == null) {
					return;
				}
				// An offset of 0 means the page has settled, so a deferred rebuild happens here
				// instead of in the middle of a swipe.
				if(needsRefresh && positionOffset == 0) {
					needsRefresh = false;
					pagerAdapter.notifyDataSetChanged();
				}
			}

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
			public void onPageSelected(int position) {
				// Passing false lets updateProductState defer the rebuild through needsRefresh
				// rather than rebuild during the swipe.
				loadTemplate(position, false);
			}
		});

        // Jumps without animation; the empty check keeps selectTemplateAt from calling
        // templates.get on an empty list.
        viewPager.setCurrentItem(position, false);
        if(!templates.isEmpty()) {
            selectTemplateAt(position);
        }
	}

	private void confirmSelection() {
		if (listener != null) {
			// The listener receives the current pager index before the fragment hides itself.
			listener.onTemplateConfirmed(viewPager.getCurrentItem());
		}
		hide();
	}

    private void notifyCreate() {
        if (listener != null) {
            listener.onCreateRequested(viewPager.getCurrentItem());
        }
    }

    private void toggleFavorite() {
        if (listener != null) {
            // The listener's return value is taken as the new favorite state and drives the icon.
            setFavoriteIcon(listener.onFavoriteToggled(viewPager.getCurrentItem()));
        }
    }

	private void updateProductState(String templateId, boolean isNeedToProductRefresh) {
        TemplateOrderList.OrderInfoItem orderItem = orders.getOrderInfoItemByTemplateNo(templateId);

		int products = orderItem.getEnableProductType();
		// Cases: refresh=true rebuilds at once; refresh=false with a changed level sets
		// needsRefresh for the next settled scroll; refresh=false with no change does nothing.
		boolean isChange = productSwitch.updateLevel(products);

        if(pagerAdapter != null) {
            if(isNeedToProductRefresh || isChange) {
                if(isNeedToProductRefresh == false && isChange == true) {
                    needsRefresh = true;
                } else {
                    pagerAdapter.notifyDataSetChanged();
                }
            }
        }
	}

	public void setFavoriteIcon(boolean favorite) {
		if(favorite) {
            favoriteButton.setImageResource(R.drawable.button_select_favarite_1);
		} else {
            favoriteButton.setImageResource(R.drawable.button_select_favarite_0);
		}
	}

	private void updateFavoriteState(GroupParam editable) {
        FavoriteList favoriteList = FavoriteList.getInstance(getActivity());
        // Favorite status is checked against the GroupParam's defaultTemplate, not the pager
        // position.
        setFavoriteIcon(favoriteList.isFavorite(editable.defaultTemplate));
	}

	private void showGashiMessage() {
		int messageResId;
		// The selected state is set by setEditableIcon, so the toast text matches the icon
		// currently shown.
		if (gashiView.isSelected()) {
			messageResId = R.string.message_format_editable_design;
		} else {
			messageResId = R.string.message_format_uneditable_design;
		}
		// The format string gets the localized feature label as its argument.
		String message = getString(messageResId, getString(R.string.label_change_gashi));
		showToast(message);
	}

	private void showBackgroundMessage() {
		int messageResId;
		if (backgroundView.isSelected()) {
			messageResId = R.string.message_format_editable_design;
		} else {
			messageResId = R.string.message_format_uneditable_design;
		}
		String message = getString(messageResId, getString(R.string.label_change_background));
		showToast(message);
	}

	private void showToast(String message) {
		if (toast == null) {
			toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			toast.setText(message);
		}
		toast.show();
	}

	private void setEditableIcon(View view, boolean isEditable) {
		if (view == gashiView) {
			// The _1 drawable variants mark a template whose part cannot be edited.
			gashiView.setImageResource((isEditable ? R.drawable.select_temp_icon_gashi : R.drawable.select_temp_icon_gashi_1 ));
			gashiView.setSelected(isEditable);
		} else if (view == backgroundView) {
			backgroundView.setImageResource((isEditable ? R.drawable.select_temp_icon_bg : R.drawable.select_temp_icon_bg_1));
			backgroundView.setSelected(isEditable);
		}
	}

	private void updateEditableState(GroupParam editable) {
		setEditableIcon(gashiView, editable.editableStamp());
		setEditableIcon(backgroundView, editable.editableBase());
	}

	private class TemplatePagerAdapter extends PagerAdapter {

		private ItemClickListener itemClickListener;

        /**
         * Created when the adapter is constructed, so getActivity must be non-null at that point.
         */
        LayoutInflater inflater = LayoutInflater.from(getActivity());

		@Override
		public int getCount() {
			return templates.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = inflater.inflate(R.layout.list_template_expanded_select_cell, null);
            view.setTag(Integer.valueOf(position));

            final CardGroupItem templateItem = templates.get(position);

            final RelativeLayout layoutItem = (RelativeLayout) view.findViewById(R.id.layout_select_template_item);
            final ImageView imageView = (ImageView) view.findViewById(R.id.image_select_template_item);

            // The label is stored as the tag and also passed to BitmapLoadTask as its key.
            imageView.setTag(templateItem.getLabel(getActivity(), position));

            Bitmap bitmap = null;
            final Bitmap cachedBitmap = templateItem.getPreviewBitmap();
            // A missing or recycled cached preview triggers a background load; the callback
            // composes and resizes only when isAsync is true. Until then the image is set to null
            // below.
            if (cachedBitmap == null || cachedBitmap.isRecycled()) {
                BitmapLoadTask loader = new BitmapLoadTask(getActivity(), imageView, templateItem,
                        (String) imageView.getTag(), new BitmapLoadTask.BitmapLoadCallback() {
                            @Override
                            public void onBitmapLoaded(final Bitmap bitmap, final boolean isAsync) {
                                if (isAsync) {
                                    imageView.setImageBitmap(composePrintPreview(bitmap, getSelectedProductType()));
                                    resizeThumbnail(position, layoutItem, imageView);
                                }
                            }
                        });
                loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                bitmap = composePrintPreview(cachedBitmap, getSelectedProductType());
            }

            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);

            // Making the image clickable stops its taps from reaching the cell's listener, so only
            // taps on the cell area around the image confirm the selection.
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            view.setOnClickListener(new OnClickListener() {
				@Override
    			public void onClick(View v) {
    			if (itemClickListener != null) {
    				itemClickListener.onItemSelected(position);
    			}
    		}});

            // レイアウト確定後にサムネイルのサイズを調整する
            layoutItem.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    // Removed on the first call, so the resize runs once, after the cell has a
                    // measured size.
                    layoutItem.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    resizeThumbnail(position, layoutItem, imageView);
                }
            });
            container.addView(view);

            return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		public void setItemClickListener(ItemClickListener listener) {
			itemClickListener = listener;
		}

        @Override
        public int getItemPosition(Object object) {
            // Every page counts as changed, so notifyDataSetChanged destroys and re-instantiates
            // all pages.
            return POSITION_NONE;
        }
	}

	public interface ItemClickListener {

		void onItemSelected(int position);
	}

	/**
	 * Fits the preview's aspect ratio into the cell width and min(pager, cell) height. Example: a
	 * 400x600 bitmap in a 300 wide cell with maxH 400 first gives 300x450; 450 > 400, so it
	 * becomes 400*400/600 = 266 by 400.
	 */
	private void resizeThumbnail(int position, RelativeLayout layoutItem, ImageView imageView) {

        if(getView() == null) {
            // ビューが生成されていない場合はスキップ
            return;
        }

        // The view and template may be gone by the time the async load or layout callback fires.
        if(templates == null || position >= templates.size()) {
            return;
        }
        final CardGroupItem templateItem = templates.get(position);
        if(templateItem.getPreviewBitmap() == null
            || templateItem.getPreviewBitmap().getWidth() <= 0 || templateItem.getPreviewBitmap().getHeight() <= 0
            || layoutItem.getWidth() <= 0 || layoutItem.getHeight() <= 0 ) {
            // pager adapterの初期化時点ではロードされていない場合もあるのでスキップ
            return;
        }

        Bitmap bitmap = templateItem.getPreviewBitmap();

        // 実寸
        int bW = bitmap.getWidth();
        int bH = bitmap.getHeight();

        // 最大サイズ（Cellとpagerの小さい方）
        int maxW = layoutItem.getWidth();
        int maxH = Math.min(viewPager.getHeight(), layoutItem.getHeight());

        // 幅基準のサイズ
        int sizeW = maxW;
        int sizeH = maxW * bH / bW;

        // 高さ基準のサイズ
        if(maxH < sizeH) {
	        sizeW = bW * maxH / bH;
	        sizeH = maxH;
        }

        Point imageSize = LayoutUtils.getLayoutSize(imageView);
        // The layout size is only changed when it differs, which avoids extra layout passes.
        if(sizeW != imageSize.x || sizeH != imageSize.y) {
            LayoutUtils.setLayoutSize(imageView, sizeW, sizeH);
        }
	}

	/**
	 * Only the Print type is changed: the template is drawn centered inside a cover frame, and
	 * other types return the bitmap unchanged. The cover is recycled after drawing, but the input
	 * bitmap is not.
	 */
	private Bitmap composePrintPreview(Bitmap bitmap, ProductList.Type type) {
		if(type == ProductList.Type.Print) {
			boolean landscape = bitmap.getHeight() < bitmap.getWidth();
	        
	        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes the cover at one third of its width and height, which also sets the output
			// bitmap size.
			options.inSampleSize = 3;
			int resId = landscape?R.drawable.print_cover_landscape:R.drawable.print_cover;
			Bitmap coverBitmap = BitmapFactory.decodeResource(getResources(), resId, options);
			
			Bitmap printBitmap = Bitmap.createBitmap(coverBitmap.getWidth(), coverBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(printBitmap);
			float padding = Math.max(coverBitmap.getWidth(), coverBitmap.getHeight()) * 0.07f;
			// Fits the template's longest side into the cover's longest side minus 7% padding.
			// Example: a 900x600 cover gives padding 63; a 1200x800 template scales by 837/1200 =
			// 0.6975 to 837x558, which is centered at (31.5, 21).
			float scale = (Math.max(coverBitmap.getWidth(), coverBitmap.getHeight()) - padding) / (float)Math.max(bitmap.getWidth(), bitmap.getHeight());
			Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			RectF dst = new RectF(0, 0, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
			float centerX = (float)canvas.getWidth()/2;
			float centerY = (float)canvas.getHeight()/2;
			dst.offsetTo(centerX - dst.centerX(), centerY - dst.centerY());
			
			paint.setColor(Color.WHITE);
			// A white fill inset 1% from each edge is drawn first, then the template, then the
			// cover on top.
			canvas.drawRect(printBitmap.getWidth() * 0.01f, printBitmap.getHeight() * 0.01f, printBitmap.getWidth() * 0.99f, printBitmap.getHeight() * 0.99f, paint);
			canvas.drawBitmap(bitmap, src, dst, paint);
		    canvas.drawBitmap(coverBitmap, 0, 0, paint);
		    coverBitmap.recycle();
	        return printBitmap;
	    }
	    return bitmap;

	}
	/**
	 * All positions are pager indices; onFavoriteToggled returns the favorite state after the
	 * toggle.
	 */
	public interface TemplateListener {

        void onTemplateConfirmed(int position);

        void onCreateRequested(int position);

        boolean onFavoriteToggled(int position);
	}

	public interface TemplateProvider {

        /**
         * Its return value is ignored by setupPager, which uses startPosition directly.
         */
        int restorePosition(int position);
        List<CardGroupItem> loadTemplates(int position);

		void setShown(boolean shown);
	}

}

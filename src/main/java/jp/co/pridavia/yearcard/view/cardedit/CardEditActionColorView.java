/*
 * Horizontal strip of colour swatches for the card editor, serving either text or background
 * colours depending on an XML attribute. rebuildColors builds the shown list from an optional
 * default colour placed first, followed by the loaded ColorList, and the adapter binds rows from
 * that list. A tap records the row index for highlighting. When the tapped colour differs from the
 * last one reported, it is passed to the listener with a flag telling whether it was the default
 * entry. setColorList and setDefaultColor rebuild the list and refresh the rows.
 */
package jp.co.pridavia.yearcard.view.cardedit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.fogl.nenga.R;

import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.jsondata.bean.ColorList;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.view.RoundedColorDrawable;

public class CardEditActionColorView extends RelativeLayout {

    public interface ColorSelectListener {
        /**
         * isDefault is true only when a default colour is set and row 0 was tapped.
         */
        void onColorSelected(int color, boolean isDefault);
    }

    public static class ColorViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        TextView colorText;
        ImageView maskView;
        ImageView defaultImage;

        public ColorViewHolder(View itemView) {
            super(itemView);
            this.container = (RelativeLayout)itemView.findViewById(R.id.view_color_layout);
            this.colorText = (TextView)itemView.findViewById(R.id.view_text_color);
            this.maskView = (ImageView)itemView.findViewById(R.id.view_text_mask_color);
            this.defaultImage = (ImageView)itemView.findViewById(R.id.view_def_color);
        }
    }

    private class ColorAdapter extends RecyclerView.Adapter<ColorViewHolder> {
        public ColorAdapter(Context context) {
        }

        @Override
        public ColorViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            View v = LayoutInflater
                    .from(getContext())
                    .inflate(R.layout.list_text_color, viewGroup, false);

            ColorViewHolder holder = new ColorViewHolder(v);
            return holder;
        }

        /**
         * Row 0 always uses the default image, on or off, while other rows show their colour
         * swatch with a mask over the selected one. Every view is first set to GONE because
         * holders are recycled and may still carry another row's state.
         */
        @Override
        public void onBindViewHolder(ColorViewHolder holder, final int position) {

            holder.colorText.setBackground(new RoundedColorDrawable(colors.get(position), 1.0f));
            holder.defaultImage.setVisibility(GONE);
            holder.colorText.setVisibility(GONE);
            holder.maskView.setVisibility(GONE);
            if(position == 0) {
                holder.defaultImage.setVisibility(VISIBLE);
                if(selectedIndex == position) {
                    holder.defaultImage.setImageResource(R.drawable.edit_backgroundcolor_default_on);
                } else {
                    holder.defaultImage.setImageResource(R.drawable.edit_backgroundcolor_default_off);
                }
            } else {
                holder.colorText.setVisibility(VISIBLE);
                if(selectedIndex == position) {
                    holder.maskView.setVisibility(VISIBLE);
                } else {
                    holder.maskView.setVisibility(GONE);
                }
            }

            // The listener fires only when the tapped colour differs from selectedColor. A null
            // selectedColor, at start or after clearSelectedColor, means the next tap always
            // fires. Tapping another row with the same colour value moves the highlight but
            // reports nothing.
            holder.container.setOnClickListener((v) -> {
                boolean isDefault = false;

                selectedIndex = position;
                int color = colors.get(position);
                if(selectedColor == null || selectedColor != color) {
                    selectedColor = color;
                    if(listener != null) {
                        if(defaultColor != null && position == 0) {
                            isDefault = true;
                        }
                        listener.onColorSelected(selectedColor, isDefault);
                    }
                }
                // Rebinds all rows so the old highlight is removed and the new one is drawn.
                notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return colors.size();
        }

    }

    /**
     * Source list from ParameterLoader or setColorList; colors is the derived list that the
     * adapter actually shows.
     */
    private ColorList colorList;
    private List<Integer> colors;
    private Integer defaultColor;
    /**
     * Last colour reported to the listener, compared with each tapped one to skip repeats. It is
     * separate from selectedIndex, which only drives the highlight.
     */
    private Integer selectedColor;
    /**
     * Starts at 0, so the first row appears selected before any tap.
     */
    private int selectedIndex = 0;
    private RecyclerView recyclerView;
    private ColorAdapter adapter;
    private ColorSelectListener listener;

    public CardEditActionColorView(Context context) {
        super(context);
        initViews(null, 0);
    }

    public CardEditActionColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs, 0);
    }

    public CardEditActionColorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(attrs, defStyle);
    }

    /**
     * Reuses the existing list object, so the adapter keeps reading the same instance. With
     * default D and colours [A, B] the result is [D, A, B]. Without a default it is [A, B], one
     * index lower for each colour.
     */
    private void rebuildColors() {
        if(colors == null) {
            colors = new ArrayList<>();
        } else {
            colors.clear();
        }
        if(defaultColor != null) {
            colors.add(defaultColor);
        }
        if(colorList != null) {
            for(Integer color : colorList.getColorList()) {
                colors.add(color);
            }
        }
    }

    private void initViews(AttributeSet attrs, int defStyle) {
        // Load attributes
        final Context context = getContext();
        LayoutInflater.from(context).inflate(R.layout.view_card_edit_action_color_view, this);

        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.CardEditActionColorView);

        // The first attribute of the CardEditActionColorView styleable picks the palette: 1 loads
        // the background colours, while any other value, or no attribute at all (0), loads the
        // text colours.
        int type = a.getInt(0, 0);
        a.recycle();

        recyclerView = (RecyclerView)findViewById(R.id.color_list_view);

        LinearLayoutManager manager = new LinearLayoutManager(context);
        manager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(manager);

        if(type != 1) {
            colorList = ParameterLoader.getTextColorList(context);
        } else {
            colorList = ParameterLoader.getBackgroundColorList(context);
        }

        rebuildColors();

        adapter = new ColorAdapter(context);
        recyclerView.setAdapter(adapter);
    }

    public int getDefaultColor() { return defaultColor; }

    /**
     * Makes the next tap report its colour even if it equals the last reported one.
     */
    public void clearSelectedColor() { selectedColor = null; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * selectedIndex is not changed here, so the highlight stays at the same position even if a
     * different colour now sits there.
     */
    public void setColorList(final ColorList list) {
        colorList = list;
        rebuildColors();
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Adding or removing the default entry shifts every later colour by one position, while
     * selectedIndex stays where it was.
     */
    public void setDefaultColor(final Integer defColor) {
        defaultColor = defColor;
        rebuildColors();
        adapter.notifyDataSetChanged();
    }

    public void setOnValueChangeListener(ColorSelectListener listener) {
        this.listener = listener;
    }
}

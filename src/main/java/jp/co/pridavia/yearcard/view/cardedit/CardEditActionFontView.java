/*
 * Vertical list of the fonts loaded by ParameterLoader, each row showing the font's sample text in
 * its own typeface, with a radio mark on the selected font. The selection is kept as a font name.
 * A tap on another font calls setSelectedFontName, which redraws all rows, and then reports the
 * name to the listener. getNeedHeight gives the height needed to show up to four rows.
 */
package jp.co.pridavia.yearcard.view.cardedit;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Typeface;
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

import jp.co.pridavia.yearcard.graphics.FontManager;
import jp.co.pridavia.yearcard.jsondata.bean.TextFontList;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;

public class CardEditActionFontView extends RelativeLayout {
    public interface FontSelectListener {
        void onFontSelected(String fontName);
    }

    public static class FontViewHolder extends RecyclerView.ViewHolder {
        TextView sampleText;
        ImageView checkmark;

        public FontViewHolder(View itemView) {
            super(itemView);

            this.sampleText = (TextView)itemView.findViewById(R.id.text_sample);
            this.checkmark = (ImageView)itemView.findViewById(R.id.checkmark);
        }
    }

    private class FontAdapter extends RecyclerView.Adapter<FontViewHolder> {
        public FontAdapter(Context context) {
        }

        @Override
        public FontViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            View v = LayoutInflater
                    .from(getContext())
                    .inflate(R.layout.list_text_font, viewGroup, false);

            FontViewHolder holder = new FontViewHolder(v);
            return holder;
        }

        /**
         * The typeface is resolved through FontManager on every bind. The radio mark is set in
         * both branches because holders are recycled and may still show another row's state.
         */
        @Override
        public void onBindViewHolder(FontViewHolder holder, final int position) {
            final TextFontList.TextFont font = fontList.getTextFonts().get(position);
            final Typeface typeface = FontManager.getTypeface(getContext(), font.fontName);

            holder.sampleText.setText(font.sampleText);
            holder.sampleText.setTypeface(typeface);
            if(font.fontName.equals(selectedFontName)) {
                holder.checkmark.setImageResource(R.drawable.radiobutton_on);
            } else {
                holder.checkmark.setImageResource(R.drawable.radiobutton_off);
            }

            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the font already selected does nothing, so the listener only sees
                    // changes.
                    if(!selectedFontName.equals(font.fontName)) {
                        setSelectedFontName(font.fontName);
                        if (listener != null) {
                            listener.onFontSelected(selectedFontName);
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return fontList.getTextFonts().size();
        }

    }

    private TextFontList fontList;
    private FontAdapter adapter;
    private RecyclerView recyclerView;
    private String selectedFontName = "";

    private FontSelectListener listener;

    public CardEditActionFontView(Context context) {
        super(context);
        initViews(null, 0);
    }

    public CardEditActionFontView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs, 0);
    }

    public CardEditActionFontView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(attrs, defStyle);
    }

    private void initViews(AttributeSet attrs, int defStyle) {
        final Context context = getContext();
        LayoutInflater.from(context).inflate(R.layout.view_card_edit_action_font_view, this);

        recyclerView = (RecyclerView)findViewById(R.id.font_list_view);

        LinearLayoutManager manager = new LinearLayoutManager(context);
        manager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(manager);

        // The font list is loaded once here; every adapter method and getNeedHeight read it
        // afterwards.
        fontList= ParameterLoader.getTextFontList(context);

        adapter = new FontAdapter(context);
        recyclerView.setAdapter(adapter);
    }

    public int getNeedHeight() {
        // 52dp * 4アイテム
        final Resources res = getResources();
        final float density = res.getDisplayMetrics().density;
        // Each row's height is cut to whole pixels before multiplying. Density 2.0 with 6 fonts
        // gives 104*4=416, and density 1.5 with 3 fonts gives 78*3=234.
        return (int)(52.0f * density) * Math.min(fontList.getTextFonts().size(), 4);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setOnValueChangeListener(FontSelectListener listener) {
        this.listener = listener;
    }

    /**
     * A null name falls back to the first loaded font. Unlike a tap, this does not call the
     * listener, so callers can set the starting choice without a callback.
     */
    public void setSelectedFontName(final String name) {
        if(name != null) {
            selectedFontName = name;
        } else {
            selectedFontName = fontList.getTextFonts().get(0).fontName;
        }
        adapter.notifyDataSetChanged();
    }
}

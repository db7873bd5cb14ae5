/*
 * Places one image button over each card that passes the filter, on top of a card template image
 * inside a RelativeLayout. Each pass first removes the buttons placed before, finding them by tags
 * built from tagFormat and a running number. Each button is aligned to the template's top-left,
 * sized through DensityScreenScale, and offset by the card's position converted from template
 * units into displayed pixels. The mode picks centre or top-right placement, and the click
 * listener is copied onto each button as it is made.
 */
package jp.co.pridavia.yearcard.view;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.pridavia.yearcard.ImageSizeSource;
import jp.co.pridavia.yearcard.util.LayoutDimens;

/**
 * 写真エリアのボタン配置に使うクラス
 */
public class PhotoButtonOverlay {

    private final Context context;

    private final WeakReference<RelativeLayout> layoutRef;

    private final WeakReference<ImageView> imageRef;

    private final List<? extends ImageSizeSource> cards;

    private final SelectionCallback cardFilter;

    private final String tagFormat;

    private final int buttonIcon;

    /**
     * 1 places buttons at the card's top-right corner; any other value centres them.
     */
    private int mode;

    /**
     * Copied onto buttons only while layoutButtons runs, so it must be set before that call to
     * take effect.
     */
    private View.OnClickListener clickListener;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param layout レイアウト
     * @param image  画像View
     * @param cards  カードリスト
     * @param cardFilter カードフィルター
     * @param tagFormat ViewにつけるTagのフォーマット
     * @param buttonIcon 使うボタンのアイコンID
     */
    public PhotoButtonOverlay(
            Context context,
            RelativeLayout layout,
            ImageView image,
            List<? extends ImageSizeSource> cards,
            SelectionCallback cardFilter,
            String tagFormat,
            int buttonIcon) {
        this.context = context;
        this.layoutRef = new WeakReference<>(layout);
        this.imageRef = new WeakReference<>(image);
        this.cards = cards;
        this.cardFilter = cardFilter;
        this.tagFormat = tagFormat;
        this.buttonIcon = buttonIcon;
        this.mode = 0;
        this.clickListener = null;
    }

    /**
     * ボタンを配置する
     *
     * @param displayWidth    ウィンドウ幅
     * @param paperDimensInfo 用紙サイズ・方向
     */
    public void layoutButtons(int displayWidth, int paperDimensInfo) {
        RelativeLayout layout = this.layoutRef.get();
        // The layout and image are held weakly, so the caller must keep both alive while buttons
        // are placed; the displayed height comes from the image's layout.
        int displayHeight = LayoutUtils.getLayoutHeight(this.imageRef.get());

        // 作成済みのボタンをすべて消す
        this.clearButtons();

        this.context.getResources();
        // Template size in its own units, the divisor that turns card positions into displayed
        // pixels.
        int width = LayoutDimens.getTemplateSizeSwapped(this.context, paperDimensInfo);
        int height = LayoutDimens.getTemplateSize(this.context, paperDimensInfo);

        int buttonSeq = 0;
        // One touch listener and one scale serve every button made in this pass.
        View.OnTouchListener touchListener = new ColorFilterTouchListener(this.context);
        DensityScreenScale scale = new DensityScreenScale(this.context);

        // ボタンの配置処理を行う
        for (int i = 0; i < this.cards.size(); i++) {
            ImageSizeSource card = this.cards.get(i);

            // ボタンを追加対象フィルターする
            if (!this.cardFilter.onSelect(card)) {
                continue;
            }

            // Numbered only for buttons that pass the filter, so tags run 0..n-1 without gaps, as
            // clearButtons expects.
            String tag = String.format(this.tagFormat, buttonSeq);

            ImageButton cardButton = new ImageButton(this.context);
            // Added to the layout before the layout params and size are set, which are then
            // applied to the attached button.
            layout.addView(cardButton);
            cardButton.setImageResource(this.buttonIcon);
            cardButton.setBackground(null);

            // 番号
            cardButton.setTag(tag);
            cardButton.setPadding(0, 0, 0, 0);

            // タップ時の処理
            cardButton.setOnTouchListener(touchListener);

            // クリック時の処理
            cardButton.setOnClickListener(this.clickListener);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            // 親に対する左上のずれを用意する
            lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.image_card_edit_template);
            lp.addRule(RelativeLayout.ALIGN_TOP, R.id.image_card_edit_template);
            cardButton.setLayoutParams(lp);

            // 基準ボタンの大きさを取得する
            scale.fitImageDefault(cardButton);
            // Read after fitImageDefault, so the offsets below use the fitted button size.
            Point buttonSize = LayoutUtils.getLayoutSize(cardButton);
            cardButton.setScaleType(ImageView.ScaleType.FIT_XY);

            // Top-right example with margin 100, rowCount 200, displayWidth 540, template width
            // 1080 and an 80-pixel button: (300*540)/1080 = 150 in integer division, minus 80
            // gives a left margin of 70.
            if (this.mode != 1) {
                // カードの中央に配置する
                float cardX = (float)card.getMargin() + (((float) card.getRowCount()) / 2.0f);
                float cardY = (float) card.getSpacing() + ((float) card.getColumnCount() / 2.0f);
                // Centre example: margin 100 and rowCount 200 give cardX 200; with displayWidth
                // 540, template width 1080 and an 80-pixel button, the left margin is round(100 -
                // 40) = 60.
                LayoutUtils.setMargins(cardButton,
                        Math.round((cardX * displayWidth /  (float) width) - ((float) buttonSize.x / 2.0f)),
                        Math.round((cardY * displayHeight / (float) height) - ((float) buttonSize.y / 2.0f)), 0, 0);
            } else {
                // カードの右上に配置する
                LayoutUtils.setMargins(cardButton,
                        Math.round((card.getMargin() + card.getRowCount()) * displayWidth / width - buttonSize.x),
                        Math.round(card.getSpacing() * displayHeight / height), 0, 0);
            }

            buttonSeq++;
        }
    }

    /**
     * ボタンをクリアする
     */
    public void clearButtons() {
        RelativeLayout layout = this.layoutRef.get();

        int buttonSeq = 0;
        // The child count is read once, before any removal, and tags 0 to childNum-1 are tried,
        // which covers every button made by layoutButtons.
        int childNum = layout.getChildCount();

        // 作成済みのボタンをすべて消す
        for (int i = 0; i < childNum ; i++) {
            String tag = String.format(this.tagFormat, buttonSeq);
            layout.removeView(layout.findViewWithTag(tag));
            buttonSeq++;
        }
    }

    /**
     * モードを設定する
     * @param mode 1=カードの右上に配置, それ以外=カードの中央に配置
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * クリック処理を設定する
     * @param listener クリック処理
     */
    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

}

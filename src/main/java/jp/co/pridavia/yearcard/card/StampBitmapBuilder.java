/*
 * Renders an address stamp image from address settings and a per-type set of layout parameters.
 * buildBitmap picks the layout item for the settings' type and creates four slots (zip code,
 * telephone, address under the Zip type, and name). It orders them by position and links each to
 * its top and left neighbours. It then renders each slot's text into its own trimmed bitmap and
 * shifts the slots to close the space left where text is smaller than its frame, pushing apart any
 * that then overlap. Finally it draws every slot bitmap onto one canvas sized from the laid-out
 * extents. setSettings and setItemParams must be called before buildBitmap.
 */
package jp.co.pridavia.yearcard.card;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import io.fogl.nenga.R;

import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.AddressLabelItem;
import jp.co.pridavia.yearcard.BaseCardItem;
import jp.co.pridavia.yearcard.graphics.FontManager;
import jp.co.pridavia.yearcard.graphics.TextLayout;
import jp.co.pridavia.yearcard.jsondata.bean.AddressStampDataParam;
import jp.co.pridavia.yearcard.jsondata.bean.AddressStampDataParam.FrameData;
import jp.co.pridavia.yearcard.util.TextFormatUtil;

public class StampBitmapBuilder {

    private final Context context;
    private AddressLabelItem settings;
    private AddressStampDataParam itemParams;
    /**
     * Set by buildBitmap from the Zip and Name slots; both stay false until a build has run.
     */
    private boolean zipOverflow;
    private boolean nameOverflow;
    private Bitmap bitmap;
    /**
     * Read only for old-style settings. Otherwise the colour and shadow come from the settings.
     */
    private int textColor;

    private enum AddressItemType {
        ZipCode,
        Tel,
        Zip,
        Name,
    }

    /**
     * アドレスのパーツを表す
     */
    class StampSlot {
        /**
         * frame is the template rectangle in unscaled units. layoutFrame is set by renderSlot in
         * scaled pixels and then moved by layoutSlots. The two neighbour links are filled by
         * createSlots.
         */
        AddressItemType slotType;
        FrameData frame;
        FrameData layoutFrame;
        StampSlot topNeighbor;
        StampSlot leftNeighbor;
        public boolean overflow;
        public int fontSize;
        public int numberOfLines;
        Bitmap bitmap;

        StampSlot(AddressItemType slotType,
                  FrameData frame,
                  int fontSize,
                  int numberOfLines,
                  String placeHolder) {
            this.slotType = slotType;
            this.frame = frame;
            this.fontSize = fontSize;
            this.numberOfLines = numberOfLines;
        }

        /**
         * Unused height is the scaled frame height minus the rendered bitmap height, truncated
         * after the subtraction. Example: frame height 100 at scale 1.5 with a 90 px bitmap gives
         * 150 - 90 = 60.
         */
        int heightGap() {
            int g = (int) (frame.height * settings.getScale()
                    - layoutFrame.height);
            return g;
        }

        int widthGap() {
            int g = (int) (frame.width * settings.getScale()
                    - layoutFrame.width);
            return g;
        }

        /**
         * Sums widthGap along the chain of left neighbours. Every neighbour contributes its gap,
         * but this slot's own gap is added only when the argument is true. Example: for chain A,
         * B, C called on C with false, the result is gap(A) + gap(B). totalHeight works the same
         * way along top neighbours.
         */
        int totalWidth(boolean vertical) {
            int x = 0;
            if (leftNeighbor != null) {
                x = x + leftNeighbor.totalWidth(true);
            }
            if (vertical) {
                x = x + widthGap();
            }
            return x;
        }

        int totalHeight(boolean horizontal) {
            int y = 0;
            if (topNeighbor != null) {
                y = y + topNeighbor.totalHeight(true);
            }
            if (horizontal) {
                y = y + heightGap();
            }
            return y;
        }

        /**
         * デバック情報出力
         */
        @Override
        public String toString() {
            String s;
            s = String.valueOf(slotType)
                    + ":{" + frame.left
                    + "," + frame.top
                    + "," + (frame.left + frame.width)
                    + "," + (frame.top + frame.height) + "}";
            return s;
        }
    }

    public StampBitmapBuilder(Context context) {
        this.context = context;
        this.textColor = Color.BLACK;
        bitmap = null;
        zipOverflow = false;
        nameOverflow = false;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setAutoWrap(boolean autoWrap) {
        ;
    }

    /**
     * itemParams
     */
    public void setItemParams(AddressStampDataParam addressStiampDataParam) {
        this.itemParams = addressStiampDataParam;
    }

    /**
     * settings
     */
    public void setSettings(AddressLabelItem settings) {
        this.settings = settings;
    }

    /**
     * 全体をレイアウトし、必要な画像全体のサイズを返す。
     */
    private Point layoutSlots(List<StampSlot> slots,
                              AddressStampDataParam.Item itemParams) {
        // Slots are handled in createSlots order. Each is pulled up and left by its neighbours'
        // unused space and then pushed out of any slot already placed that it intersects, so
        // earlier slots are fixed before later ones are checked. The largest right and bottom
        // edges are tracked for the canvas size.
        Point pt = new Point();
        int maxRight = 0;
        int maxBottom = 0;
        List<StampSlot> completes = new ArrayList<StampSlot>();
        for (int i = 0; i < slots.size(); i++) {
            int dy;
            int dx;
            StampSlot slot = slots.get(i);
            // The two branches differ in which axis is settled first and in whether the slot's own
            // width gap is removed.
            if (!itemParams.isVertical()) {
                // 横書き
                dy = slot.totalHeight(false);
                slot.layoutFrame.top = slot.layoutFrame.top - dy;
                avoidOverlap(completes, slot, true);

                dx = slot.totalWidth(itemParams.isVertical());
                slot.layoutFrame.left = slot.layoutFrame.left - dx;
                avoidOverlap(completes, slot, false);
            } else {
                // 縦書き
                dx = slot.totalWidth(itemParams.isVertical());
                slot.layoutFrame.left = slot.layoutFrame.left - dx;
                avoidOverlap(completes, slot, false);

                dy = slot.totalHeight(false);
                slot.layoutFrame.top = slot.layoutFrame.top - dy;
                avoidOverlap(completes, slot, true);
            }
            if (maxRight < slot.layoutFrame.right()) {
                maxRight = slot.layoutFrame.right();
            }
            if (maxBottom < slot.layoutFrame.bottom()) {
                maxBottom = slot.layoutFrame.bottom();
            }
            completes.add(slot);
        }
        // The first slot's left and top are added to the extents as margins. Example: maxRight 400
        // with a first slot at left 20 gives a width of 420. createSlots always yields four slots,
        // so get(0) exists.
        StampSlot slot = slots.get(0);
        pt.x = maxRight + slot.layoutFrame.left();
        pt.y = maxBottom + slot.layoutFrame.top();
        return pt;
    }

    /**
     * 重なりを回避する
     */
    private void avoidOverlap(List<StampSlot> slots,
                              StampSlot slot,
                              boolean lineBreak) {
        // r is taken once before the loop, so each placed slot is tested against the position this
        // slot had on entry. The template spacing to the own top or left neighbour is kept as a
        // scaled margin. Example: a neighbour frame bottom of 50, a slot frame top of 60 and scale
        // 2 give a margin of 20 below the intersecting slot.
        if (slots.isEmpty()) {
            return;
        }
        Rect r = slot.layoutFrame.convertToRect();
        for (StampSlot s : slots) {
            if (!s.layoutFrame.convertToRect().intersect(r)) {
                continue;
            }
            int margin = 0;
            if (lineBreak) {
                if (slot.topNeighbor != null) {
                    margin = (int) ((slot.frame.top() - slot.topNeighbor.frame.bottom())
                            * settings.getScale());
                }
                slot.layoutFrame.top = s.layoutFrame.bottom() + margin;
            } else {
                if (slot.leftNeighbor != null) {
                    margin = (int) ((slot.frame.left() - slot.leftNeighbor.frame.right())
                            * settings.getScale());
                }
                slot.layoutFrame.left = s.layoutFrame.right() + margin;
            }
        }
    }

    /**
     * 原稿に沿ってSlotを生成。
     */
    private List<StampSlot> createSlots(AddressStampDataParam.Item ip) {
        List<StampSlot> slots = new ArrayList<StampSlot>();
        StampSlot[] arySlot = new StampSlot[]{
                new StampSlot(AddressItemType.ZipCode,
                        ip.zipCodeFrame,
                        ip.zipCodeFontSize,
                        1, // 複数行は入らない。
                        ip.zipCodePlaceHolder),
                new StampSlot(AddressItemType.Tel,
                        ip.telFrame,
                        ip.telFontSize,
                        1, // 複数行は入らない。
                        ip.telPlaceHolder),
                new StampSlot(AddressItemType.Zip,
                        ip.addressFrame,
                        ip.addressFontSize,
                        ip.addressNumberOfLines,
                        ip.addressPlaceHolder),
                new StampSlot(AddressItemType.Name,
                        ip.nameFrame,
                        ip.nameFontSize,
                        ip.nameNumberOfLines,
                        ip.namePlaceHolder),
        };

        // Each slot is inserted before the first listed slot with a greater top, which applies
        // only when the new top is positive, or before one with an equal top and a greater left;
        // otherwise it is appended. Example: tops ZipCode 10, Tel 200, Zip 50 at left 20 and Name
        // 50 at left 300 give the order ZipCode, Zip, Name, Tel.
        for (StampSlot slot : arySlot) {
            if (slots.size() > 0) {
                // sort順。
                int n = -1;
                for (int i = 0; i < slots.size(); i++) {
                    StampSlot s = slots.get(i);
                    int left = slot.frame.left;
                    int top = slot.frame.top;
                    int sLeft = s.frame.left;
                    int sTop = s.frame.top;
                    if (top > 0 && top < sTop) {
                        n = i;
                        break;
                    } else if ((top == sTop && left < sLeft)) {
                        n = i;
                        break;
                    }
                }
                if (n < 0) {
                    slots.add(slot);
                } else {
                    slots.add(n, slot);
                }
            } else {
                slots.add(slot);
            }
        }

        // 上・左の隣接スロットをリンクする
        int n = slots.size() - 1;
        for (int i = n; i >= 0; i--) {
            StampSlot slot = slots.get(i);
            if (i == 0) {
                // No linked slot(skip).
                continue;
            }
            for (int j = n; j >= 0; j--) {
                StampSlot s = slots.get(j);
                if (slot.equals(s)) {
                    // スキップ。
                    continue;
                }
                // A top neighbour must lie entirely above this frame, and one of this frame's left
                // or right edges must fall within its horizontal span. Left neighbours use the
                // mirror test on vertical spans.
                if (slot.topNeighbor == null
                        && s.frame.bottom() <= slot.frame.top()) {
                    if (s.frame.left() <= slot.frame.left()
                            && slot.frame.left() <= s.frame.right()
                            || s.frame.left() <= slot.frame.right()
                            && slot.frame.right() <= s.frame.right()) {
                        slot.topNeighbor = s;
                    }
                }
                if (slot.leftNeighbor == null
                        && s.frame.right() <= slot.frame.left()) {
                    if (s.frame.top() <= slot.frame.top()
                            && slot.frame.top() <= s.frame.bottom()
                            || s.frame.top() <= slot.frame.bottom()
                            && slot.frame.bottom() <= s.frame.bottom()) {
                        slot.leftNeighbor = s;
                    }
                }
            }
        }
        return slots;
    }

    /**
     * スロットイメージをレンダリングする。
     */
    private void renderSlot(StampSlot slot,
                            AddressStampDataParam.Item ip) {
        // Sets slot.bitmap and slot.layoutFrame. With no text, or a scaled size of zero, the
        // bitmap stays null and the layout frame has zero size but keeps the scaled position.
        Resources r = context.getResources();

        String text = null;
        boolean multiline = false;
        Bitmap bitmap = null;
        Typeface tf;
        Paint textPaint = new Paint();
        // Old items take the font from the layout parameters and the builder's textColor. Others
        // use the settings' font and colour plus a one-pixel shadow.
        if (((BaseCardItem) settings).isOld()) {
            tf = FontManager.getTypeface(context, ip.fontFamily);
            textPaint.setColor(textColor);
        } else {
            tf = FontManager.getTypeface(context, settings.getFontName());
            textPaint.setColor(settings.getColor());
            textPaint.setShadowLayer(1.0f, 0.0f, 1.0f, settings.getShadowColor());
        }
        textPaint.setTypeface(tf);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(slot.fontSize);

        switch (slot.slotType) {
            case ZipCode:
                // An empty or null zip code or telephone leaves text null, so no bitmap is made
                // for that slot.
                if (settings.getZipCode() == null
                        || settings.getZipCode().length() == 0) {
                    break;
                }
                text = settings.getZipCode();
                // Vertical layouts convert the digits before the string resource wraps the number.
                if (ip.isVertical()) {
                    text = TextFormatUtil.replaceDigitsWithKanji(text);
                }
                text = r.getString(R.string.card_edit_address_template_zip_code, text);
                break;
            case Tel:
                if (settings.getTelNumber() == null
                        || settings.getTelNumber().length() == 0) {
                    break;
                }
                text = settings.getTelNumber();
                text = r.getString(R.string.card_edit_address_template_tel_number, text);
                break;
            case Zip:
                multiline = true;
                // Address and name are used as given, and null or empty has the same effect as above.
                text = settings.getAddress();
                if (text != null && text.length() == 0) {
                    text = null;
                }
                break;
            case Name:
                multiline = true;
                text = settings.getName();
                if (text != null && text.length() == 0) {
                    text = null;
                }
                break;
            default:
                break;
        }

        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
        // Line height is bottom minus ascent. In horizontal layout the height grows to fit
        // numberOfLines lines. Example: a font height of 30 with 3 lines needs 90, so an 80-high
        // frame becomes 90.
        int fontHeight = fm.bottom - fm.ascent;
        int textHeight = fontHeight * slot.numberOfLines;
        int height = slot.frame.height;
        int width = slot.frame.width;
        if (!ip.isVertical()) {
            height = (slot.frame.height > textHeight)
                    ? slot.frame.height : textHeight;
        }
        int bmWidth = (int) (width * settings.getScale());
        int bmHeight = (int) (height * settings.getScale());
        if (text != null && bmWidth > 0 && bmHeight > 0) {
            bitmap = Bitmap.createBitmap(bmWidth, bmHeight,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The canvas is scaled so TextLayout is given the frame size in unscaled units.
            canvas.scale((float) settings.getScale(),
                    (float) settings.getScale());

            TextLayout.TextSize ts;
            if (multiline == true) {
                // 枠に収まるまで改行を減らす
                String lastText = text;
                boolean overflow;
                // Each pass draws onto a scratch bitmap only to test for overflow. On overflow the
                // last newline becomes a space and the pass repeats. Example: A\nB\nC is retried
                // as A\nB C and then A B C; if that still overflows, overflow is recorded and the
                // last text is drawn anyway.
                while (true) {
                    Bitmap tmpBitmap = Bitmap.createBitmap(bmWidth, bmHeight,
                            Bitmap.Config.ARGB_8888);
                    Canvas tmpCanvas = new Canvas(tmpBitmap);
                    tmpCanvas.scale((float) settings.getScale(),
                            (float) settings.getScale());
                    ts = TextLayout.drawLines(tmpCanvas,
                            lastText,
                            slot.numberOfLines,
                            ip.isVertical(),
                            0, 0,
                            slot.frame.width,
                            slot.frame.height,
                            textPaint);
                    if (!ts.overflow) {
                        tmpBitmap.recycle();
                        tmpBitmap = null;
                        overflow = false;
                        break;
                    }
                    // 末尾の改行を半角スペースに変更する
                    StringBuilder sb = new StringBuilder(lastText);
                    int p = sb.lastIndexOf("\n");
                    if (p < 0) {
                        tmpBitmap.recycle();
                        tmpBitmap = null;
                        overflow = true;
                        break;
                    }
                    sb.setCharAt(p, ' ');
                    lastText = sb.toString();
                }
                slot.overflow = overflow;
                // Draws the last text tried onto the real canvas; ts now describes that final
                // text.
                ts = TextLayout.drawLines(canvas,
                        lastText,
                        slot.numberOfLines,
                        ip.isVertical(),
                        0, 0,
                        slot.frame.width,
                        slot.frame.height,
                        textPaint);
            } else {
                ts = TextLayout.drawLines(canvas,
                        text,
                        slot.numberOfLines,
                        ip.isVertical(),
                        0, 0,
                        slot.frame.width,
                        slot.frame.height,
                        textPaint);
                slot.overflow = ts.overflow;
            }

            // Only text that fits is cropped to its measured size. Overflowing text keeps the full
            // frame-sized bitmap.
            if (!ts.overflow) {
                int tw = (int) ((ts.width) * settings.getScale());
                int th = (int) (ts.height * settings.getScale());
                if (ip.isVertical()) {
                    // 縦書きではdescent分の幅を加える
                    tw = tw + fm.descent;
                }
                Bitmap textBitmap = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);
                Rect srcr = new Rect(0, 0, tw, th);
                // Vertical text is copied from the right edge of the frame bitmap, horizontal text
                // from its top-left corner.
                if (ip.isVertical()) {
                    srcr = new Rect(bmWidth - tw, 0, bmWidth, th);
                }
                Rect dstr = new Rect(0, 0, tw, th);
                Canvas tc = new Canvas(textBitmap);
                tc.drawBitmap(bitmap, srcr, dstr, textPaint);
                // The frame-sized bitmap is recycled after copying, so the slot keeps only the
                // cropped one.
                bitmap.recycle();
                bitmap = null;
                bitmap = textBitmap;
            }
        }
        FrameData fd = new FrameData();
        fd.width = bitmap != null ? bitmap.getWidth() : 0;
        fd.height = bitmap != null ? bitmap.getHeight() : 0;
        fd.top = (int) (slot.frame.top * settings.getScale());
        // Example of the vertical case: scale 2, frame left 100, width 50 and a 60 px bitmap give
        // 200 + (100 - 60) = 240.
        if (!ip.isVertical()) {
            fd.left = (int) (slot.frame.left * settings.getScale());
        } else {
            // right align
            fd.left = (int) (slot.frame.left * settings.getScale()
                    + (slot.frame.width * settings.getScale() - fd.width));
        }
        slot.layoutFrame = fd;
        slot.bitmap = bitmap;
    }

    /**
     * スタンプビットマップを構築する
     */
    public void buildBitmap() {
        // Uses the layout item for settings.getType(), falling back to items.get(1) when that
        // yields null. If both are null nothing is built, and bitmap keeps its earlier value.
        int n = settings.getType();
        AddressStampDataParam.Item ip = itemParams.items.get(n);
        if (ip == null) {
            ip = itemParams.items.get(1);
            if (ip == null) {
                return;
            }
        }

        int totalHeight = ip.frameSize.y;
        int totalWidth = ip.frameSize.x;


        List<StampSlot> slots = createSlots(ip);
        // 画像作成
        for (StampSlot slot : slots) {
            // Every slot must be rendered before layout, because layoutSlots and the gap sums read
            // the layoutFrame that renderSlot sets. Only the Zip and Name slots keep their
            // overflow state.
            renderSlot(slot, ip);
            if (slot.slotType == AddressItemType.Zip) {
                zipOverflow = slot.overflow;
            } else if (slot.slotType == AddressItemType.Name) {
                nameOverflow = slot.overflow;
            }
        }
        // レイアウト
        Point pt = layoutSlots(slots, ip);
        Bitmap bitmap = Bitmap.createBitmap(pt.x, pt.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint maskPaint = new Paint();
        maskPaint.setAntiAlias(true);

        Paint drawPaint = new Paint();
        drawPaint.setAntiAlias(true);

        // Slots without a bitmap are skipped here but still took part in the layout.
        for (StampSlot slot : slots) {
            if (slot.bitmap != null) {
                canvas.drawBitmap(slot.bitmap,
                        slot.layoutFrame.left,
                        slot.layoutFrame.top,
                        drawPaint);
            }
        }
        // Assigned last, so getBitmap returns null until a build completes.
        this.bitmap = bitmap;
    }

    /**
     * bitmap
     */
    public Bitmap getBitmap() {
        return this.bitmap;
    }

    /**
     * nameOverflow
     */
    public boolean isNameOverflow() {
        // Reflects the most recent buildBitmap call.
        return this.nameOverflow;
    }

    /**
     * zipOverflow
     */
    public boolean isZipOverflow() {
        return this.zipOverflow;
    }
}

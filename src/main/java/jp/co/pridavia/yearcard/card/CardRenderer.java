/*
 * Builds greeting-card bitmaps by layering a template background, masked photos, an overlay layer,
 * image stamps, text labels and an address stamp, then scaling, cropping or rotating the whole
 * card. A caller creates a CardRenderer, configures it through the setters, and then calls render
 * or one of the partial methods. The output is read back through getResult, getThumbnail,
 * getPhotoValidity and getLabelFlags. Each photo is drawn into its own per-photo template mask:
 * renderPhotoInto fits the photo into that mask, while loadMask and createEraseMask build masks
 * only, and these masks can be cached as files. render, renderTextLabel, renderLabelsOnly, the
 * renderPhoto methods, resetToOverlay and applyColorMask all replace the shared result field, so
 * an instance keeps only its latest output.
 */
package jp.co.pridavia.yearcard.card;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;

import io.fogl.nenga.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.AddressLabelItem;
import jp.co.pridavia.yearcard.BackgroundSetting;
import jp.co.pridavia.yearcard.Cancellable;
import jp.co.pridavia.yearcard.CardEditImageItem;
import jp.co.pridavia.yearcard.ImageStampItem;
import jp.co.pridavia.yearcard.LabelItem;
import jp.co.pridavia.yearcard.PhotoImageItem;
import jp.co.pridavia.yearcard.TextLabel;
import jp.co.pridavia.yearcard.enhance.ImageEnhancer;
import jp.co.pridavia.yearcard.graphics.BitmapLoader;
import jp.co.pridavia.yearcard.graphics.BitmapUtil;
import jp.co.pridavia.yearcard.graphics.FontManager;
import jp.co.pridavia.yearcard.graphics.RectUtil;
import jp.co.pridavia.yearcard.graphics.TemplateBitmapLoader;
import jp.co.pridavia.yearcard.graphics.TextLayout;
import jp.co.pridavia.yearcard.graphics.TextLayout.TextSize;
import jp.co.pridavia.yearcard.graphics.composite.BitmapCompositor;
import jp.co.pridavia.yearcard.jsondata.bean.AddressStampDataParam;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateParam;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.storage.FileUtil;
import jp.co.pridavia.yearcard.util.ImageFileUtil;
import jp.co.pridavia.yearcard.util.LayoutDimens;
import jp.co.pridavia.yearcard.view.DisplayUtils;

/**
 * Holds the configuration and last outputs of one renderer instance; everything is drawn in
 * template coordinates first and scaled only at the end of render.
 */
public class CardRenderer {
    /**
     * Pairs a photo or mask bitmap with a validity flag. bitmap stays null when nothing could be
     * drawn, and every path that leaves it null also leaves valid true.
     */
    private static class RenderResult {
        Bitmap bitmap = null;
        boolean valid = true;
    }

    private Context context;
    private TemplateParam template;
    private String templateId;
    private BackgroundSetting background;
    private List<? extends ImageStampItem> imageStamps;
    private List<? extends PhotoImageItem> items;
    private List<? extends LabelItem> textItems;
    private AddressLabelItem stamp;
    private boolean combinePhotos;
    private boolean drawStamps;
    private boolean drawOverlay;
    /**
     * When true and the item is also enhanced, renderPhotoInto loads the enhanced copy of the
     * photo instead of the regular file.
     */
    private boolean enhanced;
    private boolean saveMask;
    private boolean saveExhMask;
    private boolean useCachedExhMask;
    /**
     * When true, photos are drawn into the cropped erase mask from loadExhMask instead of the raw
     * template mask layer, so areas covered by later photos stay empty.
     */
    private boolean useExhMask;
    private boolean useCachedMask;
    /**
     * When true, renderPhotoInto never resolves a source file, and validity is always reported as
     * true.
     */
    private boolean skipFileCache;
    private boolean showPlaceholders;
    /**
     * When true, a photo is flattened onto white before drawing, and items without a path still
     * fill their mask with white instead of returning null.
     */
    private boolean whiteBackground;
    private boolean keepPhotoBitmaps;
    private boolean rotateResult;

    /**
     * Filled by render only when keepPhotoBitmaps is set; each per-photo layer is kept here
     * instead of being recycled after compositing.
     */
    private List<Bitmap> photoBitmaps;
    /**
     * One entry per call to drawTextLabel, true when TextLayout reported overflow; template labels
     * drawn by drawLabel add nothing.
     */
    private List<Boolean> labelFlags;
    /**
     * Validity per photo in drawing order; a slot whose index is at or beyond items.size() adds no
     * entry.
     */
    private List<Boolean> photoValidity;
    private Bitmap result;
    private Bitmap thumbnail;

    private boolean usesTemplate;
    /**
     * When false, label canvases stay null, so TextLayout only measures text and overflow flags
     * are still collected.
     */
    private boolean drawing;
    private boolean drawAddressStamp;
    /**
     * Chooses the output scale in getScaleFactor, the thumbnail flag for enhanced files, whether
     * photos are size-limited when loaded, and the crop after render.
     */
    private int mode;
    /**
     * Target output width used only by mode 5 in getScaleFactor.
     */
    private int customLength;
    /**
     * Skips image stamps and user text items in render and renderLabelsOnly; template labels are
     * still drawn only when no text items exist.
     */
    private boolean suppressItems;

    /**
     * Starts with template geometry, drawing, stamps, overlay and address stamp on, and every
     * cache, placeholder and post-processing flag off. render and renderLabelsOnly call
     * textItems.size() directly, so setTextItems must be called before them.
     */
    public CardRenderer(Context context) {
        this.context = context;

        items = null;
        textItems = null;
        usesTemplate = true;
        template = null;
        customLength = 0;
        suppressItems = false;
        combinePhotos = false;
        drawing = true;
        drawStamps = true;
        drawOverlay = true;
        drawAddressStamp = true;
        showPlaceholders = false;
        useExhMask = false;
        whiteBackground = false;
        skipFileCache = false;
        useCachedMask = false;
        useCachedExhMask = false;
        saveMask = false;
        saveExhMask = false;
        keepPhotoBitmaps = false;
        rotateResult = false;

        this.result = null;
        this.thumbnail = null;
        this.photoBitmaps = null;
        this.photoValidity = null;
        this.labelFlags = null;
    }

    /**
     * Gives the factor render applies to the template-sized card. Mode 1 targets a 486-pixel
     * width, so a 1000-pixel template gives 0.486. Modes 2 and 3 multiply screen density by 831/3
     * or 933/3; for example, density 3 with width 1662 gives 831/1662 = 0.5. Mode 4 halves the
     * card, and mode 5 scales to customLength unless it already equals the width. Any other mode
     * returns 1.
     */
    private float getScaleFactor() {
        Resources res = this.context.getResources();

        int templateWidth = LayoutDimens.getTemplateSizeSwapped(this.context, this.template.orientation);
        int templateHeight = LayoutDimens.getTemplateSize(this.context, this.template.orientation);
        float factor = 1.0f;
        switch (this.mode) {
            case 1:
                factor = 486f / templateWidth;
                break;

            case 2:
                factor = DisplayUtils.getDensity(this.context) * 831f / 3.f / templateWidth;
                break;

            case 3:
                factor = DisplayUtils.getDensity(this.context) * 933f / 3.f / templateWidth;
                break;

            case 4:
                factor = 0.5f;
                break;

            case 5:
                if (this.customLength != templateWidth)
                    factor = (float)this.customLength / (float)templateWidth;
                break;
        }
        return factor;
    }

    /**
     * Modes 10 and 11 are the only thumbnail modes.
     */
    private boolean isThumbnailMode() {
        switch (this.mode) {
            case 10:
            case 11:
                return true;
        }
        return false;
    }

    /**
     * Turns the thumbnail check into 0 or 1 for ImageEnhancer and getI2BitmapCacheFileTitle, so
     * the enhanced cache title depends on the current mode.
     */
    private int getModeFlag() {
        int modeFlag = 0;
        if (isThumbnailMode())
            modeFlag = 1;
        return modeFlag;
    }

    /**
     * Gives a photo's area in template coordinates. For example, a template origin of (100,50)
     * with size (300,200) gives Rect(100,50,400,250). Without a template, the edit item's own rect
     * is used.
     */
    private Rect getPhotoRect(int photoIndex) {
        if (this.usesTemplate) {
            TemplateParam.Photo photoParam = template.photos.get(photoIndex);
            return new Rect(photoParam.origin.x, photoParam.origin.y,
                    photoParam.origin.x + photoParam.size.x, photoParam.origin.y + photoParam.size.y);
        } else {
            return ((CardEditImageItem)items.get(photoIndex)).getRect();
        }
    }

    /**
     * Asks FileUtil.firstExistingPath to choose between the item's own path, given first, and its
     * temporary cache file, given second.
     */
    public static String getCachedPhotoPath(Context context, PhotoImageItem photoItem) {
        String bitmapCacheFileName = photoItem.getTmpBitmapCacheFileTitle();
        return FileUtil.firstExistingPath(photoItem.getPath(),
                FileUtil.getCachedFilePath(context, bitmapCacheFileName));
    }

    /**
     * Draws the overlay layer at the card's top-left on top of everything drawn so far, then frees
     * it; a template without an overlay leaves the card unchanged.
     */
    private void drawOverlayOnto(Bitmap cardBitmap) {
        Canvas canvas = new Canvas(cardBitmap);
        Bitmap overlayBitmap = loadOverlay();
        if (overlayBitmap != null) {
            Paint imgPaint = new Paint();
            imgPaint.setAntiAlias(true);
            canvas.drawBitmap(overlayBitmap, 0, 0, imgPaint);
            overlayBitmap.recycle();
        }
    }

    /**
     * Renders one stamp and draws it rotated by its rotation so its centre lands on (centerX,
     * centerY). For example, a 100x60 stamp centred at (500,300) is placed from (450,270).
     */
    private void drawStamp(Bitmap cardBitmap, ImageStampItem stampItem) {
        if (!this.drawStamps)
            return;

        // スタンプを合成
        StampBitmapRenderer stampRenderer = new StampBitmapRenderer(this.context, stampItem);
        stampRenderer.render();
        Bitmap stampBitmap = stampRenderer.getRenderedBitmap();
        int stampX, stampY;
        stampX = stampItem.centerX - stampBitmap.getWidth() / 2;
        stampY = stampItem.centerY - stampBitmap.getHeight() / 2;
        BitmapCompositor.drawRotated(cardBitmap, stampBitmap,
                new Point(stampX, stampY), (float)stampItem.rotation);
    }

    /**
     * Draws one user label onto cardBitmap and returns the size TextLayout measured; it returns
     * null for null text without placeholders. Every call adds exactly one flag to labelFlags.
     * When drawing is false the canvas is null, so only layout and overflow are computed. With
     * placeholders, null, empty or unmodified text gets a tinted box, and text that is not null
     * also gets a centred edit mark.
     */
    private TextSize drawTextLabel(Bitmap cardBitmap, List<Boolean> labelFlags, LabelItem labelItem) {
        Canvas textBitmapCanvas = null;
        if (this.drawing)
            textBitmapCanvas = new Canvas(cardBitmap);

        TextLabel textLabel = (TextLabel)labelItem;
        // For items where isOld is true, font, orientation, box and colour are copied from the
        // template's first label into the item itself, so they remain after rendering. Orientation
        // 0 becomes right-aligned; any other value becomes left-aligned.
        if (textLabel.isOld()) {
            TemplateParam.Label labelParam = this.template.labels.get(0);
            textLabel.fontSize = labelParam.fontSize;
            textLabel.fontName = labelParam.fontName;
            textLabel.orientation = labelParam.orientation;
            if (textLabel.orientation == 0)
                textLabel.alignment = Gravity.RIGHT;
            else
                textLabel.alignment = Gravity.LEFT;

            textLabel.x = labelParam.origin.x;
            textLabel.y = labelParam.origin.y;
            textLabel.width = labelParam.size.x;
            textLabel.height = labelParam.size.y;

            textLabel.setColor(labelParam.color);
        }

        // The float font size is truncated, so 23.7 is drawn at 23.
        int fontSize = (int)textLabel.fontSize;
        int color = textLabel.getColor();
        String fontName = textLabel.fontName;
        boolean vertical = textLabel.isVertical();
        int x = textLabel.left();
        int y = textLabel.top();
        int width = (int)textLabel.width;
        int height = (int)textLabel.height;

        // Alignments other than LEFT, CENTER and RIGHT keep Paint.Align.LEFT.
        Paint.Align textAlign = Paint.Align.LEFT;
        switch (textLabel.alignment) {
            case Gravity.LEFT:
                textAlign = Paint.Align.LEFT;
                break;

            case Gravity.CENTER:
                textAlign = Paint.Align.CENTER;
                break;

            case Gravity.RIGHT:
                textAlign = Paint.Align.RIGHT;
                break;
        }

        String drawText = textLabel.getText();

        if (this.drawing) {
            Resources res = this.context.getResources();
            // The tinted box is painted before any text so the text stays above it.
            if (this.showPlaceholders &&
                    (drawText == null || drawText.isEmpty() || !textLabel.getModified())) {
                int backColor = res.getColor(R.color.card_edit_unmodified_label_back);
                Paint rectPaint = new Paint();
                rectPaint.setColor(backColor);
                rectPaint.setAntiAlias(true);
                textBitmapCanvas.drawRect(new Rect(x, y, x + width, y + height), rectPaint);
            }
        }

        TextSize textSize = null;
        // Null text draws the empty-text string only when placeholders are shown, and that paint
        // sets neither alignment nor shadow; otherwise a false flag is recorded.
        if (drawText == null) {
            if (this.drawing) {
                if (this.showPlaceholders) {
                    Resources res = this.context.getResources();

                    String noText = res.getString(R.string.card_edit_text_empty);

                    Typeface typeface = FontManager.getTypeface(this.context, fontName);

                    Paint textPaint = new Paint();
                    textPaint.setTypeface(typeface);
                    textPaint.setTextSize(fontSize);
                    textPaint.setColor(color);
                    textPaint.setAntiAlias(true);

                    textSize = TextLayout.drawLines(textBitmapCanvas, noText, 0, vertical,
                            x, y, width, height, textPaint);
                    labelFlags.add(textSize.overflow);
                } else
                    labelFlags.add(false);
            } else
                labelFlags.add(false);
        } else {
            Bitmap markBitmap = null;
            // Empty text is swapped for the placeholder string; unmodified text that is not empty
            // keeps its own wording and only gains the edit mark.
            if (this.drawing && this.showPlaceholders &&
                    (drawText.isEmpty() || !textLabel.getModified())) {
                Resources res = this.context.getResources();

                if (drawText.isEmpty()) {
                    drawText = res.getString(R.string.card_edit_text_empty);
                }

                markBitmap = BitmapFactory.decodeResource(res, R.drawable.edit_text_mark);
            }

            Typeface typeface = FontManager.getTypeface(this.context, fontName);

            Paint textPaint = new Paint();
            textPaint.setTypeface(typeface);
            textPaint.setTextSize(fontSize);
            textPaint.setColor(color);
            textPaint.setAntiAlias(true);
            textPaint.setTextAlign(textAlign);
            // Adds a shadow with blur radius 1, offset 1 pixel down, in the label's shadow colour.
            textPaint.setShadowLayer(1, 0, 1, textLabel.getShadowColor());

            textSize = TextLayout.drawLines(textBitmapCanvas, drawText, 0, vertical,
                    x, y, width, height, textPaint);
            labelFlags.add(textSize.overflow);

            // The mark is drawn after the text, centred on the label box. For example, x=40, width
            // 200 and a 32-pixel-wide mark give a left edge of 40+100-16 = 124.
            if (markBitmap != null) {
                Paint markPaint = new Paint();
                markPaint.setAntiAlias(true);
                textBitmapCanvas.drawBitmap(markBitmap,
                        x + width / 2 - markBitmap.getWidth() / 2,
                        y + height / 2 - markBitmap.getHeight() / 2,
                        markPaint);
                markBitmap.recycle();
            }
        }

        return textSize;
    }

    /**
     * Draws a template-defined label slot when the card has no user text items. The text stays
     * empty unless drawing and placeholders are both on, and unlike drawTextLabel it passes the
     * template's numberOfLine and records no overflow flag.
     */
    private void drawLabel(Bitmap cardBitmap, TemplateParam.Label labelParam) {
        Canvas textBitmapCanvas = null;
        if (this.drawing)
            textBitmapCanvas = new Canvas(cardBitmap);

        int fontSize = labelParam.fontSize;
        int color = labelParam.color;
        String fontName = labelParam.fontName;
        // Template orientation 0 is treated as vertical text.
        boolean vertical = (labelParam.orientation == 0);
        int numberOfLine = labelParam.numberOfLine;
        int x = labelParam.origin.x;
        int y = labelParam.origin.y;
        int width = labelParam.size.x;
        int height = labelParam.size.y;

        if (this.drawing) {
            Resources res = this.context.getResources();
            if (showPlaceholders) {
                int backColor = res.getColor(R.color.card_edit_unmodified_label_back);
                Paint rectPaint = new Paint();
                rectPaint.setColor(backColor);
                rectPaint.setAntiAlias(true);
                textBitmapCanvas.drawRect(new Rect(x, y, x + width, y + height), rectPaint);
            }
        }

        String drawText = "";
        Bitmap markBitmap = null;
        if (this.drawing && showPlaceholders) {
            Resources res = this.context.getResources();
            drawText = res.getString(R.string.card_edit_text_empty);
            markBitmap = BitmapFactory.decodeResource(res, R.drawable.edit_text_mark);
        }

        Typeface typeface = FontManager.getTypeface(this.context, fontName);

        Paint textPaint = new Paint();
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(fontSize);
        textPaint.setColor(color);
        textPaint.setAntiAlias(true);

        TextLayout.drawLines(textBitmapCanvas, drawText, numberOfLine, vertical, x, y, width, height, textPaint);

        if (markBitmap != null) {
            Paint markPaint = new Paint();
            markPaint.setAntiAlias(true);
            textBitmapCanvas.drawBitmap(markBitmap, x + width/2 - markBitmap.getWidth()/2, y + height/2 - markBitmap.getHeight()/2, markPaint);
            markBitmap.recycle();
        }
    }

    /**
     * Draws one photo layer with its top-left at the photo origin. In mode 1 the layer is the bare
     * mask from loadMask; in other modes it is the photo rendered into its mask. Validity is
     * recorded before the null check, so a slot with no bitmap still adds a true entry.
     */
    private void drawPhoto(Bitmap cardBitmap, List<Bitmap> photoBitmaps, List<Boolean> photoValidity, int photoIndex, int mode) {
        if (photoIndex >= items.size())
            return;

        Bitmap photoBitmap = null;
        RenderResult photoRenderResult;
        if (mode == 1)
            photoRenderResult = loadMask(photoIndex);
        else
            photoRenderResult = renderPhoto(photoIndex);

        if (photoValidity != null)
            photoValidity.add(photoRenderResult.valid);
        photoBitmap = photoRenderResult.bitmap;

        if (photoBitmap == null)
            return;

        PhotoImageItem photoItem = items.get(photoIndex);
        Point origin = null;
        if (this.usesTemplate) {
            TemplateParam.Photo photoParam = this.template.photos.get(photoIndex);
            origin = photoParam.origin;
        } else {
            CardEditImageItem editItem = (CardEditImageItem)photoItem;
            if (!editItem.enabled)
                return;
            origin = new Point(editItem.getMargin(), editItem.getSpacing());
        }
        BitmapCompositor.drawOver(cardBitmap, photoBitmap, origin);

        // Calls that only build masks pass null here, so the layer is freed right after
        // compositing; otherwise ownership passes to the list.
        if (photoBitmaps == null)
            photoBitmap.recycle();
        else
            photoBitmaps.add(photoBitmap);
    }

    /**
     * Builds the address stamp and centres it on the stamp's template coordinates, rescaled to the
     * card's current size. In render the card is still template-sized at this point. For example,
     * with a 1000-pixel card and template and centerX 400, scaledX is 400, and a 101-pixel-wide
     * stamp starts at 400-50 = 350. The template parameters are reloaded by templateId, and their
     * text colour, when present, is applied to the stamp.
     */
    private void drawAddressStampOnto(Bitmap cardBitmap) {
        if (this.stamp == null)
            return;

        AddressStampDataParam addressStampParam =
                ParameterLoader.getAddressStampDataParam(this.context);

        StampBitmapBuilder stampBuilder = new StampBitmapBuilder(this.context);
        stampBuilder.setSettings(this.stamp);
        TemplateParam templateParam = ParameterLoader.getTemplateParam(this.context, this.templateId);
        if (templateParam.getTextColor() != null)
            stampBuilder.setTextColor(templateParam.getTextColor());
        stampBuilder.setItemParams(addressStampParam);
        stampBuilder.setAutoWrap(true);
        stampBuilder.buildBitmap();
        Bitmap stampBitmap = stampBuilder.getBitmap();
        if (stampBitmap == null)
            return;

        Resources res = this.context.getResources();
        int templateWidth = LayoutDimens.getTemplateSizeSwapped(this.context, templateParam.orientation);
        int templateHeight = LayoutDimens.getTemplateSize(this.context, templateParam.orientation);

        int scaledX = Math.round((float)(cardBitmap.getWidth() * this.stamp.getCenterX()) / templateWidth);
        int scaledY = Math.round((float)(cardBitmap.getHeight() * this.stamp.getCenterY()) / templateHeight);
        int left = scaledX - (int)Math.ceil(stampBitmap.getWidth() / 2);
        int top = scaledY - (int)Math.ceil(stampBitmap.getHeight() / 2);

        BitmapCompositor.drawOver(cardBitmap, stampBitmap, new Point(left, top));
    }

    /**
     * Produces the mutable, template-sized base card. It starts from the template layer with index
     * 0, fits it to the template size, and optionally recolours it or replaces it with a pattern.
     * A plain white bitmap is used when no layer loads.
     */
    private Bitmap createBackground() {
        int templateWidth = LayoutDimens.getTemplateSizeSwapped(this.context, this.template.orientation);
        int templateHeight = LayoutDimens.getTemplateSize(this.context, this.template.orientation);
        Bitmap templateBitmap =null;
        TemplateBitmapLoader.LoadOptions loadOptions = new TemplateBitmapLoader.LoadOptions();
        loadOptions.mutable = true;
        // テンプレートを読み込む
        templateBitmap = TemplateBitmapLoader.loadBitmapWithOptions(this.context,
                this.templateId, 0, -1, loadOptions, null);
        if (templateBitmap != null) {
            // A layer larger in both dimensions is cropped from its top-left; a layer that then
            // fits is centred on white. For example, a 900x700 layer on a 1000x700 template gets
            // 50 white pixels on each side. A 1100x600 layer passes through unchanged.
            if (templateBitmap.getWidth() != templateWidth || templateBitmap.getHeight() != templateHeight) {
                if (templateWidth < templateBitmap.getWidth() && templateHeight < templateBitmap.getHeight())
                    templateBitmap = Bitmap.createBitmap(templateBitmap, 0, 0, templateWidth, templateHeight, null, true);
                if (templateBitmap.getWidth() <= templateWidth && templateBitmap.getHeight() <= templateHeight)
                    templateBitmap = BitmapUtil.centerOnColor(templateBitmap, templateWidth, templateHeight, Color.WHITE);
            }
        }

        // Background changes apply only on top of a loaded template layer and only when
        // needChanged returns true.
        if (templateBitmap != null && this.background != null && this.background.needChanged()) {
            Bitmap newBitmap = Bitmap.createBitmap(templateWidth, templateHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newBitmap);
            Paint backPaint = new Paint();
            backPaint.setAntiAlias(true);
            backPaint.setFilterBitmap(true);

            switch (this.background.type) {
                case COLOR:
                    // 背景を染める
                    canvas.drawBitmap(templateBitmap, 0, 0, backPaint);
                    // SRC_ATOP paints the colour only where the template has pixels, so
                    // transparent areas stay transparent.
                    canvas.drawColor(this.background.color, PorterDuff.Mode.SRC_ATOP);
                    templateBitmap.recycle();
                    templateBitmap = newBitmap;
                    break;

                case PATTERN:
                    // 背景を差し替え
                    Paint bgPaint = new Paint();
                    bgPaint.setColor(Color.WHITE);
                    bgPaint.setAntiAlias(true);
                    canvas.drawRect(0, 0, templateWidth, templateHeight, bgPaint);
                    Bitmap patternBitmap = ImageFileUtil.loadBitmap(this.context, this.background.pattern, this.template.isPortrait());
                    if (patternBitmap != null) {
                        canvas.drawBitmap(patternBitmap, 0, 0, backPaint);
                    }
                    templateBitmap.recycle();
                    templateBitmap = newBitmap;
                    break;

                default:
                    // Background types other than COLOR and PATTERN are rejected with
                    // IllegalStateException.
                    throw new IllegalStateException();
            }
        }

        if (templateBitmap == null) {
            templateBitmap = Bitmap.createBitmap(templateWidth, templateHeight, Bitmap.Config.ARGB_8888);
            Canvas templateBitmapCanvas = new Canvas(templateBitmap);
            Paint backPaint = new Paint();
            backPaint.setColor(Color.WHITE);
            backPaint.setAntiAlias(true);
            templateBitmapCanvas.drawRect(0, 0, templateWidth, templateHeight, backPaint);
        }
        return templateBitmap;
    }

    /**
     * Loads the template layer with index 1 as a mutable bitmap, or returns null when none exists.
     */
    private Bitmap loadOverlay() {
        TemplateBitmapLoader.LoadOptions loadOptions = new TemplateBitmapLoader.LoadOptions();
        loadOptions.mutable = true;
        Bitmap overlayBitmap = TemplateBitmapLoader.loadBitmapWithOptions(this.context,
                this.templateId, 1, -1, loadOptions, null);
        if (overlayBitmap == null)
            overlayBitmap = null;
        return overlayBitmap;
    }

    /**
     * Colours the visible part of a photo's erase mask: SRC_IN keeps the mask's alpha but swaps
     * its colour, so regions hidden by later photos stay clear.
     */
    private Bitmap createColorMask(int photoIndex, int color) {
        Bitmap maskBitmap = createEraseMask(photoIndex);
        maskBitmap.setHasAlpha(true);
        Canvas canvas = new Canvas(maskBitmap);
        Paint maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        maskPaint.setColor(color);
        maskPaint.setAntiAlias(true);
        canvas.drawRect(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight(), maskPaint);
        return maskBitmap;
    }

    /**
     * Returns one photo's mask without the photo. With useCachedMask it first tries the cache file
     * named from card_edit_mask_file_title and the index; otherwise it loads template layer 2 for
     * that index. With saveMask set, the loaded mask is written under that same name for later
     * calls. A missing item or mask gives null with valid true.
     */
    private RenderResult loadMask(int photoIndex) {
        RenderResult photoRenderResult = new RenderResult();
        if (photoIndex >= this.items.size()) {
            photoRenderResult.bitmap = null;
            photoRenderResult.valid = true;
            return photoRenderResult;
        }

        PhotoImageItem photoItem = this.items.get(photoIndex);
        if (photoItem == null) {
            photoRenderResult.bitmap = null;
            photoRenderResult.valid = true;
            return photoRenderResult;
        }

        if (this.useCachedMask) {
            String maskFileName = this.context.getString(R.string.card_edit_mask_file_title, photoIndex);
            Bitmap maskBitmap = BitmapUtil.readCachedBitmap(this.context, maskFileName);
            if (maskBitmap != null) {
                maskBitmap.setHasAlpha(true);
                photoRenderResult.bitmap = maskBitmap;
                // A mask read from cache is judged only by whether the photo file exists, while a
                // freshly loaded mask compares the path with the result of firstExistingPath.
                if (photoItem.getPath() == null) {
                    photoRenderResult.valid = true;
                } else {
                    File file = new File(photoItem.getPath());
                    photoRenderResult.valid = file.exists();
                }
                return photoRenderResult;
            }
        }

        TemplateBitmapLoader.LoadOptions loadOptions = new TemplateBitmapLoader.LoadOptions();
        loadOptions.mutable = true;
        Bitmap maskBitmap = TemplateBitmapLoader.loadBitmapWithOptions(this.context,
                this.templateId, 2, photoIndex, loadOptions, null);
        if (maskBitmap == null) {
            photoRenderResult.bitmap = null;
            photoRenderResult.valid = true;
            return photoRenderResult;
        }

        boolean valid = true;
        String bitmapCacheFileName = photoItem.getTmpBitmapCacheFileTitle();
        String path = photoItem.getPath();
        if (path != null)
            valid = path.equals(FileUtil.firstExistingPath(path,
                    FileUtil.getCachedFilePath(this.context, bitmapCacheFileName)));
        else
            valid = true;

        photoRenderResult.bitmap = maskBitmap;
        photoRenderResult.valid = valid;

        if (this.saveMask) {
            String maskFileName = this.context.getString(R.string.card_edit_mask_file_title, photoIndex);
            BitmapUtil.saveToNativeCache(this.context, maskBitmap, maskFileName);
        }

        return photoRenderResult;
    }

    /**
     * Builds a template-sized mask for one photo with the areas covered by later photos removed.
     * Each higher-index photo whose rect intersects this one is drawn as a mask into clipMask, and
     * DST_OUT then erases those pixels from this photo's mask. For example, with three photos
     * where photo 2 overlaps photo 0, photo 0 loses photo 2's area, because render draws in
     * ascending order.
     */
    private Bitmap createEraseMask(int photoIndex) {
        Resources res = this.context.getResources();
        int templateWidth = LayoutDimens.getTemplateSizeSwapped(this.context, this.template.orientation);
        int templateHeight = LayoutDimens.getTemplateSize(this.context, this.template.orientation);
        Bitmap clipMask = Bitmap.createBitmap(templateWidth, templateHeight, Bitmap.Config.ARGB_8888);
        clipMask.setHasAlpha(true);
        Rect rect = getPhotoRect(photoIndex);
        int count = this.usesTemplate ? this.template.photos.size() : this.items.size();
        for (int i = photoIndex + 1; i < count; i++) {
            Rect rect2 = getPhotoRect(i);
            if (RectUtil.intersects(rect, rect2))
                drawPhoto(clipMask, null, null, i, 1);
        }
        Bitmap photoMask = Bitmap.createBitmap(templateWidth, templateHeight, Bitmap.Config.ARGB_8888);
        this.drawPhoto(photoMask, null, null, photoIndex, 1);
        BitmapCompositor.drawWithXfermode(photoMask, clipMask, new Point(0, 0),
                new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        clipMask.recycle();
        return photoMask;
    }

    /**
     * Crops the erase mask to one photo's texture area, producing a bitmap of textureSize. For
     * example, origin (100,50) with size (300,200) copies Rect(100,50,400,250) into a 300x200
     * bitmap. Cache reading and saving follow loadMask, but under the exh mask file title.
     */
    private Bitmap loadExhMask(int photoIndex, Point textureOrigin, Point textureSize) {
        if (this.useCachedExhMask) {
            String exhMaskFileName = this.context.getString(R.string.card_edit_mask_exh_file_title, photoIndex);
            Bitmap exhMaskBitmap = BitmapUtil.readCachedBitmap(this.context, exhMaskFileName);
            if (exhMaskBitmap != null) {
                exhMaskBitmap.setHasAlpha(true);
                return exhMaskBitmap;
            }
        }

        Bitmap maskBitmap = createEraseMask(photoIndex);
        if (maskBitmap == null)
            return null;
        Bitmap exhMaskBitmap = Bitmap.createBitmap(textureSize.x, textureSize.y, Bitmap.Config.ARGB_8888);
        Paint maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        Canvas drawCanvas = new Canvas(exhMaskBitmap);
        drawCanvas.drawBitmap(maskBitmap,
                new Rect(textureOrigin.x, textureOrigin.y, textureOrigin.x + textureSize.x, textureOrigin.y + textureSize.y),
                new Rect(0, 0, textureSize.x, textureSize.y), maskPaint);
        maskBitmap.recycle();

        if (this.saveExhMask) {
            String exhMaskFileName = this.context.getString(R.string.card_edit_mask_exh_file_title, photoIndex);
            BitmapUtil.saveToNativeCache(this.context, exhMaskBitmap, exhMaskFileName);
        }

        return exhMaskBitmap;
    }

    /**
     * Renders a photo from its own file rather than from a supplied bitmap.
     */
    private RenderResult renderPhoto(int photoIndex) {
        return renderPhotoInto(photoIndex, null);
    }

    /**
     * Draws one photo into its mask, scaled to cover the texture, rotated and shifted by the
     * item's settings, and returns that mask as the layer. The source is inputBitmap when given,
     * or else the photo file, its cached copy or an enhanced copy. An item without a path returns
     * null unless whiteBackground is set; in that case a 1x1 bitmap is whitened and stretched to
     * fill the mask.
     */
    private RenderResult renderPhotoInto(int photoIndex, Bitmap inputBitmap) {
        RenderResult renderResult = new RenderResult();
        if (photoIndex >= this.items.size()) {
            renderResult.bitmap = null;
            renderResult.valid = true;
            return renderResult;
        }

        PhotoImageItem photoItem = this.items.get(photoIndex);
        if (photoItem == null || (photoItem.getPath() == null && whiteBackground == false)) {
            renderResult.bitmap = null;
            renderResult.valid = true;
            return renderResult;
        }

        Point textureOrigin = null;
        Point textureSize = null;
        if (this.usesTemplate) {
            if (photoIndex >= this.template.photos.size()) {
                renderResult.bitmap = null;
                renderResult.valid = true;
                return renderResult;
            }

            TemplateParam.Photo photoParam = this.template.photos.get(photoIndex);
            textureOrigin = photoParam.origin;
            textureSize = photoParam.size;
        } else {
            CardEditImageItem editItem = (CardEditImageItem)photoItem;
            if (!editItem.enabled) {
                renderResult.bitmap = null;
                renderResult.valid = true;
                return renderResult;
            }
            textureOrigin = new Point(editItem.getMargin(), editItem.getSpacing());
            textureSize = new Point(editItem.getRowCount(), editItem.getColumnCount());
        }

        Bitmap photoMask = null;
        if (this.useExhMask) {
            photoMask = loadExhMask(photoIndex, textureOrigin, textureSize);
            if (photoMask == null) {
                renderResult.bitmap = null;
                renderResult.valid = true;
                return renderResult;
            }
        } else {
            TemplateBitmapLoader.LoadOptions loadOptions = new TemplateBitmapLoader.LoadOptions();
            loadOptions.mutable = true;
            photoMask = TemplateBitmapLoader.loadBitmapWithOptions(this.context,
                    this.templateId, 2, photoIndex, loadOptions, null);
            if (photoMask == null) {
                renderResult.bitmap = null;
                renderResult.valid = true;
                return renderResult;
            }
        }

        String photoPath = photoItem.getPath();
        String cachedPhotoPath = null;
        String loadPath = null;
        {
            String bitmapCacheFileName = null;
            // With skipFileCache set, no file is resolved, so loadPath stays null and a blank 1x1
            // bitmap is used unless inputBitmap is given.
            if (!this.skipFileCache) {
                bitmapCacheFileName = photoItem.getTmpBitmapCacheFileTitle();
                // The cached-path lookup runs only when the original file exists; otherwise
                // loadPath and cachedPhotoPath both stay null.
                if (photoPath != null && (new File(photoPath)).exists()) {
                    cachedPhotoPath = FileUtil.firstExistingPath(photoPath,
                            FileUtil.getCachedFilePath(this.context, bitmapCacheFileName));
                    loadPath = cachedPhotoPath;
                    String i2BitmapCacheFilePath = null;
                    // If the enhanced file for this mode flag is missing, ImageEnhancer generates
                    // it in this call and the lookup is repeated. If the file is still missing,
                    // the regular path is used.
                    if (this.enhanced && photoItem.isEnhanced()) {
                        String extension = FileUtil.getFileExtension(photoPath);
                        bitmapCacheFileName = photoItem.getI2BitmapCacheFileTitle(getModeFlag(), extension);
                        i2BitmapCacheFilePath = FileUtil.firstExistingPath(FileUtil.getI2FilePath(this.context, bitmapCacheFileName));
                        if (i2BitmapCacheFilePath == null) {
                            // 未生成なら生成
                            ImageEnhancer.enhanceItem(this.context, getModeFlag(), photoItem, false);
                            bitmapCacheFileName = photoItem.getI2BitmapCacheFileTitle(getModeFlag(), extension);
                            i2BitmapCacheFilePath = FileUtil.firstExistingPath(FileUtil.getI2FilePath(this.context, bitmapCacheFileName));
                        }

                        if (i2BitmapCacheFilePath != null)
                            loadPath = i2BitmapCacheFilePath;
                    }
                }
            }

            Bitmap bitmap;
            // Ownership tracking: bitmaps this method loads or creates are freed at the end, while
            // a caller's inputBitmap is left alone.
            boolean recycle = inputBitmap == null;
            if (inputBitmap == null) {
                if (loadPath == null) {
                    bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                }
                else {
                    String extension = FileUtil.getFileExtension(loadPath);
                    int sourceType = 1;
                    // sourceType is 0 for the original file or a jpg, jpeg or png extension in any
                    // letter case; any other cached or enhanced file uses 1.
                    if (loadPath.equals(photoPath) ||
                            (extension != null &&
                                    (extension.equalsIgnoreCase("jpg")
                                            || extension.equalsIgnoreCase("jpeg")
                                            || extension.equalsIgnoreCase("png"))))
                        sourceType = 0;

                    BitmapLoader bitmapLoader = new BitmapLoader();
                    bitmapLoader.setPath(loadPath);
                    bitmapLoader.setSourceType(sourceType);
                    bitmapLoader.setRotation(0);
                    bitmapLoader.setOffsetX(0);
                    bitmapLoader.setOffsetY(0);
                    bitmapLoader.setScale(1.f);
                    bitmapLoader.setScalingEnabled(false);
                    // In modes 0 to 3 the loader is given the needed raw size: texture size times
                    // scale factor times user scale, rounded up. For example, a 400x300 texture
                    // with factor 0.5 and user scale 1.5 gives 300x225.
                    switch (this.mode) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            {
                                double scalingFactor = getScaleFactor();
                                double userScale = photoItem.getScale();
                                double tmpScale = scalingFactor * userScale;
                                int rawWidth = (int)Math.ceil((double)textureSize.x * tmpScale);
                                int rawHeight = (int)Math.ceil((double)textureSize.y * tmpScale);
                                bitmapLoader.setRawWidth(rawWidth);
                                bitmapLoader.setRawHeight(rawHeight);
                            }
                            break;
                    }
                    bitmapLoader.load();
                    bitmapLoader.reset();
                    bitmap = bitmapLoader.getBitmap();
                }
            } else {
                bitmap = inputBitmap;
            }

            // Centres the source in the mask, then shifts it by the item's translation. For
            // example, an 800x600 bitmap in a 400x300 mask starts at (-200,-150), and a
            // translation of (30,0) moves it to (-170,-150).
            int textureWidth = photoMask.getWidth();
            int textureHeight = photoMask.getHeight();
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            int baseX = (textureWidth - bitmapWidth) / 2;
            int baseY = (textureHeight - bitmapHeight) / 2;
            baseX += photoItem.getTranslationX();
            baseY += photoItem.getTranslationY();

            // 背景を白で塗りつぶし
            if (this.whiteBackground) {
                Bitmap oldBitmap = bitmap;
                bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                bitmap.setHasAlpha(true);
                Canvas canvas = new Canvas(bitmap);
                Paint backgroundPaint = new Paint();
                backgroundPaint.setColor(Color.WHITE);
                backgroundPaint.setAntiAlias(true);
                canvas.drawRect(0, 0, bitmapWidth, bitmapHeight, backgroundPaint);
                canvas.drawBitmap(oldBitmap, 0, 0, backgroundPaint);
                if (recycle)
                    oldBitmap.recycle();
                recycle = true;
            }

            // Takes the larger of the two axis ratios so the texture is fully covered. For
            // example, a 300x200 texture and a 600x300 bitmap give max(0.5, 0.667) = 0.667, which
            // is then multiplied by the user scale; a NaN scale counts as 1.
            float minRatio = Math.max((float) textureSize.x / bitmapWidth, (float) textureSize.y / bitmapHeight);

            double scaleValue = photoItem.getScale();
            if (Double.isNaN(scaleValue)) scaleValue = 1.0;
            float ratio = minRatio * (float) scaleValue;

            BitmapCompositor.drawTransformed(photoMask, bitmap, photoItem.getRotation(), ratio, baseX, baseY);

            if (recycle)
                bitmap.recycle();
        }

        // Validity is false only when caching is on, the item has a path, and that path differs
        // from cachedPhotoPath, which includes the case where the original file was missing and
        // the lookup never ran.
        renderResult.bitmap = photoMask;
        if (this.skipFileCache)
            renderResult.valid = true;
        else if (photoPath == null)
            renderResult.valid = true;
        else
            renderResult.valid = photoPath.equals(cachedPhotoPath);

        return renderResult;
    }

    /**
     * Like renderPhotoInto, but copies the rect region of inputBitmap so it exactly fills a mask
     * resized to rect's size, with no rotation, scaling or translation. inputBitmap stays owned by
     * the caller.
     */
    private RenderResult renderPhotoInRect(int photoIndex, Bitmap inputBitmap, Rect rect) {
        RenderResult renderResult = new RenderResult();
        if (photoIndex >= this.items.size()) {
            renderResult.bitmap = null;
            renderResult.valid = true;
            return renderResult;
        }

        PhotoImageItem photoItem = this.items.get(photoIndex);
        if (photoItem == null || (photoItem.getPath() == null && whiteBackground == false)) {
            renderResult.bitmap = null;
            renderResult.valid = true;
            return renderResult;
        }

        Point textureOrigin = null;
        Point textureSize = null;
        if (this.usesTemplate) {
            TemplateParam.Photo photoParam = this.template.photos.get(photoIndex);
            textureOrigin = photoParam.origin;
            textureSize = photoParam.size;
        } else {
            CardEditImageItem editItem = (CardEditImageItem)photoItem;
            if (!editItem.enabled) {
                renderResult.bitmap = null;
                renderResult.valid = true;
                return renderResult;
            }
            textureOrigin = new Point(editItem.getMargin(), editItem.getSpacing());
            textureSize = new Point(editItem.getRowCount(), editItem.getColumnCount());
        }

        Bitmap photoMask = null;
        if (this.useExhMask) {
            photoMask = loadExhMask(photoIndex, textureOrigin, textureSize);
            if (photoMask == null) {
                renderResult.bitmap = null;
                renderResult.valid = true;
                return renderResult;
            }
        } else {
            TemplateBitmapLoader.LoadOptions loadOptions = new TemplateBitmapLoader.LoadOptions();
            loadOptions.mutable = true;
            photoMask = TemplateBitmapLoader.loadBitmapWithOptions(this.context,
                    this.templateId, 2, photoIndex, loadOptions, null);
            if (photoMask == null) {
                renderResult.bitmap = null;
                renderResult.valid = true;
                return renderResult;
            }
        }
        // The mask is resized without filtering whenever its size differs from rect; for example,
        // a 300x200 mask with a 150x100 rect becomes 150x100.
        if (photoMask.getWidth() != rect.width() || photoMask.getHeight() != rect.height()) {
            Bitmap scaledMask = Bitmap.createScaledBitmap(photoMask, rect.width(), rect.height(), false);
            photoMask.recycle();
            photoMask = scaledMask;
        }

        String bitmapCacheFileName = photoItem.getTmpBitmapCacheFileTitle();
        String photoPath = photoItem.getPath();
        String cachedPhotoPath = null;
        // Validity here depends only on the cached-path lookup; unlike renderPhotoInto, it does
        // not check first whether the file exists.
        if (!this.skipFileCache && photoPath != null) {
            cachedPhotoPath = FileUtil.firstExistingPath(photoPath, FileUtil.getCachedFilePath(this.context, bitmapCacheFileName));
        }

        Bitmap photoBitmap;
        int maskWidth = rect.width();
        int maskHeight = rect.height();
        if (this.whiteBackground) {
            // 背景を白で塗りつぶし
            photoBitmap = Bitmap.createBitmap(maskWidth, maskHeight, Bitmap.Config.ARGB_8888);
            photoBitmap.setHasAlpha(true);
            Canvas photoBitmapCanvas = new Canvas(photoBitmap);
            Paint maskPaint = new Paint();
            maskPaint.setColor(Color.WHITE);
            maskPaint.setAntiAlias(true);
            photoBitmapCanvas.drawRect(0, 0, maskWidth, maskHeight, maskPaint);
            photoBitmapCanvas.drawBitmap(inputBitmap, rect, new Rect(0, 0, rect.width(), rect.height()), maskPaint);
        } else {
            photoBitmap = Bitmap.createBitmap(maskWidth, maskHeight, Bitmap.Config.ARGB_8888);
            photoBitmap.setHasAlpha(true);
            Canvas canvas = new Canvas(photoBitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            canvas.drawBitmap(inputBitmap, rect, new Rect(0, 0, rect.width(), rect.height()), paint);
        }
        BitmapCompositor.drawTransformed(photoMask, photoBitmap, 0, 1f, 0, 0);
        photoBitmap.recycle();

        renderResult.bitmap = photoMask;
        if (this.skipFileCache)
            renderResult.valid = true;
        else if (photoPath == null)
            renderResult.valid = true;
        else
            renderResult.valid = photoPath.equals(cachedPhotoPath);

        return renderResult;
    }

    /**
     * Removes the files written under setSaveMask for indexes 0 to photoCount-1; the result of
     * File.delete is not checked.
     */
    public static void deleteMaskFiles(Context context, int photoCount) {
        for (int i = 0; i < photoCount; i++) {
            String maskFileName = context.getString(R.string.card_edit_mask_file_title, i);
            String maskFilePath = FileUtil.getCachedFilePath(context, maskFileName);
            File file = new File(maskFilePath);
            file.delete();
        }
    }

    /**
     * Removes the files written under setSaveExhMask for indexes 0 to photoCount-1, in the same
     * way as deleteMaskFiles.
     */
    public static void deleteExhMaskFiles(Context context, int photoCount) {
        for (int i = 0; i < photoCount; i++) {
            String exhMaskFileName = context.getString(R.string.card_edit_mask_exh_file_title, i);
            String exhMaskFilePath = FileUtil.getCachedFilePath(context, exhMaskFileName);
            File file = new File(exhMaskFilePath);
            file.delete();
        }
    }

    /**
     * Output of the last render call, or null after a cancelled render; the next call replaces the
     * reference without recycling it.
     */
    public Bitmap getResult() {
        return this.result;
    }

    /**
     * Set only by render in mode 10.
     */
    public Bitmap getThumbnail() {
        return this.thumbnail;
    }

    /**
     * Replaced with a new list at the start of each render; combinePhotoBitmaps also adds to it.
     */
    public List<Boolean> getPhotoValidity() {
        return this.photoValidity;
    }

    /**
     * Replaced by render, renderTextLabel and renderLabelsOnly; renderTextLabel leaves it holding
     * at most one flag.
     */
    public List<Boolean> getLabelFlags() {
        return this.labelFlags;
    }

    public void setBackground(BackgroundSetting background) {
        this.background = background;
    }

    @Deprecated
    public void setDeprecatedFlag(boolean value) {
    }

    public void setItems(List<? extends PhotoImageItem> items) {
        this.items = items;
    }

    public void setImageStamps(List<? extends ImageStampItem> imageStamps) {
        this.imageStamps = imageStamps;
    }

    public void setTextItems(List<? extends LabelItem> textItems) {
        this.textItems = textItems;
    }

    public void setStamp(AddressLabelItem stamp) {
        this.stamp = stamp;
    }

    public void setDrawOverlay(boolean value) {
        this.drawOverlay = value;
    }

    public void setSkipFileCache(boolean value) {
        this.skipFileCache = value;
    }

    public void setUseCachedMask(boolean value) {
        this.useCachedMask = value;
    }

    public void setUseCachedExhMask(boolean value) {
        this.useCachedExhMask = value;
    }

    public void setSaveMask(boolean value) {
        this.saveMask = value;
    }

    public void setSaveExhMask(boolean value) {
        this.saveExhMask = value;
    }

    public void setShowPlaceholders(boolean value) {
        this.showPlaceholders = value;
    }

    public void setEnhanced(boolean value) {
        this.enhanced = value;
    }

    public void setUseExhMask(boolean value) {
        this.useExhMask = value;
    }

    public void setRotateResult(boolean value) {
        this.rotateResult = value;
    }

    public void setDrawStamps(boolean value) { this.drawStamps = value; }

    public void setMode(int mode) { this.mode = mode; }

    public void setSuppressItems(boolean value) { this.suppressItems = value; }

    public void setCombinePhotos(boolean value) { this.combinePhotos = value; }

    public void setDrawing(boolean value) { this.drawing = value; }

    public void setDrawAddressStamp(boolean value) { this.drawAddressStamp = value; }

    public void setWhiteBackground(boolean value) { this.whiteBackground = value; }

    /**
     * Loads TemplateParam for the id only while no template is set, so parameters given through
     * setTemplate take precedence.
     */
    public void setTemplateId(String templateId) {
        this.templateId = templateId;
        if (this.templateId != null && this.template == null)
            this.template = ParameterLoader.getTemplateParam(this.context, this.templateId);
    }

    public void setTemplate(TemplateParam value) {
        this.template = value;
    }

    /**
     * Runs the full pipeline on a template-sized card: background, photos (individually or
     * combined), overlay, image stamps, text items or template labels, and address stamp. It then
     * scales by getScaleFactor and applies the mode crop and optional rotation. cancelFlag is
     * checked between stages; on cancel the working bitmap is freed and result becomes null.
     */
    public void render(Cancellable cancelFlag) {
        Resources res = this.context.getResources();

        TemplateParam template = null;
        // Loads and keeps the template when only an id has been set.
        if (this.usesTemplate) {
            template = this.template;
            if (template == null) {
                template = ParameterLoader.getTemplateParam(this.context, this.templateId);
                this.template = template;
            }
        }
        int templateWidth = LayoutDimens.getTemplateSizeSwapped(this.context, template.orientation);
        int templateHeight = LayoutDimens.getTemplateSize(this.context, template.orientation);

        Bitmap cardBitmap = createBackground();
        if (cancelFlag != null && cancelFlag.isCancelled()) {
            if (cardBitmap != null)
                cardBitmap.recycle();
            this.result = null;
            return;
        }

        // The loop covers every template slot; drawPhoto returns early for indexes at or beyond
        // items.size().
        int photoCount = this.usesTemplate ? template.photos.size() : this.items.size();

        this.photoValidity = new ArrayList<>(photoCount);
        // Combined mode replaces the background with a bitmap holding only the photo masks,
        // produced by combinePhotoBitmaps using the background as its mask. The background bitmap
        // is then freed.
        if (this.combinePhotos) {
            Bitmap combinedPhotoBitmap = combinePhotoBitmaps(cardBitmap, photoCount, cancelFlag);
            if (cancelFlag != null && cancelFlag.isCancelled()) {
                if (cardBitmap != null)
                    cardBitmap.recycle();
                this.result = null;
                return;
            }
            if (cardBitmap != null)
                cardBitmap.recycle();
            cardBitmap = combinedPhotoBitmap;
        } else {
            List<Bitmap> photoBitmaps = null;
            // Kept layers stay in the photoBitmaps field and are not recycled by drawPhoto.
            if (this.keepPhotoBitmaps) {
                photoBitmaps = new ArrayList<>();
                this.photoBitmaps = photoBitmaps;
            }
            for (int i = 0; i < photoCount; i++) {
                drawPhoto(cardBitmap, photoBitmaps, this.photoValidity, i, 0);
                if (cancelFlag != null && cancelFlag.isCancelled()) {
                    cardBitmap.recycle();
                    this.result = null;
                    return;
                }
            }
        }

        if (this.drawOverlay)
            drawOverlayOnto(cardBitmap);

        // Stamps are drawn after the photos and overlay, so they sit above both.
        if (this.imageStamps != null && this.imageStamps.size() > 0 && !this.suppressItems) {
            for (ImageStampItem stampItem : this.imageStamps) {
                drawStamp(cardBitmap, stampItem);
                if (cancelFlag != null && cancelFlag.isCancelled()) {
                    cardBitmap.recycle();
                    this.result = null;
                    return;
                }
            }
        }

        int textLabelCount = this.usesTemplate ? template.labels.size() : this.textItems.size();

        this.labelFlags = new ArrayList<>(textLabelCount);

        // Text items, when present, replace the template labels completely; with suppressItems
        // also set, no text at all is drawn.
        if (this.textItems.size() > 0) {
            if (!this.suppressItems) {
                for (LabelItem textItem : this.textItems) {
                    drawTextLabel(cardBitmap, this.labelFlags, textItem);
                    if (cancelFlag != null && cancelFlag.isCancelled()) {
                        cardBitmap.recycle();
                        this.result = null;
                        return;
                    }
                }
            }
        } else if (template.labels.size() > 0) {
            for (TemplateParam.Label labelParam : template.labels) {
                drawLabel(cardBitmap, labelParam);
            }
        }

        // The address stamp is drawn before scaling, while the card is still template-sized.
        if (this.drawAddressStamp)
            drawAddressStampOnto(cardBitmap);

        if (cancelFlag != null && cancelFlag.isCancelled()) {
            cardBitmap.recycle();
            this.result = null;
            return;
        }

        // Scaling comes after all drawing, so every layer is placed in template coordinates.
        float factor = getScaleFactor();
        if (factor != 1.0f) {
            Bitmap scaledBitmap = BitmapUtil.scaleBitmap(cardBitmap, factor);
            cardBitmap.recycle();
            cardBitmap = scaledBitmap;
        }

        this.result = cardBitmap;

        switch (this.mode) {
            case 10:
                // サムネイルを作成
                int expectWidth = LayoutDimens.getPrintSizeSwapped(this.context, template.orientation);
                int expectHeight = LayoutDimens.getPrintSize(this.context, template.orientation);
                int expectX = (templateWidth - expectWidth) / 2;
                int expectY = (templateHeight - expectHeight) / 2;
                Bitmap newThumbnail = Bitmap.createBitmap(expectWidth, expectHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(newThumbnail);

                canvas.drawBitmap(cardBitmap, new Rect(expectX, expectY, expectX + expectWidth, expectY + expectHeight),
                        new Rect(0, 0, expectWidth, expectHeight), null);

                this.thumbnail = newThumbnail;
                break;

            case 4:
                // Mode 4 crops a centred SNS-size region from the already halved card and replaces
                // result. For example, a 500x350 card with 480x320 gives offset (10,15).
                int cardWidth = cardBitmap.getWidth();
                int cardHeight = cardBitmap.getHeight();
                int snsWidth = LayoutDimens.getSnsCardSizeSwapped(this.context, template.orientation);
                int snsHeight = LayoutDimens.getSnsCardSize(this.context, template.orientation);
                int snsX = (cardWidth - snsWidth) / 2;
                int snsY = (cardHeight - snsHeight) / 2;
                Bitmap newBitmap = Bitmap.createBitmap(snsWidth, snsHeight, Bitmap.Config.ARGB_8888);
                Canvas snsCanvas = new Canvas(newBitmap);
                snsCanvas.drawBitmap(cardBitmap, new Rect(snsX, snsY, snsX + snsWidth, snsY + snsHeight),
                        new Rect(0, 0, snsWidth, snsHeight), null);
                cardBitmap.recycle();
                this.result = newBitmap;
                break;
        }
        // With rotateResult set, result and thumbnail go through BitmapUtil.rotate90 only when the
        // template reloaded from templateId has orientation 1.
        if (this.rotateResult) {
            template = ParameterLoader.getTemplateParam(this.context, this.templateId);
            if (template.orientation == 1) {
                if (this.result != null) {
                    this.result = BitmapUtil.rotate90(this.result);
                }
                if (this.thumbnail != null) {
                    this.thumbnail = BitmapUtil.rotate90(this.thumbnail);
                }
            }
        }
    }

    /**
     * Replaces result with a freshly loaded overlay, or with null when the template has none.
     */
    public void resetToOverlay() {
        this.result = loadOverlay();
    }

    /**
     * Stores a template-sized, single-colour copy of the photo's erase mask in result.
     */
    public void applyColorMask(int photoIndex, int color) {
        this.result = createColorMask(photoIndex, color);
    }

    /**
     * Draws one label on a transparent template-sized bitmap and crops it to the area TextLayout
     * reports. If the size is null, zero or negative, the whole bitmap is kept. labelFlags is
     * reset, so it holds only this label's flag.
     */
    public void renderTextLabel(TextLabel textLabel) {
        int templateWidth = LayoutDimens.getTemplateSizeSwapped(this.context, this.template.orientation);
        int templateHeight = LayoutDimens.getTemplateSize(this.context, this.template.orientation);

        this.labelFlags = new ArrayList<>();

        Bitmap textBitmap = Bitmap.createBitmap(templateWidth, templateHeight, Bitmap.Config.ARGB_8888);

        TextSize textSize = drawTextLabel(textBitmap, this.labelFlags, textLabel);
        if (textSize == null || textSize.width <= 0 || textSize.height <= 0) {
            this.result = textBitmap;
            return;
        }

        Bitmap croppedBitmap = Bitmap.createBitmap((int)textSize.width, (int)textSize.height, Bitmap.Config.ARGB_8888);
        Rect croppedRect = new Rect(0, 0, (int)textSize.width, (int)textSize.height);
        Rect labelRect;
        // Vertical text is cropped from the label's right edge; horizontal text follows its
        // alignment. For example, width 200, measured width 120 and CENTER give xOffset 80, so the
        // crop starts at left+40 and spans 120.
        if (textLabel.isVertical()) {
            labelRect = new Rect(textLabel.right() - (int) textSize.width, textLabel.top(),
                    textLabel.right(), textLabel.top() + (int) textSize.height);
        } else {
            int xOffset = (int)(textLabel.width - textSize.width);
            switch (textLabel.alignment) {
                case Gravity.RIGHT:
                    labelRect = new Rect(textLabel.left() + xOffset, textLabel.top(),
                            textLabel.right(), textLabel.top() + (int)textSize.height);
                    break;

                case Gravity.CENTER:
                    labelRect = new Rect(textLabel.left() + xOffset / 2, textLabel.top(),
                            textLabel.left() + xOffset / 2 + (int)textSize.width,
                            textLabel.top() + (int)textSize.height);
                    break;

                default:
                    labelRect = new Rect(textLabel.left(), textLabel.top(),
                            textLabel.left() + (int)textSize.width,
                            textLabel.top() + (int)textSize.height);
            }
        }

        Typeface typeface = FontManager.getTypeface(this.context, textLabel.fontName);
        int fontSize = (int)textLabel.fontSize;

        Paint textPaint = new Paint();
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(fontSize);
        textPaint.setColor(textLabel.getColor());
        textPaint.setAntiAlias(true);

        // 描画済みの文字部分だけを切り出す
        Canvas croppedCanvas = new Canvas(croppedBitmap);
        // Source and destination rects are the same size, so the crop is a one-to-one copy; the
        // template-sized bitmap is freed afterwards.
        croppedCanvas.drawBitmap(textBitmap, labelRect, croppedRect, textPaint);
        textBitmap.recycle();

        this.result = croppedBitmap;
    }

    /**
     * Applies the same choice between text items and template labels as render, but on a
     * transparent template-sized bitmap with no background, photos or stamps. Cancellation is
     * checked only between text items.
     */
    public void renderLabelsOnly(Cancellable cancelFlag) {
        Resources res = this.context.getResources();

        int templateWidth = LayoutDimens.getTemplateSizeSwapped(this.context, this.template.orientation);
        int templateHeight = LayoutDimens.getTemplateSize(this.context, this.template.orientation);

        int textItemCount = this.usesTemplate ? this.template.labels.size() : this.textItems.size();
        Bitmap textBitmap = Bitmap.createBitmap(templateWidth, templateHeight, Bitmap.Config.ARGB_8888);

        this.labelFlags = new ArrayList<>(textItemCount);

        if (this.textItems.size() > 0) {
            if (!this.suppressItems) {
                for (LabelItem item : this.textItems) {
                    drawTextLabel(textBitmap, this.labelFlags, item);
                    if (cancelFlag != null && cancelFlag.isCancelled()) {
                        textBitmap.recycle();
                        this.result = null;
                        return;
                    }
                }
            }
        } else if (this.template.labels.size() > 0) {
            for (TemplateParam.Label labelParam : this.template.labels) {
                drawLabel(textBitmap, labelParam);
            }
        }

        this.result = textBitmap;
    }

    /**
     * result receives the masked photo, or null when the item, its path or its mask is missing.
     */
    public void renderPhotoToResult(int photoIndex) {
        RenderResult renderResult = renderPhoto(photoIndex);
        this.result = renderResult.bitmap;
    }

    /**
     * Uses the caller's bitmap as the photo source; that bitmap is not recycled.
     */
    public void renderPhotoOnto(int photoIndex, Bitmap bitmap) {
        RenderResult renderResult = renderPhotoInto(photoIndex, bitmap);
        this.result = renderResult.bitmap;
    }

    /**
     * result receives the rect region of the caller's bitmap inside the photo's mask, resized to
     * rect.
     */
    public void renderPhotoInRectToResult(int photoIndex, Bitmap bitmap, Rect rect) {
        RenderResult renderResult = renderPhotoInRect(photoIndex, bitmap, rect);
        this.result = renderResult.bitmap;
    }

    /**
     * Draws each photo's mask with drawPhoto in mode 1 onto a new template-sized bitmap, adding
     * validity entries when photoValidity exists. The result is then masked with maskBitmap when
     * one is given. Returns null when cancelled.
     */
    public Bitmap combinePhotoBitmaps(Bitmap maskBitmap, int photoCount, Cancellable cancelFlag) {
        Resources res = this.context.getResources();

        int templateWidth = LayoutDimens.getTemplateSizeSwapped(this.context, this.template.orientation);
        int templateHeight = LayoutDimens.getTemplateSize(this.context, this.template.orientation);

        Bitmap cardBitmap;
        cardBitmap = Bitmap.createBitmap(templateWidth, templateHeight, Bitmap.Config.ARGB_8888);

        for (int i = 0; i < photoCount; i++) {
            drawPhoto(cardBitmap, null, this.photoValidity, i, 1);
            if (cancelFlag != null && cancelFlag.isCancelled())
                return null;
        }

        if (maskBitmap != null) {
            BitmapCompositor.maskWithBitmap(cardBitmap, maskBitmap);
        }

        return cardBitmap;
    }
}

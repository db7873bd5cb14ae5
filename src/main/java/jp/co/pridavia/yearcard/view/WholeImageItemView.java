/*
 * View that draws one bitmap at a card position, turning that position into a destination
 * rectangle with ScreenToTemplateMapper or TemplateRectMapper, both built from the card-edit
 * activity. The activity, bitmap, origin and sizing mode all come from setters, none of which
 * invalidates. Nothing is drawn until a still-live activity and a bitmap are both present.
 */
package jp.co.pridavia.yearcard.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.activity.CardEditActivity;
import jp.co.pridavia.yearcard.cardedit.mapping.ScreenToTemplateMapper;
import jp.co.pridavia.yearcard.cardedit.mapping.TemplateRectMapper;

public class WholeImageItemView extends View {
    /**
     * Held weakly so the view does not keep the activity alive. Drawing stops once the activity is
     * collected.
     */
    private WeakReference<CardEditActivity> activityRef;
    private Bitmap imageBitmap;
    private int imageLeftOnCard;
    private int imageTopOnCard;
    /**
     * true maps only the origin and keeps the bitmap's pixel size. false maps the whole rectangle.
     * init sets it to false.
     */
    private boolean imageSizedToView;

    public WholeImageItemView(Context context) {
        super(context);
        init();
    }
    public WholeImageItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public WholeImageItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        imageSizedToView=false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (activityRef == null) return;
        CardEditActivity activity = activityRef.get();
        if (activity == null) return;

        if(imageBitmap!=null){

            Paint paint=new Paint();
            paint.setAntiAlias(true);

            int drawLeftOnCard, drawTopOnCard, drawRightOnCard, drawBottomOnCard;

            drawLeftOnCard=imageLeftOnCard;
            drawTopOnCard=imageTopOnCard;
            // The card-space rectangle spans the bitmap's own pixel size from the origin, so a
            // 300x200 bitmap at (40, 60) gives (40, 60, 340, 260).
            drawRightOnCard=drawLeftOnCard + imageBitmap.getWidth();
            drawBottomOnCard=drawTopOnCard + imageBitmap.getHeight();

            // The source rectangle is always the full bitmap.
            Rect decodeRect_=new Rect(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight());
            Rect drawRect;
            if(imageSizedToView) {
                // only the top-left corner is mapped; the bitmap keeps its size
                ScreenToTemplateMapper mapper = new ScreenToTemplateMapper(activity);
                Point lt = mapper.scaleToTemplateRounded(drawLeftOnCard, drawTopOnCard);
                // The destination keeps the bitmap's size, so only the mapped corner moves and
                // nothing is scaled.
                drawRect = new Rect(lt.x, lt.y, lt.x + imageBitmap.getWidth(), lt.y + imageBitmap.getHeight());
            } else {
                TemplateRectMapper mapper = new TemplateRectMapper(activity);
                // The mapped rectangle may differ in size from the bitmap, and drawBitmap
                // stretches the full bitmap to fit it.
                drawRect = mapper.toTemplateRect(new Rect(drawLeftOnCard, drawTopOnCard, drawRightOnCard, drawBottomOnCard));
            }
            canvas.drawBitmap(imageBitmap, decodeRect_, drawRect, paint);
        }
    }

    /* setter */
    public void setImageBitmap(Bitmap imageBitmap) {
        this.imageBitmap = imageBitmap;
    }
    public void setImageLeftOnCard(int imageLeftOnCard) {
        this.imageLeftOnCard = imageLeftOnCard;
    }
    public void setImageTopOnCard(int imageTopOnCard) {
        this.imageTopOnCard = imageTopOnCard;
    }
    public void setActivity(CardEditActivity activity) {
        // Each call replaces the reference. Passing null makes onDraw return early.
        activityRef = new WeakReference<>(activity);
    }
    public void setIsImageBitmapSizeForImageView(boolean isImageBitmapSizeForImageView) {
        this.imageSizedToView = isImageBitmapSizeForImageView;
    }
}

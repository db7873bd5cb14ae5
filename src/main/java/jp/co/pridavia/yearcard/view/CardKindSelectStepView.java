/*
 * Draws one centered line of numbered steps separated by dots, followed by an order-confirmation
 * label, and colors the current step with a highlight color. setStep and setTotalStepCount only
 * store their values and don't invalidate, so a redraw must be requested after calling them. A
 * step number above the total highlights the confirmation label instead of any step.
 */
package jp.co.pridavia.yearcard.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import io.fogl.nenga.R;
import jp.co.pridavia.yearcard.graphics.FontManager;

public class CardKindSelectStepView extends View {

    private int currentStep;

    private int totalStepCount;

    public CardKindSelectStepView(Context context) {
        super(context);
        initDefaults();
    }

    public CardKindSelectStepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaults();
    }

    public CardKindSelectStepView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDefaults();
    }

    /**
     * Three steps, with the first one highlighted until changed.
     */
    private void initDefaults() {
        totalStepCount = 3;
        currentStep = 1;
    }

    @Override
    public void onDraw(Canvas canvas) {
        Context context = getContext();
        Resources resources = context.getResources();

        Paint p = new Paint();
        p.setTypeface(FontManager.getTypeface(context, "DB"));
        DensityScreenScale densityScreenScale = new DensityScreenScale(context);
        // Text size is derived from the ratio 98/2520 through DensityScreenScale.
        p.setTextSize(densityScreenScale.toPixelsWidth(98f / 2520f));

        float originX;
        String str3 = "･･･";
        String str4 = "注文内容の確認";
        String str1 = "Step1";
        // Every step label is placed using the measured width of "Step1", so all labels get equal
        // slots.
        float stepTextWidth = p.measureText(str1);
        float dotTextWidth = p.measureText(str3);
        float confirmTextWidth = p.measureText(str4);

        // Center the whole "Step1･･･Step2･･･...confirm" line horizontally on the screen
        Display display = ((WindowManager)
                context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point disp = new Point();
        display.getSize(disp);
        // For example, a display width of 1080 and a line width of 3×(s+d)+c equal to 680 give an
        // originX of 200; centering uses the display width, not the width of this view.
        originX = (disp.x
                - (stepTextWidth * totalStepCount + dotTextWidth * totalStepCount + confirmTextWidth)) / 2;
        float originY = densityScreenScale.toPixelsWidth(140f / 2520f);

        int highlightColor = resources.getColor(R.color.card_order_info_select_step_view_highlight);
        int defaultColor = resources.getColor(R.color.card_order_info_select_step_view_text);
        p.setColor(defaultColor);
        // Step i is drawn at originX+(i−1)(s+d) and its dots at originX+i·s+(i−1)d, where s and d
        // are the step and dot widths; the color is reset before the dots, so only the label is
        // highlighted.
        for (int i = 1; i <= totalStepCount; i++) {
            if (currentStep == i) p.setColor(highlightColor);
            String str = "Step" + i;
            canvas.drawText(str, originX + stepTextWidth * (i - 1) + dotTextWidth * (i - 1), originY, p);

            if (currentStep == i) p.setColor(defaultColor);
            canvas.drawText(str3, originX + stepTextWidth * i + dotTextWidth * (i - 1), originY, p);
        }
        if (currentStep > totalStepCount) p.setColor(highlightColor);
        // Drawn right after the last dots, at originX+total·(s+d).
        canvas.drawText(str4, originX + stepTextWidth * totalStepCount + dotTextWidth * totalStepCount, originY, p);
    }

    public void setStep(int step) {
        this.currentStep = step;
    }

    public void setTotalStepCount(int totalStepCount) {
        this.totalStepCount = totalStepCount;
    }
}

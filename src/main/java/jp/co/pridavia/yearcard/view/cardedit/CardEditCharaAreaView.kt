/*
 * Draws each rectangle in the list as a translucent red fill over this view's area. setRects
 * replaces the whole list and calls invalidate, so the next onDraw shows only the new set.
 */
package jp.co.pridavia.yearcard.view.cardedit

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

class CardEditCharaAreaView(
    context: Context?,
    attrs: AttributeSet?
) : View(context, attrs) {
    private val paint = Paint().apply {
        // An alpha of 70 out of 255 keeps whatever lies beneath the rectangles visible.
        color = Color.argb(70, 255, 0, 0)
        style = Paint.Style.FILL
    }
    private var rects: List<Rect> = listOf()

    fun setRects(rects: List<Rect>) {
        this.rects = rects
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        rects.forEach {
            canvas.drawRect(it, paint)
        }
    }
}

/*
 * The view under the overlay: it draws the screenshot stretched to fill itself and takes a free
 * loop drawn with one finger. `onStart` runs when a stroke begins and `onSelected` gets the loop's
 * bounds and path, in view coordinates, when the finger lifts. `focus` dims what lies outside the
 * loop, `locked` turns strokes away, and `playIntro` runs a short glow around the edges.
 */
package app.dorranor

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View

class CircleCanvas(ctx: Context, private val shot: Bitmap) : View(ctx) {
    var onStart: (() -> Unit)? = null
    var onSelected: ((RectF, Path) -> Unit)? = null

    /**
     * 0 with the sheet down and 1 with it fully up. Outside the loop the screenshot is dimmed in
     * proportion, up to 60% black.
     */
    var focus = 0f
        set(v) { field = v.coerceIn(0f, 1f); invalidate() }

    /**
     * While true, strokes are not taken, so no new circle can start.
     */
    var locked = false

    private val path = Path()
    private val whole = Rect()
    private val density = ctx.resources.displayMetrics.density
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = DEEP_PINK; strokeWidth = 4 * density
        strokeJoin = Paint.Join.ROUND; strokeCap = Paint.Cap.ROUND
    }
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = PINK; strokeWidth = 10 * density }
    /**
     * The intro glow's strength, from 1 when it starts down to 0.
     */
    private var glow = 0f

    fun playIntro() {
        ValueAnimator.ofFloat(1f, 0f).apply {
            duration = 900
            addUpdateListener { glow = it.animatedValue as Float; invalidate() }
        }.start()
    }

    override fun onDraw(c: Canvas) {
        whole.set(0, 0, width, height)
        c.drawBitmap(shot, null, whole, bitmapPaint)
        if (!path.isEmpty) {
            if (focus > 0f) {
                c.save(); c.clipOutPath(path)
                c.drawColor(Color.argb((focus * 153).toInt(), 0, 0, 0))
                c.restore()
            }
            c.drawPath(path, strokePaint)
        }
        if (glow > 0f) {
            glowPaint.alpha = (glow * 255).toInt()
            c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), glowPaint)
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (locked) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { path.reset(); path.moveTo(e.x, e.y); onStart?.invoke() }
            MotionEvent.ACTION_MOVE -> path.lineTo(e.x, e.y)
            MotionEvent.ACTION_UP -> {
                // The loop is closed from the lift point back to the start.
                path.lineTo(e.x, e.y); path.close()
                val bounds = RectF(); path.computeBounds(bounds, true)
                onSelected?.invoke(bounds, Path(path))
            }
        }
        invalidate()
        return true
    }
}

/*
 * A loading placeholder card: a rounded glass card with a shine that sweeps across it from left
 * to right, over and over, starting after the given delay.
 */
package app.dorranor

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.view.View

class Shimmer(ctx: Context, private val radius: Float, private val delayMs: Long) : View(ctx) {
    private val base = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(0xE6, 255, 255, 255) }
    private val shine = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shift = Matrix()
    /**
     * Where the shine stands, from 0 (just off the left edge) to 1 (just off the right edge).
     */
    private var phase = 0f
    private val anim = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1200; startDelay = delayMs; repeatCount = ValueAnimator.INFINITE
        addUpdateListener { phase = it.animatedValue as Float; invalidate() }
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); anim.start() }
    override fun onDetachedFromWindow() { anim.cancel(); super.onDetachedFromWindow() }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // A band half the card wide, made once for this size and moved by `shift` on each frame.
        shine.shader = LinearGradient(0f, 0f, w / 2f, 0f,
            intArrayOf(Color.TRANSPARENT, Color.argb(0x66, 252, 218, 234), Color.TRANSPARENT), null, Shader.TileMode.CLAMP)
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        c.drawRoundRect(0f, 0f, w, h, radius, radius, base)
        // The band travels from -w/2 to w.
        shift.setTranslate(-w / 2 + phase * 1.5f * w, 0f)
        shine.shader?.setLocalMatrix(shift)
        c.drawRoundRect(0f, 0f, w, h, radius, radius, shine)
    }
}

/*
 * Draws a faint full ring with a glowing arc over it, growing clockwise from the top in proportion
 * to seconds; setting seconds triggers a redraw.
 */
package com.gardaro.hakiosk

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class SecondsCircleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var seconds: Int = 0
        set(value) {
            field = value
            invalidate() // Redraw the view
        }

    private val circlePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x44CCCCCC
        style = Paint.Style.STROKE
        strokeWidth = 16f
    }

    private val arcPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xCC00CAA5.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 16f
        strokeCap = Paint.Cap.ROUND
        setShadowLayer(24f, 0f, 0f, 0xCC00CAA5.toInt())
    }

    private val strokeWidth = 16f
    private val shadowRadius = 24f
    /**
     * Insets the radius by half the stroke plus the shadow blur, so the glow is not clipped at the
     * view edge.
     */
    private val shadowPadding = strokeWidth / 2 + shadowRadius

    init {
        // Software layer so the arc's shadow layer is drawn as the glow.
        setLayerType(LAYER_TYPE_SOFTWARE, arcPaint)
    }

    override fun onDraw(canvas: Canvas) {
        val radius = width.coerceAtMost(height) / 2f - shadowPadding
        val centerX = width / 2f
        val centerY = height / 2f

        canvas.drawCircle(centerX, centerY, radius, circlePaint)
        // For example, 15 s gives 15 / 60 * 360 = 90 degrees, a quarter turn from -90, the top.
        val sweepAngle = (seconds / 60f) * 360f
        canvas.drawArc(
            centerX - radius, centerY - radius,
            centerX + radius, centerY + radius,
            -90f, sweepAngle, false, arcPaint
        )
    }
}

// Stand-in for the code scanner's CodeScannerView (com.budiyev.android:code-scanner), which no registry here serves: only the members this
// library calls. It draws the viewfinder: the mask around a centred square frame.
package com.budiyev.android.codescanner

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout

/** The preview a CodeScanner shows the camera in, with the viewfinder drawn over it. */
class CodeScannerView(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
    FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private var frameSize = 0.75f
    private var frameCornersSize = 0
    private var frameCornersRadius = 0

    /** Whether the auto focus and flash buttons are shown, and their colours (the stand-in draws no buttons). */
    private var autoFocusVisible = false
    private var autoFocusColor = 0
    private var flashVisible = false
    private var flashColor = 0

    init {
        setWillNotDraw(false)
    }

    fun setMaskColor(color: Int) = redraw { maskPaint.color = color }

    fun setFrameColor(color: Int) = redraw { framePaint.color = color }

    /** The frame's side as a fraction of the view's smaller side. */
    fun setFrameSize(ratio: Float) = redraw { frameSize = ratio }

    fun setFrameThickness(thickness: Int) = redraw { framePaint.strokeWidth = thickness.toFloat() }

    fun setFrameCornersSize(size: Int) = redraw { frameCornersSize = size }

    fun setFrameCornersRadius(radius: Int) = redraw { frameCornersRadius = radius }

    fun setAutoFocusButtonVisible(visible: Boolean) = redraw { autoFocusVisible = visible }

    fun setAutoFocusButtonColor(color: Int) = redraw { autoFocusColor = color }

    fun setFlashButtonVisible(visible: Boolean) = redraw { flashVisible = visible }

    fun setFlashButtonColor(color: Int) = redraw { flashColor = color }

    private inline fun redraw(change: () -> Unit) {
        change()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // frameSize is used as given here; the library's setFrameSize throws unless the value lies
        // between 0.1 and 1.
        val side = minOf(width, height) * frameSize
        val frame = RectF((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2)
        val radius = frameCornersRadius.toFloat()
        // The mask covers everything outside the frame.
        val mask = Path().apply {
            fillType = Path.FillType.EVEN_ODD
            addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            addRoundRect(frame, radius, radius, Path.Direction.CW)
        }
        canvas.drawPath(mask, maskPaint)
        // The frame is drawn as its corners only, each arm frameCornersSize long.
        val arm = frameCornersSize.toFloat().coerceAtMost(side / 2)
        val corners = Path()
        for ((x, y, dx, dy) in listOf(
            listOf(frame.left, frame.top, 1f, 1f), listOf(frame.right, frame.top, -1f, 1f),
            listOf(frame.left, frame.bottom, 1f, -1f), listOf(frame.right, frame.bottom, -1f, -1f)
        )) {
            corners.moveTo(x, y + dy * arm)
            corners.lineTo(x, y)
            corners.lineTo(x + dx * arm, y)
        }
        canvas.drawPath(corners, framePaint)
    }
}

/*
 * Draws a solid overlay in the focus colour with a transparent rounded-rectangle window placed by
 * four fractional indents. The constructor reads the XML attributes through the property setters.
 * onSizeChanged then replaces an offscreen ARGB_8888 bitmap and canvas with ones matching the view
 * size. onDraw fills that bitmap, clears the window out of it and copies the result onto the view
 * canvas. Drawing is skipped until onSizeChanged has created the buffer.
 */
package id.mob.apiclient.views

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import androidx.annotation.ColorInt
import androidx.annotation.Px

import id.mob.apiclient.R

class MIDSelfieView : View {

    private val styledAttrs: TypedArray
    private var internalCanvas: Canvas? = null
    /**
     * Offscreen buffer that receives the colour fill and the clearing, so the cleared pixels are
     * only in the overlay; it is null until the first size change.
     */
    private var internalBitmap: Bitmap? = null
    private val cutPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var rectF: RectF? = null

    @ColorInt
    var focusColor: Int = 0
        set(@ColorInt value) {
            field = value
            invalidate()
            requestLayout()
        }

    /**
     * Indents are fractions of height or width, clamped to 0..1, so a value of 1.5 is stored as 1.
     */
    var topIndent: Float = 0.0f
        set(value) {
            field = value.coerceIn(0f, 1f)
            invalidate()
            requestLayout()
        }

    /**
     * With the defaults (bottom and right at 1, top and left at 0, radius 0) the window spans the
     * whole view, so the overlay is entirely cleared.
     */
    var botIndent: Float = 1.0f
        set(value) {
            field = value.coerceIn(0f, 1f)
            invalidate()
            requestLayout()
        }

    var leftIndent: Float = 0.0f
        set(value) {
            field = value.coerceIn(0f, 1f)
            invalidate()
            requestLayout()
        }

    var rightIndent: Float = 1.0f
        set(value) {
            field = value.coerceIn(0f, 1f)
            invalidate()
            requestLayout()
        }

    @Px
    var cornerRadius: Float = 0.0f
        set(@Px value) {
            field = value
            invalidate()
            requestLayout()
        }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val theme = context.theme
        styledAttrs = theme.obtainStyledAttributes(
            attrs,
            R.styleable.MIDSelfieView,
            0, 0
        )

        // Drawing with this paint clears pixels, cutting a transparent window into the overlay
        cutPaint.xfermode = PorterDuffXfermode(
            PorterDuff.Mode.CLEAR
        )

        // Values go through the setters, so XML indents are clamped too; the default colour 0 is
        // fully transparent.
        focusColor = styledAttrs.getColor(
            R.styleable.MIDSelfieView_focusColor,
            0
        )

        topIndent = styledAttrs.getFloat(
            R.styleable.MIDSelfieView_topIndentPercent,
            0.0f
        )

        botIndent = styledAttrs.getFloat(
            R.styleable.MIDSelfieView_botIndentPercent,
            1.0f
        )

        leftIndent = styledAttrs.getFloat(
            R.styleable.MIDSelfieView_leftIndentPercent,
            0.0f
        )

        rightIndent = styledAttrs.getFloat(
            R.styleable.MIDSelfieView_rightIndentPercent,
            1.0f
        )

        // The radius is read as a dimension rounded to whole pixels.
        cornerRadius = styledAttrs.getDimensionPixelSize(
            R.styleable.MIDSelfieView_rectCornerRadius,
            0
        ).toFloat()

        styledAttrs.recycle()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Detaches the old canvas and recycles the old bitmap before allocating buffers for the
        // new size.
        internalCanvas?.let {
            it.setBitmap(null)
            internalCanvas = null
        }

        internalBitmap?.let {
            it.recycle()
            internalBitmap = null
        }

        // Indents are fractions of the view size
        val top = h * topIndent
        val bottom = h * botIndent
        val left = w * leftIndent
        val right = w * rightIndent
        rectF = RectF(left, top, right, bottom)

        // For a 1080 by 1920 view at 4 bytes per pixel, this allocates 8,294,400 bytes.
        internalBitmap = Bitmap.createBitmap(
            w,
            h,
            Bitmap.Config.ARGB_8888
        )

        internalCanvas = Canvas(internalBitmap!!)
    }

    override fun onDraw(canvas: Canvas) {
        if (internalCanvas == null || internalBitmap == null) {
            return
        }

        // The window follows the indents as they are now, which may have changed since the size did
        rectF?.set(width * leftIndent, height * topIndent, width * rightIndent, height * botIndent)
        rectF?.let {
            // Refilling the whole buffer each frame restores pixels cleared by the previous window
            // before the current one is cut. For example, a left indent of 0.1 and a right indent
            // of 0.9 on a 1000 px width clear x from 100 to 900.
            internalCanvas?.drawColor(focusColor)
            internalCanvas?.drawRoundRect(
                it,
                cornerRadius,
                cornerRadius,
                cutPaint
            )

            // The buffer is view-sized and drawn at the origin, so it covers the view exactly.
            canvas.drawBitmap(internalBitmap!!, 0.0f, 0.0f, null)
        }
    }
}

/*
 * Lays out passport-style documents for a camera view. A document rectangle is centred using the
 * given height ratio and the spec's aspect ratio. An MRZ block is placed inside that rectangle
 * from per-spec measurements, which are scaled by the rectangle's width over the spec's width.
 * Subclasses supply the line count, line width and bottom margin, and they also do the text
 * recognition. OcrResult carries the recognized MRZ text across a Parcel, together with bitmaps
 * kept locally, and parses the text with jmrtd on request.
 */
package id.mob.apiclient.models.documents

import android.graphics.Bitmap
import android.os.Parcelable
import androidx.annotation.FloatRange
import id.mob.apiclient.extensions.opencv.bottomRight
import id.mob.apiclient.extensions.opencv.minus
import id.mob.apiclient.extensions.opencv.plus
import id.mob.apiclient.extensions.opencv.topLeft
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import org.jmrtd.lds.icao.MRZInfo
import org.opencv.core.Point
import org.opencv.core.Rect

abstract class PassportSpec(
    width: Double,
    height: Double
) : DocumentSpec(
    width,
    height
),
    Recognizable<MRZInfo> {

    protected abstract val mrzLinesCount: Int
    protected abstract val mrzLineWidth: Double
    protected abstract val mrzBlockBottomMargin: Double
    /**
     * This is open with a default of 4.3 spec units, so a subclass may change the line height,
     * while the count, width and bottom margin must always be supplied.
     */
    protected open val mrzLineHeight: Double = MRZ_LINE_HEIGHT

    companion object {
        private const val MRZ_LINES_MARGIN = 2.05
        private const val MRZ_LINE_HEIGHT = 4.3
    }

    override fun createDocumentFrame(
        width: Double,
        height: Double,
        @FloatRange(from = 0.0, to = 1.0, toInclusive = true)
        heightRatio: Double
    ): List<Rect> {
        // Both rectangles come from one centred document rectangle, with the document first and
        // its MRZ block second.
        return createDocumentRectangle(
            width = width,
            height = height,
            heightRatio = heightRatio
        ).let { documentRectangle ->
            listOf(
                documentRectangle,
                createMrzRectangle(documentRectangle)
            )
        }
    }

    override fun createDataPageFrame(
        width: Double,
        height: Double,
        @FloatRange(from = 0.0, to = 1.0, toInclusive = true)
        heightRatio: Double
    ): List<Rect> {
        // This builds the same centred document rectangle as createDocumentFrame, paired here with
        // the result of createPhotoRectangle.
        return createDocumentRectangle(
            width = width,
            height = height,
            heightRatio = heightRatio
        ).let { documentRectangle ->
            listOf(
                documentRectangle,
                createPhotoRectangle(documentRectangle)
            )
        }
    }

    private fun createDocumentRectangle(
        width: Double,
        height: Double,
        @FloatRange(from = 0.0, to = 1.0, toInclusive = true)
        heightRatio: Double
    ): Rect {
        // The height is the heightRatio fraction of the view, and the width follows from ratio.
        // For example, height 800 with heightRatio 0.5 gives a frame 400 tall whose top sits at y
        // 200, centred on both axes.
        val passportFrameHeight = height * heightRatio
        val passportFrameWidth = ratio * passportFrameHeight
        val topLeftX = (width - passportFrameWidth) / 2
        val topLeftY = (height - passportFrameHeight) / 2
        val tl = Point(topLeftX, topLeftY)
        val br = tl + Point(passportFrameWidth, passportFrameHeight)
        return Rect(tl, br)
    }

    private fun createMrzRectangle(documentRect: Rect): Rect {
        // This gives pixels per spec unit. A 500-wide rectangle on PassportCardSpec, whose width
        // is 125, gives 4, so its 118-wide line becomes 472 px with 14 px spare on each side.
        val measurementCoeff = documentRect.width / width
        val mrzLinesMargin = MRZ_LINES_MARGIN * measurementCoeff
        val mrzBlockBottomMargin = mrzBlockBottomMargin * measurementCoeff
        val mrzLineHeight = mrzLineHeight * measurementCoeff
        val mrzLineWidth = mrzLineWidth * measurementCoeff
        val mrzHorizontalMargin = documentRect.width - mrzLineWidth
        // The block is N lines plus N-1 gaps. For two lines at a coefficient of 4, this is 4.3*4*2
        // + 2.05*4 = 42.6 px.
        val mrzBlockHeight = mrzLineHeight * mrzLinesCount + mrzLinesMargin * (mrzLinesCount - 1)
        val bottomRightX = documentRect.topLeft.x + mrzLineWidth + mrzHorizontalMargin / 2
        // The bottom edge sits the scaled bottom margin above the document's bottom, which is
        // 7.25*4 = 29 px for the card at a coefficient of 4.
        val bottomRightY = documentRect.bottomRight.y - mrzBlockBottomMargin
        val br = Point(bottomRightX, bottomRightY)
        // The block is one line wide, centred: the top-left x comes out as documentRect.x plus
        // half of mrzHorizontalMargin, because mrzLineWidth is subtracted back out of bottomRightX.
        val tl = br - Point(mrzLineWidth, mrzBlockHeight)
        return Rect(tl, br)
    }

    private fun createPhotoRectangle(documentRect: Rect): Rect {
        val measurementCoeff = documentRect.width / width
        val mrzLinesMargin = MRZ_LINES_MARGIN * measurementCoeff
        val mrzBlockBottomMargin = mrzBlockBottomMargin * measurementCoeff
        val mrzLineHeight = mrzLineHeight * measurementCoeff
        val mrzLineWidth = mrzLineWidth * measurementCoeff
        val mrzHorizontalMargin = documentRect.width - mrzLineWidth
        val mrzBlockHeight = mrzLineHeight * mrzLinesCount + mrzLinesMargin * (mrzLinesCount - 1)
        val bottomRightX = documentRect.topLeft.x + mrzLineWidth + mrzHorizontalMargin / 2
        val bottomRightY = documentRect.bottomRight.y - mrzBlockBottomMargin
        val br = Point(bottomRightX, bottomRightY)
        val tl = br - Point(mrzLineWidth, mrzBlockHeight)
        return Rect(tl, br)
    }

    @Parcelize
    data class OcrResult(
        val mrzLine: String
    ) : Parcelable {

        // Only the MRZ line is parcelled; photos and flags stay local.
        @IgnoredOnParcel
        var photo: Bitmap? = null

        @IgnoredOnParcel
        var passportPagePhoto: Bitmap? = null

        @IgnoredOnParcel
        var dataPagePhoto: Bitmap? = null

        /**
         * Properties marked IgnoredOnParcel come back at their initial values, null or false, when
         * an OcrResult is recreated from a Parcel.
         */
        @IgnoredOnParcel
        var doubleSided: Boolean = false

        /**
         * This only checks that text is present, so a non-blank line can still fail to parse in
         * getMrzInfo.
         */
        fun isValid() : Boolean {
            return mrzLine.isNotBlank()
        }

        /**
         * The line is parsed again on every call. IllegalArgumentException and
         * IllegalStateException from MRZInfo become null, while other exceptions propagate.
         */
        fun getMrzInfo() : MRZInfo? {
            return try {
                MRZInfo(mrzLine)
            } catch (iae: IllegalArgumentException) {
                null
            } catch (ise: IllegalStateException) {
                null
            }
        }
    }
}

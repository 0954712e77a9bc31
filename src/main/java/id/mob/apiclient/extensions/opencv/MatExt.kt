/*
 * These extensions wrap OpenCV image-processing calls on Mat. Most of them write their result back
 * into the receiver and return it, so steps can be chained. cvtColor instead fills a new Mat and
 * can release its source. The Bitmap conversions are suspend functions that return null when they
 * fail.
 */
package id.mob.apiclient.extensions.opencv

import android.graphics.Bitmap
import kotlinx.coroutines.coroutineScope
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.MatOfInt4
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

/**
 * The destination starts with the source's size and type, and OpenCV reallocates it if the
 * conversion changes the channel count. The caller owns the returned Mat.
 */
internal fun Mat.cvtColor(code: Int, releaseSource: Boolean = false): Mat =
    Mat(size(), type())
        .apply {
            Imgproc.cvtColor(this@cvtColor, this, code)

            // The source is released only after the conversion has read it. After that the
            // receiver must not be used.
            if (releaseSource) {
                this@cvtColor.release()
            }
        }

/**
 * This overwrites the receiver, so copy it first if the original pixels are still needed.
 */
internal fun Mat.threshold(thresh: Double, maxVal: Double, type: Int): Mat = apply {
    Imgproc.threshold(this, this, thresh, maxVal, type)
}

/**
 * OpenCV requires single-channel 8-bit input and an odd blockSize greater than 1.
 */
internal fun Mat.adaptiveThreshold(
    maxVal: Double,
    method: Int,
    type: Int,
    blockSize: Int,
    C: Double
): Mat = apply {
    Imgproc.adaptiveThreshold(this, this, maxVal, method, type, blockSize, C)
}

/**
 * Each overload forwards to the matching Imgproc.morphologyEx overload, with the receiver as both
 * source and destination.
 */
internal fun Mat.morphologyEx(
    operation: Int,
    kernel: Mat
): Mat = apply { Imgproc.morphologyEx(this, this, operation, kernel) }

internal fun Mat.morphologyEx(
    operation: Int,
    kernel: Mat,
    anchor: Point
): Mat = apply {
    Imgproc.morphologyEx(this, this, operation, kernel, anchor)
}

internal fun Mat.morphologyEx(
    operation: Int,
    kernel: Mat,
    anchor: Point,
    iterations: Int
): Mat = apply {
    Imgproc.morphologyEx(this, this, operation, kernel, anchor, iterations)
}

internal fun Mat.morphologyEx(
    operation: Int,
    kernel: Mat,
    anchor: Point,
    iterations: Int,
    borderType: Int
): Mat = apply {
    Imgproc.morphologyEx(this, this, operation, kernel, anchor, iterations, borderType)
}

internal fun Mat.morphologyEx(
    operation: Int,
    kernel: Mat,
    anchor: Point,
    iterations: Int,
    borderType: Int,
    borderValue: Scalar
): Mat = apply {
    Imgproc.morphologyEx(
        this,
        this,
        operation,
        kernel,
        anchor,
        iterations,
        borderType,
        borderValue,
    )
}

/**
 * The defaults retrieve every contour without nesting and compress straight runs down to their end
 * points.
 */
internal fun Mat.findContours(mode: Int = Imgproc.RETR_LIST, method: Int = Imgproc.CHAIN_APPROX_SIMPLE): FindContoursResult {
    val resultContours = mutableListOf<MatOfPoint>()
    val resulthierarchy = MatOfInt4()

    // Each hierarchy entry holds four ints and lines up with the contour at the same list index.
    Imgproc.findContours(this, resultContours, resulthierarchy, mode, method)

    return FindContoursResult(resultContours, resulthierarchy)
}

internal suspend fun Mat.bitmap(): Bitmap? = coroutineScope {
    try {
        val w = this@bitmap.cols()
        val h = this@bitmap.rows()

        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)

        Utils.matToBitmap(this@bitmap, bmp)

        // Images narrower or shorter than 32 pixels count as unusable; for example, a 31x100 Mat
        // returns null.
        return@coroutineScope if (bmp.width < 32 || bmp.height < 32) null else bmp
    } catch (e: Exception) {
        null
    }
}

/**
 * bitmapToMat produces a four-channel RGBA Mat.
 */
internal suspend fun Bitmap.mat(): Mat? = coroutineScope {
    try {
        val newMat = Mat()

        Utils.bitmapToMat(this@mat, newMat)

        newMat
    } catch (e: Exception) {
        null
    }
}

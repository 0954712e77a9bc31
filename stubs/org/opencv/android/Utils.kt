// Stand-in for OpenCV for Android's Utils (org.opencv.android), which no registry here serves:
// only the members this library calls. Pixels are copied as OpenCV for Android does: a Bitmap is an RGBA Mat (CV_8UC4).
package org.opencv.android

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

object Utils {

    @JvmStatic
    fun bitmapToMat(bmp: Bitmap, mat: Mat) {
        val pixels = IntArray(bmp.width * bmp.height)
        bmp.getPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        val bytes = ByteArray(pixels.size * 4)
        pixels.forEachIndexed { i, p ->
            bytes[i * 4] = (p shr 16).toByte()
            bytes[i * 4 + 1] = (p shr 8).toByte()
            bytes[i * 4 + 2] = p.toByte()
            bytes[i * 4 + 3] = (p ushr 24).toByte()
        }
        mat.create(bmp.height, bmp.width, CvType.CV_8UC4)
        mat.put(0, 0, bytes)
    }

    /**
     * The Mat must have the bitmap's size and be CV_8UC1, CV_8UC3 (RGB) or CV_8UC4 (RGBA).
     */
    @JvmStatic
    fun matToBitmap(mat: Mat, bmp: Bitmap) {
        // A size mismatch throws IllegalArgumentException here; OpenCV's native check throws
        // CvException instead.
        require(mat.cols() == bmp.width && mat.rows() == bmp.height) { "Mat and Bitmap sizes differ" }
        val rgba = Mat()
        when (mat.type()) {
            CvType.CV_8UC1 -> Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA)
            CvType.CV_8UC3 -> Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA)
            CvType.CV_8UC4 -> mat.copyTo(rgba)
            else -> throw IllegalArgumentException("Mat type ${CvType.typeToString(mat.type())} is not supported")
        }
        val bytes = ByteArray(mat.cols() * mat.rows() * 4)
        rgba.get(0, 0, bytes)
        rgba.release()
        val pixels = IntArray(bytes.size / 4) { i ->
            (bytes[i * 4 + 3].toInt() and 0xff shl 24) or
                (bytes[i * 4].toInt() and 0xff shl 16) or
                (bytes[i * 4 + 1].toInt() and 0xff shl 8) or
                (bytes[i * 4 + 2].toInt() and 0xff)
        }
        bmp.setPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height)
    }
}

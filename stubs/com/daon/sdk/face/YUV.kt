// Stand-in for the Daon face SDK's YUV (com.daon.sdk.face), which no registry here serves: only the members this library calls.
package com.daon.sdk.face

import android.graphics.Bitmap
import android.graphics.Color
import android.media.Image

/** A camera frame as NV21 bytes (full-size Y plane, then V and U interleaved at half size in each direction). */
class YUV(val data: ByteArray, val width: Int, val height: Int) {

    /** Copies a YUV_420_888 camera image into NV21, following each plane's row and pixel strides. */
    constructor(image: Image) : this(toNv21(image), image.width, image.height)

    fun toBitmap(): Bitmap {
        val pixels = IntArray(width * height)
        val chromaRow = 2 * ((width + 1) / 2)
        for (row in 0 until height) {
            for (col in 0 until width) {
                val y = (data[row * width + col].toInt() and 0xff) - 16
                val uv = width * height + (row / 2) * chromaRow + (col / 2) * 2
                val v = (data[uv].toInt() and 0xff) - 128
                val u = (data[uv + 1].toInt() and 0xff) - 128
                val c = 1.164f * y
                pixels[row * width + col] = Color.rgb(
                    (c + 1.596f * v).toInt().coerceIn(0, 255),
                    (c - 0.813f * v - 0.391f * u).toInt().coerceIn(0, 255),
                    (c + 2.018f * u).toInt().coerceIn(0, 255)
                )
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    private companion object {
        fun toNv21(image: Image): ByteArray {
            val width = image.width
            val height = image.height
            val out = ByteArray(width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2))
            val (yPlane, uPlane, vPlane) = image.planes
            for (row in 0 until height) {
                for (col in 0 until width) {
                    out[row * width + col] = yPlane.buffer.get(row * yPlane.rowStride + col * yPlane.pixelStride)
                }
            }
            var i = width * height
            for (row in 0 until (height + 1) / 2) {
                for (col in 0 until (width + 1) / 2) {
                    out[i++] = vPlane.buffer.get(row * vPlane.rowStride + col * vPlane.pixelStride)
                    out[i++] = uPlane.buffer.get(row * uPlane.rowStride + col * uPlane.pixelStride)
                }
            }
            return out
        }
    }
}

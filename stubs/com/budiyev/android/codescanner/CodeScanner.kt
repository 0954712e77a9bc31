// Stand-in for the code scanner's CodeScanner (com.budiyev.android:code-scanner), which no registry here serves: only the members this
// library calls. Its camera is a stand-in too: it shows the Bitmap a run puts in CodeScanner.cameraPicture, and the preview decodes
// that picture with zxing.
package com.budiyev.android.codescanner

import android.content.Context
import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Runs the camera preview in a CodeScannerView and decodes the codes it shows, on a decoder thread. */
class CodeScanner(context: Context, view: CodeScannerView) {

    var camera: Int = CAMERA_BACK
    var formats: List<BarcodeFormat> = listOf(BarcodeFormat.QR_CODE)
    var scanMode: ScanMode = ScanMode.SINGLE
    var autoFocusMode: AutoFocusMode = AutoFocusMode.CONTINUOUS
    var isAutoFocusEnabled: Boolean = true
    var decodeCallback: DecodeCallback? = null

    private val lock = Any()
    private var decoder: ExecutorService? = null
    private var previewActive = false

    /**
     * Opens the camera if released and starts decoding what it shows. In SINGLE mode decoding stops after the first code
     * found, until startPreview is called again. With no picture in front of the camera, nothing is ever found.
     */
    fun startPreview() {
        synchronized(lock) {
            previewActive = true
            val executor = decoder ?: Executors.newSingleThreadExecutor().also { decoder = it }
            executor.execute { decode() }
        }
    }

    /** Stops the preview and releases the camera and the decoder thread. */
    fun releaseResources() {
        synchronized(lock) {
            previewActive = false
            decoder?.shutdownNow()
            decoder = null
        }
    }

    private fun decode() {
        val picture = cameraPicture ?: return
        val pixels = IntArray(picture.width * picture.height)
        picture.getPixels(pixels, 0, picture.width, 0, 0, picture.width, picture.height)
        val source = RGBLuminanceSource(picture.width, picture.height, pixels)
        val result = try {
            MultiFormatReader().decode(
                BinaryBitmap(HybridBinarizer(source)),
                mapOf(DecodeHintType.POSSIBLE_FORMATS to formats)
            )
        } catch (e: NotFoundException) {
            return
        }
        synchronized(lock) {
            if (!previewActive) return
            if (scanMode == ScanMode.SINGLE) previewActive = false
        }
        decodeCallback?.onDecoded(result)
    }

    companion object {
        const val CAMERA_BACK = -1

        /** What the stand-in camera shows; null: nothing in front of it. */
        @Volatile
        @JvmStatic
        var cameraPicture: Bitmap? = null
    }
}

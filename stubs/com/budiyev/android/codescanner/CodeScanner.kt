// Stand-in for the code scanner's CodeScanner (com.budiyev.android:code-scanner), which no registry here serves: only the members this
// library calls. Its camera is a stand-in too: it shows the Bitmap a run puts in CodeScanner.cameraPicture, a frame every FRAME_MS,
// and the preview decodes each frame with zxing.
package com.budiyev.android.codescanner

import android.content.Context
import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** Runs the camera preview in a CodeScannerView and decodes the codes it shows, on a decoder thread. */
class CodeScanner(context: Context, view: CodeScannerView) {

    /**
     * camera, scanMode, autoFocusMode and isAutoFocusEnabled are kept but never read, so only
     * formats steers decoding, and each start yields at most one code.
     */
    var camera: Int = CAMERA_BACK
    var formats: List<BarcodeFormat> = listOf(BarcodeFormat.QR_CODE)
    var scanMode: ScanMode = ScanMode.SINGLE
    var autoFocusMode: AutoFocusMode = AutoFocusMode.CONTINUOUS
    var isAutoFocusEnabled: Boolean = true
    var decodeCallback: DecodeCallback? = null

    private val lock = Any()
    private var decoder: ScheduledExecutorService? = null
    private var previewActive = false

    /**
     * Opens the camera if released and decodes its frames until a code is found; then, in SINGLE mode, decoding stops until
     * startPreview is called again.
     */
    fun startPreview() {
        synchronized(lock) {
            isCameraInUse = true
            if (previewActive) return
            previewActive = true
            val executor = decoder ?: Executors.newSingleThreadScheduledExecutor().also { decoder = it }
            executor.schedule(::nextFrame, FRAME_MS, TimeUnit.MILLISECONDS)
        }
    }

    /** Stops the preview and releases the camera and the decoder thread. */
    fun releaseResources() {
        synchronized(lock) {
            previewActive = false
            isCameraInUse = false
            decoder?.shutdownNow()
            decoder = null
        }
    }

    private fun nextFrame() {
        val result = cameraPicture?.let(::decode)
        val found = synchronized(lock) {
            if (!previewActive) return
            if (result == null) decoder?.schedule(::nextFrame, FRAME_MS, TimeUnit.MILLISECONDS)
            else previewActive = false // SINGLE, the only mode: one code per start
            result
        } ?: return
        decodeCallback?.onDecoded(found)
    }

    private fun decode(picture: Bitmap): Result? {
        val pixels = IntArray(picture.width * picture.height)
        picture.getPixels(pixels, 0, picture.width, 0, 0, picture.width, picture.height)
        val source = RGBLuminanceSource(picture.width, picture.height, pixels)
        return try {
            MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.POSSIBLE_FORMATS to formats))
        } catch (e: NotFoundException) {
            null
        }
    }

    companion object {
        const val CAMERA_BACK = -1
        private const val FRAME_MS = 33L

        /** What the stand-in camera shows; null: nothing in front of it. */
        @Volatile
        @JvmStatic
        var cameraPicture: Bitmap? = null

        /** Whether a scanner holds the stand-in camera: from startPreview until releaseResources. */
        @Volatile
        @JvmStatic
        var isCameraInUse: Boolean = false
            private set
    }
}

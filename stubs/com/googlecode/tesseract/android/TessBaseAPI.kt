// Stand-in for Tesseract4Android's TessBaseAPI (com.googlecode.tesseract.android), which no registry here serves:
// only the members this library calls, handed on to Debian's libtesseract through tess4j's JNA binding.
package com.googlecode.tesseract.android

import android.graphics.Bitmap
import java.io.File
import java.nio.ByteBuffer
import net.sourceforge.tess4j.ITessAPI
import net.sourceforge.tess4j.TessAPI

class TessBaseAPI {

    private var handle: ITessAPI.TessBaseAPI? = TessAPI.INSTANCE.TessBaseAPICreate()

    /**
     * As on Android, dataPath is the folder that holds tessdata; Tesseract is given tessdata itself.
     */
    fun init(dataPath: String, language: String, ocrEngineMode: Int): Boolean {
        val tessdata = File(dataPath, "tessdata")
        require(tessdata.isDirectory) { "Data path must contain subfolder tessdata!" }
        return TessAPI.INSTANCE.TessBaseAPIInit2(api(), tessdata.absolutePath, language, ocrEngineMode) == 0
    }

    // Tesseract starts with PSM_SINGLE_BLOCK (6).
    var pageSegMode: Int = 6
        set(value) {
            TessAPI.INSTANCE.TessBaseAPISetPageSegMode(api(), value)
            field = value
        }

    fun setVariable(name: String, value: String): Boolean =
        TessAPI.INSTANCE.TessBaseAPISetVariable(api(), name, value) == 1

    /**
     * The bitmap's pixels are handed over as 24-bit RGB rows.
     */
    fun setImage(bitmap: Bitmap) {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val buffer = ByteBuffer.allocateDirect(pixels.size * 3)
        for (p in pixels) {
            buffer.put((p shr 16).toByte()).put((p shr 8).toByte()).put(p.toByte())
        }
        buffer.flip()
        TessAPI.INSTANCE.TessBaseAPISetImage(api(), buffer, width, height, 3, width * 3)
    }

    val utF8Text: String?
        get() {
            val text = TessAPI.INSTANCE.TessBaseAPIGetUTF8Text(api()) ?: return null
            return try {
                text.getString(0, "UTF-8")
            } finally {
                TessAPI.INSTANCE.TessDeleteText(text)
            }
        }

    fun recycle() {
        TessAPI.INSTANCE.TessBaseAPIDelete(api())
        handle = null
    }

    private fun api(): ITessAPI.TessBaseAPI =
        handle ?: throw IllegalStateException("TessBaseAPI was recycled")

    object PageSegMode {
        const val PSM_AUTO = 3
    }

    companion object {
        const val VAR_CHAR_WHITELIST = "tessedit_char_whitelist"
    }
}

/*
 * Reads MRZ data from images with Tesseract, using an OCR-B model copied out of the app's raw
 * resources. initialize must run first: it writes each trained-data file into a tessdata folder
 * under filesDir and builds the engine limited to the MRZ alphabet. Until then, recognize finds no
 * text. recognize registers the calling thread in a shared set while the engine runs, cleans the
 * recognized lines, keeps those of MRZ length and passes them to each supported document spec.
 * release checks that set and recycles the engine only when no recognition is in flight.
 */
package id.mob.apiclient.ocr.processor

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.googlecode.tesseract.android.TessBaseAPI
import id.mob.apiclient.R
import id.mob.apiclient.extensions.opencv.bitmap
import id.mob.apiclient.models.documents.DocumentTypeSupported
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.ConcurrentSkipListSet
import org.jmrtd.lds.icao.MRZInfo
import org.opencv.core.Mat

class TesseractProcessor : OcrProcessor() {

    private var tessBaseAPI: TessBaseAPI? = null

    private val tesseractClientThreads = ConcurrentSkipListSet<Long>()
    private val trainedDataMap = mapOf(
        R.raw.ocrb to "ocrb.traineddata"
    )

    fun initialize(context: Context) {
        val dataDirectory = context.filesDir
        // Tesseract expects the traineddata files in a folder named tessdata under the path given
        // to init.
        val tesseractDataFolder = File(dataDirectory, "tessdata")
        if (tesseractDataFolder.exists()) {
            tesseractDataFolder.delete()
        }
        tesseractDataFolder.mkdir()
        for (entry in trainedDataMap) {
            context.resources.openRawResource(entry.key).use {
                saveTrainedData(tesseractDataFolder, it, entry.value)
            }
        }
        tessBaseAPI = TessBaseAPI().apply {
            // The language name must match the copied ocrb.traineddata file name without its
            // extension.
            init(
                dataDirectory.absolutePath,
                "ocrb",
                3
            )
            pageSegMode = TessBaseAPI.PageSegMode.PSM_AUTO
            // Only MRZ characters can be emitted, so the cleanup below mostly removes whitespace.
            setVariable(
                TessBaseAPI.VAR_CHAR_WHITELIST,
                "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789<"
            )
        }
    }

    private fun saveTrainedData(
        tesseractDataFolder: File,
        rawInputStream: InputStream,
        fileName: String
    ): File {
        val trainedDataFile = File(tesseractDataFolder, fileName)
        FileOutputStream(trainedDataFile).use { rawInputStream.copyTo(it) }
        return trainedDataFile
    }

    override suspend fun recognize(bitmap: Bitmap): Result<MRZInfo?> {
        logThread("trying to get text from bitmap")
        // The id stays in the set until the finally block, including on the early failure returns,
        // so release leaves the engine alone meanwhile.
        tesseractClientThreads.add(Thread.currentThread().id)
        val recognizedText = try {
            tessBaseAPI?.let {
                try {
                    it.setImage(bitmap)
                    it.utF8Text?.lines() ?: listOf()
                } catch (e: IllegalStateException) {
                    logThread("Oops, Tesseract is already closed :(")
                    return Result.failure(IllegalArgumentException("Tesseract not initialized"))
                } catch (e: RuntimeException) {
                    logThread("Image is not recognized")
                    return Result.failure(IllegalArgumentException("Image is not recognized"))
                }
            } ?: listOf()
        } finally {
            tesseractClientThreads.remove(Thread.currentThread().id)
        }
        logThread("got text, here are active threads: $tesseractClientThreads")
        Log.d("tess", "Recognized: ${recognizedText.joinToString("\n")}")

        // Keep only lines with a valid MRZ line length (TD1, TD2, TD3)
        val filteredText = recognizedText.map {
            // For example, " p<uto\/ " becomes "P<UTOV": the backslash-slash pair is read as V
            // before uppercasing and stripping.
            it.replace(" ", "").replace("\r", "")
                .replace("\n", "")
                .replace("\t", "")
                .replace("\\/", "V").uppercase(Locale.getDefault()).replace(
                    OCR_RESTRICTED_CHARACTERS.toRegex(), ""
                )
        }.filter { it.length in setOf(30, 36, 44) }.joinToString("-")
        Log.d("tess", "Filtered: $filteredText")
        if (filteredText.isEmpty()) {
            return Result.failure(IllegalArgumentException("No text found"))
        }

        //Extracts MRZ from recognized text
        var mrz: MRZInfo? = null
        // Entry order sets priority: the first spec that parses wins, and a throwing spec counts
        // as no match.
        for (type in DocumentTypeSupported.entries) {
            mrz = try {
                type.docSpec.recognize(filteredText, "-")
            } catch (e: Exception) {
                null
            }

            if (mrz != null) {
                break
            }
        }
        return when {
            mrz != null -> Result.success(mrz)
            //Return success, but null when MRZ filler characters are present and no recognition found
            filteredText.contains("<") -> {
                Result.success(null)
            }
            else -> {
                Result.failure(IllegalArgumentException("MRZ is not detected"))
            }
        }
    }

    override suspend fun recognize(mat: Mat): Result<MRZInfo?> {
        // If the matrix cannot be converted to a bitmap, the call fails without touching
        // Tesseract.
        return mat.bitmap()?.let {
            recognize(it)
        } ?: Result.failure(IllegalArgumentException("NO image to recognize"))
    }

    override fun release() {
        // While any thread is registered, this call does nothing, and the engine stays open until
        // release is called again.
        if (tesseractClientThreads.isEmpty() && tessBaseAPI != null) {
            logThread("Tesseract is closing down")
            tessBaseAPI?.recycle()
            tessBaseAPI = null
        }
    }

    companion object {
        /**
         * This is the negation of the whitelist, used to strip every other character.
         */
        private const val OCR_RESTRICTED_CHARACTERS = "[^A-Z0-9<]"
    }
}

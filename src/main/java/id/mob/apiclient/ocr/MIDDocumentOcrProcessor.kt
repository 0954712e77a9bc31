package id.mob.apiclient.ocr

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import id.mob.apiclient.MIDApiClient
import id.mob.apiclient.extensions.opencv.bitmap
import id.mob.apiclient.extensions.opencv.cvtColor
import id.mob.apiclient.extensions.opencv.findContours
import id.mob.apiclient.extensions.opencv.threshold
import id.mob.apiclient.models.documents.DocumentTypeSupported
import id.mob.apiclient.models.documents.IDCardSpec
import id.mob.apiclient.models.documents.PassportSpec
import id.mob.apiclient.ocr.processor.TesseractProcessor
import id.mob.apiclient.utils.MIDLoggable
import id.mob.apiclient.utils.MIDMrzCheck
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jmrtd.lds.icao.MRZInfo
import org.opencv.core.Mat
import org.opencv.core.Rect
import org.opencv.imgproc.Imgproc

/**
 * Reads the MRZ from RGBA camera frames of the document (the crop of the scanner's frame view) and
 * keeps the result with MIDApiClient.storeOCRData. A scan runs while isProcessingActive is true and
 * ends with NEED_FLIP (an ID card's MRZ side was read, its front comes next), SUCCESS or, when
 * nothing was read within scanTimeout milliseconds (0 or less: no limit), FAiLURE.
 */
class MIDDocumentOcrProcessor(
    private val scope: CoroutineScope,
    private val scanTimeout: Long,
    private val isProcessingActive: () -> Boolean
) : MIDLoggable {

    private val tesseractProcessor = TesseractProcessor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val isBusy = AtomicBoolean(false)
    private val status = MutableLiveData(DocumentScanStatus.IDLE)

    /**
     * Each status is set on the main thread in the order it was reached.
     */
    val scanStatus: LiveData<DocumentScanStatus> = status

    // Start of the running scan (SystemClock.elapsedRealtime), null when none runs.
    @Volatile
    private var scanStartedAt: Long? = null

    // The MRZ side of a two-sided ID card, kept until its front is read.
    @Volatile
    private var mrzSide: PassportSpec.OcrResult? = null

    fun initialize(context: Context) {
        tesseractProcessor.initialize(context)
    }

    /**
     * Takes the frame over and releases it. While processing is inactive no frame is read and the
     * next active frame starts a new scan; frames that come while one is being read are dropped.
     */
    fun processFrame(frame: Mat) {
        if (!isProcessingActive()) {
            scanStartedAt = null
            frame.release()
            return
        }
        if (!isBusy.compareAndSet(false, true)) {
            frame.release()
            return
        }
        scope.launch {
            try {
                val startedAt = scanStartedAt ?: SystemClock.elapsedRealtime().also {
                    scanStartedAt = it
                    post(if (mrzSide == null) DocumentScanStatus.SCANNING_MRZ else DocumentScanStatus.SCANNING_BACK)
                }
                val side = mrzSide
                val result = if (side == null) readMrzSide(frame) else readFront(frame, side)
                when {
                    result == null ->
                        if (scanTimeout > 0 && SystemClock.elapsedRealtime() - startedAt >= scanTimeout)
                            finish(DocumentScanStatus.FAiLURE)
                    result.doubleSided && side == null -> {
                        mrzSide = result
                        scanStartedAt = null
                        post(DocumentScanStatus.NEED_FLIP)
                    }
                    else -> {
                        MIDApiClient.getInstance().storeOCRData(result)
                        finish(DocumentScanStatus.SUCCESS)
                    }
                }
            } catch (e: Exception) {
                Log.e("DOC_SCAN", e.message, e)
            } finally {
                frame.release()
                isBusy.set(false)
            }
        }
    }

    /**
     * Reads the MRZ area of each document shape and takes the first MRZ whose check digits hold. A
     * TD1 MRZ is an ID card's back: its result is double-sided and waits for the front's photos.
     */
    private suspend fun readMrzSide(frame: Mat): PassportSpec.OcrResult? {
        // Passport booklet and card share one frame, so it is read once.
        val frames = DocumentTypeSupported.entries.map { it.docSpec.createDocumentFrame(frame) }.distinct()
        for ((document, mrzArea) in frames) {
            val mrz = frame.submat(mrzArea).let { area ->
                tesseractProcessor.recognize(area).also { area.release() }
            }.getOrNull() ?: continue
            val mrzText = mrz.toString()
            val checked = if (mrz.documentType == MRZInfo.DOC_TYPE_ID1)
                MIDMrzCheck.checkAllMrzCheckCodesForIDCard(mrzText)
            else
                MIDMrzCheck.checkAllMrzCheckCodesForPassport(mrzText)
            if (!checked) continue

            val page = frame.submat(document)
            return PassportSpec.OcrResult(mrzText).apply {
                passportPagePhoto = page.bitmap()
                doubleSided = mrz.documentType == MRZInfo.DOC_TYPE_ID1
                if (!doubleSided) photo = page.facePhoto()
                page.release()
            }
        }
        return null
    }

    /**
     * The front of an ID card is taken once its face photo is found.
     */
    private suspend fun readFront(frame: Mat, mrzSide: PassportSpec.OcrResult): PassportSpec.OcrResult? {
        val page = frame.submat(IDCardSpec.createDataPageFrame(frame)[0])
        try {
            val photo = page.facePhoto() ?: return null
            return mrzSide.apply {
                this.photo = photo
                dataPagePhoto = page.bitmap()
            }
        } finally {
            page.release()
        }
    }

    private fun finish(value: DocumentScanStatus) {
        mrzSide = null
        scanStartedAt = null
        post(value)
    }

    private fun post(value: DocumentScanStatus) {
        mainHandler.post { status.value = value }
    }

    /**
     * The document frames of the spec, as large as the frame allows.
     */
    private fun PassportSpec.createDocumentFrame(frame: Mat): List<Rect> =
        createDocumentFrame(frame.cols().toDouble(), frame.rows().toDouble(), min(1.0, frame.cols() / (ratio * frame.rows())))

    private fun PassportSpec.createDataPageFrame(frame: Mat): List<Rect> =
        createDataPageFrame(frame.cols().toDouble(), frame.rows().toDouble(), min(1.0, frame.cols() / (ratio * frame.rows())))

    /**
     * The face photo is the largest upright box that covers at least a twentieth of the page.
     */
    private suspend fun Mat.facePhoto() =
        cvtColor(Imgproc.COLOR_RGBA2GRAY)
            .threshold(0.0, 255.0, Imgproc.THRESH_BINARY_INV or Imgproc.THRESH_OTSU)
            .let { binary -> binary.findContours(Imgproc.RETR_EXTERNAL).also { binary.release() } }
            .contours.map { Imgproc.boundingRect(it) }
            .filter { it.height > it.width && it.area() >= size().area() / 20 }
            .maxByOrNull { it.area() }
            ?.let { box -> submat(box).let { face -> face.bitmap().also { face.release() } } }
}

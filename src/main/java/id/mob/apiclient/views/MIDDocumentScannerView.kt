/*
 * Turns an OpenCV camera preview into a document scanner: each frame is cropped to the bounds of a
 * separate frame view and passed to an OCR processor. enableView checks the API client's abilities
 * and loads OpenCV. It then creates the processor with an IO coroutine scope, the timeout and a
 * gate lambda that reads isProcessingActive, and starts observing its scan status. Frames are
 * processed only after startProcessing sets that flag, and a flip, success or failure status
 * clears it before the matching listener runs. Call setMIDApiClient and setScanTimeOut before
 * setDocumentScannedListener and enableView.
 */
package id.mob.apiclient.views

import android.Manifest
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import androidx.annotation.RequiresPermission
import id.mob.apiclient.MIDApiClient
import id.mob.apiclient.R
import id.mob.apiclient.models.MIDApiAbilities
import id.mob.apiclient.models.documents.PassportSpec
import id.mob.apiclient.ocr.DocumentScanStatus
import id.mob.apiclient.ocr.MIDDocumentOcrProcessor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.opencv.android.CameraBridgeViewBase
import org.opencv.android.JavaCamera2View
import org.opencv.android.OpenCVLoader
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Rect
import kotlin.math.max
import kotlin.math.min

class MIDDocumentScannerView(context: Context, attrs: AttributeSet) :
    JavaCamera2View(context, attrs) {

    /**
     * Created on first use in initOpenCV and passed to the processor, so its coroutines run on IO
     * threads under their own Job.
     */
    private val cvScope by lazy {
        CoroutineScope(Dispatchers.IO + Job())
    }

    private var documentRecognitionProcessor: MIDDocumentOcrProcessor? = null
    private var flipListener: (() -> Unit)? = null
    private var finishListener: ((PassportSpec.OcrResult?) -> Unit)? = null
    private var midApiClient: MIDApiClient? = null
    /**
     * Zero means the frame_view attribute was absent; frameRect then stays null and whole frames
     * are processed.
     */
    private var frameViewId = 0
    private var frameRect: Rect? = null
    private var isPortrait = false
    /**
     * Scale from view pixels to camera frame pixels, set in onCameraViewStarted.
     */
    private var ratio: Float = 0f
    /**
     * Read only when initOpenCV builds the processor, so a later setScanTimeOut does not change a
     * running scan.
     */
    private var scanTimeout: Long = 0
    // Written on the main thread, read by the processor on its IO threads
    @Volatile
    private var isProcessingActive = false

    init {
        if (!isInEditMode) {
            keepScreenOn = true

            val res = context.obtainStyledAttributes(
                attrs,
                R.styleable.MIDDocumentScannerView
            )
            frameViewId = res.getResourceId(R.styleable.MIDDocumentScannerView_frame_view, 0)
            res.recycle()
        }
    }

    private val frameReadyListener: CameraBridgeViewBase.CvCameraViewListener2 = object : CameraBridgeViewBase.CvCameraViewListener2 {
        override fun onCameraViewStarted(width: Int, height: Int) {
            // Inside this listener, width and height are the camera frame size passed in, so the
            // view's own size needs the qualified this.
            isPortrait = this@MIDDocumentScannerView.width < this@MIDDocumentScannerView.height

            // Maps the frame view's bounds into camera frame coordinates
            frameRect = if (frameViewId != 0)
                // If the id is not found under the root view, the elvis below falls back to a rect
                // covering the whole camera frame.
                rootView?.findViewById<View>(frameViewId)?.let { frameView ->
                    val holderWidth =
                        this@MIDDocumentScannerView.width - paddingLeft - paddingRight
                    val holderHeight =
                        this@MIDDocumentScannerView.height - paddingTop - paddingBottom
                    // The preview is scaled to fit the holder, so the larger axis ratio maps
                    // view pixels to frame pixels; a 1920x1080 frame in a 960x720 holder gives
                    // max(2.0, 1.5) = 2.0.
                    ratio = max(
                        width.toFloat() / holderWidth,
                        height.toFloat() / holderHeight
                    )

                    // Holder bounds are the view's bounds in parent coordinates, with its padding
                    // removed.
                    val holderTop = top + paddingTop
                    val holderBottom = bottom - paddingBottom
                    val holderLeft = left + paddingLeft
                    val holderRight = right - paddingRight

                    // The frame view's content edges are clamped into the holder, so only the
                    // visible part is cropped.
                    val frameTop = max(frameView.top + frameView.paddingTop, holderTop)
                    val frameBottom = min(frameView.bottom - frameView.paddingBottom, holderBottom)
                    val frameLeft = max(frameView.left + frameView.paddingLeft, holderLeft)
                    val frameRight = min(frameView.right - frameView.paddingRight, holderRight)

                    val frameWidth = frameRight - frameLeft
                    val frameHeight = frameBottom - frameTop

                    // A frame view lying fully outside the holder gives a null rect, so
                    // onCameraFrame processes whole frames.
                    if (frameRight < holderLeft || frameLeft > holderRight || frameBottom < holderTop || frameTop > holderBottom) {
                        null
                    } else {
                        // Example: a 960x720 holder at ratio 2.0 scales to 1920x1440 against a
                        // 1920x1080 frame. For a frame view 100 px below the holder top, cropTop =
                        // 200 - (1440 - 1080) / 2 = 20.
                        val cvViewWidth = (holderRight - holderLeft) * ratio
                        val cvViewHeight = (holderBottom - holderTop) * ratio

                        // Subtracting half the overflow recentres the crop, since the holder
                        // spills past the scaled preview equally on both sides. A frame view that
                        // reaches into that spill is cut to the camera frame.
                        val cropLeft = ((frameLeft - holderLeft) * ratio) - (cvViewWidth - width) / 2
                        val cropTop = ((frameTop - holderTop) * ratio) - (cvViewHeight - height) / 2
                        // Both corners are clamped to the frame, so the submat below stays inside
                        // the image.
                        Rect(
                            Point(max(cropLeft, 0f).toDouble(), max(cropTop, 0f).toDouble()),
                            Point(
                                min(cropLeft + frameWidth * ratio, width.toFloat()).toDouble(),
                                min(cropTop + frameHeight * ratio, height.toFloat()).toDouble()
                            )
                        )
                    }
                } ?: Rect(0, 0, width, height) else null
        }

        override fun onCameraViewStopped() {
            // Stopping the preview also disconnects the camera.
            disconnectCamera()
        }

        override fun onCameraFrame(inputFrame: CameraBridgeViewBase.CvCameraViewFrame): Mat {
            val rgba = inputFrame.rgba()

            // A frame smaller than the crop is shown but skipped; when frameRect is null both
            // sides compare with 0, so every frame passes.
            if (rgba.width() >= (frameRect?.width ?: 0) && rgba.height() >= (frameRect?.height ?: 0))
                try {
                    // The processor gets a clone, and rgba itself is returned to be drawn.
                    val processingFrame = frameRect?.let {
                        rgba.clone().submat(it) ?: rgba.clone()
                    } ?: rgba.clone()

                    // Null until initOpenCV runs, so frames arriving earlier are dropped.
                    documentRecognitionProcessor?.processFrame(processingFrame)
                } catch (e: Exception) {
                    // Errors are logged and the frame is still returned for display.
                    Log.e("DOC_SCAN", e.message, e)
                }

            return rgba
        }
    }
    /**
     * The property holds one lambda instance, so removeObserver in disableView matches the one
     * registered in enableView.
     */
    private val statusObserver: (DocumentScanStatus) -> Unit by lazy {
        { status ->
            when (status) {
                DocumentScanStatus.NEED_FLIP -> {
                    // The flag is cleared before the callback, so the processor's gate lambda
                    // already reads false when the listener runs.
                    isProcessingActive = false
                    flipListener?.invoke()
                }
                DocumentScanStatus.SUCCESS -> {
                    isProcessingActive = false
                    // The result comes from the client's ocrPassportData, not from the status.
                    finishListener?.invoke(midApiClient?.ocrPassportData)
                }
                DocumentScanStatus.FAiLURE -> {
                    isProcessingActive = false
                    finishListener?.invoke(null)
                }
                else -> {
                    // do nothing
                }
            }

        }
    }
    fun setDocumentFlipListener(listener: () -> Unit) {
        flipListener = listener
    }

    fun removeDocumentFlipListener() {
        flipListener = null
    }

    fun setDocumentScannedListener(listener: (PassportSpec.OcrResult?) -> Unit) {
        // With no client set, the listener is answered at once with null and is not kept.
        if (midApiClient == null)
            listener(null)
        else
            finishListener = listener
    }

    fun removeDocumentScannedListener() {
        finishListener = null
    }

    fun setMIDApiClient(client: MIDApiClient) {
        midApiClient = client
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    private fun initOpenCV() {
        // If the native library fails to load, this throws instead of returning.
        if (OpenCVLoader.initLocal()) {
            // A new processor is built on each enableView call, and its gate lambda reads the
            // volatile flag every time it is called.
            documentRecognitionProcessor = MIDDocumentOcrProcessor(
                cvScope,
                scanTimeout
            ) { isProcessingActive }.also { it.initialize(context) }

            // The listener is registered before super.enableView, so the first started callback
            // computes frameRect.
            setCameraPermissionGranted()
            setCvCameraViewListener(frameReadyListener)
        } else
            throw IllegalStateException("OpenCV init failed")
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    override fun enableView() {
        if (isInEditMode)
            return

        // Both abilities are required; a null client also fails, because null != true.
        if (midApiClient?.checkAbilityAvailable(MIDApiAbilities.IDENTITY_PRIVATE_CREATE) != true
            || midApiClient?.checkAbilityAvailable(MIDApiAbilities.OPTICAL_CHECK) != true
        ) {
            finishListener?.invoke(null)
            return
        }

        initOpenCV()
        super.enableView()

        // observeForever is not tied to a lifecycle, so disableView must remove the observer.
        documentRecognitionProcessor?.scanStatus?.observeForever(statusObserver)
    }

    override fun disableView() {
        if (isInEditMode)
            return

        // Processing is stopped and the observer removed before the camera disconnects, so no
        // status callback follows teardown.
        stopProcessing()
        documentRecognitionProcessor?.scanStatus?.removeObserver(statusObserver)
        disconnectCamera()
        super.disableView()
    }

    override fun onDetachedFromWindow() {
        // Detaching from the window runs the same teardown as disableView.
        disableView()
        super.onDetachedFromWindow()
    }

    fun startProcessing() {
        // Without a client the flag stays false and no frame is processed.
        if (midApiClient != null)
            isProcessingActive = true
    }

    fun stopProcessing() {
        isProcessingActive = false
    }

    fun setScanTimeOut(msec: Long) {
        scanTimeout = msec
    }
}

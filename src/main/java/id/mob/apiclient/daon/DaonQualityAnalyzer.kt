/*
 * Checks face liveness on CameraX frames with two DaonFace engines and reports progress, errors
 * and the final verdict through analyzeListener. The first usable frame in analyze starts
 * asynchronous liveness analysis on a single-thread executor, with analysis and alert as
 * callbacks. Later frames are submitted only after analysis clears the processingStarted gate.
 * Each analysis result goes through isQualityImage, which keeps the best-scoring bitmap and times
 * continuous face tracking. When the timing is done, verifyFaceData sends that bitmap to
 * MIDApiClient. analysisFinished stops frame intake until tearDown clears the state for a new run.
 */
package id.mob.apiclient.daon

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Log
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.daon.sdk.face.Analysis
import com.daon.sdk.face.DaonFace
import com.daon.sdk.face.Result
import com.daon.sdk.face.YUV
import id.mob.apiclient.MIDApiClient
import id.mob.apiclient.models.exceptions.MIDLivenessException
import java.io.InputStream
import java.util.Calendar
import java.util.Date
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Daon face liveness analyzer
 */
class DaonQualityAnalyzer(
    context: Context,
    license: InputStream,
    val faceRectProvider: (width: Int, height: Int) -> RectF,
    val analyzeListener: (state: LivenessProgressState) -> Unit
) : ImageAnalysis.Analyzer, Analysis.AnalysisListener, Analysis.AlertListener {

    companion object {
        private const val TAG = "DAON QualityAnalyzer"
        /**
         * Milliseconds of continuous good, tracked frames needed before capture completes; after
         * 1500 ms, progress is 100*1500/3000 = 50.
         */
        private const val LIVENESS_DURATION: Long = 3000
        private const val DAON_OPTIONS = 28
    }

    /**
     * The first engine runs the continuous YUV liveness analysis; the second, daonFace, checks
     * single bitmaps inside isQualityImage.
     */
    private val daonFaceLiveness: DaonFace
    private val daonFace: DaonFace
    /**
     * Makes the engine setup in analyze run once per session until tearDown clears it.
     */
    private var analysisStarted: Boolean = false
    // Set and cleared on the camera thread and on the analysis executor's thread
    @Volatile
    private var analysisFinished: Boolean = false
    /**
     * Set when a frame is handed to the liveness engine and cleared at the end of analysis; camera
     * frames arriving while it is set are dropped.
     */
    @Volatile
    private var processingStarted: Boolean = false
    private var analysisImageRotation: Int = 0
    /**
     * The 1x1 placeholder marks that no quality frame has been kept yet; verifyFaceData tests
     * width <= 1 for this.
     */
    private var lastBitmap: Bitmap
    /**
     * Starts at -1 so the first scored quality frame replaces the placeholder.
     */
    private var lastFaceQuality: Float
    /**
     * Start time of the current run of good, tracked frames; null means no run is in progress.
     */
    private var livenessSession: Date? = null

    init {
        // Both engines read the license from the start of the stream, so it must support
        // mark/reset or reset throws.
        license.reset()
        daonFaceLiveness = DaonFace(context, DAON_OPTIONS, license)
        license.reset()
        daonFace = DaonFace(context, DAON_OPTIONS, license)
        lastBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        lastFaceQuality = -1f
    }

    @SuppressLint("UnsafeExperimentalUsageError", "UnsafeOptInUsageError")
    override fun analyze(image: ImageProxy) {
        if (!analysisFinished) {
            // Frames without an underlying image are skipped but still closed below.
            image.image?.let { frame ->
                val yuv: YUV? = try {
                    YUV(frame)
                } catch (e: Exception) {
                    // A frame that cannot be converted to YUV is logged and dropped.
                    Log.d(TAG, "QualityAnalyzer.analyze: $e")
                    null
                }
                yuv?.let { frameYuv ->
                    analysisImageRotation = image.imageInfo.rotationDegrees
                    Log.d(TAG, "analyze: analysisImageRotation = $analysisImageRotation")
                    // On the first usable frame, both engines are stopped and liveness analysis is
                    // started on a fresh single-thread executor, so analysis and alert run on that
                    // executor's thread.
                    if (!analysisStarted) {
                        analysisStarted = true
                        Log.d(TAG, "analyze: Starting analysis @ QualityAnalyzer.analyze")
                        daonFaceLiveness.stop()
                        daonFace.stop()
                        val executor: Executor = Executors.newSingleThreadExecutor()
                        daonFaceLiveness.analyze(YUV(frameYuv.data, frameYuv.width, frameYuv.height), executor)
                            .addAnalysisListener(this::analysis)
                            .addAlertListener(this::alert)
                    }
                    if (!processingStarted) {
                        processingStarted = true
                        daonFaceLiveness.analyze(frameYuv)
                    }
                }
            }
        }
        // Every frame is closed, whether used or skipped; CameraX delivers no further frames while
        // one is still open.
        image.close()
    }

    /**
     * Clears the timer and reports 0 progress, so the next tracked quality frame starts a new 3000
     * ms window.
     */
    private fun resetLivenessSession() {
        livenessSession = null
        analyzeListener(LivenessProgressState.CAPTURING(0))
    }

    override fun analysis(result: Result, image: YUV) {
        Log.d(TAG, "Analysis started")
        if (!result.isDeviceUpright) {
            analyzeListener(LivenessProgressState.ERROR_DEVICE_IS_NOT_UPRIGHT)
            resetLivenessSession()
        } else if (isQualityImage(result, image)) {
            // Keeps only the highest-scoring frame seen so far for the later server check.
            if (lastFaceQuality < result.recognitionResult.score) {
                lastBitmap = image.toBitmap()
                lastFaceQuality = result.recognitionResult.score
            }
            Log.d(TAG, "GOOD RESULT")
            if (result.isTrackingFace) {
                // A null session starts timing now; otherwise progress is computed and the
                // original start time is kept, e.g. 3200 ms elapsed gives 106, coerced to 100.
                livenessSession = livenessSession?.let { startedAt ->
                    val progress =
                        (100 * (Calendar.getInstance().time.time - startedAt.time).toFloat() / LIVENESS_DURATION).toInt()
                            .coerceIn(0, 100)
                    if (progress >= 100) {
                        analyzeListener(LivenessProgressState.CAPTURING(100))
                        // Setting this stops analyze from feeding further frames before
                        // verification begins.
                        analysisFinished = true
                        verifyFaceData()
                    } else {
                        analyzeListener(LivenessProgressState.CAPTURING(progress))
                    }
                    startedAt
                } ?: Calendar.getInstance().time
            } else {
                resetLivenessSession()
                analyzeListener(LivenessProgressState.CAPTURING(0))
            }
        } else {
            Log.d(TAG, "BAD RESULT")
        }
        // Releasing the gate lets the next camera frame be submitted.
        processingStarted = false
    }

    /**
     * Reports VERIFY, then sends the best bitmap to the API in a background coroutine; an
     * exception maps to FAILURE, and a success maps to SUCCESS or VERIFICATION_ERROR by
     * liveness.status.
     */
    private fun verifyFaceData() {
        analyzeListener(LivenessProgressState.VERIFY)
        // A width of 1 means the init placeholder is still in place, which is reported as no
        // selfie.
        if (lastBitmap.width <= 1) {
            analyzeListener(
                LivenessProgressState.FAILURE(
                    MIDLivenessException.MIDLivenessNoSelfieException(
                        "No image captured during analysis"
                    )
                )
            )
        }
        // Runs on Dispatchers.Default so the network call leaves the analysis thread;
        // SupervisorJob keeps one failing child from cancelling the scope.
        CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
            MIDApiClient.getInstance().performDaonLivenessCheck(lastBitmap) { result ->
                result.exceptionOrNull()?.let { e ->
                    analyzeListener(
                        LivenessProgressState.FAILURE(
                            MIDLivenessException.MIDLivenessGeneralException(
                                e.message ?: "Network exception"
                            )
                        )
                    )
                }
                if (result.isSuccess) {
                    result.getOrNull()!!.let { liveness ->
                        if (liveness.status) {
                            analyzeListener(LivenessProgressState.SUCCESS)
                        } else {
                            analyzeListener(LivenessProgressState.VERIFICATION_ERROR(liveness.message))
                        }
                    }
                }
            }
        }
        // Stays true until tearDown, so no frames are analyzed while or after the result arrives.
        analysisFinished = true
    }

    /**
     * Events 1, 7, 8 and 13 each reset the session and report a matching error state; all events
     * are logged.
     */
    override fun alert(result: Result, event: Int) {
        // Daon alert codes that are reported to the listener
        when (event) {
            1 -> {
                resetLivenessSession()
                analyzeListener(LivenessProgressState.ERROR_NO_FACE_FOUND)
            }
            7 -> {
                resetLivenessSession()
                analyzeListener(LivenessProgressState.ERROR_FACE_IS_TO_CLOSE)
            }
            8 -> {
                resetLivenessSession()
                analyzeListener(LivenessProgressState.ERROR_FACE_IS_TO_FAR)
            }
            13 -> {
                resetLivenessSession()
                analyzeListener(LivenessProgressState.ERROR_FACE_IS_STALE)
            }
        }
        Log.d("FACE Alert", "event: $event,  Result: $result")
    }

    /**
     * Returns true only when the face lies inside the guide frame, is large enough and passes
     * every eye, mask and quality check; the mask and earlier checks report a specific error on
     * failure.
     */
    private fun isQualityImage(result: Result, image: YUV): Boolean {
        if (result.recognitionResult.faceRectangle.isEmpty) {
            analyzeListener(LivenessProgressState.ERROR_NO_FACE_FOUND)
            return false
        } else {
            result.recognitionResult.faceRectangle.let { face ->
                val faceF = RectF(face)
                // Turns the detected rectangle a quarter turn into frame coordinates, e.g. top
                // 100, bottom 300, left 50, right 250 at width 640 gives (340, 50, 540, 250).
                val faceDetected = RectF(
                    image.width - max(faceF.top, faceF.bottom),
                    faceF.left,
                    image.width - min(faceF.top, faceF.bottom),
                    faceF.right
                )
                // The guide rectangle is asked for in the same width and height space as
                // faceDetected, so contains compares like with like.
                val faceFrame = faceRectProvider(image.width, image.height)
                if (!faceFrame.contains(faceDetected)) {
                    analyzeListener(LivenessProgressState.ERROR_FACE_NOT_IN_FRAME)
                    return false
                }
                // A frame-to-face area ratio above 9 means too small a face; a 600x600 frame over
                // a 180x180 face gives 11.1, which is rejected.
                if (((faceFrame.width() * faceFrame.height()) / (faceDetected.width() * faceDetected.height())) > 9) {
                    analyzeListener(LivenessProgressState.ERROR_FACE_IS_TO_FAR)
                    return false
                }
            }
        }

        // The second engine checks a bitmap of the same frame for closed eyes, a mask and quality
        // data.
        daonFace.analyze(image.toBitmap()).let { analysis ->
            if (analysis.eyesClosed()) {
                analyzeListener(LivenessProgressState.ERROR_EYES_ARE_CLOSED)
                return false
            }
            if (analysis.hasMask()) {
                analyzeListener(LivenessProgressState.ERROR_FACE_COVERED_MASK)
                return false
            }
            // Quality checks run only when quality data is present; otherwise control reaches the
            // final return false.
            analysis.qualityResult?.takeIf { analysis.hasQualityData() }?.let { quality ->
                when {
                    // Branches are tested top-down; only the many-faces case reports an error,
                    // while any other failed check leaves the when and reaches the final return
                    // false.
                    !quality.hasOneFaceOnly() -> {
                        analyzeListener(LivenessProgressState.ERROR_FACE_TO_MANY_FACES)
                        return false
                    }
                    !quality.hasAcceptableExposure() -> {

                    }
                    !quality.hasUniformLighting() -> {

                    }
                    !quality.hasAcceptableGrayscaleDensity() -> {

                    }
                    !quality.hasAcceptableFaceAngle() -> {

                    }
                    !quality.hasAcceptableSharpness() -> {

                    }
                    !quality.hasAcceptableQuality() -> {

                    }
                    !quality.hasAcceptableEyeDistance() -> {

                    }
                    !quality.hasEyesOpen() -> {

                    }
                    else -> {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Stops the liveness engine and clears the session flags so the next camera frame restarts
     * analysis from scratch.
     */
    fun tearDown() {
        daonFaceLiveness.stop()
        analysisStarted = false
        processingStarted = false
        analysisFinished = false
        livenessSession = null
    }
}

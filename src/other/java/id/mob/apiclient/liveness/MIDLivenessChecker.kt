/*
 * Runs a liveness check on camera frames: it builds a list of face actions, then tests each
 * analyzed frame's face data against the current action until all of them have passed. The list
 * holds the mandatory actions plus randomly picked optional ones. POSITION_ON_OVAL is dropped from
 * both when there is no face region. startLivenessCapture attaches an analyzer on a single-thread
 * executor, and each frame goes through processLivenessSteps, which may save a cropped face and
 * advances the step on success. Progress goes to the caller's callback, and after the last step
 * analysis stops and the saved crops go to finishCallback.
 */
package id.mob.apiclient.liveness

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.RectF
import androidx.camera.core.ImageAnalysis
import id.mob.apiclient.extensions.ImageUtil
import id.mob.apiclient.extensions.normalize
import java.io.File
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * faceRegionProvider gives the face area as fractions of the frame, or null; it is read again each
 * time steps are built and on every frame.
 */
internal class MIDLivenessChecker(
    private val imageAnalysis: ImageAnalysis,
    private val mandatory: List<LivenessAction> = emptyList(),
    private val actions: List<LivenessAction> = emptyList(),
    private val stepsCount: Int = 0,
    private val faceRegionProvider: () -> RectF?) {

    private var preLivenessFile: File? = null
    private var steps: List<LivenessAction> = generateActionsList()
    /**
     * Read and written both inside and outside the lock, so it is marked volatile.
     */
    @Volatile
    private var currentActionStep = 0
    /** Executor the image analyzer runs on */
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Cropped face images, added only while the list is no longer than the current step index, so
     * it holds at most one image per step reached.
     */
    private val faceImagesList = mutableListOf<Bitmap>()

    companion object {
        const val LIVENESS_CHECK_FAILED = "We can't recognize person"
        const val SELFIE_ERROR_MESSAGE = "Can not check person presence"
    }

    private fun generateActionsList(): List<LivenessAction> {
        val lst = mutableListOf<LivenessAction>()
        val set = mutableSetOf<LivenessAction>()
        val random = SecureRandom()
        val faceRegion = faceRegionProvider()
        lst.addAll(mandatory.filter {
            it != LivenessAction.POSITION_ON_OVAL || faceRegion != null
        })
        val tmpActions = actions.filter {
            !lst.contains(it) && (it != LivenessAction.POSITION_ON_OVAL || faceRegion != null)
        }
        // Example: stepsCount 4 with one mandatory action and two optional ones gives 3; the first
        // pass adds both optional actions, leaving 1 for a second pass.
        var requireSteps = stepsCount - lst.size
        while (requireSteps > 0) {
            set.clear()
            // A set keeps picks distinct within one pass, but a later pass may pick an action
            // already in the list.
            while (set.size < minOf(requireSteps, tmpActions.size)) {
                set.add(tmpActions[random.nextInt(tmpActions.size)])
            }
            // No optional actions left to pick from
            if (set.isEmpty()) break
            lst.addAll(set.toList())
            requireSteps -= set.size
        }
        return lst
    }

    fun startLivenessProcess() {
        // Rebuilds the random steps and resets the index so that a new run starts from its first
        // action.
        steps = generateActionsList()
        currentActionStep = 0
    }

    @SuppressLint("UnsafeOptInUsageError")
    private fun processLivenessSteps(data: LivenessFaceData): LivenessUiAction? {
        if (currentActionStep < steps.size) {
            val faceRegion = faceRegionProvider()
            // Scales the fractional region to pixels, e.g. width 640 with left 0.25 gives 160.
            val faceFrameRegion = if (faceRegion != null) Rect(
                    (data.capturedImage.width * faceRegion.left).toInt(),
                    (data.capturedImage.height * faceRegion.top).toInt(),
                    (data.capturedImage.width * faceRegion.right).toInt(),
                    (data.capturedImage.height * faceRegion.bottom).toInt(),
                ) else null
            synchronized(this@MIDLivenessChecker) {
                // A frame is saved only when the face looks straight ahead and lies fully inside
                // the face frame region.
                if (data.isFaceStrait && faceFrameRegion != null &&
                    faceFrameRegion.contains(data.faceBoundingRegion) &&
                    faceImagesList.getOrNull(currentActionStep) == null
                ) {
                    data.capturedImage.let {
                        ImageUtil.imageToByteArray(it)?.let { imageBytes ->
                            BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)?.let { bitmap ->
                                // Cropped here, under the lock, so the crop is in the list
                                // before the next frame checks its index or the list is handed on.
                                run {
                                    val normalized = bitmap.normalize(imageBytes)
                                    val cropped = Bitmap.createBitmap(
                                        normalized,
                                        faceFrameRegion.left,
                                        faceFrameRegion.top,
                                        faceFrameRegion.width(),
                                        faceFrameRegion.height()
                                    )
                                    faceImagesList.add(cropped)
                                }
                            }
                        }
                    }
                }
                val result = when (steps[currentActionStep]) {
                    LivenessAction.LOOK_RIGHT -> data.isLookingRight
                    LivenessAction.LOOK_LEFT -> data.isLookingLeft
                    LivenessAction.SMILE -> data.isSmiling
                    LivenessAction.CLOSE_EYES -> data.isLeftEyeClosed && data.isRightEyeClosed
                    LivenessAction.LOOK_UP -> data.isLookingUp
                    LivenessAction.LOOK_DOWN -> data.isLookingDown
                    // Passes under the same condition that allows a face image to be saved.
                    LivenessAction.POSITION_ON_OVAL -> data.isFaceStrait && faceFrameRegion != null &&
                            faceFrameRegion.contains(data.faceBoundingRegion)
                }
                // A failed check returns null, so the step stays the same and the next frame tests
                // it again.
                return if (result) doNextStep() else null
            }
        }
        LivenessUiAction(null, 100, true)
        return null
    }

    /**
     * Progress is relative to the number of steps. For example, step 2 of 4 steps reports 50.
     */
    private fun doNextStep(): LivenessUiAction {
        currentActionStep += 1
        // Reaching the end of the list marks the check as complete with progress 100.
        return if (currentActionStep == steps.size) LivenessUiAction(null, 100, true)
        else LivenessUiAction(steps[currentActionStep],
                ((currentActionStep.toFloat() / steps.size) * 100).toInt(), false)
    }

    internal fun startLivenessCapture(callback: (data: LivenessUiAction) -> Unit, finishCallback: (images: List<Bitmap>) -> Unit) {
        faceImagesList.clear()
        // Needs a non-empty step list and an index inside it, because it reads the current action
        // directly.
        callback(LivenessUiAction(steps[currentActionStep], 0, false))
        cameraExecutor = Executors.newSingleThreadExecutor()
        // Declared lateinit first so that the lambda can refer to its own analyzer and close it.
        lateinit var analyzer: LivenessAnalyzer
        analyzer = LivenessAnalyzer {
            processLivenessSteps(it)?.let { uiData ->
                callback(uiData)
                // The analyzer, its face detector and its executor are stopped before the collected
                // images are handed to finishCallback.
                if (uiData.isLivenessComplete) {
                    imageAnalysis.clearAnalyzer()
                    analyzer.close()
                    cameraExecutor.shutdown()
                    // Hands over the live list rather than a copy, and the next
                    // startLivenessCapture clears it.
                    finishCallback(faceImagesList)
                }
            }
        }
        imageAnalysis.setAnalyzer(cameraExecutor, analyzer)
    }
}

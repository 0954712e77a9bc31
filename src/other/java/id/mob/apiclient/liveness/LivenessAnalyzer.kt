/*
 * Runs ML Kit face detection on each camera frame that CameraX passes to analyze. When a frame has
 * exactly one face, it turns that face into a LivenessFaceData of pose, eye and smile flags and
 * hands it to the constructor's callback. Detection is asynchronous: analyze starts a task and
 * returns at once, and the success, cancel and failure listeners close the ImageProxy later.
 * Frames with no face or several faces are only logged and never reach the callback. One detector
 * serves all frames and is released by close.
 */
package id.mob.apiclient.liveness

import android.annotation.SuppressLint
import android.util.Log
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions

@Suppress("ALL")
internal class LivenessAnalyzer(
    private val onRecognizedListener: (LivenessFaceData) -> Unit
) : ImageAnalysis.Analyzer {

    /**
     * Classification mode ALL makes the detector compute the eye-open and smiling probabilities
     * used below, and tracking keeps face IDs across frames.
     */
    private val detectionOptions = FaceDetectorOptions.Builder()
        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
        .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
        .enableTracking()
        .build()

    private val detector: FaceDetector = FaceDetection.getClient(detectionOptions)

    /** Releases the face detector once no more frames are to be analysed. */
    fun close() = detector.close()

    @SuppressLint("UnsafeExperimentalUsageError", "UnsafeOptInUsageError")
    override fun analyze(pImage: ImageProxy) {
        Log.d("Analyzer", "Image processing started")
        pImage.image?.let { frameImage ->


            val image = InputImage.fromMediaImage(frameImage, pImage.imageInfo.rotationDegrees)

            // process returns a Task, so the frame cannot be closed at the end of analyze. Each
            // listener that ends the work closes it instead.
            detector.process(image)
                .addOnSuccessListener { faces ->
                    faces?.let {
                        // Only exactly one face yields data. An empty list and a frame with two
                        // people are both treated as no result.
                        if (it.size == 1) {

                            with(it.first()) {
                                // All three head angles within 10 degrees of facing the camera
                                val isFaceStraight = this.headEulerAngleX <= 10 &&
                                        this.headEulerAngleX >= -10 &&
                                        this.headEulerAngleY <= 10 &&
                                        this.headEulerAngleY >= -10 &&
                                        this.headEulerAngleZ <= 10 &&
                                        this.headEulerAngleZ >= -10

                                // Missing probabilities count as eyes open and not smiling
                                val isRightEyeClosed =
                                    (this.rightEyeOpenProbability ?: 1f) <= 0.1f
                                val isLeftEyeClosed =
                                    (this.leftEyeOpenProbability ?: 1f) <= 0.1f

                                val isSmiling =
                                    (this.smilingProbability ?: 0f) >= 0.85f
                                // These thresholds leave gaps around the straight range. For
                                // example, a headEulerAngleY of 30 is neither straight (over 10)
                                // nor looking left (under 45), while 50 sets isLookingLeft.
                                val isLookingLeft = this.headEulerAngleY >= 45
                                val isLookingRight = this.headEulerAngleY <= -45
                                val isLookingUp = this.headEulerAngleX >= 20
                                val isLookingDown = this.headEulerAngleX <= -20

                                // Roll beyond plus or minus 25 degrees counts as a tilt. Between
                                // 10 and 25 degrees the face is neither straight nor tilted.
                                val isTiltingLeft = this.headEulerAngleZ <= -25
                                val isTiltingRight = this.headEulerAngleZ >= 25

                                // capturedImage is the frame's own media Image, not a copy, and
                                // pImage is closed once this success handler returns.
                                val data = LivenessFaceData(
                                    isFaceStrait = isFaceStraight,
                                    isLeftEyeClosed = isLeftEyeClosed,
                                    isRightEyeClosed = isRightEyeClosed,
                                    isSmiling = isSmiling,
                                    isLookingLeft = isLookingLeft,
                                    isLookingRight = isLookingRight,
                                    isLookingUp = isLookingUp,
                                    isLookingDown = isLookingDown,
                                    isTiltingLeft = isTiltingLeft,
                                    isTiltingRight = isTiltingRight,
                                    faceBoundingRegion = this.boundingBox,
                                    capturedImage = frameImage
                                )

                                // The callback runs inside the success listener, before the frame
                                // is closed.
                                onRecognizedListener(data)
                                Log.d("Analyzer", "Image processing success")
                            }
                        } else {
                            Log.d("Analyzer", "NO FACE")
                        }
                    }
                    // The frame is closed after both branches, so the next frame can arrive
                    // whether or not one face was found.
                    pImage.close()
                }
                .addOnCanceledListener {
                    Log.d("Analyzer", "Image processing canceled")
                    pImage.close()
                }
                .addOnCompleteListener() {
                    // The complete listener fires on success, failure and cancel alike and only
                    // logs. Closing is left to the other three listeners.
                    Log.d("Analyzer", "Image processing complete")
                }
                .addOnFailureListener {
                    // A failed detection still closes the frame, so analysis carries on with the
                    // next one.
                    it.printStackTrace()
                    Log.d("Analyzer", "Image processing failed")
                    pImage.close()
                }
        }
    }
}

package id.mob.apiclient.daon

import androidx.annotation.IntRange
import id.mob.apiclient.models.exceptions.MIDLivenessException

/**
 * Represents the state of a liveness detection process.
 */
sealed class LivenessProgressState {
    /**
     * Represents the idle state.
     */
    data object IDLE : LivenessProgressState()

    /**
     * Represents the capturing state with a progress value.
     *
     * @param progress The progress of the capturing process (0-100).
     */
    data class CAPTURING(@IntRange(from = 0, to = 100) val progress: Int = 0) : LivenessProgressState()

    /**
     * Represents the verify state.
     */
    data object VERIFY : LivenessProgressState()

    /**
     * Represents the success state.
     */
    data object SUCCESS : LivenessProgressState()

    /**
     * Represents the error state with an error message.
     *
     * @property message The error message.
     */
    data class VERIFICATION_ERROR(val message: String) : LivenessProgressState()

    /**
     * Represents the failure state with an exception.
     *
     * @property throwable The exception that caused the failure.
     */
    data class FAILURE(val throwable: MIDLivenessException) : LivenessProgressState()

    /**
     * Represents the state when the device is not upright.
     */
    data object ERROR_DEVICE_IS_NOT_UPRIGHT : LivenessProgressState()

    /**
     * Represents the state when no face is found.
     */
    data object ERROR_NO_FACE_FOUND : LivenessProgressState()

    /**
     * Represents the state when the face is too far.
     */
    data object ERROR_FACE_IS_TO_FAR : LivenessProgressState()

    /**
     * Represents the state when the face is too close.
     */
    data object ERROR_FACE_IS_TO_CLOSE : LivenessProgressState()

    /**
     * Represents the error state when the face is stale.
     */
    data object ERROR_FACE_IS_STALE : LivenessProgressState()

    /**
     * Represents the state when the face is not in the frame.
     */
    data object ERROR_FACE_NOT_IN_FRAME : LivenessProgressState()

    /**
     * Represents the state when the eyes are closed.
     */
    data object ERROR_EYES_ARE_CLOSED : LivenessProgressState()

    /**
     * Represents the state when the face is covered with a mask.
     */
    data object ERROR_FACE_COVERED_MASK : LivenessProgressState()

    /**
     * Represents the error state when there are too many faces detected in the frame.
     */
    data object ERROR_FACE_TO_MANY_FACES : LivenessProgressState()
}

// Stand-in for the Daon face SDK's Result (com.daon.sdk.face), which no registry here serves: only the members this library calls.
package com.daon.sdk.face

import android.graphics.Rect

/** What the face engine found in an image: the tracked face, its recognition score and its quality checks. */
interface Result {
    val isDeviceUpright: Boolean
    val isTrackingFace: Boolean
    val recognitionResult: RecognitionResult
    val qualityResult: QualityResult?

    fun eyesClosed(): Boolean

    fun hasMask(): Boolean

    fun hasQualityData(): Boolean

    /** The face found (empty when none) and how well it suits recognition. */
    interface RecognitionResult {
        val score: Float
        val faceRectangle: Rect
    }

    /** The outcome of each image-quality check. */
    interface QualityResult {
        fun hasOneFaceOnly(): Boolean
        fun hasAcceptableExposure(): Boolean
        fun hasUniformLighting(): Boolean
        fun hasAcceptableGrayscaleDensity(): Boolean
        fun hasAcceptableFaceAngle(): Boolean
        fun hasAcceptableSharpness(): Boolean
        fun hasAcceptableQuality(): Boolean
        fun hasAcceptableEyeDistance(): Boolean
        fun hasEyesOpen(): Boolean
    }
}

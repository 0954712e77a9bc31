/*
 * Holds the results for one frame with a single detected face: pose, eye and smile flags, the
 * face's bounding rectangle, and the camera image they came from.
 */
package id.mob.apiclient.liveness

import android.graphics.Rect
import android.media.Image

internal data class LivenessFaceData(
  val isFaceStrait: Boolean,
  val isLeftEyeClosed: Boolean,
  val isRightEyeClosed: Boolean,
  val isSmiling: Boolean,
  val isLookingLeft: Boolean,
  val isLookingRight: Boolean,
  val isLookingUp: Boolean,
  val isLookingDown: Boolean,
  val isTiltingLeft: Boolean,
  val isTiltingRight: Boolean,
  val faceBoundingRegion: Rect,
  val capturedImage: Image
)

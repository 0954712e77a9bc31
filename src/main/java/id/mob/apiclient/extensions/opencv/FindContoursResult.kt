/*
 * Holds the contour list and hierarchy matrix that one contour search produces.
 */
package id.mob.apiclient.extensions.opencv

import org.opencv.core.MatOfInt4
import org.opencv.core.MatOfPoint

data class FindContoursResult(
    val contours: List<MatOfPoint>,
    val hierarchy: MatOfInt4
)

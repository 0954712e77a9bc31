/*
 * Draws a rectangle onto the receiver Mat in place and returns that same Mat, so drawing calls can
 * be chained.
 */
package id.mob.apiclient.extensions.opencv

import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

fun Mat.rectangle(
    point1: Point,
    point2: Point,
    color: Scalar,
    thickness: Int = 1,
    lineType: Int = Imgproc.LINE_AA,
    shift: Int = 0
): Mat = apply {
    Imgproc.rectangle(this, point1, point2, color, thickness, lineType, shift)
}

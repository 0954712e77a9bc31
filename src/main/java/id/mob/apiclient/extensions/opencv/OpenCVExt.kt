package id.mob.apiclient.extensions.opencv

import org.opencv.core.MatOfInt
import org.opencv.core.MatOfInt4
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import kotlin.math.max
import kotlin.math.min

/**
 * Walks the hierarchy from contour 0, down through its first child (the third entry) [level]
 * times, then by following the first entry until it reaches -1; an empty list, or a level below
 * the deepest child, yields nothing. The hierarchy findContours returns is one row.
 */
fun MatOfInt4.getContoursForLevel(contours: List<MatOfPoint>, level: Int): Sequence<MatOfPoint> =
    object : Sequence<MatOfPoint> {
        override fun iterator(): Iterator<MatOfPoint> = object : Iterator<MatOfPoint> {
            private var nextContourIdx: Int = (1..level).fold(0) { idx, _ ->
                if (idx < 0) idx else this@getContoursForLevel[0, idx]?.get(2)?.toInt() ?: -1
            }

            override fun hasNext(): Boolean = contours.isNotEmpty() && nextContourIdx > -1

            override fun next(): MatOfPoint {
                val currentContour = contours[nextContourIdx]

                // First hierarchy entry is the index of the next contour, -1 when there is none
                nextContourIdx = this@getContoursForLevel[0, nextContourIdx][0].toInt()

                return currentContour
            }
        }
    }

fun boundingRect(rect1: Rect, rect2: Rect): Rect = listOf(rect1, rect2).boundingRect()

/**
 * An empty list returns a rectangle from Double.MAX_VALUE to the origin. Bottom right starts at 0,
 * so negative coordinates are not supported.
 */
fun List<Rect>.boundingRect(): Rect {
    val topLeft = Point(Double.MAX_VALUE, Double.MAX_VALUE)
    val bottomRight = Point(0.0, 0.0)

    for (r in this) {
        val tlX = min(r.tl().x, topLeft.x)
        val tlY = min(r.tl().y, topLeft.y)
        val brX = max(r.br().x, bottomRight.x)
        val brY = max(r.br().y, bottomRight.y)

        topLeft.set(doubleArrayOf(tlX, tlY))
        bottomRight.set(doubleArrayOf(brX, brY))
    }

    // Rect from two points spans tl to br, e.g. rects (0,0,2,2) and (5,5,1,1) give (0,0,6,6).
    return Rect(topLeft, bottomRight)
}

inline fun intScalar3(v1: Int, v2: Int, v3: Int): Scalar =
    Scalar(v1.toDouble(), v2.toDouble(), v3.toDouble())

/**
 * Each index picks a point from the contour, as in convexHull output; an index outside the contour
 * throws.
 */
inline fun convertIndexesToPoints(contour: MatOfPoint, indexes: MatOfInt): MatOfPoint {
    val arrIndex = indexes.toArray()
    val arrContour = contour.toArray()
    val arrPoints = ArrayList<Point>(arrIndex.size)

    for (i in arrIndex.indices) {
        arrPoints.add(arrContour[arrIndex[i]])
    }

    val hull = MatOfPoint()
    hull.fromList(arrPoints)

    return hull
}

/*
 * Adds OpenCV Rect and Point helpers for corners, aspect ratio, destructuring and point
 * arithmetic, plus closeVertical, which keeps the largest group of rectangles whose top edges lie
 * close together.
 */
package id.mob.apiclient.extensions.opencv

import androidx.annotation.FloatRange
import org.opencv.core.Point
import org.opencv.core.Rect
import kotlin.math.abs

val Rect.topLeft: Point
	get() = tl()

val Rect.bottomRight: Point
	get() = br()

/**
 * The division is done in Double, so a zero height gives Infinity or NaN instead of throwing.
 */
val Rect.ratio: Double
	get() = width.toDouble() / height

operator fun Rect.component1() = width
operator fun Rect.component2() = height

operator fun Point.component1() = x
operator fun Point.component2() = y

operator fun Point.plus(p2: Point) = Point(x + p2.x, y + p2.y)

operator fun Point.minus(p2: Point) = Point(x - p2.x, y - p2.y)

operator fun Point.times(times: Double) = Point(x * times, y * times)
operator fun Point.times(times: Int) = Point(x * times, y * times)

/**
 * Assume in one line
 * @param verticalThreshold: The number of [Rect.height] times for tolerance, defaults to 1.0 (100%)
 */
fun List<Rect>.closeVertical(@FloatRange(from = 0.0) verticalThreshold: Double = 1.0): List<Rect> {
	if (isEmpty()) return emptyList()
	if (size == 1) return ArrayList(this)

	val rectsMap = hashMapOf<Rect, ArrayList<Rect>>()

	// Each rect collects every other rect whose top y is within its own height times
	// verticalThreshold, so the test is one-sided: with heights 10 and 30 and tops 0 and 20, only
	// the taller rect lists the shorter one.
	forEachIndexed { i1, r1 ->
		rectsMap[r1] = arrayListOf()
		forEachIndexed { i2, r2 ->
			if (i1 != i2 && abs(r1.y - r2.y) <= (r1.height * verticalThreshold)) {
				rectsMap[r1]!!.add(r2)
			}
		}
	}

	// The rect with the most neighbours comes first in the result, followed by its neighbours. A
	// tie goes to whichever entry the HashMap iterates first.
	val maxEntry = rectsMap.entries.maxByOrNull { it.value.size }!!

	return arrayListOf<Rect>().apply {
		addAll(maxEntry.value)
		add(0, maxEntry.key)
	}
}

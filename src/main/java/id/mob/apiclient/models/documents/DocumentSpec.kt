/*
 * Base for document layouts: subclasses fix a width and height and supply OpenCV rectangle lists
 * for the document and its data page.
 */
package id.mob.apiclient.models.documents

import org.opencv.core.Rect

abstract class DocumentSpec (
    protected val width: Double,
    protected val height: Double
) {
    /**
     * Width divided by height, e.g. 86 wide and 54 high gives about 1.59.
     */
    val ratio: Double
        get() = width / height

    abstract fun createDocumentFrame(
        width: Double,
        height: Double,
        heightRatio: Double
    ): List<Rect>

    abstract fun createDataPageFrame(
        width: Double,
        height: Double,
        heightRatio: Double
    ): List<Rect>

    abstract val SPEC_KEY: String
    abstract val DOCTYPE: Int
}

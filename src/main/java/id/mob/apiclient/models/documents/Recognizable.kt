/*
 * Contract for turning OCR text split by lineSeparator into a result, or null.
 */
package id.mob.apiclient.models.documents

interface Recognizable<R> {
    fun recognize(source: String, lineSeparator: String): R?
}

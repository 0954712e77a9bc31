/*
 * Defines the contract for engines that read MRZ data from an Android bitmap or OpenCV matrix,
 * plus releasing their resources.
 */
package id.mob.apiclient.ocr.processor

import android.graphics.Bitmap
import id.mob.apiclient.utils.MIDLoggable
import org.jmrtd.lds.icao.MRZInfo
import org.opencv.core.Mat

abstract class OcrProcessor : MIDLoggable {

    abstract suspend fun recognize(bitmap: Bitmap): Result<MRZInfo?>
    abstract suspend fun recognize(mat: Mat): Result<MRZInfo?>
    abstract fun release()
}

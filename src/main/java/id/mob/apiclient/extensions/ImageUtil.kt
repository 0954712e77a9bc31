package id.mob.apiclient.extensions

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Base64

import androidx.exifinterface.media.ExifInterface

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.InputStream

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

private const val BASE64_OPTIONS = Base64.DEFAULT

/**
 * JPEG at quality 80 drops transparency, so decoding the string back cannot restore alpha.
 */
suspend fun Bitmap.toBase64(options: Int = BASE64_OPTIONS): String {
    val imageBytes = ByteArrayOutputStream().use { stream ->
        compress(Bitmap.CompressFormat.JPEG, 80, stream)
        stream.toByteArray()
    }
    return Base64.encodeToString(imageBytes, options)
}

fun Bitmap.rotate(degrees: Float): Bitmap {
    val matrix = Matrix()
    matrix.postRotate(degrees)
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}

fun Bitmap.normalize(source: ByteArray): Bitmap {
    // The EXIF is read from the image bytes this bitmap was decoded from: a bitmap keeps none.
    val exif = ExifInterface(source.inputStream())
    val orientation =
        exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

    return when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> rotate(90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> rotate(180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> rotate(270f)
        else -> this
    }
}

fun Bitmap.resize(dstWidth: Int, crop: Boolean = false): Bitmap {
    val srcWidth = width
    val srcHeight = height
    val srcAspectRatio = srcWidth.toFloat() / srcHeight
    // Crop gives a square; otherwise height keeps the ratio, e.g. 400x200 to width 100 gives
    // 100x50.
    val dstHeight = if (crop) dstWidth else (dstWidth / srcAspectRatio).toInt()
    val scaleFactor = if (crop) {
        // Crop scales the short side to dstWidth, e.g. 400x200 to 100 scales by 0.5 to 200x100.
        if (srcAspectRatio > 1) dstHeight.toFloat() / srcHeight else dstWidth.toFloat() / srcWidth
    } else {
        dstWidth.toFloat() / srcWidth
    }
    val scaled = Bitmap.createScaledBitmap(
        this, (scaleFactor * srcWidth).toInt(), (scaleFactor * srcHeight).toInt(), true
    )
    return if (crop) {
        if (srcAspectRatio > 1) {
            // Centres the square: (200 - 100) / 2 = 50 pixels are cut from each side.
            val shift = (scaled.width - scaled.height) / 2
            Bitmap.createBitmap(scaled, shift, 0, dstWidth, dstHeight)
        } else {
            val shift = (scaled.height - scaled.width) / 2
            Bitmap.createBitmap(scaled, 0, shift, dstWidth, dstHeight)
        }
    } else {
        Bitmap.createBitmap(scaled, 0, 0, dstWidth, dstHeight)
    }
}

suspend fun String.base64ToBitmap(options: Int = BASE64_OPTIONS): Bitmap? = suspendCoroutine { cont ->
    try {
        val decodedString: ByteArray = Base64.decode(this, options)
        val bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
        // A string that is valid Base64 but not an image resumes with a null bitmap.
        cont.resume(bitmap)
    } catch (e: Exception) {
        // A bad Base64 string makes decode throw, and that exception is rethrown to the caller.
        cont.resumeWithException(e)
    }
}

fun Bitmap.toByteArray(): ByteArray = ByteArrayOutputStream().use { bos ->
    compress(Bitmap.CompressFormat.JPEG, 90, bos)
    bos.toByteArray()
}

object ImageUtil {

    /**
     * Decodes the first [length] bytes of [inputStream] into a Bitmap. Android decodes JPEG (and
     * PNG, WebP, GIF, BMP) but not JPEG 2000 or WSQ, so an image of such a [mimeType], or bytes
     * that do not decode, throw IllegalArgumentException.
     */
    fun decodeImage(inputStream: InputStream, length: Int, mimeType: String): Bitmap {
        val bytes = ByteArray(length)
        DataInputStream(inputStream).readFully(bytes)
        return BitmapFactory.decodeByteArray(bytes, 0, length)
            ?: throw IllegalArgumentException("Cannot decode image of type $mimeType")
    }
}

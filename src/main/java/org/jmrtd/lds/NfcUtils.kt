/*
 * Reads LDS files from a passport chip through PassportService and turns the image data groups
 * into Android bitmaps. getFile opens the chip stream for a file id and lets getLDSFile pick the
 * parser. Any failure is logged and becomes null, and requireFile turns that null into an
 * exception. The ChipData extensions take an image from DG2, DG5 or DG7 and pass it to toBitmap.
 * toBitmap copies exactly the declared image length into memory before ImageUtil decodes it.
 */
package org.jmrtd.lds

import android.graphics.Bitmap
import android.util.Log

import id.mob.apiclient.extensions.ImageUtil
import id.mob.apiclient.models.documentdata.ChipData

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream

import org.jmrtd.PassportService
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG10File
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG12File
import org.jmrtd.lds.icao.DG13File
import org.jmrtd.lds.icao.DG14File
import org.jmrtd.lds.icao.DG15File
import org.jmrtd.lds.icao.DG16File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.DG3File
import org.jmrtd.lds.icao.DG4File
import org.jmrtd.lds.icao.DG5File
import org.jmrtd.lds.icao.DG6File
import org.jmrtd.lds.icao.DG7File
import org.jmrtd.lds.icao.DG8File
import org.jmrtd.lds.icao.DG9File
import org.jmrtd.lds.iso19794.FaceInfo

/**
 * Maps a file id to its parser, which reads the stream. An id not listed here throws, and getFile
 * catches that and reports it as null.
 */
private fun getLDSFile(fid: Short, inputStream: InputStream): LDSFile = when(fid) {
    PassportService.EF_COM -> COMFile(inputStream)
    PassportService.EF_DG1 -> DG1File(inputStream)
    PassportService.EF_DG2 -> DG2File(inputStream)
    PassportService.EF_DG3 -> DG3File(inputStream)
    PassportService.EF_DG4 -> DG4File(inputStream)
    PassportService.EF_DG5 -> DG5File(inputStream)
    PassportService.EF_DG6 -> DG6File(inputStream)
    PassportService.EF_DG7 -> DG7File(inputStream)
    PassportService.EF_DG8 -> DG8File(inputStream)
    PassportService.EF_DG9 -> DG9File(inputStream)
    PassportService.EF_DG10 -> DG10File(inputStream)
    PassportService.EF_DG11 -> DG11File(inputStream)
    PassportService.EF_DG12 -> DG12File(inputStream)
    PassportService.EF_DG13 -> DG13File(inputStream)
    PassportService.EF_DG14 -> DG14File(inputStream)
    PassportService.EF_DG15 -> DG15File(inputStream)
    PassportService.EF_DG16 -> DG16File(inputStream)
    PassportService.EF_SOD -> SODFile(inputStream)
    PassportService.EF_CVCA -> CVCAFile(inputStream)
    else -> throw NumberFormatException("Unknown file ${Integer.toHexString(fid.toInt())}")
}

/**
 * The chip stream is closed by use once parsing ends. Any exception from opening, reading or
 * parsing is logged with the id and returned as null, so a missing file and a corrupt one look the
 * same to callers.
 */
fun <T : LDSFile> PassportService.getFile(key: Short): T? = try {
    val result = this.getInputStream(key, PassportService.DEFAULT_MAX_BLOCKSIZE)
        .use { getLDSFile(key, it) as? T }
    Log.d("NFC_READ", "$key read succeed")
    result
} catch (e: Exception) {
    Log.e("NFC_READ", "$key read failed", e)
    null
}

/**
 * For files a caller cannot do without: the null from getFile becomes an exception naming the id,
 * printed in decimal.
 */
fun <T : LDSFile> PassportService.requireFile(key: Short): T {
    return this.getFile<T>(key) ?: throw NullPointerException("Data group #$key is required but not found")
}

/*
  Helper method to get bitmap from inputstream
*/
fun toBitmap(imageLength: Int, inputStream: InputStream, mimeType: String): Bitmap {
    // A negative length is rejected before any bytes are read; zero reads nothing and hands an
    // empty buffer to the decoder.
    require(imageLength >= 0) { "Invalid image length $imageLength" }
    // The image is copied into memory first, so the decoder gets a stream holding exactly
    // imageLength bytes rather than the underlying source.
    val buffer = readImageBytes(inputStream, imageLength)
    val imageStream = buffer.inputStream()
    return ImageUtil.decodeImage(imageStream, imageLength, mimeType)
}

/**
 * Reads in chunks of at most DEFAULT_BUFFER_SIZE (8192). For example, a length of 20000 takes
 * reads of 8192, 8192 and 3616, assuming each read fills its request; shorter reads just loop more
 * times.
 */
private fun readImageBytes(inputStream: InputStream, length: Int): ByteArray {
    val output = ByteArrayOutputStream(minOf(length, DEFAULT_BUFFER_SIZE))
    val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
    var remaining = length
    while (remaining > 0) {
        val read = inputStream.read(chunk, 0, minOf(chunk.size, remaining))
        // If the stream ends before length bytes arrive, this throws rather than returning a
        // truncated image.
        if (read < 0) throw EOFException()
        output.write(chunk, 0, read)
        remaining -= read
    }
    return output.toByteArray()
}

/**
 * Tries every face image in DG2 in order and returns the first that decodes. A failing image is
 * skipped, and null means none decoded.
 */
fun ChipData.getFaceImage(): Bitmap? = dg2.subRecords
    .filterIsInstance<FaceInfo>()
    .flatMap { it.faceImageInfos }
    .firstNotNullOfOrNull {
        try {
            toBitmap(it.imageLength, it.imageInputStream, it.mimeType)
        } catch (e: Exception) {
            null
        }
    }

fun ChipData.getPortraitImage(): Bitmap? {
    // A missing DG5 or one with no images gives null; otherwise only the first image is used, and
    // decoding errors reach the caller.
    val dg5 = dg5 ?: return null
    if (dg5.images.isEmpty()) return null
    val faceImage = dg5.images[0]
    return toBitmap(faceImage.imageLength, faceImage.imageInputStream, faceImage.mimeType)
}

fun ChipData.getSignatureImage(): Bitmap? {
    // A missing DG7 is treated like one with no images.
    val images = dg7?.images ?: emptyList()
    if (images.isEmpty()) return null
    val sigImage = images[0]
    return toBitmap(sigImage.imageLength, sigImage.imageInputStream, sigImage.mimeType)
}

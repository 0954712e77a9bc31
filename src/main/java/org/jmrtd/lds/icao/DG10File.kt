/*
 * Keeps data group 10 as uninterpreted bytes: readContent stores everything in the stream, and
 * writeContent writes those same bytes back.
 */
package org.jmrtd.lds.icao

import org.jmrtd.lds.DataGroup
import org.jmrtd.lds.LDSFile
import java.io.InputStream
import java.io.OutputStream

/**
 * Data group 10, kept as the raw bytes read from the chip.
 */
class DG10File(inputStream: InputStream?) : DataGroup(LDSFile.EF_DG10_TAG, inputStream) {
    lateinit var rawData: ByteArray

    override fun readContent(inputStream: InputStream?) {
        // A null stream yields an empty array instead.
        rawData = inputStream?.readBytes() ?: ByteArray(0)
    }

    override fun writeContent(outputStream: OutputStream?) {
        outputStream?.write(rawData)
    }

    companion object {
        private const val serialVersionUID = -583717105472408528L
    }
}

/*
 * Keeps data group 13 as uninterpreted bytes: readContent stores everything in the stream, and
 * writeContent writes those same bytes back.
 */
package org.jmrtd.lds.icao

import org.jmrtd.lds.DataGroup
import org.jmrtd.lds.LDSFile
import java.io.InputStream
import java.io.OutputStream

/**
 * Data group 13, kept as the raw bytes read from the chip.
 */
class DG13File(inputStream: InputStream?) : DataGroup(LDSFile.EF_DG13_TAG, inputStream) {
    /**
     * Stays null until readContent runs.
     */
    var rawData: ByteArray? = null

    override fun readContent(inputStream: InputStream?) {
        rawData = inputStream?.readBytes() ?: ByteArray(0)
    }

    override fun writeContent(outputStream: OutputStream?) {
        outputStream?.write(rawData)
    }

    companion object {
        private const val serialVersionUID = -583717105472408528L
    }
}

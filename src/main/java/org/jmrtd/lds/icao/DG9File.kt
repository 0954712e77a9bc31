/*
 * Keeps data group 9 as uninterpreted bytes: readContent reads the whole stream into rawData, and
 * callers read the bytes from there.
 */
package org.jmrtd.lds.icao

import org.jmrtd.lds.DataGroup
import org.jmrtd.lds.LDSFile
import java.io.InputStream
import java.io.OutputStream

/**
 * Data group 9, kept as the raw bytes read from the chip.
 */
class DG9File(
    inputStream: InputStream?
) : DataGroup(LDSFile.EF_DG9_TAG, inputStream) {
    lateinit var rawData: ByteArray

    override fun readContent(inputStream: InputStream?) {
        // A null stream yields an empty array instead.
        rawData = inputStream?.readBytes() ?: ByteArray(0)
    }

    override fun writeContent(outputStream: OutputStream?) {}

    companion object {
        private const val serialVersionUID = -583717105472408528L
    }
}

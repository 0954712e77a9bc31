/*
 * Models three QR failures as singleton objects, each with a fixed message.
 */
package id.mob.apiclient.models.exceptions

sealed class MIDQrException(message: String) : MIDException(message) {
    /**
     * Each object is one shared instance, so its stack trace comes from its first use.
     */
    object MIDQrCrcException : MIDQrException("CRC Invalid!")
    object MIDQrUnsupported : MIDQrException("QR code is not supported")
    object MIDQrParseException : MIDQrException("Couldn't parse QR code")
}

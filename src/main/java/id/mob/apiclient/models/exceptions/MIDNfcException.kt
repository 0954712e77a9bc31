/*
 * Groups five NFC failures under one sealed parent that extends the sealed base.
 */
package id.mob.apiclient.models.exceptions

/**
 * Each subtype only forwards the caller's message; callers match on the type, exhaustively if they
 * use when.
 */
sealed class MIDNfcException(message: String) : MIDException(message) {
    class MIDNfcGeneralException(message: String) : MIDNfcException(message)
    class MIDNfcTimeoutException(message: String) : MIDNfcException(message)
    class MIDNfcNoAdapterException(message: String) : MIDNfcException(message)
    class MIDNfcDisabledAdapterException(message: String) : MIDNfcException(message)
    class MIDNfcAuthException(message: String) : MIDNfcException(message)
}

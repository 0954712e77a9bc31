/*
 * Drives a single NFC chip read of an identity document on Android. initializeNFC stores the
 * activity, the MRZ data and the default adapter, and prepares an optional timeout task.
 * readNfcChip then checks preconditions, arms the timer and turns on reader mode. A discovered tag
 * is processed together with the MRZ, progress states are forwarded, and reader mode is disabled
 * and state cleared before the result is reported. The timeout, stopNFCReading and a finished read
 * all clear state through finalizeNFC, so initializeNFC must run again before the next read.
 */
package id.mob.apiclient.nfc

import android.app.Activity
import android.nfc.NfcAdapter
import android.os.Bundle
import id.mob.apiclient.models.documentdata.MIDDocument
import id.mob.apiclient.models.exceptions.MIDNfcException
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.jmrtd.lds.icao.MRZInfo

internal class NfcReader {

    companion object {
        /**
         * Milliseconds, used as the Timer.schedule delay: 15_000 gives a 15 second limit.
         */
        public const val DEFAULT_TIMEOUT = 15_000L
    }

    private var nfcAdapter: NfcAdapter? = null

    internal var activity: Activity? = null
    internal var mrzInfo: MRZInfo? = null

    private var timeoutTimerTask: TimerTask? = null
    private var timer: Timer? = null
    /**
     * A value of zero or less creates no timeout task, so a read then waits for a tag until it is
     * stopped.
     */
    private var readTimeout: Long = DEFAULT_TIMEOUT
    private var finishCallback: ((result: Result<MIDDocument>) -> Unit)? = null

    internal fun initializeNFC(
        pActivity: Activity,
        pMrzInfo: MRZInfo?,
        pReadTimeout: Long = DEFAULT_TIMEOUT
    ) {
        activity = pActivity
        mrzInfo = pMrzInfo

        // This can be null on devices without NFC, which readNfcChip reports as
        // MIDNfcNoAdapterException.
        nfcAdapter = NfcAdapter.getDefaultAdapter(activity)

        readTimeout = pReadTimeout
        if (readTimeout > 0) {
            // A Java TimerTask can be scheduled only once, so each read needs a fresh
            // initializeNFC to get a new task.
            timeoutTimerTask = object : TimerTask() {
                override fun run() {
                    // Held first, because stopNFCReading clears finishCallback; stopped before the
                    // report, so a read started again from the callback is not stopped.
                    val callback = finishCallback
                    stopNFCReading()
                    callback?.invoke(Result.failure(MIDNfcException.MIDNfcTimeoutException("Read timeout! Try again.")))
                }
            }
        }
    }

    /**
     * Every field is cleared, so a null activity afterwards tells the tag callback that the read
     * was stopped.
     */
    private fun finalizeNFC() {
        nfcAdapter = null
        activity = null
        mrzInfo = null

        timeoutTimerTask?.cancel()
        timeoutTimerTask = null
        timer?.cancel()
        timer = null

        finishCallback = null
    }

    internal suspend fun readNfcChip(
        readProgress: ((readState: ReadNfcStates) -> Unit)? = null,
        readFinished: ((result: Result<MIDDocument>) -> Unit)
    ) = coroutineScope {
        if (activity == null) {
            readFinished.invoke(Result.failure(MIDNfcException.MIDNfcGeneralException("NFC was not initialized. Reading can't be done")))
            finalizeNFC()
            return@coroutineScope
        }
        nfcAdapter?.let { nfc ->
            if (!nfc.isEnabled) {
                readFinished.invoke(Result.failure(MIDNfcException.MIDNfcDisabledAdapterException("NFC Module is not enabled")))
                finalizeNFC()
                return@coroutineScope
            }
            if (mrzInfo == null) {
                readFinished.invoke(
                    Result.failure(
                        MIDNfcException.MIDNfcAuthException(
                            "OCR Passport data has not been read. You should use optical document scan!"
                        )
                    )
                )
                finalizeNFC()
                return@coroutineScope
            }
            // Set before the timer is armed, so the timeout task can always find the callback to
            // report to.
            finishCallback = readFinished
            // Timer runs the task on its own background thread, not on the activity's thread.
            timeoutTimerTask?.let { timer = Timer().apply { schedule(it, readTimeout) } }
            nfc.enableReaderMode(
                activity,
                { tag ->
                    // A timeout already under way reports the read; a stopped read has no MRZ.
                    if (timeoutTimerTask?.cancel() == false) return@enableReaderMode
                    val mrz = mrzInfo ?: return@enableReaderMode
                    // runBlocking holds the tag callback's thread until DocumentProcessor.process
                    // returns.
                    val readResult = runBlocking {
                        DocumentProcessor.process(tag, mrz) { readState ->
                            if (activity == null) {
                                return@process
                            }
                            readProgress?.invoke(readState)
                        }
                    }
                    readResult.onFailure { exception ->
                        if (activity == null) {
                            return@onFailure
                        }
                        // Reader mode is disabled before finalizeNFC, because finalizeNFC nulls
                        // the activity this call needs.
                        nfc.disableReaderMode(activity)
                        finalizeNFC()
                        readFinished.invoke(Result.failure(exception))
                    }.onSuccess { data ->
                        if (activity == null) {
                            return@onSuccess
                        }
                        nfc.disableReaderMode(activity)
                        finalizeNFC()
                        readFinished.invoke(Result.success(data))
                    }
                },
                NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_NFC_F or
                    NfcAdapter.FLAG_READER_NFC_V or NfcAdapter.FLAG_READER_NFC_BARCODE,
                Bundle.EMPTY
            )
        } ?: run {
            readFinished.invoke(
                Result.failure(
                    MIDNfcException.MIDNfcNoAdapterException(
                        "NFC is not present. Reading can't be done"
                    )
                )
            )
        }
    }

    public fun stopNFCReading() {
        // Does nothing when the reader was never initialized or has already been finalized.
        if (nfcAdapter == null || activity == null) return
        nfcAdapter?.disableReaderMode(activity)
        finalizeNFC()
    }

    /**
     * Reports whether the adapter is switched on, not whether a read is in progress; it returns
     * false after finalizeNFC.
     */
    public fun isActive(): Boolean {
        return nfcAdapter?.isEnabled ?: false
    }
}

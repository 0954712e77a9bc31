/*
 * Reads an ICAO electronic travel document over NFC. It returns the chip's files along with a
 * record of which authentication steps were supported and which passed. process opens a
 * PassportService on the tag's IsoDep link, probes EF.CardAccess through checkForSac, tries PACE
 * with the MRZ keys, and falls back to BAC when EF.COM cannot be read. It then reads EF.COM,
 * EF.SOD, EF.CVCA and the data groups. The SOD's list of hashed data groups decides which optional
 * groups are read, and DG14 and DG15 feed the Active Authentication check. Failures come back as a
 * failed Result, and an exception while reading files lengthens the shared chipTimeout for the
 * next call.
 */
package id.mob.apiclient.nfc

import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.util.Log

import id.mob.apiclient.extensions.nfc.checkAA
import id.mob.apiclient.extensions.nfc.doBAC
import id.mob.apiclient.extensions.nfc.doPACE
import id.mob.apiclient.models.documentdata.AuthData
import id.mob.apiclient.models.documentdata.ChipData
import id.mob.apiclient.models.documentdata.MIDDocument
import id.mob.apiclient.models.documentdata.OcrData
import id.mob.apiclient.models.exceptions.MIDNfcException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import net.sf.scuba.smartcards.CardService

import org.jmrtd.PassportService
import org.jmrtd.lds.CVCAFile
import org.jmrtd.lds.CardAccessFile
import org.jmrtd.lds.PACEInfo
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.getFile
import org.jmrtd.lds.requireFile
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
import org.jmrtd.lds.icao.MRZInfo
import org.jmrtd.protocol.PACEResult

/**
 * Holds no per-read state except chipTimeout, so every call to process shares that one value.
 */
object DocumentProcessor {

    private const val TAG = "PassportTagProcessor"

    /**
     * IsoDep timeout in milliseconds, starting at 30000; each read that throws inside the main try
     * adds 5000, so after two such failures the next call uses 40000.
     */
    var chipTimeout = 5000 * 6

    /**
     * Never throws for chip errors. Opening, authentication or file-read problems are returned as
     * Result.failure, and progress events go to readProgressCallback in the order the steps run.
     */
    suspend fun process(tag: Tag, mrzInfo: MRZInfo, readProgressCallback: ((ReadNfcStates) -> Unit)? = null): Result<MIDDocument> {

        // Runs on the IO dispatcher because every transceive with the chip blocks the calling
        // thread.
        return withContext(Dispatchers.IO) {

            /**
             * ///////////////////////////////////////////////////[ initialize ]//////////////////////////////////////////////////////
             */

            val startTime = System.currentTimeMillis()
            Log.d(TAG, "process: started at $startTime")

            /**
             * ///////////////////////////////////////////////////[ Reading NFC ]//////////////////////////////////////////////////////
             */

            Log.d(TAG, "MRZ received")

            // init ps passport & isoDep
            val isoDep = IsoDep.get(tag)
            // Set before opening the service so every command in this call uses the current,
            // possibly increased, timeout.
            isoDep.timeout = chipTimeout
            val cardService = CardService.getInstance(isoDep)
            // Uses the library's normal maximum transceive length and default block size for all
            // file reads below.
            val ps = PassportService(cardService, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, PassportService.DEFAULT_MAX_BLOCKSIZE, false, true)
            try {
                ps.open()
            } catch (e: Exception) {
                // Returns before the try/finally below, so close is not reached on this path and
                // chipTimeout is left unchanged.
                return@withContext Result.failure(e)
            }

            readProgressCallback?.invoke(ReadNfcStates.SCAN_STARTED)
            readProgressCallback?.invoke(ReadNfcStates.CHECK_SAC)

            // PACE is attempted only when EF.CardAccess lists a PACEInfo; otherwise sacResult
            // stays null and the code goes straight to BAC handling.
            val hasSac = checkForSac(ps)
            val sacResult: PACEResult? = if (hasSac) {
                try {
                    readProgressCallback?.invoke(ReadNfcStates.CHECK_PACE)
                    ps.doPACE(mrzInfo).also {
                        Log.d("NFC_READER", "PACE succeed")
                    }
                } catch (e: Exception) {
                    // A PACE error is logged and swallowed so that reading can still continue with
                    // BAC.
                    Log.e("NFC_READER", "PACE failed", e)
                    null
                }
            } else {
                Log.d("NFC_READER", "SAC failed")
                null
            }

            // Also used for applet selection, so the select command matches whether PACE secure
            // messaging is already in place.
            val isSacSucceeded = sacResult != null

            val nfcScope = CoroutineScope(Dispatchers.IO)

            try {
                // Select applet
                ps.sendSelectApplet(isSacSucceeded)

                readProgressCallback?.invoke(ReadNfcStates.READ_COM_FILE)

                var com: COMFile? = ps.getFile(PassportService.EF_COM)
                // ensureActive throws if the calling coroutine was cancelled; that exception lands
                // in the catch below like any read error.
                ensureActive()

                readProgressCallback?.invoke(ReadNfcStates.READ_COM_FILE)

                // EF.COM is treated as needing BAC when it cannot be read before authentication.
                val hasBac = com == null
                var bacSuccess = false

                // Because isSacSucceeded can only be true when hasSac is true, this reduces to
                // hasBac and no successful PACE. For example, a chip without PACEInfo whose EF.COM
                // read gives null runs BAC.
                if (hasBac && (!isSacSucceeded || !hasSac)) {
                    readProgressCallback?.invoke(ReadNfcStates.CHECK_BAC)
                    // A null BAC result ends the call with an auth failure; the finally block
                    // still closes the service.
                    ps.doBAC(mrzInfo) ?: return@withContext Result.failure(MIDNfcException.MIDNfcAuthException("BAC Auth failed"))
                    bacSuccess = true
                    Log.d("NFC_READER", "BAC succeed")
                }

                // Rereads EF.COM now that BAC or PACE has opened access; its type makes com
                // non-null from here on.
                if (com == null) {
                    com = ps.requireFile(PassportService.EF_COM)
                    ensureActive()
                    readProgressCallback?.invoke(ReadNfcStates.READ_COM_FILE)
                }

                // The SOD is required because its dataGroupHashes decide which optional data
                // groups are fetched below.
                val sod: SODFile = ps.requireFile(PassportService.EF_SOD)
                ensureActive()
                readProgressCallback?.invoke(ReadNfcStates.READ_SOD_FILE)

                val cvca: CVCAFile? = ps.getFile(PassportService.EF_CVCA)
                ensureActive()

                readProgressCallback?.invoke(ReadNfcStates.READ_CVCA_FILE)

                // Optional files
                var dg14: DG14File? = null
                // Keys of dataGroupHashes are data group numbers, so DG14 is read only when the
                // SOD lists a hash for group 14.
                if (sod.dataGroupHashes.contains(14)) {
                    dg14 = ps.requireFile(PassportService.EF_DG14)
                    ensureActive()
                    readProgressCallback?.invoke(ReadNfcStates.READ_DATAGROUP_14)
                }

                var dg15: DG15File? = null
                if (sod.dataGroupHashes.contains(15)) {
                    dg15 = ps.requireFile(PassportService.EF_DG15)
                    ensureActive()
                    readProgressCallback?.invoke(ReadNfcStates.READ_DATAGROUP_15)
                }


                // Active Authentication support is inferred only from the presence of DG15, which
                // holds the chip's public key.
                val isAASupported = dg15 != null
                // Passes DG14, which may be null, alongside DG15 and the SOD; when DG15 is absent
                // AA is reported as not passed without talking to the chip.
                val isAAPassed = if (dg15 != null) ps.checkAA(dg14, dg15, sod) else false

                readProgressCallback?.invoke(ReadNfcStates.CHECK_AA)

                // EAC support is inferred from DG14 being present.
                val isEACSupported = dg14 != null
                // Extended Access Control is not performed here (no terminal keys), so it never passes.
                val isEACPassed = false
                readProgressCallback?.invoke(ReadNfcStates.CHECK_EAC)




            // DG1 and DG2 are read for every document, without checking the SOD list.
            val dg1: DG1File = ps.requireFile(PassportService.EF_DG1)
            ensureActive()
            readProgressCallback?.invoke(ReadNfcStates.READ_DATAGROUP_1)

            val dg2: DG2File = ps.requireFile(PassportService.EF_DG2)
            ensureActive()
            readProgressCallback?.invoke(ReadNfcStates.READ_DATAGROUP_2)


                

                var dg3: DG3File? = null
                // With isEACPassed fixed at false, this block and the DG4 block are always
                // skipped, so dg3 and dg4 stay null.
                if (isEACPassed && sod.dataGroupHashes.contains(3)) {
                    dg3 = ps.getFile(PassportService.EF_DG3)
                    ensureActive()
                    readProgressCallback?.invoke(ReadNfcStates.READ_DATAGROUP_3)
                }

                var dg4: DG4File? = null
                if (isEACPassed && sod.dataGroupHashes.contains(4)) {
                    dg4 = ps.getFile(PassportService.EF_DG4)
                    ensureActive()
                    readProgressCallback?.invoke(ReadNfcStates.READ_DATAGROUP_4)
                }

                // Each remaining group from DG5 to DG16 follows the same pattern. It is fetched
                // only if the SOD lists it, cancellation is checked, and then its progress event
                // is sent.
                var dg5: DG5File? = null
                if (sod.dataGroupHashes.contains(5)) {
                    dg5 = ps.getFile(PassportService.EF_DG5)
                    ensureActive()
                    readProgressCallback?.invoke(ReadNfcStates.READ_DATAGROUP_5)
                }

                var dg6: DG6File? = null
                if (sod.dataGroupHashes.contains(6)) {
                    dg6 = ps.getFile(PassportService.EF_DG6)
                    ensureActive()
                    readProgressCallback?.invoke(ReadNfcStates.READ_DATAGROUP_6)
                }

                var dg7: DG7File? = null
                if (sod.dataGroupHashes.contains(7)) {
                    dg7 = ps.getFile(PassportService.EF_DG7)
                    ensureActive()
                    readProgressCallback?.invoke(ReadNfcStates.READ_DATAGROUP_7)
                }

                var dg8: DG8File? = null
                if (sod.dataGroupHashes.contains(8)) {
                    dg8 = ps.getFile(PassportService.EF_DG8)
                    ensureActive()
                    readProgressCallback?.invoke(ReadNfcStates.READ_DATAGROUP_8)
                }

                var dg9: DG9File? = null
                if (sod.dataGroupHashes.contains(9)) {
                    dg9 = ps.getFile(PassportService.EF_DG9)
                    ensureActive()
                    readProgressCallback?.invoke(ReadNfcStates.READ_DATAGROUP_9)
                }

                var dg10: DG10File? = null
                if (sod.dataGroupHashes.contains(10)) {
                    dg10 = ps.getFile(PassportService.EF_DG10)
                    ensureActive()
                    readProgressCallback?.invoke(ReadNfcStates.READ_DATAGROUP_10)
                }

                var dg11: DG11File? = null
                if (sod.dataGroupHashes.contains(11)) {
                    dg11 = ps.getFile(PassportService.EF_DG11)
                    ensureActive()
                    readProgressCallback?.invoke(ReadNfcStates.READ_DATAGROUP_11)
                }

                var dg12: DG12File? = null
                if (sod.dataGroupHashes.contains(12)) {
                    dg12 = ps.getFile(PassportService.EF_DG12)
                    ensureActive()
                    readProgressCallback?.invoke(ReadNfcStates.READ_DATAGROUP_12)
                }

                var dg13: DG13File? = null
                if (sod.dataGroupHashes.contains(13)) {
                    dg13 = ps.getFile(PassportService.EF_DG13)
                    ensureActive()
                    readProgressCallback?.invoke(ReadNfcStates.READ_DATAGROUP_13)
                }

                var dg16: DG16File? = null
                if (sod.dataGroupHashes.contains(16)) {
                    dg16 = ps.getFile(PassportService.EF_DG16)
                    ensureActive()
                    readProgressCallback?.invoke(ReadNfcStates.READ_DATAGROUP_16)
                }

                /**
                 * ///////////////////////////////////////////////////[ Build result ]//////////////////////////////////////////////////////
                 */

                val authData = AuthData(
                    isAASupported = isAASupported,
                    isAAPassed = isAAPassed,
                    isBACSupported = hasBac,
                    isBACPassed = bacSuccess,
                    isSACSupported = hasSac,
                    isSACPassed = sacResult != null,
                    isEACSupported = isEACSupported,
                    isEACPassed = isEACPassed
                )

                // Collects every file read above; groups that were skipped are passed as null.
                val passport = ChipData(
                    com = com,
                    cvca = cvca,
                    dg1 = dg1,
                    dg2 = dg2,
                    dg3 = dg3,
                    dg4 = dg4,
                    dg5 = dg5,
                    dg6 = dg6,
                    dg7 = dg7,
                    dg8 = dg8,
                    dg9 = dg9,
                    dg10 = dg10,
                    dg11 = dg11,
                    dg12 = dg12,
                    dg13 = dg13,
                    dg14 = dg14,
                    dg15 = dg15,
                    dg16 = dg16,
                    sod = sod,
                    authData = authData
                )

                // OCR data comes from the MRZ supplied by the caller, not from the DG1 read off
                // the chip.
                val ocr = OcrData(mrzInfo)

                val endTime = System.currentTimeMillis()
                val runTime = endTime - startTime

                Log.d(TAG, "process: end at $endTime")
                // Integer division truncates, so a run of 12,345 ms is logged as 12 seconds.
                Log.d(TAG, "process: total time running: ${runTime / 1000} seconds")

                return@withContext Result.success(MIDDocument(ocr, passport))
            } catch (e: Exception) {
                // Lengthens the IsoDep timeout used by the next call to process. No retry happens
                // here, and the caller must start a new read.
                chipTimeout += 5000
                nfcScope.cancel("NFC Read error!")
                return@withContext Result.failure(e)
            } finally {
                // Runs on success, on the BAC failure return and on any caught exception, so the
                // chip connection is released on every path through this try.
                ps.close()
            }
        }
    }

    /**
     * Reports whether the chip offers PACE by parsing EF.CardAccess and looking for any PACEInfo
     * entry.
     */
    private fun checkForSac(ps: PassportService): Boolean {
        return try {
            Log.d(TAG, "Inspecting card access file")
            val cardAccessFile = CardAccessFile(ps.getInputStream(PassportService.EF_CARD_ACCESS, PassportService.DEFAULT_MAX_BLOCKSIZE))
            cardAccessFile.securityInfos.any { it is PACEInfo }
        } catch (e: Exception) {
            // Check for sac failed
            Log.d(TAG, "DEBUG: failed to get card access file: ${e.message}")
            // A missing or unreadable EF.CardAccess counts as no PACE, which sends the caller down
            // the BAC path.
            false
        }
    }
}

package id.mob.apiclient.extensions.nfc

import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.util.ArrayList

import net.sf.scuba.smartcards.CardServiceException

import org.jmrtd.PassportService
import org.jmrtd.cert.CardVerifiableCertificate
import org.jmrtd.lds.CVCAFile
import org.jmrtd.lds.icao.MRZInfo
import org.jmrtd.protocol.EACCAResult
import org.jmrtd.protocol.EACTAResult
import org.jmrtd.protocol.PACEResult

@Throws(
    IOException::class,
    CardServiceException::class,
    GeneralSecurityException::class,
    IllegalArgumentException::class,
    NullPointerException::class
)
fun PassportService.midDoEACTA(
    mrzInfo: MRZInfo,
    cvcaFile: CVCAFile?,
    paceResult: PACEResult?,
    eaccaResult: EACCAResult?,
    cvcaKeyStores: List<KeyStore>
): List<EACTAResult> {
    // Both inputs are required; null raises NullPointerException as the declared throws list
    // states.
    if (cvcaFile == null) throw NullPointerException("CVCAFile is null")
    if (eaccaResult == null) throw NullPointerException("EACCAResult is null")
    val eactaResults = ArrayList<EACTAResult>()
    // The primary CA reference is tried first, then the alternate when the file has one.
    val possibleCVCAReferences = listOfNotNull(cvcaFile.caReference, cvcaFile.altCAReference)
    for (caReference in possibleCVCAReferences) {
        val eacCredentials = EACTAAuth.getEACCredentials(caReference, cvcaKeyStores)
        if (eacCredentials != null) {
            val privateKey = eacCredentials.privateKey
            val chain = eacCredentials.chain
            val terminalCerts = ArrayList<CardVerifiableCertificate>(chain.size)
            for (c in chain) {
                // Every chain entry must be a CardVerifiableCertificate or the cast throws.
                terminalCerts.add(c as CardVerifiableCertificate)
            }
            try {
                // Without PACE, the document number is passed to doEACTA in place of the PACE
                // result.
                val eactaResult: EACTAResult =
                    if (paceResult == null) doEACTA(
                        caReference,
                        terminalCerts,
                        privateKey,
                        null,
                        eaccaResult,
                        mrzInfo.documentNumber
                    ) else doEACTA(caReference, terminalCerts, privateKey, null, eaccaResult, paceResult)
                eactaResults.add(eactaResult)
                // Stops after the first success, so the list holds at most one result; a card
                // failure falls through to the next reference.
                break
            } catch (cse: CardServiceException) {
                cse.printStackTrace()
            }
        }
    }
    return eactaResults
}

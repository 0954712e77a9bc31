/*
 * Runs PACE with a key derived from the MRZ. It reads EF.CardAccess and takes the first
 * SecurityInfo it holds. If that entry is a PACEInfo, its OID and parameter ID drive doPACE. When
 * the first entry is not a PACEInfo, no PACE is attempted and the result is null.
 */
package id.mob.apiclient.extensions.nfc

import java.io.IOException
import java.io.InputStream
import java.security.GeneralSecurityException

import net.sf.scuba.smartcards.CardServiceException

import org.jmrtd.BACKey
import org.jmrtd.PACEKeySpec
import org.jmrtd.PassportService
import org.jmrtd.lds.CardAccessFile
import org.jmrtd.lds.PACEInfo
import org.jmrtd.lds.SecurityInfo
import org.jmrtd.lds.icao.MRZInfo
import org.jmrtd.protocol.PACEResult

@Throws(IOException::class, CardServiceException::class, GeneralSecurityException::class)
fun PassportService.doPACE(mrzInfo: MRZInfo): PACEResult? {
    var paceResult: PACEResult? = null
    var isCardAccessFile: InputStream? = null

    try {
        val bacKey: BACKey = BACKey(mrzInfo.getDocumentNumber(), mrzInfo.getDateOfBirth(), mrzInfo.getDateOfExpiry())
        val paceKey: PACEKeySpec = PACEKeySpec.createMRZKey(bacKey)
        isCardAccessFile = getInputStream(PassportService.EF_CARD_ACCESS, PassportService.DEFAULT_MAX_BLOCKSIZE)
        val cardAccessFile = CardAccessFile(isCardAccessFile)
        val securityInfos: Collection<SecurityInfo> = cardAccessFile.getSecurityInfos()
        // Only the first entry is examined. An empty collection makes next() throw
        // NoSuchElementException.
        val securityInfo: SecurityInfo = securityInfos.iterator().next()
        val paceInfos: MutableList<PACEInfo> = mutableListOf<PACEInfo>()
        if (securityInfo is PACEInfo) {
            paceInfos.add(securityInfo)
        }
        if (!paceInfos.isEmpty()) {
            val paceInfo: PACEInfo = paceInfos.iterator().next()
            paceResult = doPACE(
                paceKey,
                paceInfo.getObjectIdentifier(),
                PACEInfo.toParameterSpec(paceInfo.getParameterId()),
                paceInfo.getParameterId()
            )
        }
    } finally {
        // Closing in finally releases the CardAccess stream even when parsing or PACE throws.
        if (isCardAccessFile != null) isCardAccessFile.close()
    }
    return paceResult
}

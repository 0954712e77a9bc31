/*
 * Builds a BAC key from the MRZ document number, birth date and expiry date, then runs Basic
 * Access Control.
 */
package id.mob.apiclient.extensions.nfc

import net.sf.scuba.smartcards.CardServiceException

import org.jmrtd.BACKey
import org.jmrtd.PassportService
import org.jmrtd.lds.icao.MRZInfo
import org.jmrtd.protocol.BACResult

@Throws(CardServiceException::class)
fun PassportService.doBAC(mrzInfo: MRZInfo): BACResult? {
    return try {
        val bacKey: BACKey = BACKey(mrzInfo.getDocumentNumber(), mrzInfo.getDateOfBirth(), mrzInfo.getDateOfExpiry())
        doBAC(bacKey)
    } catch (e: Exception) {
        null
    }
}

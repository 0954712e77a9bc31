/*
 * Mutable holder for a single jmrtd MRZInfo value.
 */
package id.mob.apiclient.models.documentdata

import org.jmrtd.lds.icao.MRZInfo

data class OcrData (
    var mrz: MRZInfo
)

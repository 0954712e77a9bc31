/*
 * Gson body for creating a root identity, combining an OcrData object and a ChipData object under
 * the ocrData and chipData keys.
 */
package id.mob.apiclient.models.requests

import com.google.gson.annotations.SerializedName
import id.mob.apiclient.models.documentdata.ChipData
import id.mob.apiclient.models.documentdata.OcrData

data class MIDCreateRootIdentityRequest(
    @SerializedName("ocrData")
    val ocrData: OcrData,
    @SerializedName("chipData")
    val chipData: ChipData
)

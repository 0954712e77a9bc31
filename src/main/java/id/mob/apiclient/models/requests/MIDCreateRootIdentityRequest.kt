package id.mob.apiclient.models.requests

import com.google.gson.annotations.SerializedName
import id.mob.apiclient.models.documentdata.MIDChipData
import id.mob.apiclient.models.documentdata.MIDMachineReadableZone

/**
 * Pairs the MRZ read by OCR with the data read from the chip in one payload.
 */
data class MIDCreateRootIdentityRequest(
    @SerializedName("ocrData")
    val ocrData: MIDMachineReadableZone,
    @SerializedName("chipData")
    val chipData: MIDChipData
)

package id.mob.apiclient.models.documentdata

import com.google.gson.annotations.SerializedName

/**
 * A document as read: the MRZ that opened the chip and the files read from the chip.
 */
data class MIDDocument(
    @SerializedName("ocrData") val ocrData: OcrData,
    @SerializedName("chipData") val chipData: ChipData
)

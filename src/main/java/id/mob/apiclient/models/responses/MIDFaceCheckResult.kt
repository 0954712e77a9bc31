/*
 * Face check result made of an isSimilar flag and a Double similarity score, both mapped by Gson.
 */
package id.mob.apiclient.models.responses

import com.google.gson.annotations.SerializedName

data class MIDFaceCheckResult(
        @SerializedName("isSimilar")
        val isSimilar: Boolean,
        @SerializedName("similarity")
        val similarity: Double
) : MIDResponse

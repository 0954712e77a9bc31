/*
 * Liveness response holding a boolean status and a message, both mapped from JSON by Gson.
 */
package id.mob.apiclient.models.responses

import com.google.gson.annotations.SerializedName

class MIDDaonLivenessResponse(
        @SerializedName("status")
        val status: Boolean,
        @SerializedName("message")
        val message: String) : MIDResponse

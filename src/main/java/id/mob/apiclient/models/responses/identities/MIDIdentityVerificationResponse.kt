/*
 * Gson reads a verification outcome: a verified flag and an optional extra string.
 */
package id.mob.apiclient.models.responses.identities

import com.google.gson.annotations.SerializedName
import id.mob.apiclient.models.responses.MIDResponse

/**
 * A missing verified key reads as false.
 */
data class MIDIdentityVerificationResponse (
    @SerializedName("verified")
    val verified: Boolean,
    @SerializedName("additional")
    val additional: String? = null
) : MIDResponse

/*
 * Gson maps a JSON body into two lists: the passport attributes and the custom attributes that the
 * server requests for a derived identity.
 */
package id.mob.apiclient.models.responses.identities

import com.google.gson.annotations.SerializedName
import id.mob.apiclient.models.documentdata.MIDRequestedCustomAttribute
import id.mob.apiclient.models.documentdata.MIDRequestedPassportAttribute
import id.mob.apiclient.models.responses.MIDResponse

/**
 * Both lists are typed non-null, but Gson can leave a missing key as null.
 */
data class MIDDerivedIdentityAdditionalInfoResponse(
    @SerializedName("requestedPassportAttributes")
    val requestedPassportAttributes: List<MIDRequestedPassportAttribute>,
    @SerializedName("requestedCustomAttributes")
    val requestedCustomAttributes: List<MIDRequestedCustomAttribute>
) : MIDResponse

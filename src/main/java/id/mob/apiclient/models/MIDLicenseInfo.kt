/*
 * Holds license details (organization titles, optional base64 icon, trusted host and id) read from
 * JSON keys named like each property.
 */
package id.mob.apiclient.models

import com.google.gson.annotations.SerializedName
import id.mob.apiclient.models.responses.MIDResponse

/**
 * Only iconBase64 is nullable and defaulted; the other fields are non-null.
 */
data class MIDLicenseInfo(

    @SerializedName("orgTitle")
    val orgTitle: String,

    @SerializedName("subOrgTitle")
    val subOrgTitle: String,

    @SerializedName("iconBase64")
    val iconBase64: String? = null,

    @SerializedName("trustedHost")
    val trustedHost: String,

    @SerializedName("trustedId")
    val trustedId: String

) : MIDResponse

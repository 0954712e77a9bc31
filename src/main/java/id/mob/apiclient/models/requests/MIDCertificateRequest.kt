package id.mob.apiclient.models.requests

import com.google.gson.annotations.SerializedName

/**
 * A request for get certificate
 */
internal data class MIDCertificateRequest(
        @SerializedName("password") val password: String,
        @SerializedName("clientType") val clientType: String = "MOBILE_ANDROID",
        @SerializedName("appId") val appId: String = "Mob.Id.Client",
        @SerializedName("userId") val userId: String,
        @SerializedName("organization") val organization: String,
        @SerializedName("subOrganization") val subOrganization: String,
        @SerializedName("storageType") val storageType: String = "PKCS12",
        @SerializedName("targetOrg") val targetOrganization: String? = null,
        @SerializedName("targetSubOrg") val targetSubOrganization: String? = null
)

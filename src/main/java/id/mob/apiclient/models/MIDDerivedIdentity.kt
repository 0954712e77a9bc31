package id.mob.apiclient.models

import com.google.gson.annotations.SerializedName
import id.mob.apiclient.models.documentdata.MIDSignatureVerification

/**
 * An organization identity derived from the root identity, with the licence of the organization
 * that issued it and the data to verify its signature.
 */
data class MIDDerivedIdentity(
    @SerializedName("userId")
    val userId: String,
    @SerializedName("organizationName")
    val organizationName: String,
    @SerializedName("subOrganizationName")
    val subOrganizationName: String,
    @SerializedName("identity")
    val identity: String,
    @SerializedName("licenseInfo")
    val licenseInfo: MIDLicenseInfo,
    @SerializedName("signatureVerificationData")
    val signatureVerificationData: MIDSignatureVerification
)

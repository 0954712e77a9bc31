/*
 * Gson fills this from a JSON reply that carries an identity string, license info, a signature
 * check result and an optional extra string.
 */
package id.mob.apiclient.models.responses.identities

import com.google.gson.annotations.SerializedName
import id.mob.apiclient.models.MIDLicenseInfo
import id.mob.apiclient.models.documentdata.MIDSignatureVerification
import id.mob.apiclient.models.responses.MIDResponse

/**
 * The field signatureVerificationData is read from the JSON key verifySignatureResponse, not a key
 * of its own name.
 */
data class MIDDerivedIdentityResponse (
    @SerializedName("identity")
    val identity: String,
    @SerializedName("licenseInfo")
    val licenseInfo: MIDLicenseInfo,
    @SerializedName("verifySignatureResponse")
    val signatureVerificationData: MIDSignatureVerification,
    @SerializedName("additional")
    val additional: String? = null
) : MIDResponse

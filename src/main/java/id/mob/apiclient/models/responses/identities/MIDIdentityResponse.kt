/*
 * Gson maps a JSON reply that holds an identity string plus the signature and passport
 * verification results, with no optional field.
 */
package id.mob.apiclient.models.responses.identities

import com.google.gson.annotations.SerializedName
import id.mob.apiclient.models.documentdata.MIDPassportVerification
import id.mob.apiclient.models.documentdata.MIDSignatureVerification
import id.mob.apiclient.models.responses.MIDResponse

/**
 * As in MIDDerivedIdentityResponse, signatureVerificationData comes from the key
 * verifySignatureResponse.
 */
data class MIDIdentityResponse(
    @SerializedName("identity")
    val identity: String,
    @SerializedName("verifySignatureResponse")
    val signatureVerificationData: MIDSignatureVerification,
    @SerializedName("passportVerificationData")
    val passportVerificationData: MIDPassportVerification
) : MIDResponse

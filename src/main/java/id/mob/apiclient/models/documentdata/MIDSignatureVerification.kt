/*
 * Gson model bundling read-only sodFile, identitySignature and publicKey strings under JSON keys
 * of the same names.
 */
package id.mob.apiclient.models.documentdata

import com.google.gson.annotations.SerializedName

data class MIDSignatureVerification(
    @SerializedName("sodFile") val sodFile: String,
    @SerializedName("identitySignature") val identitySignature: String,
    @SerializedName("publicKey") val publicKey: String
)

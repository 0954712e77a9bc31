/*
 * Gson body for verifying an identity from identity, SOD and public key strings. The encoded field
 * has a default, so callers may omit it.
 */
package id.mob.apiclient.models.requests

import com.google.gson.annotations.SerializedName

data class MIDVerifyIdentityRequest(
    @SerializedName("identity")
    val identity: String,
    @SerializedName("sodFile")
    val sodFile: String,
    @SerializedName("publicKey")
    val publicKey: String,
    @SerializedName("encoded")
    val encoded: String = ""
)

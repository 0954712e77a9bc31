/*
 * Holds the Gson body for creating a derived identity: a core identity string, raw SOD bytes, an
 * encoded string, passport verification data, and lists of requested passport and custom
 * attributes. Equality and hashing are overridden so that the byte array counts by its content.
 * Both methods use the same five fields, so requests that are equal also hash alike.
 */
package id.mob.apiclient.models.requests

import com.google.gson.annotations.SerializedName
import id.mob.apiclient.models.documentdata.MIDPassportVerification
import id.mob.apiclient.models.documentdata.MIDRequestedCustomAttribute
import id.mob.apiclient.models.documentdata.MIDRequestedPassportAttribute

data class MIDCreateDerivedIdentityRequest(
    @SerializedName("coreIdentity")
    val coreIdentity: String,
    @SerializedName("sodFile")
    val sodFile: ByteArray,
    @SerializedName("encoded")
    val encoded: String,
    @SerializedName("passportVerificationData")
    val passportVerificationData: MIDPassportVerification,
    @SerializedName("passportFields")
    val requestedPassportAttributes: List<MIDRequestedPassportAttribute>,
    @SerializedName("customFields")
    val requestedCustomAttributes: List<MIDRequestedCustomAttribute>
) {
    // Compares the SOD file by content; passportVerificationData is not part of equality.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MIDCreateDerivedIdentityRequest

        if (coreIdentity != other.coreIdentity) return false
        if (!sodFile.contentEquals(other.sodFile)) return false
        if (requestedPassportAttributes != other.requestedPassportAttributes) return false
        if (requestedCustomAttributes != other.requestedCustomAttributes) return false
        if (encoded != other.encoded) return false

        return true
    }

    override fun hashCode(): Int {
        var result = coreIdentity.hashCode()
        // contentHashCode matches the contentEquals check in equals. An array's default hash is by
        // identity, which would give two equal requests different hashes and break lookups in
        // hash-based collections.
        result = 31 * result + sodFile.contentHashCode()
        result = 31 * result + encoded.hashCode()
        result = 31 * result + requestedPassportAttributes.hashCode()
        result = 31 * result + requestedCustomAttributes.hashCode()
        return result
    }
}

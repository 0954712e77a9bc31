package id.mob.apiclient.models.documentdata

import com.google.gson.annotations.SerializedName

/**
 * The checks a chip read passed: the passive authentication steps, then each access and
 * authentication protocol as supported / passed pairs.
 */
data class MIDPassportVerification(
    @SerializedName("sodSignatureValid") val sodSignatureValid: Boolean,
    @SerializedName("dataGroupsHashesValid") val dataGroupsHashesValid: Boolean,
    @SerializedName("documentSignerValid") val documentSignerValid: Boolean,
    @SerializedName("countrySignerValid") val countrySignerValid: Boolean,
    @SerializedName("aaSupported") val aaSupported: Boolean,
    @SerializedName("aaPassed") val aaPassed: Boolean,
    @SerializedName("bacSupported") val bacSupported: Boolean,
    @SerializedName("bacPassed") val bacPassed: Boolean,
    @SerializedName("caSupported") val caSupported: Boolean,
    @SerializedName("caPassed") val caPassed: Boolean,
    @SerializedName("eacSupported") val eacSupported: Boolean,
    @SerializedName("eacPassed") val eacPassed: Boolean
)

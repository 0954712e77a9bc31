/*
 * Gson model pairing an attribute type with a mutable value, read from the JSON keys type and
 * value.
 */
package id.mob.apiclient.models.documentdata

import com.google.gson.annotations.SerializedName

data class MIDRequestedPassportAttribute(
    @SerializedName("type") val requestedPassportAttribute: String,
    @SerializedName("value") var attributeValue: String
)

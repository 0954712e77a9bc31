/*
 * Gson model of one custom attribute, carrying fId, an AttributeType, a title and a value, all
 * mutable.
 */
package id.mob.apiclient.models.documentdata

import com.google.gson.annotations.SerializedName

data class MIDRequestedCustomAttribute(
    @SerializedName("fId") var fId: String,
    @SerializedName("type") var type: AttributeType,
    @SerializedName("title") var title: String,
    @SerializedName("value") var value: String
)

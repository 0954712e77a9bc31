/*
 * Requested custom field with an fid, type and title, plus a value that may be null;
 * MIDAbilitiesResponse.customFields holds these.
 */
package id.mob.apiclient.models.responses

import com.google.gson.annotations.SerializedName

data class MIDRequestedCustomField(
    @SerializedName("fid")
    val fid: String,
    @SerializedName("type")
    val type: String,
    @SerializedName("title")
    val title: String,
    @SerializedName("value")
    val value: String?
)

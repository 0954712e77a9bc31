/*
 * Gson-mapped response listing abilities; the passport attribute fields and custom fields lists
 * are nullable, because the JSON may omit them.
 */
package id.mob.apiclient.models.responses

import com.google.gson.annotations.SerializedName

data class MIDAbilitiesResponse(
        @SerializedName("abilities")
        val abilities: List<String>,
        @SerializedName("requestedPassportAttributesFields")
        val passportAttributes: List<String>?,
        @SerializedName("customFields")
        val customFields: List<MIDRequestedCustomField>?
) : MIDResponse

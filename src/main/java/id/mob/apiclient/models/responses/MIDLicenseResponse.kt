/*
 * Nullable license code; with no SerializedName, Gson reads it from the key code.
 */
package id.mob.apiclient.models.responses

data class MIDLicenseResponse(
        val code: String?
) : MIDResponse

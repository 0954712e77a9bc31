/*
 * Error response holding an error message and an exception type string, both read from JSON by
 * Gson.
 */
package id.mob.apiclient.models.responses

import com.google.gson.annotations.SerializedName

data class MIDError(
        @SerializedName("errorMessage")
        val errorMessage: String,
        @SerializedName("exceptionType")
        val exceptionType: String
) : MIDResponse

/*
 * Gson body for a log entry: a user id and an operation type.
 */
package id.mob.apiclient.models.requests

import com.google.gson.annotations.SerializedName

data class MIDCreateLogRequest(
    @SerializedName("userId")
    val userId: String,
    @SerializedName("operationType")
    val operationType: String
)

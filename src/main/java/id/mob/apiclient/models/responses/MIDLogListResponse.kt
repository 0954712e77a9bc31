/*
 * Holds the log records from the JSON key content and the flag from the key last, exposed as
 * isLast.
 */
package id.mob.apiclient.models.responses

import com.google.gson.annotations.SerializedName

import id.mob.apiclient.models.MIDLogRecord

data class MIDLogListResponse(
        @SerializedName("content")
        val logs: List<MIDLogRecord>,
        @SerializedName("last")
        val isLast: Boolean
) : MIDResponse

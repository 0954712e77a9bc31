/*
 * Response with the two flags fakePrint and fakeReplay, which Gson reads from JSON keys of the
 * same names.
 */
package id.mob.apiclient.models.responses

import com.google.gson.annotations.SerializedName

data class MIDColoringResponse(
        @SerializedName("fakePrint")
        val fakePrint: Boolean,
        @SerializedName("fakeReplay")
        val fakeReplay: Boolean
) : MIDResponse

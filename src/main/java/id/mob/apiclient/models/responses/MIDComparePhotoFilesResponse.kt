/*
 * Photo comparison response holding a count, a global flag and a list of Face entries, which is
 * null when absent.
 */
package id.mob.apiclient.models.responses

import com.google.gson.annotations.SerializedName

data class MIDComparePhotoFilesResponse(
        @SerializedName("count")
        val count: Int,
        @SerializedName("global")
        val global: Boolean,
        @SerializedName("faces")
        val faces: List<Face>?
) : MIDResponse

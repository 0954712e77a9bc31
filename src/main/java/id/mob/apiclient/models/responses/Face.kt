/*
 * Gson model of one face match, mapping the JSON keys result and similarityPercentage to matches
 * and similarity.
 */
package id.mob.apiclient.models.responses

import com.google.gson.annotations.SerializedName

data class Face (
        @SerializedName("dist")
        val dist: Double,
        @SerializedName("id")
        val id: String,
        @SerializedName("result")
        val matches: Boolean,
        @SerializedName("similarityPercentage")
        val similarity: Int)

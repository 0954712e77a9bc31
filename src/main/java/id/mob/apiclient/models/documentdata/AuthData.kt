package id.mob.apiclient.models.documentdata

import com.google.gson.annotations.SerializedName

/**
 * Which access and authentication protocols the chip offered and which of them succeeded.
 */
data class AuthData(
    @SerializedName("isAASupported") val isAASupported: Boolean,
    @SerializedName("isAAPassed") val isAAPassed: Boolean,
    @SerializedName("isBACSupported") val isBACSupported: Boolean,
    @SerializedName("isBACPassed") val isBACPassed: Boolean,
    @SerializedName("isSACSupported") val isSACSupported: Boolean,
    @SerializedName("isSACPassed") val isSACPassed: Boolean,
    @SerializedName("isEACSupported") val isEACSupported: Boolean,
    @SerializedName("isEACPassed") val isEACPassed: Boolean
)

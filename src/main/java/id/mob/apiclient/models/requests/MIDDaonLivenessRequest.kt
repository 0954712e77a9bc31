/*
 * Builds the liveness request body from SOD bytes and two images, serialized as livenessSelfie and
 * photoFromNFC. Each image is nested as format plus data.value. The constructor is private, so
 * instances come only from create, which sets both formats to image/jpeg.
 */
package id.mob.apiclient.models.requests

import com.google.gson.annotations.SerializedName

class MIDDaonLivenessRequest private constructor(
    @SerializedName("sodFile")
    val sodFile: ByteArray,
    @SerializedName("livenessSelfie")
    val selfieFile: ImageFile,
    @SerializedName("photoFromNFC")
    val templateFile: ImageFile
) {
    data class ImageFile(
        @SerializedName("format")
        val format: String,
        @SerializedName("data")
        val data: Data
    ) {
        data class Data(
            @SerializedName("value")
            val value: String
        )
    }

    companion object {
        /**
         * The selfie and template strings become the value fields unchanged; no encoding or
         * checking happens here.
         */
        fun create(sodFile: ByteArray, selfie: String, template: String): MIDDaonLivenessRequest {
            return MIDDaonLivenessRequest(
                sodFile,
                ImageFile("image/jpeg", ImageFile.Data(selfie)),
                ImageFile("image/jpeg", ImageFile.Data(template))
            )
        }
    }
}

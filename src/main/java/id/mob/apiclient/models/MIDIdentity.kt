package id.mob.apiclient.models

import android.graphics.Bitmap
import com.google.gson.annotations.SerializedName
import id.mob.apiclient.models.documentdata.MIDDocument
import id.mob.apiclient.models.responses.identities.MIDIdentityResponse

/**
 * The root identity: the chip document it was created from and the server's answer. Only these two
 * are kept as JSON; the photos are transient and are set from storage after Gson reads it back.
 */
data class MIDIdentity(
    @SerializedName("passport")
    val passport: MIDDocument,
    @SerializedName("identityCreateResponse")
    val identityCreateResponse: MIDIdentityResponse
) {
    @Transient
    var userPhotoBase64: String = ""

    @Transient
    var userPhoto: Bitmap? = null

    @Transient
    var passportPhotoBase64: String = ""

    @Transient
    var passportPhoto: Bitmap? = null

    @Transient
    var dataPagePhotoBase64: String = ""

    @Transient
    var dataPagePhoto: Bitmap? = null
}

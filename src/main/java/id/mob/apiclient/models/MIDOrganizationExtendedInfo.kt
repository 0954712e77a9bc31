package id.mob.apiclient.models

import android.graphics.Bitmap
import androidx.core.graphics.createBitmap
import id.mob.apiclient.extensions.base64ToBitmap
import kotlinx.coroutines.coroutineScope

data class MIDOrganizationExtendedInfo(
    val organizationName: String,
    private val organizationLogo: String? = null,
    val identityName: String,
    val identityString: String,
    val additionalInfo: Map<String, String>,
    val derivedIdentity: MIDDerivedIdentity
) {

    // Falls back to an empty 32x32 bitmap when there is no logo or it can't be decoded
    suspend fun getLogoBitmap(): Bitmap = coroutineScope {
        // The fallback is a transparent 32x32 ARGB_8888 bitmap, used when there is no logo or
        // decoding gives null.
        organizationLogo?.base64ToBitmap() ?: createBitmap(32, 32, Bitmap.Config.ARGB_8888)
    }
}

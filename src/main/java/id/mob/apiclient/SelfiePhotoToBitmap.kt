package id.mob.apiclient

import android.graphics.Bitmap

import id.mob.apiclient.extensions.base64ToBitmap

/**
 * Decodes this Base64 string as a selfie image bitmap; null when its bytes are not an image.
 */
suspend fun String.selfiePhotoToBitmap(): Bitmap? {
    return base64ToBitmap()
}

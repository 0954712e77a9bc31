/*
 * Stores the chip face image as Base64 and the SOD file's encoded bytes in secure storage.
 */
package id.mob.apiclient

import id.mob.apiclient.extensions.toBase64
import id.mob.apiclient.models.documentdata.MIDDocument

import org.jmrtd.lds.getFaceImage

internal suspend fun MIDApiClient.storeDocumentData(doc: MIDDocument) {
    // With no face image, null is stored.
    secureStorage.userElectronicPhotoString = doc.chipData.getFaceImage()?.toBase64()
    secureStorage.sodFile = doc.chipData.sod.encoded
}

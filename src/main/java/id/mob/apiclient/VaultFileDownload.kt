/*
 * Downloads a URL's bytes into the vault, reporting success or the caught exception through the
 * callback.
 */
package id.mob.apiclient

import android.util.Log

import id.mob.apiclient.vault.VaultFileDescriptor

import java.net.URL

suspend fun MIDApiClient.downloadToVault(
    url: URL,
    descriptor: VaultFileDescriptor,
    useExternalStorage: Boolean,
    callback: (Result<Boolean>) -> Unit
) {
    try {
        // readBytes holds the whole response in memory before storing it.
        url.readBytes().let {
            vaultStorage.storeFile(
                it,
                descriptor,
                rewriteExisting = true,
                externalEnabled = useExternalStorage
            )
        }
        // Reached only when neither the download nor storeFile threw.
        callback(Result.success(true))
    } catch (e: Exception) {
        Log.e("VAULT", e.message ?: "", e)

        callback(Result.failure(e))
    }
}

/*
 * Waits for the download-complete broadcast for one download id, then copies that download's bytes
 * into the client's vault storage and reports the outcome through the callback. Broadcasts with
 * another action or id are ignored. The file lookup runs on the receiving thread, while reading
 * and storing run in a new IO coroutine. Failures are logged and delivered as Result.failure, and
 * exceptions thrown by the callback itself are caught and logged.
 */
package id.mob.apiclient

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import id.mob.apiclient.models.exceptions.MIDVaultException
import id.mob.apiclient.vault.VaultFileDescriptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileInputStream

internal class VaultDownloadReceiver(
    private val taskId: Long,
    private val downloadManager: DownloadManager,
    private val callback: (Result<Boolean>) -> Unit,
    private val client: MIDApiClient,
    private val descriptor: VaultFileDescriptor,
    private val useExternalStorage: Boolean
): BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) return
        if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        // Completion broadcasts for other downloads also arrive here, so only the one whose id
        // equals taskId is handled.
        if (id != taskId) return
        // Only the path part of the returned URI is kept, and it is later opened as a plain
        // filesystem file; a null URI or path ends handling with a failure result.
        val fileName = downloadManager.getUriForDownloadedFile(taskId)?.path
        if (fileName == null) {
            try {
                Log.e("VAULT", "Downloaded file not found")
                callback(Result.failure(MIDVaultException("Downloaded file not found")))
            }
            catch (ex: Exception) {
                Log.e("VAULT", ex.message ?: "", ex)
            }
            return
        }

        // A fresh scope with a SupervisorJob is created for each matching broadcast and is never
        // cancelled here, so the read and store continue after onReceive returns.
        CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            // Reads the downloaded file and stores its content in the vault
            val file = File(fileName)
            if (!(file.exists() && file.isFile && file.canRead()))
            {
                try {
                    Log.e("VAULT", "Downloaded file not found")
                    callback(Result.failure(MIDVaultException("Downloaded file not found")))
                }
                catch (ex: Exception) {
                    Log.e("VAULT", ex.message ?: "", ex)
                }
                return@launch
            }
            try {
                // The whole file is buffered in memory in one array, sized from its length
                // converted to Int.
                val readData = ByteArray(file.length().toInt())
                FileInputStream(file).use { it.read(readData) }
                client.vaultStorage.storeFile(readData, descriptor, true, useExternalStorage)
                callback(Result.success(true))
            }
            catch (ex: Exception) {
                // Failures here are logged and reported; a callback that throws is only logged.
                Log.e("VAULT", ex.message ?: "", ex)
                try {
                    callback(Result.failure(ex))
                }
                catch (e: Exception) {
                    Log.e("VAULT", e.message ?: "", e)
                }
            }
        }
    }

}

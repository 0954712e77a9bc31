/*
 * Runs asyncVaultStorageFileList for the given owner and hands its list, or any thrown Exception,
 * to the callback as a Result.
 */
package id.mob.apiclient

import id.mob.apiclient.vault.OrganizationPair
import id.mob.apiclient.vault.VaultFileDescriptor

suspend fun MIDApiClient.vaultStorageFileList(callback: (Result<List<VaultFileDescriptor>>) -> Unit,
                                              owner: OrganizationPair?) {
    try {
        callback(Result.success(asyncVaultStorageFileList(owner)))
    }
    catch (ex: Exception) {
        callback(Result.failure(ex))
    }
}

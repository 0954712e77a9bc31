/*
 * Keeps an encrypted file vault: file bytes are encrypted and written under a vault subfolder of
 * external app storage, or of internal storage as a fallback. A JSON list of descriptors is kept
 * in SecureStorage, recording each file's size, plaintext checksum and local name. Store, wipe and
 * remove all follow the same steps: reload that list from SecureStorage, replace or drop the
 * entries matching the given descriptor, cache the result in an atomic reference and write it back
 * as JSON. Reads look for a file in the external folder first and then the internal one, decrypt
 * it, and accept it only when its checksum matches the descriptor. The VaultFileDescriptor
 * overloads of fileExists, getFileContent, wipeFileData and removeVaultFile first resolve the
 * stored internal descriptor and yield null or false when none is found.
 */
package id.mob.apiclient.vault

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import com.google.gson.reflect.TypeToken
import id.mob.apiclient.crypto.CryptUtils
import id.mob.apiclient.json.createGson
import id.mob.apiclient.models.SecureStorage
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The context supplier is called only during construction, while secureStorage is called anew on
 * every list read and write.
 */
internal class VaultStorage(
    context: () -> Context,
    private val secureStorage: () -> SecureStorage
) {
    private val gson = createGson()

    /**
     * This is null when Android reports no shared storage; then every lookup and write uses
     * internalFolder only.
     */
    private val storageFolder: File? = context().getExternalFilesDir(null)
    private val internalFolder: File = context().filesDir

    /**
     * Captures the generic List type so Gson can decode the stored JSON array into
     * FileDescriptorInternal entries.
     */
    private val storageTypeToken = object : TypeToken<List<FileDescriptorInternal>>() {}

    /**
     * Writers reset this from SecureStorage before editing it, so it mirrors the last saved list;
     * reads never use it and decode afresh instead.
     */
    private val currentStorageList = AtomicReference<List<FileDescriptorInternal>>(emptyList())

    init {
        // The list is loaded in the background on a supervised scope, so a failing decode does not
        // cancel other work, and until it finishes the cached list is empty. A write made meanwhile
        // has cached a newer list, which the load then leaves in place.
        CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
            val cached = currentStorageList.get()
            currentStorageList.compareAndSet(cached, decodeStorageList())
        }
    }

    /**
     * Decodes from SecureStorage on each call rather than using the cache. An entry passes only if
     * it belongs to owner (any owner when null), is not system when useSystem is false, and is not
     * hidden when useHidden is false; for example, the defaults keep system entries and drop
     * hidden ones.
     */
    internal suspend fun getDescriptorList(
        owner: OrganizationPair? = null,
        useSystem: Boolean = true,
        useHidden: Boolean = false
    ): List<FileDescriptorInternal> = withContext(Dispatchers.IO) {
        val list = decodeStorageList()
        list.filter {
            !(owner != null && it.owner != owner) &&
                !(!useSystem && it.system) &&
                !(!useHidden && it.hidden)
        }
    }

    /**
     * Returns the descriptors of the given owner's files, hidden ones excluded
     */
    internal suspend fun getVaultDescriptorList(owner: OrganizationPair? = null): List<VaultFileDescriptor> = withContext(Dispatchers.IO) {
        getDescriptorList(owner = owner).map {
            it.toFileDescriptor()
        }
    }

    /**
     * A missing stored list yields an empty list, and any Gson parsing exception propagates to the
     * caller.
     */
    private suspend fun decodeStorageList(): List<FileDescriptorInternal> = withContext(Dispatchers.IO) {
        val data = secureStorage().vaultList?.let { listStr ->
            gson.fromJson<List<FileDescriptorInternal>>(
                listStr,
                storageTypeToken.type
            )
        }
        return@withContext data ?: emptyList<FileDescriptorInternal>()
    }

    @Throws(FileAlreadyExistsException::class, SecurityException::class, IOException::class)
    internal suspend fun storeFile(
        content: ByteArray,
        descriptor: VaultFileDescriptor,
        rewriteExisting: Boolean = true,
        externalEnabled: Boolean = true
    ): Unit = withContext(Dispatchers.IO) {
        // A null result means the vault has no entry yet, so a fresh descriptor is built from the
        // caller's one.
        val existDescriptor = with(FileDescriptorInternal) { findFileDescriptor(descriptor) }
        val internalDescriptor = when {
            existDescriptor == null -> FileDescriptorInternal.emptyFileDescriptor(descriptor)
            rewriteExisting -> existDescriptor
            else -> {
                val file = getFile(descriptor = existDescriptor)
                if (file != null) {
                    throw FileAlreadyExistsException(file)
                }
                existDescriptor
            }
        }
        this@VaultStorage.writeFileToVault(
            descriptor = internalDescriptor,
            content = content,
            externalEnabled = externalEnabled
        )
    }

    internal suspend fun fileExists(descriptor: FileDescriptorInternal): Boolean = withContext(Dispatchers.IO) {
        fileExistsInternal(descriptor = descriptor)
    }

    internal suspend fun fileExists(descriptor: VaultFileDescriptor): Boolean = withContext(Dispatchers.IO) {
        with(FileDescriptorInternal) { findFileDescriptor(descriptor) }?.let { internalDescriptor ->
            fileExistsInternal(descriptor = internalDescriptor)
        } ?: false
    }

    // Without a parent the external folder is checked first, then the internal one
    private suspend fun fileExistsInternal(parent: File? = null, descriptor: FileDescriptorInternal): Boolean = withContext(Dispatchers.IO) {
        when {
            parent != null -> {
                // Both the subfolder and the file must exist and be of the right kind; a
                // descriptor without a local name never counts as existing.
                val folder = File(parent, VAULT_SUBDIR).takeIf { it.exists() && it.isDirectory }
                if (folder != null && descriptor.localFileName != null) {
                    val fileDesc = File(folder, descriptor.localFileName)
                    fileDesc.exists() && fileDesc.isFile
                } else {
                    false
                }
            }
            storageFolder != null -> {
                if (fileExistsInternal(parent = storageFolder, descriptor = descriptor)) {
                    return@withContext true
                }
                fileExistsInternal(parent = internalFolder, descriptor = descriptor)
            }
            else -> {
                fileExistsInternal(parent = internalFolder, descriptor = descriptor)
            }
        }
    }

    internal suspend fun validateFile(descriptor: FileDescriptorInternal): VaultFileStatus = withContext(Dispatchers.IO) {
        // Entries cleared by wipeFileData keep their descriptor with a null name, so they report
        // EMPTY rather than NOT_AVAILABLE.
        if (descriptor.localFileName.isNullOrEmpty()) {
            return@withContext VaultFileStatus.EMPTY
        }
        val content = getFileContent(descriptor = descriptor)
        if (content == null) {
            // A file that is there but does not decrypt to its checksum was altered.
            return@withContext if (getFile(descriptor = descriptor) != null) VaultFileStatus.CORRUPTED else VaultFileStatus.NOT_AVAILABLE
        }
        return@withContext when {
            // Example: a descriptor recording 12 bytes with decrypted content of 10 bytes gives
            // CORRUPTED.
            content.size != descriptor.fileSizeInBytes -> VaultFileStatus.CORRUPTED
            CryptUtils.checkSum(content) != descriptor.checkSum -> VaultFileStatus.CORRUPTED
            else -> VaultFileStatus.AVAILABLE
        }
    }

    @Throws(IllegalArgumentException::class)
    internal suspend fun validateFile(descriptor: VaultFileDescriptor): VaultFileStatus = withContext(Dispatchers.IO) {
        // Unlike the other lookup overloads, an unknown descriptor is an error here, not a null
        // result.
        val internalDescriptor = with(FileDescriptorInternal) { findFileDescriptor(descriptor) }
            ?: throw IllegalArgumentException("File ${descriptor.fileName} doesn't exist in the vault")
        return@withContext validateFile(internalDescriptor)
    }

    internal suspend fun getFileContent(descriptor: VaultFileDescriptor): ByteArray? = withContext(Dispatchers.IO) {
        with(FileDescriptorInternal) { findFileDescriptor(descriptor) }?.let { internalDescriptor ->
            getFileContent(descriptor = internalDescriptor)
        }
    }

    internal suspend fun getFileContent(descriptor: FileDescriptorInternal): ByteArray? = withContext(Dispatchers.IO) {
        getFile(descriptor = descriptor)?.run {
            // The whole encrypted file is read into memory before decryption.
            val data = FileInputStream(this).use {
                it.readBytes()
            }
            try {
                val content = CryptUtils.decrypt(data)
                val checkSum = CryptUtils.checkSum(content)
                // The checksum is taken over the decrypted bytes, matching what writeFileToVault
                // stores.
                return@withContext if (checkSum == descriptor.checkSum) { content } else { null }
            } catch (e: Exception) {
                Log.e(TAG, e.message ?: "", e)
                return@withContext null
            }
        }
    }

    // Without a parent the external folder is searched first, then the internal one
    private suspend fun getFile(parent: File? = null, descriptor: FileDescriptorInternal): File? = withContext(Dispatchers.IO) {
        when {
            parent != null -> {
                val folder = File(parent, VAULT_SUBDIR).takeIf { it.exists() && it.isDirectory }
                    ?: return@withContext null
                if (descriptor.localFileName.isNullOrEmpty()) return@withContext null
                File(folder, descriptor.localFileName).takeIf { it.exists() && it.isFile }
            }
            storageFolder != null -> {
                getFile(parent = storageFolder, descriptor = descriptor) ?: getFile(parent = internalFolder, descriptor = descriptor)
            }
            else -> {
                getFile(parent = internalFolder, descriptor = descriptor)
            }
        }
    }

    @SuppressLint("NewApi")
    @Throws(IOException::class, SecurityException::class)
    private suspend fun writeFileToVault(
        descriptor: FileDescriptorInternal,
        content: ByteArray,
        externalEnabled: Boolean = true
    ) = withContext(Dispatchers.IO) {
        // Empty content writes no file and keeps the descriptor as given, but its entry is still
        // saved to the list below.
        val internalDescriptor = when {
            content.isNotEmpty() -> {
                // An existing local name makes the write overwrite that same file; otherwise a
                // random UUID name with the vault extension is generated.
                val fileName = if (descriptor.localFileName.isNullOrEmpty()) {
                    val newName = UUID.randomUUID().toString()
                    "$newName.$VAULT_FILE_EXT"
                } else {
                    descriptor.localFileName
                }
                // The file goes to external storage only when allowed and available; reads check
                // external first, so a file written internally is still found through the
                // fallback.
                val storagePath = when {
                    externalEnabled && storageFolder != null -> storageFolder
                    else -> internalFolder
                }
                val folder = File(storagePath, VAULT_SUBDIR)
                // The mkdirs result is not checked; if the folder cannot be created, opening the
                // FileOutputStream throws an IOException instead.
                folder.mkdirs()
                val fileObj = File(folder, fileName)
                val cipher = CryptUtils.encrypt(content)
                FileOutputStream(fileObj).use {
                    it.write(cipher)
                    it.flush()
                }
                // Size and checksum describe the plaintext, not the ciphertext written to disk.
                descriptor.copy(
                    fileSizeInBytes = content.size,
                    checkSum = CryptUtils.checkSum(content),
                    localFileName = fileName
                )
            }
            else -> descriptor
        }
        // Reloading first makes the edit apply to the saved list rather than a stale cache.
        // Entries matching the passed descriptor by sameFileDescriptor are removed and the updated
        // one is appended, so a list [a, b] where b matches becomes [a, b'].
        currentStorageList.set(decodeStorageList())
        val list = currentStorageList.updateAndGet {
            val newList = it.filterNot { e -> e.sameFileDescriptor(descriptor) }.toMutableList()
            newList.add(internalDescriptor)
            newList
        }
        secureStorage().vaultList = gson.toJson(list)
        internalDescriptor
    }

    internal suspend fun wipeFileData(descriptor: FileDescriptorInternal): FileDescriptorInternal = withContext(Dispatchers.IO) {
        try {
            // Deletion errors are only logged and a false result from delete is ignored; the entry
            // is cleared either way.
            getFile(descriptor = descriptor)?.delete()
        } catch (e: Exception) {
            Log.e(TAG, e.message ?: "", e)
        }
        // The entry stays in the list with no local name, so later lookups find the descriptor but
        // no file.
        val internalDescriptor = descriptor.copy(localFileName = null)
        currentStorageList.set(decodeStorageList())
        val list = currentStorageList.updateAndGet {
            val newList = it.filterNot { e -> e.sameFileDescriptor(descriptor) }.toMutableList()
            newList.add(internalDescriptor)
            newList
        }
        secureStorage().vaultList = gson.toJson(list)
        internalDescriptor
    }

    internal suspend fun wipeFileData(descriptor: VaultFileDescriptor): FileDescriptorInternal? = withContext(Dispatchers.IO) {
        with(FileDescriptorInternal) { findFileDescriptor(descriptor) }?.let { internalDescriptor ->
            this@VaultStorage.wipeFileData(descriptor = internalDescriptor)
        }
    }

    internal suspend fun removeVaultFile(descriptor: FileDescriptorInternal): List<FileDescriptorInternal> = withContext(Dispatchers.IO) {
        // Wiping first deletes the file and saves an entry with no name; the reload below then
        // drops that entry along with any other match, and the remaining list is returned.
        this@VaultStorage.wipeFileData(descriptor = descriptor)
        currentStorageList.set(this@VaultStorage.decodeStorageList())
        val list = currentStorageList.updateAndGet {
            it.filterNot { e -> e.sameFileDescriptor(descriptor) }.toMutableList()
        }
        secureStorage().vaultList = gson.toJson(list)
        list
    }

    internal suspend fun removeVaultFile(descriptor: VaultFileDescriptor): List<FileDescriptorInternal>? = withContext(Dispatchers.IO) {
        with(FileDescriptorInternal) { findFileDescriptor(descriptor) }?.let { internalDescriptor ->
            this@VaultStorage.removeVaultFile(descriptor = internalDescriptor)
        }
    }

    /**
     * The subfolder name is used under both storage roots; the extension is appended only to
     * generated file names.
     */
    companion object {
        private const val TAG = "VaultStorage"
        private const val VAULT_SUBDIR = "vault_files"
        private const val VAULT_FILE_EXT = "vef"
    }
}

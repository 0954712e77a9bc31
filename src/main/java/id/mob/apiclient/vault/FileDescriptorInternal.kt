package id.mob.apiclient.vault

import android.os.Parcel
import android.os.Parcelable
import java.util.Date
import kotlinx.parcelize.Parcelize

/**
 * Class describing files kept/to be kept by [VaultStorage]
 *
 * Its raw and editable version is [VaultFileDescriptor]
 */
@Parcelize
data class FileDescriptorInternal(
    /**
     * Organization to which this file belongs
     */
    val owner: OrganizationPair,


    /**
     * Title of owner organization (not significant for identification)
     */
    val ownerTitle: String,

    /**
     * file id within owner organization
     */
    val fileId: String,

    /**
     * "index" string for file
     */
    val fileIndex: String,

    /**
     * date of creation
     */
    val timeStamp: Date,

    /**
     * file revision
     */
    val revision: Int,

    /**
     * file name (like in external storage)
     */
    val fileName: String,

    /**
     * file type
     */
    val mimeType: String,

    /**
     * file description, empty by default
     */
    val description: String = "",

    /**
     * file size, 0 while absent
     */
    val fileSizeInBytes: Int = 0,

    /**
     * for checking equality of files with same revision, empty for dummy
     */
    val checkSum: String = "",

    /**
     * if file is in internal storage, its short name is here
     */
    val localFileName: String? = null,

    /**
     * URL the file is cached from
     */
    val sourceURL: String = "",

    /**
     * File is shared(kept)/pre-installed by nature or designer of the app
     *
     * It is not to be kept in other org. collection and is identified by source organization.
     */
    val system: Boolean = false,

    /**
     * Internally kept (downloaded) file; record created just to fix file existence/size during download.
     * Not interesting for anything else
     */
    val hidden: Boolean = false,


    ): Parcelable {

    /**
     * OUTWORLD is subset - cut extra user information (and internal data as well) from this
     */
    internal fun toFileDescriptor() = VaultFileDescriptor(owner, ownerTitle, fileId, fileIndex, timeStamp, revision,
        fileName, mimeType, description, sourceURL)

    /**
     * Whether [other] describes the same file (same owner and file id)
     */
    internal fun sameFileDescriptor(other: FileDescriptorInternal): Boolean  = this.owner == other.owner && this.fileId == other.fileId

    /**
     * The lookups are suspend extensions on VaultStorage, so they can only be called from a
     * coroutine with a storage receiver in scope.
     */
    companion object {

        /**
         * Build internal descriptor from [descriptor] with the given local file data
         */
        internal fun emptyFileDescriptor(descriptor: VaultFileDescriptor,
                                         fileSizeInBytes: Int = 0,
                                         checkSum: String = "",
                                         localFileName: String? = null,
        ): FileDescriptorInternal {
            // Every field that VaultFileDescriptor carries is copied unchanged, so
            // toFileDescriptor() on the result gives back an equal set of public fields.
            // The result is never system or hidden; fileSizeInBytes defaults to 0 and checkSum to
            // empty, so a record built without local data reads as absent, dummy content.
            return FileDescriptorInternal(owner = descriptor.owner, ownerTitle = descriptor.ownerTitle, fileId = descriptor.fileId, fileIndex
                = descriptor.fileIndex, timeStamp = descriptor.timeStamp, revision = descriptor.revision,
                fileName = descriptor.fileName,
                mimeType = descriptor.mimeType,
                description = descriptor.description,
                fileSizeInBytes = fileSizeInBytes,
                checkSum = checkSum,
                localFileName = localFileName,
                sourceURL = descriptor.sourceURL,
                system = false,
                hidden  = false
            )
        }


        /**
         * Stored internal version of [descriptor], or an empty one built from it if none is stored
         */
        internal suspend fun VaultStorage.fromFileDescriptor(descriptor: VaultFileDescriptor): FileDescriptorInternal {
            // Looks up by owner and file id only, so a stored record with a different revision or
            // checksum is still returned in place of the new descriptor's values.
            return findFileDescriptor(descriptor.owner, descriptor.fileId) ?:
                    emptyFileDescriptor(descriptor)
        }


            /**
             * Find internal version of [descriptor] if exist
             */
        internal suspend fun VaultStorage.findFileDescriptor(descriptor: VaultFileDescriptor): FileDescriptorInternal? {
            // Same identity rule as sameFileDescriptor: owner plus file id, ignoring revision,
            // name and timestamp.
            return this.findFileDescriptor(descriptor.owner, descriptor.fileId)
        }

        /**
         * Find descriptor just by its id, if defined
         */
        internal suspend fun VaultStorage.findFileDescriptor(owner: OrganizationPair, fileId: String): FileDescriptorInternal? {
            // Linear scan of the owner's whole list; if several entries share the file id, only
            // the first one in list order is returned, and an owner with no list entries gives
            // null.
            return getDescriptorList(owner)
                .firstOrNull{ descriptor -> descriptor.fileId == fileId}
        }

    }

}

/*
 * Holds metadata for one vault file and its owning organization pair, with defaults for any
 * omitted fields.
 */
package id.mob.apiclient.vault

import androidx.annotation.Size
import java.util.Calendar
import java.util.Date

/**
 * fileIndex defaults to fileId, and timeStamp to the current time at construction.
 */
data class VaultFileDescriptor(
    val owner: OrganizationPair,
    val ownerTitle: String,
    @Size(min = 1) val fileId: String,
    @Size(min = 1) val fileIndex: String = fileId,
    val timeStamp: Date = Calendar.getInstance().time,
    val revision: Int = 0,
    @Size(min = 1) val fileName: String,
    @Size(min = 1) val mimeType: String,
    val description: String = "",
    val sourceURL: String = ""
)

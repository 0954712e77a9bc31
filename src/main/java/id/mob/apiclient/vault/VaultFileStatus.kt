/*
 * Lists the four states a vault file's status can take.
 */
package id.mob.apiclient.vault

enum class VaultFileStatus {
    EMPTY,
    AVAILABLE,
    NOT_AVAILABLE,
    CORRUPTED
}

/*
 * Keeps values in a private SharedPreferences file, encrypting each one with CryptUtils and
 * storing the ciphertext as Base64 text. Typed properties map to fixed keys through
 * PreferenceField and all go through storeDataField and getDataField. Assigning null deletes a
 * key, and a missing or unreadable entry reads back as null. Certificates share the file under
 * CERTIFICATE_PREFIX plus an alias, and removeAllCertificates and wipeData split the file by that
 * prefix.
 */
package id.mob.apiclient.models

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.annotation.Size
import id.mob.apiclient.crypto.CryptUtils
import java.util.Base64
import java.util.UUID

internal class SecureStorage(context: () -> Context) {
    /**
     * The context function is invoked once, here at construction, to open the preferences file.
     */
    private val storage: SharedPreferences =
        context().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Only the key strings appear in the file, so changing one leaves data already written under
     * the old key unreachable.
     */
    private enum class PreferenceField(val key: String) {
        USER_ID("MID_DATA_USER_ID"),
        DATA_SOD_FILE("MID_DATA_SOD_FILE"),
        DATA_ROOT_IDENTITY("MID_DATA_ROOT_IDENTITY"),
        DATA_USER_ELECTRONIC_PHOTO("DATA_USER_ELECTRONIC_PHOTO"),
        DATA_USER_SCANNED_PHOTO("DATA_DATA_USER_SCANNED_PHOTO"),
        DATA_DOCUMENT_PHOTO("MID_DATA_DOCUMENT_PHOTO"),
        DATA_DOCUMENT_SECOND_PHOTO("MID_DATA_DOCUMENT_SECOND_PHOTO"),
        ORGANIZATION_IDENTITY_LIST("ORGANIZATION_IDENTITY_LIST"),
        VAULT_FILES_LIST("VAULT_FILES_LIST"),
    }

    internal var rootIdentityString: String?
        get() = getDataField(PreferenceField.DATA_ROOT_IDENTITY)
        set(value) = storeDataField(PreferenceField.DATA_ROOT_IDENTITY, value)

    internal var userElectronicPhotoString: String?
        get() = getDataField(PreferenceField.DATA_USER_ELECTRONIC_PHOTO)
        set(value) = storeDataField(PreferenceField.DATA_USER_ELECTRONIC_PHOTO, value)

    internal var userScannedPhotoString: String?
        get() = getDataField(PreferenceField.DATA_USER_SCANNED_PHOTO)
        set(value) = storeDataField(PreferenceField.DATA_USER_SCANNED_PHOTO, value)

    internal var documentPhotoString: String?
        get() = getDataField(PreferenceField.DATA_DOCUMENT_PHOTO)
        set(value) = storeDataField(PreferenceField.DATA_DOCUMENT_PHOTO, value)

    internal var documentSecondPhotoString: String?
        get() = getDataField(PreferenceField.DATA_DOCUMENT_SECOND_PHOTO)
        set(value) = storeDataField(PreferenceField.DATA_DOCUMENT_SECOND_PHOTO, value)

    internal var organizationIdentityList: String?
        get() = getDataField(PreferenceField.ORGANIZATION_IDENTITY_LIST)
        set(value) = storeDataField(PreferenceField.ORGANIZATION_IDENTITY_LIST, value)

    internal var vaultList: String?
        get() = getDataField(PreferenceField.VAULT_FILES_LIST)
        set(value) = storeDataField(PreferenceField.VAULT_FILES_LIST, value)

    /**
     * With no readable stored id, the first read generates a random UUID and persists it so later
     * reads return the same value; an entry that fails to decrypt is also treated as missing and
     * replaced.
     */
    internal val userId: String
        get() {
            var uid = getDataField(PreferenceField.USER_ID)
            if (uid == null) {
                uid = UUID.randomUUID().toString()
                storeDataField(PreferenceField.USER_ID, uid)
            }
            return uid
        }

    /**
     * The bytes are Base64-encoded before storeDataField encrypts and encodes again, so reading
     * must undo both layers, and a failure in either yields null.
     */
    internal var sodFile: ByteArray?
        get() {
            val base64 =
                getDataField(PreferenceField.DATA_SOD_FILE) ?: return null
            return try {
                Base64.getDecoder().decode(base64)
            } catch (e: Exception) {
                null
            }
        }
        set(data) {
            val base64 = data?.let { Base64.getEncoder().encodeToString(it) }
            storeDataField(PreferenceField.DATA_SOD_FILE, base64)
        }

    /**
     * apply writes to disk asynchronously, but the in-memory preferences are updated at once, so a
     * getter called right afterwards sees the new value.
     */
    private fun storeDataField(field: PreferenceField, value: String?) {
        val editor = storage.edit()

        if (value != null) {
            val encrypted = CryptUtils.encrypt(value.encodeToByteArray())
            val base64 = Base64.getEncoder().encodeToString(encrypted)

            editor.putString(field.key, base64)
        } else {
            editor.remove(field.key)
        }
        editor.apply()
    }

    /**
     * Base64 and decryption failures are logged at debug level and returned as null, the same
     * result as an absent key.
     */
    private fun getDataField(field: PreferenceField): String? {
        val base64 = storage.getString(field.key, null) ?: return null

        try {
            val encrypted = Base64.getDecoder().decode(base64)
            val plainBytes = CryptUtils.decrypt(encrypted)
            return plainBytes.decodeToString()
        } catch (ex: Exception) {
            Log.d("Storage: ", ex.message ?: "", ex)
            return null
        }
    }

    /**
     * Unlike data fields, certificates are written with the synchronous commit, whose boolean
     * result is ignored.
     */
    internal fun saveCertificate(@Size(min = 1) alias: String, certificate: String) {
        val editor = storage.edit()
        val encrypted = CryptUtils.encrypt(certificate.encodeToByteArray())
        val base64 = Base64.getEncoder().encodeToString(encrypted)
        editor.putString(CERTIFICATE_PREFIX + alias, base64)
        editor.commit()
    }

    internal fun getCertificate(@Size(min = 1) alias: String): String? {
        val base64 = storage.getString(CERTIFICATE_PREFIX + alias, null) ?: return null
        try {
            val encrypted = Base64.getDecoder().decode(base64)
            val plainBytes = CryptUtils.decrypt(encrypted)
            return plainBytes.decodeToString()
        } catch (ex: Exception) {
            Log.d("Storage: ", ex.message ?: "", ex)
            return null
        }
    }

    internal fun removeCertificate(@Size(min = 1) alias: String) {
        val editor = storage.edit()
        editor.remove(CERTIFICATE_PREFIX + alias)
        editor.commit()
    }

    /**
     * The matching keys are collected from a snapshot of all entries and then removed through one
     * editor in a single commit.
     */
    internal fun removeAllCertificates() {
        val editor = storage.edit()
        val keys = storage.all.keys
        val certificates = keys.filter { it.startsWith(CERTIFICATE_PREFIX) }
        for (key in certificates) {
            editor.remove(key)
        }
        editor.commit()
    }

    // Removes every stored entry except certificates.
    internal fun wipeData() {
        val editor = storage.edit()
        val keys = storage.all.keys
        // This also removes the user id, so the next userId read generates a new UUID.
        val data = keys.filterNot { it.startsWith(CERTIFICATE_PREFIX) }
        for (key in data) {
            editor.remove(key)
        }
        editor.commit()
    }

    companion object {
        private const val PREFERENCES_NAME = "MID_SECURE_STORAGE"

        /**
         * Both bulk removals treat any key starting with this text as a certificate, so data field
         * keys must not begin with it.
         */
        private const val CERTIFICATE_PREFIX = "CERTIFICATE_"
    }
}

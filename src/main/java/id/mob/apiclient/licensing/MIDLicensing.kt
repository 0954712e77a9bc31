package id.mob.apiclient.licensing

import id.mob.apiclient.crypto.CryptUtils
import id.mob.apiclient.models.MIDApiAbilities
import id.mob.apiclient.models.MIDLicenseInfo
import id.mob.apiclient.models.SecureStorage
import id.mob.apiclient.models.exceptions.MIDLicenseException
import id.mob.apiclient.models.requests.MIDCertificateRequest
import id.mob.apiclient.network.MIDNetwork
import java.security.cert.X509Certificate

/**
 * The licence check. The client certificates come from the licence server in exchange for the
 * organization password and are kept in SecureStorage; the abilities of the root licence are kept
 * in memory and are empty until the licence server grants some.
 */
internal class MIDLicensing(
    private val network: () -> MIDNetwork,
    private val storage: () -> SecureStorage,
    private val organizationName: String,
    private val subOrganizationName: String,
    private val password: String
) {
    @Volatile
    private var abilities: List<MIDApiAbilities> = emptyList()

    /**
     * Makes sure the root certificate is kept, then loads the abilities of the root licence. Any
     * refusal reaches the callback as a MIDLicenseException and leaves no ability granted.
     */
    fun checkRootCertificate(callback: (Result<Boolean>) -> Unit) {
        obtainCertificate(ROOT_CERTIFICATE_ALIAS, null, null) { certificate ->
            certificate.onFailure { callback(Result.failure(it)) }
            certificate.onSuccess {
                network().getLicenseAbilities { response ->
                    abilities = response.getOrNull()?.abilities.toAbilities()
                    callback(response.map { true }.licenseFailure())
                }
            }
        }
    }

    fun isAbilityAvailable(ability: MIDApiAbilities): Boolean = abilities.contains(ability)

    fun getAbilities(): List<MIDApiAbilities> = abilities

    /**
     * Makes sure the certificate of the target organization is kept, asking the licence server for
     * it with the root certificate when it is not.
     */
    fun checkDerivedCertificate(
        organizationName: String, subOrganizationName: String,
        callback: (Result<Boolean>) -> Unit
    ) {
        obtainCertificate(getOrganizationAlias(organizationName, subOrganizationName), organizationName, subOrganizationName) {
            callback(it.map { true })
        }
    }

    fun isOrganizationAbilityAvailable(
        organizationName: String, subOrganizationName: String, ability: MIDApiAbilities,
        callback: (Result<Boolean>) -> Unit
    ) {
        network().getOrganizationLicenseAbilities(getOrganizationAlias(organizationName, subOrganizationName)) { response ->
            callback(response.map { it.abilities.toAbilities().contains(ability) }.licenseFailure())
        }
    }

    fun getOrganizationAlias(organizationName: String, subOrganizationName: String): String =
        "$organizationName#$subOrganizationName"

    fun getOrganizationLicenseInfo(
        organizationName: String, subOrganizationName: String,
        callback: (Result<MIDLicenseInfo>) -> Unit
    ) {
        checkDerivedCertificate(organizationName, subOrganizationName) { certificate ->
            certificate.onFailure { callback(Result.failure(it)) }
            certificate.onSuccess {
                network().getLicenseInfo(getOrganizationAlias(organizationName, subOrganizationName)) {
                    callback(it.licenseFailure())
                }
            }
        }
    }

    fun getRequestedPassportAttributesFields(
        organizationName: String, subOrganizationName: String,
        callback: (Result<List<String>>) -> Unit
    ) {
        checkDerivedCertificate(organizationName, subOrganizationName) { certificate ->
            certificate.onFailure { callback(Result.failure(it)) }
            certificate.onSuccess {
                network().getDerivedPassportAttributes(getOrganizationAlias(organizationName, subOrganizationName)) {
                    callback(it.licenseFailure())
                }
            }
        }
    }

    /**
     * A kept certificate is used while it is valid; otherwise a new one is asked for. The root one
     * is asked for from the sign-in service, an organization's one (with a target) from the licence
     * server with the root certificate.
     */
    private fun obtainCertificate(
        alias: String, targetOrganization: String?, targetSubOrganization: String?,
        callback: (Result<String>) -> Unit
    ) {
        val kept = runCatching {
            (CryptUtils.loadKeyStore(storage(), alias)?.getCertificate(CryptUtils.CLIENT_ENTRY) as X509Certificate).checkValidity()
            storage().getCertificate(alias)
        }.getOrNull()
        if (kept != null) {
            callback(Result.success(kept))
            return
        }
        network().getCertificate(
            MIDCertificateRequest(
                password = password, userId = storage().userId,
                organization = organizationName, subOrganization = subOrganizationName,
                targetOrganization = targetOrganization, targetSubOrganization = targetSubOrganization
            )
        ) { result ->
            result.onSuccess { storage().saveCertificate(alias, it) }
            callback(result.licenseFailure())
        }
    }

    private fun List<String>?.toAbilities(): List<MIDApiAbilities> =
        orEmpty().mapNotNull { name -> MIDApiAbilities.entries.firstOrNull { it.name == name } }

    private fun <T> Result<T>.licenseFailure(): Result<T> =
        recoverCatching { throw MIDLicenseException(it.message ?: "License check failed") }

    companion object {
        /**
         * Password of the PKCS12 keystores the licence server issues.
         */
        val REMOTE_KS_PASS: CharArray = "mobid".toCharArray()

        private const val ROOT_CERTIFICATE_ALIAS = "MobIdSignedCertificate"
    }
}

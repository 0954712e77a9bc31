package id.mob.apiclient.extensions.nfc

import android.util.Log

import id.mob.apiclient.nfc.EACCredentials

import java.security.GeneralSecurityException
import java.security.Key
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Security
import java.security.cert.Certificate
import java.util.Arrays
import java.util.Collections

import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.jmrtd.cert.CVCPrincipal
import org.jmrtd.cert.CardVerifiableCertificate

/**
 * Loading the object registers the BouncyCastle provider once so CV certificates and keys can be
 * read from the key stores.
 */
internal object EACTAAuth {

    private val TAG = EACTAAuth::class.java.simpleName
    private val IS_PKIX_REVOCATION_CHECKING_ENABLED = false

    init {
        Security.addProvider(BouncyCastleProvider())
    }

    @Throws(GeneralSecurityException::class)
    fun getEACCredentials(caReference: CVCPrincipal, cvcaStores: List<KeyStore>): EACCredentials? {
        for (cvcaStore in cvcaStores) {
            val eacCredentials: EACCredentials? = getEACCredentials(caReference, cvcaStore)
            if (eacCredentials != null) {
                return eacCredentials
            }
        }
        return null
    }

    @Throws(GeneralSecurityException::class)
    fun getEACCredentials(caReference: CVCPrincipal?, cvcaStore: KeyStore): EACCredentials? {

        // Fails with IllegalArgumentException on a null reference.
        require(caReference != null) { "CA reference cannot be null" }

        var privateKey: PrivateKey? = null
        var chain: Array<Certificate>? = null

        val aliases: List<String> = Collections.list(cvcaStore.aliases())

        for (alias in aliases) {

            // A private key entry is returned at once when its chain holds a certificate issued
            // under the CA reference; entries are read with an empty password.
            if (cvcaStore.isKeyEntry(alias)) {
                val key: Key? = cvcaStore.getKey(alias, "".toCharArray())
                if (key is PrivateKey) {
                    privateKey = key
                    chain = cvcaStore.getCertificateChain(alias)
                    if (chain.orEmpty().none { (it as? CardVerifiableCertificate)?.authorityReference == caReference }) continue
                    return EACCredentials(privateKey, chain!!)
                } else {
                    Log.w(TAG, "skipping non-private key " + alias)
                }
            } else if (cvcaStore.isCertificateEntry(alias)) {
                val certificate: Certificate? = cvcaStore.getCertificate(alias)
                // Assumes every certificate entry is card-verifiable; any other type throws
                // ClassCastException.
                val cvCert: CardVerifiableCertificate = certificate as CardVerifiableCertificate
                val ar: CVCPrincipal = cvCert.authorityReference
                val hr: CVCPrincipal = cvCert.holderReference
                if (caReference == ar) {
                    // The matching certificate's holder reference is used as the alias of the key
                    // and chain to use for terminal authentication.
                    chain = cvcaStore.getCertificateChain(hr.name)
                    val key: Key? = cvcaStore.getKey(hr.name, "".toCharArray())
                    if (key !is PrivateKey) {
                        continue
                    }
                    privateKey = key
                    Log.i(TAG, "found a key, privateKey = " + privateKey)
                    return EACCredentials(privateKey, chain!!)
                }
            } else if (privateKey == null || chain == null) {
                Log.e(TAG, "null chain or key for entry " + alias + ": chain = " + Arrays.toString(chain) + ", privateKey = " + privateKey)
            }
        }
        return null
    }
}

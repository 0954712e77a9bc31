/*
 * Runs EAC Terminal Authentication. Terminal credentials, meaning a private key and its
 * certificate chain, are looked up in CVCA key stores by the CA reference from the chip's CVCA
 * file. Those credentials are then passed to PassportService.doEACTA. EACTAAuth does the lookup,
 * and midDoEACTA tries each CA reference in turn. It passes either the PACE result or, without
 * one, the MRZ document number. The BouncyCastle provider is registered when EACTAAuth is first
 * used.
 */
package id.mob.apiclient.extensions.nfc

import android.util.Log

import id.mob.apiclient.nfc.EACCredentials

import java.io.IOException
import java.security.GeneralSecurityException
import java.security.Key
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Security
import java.security.cert.Certificate
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections

import net.sf.scuba.smartcards.CardServiceException

import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.jmrtd.PassportService
import org.jmrtd.cert.CVCPrincipal
import org.jmrtd.cert.CardVerifiableCertificate
import org.jmrtd.lds.CVCAFile
import org.jmrtd.lds.icao.MRZInfo
import org.jmrtd.protocol.EACCAResult
import org.jmrtd.protocol.EACTAResult
import org.jmrtd.protocol.PACEResult

internal object EACTAAuth {

    private val TAG = EACTAAuth::class.java.simpleName
    private val IS_PKIX_REVOCATION_CHECKING_ENABLED = false

    /**
     * Runs once, on first access to the object, before any credential lookup.
     */
    init {
        Security.addProvider(BouncyCastleProvider())
    }

    /**
     * Stores are searched in list order, and the first one that yields credentials wins. An empty
     * list, or no match in any store, gives null.
     */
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

        // Aliases are copied into a list so they can be iterated in the store's enumeration order.
        val aliases: List<String> = Collections.list(cvcaStore.aliases())

        for (alias in aliases) {

            // A private key entry is returned at once when its chain holds a certificate issued
            // under the CA reference; entries are read with an empty password.
            if (cvcaStore.isKeyEntry(alias)) {
                val key: Key? = cvcaStore.getKey(alias, "".toCharArray())
                if (key is PrivateKey) {
                    privateKey = key
                    chain = cvcaStore.getCertificateChain(alias)
                    // The key is used only if some CardVerifiableCertificate in its chain has this
                    // authority reference; otherwise scanning continues. privateKey and chain
                    // still keep the skipped values.
                    if (chain.orEmpty().none { (it as? CardVerifiableCertificate)?.authorityReference == caReference }) continue
                    return EACCredentials(privateKey, chain!!)
                } else {
                    Log.w(TAG, "skipping non-private key " + alias)
                }
            } else if (cvcaStore.isCertificateEntry(alias)) {
                val certificate: Certificate? = cvcaStore.getCertificate(alias)
                // A certificate entry that is not a CardVerifiableCertificate makes this cast
                // throw ClassCastException, which ends the whole lookup.
                val cvCert: CardVerifiableCertificate = certificate as CardVerifiableCertificate
                val ar: CVCPrincipal = cvCert.authorityReference
                val hr: CVCPrincipal = cvCert.holderReference
                if (caReference == ar) {
                    // The matching key must be stored under an alias equal to the certificate
                    // holder's name. If no private key is found there, the next alias is tried.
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

@Throws(
    IOException::class,
    CardServiceException::class,
    GeneralSecurityException::class,
    IllegalArgumentException::class,
    NullPointerException::class
)
/**
 * Returns at most one result. The list is empty when no credentials match or every attempt fails
 * with CardServiceException.
 */
fun PassportService.midDoEACTA(
    mrzInfo: MRZInfo,
    cvcaFile: CVCAFile?,
    paceResult: PACEResult?,
    eaccaResult: EACCAResult?,
    cvcaKeyStores: List<KeyStore>
): List<EACTAResult> {
    // Missing inputs are reported as NullPointerException with a message, before any lookup
    // starts.
    if (cvcaFile == null) throw NullPointerException("CVCAFile is null")
    if (eaccaResult == null) throw NullPointerException("EACCAResult is null")
    val eactaResults = ArrayList<EACTAResult>()
    // The primary CA reference is tried first, then the alternate when the file has one.
    val possibleCVCAReferences = listOfNotNull(cvcaFile.caReference, cvcaFile.altCAReference)
    for (caReference in possibleCVCAReferences) {
        val eacCredentials = EACTAAuth.getEACCredentials(caReference, cvcaKeyStores)
        if (eacCredentials != null) {
            val privateKey = eacCredentials.privateKey
            val chain = eacCredentials.chain
            val terminalCerts = ArrayList<CardVerifiableCertificate>(chain.size)
            for (c in chain) {
                terminalCerts.add(c as CardVerifiableCertificate)
            }
            try {
                // Without PACE, the document number from the MRZ is passed; with PACE, its result
                // is passed instead.
                val eactaResult: EACTAResult =
                    if (paceResult == null) doEACTA(
                        caReference,
                        terminalCerts,
                        privateKey,
                        null,
                        eaccaResult,
                        mrzInfo.documentNumber
                    ) else doEACTA(caReference, terminalCerts, privateKey, null, eaccaResult, paceResult)
                eactaResults.add(eactaResult)
                // Stops after the first success. A CardServiceException is only printed, and the
                // next reference is then tried.
                break
            } catch (cse: CardServiceException) {
                cse.printStackTrace()
            }
        }
    }
    return eactaResults
}

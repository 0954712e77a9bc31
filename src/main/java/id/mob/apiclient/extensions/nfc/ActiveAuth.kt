/*
 * Runs ICAO Active Authentication: a random 8-byte challenge is sent to the chip through doAA, and
 * the chip's signed response is checked against the DG15 public key. checkAA chooses the signature
 * and digest algorithms. RSA keys use the fixed ISO 9796-2 defaults, while EC keys take theirs
 * from DG14. verifyAAResult then checks the response in the way that fits the key type. A missing
 * DG15 or SOD returns false, and any exception raised while verifying also yields false.
 */
package id.mob.apiclient.extensions.nfc

import java.math.BigInteger
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.interfaces.RSAPublicKey
import javax.crypto.Cipher

import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.jmrtd.PassportService
import org.jmrtd.Util
import org.jmrtd.lds.ActiveAuthenticationInfo
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.DG14File
import org.jmrtd.lds.icao.DG15File

/**
 * The RSA defaults use ISO 9796-2 signatures with SHA-1, and they are replaced only when the key
 * is EC.
 */
private const val DEFAULT_SIGNATURE_ALGORITHM = "SHA1WithRSA/ISO9796-2"
private const val DEFAULT_DIGEST_ALGORITHM = "SHA1"
private const val ECDSA_SIGNATURE_ALGORITHM = "SHA256withECDSA"
private const val CIPHER_TRANSFORMATION = "RSA/NONE/NoPadding"
/**
 * SHA-1 digest size in bytes; the RSA path rejects any digest of another length.
 */
private const val RSA_DIGEST_LENGTH = 20
private const val CHALLENGE_LENGTH = 8

/**
 * The SOD's digest algorithms go to doAA for building the command, while the algorithms chosen
 * here are used only to verify the response.
 */
fun PassportService.checkAA(dg14File: DG14File?, dg15File: DG15File?, sodFile: SODFile?): Boolean {

    if (dg15File == null || sodFile == null) return false

    var digestAlgorithm: String = DEFAULT_DIGEST_ALGORITHM
    var signatureAlgorithm: String = DEFAULT_SIGNATURE_ALGORITHM
    val publicKey = dg15File.publicKey
    val algorithm = publicKey.algorithm

    // EC keys carry no fixed scheme, so the signature algorithm comes from the first
    // ActiveAuthenticationInfo in DG14; with none present, or no DG14, the check fails.
    if (algorithm.startsWith("EC", true)) {
        val secInfos = dg14File?.securityInfos.orEmpty()
        val aaInfos = secInfos.filterIsInstance<ActiveAuthenticationInfo>()
        if (aaInfos.isEmpty()) return false
        val aaInfo = aaInfos[0]
        val signatureAlgorithmOID = aaInfo.signatureAlgorithmOID
        signatureAlgorithm = ActiveAuthenticationInfo.lookupMnemonicByOID(signatureAlgorithmOID)
        digestAlgorithm = Util.inferDigestAlgorithmFromSignatureAlgorithm(signatureAlgorithm)
    }

    // A fresh random challenge on each call ties the response to this session.
    val challenge = ByteArray(CHALLENGE_LENGTH)
    SecureRandom().nextBytes(challenge)

    val aaResult = doAA(publicKey, sodFile.digestAlgorithm, sodFile.signerInfoDigestAlgorithm, challenge)
    return verifyAAResult(publicKey, digestAlgorithm, signatureAlgorithm, challenge, aaResult.response)
}

/**
 * Returns false for key types other than RSA and EC, and whenever setup or verification throws.
 */
private fun verifyAAResult(publicKey: PublicKey, digestAlgorithm: String, signatureAlgorithm: String,
                                   challenge: ByteArray, aaResponse: ByteArray): Boolean {
    try {
        if (publicKey is RSAPublicKey) {
            val rsaDigest = MessageDigest.getInstance(digestAlgorithm)
            val rsaSignature = Signature.getInstance(signatureAlgorithm, BouncyCastleProvider())
            val rsaCipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
            rsaCipher.init(Cipher.DECRYPT_MODE, publicKey)
            rsaSignature.initVerify(publicKey)

            val digestLength = rsaDigest.digestLength
            if (digestLength != RSA_DIGEST_LENGTH) {
                return false
            }

            // Raw RSA with no padding, applied with the public key, recovers the message
            // representative. Util.recoverMessage then extracts the recoverable part M1 using the
            // 20-byte digest length. The ISO 9796-2 signature is verified over M1 followed by the
            // challenge.
            val nonSignedData = rsaCipher.doFinal(aaResponse)
            val m1 = Util.recoverMessage(digestLength, nonSignedData)
            rsaSignature.update(m1)
            rsaSignature.update(challenge)
            return rsaSignature.verify(aaResponse)
        } else if (publicKey is ECPublicKey) {
            val ecdsaAASignature = Signature.getInstance(ECDSA_SIGNATURE_ALGORITHM)

            // The SHA256withECDSA instance is reused when its name matches the DG14 mnemonic;
            // otherwise a verifier is created for that mnemonic.
            val plainAASignature: Signature = if (signatureAlgorithm == ecdsaAASignature.algorithm) {
                ecdsaAASignature
            } else {
                Signature.getInstance(signatureAlgorithm)
            }

            plainAASignature.initVerify(publicKey)
            plainAASignature.update(challenge)
            // The chip returns r and s as two equal halves. For example, a 64-byte response gives
            // r from bytes 0–31 and s from bytes 32–63. Both are re-encoded as a DER SEQUENCE of
            // two INTEGERs, the form JCA ECDSA verifiers accept.
            val keySize = aaResponse.size / 2
            val r: BigInteger = Util.os2i(aaResponse, 0, keySize)
            val s: BigInteger = Util.os2i(aaResponse, keySize, keySize)
            val derSequence = arrayOfNulls<ASN1Encodable>(2)
            derSequence[0] = ASN1Integer(r)
            derSequence[1] = ASN1Integer(s)
            val rsEncoded: ByteArray = DERSequence(derSequence).encoded
            return plainAASignature.verify(rsEncoded)
        }

        /* The public key was of an unknown type. */
        return false
    } catch (iae: IllegalArgumentException) {
        return false
    } catch (e: GeneralSecurityException) {
        return false
    }
}

// Stand-in for an ePassport's contactless chip (the ICAO 9303 LDS applet), a device that can't be
// had here. It is a plain chip: no BAC, PACE or EAC. A run gives it an MRZ and a face image (JPEG
// bytes); it builds EF.COM, DG1 (the MRZ), DG2 (the face) and an EF.SOD holding their SHA-256
// hashes, signed with a document-signer key and certificate it makes, all with jmrtd's classes.
// A run may add other data groups (their encoded files, hashed into the SOD too) and an Active
// Authentication key pair (RSA): DG15 then holds its public key, and INTERNAL AUTHENTICATE signs
// a random M1 and the reader's challenge under ISO 9796-2 (partial recovery, SHA-1).
// It answers the APDUs a reader sends over ISO-DEP: SELECT of the applet by AID, SELECT of a file
// by id, READ BINARY (B0: offset in P1-P2; B1: offset in a 54 object, answer in a 53 object).
// What it lacks (EF.CardAccess, EF.CVCA, other data groups) answers 6A82, as such a chip does.
// A run puts it in the reader's field (inField), where the IsoDep shadow of the tests reaches it.
package standin

import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.util.Date
import javax.imageio.ImageIO
import net.sf.scuba.data.Gender
import net.sf.scuba.smartcards.CommandAPDU
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.jmrtd.lds.LDSFile
import org.jmrtd.lds.LDSFileUtil
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG15File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.MRZInfo
import org.jmrtd.lds.iso19794.FaceImageInfo
import org.jmrtd.lds.iso19794.FaceInfo

class PassportChipStandIn(mrz: MRZInfo, faceJpeg: ByteArray, private val aaKey: KeyPair? = null,
                          otherGroups: Map<Int, ByteArray> = emptyMap()) {
    val sod: SODFile
    private val files: Map<Int, ByteArray>
    private var appletSelected = false
    private var selected: ByteArray? = null

    init {
        val dg1 = DG1File(mrz)
        val picture = ImageIO.read(ByteArrayInputStream(faceJpeg))
        val face = FaceImageInfo(
            Gender.UNSPECIFIED, FaceImageInfo.EyeColor.UNSPECIFIED, 0, 0, 0, intArrayOf(0, 0, 0), intArrayOf(0, 0, 0),
            FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24,
            FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM, 0, 0, emptyArray(), picture.width, picture.height,
            ByteArrayInputStream(faceJpeg), faceJpeg.size, FaceImageInfo.IMAGE_DATA_TYPE_JPEG
        )
        val dg2 = DG2File(listOf(FaceInfo(listOf(face))))
        val groups = mapOf(1 to dg1.encoded, 2 to dg2.encoded) + otherGroups +
            listOfNotNull(aaKey?.let { 15 to DG15File(it.public).encoded })
        val com = COMFile("1.7", "4.0.0", groups.keys.map { LDSFileUtil.lookupTagByDataGroupNumber(it) }.toIntArray())
        val signer = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val sha256 = { bytes: ByteArray -> MessageDigest.getInstance("SHA-256").digest(bytes) }
        sod = SODFile("SHA-256", "SHA256withRSA", groups.mapValues { sha256(it.value) }, signer.private, certificate(signer))
        files = groups.mapKeys { 0x0100 + it.key } + mapOf(0x011E to com.encoded, 0x011D to sod.encoded)
    }

    /** The response APDU (data and status word) to a command APDU. */
    @Synchronized
    fun transceive(bytes: ByteArray): ByteArray {
        val apdu = CommandAPDU(bytes)
        return when {
            apdu.ins == 0xA4 && apdu.p1 == 0x04 ->
                if (apdu.data.contentEquals(APPLET_AID)) OK.also { appletSelected = true; selected = null } else NOT_FOUND
            apdu.ins == 0xA4 && apdu.p1 == 0x02 -> {
                val fid = apdu.data.fold(0) { id, b -> (id shl 8) or (b.toInt() and 0xFF) }
                // Before the applet is selected only the master file's EFs are there: this chip has none.
                selected = if (appletSelected) files[fid] else null
                if (selected != null) OK else NOT_FOUND
            }
            apdu.ins == 0xB0 && apdu.p1 < 0x80 -> read((apdu.p1 shl 8) or apdu.p2, apdu.ne) { it }
            apdu.ins == 0xB1 -> {
                val offset = apdu.data.drop(2).fold(0) { o, b -> (o shl 8) or (b.toInt() and 0xFF) }
                // The answer, 53 tag and length included, fits in Ne bytes.
                read(offset, if (apdu.ne - 2 < 0x80) apdu.ne - 2 else apdu.ne - 3) { byteArrayOf(0x53) + berLength(it.size) + it }
            }
            apdu.ins == 0xB0 -> byteArrayOf(0x6A, 0x81.toByte())
            apdu.ins == 0x88 && aaKey != null -> internalAuthenticate(aaKey, apdu.data) + OK
            else -> byteArrayOf(0x6D, 0x00)
        }
    }

    private fun read(offset: Int, length: Int, wrap: (ByteArray) -> ByteArray): ByteArray {
        val file = selected ?: return byteArrayOf(0x69, 0x86.toByte())
        if (offset >= file.size) return byteArrayOf(0x6B, 0x00)
        return wrap(file.copyOfRange(offset, minOf(file.size, offset + length))) + OK
    }

    /** M1 fills what the signature recovers: the key's size less the header, SHA-1 digest and trailer. */
    private fun internalAuthenticate(key: KeyPair, challenge: ByteArray): ByteArray {
        val m1 = ByteArray((key.public as RSAPublicKey).modulus.bitLength() / 8 - 22)
        SecureRandom().nextBytes(m1)
        return Signature.getInstance("SHA1withRSA/ISO9796-2", BouncyCastleProvider())
            .run { initSign(key.private); update(m1 + challenge); sign() }
    }

    private fun berLength(n: Int) = if (n < 0x80) byteArrayOf(n.toByte()) else byteArrayOf(0x81.toByte(), n.toByte())

    private fun certificate(keys: KeyPair): X509Certificate {
        val name = X500Name("CN=Document Signer Stand-in, C=UT")
        val now = System.currentTimeMillis()
        val holder = JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), Date(now - 86_400_000L),
            Date(now + 3_650L * 86_400_000L), name, keys.public)
            .build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private))
        return JcaX509CertificateConverter().getCertificate(holder)
    }

    companion object {
        /** The chip in the reader's field, if any. */
        @Volatile
        var inField: PassportChipStandIn? = null

        private val APPLET_AID = byteArrayOf(0xA0.toByte(), 0x00, 0x00, 0x02, 0x47, 0x10, 0x01)
        private val OK = byteArrayOf(0x90.toByte(), 0x00)
        private val NOT_FOUND = byteArrayOf(0x6A, 0x82.toByte())
    }
}

/*
 * Builds the state that the gateway tests would otherwise get from the licence and a chip read. A
 * client gets a PKCS12 keystore in its secure storage, with a fresh EC key certified by the CA in
 * ServerStandIn's ca.p12. The face bitmaps and a jmrtd chip document supply the photos and data
 * groups. certify issues every X.509 certificate here, both for the client keystore and for the
 * document's self-signed signer. createRootIdentity sends a document through MIDNetwork and stores
 * the result as JSON in secure storage, where the client's own root identity calls then find it.
 */
package id.mob.apiclient

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import id.mob.apiclient.extensions.toByteArray
import id.mob.apiclient.licensing.MIDLicensing
import id.mob.apiclient.models.MIDIdentity
import id.mob.apiclient.models.documentdata.AuthData
import id.mob.apiclient.models.documentdata.ChipData
import id.mob.apiclient.models.documentdata.MIDDocument
import id.mob.apiclient.models.documentdata.OcrData
import id.mob.apiclient.network.MIDNetwork
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import net.sf.scuba.data.Gender
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.jmrtd.lds.LDSFile
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.MRZInfo
import org.jmrtd.lds.iso19794.FaceImageInfo
import org.jmrtd.lds.iso19794.FaceInfo
import standin.ServerStandIn

/** Test data for the gateway jobs: the state the licence and a chip read would leave. */
internal object GatewayData {
    /**
     * Organization and sub-organization that IdentityJobsTest uses for the derived identity and
     * its keystore alias.
     */
    const val ORG = "bank"
    const val SUB = "branch"

    /** A started client holding the root client keystore, as the licence would have kept it. */
    fun client(): MIDApiClient = TestHost.client().also { keepClientKeystore(it, "MobIdSignedCertificate", TestHost.ORG, TestHost.SUB) }

    /**
     * The network gets its keys and user data through this lambda, from the given client's secure
     * storage.
     */
    fun network(client: MIDApiClient) = MIDNetwork { client.secureStorage }

    /** A PKCS12 client keystore (entry "mobid") whose key is certified by the stand-in's CA for org / sub. */
    fun keepClientKeystore(client: MIDApiClient, alias: String, org: String, sub: String) {
        // Both the CA certificate and its private key sit under the alias "ca" in ca.p12.
        val ca = ServerStandIn.keyStore("ca.p12")
        val caCert = ca.getCertificate("ca") as X509Certificate
        // Each call makes a new P-256 key pair, so every kept keystore has a key of its own.
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        // The subject carries the storage's userId as CN and org and sub as O and OU.
        val cert = certify("CN=${client.secureStorage.userId}, O=$org, OU=$sub", keys.public,
            caCert.subjectX500Principal.name, ca.getKey("ca", ServerStandIn.PASSWORD.toCharArray()) as PrivateKey, "SHA256withECDSA")
        val store = KeyStore.getInstance("PKCS12").apply {
            // load(null) starts an empty store, which must be done before any entry is set.
            load(null)
            // The chain runs from the leaf to the CA, and the key is protected with the same
            // password that the store is saved with.
            setKeyEntry("mobid", keys.private, MIDLicensing.REMOTE_KS_PASS, arrayOf(cert, caCert))
        }
        val bytes = ByteArrayOutputStream().also { store.store(it, MIDLicensing.REMOTE_KS_PASS) }.toByteArray()
        // The keystore is kept as Base64 text under the given alias: the root alias from client()
        // or an organization alias.
        client.secureStorage.saveCertificate(alias, Base64.getEncoder().encodeToString(bytes))
    }

    private fun certify(subject: String, key: PublicKey, issuer: String, signer: PrivateKey, algorithm: String): X509Certificate {
        val now = System.currentTimeMillis()
        // The serial is the current time in ms; validity starts one day back, so the certificate
        // is already valid, and runs 365 days ahead.
        val builder = JcaX509v3CertificateBuilder(X500Name(issuer), BigInteger.valueOf(now), Date(now - DAY), Date(now + 365 * DAY), X500Name(subject), key)
        // Signs the certificate with the signer key and turns the Bouncy Castle holder into a JCA
        // certificate.
        return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder(algorithm).build(signer)))
    }

    /** A drawn face; other = true draws another person on another background. */
    fun face(other: Boolean = false): Bitmap = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888).apply {
        val canvas = Canvas(this)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // The two faces differ in background, shape and where the eyes and mouth sit; the selfie
        // and liveness tests need that to get a mismatch.
        canvas.drawColor(if (other) Color.rgb(40, 40, 90) else Color.rgb(225, 230, 235))
        paint.color = if (other) Color.rgb(250, 220, 190) else Color.rgb(205, 160, 130)
        if (other) canvas.drawRect(20f, 150f, 220f, 310f, paint) else canvas.drawOval(50f, 50f, 190f, 250f, paint)
        paint.color = Color.BLACK
        canvas.drawCircle(if (other) 70f else 95f, if (other) 200f else 130f, 12f, paint)
        canvas.drawCircle(if (other) 170f else 145f, if (other) 200f else 130f, 12f, paint)
        canvas.drawRect(if (other) 60f else 95f, if (other) 260f else 200f, if (other) 180f else 145f, if (other) 270f else 210f, paint)
    }

    /** A document as a chip read gives it, made with jmrtd: DG1 from the MRZ, DG2 with the JPEG face, COM, an SOD signed by a throwaway key. */
    fun chipDocument(face: Bitmap, documentNumber: String = "L898902C3"): MIDDocument {
        // Only the document number varies; the other MRZ fields stay fixed, so two documents
        // differ only in that field.
        val mrz = MRZInfo.createTD3MRZInfo("P", "UTO", "ERIKSSON", "ANNA MARIA", documentNumber, "UTO", "740812", Gender.FEMALE, "320415", "")
        val jpeg = face.toByteArray()
        val image = FaceImageInfo(Gender.FEMALE, FaceImageInfo.EyeColor.UNSPECIFIED, 0, 0, 0, intArrayOf(0, 0, 0), intArrayOf(0, 0, 0),
            FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24, FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM,
            0, 0, arrayOf(), face.width, face.height, jpeg.inputStream(), jpeg.size, FaceImageInfo.IMAGE_DATA_TYPE_JPEG)
        val dg1 = DG1File(mrz)
        val dg2 = DG2File(listOf(FaceInfo(listOf(image))))
        // COM lists only DG1 and DG2, the two groups that are built and hashed.
        val com = COMFile("1.7", "4.0.0", intArrayOf(LDSFile.EF_DG1_TAG, LDSFile.EF_DG2_TAG))
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        // Issuer and subject are the same name and the certificate is signed with its own key, so
        // the document signer is self-signed.
        val signer = certify("CN=Document Signer, C=UT", keys.public, "CN=Document Signer, C=UT", keys.private, "SHA256withECDSA")
        val sha = MessageDigest.getInstance("SHA-256")
        // Hashes are keyed by data group number (1 and 2) and taken over the encoded files, so
        // they match the DG1 and DG2 passed with them.
        val sod = SODFile("SHA-256", "SHA256withECDSA", mapOf(1 to sha.digest(dg1.encoded), 2 to sha.digest(dg2.encoded)), keys.private, signer)
        // Only COM, DG1, DG2 and the SOD are set; every other data group is null.
        return MIDDocument(OcrData(mrz), ChipData(com, null, dg1, dg2, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, sod, AuthData(false, false, true, true, false, false, false, false)))
    }

    /** Behind createRootIdentity's licence check: the server call and the identity kept as that function keeps it. */
    fun createRootIdentity(client: MIDApiClient, document: MIDDocument): MIDIdentity {
        // The chip's MRZ replaces the OCR MRZ, so the request carries the same data the SOD hashes
        // cover.
        document.ocrData.mrz = document.chipData.dg1.mrzInfo
        // await blocks until the callback answers, and getOrThrow rethrows a failure.
        val response = TestHost.await { network(client).createRootIdentity(document, it) }.getOrThrow()
        return MIDIdentity(document, response).also { client.secureStorage.rootIdentityString = client.gson.toJson(it) }
    }

    /**
     * One day in ms: 24 x 3600 x 1000 = 86,400,000.
     */
    private const val DAY = 24 * 3600 * 1000L
}

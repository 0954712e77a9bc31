/*
 * Drives MIDApiClient.readNFCData under Robolectric the way a host app would call it. The chip
 * object placed in PassportChipStandIn.inField answers the tag that read() dispatches once the
 * adapter enters reader mode. Each test starts a fresh client from TestHost.client() and, where a
 * read should reach the chip, enters document data with manualDocumentData. It then checks the
 * document, the progress states and what the client keeps afterwards. Further cases cover refusals
 * before any chip is reached, timeout, an empty field, a stopped read, the authentication flags,
 * and how terminal credentials are picked from a key store by CA reference.
 */
package id.mob.apiclient

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.util.Base64
import id.mob.apiclient.extensions.ImageUtil
import id.mob.apiclient.extensions.nfc.EACTAAuth
import id.mob.apiclient.extensions.nfc.midDoEACTA
import id.mob.apiclient.models.MIDDerivedIdentity
import id.mob.apiclient.models.MIDIdentity
import id.mob.apiclient.models.documentdata.AuthData
import id.mob.apiclient.models.documentdata.MIDDocument
import id.mob.apiclient.models.exceptions.MIDNfcException
import id.mob.apiclient.models.responses.identities.MIDIdentityResponse
import id.mob.apiclient.nfc.ReadNfcStates.*
import id.mob.apiclient.nfc.ReadNfcStates
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Date
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import net.sf.scuba.data.Gender
import net.sf.scuba.smartcards.CardServiceException
import org.jmrtd.PassportService
import org.jmrtd.cert.CVCAuthorizationTemplate
import org.jmrtd.cert.CVCPrincipal
import org.jmrtd.cert.CVCertificateBuilder
import org.jmrtd.cert.CardVerifiableCertificate
import org.jmrtd.lds.ActiveAuthenticationInfo
import org.jmrtd.lds.CVCAFile
import org.jmrtd.lds.icao.DG14File
import org.jmrtd.lds.icao.MRZInfo
import org.jmrtd.protocol.EACCAResult
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import standin.PassportChipStandIn

@RunWith(RobolectricTestRunner::class)
class NfcReadTest {
    /**
     * TD3 MRZ that serves as the chip's DG1 and is compared with what a read returns; its document
     * number, birth date and expiry date are the ones later passed to manualDocumentData.
     */
    private val anna = MRZInfo.createTD3MRZInfo("P", "UTO", "ERIKSSON", "ANNA MARIA", "L898902C3", "UTO",
        "740812", Gender.FEMALE, "120415", "ZE184226B")

    @Test
    fun chipReadKeepsPhotoAndSodUntilResetOrWipe() {
        val client = TestHost.client()
        val activity = nfcDevice()
        // The chip is kept in chip so its SOD can be compared with what the client stores; the
        // 96x128 red face is what the photo assertions check.
        val chip = PassportChipStandIn(anna, jpeg(Color.RED, 96, 128)).also { PassportChipStandIn.inField = it }
        // These values match anna's MRZ, since this read is expected to succeed against the chip
        // in the field.
        client.manualDocumentData("PassportBooklet", "L898902C3", "740812", "120415")
        val states = CopyOnWriteArrayList<ReadNfcStates>()
        val doc = read(client, activity, states = states).getOrThrow()
        assertEquals(anna, doc.chipData.dg1.mrzInfo)
        assertEquals(client.manualMRZInfo, doc.ocrData.mrz)
        // The exact order is asserted, including two COM reads, so adding, dropping or reordering
        // any read step changes this list and fails the test.
        assertEquals(listOf(SCAN_STARTED, CHECK_SAC, READ_COM_FILE, READ_COM_FILE, READ_SOD_FILE, READ_CVCA_FILE,
            CHECK_AA, CHECK_EAC, READ_DATAGROUP_1, READ_DATAGROUP_2), states)
        // The SOD the client keeps must be byte for byte the chip's encoded SOD.
        assertArrayEquals(chip.sod.encoded, client.secureStorage.sodFile)
        assertFace(Color.RED, 96, 128, runBlocking { client.getElectronicPhoto() })
        val base64 = runBlocking { client.getElectronicPhotoBase64() }!!
        // The Base64 form is decoded back to a Bitmap and must show the same size and colour as
        // the Bitmap form.
        assertFace(Color.RED, 96, 128, Base64.decode(base64, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) })

        // Cached: no chip in the field is needed for a second read.
        PassportChipStandIn.inField = null
        // assertSame needs the very same instance, and with the field empty a chip read would fail
        // as in the lost-chip case of the next test, so only the kept document can pass.
        assertSame(doc, read(client, activity).getOrThrow())

        client.resetNfcData()
        val bob = MRZInfo.createTD3MRZInfo("P", "UTO", "SMITH", "BOB", "X12345678", "UTO", "800101", Gender.MALE,
            "300101", "")
        PassportChipStandIn.inField = PassportChipStandIn(bob, jpeg(Color.BLUE, 120, 90))
        // No new document data is entered for bob, yet this read is expected to succeed once the
        // kept document has been dropped.
        val fresh = read(client, activity).getOrThrow()
        assertEquals(bob, fresh.chipData.dg1.mrzInfo)
        // The photo now comes from bob's 120x90 blue face, so the reset also replaced the stored
        // photo.
        assertFace(Color.BLUE, 120, 90, runBlocking { client.getElectronicPhoto() })

        // The state createRootIdentity and a derived identity leave, then the wipe.
        val gson = client.gson
        // The root identity is built from the document just read, so loadRootIdentity can be
        // checked against bob's MRZ.
        client.secureStorage.rootIdentityString = gson.toJson(
            MIDIdentity(fresh, gson.fromJson("""{"identity":"root"}""", MIDIdentityResponse::class.java)))
        // An empty derived identity is enough, since only the list's size is checked before the
        // wipe.
        client.addOrganizationIdentity("bank", gson.fromJson("{}", MIDDerivedIdentity::class.java), null, "branch",
            "derived", emptyMap())
        assertEquals(bob, runBlocking { client.loadRootIdentity() }!!.passport.chipData.dg1.mrzInfo)
        assertEquals(1, client.loadOrganizationIdentityList().size)
        // After wipeData, every kept item checked above must be gone: both photo forms, the SOD,
        // the root identity and the organization list.
        client.wipeData()
        assertNull(runBlocking { client.getElectronicPhoto() })
        assertNull(runBlocking { client.getElectronicPhotoBase64() })
        assertNull(client.secureStorage.sodFile)
        assertNull(runBlocking { client.loadRootIdentity() })
        assertTrue(client.loadOrganizationIdentityList().isEmpty())
    }

    @Test
    fun refusalsTimeoutLostChipAndStop() {
        val client = TestHost.client()
        // With no NFC hardware the plain Activity gets no adapter, so read() dispatches no tag and
        // the refusal is the only result.
        ShadowNfcAdapter.setNfcHardwareExists(false)
        val plain = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(read(client, plain).exceptionOrNull() is MIDNfcException.MIDNfcNoAdapterException)

        val activity = nfcDevice()
        // The same shadow adapter is toggled below to go through the disabled and enabled cases.
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity))
        adapter.setEnabled(false)
        assertTrue(read(client, activity).exceptionOrNull() is MIDNfcException.MIDNfcDisabledAdapterException)
        adapter.setEnabled(true)
        // The adapter is enabled, but this client has had no manualDocumentData yet, and the read
        // is expected to fail with an authentication error.
        assertTrue(read(client, activity).exceptionOrNull() is MIDNfcException.MIDNfcAuthException)
        // A reader that can't start (an Activity with no application) reports once.
        val once = CopyOnWriteArrayList<Result<MIDDocument>>()
        runBlocking { client.readNFCData(object : Activity() {}) { once.add(it) } }
        // Exactly one callback is required: neither silence nor a second report.
        assertEquals(1, once.size)

        client.manualDocumentData("IDCard", "L898902C3", "740812", "120415")
        // No tag is dispatched, so only the 300 ms timeout can end this read.
        assertTrue(read(client, activity, timeout = 300, tag = false).exceptionOrNull() is MIDNfcException.MIDNfcTimeoutException)
        // A timed-out read must also leave reader mode.
        assertFalse(adapter.isInReaderMode)

        // A tag whose chip answers nothing, not even the applet's SELECT.
        PassportChipStandIn.inField = null
        assertTrue(read(client, activity).exceptionOrNull() is CardServiceException)
        // A failed read leaves no photo behind.
        assertNull(runBlocking { client.getElectronicPhotoBase64() })

        // A stopped read leaves reader mode and reports nothing.
        val finished = CompletableFuture<Result<MIDDocument>>()
        // No tag is dispatched here, so the read stays waiting in reader mode.
        runBlocking { client.readNFCData(activity) { finished.complete(it) } }
        assertTrue(adapter.isInReaderMode)
        client.stopNFCReading()
        // isDone is checked right after the stop, so this shows that no result had arrived by
        // then.
        assertFalse(adapter.isInReaderMode || finished.isDone)

        // A face Android can't decode (JPEG 2000) is refused.
        val jp2 = byteArrayOf(0, 0, 0, 12, 0x6A, 0x50, 0x20, 0x20, 0x0D, 0x0A, 0x87.toByte(), 0x0A, 0, 0, 0, 0)
        // decodeImage is expected to throw IllegalArgumentException for this content under the
        // image/jp2 type.
        assertThrows(IllegalArgumentException::class.java) { ImageUtil.decodeImage(jp2.inputStream(), jp2.size, "image/jp2") }
    }

    @Test
    fun authenticationFlagsTellWhatWasChecked() {
        val client = TestHost.client()
        val activity = nfcDevice()
        client.manualDocumentData("PassportBooklet", "L898902C3", "740812", "120415")
        // A 1024-bit RSA pair that the chip holds for Active Authentication; both cases use it.
        val aaKey = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
        // Active Authentication needs DG15 alone.
        PassportChipStandIn.inField = PassportChipStandIn(anna, jpeg(Color.RED, 32, 32), aaKey)
        // Only the flags' positions are compared. The kept document has to be dropped before the
        // next read, or the client would return this one again.
        assertEquals(AuthData(true, true, false, false, false, false, false, false), read(client, activity).getOrThrow().chipData.authData)

        // DG14 makes EAC supported, but none is run.
        client.resetNfcData()
        // A DG14 whose only entry is an ActiveAuthenticationInfo, handed to the chip as raw
        // encoded bytes under data group number 14.
        val dg14 = DG14File(listOf(ActiveAuthenticationInfo(ActiveAuthenticationInfo.ECDSA_PLAIN_SHA256_OID)))
        PassportChipStandIn.inField = PassportChipStandIn(anna, jpeg(Color.RED, 32, 32), aaKey,
            mapOf(14 to dg14.encoded))
        // This differs from the first expectation only in the seventh flag.
        assertEquals(AuthData(true, true, false, false, false, false, true, false), read(client, activity).getOrThrow().chipData.authData)
    }

    @Test
    fun terminalKeysComeFromTheDocumentsCaReference() {
        // One generator gives each CA its own key pair, and also the key used for the CA result at
        // the end.
        val rsa = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }
        val store = KeyStore.getInstance("JKS").apply { load(null) }
        // Two CA references, so always picking the first store entry would pass for only one of
        // them.
        val cas = listOf(CVCPrincipal("UTCVCA00001"), CVCPrincipal("UTCVCA00002"))
        cas.forEachIndexed { i, ca ->
            val keys = rsa.generateKeyPair()
            val role = CVCAuthorizationTemplate(CVCAuthorizationTemplate.Role.IS, CVCAuthorizationTemplate.Permission.READ_ACCESS_DG3_AND_DG4)
            // Self-signed with the entry's own private key: issued under the CA reference, held by
            // UTIS0000 plus the index, valid from now for 86,400,000 ms (24 hours), and built with
            // the BC provider.
            val cert = CVCertificateBuilder.createCertificate(keys.public, keys.private, "SHA256WITHRSA", ca,
                CVCPrincipal("UTIS0000$i"), role, Date(), Date(System.currentTimeMillis() + 86_400_000L), "BC")
            // Each entry has its own alias and an empty password; the assertion below reads the
            // first certificate of the chain that comes back.
            store.setKeyEntry("terminal$i", keys.private, "".toCharArray(), arrayOf(cert))
        }
        // For each CA, the credentials found must carry that CA as the authority reference of
        // their first certificate.
        cas.forEach { ca ->
            assertEquals(ca, (EACTAAuth.getEACCredentials(ca, listOf(store))!!.chain[0] as CardVerifiableCertificate).authorityReference)
        }
        // A document with no alternate CA reference, and no keys for its CA here: no terminal authentication.
        val caResult = EACCAResult(BigInteger.ONE, rsa.generateKeyPair().public, ByteArray(0), null, null, null)
        // The PassportService is given no card service, and an empty list is the expected result.
        assertTrue(PassportService(null, 256, 223, false, true)
            .midDoEACTA(anna, CVCAFile("UTCVCA00003", null), null, caResult, listOf(store)).isEmpty())
    }

    /** A device with NFC present and enabled, and an Activity of the host app. */
    private fun nfcDevice(): Activity {
        // Each NFC setting is made explicitly because an earlier case may have turned the hardware
        // off: the feature flag goes on the package manager, and hardware and enabled state go on
        // the adapter shadow.
        shadowOf(TestHost.app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(NfcAdapter.getDefaultAdapter(TestHost.app)).setEnabled(true)
        return Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** readNFCData as a host calls it; then, while the reader waits, a document's tag comes near. */
    private fun read(client: MIDApiClient, activity: Activity, timeout: Long = 15_000L, tag: Boolean = true,
                     states: MutableList<ReadNfcStates>? = null): Result<MIDDocument> {
        val finished = CompletableFuture<Result<MIDDocument>>()
        // runBlocking returns while the read is still pending; the result arrives later through
        // the callback into finished.
        runBlocking { client.readNFCData(activity, timeout, { states?.add(it) }) { finished.complete(it) } }
        val adapter = NfcAdapter.getDefaultAdapter(activity)
        // A tag is sent only when asked for and only if the client actually entered reader mode;
        // refusals and kept documents finish without one.
        if (tag && adapter != null && shadowOf(adapter).isInReaderMode) {
            shadowOf(adapter).dispatchTagDiscovered(
                Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(3 /* ISO_DEP */), arrayOf(Bundle()), 0L))
        }
        // The 30 s wait is longer than the default 15,000 ms read timeout, so a hung read ends
        // with the client's own timeout rather than here.
        return finished.get(30, TimeUnit.SECONDS)
    }

    /**
     * Encodes a solid-colour ARGB_8888 bitmap of the given size as a JPEG at quality 90.
     */
    private fun jpeg(color: Int, width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    private fun assertFace(color: Int, width: Int, height: Int, photo: Bitmap?) {
        assertNotNull(photo)
        assertEquals(width to height, photo!!.width to photo.height)
        // Only the centre pixel is sampled; with a solid colour any pixel would do.
        val pixel = photo.getPixel(width / 2, height / 2)
        // Each channel may differ by less than 16 because JPEG is lossy: a red channel of 245
        // passes against 255, while one of 239 fails.
        listOf(Color::red, Color::green, Color::blue).forEach { assertTrue(abs(it(pixel) - it(color)) < 16) }
    }
}

/*
 * Tests selfie comparison, liveness, the event log and the error paths of the response callbacks,
 * with servers started before each test. Each test gets a client with a kept keystore from
 * GatewayData and blocks on the callbacks through TestHost.await, which hands back the outcome as
 * a Result. The last test also drives MIDResponseCallback and MIDBooleanResponseCallback directly,
 * to check how success responses with no body or a MIDError body become MIDGeneralException
 * messages.
 */
package id.mob.apiclient

import id.mob.apiclient.TestHost.await
import id.mob.apiclient.extensions.toByteArray
import id.mob.apiclient.models.MIDLogEvent
import id.mob.apiclient.models.MIDLogRecord
import id.mob.apiclient.models.exceptions.MIDGeneralException
import id.mob.apiclient.models.exceptions.MIDLivenessException
import id.mob.apiclient.models.responses.MIDComparePhotoFilesResponse
import id.mob.apiclient.models.responses.MIDDaonLivenessResponse
import id.mob.apiclient.models.responses.MIDError
import id.mob.apiclient.models.responses.MIDResponse
import id.mob.apiclient.network.MIDBooleanResponseCallback
import id.mob.apiclient.network.MIDResponseCallback
import java.lang.reflect.Proxy
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.jmrtd.lds.icao.MRZInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Call
import retrofit2.Response

/** Selfie check, liveness, event log and the failure paths of the answers, against the gateway stand-in. */
@RunWith(RobolectricTestRunner::class)
class GatewayJobsTest {
    @Before
    fun servers() = TestHost.servers()

    @Test
    fun selfieIsComparedWithTheChipPhoto() {
        val client = GatewayData.client()
        // The chip photo has to be stored before any selfie can be compared with it.
        runBlocking { client.storeDocumentData(GatewayData.chipDocument(GatewayData.face())) }
        assertTrue(await { client.checkSelfiePhoto(GatewayData.face(), it) }.getOrThrow())
        assertFalse(await { client.checkSelfiePhoto(GatewayData.face(other = true), it) }.getOrThrow())
        // Without FACE_RECOGNITION (the licence grants no ability) the ByteArray form answers a match unchecked.
        assertTrue(await { client.checkSelfiePhoto(GatewayData.face(other = true).toByteArray(), it) }.getOrThrow())
    }

    @Test
    fun livenessComparesTheSelfieWithTheChipPhoto() {
        val client = GatewayData.client()
        // No document is stored yet, so there is no chip photo and the check fails with the
        // general liveness exception.
        val noPhoto = await<MIDDaonLivenessResponse> { runBlocking { client.performDaonLivenessCheck(GatewayData.face(), it) } }
        assertTrue(noPhoto.exceptionOrNull() is MIDLivenessException.MIDLivenessGeneralException)

        runBlocking { client.storeDocumentData(GatewayData.chipDocument(GatewayData.face())) }
        val like = await<MIDDaonLivenessResponse> { runBlocking { client.performDaonLivenessCheck(GatewayData.face(), it) } }.getOrThrow()
        assertTrue(like.status)
        val unlike = await<MIDDaonLivenessResponse> { runBlocking { client.performDaonLivenessCheck(GatewayData.face(other = true), it) } }.getOrThrow()
        assertFalse(unlike.status)
        // The mismatch is reported in the response's status and message, not as a failure of the
        // call.
        assertTrue(unlike.message, unlike.message.contains("does not match"))
    }

    @Test
    fun loggedEventsComeBackInPages() {
        val client = GatewayData.client()
        // Minute precision, the form that getFormattedTime is checked against.
        val minute = SimpleDateFormat("yyyy MMM dd - HH:mm", Locale.ENGLISH)
        // The minute is read before and after, so the time check holds even if the minute changes
        // during the test.
        val before = minute.format(System.currentTimeMillis())
        val events = listOf(MIDLogEvent.LOGIN, MIDLogEvent.IDENTITY_CREATE, MIDLogEvent.LOGOUT)
        events.forEach { client.logEvent(it) }
        // logEvent sends in the background and reports nothing: wait until the server holds all three.
        var records = emptyList<MIDLogRecord>()
        // Up to 50 polls 100 ms apart, about 5 seconds, until all three events are listed.
        for (attempt in 1..50) {
            records = await { client.getLogRecords(callback = it) }.getOrThrow()
            if (records.size == events.size) break
            Thread.sleep(100)
        }
        val after = minute.format(System.currentTimeMillis())
        // Compared as sets: this check does not rely on the order of the records.
        assertEquals(events.map { it.name }.toSet(), records.map { it.operationType }.toSet())
        assertTrue(records.all { it.userId == client.secureStorage.userId })
        val first = await { client.getLogRecords(0, 2, it) }.getOrThrow()
        val second = await { client.getLogRecords(1, 2, it) }.getOrThrow()
        // Page 0 of size 2 and page 1 of size 2 give 2 + 1 records, and together they must equal
        // the unpaged list in the same order.
        assertEquals(records, first + second)
        assertEquals(2, first.size)
        assertTrue(records[0].getFormattedTime() in setOf(before, after))
        // This dateTime is not in a form getFormattedTime parses, so it returns the fallback text.
        assertEquals("Not available", records[0].copy(dateTime = "12.12.2026 10:00").getFormattedTime())
    }

    @Test
    fun documentChecksAndRefusalsReachTheCallbacks() {
        val client = GatewayData.client()
        val network = GatewayData.network(client)
        val document = GatewayData.chipDocument(GatewayData.face())
        val photo = GatewayData.face().toByteArray()
        assertTrue(await { network.verifyDocument(document, it) }.getOrThrow())
        assertTrue(await { network.passportCombinedCheck(photo, document.ocrData.mrz, it) }.getOrThrow())
        // The combined check with no MRZ fails with a general exception.
        assertTrue(await { network.passportCombinedCheck(photo, null, it) }.exceptionOrNull() is MIDGeneralException)

        // HTTP errors carry the server's error body (MIDBooleanResponseCallback, MIDResponseCallback).
        document.ocrData.mrz = MRZInfo.createTD3MRZInfo("P", "UTO", "ERIKSSON", "ANNA", "X00000000", "UTO", "740812",
            net.sf.scuba.data.Gender.FEMALE, "320415", "")
        // The changed document number no longer matches the chip data, so the server refuses it
        // with DOCUMENT_NOT_VALID.
        val mismatch = await { network.verifyDocument(document, it) }.exceptionOrNull()
        assertTrue(mismatch is MIDGeneralException && mismatch.message!!.contains("DOCUMENT_NOT_VALID"))
        // Bytes that are not an image make the server answer BAD_IMAGE, which reaches the callback
        // as the exception message.
        val notImage = await<MIDComparePhotoFilesResponse> { network.comparePhotos("no image".toByteArray(), photo, callback = it) }.exceptionOrNull()
        assertTrue(notImage is MIDGeneralException && notImage.message!!.contains("BAD_IMAGE"))

        // A MIDError or no body with a success status: the typed bodies of this server never are one, so the callbacks get them directly.
        @Suppress("UNCHECKED_CAST")
        val call = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Call::class.java)) { _, _, _ -> null } as Call<MIDResponse>
        val error = MIDError("Refused", "LICENSE")
        for (body in listOf(error, null)) {
            // Response.success gives HTTP success with the given body, so only the body decides
            // whether an error is reported.
            val typed = await<MIDResponse> { MIDResponseCallback(it).onResponse(call, Response.success(body)) }.exceptionOrNull()
            val boolean = await<Boolean> { MIDBooleanResponseCallback<MIDResponse>(null, it).onResponse(call, Response.success(body)) }.exceptionOrNull()
            // With a null body the message is "Null response body"; with a MIDError it joins the
            // error's type and message in this format.
            val expected = if (body == null) "Null response body" else "Exception type: LICENSE\n Message: Refused"
            assertEquals(listOf(expected, expected), listOf(typed, boolean).map { (it as MIDGeneralException).message })
        }
    }
}

/*
 * Checks what MIDApiClient keeps across a process restart and what its wipes remove;
 * TestHost.restart models the restart by forgetting the process-wide client. The first test adds,
 * replaces, looks up and removes organization identities, waits for the background sync to persist
 * the list, then restarts with and without a root identity. The second stores a root identity,
 * SOD, certificate and vault file, restarts, and then wipes. The top-level rootIdentityJson builds
 * the root identity JSON that both tests write into secure storage.
 */
package id.mob.apiclient

import android.content.Context
import id.mob.apiclient.models.MIDDerivedIdentity
import id.mob.apiclient.models.MIDIdentity
import id.mob.apiclient.models.MIDLicenseInfo
import id.mob.apiclient.models.documentdata.MIDPassportVerification
import id.mob.apiclient.models.documentdata.MIDSignatureVerification
import id.mob.apiclient.models.responses.identities.MIDIdentityResponse
import id.mob.apiclient.vault.OrganizationPair
import id.mob.apiclient.vault.VaultFileDescriptor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoredDataTest {
    /**
     * The id argument becomes the identity string that identities() and the id lookups return. The
     * derived identity is tied to this client's userId and org/sub pair, and every entry gets
     * additionalInfo level=1.
     */
    private fun MIDApiClient.addIdentity(org: String, sub: String, id: String) = addOrganizationIdentity(
        org, MIDDerivedIdentity(secureStorage.userId, org, sub, "derived-$id", MIDLicenseInfo(org, sub, null, "host", "trusted"),
            MIDSignatureVerification("sod", "signature", "key")), null, sub, id, mapOf("level" to "1"))

    private fun MIDApiClient.identities() = loadOrganizationIdentityList().map { it.identityString }

    /**
     * Polls every 20 ms and throws IllegalStateException after 10 s, because the list is persisted
     * in the background rather than during the calls.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun organizationIdentitiesAreKeptAcrossRestartsWithARootIdentity() {
        var client = TestHost.client()
        client.secureStorage.rootIdentityString = rootIdentityJson(client)
        client.addIdentity("bank", "branch", "bank-1")
        client.addIdentity("shop", "main", "shop-1")
        client.addIdentity("bank", "branch", "bank-2") // replaces bank-1
        // Replacing an entry appends the new one: bank-2 now follows shop-1 instead of taking
        // bank-1's place.
        assertEquals(listOf("shop-1", "bank-2"), client.identities())
        assertEquals("bank-2", client.loadOrganizationIdentity("bank", "branch")!!.identityString)
        assertEquals("main", client.loadOrganizationIdentity("shop-1")!!.derivedIdentity.subOrganizationName)
        // The same organization with another sub-organization finds nothing.
        assertNull(client.loadOrganizationIdentity("bank", "main"))
        client.removeOrganizationIdentity("shop-1")
        assertNull(client.loadOrganizationIdentity("shop-1"))
        // the background sync persists the list
        waitUntil { client.secureStorage.organizationIdentityList.let { it != null && "bank-2" in it && "shop-1" !in it } }

        TestHost.restart()
        client = TestHost.client()
        // Only bank-2 survives the restart, since shop-1 was removed before the list was
        // persisted.
        assertEquals(listOf("bank-2"), client.identities())
        assertEquals(mapOf("level" to "1"), client.loadOrganizationIdentity("bank-2")!!.additionalInfo)

        // without a root identity the next start wipes the kept list
        client.secureStorage.rootIdentityString = null
        TestHost.restart()
        client = TestHost.client()
        assertTrue(client.identities().isEmpty())
        // orEmpty lets a null stored list count as wiped.
        assertFalse(client.secureStorage.organizationIdentityList.orEmpty().contains("bank-2"))
    }

    @Test
    fun storedDataSurvivesRestartAndWipeKeepsCertificates() {
        var client = TestHost.client()
        val owner = OrganizationPair("bank", "branch")
        // Every file belongs to the one bank/branch owner and reuses its id as the file name.
        fun file(id: String) = VaultFileDescriptor(owner, "Bank", id, fileName = id, mimeType = "text/plain")
        fun MIDApiClient.write(id: String) = TestHost.await { vaultStorageWriteCustomFile(file(id), id.toByteArray(), callback = it) }.getOrThrow()
        fun MIDApiClient.ids() = TestHost.await { vaultStorageFileList(owner, it) }.getOrThrow().map { it.fileId }.toSet()

        client.secureStorage.rootIdentityString = rootIdentityJson(client, "X98765432")
        val userId = client.secureStorage.userId
        client.secureStorage.sodFile = byteArrayOf(5, 6, 7)
        client.secureStorage.saveCertificate("bank#branch", "certificate-text")
        client.write("a")
        // Reads every raw value of the MID_SECURE_STORAGE preferences; neither the userId nor the
        // certificate text may appear there as plain text.
        val raw = TestHost.app.getSharedPreferences("MID_SECURE_STORAGE", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(raw.contains(userId) || raw.contains("certificate-text"))

        TestHost.restart()
        client = TestHost.client()
        val storage = client.secureStorage
        assertEquals(userId, storage.userId)
        assertArrayEquals(byteArrayOf(5, 6, 7), storage.sodFile)
        assertEquals("certificate-text", storage.getCertificate("bank#branch"))
        // X98765432 is the document number given to rootIdentityJson, so the root identity was
        // reloaded from storage.
        assertEquals("X98765432", runBlocking { client.loadRootIdentity() }!!.passport.chipData.dg1.mrzInfo.documentNumber)
        assertArrayEquals("a".toByteArray(), TestHost.await { client.vaultStorageReadFile(owner, "a", it) }.getOrThrow())
        client.write("b")
        assertEquals(setOf("a", "b"), client.ids())

        assertTrue(TestHost.await { client.wipeData(it) }.getOrThrow())
        assertNull(storage.rootIdentityString)
        assertNull(storage.sodFile)
        assertTrue(client.ids().isEmpty())
        // Certificates survive the wipe, while the userId is replaced.
        assertEquals("certificate-text", storage.getCertificate("bank#branch"))
        assertNotEquals(userId, storage.userId)
        // the vault starts over: entries from before the wipe do not come back with the next write
        client.write("c")
        assertEquals(setOf("c"), client.ids())
    }
}

/** A root identity as createRootIdentity keeps it (client.gson of MIDIdentity): a chip document and a server answer. */
private fun rootIdentityJson(client: MIDApiClient, documentNumber: String = "NL1234567"): String {
    // The document number also names the identity string, for example identity-NL1234567 by
    // default.
    val answer = MIDIdentityResponse("identity-$documentNumber", MIDSignatureVerification("sod", "signature", "key"),
        MIDPassportVerification(true, true, true, true, false, false, true, true, false, false, false, false))
    return client.gson.toJson(MIDIdentity(GatewayData.chipDocument(GatewayData.face(), documentNumber), answer))
}

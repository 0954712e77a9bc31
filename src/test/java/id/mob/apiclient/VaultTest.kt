/*
 * Exercises the client's vault storage through its callback API: writing, reading, listing per
 * owner, rewrite rules, entries registered without content, wiping and removing, internal and
 * external files, change detection and downloads. Each call is made synchronous through
 * TestHost.await, and onDisk looks directly at the vault_files directories to check what reached
 * disk. Owners are OrganizationPair values. Listings are rendered as organization/fileId, so the
 * same file id under two owners stays distinct.
 */
package id.mob.apiclient

import com.sun.net.httpserver.HttpServer
import id.mob.apiclient.vault.OrganizationPair
import id.mob.apiclient.vault.VaultFileDescriptor
import id.mob.apiclient.vault.VaultFileStatus
import java.io.File
import java.io.FileNotFoundException
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VaultTest {
    private val bank = OrganizationPair("bank", "branch")
    private val shop = OrganizationPair("shop", "")

    /**
     * The descriptor's second argument repeats the owner's organizationId; sourceURL stays empty
     * unless the download test passes one.
     */
    private fun file(owner: OrganizationPair, id: String, url: String = "") =
        VaultFileDescriptor(owner, owner.organizationId, id, fileName = "$id.txt", mimeType = "text/plain", sourceURL = url)

    /**
     * The defaults ask for overwriting and external storage; a test turns each one off where that
     * is the point.
     */
    private fun MIDApiClient.write(d: VaultFileDescriptor, bytes: ByteArray, rewrite: Boolean = true, external: Boolean = true) =
        TestHost.await { vaultStorageWriteCustomFile(d, bytes, rewrite, external, it) }

    private fun MIDApiClient.read(d: VaultFileDescriptor) = TestHost.await { vaultStorageReadFile(d, it) }
    private fun MIDApiClient.ids(owner: OrganizationPair?) =
        TestHost.await { vaultStorageFileList(owner, it) }.getOrThrow().map { "${it.owner.organizationId}/${it.fileId}" }.toSet()

    /** The vault's files on disk, external (true) or internal (false). */
    private fun onDisk(external: Boolean): List<File> =
        File(if (external) TestHost.app.getExternalFilesDir(null) else TestHost.app.filesDir, "vault_files").listFiles().orEmpty().toList()

    @Test
    fun writtenFilesReadBackEncryptedAndPerOwner() {
        val client = TestHost.client()
        val bankBytes = "bank statement 2024".toByteArray()
        val shopBytes = "shop receipt".toByteArray()
        // Both owners use file id doc, so the reads below show that the owner is part of the key.
        assertTrue(client.write(file(bank, "doc"), bankBytes).getOrThrow())
        assertTrue(client.write(file(shop, "doc"), shopBytes).getOrThrow())

        assertArrayEquals(bankBytes, client.read(file(bank, "doc")).getOrThrow())
        assertArrayEquals(bankBytes, TestHost.await { client.vaultStorageReadFile(bank, "doc", it) }.getOrThrow())
        assertArrayEquals(shopBytes, TestHost.await { client.vaultStorageReadFile(shop, "doc", it) }.getOrThrow())
        assertTrue(TestHost.await { client.vaultStorageReadFile(bank, "other", it) }.exceptionOrNull() is FileNotFoundException)

        val stored = onDisk(external = true)
        assertEquals(2, stored.size)
        // ISO-8859-1 maps each byte to one character, so any plain ASCII content in a file would
        // show up as a substring.
        stored.map { it.readBytes().toString(Charsets.ISO_8859_1) }.forEach {
            assertFalse(it.contains("bank statement") || it.contains("shop receipt"))
        }

        assertEquals(setOf("bank/doc"), client.ids(bank))
        // The suspend listing returns the same entries; the owner prefix is added by hand here.
        assertEquals(setOf("shop/doc"), runBlocking { client.asyncVaultStorageFileList(shop) }.map { "shop/${it.fileId}" }.toSet())
        assertEquals(setOf("bank/doc", "shop/doc"), client.ids(null))
        // A match needs both the organization and the sub-organization.
        assertTrue(client.ids(OrganizationPair("bank", "other")).isEmpty())
    }

    @Test
    fun rewriteRegisterWipeAndRemove() {
        val client = TestHost.client()
        val doc = file(bank, "doc")
        client.write(doc, "v1".toByteArray()).getOrThrow()
        // With rewrite off, a file that already has content is refused with
        // FileAlreadyExistsException.
        assertTrue(client.write(doc, "v2".toByteArray(), rewrite = false).exceptionOrNull() is FileAlreadyExistsException)
        client.write(doc, "v2".toByteArray()).getOrThrow()
        assertArrayEquals("v2".toByteArray(), client.read(doc).getOrThrow())

        // registered without content: listed, nothing to read; then it can be filled without rewriting
        val later = file(bank, "later")
        TestHost.await { client.vaultStorageAddToList(later, it) }.getOrThrow()
        assertEquals(setOf("bank/doc", "bank/later"), client.ids(bank))
        assertTrue(client.read(later).exceptionOrNull() is FileNotFoundException)
        // rewrite=false succeeds here because the registered entry had no content yet.
        client.write(later, "filled".toByteArray(), rewrite = false).getOrThrow()
        assertArrayEquals("filled".toByteArray(), client.read(later).getOrThrow())

        // wiped: the entry stays, its content and file are gone
        TestHost.await { client.vaultStorageWipeData(doc, it) }.getOrThrow()
        assertEquals(setOf("bank/doc", "bank/later"), client.ids(bank))
        assertTrue(client.read(doc).exceptionOrNull() is FileNotFoundException)
        // Only later's file is left on external storage.
        assertEquals(1, onDisk(external = true).size)

        // internal storage only
        val local = file(shop, "local")
        client.write(local, "inside".toByteArray(), external = false).getOrThrow()
        // The local file goes to filesDir, and the external count stays at 1.
        assertEquals(1, onDisk(external = false).size)
        assertEquals(1, onDisk(external = true).size)
        assertArrayEquals("inside".toByteArray(), client.read(local).getOrThrow())
        // altered on disk: corrupted, not missing
        onDisk(external = false).single().appendBytes(byteArrayOf(1))
        assertEquals(VaultFileStatus.CORRUPTED, runBlocking { client.vaultStorage.validateFile(local) })

        TestHost.await { client.vaultStorageRemoveFile(local, it) }.getOrThrow()
        assertTrue(onDisk(external = false).isEmpty())
        // External storage now holds two files: later and a.
        client.write(file(shop, "a"), "a".toByteArray()).getOrThrow()
        TestHost.await { client.vaultStorageRemoveAll(bank, it) }.getOrThrow()
        assertEquals(setOf("shop/a"), client.ids(null))
        // Removing all of bank's entries deletes later's file and leaves a's.
        assertEquals(1, onDisk(external = true).size)
        TestHost.await { client.vaultStorageRemoveAll(null, it) }.getOrThrow()
        assertTrue(client.ids(null).isEmpty())
        assertTrue(onDisk(external = true).isEmpty())
    }

    @Test
    fun downloadStoresWhatTheUrlGives() {
        val client = TestHost.client()
        // Each of the 3000 bytes is the index times 7, wrapping past 127: index 20 gives 140,
        // stored as -116.
        val body = ByteArray(3000) { (it * 7).toByte() }
        // Port 0 lets the system choose a free port, which is read back into url.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/files/report.bin") { ex ->
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        val url = "http://127.0.0.1:${server.address.port}/files/report.bin"
        try {
            val report = file(bank, "report", url)
            assertTrue(TestHost.await { client.vaultStorageDownload(report, callback = it) }.getOrThrow())
            assertArrayEquals(body, client.read(report).getOrThrow())
        } finally {
            server.stop(0)
        }
        val gone = file(bank, "gone", url)
        // The server has been stopped by now, so this download fails and gone is not added to the
        // list.
        assertTrue(TestHost.await { client.vaultStorageDownload(gone, callback = it) }.isFailure)
        assertEquals(setOf("bank/report"), client.ids(bank))
    }
}

package id.mob.example

import android.app.Activity
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import id.mob.apiclient.MIDApiClient
import id.mob.apiclient.vault.OrganizationPair
import id.mob.apiclient.vault.VaultFileDescriptor
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking

/**
 * A host app's part, and no more: it starts the library (consent given), takes a typed MRZ, reads
 * the document's chip, shows the chip's photo, writes a file to the vault and reads it back, and
 * prints what each step gave.
 */
class ExampleActivity : Activity() {
    val finished = CompletableFuture<Unit>()
    private lateinit var text: TextView
    lateinit var photo: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        text = TextView(this)
        photo = ImageView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(photo)
            addView(text)
        })
        MIDApiClient.initialize(this, true, "example-org", "example-branch", "example-password") { started ->
            show("initialize: ${started.fold({ "licence granted" }, { "${it.javaClass.simpleName}: ${it.message}" })}")
            readChip(MIDApiClient.getInstance())
        }
    }

    private fun readChip(client: MIDApiClient) {
        client.manualDocumentData("PassportBooklet", "L898902C3", "740812", "120415")
        show("typed MRZ: document L898902C3, born 740812, expires 120415")
        runBlocking {
            client.readNFCData(this@ExampleActivity, readProgress = { show("chip: $it") }) { read ->
                read.onFailure { show("chip read failed: $it"); finished.complete(Unit) }
                read.onSuccess { document ->
                    val mrz = document.chipData.dg1.mrzInfo
                    show("chip read: ${mrz.secondaryIdentifier.replace('<', ' ').trim()} ${mrz.primaryIdentifier}, document ${mrz.documentNumber}")
                    val face = runBlocking { client.getElectronicPhoto() }
                    runOnUiThread { photo.setImageBitmap(face) }
                    show("chip photo shown: ${face?.width}x${face?.height}")
                    keepInVault(client)
                }
            }
        }
    }

    private fun keepInVault(client: MIDApiClient) {
        val note = VaultFileDescriptor(OrganizationPair("example-org", "example-branch"), "Example", "note-1",
            fileName = "note.txt", mimeType = "text/plain")
        client.vaultStorageWriteCustomFile(note, "Chip read and checked".toByteArray()) { written ->
            show("vault write: ${written.fold({ "stored" }, { "failed: $it" })}")
            client.vaultStorageReadFile(note) { read ->
                show("vault read: ${read.fold({ "\"${String(it)}\"" }, { "failed: $it" })}")
                finished.complete(Unit)
            }
        }
    }

    private fun show(line: String) {
        println(line)
        runOnUiThread { text.append(line + "\n") }
    }
}

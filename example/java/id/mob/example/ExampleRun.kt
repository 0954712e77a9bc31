package id.mob.example

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Looper
import id.mob.apiclient.TestHost
import java.io.ByteArrayOutputStream
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.MRZInfo
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import standin.PassportChipStandIn

/**
 * Runs the example under Robolectric as the host: a device with network and NFC, the licence
 * stand-in (which refuses, as always) and a passport chip stand-in that the user holds to the phone
 * once the app waits for it.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        TestHost.servers()
        TestHost.restart()
        val app = TestHost.device()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        val face = ByteArrayOutputStream().also {
            Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 160, 120)) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        PassportChipStandIn.inField = PassportChipStandIn(MRZInfo.createTD3MRZInfo("P", "UTO", "ERIKSSON",
            "ANNA MARIA", "L898902C3", "UTO", "740812", Gender.FEMALE, "120415", ""), face)

        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        val reader = shadowOf(NfcAdapter.getDefaultAdapter(activity))
        var held = false
        val deadline = System.currentTimeMillis() + 60_000
        while (!activity.finished.isDone && System.currentTimeMillis() < deadline) {
            if (!held && reader.isInReaderMode) {
                held = true
                reader.dispatchTagDiscovered(Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(3), arrayOf(Bundle()), 0L))
            }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.finished.isDone && activity.photo.drawable != null)
    }
}

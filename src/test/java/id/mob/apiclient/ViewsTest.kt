package id.mob.apiclient

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.view.View
import android.view.WindowManager
import androidx.camera.view.PreviewView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.budiyev.android.codescanner.CodeScanner
import com.daon.sdk.face.DaonFace
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import id.mob.apiclient.daon.LivenessProgressState
import id.mob.apiclient.models.documents.PassportSpec
import id.mob.apiclient.models.exceptions.MIDQrException
import id.mob.apiclient.qr.MIDQrAction
import id.mob.apiclient.views.MIDDocumentScannerView
import id.mob.apiclient.views.MIDLivenessView
import id.mob.apiclient.views.MIDQrReaderView
import id.mob.apiclient.views.MIDSelfieView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.android.JavaCamera2View
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** A host Activity that is a LifecycleOwner, as a host app's ComponentActivity is; it keeps its observers to be looked at. */
class LifecycleActivity : Activity(), LifecycleOwner {
    val observers = mutableListOf<LifecycleObserver>()
    override val lifecycle = object : Lifecycle() {
        override val currentState get() = State.RESUMED
        override fun addObserver(observer: LifecycleObserver) { observers += observer }
        override fun removeObserver(observer: LifecycleObserver) { observers -= observer }
    }
}

@RunWith(RobolectricTestRunner::class)
class ViewsTest {
    private fun <T : Activity> activity(type: Class<T>) = Robolectric.buildActivity(type).setup().get()

    private fun attrs(vararg values: Pair<Int, String>) =
        Robolectric.buildAttributeSet().apply { values.forEach { addAttribute(it.first, it.second) } }.build()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            idle()
        }
    }

    private fun qr(text: String): Bitmap {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        val px = IntArray(m.width * m.height) { if (m[it % m.width, it / m.width]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(px, m.width, m.height, Bitmap.Config.ARGB_8888)
    }

    private fun request(command: String, org: String = "bank", header: String = "MOB.ID_QR_v1") =
        qr("""{"header":"$header","command":"$command","orgId":"$org","subOrgId":"branch","data64":"ZGF0YQ=="}""")

    private fun qrReader(got: MutableList<MIDQrAction>, onRead: () -> Unit = {}) =
        MIDQrReaderView(activity(Activity::class.java), attrs(R.attr.qrFrameRatio to "0.6", R.attr.qrMaskColor to "#80000000")).apply {
            qrReadCallback = { check(Looper.myLooper() == Looper.getMainLooper()); got += it; onRead() }
        }

    @After
    fun noPicture() {
        CodeScanner.cameraPicture = null
    }

    @Test
    fun qrReaderDeliversEachCommandOnTheMainThread() {
        val got = mutableListOf<MIDQrAction>()
        val view = qrReader(got)
        val actions = mapOf<String, (String, String, String) -> MIDQrAction>(
            "REGISTER" to MIDQrAction::RegisterAction, "LOGIN" to MIDQrAction::LoginAction,
            "CONFIRM" to MIDQrAction::ConfirmAction, "AGE_VERIFICATION" to MIDQrAction::AgeVerificationAction
        )
        actions.forEach { (command, action) ->
            CodeScanner.cameraPicture = request(command, "org-$command")
            view.startScanProcess()
            idleUntil { got.isNotEmpty() }
            assertEquals(action("org-$command", "branch", "ZGF0YQ=="), got.removeAt(0))
        }
        assertTrue(CodeScanner.isCameraInUse)
        view.stopScanProcess()
        assertFalse(CodeScanner.isCameraInUse)
    }

    @Test
    fun qrReaderReportsBadRequestsAndScansOn() {
        val got = mutableListOf<MIDQrAction>()
        // Each picture is taken away once read, as a user would; the view itself starts the preview again.
        val next = ArrayDeque(listOf(request("LOGIN", org = " "), qr("null")))
        val view = qrReader(got) { CodeScanner.cameraPicture = next.removeFirstOrNull() }
        CodeScanner.cameraPicture = request("LOGIN", header = "MOB.ID_QR_v2")
        view.startScanProcess()
        idleUntil { got.size == 3 }
        val crc = MIDQrAction.ErrorAction(MIDQrException.MIDQrCrcException)
        assertEquals(listOf(crc, crc, MIDQrAction.ErrorAction(MIDQrException.MIDQrParseException)), got)
        // Text that is not JSON is dropped without a callback, and scanning goes on.
        CodeScanner.cameraPicture = qr("not json")
        repeat(20) { Thread.sleep(15); idle() }
        assertEquals(3, got.size)
        CodeScanner.cameraPicture = request("LOGIN")
        idleUntil { got.size == 4 }
        assertEquals(MIDQrAction.LoginAction("bank", "branch", "ZGF0YQ=="), got[3])
        view.stopScanProcess()
    }

    @Test
    fun selfieOverlayLeavesItsWindowClear() {
        val green = Color.GREEN
        val view = MIDSelfieView(
            activity(Activity::class.java), attrs(
                R.attr.focusColor to "#ff00ff00", R.attr.rectCornerRadius to "10px",
                R.attr.topIndentPercent to "0.25", R.attr.botIndentPercent to "0.75",
                R.attr.leftIndentPercent to "0.2", R.attr.rightIndentPercent to "1.5"
            )
        )
        view.layout(0, 0, 100, 200)
        val bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The window: x 20..100 (the right indent is clamped to 1), y 50..150, corners of radius 10.
        assertEquals(green, bitmap.getPixel(5, 100))
        assertEquals(green, bitmap.getPixel(50, 47))
        assertEquals(green, bitmap.getPixel(50, 152))
        assertEquals(green, bitmap.getPixel(21, 51))
        listOf(50 to 100, 22 to 100, 50 to 52, 99 to 100, 30 to 148).forEach { (x, y) -> assertEquals(0, bitmap.getPixel(x, y)) }
    }

    @Test
    fun livenessViewRefusesTheFaceLicenceAndRunsTheCamera() {
        val activity = activity(LifecycleActivity::class.java)
        val view = MIDLivenessView(activity, attrs(R.attr.faceRegionView to "@android:id/content"))
        assertTrue(view.childCount == 1 && view.getChildAt(0) is PreviewView)
        activity.setContentView(view)
        val window = activity.window
        val licence = """{"licence":"refused"}"""
        view.setupLicenseJson(licence)
        val states = mutableListOf<Result<LivenessProgressState>>()
        view.startLivenessCheck { states += it }
        idle()
        val refusal = states.single().exceptionOrNull()
        assertTrue(refusal is DaonFace.LicenseException && refusal.message!!.contains("${licence.length} bytes"))
        assertTrue(activity.observers.isEmpty() && !view.keepScreenOn)

        view.setMaxScreenBrightness()
        assertEquals(1f, window.attributes.screenBrightness)
        view.launchCamera()
        idle()
        assertTrue(activity.observers.size == 1 && view.keepScreenOn)
        view.stopCamera()
        idle()
        assertTrue(activity.observers.isEmpty() && !view.keepScreenOn)
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, window.attributes.screenBrightness)

        assertThrows(IllegalStateException::class.java) { view.removeViewAt(0) }
        assertThrows(IllegalStateException::class.java) { view.addView(View(activity)) }
    }

    @Test
    fun documentScannerStaysShutWithoutItsAbilities() {
        val activity = activity(Activity::class.java)
        shadowOf(activity.getSystemService(CameraManager::class.java))
            .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        TestHost.restart()
        val view = MIDDocumentScannerView(activity, attrs(R.attr.frame_view to "@android:id/content"))
        val early = mutableListOf<PassportSpec.OcrResult?>()
        view.setDocumentScannedListener { early += it }
        assertEquals(listOf(null), early)

        view.setMIDApiClient(TestHost.client())
        val finished = mutableListOf<PassportSpec.OcrResult?>()
        view.setDocumentScannedListener { finished += it }
        assertTrue(finished.isEmpty())
        view.enableView()
        assertEquals(listOf(null), finished)
        assertTrue(JavaCamera2View.camerasInUse.isEmpty())
    }
}

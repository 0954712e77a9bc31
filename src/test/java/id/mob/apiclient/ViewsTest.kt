/*
 * Robolectric tests of the library's views: the QR reader, the selfie overlay, the liveness view,
 * EXIF-based photo turning and the document scanner. The QR reader's pictures are set on
 * CodeScanner.cameraPicture and cleared after every test. Results are checked only after idling
 * the main looper, where the callbacks are delivered. Private members of the liveness and scanner
 * views are reached by reflection to set state or call a step directly, so renaming them breaks
 * these tests. LifecycleActivity records the observers the liveness view adds, which shows when
 * its camera is bound.
 */
package id.mob.apiclient

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.camera.view.PreviewView
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.budiyev.android.codescanner.CodeScanner
import com.daon.sdk.face.DaonFace
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import id.mob.apiclient.daon.LivenessProgressState
import id.mob.apiclient.extensions.normalize
import id.mob.apiclient.extensions.toByteArray
import id.mob.apiclient.models.documents.PassportSpec
import id.mob.apiclient.models.exceptions.MIDLivenessException
import id.mob.apiclient.models.exceptions.MIDQrException
import id.mob.apiclient.ocr.DocumentScanStatus
import id.mob.apiclient.ocr.MIDDocumentOcrProcessor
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
import java.io.File
import org.opencv.android.CameraBridgeViewBase
import org.opencv.android.JavaCamera2View
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Scalar
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** A host Activity that is a LifecycleOwner, as a host app's ComponentActivity is; it keeps its observers to be looked at. */
class LifecycleActivity : Activity(), LifecycleOwner {
    /**
     * Observers are only recorded; the lifecycle always reports RESUMED and never dispatches
     * events to them.
     */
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

    /**
     * Runs everything queued on the paused main looper; without this, posted callbacks never run
     * in the test.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Sleeps 10 ms and idles the main looper between checks, so work from other threads can post
     * back and run; throws IllegalStateException after 10 s.
     */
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
        // Pixel index it maps to column it % width and row it / width: with width 200, index 201
        // is (1, 1).
        val px = IntArray(m.width * m.height) { if (m[it % m.width, it / m.width]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(px, m.width, m.height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Builds the JSON request that a QR carries; header and org can be varied to make bad
     * requests.
     */
    private fun request(command: String, org: String = "bank", header: String = "MOB.ID_QR_v1") =
        qr("""{"header":"$header","command":"$command","orgId":"$org","subOrgId":"branch","data64":"ZGF0YQ=="}""")

    private fun qrReader(got: MutableList<MIDQrAction>, onRead: () -> Unit = {}) =
        MIDQrReaderView(activity(Activity::class.java), attrs(R.attr.qrFrameRatio to "0.6", R.attr.qrMaskColor to "#80000000")).apply {
            // check fails the read if the callback runs off the main thread.
            qrReadCallback = { check(Looper.myLooper() == Looper.getMainLooper()); got += it; onRead() }
        }

    @After
    fun noPicture() {
        // Clears the picture so the next test does not start with one left in place.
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
        // Each command is read in turn and its result removed from got, so got.isNotEmpty waits
        // for this command's result alone.
        actions.forEach { (command, action) ->
            CodeScanner.cameraPicture = request(command, "org-$command")
            view.startScanProcess()
            idleUntil { got.isNotEmpty() }
            assertEquals(action("org-$command", "branch", "ZGF0YQ=="), got.removeAt(0))
        }
        // The camera stays in use across all reads until stopScanProcess.
        assertTrue(CodeScanner.isCameraInUse)
        view.stopScanProcess()
        assertFalse(CodeScanner.isCameraInUse)
    }

    @Test
    fun qrReaderReportsBadRequestsAndScansOn() {
        val got = mutableListOf<MIDQrAction>()
        // Each picture is taken away once read, as a user would; the view itself starts the preview again.
        val next = ArrayDeque(listOf(request("LOGIN", org = " "), qr("null")))
        // onRead hands over the next picture after each result; once next is empty it sets null,
        // so nothing is read until the test sets a picture itself.
        val view = qrReader(got) { CodeScanner.cameraPicture = next.removeFirstOrNull() }
        // The first picture carries header v2; a blank org and the text null follow from next.
        CodeScanner.cameraPicture = request("LOGIN", header = "MOB.ID_QR_v2")
        view.startScanProcess()
        idleUntil { got.size == 3 }
        val crc = MIDQrAction.ErrorAction(MIDQrException.MIDQrCrcException)
        // Both the unknown header and the blank org are reported as the CRC error; only the text
        // null is a parse error.
        assertEquals(listOf(crc, crc, MIDQrAction.ErrorAction(MIDQrException.MIDQrParseException)), got)
        // Text that is not JSON is a parse error too, and scanning goes on.
        CodeScanner.cameraPicture = qr("not json")
        idleUntil { got.size == 4 }
        assertEquals(MIDQrAction.ErrorAction(MIDQrException.MIDQrParseException), got[3])
        CodeScanner.cameraPicture = request("LOGIN")
        // Waiting for a login after the error results shows that scanning went on after each
        // failure.
        idleUntil { got.last() is MIDQrAction.LoginAction }
        assertEquals(MIDQrAction.LoginAction("bank", "branch", "ZGF0YQ=="), got.last())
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
        // With a 100x200 layout the indents give left 0.2*100=20, top 0.25*200=50 and bottom
        // 0.75*200=150.
        view.layout(0, 0, 100, 200)
        val bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The window: x 20..100 (the right indent is clamped to 1), y 50..150, corners of radius 10.
        assertEquals(green, bitmap.getPixel(5, 100))
        assertEquals(green, bitmap.getPixel(50, 47))
        assertEquals(green, bitmap.getPixel(50, 152))
        // (21, 51) lies inside the window's bounds but within its rounded top-left corner, so the
        // overlay still covers it.
        assertEquals(green, bitmap.getPixel(21, 51))
        // A pixel value of 0 is fully transparent: these points inside the window, including x 99
        // at its right edge, are left clear.
        listOf(50 to 100, 22 to 100, 50 to 52, 99 to 100, 30 to 148).forEach { (x, y) -> assertEquals(0, bitmap.getPixel(x, y)) }
        // An indent set after layout moves the window's top to y 100.
        view.topIndent = 0.5f
        val moved = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(moved))
        assertEquals(listOf(green, 0), listOf(moved.getPixel(50, 90), moved.getPixel(50, 110)))
    }

    @Test
    fun livenessViewRefusesTheFaceLicenceAndRunsTheCamera() {
        val activity = activity(LifecycleActivity::class.java)
        val view = MIDLivenessView(activity, attrs(R.attr.faceRegionView to "@android:id/content"))
        // The view creates its own single PreviewView child.
        assertTrue(view.childCount == 1 && view.getChildAt(0) is PreviewView)
        activity.setContentView(view)
        val window = activity.window
        val licence = """{"licence":"refused"}"""
        // The licence text is 21 characters long, so the refusal message is expected to contain 21
        // bytes.
        view.setupLicenseJson(licence)
        val states = mutableListOf<Result<LivenessProgressState>>()
        view.startLivenessCheck { states += it }
        idle()
        // single requires exactly one reported state, the refusal.
        val refusal = states.single().exceptionOrNull()
        assertTrue(refusal is DaonFace.LicenseException && refusal.message!!.contains("${licence.length} bytes"))
        // A refused licence binds nothing and does not keep the screen on.
        assertTrue(activity.observers.isEmpty() && !view.keepScreenOn)

        view.setMaxScreenBrightness()
        assertEquals(1f, window.attributes.screenBrightness)
        view.launchCamera()
        idle()
        // launchCamera with no callback still binds one observer and keeps the screen on;
        // stopCamera undoes both and sets the window brightness back to no override.
        assertTrue(activity.observers.size == 1 && view.keepScreenOn)
        view.stopCamera()
        idle()
        assertTrue(activity.observers.isEmpty() && !view.keepScreenOn)
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, window.attributes.screenBrightness)

        // Once built, the view refuses changes to its children, whether a removal or an addition.
        assertThrows(IllegalStateException::class.java) { view.removeViewAt(0) }
        assertThrows(IllegalStateException::class.java) { view.addView(View(activity)) }
    }

    @Test
    fun livenessViewReportsACameraItCannotBind() {
        val activity = activity(Activity::class.java) // no lifecycle owner to bind the camera to
        val view = MIDLivenessView(activity, attrs())
        activity.setContentView(view)
        val states = mutableListOf<Result<LivenessProgressState>>()
        view.launchCamera { states += it }
        idle()
        // The failure comes through the launchCamera callback as a general liveness error, and the
        // screen is not kept on.
        assertTrue(states.single().exceptionOrNull() is MIDLivenessException.MIDLivenessGeneralException && !view.keepScreenOn)
    }

    @Test
    fun livenessFaceRegionIsMappedIntoTheImage() {
        // Behind the face licence: a 720x1280 image fills a 1080x1920 preview at a scale of 1.5.
        val view = MIDLivenessView(activity(LifecycleActivity::class.java), attrs())
        // Laying out the PreviewView child gives the 1080x1920 size that the mapping scales from.
        view.getChildAt(0).layout(0, 0, 1080, 1920)
        fun field(name: String) = MIDLivenessView::class.java.getDeclaredField(name).apply { isAccessible = true }
        field("resolution").set(view, Size(720, 1280))
        field("faceRect").set(view, RectF(270f, 480f, 810f, 1440f))
        // The expected rectangle is the preview rectangle divided by 1.5: 270 to 180, 480 to 320,
        // 810 to 540 and 1440 to 960.
        val area = MIDLivenessView::class.java.getDeclaredMethod("calculateFaceArea", Int::class.java, Int::class.java, Boolean::class.java)
            .apply { isAccessible = true }.invoke(view, 720, 1280, false) as RectF
        // Each edge may be off by up to 1 pixel.
        listOf(area.left to 180f, area.top to 320f, area.right to 540f, area.bottom to 960f).forEach { assertEquals(it.second, it.first, 1f) }
    }

    @Test
    fun photoIsTurnedAsItsExifSays() {
        // A 40x20 bitmap written through the library's toByteArray and then tagged as turned 90
        // degrees.
        val file = File.createTempFile("photo", ".jpg").apply { writeBytes(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).toByteArray()) }
        ExifInterface(file).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_90}"); saveAttributes() }
        val bytes = file.readBytes()
        val upright = BitmapFactory.decodeByteArray(bytes, 0, bytes.size).normalize(bytes)
        // A 90-degree turn swaps width and height, so 40x20 becomes 20x40.
        assertEquals(20 to 40, upright.width to upright.height)
    }

    @Test
    fun documentScannerCropStaysInTheCameraFrame() {
        // Past the licence, as enableView goes on: a 1280x720 frame fits an 800x800 holder with
        // bars of 175 px above and below, and the frame view reaches into them.
        val activity = activity(Activity::class.java)
        // frameView is given the id that the frame_view attribute names, and both views share one
        // FrameLayout parent.
        val view = MIDDocumentScannerView(activity, attrs(R.attr.frame_view to "@android:id/content"))
        val frameView = View(activity).apply { id = android.R.id.content }
        FrameLayout(activity).apply { addView(view); addView(frameView) }
        // The 800x800 holder scales the 1280-wide frame by 800/1280 = 0.625 to 450 pixels high,
        // leaving (800-450)/2 = 175 above and below.
        view.layout(0, 0, 800, 800)
        // The frame view spans 100 to 700, so its top starts inside the 175-pixel top bar.
        frameView.layout(100, 100, 700, 700)
        view.setMIDApiClient(TestHost.client())
        fun member(name: String) = MIDDocumentScannerView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(view)
        // Calls the OpenCV setup directly; the private processor and frame listener are then read
        // by reflection.
        MIDDocumentScannerView::class.java.getDeclaredMethod("initOpenCV").apply { isAccessible = true }.invoke(view)
        val statuses = mutableListOf<DocumentScanStatus>()
        (member("documentRecognitionProcessor") as MIDDocumentOcrProcessor).scanStatus.observeForever { statuses += it }
        view.startProcessing()
        val listener = member("frameReadyListener") as CameraBridgeViewBase.CvCameraViewListener2
        // A 1280x720 camera start, followed by one all-white RGBA frame of 720 rows by 1280
        // columns.
        listener.onCameraViewStarted(1280, 720)
        listener.onCameraFrame(object : CameraBridgeViewBase.CvCameraViewFrame {
            override fun rgba() = Mat(720, 1280, CvType.CV_8UC4, Scalar.all(255.0))
        })
        // The processor has to reach SCANNING_MRZ from that frame alone.
        idleUntil { DocumentScanStatus.SCANNING_MRZ in statuses }
        view.stopProcessing()
    }

    @Test
    fun documentScannerStaysShutWithoutItsAbilities() {
        val activity = activity(Activity::class.java)
        shadowOf(activity.getSystemService(CameraManager::class.java))
            .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        // Clears the process-wide client before the view is built, so the view starts without one.
        TestHost.restart()
        val view = MIDDocumentScannerView(activity, attrs(R.attr.frame_view to "@android:id/content"))
        val early = mutableListOf<PassportSpec.OcrResult?>()
        view.setDocumentScannedListener { early += it }
        // With no client set, the listener is called at once with null.
        assertEquals(listOf(null), early)

        view.setMIDApiClient(TestHost.client())
        val finished = mutableListOf<PassportSpec.OcrResult?>()
        view.setDocumentScannedListener { finished += it }
        // Once a client is set, a new listener is not called until enableView.
        assertTrue(finished.isEmpty())
        view.enableView()
        assertEquals(listOf(null), finished)
        // enableView ends with a null result and opens no camera, even though the device reports
        // camera 0.
        assertTrue(JavaCamera2View.camerasInUse.isEmpty())
    }
}

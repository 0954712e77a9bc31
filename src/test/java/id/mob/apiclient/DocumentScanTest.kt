/*
 * Drives the document OCR processor one frame at a time with pages drawn on an Android bitmap,
 * then checks the statuses it posts, the MRZ the client keeps and the photos it crops. setUp makes
 * a processor whose coroutines are children of one Job and whose activity comes from the `active`
 * field, and it records every status from its LiveData. scan() feeds a frame, joins that Job's
 * children and idles the main looper so posted statuses arrive, then returns only that frame's
 * statuses. Two more tests check the centred MRZ area of the ID card spec and the level-by-level
 * contour walk on a drawn image.
 */
package id.mob.apiclient

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Looper
import id.mob.apiclient.extensions.opencv.findContours
import id.mob.apiclient.extensions.opencv.getContoursForLevel
import id.mob.apiclient.models.documents.IDCardSpec
import id.mob.apiclient.ocr.DocumentScanStatus
import id.mob.apiclient.ocr.DocumentScanStatus.FAiLURE
import id.mob.apiclient.ocr.DocumentScanStatus.NEED_FLIP
import id.mob.apiclient.ocr.DocumentScanStatus.SCANNING_BACK
import id.mob.apiclient.ocr.DocumentScanStatus.SCANNING_MRZ
import id.mob.apiclient.ocr.DocumentScanStatus.SUCCESS
import id.mob.apiclient.ocr.MIDDocumentOcrProcessor
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.jmrtd.lds.icao.MRZInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The camera frames of a document scan (job 4), from the OCR processor on: the view's licence gate stays shut. */
@RunWith(RobolectricTestRunner::class)
class DocumentScanTest {
    /**
     * Every coroutine the processor launches is a child of this Job, so scan can wait for exactly
     * that work by joining job.children.
     */
    private val job = Job()
    /**
     * The processor reads this through its lambda on each frame; tests set it false to pause
     * processing as the view would.
     */
    private var active = true
    /**
     * Filled by the forever observer; scan clears it before each frame, so it only holds the
     * statuses of the latest frame.
     */
    private val statuses = mutableListOf<DocumentScanStatus>()
    private lateinit var client: MIDApiClient
    private lateinit var processor: MIDDocumentOcrProcessor

    @Before
    fun setUp() {
        client = TestHost.client()
        // OpenCV's native library must be loaded before page() or the processor creates any Mat.
        assertTrue(OpenCVLoader.initLocal())
        // TIMEOUT (5000 ms) is how long a scan may go without an MRZ before it reports failure, as
        // the timeout test shows on the looper clock.
        processor = MIDDocumentOcrProcessor(CoroutineScope(Dispatchers.IO + job), TIMEOUT) { active }
        processor.initialize(TestHost.app)
        // observeForever has no lifecycle, so the observer stays for the whole test; statuses
        // posted from IO threads only arrive when the main looper runs.
        processor.scanStatus.observeForever { statuses += it }
    }

    @Test
    fun passportPageIsReadWithItsPhotos() {
        // The passport page is 1250x880 with a dark box 250x320 from (70,120) to (320,440), which
        // is the size assertFace expects back as the scanned photo.
        assertEquals(listOf(SCANNING_MRZ, SUCCESS), scan(page(1250, 880, 40f, 740f, 55f, Rect(70, 120, 320, 440), PASSPORT)))
        assertEquals(MRZInfo(PASSPORT.joinToString("")), client.ocrPassportData!!.getMrzInfo())
        runBlocking {
            assertFace(client.getScannedPhoto()!!, 250, 320)
            // The document photo keeps the full frame size, and a passport page yields no separate
            // data page.
            client.getDocumentPhoto()!!.let { assertEquals(1250 to 880, it.width to it.height) }
            assertNull(client.getDataPagePhoto())
        }
    }

    @Test
    fun idCardBackNeedsTheFrontForItsPhoto() {
        // The card's MRZ side has no face box, so its MRZ is read but the processor asks for the
        // other side and nothing is stored yet.
        assertEquals(listOf(SCANNING_MRZ, NEED_FLIP), scan(page(860, 540, 38f, 336f, 63.5f, null, ID_CARD)))
        assertNull(client.ocrPassportData)
        active = false // as the view does on NEED_FLIP, until startProcessing: the card's back is kept meanwhile
        assertEquals(emptyList<DocumentScanStatus>(), scan(front()))
        active = true
        // With the MRZ side kept, the front's face box Rect(60,120,260,380), which is 200x260,
        // completes the card.
        assertEquals(listOf(SCANNING_BACK, SUCCESS), scan(front()))
        assertEquals(MRZInfo(ID_CARD.joinToString("")), client.ocrPassportData!!.getMrzInfo())
        runBlocking {
            assertFace(client.getScannedPhoto()!!, 200, 260)
            // The data page is the front (its face box is dark), the document photo the MRZ side.
            assertTrue(client.getDataPagePhoto()!!.getPixel(160, 250).dark())
            assertFalse(client.getDocumentPhoto()!!.getPixel(160, 250).dark())
        }
    }

    @Test
    fun noMrzUntilTheTimeoutFailsAndInactiveProcessingReadsNothing() {
        val looper = shadowOf(Looper.getMainLooper())
        // The front page has no MRZ, so the scan starts and only reports SCANNING_MRZ.
        assertEquals(listOf(SCANNING_MRZ), scan(front()))
        active = false
        val unread = front()
        assertEquals(emptyList<DocumentScanStatus>(), scan(unread))
        // The inactive frame comes back empty and no child coroutine was started for it.
        assertTrue(unread.empty() && job.children.none())
        // The inactive frame ended that scan: the next one starts afresh and its clock runs from there.
        looper.idleFor(Duration.ofMillis(TIMEOUT))
        active = true
        assertEquals(listOf(SCANNING_MRZ), scan(front()))
        looper.idleFor(Duration.ofMillis(TIMEOUT))
        // A whole TIMEOUT has passed since the restarted scan began, so this frame ends it with
        // failure and no passport data is kept.
        assertEquals(listOf(FAiLURE), scan(front()))
        assertNull(client.ocrPassportData)
    }

    @Test
    fun mrzAreaIsOneLineWideAndCentred() {
        // An 860x540 card: 10 px a millimetre, MRZ lines 79 mm wide.
        val mrz = IDCardSpec.createDocumentFrame(860.0, 540.0, 1.0)[1]
        // The line is 79 mm x 10 px = 790 px wide, centred: x = (860 - 790) / 2 = 35.
        assertEquals(35 to 790, mrz.x to mrz.width)
    }

    @Test
    fun contoursAreWalkedLevelByLevel() {
        // The image is 100x100 and black, with a filled white square from 10 to 90 (81 px wide)
        // and a black hole from 30 to 70 inside it.
        val image = Mat(100, 100, CvType.CV_8UC1, Scalar(0.0))
        Imgproc.rectangle(image, Point(10.0, 10.0), Point(90.0, 90.0), Scalar(255.0), -1)
        Imgproc.rectangle(image, Point(30.0, 30.0), Point(70.0, 70.0), Scalar(0.0), -1)
        val (contours, hierarchy) = image.findContours(Imgproc.RETR_TREE)
        // RETR_TREE gives level 0 the outer square (81 px) and level 1 the hole's border, which
        // traces the white pixels from 29 to 71 (43 px). Level 2 is empty.
        val levels = (0..2).map { level -> hierarchy.getContoursForLevel(contours, level).map { Imgproc.boundingRect(it).width }.toList() }
        assertEquals(listOf(listOf(81), listOf(43), emptyList()), levels)
    }

    private fun scan(frame: Mat): List<DocumentScanStatus> {
        statuses.clear()
        processor.processFrame(frame)
        // Waits for all processing launched by this frame, so its statuses have been posted before
        // the looper is idled.
        runBlocking { job.children.toList().joinAll() }
        // Runs the main-looper tasks that deliver the LiveData values to the observer.
        shadowOf(Looper.getMainLooper()).idle()
        return statuses.toList()
    }

    /** The ID card's front: a face box and printed names, no MRZ. */
    private fun front() = page(860, 540, 30f, 150f, 45f, Rect(60, 120, 260, 380), listOf("MOELLER", "ANNA"), left = 300f)

    /** A white page with lines in the monospace font and an optional dark face box. */
    private fun page(w: Int, h: Int, size: Float, baseline: Float, step: Float, face: Rect?, lines: List<String>, left: Float = 80f): Mat {
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        // DKGRAY has a red value of 68, below the 128 that dark() uses, so a crop of the box tests
        // as dark.
        face?.let { canvas.drawRect(it, Paint().apply { color = Color.DKGRAY }) }
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.MONOSPACE; textSize = size; color = Color.BLACK }
        // Line i is drawn at baseline + i * step; for the passport that is 740 and then 795.
        lines.forEachIndexed { i, line -> canvas.drawText(line, left, baseline + i * step, text) }
        // bitmapToMat turns the ARGB_8888 bitmap into a four-channel Mat, the form the processor's
        // frames take here.
        return Mat().also { Utils.bitmapToMat(bitmap, it) }
    }

    private fun assertFace(photo: Bitmap, width: Int, height: Int) {
        // The crop size may be off by up to 2 px each way, and the message shows the actual size.
        assertTrue("${photo.width}x${photo.height}", Math.abs(photo.width - width) <= 2 && Math.abs(photo.height - height) <= 2)
        // A dark centre pixel shows that the crop landed on the drawn face box and not on the
        // white page.
        assertTrue(photo.getPixel(width / 2, height / 2).dark())
    }

    /**
     * Only the red channel is checked, which is enough because the pages hold only white, black
     * and gray.
     */
    private fun Int.dark() = Color.red(this) < 128

    companion object {
        const val TIMEOUT = 5000L
        /**
         * Joined without separators, each list is the MRZ string that MRZInfo parses and the tests
         * compare against.
         */
        val PASSPORT = listOf("P<D<<MOELLER<<ANNA<ROSALIE<KLARA<HELENE<<<<<", "C4X7K9R3T4D<<8308126F3407150KM7T9A4X2H3R8L68")
        val ID_CARD = listOf("I<D<<T7K4X9C3M5K7M3T9A4X2H3R8L", "8308126F3407150D<<K7M3T9A4X2H1", "MOELLER<<ANNA<ROSALIE<KLARA<<<")
    }
}

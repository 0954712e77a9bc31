/*
 * Wraps a camera barcode scanner in a FrameLayout, styles it from XML attributes and turns each
 * decoded QR code into a MIDQrAction delivered through qrReadCallback. The init block reads the
 * styled attributes, builds and adds the scanner view, then sets up a back-camera, QR-only,
 * single-mode scanner. Its decode callback parses the text as JSON into a QrCodeRequest, checks it
 * on a background coroutine and reports either an error or a command-specific action on the main
 * thread. The preview is restarted only after a failed or rejected scan, so a handled scan leaves
 * it stopped. Call startScanProcess once camera permission is granted; stopScanProcess cancels
 * pending handling and releases the camera.
 */
package id.mob.apiclient.views

import android.Manifest
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.annotation.AttrRes
import androidx.annotation.RequiresPermission
import androidx.annotation.StyleRes
import com.budiyev.android.codescanner.AutoFocusMode
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.CodeScannerView
import com.budiyev.android.codescanner.DecodeCallback
import com.budiyev.android.codescanner.ScanMode
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import id.mob.apiclient.R
import id.mob.apiclient.models.exceptions.MIDQrException
import id.mob.apiclient.qr.MIDQrAction
import id.mob.apiclient.qr.QrCodeRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MIDQrReaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    @AttrRes defStyleAttr: Int = 0,
    @StyleRes defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    companion object {
        /**
         * Shifting 119 into the top byte of an ARGB int sets alpha to 119 and RGB to zero, giving
         * a translucent black mask.
         */
        private const val DEFAULT_MASK_COLOR = (119 shl 24)
        private const val DEFAULT_FRAME_COLOR = Color.WHITE
        /**
         * getDimension returns its fallback unchanged, so these defaults are raw pixels, not dp.
         */
        private const val DEFAULT_FRAME_THICKNESS = 2f
        private const val DEFAULT_FRAME_CORNER_SIZE = 50f
        private const val DEFAULT_FRAME_CORNER_RADIUS = 10f
        private const val DEFAULT_FRAME_SIZE_RATIO = 0.75f
        private const val DEFAULT_AUTOFOCUS_VISIBLE = false
        private const val DEFAULT_AUTOFOCUS_COLOR = Color.WHITE
        private const val DEFAULT_FLASH_VISIBLE = false
        private const val DEFAULT_FLASH_COLOR = Color.WHITE
    }

    private val qrReader: CodeScannerView
    private val gson: Gson = GsonBuilder().create()
    private val codeScanner: CodeScanner
    /**
     * Holds only the latest handling coroutine; each successful parse overwrites it.
     */
    private var handlingJob: Job? = null

    /**
     * Always invoked on the main thread; while it is null, results are dropped.
     */
    var qrReadCallback: ((MIDQrAction) -> Unit)? = null

    init {
        // With no XML attributes this stays null, and every lookup below falls back to its default
        // through the elvis operator.
        val attValues: TypedArray? = attrs?.let {
            context.theme.obtainStyledAttributes(attrs, R.styleable.MIDQrReaderView, defStyleAttr, defStyleRes)
        }

        val qrMaskColor = attValues?.getColor(R.styleable.MIDQrReaderView_qrMaskColor, DEFAULT_MASK_COLOR) ?: DEFAULT_MASK_COLOR
        val qrFrameColor = attValues?.getColor(R.styleable.MIDQrReaderView_qrFrameColor, DEFAULT_FRAME_COLOR) ?: DEFAULT_FRAME_COLOR
        val qrFrameThickness = attValues?.getDimension(R.styleable.MIDQrReaderView_qrFrameThickness, DEFAULT_FRAME_THICKNESS) ?: DEFAULT_FRAME_THICKNESS
        val qrFrameCornersSize = attValues?.getDimension(R.styleable.MIDQrReaderView_qrFrameCornersSize, DEFAULT_FRAME_CORNER_SIZE) ?: DEFAULT_FRAME_CORNER_SIZE
        val qrFrameCornersRadius = attValues?.getDimension(R.styleable.MIDQrReaderView_qrFrameCornersRadius, DEFAULT_FRAME_CORNER_RADIUS) ?: DEFAULT_FRAME_CORNER_RADIUS
        val qrFrameRatio = attValues?.getFloat(R.styleable.MIDQrReaderView_qrFrameRatio, DEFAULT_FRAME_SIZE_RATIO) ?: DEFAULT_FRAME_SIZE_RATIO
        val qrAutoFocusButtonVisible = attValues?.getBoolean(R.styleable.MIDQrReaderView_qrAutoFocusButtonVisible, DEFAULT_AUTOFOCUS_VISIBLE) ?: DEFAULT_AUTOFOCUS_VISIBLE
        val qrAutoFocusButtonColor = attValues?.getColor(R.styleable.MIDQrReaderView_qrAutoFocusButtonColor, DEFAULT_AUTOFOCUS_COLOR) ?: DEFAULT_AUTOFOCUS_COLOR
        val qrFlashButtonVisible = attValues?.getBoolean(R.styleable.MIDQrReaderView_qrFlashButtonVisible, DEFAULT_FLASH_VISIBLE) ?: DEFAULT_FLASH_VISIBLE
        val qrFlashButtonColor = attValues?.getColor(R.styleable.MIDQrReaderView_qrFlashButtonColor, DEFAULT_FLASH_COLOR) ?: DEFAULT_FLASH_COLOR

        // Recycling must follow the last read, because a recycled TypedArray cannot be read again.
        attValues?.recycle()

        // The same attrs also reach CodeScannerView, but the setters below override the values it
        // read with those resolved here.
        qrReader = CodeScannerView(context, attrs, defStyleAttr, defStyleRes).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            setMaskColor(qrMaskColor)
            setFrameColor(qrFrameColor)
            setFrameSize(qrFrameRatio)
            // toInt truncates toward zero, so a thickness of 2.7px becomes 2.
            setFrameThickness(qrFrameThickness.toInt())
            setFrameCornersSize(qrFrameCornersSize.toInt())
            setFrameCornersRadius(qrFrameCornersRadius.toInt())
            setAutoFocusButtonVisible(qrAutoFocusButtonVisible)
            setAutoFocusButtonColor(qrAutoFocusButtonColor)
            setFlashButtonVisible(qrFlashButtonVisible)
            setFlashButtonColor(qrFlashButtonColor)
        }

        addView(qrReader)
        // The scanner drives the view that was just added, so both must exist before it is
        // configured.
        codeScanner = CodeScanner(context, qrReader)

        codeScanner.apply {
            camera = CodeScanner.CAMERA_BACK
            formats = listOf(BarcodeFormat.QR_CODE)
            scanMode = ScanMode.SINGLE
            autoFocusMode = AutoFocusMode.CONTINUOUS
            isAutoFocusEnabled = true
            // Each decoded Result goes to processQrInfo, which runs as an extension on that
            // Result.
            decodeCallback = DecodeCallback { it.processQrInfo() }
        }
    }

    /**
     * Starts or resumes the camera preview; decoding begins once frames arrive.
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    fun startScanProcess() {
        codeScanner.startPreview()
    }

    /**
     * Cancelling first stops a pending handler from reaching startPreview after the camera has
     * been released.
     */
    fun stopScanProcess() {
        handlingJob?.cancel()
        codeScanner.releaseResources()
    }

    /**
     * Parses, dispatches and decides whether scanning resumes. A JSON error skips the coroutine
     * and reports a parse error at once.
     */
    private fun Result.processQrInfo() {
        try {
            val qrRequest = gson.fromJson(text, QrCodeRequest::class.java)

            // The decode callback runs off the main thread; handling moves to a fresh background
            // scope, which stopScanProcess cancels so that it does not restart the released camera.
            // Its return value decides whether the preview restarts.
            handlingJob = CoroutineScope(Job() + Dispatchers.Default).launch {
                val handled = qrRequest.handleQrRequest()
                if (!handled) {
                    withContext(Dispatchers.Main) {
                        codeScanner.startPreview()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Text that is not JSON is a parse error too, as an empty request is.
            CoroutineScope(Dispatchers.Main).launch {
                qrReadCallback?.invoke(MIDQrAction.ErrorAction(MIDQrException.MIDQrParseException))
            }
            // Any failure to restart is only logged, so a parse error never throws out of the
            // decode callback.
            try {
                codeScanner.startPreview()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Returns false when the request is null or fails its CRC check, which tells the caller to
     * restart the preview. Otherwise it returns true after dispatching, and the preview stays
     * stopped. For example, a request whose CRC check fails sends MIDQrCrcException, and scanning
     * resumes.
     */
    private suspend fun QrCodeRequest?.handleQrRequest(): Boolean = coroutineScope {
        if (this@handleQrRequest == null) {
            withContext(Dispatchers.Main) {
                qrReadCallback?.invoke(MIDQrAction.ErrorAction(MIDQrException.MIDQrParseException))
            }
            return@coroutineScope false
        }

        if (!this@handleQrRequest.isCrcValid()) {
            withContext(Dispatchers.Main) {
                qrReadCallback?.invoke(MIDQrAction.ErrorAction(MIDQrException.MIDQrCrcException))
            }
            return@coroutineScope false
        }

        // Every action gets the same three values: these two identifiers and data64.
        val organizationIdentityId = orgId
        val subOrganizationIdentityId = subOrgId

        // Each branch invokes the callback on the main thread and differs only in the MIDQrAction
        // subtype it builds.
        when (command) {
            QrCodeRequest.Command.AGE_VERIFICATION -> {
                withContext(Dispatchers.Main) {
                    qrReadCallback?.invoke(
                        MIDQrAction.AgeVerificationAction(organizationIdentityId, subOrganizationIdentityId, data64)
                    )
                }
            }
            QrCodeRequest.Command.REGISTER -> {
                withContext(Dispatchers.Main) {
                    qrReadCallback?.invoke(
                        MIDQrAction.RegisterAction(organizationIdentityId, subOrganizationIdentityId, data64)
                    )
                }
            }
            QrCodeRequest.Command.LOGIN -> {
                withContext(Dispatchers.Main) {
                    qrReadCallback?.invoke(
                        MIDQrAction.LoginAction(organizationIdentityId, subOrganizationIdentityId, data64)
                    )
                }
            }
            QrCodeRequest.Command.CONFIRM -> {
                withContext(Dispatchers.Main) {
                    qrReadCallback?.invoke(
                        MIDQrAction.ConfirmAction(organizationIdentityId, subOrganizationIdentityId, data64)
                    )
                }
            }
        }

        return@coroutineScope true
    }
}

/*
 * Shows a front-camera preview and runs a liveness check by passing camera frames to a
 * DaonQualityAnalyzer. launchCamera builds a preview use case and an image analysis use case that
 * share one resolution filter. Once the camera provider future completes, it binds them to the
 * context's lifecycle and posts true to previewStarted. startLivenessCheck builds the analyzer and
 * starts the camera if no executor exists. It then waits on previewStarted before measuring the
 * face region and attaching the analyzer, which calls calculateFaceArea to map that region into
 * frame coordinates. stopCamera runs on the view's thread and tears all of this down on detach, on
 * a final check state and on binding errors.
 */
package id.mob.apiclient.views

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.annotation.FloatRange
import androidx.annotation.RequiresPermission
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.google.common.util.concurrent.ListenableFuture
import id.mob.apiclient.R
import id.mob.apiclient.daon.DaonQualityAnalyzer
import id.mob.apiclient.daon.LivenessProgressState
import id.mob.apiclient.extensions.getLifecycleOwner
import id.mob.apiclient.models.exceptions.MIDLivenessException
import java.io.InputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

/**
 * The only constructor takes an AttributeSet, so the view is declared in XML; the optional
 * faceRegionView attribute names another view whose on-screen bounds become the face area.
 */
class MIDLivenessView(context: Context, attrs: AttributeSet) :
    FrameLayout(context, attrs) {
    private val previewView: PreviewView
    private var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private var cameraExecutor: ExecutorService? = null
    private var useCaseGroup: UseCaseGroup? = null
    /**
     * Holds RECOMMENDED_SIZE until the preview surface request replaces it with the real size,
     * ordered to match the display rotation.
     */
    private var resolution = RECOMMENDED_SIZE
    /**
     * Face region in previewView pixels, set when the preview starts; while null,
     * calculateFaceArea returns the whole target frame.
     */
    private var faceRect: RectF? = null
    /**
     * Zero means the attribute was absent, so onAttachedToWindow looks up no face region.
     */
    private var faceRegionViewId: Int = 0
    private var faceRegion: View? = null
    private var daonLicense: InputStream = "".byteInputStream()
    /**
     * Window brightness saved on attach and put back by stopCamera through
     * restoreScreenBrightness.
     */
    private var brightness = 0f

    /**
     * Set with postValue, so both the camera listener and stopCamera can change it from any
     * thread; observers see it on the main thread.
     */
    private val previewStarted = MutableLiveData(false)
    private var previewObserver: Observer<Boolean>? = null

    init {
        if (isInEditMode) {
            previewView = PreviewView(context)
        } else {
            inflate(context, R.layout.liveness_view, this)
            setPadding(0, 0, 0, 0)

            // The inflated layout must leave one child, and the lookup below throws unless that
            // child is a single PreviewView.
            assert(childCount == 1) { "View can't have inner views" }
            previewView = children.filterIsInstance<PreviewView>().singleOrNull()
                ?: throw(IllegalStateException("No preview found"))

            context.obtainStyledAttributes(
                attrs, R.styleable.MIDLivenessView, 0, 0
            ).apply {
                faceRegionViewId = getResourceId(R.styleable.MIDLivenessView_faceRegionView, 0)
                recycle()
            }

            // Installed after inflation so the inflated child does not trigger it; any later
            // addView or removeView throws.
            setOnHierarchyChangeListener(
                object : ViewGroup.OnHierarchyChangeListener {
                    override fun onChildViewAdded(parent: View, child: View) {
                        throw (IllegalStateException("No children can be added to this view"))
                    }

                    override fun onChildViewRemoved(parent: View, child: View) {
                        throw (IllegalStateException("No children can be removed from this view"))
                    }
                }
            )

        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!isInEditMode) {
            // Searched from rootView, so the face region can be any view in the window; an id that
            // is not found leaves null and the full frame is used.
            faceRegion = if (faceRegionViewId == 0) null else rootView.findViewById(faceRegionViewId)
            // Falls back to 0.5 when the context is not an Activity.
            brightness = (context as? Activity)?.window?.attributes?.screenBrightness ?: 0.5f
        }
    }


    override fun onDetachedFromWindow() {
        stopCamera()
        super.onDetachedFromWindow()
    }


    fun setScreenBrightness(@FloatRange(from = 0.0, to = 1.0) level: Float) {
        (context as? Activity)?.window?.let {
                // Assigning the attributes back to the window is what makes the new level take
                // effect; nothing happens unless the context is an Activity.
                val layoutParams = it.attributes
                layoutParams.screenBrightness = level
                it.attributes = layoutParams
            }
    }

    fun setMaxScreenBrightness() {
        setScreenBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL)
    }

    fun restoreScreenBrightness() {
        setScreenBrightness(brightness)
    }

    /**
     * startLivenessCheck passes this stream to the analyzer when it builds it, so it must be set
     * before that call.
     */
    fun setupLicenseJson(license: String) {
        daonLicense = license.byteInputStream()
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    fun launchCamera(progressCallback: (Result<LivenessProgressState>) -> Unit = {}) {
        keepScreenOn = true
        // Cleared first so an observer never acts on a true left over from an earlier binding.
        previewStarted.postValue(false)
        // A single thread runs analyzer calls one at a time and in frame order.
        cameraExecutor = Executors.newSingleThreadExecutor()
        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
            .build()
        // Rotation is 0 to 3 for 0, 90, 180 and 270 degrees; even values mean the natural
        // orientation, which decides below how width and height are ordered.
        val targetRotation = display.rotation
        val resolutionSelector = ResolutionSelector.Builder()
            .setResolutionFilter { supportedSizes, _ ->
                supportedSizes.filter {
                    // Accepts a size in either orientation if its short side is at least 720 and
                    // its long side at least 1280, so 1280x720 and 1920x1080 pass and 640x480 is
                    // dropped.
                    min(it.width, it.height) >= RECOMMENDED_SIZE.width
                            && max(it.width, it.height) >= RECOMMENDED_SIZE.height
                }
            }
            .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
            .build()
        val preview = Preview.Builder()
            .setResolutionSelector(resolutionSelector)
            .setTargetRotation(targetRotation)
            .build()
        preview.setSurfaceProvider { surfaceRequest ->
            val surfaceResolution = surfaceRequest.resolution
            // For a 1280x720 surface, rotation 0 gives Size(720, 1280) and rotation 1 gives
            // Size(1280, 720); this ordered size is what calculateFaceArea scales against.
            resolution = if(targetRotation % 2 == 0) {
                Size(surfaceResolution.width.coerceAtMost(surfaceResolution.height), surfaceResolution.width.coerceAtLeast(surfaceResolution.height))
            } else {
                Size(surfaceResolution.width.coerceAtLeast(surfaceResolution.height), surfaceResolution.width.coerceAtMost(surfaceResolution.height))
            }
            surfaceRequest.setTransformationInfoListener(
                ContextCompat.getMainExecutor(context)
            ) { transformationInfo ->
                transformationInfo.cropRect
            }
            // Hands the request on to PreviewView's own provider, so the preview still renders
            // after the resolution has been read.
            previewView.surfaceProvider.onSurfaceRequested(surfaceRequest)
        }
        // Uses the same selector and rotation as the preview, so the camera is asked for the same
        // sizes; only the latest frame is kept while the analyzer is busy, and frames are rotated
        // upright.
        val imageAnalysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setResolutionSelector(resolutionSelector)
                .setTargetRotation(targetRotation)
                .setOutputImageRotationEnabled(true)
                .build()
        useCaseGroup = UseCaseGroup.Builder()
            .addUseCase(preview)
            .addUseCase(imageAnalysis)
            .build()
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        cameraProviderFuture.addListener({
            // The field is cleared by stopCamera, in which case nothing is bound
            this.cameraProviderFuture?.get()?.let { cameraProvider ->
                try {
                    useCaseGroup?.let { useCaseGroup ->
                        cameraProvider.unbindAll()
                        context.getLifecycleOwner().let {
                            if (it == null) {
                                throw MIDLivenessException.MIDLivenessGeneralException("View is not connected to context")
                            }
                            cameraProvider.bindToLifecycle(it, cameraSelector, useCaseGroup)
                            // Posting true here triggers the observer registered by
                            // startLivenessCheck, which then attaches the analyzer.
                            previewStarted.postValue(true)
                        }
                    }
                } catch (e: Exception) {
                    // Any binding failure, including a missing lifecycle owner, stops the camera, as
                    // a failed check does, and is reported to progressCallback as a liveness
                    // exception.
                    stopCamera()
                    progressCallback(Result.failure(MIDLivenessException.MIDLivenessGeneralException(e.message ?: "Unknown exception occurred!")))
                    return@let
                }
                // Stored only after a successful bind, so stopCamera unbinds only a provider that
                // was really used.
                this.cameraProvider = cameraProvider
            }
        }, ContextCompat.getMainExecutor(context))
        // The listener runs later on the main executor and reads this field then; stopCamera sets
        // it to null, so a pending listener binds nothing.
        this.cameraProviderFuture = cameraProviderFuture
    }

    // Maps the face region from preview view coordinates onto an image of the given size
    private fun calculateFaceArea(previewWidth: Int, previewHeight: Int, original: Boolean = false): RectF {
        // A zero-area region or a zero-area target falls through to the full-frame rectangle
        // below.
        val bounds = faceRect?.takeIf {
            it.width() * it.height() > 0 && previewWidth * previewHeight > 0
        }

        return if(bounds != null) {
            RectF(bounds).apply rect@{
                // The preview fills the view, so the larger of the two ratios gives the
                // center-crop scale. For a 720x1280 resolution in a 1080x1920 view, both ratios
                // are 1.5 and dx and dy are 0. The region is shifted by the cropped margin and
                // then divided by that scale.
                val viewScaleX = previewView.width.toFloat() / resolution.width
                val viewScaleY = previewView.height.toFloat() / resolution.height
                val viewScale = max(viewScaleX, viewScaleY)
                val dx = (resolution.width * viewScale - previewView.width) / 2f
                val dy = (resolution.height * viewScale - previewView.height) / 2f
                Matrix().apply {
                    preTranslate(dx, dy)
                    postScale(1f / viewScale, 1f / viewScale, 0.5f, 0.5f)
                    mapRect(this@rect)
                }
                // With original set, the region is moved into an uncropped frame by removing half
                // the excess size; for a 720x1280 resolution and a 720x960 target, dy2 is 160.
                if(original) {
                    val dx2 = (resolution.width - previewWidth).coerceAtLeast(0) / 2f
                    val dy2 = (resolution.height - previewHeight).coerceAtLeast(0) / 2f
                    Matrix().apply {
                        setTranslate(-dx2, -dy2)
                        mapRect(this@rect)
                    }
                    // Clamping keeps the region inside the target even when the face view extends
                    // past the cropped frame.
                    left = left.coerceIn(0f, previewWidth.toFloat())
                    top = top.coerceIn(0f, previewHeight.toFloat())
                    right = right.coerceIn(0f, previewWidth.toFloat())
                    bottom = bottom.coerceIn(0f, previewHeight.toFloat())
                }
                else {
                    // Center-crop scales the resolution into the target; for 720x1280 into
                    // 360x640, both ratios are 0.5 and dx3 and dy3 are 0, so the region is halved.
                    val targetScaleX = previewWidth.toFloat() / resolution.width
                    val targetScaleY = previewHeight.toFloat() / resolution.height
                    val targetScale = max(targetScaleX, targetScaleY)
                    val dx3 = (resolution.width * targetScale - previewWidth) / 2f
                    val dy3 = (resolution.height * targetScale - previewHeight) / 2f
                    Matrix().apply {
                        preTranslate(dx3, dy3)
                        postScale(targetScale, targetScale, 0.5f, 0.5f)
                        mapRect(this@rect)
                    }
                    left = left.coerceIn(0f, previewWidth.toFloat())
                    top = top.coerceIn(0f, previewHeight.toFloat())
                    right = right.coerceIn(0f, previewWidth.toFloat())
                    bottom = bottom.coerceIn(0f, previewHeight.toFloat())
                }
            }
        }
        else {
            // No usable face region means the analyzer gets the whole target frame.
            RectF(0f, 0f, previewWidth.toFloat(), previewHeight.toFloat())
        }
    }

    @OptIn(ExperimentalStdlibApi::class)
    @RequiresPermission(Manifest.permission.CAMERA)
    fun startLivenessCheck(
        progressCallback: (Result<LivenessProgressState>) -> Unit = {}
    ) {
        // The analyzer is built first; any exception from its construction is reported and the
        // method returns before the camera starts.
        val daonAnalyser = try {
            DaonQualityAnalyzer(
                context,
                daonLicense, { previewWidth, previewHeight ->
                    calculateFaceArea(
                        previewWidth,
                        previewHeight
                    )
            }) { state ->
                val result =
                when (state) {
                    // Final states stop the camera before they are reported; every other state
                    // passes through as a success.
                    LivenessProgressState.SUCCESS -> {
                        stopCamera()
                        Result.success(state)
                    }
                    is LivenessProgressState.FAILURE -> {
                        stopCamera()
                        Result.failure(state.throwable)
                    }
                    else -> { Result.success(state) }
                }
                progressCallback(result)
            }
        } catch (e: Exception) {
            progressCallback(Result.failure(e))
            return
        }
        // IDLE is reported once the analyzer exists, even if the visibility check below then
        // fails.
        progressCallback(Result.success(LivenessProgressState.IDLE))
        if (visibility != VISIBLE) {
            progressCallback(Result.failure(MIDLivenessException.MIDLivenessGeneralException(
                "The view is not visible to start Liveness"
            )))
            return
        }
        // An already launched camera is reused; when launching here, binding failures go to the
        // same progressCallback.
        if(cameraExecutor == null) {
            launchCamera(progressCallback)
        }
        // The analyzer is attached only once preview binding has posted true, so faceRect is
        // measured after the camera is bound. An earlier check's observer is removed, so that
        // its analyser is let go and not attached again.
        previewObserver?.let(previewStarted::removeObserver)
        previewObserver = Observer<Boolean> { started ->
            if(started) {
                // EXTRA_SPACE is in dp; at density 2.0 the region grows by 32 pixels on each side.
                val padding = (EXTRA_SPACE * resources.displayMetrics.density).toInt()
                faceRect = faceRegion?.let {
                    val pv = IntArray(2)
                    val fr = IntArray(2)
                    previewView.getLocationOnScreen(pv)
                    it.getLocationOnScreen(fr)
                    // Converts screen positions into previewView coordinates, drops the face
                    // view's padding, widens the result by the margin and clamps it to
                    // previewView's bounds.
                    val left = (fr[0] - pv[0] + it.paddingLeft - padding).coerceAtLeast(0)
                    val top = (fr[1] - pv[1] + it.paddingTop - padding).coerceAtLeast(0)
                    val right = (fr[0] - pv[0] + it.width - it.paddingRight + padding).coerceAtMost(previewView.width)
                    val bottom = (fr[1] - pv[1] + it.height - it.paddingBottom + padding).coerceAtMost(previewView.height)
                    RectF(Rect(left, top, right, bottom))
                }

                // Nothing is attached if stopCamera has already cleared the executor or the group.
                useCaseGroup?.useCases?.filterIsInstance(ImageAnalysis::class.java)?.forEach {
                    cameraExecutor?.let { executor -> it.setAnalyzer(executor, daonAnalyser) }
                }
            }
        }.also(previewStarted::observeForever)
    }

    fun stopCamera() {
        // Posted so the analyzer's callback, running on the executor thread, can call it; all
        // teardown then runs in order on the view's thread.
        post {
            keepScreenOn = false
            restoreScreenBrightness()
            previewStarted.postValue(false)
            useCaseGroup?.let {
                it.useCases.filterIsInstance(ImageAnalysis::class.java).forEach { imageAnalysis ->
                    imageAnalysis.clearAnalyzer()
                }
            }
            // Cancelling and then clearing the future stops a listener that has not yet run from
            // binding.
            cameraProviderFuture?.cancel(true)
            cameraProvider?.unbindAll()
            cameraExecutor?.let {
                it.shutdown()
                // Waits up to five seconds for the analyzer thread to finish before the references
                // are dropped.
                it.awaitTermination(5, TimeUnit.SECONDS)
            }
            cameraExecutor = null
            cameraProviderFuture = null
            useCaseGroup = null
            cameraProvider = null
        }
    }

    companion object {
        private const val TAG= "MIDLivenessView"
        private const val EXTRA_SPACE = 16
        /**
         * Minimum frame size in portrait order: width is the short side, height the long side.
         */
        private val RECOMMENDED_SIZE = Size(720, 1280)
    }
}

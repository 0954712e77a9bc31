// Stand-in for OpenCV's CameraBridgeViewBase (OpenCV Android SDK, org.opencv.android), which no registry here serves: only the members
// this library calls. The camera view starts when it is enabled and the camera permission is granted, and stops when disabled.
package org.opencv.android

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import org.opencv.core.Mat

/** A view that connects to a camera and hands each frame to its listener, which returns the Mat to show. */
abstract class CameraBridgeViewBase(context: Context, attrs: AttributeSet?) : SurfaceView(context, attrs) {
    private var listener: CvCameraViewListener2? = null
    private var enabled = false
    private var cameraPermissionGranted = false
    private var started = false

    interface CvCameraViewListener2 {
        fun onCameraViewStarted(width: Int, height: Int)
        fun onCameraViewStopped()
        fun onCameraFrame(inputFrame: CvCameraViewFrame): Mat
    }

    /** One camera frame. */
    interface CvCameraViewFrame {
        fun rgba(): Mat
    }

    fun setCvCameraViewListener(listener: CvCameraViewListener2) {
        this.listener = listener
    }

    fun setCameraPermissionGranted() {
        cameraPermissionGranted = true
        checkCurrentState()
    }

    open fun enableView() {
        enabled = true
        checkCurrentState()
    }

    open fun disableView() {
        enabled = false
        checkCurrentState()
    }

    /** Opens the camera for frames of about the given size; false when none can be opened. */
    protected abstract fun connectCamera(width: Int, height: Int): Boolean

    protected abstract fun disconnectCamera()

    private fun checkCurrentState() {
        // OpenCV also waits for the view's surface to exist and for the view to be visible, but
        // here enabling and the permission alone start it.
        val shouldRun = enabled && cameraPermissionGranted
        if (shouldRun && !started) {
            if (connectCamera(width, height)) {
                started = true
                listener?.onCameraViewStarted(width, height)
            }
        } else if (!shouldRun && started) {
            started = false
            disconnectCamera()
            listener?.onCameraViewStopped()
        }
    }
}

// Stand-in for OpenCV's JavaCamera2View (OpenCV Android SDK, org.opencv.android), which no registry here serves: only the members this
// library calls. It picks the first camera the system lists and opens no capture session: frames never come.
package org.opencv.android

import android.content.Context
import android.hardware.camera2.CameraManager
import android.util.AttributeSet

/** The CameraBridgeViewBase on the camera2 API. */
open class JavaCamera2View(context: Context, attrs: AttributeSet?) : CameraBridgeViewBase(context, attrs) {
    /** The camera in use; null while disconnected. */
    protected var cameraId: String? = null
        private set

    override fun connectCamera(width: Int, height: Int): Boolean {
        val manager = context.getSystemService(CameraManager::class.java) ?: return false
        cameraId = manager.cameraIdList.firstOrNull() ?: return false
        return true
    }

    override fun disconnectCamera() {
        cameraId = null
    }
}

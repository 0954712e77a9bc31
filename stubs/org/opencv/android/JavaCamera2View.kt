// Stand-in for OpenCV's JavaCamera2View (OpenCV Android SDK, org.opencv.android), which no registry here serves: only the members this
// library calls. It takes the first camera the system lists and holds it while connected, but opens no capture session: frames never come.
package org.opencv.android

import android.content.Context
import android.hardware.camera2.CameraManager
import android.util.AttributeSet

/** The CameraBridgeViewBase on the camera2 API. */
open class JavaCamera2View(context: Context, attrs: AttributeSet?) : CameraBridgeViewBase(context, attrs) {
    /** The camera in use; null while disconnected. */
    private var cameraId: String? = null

    override fun connectCamera(width: Int, height: Int): Boolean {
        val id = context.getSystemService(CameraManager::class.java)?.cameraIdList?.firstOrNull() ?: return false
        synchronized(held) { if (!held.add(id)) return false }
        cameraId = id
        return true
    }

    override fun disconnectCamera() {
        cameraId?.let { synchronized(held) { held.remove(it) } }
        cameraId = null
    }

    companion object {
        /** The device's cameras that a view holds now; a camera held by one view can't be connected by another. */
        @JvmStatic
        val camerasInUse: Set<String> get() = synchronized(held) { held.toSet() }
        private val held = mutableSetOf<String>()
    }
}

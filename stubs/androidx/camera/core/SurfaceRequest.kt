// Stand-in for CameraX's SurfaceRequest (androidx.camera:camera-core), which no registry here serves: only the members this library calls.
package androidx.camera.core

import android.graphics.Rect
import android.util.Size
import java.util.concurrent.Executor

/** A camera's request for a surface of the given resolution; it reports how its frames are cropped. */
class SurfaceRequest(val resolution: Size) {
    /** The whole surface is shown: nothing is cropped. */
    private val transformationInfo = TransformationInfo(Rect(0, 0, resolution.width, resolution.height))

    /** The listener gets the transformation on its executor. */
    fun setTransformationInfoListener(executor: Executor, listener: TransformationInfoListener) {
        executor.execute { listener.onTransformationInfoUpdate(transformationInfo) }
    }

    class TransformationInfo(val cropRect: Rect)

    fun interface TransformationInfoListener {
        fun onTransformationInfoUpdate(transformationInfo: TransformationInfo)
    }
}

// Stand-in for CameraX's PreviewView (androidx.camera:camera-view), which no registry here serves: only the members this library calls.
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest

/** The view that shows a Preview: its surface provider takes the camera's surface requests. */
class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /** The surface request this view shows, once the camera has asked. */
    private var surfaceRequest: SurfaceRequest? = null

    /**
     * This only keeps the request; CameraX's PreviewView answers it with a surface.
     */
    val surfaceProvider: Preview.SurfaceProvider = Preview.SurfaceProvider { request -> surfaceRequest = request }
}

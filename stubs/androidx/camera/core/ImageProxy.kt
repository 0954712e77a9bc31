// Stand-in for CameraX's ImageProxy (androidx.camera:camera-core), which no registry here serves: only the members this library calls.
package androidx.camera.core

import android.media.Image

/** One camera frame handed to an ImageAnalysis.Analyzer; the analyzer closes it when done. */
interface ImageProxy : AutoCloseable {
    val image: Image?
    val imageInfo: ImageInfo
    override fun close()
}

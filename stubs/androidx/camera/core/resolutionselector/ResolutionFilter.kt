// Stand-in for CameraX's ResolutionFilter (androidx.camera:camera-core), which no registry here serves: only the members this library calls.
package androidx.camera.core.resolutionselector

import android.util.Size

/** Narrows the sizes a camera supports to those a use case accepts. */
fun interface ResolutionFilter {
    fun filter(supportedSizes: List<Size>, rotationDegrees: Int): List<Size>
}

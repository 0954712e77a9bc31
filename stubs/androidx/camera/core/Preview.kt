// Stand-in for CameraX's Preview (androidx.camera:camera-core), which no registry here serves: only the members this library calls.
package androidx.camera.core

import androidx.camera.core.resolutionselector.ResolutionSelector

/** The preview use case: it asks its surface provider for a surface to show the camera on. */
class Preview private constructor(val resolutionSelector: ResolutionSelector?, val targetRotation: Int) : UseCase() {

    /** The provider the camera asks for a surface when it starts streaming. */
    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    fun interface SurfaceProvider {
        fun onSurfaceRequested(request: SurfaceRequest)
    }

    class Builder {
        private var resolutionSelector: ResolutionSelector? = null
        /**
         * This stub defaults to 0. CameraX's builder instead uses the default display's rotation
         * when none is set.
         */
        private var targetRotation: Int = 0

        fun setResolutionSelector(selector: ResolutionSelector): Builder = apply { resolutionSelector = selector }

        fun setTargetRotation(rotation: Int): Builder = apply { targetRotation = rotation }

        fun build(): Preview = Preview(resolutionSelector, targetRotation)
    }
}

// Stand-in for CameraX's ResolutionSelector (androidx.camera:camera-core), which no registry here serves: only the members this library calls.
package androidx.camera.core.resolutionselector

/** How a use case picks its resolution: an aspect-ratio strategy, then a filter over the supported sizes. */
class ResolutionSelector private constructor(
    val resolutionFilter: ResolutionFilter?,
    val aspectRatioStrategy: AspectRatioStrategy?
) {

    class Builder {
        private var resolutionFilter: ResolutionFilter? = null
        private var aspectRatioStrategy: AspectRatioStrategy? = null

        fun setResolutionFilter(filter: ResolutionFilter): Builder = apply { resolutionFilter = filter }

        fun setAspectRatioStrategy(strategy: AspectRatioStrategy): Builder = apply { aspectRatioStrategy = strategy }

        fun build(): ResolutionSelector = ResolutionSelector(resolutionFilter, aspectRatioStrategy)
    }
}

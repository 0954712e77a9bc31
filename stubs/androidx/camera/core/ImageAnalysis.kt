// Stand-in for CameraX's ImageAnalysis (androidx.camera:camera-core), which no registry here serves: only the members this library calls.
package androidx.camera.core

import androidx.camera.core.resolutionselector.ResolutionSelector
import java.util.concurrent.Executor

/** The analysis use case: each camera frame goes to the analyzer on its executor. */
class ImageAnalysis private constructor(
    val backpressureStrategy: Int,
    val resolutionSelector: ResolutionSelector?,
    val targetRotation: Int,
    val isOutputImageRotationEnabled: Boolean
) : UseCase() {

    /** The analyzer and the executor it runs on; the camera hands each frame to it. */
    @Volatile
    private var analyzerOn: Pair<Executor, Analyzer>? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        analyzerOn = executor to analyzer
    }

    fun clearAnalyzer() {
        analyzerOn = null
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        private var backpressureStrategy = STRATEGY_KEEP_ONLY_LATEST
        private var resolutionSelector: ResolutionSelector? = null
        /**
         * This stub defaults to 0. CameraX's builder instead uses the default display's rotation
         * when none is set.
         */
        private var targetRotation = 0
        private var outputImageRotationEnabled = false

        fun setBackpressureStrategy(strategy: Int): Builder = apply { backpressureStrategy = strategy }

        fun setResolutionSelector(selector: ResolutionSelector): Builder = apply { resolutionSelector = selector }

        fun setTargetRotation(rotation: Int): Builder = apply { targetRotation = rotation }

        fun setOutputImageRotationEnabled(enabled: Boolean): Builder = apply { outputImageRotationEnabled = enabled }

        fun build(): ImageAnalysis =
            ImageAnalysis(backpressureStrategy, resolutionSelector, targetRotation, outputImageRotationEnabled)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

// Stand-in for CameraX's AspectRatioStrategy (androidx.camera:camera-core), which no registry here serves: only the members this library calls.
package androidx.camera.core.resolutionselector

/** The preferred aspect ratio and what to do when the camera has no size in it. */
class AspectRatioStrategy(val preferredAspectRatio: Int, val fallbackRule: Int) {
    companion object {
        const val RATIO_16_9 = 1
        const val FALLBACK_RULE_AUTO = 1

        @JvmField
        val RATIO_16_9_FALLBACK_AUTO_STRATEGY = AspectRatioStrategy(RATIO_16_9, FALLBACK_RULE_AUTO)
    }
}

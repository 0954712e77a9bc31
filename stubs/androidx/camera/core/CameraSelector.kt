// Stand-in for CameraX's CameraSelector (androidx.camera:camera-core), which no registry here serves: only the members this library calls.
package androidx.camera.core

/** Picks the camera by the lens direction it faces. */
class CameraSelector private constructor(val lensFacing: Int?) {

    class Builder {
        private var lensFacing: Int? = null

        fun requireLensFacing(lensFacing: Int): Builder = apply { this.lensFacing = lensFacing }

        fun build(): CameraSelector = CameraSelector(lensFacing)
    }

    companion object {
        const val LENS_FACING_FRONT = 0
    }
}

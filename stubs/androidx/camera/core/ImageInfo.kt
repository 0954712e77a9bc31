// Stand-in for CameraX's ImageInfo (androidx.camera:camera-core), which no registry here serves: only the members this library calls.
package androidx.camera.core

/** What the camera tells about a frame. */
interface ImageInfo {
    val rotationDegrees: Int
}

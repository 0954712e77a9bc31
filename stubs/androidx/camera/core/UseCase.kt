// Stand-in for CameraX's UseCase (androidx.camera:camera-core), which no registry here serves: only the members this library calls.
package androidx.camera.core

/** A camera use case (Preview, ImageAnalysis) that a UseCaseGroup bundles for binding. */
abstract class UseCase

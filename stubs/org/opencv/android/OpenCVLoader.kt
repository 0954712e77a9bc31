// Stand-in for OpenCV for Android's OpenCVLoader (org.opencv.android), which no registry here serves:
// only the member this library calls. OpenCV itself comes from org.openpnp:opencv.
package org.opencv.android

import nu.pattern.OpenCV

object OpenCVLoader {

    @JvmStatic
    fun initLocal(): Boolean =
        try {
            OpenCV.loadLocally()
            true
        } catch (e: Throwable) {
            false
        }
}

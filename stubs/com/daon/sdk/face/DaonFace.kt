// Stand-in for the Daon face SDK's DaonFace (com.daon.sdk.face), which no registry here serves: only the members this library calls.
// A licence is never passed here: the constructor reads the licence it is given and refuses it, so no engine is ever made.
package com.daon.sdk.face

import android.content.Context
import android.graphics.Bitmap
import java.io.InputStream
import java.util.concurrent.Executor

/** The face engine: liveness analysis of camera frames and quality analysis of single images. */
class DaonFace(context: Context, options: Int, license: InputStream) {

    init {
        val size = license.readBytes().size
        throw LicenseException("The face SDK licence is refused ($size bytes read, options $options)")
    }

    /** Starts a liveness analysis whose callbacks run on the executor; frames follow through analyze(YUV). */
    fun analyze(image: YUV, executor: Executor): Analysis = refused()

    /** Hands one frame to the running liveness analysis. */
    fun analyze(image: YUV): Unit = refused()

    /** Quality analysis of one image. */
    fun analyze(image: Bitmap): Result = refused()

    /** Ends the running liveness analysis. */
    fun stop(): Unit = refused()

    private fun refused(): Nothing = throw LicenseException("The face SDK has no licence")

    /** The licence given to the SDK is not accepted. */
    class LicenseException(message: String) : RuntimeException(message)
}
